/*
 * Stores and reads a database catalog of schemas, tables, columns, constraints, indexes, sequences
 * and triggers through a JPA EntityManager, and converts between the stored entities and the
 * engine's CatalogObject records. Each read method runs its queries in a read-only transaction and
 * maps rows through toEngine. loadSchema returns a schema with two levels of descendants, and
 * references builds a caching lookup over tables, their columns and their declared keys. apply
 * runs in one write transaction: it takes the source's catalog lock, then inserts or updates the
 * plan's objects in chunks of 500 through create and update, then adjusts inferred foreign keys
 * that point at removed columns or keys. update and toEngine are the two directions of one field
 * mapping, so a field added to only one of them is lost on the round trip.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.CatalogObject;
import com.torneren.tdp.indexer.engine.CatalogSnapshot;
import com.torneren.tdp.indexer.engine.ColumnDefinition;
import com.torneren.tdp.indexer.engine.ConstraintDefinition;
import com.torneren.tdp.indexer.engine.Definition;
import com.torneren.tdp.indexer.engine.IndexDefinition;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.Members;
import com.torneren.tdp.indexer.engine.Origin;
import com.torneren.tdp.indexer.engine.ReconcilePlan;
import com.torneren.tdp.indexer.engine.ReferenceLookup;
import com.torneren.tdp.indexer.engine.SchemaDefinition;
import com.torneren.tdp.indexer.engine.SequenceDefinition;
import com.torneren.tdp.indexer.engine.TableDefinition;
import com.torneren.tdp.indexer.engine.TriggerDefinition;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.store.jpa.ConstraintColumn;
import com.torneren.tdp.indexer.store.jpa.DbColumn;
import com.torneren.tdp.indexer.store.jpa.DbConstraint;
import com.torneren.tdp.indexer.store.jpa.DbIndex;
import com.torneren.tdp.indexer.store.jpa.DbObject;
import com.torneren.tdp.indexer.store.jpa.DbSchema;
import com.torneren.tdp.indexer.store.jpa.DbSequence;
import com.torneren.tdp.indexer.store.jpa.DbTable;
import com.torneren.tdp.indexer.store.jpa.DbTrigger;
import com.torneren.tdp.indexer.store.jpa.IndexPart;
import com.torneren.tdp.indexer.store.jpa.MemberLists;
import com.torneren.tdp.indexer.store.jpa.RevisionStamp;
import com.torneren.tdp.indexer.store.jpa.TriggerWritePart;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads and writes the catalog through JPA.
 *
 * <p>{@link #loadSchema} hands the engine one schema's stored state, and
 * {@link #apply} writes the objects of a reconcile plan. Objects are written in
 * bounded batches, and an object's class decides which definition it takes.
 */
@Service
public class CatalogStore {

    /** Lifecycles of objects that are still observed and in scope. */
    private static final List<Lifecycle> LIVE = List.of(Lifecycle.ACTIVE, Lifecycle.NOT_OBSERVED);
    /** Lifecycles of objects that are not removed. */
    private static final List<Lifecycle> PRESENT =
            List.of(Lifecycle.ACTIVE, Lifecycle.NOT_OBSERVED, Lifecycle.OUT_OF_SCOPE);

    /**
     * Shared by every method, so reads and writes use the same persistence context, which write
     * clears after each chunk.
     */
    private final EntityManager em;
    /**
     * Writing template, used only by apply.
     */
    private final TransactionTemplate tx;
    /**
     * Read-only template for every query outside apply; both templates wrap the same transaction
     * manager.
     */
    private final TransactionTemplate readTx;
    /**
     * Supplies the per-source catalog lock that apply takes before writing.
     */
    private final SourceWorkStamps stamps;

    CatalogStore(EntityManager em, PlatformTransactionManager transactions, SourceWorkStamps stamps) {
        this.stamps = stamps;
        this.em = em;
        this.tx = new TransactionTemplate(transactions);
        // The read template differs from tx only in the read-only flag set on the next line.
        this.readTx = new TransactionTemplate(transactions);
        this.readTx.setReadOnly(true);
    }

    /** A stored schema as listed for a source. */
    public record StoredSchema(UUID id, String naturalKey, String name, Lifecycle lifecycle) {
    }

    /** The numbers of objects inserted and updated by one apply. */
    public record Applied(int inserted, int updated) {
    }

    /**
     * One schema's stored subtree: the schema, its direct children and their
     * children, whatever their lifecycle.
     *
     * @param sourceId the source the objects belong to
     * @param schemaKey the natural key of the schema to load
     * @return the schema's catalog state, empty when it has never been indexed
     */
    public CatalogSnapshot loadSchema(UUID sourceId, String schemaKey) {
        // The schema query, both child queries and the mapping run in one read-only transaction,
        // so the snapshot comes from a single transaction.
        return readTx.execute(status -> {
            // The schema is matched by source and natural key whatever its lifecycle; the
            // Hibernate readOnly hint loads the entities without dirty checking, so nothing
            // changed on them is written back.
            List<DbSchema> schemas = em.createQuery(
                            "select s from DbSchema s where s.sourceId = :source and s.naturalKey = :key",
                            DbSchema.class)
                    .setParameter("source", sourceId).setParameter("key", schemaKey)
                    .setHint("org.hibernate.readOnly", true).getResultList();
            // A schema that was never stored gives an empty snapshot rather than an error.
            if (schemas.isEmpty()) {
                return CatalogSnapshot.empty();
            }
            // If several rows share the key, only the first is used.
            DbSchema schema = schemas.getFirst();
            List<CatalogObject> objects = new ArrayList<>();
            // The schema itself comes first in the snapshot, ahead of its children.
            objects.add(toEngine(schema));
            // The schema's children, then their children.
            for (DbObject o : em.createQuery("select o from DbObject o where o.parentId = :schema", DbObject.class)
                    .setParameter("schema", schema.getId()).setHint("org.hibernate.readOnly", true).getResultList()) {
                objects.add(toEngine(o));
            }
            // Grandchildren, such as a table's columns and constraints, are found through a
            // subquery over the children's ids; deeper levels are not loaded.
            for (DbObject o : em.createQuery(
                            "select o from DbObject o where o.parentId in "
                                    + "(select t.id from DbObject t where t.parentId = :schema)",
                            DbObject.class)
                    .setParameter("schema", schema.getId()).setHint("org.hibernate.readOnly", true).getResultList()) {
                objects.add(toEngine(o));
            }
            return new CatalogSnapshot(objects);
        });
    }

    /** The source's stored schemas, ordered by name. */
    public List<StoredSchema> schemas(UUID sourceId) {
        // Each row is mapped to a StoredSchema inside the transaction, so the caller gets plain
        // records instead of entities.
        return readTx.execute(status -> em.createQuery(
                        "select s from DbSchema s where s.sourceId = :source order by s.name", DbSchema.class)
                .setParameter("source", sourceId).getResultStream()
                .map(s -> new StoredSchema(s.getId(), s.getNaturalKey(), s.getName(), s.getLifecycle()))
                .toList());
    }

    /**
     * Looks up the source's tables and sequences by natural key. Each lookup
     * runs once in a read-only transaction and its result is cached in the
     * returned lookup.
     */
    public ReferenceLookup references(UUID sourceId) {
        // These caches live only as long as the returned lookup; empty results are cached too, so
        // a missing table or sequence is queried once per lookup.
        final Map<List<String>, Optional<ReferenceLookup.RelationRef>> relations = new HashMap<>();
        final Map<List<String>, Optional<UUID>> sequences = new HashMap<>();
        return new ReferenceLookup() {
            @Override
            public Optional<RelationRef> relation(String schemaKey, String tableKey) {
                // A cache miss opens its own read-only transaction and calls the enclosing store's
                // private relation method.
                return relations.computeIfAbsent(List.of(schemaKey, tableKey),
                        k -> readTx.execute(status -> CatalogStore.this.relation(sourceId, schemaKey, tableKey)));
            }

            @Override
            public Optional<UUID> sequence(String schemaKey, String sequenceKey) {
                // Same caching as relation, keyed by schema and sequence natural keys.
                return sequences.computeIfAbsent(List.of(schemaKey, sequenceKey),
                        k -> readTx.execute(status -> CatalogStore.this.sequence(sourceId, schemaKey, sequenceKey)));
            }
        };
    }

    /**
     * A sequence matches only if both it and its parent schema have a PRESENT lifecycle, so
     * objects marked removed are never returned; if several match, the first row is taken.
     */
    private Optional<UUID> sequence(UUID sourceId, String schemaKey, String sequenceKey) {
        return em.createQuery(
                        "select q.id from DbSequence q where q.sourceId = :source and q.naturalKey = :sequence "
                                + "and q.lifecycle in :present and q.parentId in (select s.id from DbSchema s "
                                + "where s.sourceId = :source and s.naturalKey = :schema and s.lifecycle in :present)",
                        UUID.class)
                .setParameter("source", sourceId).setParameter("schema", schemaKey)
                .setParameter("sequence", sequenceKey).setParameter("present", PRESENT)
                .getResultStream().findFirst();
    }

    /**
     * Resolves a table by schema and table natural keys, using the same PRESENT filter on table
     * and schema as sequence, and gathers what a foreign-key reference needs: the table id, its
     * columns by natural key, and its declared primary and unique keys.
     */
    private Optional<ReferenceLookup.RelationRef> relation(UUID sourceId, String schemaKey, String tableKey) {
        List<DbTable> tables = em.createQuery(
                        "select t from DbTable t where t.sourceId = :source and t.naturalKey = :table "
                                + "and t.lifecycle in :present and t.parentId in (select s.id from DbSchema s "
                                + "where s.sourceId = :source and s.naturalKey = :schema and s.lifecycle in :present)",
                        DbTable.class)
                .setParameter("source", sourceId).setParameter("schema", schemaKey)
                .setParameter("table", tableKey).setParameter("present", PRESENT)
                .setHint("org.hibernate.readOnly", true).getResultList();
        if (tables.isEmpty()) {
            return Optional.empty();
        }
        // Only the first matching table is used.
        DbTable table = tables.getFirst();
        Map<String, UUID> columns = new HashMap<>();
        for (DbColumn c : em.createQuery(
                        "select c from DbColumn c where c.parentId = :table and c.lifecycle in :present", DbColumn.class)
                .setParameter("table", table.getId()).setParameter("present", PRESENT)
                .setHint("org.hibernate.readOnly", true).getResultList()) {
            // Maps column natural key to id; if two present columns share a key, the row read
            // later wins.
            columns.put(c.getNaturalKey(), c.getId());
        }
        List<ReferenceLookup.KeyRef> keys = new ArrayList<>();
        // Only DECLARED PK and UK constraints are offered as reference targets; inferred keys are
        // left out of the lookup.
        for (DbConstraint k : em.createQuery(
                        "select k from DbConstraint k where k.parentId = :table and k.lifecycle in :present "
                                + "and k.constraintType in ('PK', 'UK') and k.origin = 'DECLARED'",
                        DbConstraint.class)
                .setParameter("table", table.getId()).setParameter("present", PRESENT)
                .setHint("org.hibernate.readOnly", true).getResultList()) {
            // Members whose column is not resolved are left out of the key's column set.
            LinkedHashSet<UUID> ids = new LinkedHashSet<>();
            for (ConstraintColumn m : k.getMembers()) {
                if (m.getColumnId() != null) {
                    ids.add(m.getColumnId());
                }
            }
            // The stored constraint type string, PK or UK, becomes the ObjectKind; update stores
            // it as the kind's enum name, so valueOf can parse it.
            keys.add(new ReferenceLookup.KeyRef(k.getId(), ObjectKind.valueOf(k.getConstraintType()), ids));
        }
        // The map and the list handed out are unmodifiable copies.
        return Optional.of(new ReferenceLookup.RelationRef(table.getId(), Map.copyOf(columns),
                List.copyOf(keys)));
    }

    /** Inferred-origin constraints of the given tables, whatever their lifecycle. */
    public List<CatalogObject> inferred(Collection<UUID> tableIds) {
        // An empty id collection returns early, so no query is built with an empty IN list.
        if (tableIds.isEmpty()) {
            return List.of();
        }
        // There is no lifecycle filter, so removed inferred constraints are returned as well, each
        // mapped through toEngine.
        return readTx.execute(status -> em.createQuery(
                        "select k from DbConstraint k where k.parentId in :tables and k.origin = 'INFERRED'",
                        DbConstraint.class)
                .setParameter("tables", tableIds).setHint("org.hibernate.readOnly", true)
                .getResultStream().map(CatalogStore::toEngine).toList());
    }

    /** Live declared foreign keys of the source with at least one member whose referenced column is unresolved. */
    public List<CatalogObject> unresolvedForeignKeys(UUID sourceId) {
        // The exists subquery joins the constraint's own members and keeps it when any member's
        // referencedColumnId is null; only ACTIVE and NOT_OBSERVED constraints count.
        return readTx.execute(status -> em.createQuery(
                        "select k from DbConstraint k where k.sourceId = :source and k.constraintType = 'FK' "
                                + "and k.origin = 'DECLARED' and k.lifecycle in :live "
                                + "and exists (select 1 from DbConstraint f join f.members m where f = k "
                                + "and m.referencedColumnId is null)", DbConstraint.class)
                .setParameter("source", sourceId).setParameter("live", LIVE)
                .setHint("org.hibernate.readOnly", true).getResultStream()
                .map(CatalogStore::toEngine).toList());
    }

    /** Live columns of the source that name a sequence but have no sequence id. */
    public List<CatalogObject> unresolvedSequenceColumns(UUID sourceId) {
        // Returns columns whose sequence name was recorded but never resolved to a stored sequence
        // id, among ACTIVE and NOT_OBSERVED columns.
        return readTx.execute(status -> em.createQuery(
                        "select c from DbColumn c where c.sourceId = :source and c.lifecycle in :live "
                                + "and c.sequenceName is not null and c.sequenceId is null", DbColumn.class)
                .setParameter("source", sourceId).setParameter("live", LIVE)
                .setHint("org.hibernate.readOnly", true).getResultStream()
                .map(CatalogStore::toEngine).toList());
    }

    /**
     * Writes the objects of a reconcile plan in a single transaction that holds
     * the source's catalog lock, and runs the given action in that same
     * transaction.
     *
     * @return the numbers of inserted and updated objects
     */
    public Applied apply(UUID sourceId, UUID runId, ReconcilePlan plan, Runnable alsoInTransaction) {
        // The write transaction runs inside RevisionStamp.with, which is given this run's id.
        return RevisionStamp.with(runId, null,
                () -> tx.execute(status -> {
                    // The source's catalog lock is taken first, before any object is read or
                    // written; the second argument is true only when the plan has writes.
                    stamps.lockCatalog(sourceId, !plan.writes().isEmpty());
                    Applied applied = write(sourceId, runId, plan.writes());
                    // The extra action is optional; it runs after all writes in the same
                    // transaction, so a runtime exception from it also rolls back the writes.
                    if (alsoInTransaction != null) {
                        alsoInTransaction.run();
                    }
                    return applied;
                }));
    }

    /**
     * The returned updated count includes the plan's updates plus any inferred links changed by
     * the two passes at the end.
     */
    private Applied write(UUID sourceId, UUID runId, List<ReconcilePlan.ObjectWrite> writes) {
        int inserted = 0;
        int updated = 0;
        // Writes go in batches of 500, flushing and clearing the context after each.
        for (int i = 0; i < writes.size(); i += 500) {
            // Example: 1,203 writes give chunks 0–499, 500–999 and 1000–1202, so each IN list
            // holds at most 500 ids.
            List<ReconcilePlan.ObjectWrite> chunk = writes.subList(i, Math.min(writes.size(), i + 500));
            // Existing rows are loaded with one IN query per chunk, after the previous chunk's
            // clear, because entities loaded earlier are detached by then.
            List<UUID> ids = chunk.stream().filter(w -> w.write() == ReconcilePlan.Write.UPDATE)
                    .map(ReconcilePlan.ObjectWrite::id).toList();
            Map<UUID, DbObject> existing = new HashMap<>();
            if (!ids.isEmpty()) {
                for (DbObject o : em.createQuery("select o from DbObject o where o.id in :ids", DbObject.class)
                        .setParameter("ids", ids).getResultList()) {
                    existing.put(o.getId(), o);
                }
            }
            for (ReconcilePlan.ObjectWrite w : chunk) {
                if (w.write() == ReconcilePlan.Write.INSERT) {
                    // create builds the entity subclass that fits the kind with its identity set;
                    // update fills the rest, and persist makes it managed.
                    DbObject o = create(w, sourceId, runId);
                    update(o, w, runId);
                    em.persist(o);
                    inserted++;
                } else {
                    // Any write that is not INSERT is handled as an update of a row loaded above.
                    DbObject o = existing.get(w.id());
                    // An update must name an existing object of this source under the same parent.
                    if (o == null || !o.getSourceId().equals(sourceId)
                            || !Objects.equals(o.getParentId(), w.parentId())) {
                        // StoreException is unchecked here, so it escapes the callback and rolls
                        // back the whole transaction, including chunks already flushed.
                        throw new StoreException("PLAN_INVALID", "An updated object does not match the catalog");
                    }
                    // An update needs no persist call: changes to the managed entity are written
                    // at the flush below.
                    update(o, w, runId);
                    updated++;
                }
            }
            // The flush writes the chunk, and the clear then detaches every entity so the context
            // does not grow with the size of the plan.
            em.flush();
            em.clear();
        }
        // This pass runs and flushes first, so links it marks REMOVED drop out of the PRESENT
        // filter in repointInferredLinks and are not repointed afterwards.
        updated += removeInferredLinksTo(sourceId, runId, writes);
        // Inferred links to keys removed by this plan move to a surviving key of the same columns.
        updated += repointInferredLinks(sourceId, writes);
        return new Applied(inserted, updated);
    }

    /**
     * Points inferred foreign keys whose referenced key is removed by the plan
     * at a surviving key of the same column set, or at none when there is no
     * such key.
     */
    private int repointInferredLinks(UUID sourceId, List<ReconcilePlan.ObjectWrite> writes) {
        // Only primary and unique keys that the plan marks REMOVED are collected; if there are
        // none, no query runs.
        Set<UUID> removed = writes.stream()
                .filter(w -> (w.kind() == ObjectKind.PK || w.kind() == ObjectKind.UK)
                        && w.lifecycle() == Lifecycle.REMOVED)
                .map(ReconcilePlan.ObjectWrite::id).collect(Collectors.toSet());
        if (removed.isEmpty()) {
            return 0;
        }
        int count = 0;
        // Copied to a list so it can be cut into chunks of 500 for the IN parameter, while
        // matchingKey still receives the full set.
        List<UUID> chunks = new ArrayList<>(removed);
        for (int i = 0; i < chunks.size(); i += 500) {
            List<UUID> chunk = chunks.subList(i, Math.min(chunks.size(), i + 500));
            for (DbConstraint link : em.createQuery(
                            "select k from DbConstraint k where k.sourceId = :source and k.origin = 'INFERRED' "
                                    + "and k.constraintType = 'FK' and k.lifecycle in :present "
                                    + "and k.referencedKeyId in :keys", DbConstraint.class)
                    .setParameter("source", sourceId).setParameter("present", PRESENT)
                    .setParameter("keys", chunk).getResultList()) {
                // Example: a link to removed UK K1 over columns {a, b} moves to a PK over {a, b}
                // on that table if one exists; with no such key its reference becomes null.
                UUID key = matchingKey(link, removed);
                if (!Objects.equals(key, link.getReferencedKeyId())) {
                    link.setReferencedKeyId(key); // dirty-checked
                    count++;
                }
            }
            // Each chunk is flushed but the context is not cleared, so links loaded earlier stay
            // managed.
            em.flush();
        }
        return count;
    }

    /**
     * The surviving key over exactly the columns the link references,
     * preferring a PK, then a declared UK, then an inferred one, and the lowest
     * id among equals. Null when a referenced column is unresolved or no key
     * matches.
     */
    private UUID matchingKey(DbConstraint link, Set<UUID> removed) {
        // The link's referenced columns as a set: member order is ignored and duplicates collapse.
        Set<UUID> wanted = new HashSet<>();
        for (ConstraintColumn m : link.getMembers()) {
            // A single unresolved member makes the whole link unmatchable.
            if (m.getReferencedColumnId() == null) {
                return null;
            }
            wanted.add(m.getReferencedColumnId());
        }
        // A link without members has nothing to match and gets null.
        if (wanted.isEmpty()) {
            return null;
        }
        // The candidate table is the parent of one referenced column, and only keys on that table
        // are considered.
        DbColumn column = em.find(DbColumn.class, wanted.iterator().next());
        if (column == null) {
            return null;
        }
        UUID best = null;
        int rank = Integer.MAX_VALUE;
        for (DbConstraint key : em.createQuery(
                        "select k from DbConstraint k where k.parentId = :table and k.lifecycle in :present "
                                + "and k.constraintType in ('PK', 'UK')", DbConstraint.class)
                .setParameter("table", column.getParentId()).setParameter("present", PRESENT).getResultList()) {
            // Keys this plan removes are never chosen.
            if (removed.contains(key.getId())) {
                continue;
            }
            Set<UUID> columns = new HashSet<>();
            for (ConstraintColumn m : key.getMembers()) {
                // Member column ids may be null; such a key never equals wanted, which holds no
                // nulls.
                columns.add(m.getColumnId());
            }
            // The sets must be equal: a key over {a, b, c} does not match a link over {a, b}.
            if (!columns.equals(wanted)) {
                continue;
            }
            // Rank 0 for a PK, 1 for a declared UK, 2 for any other UK; the lower rank wins.
            int r = key.getConstraintType().equals("PK") ? 0
                    : key.getOrigin().equals("DECLARED") ? 1 : 2;
            // A tie in rank goes to the smaller UUID by compareTo, so two declared UKs over the
            // same columns give the one with the lower id; best is never null on a tie because the
            // first candidate always wins through r < rank.
            if (r < rank || r == rank && key.getId().compareTo(best) < 0) {
                best = key.getId();
                rank = r;
            }
        }
        return best;
    }

    /**
     * Marks removed every present inferred-origin constraint of the source
     * that references a column the plan removes.
     */
    private int removeInferredLinksTo(UUID sourceId, UUID runId, List<ReconcilePlan.ObjectWrite> writes) {
        // Ids of the columns the plan marks REMOVED; if there are none, the loop below never runs.
        List<UUID> removed = writes.stream()
                .filter(w -> w.kind() == ObjectKind.COLUMN && w.lifecycle() == Lifecycle.REMOVED)
                .map(ReconcilePlan.ObjectWrite::id).toList();
        int count = 0;
        for (int i = 0; i < removed.size(); i += 500) {
            List<UUID> chunk = removed.subList(i, Math.min(removed.size(), i + 500));
            // The subquery selects constraints with any member that references a column in this
            // chunk; there is no constraint type filter, so any such inferred constraint is
            // removed.
            for (DbConstraint link : em.createQuery(
                            "select k from DbConstraint k where k.sourceId = :source "
                                    + "and k.origin = 'INFERRED' and k.lifecycle in :present "
                                    + "and k.id in (select k2.id from DbConstraint k2 join k2.members m "
                                    + "where m.referencedColumnId in :columns)", DbConstraint.class)
                    .setParameter("source", sourceId).setParameter("present", PRESENT)
                    .setParameter("columns", chunk).getResultList()) {
                // The run id goes with the new lifecycle, as it does in update.
                link.setLifecycle(Lifecycle.REMOVED, runId); // dirty-checked
                count++;
            }
            // A link that references columns in two chunks is counted once, because this flush
            // moves it out of PRESENT before the next chunk's query.
            em.flush();
        }
        return count;
    }

    /**
     * Only identity, source, parent and run id are set here; every other field comes from update.
     * Schemas are created without a parent id.
     */
    private static DbObject create(ReconcilePlan.ObjectWrite w, UUID sourceId, UUID runId) {
        return switch (w.kind()) {
            case SCHEMA -> new DbSchema(w.id(), sourceId, runId);
            // TABLE, VIEW and MVIEW share DbTable and are told apart by its tableKind.
            case TABLE, VIEW, MVIEW -> new DbTable(w.id(), sourceId, w.parentId(), runId);
            case COLUMN -> new DbColumn(w.id(), sourceId, w.parentId(), runId);
            // The four constraint kinds share DbConstraint; update records which kind it is in
            // constraintType.
            case PK, UK, FK, CHECK -> new DbConstraint(w.id(), sourceId, w.parentId(), runId);
            case INDEX -> new DbIndex(w.id(), sourceId, w.parentId(), runId);
            case SEQUENCE -> new DbSequence(w.id(), sourceId, w.parentId(), runId);
            case TRIGGER -> new DbTrigger(w.id(), sourceId, w.parentId(), runId);
            // Any other kind rejects the plan.
            default -> throw new StoreException("PLAN_INVALID", "Unsupported object kind " + w.kind());
        };
    }

    /**
     * Copies a write onto a new or loaded entity: common fields first, then the subclass fields
     * chosen by a pattern switch on the entity.
     */
    private static void update(DbObject o, ReconcilePlan.ObjectWrite w, UUID runId) {
        o.setName(w.name());
        o.setNaturalKey(w.naturalKey());
        o.setComment(w.comment());
        // Null extras are stored as an empty map.
        o.setExtras(w.extras() == null ? Map.of() : w.extras());
        o.setLifecycle(w.lifecycle(), runId);
        // Null members fall back to Members.NONE.
        Members m = w.members() == null ? Members.NONE : w.members();
        // Each case requires the matching definition type; a mismatch, such as a DbColumn with a
        // TableDefinition, falls to default and throws PLAN_INVALID.
        switch (o) {
            // Schemas carry no extra fields; this case lets a schema with a SchemaDefinition
            // through instead of failing.
            case DbSchema s when w.definition() instanceof SchemaDefinition -> {
            }
            case DbTable t when w.definition() instanceof TableDefinition d -> {
                t.setTableKind(d.tableKind());
                t.setStorageEngine(d.storageEngine());
                t.setHasTriggers(d.hasTriggers());
                t.setRowSecurity(d.rowSecurity());
                t.setViewDefinition(d.viewDefinition());
            }
            case DbColumn c when w.definition() instanceof ColumnDefinition d -> {
                c.setOrdinalPosition(d.ordinalPosition());
                c.setNativeType(d.nativeType());
                c.setTypeFamily(d.typeFamily());
                c.setValueType(d.valueType());
                c.setLogicalType(d.logicalType());
                c.setCharLength(d.charLength());
                c.setByteLength(d.byteLength());
                c.setLengthSemantics(d.lengthSemantics());
                c.setNumericPrecision(d.precision());
                c.setNumericScale(d.scale());
                c.setNullableState(d.nullable());
                c.setDefaultExpr(d.defaultExpression());
                c.setGeneratedExpr(d.generatedExpression());
                c.setIdentity(d.identity());
                c.setIdentityGeneration(d.identityGeneration());
                c.setSequenceSchema(d.sequenceSchema());
                c.setSequenceName(d.sequenceName());
                c.setSequenceId(d.sequenceId());
                c.setHidden(d.hidden());
                c.setCharset(d.charset());
                c.setCollationName(d.collation());
            }
            // The guard also requires a constraint kind, so a DbConstraint written with any other
            // kind is rejected.
            case DbConstraint k when w.definition() instanceof ConstraintDefinition d && w.kind().isConstraint() -> {
                // Stored as the enum name, for example PK or FK, which are the strings the queries
                // above compare against.
                k.setConstraintType(w.kind().name());
                k.setSystemNamed(d.systemNamed());
                k.setEnforced(d.enforced());
                k.setValidated(d.validated());
                k.setDeferrable(d.deferrable());
                k.setOnDelete(d.onDelete());
                k.setOnUpdate(d.onUpdate());
                k.setCheckExpr(d.checkExpression());
                k.setCheckExprComplete(d.checkExpressionComplete());
                k.setReferencedSchema(d.referencedSchema());
                k.setReferencedTable(d.referencedTable());
                k.setReferencedKeyId(d.referencedKeyId());
                k.setOrigin(d.origin().name());
                // Members are sorted by position before they are stored, because toEngine rebuilds
                // positions from list order: positions 3 and 1 are stored as [1, 3] and read back
                // as 1 and 2.
                MemberLists.replace(k.getMembers(),
                        m.constraintColumns().stream()
                                .sorted(Comparator.comparingInt(Members.ConstraintMember::position))
                                .map(x -> new ConstraintColumn(x.columnId(), x.referencedColumnName(),
                                        x.referencedColumnId())).toList());
            }
            case DbIndex x when w.definition() instanceof IndexDefinition d -> {
                x.setUnique(d.unique());
                x.setValid(d.valid());
                x.setMethod(d.method());
                x.setPredicate(d.predicate());
                x.setBackingConstraintId(d.backingConstraintId());
                x.setSystemNamed(d.systemNamed());
                // Index parts are sorted by position for the same reason as constraint members.
                MemberLists.replace(x.getParts(),
                        m.indexParts().stream().sorted(Comparator.comparingInt(Members.IndexMember::position))
                                .map(p -> new IndexPart(p.columnId(), p.expression(), p.sortOrder(), p.prefixLength(), p.included()))
                                .toList());
            }
            case DbSequence s when w.definition() instanceof SequenceDefinition d -> {
                s.setDataType(d.dataType());
                s.setStartValue(d.startValue());
                s.setIncrement(d.increment());
                s.setMinValue(d.minValue());
                s.setMaxValue(d.maxValue());
                s.setCycle(d.cycle());
                s.setCacheSize(d.cacheSize());
            }
            case DbTrigger g when w.definition() instanceof TriggerDefinition d -> {
                g.setTiming(d.timing());
                g.setOnInsert(d.onInsert());
                g.setOnUpdate(d.onUpdate());
                g.setOnDelete(d.onDelete());
                g.setOnTruncate(d.onTruncate());
                g.setRowLevel(d.rowLevel());
                g.setEnabled(d.enabled());
                g.setWritesComplete(d.writesComplete());
                // Trigger writes come from the definition rather than from members, and keep their
                // given order.
                MemberLists.replace(g.getWrites(),
                        d.writes().stream()
                                .map(x -> new TriggerWritePart(x.schema(), x.table(), x.column())).toList());
            }
            default -> throw new StoreException("PLAN_INVALID",
                    "Kind and definition do not match the object");
        }
    }

    /**
     * Maps a stored object to the engine's representation. The object kind
     * follows from its class, and for tables from the stored table kind.
     */
    static CatalogObject toEngine(DbObject o) {
        // The query mappers use this method as a method reference; the kind comes from the entity
        // subclass.
        return switch (o) {
            case DbSchema s -> engine(s, ObjectKind.SCHEMA, new SchemaDefinition(), Members.NONE);
            // A tableKind of VIEW or MVIEW maps to that kind, and any other value maps to TABLE.
            case DbTable t -> engine(t, switch (t.getTableKind()) {
                        case "VIEW" -> ObjectKind.VIEW;
                        case "MVIEW" -> ObjectKind.MVIEW;
                        default -> ObjectKind.TABLE;
                    },
                    new TableDefinition(t.getTableKind(), t.getStorageEngine(), t.isHasTriggers(),
                            t.isRowSecurity(), t.getViewDefinition()), Members.NONE);
            case DbColumn c -> engine(c, ObjectKind.COLUMN,
                    new ColumnDefinition(c.getOrdinalPosition(), c.getNativeType(), c.getTypeFamily(),
                            c.getCharLength(), c.getByteLength(), c.getLengthSemantics(), c.getNumericPrecision(),
                            c.getNumericScale(), c.getNullableState(), c.getDefaultExpr(),
                            c.getGeneratedExpr(), c.isIdentity(), c.getIdentityGeneration(), c.getSequenceSchema(),
                            c.getSequenceName(), c.getSequenceId(), c.isHidden(), c.getCharset(),
                            c.getCollationName(), c.getValueType(), c.getLogicalType()), Members.NONE);
            case DbConstraint k -> {
                var members = new ArrayList<Members.ConstraintMember>();
                // Positions are 1-based and follow the stored list order.
                for (int i = 0; i < k.getMembers().size(); i++) {
                    ConstraintColumn m = k.getMembers().get(i);
                    members.add(new Members.ConstraintMember(i + 1, m.getColumnId(),
                            m.getReferencedColumnName(), m.getReferencedColumnId()));
                }
                // ObjectKind.valueOf and Origin.valueOf throw IllegalArgumentException if a stored
                // string is not an enum constant name.
                yield engine(k, ObjectKind.valueOf(k.getConstraintType()),
                        new ConstraintDefinition(k.isSystemNamed(), k.isEnforced(), k.isValidated(),
                                k.isDeferrable(), k.getOnDelete(), k.getOnUpdate(), k.getCheckExpr(),
                                k.getCheckExprComplete(), k.getReferencedSchema(), k.getReferencedTable(),
                                k.getReferencedKeyId(), Origin.valueOf(k.getOrigin())),
                        Members.constraint(members));
            }
            case DbIndex x -> {
                var parts = new ArrayList<Members.IndexMember>();
                for (int i = 0; i < x.getParts().size(); i++) {
                    IndexPart p = x.getParts().get(i);
                    parts.add(new Members.IndexMember(i + 1, p.getColumnId(), p.getExpression(),
                            p.getSortOrder(), p.getPrefixLength(), p.isIncluded()));
                }
                yield engine(x, ObjectKind.INDEX,
                        new IndexDefinition(x.isUnique(), x.isValid(), x.getMethod(), x.getPredicate(),
                                x.getBackingConstraintId(), x.isSystemNamed()), Members.index(parts));
            }
            case DbSequence s -> engine(s, ObjectKind.SEQUENCE,
                    new SequenceDefinition(s.getDataType(), s.getStartValue(), s.getIncrement(),
                            s.getMinValue(), s.getMaxValue(), s.isCycle(), s.getCacheSize()), Members.NONE);
            case DbTrigger g -> engine(g, ObjectKind.TRIGGER,
                    new TriggerDefinition(g.getTiming(), g.isOnInsert(), g.isOnUpdate(), g.isOnDelete(),
                            g.isOnTruncate(), g.isRowLevel(), g.isEnabled(), g.isWritesComplete(),
                            g.getWrites().stream()
                                    .map(x -> new TriggerWrite(x.getSchema(), x.getTable(), x.getColumn())).toList()),
                    Members.NONE);
            // Reached only for a DbObject subclass not listed above.
            default -> throw new IllegalStateException("Unknown object type " + o.getClass().getName());
        };
    }

    /**
     * Copies the fields common to every kind; the caller supplies the kind, definition and
     * members.
     */
    private static CatalogObject engine(DbObject o, ObjectKind kind, Definition definition, Members members) {
        return new CatalogObject(o.getId(), o.getParentId(), kind, o.getNaturalKey(), o.getName(),
                o.getComment(), o.getExtras(), o.getLifecycle(), definition, members);
    }
}
