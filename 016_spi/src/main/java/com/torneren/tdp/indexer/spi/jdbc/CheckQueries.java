/*
 * Checks, over a sample of a table, whether a key is unique and non-null and whether a link's
 * child values find parent rows, by building grouped SQL and summing the integer rows it returns.
 * key and link run the same loop under one deadline. Each pass asks the dialect for the sample
 * SELECT, wraps it in keySql or linkSql, and reads the result through rows. The loop falls back to
 * FIRST_ROWS when the dialect gives no SQL or the sample is empty. Errors the dialect classifies
 * become a check status; others are thrown. keyRanges builds a key-range sample SELECT from the
 * key's bounds and seeded starts shared with SampleQueries.
 */
package com.torneren.tdp.indexer.spi.jdbc;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.check.CheckStatus;
import com.torneren.tdp.indexer.spi.check.ChildrenPerParent;
import com.torneren.tdp.indexer.spi.check.Conversion;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Key and link check builders: grouped SQL over a sample of the checked table,
 * retried with {@code FIRST_ROWS} when a sample comes back empty.
 */
public final class CheckQueries {

    private CheckQueries() {}

    /**
     * What an engine's check needs beyond the sampling dialect: quoting,
     * sample SQL, integer conversion and the second-row probe.
     */
    public interface Dialect extends SampleQueries.Dialect {

        /** A quoted identifier. */
        String quote(String name);

        /** The relation the parent side of a link check is read from; the quoted table by default. */
        default String relation(ScanSession session, TableRef ref, Duration timeout) throws SQLException {
                // The default runs no query and ignores the session and timeout; it returns the
                // quoted schema-qualified table name.
                return CheckQueries.table(ref, this);
        }

        /**
         * The method tried first; key and link switch to FIRST_ROWS when its sample SQL is null or
         * its sample holds no rows.
         */
        SampleMethod method(SampleRequest request);

        /**
         * The sample SELECT over the given column expressions for the given
         * method, or null when the method cannot be used.
         */
        String sample(ScanSession session, SampleRequest request, List<String> columns, SampleMethod method, Duration timeout) throws SQLException;

        /**
         * Wraps a SQL expression; condition applies it to whichever side of a converted link
         * component is not textual on the child.
         */
        String toInteger(String expression);

        /** A second matching-row expression for the parent-duplication probe. */
        String secondRow(String parentAlias, String condition);

        /** The row count expression used for the parent table. */
        default String countRows() {
                // parentRows reads this expression as the only column of a single-row query.
                return "count(*)";
        }
    }

    /**
     * Counts the sampled rows, the rows whose key has a NULL component, and the distinct complete
     * keys seen more than once.
     */
    public static KeyCheckCounts key(
            ScanSession session, KeyCheckRequest request, Dialect dialect) {
        // One deadline covers every retry, so each statement only gets the time still left.
        Instant deadline = Instant.now().plus(request.timeout());
        SampleRequest sampleRequest = request.sample().request(request.columns(), request.timeout());
        // keySql reads these back as s.k1..s.kN, so the dialect's sample SQL must expose the
        // expressions under those names and read the table as c.
        List<String> aliases = expressions(request.columns(), dialect);
        SampleMethod method = dialect.method(sampleRequest);
        try {
            while (true) {
                Duration timeout = remaining(deadline);
                // Null means under half a second remains, so the check ends as TIMEOUT without
                // counts.
                if (timeout == null) {
                    return KeyCheckCounts.without(CheckStatus.TIMEOUT, method, "TIMEOUT");
                }
                String sql = dialect.sample(session, sampleRequest, aliases, method, timeout);
                // Null SQL means the method is unusable here; if FIRST_ROWS also yields null, the
                // loop keeps asking until the deadline ends it as TIMEOUT.
                if (sql == null) {
                    method = SampleMethod.FIRST_ROWS;
                    continue;
                }
                timeout = remaining(deadline);
                if (timeout == null) {
                    return KeyCheckCounts.without(CheckStatus.TIMEOUT, method, "TIMEOUT");
                }
                // Each result row is (st, n, cnt): key status, rows sharing one key value, and how
                // many key values have that row count.
                List<long[]> rows = rows(session, dialect, keySql(sql, aliases.size()), timeout, 3);
                long tested = 0;
                long nulls = 0;
                long withDuplicates = 0;
                for (long[] row : rows) {
                    long rowsInClass = row[1];
                    long classes = row[2];
                    // Example: row (1, 2, 5) is five distinct complete keys seen twice each,
                    // adding 10 to tested and 5 to withDuplicates.
                    tested += rowsInClass * classes;
                    if (row[0] == 0) {
                        nulls += rowsInClass * classes;
                    } else {
                        if (rowsInClass > 1) {
                            withDuplicates += classes;
                        }
                    }
                }
                // A non-empty sample, or any FIRST_ROWS attempt, ends the check; an empty sample
                // from another method is retried with FIRST_ROWS.
                if (tested != 0 || method == SampleMethod.FIRST_ROWS) {
                    // Full means FIRST_ROWS stopped short of maxRows, so the whole table was read;
                    // e.g. maxRows 1000 and 400 rows tested.
                    boolean full = method == SampleMethod.FIRST_ROWS && tested < sampleRequest.maxRows();
                    return new KeyCheckCounts(CheckStatus.DONE, method, full, tested, nulls, withDuplicates, null, Instant.now());
                }
                method = SampleMethod.FIRST_ROWS;
            }
        } catch (SQLException e) {
            // status throws for errors the dialect does not classify, so only classified failures
            // come back as counts.
            CheckStatus status = status(e, dialect, "check-key");
            return KeyCheckCounts.without(status, method, status.name());
        }
    }

    /**
     * Checks a (possibly composite) link: the child sample is grouped over the
     * join expressions, then the parent is probed once per group.
     */
    public static LinkCheckCounts link(
            ScanSession session, LinkCheckRequest request, Dialect dialect) {
        Instant deadline = Instant.now().plus(request.timeout());
        SampleRequest sampleRequest = request.child().request(request.childColumns(), request.timeout());
        List<String> aliases = expressions(request.childColumns(), dialect);
        // Built once, since it only depends on the request; it compares the grouped child key g.kN
        // with parent columns under alias p.
        String condition = condition(request, dialect);
        SampleMethod method = dialect.method(sampleRequest);
        try {
            // The parent relation is resolved once per check, not per retry.
            String parent = dialect.relation(session, request.parent(), request.timeout());
            while (true) {
                Duration timeout = remaining(deadline);
                if (timeout == null) {
                    return LinkCheckCounts.without(CheckStatus.TIMEOUT, method, "TIMEOUT");
                }
                String sql = dialect.sample(session, sampleRequest, aliases, method, timeout);
                if (sql == null) {
                    method = SampleMethod.FIRST_ROWS;
                    continue;
                }
                timeout = remaining(deadline);
                if (timeout == null) {
                    return LinkCheckCounts.without(CheckStatus.TIMEOUT, method, "TIMEOUT");
                }
                // Each result row is (st, hit, dup, n, cnt); see linkSql.
                List<long[]> rows = rows(session, dialect, linkSql(
                        sql, aliases.size(), parent, condition, dialect), timeout, 5);
                Tally counts = Tally.of(rows);
                // sampled includes the fully and partially NULL keys, so a sample of only NULL
                // keys still ends the loop.
                if (counts.sampled != 0 || method == SampleMethod.FIRST_ROWS) {
                    boolean full = method == SampleMethod.FIRST_ROWS
                            && counts.sampled < sampleRequest.maxRows();
                    // The parent count is only needed when the whole child table was read; it uses
                    // what remains of the same deadline and may be null.
                    Long parentRows = full ? parentRows(session, dialect, parent, deadline) : null;
                    return counts.result(method, full, parentRows);
                }
                method = SampleMethod.FIRST_ROWS;
            }
        } catch (SQLException e) {
            CheckStatus status = status(e, dialect, "check-link");
            return LinkCheckCounts.without(status, method, status.name());
        }
    }

    /**
     * The check's key-range SELECT aliased {@code k1..kN}: up to
     * {@code KEY_RANGES} ranges over one integer key. Null when the request has
     * no integer key or the key column holds no non-null values.
     */
    public static String keyRanges(
            ScanSession session,
            Dialect dialect,
            SampleRequest request,
            List<String> columns,
            Duration timeout)
            throws SQLException {
        // Without an integer key column there is no range to split, so the caller gets null.
        SampleColumn key = request.integerKey();
        if (key == null) {
            return null;
        }
        String table = table(request.table(), dialect);
        String keys = "c." + dialect.quote(key.name());
        // rows reads NULL as 0, so count is fetched to tell an all-NULL or empty key column from
        // real bounds of 0.
        List<long[]> bounds = rows(session, dialect,
                "select min(" + keys + "), max(" + keys + "), "
                        + "count(" + keys + ") from " + table + " c", timeout, 3);
        if (bounds.isEmpty() || bounds.get(0)[2] == 0) {
            return null;
        }
        long min = bounds.get(0)[0];
        long max = bounds.get(0)[1];
        // Capping ranges at maxRows keeps perRange at least 1; e.g. maxRows 25 gives 10 ranges of
        // ceil(25/10) = 3 rows, at most 30 rows in all.
        int ranges = Math.min(SampleQueries.KEY_RANGES, request.maxRows());
        int perRange = (request.maxRows() + ranges - 1) / ranges;
        // The starts are sorted and deduplicated, so there may be fewer than ranges; the same seed
        // gives the same starts.
        List<Long> starts = SampleQueries.starts(min, max, ranges, request.seed());
        List<String> aliases = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            // The k1..kN aliases are the names keySql and linkSql read the sample through.
            aliases.add(columns.get(i) + " as k" + (i + 1));
        }
        List<String> branches = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            StringBuilder bound = new StringBuilder(keys).append(" >= ").append(starts.get(i));
            // Each branch covers [start_i, start_i+1) and the last is open upward; e.g. starts 10,
            // 40, 70 give [10,40), [40,70) and >= 70, and keys below the first start are never
            // read.
            if (i + 1 < starts.size()) {
                bound.append(" and ").append(keys).append(" < ").append(starts.get(i + 1));
            }
            // Each branch is parenthesized so its own order and limit take the lowest perRange
            // keys of that range.
            branches.add("(select " + String.join(", ", aliases) + " from " + table
                    + " c where " + bound + " order by " + keys + " limit " + perRange + ")");
        }
        return "select * from (" + String.join(" union all ", branches) + ") r";
    }

    /** The grouped duplicate SQL; a key with any NULL component has status 0. */
    static String keySql(String sampleSql, int keyColumns) {
        // Grouping by every key column gives one inner row per distinct key, including one for
        // each distinct NULL-bearing key.
        String keys = keys("s", keyColumns);
        List<String> nullChecks = new ArrayList<>();
        for (int i = 1; i <= keyColumns; i++) {
            nullChecks.add("s.k" + i + " is null");
        }
        // Any NULL component makes the key status 0; only keys with every component set count as
        // 1.
        String status = "case when " + String.join(" or ", nullChecks)
                + " then 0 else 1 end";
        // Example: keys a, a, b, NULL give inner rows (1,2), (1,1), (0,1) and outer rows (1,2,1),
        // (1,1,1), (0,1,1).
        return "select g.st, g.n, count(*) as cnt from (select " + status
                + " as st, count(*) as n from (" + sampleSql + ") s group by " + keys
                + ") g group by g.st, g.n";
    }

    /**
     * The grouped link SQL: parent existence {@code hit} and a second matching
     * parent row {@code dup}; {@code st}: 2 = complete, 1 = partially NULL,
     * 0 = fully NULL.
     */
    static String linkSql(
            String sampleSql,
            int joinColumns,
            String parentRelation,
            String condition,
            Dialect dialect) {
        String keys = keys("s", joinColumns);
        List<String> isNull = new ArrayList<>();
        for (int i = 1; i <= joinColumns; i++) {
            isNull.add("s.k" + i + " is null");
        }
        // The all-NULL test comes first so a fully NULL key is never reported as partial; with one
        // join column status 1 cannot occur.
        String status = "case when " + String.join(" and ", isNull) + " then 0"
                + " when " + String.join(" or ", isNull) + " then 1 else 2 end";
        // hit and dup are only evaluated when st = 2, so partial keys never probe the parent, and
        // grouping first means one probe per distinct key rather than per child row.
        return "select m.st, m.hit, m.dup, m.n, count(*) as cnt from ("
                + "select g.st, g.n,"
                + " case when g.st = 2 and exists (select 1 from " + parentRelation + " p"
                + " where " + condition + ") then 1 else 0 end as hit,"
                + " case when g.st = 2 and " + dialect.secondRow(parentRelation + " p",
                        condition) + " is not null then 1 else 0 end as dup"
                + " from (select " + keys + ", " + status + " as st, count(*) as n"
                + " from (" + sampleSql + ") s group by " + keys + ") g"
                + ") m group by m.st, m.hit, m.dup, m.n";
    }

    /**
     * The equality predicate over the grouped sample copy {@code g}, per
     * component: unconverted columns compare directly; otherwise the textual
     * side is converted with the dialect's {@code toInteger}.
     */
    static String condition(LinkCheckRequest request, Dialect dialect) {
        // Child component i pairs with parent column i and conversion i, so all three lists must
        // have the same length.
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < request.childColumns().size(); i++) {
            String child = "g.k" + (i + 1);
            String parent = "p." + dialect.quote(request.parentColumns().get(i).name());
            if (request.conversions().get(i) == Conversion.NONE) {
                parts.add(parent + " = " + child);
            } else if (text(request.childColumns().get(i))) {
                parts.add(parent + " = " + dialect.toInteger(child));
            } else {
                parts.add(dialect.toInteger(parent) + " = " + child);
            }
        }
        return String.join(" and ", parts);
    }

    /**
     * STRING, ENUM and CLOB families count as textual for choosing the converted side.
     */
    private static boolean text(SampleColumn column) {
        return column.family() == TypeFamily.STRING
                || column.family() == TypeFamily.ENUM
                || column.family() == TypeFamily.CLOB;
    }

    /**
     * Prefixes each quoted column with c, the table alias keyRanges uses for the sampled table.
     */
    private static List<String> expressions(List<SampleColumn> columns, Dialect dialect) {
        return columns.stream()
                .map(column -> "c." + dialect.quote(column.name())).toList();
    }

    /** The first {@code width} keys, {@code k1, k2, ...}, under the given alias. */
    private static String keys(String alias, int width) {
        // A width of 0 yields an empty string.
        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= width; i++) {
            keys.add(alias + ".k" + i);
        }
        return String.join(", ", keys);
    }

    private static String table(TableRef ref, Dialect dialect) {
        return dialect.quote(ref.schema()) + "." + dialect.quote(ref.name());
    }

    /** The link check's counts, summed from the grouped result rows. */
    static final class Tally {
        /**
         * sampled counts every sampled row; tested, matched and the distinct counts cover only
         * complete keys, weighted by rows or by keys.
         */
        long sampled;
        long tested;
        long matched;
        long nulls;
        long partialNulls;
        long distinctTested;
        long distinctMatched;
        long parentDuplicates;
        /**
         * Holds (rows per key, keys) pairs for matched keys only, feeding the children-per-parent
         * statistics.
         */
        final List<long[]> perParent = new ArrayList<>();

        static Tally of(List<long[]> rows) {
            Tally t = new Tally();
            for (long[] row : rows) {
                long status = row[0];
                boolean hit = row[1] == 1;
                boolean dup = row[2] == 1;
                long rowsInClass = row[3];
                long classes = row[4];
                t.sampled += rowsInClass * classes;
                if (status == 0) {
                    t.nulls += rowsInClass * classes;
                    continue;
                }
                if (status == 1) {
                    t.partialNulls += rowsInClass * classes;
                    continue;
                }
                t.tested += rowsInClass * classes;
                // distinct counts add cnt because each class row stands for cnt separate key
                // values.
                t.distinctTested += classes;
                if (hit) {
                    t.matched += rowsInClass * classes;
                    t.distinctMatched += classes;
                    if (dup) {
                        // Counts distinct matched keys for which the parent holds a second
                        // matching row.
                        t.parentDuplicates += classes;
                    }
                    // The same n can appear in several rows, e.g. (3, 4) with dup and (3, 2)
                    // without; percentile sums them in order.
                    t.perParent.add(new long[] {rowsInClass, classes});
                }
            }
            return t;
        }

        /** Children-per-parent statistics over the matched keys, weighted by their class sizes. */
        ChildrenPerParent childrenPerParent(Long parentRows) {
            // No matched key leaves no children-per-parent statistics.
            if (distinctMatched == 0) {
                return null;
            }
            // Sorting by children per key is what lets percentile walk the cumulative key counts
            // and getLast give the maximum.
            perParent.sort(Comparator.comparingLong(x -> x[0]));
            long median = percentile(0.5);
            long p95 = percentile(0.95);
            long max = perParent.getLast()[0];
            // Parents without a child are the parent rows minus the matched keys, floored at 0;
            // e.g. 100 parents and 80 matched keys give 20.
            Long withoutChild = parentRows == null
                    ? null : Math.max(0, parentRows - distinctMatched);
            return new ChildrenPerParent(
                    (double) matched / distinctMatched, median, p95, max, withoutChild);
        }

        private long percentile(double rank) {
            // Example: sorted (1,6), (2,3), (9,1) with 10 matched keys; median target 5 is reached
            // at 1, and p95 target ceil(9.5) = 10 is reached at 9.
            long target = (long) Math.ceil(rank * distinctMatched);
            long seen = 0;
            for (long[] parent : perParent) {
                seen += parent[1];
                if (seen >= target) {
                    return parent[0];
                }
            }
            return perParent.getLast()[0];
        }

        LinkCheckCounts result(SampleMethod method, boolean full, Long parentRows) {
            // parentRows is passed through for the count, but the statistics only get it when the
            // whole child table was read.
            return new LinkCheckCounts(CheckStatus.DONE, method, full, sampled, tested,
                    matched, nulls, partialNulls, distinctTested, distinctMatched,
                    parentDuplicates, parentRows, childrenPerParent(full ? parentRows : null),
                    null, Instant.now());
        }

    }

    /** The parent table's row count; null once the deadline has passed or on failure. */
    private static Long parentRows(
            ScanSession session, Dialect dialect, String parentRelation, Instant deadline) {
        // Best effort: a missing count leaves withoutChild unknown rather than failing the check.
        Duration timeout = remaining(deadline);
        if (timeout == null) {
            return null;
        }
        try {
            List<long[]> rows = rows(session, dialect,
                    "select " + dialect.countRows() + " from " + parentRelation, timeout, 1);
            // An empty result gives null.
            return rows.isEmpty() ? null : rows.getFirst()[0];
        } catch (SQLException e) {
            return null;
        }
    }

    /** Reads rows as {@code width} long columns (NULL as 0) - the counting helper. */
    private static List<long[]> rows(
            ScanSession session, Dialect dialect, String sql, Duration timeout, int width)
            throws SQLException {
        // getLong returns 0 for SQL NULL, so callers cannot tell NULL from zero without a separate
        // count.
        List<long[]> rows = new ArrayList<>();
        try (PreparedStatement statement = session.connection().prepareStatement(
                dialect.limited(sql, timeout))) {
            // The dialect may shorten the timeout; seconds rounds it up to whole seconds for JDBC.
            statement.setQueryTimeout(seconds(dialect.statementTimeout(timeout)));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    long[] values = new long[width];
                    for (int i = 0; i < width; i++) {
                        values[i] = result.getLong(i + 1);
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    /**
     * Classified failures map to a check status; statuses other than the three named become
     * UNSUPPORTED.
     */
    private static CheckStatus status(SQLException e, Dialect dialect, String operation) {
        TableSample.Status status = dialect.status(e);
        if (status == null) {
            throw ScannerException.sql(operation, e);
        }
        return switch (status) {
            case TIMEOUT -> CheckStatus.TIMEOUT;
            case DENIED -> CheckStatus.DENIED;
            case NOT_FOUND -> CheckStatus.NOT_FOUND;
            default -> CheckStatus.UNSUPPORTED;
        };
    }

    /** The time left until the deadline; null when less than half a second remains. */
    static Duration remaining(Instant deadline) {
        Duration left = Duration.between(Instant.now(), deadline);
        // Less than half a second left is treated as no time at all, and callers stop with
        // TIMEOUT.
        return left.toMillis() < 500 ? null : left;
    }

    /**
     * Rounds up to whole seconds, at least 1 and at most Integer.MAX_VALUE; e.g. 1500 ms gives 2
     * and 200 ms gives 1.
     */
    private static int seconds(Duration timeout) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                (timeout.toMillis() + 999L) / 1000L));
    }
}
