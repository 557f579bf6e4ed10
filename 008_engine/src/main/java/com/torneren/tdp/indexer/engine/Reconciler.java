/*
 * Plans the catalog writes that bring stored objects in line with one observed schema, and later
 * links foreign-key and sequence references across the schemas of a source. A SchemaPass created
 * per call walks the schema root, then relations and sequences, columns, key, check and
 * foreign-key constraints, indexes and triggers. Each round matches observed candidates to the
 * stored children of one parent by a natural key string and reuses the stored id on a match.
 * Unmatched stored children whose lifecycle is present are marked removed, not observed or out of
 * scope, together with their descendants, according to the enumeration status. Inferred
 * constraints stay out of that matching: reconcileInferred writes them and keepInferred checks
 * them. Each result is a ReconcilePlan whose writes are sorted parents first, with a summary of
 * counts.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.IndexPart;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.NameRules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Reconciles an observed schema against the stored catalog and plans the resulting writes.
 *
 * <p>Objects are matched per parent by natural keys built from the observed identifiers, and
 * stored identifiers are kept for matched objects. Absence leads to removal only under a
 * complete enumeration; otherwise objects are marked as not observed. Key and foreign-key
 * references are resolved across schemas through {@link ReferenceLookup}.
 */
public final class Reconciler {

    /**
     * Kind sets handed to match. Each one limits which stored children of a parent compete with
     * one round of candidates, so views and materialized views share the relation round with
     * tables.
     */
    private static final Set<ObjectKind> RELATIONS = EnumSet.of(ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MVIEW);
    private static final Set<ObjectKind> COLUMNS = EnumSet.of(ObjectKind.COLUMN);
    private static final Set<ObjectKind> CONSTRAINTS = EnumSet.of(ObjectKind.PK, ObjectKind.UK, ObjectKind.FK, ObjectKind.CHECK);
    private static final Set<ObjectKind> INDEXES = EnumSet.of(ObjectKind.INDEX);
    private static final Set<ObjectKind> SEQUENCES = EnumSet.of(ObjectKind.SEQUENCE);
    private static final Set<ObjectKind> TRIGGERS = EnumSet.of(ObjectKind.TRIGGER);

    /**
     * Supplies fresh identifiers. Every INSERT planned in this class draws one through next(), and
     * match also draws one for each candidate without a stored counterpart.
     */
    private final IdGenerator ids;

    public Reconciler(IdGenerator ids) {
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    /**
     * Reconciles one schema: its root, relations and their objects, and its own sequences.
     *
     * <p>Cross-schema references are linked once all schemas of a source are
     * reconciled; see {@link #link}.
     */
    public ReconcilePlan reconcileSchema(CatalogSnapshot current,
                                         ObservedSchema observed,
                                         ReferenceLookup references,
                                         ReconcileOptions options) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(observed, "observed");
        Objects.requireNonNull(references, "references");
        Objects.requireNonNull(options, "options");
        // A new SchemaPass per call holds the write list, the handled set and all counters, so
        // nothing carries over from one schema to the next.
        return new SchemaPass(current, observed, references, options).run();
    }

    /**
     * Links references within one source once every schema has a stored identity.
     * Only stored objects change; nothing is inserted.
     */
    public ReconcilePlan link(List<CatalogObject> objects, ReferenceLookup references, ReconcileOptions options) {
        Objects.requireNonNull(objects, "objects");
        Objects.requireNonNull(references, "references");
        NameRules names = Objects.requireNonNull(options, "options").nameRules();
        List<ReconcilePlan.ObjectWrite> writes = new ArrayList<>();
        // Only two kinds are touched. Columns may gain a missing sequence id, and live declared
        // foreign keys have their referenced columns and key re-resolved; every other object
        // passes through without a write.
        for (CatalogObject object : objects) {
            if (object.kind() == ObjectKind.COLUMN) {
                ReconcilePlan.ObjectWrite write = linkSequence(object, references, names);
                if (write != null) {
                    writes.add(write);
                }
                continue;
            }
            CatalogObject fk = object;
            // Inferred foreign keys are skipped here, as are those lacking a referenced schema or
            // table, since the lookup needs both keys.
            if (fk.kind() == ObjectKind.FK
                    && fk.lifecycle().isLive()
                    && fk.definition() instanceof ConstraintDefinition d
                    && !d.inferred()
                    && d.referencedSchema() != null && d.referencedTable() != null) {
                // An unknown relation leaves target null, so resolve returns all-null column ids
                // and no key id, and these nulls replace whatever the stored members held.
                ReferenceLookup.RelationRef target = references.relation(
                        names.key(ObjectKind.SCHEMA, d.referencedSchema()),
                        names.key(ObjectKind.TABLE, d.referencedTable())).orElse(null);
                List<Members.ConstraintMember> stored = fk.members().constraintColumns();
                Reference ref = resolve(target, stored.stream().map(Members.ConstraintMember::referencedColumnName).toList(), names);
                List<Members.ConstraintMember> members = new ArrayList<>();
                // Members keep their stored position, local column id and referenced column name.
                // Only the referenced column id changes, taken at the same index, because resolve
                // returns one id per name in order.
                for (int i = 0; i < stored.size(); i++) {
                    Members.ConstraintMember m = stored.get(i);
                    members.add(new Members.ConstraintMember(m.position(), m.columnId(),
                            m.referencedColumnName(), ref.columnIds().get(i)));
                }
                ConstraintDefinition newDefinition = withReferencedKey(d, ref.keyId());
                Members newMembers = Members.constraint(members);
                // An UPDATE is planned only when the rebuilt definition or members differ by
                // equals from the stored ones.
                if (!newDefinition.equals(d) || !newMembers.equals(fk.members())) {
                    writes.add(new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.UPDATE, fk.id(), fk.parentId(),
                            fk.kind(), fk.naturalKey(), fk.name(), fk.comment(), fk.extras(), fk.lifecycle(),
                            newDefinition, newMembers));
                }
            }
        }
        // All link writes count as modified. Live-before stays zero, so the ratio is 0.0 and the
        // plan is never held.
        return new ReconcilePlan(writes,
                new ReconcilePlan.Summary(0, writes.size(), 0, 0, 0, 0, 0, 0, 0.0, false, null, 0));
    }

    private static ReconcilePlan.ObjectWrite linkSequence(CatalogObject column, ReferenceLookup references, NameRules names) {
        // Returns null unless the column is live, has a column definition naming a sequence and
        // has no sequence id yet. columnDefinition leaves that id null when a sequence of another
        // schema could not be found during its own pass.
        if (!column.lifecycle().isLive() || !(column.definition() instanceof ColumnDefinition d)
                || d.sequenceName() == null || d.sequenceId() != null) {
            return null;
        }
        UUID id = references.sequence(
                names.key(ObjectKind.SCHEMA, d.sequenceSchema()),
                names.key(ObjectKind.SEQUENCE, d.sequenceName())).orElse(null);
        // Still unresolved: no write, and the column keeps qualifying for a later link call.
        if (id == null) {
            return null;
        }
        return new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.UPDATE, column.id(), column.parentId(),
                column.kind(), column.naturalKey(), column.name(), column.comment(), column.extras(),
                column.lifecycle(), d.withSequenceId(id), column.members());
    }

    /**
     * Reconciles accepted inferred constraints against the stored inferred ones: each
     * candidate is matched by its table, kind and natural key, so repeated runs update
     * the same row.
     */
    public ReconcilePlan reconcileInferred(List<CatalogObject> stored, List<InferredConstraint> accepted, ReconcileOptions options) {
        Objects.requireNonNull(stored, "stored");
        Objects.requireNonNull(accepted, "accepted");
        NameRules names = Objects.requireNonNull(options, "options").nameRules();
        // Keyed by parent table id, kind and natural key, the same triple built from each
        // candidate below, so a candidate finds its stored row whatever its name.
        Map<List<Object>, CatalogObject> byKey = new HashMap<>();
        for (CatalogObject object : stored) {
            // Every stored row must be inferred. A single declared constraint fails the whole call
            // before any write is planned.
            if (!inferred(object)) {
                throw new IllegalArgumentException("Only inferred constraints can be matched");
            }
            // When two stored rows share a triple, the first one is kept if its lifecycle is
            // present; otherwise the later one replaces it.
            byKey.merge(List.of(object.parentId(), object.kind(), object.naturalKey()), object,
                    (a, b) -> a.lifecycle().isPresent() ? a : b);
        }
        List<ReconcilePlan.ObjectWrite> writes = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        int added = 0;
        int modified = 0;
        int readded = 0;
        int statesKept = 0;
        for (InferredConstraint c : accepted) {
            String key = c.naturalKey(names);
            List<Object> regionKey = List.of(c.tableId(), c.kind(), key);
            // A repeated candidate triple is skipped, so only the first accepted candidate for it
            // can produce a write.
            if (!seen.add(regionKey)) {
                continue;
            }
            CatalogObject previous = byKey.get(regionKey);
            ConstraintDefinition definition = c.definition();
            Members members = c.members();
            if (previous == null) {
                added++;
                // A new inferred row starts ACTIVE with no comment and empty extras, under the
                // table id of its candidate.
                writes.add(new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.INSERT, ids.next(), c.tableId(),
                        c.kind(), key, c.name(), null, Map.of(), Lifecycle.ACTIVE, definition, members));
                continue;
            }
            // Comment and extras are left out of this comparison, because the stored ones are
            // carried over unchanged below.
            boolean changed = !previous.name().equals(c.name())
                    || !previous.definition().equals(definition)
                    || !previous.members().equals(members);
            // An ACTIVE row with the same name, definition and members needs no write and only
            // counts as a state kept.
            if (previous.lifecycle() == Lifecycle.ACTIVE && !changed) {
                statesKept++;
                continue;
            }
            // A REMOVED row coming back counts as readded. Any other case, such as an ACTIVE row
            // whose definition changed or a row in another lifecycle, counts as modified. Both are
            // set ACTIVE.
            if (previous.lifecycle() == Lifecycle.REMOVED) {
                readded++;
            } else {
                modified++;
            }
            writes.add(new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.UPDATE, previous.id(), previous.parentId(),
                    previous.kind(), key, c.name(), previous.comment(), previous.extras(),
                    Lifecycle.ACTIVE, definition, members));
        }
        // Stored inferred rows with no accepted candidate get no write here; keepInferred can
        // still change them during a schema pass.
        return new ReconcilePlan(writes,
                new ReconcilePlan.Summary(added, modified, 0, 0, 0, readded, statesKept, 0, 0.0, false, null, 0));
    }

    /** Whether the stored object is an inferred constraint. */
    public static boolean inferred(CatalogObject object) {
        // Keeps inferred constraints out of match and out of the referenced keys that
        // storedRelation offers.
        return object.definition() instanceof ConstraintDefinition d && d.inferred();
    }

    /**
     * One resolved id per referenced column name, in the same order, with null for each name not
     * found. keyId is null unless every column resolved and a matching key exists.
     */
    private record Reference(List<UUID> columnIds, UUID keyId) {}

    /**
     * Resolves the positional referenced columns of a foreign key, complete only when
     * every column resolved. The referenced key prefers a PK over a UK.
     */
    private static Reference resolve(ReferenceLookup.RelationRef target, List<String> columns, NameRules names) {
        List<UUID> columnIds = new ArrayList<>();
        // A null target makes the result incomplete from the start and every column id null.
        boolean complete = target != null;
        for (String column : columns) {
            // A null column name resolves to null as well, which also marks the result incomplete.
            UUID id = target == null || column == null ? null
                    : target.columns().get(names.key(ObjectKind.COLUMN, column));
            if (id == null) {
                complete = false;
            }
            columnIds.add(id);
        }
        UUID keyId = null;
        if (complete) {
            // Keys are compared as column sets, so order and duplicates do not matter: referenced
            // columns (b, a) match a unique key on (a, b). When a PK and a UK both cover exactly
            // those columns, the minimum of 0 for PK and 1 for UK picks the PK. A key on a subset
            // or superset never matches.
            java.util.Set<UUID> wanted = new java.util.HashSet<>(columnIds);
            keyId = target.keys().stream()
                    .filter(k -> k.kind() == ObjectKind.PK || k.kind() == ObjectKind.UK)
                    .filter(k -> k.columns().equals(wanted))
                    .min(Comparator.comparingInt(k -> k.kind() == ObjectKind.PK ? 0 : 1))
                    .map(ReferenceLookup.KeyRef::id)
                    .orElse(null);
        }
        return new Reference(Collections.unmodifiableList(columnIds), keyId);
    }

    /**
     * Copies every component of the definition and replaces only the referenced key id.
     */
    private static ConstraintDefinition withReferencedKey(ConstraintDefinition d, UUID keyId) {
        return new ConstraintDefinition(d.systemNamed(), d.enforced(), d.validated(), d.deferrable(),
                d.onDelete(), d.onUpdate(), d.checkExpression(), d.checkExpressionComplete(),
                d.referencedSchema(), d.referencedTable(), keyId, d.origin());
    }

    /**
     * Returns null, not a partial set, as soon as any member column is unresolved. addKey then
     * leaves that key out, so resolve can never choose it.
     */
    private static Set<UUID> keyColumns(Members members) {
        Set<UUID> columns = new java.util.HashSet<>();
        for (Members.ConstraintMember m : members.constraintColumns()) {
            if (m.columnId() == null) {
                return null;
            }
            columns.add(m.columnId());
        }
        return columns;
    }

    /** Apply order: parents before children. */
    private static int level(ObjectKind kind) {
        // Kinds not listed get 5 and are written last. For example a new table at 1 precedes its
        // new columns at 2, their keys at 3 and their indexes at 4.
        return switch (kind) {
            case SCHEMA -> 0;
            case TABLE, VIEW, MVIEW, SEQUENCE -> 1;
            case COLUMN -> 2;
            case PK, UK, FK, CHECK -> 3;
            case INDEX, TRIGGER -> 4;
            default -> 5;
        };
    }

    /**
     * Formats a ratio as a percentage with at most one decimal: 0.125 gives 12.5, 0.3333 gives
     * 33.3, and 0.1 gives 10 once trailing zeros are stripped.
     */
    private static String percent(double ratio) {
        return java.math.BigDecimal.valueOf(ratio * 100.0).setScale(1, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** A construct taking part in forming the plan for one parent. */
    private static final class Entry {
        /**
         * The observed construct. emit reads its comment and extras, and resolveForeignKey casts
         * it back to ForeignKey.
         */
        final DbObject source;
        final ObjectKind kind;
        /**
         * baseKey is the natural key as built. key starts equal to it and may gain a #name suffix
         * in disambiguate; the suffixed form is what gets matched and written.
         */
        final String baseKey;
        final String name;
        String key;
        /**
         * Null for foreign keys until resolveForeignKey fills it, which happens before they are
         * emitted.
         */
        Definition definition;
        /**
         * Kinds without members keep Members.NONE.
         */
        Members members = Members.NONE;
        /**
         * Set by match: the stored id on a match, otherwise a fresh one. stored stays null for a
         * new object, which makes emit plan an INSERT.
         */
        UUID id;
        UUID parentId;
        CatalogObject stored;

        Entry(DbObject source, ObjectKind kind, String key, String name, Definition definition) {
            this.source = source;
            this.kind = kind;
            this.baseKey = key;
            this.key = key;
            this.name = name;
            this.definition = definition;
        }
    }

    /**
     * Result of matching constructs to one parent: entries with their identities, and the
     * stored live children left without an observed counterpart.
     */
    private record Group(List<Entry> entries, List<CatalogObject> leftOver) {
    }

    /** A relation of the reconciled schema, as seen while its constraints are resolved. */
    private static final class RelationState {
        final Entry entry;
        /**
         * Column natural key to id, filled by reconcileColumns from observed columns and from
         * stored columns that stay live. Keys, index parts and foreign keys resolve their columns
         * here.
         */
        final Map<String, UUID> columns = new HashMap<>();
        /**
         * Constraint name to id. Indexes look up their backing constraint here, and the first
         * constraint with a given name wins.
         */
        final Map<String, UUID> constraintsByName = new HashMap<>();
        /**
         * PK and UK keys whose every column resolved, offered to foreign keys through
         * localRelations.
         */
        final List<ReferenceLookup.KeyRef> keys = new ArrayList<>();
        /**
         * Matched constraints in candidate order. They are emitted only after foreign keys have
         * their definitions.
         */
        List<Entry> constraints = List.of();

        RelationState(Entry entry) {
            this.entry = entry;
        }

        String name() {
            return entry.name;
        }
    }

    /**
     * Holds all state of one reconcileSchema call. Its methods must run in the order
     * reconcileListed uses, since later rounds read ids and maps that earlier ones filled.
     */
    private final class SchemaPass {
        final CatalogSnapshot current;
        final ObservedSchema observed;
        final ReferenceLookup references;
        final ReconcileOptions options;
        final NameRules names;
        final String schemaKey;
        /**
         * Writes in planning order; plan sorts them by level at the end.
         */
        final List<ReconcilePlan.ObjectWrite> writes = new ArrayList<>();
        /**
         * Ids that already received a decision. emit, restore, keepInferred and mark add to it,
         * and mark and restore skip any id already present, so the first decision for an object
         * wins.
         */
        final Set<UUID> handled = new HashSet<>();
        /**
         * Stored relations left unobserved but still live after their mark. localRelations exposes
         * them to foreign keys of this schema.
         */
        final List<CatalogObject> keptRelations = new ArrayList<>();
        /**
         * Counters for the summary. emit, mark, restore and keepInferred update them, and
         * disambiguate adds dropped duplicates to ignored.
         */
        int added;
        int modified;
        int removed;
        int notObserved;
        int outOfScope;
        int readded;
        int unchanged;
        int ignored;

        SchemaPass(CatalogSnapshot current, ObservedSchema observed, ReferenceLookup references, ReconcileOptions options) {
            this.current = current;
            this.observed = observed;
            this.references = references;
            this.options = options;
            this.names = options.nameRules();
            // Natural key of the observed schema. It is compared with the stored root and with
            // referenced schema keys to tell local references from those of other schemas.
            this.schemaKey = names.key(ObjectKind.SCHEMA, observed.name());
            CatalogObject root = current.root();
            // A snapshot of another schema is rejected up front instead of producing writes
            // against the wrong rows.
            if (root != null && !root.naturalKey().equals(schemaKey)) {
                throw new IllegalArgumentException(
                        "The snapshot of schema " + root.name() + " does not match " + observed.name());
            }
        }

        ReconcilePlan run() {
            // Counted before any decision, over stored objects whose lifecycle is present. This is
            // the denominator of the removal ratio.
            int liveBefore = (int) current.objects().stream().filter(o -> o.lifecycle().isPresent()).count();
            // Starts from the count reported by the observation; disambiguate adds dropped
            // duplicates on top.
            ignored = observed.ignored();
            // There are three cases. A schema out of scope takes its stored tree out of scope; a
            // listed schema is reconciled in full; a stored schema missing from the listing is
            // left with its whole tree.
            if (!observed.inScope()) {
                if (current.root() != null) {
                    leave(current.root(), Lifecycle.OUT_OF_SCOPE);
                }
            } else if (observed.listed()) {
                reconcileListed();
            } else if (current.root() != null) {
                // Cataloged schema not listed: removed only under a complete schema listing.
                leave(current.root(), observed.listStatus() == EnumerationStatus.COMPLETE
                        ? Lifecycle.REMOVED : Lifecycle.NOT_OBSERVED);
            }
            return plan(liveBefore);
        }

        void reconcileListed() {
            Schema schema = observed.schema();
            Entry root = new Entry(schema, ObjectKind.SCHEMA, schemaKey, schema.name(), new SchemaDefinition());
            CatalogObject stored = current.root();
            // The root keeps its stored id, or draws a new one when the schema is new, and is
            // emitted first.
            root.id = stored == null ? ids.next() : stored.id();
            root.stored = stored;
            emit(root);
            // Sequences are reconciled before columns, because each column definition looks up its
            // sequence id in the returned map.
            List<RelationState> relations = reconcileRelations(root.id);
            Map<String, UUID> sequences = reconcileSequences(root.id);
            for (RelationState relation : relations) {
                reconcileColumns(relation, sequences);
            }
            // All columns of all relations exist before any constraint is matched, because key
            // members and foreign-key columns resolve through relation.columns.
            for (RelationState relation : relations) {
                matchConstraints(relation);
            }
            // Built once every relation's keys are known, so a foreign key can reference any
            // relation of this schema whatever the order.
            Map<String, ReferenceLookup.RelationRef> local = localRelations(relations);
            // Keys and checks are emitted here too, in candidate order, once each foreign key has
            // its definition and members.
            for (RelationState relation : relations) {
                for (Entry constraint : relation.constraints) {
                    if (constraint.kind == ObjectKind.FK) {
                        resolveForeignKey(constraint, relation, local);
                    }
                    emit(constraint);
                }
            }
            // Indexes come after constraints because a backing constraint is found by name in
            // constraintsByName.
            for (RelationState relation : relations) {
                reconcileIndexes(relation);
            }
            for (RelationState relation : relations) {
                reconcileTriggers(relation);
            }
            // Inferred constraints are checked last, against the final column maps and local
            // relations.
            for (RelationState relation : relations) {
                keepInferred(relation, local);
            }
        }

        List<RelationState> reconcileRelations(UUID schemaId) {
            List<Entry> candidates = new ArrayList<>();
            for (Table table : observed.relations()) {
                // Tables outside the observation's filter are not candidates. Stored ones among
                // them end up as leftovers and become out of scope below.
                if (!observed.includesTable(table.name())) {
                    continue;
                }
                // The kind comes from the observed table, but the key always uses the TABLE naming
                // rule, so a view and a table of the same name compete for the same key.
                candidates.add(new Entry(table, table.kind(),
                        names.key(ObjectKind.TABLE, table.name()), table.name(), TableDefinition.of(table)));
            }
            Group group = match(schemaId, RELATIONS, candidates);
            // When this round observed no relation at all, leftovers are only marked not observed,
            // even under a complete enumeration, so an empty observation never removes every
            // relation.
            boolean allGone = group.entries().isEmpty();
            for (CatalogObject object : group.leftOver()) {
                Lifecycle target = !observed.includesTable(object.name())
                        ? Lifecycle.OUT_OF_SCOPE
                        : allGone ? Lifecycle.NOT_OBSERVED : target(object);
                leave(object, target);
                // A relation still live after its mark keeps serving as a foreign-key target
                // through keptRelations.
                if (target.isLive()) {
                    keptRelations.add(object);
                }
            }
            List<RelationState> result = new ArrayList<>();
            for (Entry entry : group.entries()) {
                emit(entry);
                result.add(new RelationState(entry));
            }
            return result;
        }

        /** Returns the live sequences that columns of this schema may reference. */
        Map<String, UUID> reconcileSequences(UUID schemaId) {
            List<Entry> candidates = new ArrayList<>();
            for (Sequence sequence : observed.sequences()) {
                candidates.add(new Entry(sequence, ObjectKind.SEQUENCE,
                        names.key(ObjectKind.SEQUENCE, sequence.name()), sequence.name(),
                        SequenceDefinition.of(sequence)));
            }
            Group group = match(schemaId, SEQUENCES, candidates);
            boolean allGone = group.entries().isEmpty();
            // Sequence key to id. Observed sequences go in first, so through putIfAbsent they win
            // over a leftover with the same key.
            Map<String, UUID> live = new HashMap<>();
            for (Entry entry : group.entries()) {
                emit(entry);
                live.putIfAbsent(entry.baseKey, entry.id);
            }
            for (CatalogObject object : group.leftOver()) {
                // Same guard as for relations: with no sequence observed, leftovers are never
                // removed.
                Lifecycle target = allGone ? Lifecycle.NOT_OBSERVED : target(object);
                leave(object, target);
                if (target.isLive()) {
                    live.putIfAbsent(object.naturalKey(), object.id());
                }
            }
            return live;
        }

        void reconcileColumns(RelationState relation, Map<String, UUID> sequences) {
            List<Entry> candidates = new ArrayList<>();
            // Sorted by position, so candidates, and therefore writes and which duplicate name
            // survives, follow column order.
            List<Column> columns = new ArrayList<>(observed.columns(relation.name()));
            columns.sort(Comparator.comparingInt(Column::position));
            for (Column column : columns) {
                candidates.add(new Entry(column, ObjectKind.COLUMN,
                        names.key(ObjectKind.COLUMN, column.name()), column.name(),
                        columnDefinition(column, sequences)));
            }
            // Columns have no empty-round guard. Under a complete column enumeration every
            // unmatched column is removed.
            Group group = match(relation.entry.id, COLUMNS, candidates);
            for (Entry entry : group.entries()) {
                emit(entry);
                relation.columns.putIfAbsent(entry.baseKey, entry.id);
            }
            for (CatalogObject object : group.leftOver()) {
                Lifecycle target = target(object);
                // Leftover columns that stay live are added too, so constraints and indexes that
                // still name them keep resolving.
                leave(object, target);
                if (target.isLive()) {
                    relation.columns.putIfAbsent(object.naturalKey(), object.id());
                }
            }
        }

        ColumnDefinition columnDefinition(Column column, Map<String, UUID> sequences) {
            ColumnDefinition definition = ColumnDefinition.of(column);
            if (column.sequenceName() == null) {
                return definition;
            }
            String schema = names.key(ObjectKind.SCHEMA, column.sequenceSchema());
            String seq = names.key(ObjectKind.SEQUENCE, column.sequenceName());
            // Sequences of this schema come from the map just built. Those of another schema come
            // from references and may be null when not found, in which case link can fill the id
            // later.
            UUID id = schema.equals(schemaKey)
                    ? sequences.get(seq)
                    : references.sequence(schema, seq).orElse(null);
            return definition.withSequenceId(id);
        }

        /** Keys and checks first, foreign keys resolved later. */
        void matchConstraints(RelationState relation) {
            // Keys, checks and foreign keys are matched as one group, so their natural keys share
            // a namespace within the relation.
            List<Entry> candidates = new ArrayList<>();
            for (Key key : observed.keys(relation.name())) {
                candidates.add(keyEntry(key, relation));
            }
            for (Check check : observed.checks(relation.name())) {
                candidates.add(checkEntry(check));
            }
            for (ForeignKey fk : observed.foreignKeys(relation.name())) {
                candidates.add(foreignKeyEntry(fk));
            }
            Group group = match(relation.entry.id, CONSTRAINTS, candidates);
            // Emission waits until reconcileListed has resolved the foreign keys.
            relation.constraints = group.entries();
            for (Entry entry : group.entries()) {
                // Matched constraints register first, so a leftover with the same name cannot
                // shadow them.
                relation.constraintsByName.putIfAbsent(entry.name, entry.id);
                if (entry.kind == ObjectKind.PK || entry.kind == ObjectKind.UK) {
                    addKey(relation.keys, entry.id, entry.kind, entry.members);
                }
            }
            for (CatalogObject object : group.leftOver()) {
                Lifecycle target = target(object);
                leave(object, target);
                // Only constraints still live after their mark stay resolvable by name and as
                // referenced keys.
                if (!target.isLive()) {
                    continue;
                }
                relation.constraintsByName.putIfAbsent(object.name(), object.id());
                if (object.kind() == ObjectKind.PK || object.kind() == ObjectKind.UK) {
                    addKey(relation.keys, object.id(), object.kind(), object.members());
                }
            }
        }

        void addKey(List<ReferenceLookup.KeyRef> keys, UUID id, ObjectKind kind, Members members) {
            Set<UUID> columns = Reconciler.keyColumns(members);
            if (columns != null) {
                keys.add(new ReferenceLookup.KeyRef(id, kind, columns));
            }
        }

        Entry keyEntry(Key key, RelationState relation) {
            List<String> columnKeys = columnKeys(key.columns());
            List<Members.ConstraintMember> members = new ArrayList<>();
            for (int i = 0; i < columnKeys.size(); i++) {
                // A column that is not found gives a null columnId, which keeps this key out of
                // relation.keys through keyColumns.
                members.add(new Members.ConstraintMember(i + 1, relation.columns.get(columnKeys.get(i)), null, null));
            }
            ConstraintDefinition definition = new ConstraintDefinition(key.systemNamed(), key.enforced(),
                    key.validated(), key.deferrable(), null, null, null, null, null, null, null);
            // Built from the kind and the column keys, independent of the name: a unique key over
            // columns keyed a and b becomes UK(a,b), so renaming it is an update.
            String naturalKey = key.kind().name() + "(" + String.join(",", columnKeys) + ")";
            Entry entry = new Entry(key, key.kind(), naturalKey, key.name(), definition);
            entry.members = Members.constraint(members);
            return entry;
        }

        Entry checkEntry(Check check) {
            // Two complete checks with the same normalized expression share a key and are told
            // apart by disambiguate using their names.
            String hash = Hashes.shortHash(Hashes.normalizeExpression(check.expression()));
            // A check whose expression is incomplete is told apart by its name.
            String naturalKey = check.expressionComplete() ? "CK:" + hash : "CK~:" + hash + ":" + check.name();
            ConstraintDefinition definition = new ConstraintDefinition(check.systemNamed(), check.enforced(),
                    check.validated(), false, null, null, check.expression(), check.expressionComplete(), null, null, null);
            return new Entry(check, ObjectKind.CHECK, naturalKey, check.name(), definition);
        }

        Entry foreignKeyEntry(ForeignKey fk) {
            // Identity ignores actions: they are definition, so changing them is an update.
            String naturalKey = "FK(" + String.join(",", columnKeys(fk.columns())) + ")>"
                    + names.key(ObjectKind.SCHEMA, fk.referencedSchema()) + "."
                    + names.key(ObjectKind.TABLE, fk.referencedTable())
                    + "(" + String.join(",", columnKeys(fk.referencedColumns())) + ")";
            // The key reads like FK(a,b)>s.t(x,y), each part passed through the naming rules.
            // Definition and members wait for resolveForeignKey, since the target's keys are only
            // known once all constraints are matched.
            return new Entry(fk, ObjectKind.FK, naturalKey, fk.name(), null);
        }

        void resolveForeignKey(Entry entry, RelationState relation, Map<String, ReferenceLookup.RelationRef> local) {
            ForeignKey fk = (ForeignKey) entry.source;
            String referencedSchema = names.key(ObjectKind.SCHEMA, fk.referencedSchema());
            String referencedTable = names.key(ObjectKind.TABLE, fk.referencedTable());
            // A target in this schema comes from the local map, kept stored relations included;
            // another schema is asked of references. An unknown target leaves referenced ids and
            // key null, which link can resolve later.
            ReferenceLookup.RelationRef target = referencedSchema.equals(schemaKey)
                    ? local.get(referencedTable)
                    : references.relation(referencedSchema, referencedTable).orElse(null);
            Reference reference = Reconciler.resolve(target, fk.referencedColumns(), names);
            List<Members.ConstraintMember> members = new ArrayList<>();
            // Local column i is paired with referenced column i by position. The referenced name
            // is stored as given, so link can resolve it again.
            for (int i = 0; i < fk.columns().size(); i++) {
                members.add(new Members.ConstraintMember(i + 1, relation.columns.get(names.key(ObjectKind.COLUMN, fk.columns().get(i))),
                        fk.referencedColumns().get(i), reference.columnIds().get(i)));
            }
            entry.members = Members.constraint(members);
            entry.definition = new ConstraintDefinition(fk.systemNamed(), fk.enforced(), fk.validated(),
                    fk.deferrable(), fk.onDelete(), fk.onUpdate(), null, null,
                    fk.referencedSchema(), fk.referencedTable(), reference.keyId());
        }

        /** Live and reconciled relations, reachable by their schema-local key. */
        Map<String, ReferenceLookup.RelationRef> localRelations(List<RelationState> relations) {
            Map<String, ReferenceLookup.RelationRef> local = new HashMap<>();
            for (RelationState relation : relations) {
                // Observed relations are entered first, so a kept stored relation with the same
                // key never overrides them.
                local.putIfAbsent(relation.entry.baseKey,
                        new ReferenceLookup.RelationRef(relation.entry.id, relation.columns, relation.keys));
            }
            for (CatalogObject object : keptRelations) {
                local.putIfAbsent(object.naturalKey(), storedRelation(object));
            }
            return local;
        }

        ReferenceLookup.RelationRef storedRelation(CatalogObject relation) {
            Map<String, UUID> columns = new HashMap<>();
            List<ReferenceLookup.KeyRef> keys = new ArrayList<>();
            // Only children with a present lifecycle count, and inferred keys are left out, so a
            // foreign key never resolves to an inferred PK or UK.
            for (CatalogObject child : current.children(relation.id())) {
                if (!child.lifecycle().isPresent()) {
                    continue;
                }
                if (child.kind() == ObjectKind.COLUMN) {
                    columns.putIfAbsent(child.naturalKey(), child.id());
                } else if ((child.kind() == ObjectKind.PK || child.kind() == ObjectKind.UK)
                        && !Reconciler.inferred(child)) {
                    addKey(keys, child.id(), child.kind(), child.members());
                }
            }
            return new ReferenceLookup.RelationRef(relation.id(), columns, keys);
        }

        /**
         * Keeps stored inferred constraints whose columns, and whose referenced columns in
         * this schema, are still live; the others are removed.
         */
        void keepInferred(RelationState relation, Map<String, ReferenceLookup.RelationRef> local) {
            // Ids of the relation's live columns, observed or kept. Membership is checked by id,
            // not by name.
            Set<UUID> columns = new HashSet<>(relation.columns.values());
            // Children are read from the snapshot by the relation's id, so a relation that is new
            // in this pass has none.
            for (CatalogObject object : current.children(relation.entry.id)) {
                if (!inferred(object) || !object.lifecycle().isPresent()) {
                    continue;
                }
                boolean present = true;
                for (Members.ConstraintMember m : object.members().constraintColumns()) {
                    // Any null or missing member column invalidates the constraint.
                    if (m.columnId() == null || !columns.contains(m.columnId())) {
                        present = false;
                    }
                }
                // Referenced columns are checked only when the target is in this schema; a
                // constraint pointing elsewhere is judged by its own columns alone.
                if (present && object.definition() instanceof ConstraintDefinition d
                        && d.referencedSchema() != null
                        && names.key(ObjectKind.SCHEMA, d.referencedSchema()).equals(schemaKey)) {
                    // A referenced column of the parent that disappeared invalidates the candidate.
                    ReferenceLookup.RelationRef parent = local.get(names.key(ObjectKind.TABLE, d.referencedTable()));
                    // A parent missing from the local map leaves an empty set, so every referenced
                    // column then fails the check.
                    Set<UUID> parentColumns = parent == null ? Set.of() : new HashSet<>(parent.columns().values());
                    for (Members.ConstraintMember m : object.members().constraintColumns()) {
                        if (m.referencedColumnId() == null || !parentColumns.contains(m.referencedColumnId())) {
                            present = false;
                        }
                    }
                }
                // Invalid ones are removed without touching descendants. Valid ones in another
                // lifecycle are restored to ACTIVE, and ACTIVE ones are counted unchanged and
                // recorded as handled.
                if (!present) {
                    mark(object, Lifecycle.REMOVED);
                } else if (object.lifecycle() != Lifecycle.ACTIVE) {
                    restore(object);
                } else {
                    handled.add(object.id());
                    unchanged++;
                }
            }
        }

        void restore(CatalogObject object) {
            // Skips an object that already received a decision in this pass.
            if (!handled.add(object.id())) {
                return;
            }
            modified++;
            writes.add(new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.UPDATE, object.id(), object.parentId(),
                    object.kind(), object.naturalKey(), object.name(), object.comment(), object.extras(),
                    Lifecycle.ACTIVE, object.definition(), object.members()));
        }

        void reconcileIndexes(RelationState relation) {
            List<Entry> candidates = new ArrayList<>();
            for (Index index : observed.indexes(relation.name())) {
                candidates.add(indexEntry(index, relation));
            }
            Group group = match(relation.entry.id, INDEXES, candidates);
            for (Entry entry : group.entries()) {
                emit(entry);
            }
            for (CatalogObject object : group.leftOver()) {
                leave(object, target(object));
            }
        }

        void reconcileTriggers(RelationState relation) {
            List<Entry> candidates = new ArrayList<>();
            for (Trigger trigger : observed.triggers(relation.name())) {
                String owner = trigger.extras().get("owner");
                // Triggers are identified by owner and name: TRG:app.audit with an owner extra of
                // app, TRG:audit without one. The definition is not part of the key, so changing
                // it is an update.
                String naturalKey = "TRG:" + (owner == null ? "" : owner + ".") + trigger.name();
                candidates.add(new Entry(trigger, ObjectKind.TRIGGER, naturalKey, trigger.name(),
                        TriggerDefinition.of(trigger)));
            }
            Group group = match(relation.entry.id, TRIGGERS, candidates);
            for (Entry entry : group.entries()) {
                emit(entry);
            }
            for (CatalogObject object : group.leftOver()) {
                leave(object, target(object));
            }
        }

        Entry indexEntry(Index index, RelationState relation) {
            List<String> refs = new ArrayList<>();
            List<Members.IndexMember> parts = new ArrayList<>();
            int position = 0;
            for (IndexPart part : index.parts()) {
                position++;
                UUID columnId = null;
                String ref;
                if (part.column() != null) {
                    // Column parts use the column key. Expression parts use a hash of the
                    // normalized expression, so two expressions match when their normalized text
                    // matches.
                    ref = names.key(ObjectKind.COLUMN, part.column());
                    columnId = relation.columns.get(ref);
                } else {
                    ref = "expr:" + Hashes.shortHash(Hashes.normalizeExpression(part.expression()));
                }
                // Sort order and prefix length join the reference: a descending column b with
                // prefix 10 reads b DESC/10.
                if (part.order() == SortOrder.DESC) {
                    ref += " DESC";
                }
                if (part.prefixLength() != null) {
                    ref += "/" + part.prefixLength();
                }
                refs.add(ref);
                parts.add(new Members.IndexMember(position, columnId,
                        part.expression(), part.order().name(), part.prefixLength(), false));
            }
            List<String> includes = columnKeys(index.includeColumns());
            for (String include : includes) {
                // Included columns continue the position count after the key parts and are flagged
                // true; their column id is null when the column is unknown.
                position++;
                parts.add(new Members.IndexMember(position, relation.columns.get(include), null, null, null, true));
            }
            // Uniqueness, method, parts, included columns and predicate make up the identity.
            StringBuilder naturalKey = new StringBuilder("IX:").append(index.unique() ? "U" : "N")
                    .append(':').append(index.method().toLowerCase(java.util.Locale.ROOT)).append(':')
                    .append(String.join(",", refs));
            // For example a unique btree index on a and b DESC including c reads IX:U:btree:a,b
            // DESC:INC(c), and a predicate appends :WHERE: and its hash. The index name is not in
            // the key, so a rename is an update.
            if (!includes.isEmpty()) {
                naturalKey.append(":INC(").append(String.join(",", includes)).append(')');
            }
            if (index.predicate() != null) {
                naturalKey.append(":WHERE:").append(Hashes.shortHash(Hashes.normalizeExpression(index.predicate())));
            }
            // The backing constraint is found by name among this relation's constraints; an
            // unknown name leaves it null.
            UUID backing = index.backingConstraint() == null ? null
                    : relation.constraintsByName.get(index.backingConstraint());
            IndexDefinition definition = new IndexDefinition(index.unique(), index.valid(), index.method(),
                    index.predicate(), backing, index.systemNamed());
            Entry entry = new Entry(index, ObjectKind.INDEX, naturalKey.toString(), index.name(), definition);
            entry.members = Members.index(parts);
            return entry;
        }

        List<String> columnKeys(List<String> columns) {
            return columns.stream().map(c -> names.key(ObjectKind.COLUMN, c)).toList();
        }

        Group match(UUID parentId, Set<ObjectKind> kinds, List<Entry> candidates) {
            List<Entry> entries = disambiguate(candidates);
            Map<String, CatalogObject> storedByKey = new HashMap<>();
            // Inferred constraints are reconciled separately and never matched here.
            List<CatalogObject> children = current.children(parentId).stream()
                    .filter(o -> kinds.contains(o.kind()) && !inferred(o))
                    .toList();
            // When two stored children share a key, the first one is kept if its lifecycle is
            // present; otherwise the later one replaces it.
            for (CatalogObject object : children) {
                storedByKey.merge(object.naturalKey(), object, (a, b) -> a.lifecycle().isPresent() ? a : b);
            }
            Set<UUID> taken = new HashSet<>();
            // Each entry gets this parent, and a stored object serves at most one entry, so an
            // entry whose counterpart is already taken gets a fresh id.
            for (Entry entry : entries) {
                entry.parentId = parentId;
                // A match may also be an absent stored row, such as a REMOVED one, which emit then
                // brings back.
                CatalogObject object = storedByKey.get(entry.key);
                if (object == null || !taken.add(object.id())) {
                    entry.id = ids.next();
                } else {
                    entry.id = object.id();
                    entry.stored = object;
                }
            }
            // Leftovers are the unmatched stored children with a present lifecycle; absent ones
            // need no change and are ignored.
            List<CatalogObject> leftOver = children.stream()
                    .filter(o -> o.lifecycle().isPresent() && !taken.contains(o.id()))
                    .toList();
            return new Group(entries, leftOver);
        }

        /** Repeated identical keys within one parent: distinguish by name, then drop. */
        List<Entry> disambiguate(List<Entry> candidates) {
            Map<String, Integer> counts = new HashMap<>();
            for (Entry entry : candidates) {
                counts.merge(entry.baseKey, 1, Integer::sum);
            }
            Set<String> seen = new HashSet<>();
            List<Entry> result = new ArrayList<>();
            for (Entry entry : candidates) {
                // For example two checks keyed CK:h and named c1 and c2 become CK:h#c1 and
                // CK:h#c2. A third also named c1 collides again, is dropped and is counted as
                // ignored.
                if (counts.get(entry.baseKey) > 1) {
                    entry.key = entry.baseKey + "#" + entry.name;
                }
                if (seen.add(entry.key)) {
                    result.add(entry);
                } else {
                    ignored++;
                }
            }
            return result;
        }

        Lifecycle target(CatalogObject object) {
            // Depends only on the enumeration status reported for the object's kind: COMPLETE
            // removes, any other status marks not observed.
            return observed.status(object.kind()) == EnumerationStatus.COMPLETE
                    ? Lifecycle.REMOVED
                    : Lifecycle.NOT_OBSERVED;
        }

        void emit(Entry entry) {
            // Recorded before any decision, so later mark or restore calls skip this id.
            handled.add(entry.id);
            CatalogObject previous = entry.stored;
            if (previous == null) {
                writes.add(write(ReconcilePlan.Write.INSERT, entry));
                added++;
                return;
            }
            // Comment and extras are compared with the observed source, everything else with the
            // entry.
            boolean changed = previous.kind() != entry.kind
                    || !previous.name().equals(entry.name)
                    || !java.util.Objects.equals(previous.comment(), entry.source.comment())
                    || !previous.extras().equals(entry.source.extras())
                    || !previous.definition().equals(entry.definition)
                    || !previous.members().equals(entry.members);
            // Order matters. A REMOVED row is readded even when unchanged; a changed row counts as
            // modified; an unchanged ACTIVE row gets no write; an unchanged row in another
            // lifecycle still gets an UPDATE to ACTIVE but no counter.
            if (previous.lifecycle() == Lifecycle.REMOVED) {
                readded++;
            } else if (changed) {
                modified++;
            } else if (previous.lifecycle() == Lifecycle.ACTIVE) {
                unchanged++;
                return;
            }
            writes.add(write(ReconcilePlan.Write.UPDATE, entry));
        }

        ReconcilePlan.ObjectWrite write(ReconcilePlan.Write write, Entry entry) {
            // Every written entry becomes ACTIVE, under its possibly suffixed key.
            return new ReconcilePlan.ObjectWrite(write, entry.id, entry.parentId, entry.kind, entry.key,
                    entry.name, entry.source.comment(), entry.source.extras(), Lifecycle.ACTIVE,
                    entry.definition, entry.members);
        }

        void leave(CatalogObject object, Lifecycle target) {
            mark(object, target);
            // Descendants get the same target as the object, so leaving a relation also leaves
            // everything stored beneath it.
            for (CatalogObject descendant : current.descendants(object.id())) {
                mark(descendant, target);
            }
        }

        void mark(CatalogObject object, Lifecycle target) {
            // Absent rows and rows already at the target get no write and are not recorded as
            // handled.
            if (!object.lifecycle().isPresent() || object.lifecycle() == target) {
                return;
            }
            // An id already decided in this pass, such as a matched or restored object, is never
            // overridden.
            if (!handled.add(object.id())) {
                return;
            }
            writes.add(new ReconcilePlan.ObjectWrite(ReconcilePlan.Write.UPDATE, object.id(), object.parentId(),
                    object.kind(), object.naturalKey(), object.name(), object.comment(), object.extras(),
                    target, object.definition(), object.members()));
            // Only REMOVED and OUT_OF_SCOPE have their own counters; every other target counts as
            // not observed.
            switch (target) {
                case REMOVED -> removed++;
                case OUT_OF_SCOPE -> outOfScope++;
                default -> notObserved++;
            }
        }

        ReconcilePlan plan(int liveBefore) {
            // List.sort is stable, so writes of the same level keep their planning order while
            // parents still precede children.
            writes.sort(Comparator.comparingInt(w -> Reconciler.level(w.kind())));
            // Only REMOVED marks count toward the ratio; not-observed and out-of-scope marks do
            // not.
            double ratio = liveBefore == 0 ? 0.0 : (double) removed / liveBefore;
            // For example 30 removals out of 200 live objects give 0.15. With holdRatio 0.1 and no
            // force, the plan is held with the reason 30 of 200 objects would be removed (limit
            // 10%). The writes stay in the plan either way.
            boolean held = !options.force() && liveBefore > 0 && removed > 0 && ratio > options.holdRatio();
            String reason = held
                    ? String.format(java.util.Locale.ROOT, "%d of %d objects would be removed (limit %s%%)",
                    removed, liveBefore, percent(options.holdRatio()))
                    : null;
            return new ReconcilePlan(writes, new ReconcilePlan.Summary(added, modified, removed, notObserved,
                    outOfScope, readded, unchanged, liveBefore, ratio, held, reason, ignored));
        }
    }
}
