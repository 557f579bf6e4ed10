/*
 * Writes one small schema through CatalogStore twice, first as inserts and then as updates of the
 * same five objects. It reads the result back three ways: loadSchema for the current objects,
 * StructureQueries at the current state, and StructureQueries at the revision taken between the
 * two writes. The fixed UUIDs tie both plans to the same objects, so the second plan updates
 * rather than adds. The two plans differ only in the table comment and the trigger's write target.
 */
package com.torneren.tdp.indexer.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.engine.ColumnDefinition;
import com.torneren.tdp.indexer.engine.Definition;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.Members;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.SchemaDefinition;
import com.torneren.tdp.indexer.engine.SequenceDefinition;
import com.torneren.tdp.indexer.engine.TableDefinition;
import com.torneren.tdp.indexer.engine.TriggerDefinition;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.scan.ScanScope;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** A reconciled schema goes through CatalogStore and comes back, current and at a past revision. */
@SpringBootTest(classes = StoreTestApplication.class)
class CatalogStoreTest {

    static final String SCHEMA = StoreTestApplication.schema();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        StoreTestApplication.catalog(registry, SCHEMA);
    }

    @AfterAll
    static void dropSchema() {
        StoreTestApplication.drop(SCHEMA);
    }

    @Autowired SourceStore sources;
    @Autowired RunStore runs;
    @Autowired CatalogStore catalog;
    @Autowired StructureQueries structure;

    /**
     * These ids are random per class run but shared by both plans in the test. SALES is the parent
     * of ORDERS and ORDER_SEQ, and ORDERS is the parent of the column and the trigger.
     */
    static final UUID SALES = UUID.randomUUID();
    static final UUID ORDERS = UUID.randomUUID();
    static final UUID ORDER_ID = UUID.randomUUID();
    static final UUID ORDER_SEQ = UUID.randomUUID();
    static final UUID AUDIT_TRIGGER = UUID.randomUUID();

    @Test
    void writesASchemaAndReadsItBackWithItsVersions() {
        var source = sources.create("shop", "postgresql", null, null, "jdbc:postgresql://db/shop",
                "reader", null, ScanScope.all(), "tester");
        var run = runs.start(source.id(), "STRUCTURE", ScanScope.all(), "test");

        var first = catalog.apply(source.id(), run.id(), plan(ReconcilePlan.Write.INSERT, "Orders",
                TriggerWrite.rows("sales", "order_log")), null);
        // The revision is captured right after the first apply, so reading at it later shows the
        // catalog as the first plan left it.
        long firstRevision = structure.newestRevision();
        var second = catalog.apply(source.id(), run.id(), plan(ReconcilePlan.Write.UPDATE, "All orders",
                TriggerWrite.column("sales", "order_log", "note")), null);

        // The first count follows the INSERT plan and the second the UPDATE plan. All five objects
        // count as updated, though only the table and the trigger actually change.
        assertThat(first).isEqualTo(new CatalogStore.Applied(5, 0));
        assertThat(second).isEqualTo(new CatalogStore.Applied(0, 5));
        var loaded = catalog.loadSchema(source.id(), "sales");
        assertThat(loaded.objects()).extracting(o -> o.id())
                .containsExactlyInAnyOrder(SALES, ORDERS, ORDER_ID, ORDER_SEQ, AUDIT_TRIGGER);
        assertThat(loaded.get(ORDERS).comment()).isEqualTo("All orders");
        // The loaded sequence definition equals a freshly built one, including the max value
        // beyond the long range.
        assertThat(loaded.get(ORDER_SEQ).definition()).isEqualTo(sequence());

        // A null revision reads the current state.
        var now = structure.structure(source.id(), null, null);
        assertThat(now.tables()).singleElement().satisfies(t -> {
            assertThat(t.comment()).isEqualTo("All orders");
            // The table is at version 1 after one update, having been 0 after the insert, as the
            // historical read below confirms.
            assertThat(t.version()).isEqualTo(1);
        });
        assertThat(now.sequences()).singleElement().satisfies(s -> {
            // 9223372036854775808 is one above Long.MAX_VALUE, so this passes only if the bound
            // keeps its full width from the 38-digit column through the query.
            assertThat(s.maxValue()).isEqualTo(new BigInteger("9223372036854775808"));
            assertThat(s.cacheSize()).isEqualTo(20L);
        });
        assertThat(now.triggers()).singleElement().extracting(StructureQueries.TriggerRow::writes)
                .isEqualTo(List.of(TriggerWrite.column("sales", "order_log", "note")));

        // At firstRevision the table still has its first comment and version 0, and the trigger
        // its whole-table write, so the history also keeps the earlier trigger write rows.
        var before = structure.structure(source.id(), firstRevision, null);
        assertThat(before.tables()).singleElement().satisfies(t -> {
            assertThat(t.comment()).isEqualTo("Orders");
            assertThat(t.version()).isZero();
        });
        assertThat(before.triggers()).singleElement().extracting(StructureQueries.TriggerRow::writes)
                .isEqualTo(List.of(TriggerWrite.rows("sales", "order_log")));
    }

    /**
     * Builds the five-object plan. The single write value applies to every object, so a plan is
     * all inserts or all updates.
     */
    private static ReconcilePlan plan(ReconcilePlan.Write write, String tableComment, TriggerWrite triggerWrite) {
        // A bigint column in position 1, not null, whose default draws from sales.order_seq.
        var column = new ColumnDefinition(1, "bigint", "INTEGER", null, null, null, 64, 0, "NOT_NULL",
                "nextval('sales.order_seq')", null, false, Generation.NONE, "sales", "order_seq", null,
                false, null, null, ValueType.INTEGER, LogicalType.integer(64, false, "bigint"));
        var trigger = new TriggerDefinition("AFTER", true, true, false, false, true, true, true,
                List.of(triggerWrite));
        // Parents come before their children in this list: schema, table, column, sequence,
        // trigger.
        return new ReconcilePlan(List.of(
                object(write, SALES, null, ObjectKind.SCHEMA, "sales", null, new SchemaDefinition()),
                object(write, ORDERS, SALES, ObjectKind.TABLE, "orders", tableComment,
                        new TableDefinition("TABLE", null, true, false, null)),
                object(write, ORDER_ID, ORDERS, ObjectKind.COLUMN, "id", null, column),
                object(write, ORDER_SEQ, SALES, ObjectKind.SEQUENCE, "order_seq", null, sequence()),
                object(write, AUDIT_TRIGGER, ORDERS, ObjectKind.TRIGGER, "orders_audit", null, trigger)),
                ReconcilePlan.Summary.EMPTY);
    }

    /**
     * The definition has start, increment and min of 1, a max one above Long.MAX_VALUE, no cycle
     * and a cache of 20.
     */
    private static SequenceDefinition sequence() {
        return new SequenceDefinition("bigint", BigInteger.ONE, BigInteger.ONE, BigInteger.ONE,
                new BigInteger("9223372036854775808"), false, 20L);
    }

    private static ReconcilePlan.ObjectWrite object(ReconcilePlan.Write write, UUID id, UUID parent,
            ObjectKind kind, String name, String comment, Definition definition) {
        // The name is passed for both name parameters, with no labels, an ACTIVE lifecycle and no
        // members.
        return new ReconcilePlan.ObjectWrite(write, id, parent, kind, name, name, comment, Map.of(),
                Lifecycle.ACTIVE, definition, Members.NONE);
    }
}
