/*
 * Runs key and link checks through the shared CheckQueries builder with Oracle SQL pieces. When
 * OracleSampler.exists reports a checked table missing, a DENIED result becomes NOT_FOUND. Error
 * mapping, quoting and sampling are taken from the Oracle scanner and sampler, and this class adds
 * Oracle text for integer parsing and a second-row probe.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.indexer.spi.check.CheckStatus;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/// Oracle dialect for the shared CheckQueries builder.
final class OracleChecks implements CheckQueries.Dialect {
    /**
     * This is the single shared instance, since the constructor is private, and key and link hand
     * it to CheckQueries.
     */
    static final OracleChecks DIALECT = new OracleChecks();

    private OracleChecks() {
    }

    static KeyCheckCounts key(ScanSession session, KeyCheckRequest request) {
        KeyCheckCounts result = CheckQueries.key(session, request, DIALECT);
        // A denied check on a table that does not exist is reported as not found
        if (result.status() == CheckStatus.DENIED && !OracleSampler.exists(session, request.sample().table())) {
            return KeyCheckCounts.without(CheckStatus.NOT_FOUND, result.method(), "NOT_FOUND");
        }
        return result;
    }

    static LinkCheckCounts link(ScanSession session, LinkCheckRequest request) {
        LinkCheckCounts result = CheckQueries.link(session, request, DIALECT);
        // A missing child or parent table turns DENIED into NOT_FOUND. The existence lookups run
        // only after a denial, because && and || stop early.
        if (result.status() == CheckStatus.DENIED && (!OracleSampler.exists(session, request.child().table())
                || !OracleSampler.exists(session, request.parent()))) {
            return LinkCheckCounts.without(CheckStatus.NOT_FOUND, result.method(), "NOT_FOUND");
        }
        return result;
    }

    @Override public TableSample.Status status(SQLException e) {
        return OracleSampler.DIALECT.status(e);
    }

    @Override public String quote(String identifier) {
        return OracleScanner.quoteName(identifier);
    }

    @Override public SampleMethod method(SampleRequest request) {
        return OracleSampler.method(request);
    }

    /**
     * Each expression gets a positional alias before going to OracleSampler.sql, so [a, b] becomes
     * "a k1" and "b k2". The session and timeout are not used here.
     */
    @Override public String sample(ScanSession session, SampleRequest request, List<String> expressions, SampleMethod method, Duration timeout) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < expressions.size(); index++) {
            values.add(expressions.get(index) + " k" + (index + 1));
        }
        return OracleSampler.sql(request, values, method);
    }

    /**
     * This yields a NUMBER only for a trimmed string of 1 to 18 digits with an optional sign;
     * otherwise it yields null, because the case has no else. For example, " 42 " gives 42 and
     * "4.2" gives null. Eighteen digits stay below the signed 64-bit limit.
     */
    @Override public String toInteger(String expression) {
        return "case when regexp_like(trim(" + expression
                + "), '^[+-]?[0-9]{1,18}$') then to_number(trim(" + expression + ")) end";
    }

    /**
     * The subquery yields a row only when at least two rows of subject match correlation, because
     * offset 1 skips the first match.
     */
    @Override public String secondRow(String subject, String correlation) {
        return "(select 1 from " + subject + " where " + correlation + " offset 1 rows fetch next 1 rows only)";
    }
}
