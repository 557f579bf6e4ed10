/*
 * Checks the MySQL and MariaDB sampler dialects without a server. It covers how each one wraps a
 * statement with a server-side time limit, and how MySQL error codes map to TableSample statuses.
 */
package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.indexer.spi.profile.TableSample;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;

/** Each server limits a statement its own way, and its error codes become sample statuses. */
class InnoDbSamplerTest {

    @Test
    void statementsAreLimitedOnTheServer() {
        // MySQL takes the limit in milliseconds as an optimizer hint placed after select. MariaDB
        // takes whole seconds in a set statement prefix, so 1500 ms shows as 2.
        assertThat(InnoDbSampler.MYSQL.dialect.limited("select 1", Duration.ofMillis(1500)))
            .isEqualTo("select /*+ MAX_EXECUTION_TIME(1500) */ 1");
        assertThat(InnoDbSampler.MARIADB.dialect.limited("select 1", Duration.ofMillis(1500)))
            .isEqualTo("set statement max_statement_time=2 for select 1");
    }

    @Test
    void errorCodesBecomeStatuses() {
        var dialect = InnoDbSampler.MYSQL.dialect;
        assertThat(dialect.status(new SQLException("gone", "42S02", 1146)))
            .isEqualTo(TableSample.Status.NOT_FOUND);
        assertThat(dialect.status(new SQLException("denied", "42000", 1142)))
            .isEqualTo(TableSample.Status.DENIED);
        assertThat(dialect.status(new SQLException("slow", "HY000", 3024)))
            .isEqualTo(TableSample.Status.TIMEOUT);
        // In this mapping, 1146 gives NOT_FOUND, 1142 gives DENIED and 3024 gives TIMEOUT. Any
        // other code, such as 1064, gives null.
        assertThat(dialect.status(new SQLException("other", "HY000", 1064))).isNull();
    }
}
