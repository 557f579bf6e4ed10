/*
 * Supplies the PostgreSQL SQL pieces that the shared check queries need. Error status, identifier
 * quoting and relation naming are delegated to the sampler and scanner. It builds sampling
 * SELECTs, a text-to-bigint guard and a "more than one row" subquery. The private constructor
 * leaves DIALECT as the only instance.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

final class PostgresChecks implements CheckQueries.Dialect {

    static final PostgresChecks DIALECT = new PostgresChecks();

    private PostgresChecks() {}

    @Override public TableSample.Status status(SQLException e) {
        return PostgresSampler.DIALECT.status(e);
    }

    @Override public String quote(String identifier) {
        return PostgresScanner.quoteName(identifier);
    }

    @Override public String relation(ScanSession session, TableRef table, Duration timeout)
            throws SQLException {
        return PostgresScanner.tableName(session, table, timeout);
    }

    @Override public SampleMethod method(SampleRequest request) {
        // Large requests sample whole pages with TABLESAMPLE SYSTEM; all others read the first
        // rows.
        return request.large() ? SampleMethod.TABLESAMPLE_SYSTEM : SampleMethod.FIRST_ROWS;
    }

    @Override public String sample(ScanSession session, SampleRequest request,
                                   List<String> expressions, SampleMethod method,
                                   Duration timeout) throws SQLException {
        return sampleSql(request, expressions, method, relation(session, request.table(), timeout));
    }

    /** Pure SQL construction, testable without a JDBC connection. */
    static String sampleSql(SampleRequest request, List<String> sampledExpressions,
                            SampleMethod method, String relation) {
        List<String> projection = new ArrayList<>();
        // Expressions get the aliases k1, k2 and so on, in list order, so callers can read results
        // by position.
        for (int i = 0; i < sampledExpressions.size(); i++) {
            projection.add(sampledExpressions.get(i) + " as k" + (i + 1));
        }
        StringBuilder sql = new StringBuilder(
            "select " + String.join(", ", projection) + " from " + relation + " c");
        if (method == SampleMethod.TABLESAMPLE_SYSTEM) {
            // The percent is rounded HALF_UP to six places in plain notation, so 0.5 becomes
            // "0.500000". floorMod maps any seed into 0 to 2147483646, so -1 becomes 2147483646.
            // Every method ends with LIMIT maxRows, and any method other than these two throws.
            sql.append(" tablesample system (")
                .append(BigDecimal.valueOf(request.percent()).setScale(6, RoundingMode.HALF_UP)
                    .toPlainString())
                .append(") repeatable (").append(Math.floorMod(request.seed(), 2_147_483_647L))
                .append(')');
        } else if (method != SampleMethod.FIRST_ROWS) {
            throw new IllegalArgumentException("Unsupported method " + method);
        }
        return sql.append(" limit ").append(request.maxRows()).toString();
    }

    @Override public String toInteger(String text) {
        // Casts only when the trimmed text is an optional sign and 1 to 18 digits, which always
        // fits in a bigint. For example, " 42 " gives 42, while "1e3" or a 19-digit value falls
        // through the CASE to NULL.
        return "case when trim(" + text + "::text) ~ '^[+-]?[0-9]{1,18}$' then "
            + "cast(trim(" + text + "::text) as bigint) end";
    }

    @Override public String secondRow(String from, String where) {
        // Skips one matching row and takes the next, so the subquery yields a row only when at
        // least two rows match.
        return "(select 1 from " + from + " where " + where + " offset 1 limit 1)";
    }
}
