package com.torneren.tdp.indexer.spi.jdbc;

import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.IntFunction;

/** Table-sample builders: single reads and key-range reads. */
public final class SampleQueries {

    /** The number of key ranges a key-range sample is spread over. */
    public static final int KEY_RANGES = 10;

    private SampleQueries() {}

    /**
     * Appends a data size column to a sample SELECT list: the sum of the
     * per-column size expressions (NULL counted as 0), or {@code null} when a
     * column has no size expression.
     */
    public static List<String> withDataSize(
            TableSampleBuilder builder, List<String> select, List<String> sizeExpressions) {
        // Set before reading, so read expects the size column right after the sampled columns.
        builder.measureDataSize();
        List<String> withSize = new ArrayList<>(select);
        // The sum is exact only with one non-null size expression per request column.
        boolean exact = sizeExpressions.size() == builder.request().columns().size()
                && !sizeExpressions.stream().anyMatch(Objects::isNull);
        // For example, sizes a and b give coalesce((a), 0) + coalesce((b), 0). An empty size list
        // gives 0.
        withSize.add(exact ? sizeExpressions.isEmpty() ? "0"
                : String.join(" + ", sizeExpressions.stream()
                        .map(size -> "coalesce((" + size + "), 0)").toList())
                : "null");
        return withSize;
    }

    /**
     * What an engine's sampler needs: value reading, statement limiting,
     * timeouts and error classification.
     */
    public interface Dialect {

        /**
         * Reads {@code column} as sample text; dialects may cap it at
         * {@code readChars}.
         */
        default String read(ResultSet row, int index, SampleColumn column, int readChars)
                throws SQLException {
            // The default ignores readChars.
            return row.getString(index);
        }

        /** The SQL adapted to the given timeout; unchanged by default. */
        default String limited(String sql, Duration timeout) {
            return sql;
        }

        /** The statement timeout to set for the given remaining time. */
        default Duration statementTimeout(Duration timeout) {
            return timeout;
        }

        TableSample.Status status(SQLException exception);
    }

    /**
     * Runs one sample statement and reads it into the builder until it is
     * full, the rows end or the deadline passes.
     */
    public static TableSample single(
            ScanSession session,
            TableSampleBuilder builder,
            SampleMethod method,
            String sql,
            int[] compatibleColumns,
            Instant deadline,
            Dialect dialect) {
        Duration remaining = remaining(deadline);
        if (remaining == null) {
            return builder.timedOut(method);
        }
        try {
            // A single read binds no parameters and reads no key column.
            read(
                    session,
                    builder,
                    dialect.limited(sql, remaining),
                    List.of(),
                    compatibleColumns,
                    false,
                    dialect.statementTimeout(remaining),
                    dialect);
            return builder.build(method);
        } catch (SQLException e) {
            return failed(builder, method, e, dialect);
        }
    }

    /**
     * Reads ranges of an integer key: the key bounds first, then up to
     * {@code KEY_RANGES} ranges from random starts, each of at most
     * ceil(maxRows / ranges) rows, never re-reading keys already read.
     */
    public static TableSample keyRanges(
            ScanSession session,
            TableSampleBuilder builder,
            String boundsSql,
            IntFunction<String> rangeSql,
            int[] compatibleColumns,
            Instant deadline,
            Dialect dialect) {
        SampleMethod method = SampleMethod.KEY_RANGES;
        try {
            Duration remaining = remaining(deadline);
            if (remaining == null) {
                return builder.timedOut(method);
            }
            Long min;
            Long max;
            try (PreparedStatement statement = session.connection().prepareStatement(
                    dialect.limited(boundsSql, remaining))) {
                statement.setQueryTimeout(seconds(dialect.statementTimeout(remaining)));
                try (ResultSet bounds = statement.executeQuery()) {
                    // The bounds are read as one row of (min, max). wasNull keeps a NULL bound
                    // apart from 0.
                    bounds.next();
                    long raw = bounds.getLong(1);
                    min = bounds.wasNull() ? null : raw;
                    raw = bounds.getLong(2);
                    max = bounds.wasNull() ? null : raw;
                }
            }
            if (min == null && max == null) {
                // No key values: an empty range, not a failure.
                return builder.emptyKeyRange();
            }
            // With exactly one NULL bound nothing is read, and the builder is built as it is.
            if (min == null || max == null) {
                return builder.build(method);
            }
            int count = Math.min(KEY_RANGES, builder.request().maxRows());
            int perRange = (builder.request().maxRows() + count - 1) / count;
            long nextMin = min;
            for (long start : starts(min, max, count, builder.request().seed())) {
                // A range reads upward from its start and can run past the next start. nextMin
                // keeps later ranges from reading those keys again.
                long from = Math.max(start, nextMin);
                // Once nextMin is past max, every later range would start beyond max too.
                if (from > max || builder.full()) {
                    break;
                }
                remaining = remaining(deadline);
                if (remaining == null) {
                    return builder.timedOut(method);
                }
                // The batch is cut to what the builder can still take.
                int batch = Math.min(perRange, builder.remaining());
                Long lastKey = read(
                        session,
                        builder,
                        dialect.limited(rangeSql.apply(batch), remaining),
                        List.of(from),
                        compatibleColumns,
                        true,
                        dialect.statementTimeout(remaining),
                        dialect);
                // No rows came from this start, so nextMin stays where it is and the next start is
                // tried.
                if (lastKey == null) {
                    continue;
                }
                // lastKey + 1 would overflow to Long.MIN_VALUE.
                if (lastKey == Long.MAX_VALUE) {
                    break;
                }
                nextMin = lastKey + 1;
            }
            return builder.build(method);
        } catch (SQLException e) {
            return failed(builder, method, e, dialect);
        }
    }

    /**
     * Up to {@code count} distinct random range starts in {@code [min, max]},
     * sorted and reproducible per seed.
     */
    public static List<Long> starts(long min, long max, int count, long seed) {
        Random random = new Random(seed);
        // BigInteger keeps max - min + 1 exact over the full long range, up to 2^64. Requires max
        // >= min, otherwise mod throws ArithmeticException.
        BigInteger range = BigInteger.valueOf(max).subtract(BigInteger.valueOf(min))
                .add(BigInteger.ONE);
        // The TreeSet sorts the starts and drops repeats, so fewer than count may come back.
        TreeSet<Long> starts = new TreeSet<>();
        for (int i = 0; i < count; i++) {
            // 16 extra random bits keep the modulo bias small. For min 1 and max 100 the range is
            // 100, and 7 + 16 = 23 random bits are taken mod 100.
            BigInteger offset = new BigInteger(range.bitLength() + 16, random).mod(range);
            // min + offset stays within [min, max], so longValueExact does not throw.
            starts.add(BigInteger.valueOf(min).add(offset).longValueExact());
        }
        return List.copyOf(starts);
    }

    private static TableSample failed(
            TableSampleBuilder builder, SampleMethod method, SQLException e, Dialect dialect) {
        TableSample.Status status = dialect.status(e);
        if (status == null) {
            // Errors the dialect does not classify are propagated.
            throw ScannerException.sql("sample", e);
        }
        // A timeout keeps the rows read so far. Other statuses drop them.
        if (status == TableSample.Status.TIMEOUT) {
            return builder.timedOut(method);
        }
        return TableSample.without(builder.request(), status, method, status.name());
    }

    /**
     * Streams one sample statement into the builder; returns the last key read
     * when {@code key} is true.
     */
    private static Long read(
            ScanSession session,
            TableSampleBuilder builder,
            String sql,
            List<?> params,
            int[] compatibleColumns,
            boolean key,
            Duration timeout,
            Dialect dialect)
            throws SQLException {
        Long lastKey = null;
        try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
            statement.setQueryTimeout(seconds(timeout));
            // The fetch size is what the builder can still take plus one, at least 1, and never
            // above the session's fetch size.
            statement.setFetchSize(Math.max(1, Math.min(session.fetchSize(), builder.remaining() + 1)));
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                int columnCount = builder.request().columns().size();
                // full() is checked before next(), so no row is advanced once the builder is full.
                while (!builder.full() && rows.next()) {
                    String[] values = new String[columnCount];
                    for (int i = 0; i < compatibleColumns.length; i++) {
                        // compatibleColumns maps result column i + 1 to its request column. Values
                        // for other columns stay null.
                        values[compatibleColumns[i]] = dialect.read(rows, i + 1,
                                builder.request().columns().get(compatibleColumns[i]),
                                builder.readChars(compatibleColumns[i]));
                    }
                    // The data size, when measured, follows the sampled columns;
                    // the key, when read, comes after it.
                    BigDecimal dataSize = builder.measuresDataSize()
                            ? rows.getBigDecimal(compatibleColumns.length + 1) : null;
                    if (key) {
                        lastKey = rows.getLong(compatibleColumns.length + (builder.measuresDataSize() ? 2 : 1));
                    }
                    // When add returns false, reading stops, and lastKey is still that row's key.
                    if (!builder.add(values, dataSize)) {
                        return lastKey;
                    }
                }
            }
        }
        return lastKey;
    }

    private static Duration remaining(Instant deadline) {
        Duration left = Duration.between(Instant.now(), deadline);
        return left.toMillis() < 500 ? null : left;
    }

    private static int seconds(Duration timeout) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                (timeout.toMillis() + 999L) / 1000L));
    }
}
