/*
 * Checks TriggerBodies.parse: which NEW columns a trigger body assigns, which tables it writes,
 * how names fold per dialect, and when a body is marked incomplete because its effects cannot be
 * followed.
 */
package com.torneren.tdp.indexer.spi.trigger;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.trigger.TriggerBodies.Dialect;
import org.junit.jupiter.api.Test;

class TriggerBodiesTest {

    @Test
    void postgresBodyFoldsNamesAndRecordsWrites() {
        // The NEW.ignored in the line comment and the NEW.x inside the string literal are skipped.
        // Unquoted names fold to lower case while quoted Stock keeps its case, and the unqualified
        // table takes the default schema app.
        var result = TriggerBodies.parse("""
            BEGIN
              NEW.Total := NEW.qty * NEW.price; -- NEW.ignored := 1
              INSERT INTO audit.Log(id) VALUES (NEW.id);
              UPDATE "Stock" s SET qty = qty - 1 WHERE s.id = NEW.item;
              RAISE NOTICE 'NEW.x := 1';
              RETURN NEW;
            END
            """, Dialect.POSTGRES, "app", null);
        // RETURN NEW and reads of NEW on the right-hand side add nothing; only assignment targets
        // count.
        assertThat(result.newColumns()).containsExactly("total");
        assertThat(result.tables()).containsExactly(
            TriggerWrite.rows("app", "Stock"), TriggerWrite.rows("audit", "log"));
        assertThat(result.complete()).isTrue();
    }

    @Test
    void namesFoldPerEngine() {
        // Oracle folds unquoted names to upper case and counts both := and SELECT INTO targets.
        var oracle = TriggerBodies.parse("BEGIN :NEW.total := 1; SELECT 1 INTO :NEW.qty FROM dual; END;",
            Dialect.ORACLE, "APP", null);
        assertThat(oracle.newColumns()).containsExactlyInAnyOrder("QTY", "TOTAL");
        // MySQL keeps case, strips backticks, reads every assignment in one SET, and treats
        // REPLACE INTO as a write.
        var mysql = TriggerBodies.parse("SET NEW.Total = 1, NEW.`Qty` = 2; REPLACE INTO Log VALUES (1);",
            Dialect.MYSQL, "app", null);
        assertThat(mysql.newColumns()).containsExactlyInAnyOrder("Qty", "Total");
        assertThat(mysql.tables()).containsExactly(TriggerWrite.rows("app", "Log"));
    }

    @Test
    void mysqlUpdateModifiersAreNotTheTable() {
        // LOW_PRIORITY and IGNORE are skipped, so Stock is taken as the target.
        var result = TriggerBodies.parse("UPDATE LOW_PRIORITY IGNORE Stock SET qty = qty - 1;",
            Dialect.MYSQL, "app", null);
        assertThat(result.tables()).containsExactly(TriggerWrite.rows("app", "Stock"));
    }

    @Test
    void unfollowableBodiesAreIncomplete() {
        // A null body, dynamic EXECUTE, a bare Oracle procedure call and a whole-row NEW
        // assignment all end incomplete.
        assertThat(TriggerBodies.parse(null, Dialect.POSTGRES, "app", null).complete()).isFalse();
        assertThat(TriggerBodies.parse("BEGIN EXECUTE 'delete from t'; END", Dialect.POSTGRES, "app", null)
            .complete()).isFalse();
        assertThat(TriggerBodies.parse("BEGIN audit_row(1); END;", Dialect.ORACLE, "APP", null)
            .complete()).isFalse();
        // DBMS_OUTPUT.PUT_LINE is accepted, so this body stays complete.
        assertThat(TriggerBodies.parse("BEGIN DBMS_OUTPUT.PUT_LINE('x'); END;", Dialect.ORACLE, "APP", null)
            .complete()).isTrue();
        assertThat(TriggerBodies.parse("BEGIN NEW := OLD; END", Dialect.POSTGRES, "app", null)
            .complete()).isFalse();
        // This SQL Server trigger text, with an UPDATE in its body, is still reported incomplete.
        assertThat(TriggerBodies.parse("CREATE TRIGGER t ON x AS UPDATE y SET a = 1", Dialect.SQLSERVER, "dbo", null)
            .complete()).isFalse();
    }
}
