/*
 * Builds and runs row samples for SQL Server and supplies the dialect hooks that the shared
 * SampleQueries and CheckQueries helpers call back into. sample() turns each supported column into
 * a truncated text key and a byte-size expression, hands both lists to SampleQueries, and for
 * large tables tries a TABLESAMPLE read before a plain TOP read. The DIALECT instance also
 * classifies SQL errors into timeout, denied and not-found statuses, which SqlServerMeasurements
 * reuses for its own error handling.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
import com.torneren.tdp.indexer.spi.jdbc.SampleQueries;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/** SQL Server table sampling and check-query dialect. */
final class SqlServerSamples implements CheckQueries.Dialect {
    /**
     * The only instance, since the constructor is private; it is passed as the dialect to both
     * helper classes.
     */
    static final SqlServerSamples DIALECT = new SqlServerSamples();

    private SqlServerSamples() { }

    static TableSample sample(ScanSession session, SampleRequest request) {
        var builder = new TableSampleBuilder(request);
        var deadline = Instant.now().plus(request.timeout());
        var keys = new ArrayList<String>();
        var bytes = new ArrayList<String>();
        // Columns are walked by index so unsupported marks line up with request positions, while
        // keys and bytes receive entries only for supported columns.
        for (var i = 0; i < request.columns().size(); i++) {
            var column = request.columns().get(i);
            if (column.family() == TypeFamily.OTHER || column.family() == TypeFamily.SPATIAL) {
                builder.unsupported(i);
                continue;
            }
            var name = SqlServerCatalog.quote(column.name());
            var limit = builder.readChars(i);
            // For binary columns the key reads the first (limit + 1) / 2 bytes and converts them
            // with style 2, two hex characters per byte, then cuts to limit characters; e.g. limit
            // 5 reads 3 bytes, gives 6 characters and keeps 5.
            if (column.binary()) {
                bytes.add("convert(bigint, datalength(" + name + "))");
                keys.add("left(convert(varchar(max), substring(convert(varbinary(max), "
                        + name + "), 1, " + ((limit + 1) / 2) + "), 2), " + limit + ")");
            } else {
                // Date and time families use style 126, the ISO 8601 text form, so the key does
                // not depend on session language settings.
                var style = switch (column.family()) {
                    case DATE, TIME, TIMESTAMP, TIMESTAMP_TZ -> ", 126";
                    default -> "";
                };
                var text = "convert(nvarchar(max), " + name + style + ")";
                // The byte size is the UTF-8 length of the text form, obtained through a UTF-8
                // binary collation, not the column's storage size.
                bytes.add("datalength(convert(varchar(max), " + text
                        + " collate Latin1_General_100_BIN2_UTF8))");
                // The supplementary-character collation makes left() count a surrogate pair as one
                // character, so the cut never splits it.
                keys.add("left(" + text + " collate Latin1_General_100_CI_AS_SC, " + limit + ")");
            }
        }
        // When every column was marked unsupported, no query is sent at all.
        if (builder.nothingSupported()) {
            return TableSample.unsupported(request, "UNSUPPORTED_COLUMNS");
        }
        var supported = IntStream.range(0, request.columns().size())
                .filter(index -> !builder.isUnsupported(index)).toArray();
        var expressions = SampleQueries.withDataSize(builder, keys, bytes);
        // A DONE TABLESAMPLE result with no rows falls through to the FIRST_ROWS read; any other
        // status, or a result that has rows, is returned as it is.
        if (request.large()) {
            var fast = SampleQueries.single(session, builder, SampleMethod.TABLESAMPLE_SYSTEM,
                    select(request, expressions, SampleMethod.TABLESAMPLE_SYSTEM, ""),
                    supported, deadline, DIALECT);
            if (fast.status() != TableSample.Status.DONE || !fast.rows().isEmpty()) return fast;
        }
        // The fallback receives the same deadline computed before the first attempt, not a fresh
        // one.
        return SampleQueries.single(session, builder, SampleMethod.FIRST_ROWS,
                select(request, expressions, SampleMethod.FIRST_ROWS, ""),
                supported, deadline, DIALECT);
    }

    private static String select(
            SampleRequest request,
            List<String> projection,
            SampleMethod method,
            String alias) {
        // The optional alias is appended directly after the quoted table name, so it must carry
        // its own leading space.
        var sql = "select top (" + request.maxRows() + ") "
                + String.join(", ", projection) + " from "
                + SqlServerScanner.relation(request.table()) + alias;
        // The percent is fixed at six decimals, so 12.3456789 is written as 12.345679. Seeds fold
        // into 1 to Integer.MAX_VALUE - 1, so -1 becomes 2147483646 and a zero remainder becomes 1.
        return method == SampleMethod.TABLESAMPLE_SYSTEM
                ? sql + " tablesample system (" + java.math.BigDecimal.valueOf(request.percent())
                .setScale(6, java.math.RoundingMode.HALF_UP).toPlainString()
                + " percent) repeatable ("
                + Math.max(1, Math.floorMod(request.seed(), Integer.MAX_VALUE)) + ")"
                : sql;
    }

    /**
     * Timeout states are checked before the error-code switch, so a timeout state wins over any
     * code. Codes not listed give null, which callers treat as an unclassified failure and
     * rethrow.
     */
    @Override
    public TableSample.Status status(SQLException error) {
        var state = error.getSQLState();
        if ("HYT00".equals(state) || "HYT01".equals(state) || "HY008".equals(state)
                || "S1T00".equals(state) || error.getErrorCode() == 1_222) {
            return TableSample.Status.TIMEOUT;
        }
        return switch (error.getErrorCode()) {
            case 297, 300 -> TableSample.Status.DENIED;
            case 207, 208 -> TableSample.Status.NOT_FOUND;
            case 229, 230, 916 -> TableSample.Status.DENIED;
            case 3_701 -> TableSample.Status.NOT_FOUND;
            default -> null;
        };
    }

    @Override
    public String quote(String identifier) {
        return SqlServerCatalog.quote(identifier);
    }

    /**
     * Matches the method that sample() tries first for the same request.
     */
    @Override
    public SampleMethod method(SampleRequest request) {
        return request.large() ? SampleMethod.TABLESAMPLE_SYSTEM : SampleMethod.FIRST_ROWS;
    }

    /**
     * Each projection is aliased by position starting at 1, e.g. three projections become k1, k2
     * and k3, and the table is aliased as c.
     */
    @Override
    public String sample(
            ScanSession session,
            SampleRequest request,
            List<String> projections,
            SampleMethod method,
            Duration timeout) {
        var projection = new ArrayList<String>(projections.size());
        for (var i = 0; i < projections.size(); i++) {
            projection.add(projections.get(i) + " as k" + (i + 1));
        }
        return select(request, projection, method, " c");
    }

    /**
     * nullif turns an empty or all-space key into null, and try_convert yields null instead of an
     * error for text that is not a bigint.
     */
    @Override
    public String toInteger(String key) {
        return "try_convert(bigint, nullif(trim(" + key + "), N''))";
    }

    /**
     * Returns a row only when at least two rows match, because the first match is skipped; order
     * by (select null) meets OFFSET's ORDER BY requirement without sorting.
     */
    @Override
    public String secondRow(String from, String where) {
        return "(select 1 from " + from + " where " + where
                + " order by (select null) offset 1 rows fetch next 1 rows only)";
    }

    @Override
    public String countRows() {
        return "count_big(*)";
    }
}
