/*
 * Checks that Sql.load fails with an IllegalStateException naming the path when the SQL resource
 * is not on the class path.
 */
package com.torneren.tdp.indexer.spi.jdbc;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class SqlTest {

    @Test
    void missingResourceIsNamed() {
        assertThatThrownBy(() -> Sql.load(SqlTest.class, "/sql/none/missing.sql"))
            .isInstanceOf(IllegalStateException.class)
            .hasMessage("Missing SQL resource /sql/none/missing.sql");
    }
}
