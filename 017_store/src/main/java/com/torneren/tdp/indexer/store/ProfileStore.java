/*
 * Reads active catalog tables for profiling and writes profiling results back in a transaction.
 * writeTable fences the task attempt, optionally replaces sampled values, then shares
 * writeForSource with write(): measurements go to MeasurementStore, the run's findings for the
 * given columns are deleted, and only findings whose referenced columns still match the catalog
 * are reinserted with their reasons and recognition rows. writeTable then publishes the attempt
 * and finishes its task, scheduling cleanup of older attempts' values after commit. The retention
 * methods prune stored sampled values according to the source's store-values setting, newest
 * profile runs first.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.engine.ColumnFinding;
import com.torneren.tdp.indexer.engine.IdGenerator;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.engine.RecognitionDetails;
import com.torneren.tdp.indexer.engine.ValueRow;
import com.torneren.tdp.indexer.store.jpa.DbColumn;
import com.torneren.tdp.indexer.store.jpa.DbConstraint;
import com.torneren.tdp.indexer.store.jpa.DbObject;
import com.torneren.tdp.indexer.store.jpa.DbSchema;
import com.torneren.tdp.indexer.store.jpa.DbTable;
import com.torneren.tdp.indexer.store.jpa.FindingRecognition;
import com.torneren.tdp.indexer.store.jpa.ProfilePublication;
import com.torneren.tdp.indexer.store.jpa.ScanTask;
import com.torneren.tdp.indexer.store.jpa.Source;
import com.torneren.tdp.indexer.store.jpa.StoredValues;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.StepKey;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores profile measurements and recognition findings for catalog tables.
 *
 * <p>Findings are only stored while they still describe the column version
 * recorded on them.
 */
@Service
public class ProfileStore {
    /**
     * The %s slot is the reasons_value_id expression; writeForSource formats it with "?", so all
     * eleven values are bound parameters.
     */
    private static final String INSERT_FINDING = "insert into ind_finding (id, run_id, column_id, column_version, domain_code, variant, detector_version, score, matched_count, tested_count, reasons_value_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, %s)";

    private final EntityManager em;
    private final CatalogDialect dialect;
    private final SourceWorkStamps stamps;
    private final JdbcTemplate jdbc;
    private final MeasurementStore measurements;
    private final ValueStore values;
    private final TransactionTemplate tx;
    /**
     * Read-only template for lookups; tx is used for every write path.
     */
    private final TransactionTemplate readTx;
    /**
     * Supplies the ids of inserted finding rows, assigned before the JDBC batch so recognitions
     * can reference them.
     */
    private final IdGenerator ids = IdGenerator.uuidV7();
    private final RunStore runs;

    ProfileStore(EntityManager em, JdbcTemplate jdbc, MeasurementStore measurements,
            PlatformTransactionManager transactions, CatalogDialect dialect, SourceWorkStamps stamps,
            ValueStore values, RunStore runs) {
        this.stamps = stamps;
        this.dialect = dialect;
        this.em = em;
        this.jdbc = jdbc;
        this.measurements = measurements;
        this.values = values;
        this.runs = runs;
        this.tx = new TransactionTemplate(transactions);
        // Both templates share one transaction manager; only this one is flagged read-only.
        readTx = new TransactionTemplate(transactions);
        readTx.setReadOnly(true);
    }

    /**
     * Loads an active table with its active columns and its primary key columns.
     */
    public Optional<ProfileTable> table(UUID tableId) {
        return readTx.execute(status -> {
            DbTable table = em.find(DbTable.class, tableId);
            // A missing table and a table in any lifecycle other than ACTIVE both give an empty
            // result.
            if (table == null || table.getLifecycle() != Lifecycle.ACTIVE) {
                return Optional.empty();
            }
            DbSchema schema = em.find(DbSchema.class, table.getParentId());
            // Ordering by position and then name keeps column order stable even when positions
            // tie.
            List<DbColumn> columns = em.createQuery(
                    "select c from DbColumn c where c.parentId = :table and c.lifecycle = :active"
                            + " order by c.ordinalPosition, c.name", DbColumn.class)
                    .setParameter("table", tableId)
                    .setParameter("active", Lifecycle.ACTIVE)
                    .setHint("org.hibernate.readOnly", true)
                    .getResultList();
            // Only active columns are in this map, so a key member pointing at a non-active column
            // is dropped by the null filter below.
            Map<UUID, String> names = new HashMap<>();
            columns.forEach(c -> names.put(c.getId(), c.getName()));
            List<DbConstraint> keys = em.createQuery(
                    "select k from DbConstraint k where k.parentId = :table"
                            + " and k.lifecycle = :active and k.constraintType = 'PK'", DbConstraint.class)
                    .setParameter("table", tableId)
                    .setParameter("active", Lifecycle.ACTIVE)
                    .getResultList();
            // Only the first active PK constraint is used, and no PK yields an empty list; for
            // example, members (a_id, b_id) with b_id retired give [a_id].
            List<String> keyColumns = keys.isEmpty()
                    ? List.of()
                    : keys.getFirst().getMembers().stream().map(m -> names.get(m.getColumnId()))
                            .filter(Objects::nonNull)
                            .toList();
            return Optional.of(new ProfileTable(table.getId(), table.getVersion(),
                    schema.getName(), table.getName(), table.getComment(),
                    columns.stream().map(ProfileStore::column).toList(), keyColumns));
        });
    }

    /**
     * A type family string that names no TypeFamily constant maps to OTHER instead of failing the
     * whole table load.
     */
    private static ProfileColumn column(DbColumn c) {
        TypeFamily family;
        try {
            family = TypeFamily.valueOf(c.getTypeFamily());
        } catch (IllegalArgumentException invalid) {
            family = TypeFamily.OTHER;
        }
        return new ProfileColumn(c.getId(), c.getVersion(), c.getName(),
                c.getOrdinalPosition(), family, c.getNativeType(), c.getCharLength(),
                c.getByteLength(), c.getNumericPrecision(), c.getNumericScale(),
                c.getComment());
    }

    /**
     * Fences the attempt, then writes sampled values, measurements, findings,
     * the publication and the table task outcome in one transaction.
     */
    public TableWritten writeTable(TableAttempt attempt, Collection<UUID> columnIds,
            List<Measurement> rows, List<ColumnFinding> findings,
            List<ValueRow> valueRows, Function<TableWritten, String> summary) {
        // Fencing, value replacement, profile rows, publication and task completion commit or roll
        // back together; the fence call returns the task finished at the end.
        return tx.execute(status -> {
            ScanTask task = MetricScope.step(StepKey.of("PROFILE", "WRITE_FENCE")
                            .table(attempt.tableId(), null))
                    .measure(timer -> runs.fenceProfile(attempt.runId(), attempt.taskId(),
                            attempt.number()));
            // The source id is looked up for the run here, whereas write() obtains it through
            // advanceForRun.
            UUID source = stamps.sourceForRun(attempt.runId());
            int stored = 0;
            boolean failed = false;
            // With no value rows the value store is not called, so stored stays 0 and failed stays
            // false.
            if (!valueRows.isEmpty()) {
                try {
                    stored = MetricScope.step(StepKey.of("PROFILE", "WRITE_VALUES")
                            .table(attempt.tableId(), null))
                            .measure(timer -> {
                                int count = values.replace(attempt.runId(),
                                        attempt.number(), columnIds, valueRows);
                                // The timer records the number of columns as items and the stored
                                // row count as rows.
                                timer.items(columnIds.size()).rows(count);
                                return count;
                            });
                } catch (StoreException failure) {
                    // Only a VALUES_FAILED error is absorbed: valuesFailed is set and measurements
                    // and findings are still written; any other code rethrows and rolls back the
                    // whole transaction.
                    if (!"VALUES_FAILED".equals(failure.code())) {
                        throw failure;
                    }
                    failed = true;
                }
            }
            Written profile = writeForSource(attempt.runId(), source, columnIds, rows, findings);
            TableWritten result = new TableWritten(profile, stored, failed);
            // The publication is keyed by task id, so it is created on the first attempt and
            // updated on retries.
            ProfilePublication publication = em.find(ProfilePublication.class, task.getId());
            if (publication == null) {
                publication = new ProfilePublication(task.getId(), attempt.runId(), attempt.tableId());
                em.persist(publication);
            }
            // Records the attempt number and whether this attempt stored at least one value row.
            publication.publish(attempt.number(), stored > 0);
            // The summary function receives the final counts, including whether values failed.
            task.finish("DONE", summary.apply(result), null);
            if (values.enabled() && attempt.retried()) {
                // Values of earlier attempts are dropped once this attempt has committed.
                List<UUID> columns = List.copyOf(columnIds);
                // The callback runs only after commit; if this transaction rolls back, earlier
                // attempts' values stay in place.
                TransactionSynchronizationManager.registerSynchronization(
                        new TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                values.discardSuperseded(attempt.runId(),
                                        attempt.number(), columns);
                            }
                        });
            }
            return result;
        });
    }

    /**
     * Replaces a table's measurements and findings for the source of the run.
     *
     * <p>A finding whose own column or related-rows evidence no longer matches
     * the current column version is counted but not inserted.  The optional
     * action runs after measurements and findings are written, in the same
     * transaction.
     */
    Written write(UUID runId, Collection<UUID> columnIds, List<Measurement> rows,
            List<ColumnFinding> findings, Consumer<Written> alsoInTransaction) {
        return tx.execute(status -> {
            // All writes and the optional consumer share one transaction, so a failure in the
            // consumer also undoes the measurements and findings.
            UUID source = stamps.advanceForRun(runId);
            Written written = writeForSource(runId, source, columnIds, rows, findings);
            // A null consumer is allowed and simply skipped.
            if (alsoInTransaction != null) {
                alsoInTransaction.accept(written);
            }
            return written;
        });
    }

    /** Must run inside the caller's catalog transaction. */
    private Written writeForSource(UUID runId, UUID source, Collection<UUID> columnIds,
            List<Measurement> rows, List<ColumnFinding> findings) {
        // Counts measurements per status name; the TreeMap keeps names sorted while counting.
        TreeMap<String, Long> statuses = new TreeMap<>();
        // With no rows the measurement store is not called, so the counts are zero and statuses
        // stays empty.
        MeasurementStore.Written stored = rows.isEmpty()
                ? new MeasurementStore.Written(0, 0)
                : measurements.writeForSource(runId, source, rows,
                        checked -> checked.forEach(m -> statuses.merge(m.status().name(), 1L, Long::sum)));

        // Collect every column a finding refers to, so stale findings can be skipped.
        LinkedHashSet<UUID> referenced = new LinkedHashSet<>();
        for (ColumnFinding finding : findings) {
            referenced.add(finding.columnId());
            // Related-row members are looked up too, because current() checks each of them against
            // the catalog.
            if (finding.recognition() != null && finding.recognition().relatedRows() != null) {
                finding.recognition().relatedRows().groups().forEach(
                        g -> g.members().forEach(m -> referenced.add(m.columnId())));
            }
        }
        // Only columns of this source are loaded, so a finding referring to another source's
        // column is treated as stale.
        Map<UUID, ColumnState> current = columnStates(List.copyOf(referenced), source);
        List<ColumnFinding> kept = findings.stream().filter(f -> current(f, current)).toList();

        // The delete covers every given column for the run, so columns that now have no kept
        // findings lose their old ones too.
        ArrayList<Object> deleteParams = new ArrayList<>();
        deleteParams.add(dialect.id(runId));
        deleteParams.addAll(List.of(dialect.ids(columnIds)));
        jdbc.update("delete from ind_finding where run_id = ? and "
                + CatalogDialect.inList("column_id", columnIds.size()), deleteParams.toArray());

        // Keyed by instance rather than equals, so two equal findings each get their own reasons
        // row and finding id.
        IdentityHashMap<ColumnFinding, StoredValues.Reasons> reasonValues = new IdentityHashMap<>();
        for (ColumnFinding finding : kept) {
            StoredValues.Reasons reasons = StoredValues.Reasons.of(reasons(finding));
            em.persist(reasons);
            reasonValues.put(finding, reasons);
        }
        // The reasons rows must reach the database before the JDBC insert below references their
        // ids, since JDBC bypasses the persistence context.
        em.flush();
        IdentityHashMap<ColumnFinding, UUID> findingIds = new IdentityHashMap<>();
        kept.forEach(f -> findingIds.put(f, ids.next()));
        // Inserts in batches of 500 kept findings; with none kept, nothing is inserted.
        jdbc.batchUpdate(INSERT_FINDING.formatted("?"), kept, 500, (ps, f) -> {
            ps.setObject(1, dialect.id(findingIds.get(f)));
            ps.setObject(2, dialect.id(runId));
            ps.setObject(3, dialect.id(f.columnId()));
            ps.setLong(4, f.columnVersion());
            ps.setString(5, f.domainCode());
            ps.setString(6, f.variant());
            ps.setString(7, f.detectorVersion());
            ps.setBigDecimal(8, f.score());
            // A missing matched or tested count is stored as SQL NULL rather than 0.
            if (f.matchedCount() == null) ps.setNull(9, java.sql.Types.BIGINT);
            else ps.setLong(9, f.matchedCount());
            if (f.testedCount() == null) ps.setNull(10, java.sql.Types.BIGINT);
            else ps.setLong(10, f.testedCount());
            ps.setObject(11, dialect.id(reasonValues.get(f).id()));
        });
        // Recognition rows are persisted only after the finding rows exist, each under the id
        // assigned to its finding.
        for (ColumnFinding finding : kept) {
            if (finding.recognition() != null) {
                em.persist(FindingRecognition.of(findingIds.get(finding), finding.recognition()));
            }
        }
        // Pushes the recognitions into the caller's transaction before the counts are returned.
        em.flush();
        // Stale findings are the difference; for example, 5 findings with 2 rejected give findings
        // 3 and staleFindings 2.
        Written written = new Written(stored.rows(), stored.stale(), kept.size(),
                findings.size() - kept.size(), statuses);
        return written;
    }

    /**
     * Reasons are stored as one value with "for" before "against".
     */
    private static Map<String, Object> reasons(ColumnFinding f) {
        LinkedHashMap<String, Object> reasons = new LinkedHashMap<>();
        reasons.put("for", f.reasonsFor());
        reasons.put("against", f.reasonsAgainst());
        return reasons;
    }

    /**
     * Queries ids in chunks of 500: 1200 ids run three queries of 500, 500 and 200, and an empty
     * list runs none.
     */
    private Map<UUID, ColumnState> columnStates(List<UUID> objectIds, UUID sourceId) {
        HashMap<UUID, ColumnState> result = new HashMap<>();
        for (int first = 0; first < objectIds.size(); first += 500) {
            for (Object[] row : em.createQuery("select o.id, o.version, o.parentId, o.name, o.lifecycle"
                    + " from DbColumn o where o.sourceId=:source and o.id in :ids", Object[].class)
                    .setParameter("source", sourceId)
                    .setParameter("ids", objectIds.subList(first, Math.min(objectIds.size(), first + 500)))
                    .getResultList()) {
                result.put((UUID) row[0], new ColumnState((Long) row[1], (UUID) row[2],
                        (String) row[3], (Lifecycle) row[4]));
            }
        }
        return result;
    }

    private static boolean current(ColumnFinding finding, Map<UUID, ColumnState> columns) {
        ColumnState anchor = columns.get(finding.columnId());
        // The finding's own column must exist in this source, be active and have the version
        // recorded on the finding.
        if (anchor == null || anchor.lifecycle() != Lifecycle.ACTIVE
                || anchor.version() != finding.columnVersion()) {
            return false;
        }
        RecognitionDetails.RelatedRows rows = finding.recognition() == null
                ? null : finding.recognition().relatedRows();
        // Without related-row evidence the anchor check alone decides.
        if (rows == null) {
            return true;
        }
        for (RecognitionDetails.RowGroup group : rows.groups()) {
            // Each row group must start with the finding's own column; otherwise the finding is
            // stale.
            if (!group.members().getFirst().columnId().equals(finding.columnId())) {
                return false;
            }
            for (RecognitionDetails.RowMember member : group.members()) {
                ColumnState state = columns.get(member.columnId());
                // Every member must be active, have the recorded version and name, and belong to
                // the same table as the anchor column.
                if (state == null || state.lifecycle() != Lifecycle.ACTIVE
                        || state.version() != member.columnVersion()
                        || !Objects.equals(state.parentId(), anchor.parentId())
                        || !state.name().equals(member.columnName())) {
                    return false;
                }
            }
        }
        return true;
    }

    public List<UUID> profileRuns(UUID sourceId) {
        // Lists PROFILE and FULL runs of the source, newest first by sequence.
        return readTx.execute(status -> em.createQuery(
                "select r.id from ScanRun r where r.sourceId = :source"
                        + " and r.kind in ('PROFILE', 'FULL') order by r.seq desc",
                UUID.class).setParameter("source", sourceId).getResultList());
    }

    /**
     * Applies the source's store-values setting to retained sampled values:
     * the newest profile runs are kept while storing is enabled, none otherwise.
     */
    public RetainedValues retainValues(UUID sourceId) {
        // The flag is first read without a lock; the locked path below is taken only when storing
        // is off.
        boolean storing = readTx.execute(status -> {
            Source source = em.find(Source.class, sourceId);
            if (source == null) {
                throw new StoreException("NOT_FOUND", "Source not found");
            }
            return source.isStoreValues();
        });
        if (storing) {
            return retainValues(sourceId, values.keepRuns());
        }
        // Re-reads the flag after lockSource, so if storing was enabled in the meantime the
        // configured count is kept instead of 0.
        return tx.execute(status -> {
            Source source = stamps.lockSource(sourceId);
            return retainValues(sourceId, source.isStoreValues() ? values.keepRuns() : 0);
        });
    }

    /**
     * profileRuns uses the read template, which joins the surrounding transaction when called from
     * the locked path.
     */
    private RetainedValues retainValues(UUID sourceId, int keep) {
        return new RetainedValues(keep, values.retain(profileRuns(sourceId), keep));
    }

    /**
     * Newest profile runs, up to the limit, that sampled any of the given columns.
     */
    public List<UUID> profiledRuns(Collection<UUID> columnIds, int limit) {
        // An empty collection returns early instead of running a query with an empty IN list.
        if (columnIds.isEmpty()) {
            return List.of();
        }
        // A run counts as having sampled a column when it has a SAMPLE NULL_COUNT measurement for
        // it; runs are deduplicated and ordered by run_seq, newest first.
        return readTx.execute(status -> em.createNativeQuery(
                "select x.run_id from (select distinct m.run_id, r.run_seq"
                        + " from ind_measurement m join ind_scan_run r"
                        + " on r.id = m.run_id"
                        + " where m.object_id in (:columns)"
                        + " and m.metric = 'NULL_COUNT' and m.method = 'SAMPLE') x"
                        + " order by x.run_seq desc fetch first :limit rows only",
                UUID.class).setParameter("columns", columnIds)
                .setParameter("limit", limit).getResultList());
    }

    /** Current catalog kind of a retained object. */
    public Optional<String> kind(UUID objectId) {
        return readTx.execute(status -> {
            DbObject object = em.find(DbObject.class, objectId);
            return switch (object) {
                case null -> Optional.empty();
                case DbColumn c -> Optional.of("COLUMN");
                // Tables whose kind is VIEW report VIEW; every other table kind reports TABLE.
                case DbTable t -> Optional.of("VIEW".equals(t.getTableKind()) ? "VIEW" : "TABLE");
                // Any other catalog object type reports OTHER.
                default -> Optional.of("OTHER");
            };
        });
    }

    public Optional<UUID> sourceOf(UUID objectId) {
        // Empty when no catalog object has this id.
        return readTx.execute(status -> Optional.ofNullable(em.find(DbObject.class, objectId))
                .map(DbObject::getSourceId));
    }

    /** Counts of stored and stale measurements and findings, with measurement statuses. */
    public record Written(int measurements, int staleMeasurements,
            int findings, int staleFindings, Map<String, Long> statuses) {
        public Written {
            // The copy is unmodifiable, so later changes to the caller's map do not show here; it
            // keeps no key order.
            statuses = Map.copyOf(statuses);
        }
    }

    public record ProfileTable(UUID id, long version, String schema, String name,
            String comment, List<ProfileColumn> columns, List<String> keyColumns) {}

    public record TableAttempt(UUID runId, UUID taskId, int number, UUID tableId) {
        /**
         * Attempt 1 is the first try; any higher number is a retry.
         */
        public boolean retried() {
            return number > 1;
        }
    }

    public record TableWritten(Written profile, int valueRows, boolean valuesFailed) {}

    /**
     * Catalog state of one column, compared against what a finding recorded.
     */
    private record ColumnState(long version, UUID parentId, String name, Lifecycle lifecycle) {}

    /** The number of runs kept and the resulting retention counts. */
    public record RetainedValues(int keepRuns, ValueStore.Retention counts) {}
}
