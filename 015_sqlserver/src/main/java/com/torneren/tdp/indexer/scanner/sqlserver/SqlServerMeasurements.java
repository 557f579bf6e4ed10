/*
 * Collects SQL Server measurements for tables and sequences: optimizer row estimates, exact
 * counts, storage sizes, sequence next values and identity next values. Each batch method reads
 * once for a whole schema, keeps only the requested names, and returns a map in the order rows
 * arrive, so a requested name the query never returns is simply absent. When
 * SqlServerSamples.DIALECT classifies the failure as DENIED, every requested name gets a DENIED
 * entry instead of an exception; other failures propagate as ScannerException. Exact counts
 * instead fold timeouts and denials into the status of the returned RowCount.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SqlServerMeasurements {

    private SqlServerMeasurements() {
    }

    static Map<String, RowCount> estimates(
            ScanSession session,
            String schema,
            Collection<String> tables) {
        // The set gives a constant-time membership test for each schema row, and duplicate
        // requested names collapse into one.
        var expected = new HashSet<>(tables);
        var result = new LinkedHashMap<String, RowCount>();
        // Sql.query reports failures as ScannerException, so the underlying SQLException is read
        // from its cause by denied().
        try {
            Sql.query(session, "sqlserver-estimates", resource("estimated-counts"),
                    List.of(schema), row -> {
                        var table = row.getString("table_name");
                        if (expected.contains(table)) {
                            result.put(table, new RowCount(
                                    row.getLong("estimated_rows"),
                                    RowCount.Method.OPTIMIZER,
                                    RowCount.Status.DONE,
                                    java.time.Instant.now(),
                                    null, null, false));
                        }
                    });
        } catch (ScannerException exception) {
            // On denial, each requested table is put again, so entries already collected before
            // the failure are overwritten with DENIED.
            if (!denied(exception.getCause())) throw exception;
            for (var table : tables) {
                result.put(table, new RowCount(null, RowCount.Method.OPTIMIZER,
                        RowCount.Status.DENIED, java.time.Instant.now(), null, null, false));
            }
        }
        return result;
    }

    /**
     * Fallback for a single-table estimate when the schema query returned no row for that table.
     */
    static RowCount unknownEstimate() {
        return new RowCount(null, RowCount.Method.OPTIMIZER, RowCount.Status.UNKNOWN,
                java.time.Instant.now(), null, null, false);
    }

    /**
     * Runs count_big(*) on the quoted two-part name with a timeout rounded up to whole seconds, so
     * 1.5 s becomes 2. Only SQL errors the dialect cannot classify are rethrown; classified ones
     * become a count with a null value.
     */
    static RowCount exact(ScanSession session, TableRef table, Duration timeout) {
        var sql = "select count_big(*) from " + SqlServerScanner.relation(table);
        try (var statement = session.connection().prepareStatement(sql)) {
            statement.setQueryTimeout(SqlServerScanner.timeout(timeout));
            try (var rows = statement.executeQuery()) {
                // An empty result is turned into an SQLException with no state or code, which the
                // dialect maps to null, so it is rethrown below.
                if (!rows.next()) throw new SQLException("Count returned no row");
                return exact(rows.getLong(1), RowCount.Status.DONE);
            }
        } catch (SQLException exception) {
            var status = SqlServerSamples.DIALECT.status(exception);
            if (status == null) {
                throw ScannerException.sql("sqlserver-exact-count", exception);
            }
            // NOT_FOUND and any other classified status are reported as UNKNOWN.
            return exact(null, switch (status) {
                case TIMEOUT -> RowCount.Status.TIMEOUT;
                case DENIED -> RowCount.Status.DENIED;
                default -> RowCount.Status.UNKNOWN;
            });
        }
    }

    /**
     * Exact counts pass true as the final flag, where optimizer estimates pass false.
     */
    private static RowCount exact(Long value, RowCount.Status status) {
        return new RowCount(value, RowCount.Method.EXACT, status, java.time.Instant.now(),
                null, null, true);
    }

    /**
     * Same shape as estimates: one script over the schema, filtered to the requested tables, with
     * table, index and LOB bytes taken from each row.
     */
    static Map<String, TableSize> sizes(ScanSession session, String schema, Collection<String> tables) {
        var expected = new HashSet<>(tables);
        var result = new LinkedHashMap<String, TableSize>();
        try {
            Sql.query(session, "sqlserver-sizes", resource("table-sizes"), List.of(schema), row -> {
                var table = row.getString("table_name");
                if (expected.contains(table)) {
                    result.put(table, TableSize.done(row.getLong("table_bytes"),
                            row.getLong("index_bytes"), row.getLong("lob_bytes")));
                }
            });
        } catch (ScannerException exception) {
            if (!denied(exception.getCause())) throw exception;
            // As with estimates, every requested table is overwritten with DENIED, including ones
            // already read.
            for (var table : tables) result.put(table, TableSize.denied());
        }
        return result;
    }

    /**
     * Reads all sequences of the schema through a new catalog; catalog errors arrive as a plain
     * SQLException, so denied() examines the exception itself rather than a cause.
     */
    static Map<String, SequenceValue> sequences(
            ScanSession session,
            String schema,
            Collection<String> sequences) {
        var expected = new HashSet<>(sequences);
        var result = new LinkedHashMap<String, SequenceValue>();
        try {
            for (var sequence : SqlServerScanner.catalog(session).sequences(schema)) {
                var name = sequence.name().name();
                if (expected.contains(name)) result.put(name, sequenceValue(sequence));
            }
        } catch (SQLException exception) {
            if (!denied(exception)) {
                throw ScannerException.sql("sqlserver-sequence-values", exception);
            }
            for (var sequence : sequences) result.put(sequence, SequenceValue.denied());
        }
        return result;
    }

    /**
     * A sequence with no next value is reported as unsupported with a reason code rather than as a
     * failure.
     */
    private static SequenceValue sequenceValue(SqlServerCatalog.Sequence sequence) {
        var next = sequence.next();
        return next == null
                ? SequenceValue.unsupported("SEQUENCE_STATE_UNAVAILABLE")
                : SequenceValue.done(next, false);
    }

    /**
     * A non-null identity seed marks an identity column, and the result is keyed by the column's
     * table name, so a table with several such columns keeps the last one read.
     */
    static Map<String, SequenceValue> identities(
            ScanSession session,
            String schema,
            Collection<String> tables) {
        var expected = new HashSet<>(tables);
        var result = new LinkedHashMap<String, SequenceValue>();
        try {
            for (var column : SqlServerScanner.catalog(session).columns(schema)) {
                var table = column.table().name();
                if (column.identitySeed() != null && expected.contains(table)) {
                    result.put(table, SequenceValue.done(column.nextIdentity(), false));
                }
            }
        } catch (SQLException exception) {
            if (!denied(exception)) {
                throw ScannerException.sql("sqlserver-identity-values", exception);
            }
            for (var table : tables) result.put(table, SequenceValue.denied());
        }
        return result;
    }

    /**
     * Anything other than an SQLException, including a null cause, yields false so the caller
     * rethrows the original exception.
     */
    private static boolean denied(Throwable error) {
        return error instanceof SQLException sql
                && SqlServerSamples.DIALECT.status(sql) == TableSample.Status.DENIED;
    }

    /**
     * Loads a script from the classpath folder, e.g. "table-sizes" becomes
     * "/sql/sqlserver/table-sizes.sql".
     */
    private static String resource(String name) {
        return Sql.load(SqlServerMeasurements.class, "/sql/sqlserver/" + name + ".sql");
    }
}
