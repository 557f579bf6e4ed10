/*
 * Adapts the InnoDB-family sampler to the check-query dialect. Timeouts, row limiting and failure
 * status are delegated to the sampler's dialect, while name quoting goes to InnoDbScanner. The
 * class builds only the sampling and conversion SQL itself. There are two instances, one per
 * engine, and `method` picks the strategy that `sample` then turns into SQL.
 */
package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/// Shared InnoDB-family check query and sampling dialect.
public final class InnoDbChecks implements CheckQueries.Dialect {
    public static final InnoDbChecks MYSQL = new InnoDbChecks(InnoDbSampler.MYSQL);
    public static final InnoDbChecks MARIADB = new InnoDbChecks(InnoDbSampler.MARIADB);
    private final InnoDbSampler sampler;

    private InnoDbChecks(InnoDbSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public String limited(String sql, Duration timeout) {
        return sampler.dialect.limited(sql, timeout);
    }

    @Override
    public Duration statementTimeout(Duration timeout) {
        return sampler.dialect.statementTimeout(timeout);
    }

    @Override
    public TableSample.Status status(SQLException failure) {
        return sampler.dialect.status(failure);
    }

    @Override
    public String quote(String name) {
        return InnoDbScanner.quoteName(name);
    }

    @Override
    public SampleMethod method(SampleRequest request) {
        // Key-range sampling needs both a large request and a non-null integer key; every other
        // request reads the first rows.
        return request.large() && request.integerKey() != null
                ? SampleMethod.KEY_RANGES : SampleMethod.FIRST_ROWS;
    }

    @Override
    public String sample(
            ScanSession session, SampleRequest request, List<String> expressions,
            SampleMethod method, Duration timeout) throws SQLException {
        if (method == SampleMethod.KEY_RANGES) {
            return CheckQueries.keyRanges(session, this, request, expressions, timeout);
        }
        // Any method other than the two handled here is rejected rather than silently treated as
        // first rows.
        if (method != SampleMethod.FIRST_ROWS) {
            throw new IllegalArgumentException("Unsupported method " + method);
        }
        var items = new ArrayList<String>();
        // Aliases are one-based by position, so expressions e1 and e2 become "e1 as k1, e2 as k2".
        for (int i = 0; i < expressions.size(); i++) {
            items.add(expressions.get(i) + " as k" + (i + 1));
        }
        return "select " + String.join(", ", items) + " from "
                + quote(request.table().schema()) + "." + quote(request.table().name())
                + " c limit " + request.maxRows();
    }

    @Override
    public String toInteger(String text) {
        // Only trimmed text with an optional sign and 1 to 18 digits is cast, which keeps the
        // value within signed 64-bit range. Because the case has no else, any other text yields
        // NULL.
        return "case when trim(" + text + ") regexp '^[+-]?[0-9]{1,18}$'"
                + " then cast(trim(" + text + ") as signed) end";
    }

    @Override
    public String secondRow(String from, String where) {
        // "limit 1, 1" skips the first match and returns the second, so the subquery yields a row
        // only when at least two rows satisfy the condition.
        return "(select 1 from " + from + " where " + where + " limit 1, 1)";
    }
}
