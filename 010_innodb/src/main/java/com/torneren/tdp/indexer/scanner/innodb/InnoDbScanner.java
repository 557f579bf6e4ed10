/*
 * Holds the scanner operations that MySQL and MariaDB implement the same way, built on an engine
 * name and a function that loads query text by file name. scanSchema reports the schema, then
 * calls the subclass's readSchema with a scope narrowed to that schema. Row estimates, table sizes
 * and AUTO_INCREMENT values each run one loaded query and keep only the requested tables, in the
 * order the query returns them. Exact counts use the sampler's dialect and turn timeouts and
 * denials into statuses. Samples go to the sampler, and key and link checks go to CheckQueries.
 */
package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/// The scanner jobs MySQL and MariaDB share. Each subclass probes its server, lists its schemas
/// and reads a schema's structure; the queries the jobs here run are loaded through its
/// {@code sql} function by file name.
public abstract class InnoDbScanner implements Scanner {

    /**
     * Compared with mysql to pick engine-specific behaviour; any other value is handled as
     * MariaDB.
     */
    private final String engine;
    /**
     * Maps a file name such as estimate.sql to its query text; it must resolve every name used in
     * this class.
     */
    private final Function<String, String> sql;
    private final InnoDbSampler sampler;
    private final InnoDbChecks checks;

    protected InnoDbScanner(String engine, Function<String, String> sql) {
        this.engine = engine;
        this.sql = sql;
        // The same flag picks the sampler and checks here, and later the cached flag on
        // AUTO_INCREMENT values.
        boolean mysql = "mysql".equals(engine);
        this.sampler = mysql ? InnoDbSampler.MYSQL : InnoDbSampler.MARIADB;
        this.checks = mysql ? InnoDbChecks.MYSQL : InnoDbChecks.MARIADB;
    }

    /// Quotes an identifier with backticks, doubling any backtick inside it.
    public static String quoteName(String name) {
        // For example, a`b becomes `a``b`, so the name cannot close the quotes early.
        return "`" + name.replace("`", "``") + "`";
    }

    /// Column names never depend on case; schema and table names do only when
    /// {@code lower_case_table_names} is 0.
    protected NameRules tableNameRules(int lowerCaseTableNames) {
        // Any nonzero setting, not just 1, makes schema and table names ignore case.
        boolean ignoreCase = lowerCaseTableNames != 0;
        return new NameRules(ignoreCase, ignoreCase, true);
    }

    /// Reads one schema's structure into the listener, after onSchema.
    protected abstract void readSchema(ScanSession session, Schema schema, ScanScope scope,
            ScanListener listener);

    @Override public String engine() {
        return engine;
    }

    @Override public String quote(String identifier) {
        return quoteName(identifier);
    }

    @Override public void scanSchema(ScanSession session, Schema schema, ScanScope scope,
            ScanListener listener) {
        // onSchema is always called before readSchema, and the scope is narrowed to this schema's
        // name before the call.
        listener.onSchema(schema);
        readSchema(session, schema, scope.forSchema(schema.name()), listener);
    }

    @Override public RowCount estimatedRowCount(ScanSession session, TableRef table) {
        var result = new ArrayList<RowCount>();
        // Binds schema, then table name. If several rows come back, only the first is used.
        Sql.query(session, "estimate", sql.apply("estimate.sql"),
                List.of(table.schema(), table.name()), row -> result.add(estimate(row)));
        // No row means the table is missing. That is reported as a NOT_FOUND ScannerException
        // rather than as an unknown count.
        if (result.isEmpty()) {
            throw new ScannerException("NOT_FOUND", "Table not found for estimate", null);
        }
        return result.getFirst();
    }

    @Override public Map<String, RowCount> estimatedRowCounts(ScanSession session, String schema,
            Collection<String> tables) {
        // Requested tables the query does not return are left out of the map instead of appearing
        // as unknown.
        var wanted = new HashSet<>(tables);
        var result = new LinkedHashMap<String, RowCount>();
        Sql.query(session, "estimates", sql.apply("estimates.sql"), List.of(schema), row -> {
            var table = row.getString("table_name");
            if (wanted.contains(table)) result.put(table, estimate(row));
        });
        return result;
    }

    /// The optimizer's row figure; a missing one is unknown.
    private static RowCount estimate(ResultSet row) throws SQLException {
        // A null estimate gives status UNKNOWN with a null count. stats_time, when present,
        // becomes the statistics instant, while the read time is always now.
        Long rows = Sql.longValue(row, "estimate");
        var statsTime = row.getTimestamp("stats_time");
        return new RowCount(rows, RowCount.Method.OPTIMIZER,
                rows == null ? RowCount.Status.UNKNOWN : RowCount.Status.DONE, Instant.now(),
                statsTime == null ? null : statsTime.toInstant(), null, false);
    }

    /// COUNT(*) limited on the server and by the driver; a timeout or a denial is a status.
    @Override public RowCount exactRowCount(ScanSession session, TableRef table, Duration limit) {
        var dialect = sampler.dialect;
        // A new ScanSession on the same connection carries the dialect's widened driver timeout
        // for this one query. The server limit in the SQL text therefore normally fires first.
        var limited = new ScanSession(session.connection(), dialect.statementTimeout(limit), 1);
        // A one-element array lets the row callback store the count.
        long[] rows = new long[1];
        try {
            Sql.query(limited, "count", dialect.limited("select count(*) from "
                    + quoteName(table.schema()) + "." + quoteName(table.name()), limit),
                    List.of(), row -> rows[0] = row.getLong(1));
        } catch (ScannerException e) {
            // Only failures caused by an SQLException are mapped; any other ScannerException
            // propagates unchanged.
            if (!(e.getCause() instanceof SQLException cause)) throw e;
            // TIMEOUT and DENIED become statuses with a null count. NOT_FOUND or an unmapped error
            // (null) rethrows the original exception.
            var status = switch (dialect.status(cause)) {
                case TIMEOUT -> RowCount.Status.TIMEOUT;
                case DENIED -> RowCount.Status.DENIED;
                case null, default -> throw e;
            };
            return new RowCount(null, RowCount.Method.EXACT, status, Instant.now(), null, null,
                    false);
        }
        return new RowCount(rows[0], RowCount.Method.EXACT, RowCount.Status.DONE, Instant.now(),
                null, null, false);
    }

    /// Data and index lengths of the requested base tables; LOB pages are part of the data.
    @Override public Map<String, TableSize> tableSizes(ScanSession session, String schema,
            Collection<String> tables) {
        var wanted = new HashSet<>(tables);
        var result = new LinkedHashMap<String, TableSize>();
        Sql.query(session, "sizes", sql.apply("sizes.sql"), List.of(schema), row -> {
            var table = row.getString("table_name");
            // Unrequested tables are skipped before their sizes are read.
            if (!wanted.contains(table)) return;
            Long data = Sql.longValue(row, "table_bytes");
            Long index = Sql.longValue(row, "index_bytes");
            // The table counts as unsupported for its engine only when both byte counts are null.
            // If just one is present, the other is passed on as null.
            result.put(table, data == null && index == null
                    ? TableSize.unsupported(row.getString("engine"))
                    : TableSize.done(data, index, null));
        });
        return result;
    }

    /// The next AUTO_INCREMENT value of each requested table that has one.
    @Override public Map<String, SequenceValue> autoIncrementValues(ScanSession session,
            String schema, Collection<String> tables) {
        var wanted = new HashSet<>(tables);
        var result = new LinkedHashMap<String, SequenceValue>();
        Sql.query(session, "auto increment", sql.apply("auto-increment.sql"), List.of(schema),
                row -> {
            var table = row.getString("table_name");
            if (!wanted.contains(table)) return;
            // Read as BigDecimal and converted exactly to BigInteger, so values beyond long range
            // are kept; a fractional value would make toBigIntegerExact throw.
            var next = row.getBigDecimal("auto_increment");
            // MySQL serves the value from its cached table statistics.
            result.put(table, next == null ? SequenceValue.unsupported(null)
                    : SequenceValue.done(next.toBigIntegerExact(), "mysql".equals(engine)));
        });
        return result;
    }

    @Override public TableSample sample(ScanSession session, SampleRequest request) {
        // Delegates to the sampler chosen in the constructor for this engine.
        return sampler.sample(session, request);
    }

    @Override public KeyCheckCounts checkKey(ScanSession session, KeyCheckRequest request) {
        // No engine-specific handling happens here; CheckQueries runs the key check with this
        // scanner's checks.
        return CheckQueries.key(session, request, checks);
    }

    @Override public LinkCheckCounts checkLink(ScanSession session, LinkCheckRequest request) {
        return CheckQueries.link(session, request, checks);
    }
}
