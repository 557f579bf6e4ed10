/*
 * Checks how InnoDbColumns.defaultExpression turns a default, as each server reports it, into SQL
 * text. The last argument picks MySQL reporting (true) or MariaDB reporting (false).
 */
package com.torneren.tdp.dbcatalog.innodb;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Defaults as each server shows them, turned into SQL expressions. */
class InnoDbColumnsTest {

    @Test
    void mysqlQuotesTextDefaultsAndKeepsExpressions() {
        // Under MySQL, plain text is quoted with its inner quote doubled. Numbers and bit literals
        // pass through unchanged, and so does a default flagged default_generated.
        assertThat(InnoDbColumns.defaultExpression("it's", "varchar", "", true)).isEqualTo("'it''s'");
        assertThat(InnoDbColumns.defaultExpression("42", "int", "", true)).isEqualTo("42");
        assertThat(InnoDbColumns.defaultExpression("b'101'", "bit", "", true)).isEqualTo("b'101'");
        assertThat(InnoDbColumns.defaultExpression("CURRENT_TIMESTAMP", "timestamp",
            "default_generated", true)).isEqualTo("CURRENT_TIMESTAMP");
        assertThat(InnoDbColumns.defaultExpression(null, "varchar", "", true)).isNull();
    }

    @Test
    void mariadbShowsExpressionsWithNullForNone() {
        // MariaDB already reports SQL, so quoted text stays as given. The bare literal NULL yields
        // null, the same result as a missing default under MySQL.
        assertThat(InnoDbColumns.defaultExpression("'abc'", "varchar", "", false)).isEqualTo("'abc'");
        assertThat(InnoDbColumns.defaultExpression("NULL", "varchar", "", false)).isNull();
    }
}
