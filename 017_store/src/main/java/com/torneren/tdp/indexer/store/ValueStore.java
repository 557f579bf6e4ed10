package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.ValueLimits;
import com.torneren.tdp.indexer.engine.ValueRow;
import com.torneren.tdp.indexer.store.values.RelationalIO;
import com.torneren.tdp.indexer.store.values.StoredValues;
import com.zaxxer.hikari.HikariDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes and reads the value index ({@code ind_value}) in the separate values
 * database, which is PostgreSQL or Oracle.
 *
 * <p>Replacing a column's values deletes its rows of the same profile attempt
 * before inserting the new set, so re-profiling never duplicates them.
 */
public class ValueStore implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ValueStore.class);

    /** Liquibase master changelog that owns the values schema. */
    public static final String CHANGELOG = "classpath:db/changelog/tdp-values.yaml";

    /** Inserts one value row, binding all 30 columns. */
    private static final String INSERT = "insert into ind_value (run_id, column_id, kind, position,"
            + " value_text, is_null, truncated, frequency, origin, frequency_value, frequency_basis,"
            + " stats_as_of, payload_value_id, evidence_method, sample_selector, sample_ordering,"
            + " frequency_population, histogram_type, inherited_stats, cumulative_fraction,"
            + " distinct_in_bucket, bucket_fraction, snapshot_version, snapshot_complete,"
            + " statistics_status, source_engine, statistics_source, statistics_reason,"
            + " statistics_measured_at, profile_attempt) values ("
            + String.join(", ", Collections.nCopies(30, "?")) + ")";
    /** Largest number of ids bound in one {@code IN} list. */
    private static final int IN_LIST = 1000;
    /** Number of columns whose rows are deleted in one transaction. */
    private static final int DELETE_COLUMNS = 64;

    private final ValueSettings settings;
    /** Precondition: null only while values are disabled. */
    private final HikariDataSource dataSource;
    /** Precondition: null only while values are disabled. */
    private final StoreDialect dialect;
    /** Precondition: null only while values are disabled. */
    private final JdbcTemplate jdbc;
    /** Precondition: null only while values are disabled. */
    private final NamedParameterJdbcTemplate named;
    /** Precondition: null only while values are disabled. */
    private final TransactionTemplate tx;
    private final JdbcTemplate catalog;
    private final CatalogDialect catalogDialect;

    /**
     * Without a catalog, reads see attempt 0 only. Retention then protects no run and never
     * discards staged attempts.
     */
    public ValueStore(ValueSettings settings) {
        this(settings, null, null);
    }

    /**
     * Connects value reads and cleanup to the catalog so rows of staged or
     * abandoned profile attempts stay invisible until their attempt is published.
     */
    ValueStore(ValueSettings settings, JdbcTemplate catalog, CatalogDialect catalogDialect) {
        this.settings = settings;
        this.catalog = catalog;
        this.catalogDialect = catalogDialect;
        // An unconfigured store keeps every connection field null. Methods that call
        // requireEnabled then fail with VALUES_DISABLED instead of a NullPointerException.
        if (!settings.configured()) {
            dataSource = null;
            dialect = null;
            jdbc = null;
            named = null;
            tx = null;
            return;
        }
        dialect = StoreDialect.ofUrl(settings.url());
        if (dialect == null) {
            throw new IllegalArgumentException(
                    "tdp.values.url must be a PostgreSQL or Oracle JDBC URL");
        }
        dataSource = new HikariDataSource();
        dataSource.setPoolName("tdp-values");
        dataSource.setJdbcUrl(settings.url());
        dataSource.setUsername(settings.user());
        dataSource.setPassword(settings.password());
        // The dialect configures the pool first so the pool size and timeout set below override
        // anything it sets.
        dialect.configurePool(dataSource, settings.schema());
        dataSource.setMaximumPoolSize(4);
        dataSource.setConnectionTimeout(10_000);
        // The property name differs by driver, but either way the database session shows the
        // program as "tdp".
        dataSource.addDataSourceProperty(dialect instanceof PostgresStoreDialect
                ? "ApplicationName" : "v$session.program", "tdp");
        jdbc = new JdbcTemplate(dataSource);
        named = new NamedParameterJdbcTemplate(jdbc);
        tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // The caller never receives an instance whose migration failed, so the pool must be closed
        // here or its connections would leak.
        try {
            migrate();
        } catch (RuntimeException e) {
            dataSource.close();
            throw e;
        }
    }

    /** Prepares the values schema and runs Liquibase against it. */
    private void migrate() {
        try (Connection connection = dataSource.getConnection()) {
            // Liquibase keeps its history tables in this same schema, so the schema must exist
            // before Liquibase runs.
            dialect.prepareSchema(connection, settings.schema());
        } catch (SQLException e) {
            throw new IllegalStateException("The values schema " + settings.schema()
                    + " is missing and the values account cannot create it: prepare the"
                    + " values account and schema before starting the indexer", e);
        }
        var liquibase = new SpringLiquibase();
        liquibase.setDataSource(dataSource);
        liquibase.setResourceLoader(new DefaultResourceLoader(ValueStore.class.getClassLoader()));
        liquibase.setChangeLog(CHANGELOG);
        liquibase.setChangeLogParameters(Map.of("values_schema", settings.schema()));
        liquibase.setDefaultSchema(settings.schema());
        liquibase.setLiquibaseSchema(settings.schema());
        // The migration-history tables get their own names inside the values schema.
        liquibase.setDatabaseChangeLogTable("ind_values_changelog");
        liquibase.setDatabaseChangeLogLockTable("ind_values_changelog_lock");
        try {
            // Running afterPropertiesSet outside a Spring context applies the changelog
            // immediately, during construction.
            liquibase.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException("The values schema " + settings.schema()
                    + " cannot be migrated", e);
        }
    }

    /** {@code true} when the values database is configured; value storage is optional. */
    public boolean enabled() {
        return dataSource != null;
    }

    /** Shared database pool capacity; zero when values are disabled. */
    public int poolSize() {
        return enabled() ? dataSource.getMaximumPoolSize() : 0;
    }

    /** The configured value limits. */
    public ValueLimits limits() {
        return settings.limits();
    }

    public int keepRuns() {
        return settings.keepRuns();
    }

    private void requireEnabled() {
        if (!enabled()) {
            throw new StoreException("VALUES_DISABLED", "Value storage is not configured");
        }
    }

    /**
     * Replaces the values of {@code columnIds} in a run with {@code rows}: it
     * deletes the columns' prior rows of the same attempt and inserts
     * {@code rows}. Returns the number of rows written. Throws
     * {@code StoreException} carrying only the SQL state and error code, never
     * the driver message.
     */
    public int replace(UUID runId, Collection<UUID> columnIds, List<ValueRow> rows) {
        // Unstaged writes use attempt 0, which reads treat as visible while the table has no
        // publication.
        return replace(runId, 0, columnIds, rows);
    }

    int replace(UUID runId, int attempt, Collection<UUID> columnIds, List<ValueRow> rows) {
        requireEnabled();
        try {
            // The delete and the insert share one transaction. A failure rolls back to the
            // previous value set instead of leaving the columns empty.
            return tx.execute(status -> {
                var ids = new ArrayList<>(columnIds);
                // An empty columnIds deletes nothing, and the rows are still inserted.
                for (int from = 0; from < ids.size(); from += IN_LIST) {
                    deleteRows(runId, ids.subList(from, Math.min(ids.size(), from + IN_LIST)),
                            attempt, false);
                }
                jdbc.batchUpdate(INSERT, rows, 500, (ps, v) -> {
                    ps.setObject(1, dialect.uuid(runId));
                    ps.setObject(2, dialect.uuid(v.columnId()));
                    ps.setString(3, v.kind().name());
                    ps.setInt(4, v.position());
                    // Oracle stores an empty string as NULL, so emptiness is carried by is_null
                    // instead. For example, "" is written as value_text NULL with is_null false
                    // and read back as "", while null is written with is_null true.
                    if (v.text() == null || v.text().isEmpty()) {
                        ps.setNull(5, Types.VARCHAR);
                    } else {
                        ps.setString(5, v.text());
                    }
                    ps.setBoolean(6, v.text() == null);
                    ps.setBoolean(7, v.truncated());
                    if (v.frequency() == null) {
                        ps.setNull(8, Types.BIGINT);
                    } else {
                        ps.setLong(8, v.frequency());
                    }
                    ps.setString(9, v.origin().name());
                    ps.setBigDecimal(10, v.frequencyValue());
                    ps.setString(11, v.frequencyBasis());
                    ps.setObject(12, v.statsAsOf() == null ? null
                            : v.statsAsOf().atOffset(ZoneOffset.UTC));
                    // Metadata without a column of its own goes to a payload satellite row.
                    var external = ValueMetadata.external(v.payload());
                    // The callback gets the connection bound to the surrounding transaction, so a
                    // rollback also removes the payload row.
                    var payloadId = external.isEmpty() ? null : jdbc.execute(
                            (ConnectionCallback<UUID>) connection -> new RelationalIO(connection)
                                    .insert(StoredValues.Payload.of(external)));
                    ps.setObject(13, dialect.uuid(payloadId));
                    // The INSERT column order puts the metadata at positions 14 to 29, ahead of
                    // profile_attempt at position 30.
                    ValueMetadata.from(v.payload()).bind(ps, 14);
                    ps.setInt(30, attempt);
                });
                return rows.size();
            });
        } catch (DataAccessException | CannotCreateTransactionException e) {
            // Report only the SQL state and error code, not the driver message.
            var cause = e.getMostSpecificCause();
            // Only a suffix such as " (SQLSTATE/vendorCode)" is exposed, so driver text that may
            // quote values never leaves this method.
            var code = cause instanceof SQLException sql
                    ? " (" + sql.getSQLState() + "/" + sql.getErrorCode() + ")" : "";
            throw new StoreException("VALUES_FAILED", "Values could not be stored" + code);
        }
    }

    /**
     * Reads the sampled values of the given kinds stored for the columns, from
     * each column's visible profile attempt, sorted by kind, position and
     * column. A run profiled without value storage simply has no rows, so an
     * empty list means "not recorded", not failure. Failures carry no driver
     * message.
     */
    public List<StoredValue> read(UUID runId, Collection<UUID> columnIds,
                                  Collection<String> kinds) {
        return read(runId, columnIds, kinds, "SAMPLE");
    }

    /** Reads the values taken from catalog statistics. */
    public List<StoredValue> readCatalog(UUID runId, Collection<UUID> columnIds) {
        return read(runId, columnIds,
                List.of("SOURCE_STATISTICS", "TOP", "MIN", "MAX", "BOUNDARY"),
                "CATALOG_STATISTICS");
    }

    private List<StoredValue> read(UUID runId, Collection<UUID> columnIds,
                                  Collection<String> kinds, String origin) {
        requireEnabled();
        if (columnIds.isEmpty()) {
            return List.of();
        }
        try {
            var ids = new ArrayList<>(columnIds);
            var result = new ArrayList<StoredValue>();
            for (int from = 0; from < ids.size(); from += IN_LIST) {
                List<UUID> batch = ids.subList(from, Math.min(ids.size(), from + IN_LIST));
                // Each IN batch runs one query per distinct visible attempt among its columns.
                for (var visible : visibleAttempts(runId, batch).entrySet()) {
                    result.addAll(named.query(
                            "select column_id, kind, position, value_text, is_null, truncated,"
                            + " frequency, origin, frequency_value, frequency_basis,"
                            + " stats_as_of, payload_value_id as payload, evidence_method,"
                            + " sample_selector, sample_ordering, frequency_population,"
                            + " histogram_type, inherited_stats, cumulative_fraction,"
                            + " distinct_in_bucket, bucket_fraction, snapshot_version,"
                            + " snapshot_complete, statistics_status, source_engine,"
                            + " statistics_source, statistics_reason, statistics_measured_at"
                            + " from ind_value"
                            + " where run_id = :run and column_id in (:columns)"
                            + " and profile_attempt = :attempt and kind in (:kinds)"
                            + " and origin = :origin",
                            new MapSqlParameterSource()
                                    .addValue("run", dialect.uuid(runId))
                                    .addValue("columns", dialect.uuids(visible.getValue()))
                                    .addValue("attempt", visible.getKey())
                                    .addValue("kinds", List.copyOf(kinds))
                                    .addValue("origin", origin),
                            (row, n) -> {
                                var count = row.getLong("frequency");
                                // getLong returns 0 for SQL NULL, so wasNull is what separates a
                                // missing frequency from a real zero.
                                Long frequency = row.wasNull() ? null : count;
                                String text = row.getString("value_text");
                                // This is the inverse of the write mapping: is_null decides null,
                                // and otherwise a NULL value_text means the empty string.
                                return new StoredValue(dialect.uuid(row, "column_id"),
                                        row.getString("kind"), row.getInt("position"),
                                        row.getBoolean("is_null") ? null
                                                : text == null ? "" : text,
                                        row.getBoolean("truncated"),
                                        frequency,
                                        row.getString("origin"),
                                        row.getBigDecimal("frequency_value"),
                                        row.getString("frequency_basis"),
                                        row.getTimestamp("stats_as_of") == null ? null
                                                : row.getTimestamp("stats_as_of").toInstant(),
                                        ValueMetadata.read(row)
                                                .payload(readPayload(dialect.uuid(row, "payload"))));
                            }));
                }
            }
            // The rows come from several queries, so they are ordered here. Ties on column use the
            // UUID's string form, which gives a lexical hex order rather than UUID.compareTo's
            // signed order.
            result.sort(Comparator.comparing(StoredValue::kind)
                    .thenComparingInt(StoredValue::position)
                    .thenComparing(v -> v.columnId().toString()));
            return result;
        } catch (DataAccessException e) {
            throw new StoreException("VALUES_FAILED", "Values could not be read");
        }
    }

    /**
     * Groups columns by their visible attempt: attempt 0 without a catalog or
     * publication; columns published without values are left out.
     */
    private Map<Integer, List<UUID>> visibleAttempts(UUID runId, List<UUID> columns) {
        // With no catalog there are no publications, so every column reads its attempt 0 rows.
        if (catalog == null) {
            return Map.of(0, columns);
        }
        Map<UUID, Integer> attempts = publishedAttempts(runId, columns);
        var grouped = new HashMap<Integer, List<UUID>>();
        for (UUID column : columns) {
            // A column the catalog query did not return defaults to 0. A -1 (published without
            // values) drops the column, so it reads nothing.
            int attempt = attempts.getOrDefault(column, 0);
            if (attempt >= 0) {
                grouped.computeIfAbsent(attempt, ignored -> new ArrayList<>()).add(column);
            }
        }
        return grouped;
    }

    /** Returns {@code -1} for columns whose successful publication stored no values. */
    private Map<UUID, Integer> publishedAttempts(UUID runId, List<UUID> columns) {
        var attempts = new HashMap<UUID, Integer>();
        var parameters = new ArrayList<Object>();
        parameters.add(catalogDialect.id(runId));
        parameters.addAll(Arrays.asList(catalogDialect.ids(columns)));
        // The join's run id placeholder comes before the IN list, which is why the run id is the
        // first parameter. With no publication row for the table, the CASE yields 0.
        catalog.query("select c.id, case when t.published_attempt is null then 0"
                + " when t.has_values = 1 then t.published_attempt else -1 end"
                + " from ind_db_object c"
                + " left join ind_profile_publication t"
                + " on t.run_id = ? and t.table_id = c.parent_id where "
                + CatalogDialect.inList("c.id", columns.size()),
                row -> {
                    UUID column = CatalogDialect.uuid(row, 1);
                    attempts.put(column, row.getInt(2));
                }, parameters.toArray());
        return attempts;
    }

    /** Reads a value's payload satellite; empty when the value has none. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readPayload(UUID id) {
        if (id == null) {
            return Map.of();
        }
        return jdbc.execute((ConnectionCallback<Map<String, Object>>) connection -> (Map<String, Object>)
                new RelationalIO(connection).read(StoredValues.Payload.class, id).value());
    }

    /**
     * Deletes the columns' rows in a run with their payloads; with an attempt,
     * only that attempt's rows, or with {@code older} the earlier staged attempts.
     */
    private int deleteRows(UUID runId, List<UUID> columns, Integer attempt, boolean older) {
        var params = new MapSqlParameterSource()
                .addValue("run", dialect.uuid(runId))
                .addValue("columns", dialect.uuids(columns));
        String where = " where run_id = :run and column_id in (:columns)";
        // A null attempt means every attempt of the columns. With older set, the range starts
        // above 0, so attempt 0 rows are never removed as superseded.
        if (attempt != null) {
            where += older ? " and profile_attempt > 0 and profile_attempt < :attempt"
                    : " and profile_attempt = :attempt";
            params.addValue("attempt", attempt);
        }
        // The payload ids must be read before the delete removes the rows that hold them. FOR
        // UPDATE locks those rows until the delete in the same transaction.
        List<UUID> payloads = named.query("select payload_value_id from ind_value" + where
                + " and payload_value_id is not null for update", params,
                (row, n) -> dialect.uuid(row, "payload_value_id"));
        // The delete reuses the same filter and parameters, so it removes exactly the rows whose
        // payloads were collected.
        int deleted = named.update("delete from ind_value" + where, params);
        // Delete the payload satellites of the removed rows so they are not orphaned.
        for (int from = 0; from < payloads.size(); from += IN_LIST) {
            deletePayloads(payloads.subList(from, Math.min(payloads.size(),
                    from + IN_LIST)));
        }
        return deleted;
    }

    /** Deletes the staged attempts older than {@code attempt}; failures are only logged. */
    void discardSuperseded(UUID run, int attempt, List<UUID> columns) {
        // Each 64-column batch commits on its own. A failure leaves earlier batches deleted, and
        // only the run id is logged.
        try {
            deleteAttemptBatches(run, attempt, columns, true);
        } catch (DataAccessException | TransactionException e) {
            LOG.warn("event=profile_value_cleanup_failed run={} code=VALUES_FAILED", run);
        }
    }

    private long deleteAttemptBatches(UUID run, int attempt, List<UUID> columns,
                                      boolean older) {
        long deleted = 0;
        // Committing per batch of columns keeps each transaction's locks and undo bounded when a
        // run has many columns.
        for (int from = 0; from < columns.size(); from += DELETE_COLUMNS) {
            var batch = columns.subList(from, Math.min(columns.size(), from + DELETE_COLUMNS));
            deleted += tx.execute(status -> deleteRows(run, batch, attempt, older));
        }
        return deleted;
    }

    /** Deletes the payload rows and the typed rows they refer to. */
    private void deletePayloads(List<UUID> ids) {
        // The linked ids, including those reached through the detail row, are read while the
        // payload and detail rows still exist.
        List<UUID[]> fields = named.query("""
                select p.metrics_id, p.detail_id, d.buckets_id, p.native_id,
                       p.column_statistics_id, p.endpoints_id, d.stats_stale_id
                from ind_val_v_payload p
                left join ind_val_v_payload_detail d on d.id = p.detail_id
                where p.id in (:ids)
                """, Map.of("ids", dialect.uuids(ids)),
                (row, n) -> new UUID[] {
                        dialect.uuid(row, "metrics_id"), dialect.uuid(row, "detail_id"),
                        dialect.uuid(row, "buckets_id"), dialect.uuid(row, "native_id"),
                        dialect.uuid(row, "column_statistics_id"),
                        dialect.uuid(row, "endpoints_id"),
                        dialect.uuid(row, "stats_stale_id")});
        // Payload rows hold the ids of the other rows, so deleting them first leaves no row
        // pointing at one already gone.
        deleteTyped("ind_val_v_payload", ids);
        deleteTyped("ind_val_v_payload_metrics", relatedIds(fields, 0));
        deleteTyped("ind_val_v_payload_detail", relatedIds(fields, 1));
        deleteTyped("ind_val_v_payload_detail_buckets", relatedIds(fields, 2));
        deleteTyped("ind_val_v_attribute_value", relatedIds(fields, 3, 4, 5, 6));
    }

    /**
     * Null links are skipped. One payload may contribute up to four attribute value ids from
     * positions 3 to 6.
     */
    private static List<UUID> relatedIds(List<UUID[]> rows, int... positions) {
        var ids = new ArrayList<UUID>();
        for (UUID[] row : rows) {
            for (int position : positions) {
                if (row[position] != null) {
                    ids.add(row[position]);
                }
            }
        }
        return ids;
    }

    private void deleteTyped(String table, List<UUID> ids) {
        // An empty list issues no statement, so no SQL with an empty IN list is ever built.
        for (int from = 0; from < ids.size(); from += IN_LIST) {
            named.update("delete from " + table + " where id in (:ids)",
                    Map.of("ids", dialect.uuids(ids.subList(from, Math.min(ids.size(),
                            from + IN_LIST)))));
        }
    }

    /** Returns the runs that have published values, in the given order. */
    public List<UUID> runsWithValues(List<UUID> runIds) {
        requireEnabled();
        try {
            return runIds.stream().filter(this::hasPublishedValues).toList();
        } catch (DataAccessException e) {
            throw new StoreException("VALUES_FAILED", "Values could not be read");
        }
    }

    private boolean hasPublishedValues(UUID run) {
        // A run without any value rows is rejected before the catalog is consulted.
        if (!hasRows(run, "")) {
            return false;
        }
        // Without a catalog, any stored row counts as published.
        if (catalog == null) {
            return true;
        }
        // A run counts when a publication recorded values or when it holds attempt-0 rows.
        return !catalog.queryForList("select 1 from ind_profile_publication"
                        + " where run_id = ? and has_values = 1"
                        + " fetch first 1 rows only", Integer.class, catalogDialect.id(run))
                .isEmpty() || hasRows(run, " and profile_attempt = 0");
    }

    private boolean hasRows(UUID run, String filter) {
        return !jdbc.queryForList("select 1 from ind_value where run_id = ?"
                + filter + " fetch first 1 rows only", Integer.class, dialect.uuid(run)).isEmpty();
    }

    /**
     * True when the run is still running or, unless purging, is held or is a
     * failed run with no later run of the same source.
     */
    private boolean protectFromRetention(UUID run, boolean purge) {
        // No catalog means no protection. purge is bound as 1 or 0, and only a running scan stays
        // protected when purging.
        return catalog != null && !catalog.queryForList("""
                select 1 from ind_scan_run r where r.id = ?
                and (r.status = 'RUNNING' or (? = 0 and (r.status = 'HELD' or
                    (r.status = 'FAILED' and not exists (
                    select 1 from ind_scan_run later
                    where later.source_id = r.source_id and later.run_seq > r.run_seq)))))
                """, Integer.class, catalogDialect.id(run), purge ? 1 : 0).isEmpty();
    }

    private boolean stopped(UUID run) {
        // A run missing from ind_scan_run does not count as stopped, so its staged rows are left
        // alone.
        return !catalog.queryForList("select 1 from ind_scan_run where id = ?"
                + " and status <> 'RUNNING'", Integer.class, catalogDialect.id(run)).isEmpty();
    }

    /** Once the run has stopped, deletes its staged attempts that were not published. */
    private long discardUnpublished(UUID run) {
        // Rows of a running scan may belong to an attempt not yet published, so nothing is
        // discarded until the run stops.
        if (catalog == null || !stopped(run)) {
            return 0;
        }
        long deleted = 0;
        StagedAttempt last = null;
        while (true) {
            // The seek condition equals the tuple comparison (column_id, profile_attempt) > (last
            // column, last number). For example, after (C, 2) the next page starts at (C, 3) or
            // (D, 1). Published attempts stay in the table, so an offset-free seek is needed to
            // move past them.
            var params = new MapSqlParameterSource("run", dialect.uuid(run));
            String seek = "";
            if (last != null) {
                seek = " and column_id >= :last"
                        + " and (column_id > :last or profile_attempt > :number)";
                params.addValue("last", dialect.uuid(last.column()))
                        .addValue("number", last.number());
            }
            var batch = named.query("select distinct column_id, profile_attempt"
                    + " from ind_value where run_id = :run and profile_attempt > 0" + seek
                    + " order by column_id, profile_attempt fetch first 1000 rows only",
                    params, (row, n) -> new StagedAttempt(
                            dialect.uuid(row, "column_id"), row.getInt(2)));
            if (batch.isEmpty()) {
                return deleted;
            }
            // Stop when the run is running again after this read.
            if (!stopped(run)) {
                return deleted;
            }
            // A column without a publication maps to 0, and a value-less publication maps to -1.
            // Neither equals a staged attempt, which is always above 0, so all such attempts are
            // abandoned.
            Map<UUID, Integer> published = publishedAttempts(run,
                    batch.stream().map(StagedAttempt::column).distinct().toList());
            var abandoned = new HashMap<Integer, List<UUID>>();
            for (StagedAttempt candidate : batch) {
                // candidate.number() is a primitive int, so the Integer is unboxed and compared by
                // value, not by reference.
                if (published.getOrDefault(candidate.column(), 0) != candidate.number()) {
                    abandoned.computeIfAbsent(candidate.number(), ignored -> new ArrayList<>())
                            .add(candidate.column());
                }
            }
            for (var entry : abandoned.entrySet()) {
                deleted += deleteAttemptBatches(run, entry.getKey(), entry.getValue(), false);
            }
            // A page shorter than the 1000-row limit is the last one.
            if (batch.size() < 1_000) {
                return deleted;
            }
            last = batch.getLast();
        }
    }

    /**
     * Keeps the values of the first {@code keep} runs in {@code runIds} that
     * have published values and deletes the values of the other runs unless
     * they are protected; kept and protected runs lose only their unpublished
     * attempts once stopped.
     */
    public Retention retain(List<UUID> runIds, int keep) {
        requireEnabled();
        // With nothing to keep, there is no need to look up which runs hold values.
        List<UUID> withValues = keep == 0 ? List.of() : runsWithValues(runIds);
        // A negative keep keeps no run, but unlike keep 0 it is not a purge, so held and
        // unsuperseded failed runs stay protected.
        int kept = Math.min(Math.max(0, keep), withValues.size());
        // Kept runs are the first ones with published values, in the order of runIds.
        Set<UUID> keptRuns = Set.copyOf(withValues.subList(0, kept));
        long deleted = 0;
        int deletedRuns = 0;
        try {
            for (UUID run : runIds) {
                boolean keepRun = keptRuns.contains(run);
                // A run with no value rows is skipped unless it is kept.
                if (keepRun || hasRows(run, "")) {
                    // Retention must not erase evidence for a running scan, a held scan,
                    // or a failed scan that no later run has superseded.
                    if (keepRun || protectFromRetention(run, keep == 0)) {
                        // Kept and protected runs still lose attempts that were staged but never
                        // published once their run has stopped.
                        deleted += discardUnpublished(run);
                        continue;
                    }
                    // The run is counted before its rows go. A failure in a later batch leaves it
                    // partly deleted but counted.
                    deletedRuns++;
                    while (true) {
                        Integer batchDeleted = tx.execute(status -> {
                            // Each pass re-reads the first 64 columns that still have rows, the
                            // same size as DELETE_COLUMNS. The previous pass deleted every attempt
                            // of its columns, so no offset is needed and the loop ends when none
                            // remain.
                            List<UUID> columns = jdbc.query("select column_id from ind_value"
                                            + " where run_id = ? group by column_id"
                                            + " order by column_id fetch first 64 rows only",
                                    (row, index) -> dialect.uuid(row, "column_id"),
                                    dialect.uuid(run));
                            return columns.isEmpty() ? null
                                    : deleteRows(run, columns, null, false);
                        });
                        // A null result means the run has no value rows left.
                        if (batchDeleted == null) {
                            break;
                        }
                        deleted += batchDeleted;
                    }
                }
            }
        } catch (DataAccessException | TransactionException e) {
            throw new StoreException("VALUES_FAILED", "Values could not be deleted");
        }
        return new Retention(kept, deletedRuns, deleted);
    }

    @Override
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * One stored value as handed back by {@link #read}. {@code origin} tells a
     * sampled value (SAMPLE) from a catalog statistic (CATALOG_STATISTICS).
     */
    public record StoredValue(UUID columnId, String kind, int position, String text,
                              boolean truncated, Long frequency, String origin,
                              BigDecimal frequencyValue, String frequencyBasis,
                              Instant statsAsOf, Map<String, Object> payload) {

        /** Compact form that leaves out the value and its details. */
        @Override
        public String toString() {
            // Values and payloads are left out so logging a StoredValue never writes the data
            // itself.
            return "StoredValue[" + columnId + ", " + kind + ", " + position + "]";
        }
    }

    /** Counts of one retention pass. */
    public record Retention(int kept, int deletedRuns, long deletedRows) {
    }

    /**
     * One column's staged attempt, in the same order as the seek key used in discardUnpublished.
     */
    private record StagedAttempt(UUID column, int number) {
    }
}
