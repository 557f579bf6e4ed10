package com.torneren.tdp.indexer.engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ReconcilerTest {

  private static final ReconcileOptions OPTIONS = ReconcileOptions.of(NameRules.EXACT);
  private final Reconciler reconciler = new Reconciler(IdGenerator.uuidV7());

  @Test
  void addsEveryObjectOfANewSchemaParentsFirst() {
    ReconcilePlan plan = reconcile(CatalogSnapshot.empty(), observed(
        table("orders"), column("orders", "id", 1, "int4"), column("orders", "note", 2, "text"),
        pk("orders", "id")));

    assertThat(plan.writes()).extracting(ReconcilePlan.ObjectWrite::kind).containsExactly(
        ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.COLUMN, ObjectKind.COLUMN, ObjectKind.PK);
    assertThat(plan.writes()).allMatch(w -> w.write() == ReconcilePlan.Write.INSERT
        && w.lifecycle() == Lifecycle.ACTIVE);
    ReconcilePlan.ObjectWrite pk = plan.writes().getLast();
    ReconcilePlan.ObjectWrite id = plan.writes().get(2);
    assertThat(pk.naturalKey()).isEqualTo("PK(id)");
    assertThat(pk.members().constraintColumns().getFirst().columnId()).isEqualTo(id.id());
    assertThat(plan.summary().added()).isEqualTo(5);
    assertThat(plan.summary().held()).isFalse();
  }

  @Test
  void keepsIdsAndPlansAddedChangedAndRemovedObjects() {
    ReconcilePlan first = reconcile(CatalogSnapshot.empty(), observed(
        table("orders"), column("orders", "id", 1, "int4"), column("orders", "note", 2, "text"),
        column("orders", "total", 3, "int4"), pk("orders", "id")));
    CatalogSnapshot stored = stored(first);

    // note changes type, total disappears, placed_at is new.
    ReconcilePlan second = reconcile(stored, observed(
        table("orders"), column("orders", "id", 1, "int4"), column("orders", "note", 2, "varchar"),
        column("orders", "placed_at", 3, "int8"), pk("orders", "id")));

    assertThat(second.summary().added()).isEqualTo(1);
    assertThat(second.summary().modified()).isEqualTo(1);
    assertThat(second.summary().removed()).isEqualTo(1);
    assertThat(second.summary().unchanged()).isEqualTo(4);
    assertThat(second.summary().held()).isFalse();
    CatalogObject note = byName(stored, "note");
    assertThat(second.writes()).anyMatch(w -> w.id().equals(note.id())
        && w.write() == ReconcilePlan.Write.UPDATE);
    assertThat(second.writes()).anyMatch(w -> w.id().equals(byName(stored, "total").id())
        && w.lifecycle() == Lifecycle.REMOVED);

    // The dry run lists the same plan as changes, with the changed fields of a modification.
    List<PlannedChange> changes = PlannedChange.of(stored, second, "shop");
    assertThat(changes).extracting(PlannedChange::type, PlannedChange::name).containsExactlyInAnyOrder(
        org.assertj.core.groups.Tuple.tuple(PlannedChange.Type.MODIFIED, "note"),
        org.assertj.core.groups.Tuple.tuple(PlannedChange.Type.ADDED, "placed_at"),
        org.assertj.core.groups.Tuple.tuple(PlannedChange.Type.REMOVED, "total"));
    PlannedChange modified = changes.stream()
        .filter(c -> c.type() == PlannedChange.Type.MODIFIED).findFirst().orElseThrow();
    assertThat(modified.changedFields()).contains("native_type").doesNotContain("ordinal_position");
    assertThat(modified.table()).isEqualTo("orders");
    assertThat(modified.objectId()).isEqualTo(note.id());
  }

  @Test
  void holdsAPlanThatWouldRemoveTooMuchUnlessForced() {
    CatalogSnapshot stored = stored(reconcile(CatalogSnapshot.empty(), observed(
        table("orders"), column("orders", "id", 1, "int4"), column("orders", "a", 2, "int4"),
        column("orders", "b", 3, "int4"), column("orders", "c", 4, "int4"))));

    ObservedSchema fewer = observed(table("orders"), column("orders", "id", 1, "int4"));
    ReconcilePlan held = reconciler.reconcileSchema(stored, fewer, ReferenceLookup.NONE, OPTIONS);

    assertThat(held.summary().removed()).isEqualTo(3);
    assertThat(held.summary().liveBefore()).isEqualTo(6);
    assertThat(held.summary().held()).isTrue();
    assertThat(held.summary().holdReason()).isEqualTo("3 of 6 objects would be removed (limit 20%)");
    assertThat(reconciler.reconcileSchema(stored, fewer, ReferenceLookup.NONE, OPTIONS.forced())
        .summary().held()).isFalse();
  }

  @Test
  void marksMissingObjectsNotObservedWhenTheListingWasIncomplete() {
    CatalogSnapshot stored = stored(reconcile(CatalogSnapshot.empty(), observed(
        table("orders"), column("orders", "id", 1, "int4"), column("orders", "a", 2, "int4"))));

    ObservedSchema.Collector collector = ObservedSchema.collect(new Schema("shop", null, null, null));
    collector.onObject(table("orders"));
    collector.onObject(column("orders", "id", 1, "int4"));
    collector.onEnumerated(Enumeration.complete("shop", ObjectKind.TABLE, 1));
    collector.onEnumerated(Enumeration.unsupported("shop", ObjectKind.COLUMN));
    ReconcilePlan plan = reconcile(stored, collector.build());

    assertThat(plan.summary().removed()).isZero();
    assertThat(plan.summary().notObserved()).isEqualTo(1);
    assertThat(plan.writes()).singleElement()
        .satisfies(w -> assertThat(w.lifecycle()).isEqualTo(Lifecycle.NOT_OBSERVED));
  }

  private ReconcilePlan reconcile(CatalogSnapshot current, ObservedSchema observed) {
    return reconciler.reconcileSchema(current, observed, ReferenceLookup.NONE, OPTIONS);
  }

  /** The catalog as it stands after a plan is written onto an empty one. */
  private static CatalogSnapshot stored(ReconcilePlan plan) {
    List<CatalogObject> objects = new ArrayList<>();
    for (ReconcilePlan.ObjectWrite w : plan.writes()) {
      objects.add(new CatalogObject(w.id(), w.parentId(), w.kind(), w.naturalKey(), w.name(),
          w.comment(), w.extras(), w.lifecycle(), w.definition(), w.members()));
    }
    return new CatalogSnapshot(objects);
  }

  private static CatalogObject byName(CatalogSnapshot snapshot, String name) {
    return snapshot.objects().stream().filter(o -> o.name().equals(name)).findFirst().orElseThrow();
  }

  /** A schema "shop" whose every kind was listed completely. */
  private static ObservedSchema observed(DbObject... objects) {
    ObservedSchema.Collector collector = ObservedSchema.collect(new Schema("shop", null, null, null));
    for (DbObject object : objects) {
      collector.onObject(object);
    }
    for (ObjectKind kind : ObjectKind.values()) {
      collector.onEnumerated(Enumeration.complete("shop", kind, 0));
    }
    return collector.build();
  }

  private static Table table(String name) {
    return new Table("shop", name, ObjectKind.TABLE, "TABLE", null, null, null, null, false, false,
        Map.of());
  }

  private static Column column(String table, String name, int position, String nativeType) {
    return new Column("shop", table, name, position, null, nativeType, TypeFamily.INTEGER, null,
        null, null, null, null, Nullability.NO, null, null, false, null, null, null, false, null,
        null, null, Map.of(), ValueType.INTEGER, LogicalType.integer(32, false, nativeType));
  }

  private static Key pk(String table, String column) {
    return new Key("shop", table, table + "_pkey", ObjectKind.PK, List.of(column), true, true, true,
        false, null, null, null, Map.of());
  }
}
