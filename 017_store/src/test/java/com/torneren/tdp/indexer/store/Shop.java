/*
 * A test fixture record that seeds one source through the real stores. source() registers the
 * source and publishes a structure scan of schema sales, table customers and column email;
 * profile() then publishes a profile run of that table. The three object ids are drawn at
 * construction and reused by every call, so profiles address the objects the structure scan wrote.
 * Call source() before profile(); since the source name comes from the table id, a second source()
 * call on the same Shop would repeat the name.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.engine.ColumnDefinition;
import com.torneren.tdp.indexer.engine.ColumnFinding;
import com.torneren.tdp.indexer.engine.Definition;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.Members;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.SchemaDefinition;
import com.torneren.tdp.indexer.engine.TableDefinition;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.scan.ScanScope;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One source with one table of one column, scanned and profiled through the stores. */
record Shop(SourceStore sources, RunStore runs, CatalogStore catalog, ProfileStore profiles,
            UUID schema, UUID table, UUID column) {

    /**
     * Each Shop draws fresh ids, so several Shops can share one catalog without clashing in source
     * names or object ids.
     */
    Shop(SourceStore sources, RunStore runs, CatalogStore catalog, ProfileStore profiles) {
        this(sources, runs, catalog, profiles, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
    }

    UUID source() {
        var created = sources.create("shop-" + table, "postgresql", null, null, "jdbc:postgresql://db/shop",
                "reader", null, ScanScope.all(), "tester");
        var run = runs.start(created.id(), "STRUCTURE", ScanScope.all(), "test");
        // A nullable text column with no default and no sequence.
        var column = new ColumnDefinition(1, "text", "TEXT", null, null, null, null, null, "NULLABLE",
                null, null, false, Generation.NONE, null, null, null, false, null, null, ValueType.TEXT,
                LogicalType.of(LogicalType.Kind.TEXT, "text"));
        catalog.apply(created.id(), run.id(), new ReconcilePlan(List.of(
                write(schema, null, ObjectKind.SCHEMA, "sales", new SchemaDefinition()),
                write(table, schema, ObjectKind.TABLE, "customers", new TableDefinition("TABLE", null, false, false, null)),
                write(this.column, table, ObjectKind.COLUMN, "email", column)),
                ReconcilePlan.Summary.EMPTY), null);
        // The structure run is finished as PUBLISHED before the id is returned, so the objects are
        // published before any profile.
        runs.finish(run.id(), "PUBLISHED", "{}");
        return created.id();
    }

    /** A published profile run: the row count, the column's sampled null count and one finding. */
    UUID profile(UUID source, long rows, double score) {
        // A fresh profile run holds one task for the table. Claiming the task for five minutes
        // returns the attempt number, which TableAttempt carries together with the run, task and
        // table.
        var run = runs.start(source, "PROFILE", ScanScope.all(), "test").id();
        var task = runs.task(run, "PROFILE:sales.customers", "PROFILE", Map.of("table", "customers"));
        int attempt = runs.claim(task.id(), "worker", Duration.ofMinutes(5));
        var now = Instant.now();
        // Writes the table's exact ROW_COUNT of rows with a reason entry, a sampled NULL_COUNT of
        // zero over rows values, and one email finding with the given score over rows values. The
        // final function renders what was written as "{}".
        profiles.writeTable(new ProfileStore.TableAttempt(run, task.id(), attempt, table), List.of(column),
                List.of(new Measurement(table, 0, "ROW_COUNT", Measurement.Method.EXACT,
                                Measurement.Status.DONE, BigDecimal.valueOf(rows), null, "rows", now, null,
                                Map.of("reason", "counted")),
                        new Measurement(column, 0, "NULL_COUNT", Measurement.Method.SAMPLE,
                                Measurement.Status.DONE, BigDecimal.ZERO, rows, "rows", now, null, Map.of())),
                List.of(new ColumnFinding(column, 0, "email", null, "1", BigDecimal.valueOf(score), rows, rows,
                        List.of("NAME_MATCH"), List.of())),
                List.of(), written -> "{}");
        // Publishing makes these facts the source's current ones, which PublishedFactsTest and
        // RetentionTest then read.
        runs.finish(run, "PUBLISHED", "{}");
        return run;
    }

    /**
     * Every object is written as an INSERT with no comment, no labels, an ACTIVE lifecycle and no
     * members.
     */
    private static ReconcilePlan.ObjectWrite write(UUID id, UUID parent, ObjectKind kind, String name,
            Definition definition) {
        return new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.INSERT, id, parent, kind, name, name, null,
                Map.of(), Lifecycle.ACTIVE, definition, Members.NONE);
    }
}
