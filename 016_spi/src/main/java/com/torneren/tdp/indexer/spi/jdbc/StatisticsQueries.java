/*
 * Reads statistics rows for a set of requested columns under one shared deadline and one shared
 * byte budget, and collects them into per-column accumulators. A Read is built from a
 * SampleRequest, then query is called one or more times with provider SQL and a RowHandler. The
 * handler looks up accumulators with column and feeds them through text, metric, value, snapshot
 * and snapshotRow, and most of these draw down the same bytesLeft counter. Timeouts, SQLExceptions
 * and budget exhaustion are recorded as column statuses and detail reasons instead of being thrown
 * from query. result is called last and turns the accumulators into ColumnStatistics in request
 * order.
 */
package com.torneren.tdp.indexer.spi.jdbc;

import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded SQL readers for statistics providers. */
public final class StatisticsQueries {
    /**
     * Largest text, in chars, that text will materialize for one field: 1024 * 1024 = 1,048,576,
     * further capped by half the remaining byte budget.
     */
    public static final int MAX_SNAPSHOT_CHARS = 1024 * 1024;
    /**
     * Upper bound on values kept per column and on rows kept under one snapshotRow key; reaching
     * it marks the column PARTIAL.
     */
    public static final int MAX_VALUES = 4096;

    private StatisticsQueries() {
    }

    /** Per-source reader with one deadline, one byte budget, and full partial-result reporting. */
    public static final class Read {
        private final ScanSession session;
        /**
         * Fixed at construction as now plus the request timeout, so every query call on this Read
         * shares one overall time limit instead of getting its own.
         */
        private final Instant deadline;
        /**
         * Keyed by column name in request order; that order sets the IN-list parameters and the
         * order of result.
         */
        private final Map<String, Column> columns = new LinkedHashMap<>();
        /**
         * Remaining byte budget, shared by all columns. It may go negative, and a negative value
         * is what stops row streaming and makes every later reserve fail.
         */
        private long bytesLeft;

        public Read(ScanSession session, SampleRequest request, String engine, String source) {
            this.session = session;
            this.deadline = Instant.now().plus(request.timeout());
            this.bytesLeft = request.maxBytes();
            // A repeated column name replaces the earlier accumulator but keeps the first
            // position, because LinkedHashMap keeps insertion order when a key is put again.
            for (SampleColumn c : request.columns()) {
                columns.put(c.name(), new Column(c.name(), engine, source));
            }
        }

        /**
         * Returns null for a name that was not requested, so handlers must check before writing to
         * the accumulator.
         */
        public Column column(String name) {
            return columns.get(name);
        }

        /** Execute, bind all columns as one ordered array, and stream. */
        public void query(String sql, List<?> parameters, Sql.RowHandler handler) {
            // Whole seconds left, truncated: with 0.8 s left this is 0, which is not negative, so
            // the query still runs with the one-second minimum timeout set below.
            long seconds = Duration.between(Instant.now(), deadline).toSeconds();
            if (seconds < 0) {
                failed(ColumnStatistics.Status.TIMEOUT, "TIMEOUT");
                return;
            }
            // With no requested columns no predicate could be built, so nothing is executed and no
            // status changes.
            if (columns.isEmpty()) return;
            var predicates = new java.util.ArrayList<String>();
            var names = new java.util.ArrayList<>(columns.keySet());
            // Splits the names into IN lists of at most 900 placeholders each, joined by or; for
            // example 2,000 names give lists of 900, 900 and 200.
            for (int first = 0; first < names.size(); first += 900) {
                predicates.add("column_name in ("
                    + String.join(",",
                        Collections.nCopies(Math.min(900, names.size() - first), "?")) + ")");
            }
            // Wraps the provider SQL as a derived table so only rows whose column_name is
            // requested come back, which means the provider query must expose a column_name
            // column. A trailing semicolon is stripped first so the SQL can sit inside the
            // parentheses.
            String scopedSql = "select * from (" + sql.strip().replaceFirst(";\\s*$", "")
                + ") tdp_scoped_statistics where (" + String.join(" or ", predicates) + ")";
            // The provider's own placeholders come first in the scoped SQL, followed by the
            // IN-list placeholders. Caller parameters are therefore bound first and the column
            // names after them, in map order.
            var scopedParameters = new java.util.ArrayList<Object>(parameters);
            scopedParameters.addAll(names);
            try (PreparedStatement statement = session.connection().prepareStatement(scopedSql)) {
                // The JDBC query timeout is in whole seconds, so at least 1 is set.
                statement.setQueryTimeout((int) Math.max(1, seconds));
                // Fetch size follows the session but never exceeds 256 rows per round trip.
                statement.setFetchSize(Math.min(256, session.fetchSize()));
                for (int i = 0; i < scopedParameters.size(); i++)
                    statement.setObject(i + 1, scopedParameters.get(i));
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Checked before each row, so a budget overrun by the previous row's
                        // handler stops streaming. Rows already handled are kept, and columns that
                        // hold data become PARTIAL.
                        if (bytesLeft < 0) {
                            failed(ColumnStatistics.Status.PARTIAL, "STATISTICS_BYTES");
                            break;
                        }
                        handler.row(rows);
                    }
                }
            } catch (java.sql.SQLException e) {
                // A missing SQL state becomes an empty string, so the comparisons below and the
                // detail entry always have a non-null value.
                String state = java.util.Objects.toString(e.getSQLState(), "");
                int code = e.getErrorCode();
                // The listed vendor codes, the listed SQL states and any SQLTimeoutException give
                // TIMEOUT. The second group of codes and state 42501 give DENIED, and anything
                // else gives UNSUPPORTED.
                var status = (code == 1013 || code == 1222
                        || state.equals("HYT00") || state.equals("HYT01") || state.equals("HY008")
                        || state.equals("S1T00") || state.equals("57014")
                        || e instanceof java.sql.SQLTimeoutException)
                    ? ColumnStatistics.Status.TIMEOUT
                    : ((code == 1031 || code == 942 || code == 1142 || code == 1143
                            || code == 229 || code == 230 || code == 297 || code == 300
                            || state.equals("42501"))
                        ? ColumnStatistics.Status.DENIED : ColumnStatistics.Status.UNSUPPORTED);
                failed(status, status.name());
                // Every column gets the driver's state and vendor code, including columns that
                // already hold data from this or earlier queries.
                for (Column c : columns.values()) {
                    c.detail.put("sqlState", state);
                    c.detail.put("vendorCode", code);
                }
            }
        }

        /**
         * Applies a failure to every column without discarding data. A column takes the given
         * status only when it has no metrics, no values and is neither DONE nor PARTIAL; otherwise
         * it becomes PARTIAL. For example, a column already DONE from an earlier query turns
         * PARTIAL on a later TIMEOUT, while an untouched MISSING column turns TIMEOUT. The reason
         * is overwritten on all columns.
         */
        private void failed(ColumnStatistics.Status status, String reason) {
            for (Column c : columns.values()) {
                c.status = c.metrics.isEmpty() && c.values.isEmpty()
                        && c.status != ColumnStatistics.Status.DONE
                        && c.status != ColumnStatistics.Status.PARTIAL
                    ? status : ColumnStatistics.Status.PARTIAL;
                c.detail.put("reason", reason);
            }
        }

        /** Materialize one character source within the remaining byte budget. */
        public String text(ResultSet row, String field, Column column) throws java.sql.SQLException {
            try (var reader = row.getCharacterStream(field)) {
                // A SQL NULL field yields null without touching the budget.
                if (reader == null) return null;
                // Chars cost two bytes each, so the cap is half the remaining budget, never above
                // MAX_SNAPSHOT_CHARS, and 0 once the budget is negative. With 10,000 bytes left
                // the cap is 5,000 chars.
                int cap = (int) Math.max(0, Math.min(MAX_SNAPSHOT_CHARS, bytesLeft / 2));
                var text = new StringBuilder();
                var buffer = new char[4096];
                // Reads at most one char past the cap, so an oversized field is detected after cap
                // + 1 chars instead of draining the whole stream.
                for (int n; (n = reader.read(buffer, 0, Math.min(buffer.length,
                        cap + 1 - text.length()))) > 0; ) {
                    text.append(buffer, 0, n);
                    // Over the cap the text is discarded and only this column is marked PARTIAL;
                    // the budget is not charged.
                    if (text.length() > cap) {
                        column.status = ColumnStatistics.Status.PARTIAL;
                        column.detail.put("reason", "SNAPSHOT_TOO_LARGE");
                        return null;
                    }
                }
                // Only kept text is charged, at two bytes per char: a 3,000 char value takes 6,000
                // bytes, leaving 4,000 of 10,000.
                bytesLeft -= 2L * text.length();
                return text.toString();
            } catch (java.io.IOException e) {
                // Rethrown as SQLException so query records it like other SQL failures; state
                // HY000 is in neither list there, so it becomes UNSUPPORTED.
                throw new java.sql.SQLException("Statistics text could not be read", "HY000");
            }
        }

        /**
         * Called after all queries; builds one ColumnStatistics per requested column, in request
         * order, inside an unmodifiable map.
         */
        public Map<String, ColumnStatistics> result() {
            var result = new LinkedHashMap<String, ColumnStatistics>();
            for (Column c : columns.values()) {
                result.put(c.name, new ColumnStatistics(c.name, c.status, c.measuredAt,
                    c.statsAsOf, c.metrics, c.detail, c.snapshot, c.values));
            }
            return java.util.Collections.unmodifiableMap(result);
        }

        /**
         * Mutable accumulator for one column, owned by its Read. It is an inner class so that its
         * methods charge the enclosing Read's shared bytesLeft; status starts MISSING.
         */
        public final class Column {
            private final String name;
            public ColumnStatistics.Status status = ColumnStatistics.Status.MISSING;
            /**
             * Captured when the Read is built, not when the column is first written.
             */
            public final Instant measuredAt = Instant.now();
            public Instant statsAsOf;
            public final Map<String, BigDecimal> metrics = new LinkedHashMap<>();
            public final Map<String, Object> detail = new LinkedHashMap<>();
            public final Map<String, Object> snapshot = new LinkedHashMap<>();
            public final List<ColumnStatistics.Value> values = new ArrayList<>();

            /**
             * The engine and source entries, and snapshot formatVersion 1, are put directly and
             * are not charged to the byte budget.
             */
            private Column(String name, String engine, String source) {
                this.name = name;
                detail.put("engine", engine);
                detail.put("source", source);
                snapshot.put("formatVersion", 1);
                snapshot.put("engine", engine);
                snapshot.put("source", source);
            }

            /**
             * Marks that the source reported this column; it moves only MISSING to DONE and leaves
             * PARTIAL or failure statuses alone.
             */
            public void present() {
                if (status == ColumnStatistics.Status.MISSING)
                    status = ColumnStatistics.Status.DONE;
            }

            /**
             * Null values are dropped; metrics are not charged to the byte budget.
             */
            public void metric(String name, BigDecimal value) {
                if (value != null) metrics.put(name, value);
            }

            public void snapshot(String key, Object value) {
                // A value that does not fit is dropped, and reserve marks the column PARTIAL.
                if (reserve(size(value))) snapshot.put(key, value);
            }

            public void snapshotRow(String key, Map<String, Object> row) {
                // The list under key is created on first use, even when the first row is then
                // rejected.
                var rows = (List<Map<String, Object>>) snapshot.computeIfAbsent(key,
                    k -> new ArrayList<>());
                // Rejects a row once MAX_VALUES rows are held or the byte budget runs out. Both
                // cases record HISTOGRAM_LIMIT, replacing the STATISTICS_BYTES reason that reserve
                // may have just written.
                if (rows.size() >= MAX_VALUES || !reserve(size(row))) {
                    status = ColumnStatistics.Status.PARTIAL;
                    detail.put("reason", "HISTOGRAM_LIMIT");
                    return;
                }
                rows.add(row);
            }

            /**
             * Charges the estimate even when it does not fit. Once the budget goes negative it
             * stays negative, every later reserve fails, and query stops reading further rows.
             */
            private boolean reserve(long bytes) {
                bytesLeft -= bytes;
                if (bytesLeft >= 0) return true;
                status = ColumnStatistics.Status.PARTIAL;
                detail.put("reason", "STATISTICS_BYTES");
                return false;
            }

            public void value(ColumnStatistics.Kind kind, String text,
                    BigDecimal frequency, ColumnStatistics.FrequencyBasis basis,
                    Map<String, Object> metadata) {
                // Null text is ignored without changing the status.
                if (text == null) return;
                // Each value costs two bytes per char, plus a flat 256, plus its metadata
                // estimate: text abc with null metadata costs 6 + 256 + 8 = 270 bytes.
                if (values.size() >= MAX_VALUES
                        || !reserve(2L * text.length() + 256 + size(metadata))) {
                    status = ColumnStatistics.Status.PARTIAL;
                    detail.put("reason", "STATISTICS_BYTES");
                    return;
                }
                values.add(new ColumnStatistics.Value(kind, text, frequency, basis,
                    metadata));
            }
        }

        /**
         * Rough byte estimate used for budgeting: 8 for null; 32 plus two bytes per char of
         * toString for scalars; 32 plus the elements for collections; 64 plus, for each map entry,
         * 32 plus key and value. For example, a map from a to 5 costs 64 + 32 + 34 + 34 = 164.
         */
        private static long size(Object value) {
            if (value == null) return 8;
            if (value instanceof Map<?, ?> map)
                return 64 + map.entrySet().stream()
                    .mapToLong(e -> size(e.getKey()) + size(e.getValue()) + 32).sum();
            if (value instanceof Collection<?> list)
                return 32 + list.stream().mapToLong(Read::size).sum();
            return 32 + 2L * value.toString().length();
        }
    }
}
