/*
 * Converts loosely typed structured data (nested maps, lists and scalars) into trees of read-only
 * JPA entities, and converts them back. Each nested entity's static of(Object) first rejects map
 * keys outside a fixed set. It then records, in two bit masks inherited from Value, which keys
 * were given and which were given as null, converts each value to its column type, and builds
 * child entities for nested objects, lists and free-keyed maps. List and map children get an owner
 * reference and an itemOrder index, so they reload in input order. value() walks a loaded tree and
 * rebuilds the structure, emitting only the keys that were given and null only where it was
 * explicit.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/**
 * Serves only as a namespace for the nested entity classes; the private constructor below keeps it
 * from being instantiated.
 */
public final class StoredValues {

    private StoredValues() {
    }

    /**
     * Base of every entity here. Besides the key it carries two long masks, presentFields and
     * nullFields, one bit per mapped key, so a subclass can map at most 64 keys. Every of() sets a
     * null bit only after the same containsKey test that sets the present bit, so the masks it
     * produces never have a null bit without its present bit. Each subclass pairs of(Object) with
     * value(), and both must use the same bit for the same key, or a value written under one key
     * is read back under another.
     */
    @jakarta.persistence.MappedSuperclass
    public static abstract class Value {
        /**
         * The key is generated in Java when the object is constructed, not by the database. A
         * parent can therefore reference a child, and a child its owner, before anything is
         * flushed, and two objects built from equal input still get different keys.
         */
        @jakarta.persistence.Id
        java.util.UUID id = java.util.UUID.randomUUID();
        // One bit per mapped field: set when the field was given in the input map.
        @jakarta.persistence.Column(
                name = "present_fields",
                nullable = false
        )
        long presentFields;
        // One bit per mapped field: set when the field was given explicitly as null.
        @jakarta.persistence.Column(
                name = "null_fields",
                nullable = false
        )
        long nullFields;

        public java.util.UUID id() {
            return id;
        }

        /**
         * Rebuilds the plain structure from the persisted columns. Object-shaped classes return a
         * LinkedHashMap, list-element classes that wrap one scalar return that bare value, and
         * free-keyed map classes return a map folded from their entry rows. Callers get ordinary
         * Java collections and values, never entities.
         */
        public abstract Object value();
    }

    /**
     * Root holding two ordered lists of pattern rules, one for inclusions and one for exclusions,
     * each rule with optional schema, table and column matchers. Hibernate treats rows of this
     * entity as read-only, so changes to a loaded instance are not written back; a different scope
     * means storing a new tree.
     */
    @jakarta.persistence.Entity(
            name = "ind_Scope"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope"
    )
    public static class Scope extends StoredValues.Value {
        /**
         * The ScopeInclusions row holds the owner_id foreign key, so this side only mirrors it.
         * The list for every Scope in a query is loaded eagerly through one subselect and sorted
         * by itemOrder. CascadeType.ALL makes persisting or removing a Scope do the same to its
         * items.
         */
        @jakarta.persistence.OneToMany(
                mappedBy = "owner",
                cascade = {jakarta.persistence.CascadeType.ALL},
                fetch = jakarta.persistence.FetchType.EAGER
        )
        @org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SUBSELECT)
        @jakarta.persistence.OrderBy("itemOrder ASC")
        java.util.List<com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions> inclusions =
                new java.util.ArrayList<>();
        /**
         * Mirrors inclusions, but with ScopeExclusions rows in their own table that point back
         * through their own owner_id column. An exclusion item is a different entity type, so it
         * can never appear in the inclusions list.
         */
        @jakarta.persistence.OneToMany(
                mappedBy = "owner",
                cascade = {jakarta.persistence.CascadeType.ALL},
                fetch = jakarta.persistence.FetchType.EAGER
        )
        @org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SUBSELECT)
        @jakarta.persistence.OrderBy("itemOrder ASC")
        java.util.List<com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions> exclusions =
                new java.util.ArrayList<>();

        /**
         * Accepts a map whose only allowed keys are inclusions and exclusions, each a list of maps
         * or null. Null input returns null rather than an empty Scope. An empty map returns a
         * Scope with both masks at 0, and its value() is then an empty map.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.Scope of(Object input) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.Scope v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues.Scope();
            // Unchecked cast: a non-map input fails here with ClassCastException before any field
            // is read.
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            // Copying the keys into a TreeSet and removing the allowed ones leaves exactly the
            // unknown keys, sorted. For keys {zeta, inclusions, alpha} the exception text is
            // "Unmapped structured fields: [alpha, zeta]". The TreeSet's natural ordering needs
            // non-null, mutually comparable keys.
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "inclusions", "exclusions"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            // Each key gets three checks. containsKey sets the present bit; containsKey with a
            // null value also sets the null bit; only a non-null value is converted.
            // {"inclusions": null} gives presentFields 1, nullFields 1 and an empty list. {}
            // leaves both masks at 0, and value() then omits the key altogether.
            if (m.containsKey("inclusions")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("inclusions") && m.get("inclusions") == null) {
                v.nullFields |= 1 << 0;
            }
            // The converted list is filled only for a non-null value, so an explicit null and an
            // empty list both leave inclusions empty; only the null bit tells them apart on read.
            if (m.get("inclusions") != null) {
                // The value must be a Collection whose elements are maps. Each element goes
                // through ScopeInclusions.of, which checks its own keys, so one bad element fails
                // the whole Scope with the element's exception.
                for (Object x : (java.util.Collection<?>) m.get("inclusions")) {
                    com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions item =
                            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions.of(
                                    x
                            );
                    // The item side owns the owner_id column. Without this back reference the row
                    // would be inserted with no owner and would not come back in this list when
                    // the Scope is reloaded.
                    item.owner = v;
                    // Reading the size before add numbers items 0, 1, 2 and so on in input order.
                    // The OrderBy on itemOrder relies on these numbers to restore that order when
                    // the list is loaded.
                    item.itemOrder = v.inclusions.size();
                    v.inclusions.add(
                            item
                    );
                }
            }
            // Bit 1 (mask 2) belongs to exclusions; value() tests the same mask.
            if (m.containsKey("exclusions")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("exclusions") && m.get("exclusions") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("exclusions") != null) {
                // Same rules as inclusions: elements become ScopeExclusions rows numbered from 0
                // within their own list, independent of how many inclusions came before.
                for (Object x : (java.util.Collection<?>) m.get("exclusions")) {
                    com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions item =
                            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions.of(
                                    x
                            );
                    item.owner = v;
                    item.itemOrder = v.exclusions.size();
                    v.exclusions.add(
                            item
                    );
                }
            }
            return v;
        }

        /**
         * Emits keys in the order inclusions, exclusions, because the LinkedHashMap keeps
         * insertion order. A key appears only when its present bit is set. With the null bit also
         * set its value is null; otherwise it is the list of item maps, produced as an
         * unmodifiable list by toList().
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            // Example: presentFields 2 with nullFields 0 gives {exclusions=[...]} and no
            // inclusions key. Both masks at 1 gives {inclusions=null}. Both at 0 gives an empty
            // map.
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "inclusions",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : inclusions.stream()
                                .map(StoredValues.Value::value).toList()
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "exclusions",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : exclusions.stream()
                                        .map(StoredValues.Value::value).toList()
                );
            }
            return m;
        }
    }

    /**
     * One entry of the inclusion list, with optional nested matchers for schema, table and column,
     * each stored as its own one-to-one row.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusions"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions"
    )
    public static class ScopeInclusions extends StoredValues.Value {
        /**
         * Back reference to the Scope whose inclusions list holds this row. LAZY means loading an
         * item does not load its Scope until owner is accessed.
         */
        @jakarta.persistence.ManyToOne(
                fetch = jakarta.persistence.FetchType.LAZY
        )
        @jakarta.persistence.JoinColumn(
                name = "owner_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.Scope owner;
        /**
         * Zero-based position in the parent list, set by Scope.of. It only drives the sort on load
         * and never appears in value().
         */
        @jakarta.persistence.Column(name = "item_order")
        int itemOrder;
        /**
         * The schema_id foreign key sits in this item's row, and cascade ALL stores and removes
         * the matcher together with the item. table_id and column_id below follow the same
         * pattern.
         */
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "schema_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsSchema schema;
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "table_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsTable table;
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "column_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsColumn column;

        /**
         * Accepts keys schema, table and column, each a map or null. Any other key throws before a
         * single field is set, so no half-built object escapes.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "schema", "table", "column"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("schema")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("schema") && m.get("schema") == null) {
                v.nullFields |= 1 << 0;
            }
            // A non-null schema value must itself be a map holding only matchType and pattern;
            // that check runs inside ScopeInclusionsSchema.of.
            if (m.get("schema") != null) {
                v.schema =
                        com.torneren.tdp.indexer.store.jpa.StoredValues
                                .ScopeInclusionsSchema
                                .of(m.get("schema"));
            }
            if (m.containsKey("table")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("table") && m.get("table") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("table") != null) {
                v.table =
                        com.torneren.tdp.indexer.store.jpa.StoredValues
                                .ScopeInclusionsTable
                                .of(m.get("table"));
            }
            // 2 << 1 equals 4, which is bit 2. The three keys therefore use masks 1, 2 and 4
            // without overlap, and a full inclusion has presentFields 7. value() tests the same 4.
            if (m.containsKey("column")) {
                v.presentFields |= 2 << 1;
            }
            if (m.containsKey("column") && m.get("column") == null) {
                v.nullFields |= 2 << 1;
            }
            if (m.get("column") != null) {
                v.column =
                        com.torneren.tdp.indexer.store.jpa.StoredValues
                                .ScopeInclusionsColumn
                                .of(m.get("column"));
            }
            return v;
        }

        /**
         * Nested matchers are turned back into maps by their own value(). A key that was given
         * non-null but whose matcher reads back as null yields null here rather than a map.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "schema",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (schema == null ? null : schema.value())
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "table",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (table == null ? null : table.value())
                );
            }
            // Mask 4 must match the 2 << 1 used when building, or a stored column matcher would be
            // skipped on read.
            if ((presentFields & 2 << 1) != 0) {
                m.put(
                        "column",
                        (nullFields & 2 << 1) != 0
                                ? null
                                : (column == null ? null : column.value())
                );
            }
            return m;
        }
    }

    /**
     * Leaf matcher for an inclusion's schema key: two free-text columns, each declared with length
     * 1000.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusionsSchema"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions_schema"
    )
    public static class ScopeInclusionsSchema extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Only matchType and pattern are allowed. Both values go through toString, so the inputs
         * "LIKE" and the number 5 are stored as "LIKE" and "5".
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsSchema of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsSchema v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeInclusionsSchema();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("matchType") != null) {
                // toString accepts any object, so non-string input is kept in its text form and
                // always reads back as a String, never as the original type.
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * For a key given with a non-null value, a column that reads back as null is returned as
         * "". A present key therefore comes out as null only when its null bit is set.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

    /**
     * Same two-column matcher as the schema one, stored in its own table and used for an
     * inclusion's table key.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusionsTable"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions_table"
    )
    public static class ScopeInclusionsTable extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Builds the table matcher from a map with at most matchType and pattern. An extra key
         * such as "flags" fails with "Unmapped structured fields: [flags]".
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsTable of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsTable v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeInclusionsTable();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            // Bit 0 for matchType and bit 1 for pattern. This is the same layout the schema
            // matcher uses, but each object's masks are its own, so nothing is shared between
            // matchers.
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("matchType") != null) {
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * Emits matchType before pattern whenever both were given, whatever their order in the
         * input map.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

    /**
     * Column matcher of an inclusion; its shape and rules match the other two inclusion matchers.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusionsColumn"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions_column"
    )
    public static class ScopeInclusionsColumn extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Null input returns null. ScopeInclusions.of calls this only for a non-null column value,
         * and records an explicit null through its own null bit instead.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsColumn of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusionsColumn v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeInclusionsColumn();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            // The matchType text is copied as given, with no trimming or case change, so " exact "
            // keeps its spaces.
            if (m.get("matchType") != null) {
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * Rebuilds {matchType, pattern} from the columns and leaves out keys never given, so an
         * empty input map round-trips to an empty map.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

    /**
     * One entry of the exclusion list. It mirrors ScopeInclusions but uses the exclusion matcher
     * classes and its own table.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeExclusions"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_exclusions"
    )
    public static class ScopeExclusions extends StoredValues.Value {
        /**
         * Points back at the Scope whose exclusions list holds this row; Scope.of sets it before
         * the item is added.
         */
        @jakarta.persistence.ManyToOne(
                fetch = jakarta.persistence.FetchType.LAZY
        )
        @jakarta.persistence.JoinColumn(
                name = "owner_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.Scope owner;
        /**
         * Zero-based position in the exclusions list, numbered independently of the inclusions.
         */
        @jakarta.persistence.Column(name = "item_order")
        int itemOrder;
        /**
         * schema_id, table_id and column_id in this row each reference one exclusion matcher,
         * which cascade ALL persists together with the item.
         */
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "schema_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsSchema schema;
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "table_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsTable table;
        @jakarta.persistence.OneToOne(
                cascade = {jakarta.persistence.CascadeType.ALL}
        )
        @jakarta.persistence.JoinColumn(
                name = "column_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsColumn column;

        /**
         * Allowed keys are schema, table and column. For {"table": {"pattern": "tmp_%"}} only bit
         * 1 is set and only the table matcher is created; schema and column stay absent.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "schema", "table", "column"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("schema")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("schema") && m.get("schema") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("schema") != null) {
                v.schema =
                        com.torneren.tdp.indexer.store.jpa.StoredValues
                                .ScopeExclusionsSchema
                                .of(m.get("schema"));
            }
            if (m.containsKey("table")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("table") && m.get("table") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("table") != null) {
                v.table =
                        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsTable
                                .of(m.get("table"));
            }
            // 2 << 1 gives mask 4 for column, so an exclusion with all three keys has
            // presentFields 1 | 2 | 4 = 7.
            if (m.containsKey("column")) {
                v.presentFields |= 2 << 1;
            }
            if (m.containsKey("column") && m.get("column") == null) {
                v.nullFields |= 2 << 1;
            }
            if (m.get("column") != null) {
                v.column =
                        com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsColumn
                                .of(m.get("column"));
            }
            return v;
        }

        /**
         * Projects an exclusion the same way as an inclusion: nested maps from each matcher's
         * value(), null where explicitly null, and absent keys left out.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "schema",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (schema == null ? null : schema.value())
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "table",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (table == null ? null : table.value())
                );
            }
            if ((presentFields & 2 << 1) != 0) {
                m.put(
                        "column",
                        (nullFields & 2 << 1) != 0
                                ? null
                                : (column == null ? null : column.value())
                );
            }
            return m;
        }
    }

    /**
     * Schema matcher of an exclusion. It has the same columns as the inclusion matchers but a
     * separate table.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeExclusionsSchema"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_exclusions_schema"
    )
    public static class ScopeExclusionsSchema extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Parses matchType and pattern exactly as the inclusion matchers do. Keys are compared
         * case-sensitively, so "Pattern" is rejected as unmapped.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsSchema of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsSchema v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeExclusionsSchema();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("matchType") != null) {
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * presentFields 1 with nullFields 1 gives {matchType=null}. presentFields 1 with
         * nullFields 0 gives the stored text, or "" if the column is empty.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

    /**
     * Table matcher of an exclusion.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeExclusionsTable"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_exclusions_table"
    )
    public static class ScopeExclusionsTable extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Validation runs before any field is filled, so a map with one unknown key yields only
         * the exception and no partial object.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsTable of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsTable v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeExclusionsTable();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("matchType") != null) {
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * Output keys follow the fixed order matchType, pattern, regardless of the order of keys
         * in the input map.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

    /**
     * Column matcher of an exclusion, the last of the six matcher classes under Scope.
     */
    @jakarta.persistence.Entity(
            name = "ind_ScopeExclusionsColumn"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_exclusions_column"
    )
    public static class ScopeExclusionsColumn extends StoredValues.Value {
        @jakarta.persistence.Column(
                name = "v_match_type",
                length = 1000
        )
        String matchType;
        @jakarta.persistence.Column(
                name = "v_pattern",
                length = 1000
        )
        String pattern;

        /**
         * Returns a new entity on each call, with its own random id; nothing is cached or shared
         * between calls.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsColumn of(
                Object input
        ) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusionsColumn v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues
                            .ScopeExclusionsColumn();
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "matchType", "pattern"
                    )
            );
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("matchType")) {
                v.presentFields |= 1 << 0;
            }
            if (m.containsKey("matchType") && m.get("matchType") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("matchType") != null) {
                v.matchType = m.get("matchType").toString();
            }
            if (m.containsKey("pattern")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("pattern") && m.get("pattern") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("pattern") != null) {
                v.pattern = m.get("pattern").toString();
            }
            return v;
        }

        /**
         * Builds a fresh LinkedHashMap of Strings on each call, so callers may change the result
         * without touching the entity.
         */
        @Override
        public Object value() {
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                m.put(
                        "matchType",
                        (nullFields & 1 << 0) != 0
                                ? null
                                : (matchType == null ? "" : matchType)
                );
            }
            if ((presentFields & 1 << 1) != 0) {
                m.put(
                        "pattern",
                        (nullFields & 1 << 1) != 0
                                ? null
                                : (pattern == null ? "" : pattern)
                );
            }
            return m;
        }
    }

	/**
	 * Description of a database server and its driver: text and number columns, plus name rules,
	 * an ordered warnings list, a free-keyed extras map and a database identity, all owned through
	 * cascading references.
	 */
	@Entity(name="ind_ServerInfo")
	@Immutable
	@Table(name = "ind_v_server_info")
	public static class ServerInfo extends Value {
		/**
		 * Text column declared with length 1000.
		 */
		@Column(name="v_engine", length = 1000)
		String engine;
		/**
		 * Declared with length 2147483647, the value of Integer.MAX_VALUE and the largest length
		 * the attribute can express.
		 */
		@Column(name="v_product_name", length = 2147483647)
		String productName;
		@Column(name="v_product_version", length = 2147483647)
		String productVersion;
		/**
		 * Version numbers are kept as Long; input of any Number type is narrowed with longValue.
		 */
		@Column(name="v_major_version")
		Long majorVersion;
		@Column(name="v_minor_version")
		Long minorVersion;
		@Column(name="v_driver_name", length = 2147483647)
		String driverName;
		@Column(name="v_driver_version", length = 1000)
		String driverVersion;
		@Column(name="v_connected_user", length = 1000)
		String connectedUser;
		@Column(name="v_database_name", length = 2147483647)
		String databaseName;
		@Column(name="v_character_set", length = 2147483647)
		String characterSet;
		/**
		 * Single nested rules object, referenced through the name_rules_id column in this row.
		 */
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="name_rules_id")
		ServerInfoNameRules nameRules;
		/**
		 * Ordered list of warning texts, one row per element, each row pointing back through
		 * owner_id.
		 */
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<ServerInfoWarnings> warnings = new ArrayList<>();
		/**
		 * Free-keyed map stored as a ServerInfoExtras with one entry row per key.
		 */
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="extras_id")
		ServerInfoExtras extras;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="database_identity_id")
		ServerInfoDatabaseIdentity databaseIdentity;

		/**
		 * Accepts exactly the fourteen keys listed below. Each is optional, may be null, and takes
		 * one bit, from 0x1 for engine to 0x2000 for databaseIdentity.
		 */
		public static ServerInfo of(Object input) {
			if (input == null) return null;
			ServerInfo v = new ServerInfo();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			// Set.of with an array argument builds the allowed set; removing it from the key copy
			// leaves only the keys this class cannot store.
			unknown.removeAll(Set.of(new String[] { "engine", "productName", "productVersion", "majorVersion", "minorVersion", "driverName", "driverVersion", "connectedUser", "databaseName", "characterSet", "nameRules", "warnings", "extras", "databaseIdentity" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			// The hex masks equal 1L << n: 0x1 is bit 0, 0x400 is bit 10 for nameRules, and 0x2000
			// is bit 13 for databaseIdentity.
			if (m.containsKey("engine")) v.presentFields |= 0x1L;
			if (m.containsKey("engine") && m.get("engine") == null) v.nullFields |= 0x1L;
			// Any object is accepted here and stored as its toString text.
			if (m.get("engine") != null) v.engine = (java.lang.String) m.get("engine").toString();
			if (m.containsKey("productName")) v.presentFields |= 0x2L;
			if (m.containsKey("productName") && m.get("productName") == null) v.nullFields |= 0x2L;
			if (m.get("productName") != null) v.productName = (java.lang.String) m.get("productName").toString();
			if (m.containsKey("productVersion")) v.presentFields |= 0x4L;
			if (m.containsKey("productVersion") && m.get("productVersion") == null) v.nullFields |= 0x4L;
			if (m.get("productVersion") != null) v.productVersion = (java.lang.String) m.get("productVersion").toString();
			if (m.containsKey("majorVersion")) v.presentFields |= 0x8L;
			if (m.containsKey("majorVersion") && m.get("majorVersion") == null) v.nullFields |= 0x8L;
			// longValue truncates a fractional number, so 3.7 is stored as 3. A non-number such as
			// the String "3" fails with ClassCastException.
			if (m.get("majorVersion") != null) v.majorVersion = ((Number) m.get("majorVersion")).longValue();
			if (m.containsKey("minorVersion")) v.presentFields |= 0x10L;
			if (m.containsKey("minorVersion") && m.get("minorVersion") == null) v.nullFields |= 0x10L;
			if (m.get("minorVersion") != null) v.minorVersion = ((Number) m.get("minorVersion")).longValue();
			if (m.containsKey("driverName")) v.presentFields |= 0x20L;
			if (m.containsKey("driverName") && m.get("driverName") == null) v.nullFields |= 0x20L;
			if (m.get("driverName") != null) v.driverName = (java.lang.String) m.get("driverName").toString();
			if (m.containsKey("driverVersion")) v.presentFields |= 0x40L;
			if (m.containsKey("driverVersion") && m.get("driverVersion") == null) v.nullFields |= 0x40L;
			if (m.get("driverVersion") != null) v.driverVersion = (java.lang.String) m.get("driverVersion").toString();
			if (m.containsKey("connectedUser")) v.presentFields |= 0x80L;
			if (m.containsKey("connectedUser") && m.get("connectedUser") == null) v.nullFields |= 0x80L;
			if (m.get("connectedUser") != null) v.connectedUser = (java.lang.String) m.get("connectedUser").toString();
			if (m.containsKey("databaseName")) v.presentFields |= 0x100L;
			if (m.containsKey("databaseName") && m.get("databaseName") == null) v.nullFields |= 0x100L;
			if (m.get("databaseName") != null) v.databaseName = (java.lang.String) m.get("databaseName").toString();
			if (m.containsKey("characterSet")) v.presentFields |= 0x200L;
			if (m.containsKey("characterSet") && m.get("characterSet") == null) v.nullFields |= 0x200L;
			if (m.get("characterSet") != null) v.characterSet = (java.lang.String) m.get("characterSet").toString();
			if (m.containsKey("nameRules")) v.presentFields |= 0x400L;
			if (m.containsKey("nameRules") && m.get("nameRules") == null) v.nullFields |= 0x400L;
			// nameRules must be a map holding only the three ignore-case keys; any error in it
			// surfaces from this call and aborts the whole ServerInfo.
			if (m.get("nameRules") != null) v.nameRules = ServerInfoNameRules.of(m.get("nameRules"));
			if (m.containsKey("warnings")) v.presentFields |= 0x800L;
			if (m.containsKey("warnings") && m.get("warnings") == null) v.nullFields |= 0x800L;
			// Each warning element is stored as text, including elements that are not strings. The
			// input collection's iteration order becomes itemOrder.
			if (m.get("warnings") != null) {
				for (var element : (Collection<Object>) m.get("warnings")) {
					var item = ServerInfoWarnings.of(element);
					// The warning rows own owner_id, so this link is what attaches them to this
					// ServerInfo on insert and when reloading.
					item.owner = v;
					item.itemOrder = v.warnings.size();
					v.warnings.add(item);
				}
			}
			if (m.containsKey("extras")) v.presentFields |= 0x1000L;
			if (m.containsKey("extras") && m.get("extras") == null) v.nullFields |= 0x1000L;
			// extras may be any map. Its keys become text, and the entry rows also store the
			// values as text.
			if (m.get("extras") != null) v.extras = ServerInfoExtras.of(m.get("extras"));
			if (m.containsKey("databaseIdentity")) v.presentFields |= 0x2000L;
			if (m.containsKey("databaseIdentity") && m.get("databaseIdentity") == null) v.nullFields |= 0x2000L;
			if (m.get("databaseIdentity") != null) v.databaseIdentity = ServerInfoDatabaseIdentity.of(m.get("databaseIdentity"));

			return v;
		}
		/**
		 * Rebuilds keys in the fixed order engine through databaseIdentity, skipping those never
		 * given.
		 */
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			// A present, non-null text field whose column reads back as null is returned as ""
			// rather than null.
			if ((presentFields & 0x1L) != 0) m.put("engine", (nullFields & 0x1L) != 0 ? null : engine == null ? "" : engine);
			if ((presentFields & 0x2L) != 0) m.put("productName", (nullFields & 0x2L) != 0 ? null : productName == null ? "" : productName);
			if ((presentFields & 0x4L) != 0) m.put("productVersion", (nullFields & 0x4L) != 0 ? null : productVersion == null ? "" : productVersion);
			// Number fields have no fallback: a present key with no stored number comes back as
			// null.
			if ((presentFields & 0x8L) != 0) m.put("majorVersion", (nullFields & 0x8L) != 0 ? null : majorVersion);
			if ((presentFields & 0x10L) != 0) m.put("minorVersion", (nullFields & 0x10L) != 0 ? null : minorVersion);
			if ((presentFields & 0x20L) != 0) m.put("driverName", (nullFields & 0x20L) != 0 ? null : driverName == null ? "" : driverName);
			if ((presentFields & 0x40L) != 0) m.put("driverVersion", (nullFields & 0x40L) != 0 ? null : driverVersion == null ? "" : driverVersion);
			if ((presentFields & 0x80L) != 0) m.put("connectedUser", (nullFields & 0x80L) != 0 ? null : connectedUser == null ? "" : connectedUser);
			if ((presentFields & 0x100L) != 0) m.put("databaseName", (nullFields & 0x100L) != 0 ? null : databaseName == null ? "" : databaseName);
			if ((presentFields & 0x200L) != 0) m.put("characterSet", (nullFields & 0x200L) != 0 ? null : characterSet == null ? "" : characterSet);
			if ((presentFields & 0x400L) != 0) m.put("nameRules", (nullFields & 0x400L) != 0 ? null : nameRules == null ? null : nameRules.value());
			// Warnings come back as a list of Strings, because each ServerInfoWarnings.value()
			// returns the bare element, not a map.
			if ((presentFields & 0x800L) != 0) m.put("warnings", (nullFields & 0x800L) != 0 ? null : warnings.stream().map(Value::value).toList());
			if ((presentFields & 0x1000L) != 0) m.put("extras", (nullFields & 0x1000L) != 0 ? null : extras == null ? null : extras.value());
			if ((presentFields & 0x2000L) != 0) m.put("databaseIdentity", (nullFields & 0x2000L) != 0 ? null : databaseIdentity == null ? null : databaseIdentity.value());
			return m;
		}
	}

	/**
	 * Three nullable Boolean flags about case handling of schema, table and column names.
	 */
	@Entity(name="ind_ServerInfoNameRules")
	@Immutable
	@Table(name = "ind_v_server_info_name_rules")
	public static class ServerInfoNameRules extends Value {
		@Column(name="v_schema_names_ignore_case")
		Boolean schemaNamesIgnoreCase;
		@Column(name="v_table_names_ignore_case")
		Boolean tableNamesIgnoreCase;
		@Column(name="v_column_names_ignore_case")
		Boolean columnNamesIgnoreCase;

		public static ServerInfoNameRules of(Object input) {
			if (input == null) return null;
			ServerInfoNameRules v = new ServerInfoNameRules();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "schemaNamesIgnoreCase", "tableNamesIgnoreCase", "columnNamesIgnoreCase" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("schemaNamesIgnoreCase")) v.presentFields |= 0x1L;
			if (m.containsKey("schemaNamesIgnoreCase") && m.get("schemaNamesIgnoreCase") == null) v.nullFields |= 0x1L;
			// Only Boolean values pass the cast. The String "true" fails with ClassCastException
			// rather than being parsed.
			if (m.get("schemaNamesIgnoreCase") != null) v.schemaNamesIgnoreCase = (java.lang.Boolean) m.get("schemaNamesIgnoreCase");
			if (m.containsKey("tableNamesIgnoreCase")) v.presentFields |= 0x2L;
			if (m.containsKey("tableNamesIgnoreCase") && m.get("tableNamesIgnoreCase") == null) v.nullFields |= 0x2L;
			if (m.get("tableNamesIgnoreCase") != null) v.tableNamesIgnoreCase = (java.lang.Boolean) m.get("tableNamesIgnoreCase");
			if (m.containsKey("columnNamesIgnoreCase")) v.presentFields |= 0x4L;
			if (m.containsKey("columnNamesIgnoreCase") && m.get("columnNamesIgnoreCase") == null) v.nullFields |= 0x4L;
			if (m.get("columnNamesIgnoreCase") != null) v.columnNamesIgnoreCase = (java.lang.Boolean) m.get("columnNamesIgnoreCase");

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			// Flags come back as stored: Boolean.TRUE, Boolean.FALSE or null.
			if ((presentFields & 0x1L) != 0) m.put("schemaNamesIgnoreCase", (nullFields & 0x1L) != 0 ? null : schemaNamesIgnoreCase);
			if ((presentFields & 0x2L) != 0) m.put("tableNamesIgnoreCase", (nullFields & 0x2L) != 0 ? null : tableNamesIgnoreCase);
			if ((presentFields & 0x4L) != 0) m.put("columnNamesIgnoreCase", (nullFields & 0x4L) != 0 ? null : columnNamesIgnoreCase);
			return m;
		}
	}

	/**
	 * One element of ServerInfo.warnings, stored as a single text column.
	 */
	@Entity(name="ind_ServerInfoWarnings")
	@Immutable
	@Table(name = "ind_v_server_info_warnings")
	public static class ServerInfoWarnings extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name="owner_id")
		ServerInfo owner;

		@Column(name="item_order")
		int itemOrder;
		@Column(name="v_value", length = 2147483647)
		String value;

		/**
		 * Has no null guard: a null element is wrapped like any other and recorded as present and
		 * null, so it survives the round trip as null.
		 */
		public static ServerInfoWarnings of(Object input) {
			ServerInfoWarnings v = new ServerInfoWarnings();
			// A list item is stored as a single "value" field.
			Map<String, ?> m = Collections.singletonMap("value", input);

			// The singleton map always contains "value", so bit 0 is set for every element, and a
			// null element sets the null bit as well.
			if (m.containsKey("value")) v.presentFields |= 0x1L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x1L;
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();

			return v;
		}
		/**
		 * Returns the element itself rather than a map: the stored text, "" if a non-null
		 * element's column reads back null, or null for a null element.
		 */
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("value", (nullFields & 0x1L) != 0 ? null : value == null ? "" : value);
			// Unwrapping with get("value") yields null both for a null element and when the
			// present bit is missing.
			return m.get("value");
		}
	}

	/**
	 * Free-keyed map of extra server properties, stored as one ordered entry row per key.
	 */
	@Entity(name="ind_ServerInfoExtras")
	@Immutable
	@Table(name = "ind_v_server_info_extras")
	public static class ServerInfoExtras extends Value {
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<ServerInfoExtrasEntries> entries = new ArrayList<>();

		/**
		 * Accepts any map. Each key is turned into text, and each value is passed to its entry
		 * row, which stores it as text.
		 */
		public static ServerInfoExtras of(Object input) {
			if (input == null) return null;
			ServerInfoExtras v = new ServerInfoExtras();

			// The map is stored as a list of key/value entries.
			var entries = new ArrayList<Map<String, Object>>();
			((Map<?, ?>) input).forEach((key, value) -> {
				// The input map's iteration order becomes the entry order: a LinkedHashMap keeps
				// its insertion order, while a HashMap gives whatever order it iterates in.
				var e = new LinkedHashMap<String, Object>();
				// k.toString() throws NullPointerException for a null key, so the input map must
				// not contain one.
				e.put("key", key.toString());
				e.put("value", value);
				entries.add(e);
			});
			// Wrapping the list under "entries" lets the usual present and null checks run. The
			// key is always there and the list is never null, so of() sets bit 0 and never the
			// null bit.
			Map<String, ?> m = Map.of("entries", (Object) entries);

			if (m.containsKey("entries")) v.presentFields |= 0x1L;
			if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 0x1L;
			if (m.get("entries") != null) {
				for (var element : (Collection<Object>) m.get("entries")) {
					var item = ServerInfoExtrasEntries.of(element);
					item.owner = v;
					// Entry numbering restarts at 0 for each map and follows the iteration order
					// captured above.
					item.itemOrder = v.entries.size();
					v.entries.add(item);
				}
			}

			return v;
		}
		/**
		 * Rebuilds the map from the entry rows in itemOrder. Keys come back as Strings, and so do
		 * values, since the entry rows store text.
		 */
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("entries", (nullFields & 0x1L) != 0 ? null : entries.stream().map(Value::value).toList());

			var result = new LinkedHashMap<String, Object>();
			// If the entries bit were clear, getOrDefault would yield an empty list and thus an
			// empty map. Entries whose keys have the same text collapse, with the later one
			// winning: integer key 1 and string key "1" both become "1".
			for (var entry : (List<Map<?, ?>>) m.getOrDefault("entries", List.of())) {
				result.put(entry.get("key").toString(), entry.get("value"));
			}
			return result;
		}
	}

	/**
	 * One key/value pair of ServerInfoExtras; both parts are stored as text.
	 */
	@Entity(name="ind_ServerInfoExtrasEntries")
	@Immutable
	@Table(name = "ind_v_server_info_extras_entries")
	public static class ServerInfoExtrasEntries extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name="owner_id")
		ServerInfoExtras owner;

		@Column(name="item_order")
		int itemOrder;
		@Column(name="v_key", length = 2147483647)
		String key;
		@Column(name="v_value", length = 2147483647)
		String value;

		/**
		 * Receives the {key, value} maps that ServerInfoExtras.of assembles, but still rejects any
		 * other key.
		 */
		public static ServerInfoExtrasEntries of(Object input) {
			if (input == null) return null;
			ServerInfoExtrasEntries v = new ServerInfoExtrasEntries();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "key", "value" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("key")) v.presentFields |= 0x1L;
			if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 0x1L;
			if (m.get("key") != null) v.key = (java.lang.String) m.get("key").toString();
			if (m.containsKey("value")) v.presentFields |= 0x2L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x2L;
			// Values are stored through toString, so the number 42 is stored as "42" and reads
			// back as the String "42".
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			// A null value sets the null bit and reads back as null; a non-null one reads back as
			// text, or "" if its column is empty.
			if ((presentFields & 0x1L) != 0) m.put("key", (nullFields & 0x1L) != 0 ? null : key == null ? "" : key);
			if ((presentFields & 0x2L) != 0) m.put("value", (nullFields & 0x2L) != 0 ? null : value == null ? "" : value);
			return m;
		}
	}

	/**
	 * Identity of the database: a text value plus a Boolean exact, stored together in one row.
	 */
	@Entity(name="ind_ServerInfoDatabaseIdentity")
	@Immutable
	@Table(name = "ind_v_server_info_database_identity")
	public static class ServerInfoDatabaseIdentity extends Value {
		@Column(name="v_value", length = 2147483647)
		String value;
		@Column(name="v_exact")
		Boolean exact;

		/**
		 * Only value and exact are allowed, and exact must be a Boolean.
		 */
		public static ServerInfoDatabaseIdentity of(Object input) {
			if (input == null) return null;
			ServerInfoDatabaseIdentity v = new ServerInfoDatabaseIdentity();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "value", "exact" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("value")) v.presentFields |= 0x1L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x1L;
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();
			if (m.containsKey("exact")) v.presentFields |= 0x2L;
			if (m.containsKey("exact") && m.get("exact") == null) v.nullFields |= 0x2L;
			if (m.get("exact") != null) v.exact = (java.lang.Boolean) m.get("exact");

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			// value comes back as text or "", and exact as the stored Boolean or null.
			if ((presentFields & 0x1L) != 0) m.put("value", (nullFields & 0x1L) != 0 ? null : value == null ? "" : value);
			if ((presentFields & 0x2L) != 0) m.put("exact", (nullFields & 0x2L) != 0 ? null : exact);
			return m;
		}
	}

    /** Summary owned value objects. */
    @Entity(name = "ind_RunSummary")
    @Immutable
    @Table(name = "ind_v_run_summary")
    public static class RunSummary extends Value {
        /**
         * Each one-to-one child is referenced by a foreign key column in this row, and
         * CascadeType.ALL stores and removes it with the summary.
         */
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "options_id")
        RunSummaryOptions options;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "totals_id")
        RunSummaryTotals totals;
        /**
         * A plain count stored as a nullable Long.
         */
        @Column(name = "v_schemas")
        Long schemas;
        /**
         * List rows point back through owner_id and load in itemOrder. held, failedTasks,
         * coverageGaps and warnings each use their own table.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryHeld> held = new ArrayList<>();
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryFailedTasks> failedTasks = new ArrayList<>();
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryCoverageGaps> coverageGaps = new ArrayList<>();
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "measurements_id")
        RunSummaryMeasurements measurements;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "profiles_id")
        RunSummaryProfiles profiles;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "relationships_id")
        RunSummaryRelationships relationships;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "workers_id")
        RunSummaryWorkers workers;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "retries_id")
        RunSummaryRetries retries;
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryWarnings> warnings = new ArrayList<>();
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "progress_id")
        RunSummaryProgress progress;

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummary of(Object input) {
            // Null input yields null, not an empty summary.
            if (input == null) {
                return null;
            }
            RunSummary v = new RunSummary();
            Map<String, ?> m = (Map<String, ?>) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // Thirteen allowed keys. Anything else, such as a misspelled "warning", fails with
            // "Unmapped structured fields: [warning]".
            unknown.removeAll(Set.of("options", "totals", "schemas", "held", "failedTasks", "coverageGaps", "measurements", "profiles", "relationships", "workers", "retries", "warnings", "progress"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            // Bits follow declaration order: options 1, totals 2, schemas 4, held 8, failedTasks
            // 16, coverageGaps 32, measurements 64, profiles 128, relationships 256, workers 512,
            // retries 1024, warnings 2048, progress 4096.
            if (m.containsKey("options")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("options") && m.get("options") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("options") != null) {
                v.options = RunSummaryOptions.of(m.get("options"));
            }
            if (m.containsKey("totals")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("totals") && m.get("totals") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("totals") != null) {
                v.totals = RunSummaryTotals.of(m.get("totals"));
            }
            if (m.containsKey("schemas")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("schemas") && m.get("schemas") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("schemas") != null) {
                // schemas must be a Number; 12.0 is stored as 12.
                v.schemas = ((Number) m.get("schemas")).longValue();
            }
            if (m.containsKey("held")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("held") && m.get("held") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("held") != null) {
                // Each held element must be a map of schema and reason, and is linked and numbered
                // like every other list child.
                for (Object x : (Collection<?>) m.get("held")) {
                    RunSummaryHeld item = RunSummaryHeld.of(x);
                    // Sets the owning side of the relationship so that owner_id is written; the
                    // held list itself has no column.
                    item.owner = v;
                    item.itemOrder = v.held.size();
                    v.held.add(item);
                }
            }
            if (m.containsKey("failedTasks")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("failedTasks") && m.get("failedTasks") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("failedTasks") != null) {
                for (Object x : (Collection<?>) m.get("failedTasks")) {
                    RunSummaryFailedTasks item = RunSummaryFailedTasks.of(x);
                    item.owner = v;
                    item.itemOrder = v.failedTasks.size();
                    v.failedTasks.add(item);
                }
            }
            if (m.containsKey("coverageGaps")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("coverageGaps") && m.get("coverageGaps") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("coverageGaps") != null) {
                for (Object x : (Collection<?>) m.get("coverageGaps")) {
                    RunSummaryCoverageGaps item = RunSummaryCoverageGaps.of(x);
                    item.owner = v;
                    item.itemOrder = v.coverageGaps.size();
                    v.coverageGaps.add(item);
                }
            }
            if (m.containsKey("measurements")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("measurements") && m.get("measurements") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("measurements") != null) {
                // measurements is a free-keyed map of numbers, which RunSummaryMeasurements turns
                // into entry rows.
                v.measurements = RunSummaryMeasurements.of(m.get("measurements"));
            }
            if (m.containsKey("profiles")) {
                v.presentFields |= 128L;
            }
            if (m.containsKey("profiles") && m.get("profiles") == null) {
                v.nullFields |= 128L;
            }
            if (m.get("profiles") != null) {
                v.profiles = RunSummaryProfiles.of(m.get("profiles"));
            }
            if (m.containsKey("relationships")) {
                v.presentFields |= 256L;
            }
            if (m.containsKey("relationships") && m.get("relationships") == null) {
                v.nullFields |= 256L;
            }
            if (m.get("relationships") != null) {
                v.relationships = RunSummaryRelationships.of(m.get("relationships"));
            }
            if (m.containsKey("workers")) {
                v.presentFields |= 512L;
            }
            if (m.containsKey("workers") && m.get("workers") == null) {
                v.nullFields |= 512L;
            }
            if (m.get("workers") != null) {
                v.workers = RunSummaryWorkers.of(m.get("workers"));
            }
            if (m.containsKey("retries")) {
                v.presentFields |= 1024L;
            }
            if (m.containsKey("retries") && m.get("retries") == null) {
                v.nullFields |= 1024L;
            }
            if (m.get("retries") != null) {
                v.retries = RunSummaryRetries.of(m.get("retries"));
            }
            if (m.containsKey("warnings")) {
                v.presentFields |= 2048L;
            }
            if (m.containsKey("warnings") && m.get("warnings") == null) {
                v.nullFields |= 2048L;
            }
            if (m.get("warnings") != null) {
                // Warnings are plain values. Each is stored as text, and a null element is kept as
                // an explicit null.
                for (Object x : (Collection<?>) m.get("warnings")) {
                    RunSummaryWarnings item = RunSummaryWarnings.of(x);
                    item.owner = v;
                    item.itemOrder = v.warnings.size();
                    v.warnings.add(item);
                }
            }
            if (m.containsKey("progress")) {
                v.presentFields |= 4096L;
            }
            if (m.containsKey("progress") && m.get("progress") == null) {
                v.nullFields |= 4096L;
            }
            if (m.get("progress") != null) {
                v.progress = RunSummaryProgress.of(m.get("progress"));
            }
            // Every child is linked before the return, so persisting the summary cascades the
            // whole tree in one call.
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            // Rebuilds keys in declaration order. Each present bit adds its key with null if its
            // null bit is set, and otherwise the scalar, the nested value(), or a list of item
            // values.
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            if ((presentFields & 1L) != 0L) {
                m.put("options", (nullFields & 1L) != 0L ? null : (options == null ? null : options.value()));
            }
            if ((presentFields & 2L) != 0L) {
                m.put("totals", (nullFields & 2L) != 0L ? null : (totals == null ? null : totals.value()));
            }
            if ((presentFields & 4L) != 0L) {
                m.put("schemas", (nullFields & 4L) != 0L ? null : schemas);
            }
            if ((presentFields & 8L) != 0L) {
                // An empty held list in the input comes back as [], while held given as null comes
                // back as null.
                m.put("held", (nullFields & 8L) != 0L ? null : held.stream().map(Value::value).toList());
            }
            if ((presentFields & 16L) != 0L) {
                m.put("failedTasks", (nullFields & 16L) != 0L ? null : failedTasks.stream().map(Value::value).toList());
            }
            if ((presentFields & 32L) != 0L) {
                m.put("coverageGaps", (nullFields & 32L) != 0L ? null : coverageGaps.stream().map(Value::value).toList());
            }
            if ((presentFields & 64L) != 0L) {
                m.put("measurements", (nullFields & 64L) != 0L ? null : (measurements == null ? null : measurements.value()));
            }
            if ((presentFields & 128L) != 0L) {
                m.put("profiles", (nullFields & 128L) != 0L ? null : (profiles == null ? null : profiles.value()));
            }
            if ((presentFields & 256L) != 0L) {
                m.put("relationships", (nullFields & 256L) != 0L ? null : (relationships == null ? null : relationships.value()));
            }
            if ((presentFields & 512L) != 0L) {
                m.put("workers", (nullFields & 512L) != 0L ? null : (workers == null ? null : workers.value()));
            }
            if ((presentFields & 1024L) != 0L) {
                m.put("retries", (nullFields & 1024L) != 0L ? null : (retries == null ? null : retries.value()));
            }
            if ((presentFields & 2048L) != 0L) {
                m.put("warnings", (nullFields & 2048L) != 0L ? null : warnings.stream().map(Value::value).toList());
            }
            if ((presentFields & 4096L) != 0L) {
                m.put("progress", (nullFields & 4096L) != 0L ? null : (progress == null ? null : progress.value()));
            }
            return m;
        }
    }

    /** Summary value objects. */
    @Entity(name = "ind_RunSummaryOptions")
    @Immutable
    @Table(name = "ind_v_run_summary_options")
    public static class RunSummaryOptions extends Value {
        /**
         * Run options: one Boolean flag and six nullable Longs.
         */
        @Column(name = "v_exact_counts")
        Boolean exactCounts;
        @Column(name = "v_count_timeout_seconds")
        Long countTimeoutSeconds;
        @Column(name = "v_sample_rows")
        Long sampleRows;
        @Column(name = "v_sample_timeout_seconds")
        Long sampleTimeoutSeconds;
        @Column(name = "v_sample_seed")
        Long sampleSeed;
        @Column(name = "v_check_rows")
        Long checkRows;
        @Column(name = "v_check_timeout_seconds")
        Long checkTimeoutSeconds;

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummaryOptions of(Object input) {
            if (input == null) {
                return null;
            }
            RunSummaryOptions v = new RunSummaryOptions();
            Map<String, ?> m = (Map<String, ?>) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // Seven allowed keys. The six numeric ones accept any Number, while exactCounts must
            // be a Boolean.
            unknown.removeAll(Set.of("exactCounts", "countTimeoutSeconds", "sampleRows", "sampleTimeoutSeconds", "sampleSeed", "checkRows", "checkTimeoutSeconds"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("exactCounts")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("exactCounts") && m.get("exactCounts") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("exactCounts") != null) {
                // Only Boolean values pass; a String "true" fails the cast.
                v.exactCounts = (Boolean) m.get("exactCounts");
            }
            if (m.containsKey("countTimeoutSeconds")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("countTimeoutSeconds") && m.get("countTimeoutSeconds") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("countTimeoutSeconds") != null) {
                // Number.longValue narrows, so 30 stays 30 and 2.9 becomes 2.
                v.countTimeoutSeconds = ((Number) m.get("countTimeoutSeconds")).longValue();
            }
            if (m.containsKey("sampleRows")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("sampleRows") && m.get("sampleRows") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("sampleRows") != null) {
                v.sampleRows = ((Number) m.get("sampleRows")).longValue();
            }
            if (m.containsKey("sampleTimeoutSeconds")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("sampleTimeoutSeconds") && m.get("sampleTimeoutSeconds") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("sampleTimeoutSeconds") != null) {
                v.sampleTimeoutSeconds = ((Number) m.get("sampleTimeoutSeconds")).longValue();
            }
            if (m.containsKey("sampleSeed")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("sampleSeed") && m.get("sampleSeed") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("sampleSeed") != null) {
                // sampleSeed is narrowed the same way; a BigInteger beyond the long range keeps
                // only its low 64 bits.
                v.sampleSeed = ((Number) m.get("sampleSeed")).longValue();
            }
            if (m.containsKey("checkRows")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("checkRows") && m.get("checkRows") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("checkRows") != null) {
                v.checkRows = ((Number) m.get("checkRows")).longValue();
            }
            if (m.containsKey("checkTimeoutSeconds")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("checkTimeoutSeconds") && m.get("checkTimeoutSeconds") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("checkTimeoutSeconds") != null) {
                v.checkTimeoutSeconds = ((Number) m.get("checkTimeoutSeconds")).longValue();
            }
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            // Output keys keep declaration order from exactCounts to checkTimeoutSeconds. Numbers
            // come back as Long, so an Integer 30 in the input reads back as Long 30.
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            if ((presentFields & 1L) != 0L) {
                m.put("exactCounts", (nullFields & 1L) != 0L ? null : exactCounts);
            }
            if ((presentFields & 2L) != 0L) {
                m.put("countTimeoutSeconds", (nullFields & 2L) != 0L ? null : countTimeoutSeconds);
            }
            if ((presentFields & 4L) != 0L) {
                m.put("sampleRows", (nullFields & 4L) != 0L ? null : sampleRows);
            }
            if ((presentFields & 8L) != 0L) {
                m.put("sampleTimeoutSeconds", (nullFields & 8L) != 0L ? null : sampleTimeoutSeconds);
            }
            if ((presentFields & 16L) != 0L) {
                m.put("sampleSeed", (nullFields & 16L) != 0L ? null : sampleSeed);
            }
            if ((presentFields & 32L) != 0L) {
                m.put("checkRows", (nullFields & 32L) != 0L ? null : checkRows);
            }
            if ((presentFields & 64L) != 0L) {
                m.put("checkTimeoutSeconds", (nullFields & 64L) != 0L ? null : checkTimeoutSeconds);
            }
            return m;
        }
    }

    /** Summary value objects. */
    @Entity(name = "ind_RunSummaryTotals")
    @Immutable
    @Table(name = "ind_v_run_summary_totals")
    public static class RunSummaryTotals extends Value {
        /**
         * Seven nullable Long counters for a run's totals.
         */
        @Column(name = "v_added")
        Long added;
        @Column(name = "v_modified")
        Long modified;
        @Column(name = "v_removed")
        Long removed;
        @Column(name = "v_not_observed")
        Long notObserved;
        @Column(name = "v_out_of_scope")
        Long outOfScope;
        @Column(name = "v_readded")
        Long readded;
        @Column(name = "v_unchanged")
        Long unchanged;

        /** Builds the value object from the declared structured object, applying coverage bits. */
        public static RunSummaryTotals of(Object input) {
            if (input == null) {
                return null;
            }
            RunSummaryTotals v = new RunSummaryTotals();
            Map<String, ?> m = (Map<String, ?>) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // Only the seven counter names pass.
            unknown.removeAll(Set.of("added", "modified", "removed", "notObserved", "outOfScope", "readded", "unchanged"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("added")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("added") && m.get("added") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("added") != null) {
                // Counters go through Number.longValue, so 5 and 5.0 are both stored as 5.
                v.added = ((Number) m.get("added")).longValue();
            }
            if (m.containsKey("modified")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("modified") && m.get("modified") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("modified") != null) {
                v.modified = ((Number) m.get("modified")).longValue();
            }
            if (m.containsKey("removed")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("removed") && m.get("removed") == null) {
                v.nullFields |= 4L;
            }
            if (m.get("removed") != null) {
                v.removed = ((Number) m.get("removed")).longValue();
            }
            if (m.containsKey("notObserved")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("notObserved") && m.get("notObserved") == null) {
                v.nullFields |= 8L;
            }
            if (m.get("notObserved") != null) {
                v.notObserved = ((Number) m.get("notObserved")).longValue();
            }
            if (m.containsKey("outOfScope")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("outOfScope") && m.get("outOfScope") == null) {
                v.nullFields |= 16L;
            }
            if (m.get("outOfScope") != null) {
                v.outOfScope = ((Number) m.get("outOfScope")).longValue();
            }
            if (m.containsKey("readded")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("readded") && m.get("readded") == null) {
                v.nullFields |= 32L;
            }
            if (m.get("readded") != null) {
                v.readded = ((Number) m.get("readded")).longValue();
            }
            if (m.containsKey("unchanged")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("unchanged") && m.get("unchanged") == null) {
                v.nullFields |= 64L;
            }
            if (m.get("unchanged") != null) {
                v.unchanged = ((Number) m.get("unchanged")).longValue();
            }
            return v;
        }

        /** projects persisted columns, honoring explicit nulls; absent fields stay absent. */
        @Override
        public Object value() {
            // Each present counter comes back as a Long, or as null when it was given as null.
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            if ((presentFields & 1L) != 0L) {
                m.put("added", (nullFields & 1L) != 0L ? null : added);
            }
            if ((presentFields & 2L) != 0L) {
                m.put("modified", (nullFields & 2L) != 0L ? null : modified);
            }
            if ((presentFields & 4L) != 0L) {
                m.put("removed", (nullFields & 4L) != 0L ? null : removed);
            }
            if ((presentFields & 8L) != 0L) {
                m.put("notObserved", (nullFields & 8L) != 0L ? null : notObserved);
            }
            if ((presentFields & 16L) != 0L) {
                m.put("outOfScope", (nullFields & 16L) != 0L ? null : outOfScope);
            }
            if ((presentFields & 32L) != 0L) {
                m.put("readded", (nullFields & 32L) != 0L ? null : readded);
            }
            if ((presentFields & 64L) != 0L) {
                m.put("unchanged", (nullFields & 64L) != 0L ? null : unchanged);
            }
            return m;
        }
    }

  /**
   * One held entry of a run summary, with schema and reason text.
   */
  @Entity(name = "ind_RunSummaryHeld")
  @Table(name = "ind_v_run_summary_held")
  @Immutable
  public static class RunSummaryHeld extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_schema", length = 1000) String schema;
  @Column(name = "v_reason", length = 1000) String reason;

    public static RunSummaryHeld of(Object input) {
      // Null yields null. The map may hold only schema and reason.
      if (input == null) return null; RunSummaryHeld v = new RunSummaryHeld(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema","reason"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  // schema takes bit 0 and reason bit 1; both values are stored as text.
  if (m.containsKey("schema")) v.presentFields |= 1L; if (m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L; if (m.get("schema") != null) v.schema = m.get("schema").toString();
  if (m.containsKey("reason")) v.presentFields |= 2L; if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 2L; if (m.get("reason") != null) v.reason = m.get("reason").toString();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Present keys come back as text, as "" if a non-null value's column is empty, or as null if
  // given as null.
  if ((presentFields & 1L) != 0L) m.put("schema", (nullFields & 1L) != 0L ? null : (schema == null ? "" : schema)); if ((presentFields & 2L) != 0L) m.put("reason", (nullFields & 2L) != 0L ? null : (reason == null ? "" : reason));
      return m;
    }
  }

  /**
   * One failed-task entry: task text plus a code column declared with length 2147483647.
   */
  @Entity(name = "ind_RunSummaryFailedTasks")
  @Table(name = "ind_v_run_summary_failed_tasks")
  @Immutable
  public static class RunSummaryFailedTasks extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_task", length = 1000) String task;
  @Column(name = "v_code", length = 2147483647) String code;

    /**
     * Null input yields null. The allowed keys are task and code.
     */
    public static RunSummaryFailedTasks of(Object input) {
      if (input == null) return null; RunSummaryFailedTasks v = new RunSummaryFailedTasks(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("task","code"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("task")) v.presentFields |= 1L; if (m.containsKey("task") && m.get("task") == null) v.nullFields |= 1L; if (m.get("task") != null) v.task = m.get("task").toString();
  // code is converted with toString, so a numeric code 404 is stored and returned as "404".
  if (m.containsKey("code")) v.presentFields |= 2L; if (m.containsKey("code") && m.get("code") == null) v.nullFields |= 2L; if (m.get("code") != null) v.code = m.get("code").toString();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Emits task, then code, each only if present.
  if ((presentFields & 1L) != 0L) m.put("task", (nullFields & 1L) != 0L ? null : (task == null ? "" : task)); if ((presentFields & 2L) != 0L) m.put("code", (nullFields & 2L) != 0L ? null : (code == null ? "" : code));
      return m;
    }
  }

  /**
   * One coverage-gap entry with four text fields: schema, kind, status and reason.
   */
  @Entity(name = "ind_RunSummaryCoverageGaps")
  @Table(name = "ind_v_run_summary_coverage_gaps")
  @Immutable
  public static class RunSummaryCoverageGaps extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummary owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_schema", length = 1000) String schema;
  @Column(name = "v_kind", length = 1000) String kind;
  @Column(name = "v_status", length = 1000) String status;
  @Column(name = "v_reason", length = 1000) String reason;

    /**
     * Null yields null, and only the four field names are allowed.
     */
    public static RunSummaryCoverageGaps of(Object input) {
      if (input == null) return null; RunSummaryCoverageGaps v = new RunSummaryCoverageGaps(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema","kind","status","reason"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  // Masks 1, 2, 4 and 8 go to schema, kind, status and reason.
  if (m.containsKey("schema")) v.presentFields |= 1L; if (m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L; if (m.get("schema") != null) v.schema = m.get("schema").toString();
  if (m.containsKey("kind")) v.presentFields |= 2L; if (m.containsKey("kind") && m.get("kind") == null) v.nullFields |= 2L; if (m.get("kind") != null) v.kind = m.get("kind").toString();
  if (m.containsKey("status")) v.presentFields |= 4L; if (m.containsKey("status") && m.get("status") == null) v.nullFields |= 4L; if (m.get("status") != null) v.status = m.get("status").toString();
  if (m.containsKey("reason")) v.presentFields |= 8L; if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 8L; if (m.get("reason") != null) v.reason = m.get("reason").toString();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Output keys follow the same four-field order, each only if present.
  if ((presentFields & 1L) != 0L) m.put("schema", (nullFields & 1L) != 0L ? null : (schema == null ? "" : schema)); if ((presentFields & 2L) != 0L) m.put("kind", (nullFields & 2L) != 0L ? null : (kind == null ? "" : kind)); if ((presentFields & 4L) != 0L) m.put("status", (nullFields & 4L) != 0L ? null : (status == null ? "" : status)); if ((presentFields & 8L) != 0L) m.put("reason", (nullFields & 8L) != 0L ? null : (reason == null ? "" : reason));
      return m;
    }
  }

  /**
   * Free-keyed map of numeric measurements, one entry row per key.
   */
  @Entity(name = "ind_RunSummaryMeasurements")
  @Table(name = "ind_v_run_summary_measurements")
  @Immutable
  public static class RunSummaryMeasurements extends Value {
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<RunSummaryMeasurementsEntries> entries = new ArrayList<>();

    /**
     * Accepts any map. Keys are stored as text, and each entry row checks that its value is a
     * Number.
     */
    public static RunSummaryMeasurements of(Object input) {
      if (input == null) return null; RunSummaryMeasurements v = new RunSummaryMeasurements();
      // Collects one {key, value} map per input entry, in the map's iteration order.
      ArrayList<Map<String,Object>> entries = new ArrayList<>();
      ((Map<?,?>)input).forEach((k, entryValue) -> { LinkedHashMap<String,Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", entryValue); entries.add(e); });
      // The entries key is always present, so bit 0 is set and the null bit is not. An empty input
      // map still creates a RunSummaryMeasurements, with no rows.
      Map<String,?> m = Map.of("entries", entries);
  // Each entry row is linked back to this map and numbered from 0 before it is added.
  if (m.containsKey("entries")) v.presentFields |= 1L; if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L; if (m.get("entries") != null) for (Object element : (Collection<?>)m.get("entries")) { RunSummaryMeasurementsEntries item = RunSummaryMeasurementsEntries.of(element); item.owner = v; item.itemOrder = v.entries.size(); v.entries.add(item); }
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("entries", (nullFields & 1L) != 0L ? null : entries.stream().map(Value::value).toList());
      LinkedHashMap<String,Object> result = new LinkedHashMap<>();
      // Rebuilds a LinkedHashMap from the rows in stored order, so {rows=10, bytes=2048} comes
      // back in that order with Long values.
      for (Object entry : (List<?>)m.getOrDefault("entries", List.of())) { Map<?,?> e = (Map<?,?>)entry; result.put(e.get("key").toString(), e.get("value")); }
      return result;
    }
  }

  /**
   * One key/value row of the measurements map; the value is a Long.
   */
  @Entity(name = "ind_RunSummaryMeasurementsEntries")
  @Table(name = "ind_v_run_summary_measurements_entries")
  @Immutable
  public static class RunSummaryMeasurementsEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummaryMeasurements owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;
  @Column(name = "v_value") Long value;

    public static RunSummaryMeasurementsEntries of(Object input) {
      // Only key and value are allowed.
      if (input == null) return null; RunSummaryMeasurementsEntries v = new RunSummaryMeasurementsEntries(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key","value"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("key")) v.presentFields |= 1L; if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L; if (m.get("key") != null) v.key = m.get("key").toString();
  // A non-numeric value such as "10" fails the Number cast, and 10.6 is stored as 10.
  if (m.containsKey("value")) v.presentFields |= 2L; if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L; if (m.get("value") != null) v.value = ((Number)m.get("value")).longValue();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // key comes back as text, value as a Long or null.
  if ((presentFields & 1L) != 0L) m.put("key", (nullFields & 1L) != 0L ? null : (key == null ? "" : key)); if ((presentFields & 2L) != 0L) m.put("value", (nullFields & 2L) != 0L ? null : value);
      return m;
    }
  }

  /**
   * Profile statistics: three counts and three nested objects (samples and values maps, and value
   * retention).
   */
  @Entity(name = "ind_RunSummaryProfiles")
  @Table(name = "ind_v_run_summary_profiles")
  @Immutable
  public static class RunSummaryProfiles extends Value {
  @Column(name = "v_tables") Long tables;
    /**
     * samples_id references a free-keyed map of counts.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "samples_id")
    RunSummaryProfilesSamples samples;
  @Column(name = "v_findings") Long findings;
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "values_id")
    RunSummaryProfilesValues values;
  @Column(name = "v_value_rows") Long valueRows;
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_retention_id")
    RunSummaryProfilesValueRetention valueRetention;

    /**
     * Six allowed keys. The counts take masks 1, 4 and 16, and the nested objects take 2, 8 and
     * 32.
     */
    public static RunSummaryProfiles of(Object input) {
      if (input == null) return null; RunSummaryProfiles v = new RunSummaryProfiles(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("tables","samples","findings","values","valueRows","valueRetention"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("tables")) v.presentFields |= 1L; if (m.containsKey("tables") && m.get("tables") == null) v.nullFields |= 1L; if (m.get("tables") != null) v.tables = ((Number)m.get("tables")).longValue();
  // samples must be a map whose values are Numbers.
  if (m.containsKey("samples")) v.presentFields |= 2L; if (m.containsKey("samples") && m.get("samples") == null) v.nullFields |= 2L; if (m.get("samples") != null) v.samples = RunSummaryProfilesSamples.of(m.get("samples"));
  if (m.containsKey("findings")) v.presentFields |= 4L; if (m.containsKey("findings") && m.get("findings") == null) v.nullFields |= 4L; if (m.get("findings") != null) v.findings = ((Number)m.get("findings")).longValue();
  if (m.containsKey("values")) v.presentFields |= 8L; if (m.containsKey("values") && m.get("values") == null) v.nullFields |= 8L; if (m.get("values") != null) v.values = RunSummaryProfilesValues.of(m.get("values"));
  if (m.containsKey("valueRows")) v.presentFields |= 16L; if (m.containsKey("valueRows") && m.get("valueRows") == null) v.nullFields |= 16L; if (m.get("valueRows") != null) v.valueRows = ((Number)m.get("valueRows")).longValue();
  // valueRetention must be a map of its four counters.
  if (m.containsKey("valueRetention")) v.presentFields |= 32L; if (m.containsKey("valueRetention") && m.get("valueRetention") == null) v.nullFields |= 32L; if (m.get("valueRetention") != null) v.valueRetention = RunSummaryProfilesValueRetention.of(m.get("valueRetention"));
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Keys come back in declaration order, nested parts through their own value(), and null where
  // given as null.
  if ((presentFields & 1L) != 0L) m.put("tables", (nullFields & 1L) != 0L ? null : tables); if ((presentFields & 2L) != 0L) m.put("samples", (nullFields & 2L) != 0L ? null : (samples == null ? null : samples.value())); if ((presentFields & 4L) != 0L) m.put("findings", (nullFields & 4L) != 0L ? null : findings); if ((presentFields & 8L) != 0L) m.put("values", (nullFields & 8L) != 0L ? null : (values == null ? null : values.value())); if ((presentFields & 16L) != 0L) m.put("valueRows", (nullFields & 16L) != 0L ? null : valueRows); if ((presentFields & 32L) != 0L) m.put("valueRetention", (nullFields & 32L) != 0L ? null : (valueRetention == null ? null : valueRetention.value()));
      return m;
    }
  }

  /**
   * Free-keyed map of numbers for profile samples, stored as entry rows.
   */
  @Entity(name = "ind_RunSummaryProfilesSamples")
  @Table(name = "ind_v_run_summary_profiles_samples")
  @Immutable
  public static class RunSummaryProfilesSamples extends Value {
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<RunSummaryProfilesSamplesEntries> entries = new ArrayList<>();

    /**
     * Turns each key into text and wraps the entries so the shared present and null logic applies;
     * this of() sets bit 0 on every call.
     */
    public static RunSummaryProfilesSamples of(Object input) {
      if (input == null) return null; RunSummaryProfilesSamples v = new RunSummaryProfilesSamples();
      ArrayList<Map<String,Object>> entries = new ArrayList<>();
      ((Map<?,?>)input).forEach((k, entryValue) -> { LinkedHashMap<String,Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", entryValue); entries.add(e); });
      Map<String,?> m = Map.of("entries", entries);
  // Each entry becomes a RunSummaryProfilesSamplesEntries, linked back and numbered in order.
  if (m.containsKey("entries")) v.presentFields |= 1L; if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L; if (m.get("entries") != null) for (Object element : (Collection<?>)m.get("entries")) { RunSummaryProfilesSamplesEntries item = RunSummaryProfilesSamplesEntries.of(element); item.owner = v; item.itemOrder = v.entries.size(); v.entries.add(item); }
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  if ((presentFields & 1L) != 0L) m.put("entries", (nullFields & 1L) != 0L ? null : entries.stream().map(Value::value).toList());
      LinkedHashMap<String,Object> result = new LinkedHashMap<>();
      // Rebuilds the map in stored order with String keys.
      for (Object entry : (List<?>)m.getOrDefault("entries", List.of())) { Map<?,?> e = (Map<?,?>)entry; result.put(e.get("key").toString(), e.get("value")); }
      return result;
    }
  }

  /**
   * One key/Long row of the samples map.
   */
  @Entity(name = "ind_RunSummaryProfilesSamplesEntries")
  @Table(name = "ind_v_run_summary_profiles_samples_entries")
  @Immutable
  public static class RunSummaryProfilesSamplesEntries extends Value {
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    RunSummaryProfilesSamples owner;
    @Column(name = "item_order") int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;
  @Column(name = "v_value") Long value;

    /**
     * Only key and value are allowed, and the value must be numeric.
     */
    public static RunSummaryProfilesSamplesEntries of(Object input) {
      if (input == null) return null; RunSummaryProfilesSamplesEntries v = new RunSummaryProfilesSamplesEntries(); Map<String,?> m = (Map<String,?>)input;
      TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key","value"));
      if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
  if (m.containsKey("key")) v.presentFields |= 1L; if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L; if (m.get("key") != null) v.key = m.get("key").toString();
  if (m.containsKey("value")) v.presentFields |= 2L; if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L; if (m.get("value") != null) v.value = ((Number)m.get("value")).longValue();
      return v;
    }
    public Object value() {
      LinkedHashMap<String,Object> m = new LinkedHashMap<>();
  // Present keys come back as text and Long.
  if ((presentFields & 1L) != 0L) m.put("key", (nullFields & 1L) != 0L ? null : (key == null ? "" : key)); if ((presentFields & 2L) != 0L) m.put("value", (nullFields & 2L) != 0L ? null : value);
      return m;
    }
  }

	/**
	 * Free-keyed map of numbers under the profiles values key.
	 */
	@Entity(name = "ind_RunSummaryProfilesValues")
	@Table(name = "ind_v_run_summary_profiles_values")
	@Immutable
	public static class RunSummaryProfilesValues extends Value {

		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<RunSummaryProfilesValuesEntries> entries = new ArrayList<>();

		@SuppressWarnings("unchecked")
		public static RunSummaryProfilesValues of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValues v = new RunSummaryProfilesValues();
			// m is assigned only after the entries list is built, and then holds just the single
			// entries key.
			Map<String, ?> m;
			// The map is stored as a list of key/value entries
			ArrayList<Map<String, Object>> entries = new ArrayList<>();
			((Map<?, ?>) input).forEach((k, x) -> {
				LinkedHashMap<String, Object> e = new LinkedHashMap<>();
				e.put("key", k.toString());
				e.put("value", x);
				entries.add(e);
			});
			// The wrapper always holds entries, so of() sets bit 0 and leaves nullFields at 0.
			m = Map.of("entries", entries);
			if (m.containsKey("entries"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("entries") && m.get("entries") == null)
				v.nullFields |= 1L << 0;
			if (m.get("entries") != null)
				for (Object x : (Collection<?>) m.get("entries")) {
					// Each entry row checks its own keys and narrows its value with
					// Number.longValue.
					RunSummaryProfilesValuesEntries item = RunSummaryProfilesValuesEntries.of(x);
					item.owner = v;
					item.itemOrder = v.entries.size();
					v.entries.add(item);
				}
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			LinkedHashMap<String, Object> result;
			// Builds the intermediate list of entry maps first, then folds it into the result map
			// keyed by text.
			if ((presentFields & (1L << 0)) != 0)
				m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
			result = new LinkedHashMap<>();
			for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) {
				Map<?, ?> e = (Map<?, ?>) entry;
				// When two rows have the same key text, the later row overwrites the earlier one
				// in the result.
				result.put(e.get("key").toString(), e.get("value"));
			}
			return result;
		}

	}

	/**
	 * One key/Long row of the profiles values map.
	 */
	@Entity(name = "ind_RunSummaryProfilesValuesEntries")
	@Table(name = "ind_v_run_summary_profiles_values_entries")
	@Immutable
	public static class RunSummaryProfilesValuesEntries extends Value {

		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummaryProfilesValues owner;

		@Column(name = "item_order")
		int itemOrder;

		/**
		 * The key column is declared with length Integer.MAX_VALUE.
		 */
		@Column(name = "v_key", length = Integer.MAX_VALUE)
		String key;

		@Column(name = "v_value")
		Long value;

		/**
		 * Only key and value are allowed; null input yields null.
		 */
		public static RunSummaryProfilesValuesEntries of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValuesEntries v = new RunSummaryProfilesValuesEntries();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("key", "value"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("key"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("key") && m.get("key") == null)
				v.nullFields |= 1L << 0;
			if (m.get("key") != null)
				v.key = m.get("key").toString();
			if (m.containsKey("value"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("value") && m.get("value") == null)
				v.nullFields |= 1L << 1;
			if (m.get("value") != null)
				v.value = ((Number) m.get("value")).longValue();
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			// key comes back as text or "", value as a Long or null.
			if ((presentFields & (1L << 0)) != 0)
				m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
			if ((presentFields & (1L << 1)) != 0)
				m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
			return m;
		}

	}

	/**
	 * Four nullable Long counters about value retention.
	 */
	@Entity(name = "ind_RunSummaryProfilesValueRetention")
	@Table(name = "ind_v_run_summary_profiles_value_retention")
	@Immutable
	public static class RunSummaryProfilesValueRetention extends Value {

		@Column(name = "v_keep_runs")
		Long keepRuns;

		@Column(name = "v_kept_runs")
		Long keptRuns;

		@Column(name = "v_deleted_runs")
		Long deletedRuns;

		@Column(name = "v_deleted_rows")
		Long deletedRows;

		/**
		 * Allowed keys are keepRuns, keptRuns, deletedRuns and deletedRows, on bits 0 to 3.
		 */
		public static RunSummaryProfilesValueRetention of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValueRetention v = new RunSummaryProfilesValueRetention();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("keepRuns", "keptRuns", "deletedRuns", "deletedRows"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("keepRuns"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("keepRuns") && m.get("keepRuns") == null)
				v.nullFields |= 1L << 0;
			// Narrowed with longValue like the other counters.
			if (m.get("keepRuns") != null)
				v.keepRuns = ((Number) m.get("keepRuns")).longValue();
			if (m.containsKey("keptRuns"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("keptRuns") && m.get("keptRuns") == null)
				v.nullFields |= 1L << 1;
			if (m.get("keptRuns") != null)
				v.keptRuns = ((Number) m.get("keptRuns")).longValue();
			if (m.containsKey("deletedRuns"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("deletedRuns") && m.get("deletedRuns") == null)
				v.nullFields |= 1L << 2;
			if (m.get("deletedRuns") != null)
				v.deletedRuns = ((Number) m.get("deletedRuns")).longValue();
			if (m.containsKey("deletedRows"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("deletedRows") && m.get("deletedRows") == null)
				v.nullFields |= 1L << 3;
			if (m.get("deletedRows") != null)
				v.deletedRows = ((Number) m.get("deletedRows")).longValue();
			return v;
		}

		@Override
		public Object value() {
			// Each counter is returned only if it was given.
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("keepRuns", (nullFields & (1L << 0)) != 0 ? null : keepRuns);
			if ((presentFields & (1L << 1)) != 0)
				m.put("keptRuns", (nullFields & (1L << 1)) != 0 ? null : keptRuns);
			if ((presentFields & (1L << 2)) != 0)
				m.put("deletedRuns", (nullFields & (1L << 2)) != 0 ? null : deletedRuns);
			if ((presentFields & (1L << 3)) != 0)
				m.put("deletedRows", (nullFields & (1L << 3)) != 0 ? null : deletedRows);
			return m;
		}

	}

	/**
	 * Relationship part of a run summary, with four nested objects: options, candidates, keys and
	 * links.
	 */
	@Entity(name = "ind_RunSummaryRelationships")
	@Table(name = "ind_v_run_summary_relationships")
	@Immutable
	public static class RunSummaryRelationships extends Value {

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "options_id")
		RunSummaryRelationshipsOptions options;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "candidates_id")
		RunSummaryRelationshipsCandidates candidates;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "keys_id")
		RunSummaryRelationshipsKeys keys;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "links_id")
		RunSummaryRelationshipsLinks links;

		/**
		 * Null yields null. Bits 0 to 3 go to options, candidates, keys and links.
		 */
		public static RunSummaryRelationships of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationships v = new RunSummaryRelationships();
			// The annotation silences only the unchecked warning on this cast.
			@SuppressWarnings("unchecked")
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("options", "candidates", "keys", "links"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("options"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("options") && m.get("options") == null)
				v.nullFields |= 1L << 0;
			// options takes the same seven keys as RunSummaryOptions but is stored in its own
			// table.
			if (m.get("options") != null)
				v.options = RunSummaryRelationshipsOptions.of(m.get("options"));
			if (m.containsKey("candidates"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("candidates") && m.get("candidates") == null)
				v.nullFields |= 1L << 1;
			if (m.get("candidates") != null)
				v.candidates = RunSummaryRelationshipsCandidates.of(m.get("candidates"));
			if (m.containsKey("keys"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("keys") && m.get("keys") == null)
				v.nullFields |= 1L << 2;
			// keys and links each carry six counters and four free-keyed maps.
			if (m.get("keys") != null)
				v.keys = RunSummaryRelationshipsKeys.of(m.get("keys"));
			if (m.containsKey("links"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("links") && m.get("links") == null)
				v.nullFields |= 1L << 3;
			if (m.get("links") != null)
				v.links = RunSummaryRelationshipsLinks.of(m.get("links"));
			return v;
		}

		@Override
		public Object value() {
			// Nested parts are rebuilt by their own value(), and a part given as null comes back
			// as null.
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("options", (nullFields & (1L << 0)) != 0 ? null : options == null ? null : options.value());
			if ((presentFields & (1L << 1)) != 0)
				m.put("candidates",
						(nullFields & (1L << 1)) != 0 ? null : candidates == null ? null : candidates.value());
			if ((presentFields & (1L << 2)) != 0)
				m.put("keys", (nullFields & (1L << 2)) != 0 ? null : keys == null ? null : keys.value());
			if ((presentFields & (1L << 3)) != 0)
				m.put("links", (nullFields & (1L << 3)) != 0 ? null : links == null ? null : links.value());
			return m;
		}

	}

	/**
	 * The same seven options as RunSummaryOptions, stored separately for the relationship section.
	 */
	@Entity(name = "ind_RunSummaryRelationshipsOptions")
	@Table(name = "ind_v_run_summary_relationships_options")
	@Immutable
	public static class RunSummaryRelationshipsOptions extends Value {

		@Column(name = "v_exact_counts")
		Boolean exactCounts;

		@Column(name = "v_count_timeout_seconds")
		Long countTimeoutSeconds;

		@Column(name = "v_sample_rows")
		Long sampleRows;

		@Column(name = "v_sample_timeout_seconds")
		Long sampleTimeoutSeconds;

		@Column(name = "v_sample_seed")
		Long sampleSeed;

		@Column(name = "v_check_rows")
		Long checkRows;

		@Column(name = "v_check_timeout_seconds")
		Long checkTimeoutSeconds;

		/**
		 * Null yields null. Parsing matches RunSummaryOptions, with bits 0 to 6 in the same order.
		 */
		public static RunSummaryRelationshipsOptions of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationshipsOptions v = new RunSummaryRelationshipsOptions();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("exactCounts", "countTimeoutSeconds", "sampleRows", "sampleTimeoutSeconds",
					"sampleSeed", "checkRows", "checkTimeoutSeconds"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("exactCounts"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("exactCounts") && m.get("exactCounts") == null)
				v.nullFields |= 1L << 0;
			// exactCounts must be a Boolean.
			if (m.get("exactCounts") != null)
				v.exactCounts = (Boolean) m.get("exactCounts");
			if (m.containsKey("countTimeoutSeconds"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("countTimeoutSeconds") && m.get("countTimeoutSeconds") == null)
				v.nullFields |= 1L << 1;
			if (m.get("countTimeoutSeconds") != null)
				v.countTimeoutSeconds = ((Number) m.get("countTimeoutSeconds")).longValue();
			if (m.containsKey("sampleRows"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("sampleRows") && m.get("sampleRows") == null)
				v.nullFields |= 1L << 2;
			if (m.get("sampleRows") != null)
				v.sampleRows = ((Number) m.get("sampleRows")).longValue();
			if (m.containsKey("sampleTimeoutSeconds"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("sampleTimeoutSeconds") && m.get("sampleTimeoutSeconds") == null)
				v.nullFields |= 1L << 3;
			if (m.get("sampleTimeoutSeconds") != null)
				v.sampleTimeoutSeconds = ((Number) m.get("sampleTimeoutSeconds")).longValue();
			if (m.containsKey("sampleSeed"))
				v.presentFields |= 1L << 4;
			if (m.containsKey("sampleSeed") && m.get("sampleSeed") == null)
				v.nullFields |= 1L << 4;
			if (m.get("sampleSeed") != null)
				v.sampleSeed = ((Number) m.get("sampleSeed")).longValue();
			if (m.containsKey("checkRows"))
				v.presentFields |= 1L << 5;
			if (m.containsKey("checkRows") && m.get("checkRows") == null)
				v.nullFields |= 1L << 5;
			if (m.get("checkRows") != null)
				v.checkRows = ((Number) m.get("checkRows")).longValue();
			if (m.containsKey("checkTimeoutSeconds"))
				v.presentFields |= 1L << 6;
			if (m.containsKey("checkTimeoutSeconds") && m.get("checkTimeoutSeconds") == null)
				v.nullFields |= 1L << 6;
			if (m.get("checkTimeoutSeconds") != null)
				v.checkTimeoutSeconds = ((Number) m.get("checkTimeoutSeconds")).longValue();
			return v;
		}

		@Override
		public Object value() {
			// Output order is exactCounts, countTimeoutSeconds, sampleRows, sampleTimeoutSeconds,
			// sampleSeed, checkRows, checkTimeoutSeconds.
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("exactCounts", (nullFields & (1L << 0)) != 0 ? null : exactCounts);
			if ((presentFields & (1L << 1)) != 0)
				m.put("countTimeoutSeconds", (nullFields & (1L << 1)) != 0 ? null : countTimeoutSeconds);
			if ((presentFields & (1L << 2)) != 0)
				m.put("sampleRows", (nullFields & (1L << 2)) != 0 ? null : sampleRows);
			if ((presentFields & (1L << 3)) != 0)
				m.put("sampleTimeoutSeconds", (nullFields & (1L << 3)) != 0 ? null : sampleTimeoutSeconds);
			if ((presentFields & (1L << 4)) != 0)
				m.put("sampleSeed", (nullFields & (1L << 4)) != 0 ? null : sampleSeed);
			if ((presentFields & (1L << 5)) != 0)
				m.put("checkRows", (nullFields & (1L << 5)) != 0 ? null : checkRows);
			if ((presentFields & (1L << 6)) != 0)
				m.put("checkTimeoutSeconds", (nullFields & (1L << 6)) != 0 ? null : checkTimeoutSeconds);
			return m;
		}

	}

	/**
	 * Two nullable Long counts, keys and links.
	 */
	@Entity(name = "ind_RunSummaryRelationshipsCandidates")
	@Table(name = "ind_v_run_summary_relationships_candidates")
	@Immutable
	public static class RunSummaryRelationshipsCandidates extends Value {

		@Column(name = "v_keys")
		Long keys;

		@Column(name = "v_links")
		Long links;

		/**
		 * Allowed keys are keys and links, and both values must be Numbers.
		 */
		public static RunSummaryRelationshipsCandidates of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationshipsCandidates v = new RunSummaryRelationshipsCandidates();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("keys", "links"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("keys"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("keys") && m.get("keys") == null)
				v.nullFields |= 1L << 0;
			if (m.get("keys") != null)
				v.keys = ((Number) m.get("keys")).longValue();
			if (m.containsKey("links"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("links") && m.get("links") == null)
				v.nullFields |= 1L << 1;
			if (m.get("links") != null)
				v.links = ((Number) m.get("links")).longValue();
			return v;
		}

		@Override
		public Object value() {
			// Counts come back as Long or null.
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("keys", (nullFields & (1L << 0)) != 0 ? null : keys);
			if ((presentFields & (1L << 1)) != 0)
				m.put("links", (nullFields & (1L << 1)) != 0 ? null : links);
			return m;
		}

	}

/** Relationship key counters and nested details of a run summary. */
@Entity(name = "ind_RunSummaryRelationshipsKeys")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys")
public static class RunSummaryRelationshipsKeys extends Value {
  /**
   * Counters checked, rechecked, added, readded, modified and unchanged, each a nullable Long.
   */
  @Column(name = "v_checked") Long checked;

  @Column(name = "v_rechecked") Long rechecked;

  @Column(name = "v_added") Long added;

  @Column(name = "v_readded") Long readded;

  @Column(name = "v_modified") Long modified;

  @Column(name = "v_unchanged") Long unchanged;

  /**
   * Four free-keyed maps follow, each its own entity referenced from this row.
   */
  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "verdicts_id")
  RunSummaryRelationshipsKeysVerdicts verdicts;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "reasons_id")
  RunSummaryRelationshipsKeysReasons reasons;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "skipped_id")
  RunSummaryRelationshipsKeysSkipped skipped;

  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "checks_id")
  RunSummaryRelationshipsKeysChecks checks;

  /**
   * Ten allowed keys. The counters hold masks 1 to 32 and the maps masks 64 to 512.
   */
  public static RunSummaryRelationshipsKeys of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeys v = new RunSummaryRelationshipsKeys();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("checked", "rechecked", "added", "readded", "modified", "unchanged", "verdicts", "reasons", "skipped", "checks"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("checked")) v.presentFields |= 1L;
    if (m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L;
    // Narrowed with longValue.
    if (m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
    if (m.containsKey("rechecked")) v.presentFields |= 2L;
    if (m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 2L;
    if (m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
    if (m.containsKey("added")) v.presentFields |= 4L;
    if (m.containsKey("added") && m.get("added") == null) v.nullFields |= 4L;
    if (m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
    if (m.containsKey("readded")) v.presentFields |= 8L;
    if (m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 8L;
    if (m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
    if (m.containsKey("modified")) v.presentFields |= 16L;
    if (m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 16L;
    if (m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
    if (m.containsKey("unchanged")) v.presentFields |= 32L;
    if (m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 32L;
    if (m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
    if (m.containsKey("verdicts")) v.presentFields |= 64L;
    if (m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 64L;
    // verdicts is a map from key to number.
    if (m.get("verdicts") != null) v.verdicts = RunSummaryRelationshipsKeysVerdicts.of(m.get("verdicts"));
    if (m.containsKey("reasons")) v.presentFields |= 128L;
    if (m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 128L;
    // reasons is a map whose values are themselves maps from key to number.
    if (m.get("reasons") != null) v.reasons = RunSummaryRelationshipsKeysReasons.of(m.get("reasons"));
    if (m.containsKey("skipped")) v.presentFields |= 256L;
    if (m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 256L;
    if (m.get("skipped") != null) v.skipped = RunSummaryRelationshipsKeysSkipped.of(m.get("skipped"));
    if (m.containsKey("checks")) v.presentFields |= 512L;
    if (m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 512L;
    if (m.get("checks") != null) v.checks = RunSummaryRelationshipsKeysChecks.of(m.get("checks"));
    return v;
  }

  @Override
  public Object value() {
    // Returns keys in declaration order, counters as Long and maps as rebuilt LinkedHashMaps.
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("checked", (nullFields & 1L) != 0 ? null : checked);
    if ((presentFields & 2L) != 0) m.put("rechecked", (nullFields & 2L) != 0 ? null : rechecked);
    if ((presentFields & 4L) != 0) m.put("added", (nullFields & 4L) != 0 ? null : added);
    if ((presentFields & 8L) != 0) m.put("readded", (nullFields & 8L) != 0 ? null : readded);
    if ((presentFields & 16L) != 0) m.put("modified", (nullFields & 16L) != 0 ? null : modified);
    if ((presentFields & 32L) != 0) m.put("unchanged", (nullFields & 32L) != 0 ? null : unchanged);
    if ((presentFields & 64L) != 0) m.put("verdicts", (nullFields & 64L) != 0 ? null : verdicts == null ? null : verdicts.value());
    if ((presentFields & 128L) != 0) m.put("reasons", (nullFields & 128L) != 0 ? null : reasons == null ? null : reasons.value());
    if ((presentFields & 256L) != 0) m.put("skipped", (nullFields & 256L) != 0 ? null : skipped == null ? null : skipped.value());
    if ((presentFields & 512L) != 0) m.put("checks", (nullFields & 512L) != 0 ? null : checks == null ? null : checks.value());
    return m;
  }
}

/** Verdict map, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysVerdicts")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_verdicts")
public static class RunSummaryRelationshipsKeysVerdicts extends Value {
  /**
   * Entry rows of the verdict map, ordered by itemOrder.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysVerdictsEntries> entries = new ArrayList<>();

  /**
   * Null yields null. Each key is stored by its text, and each value must be a Number.
   */
  public static RunSummaryRelationshipsKeysVerdicts of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysVerdicts v = new RunSummaryRelationshipsKeysVerdicts();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    // The wrapper always contains entries, so bit 0 is set.
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysVerdictsEntries item = RunSummaryRelationshipsKeysVerdictsEntries.of(x);
      // Links the entry to this verdict map and numbers it from 0.
      item.owner = v;
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // Rebuilds the verdict map from the rows; an empty input map returns an empty map.
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the verdict map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysVerdictsEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_verdicts_entries")
public static class RunSummaryRelationshipsKeysVerdictsEntries extends Value {
  /**
   * Back reference to the verdict map that owns this row.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysVerdicts owner;

  @Column(name = "item_order")
  int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;

  @Column(name = "v_value") Long value;

  /**
   * Only key and value are allowed, and the value is narrowed to Long.
   */
  public static RunSummaryRelationshipsKeysVerdictsEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysVerdictsEntries v = new RunSummaryRelationshipsKeysVerdictsEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // key comes back as text or "", value as a Long or null.
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
    return m;
  }
}

/** Reason map, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasons")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons")
public static class RunSummaryRelationshipsKeysReasons extends Value {
  /**
   * Entry rows of the reason map, each holding a nested map.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysReasonsEntries> entries = new ArrayList<>();

  /**
   * Each value of the input map must itself be a map of numbers; the entry row parses it.
   */
  public static RunSummaryRelationshipsKeysReasons of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasons v = new RunSummaryRelationshipsKeysReasons();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    // Entries are linked and numbered in the input map's order.
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysReasonsEntries item = RunSummaryRelationshipsKeysReasonsEntries.of(x);
      item.owner = v;
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // Rebuilds a map from key to inner map.
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the reason map; the value is itself a map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entries")
public static class RunSummaryRelationshipsKeysReasonsEntries extends Value {
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysReasons owner;

  @Column(name = "item_order")
  int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;

  /**
   * The value is a nested entity referenced through value_id rather than a column.
   */
  @OneToOne(cascade = CascadeType.ALL)
  @JoinColumn(name = "value_id")
  RunSummaryRelationshipsKeysReasonsEntriesValue value;

  /**
   * Only key and value are allowed. The value map is handed to
   * RunSummaryRelationshipsKeysReasonsEntriesValue.of.
   */
  public static RunSummaryRelationshipsKeysReasonsEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntries v = new RunSummaryRelationshipsKeysReasonsEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    // A null value leaves the field unset, and the null bit makes value() return null.
    if (m.get("value") != null) v.value = RunSummaryRelationshipsKeysReasonsEntriesValue.of(m.get("value"));
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    // The inner map comes back rebuilt by its own value().
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value == null ? null : value.value());
    return m;
  }
}

/** Inner map of a reason row, stored as ordered key/value rows. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntriesValue")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entries_value")
public static class RunSummaryRelationshipsKeysReasonsEntriesValue extends Value {
  /**
   * Entry rows of the inner reason map.
   */
  @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @OrderBy("itemOrder ASC")
  List<RunSummaryRelationshipsKeysReasonsEntriesValueEntries> entries = new ArrayList<>();

  /**
   * Same map-to-entries conversion as the outer map, one level deeper.
   */
  public static RunSummaryRelationshipsKeysReasonsEntriesValue of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntriesValue v = new RunSummaryRelationshipsKeysReasonsEntriesValue();
    ArrayList<Map<String, Object>> entries = new ArrayList<>();
    ((Map<?, ?>) input).forEach((k, x1) -> {LinkedHashMap<String, Object> e = new LinkedHashMap<>(); e.put("key", k.toString()); e.put("value", x1); entries.add(e);});
    Map<String, ?> m = Map.of("entries", entries);
    if (m.containsKey("entries")) v.presentFields |= 1L;
    if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
    if (m.get("entries") != null) for (Object x : ((Collection<?>) m.get("entries"))) {
      RunSummaryRelationshipsKeysReasonsEntriesValueEntries item = RunSummaryRelationshipsKeysReasonsEntriesValueEntries.of(x);
      item.owner = v;
      item.itemOrder = v.entries.size();
      v.entries.add(item);
    }
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // Turns the rows back into a map from key to Long.
    if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) { Map<?, ?> e = (Map<?, ?>) entry; result.put(e.get("key").toString(), e.get("value")); }
    return result;
  }
}

/** One key/value row of the inner reason map. */
@Entity(name = "ind_RunSummaryRelationshipsKeysReasonsEntriesValueEntries")
@Immutable
@Table(name = "ind_v_run_summary_relationships_keys_reasons_entr_f2ad47e132")
public static class RunSummaryRelationshipsKeysReasonsEntriesValueEntries extends Value {
  /**
   * Back reference to the inner map that owns this row.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "owner_id")
  RunSummaryRelationshipsKeysReasonsEntriesValue owner;

  @Column(name = "item_order")
  int itemOrder;

  @Column(name = "v_key", length = 2147483647) String key;

  @Column(name = "v_value") Long value;

  /**
   * Only key and value are allowed, and the value is narrowed to Long.
   */
  public static RunSummaryRelationshipsKeysReasonsEntriesValueEntries of(Object input) {
    if (input == null) return null;
    RunSummaryRelationshipsKeysReasonsEntriesValueEntries v = new RunSummaryRelationshipsKeysReasonsEntriesValueEntries();
    Map<String, ?> m = (Map<String, ?>) input;
    TreeSet<String> unknown = new TreeSet<>(m.keySet());
    unknown.removeAll(Set.of("key", "value"));
    if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
    if (m.containsKey("key")) v.presentFields |= 1L;
    if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
    if (m.get("key") != null) v.key = m.get("key").toString();
    if (m.containsKey("value")) v.presentFields |= 2L;
    if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
    if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
    return v;
  }

  @Override
  public Object value() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    // key comes back as text or "", value as a Long or null.
    if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
    if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
    return m;
  }
}

    /**
     * Free-keyed map of numbers for skipped keys, stored as entry rows.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysSkipped")
    @Table(name = "ind_v_run_summary_relationships_keys_skipped")
    @Immutable
    public static class RunSummaryRelationshipsKeysSkipped extends Value {
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsKeysSkippedEntries> entries = new ArrayList<>();

        /**
         * Null yields null. The entries list is built in an inner block and then passed through
         * the shared present and null logic.
         */
        public static RunSummaryRelationshipsKeysSkipped of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysSkipped();
            {
                List<?> list_entries;
                {
                    // The raw Map cast below lets keys of any type through; each key is turned
                    // into text.
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }

                // Map.of holds the entries list under its one key, so bit 0 is set.
                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    // The cast to List holds because the wrapped value is the ArrayList built
                    // above.
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsKeysSkippedEntries.of(x);
                        item.owner = v;
                        // Numbers the rows from 0 in iteration order.
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            // Rebuilds the map of text keys to Long values from the stored rows.
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the skipped map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysSkippedEntries")
    @Table(name = "ind_v_run_summary_relationships_keys_skipped_entries")
    @Immutable
    public static class RunSummaryRelationshipsKeysSkippedEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsKeysSkipped owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Null yields null. The map may hold only key and value.
         */
        public static RunSummaryRelationshipsKeysSkippedEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysSkippedEntries();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map of numbers for key checks.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysChecks")
    @Table(name = "ind_v_run_summary_relationships_keys_checks")
    @Immutable
    public static class RunSummaryRelationshipsKeysChecks extends Value {
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsKeysChecksEntries> entries = new ArrayList<>();

        /**
         * Built the same way as the skipped map, with its own entry class and table.
         */
        public static RunSummaryRelationshipsKeysChecks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysChecks();
            {
                List<?> list_entries;
                {
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }


                // The wrapper always has the entries key.
                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsKeysChecksEntries.of(x);
                        item.owner = v;
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the checks map in stored order.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the checks map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsKeysChecksEntries")
    @Table(name = "ind_v_run_summary_relationships_keys_checks_entries")
    @Immutable
    public static class RunSummaryRelationshipsKeysChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsKeysChecks owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only key and value are allowed, and the value must be numeric.
         */
        public static RunSummaryRelationshipsKeysChecksEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsKeysChecksEntries();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Counters and four free-keyed maps for links, laid out like RunSummaryRelationshipsKeys but
     * with separate tables.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinks")
    @Table(name = "ind_v_run_summary_relationships_links")
    @Immutable
    public static class RunSummaryRelationshipsLinks extends Value {
        @Column(name = "v_checked")
        Long checked;
        @Column(name = "v_rechecked")
        Long rechecked;
        @Column(name = "v_added")
        Long added;
        @Column(name = "v_readded")
        Long readded;
        @Column(name = "v_modified")
        Long modified;
        @Column(name = "v_unchanged")
        Long unchanged;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "verdicts_id")
        RunSummaryRelationshipsLinksVerdicts verdicts;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "reasons_id")
        RunSummaryRelationshipsLinksReasons reasons;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "skipped_id")
        RunSummaryRelationshipsLinksSkipped skipped;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "checks_id")
        RunSummaryRelationshipsLinksChecks checks;

        /**
         * Ten allowed keys on bits 0 to 9: six counters first, then verdicts, reasons, skipped and
         * checks.
         */
        public static RunSummaryRelationshipsLinks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinks();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("checked", "rechecked", "added", "readded", "modified", "unchanged", "verdicts", "reasons", "skipped", "checks"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("checked")) v.presentFields |= 1L << 0;
                if (m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L << 0;
                // Counters are narrowed with longValue.
                if (m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
                if (m.containsKey("rechecked")) v.presentFields |= 1L << 1;
                if (m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 1L << 1;
                if (m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
                if (m.containsKey("added")) v.presentFields |= 1L << 2;
                if (m.containsKey("added") && m.get("added") == null) v.nullFields |= 1L << 2;
                if (m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
                if (m.containsKey("readded")) v.presentFields |= 1L << 3;
                if (m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 1L << 3;
                if (m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
                if (m.containsKey("modified")) v.presentFields |= 1L << 4;
                if (m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 1L << 4;
                if (m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
                if (m.containsKey("unchanged")) v.presentFields |= 1L << 5;
                if (m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 1L << 5;
                if (m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
                if (m.containsKey("verdicts")) v.presentFields |= 1L << 6;
                if (m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 1L << 6;
                // verdicts is a map of numbers.
                if (m.get("verdicts") != null) v.verdicts = RunSummaryRelationshipsLinksVerdicts.of(m.get("verdicts"));
                if (m.containsKey("reasons")) v.presentFields |= 1L << 7;
                if (m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 1L << 7;
                // reasons is a map whose values are maps of numbers.
                if (m.get("reasons") != null) v.reasons = RunSummaryRelationshipsLinksReasons.of(m.get("reasons"));
                if (m.containsKey("skipped")) v.presentFields |= 1L << 8;
                if (m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 1L << 8;
                if (m.get("skipped") != null) v.skipped = RunSummaryRelationshipsLinksSkipped.of(m.get("skipped"));
                if (m.containsKey("checks")) v.presentFields |= 1L << 9;
                if (m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 1L << 9;
                if (m.get("checks") != null) v.checks = RunSummaryRelationshipsLinksChecks.of(m.get("checks"));
            }
            return v;
        }

        @Override
        public Object value() {
            // Keys in declaration order, with nested maps rebuilt by their own value().
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0) m.put("checked", (nullFields & 1L << 0) != 0 ? null : checked);
            if ((presentFields & 1L << 1) != 0) m.put("rechecked", (nullFields & 1L << 1) != 0 ? null : rechecked);
            if ((presentFields & 1L << 2) != 0) m.put("added", (nullFields & 1L << 2) != 0 ? null : added);
            if ((presentFields & 1L << 3) != 0) m.put("readded", (nullFields & 1L << 3) != 0 ? null : readded);
            if ((presentFields & 1L << 4) != 0) m.put("modified", (nullFields & 1L << 4) != 0 ? null : modified);
            if ((presentFields & 1L << 5) != 0) m.put("unchanged", (nullFields & 1L << 5) != 0 ? null : unchanged);
            if ((presentFields & 1L << 6) != 0)
                m.put("verdicts", (nullFields & 1L << 6) != 0 ? null : verdicts == null ? null : verdicts.value());
            if ((presentFields & 1L << 7) != 0)
                m.put("reasons", (nullFields & 1L << 7) != 0 ? null : reasons == null ? null : reasons.value());
            if ((presentFields & 1L << 8) != 0)
                m.put("skipped", (nullFields & 1L << 8) != 0 ? null : skipped == null ? null : skipped.value());
            if ((presentFields & 1L << 9) != 0)
                m.put("checks", (nullFields & 1L << 9) != 0 ? null : checks == null ? null : checks.value());
            return m;
        }
    }

    /**
     * Entry rows of the link verdict map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksVerdicts")
    @Table(name = "ind_v_run_summary_relationships_links_verdicts")
    @Immutable
    public static class RunSummaryRelationshipsLinksVerdicts extends Value {
        @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "owner")
        @OrderBy("itemOrder ASC")
        @Fetch(FetchMode.SUBSELECT)
        List<RunSummaryRelationshipsLinksVerdictsEntries> entries = new ArrayList<>();

        /**
         * Null yields null. Keys are stored as text, and the entry rows check the values.
         */
        public static RunSummaryRelationshipsLinksVerdicts of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksVerdicts();
            {
                List<?> list_entries;
                {
                    var entries = new ArrayList<Map<String, Object>>();
                    ((Map) input).forEach((k, x1) -> {
                        var e = new LinkedHashMap<String, Object>();
                        e.put("key", k.toString());
                        e.put("value", x1);
                        entries.add(e);
                    });
                    list_entries = entries;
                }


                // Always sets bit 0.
                var m = Map.of("entries", list_entries);
                if (m.containsKey("entries")) v.presentFields |= 1L << 0;
                if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L << 0;
                if (m.get("entries") != null) {
                    for (var x : (List<?>) m.get("entries")) {
                        var item = RunSummaryRelationshipsLinksVerdictsEntries.of(x);
                        item.owner = v;
                        item.itemOrder = v.entries.size();
                        v.entries.add(item);
                    }
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the verdict map in stored order.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("entries", (nullFields & 1L << 0) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the link verdict map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksVerdictsEntries")
    @Table(name = "ind_v_run_summary_relationships_links_verdicts_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksVerdictsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksVerdicts owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only key and value are allowed.
         */
        public static RunSummaryRelationshipsLinksVerdictsEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksVerdictsEntries();
            {
                var m = (Map<String, ?>) input;
                var unknown = new TreeSet<>(m.keySet());
                unknown.removeAll(Set.of("key", "value"));
                if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                if (m.containsKey("key")) v.presentFields |= 1L << 0;
                if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L << 0;
                if (m.get("key") != null) v.key = m.get("key").toString();
                if (m.containsKey("value")) v.presentFields |= 1L << 1;
                if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 1L << 1;
                if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            // key comes back as text or "", value as a Long or null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L << 0) != 0)
                m.put("key", (nullFields & 1L << 0) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 1L << 1) != 0) m.put("value", (nullFields & 1L << 1) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Entry rows of the link reason map; each entry holds a nested map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasons")
    @Table(name = "ind_v_run_summary_relationships_links_reasons")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasons extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksReasonsEntries> entries = new ArrayList<>();

        /**
         * Null yields null, and each value must be a map of numbers.
         */
        public static RunSummaryRelationshipsLinksReasons of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasons();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                // Entries become RunSummaryRelationshipsLinksReasonsEntries, linked and numbered.
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksReasonsEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the map from key to inner map.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One row of the link reason map, with a nested map as its value.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntries")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksReasons owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        /**
         * The nested map is referenced through value_id.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "value_id")
        RunSummaryRelationshipsLinksReasonsEntriesValue value;

        /**
         * Raw Map cast; only key and value are allowed.
         */
        public static RunSummaryRelationshipsLinksReasonsEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // The value map is parsed only when it is non-null.
            if (m.get("value") != null)
                v.value = RunSummaryRelationshipsLinksReasonsEntriesValue.of(m.get("value"));
            return v;
        }

        @Override
        public Object value() {
            // The value is rebuilt by the nested value(), or null if given as null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value == null ? null : value.value());
            return m;
        }
    }

    /**
     * Inner map of a link reason row.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntriesValue")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_entries_value")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntriesValue extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksReasonsEntriesValueEntries> entries = new ArrayList<>();

        /**
         * Converts the inner map to entry rows in iteration order.
         */
        public static RunSummaryRelationshipsLinksReasonsEntriesValue of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntriesValue();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksReasonsEntriesValueEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the inner map from key to Long.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the inner link reason map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksReasonsEntriesValueEntries")
    @Table(name = "ind_v_run_summary_relationships_links_reasons_ent_fdd6069837")
    @Immutable
    public static class RunSummaryRelationshipsLinksReasonsEntriesValueEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksReasonsEntriesValue owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only key and value are allowed, and the value is narrowed to Long.
         */
        public static RunSummaryRelationshipsLinksReasonsEntriesValueEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksReasonsEntriesValueEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            // key comes back as text or "", value as a Long or null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map of numbers for skipped links.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksSkipped")
    @Table(name = "ind_v_run_summary_relationships_links_skipped")
    @Immutable
    public static class RunSummaryRelationshipsLinksSkipped extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksSkippedEntries> entries = new ArrayList<>();

        /**
         * Converts the map to entry rows.
         */
        public static RunSummaryRelationshipsLinksSkipped of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksSkipped();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksSkippedEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the skipped-links map.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the skipped-links map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksSkippedEntries")
    @Table(name = "ind_v_run_summary_relationships_links_skipped_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksSkippedEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksSkipped owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only key and value are allowed.
         */
        public static RunSummaryRelationshipsLinksSkippedEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksSkippedEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            // key comes back as text or "", value as a Long or null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map of numbers for link checks.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksChecks")
    @Table(name = "ind_v_run_summary_relationships_links_checks")
    @Immutable
    public static class RunSummaryRelationshipsLinksChecks extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RunSummaryRelationshipsLinksChecksEntries> entries = new ArrayList<>();

        /**
         * Converts the map to entry rows.
         */
        public static RunSummaryRelationshipsLinksChecks of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksChecks();
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<?, ?>) input).forEach((k, raw) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", raw);
                entries.add(e);
            });
            var m = Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (var x : (Collection<?>) m.get("entries")) {
                    var item = RunSummaryRelationshipsLinksChecksEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the link-checks map.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0)
                m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the link-checks map.
     */
    @Entity(name = "ind_RunSummaryRelationshipsLinksChecksEntries")
    @Table(name = "ind_v_run_summary_relationships_links_checks_entries")
    @Immutable
    public static class RunSummaryRelationshipsLinksChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RunSummaryRelationshipsLinksChecks owner;
        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = 2147483647)
        String key;
        @Column(name = "v_value")
        Long value;

        /**
         * Only key and value are allowed.
         */
        public static RunSummaryRelationshipsLinksChecksEntries of(Object input) {
            if (input == null) return null;
            var v = new RunSummaryRelationshipsLinksChecksEntries();
            Map<String, ?> m = (Map) input;
            var unknown = new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            // key comes back as text or "", value as a Long or null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Worker counts configured, used, allowed and timeouts, each a nullable Long.
     */
    @Entity(name = "ind_RunSummaryWorkers")
	@Immutable
	@Table(name = "ind_v_run_summary_workers")
	public static class RunSummaryWorkers extends Value {
		@Column(name = "v_configured")
		Long configured;
		@Column(name = "v_used")
		Long used;
		@Column(name = "v_allowed")
		Long allowed;
		@Column(name = "v_timeouts")
		Long timeouts;

		/**
		 * Null yields null. The four keys take masks 1, 2, 4 and 8.
		 */
		public static RunSummaryWorkers of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryWorkers v = new RunSummaryWorkers();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("configured", "used", "allowed", "timeouts"));
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			}
			if (m.containsKey("configured")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("configured") && m.get("configured") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("configured") != null) {
				// Number.longValue narrows, so 4.0 becomes 4.
				v.configured = ((Number) m.get("configured")).longValue();
			}
			if (m.containsKey("used")) {
				v.presentFields |= 2L;
			}
			if (m.containsKey("used") && m.get("used") == null) {
				v.nullFields |= 2L;
			}
			if (m.get("used") != null) {
				v.used = ((Number) m.get("used")).longValue();
			}
			if (m.containsKey("allowed")) {
				v.presentFields |= 4L;
			}
			if (m.containsKey("allowed") && m.get("allowed") == null) {
				v.nullFields |= 4L;
			}
			if (m.get("allowed") != null) {
				v.allowed = ((Number) m.get("allowed")).longValue();
			}
			if (m.containsKey("timeouts")) {
				v.presentFields |= 8L;
			}
			if (m.containsKey("timeouts") && m.get("timeouts") == null) {
				v.nullFields |= 8L;
			}
			if (m.get("timeouts") != null) {
				v.timeouts = ((Number) m.get("timeouts")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			// Counts come back in declaration order.
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("configured", (nullFields & 1L) != 0 ? null : configured);
			}
			if ((presentFields & 2L) != 0) {
				m.put("used", (nullFields & 2L) != 0 ? null : used);
			}
			if ((presentFields & 4L) != 0) {
				m.put("allowed", (nullFields & 4L) != 0 ? null : allowed);
			}
			if ((presentFields & 8L) != 0) {
				m.put("timeouts", (nullFields & 8L) != 0 ? null : timeouts);
			}
			return m;
		}
	}

	/**
	 * Free-keyed map of retry counts, one entry row per key.
	 */
	@Entity(name = "ind_RunSummaryRetries")
	@Immutable
	@Table(name = "ind_v_run_summary_retries")
	public static class RunSummaryRetries extends Value {
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<RunSummaryRetriesEntries> entries = new ArrayList<>();

		/**
		 * Null yields null. Keys become text, and values must be Numbers.
		 */
		public static RunSummaryRetries of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryRetries v = new RunSummaryRetries();
			var entries = new ArrayList<Map<String, Object>>();
			((Map<?, ?>) input).forEach((k, entryValue) -> {
				var e = new LinkedHashMap<String, Object>();
				e.put("key", k.toString());
				e.put("value", entryValue);
				entries.add(e);
			});
			// The wrapper always has entries, so bit 0 is set.
			Map<String, ?> m = Map.of("entries", entries);
			if (m.containsKey("entries")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("entries") && m.get("entries") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("entries") != null) {
				// Each entry row is linked and numbered from 0.
				for (Object x : (Collection<Object>) m.get("entries")) {
					var item = RunSummaryRetriesEntries.of(x);
					item.owner = v;
					item.itemOrder = v.entries.size();
					v.entries.add(item);
				}
			}
			return v;
		}

		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
			}
			var result = new LinkedHashMap<String, Object>();
			// Rebuilds the retry map in stored order.
			for (var entry : (List<Object>) m.getOrDefault("entries", List.of())) {
				var e = (Map<?, ?>) entry;
				result.put(e.get("key").toString(), e.get("value"));
			}
			return result;
		}
	}

	/**
	 * One key/Long row of the retry map.
	 */
	@Entity(name = "ind_RunSummaryRetriesEntries")
	@Immutable
	@Table(name = "ind_v_run_summary_retries_entries")
	public static class RunSummaryRetriesEntries extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummaryRetries owner;

		@Column(name = "item_order")
		int itemOrder;
		@Column(name = "v_key", length = Integer.MAX_VALUE)
		String key;
		@Column(name = "v_value")
		Long value;

		/**
		 * Only key and value are allowed.
		 */
		public static RunSummaryRetriesEntries of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryRetriesEntries v = new RunSummaryRetriesEntries();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("key", "value"));
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			}
			if (m.containsKey("key")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("key") && m.get("key") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("key") != null) {
				v.key = m.get("key").toString();
			}
			if (m.containsKey("value")) {
				v.presentFields |= 2L;
			}
			if (m.containsKey("value") && m.get("value") == null) {
				v.nullFields |= 2L;
			}
			if (m.get("value") != null) {
				// A fractional count such as 2.5 is stored as 2.
				v.value = ((Number) m.get("value")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			// key comes back as text or "", value as a Long or null.
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
			}
			if ((presentFields & 2L) != 0) {
				m.put("value", (nullFields & 2L) != 0 ? null : value);
			}
			return m;
		}
	}

	/**
	 * One element of RunSummary.warnings, stored as text.
	 */
	@Entity(name = "ind_RunSummaryWarnings")
	@Immutable
	@Table(name = "ind_v_run_summary_warnings")
	public static class RunSummaryWarnings extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummary owner;

		@Column(name = "item_order")
		int itemOrder;
		@Column(name = "v_value", length = Integer.MAX_VALUE)
		String value;

		/**
		 * Has no null guard: a null element is wrapped and recorded as present and null.
		 */
		public static RunSummaryWarnings of(Object input) {
			RunSummaryWarnings v = new RunSummaryWarnings();
			// singletonMap accepts a null value, so the key is always present.
			Map<String, ?> m = Collections.singletonMap("value", input);
			if (m.containsKey("value")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("value") && m.get("value") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("value") != null) {
				v.value = m.get("value").toString();
			}
			return v;
		}

		/**
		 * Returns the bare element, not a map.
		 */
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("value", (nullFields & 1L) != 0 ? null : value == null ? "" : value);
			}
			// Yields null for a null element, and otherwise the text.
			return m.get("value");
		}
	}

	/**
	 * Seven nullable Long progress counters.
	 */
	@Entity(name = "ind_RunSummaryProgress")
	@Immutable
	@Table(name = "ind_v_run_summary_progress")
	public static class RunSummaryProgress extends Value {
		@Column(name = "v_tasks")
		Long tasks;
		@Column(name = "v_done")
		Long done;
		@Column(name = "v_running")
		Long running;
		@Column(name = "v_pending")
		Long pending;
		@Column(name = "v_held")
		Long held;
		@Column(name = "v_failed")
		Long failed;
		@Column(name = "v_cancelled")
		Long cancelled;

		/**
		 * Null yields null. Allowed keys are tasks, done, running, pending, held, failed and
		 * cancelled.
		 */
		public static RunSummaryProgress of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryProgress v = new RunSummaryProgress();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("tasks", "done", "running", "pending", "held", "failed", "cancelled"));
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			}
			// Masks 1 to 64 follow the key order above.
			if (m.containsKey("tasks")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("tasks") && m.get("tasks") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("tasks") != null) {
				v.tasks = ((Number) m.get("tasks")).longValue();
			}
			if (m.containsKey("done")) {
				v.presentFields |= 2L;
			}
			if (m.containsKey("done") && m.get("done") == null) {
				v.nullFields |= 2L;
			}
			if (m.get("done") != null) {
				v.done = ((Number) m.get("done")).longValue();
			}
			if (m.containsKey("running")) {
				v.presentFields |= 4L;
			}
			if (m.containsKey("running") && m.get("running") == null) {
				v.nullFields |= 4L;
			}
			if (m.get("running") != null) {
				v.running = ((Number) m.get("running")).longValue();
			}
			if (m.containsKey("pending")) {
				v.presentFields |= 8L;
			}
			if (m.containsKey("pending") && m.get("pending") == null) {
				v.nullFields |= 8L;
			}
			if (m.get("pending") != null) {
				v.pending = ((Number) m.get("pending")).longValue();
			}
			if (m.containsKey("held")) {
				v.presentFields |= 16L;
			}
			if (m.containsKey("held") && m.get("held") == null) {
				v.nullFields |= 16L;
			}
			if (m.get("held") != null) {
				v.held = ((Number) m.get("held")).longValue();
			}
			if (m.containsKey("failed")) {
				v.presentFields |= 32L;
			}
			if (m.containsKey("failed") && m.get("failed") == null) {
				v.nullFields |= 32L;
			}
			if (m.get("failed") != null) {
				v.failed = ((Number) m.get("failed")).longValue();
			}
			if (m.containsKey("cancelled")) {
				v.presentFields |= 64L;
			}
			if (m.containsKey("cancelled") && m.get("cancelled") == null) {
				v.nullFields |= 64L;
			}
			if (m.get("cancelled") != null) {
				v.cancelled = ((Number) m.get("cancelled")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			// Each present counter comes back as a Long or null.
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("tasks", (nullFields & 1L) != 0 ? null : tasks);
			}
			if ((presentFields & 2L) != 0) {
				m.put("done", (nullFields & 2L) != 0 ? null : done);
			}
			if ((presentFields & 4L) != 0) {
				m.put("running", (nullFields & 4L) != 0 ? null : running);
			}
			if ((presentFields & 8L) != 0) {
				m.put("pending", (nullFields & 8L) != 0 ? null : pending);
			}
			if ((presentFields & 16L) != 0) {
				m.put("held", (nullFields & 16L) != 0 ? null : held);
			}
			if ((presentFields & 32L) != 0) {
				m.put("failed", (nullFields & 32L) != 0 ? null : failed);
			}
			if ((presentFields & 64L) != 0) {
				m.put("cancelled", (nullFields & 64L) != 0 ? null : cancelled);
			}
			return m;
		}
	}

    /**
     * A wide task summary with 53 optional keys; any subset may be given, and unset fields stay
     * null and are left out of value().
     */
    @Entity(name = "ind_TaskSummary")
    @Immutable
    @Table(name = "ind_v_task_summary")
    public static class TaskSummary extends Value {
        /**
         * Builds a row from a structured map, rejecting unknown keys and recording
         * which keys were present and which were explicitly null. Null input gives null.
         */
        public static TaskSummary of(Object input){
            // Bits run from 0 for added to 52 for coverage, in the order of the checks below.
            if(input == null){
                return null;
            }
            TaskSummary v = new TaskSummary();
            Map<String, ?> m = (Map) input;
            TreeSet<String> unknown = new TreeSet<>(m.keySet());
            // The list of all 53 allowed keys. A key missing here is rejected as unmapped even if
            // a field exists for it.
            unknown.removeAll(Set.of("added", "modified", "removed",
                    "notObserved", "outOfScope", "readded", "unchanged",
                    "schema", "table", "method", "listed", "schemas",
                    "observed", "writes", "liveBefore", "removalRatio",
                    "held", "holdReason", "ignored", "tables",
                    "measurements", "statuses", "foreignKeys",
                    "sequences", "columns", "values", "valueRows",
                    "findings", "staleFindings", "sample", "skipped",
                    "kind", "checked", "rechecked", "verdicts", "reasons",
                    "checks", "keyCandidates", "linkCandidates",
                    "counters", "linked", "statsColumns", "rangeColumns",
                    "typeValueColumns", "parentKeys", "comparisons",
                    "droppedByCap", "activeInferredKeys", "activeInferredLinks",
                    "keyTables", "linkTables", "elapsedMs", "coverage"));
            if(!unknown.isEmpty()){
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if(m.containsKey("added")) v.presentFields |= 1L << 0;
            if(m.containsKey("added") && m.get("added") == null) v.nullFields |= 1L << 0;
            if(m.get("added") != null) v.added = ((Number) m.get("added")).longValue();
            if(m.containsKey("modified")) v.presentFields |= 1L << 1;
            if(m.containsKey("modified") && m.get("modified") == null) v.nullFields |= 1L << 1;
            if(m.get("modified") != null) v.modified = ((Number) m.get("modified")).longValue();
            if(m.containsKey("removed")) v.presentFields |= 1L << 2;
            if(m.containsKey("removed") && m.get("removed") == null) v.nullFields |= 1L << 2;
            if(m.get("removed") != null) v.removed = ((Number) m.get("removed")).longValue();
            if(m.containsKey("notObserved")) v.presentFields |= 1L << 3;
            if(m.containsKey("notObserved") && m.get("notObserved") == null) v.nullFields |= 1L << 3;
            if(m.get("notObserved") != null) v.notObserved = ((Number) m.get("notObserved")).longValue();
            if(m.containsKey("outOfScope")) v.presentFields |= 1L << 4;
            if(m.containsKey("outOfScope") && m.get("outOfScope") == null) v.nullFields |= 1L << 4;
            if(m.get("outOfScope") != null) v.outOfScope = ((Number) m.get("outOfScope")).longValue();
            if(m.containsKey("readded")) v.presentFields |= 1L << 5;
            if(m.containsKey("readded") && m.get("readded") == null) v.nullFields |= 1L << 5;
            if(m.get("readded") != null) v.readded = ((Number) m.get("readded")).longValue();
            if(m.containsKey("unchanged")) v.presentFields |= 1L << 6;
            if(m.containsKey("unchanged") && m.get("unchanged") == null) v.nullFields |= 1L << 6;
            if(m.get("unchanged") != null) v.unchanged = ((Number) m.get("unchanged")).longValue();
            if(m.containsKey("schema")) v.presentFields |= 1L << 7;
            if(m.containsKey("schema") && m.get("schema") == null) v.nullFields |= 1L << 7;
            if(m.get("schema") != null) v.schema = m.get("schema").toString();
            if(m.containsKey("table")) v.presentFields |= 1L << 8;
            if(m.containsKey("table") && m.get("table") == null) v.nullFields |= 1L << 8;
            if(m.get("table") != null) v.table = m.get("table").toString();
            if(m.containsKey("method")) v.presentFields |= 1L << 9;
            if(m.containsKey("method") && m.get("method") == null) v.nullFields |= 1L << 9;
            if(m.get("method") != null) v.method = m.get("method").toString();
            if(m.containsKey("listed")) v.presentFields |= 1L << 10;
            if(m.containsKey("listed") && m.get("listed") == null) v.nullFields |= 1L << 10;
            // listed takes two shapes: a Boolean goes to listedFlag, and any other non-null value
            // must be a Number and goes to listedCount. For {"listed": true} only listedFlag is
            // set; for {"listed": 7}, listedCount is 7.
            if(m.get("listed") instanceof Boolean b) v.listedFlag = b;
            else if(m.get("listed") != null) v.listedCount = ((Number) m.get("listed")).longValue();
            if(m.containsKey("schemas")) v.presentFields |= 1L << 11;
            if(m.containsKey("schemas") && m.get("schemas") == null) v.nullFields |= 1L << 11;
            if(m.get("schemas") != null) v.schemas = ((Number) m.get("schemas")).longValue();
            if(m.containsKey("observed")) v.presentFields |= 1L << 12;
            if(m.containsKey("observed") && m.get("observed") == null) v.nullFields |= 1L << 12;
            if(m.get("observed") != null) v.observed = ((Number) m.get("observed")).longValue();
            if(m.containsKey("writes")) v.presentFields |= 1L << 13;
            if(m.containsKey("writes") && m.get("writes") == null) v.nullFields |= 1L << 13;
            if(m.get("writes") != null) v.writes = ((Number) m.get("writes")).longValue();
            if(m.containsKey("liveBefore")) v.presentFields |= 1L << 14;
            if(m.containsKey("liveBefore") && m.get("liveBefore") == null) v.nullFields |= 1L << 14;
            if(m.get("liveBefore") != null) v.liveBefore = ((Number) m.get("liveBefore")).longValue();
            if(m.containsKey("removalRatio")) v.presentFields |= 1L << 15;
            if(m.containsKey("removalRatio") && m.get("removalRatio") == null) v.nullFields |= 1L << 15;
            // Converted through BigDecimal(toString). A Double 0.25 becomes 0.25, the String
            // "0.25" works too, and "abc" fails with NumberFormatException.
            if(m.get("removalRatio") != null) v.removalRatio = new BigDecimal(m.get("removalRatio").toString());
            if(m.containsKey("held")) v.presentFields |= 1L << 16;
            if(m.containsKey("held") && m.get("held") == null) v.nullFields |= 1L << 16;
            // held here is a Boolean, unlike the held list of RunSummary.
            if(m.get("held") != null) v.held = (Boolean) m.get("held");
            if(m.containsKey("holdReason")) v.presentFields |= 1L << 17;
            if(m.containsKey("holdReason") && m.get("holdReason") == null) v.nullFields |= 1L << 17;
            if(m.get("holdReason") != null) v.holdReason = m.get("holdReason").toString();
            if(m.containsKey("ignored")) v.presentFields |= 1L << 18;
            if(m.containsKey("ignored") && m.get("ignored") == null) v.nullFields |= 1L << 18;
            if(m.get("ignored") != null) v.ignored = ((Number) m.get("ignored")).longValue();
            if(m.containsKey("tables")) v.presentFields |= 1L << 19;
            if(m.containsKey("tables") && m.get("tables") == null) v.nullFields |= 1L << 19;
            if(m.get("tables") != null) v.tables = ((Number) m.get("tables")).longValue();
            if(m.containsKey("measurements")) v.presentFields |= 1L << 20;
            if(m.containsKey("measurements") && m.get("measurements") == null) v.nullFields |= 1L << 20;
            if(m.get("measurements") != null) v.measurements = ((Number) m.get("measurements")).longValue();
            if(m.containsKey("statuses")) v.presentFields |= 1L << 21;
            if(m.containsKey("statuses") && m.get("statuses") == null) v.nullFields |= 1L << 21;
            // statuses is a free-keyed map of numbers.
            if(m.get("statuses") != null) v.statuses = TaskSummaryStatuses.of(m.get("statuses"));
            if(m.containsKey("foreignKeys")) v.presentFields |= 1L << 22;
            if(m.containsKey("foreignKeys") && m.get("foreignKeys") == null) v.nullFields |= 1L << 22;
            if(m.get("foreignKeys") != null) v.foreignKeys = ((Number) m.get("foreignKeys")).longValue();
            if(m.containsKey("sequences")) v.presentFields |= 1L << 23;
            if(m.containsKey("sequences") && m.get("sequences") == null) v.nullFields |= 1L << 23;
            if(m.get("sequences") != null) v.sequences = ((Number) m.get("sequences")).longValue();
            if(m.containsKey("columns")) v.presentFields |= 1L << 24;
            if(m.containsKey("columns") && m.get("columns") == null) v.nullFields |= 1L << 24;
            if(m.get("columns") != null) v.columns = ((Number) m.get("columns")).longValue();
            if(m.containsKey("values")) v.presentFields |= 1L << 25;
            if(m.containsKey("values") && m.get("values") == null) v.nullFields |= 1L << 25;
            if(m.get("values") != null) v.values = m.get("values").toString();
            if(m.containsKey("valueRows")) v.presentFields |= 1L << 26;
            if(m.containsKey("valueRows") && m.get("valueRows") == null) v.nullFields |= 1L << 26;
            if(m.get("valueRows") != null) v.valueRows = ((Number) m.get("valueRows")).longValue();
            if(m.containsKey("findings")) v.presentFields |= 1L << 27;
            if(m.containsKey("findings") && m.get("findings") == null) v.nullFields |= 1L << 27;
            if(m.get("findings") != null) v.findings = ((Number) m.get("findings")).longValue();
            if(m.containsKey("staleFindings")) v.presentFields |= 1L << 28;
            if(m.containsKey("staleFindings") && m.get("staleFindings") == null) v.nullFields |= 1L << 28;
            if(m.get("staleFindings") != null) v.staleFindings = ((Number) m.get("staleFindings")).longValue();
            if(m.containsKey("sample")) v.presentFields |= 1L << 29;
            if(m.containsKey("sample") && m.get("sample") == null) v.nullFields |= 1L << 29;
            // sample must be a map of status, method, rows, seed and reason.
            if(m.get("sample") != null) v.sample = TaskSummarySample.of(m.get("sample"));
            if(m.containsKey("skipped")) v.presentFields |= 1L << 30;
            if(m.containsKey("skipped") && m.get("skipped") == null) v.nullFields |= 1L << 30;
            // skipped may be any JSON-like value; AttributeValue stores it as a typed tree.
            if(m.get("skipped") != null) v.skipped = AttributeValue.of(m.get("skipped"));
            // 1L keeps the shift in long arithmetic. Int 1 << 31 is negative, and int 1 << 32
            // wraps back to 1, which would clash with bit 0.
            if(m.containsKey("kind")) v.presentFields |= 1L << 31;
            if(m.containsKey("kind") && m.get("kind") == null) v.nullFields |= 1L << 31;
            if(m.get("kind") != null) v.kind = m.get("kind").toString();
            // Bit 32, mask 4294967296, sits beyond the int range.
            if(m.containsKey("checked")) v.presentFields |= 1L << 32;
            if(m.containsKey("checked") && m.get("checked") == null) v.nullFields |= 1L << 32;
            if(m.get("checked") != null) v.checked = ((Number) m.get("checked")).longValue();
            if(m.containsKey("rechecked")) v.presentFields |= 1L << 33;
            if(m.containsKey("rechecked") && m.get("rechecked") == null) v.nullFields |= 1L << 33;
            if(m.get("rechecked") != null) v.rechecked = ((Number) m.get("rechecked")).longValue();
            if(m.containsKey("verdicts")) v.presentFields |= 1L << 34;
            if(m.containsKey("verdicts") && m.get("verdicts") == null) v.nullFields |= 1L << 34;
            if(m.get("verdicts") != null) v.verdicts = TaskSummaryVerdicts.of(m.get("verdicts"));
            if(m.containsKey("reasons")) v.presentFields |= 1L << 35;
            if(m.containsKey("reasons") && m.get("reasons") == null) v.nullFields |= 1L << 35;
            if(m.get("reasons") != null) v.reasons = TaskSummaryReasons.of(m.get("reasons"));
            if(m.containsKey("checks")) v.presentFields |= 1L << 36;
            if(m.containsKey("checks") && m.get("checks") == null) v.nullFields |= 1L << 36;
            if(m.get("checks") != null) v.checks = TaskSummaryChecks.of(m.get("checks"));
            if(m.containsKey("keyCandidates")) v.presentFields |= 1L << 37;
            if(m.containsKey("keyCandidates") && m.get("keyCandidates") == null) v.nullFields |= 1L << 37;
            if(m.get("keyCandidates") != null) v.keyCandidates = ((Number) m.get("keyCandidates")).longValue();
            if(m.containsKey("linkCandidates")) v.presentFields |= 1L << 38;
            if(m.containsKey("linkCandidates") && m.get("linkCandidates") == null) v.nullFields |= 1L << 38;
            if(m.get("linkCandidates") != null) v.linkCandidates = ((Number) m.get("linkCandidates")).longValue();
            if(m.containsKey("counters")) v.presentFields |= 1L << 39;
            if(m.containsKey("counters") && m.get("counters") == null) v.nullFields |= 1L << 39;
            if(m.get("counters") != null) v.counters = ((Number) m.get("counters")).longValue();
            if(m.containsKey("linked")) v.presentFields |= 1L << 40;
            if(m.containsKey("linked") && m.get("linked") == null) v.nullFields |= 1L << 40;
            if(m.get("linked") != null) v.linked = ((Number) m.get("linked")).longValue();
            if(m.containsKey("statsColumns")) v.presentFields |= 1L << 41;
            if(m.containsKey("statsColumns") && m.get("statsColumns") == null) v.nullFields |= 1L << 41;
            if(m.get("statsColumns") != null) v.statsColumns = ((Number) m.get("statsColumns")).longValue();
            if(m.containsKey("rangeColumns")) v.presentFields |= 1L << 42;
            if(m.containsKey("rangeColumns") && m.get("rangeColumns") == null) v.nullFields |= 1L << 42;
            if(m.get("rangeColumns") != null) v.rangeColumns = ((Number) m.get("rangeColumns")).longValue();
            if(m.containsKey("typeValueColumns")) v.presentFields |= 1L << 43;
            if(m.containsKey("typeValueColumns") && m.get("typeValueColumns") == null) v.nullFields |= 1L << 43;
            if(m.get("typeValueColumns") != null) v.typeValueColumns = ((Number) m.get("typeValueColumns")).longValue();
            if(m.containsKey("parentKeys")) v.presentFields |= 1L << 44;
            if(m.containsKey("parentKeys") && m.get("parentKeys") == null) v.nullFields |= 1L << 44;
            if(m.get("parentKeys") != null) v.parentKeys = ((Number) m.get("parentKeys")).longValue();
            if(m.containsKey("comparisons")) v.presentFields |= 1L << 45;
            if(m.containsKey("comparisons") && m.get("comparisons") == null) v.nullFields |= 1L << 45;
            if(m.get("comparisons") != null) v.comparisons = ((Number) m.get("comparisons")).longValue();
            if(m.containsKey("droppedByCap")) v.presentFields |= 1L << 46;
            if(m.containsKey("droppedByCap") && m.get("droppedByCap") == null) v.nullFields |= 1L << 46;
            if(m.get("droppedByCap") != null) v.droppedByCap = ((Number) m.get("droppedByCap")).longValue();
            if(m.containsKey("activeInferredKeys")) v.presentFields |= 1L << 47;
            if(m.containsKey("activeInferredKeys") && m.get("activeInferredKeys") == null) v.nullFields |= 1L << 47;
            if(m.get("activeInferredKeys") != null) v.activeInferredKeys = ((Number) m.get("activeInferredKeys")).longValue();
            if(m.containsKey("activeInferredLinks")) v.presentFields |= 1L << 48;
            if(m.containsKey("activeInferredLinks") && m.get("activeInferredLinks") == null) v.nullFields |= 1L << 48;
            if(m.get("activeInferredLinks") != null) v.activeInferredLinks = ((Number) m.get("activeInferredLinks")).longValue();
            if(m.containsKey("keyTables")) v.presentFields |= 1L << 49;
            if(m.containsKey("keyTables") && m.get("keyTables") == null) v.nullFields |= 1L << 49;
            if(m.get("keyTables") != null) v.keyTables = ((Number) m.get("keyTables")).longValue();
            if(m.containsKey("linkTables")) v.presentFields |= 1L << 50;
            if(m.containsKey("linkTables") && m.get("linkTables") == null) v.nullFields |= 1L << 50;
            if(m.get("linkTables") != null) v.linkTables = ((Number) m.get("linkTables")).longValue();
            if(m.containsKey("elapsedMs")) v.presentFields |= 1L << 51;
            if(m.containsKey("elapsedMs") && m.get("elapsedMs") == null) v.nullFields |= 1L << 51;
            if(m.get("elapsedMs") != null) v.elapsedMs = ((Number) m.get("elapsedMs")).longValue();
            if(m.containsKey("coverage")) v.presentFields |= 1L << 52;
            if(m.containsKey("coverage") && m.get("coverage") == null) v.nullFields |= 1L << 52;
            // coverage is a map whose values are objects with status, count and detail.
            if(m.get("coverage") != null) v.coverage = TaskSummaryCoverage.of(m.get("coverage"));
            return v;
        }
        /**
         * Field declaration order does not affect the mapping; the bit layout is fixed by of() and
         * value().
         */
        @Column(name = "v_added")
        Long added;
        @Column(name = "v_modified")
        Long modified;
        @Column(name = "v_removed")
        Long removed;
        @Column(name = "v_not_observed")
        Long notObserved;
        @Column(name = "v_out_of_scope")
        Long outOfScope;
        @Column(name = "v_readded")
        Long readded;
        @Column(name = "v_unchanged")
        Long unchanged;
        @Column(name = "v_schema", length = 1000)
        String schema;
        @Column(name = "v_table", length = 1000)
        String table;
        @Column(name = "v_method", length = 1000)
        String method;
        /**
         * Only one of listedFlag and listedCount is set by of().
         */
        @Column(name = "v_listed_flag")
        Boolean listedFlag;
        @Column(name = "v_listed_count")
        Long listedCount;
        @Column(name = "v_schemas")
        Long schemas;
        @Column(name = "v_observed")
        Long observed;
        @Column(name = "v_writes")
        Long writes;
        @Column(name = "v_live_before")
        Long liveBefore;
        /**
         * Declared with precision 38 and scale 18.
         */
        @Column(name = "v_removal_ratio", precision = 38, scale = 18)
        BigDecimal removalRatio;
        @Column(name = "v_held")
        Boolean held;
        @Column(name = "v_hold_reason", length = 1000)
        String holdReason;
        @Column(name = "v_ignored")
        Long ignored;
        @Column(name = "v_tables")
        Long tables;
        @Column(name = "v_measurements")
        Long measurements;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "statuses_id")
        TaskSummaryStatuses statuses;
        @Column(name = "v_foreign_keys")
        Long foreignKeys;
        @Column(name = "v_sequences")
        Long sequences;
        @Column(name = "v_columns")
        Long columns;
        @Column(name = "v_values", length = 1000)
        String values;
        @Column(name = "v_value_rows")
        Long valueRows;
        @Column(name = "v_findings")
        Long findings;
        @Column(name = "v_stale_findings")
        Long staleFindings;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "sample_id")
        TaskSummarySample sample;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "skipped_id")
        AttributeValue skipped;
        @Column(name = "v_kind", length = 1000)
        String kind;
        @Column(name = "v_checked")
        Long checked;
        @Column(name = "v_rechecked")
        Long rechecked;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "verdicts_id")
        TaskSummaryVerdicts verdicts;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "reasons_id")
        TaskSummaryReasons reasons;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "checks_id")
        TaskSummaryChecks checks;
        @Column(name = "v_key_candidates")
        Long keyCandidates;
        @Column(name = "v_link_candidates")
        Long linkCandidates;
        @Column(name = "v_counters")
        Long counters;
        @Column(name = "v_linked")
        Long linked;
        @Column(name = "v_stats_columns")
        Long statsColumns;
        @Column(name = "v_range_columns")
        Long rangeColumns;
        @Column(name = "v_type_value_columns")
        Long typeValueColumns;
        @Column(name = "v_parent_keys")
        Long parentKeys;
        @Column(name = "v_comparisons")
        Long comparisons;
        @Column(name = "v_dropped_by_cap")
        Long droppedByCap;
        @Column(name = "v_active_inferred_keys")
        Long activeInferredKeys;
        @Column(name = "v_active_inferred_links")
        Long activeInferredLinks;
        @Column(name = "v_key_tables")
        Long keyTables;
        @Column(name = "v_link_tables")
        Long linkTables;
        @Column(name = "v_elapsed_ms")
        Long elapsedMs;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "coverage_id")
        TaskSummaryCoverage coverage;

        /**
         * Emits keys in bit order. Each mask equals 1L << n, for example 128 for schema at bit 7.
         */
        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) m.put("added", (nullFields & 1L) != 0 ? null : added);
            if ((presentFields & 2L) != 0) m.put("modified", (nullFields & 2L) != 0 ? null : modified);
            if ((presentFields & 4L) != 0) m.put("removed", (nullFields & 4L) != 0 ? null : removed);
            if ((presentFields & 8L) != 0) m.put("notObserved", (nullFields & 8L) != 0 ? null : notObserved);
            if ((presentFields & 16L) != 0) m.put("outOfScope", (nullFields & 16L) != 0 ? null : outOfScope);
            if ((presentFields & 32L) != 0) m.put("readded", (nullFields & 32L) != 0 ? null : readded);
            if ((presentFields & 64L) != 0) m.put("unchanged", (nullFields & 64L) != 0 ? null : unchanged);
            // Text fields fall back to "" when a present, non-null value reads back as null.
            if ((presentFields & 128L) != 0) m.put("schema", (nullFields & 128L) != 0 ? null : schema == null ? "" : schema);
            if ((presentFields & 256L) != 0) m.put("table", (nullFields & 256L) != 0 ? null : table == null ? "" : table);
            if ((presentFields & 512L) != 0) m.put("method", (nullFields & 512L) != 0 ? null : method == null ? "" : method);
            // listedFlag wins when set; otherwise listedCount is returned, which may be null.
            if ((presentFields & 1024L) != 0) m.put("listed", (nullFields & 1024L) != 0 ? null : listedFlag != null ? (Object) listedFlag : listedCount);
            if ((presentFields & 2048L) != 0) m.put("schemas", (nullFields & 2048L) != 0 ? null : schemas);
            if ((presentFields & 4096L) != 0) m.put("observed", (nullFields & 4096L) != 0 ? null : observed);
            if ((presentFields & 8192L) != 0) m.put("writes", (nullFields & 8192L) != 0 ? null : writes);
            if ((presentFields & 16384L) != 0) m.put("liveBefore", (nullFields & 16384L) != 0 ? null : liveBefore);
            // removalRatio comes back as a BigDecimal, not a Double.
            if ((presentFields & 32768L) != 0) m.put("removalRatio", (nullFields & 32768L) != 0 ? null : removalRatio);
            if ((presentFields & 65536L) != 0) m.put("held", (nullFields & 65536L) != 0 ? null : held);
            if ((presentFields & 131072L) != 0) m.put("holdReason", (nullFields & 131072L) != 0 ? null : holdReason == null ? "" : holdReason);
            if ((presentFields & 262144L) != 0) m.put("ignored", (nullFields & 262144L) != 0 ? null : ignored);
            if ((presentFields & 524288L) != 0) m.put("tables", (nullFields & 524288L) != 0 ? null : tables);
            if ((presentFields & 1048576L) != 0) m.put("measurements", (nullFields & 1048576L) != 0 ? null : measurements);
            if ((presentFields & 2097152L) != 0) m.put("statuses", (nullFields & 2097152L) != 0 ? null : statuses == null ? null : statuses.value());
            if ((presentFields & 4194304L) != 0) m.put("foreignKeys", (nullFields & 4194304L) != 0 ? null : foreignKeys);
            if ((presentFields & 8388608L) != 0) m.put("sequences", (nullFields & 8388608L) != 0 ? null : sequences);
            if ((presentFields & 16777216L) != 0) m.put("columns", (nullFields & 16777216L) != 0 ? null : columns);
            if ((presentFields & 33554432L) != 0) m.put("values", (nullFields & 33554432L) != 0 ? null : values == null ? "" : values);
            if ((presentFields & 67108864L) != 0) m.put("valueRows", (nullFields & 67108864L) != 0 ? null : valueRows);
            if ((presentFields & 134217728L) != 0) m.put("findings", (nullFields & 134217728L) != 0 ? null : findings);
            if ((presentFields & 268435456L) != 0) m.put("staleFindings", (nullFields & 268435456L) != 0 ? null : staleFindings);
            if ((presentFields & 536870912L) != 0) m.put("sample", (nullFields & 536870912L) != 0 ? null : sample == null ? null : sample.value());
            // skipped is rebuilt by AttributeValue.value(), which returns maps, lists or scalars.
            if ((presentFields & 1073741824L) != 0) m.put("skipped", (nullFields & 1073741824L) != 0 ? null : skipped == null ? null : skipped.value());
            // 2147483648 equals 1L << 31, the kind bit.
            if ((presentFields & 2147483648L) != 0) m.put("kind", (nullFields & 2147483648L) != 0 ? null : kind == null ? "" : kind);
            if ((presentFields & 4294967296L) != 0) m.put("checked", (nullFields & 4294967296L) != 0 ? null : checked);
            if ((presentFields & 8589934592L) != 0) m.put("rechecked", (nullFields & 8589934592L) != 0 ? null : rechecked);
            if ((presentFields & 17179869184L) != 0) m.put("verdicts", (nullFields & 17179869184L) != 0 ? null : verdicts == null ? null : verdicts.value());
            if ((presentFields & 34359738368L) != 0) m.put("reasons", (nullFields & 34359738368L) != 0 ? null : reasons == null ? null : reasons.value());
            if ((presentFields & 68719476736L) != 0) m.put("checks", (nullFields & 68719476736L) != 0 ? null : checks == null ? null : checks.value());
            if ((presentFields & 137438953472L) != 0) m.put("keyCandidates", (nullFields & 137438953472L) != 0 ? null : keyCandidates);
            if ((presentFields & 274877906944L) != 0) m.put("linkCandidates", (nullFields & 274877906944L) != 0 ? null : linkCandidates);
            if ((presentFields & 549755813888L) != 0) m.put("counters", (nullFields & 549755813888L) != 0 ? null : counters);
            if ((presentFields & 1099511627776L) != 0) m.put("linked", (nullFields & 1099511627776L) != 0 ? null : linked);
            if ((presentFields & 2199023255552L) != 0) m.put("statsColumns", (nullFields & 2199023255552L) != 0 ? null : statsColumns);
            if ((presentFields & 4398046511104L) != 0) m.put("rangeColumns", (nullFields & 4398046511104L) != 0 ? null : rangeColumns);
            if ((presentFields & 8796093022208L) != 0) m.put("typeValueColumns", (nullFields & 8796093022208L) != 0 ? null : typeValueColumns);
            if ((presentFields & 17592186044416L) != 0) m.put("parentKeys", (nullFields & 17592186044416L) != 0 ? null : parentKeys);
            if ((presentFields & 35184372088832L) != 0) m.put("comparisons", (nullFields & 35184372088832L) != 0 ? null : comparisons);
            if ((presentFields & 70368744177664L) != 0) m.put("droppedByCap", (nullFields & 70368744177664L) != 0 ? null : droppedByCap);
            if ((presentFields & 140737488355328L) != 0) m.put("activeInferredKeys", (nullFields & 140737488355328L) != 0 ? null : activeInferredKeys);
            if ((presentFields & 281474976710656L) != 0) m.put("activeInferredLinks", (nullFields & 281474976710656L) != 0 ? null : activeInferredLinks);
            if ((presentFields & 562949953421312L) != 0) m.put("keyTables", (nullFields & 562949953421312L) != 0 ? null : keyTables);
            if ((presentFields & 1125899906842624L) != 0) m.put("linkTables", (nullFields & 1125899906842624L) != 0 ? null : linkTables);
            if ((presentFields & 2251799813685248L) != 0) m.put("elapsedMs", (nullFields & 2251799813685248L) != 0 ? null : elapsedMs);
            // 4503599627370496 equals 1L << 52, the coverage bit and the highest one used.
            if ((presentFields & 4503599627370496L) != 0) m.put("coverage", (nullFields & 4503599627370496L) != 0 ? null : coverage == null ? null : coverage.value());
            return m;
        }
    }

    /**
     * Free-keyed map of status counts, one entry row per key.
     */
    @Entity(name = "ind_TaskSummaryStatuses") @Immutable @Table(name = "ind_v_task_summary_statuses")
    public static class TaskSummaryStatuses extends Value {
        /**
         * Entry rows load eagerly in itemOrder.
         */
        @OneToMany(mappedBy = "owner", cascade = jakarta.persistence.CascadeType.ALL, fetch = jakarta.persistence.FetchType.EAGER) @org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SUBSELECT) @OrderBy("itemOrder ASC") List<TaskSummaryStatusesEntries> entries = new ArrayList<>();

        /**
         * Null yields null. Keys become text, and the entry rows check that values are numbers.
         */
        public static TaskSummaryStatuses of(Object input) {
            if (input == null) return null;
            var v = new TaskSummaryStatuses();
            // The input map is stored as an ordered list of key/value entries.
            var pairs = new ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map) input).forEach((k, x1) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", x1);
                pairs.add(e);
            });
            // The type witness makes the wrapper a Map<String, Object> holding the single entries
            // key.
            var m = java.util.Map.<String, Object>of("entries", pairs);
            if (m.containsKey("entries")) v.presentFields |= 1L;
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 1L;
            if (m.get("entries") != null) {
                // Each entry is linked back and numbered from 0.
                for (Object x : (Collection) m.get("entries")) {
                    var item = TaskSummaryStatusesEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
            // Rebuild the map from the stored entries; keys come back as Strings.
            var result = new java.util.LinkedHashMap<String, Object>();
            // The map is empty when no entries were stored.
            for (Object entry : (java.util.List) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the statuses map.
     */
    @Entity(name = "ind_TaskSummaryStatusesEntries") @Immutable @Table(name = "ind_v_task_summary_statuses_entries")
    public static class TaskSummaryStatusesEntries extends Value {
        @ManyToOne(fetch = jakarta.persistence.FetchType.LAZY) @JoinColumn(name = "owner_id") TaskSummaryStatuses owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = 2147483647) String key;
        @Column(name = "v_value") Long value;

        /**
         * Null yields null.
         */
        public static TaskSummaryStatusesEntries of(Object input) {
            if (input == null) return null;
            var v = new TaskSummaryStatusesEntries();
            // The unchecked cast fails for a non-map input.
            var m = (java.util.Map<String, Object>) input;
            {
                // Input keys the store does not map must fail the write, not vanish.
                var unknown = new java.util.TreeSet<String>(m.keySet());
                unknown.removeAll(java.util.Set.of("key", "value"));
                if (!unknown.isEmpty()) {
                    throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                }
            }
            if (m.containsKey("key")) v.presentFields |= 1L;
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 1L;
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= 2L;
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 2L;
            // A fractional value such as 3.9 is stored as 3.
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & 1L) != 0) m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
            if ((presentFields & 2L) != 0) m.put("value", (nullFields & 2L) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Sampling outcome with text status, method and reason, plus Long rows and seed.
     */
    @Entity(name = "ind_TaskSummarySample") @Immutable @Table(name = "ind_v_task_summary_sample")
    public static class TaskSummarySample extends Value {
        @Column(name = "v_status", length = 1000) String status;
        @Column(name = "v_method", length = 1000) String method;
        @Column(name = "v_rows") Long rows;
        @Column(name = "v_seed") Long seed;
        @Column(name = "v_reason", length = 1000) String reason;

        /**
         * Null yields null. Five allowed keys on masks 1 to 16.
         */
        public static TaskSummarySample of(Object input) {
            if (input == null) return null;
            var v = new TaskSummarySample();
            var m = (java.util.Map<String, Object>) input;
            {
                // Input keys the store does not map must fail the write, not vanish.
                var unknown = new java.util.TreeSet<String>(m.keySet());
                unknown.removeAll(java.util.Set.of("status", "method", "rows", "seed", "reason"));
                if (!unknown.isEmpty()) {
                    throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
                }
            }
            // status takes bit 0 and method bit 1.
            if (m.containsKey("status")) v.presentFields |= 1L;
            if (m.containsKey("status") && m.get("status") == null) v.nullFields |= 1L;
            if (m.get("status") != null) v.status = m.get("status").toString();
            if (m.containsKey("method")) v.presentFields |= 2L;
            if (m.containsKey("method") && m.get("method") == null) v.nullFields |= 2L;
            if (m.get("method") != null) v.method = m.get("method").toString();
            if (m.containsKey("rows")) v.presentFields |= 4L;
            if (m.containsKey("rows") && m.get("rows") == null) v.nullFields |= 4L;
            // rows and seed are narrowed with longValue.
            if (m.get("rows") != null) v.rows = ((Number) m.get("rows")).longValue();
            if (m.containsKey("seed")) v.presentFields |= 8L;
            if (m.containsKey("seed") && m.get("seed") == null) v.nullFields |= 8L;
            if (m.get("seed") != null) v.seed = ((Number) m.get("seed")).longValue();
            if (m.containsKey("reason")) v.presentFields |= 16L;
            if (m.containsKey("reason") && m.get("reason") == null) v.nullFields |= 16L;
            if (m.get("reason") != null) v.reason = m.get("reason").toString();
            return v;
        }

        /**
         * Keys come back in declaration order, text as "" when empty.
         */
        @Override public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) m.put("status", (nullFields & 1L) != 0 ? null : status == null ? "" : status);
            if ((presentFields & 2L) != 0) m.put("method", (nullFields & 2L) != 0 ? null : method == null ? "" : method);
            if ((presentFields & 4L) != 0) m.put("rows", (nullFields & 4L) != 0 ? null : rows);
            if ((presentFields & 8L) != 0) m.put("seed", (nullFields & 8L) != 0 ? null : seed);
            if ((presentFields & 16L) != 0) m.put("reason", (nullFields & 16L) != 0 ? null : reason == null ? "" : reason);
            return m;
        }
    }

    /**
     * Free-keyed map of verdict counts.
     */
    @Entity(name = "ind_TaskSummaryVerdicts")
    @Immutable
    @Table(name = "ind_v_task_summary_verdicts")
    public static class TaskSummaryVerdicts extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryVerdictsEntries> entries = new ArrayList<>();

        /**
         * Null yields null. The map is turned into ordered entry rows.
         */
        public static TaskSummaryVerdicts of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryVerdicts();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            // The wrapper always holds entries.
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryVerdictsEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // The lambda maps each entry row to its {key, value} map.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the verdict map.
     */
    @Entity(name = "ind_TaskSummaryVerdictsEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_verdicts_entries")
    public static class TaskSummaryVerdictsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryVerdicts owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        /**
         * Null yields null.
         */
        public static TaskSummaryVerdictsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryVerdictsEntries();
            var m = (java.util.Map<?, ?>) input;
            // The unchecked cast to Set<String> lets the TreeSet hold String keys.
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map of reasons whose values are nested maps.
     */
    @Entity(name = "ind_TaskSummaryReasons")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons")
    public static class TaskSummaryReasons extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryReasonsEntries> entries = new ArrayList<>();

        /**
         * Null yields null. Each value must be a map.
         */
        public static TaskSummaryReasons of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasons();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryReasonsEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Rebuilds a map from key to nested map.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One row of the reason map, with a nested map value.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries")
    public static class TaskSummaryReasonsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryReasons owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        /**
         * The nested map is referenced through value_id.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "value_id")
        TaskSummaryReasonsEntriesValue value;

        /**
         * Only key and value are allowed.
         */
        public static TaskSummaryReasonsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            // Parses the nested map only when it is non-null.
            if (m.get("value") != null) v.value = TaskSummaryReasonsEntriesValue.of(m.get("value"));
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            // The value comes back rebuilt, or null.
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value == null ? null : value.value());
            return m;
        }
    }

    /**
     * Inner map of a reason row.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntriesValue")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries_value")
    public static class TaskSummaryReasonsEntriesValue extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryReasonsEntriesValueEntries> entries = new ArrayList<>();

        /**
         * Converts the inner map to entry rows.
         */
        public static TaskSummaryReasonsEntriesValue of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntriesValue();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryReasonsEntriesValueEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Rebuilds the inner map from key to Long.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the inner reason map.
     */
    @Entity(name = "ind_TaskSummaryReasonsEntriesValueEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_reasons_entries_value_entries")
    public static class TaskSummaryReasonsEntriesValueEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryReasonsEntriesValue owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        /**
         * Only key and value are allowed, and the value is narrowed to Long.
         */
        public static TaskSummaryReasonsEntriesValueEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryReasonsEntriesValueEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map of check counts.
     */
    @Entity(name = "ind_TaskSummaryChecks")
    @Immutable
    @Table(name = "ind_v_task_summary_checks")
    public static class TaskSummaryChecks extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryChecksEntries> entries = new ArrayList<>();

        /**
         * Null yields null. The map is converted to entry rows.
         */
        public static TaskSummaryChecks of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryChecks();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryChecksEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Rebuilds the checks map in stored order.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the checks map.
     */
    @Entity(name = "ind_TaskSummaryChecksEntries")
    @Immutable
    @Table(name = "ind_v_task_summary_checks_entries")
    public static class TaskSummaryChecksEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        TaskSummaryChecks owner;
        @Column(name = "item_order") int itemOrder;
        @Column(name = "v_key", length = Integer.MAX_VALUE) String key;
        @Column(name = "v_value") Long value;

        /**
         * Only key and value are allowed.
         */
        public static TaskSummaryChecksEntries of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryChecksEntries();
            var m = (java.util.Map<?, ?>) input;
            var unknown = new java.util.TreeSet<>((java.util.Set<String>) m.keySet());
            unknown.removeAll(java.util.Set.of("key", "value"));
            if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            if (m.containsKey("key")) v.presentFields |= (1L << 0);
            if (m.containsKey("key") && m.get("key") == null) v.nullFields |= (1L << 0);
            if (m.get("key") != null) v.key = m.get("key").toString();
            if (m.containsKey("value")) v.presentFields |= (1L << 1);
            if (m.containsKey("value") && m.get("value") == null) v.nullFields |= (1L << 1);
            if (m.get("value") != null) v.value = ((Number) m.get("value")).longValue();
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // key comes back as text or "", value as a Long or null.
            if ((presentFields & (1L << 0)) != 0) m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
            if ((presentFields & (1L << 1)) != 0) m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
            return m;
        }
    }

    /**
     * Free-keyed map whose values are objects with status, count and detail.
     */
    @Entity(name = "ind_TaskSummaryCoverage")
    @Immutable
    @Table(name = "ind_v_task_summary_coverage")
    public static class TaskSummaryCoverage extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<TaskSummaryCoverageEntries> entries = new ArrayList<>();

        /**
         * Null yields null. Each value must be a map of the three fields.
         */
        public static TaskSummaryCoverage of(Object input) {
            if (input == null) {
                return null;
            }
            var v = new TaskSummaryCoverage();
            // turn the map into a list of key/value entry records
            var entries = new java.util.ArrayList<java.util.Map<String, Object>>();
            ((java.util.Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new java.util.LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            java.util.Map<String, ?> m = java.util.Map.of("entries", entries);
            if (m.containsKey("entries")) v.presentFields |= (1L << 0);
            if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= (1L << 0);
            if (m.get("entries") != null) {
                for (Object element : (java.util.Collection<?>) m.get("entries")) {
                    var item = TaskSummaryCoverageEntries.of(element);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new java.util.LinkedHashMap<String, Object>();
            // Rebuilds a map from key to object map.
            if ((presentFields & (1L << 0)) != 0) m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(value -> (Object) value.value()).toList());
            var result = new java.util.LinkedHashMap<String, Object>();
            for (Object entry : (java.util.List<Object>) m.getOrDefault("entries", java.util.List.of())) {
                var e = (java.util.Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

  /**
   * One row of the coverage map.
   */
  @Entity(name = "ind_TaskSummaryCoverageEntries")
  @Immutable
  @Table(name = "ind_v_task_summary_coverage_entries")
  public static class TaskSummaryCoverageEntries extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    TaskSummaryCoverage owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE)
    String key;

    /**
     * The value object is referenced through value_id.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "value_id")
    TaskSummaryCoverageEntriesValue value;

    /**
     * Only key and value are allowed.
     */
    public static TaskSummaryCoverageEntries of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskSummaryCoverageEntries v = new TaskSummaryCoverageEntries();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("key") != null) {
        v.key = m.get("key").toString();
      }
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("value") != null) {
        // Parses the nested object only when it is non-null.
        v.value = TaskSummaryCoverageEntriesValue.of(m.get("value"));
      }
      return v;
    }

    /**
     * key comes back as text or "", value as the nested map or null.
     */
    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put("key", (this.nullFields & 1L << 0) != 0 ? null : this.key == null ? "" : this.key);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        // The nested value() rebuilds status, count and detail.
        m.put(
            "value",
            (this.nullFields & 1L << 1) != 0
                ? null
                : this.value == null ? null : this.value.value());
      }
      return m;
    }
  }

  /**
   * Coverage object with text status and detail and a Long count.
   */
  @Entity(name = "ind_TaskSummaryCoverageEntriesValue")
  @Immutable
  @Table(name = "ind_v_task_summary_coverage_entries_value")
  public static class TaskSummaryCoverageEntriesValue extends Value {

    @Column(name = "v_status", length = 1000)
    String status;

    @Column(name = "v_count")
    Long count;

    /**
     * detail is declared with length Integer.MAX_VALUE, while status uses 1000.
     */
    @Column(name = "v_detail", length = Integer.MAX_VALUE)
    String detail;

    /**
     * Null yields null. Only status, count and detail are allowed.
     */
    public static TaskSummaryCoverageEntriesValue of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskSummaryCoverageEntriesValue v = new TaskSummaryCoverageEntriesValue();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("status", "count", "detail"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("status")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("status") && m.get("status") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("status") != null) {
        v.status = m.get("status").toString();
      }
      if (m.containsKey("count")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("count") && m.get("count") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("count") != null) {
        // count must be a Number and is narrowed to Long.
        v.count = ((Number) m.get("count")).longValue();
      }
      if (m.containsKey("detail")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("detail") && m.get("detail") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("detail") != null) {
        v.detail = m.get("detail").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      // Keys come back in declaration order.
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "status",
            (this.nullFields & 1L << 0) != 0 ? null : this.status == null ? "" : this.status);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put("count", (this.nullFields & 1L << 1) != 0 ? null : this.count);
      }
      if ((this.presentFields & 1L << 2) != 0) {
        m.put(
            "detail",
            (this.nullFields & 1L << 2) != 0 ? null : this.detail == null ? "" : this.detail);
      }
      return m;
    }
  }

  /**
   * Target of a task: schema, table, kind and method as text.
   */
  @Entity(name = "ind_TaskTarget")
  @Immutable
  @Table(name = "ind_v_task_target")
  public static class TaskTarget extends Value {

    @Column(name = "v_schema", length = 1000)
    String schema;

    @Column(name = "v_table", length = 1000)
    String table;

    @Column(name = "v_kind", length = 1000)
    String kind;

    @Column(name = "v_method", length = 1000)
    String method;

    /**
     * Null yields null. Four keys on masks 1 to 8.
     */
    public static TaskTarget of(final Object input) {
      if (input == null) {
        return null;
      }
      final TaskTarget v = new TaskTarget();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("schema", "table", "kind", "method"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("schema")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("schema") && m.get("schema") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("schema") != null) {
        v.schema = m.get("schema").toString();
      }
      if (m.containsKey("table")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("table") && m.get("table") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("table") != null) {
        v.table = m.get("table").toString();
      }
      if (m.containsKey("kind")) {
        v.presentFields |= 1L << 2;
      }
      if (m.containsKey("kind") && m.get("kind") == null) {
        v.nullFields |= 1L << 2;
      }
      if (m.get("kind") != null) {
        v.kind = m.get("kind").toString();
      }
      if (m.containsKey("method")) {
        v.presentFields |= 1L << 3;
      }
      if (m.containsKey("method") && m.get("method") == null) {
        v.nullFields |= 1L << 3;
      }
      if (m.get("method") != null) {
        v.method = m.get("method").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      // Each present key comes back as text or "".
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "schema",
            (this.nullFields & 1L << 0) != 0 ? null : this.schema == null ? "" : this.schema);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "table",
            (this.nullFields & 1L << 1) != 0 ? null : this.table == null ? "" : this.table);
      }
      if ((this.presentFields & 1L << 2) != 0) {
        m.put("kind", (this.nullFields & 1L << 2) != 0 ? null : this.kind == null ? "" : this.kind);
      }
      if ((this.presentFields & 1L << 3) != 0) {
        m.put(
            "method",
            (this.nullFields & 1L << 3) != 0 ? null : this.method == null ? "" : this.method);
      }
      return m;
    }
  }

  /**
   * Connection settings with url and user text only.
   */
  @Entity(name = "ind_ConnectionSettings")
  @Immutable
  @Table(name = "ind_v_connection_settings")
  public static class ConnectionSettings extends Value {

    @Column(name = "v_url", length = Integer.MAX_VALUE)
    String url;

    @Column(name = "v_user", length = Integer.MAX_VALUE)
    String user;

    /**
     * Null yields null. Only url and user are allowed.
     */
    public static ConnectionSettings of(final Object input) {
      if (input == null) {
        return null;
      }
      final ConnectionSettings v = new ConnectionSettings();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("url", "user"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("url")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("url") && m.get("url") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("url") != null) {
        v.url = m.get("url").toString();
      }
      if (m.containsKey("user")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("user") && m.get("user") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("user") != null) {
        v.user = m.get("user").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      // Both come back as text or "".
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put("url", (this.nullFields & 1L << 0) != 0 ? null : this.url == null ? "" : this.url);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put("user", (this.nullFields & 1L << 1) != 0 ? null : this.user == null ? "" : this.user);
      }
      return m;
    }
  }

  /**
   * Free-keyed map of extra text values.
   */
  @Entity(name = "ind_Extras")
  @Immutable
  @Table(name = "ind_v_extras")
  public static class Extras extends Value {

    /**
     * Entry rows load eagerly in itemOrder.
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ExtrasEntries> entries = new ArrayList<>();

    /**
     * Null yields null.
     */
    public static Extras of(final Object input) {
      if (input == null) {
        return null;
      }
      final Extras v = new Extras();
      // Collects one {key, value} map per input entry.
      final ArrayList<Map<String, Object>> entries = new ArrayList<>();
      ((Map<?, Object>) input)
          .forEach(
              (k, x) -> {
                final LinkedHashMap<String, Object> e = new LinkedHashMap<>();
                // Keys are stored as text, so a null key fails here.
                e.put("key", k.toString());
                e.put("value", x);

                entries.add(e);
              });
      // The wrapper always holds entries.
      final Map<String, ?> m = Map.of("entries", entries);
      if (m.containsKey("entries")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("entries") && m.get("entries") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("entries") != null) {
        for (final Object x : (Collection<?>) m.get("entries")) {
          final var item = ExtrasEntries.of(x);
          item.owner = v;
          // Entries are numbered from 0 in iteration order.
          item.itemOrder = v.entries.size();
          v.entries.add(item);
        }
      }
      return v;
    }

    /**
     * Rebuilds the map from the entry rows.
     */
    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "entries",
            (this.nullFields & 1L << 0) != 0
                ? null
                : this.entries.stream().map(Value::value).toList());
      }
      final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
      // Values come back as the Strings the entry rows stored.
      for (final var entry : (Collection<?>) m.getOrDefault("entries", List.of())) {
        final var e = (Map<?, ?>) entry;
        result.put(e.get("key").toString(), e.get("value"));
      }
      return result;
    }
  }

  /**
   * One key/value row of Extras, with both parts stored as text.
   */
  @Entity(name = "ind_ExtrasEntries")
  @Immutable
  @Table(name = "ind_v_extras_entries")
  public static class ExtrasEntries extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Extras owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_key", length = Integer.MAX_VALUE)
    String key;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * Only key and value are allowed.
     */
    public static ExtrasEntries of(final Object input) {
      if (input == null) {
        return null;
      }
      final ExtrasEntries v = new ExtrasEntries();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      unknown.removeAll(Set.of("key", "value"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("key")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("key") && m.get("key") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("key") != null) {
        v.key = m.get("key").toString();
      }
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("value") != null) {
        // A value such as 7 is stored as "7".
        v.value = m.get("value").toString();
      }
      return v;
    }

    @Override
    public Object value() {
      // key and value come back as text or "".
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put("key", (this.nullFields & 1L << 0) != 0 ? null : this.key == null ? "" : this.key);
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "value",
            (this.nullFields & 1L << 1) != 0 ? null : this.value == null ? "" : this.value);
      }
      return m;
    }
  }

  /**
   * Two ordered lists of reason texts, one for and one against.
   */
  @Entity(name = "ind_Reasons")
  @Immutable
  @Table(name = "ind_v_reasons")
  public static class Reasons extends Value {

    /**
     * Named forField because for cannot be a Java identifier; the map key remains "for".
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ReasonsFor> forField = new ArrayList<>();

    /**
     * against rows point back through owner_id.
     */
    @OneToMany(
        mappedBy = "owner",
        cascade = CascadeType.ALL,
        fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy(value = "itemOrder ASC")
    List<ReasonsAgainst> against = new ArrayList<>();

    /**
     * Null yields null. Only for and against are allowed.
     */
    public static Reasons of(final Object input) {
      if (input == null) {
        return null;
      }
      final Reasons v = new Reasons();
      final Map<String, ?> m = (Map<String, ?>) input;
      final TreeSet<String> unknown = new TreeSet<>(m.keySet());
      // The key is "for", not forField.
      unknown.removeAll(Set.of("for", "against"));
      if (!unknown.isEmpty()) {
        throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
      }
      if (m.containsKey("for")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("for") && m.get("for") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("for") != null) {
        // Each for element becomes a text row.
        for (final Object x : (Collection<?>) m.get("for")) {
          final var item = ReasonsFor.of(x);
          item.owner = v;
          // Numbered within the for list.
          item.itemOrder = v.forField.size();
          v.forField.add(item);
        }
      }
      if (m.containsKey("against")) {
        v.presentFields |= 1L << 1;
      }
      if (m.containsKey("against") && m.get("against") == null) {
        v.nullFields |= 1L << 1;
      }
      if (m.get("against") != null) {
        for (final Object x : (Collection<?>) m.get("against")) {
          final var item = ReasonsAgainst.of(x);
          item.owner = v;
          item.itemOrder = v.against.size();
          v.against.add(item);
        }
      }
      return v;
    }

    /**
     * Rebuilds lists of Strings under the keys "for" and "against".
     */
    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "for",
            (this.nullFields & 1L << 0) != 0
                ? null
                : this.forField.stream().map(Value::value).toList());
      }
      if ((this.presentFields & 1L << 1) != 0) {
        m.put(
            "against",
            (this.nullFields & 1L << 1) != 0
                ? null
                : this.against.stream().map(Value::value).toList());
      }
      return m;
    }
  }

  /**
   * One text element of the for list.
   */
  @Entity(name = "ind_ReasonsFor")
  @Immutable
  @Table(name = "ind_v_reasons_for")
  public static class ReasonsFor extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Reasons owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * Has no null guard; a null element is recorded as null.
     */
    public static ReasonsFor of(final Object input) {
      final ReasonsFor v = new ReasonsFor();
      // The singleton map always has the value key.
      final Map<String, ?> m = Collections.singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("value") != null) {
        v.value = m.get("value").toString();
      }
      return v;
    }

    /**
     * Returns the bare text.
     */
    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "value", (this.nullFields & 1L << 0) != 0 ? null : this.value == null ? "" : this.value);
      }
      // Yields null for a null element.
      return m.get("value");
    }
  }

  /**
   * One text element of the against list.
   */
  @Entity(name = "ind_ReasonsAgainst")
  @Immutable
  @Table(name = "ind_v_reasons_against")
  public static class ReasonsAgainst extends Value {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    Reasons owner;

    @Column(name = "item_order")
    int itemOrder;

    @Column(name = "v_value", length = Integer.MAX_VALUE)
    String value;

    /**
     * Same wrapping as ReasonsFor.
     */
    public static ReasonsAgainst of(final Object input) {
      final ReasonsAgainst v = new ReasonsAgainst();
      final Map<String, ?> m = Collections.singletonMap("value", input);
      if (m.containsKey("value")) {
        v.presentFields |= 1L << 0;
      }
      if (m.containsKey("value") && m.get("value") == null) {
        v.nullFields |= 1L << 0;
      }
      if (m.get("value") != null) {
        v.value = m.get("value").toString();
      }
      return v;
    }

    /**
     * Returns the bare text.
     */
    @Override
    public Object value() {
      final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      if ((this.presentFields & 1L << 0) != 0) {
        m.put(
            "value", (this.nullFields & 1L << 0) != 0 ? null : this.value == null ? "" : this.value);
      }
      return m.get("value");
    }
  }

    /**
     * Wide detail record with 43 optional keys. Ratios and fractions are BigDecimal, counts Long,
     * flags Boolean, and text columns use length 1000.
     */
    @Entity(name = "ind_Detail")
    @Immutable
    @Table(name = "ind_v_detail")
    public static class Detail extends Value {
        @Column(name = "v_reason", length = 1000) String reason;
        /**
         * Declared with precision 38 and scale 18.
         */
        @Column(name = "v_score", precision = 38, scale = 18) BigDecimal score;
        @Column(name = "v_table_rows") Long tableRows;
        @Column(name = "v_match_ratio", precision = 38, scale = 18) BigDecimal matchRatio;
        @Column(name = "v_distinct_match_ratio", precision = 38, scale = 18) BigDecimal distinctMatchRatio;
        @Column(name = "v_sampled_rows") Long sampledRows;
        @Column(name = "v_distinct_tested_keys") Long distinctTestedKeys;
        @Column(name = "v_distinct_matched_keys") Long distinctMatchedKeys;
        @Column(name = "v_parent_duplicate_keys") Long parentDuplicateKeys;
        @Column(name = "v_parent_rows") Long parentRows;
        @Column(name = "v_parent_fully_covered") Boolean parentFullyCovered;
        @Column(name = "v_partial_null_keys") Long partialNullKeys;
        @Column(name = "v_median") Long median;
        @Column(name = "v_p95") Long p95;
        @Column(name = "v_max") Long max;
        @Column(name = "v_parents_without_children") Long parentsWithoutChildren;
        @Column(name = "v_cached") Boolean cached;
        @Column(name = "v_row_security") Boolean rowSecurity;
        /**
         * statsStale is any JSON-like value, stored as an AttributeValue tree.
         */
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "stats_stale_id") AttributeValue statsStale;
        @Column(name = "v_unique_in_sample") Boolean uniqueInSample;
        /**
         * buckets is a free-keyed map of numbers.
         */
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "buckets_id") DetailBuckets buckets;
        @Column(name = "v_other") Long other;
        @Column(name = "v_numeric") Boolean numeric;
        @Column(name = "v_cut_values") Long cutValues;
        @Column(name = "v_sample_method", length = 1000) String sampleMethod;
        @Column(name = "v_sample_seed") Long sampleSeed;
        @Column(name = "v_sample_end", length = 1000) String sampleEnd;
        @Column(name = "v_verdict", length = 1000) String verdict;

        /**
         * An ordered list of reason texts.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC") List<DetailReasons> reasons = new ArrayList<>();
        @Column(name = "v_method", length = 1000) String method;
        @Column(name = "v_histogram_type", length = 1000) String histogramType;
        @Column(name = "v_timestamp_unknown") Boolean timestampUnknown;
        @Column(name = "v_value_encoding_unsupported") Boolean valueEncodingUnsupported;
        @Column(name = "v_statistics_status", length = 1000) String statisticsStatus;
        @Column(name = "v_population", length = 1000) String population;
        @Column(name = "v_distinct_in_bucket", precision = 38, scale = 18) BigDecimal distinctInBucket;
        @Column(name = "v_cumulative_fraction", precision = 38, scale = 18) BigDecimal cumulativeFraction;
        @Column(name = "v_bucket_fraction", precision = 38, scale = 18) BigDecimal bucketFraction;
        @Column(name = "v_inherited") Boolean inherited;
        @Column(name = "v_engine", length = 1000) String engine;
        @Column(name = "v_source", length = 1000) String source;
        @Column(name = "v_sql_state", length = 1000) String sqlState;
        @Column(name = "v_vendor_code") Long vendorCode;

        /**
         * The annotation covers the unchecked casts below.
         */
        @SuppressWarnings("unchecked")
        public static Detail of(Object input) {
            if (input == null) return null;
            Detail value = new Detail();
            // The input must be a map.
            Map<String, Object> source = (Map<String, Object>) input;
            var unmapped = new TreeSet<>(source.keySet());
            // The 43 allowed keys, in bit order.
            unmapped.removeAll(Set.of("reason", "score", "tableRows", "matchRatio", "distinctMatchRatio", "sampledRows", "distinctTestedKeys", "distinctMatchedKeys", "parentDuplicateKeys", "parentRows", "parentFullyCovered", "partialNullKeys", "median", "p95", "max", "parentsWithoutChildren", "cached", "rowSecurity", "statsStale", "uniqueInSample", "buckets", "other", "numeric", "cutValues", "sampleMethod", "sampleSeed", "sampleEnd", "verdict", "reasons", "method", "histogramType", "timestampUnknown", "valueEncodingUnsupported", "statisticsStatus", "population", "distinctInBucket", "cumulativeFraction", "bucketFraction", "inherited", "engine", "source", "sqlState", "vendorCode"));
            if (!unmapped.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unmapped);

            // Bit 0 is reason; bits run to 42 for vendorCode.
            if (source.containsKey("reason")) value.presentFields |= 1L;
            if (source.containsKey("reason") && source.get("reason") == null) value.nullFields |= 1L;
            if (source.get("reason") != null) value.reason = source.get("reason").toString();
            if (source.containsKey("score")) value.presentFields |= 1L << 1;
            if (source.containsKey("score") && source.get("score") == null) value.nullFields |= 1L << 1;
            // Parsed through BigDecimal(toString), so 0.5 becomes 0.5.
            if (source.get("score") != null) value.score = new BigDecimal(source.get("score").toString());
            if (source.containsKey("tableRows")) value.presentFields |= 1L << 2;
            if (source.containsKey("tableRows") && source.get("tableRows") == null) value.nullFields |= 1L << 2;
            if (source.get("tableRows") != null) value.tableRows = ((Number) source.get("tableRows")).longValue();
            if (source.containsKey("matchRatio")) value.presentFields |= 1L << 3;
            if (source.containsKey("matchRatio") && source.get("matchRatio") == null) value.nullFields |= 1L << 3;
            if (source.get("matchRatio") != null) value.matchRatio = new BigDecimal(source.get("matchRatio").toString());
            if (source.containsKey("distinctMatchRatio")) value.presentFields |= 1L << 4;
            if (source.containsKey("distinctMatchRatio") && source.get("distinctMatchRatio") == null) value.nullFields |= 1L << 4;
            if (source.get("distinctMatchRatio") != null) value.distinctMatchRatio = new BigDecimal(source.get("distinctMatchRatio").toString());
            if (source.containsKey("sampledRows")) value.presentFields |= 1L << 5;
            if (source.containsKey("sampledRows") && source.get("sampledRows") == null) value.nullFields |= 1L << 5;
            if (source.get("sampledRows") != null) value.sampledRows = ((Number) source.get("sampledRows")).longValue();
            if (source.containsKey("distinctTestedKeys")) value.presentFields |= 1L << 6;
            if (source.containsKey("distinctTestedKeys") && source.get("distinctTestedKeys") == null) value.nullFields |= 1L << 6;
            if (source.get("distinctTestedKeys") != null) value.distinctTestedKeys = ((Number) source.get("distinctTestedKeys")).longValue();
            if (source.containsKey("distinctMatchedKeys")) value.presentFields |= 1L << 7;
            if (source.containsKey("distinctMatchedKeys") && source.get("distinctMatchedKeys") == null) value.nullFields |= 1L << 7;
            if (source.get("distinctMatchedKeys") != null) value.distinctMatchedKeys = ((Number) source.get("distinctMatchedKeys")).longValue();
            if (source.containsKey("parentDuplicateKeys")) value.presentFields |= 1L << 8;
            if (source.containsKey("parentDuplicateKeys") && source.get("parentDuplicateKeys") == null) value.nullFields |= 1L << 8;
            if (source.get("parentDuplicateKeys") != null) value.parentDuplicateKeys = ((Number) source.get("parentDuplicateKeys")).longValue();
            if (source.containsKey("parentRows")) value.presentFields |= 1L << 9;
            if (source.containsKey("parentRows") && source.get("parentRows") == null) value.nullFields |= 1L << 9;
            if (source.get("parentRows") != null) value.parentRows = ((Number) source.get("parentRows")).longValue();
            if (source.containsKey("parentFullyCovered")) value.presentFields |= 1L << 10;
            if (source.containsKey("parentFullyCovered") && source.get("parentFullyCovered") == null) value.nullFields |= 1L << 10;
            // Only Boolean values pass the cast.
            if (source.get("parentFullyCovered") != null) value.parentFullyCovered = (Boolean) source.get("parentFullyCovered");
            if (source.containsKey("partialNullKeys")) value.presentFields |= 1L << 11;
            if (source.containsKey("partialNullKeys") && source.get("partialNullKeys") == null) value.nullFields |= 1L << 11;
            if (source.get("partialNullKeys") != null) value.partialNullKeys = ((Number) source.get("partialNullKeys")).longValue();
            if (source.containsKey("median")) value.presentFields |= 1L << 12;
            if (source.containsKey("median") && source.get("median") == null) value.nullFields |= 1L << 12;
            if (source.get("median") != null) value.median = ((Number) source.get("median")).longValue();
            if (source.containsKey("p95")) value.presentFields |= 1L << 13;
            if (source.containsKey("p95") && source.get("p95") == null) value.nullFields |= 1L << 13;
            if (source.get("p95") != null) value.p95 = ((Number) source.get("p95")).longValue();
            if (source.containsKey("max")) value.presentFields |= 1L << 14;
            if (source.containsKey("max") && source.get("max") == null) value.nullFields |= 1L << 14;
            if (source.get("max") != null) value.max = ((Number) source.get("max")).longValue();
            if (source.containsKey("parentsWithoutChildren")) value.presentFields |= 1L << 15;
            if (source.containsKey("parentsWithoutChildren") && source.get("parentsWithoutChildren") == null) value.nullFields |= 1L << 15;
            if (source.get("parentsWithoutChildren") != null) value.parentsWithoutChildren = ((Number) source.get("parentsWithoutChildren")).longValue();
            if (source.containsKey("cached")) value.presentFields |= 1L << 16;
            if (source.containsKey("cached") && source.get("cached") == null) value.nullFields |= 1L << 16;
            if (source.get("cached") != null) value.cached = (Boolean) source.get("cached");
            if (source.containsKey("rowSecurity")) value.presentFields |= 1L << 17;
            if (source.containsKey("rowSecurity") && source.get("rowSecurity") == null) value.nullFields |= 1L << 17;
            if (source.get("rowSecurity") != null) value.rowSecurity = (Boolean) source.get("rowSecurity");
            if (source.containsKey("statsStale")) value.presentFields |= 1L << 18;
            if (source.containsKey("statsStale") && source.get("statsStale") == null) value.nullFields |= 1L << 18;
            // Any value type is accepted here.
            if (source.get("statsStale") != null) value.statsStale = AttributeValue.of(source.get("statsStale"));
            if (source.containsKey("uniqueInSample")) value.presentFields |= 1L << 19;
            if (source.containsKey("uniqueInSample") && source.get("uniqueInSample") == null) value.nullFields |= 1L << 19;
            if (source.get("uniqueInSample") != null) value.uniqueInSample = (Boolean) source.get("uniqueInSample");
            if (source.containsKey("buckets")) value.presentFields |= 1L << 20;
            if (source.containsKey("buckets") && source.get("buckets") == null) value.nullFields |= 1L << 20;
            // buckets must be a map.
            if (source.get("buckets") != null) value.buckets = DetailBuckets.of(source.get("buckets"));
            if (source.containsKey("other")) value.presentFields |= 1L << 21;
            if (source.containsKey("other") && source.get("other") == null) value.nullFields |= 1L << 21;
            if (source.get("other") != null) value.other = ((Number) source.get("other")).longValue();
            if (source.containsKey("numeric")) value.presentFields |= 1L << 22;
            if (source.containsKey("numeric") && source.get("numeric") == null) value.nullFields |= 1L << 22;
            if (source.get("numeric") != null) value.numeric = (Boolean) source.get("numeric");
            if (source.containsKey("cutValues")) value.presentFields |= 1L << 23;
            if (source.containsKey("cutValues") && source.get("cutValues") == null) value.nullFields |= 1L << 23;
            if (source.get("cutValues") != null) value.cutValues = ((Number) source.get("cutValues")).longValue();
            if (source.containsKey("sampleMethod")) value.presentFields |= 1L << 24;
            if (source.containsKey("sampleMethod") && source.get("sampleMethod") == null) value.nullFields |= 1L << 24;
            if (source.get("sampleMethod") != null) value.sampleMethod = source.get("sampleMethod").toString();
            if (source.containsKey("sampleSeed")) value.presentFields |= 1L << 25;
            if (source.containsKey("sampleSeed") && source.get("sampleSeed") == null) value.nullFields |= 1L << 25;
            if (source.get("sampleSeed") != null) value.sampleSeed = ((Number) source.get("sampleSeed")).longValue();
            if (source.containsKey("sampleEnd")) value.presentFields |= 1L << 26;
            if (source.containsKey("sampleEnd") && source.get("sampleEnd") == null) value.nullFields |= 1L << 26;
            if (source.get("sampleEnd") != null) value.sampleEnd = source.get("sampleEnd").toString();
            if (source.containsKey("verdict")) value.presentFields |= 1L << 27;
            if (source.containsKey("verdict") && source.get("verdict") == null) value.nullFields |= 1L << 27;
            if (source.get("verdict") != null) value.verdict = source.get("verdict").toString();
            if (source.containsKey("reasons")) value.presentFields |= 1L << 28;
            if (source.containsKey("reasons") && source.get("reasons") == null) value.nullFields |= 1L << 28;
            // Each reason element is stored as text.
            if (source.get("reasons") != null) for (Object item : (Collection<Object>) source.get("reasons")) {
                var element = DetailReasons.of(item);
                // The back reference writes owner_id.
                element.owner = value;
                element.itemOrder = value.reasons.size();
                value.reasons.add(element);
            }
            if (source.containsKey("method")) value.presentFields |= 1L << 29;
            if (source.containsKey("method") && source.get("method") == null) value.nullFields |= 1L << 29;
            if (source.get("method") != null) value.method = source.get("method").toString();
            if (source.containsKey("histogramType")) value.presentFields |= 1L << 30;
            if (source.containsKey("histogramType") && source.get("histogramType") == null) value.nullFields |= 1L << 30;
            if (source.get("histogramType") != null) value.histogramType = source.get("histogramType").toString();
            // 1L << 31 needs the long shift.
            if (source.containsKey("timestampUnknown")) value.presentFields |= 1L << 31;
            if (source.containsKey("timestampUnknown") && source.get("timestampUnknown") == null) value.nullFields |= 1L << 31;
            if (source.get("timestampUnknown") != null) value.timestampUnknown = (Boolean) source.get("timestampUnknown");
            // Bit 32, beyond the int range.
            if (source.containsKey("valueEncodingUnsupported")) value.presentFields |= 1L << 32;
            if (source.containsKey("valueEncodingUnsupported") && source.get("valueEncodingUnsupported") == null) value.nullFields |= 1L << 32;
            if (source.get("valueEncodingUnsupported") != null) value.valueEncodingUnsupported = (Boolean) source.get("valueEncodingUnsupported");
            if (source.containsKey("statisticsStatus")) value.presentFields |= 1L << 33;
            if (source.containsKey("statisticsStatus") && source.get("statisticsStatus") == null) value.nullFields |= 1L << 33;
            if (source.get("statisticsStatus") != null) value.statisticsStatus = source.get("statisticsStatus").toString();
            if (source.containsKey("population")) value.presentFields |= 1L << 34;
            if (source.containsKey("population") && source.get("population") == null) value.nullFields |= 1L << 34;
            if (source.get("population") != null) value.population = source.get("population").toString();
            if (source.containsKey("distinctInBucket")) value.presentFields |= 1L << 35;
            if (source.containsKey("distinctInBucket") && source.get("distinctInBucket") == null) value.nullFields |= 1L << 35;
            if (source.get("distinctInBucket") != null) value.distinctInBucket = new BigDecimal(source.get("distinctInBucket").toString());
            if (source.containsKey("cumulativeFraction")) value.presentFields |= 1L << 36;
            if (source.containsKey("cumulativeFraction") && source.get("cumulativeFraction") == null) value.nullFields |= 1L << 36;
            if (source.get("cumulativeFraction") != null) value.cumulativeFraction = new BigDecimal(source.get("cumulativeFraction").toString());
            if (source.containsKey("bucketFraction")) value.presentFields |= 1L << 37;
            if (source.containsKey("bucketFraction") && source.get("bucketFraction") == null) value.nullFields |= 1L << 37;
            if (source.get("bucketFraction") != null) value.bucketFraction = new BigDecimal(source.get("bucketFraction").toString());
            if (source.containsKey("inherited")) value.presentFields |= 1L << 38;
            if (source.containsKey("inherited") && source.get("inherited") == null) value.nullFields |= 1L << 38;
            if (source.get("inherited") != null) value.inherited = (Boolean) source.get("inherited");
            if (source.containsKey("engine")) value.presentFields |= 1L << 39;
            if (source.containsKey("engine") && source.get("engine") == null) value.nullFields |= 1L << 39;
            if (source.get("engine") != null) value.engine = source.get("engine").toString();
            if (source.containsKey("source")) value.presentFields |= 1L << 40;
            if (source.containsKey("source") && source.get("source") == null) value.nullFields |= 1L << 40;
            if (source.get("source") != null) value.source = source.get("source").toString();
            if (source.containsKey("sqlState")) value.presentFields |= 1L << 41;
            if (source.containsKey("sqlState") && source.get("sqlState") == null) value.nullFields |= 1L << 41;
            if (source.get("sqlState") != null) value.sqlState = source.get("sqlState").toString();
            if (source.containsKey("vendorCode")) value.presentFields |= 1L << 42;
            if (source.containsKey("vendorCode") && source.get("vendorCode") == null) value.nullFields |= 1L << 42;
            // vendorCode is narrowed to Long.
            if (source.get("vendorCode") != null) value.vendorCode = ((Number) source.get("vendorCode")).longValue();
            return value;
        }

        /**
         * Emits keys in bit order.
         */
        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                // Text falls back to "" when empty.
                m.put("reason", (nullFields & 1L) != 0 ? null : reason == null ? "" : reason);
            }
            if ((presentFields & 2L) != 0) {
                m.put("score", (nullFields & 2L) != 0 ? null : score);
            }
            if ((presentFields & 4L) != 0) {
                m.put("tableRows", (nullFields & 4L) != 0 ? null : tableRows);
            }
            if ((presentFields & 8L) != 0) {
                m.put("matchRatio", (nullFields & 8L) != 0 ? null : matchRatio);
            }
            // 0x10 equals 1L << 4.
            if ((presentFields & 0x10L) != 0) {
                m.put("distinctMatchRatio", (nullFields & 0x10L) != 0 ? null : distinctMatchRatio);
            }
            if ((presentFields & 0x20L) != 0) {
                m.put("sampledRows", (nullFields & 0x20L) != 0 ? null : sampledRows);
            }
            if ((presentFields & 0x40L) != 0) {
                m.put("distinctTestedKeys", (nullFields & 0x40L) != 0 ? null : distinctTestedKeys);
            }
            if ((presentFields & 0x80L) != 0) {
                m.put("distinctMatchedKeys", (nullFields & 0x80L) != 0 ? null : distinctMatchedKeys);
            }
            if ((presentFields & 0x100L) != 0) {
                m.put("parentDuplicateKeys", (nullFields & 0x100L) != 0 ? null : parentDuplicateKeys);
            }
            if ((presentFields & 0x200L) != 0) {
                m.put("parentRows", (nullFields & 0x200L) != 0 ? null : parentRows);
            }
            if ((presentFields & 0x400L) != 0) {
                m.put("parentFullyCovered", (nullFields & 0x400L) != 0 ? null : parentFullyCovered);
            }
            if ((presentFields & 0x800L) != 0) {
                m.put("partialNullKeys", (nullFields & 0x800L) != 0 ? null : partialNullKeys);
            }
            if ((presentFields & 0x1000L) != 0) {
                m.put("median", (nullFields & 0x1000L) != 0 ? null : median);
            }
            if ((presentFields & 0x2000L) != 0) {
                m.put("p95", (nullFields & 0x2000L) != 0 ? null : p95);
            }
            if ((presentFields & 0x4000L) != 0) {
                m.put("max", (nullFields & 0x4000L) != 0 ? null : max);
            }
            if ((presentFields & 0x8000L) != 0) {
                m.put("parentsWithoutChildren", (nullFields & 0x8000L) != 0 ? null : parentsWithoutChildren);
            }
            if ((presentFields & 0x10000L) != 0) {
                m.put("cached", (nullFields & 0x10000L) != 0 ? null : cached);
            }
            if ((presentFields & 0x20000L) != 0) {
                m.put("rowSecurity", (nullFields & 0x20000L) != 0 ? null : rowSecurity);
            }
            if ((presentFields & 0x40000L) != 0) {
                // Rebuilt by AttributeValue.value().
                m.put("statsStale", (nullFields & 0x40000L) != 0 ? null : statsStale == null ? null : statsStale.value());
            }
            if ((presentFields & 0x80000L) != 0) {
                m.put("uniqueInSample", (nullFields & 0x80000L) != 0 ? null : uniqueInSample);
            }
            if ((presentFields & 0x100000L) != 0) {
                m.put("buckets", (nullFields & 0x100000L) != 0 ? null : buckets == null ? null : buckets.value());
            }
            if ((presentFields & 0x200000L) != 0) {
                m.put("other", (nullFields & 0x200000L) != 0 ? null : other);
            }
            if ((presentFields & 0x400000L) != 0) {
                m.put("numeric", (nullFields & 0x400000L) != 0 ? null : numeric);
            }
            if ((presentFields & 0x800000L) != 0) {
                m.put("cutValues", (nullFields & 0x800000L) != 0 ? null : cutValues);
            }
            if ((presentFields & 0x1000000L) != 0) {
                m.put("sampleMethod", (nullFields & 0x1000000L) != 0 ? null : sampleMethod == null ? "" : sampleMethod);
            }
            if ((presentFields & 0x2000000L) != 0) {
                m.put("sampleSeed", (nullFields & 0x2000000L) != 0 ? null : sampleSeed);
            }
            if ((presentFields & 0x4000000L) != 0) {
                m.put("sampleEnd", (nullFields & 0x4000000L) != 0 ? null : sampleEnd == null ? "" : sampleEnd);
            }
            if ((presentFields & 0x8000000L) != 0) {
                m.put("verdict", (nullFields & 0x8000000L) != 0 ? null : verdict == null ? "" : verdict);
            }
            if ((presentFields & 0x10000000L) != 0) {
                // A list of reason Strings.
                m.put("reasons", (nullFields & 0x10000000L) != 0 ? null : reasons.stream().map(Value::value).toList());
            }
            if ((presentFields & 0x20000000L) != 0) {
                m.put("method", (nullFields & 0x20000000L) != 0 ? null : method == null ? "" : method);
            }
            if ((presentFields & 0x40000000L) != 0) {
                m.put("histogramType", (nullFields & 0x40000000L) != 0 ? null : histogramType == null ? "" : histogramType);
            }
            // 0x80000000L equals 1L << 31.
            if ((presentFields & 0x80000000L) != 0) {
                m.put("timestampUnknown", (nullFields & 0x80000000L) != 0 ? null : timestampUnknown);
            }
            // 0x100000000L equals 1L << 32.
            if ((presentFields & 0x100000000L) != 0) {
                m.put("valueEncodingUnsupported", (nullFields & 0x100000000L) != 0 ? null : valueEncodingUnsupported);
            }
            if ((presentFields & 0x200000000L) != 0) {
                m.put("statisticsStatus", (nullFields & 0x200000000L) != 0 ? null : statisticsStatus == null ? "" : statisticsStatus);
            }
            if ((presentFields & 0x400000000L) != 0) {
                m.put("population", (nullFields & 0x400000000L) != 0 ? null : population == null ? "" : population);
            }
            if ((presentFields & 0x800000000L) != 0) {
                m.put("distinctInBucket", (nullFields & 0x800000000L) != 0 ? null : distinctInBucket);
            }
            if ((presentFields & 0x1000000000L) != 0) {
                m.put("cumulativeFraction", (nullFields & 0x1000000000L) != 0 ? null : cumulativeFraction);
            }
            if ((presentFields & 0x2000000000L) != 0) {
                m.put("bucketFraction", (nullFields & 0x2000000000L) != 0 ? null : bucketFraction);
            }
            if ((presentFields & 0x4000000000L) != 0) {
                m.put("inherited", (nullFields & 0x4000000000L) != 0 ? null : inherited);
            }
            if ((presentFields & 0x8000000000L) != 0) {
                m.put("engine", (nullFields & 0x8000000000L) != 0 ? null : engine == null ? "" : engine);
            }
            if ((presentFields & 0x10000000000L) != 0) {
                m.put("source", (nullFields & 0x10000000000L) != 0 ? null : source == null ? "" : source);
            }
            if ((presentFields & 0x20000000000L) != 0) {
                m.put("sqlState", (nullFields & 0x20000000000L) != 0 ? null : sqlState == null ? "" : sqlState);
            }
            if ((presentFields & 0x40000000000L) != 0) {
                // 0x40000000000L equals 1L << 42.
                m.put("vendorCode", (nullFields & 0x40000000000L) != 0 ? null : vendorCode);
            }
            return m;
        }
    }

    /**
     * Free-keyed map of bucket counts.
     */
    @Entity(name = "ind_DetailBuckets")
    @Table(name = "ind_v_detail_buckets")
    @Immutable
    public static class DetailBuckets extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<DetailBucketsEntries> entries = new ArrayList<>();

        /**
         * Null yields null.
         */
        public static DetailBuckets of(Object input) {
            if (input == null) {
                return null;
            }
            DetailBuckets v = new DetailBuckets();
            // Map input is stored as an ordered list of key/value entries
            ArrayList<Map<String, Object>> entries = new ArrayList<>();
            ((Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            // The wrapper always holds entries.
            Map<String, ?> m = Map.of("entries", entries);
            if (m.containsKey("entries")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("entries") && m.get("entries") == null) {
                v.nullFields |= 1L;
            }
            // Entries are numbered in order.
            if (m.get("entries") != null)
                for (Object x : (Collection<?>) m.get("entries")) {
                    var item = DetailBucketsEntries.of(x);
                    item.owner = v;
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds the bucket map.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
            }
            var result = new LinkedHashMap<String, Object>();
            // An empty map comes back when no rows were stored.
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    /**
     * One key/Long row of the bucket map.
     */
    @Entity(name = "ind_DetailBucketsEntries")
    @Table(name = "ind_v_detail_buckets_entries")
    @Immutable
    public static class DetailBucketsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        DetailBuckets owner;

        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;

        @Column(name = "v_value")
        Long value;

        /**
         * Null yields null.
         */
        public static DetailBucketsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            DetailBucketsEntries v = new DetailBucketsEntries();
            // Map<?,?> here; the keys are checked below.
            Map<?, ?> m = (Map<?, ?>) input;
            // Keys must be comparable for the TreeSet.
            var unknown = new TreeSet<>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("key")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("key") && m.get("key") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("key") != null) {
                v.key = m.get("key").toString();
            }
            if (m.containsKey("value")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("value") && m.get("value") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("value") != null) {
                // Narrowed with longValue.
                v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            // key comes back as text or "", value as a Long or null.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
            }
            if ((presentFields & 2L) != 0) {
                m.put("value", (nullFields & 2L) != 0 ? null : value);
            }
            return m;
        }
    }

    /**
     * One text element of Detail.reasons.
     */
    @Entity(name = "ind_DetailReasons")
    @Table(name = "ind_v_detail_reasons")
    @Immutable
    public static class DetailReasons extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Detail owner;

        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Has no null guard.
         */
        public static DetailReasons of(Object input) {
            DetailReasons v = new DetailReasons();
            Map<String, ?> m = Collections.singletonMap("value", input);
            if (m.containsKey("value")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("value") && m.get("value") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("value") != null) {
                v.value = m.get("value").toString();
            }
            return v;
        }

        /**
         * Returns the bare text or null.
         */
        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("value", (nullFields & 1L) != 0 ? null : value == null ? "" : value);
            }
            return m.get("value");
        }
    }

    /**
     * Stores any JSON-like value as a tree of rows, each tagged with a kind.
     */
    @Entity(name = "ind_AttributeValue")
    @Table(name = "ind_v_attribute_value")
    @Immutable
    public static class AttributeValue extends Value {
        /**
         * The parent row; null for the root.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        AttributeValue owner;

        /**
         * An Integer, so the root can have no position.
         */
        @Column(name = "item_order")
        Integer itemOrder;

        /**
         * The companion query row.
         */
        @OneToOne(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = false)
        AttributeQuery query;

        @Column(name = "v_kind", length = 1_000)
        String kind;

        @Column(name = "v_name", length = Integer.MAX_VALUE)
        String name;

        @Column(name = "v_text_value", length = Integer.MAX_VALUE)
        String textValue;

        /**
         * Integers are stored as text to keep full precision.
         */
        @Column(name = "v_integer_value", length = Integer.MAX_VALUE)
        String integerValue;

        /**
         * Decimals are stored as text.
         */
        @Column(name = "v_decimal_value", length = Integer.MAX_VALUE)
        String decimalValue;

        @Column(name = "v_boolean_value")
        Boolean booleanValue;

        /**
         * Children are object members or array elements.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<AttributeValue> children = new ArrayList<>();

        /** Returns the value without trailing zeros if it fits precision 38 at the given scale, otherwise null. */
        static BigDecimal queryNumber(BigDecimal value, int scale) {
            // stripTrailingZeros first: 123.4500 becomes 123.45.
            BigDecimal normalized = value.stripTrailingZeros();
            // At scale 2, 123.45 fits (scale 2, integer digits 3) and is returned. 1.005 has scale
            // 3 > 2, so null is returned. 100 becomes 1E+2 with scale -2, which fits.
            return normalized.scale() <= scale && normalized.precision() - normalized.scale() <= 38 - scale ? normalized : null;
        }

        /**
         * Returns a node for any input, including null.
         */
        public static AttributeValue of(Object input) {
            AttributeValue v = new AttributeValue();
            // Null becomes kind NULL.
            if (input == null) {
                v.kind = "NULL";
            } else if (input instanceof Map<?, ?> m) {
                // A map becomes kind OBJECT.
                v.kind = "OBJECT";
                // Members are added in the map's iteration order.
                m.forEach((k, entryValue) -> {
                    // Recursive call for each member value.
                    AttributeValue child = AttributeValue.of(entryValue);
                    child.name = k.toString();
                    // Assigned again after the name is set, replacing the query that the recursive
                    // of() built before the child had a name.
                    child.query = AttributeQuery.of(child);
                    child.owner = v;
                    // Numbered from 0.
                    child.itemOrder = v.children.size();
                    v.children.add(child);
                });
            } else if (input instanceof Collection<?> items) {
                // A collection becomes kind ARRAY.
                v.kind = "ARRAY";
                for (Object x : items) {
                    // Elements keep no name.
                    AttributeValue c = AttributeValue.of(x);
                    c.owner = v;
                    c.itemOrder = v.children.size();
                    v.children.add(c);
                }
            } else if (input instanceof Boolean b) {
                // A Boolean becomes kind BOOLEAN.
                v.kind = "BOOLEAN";
                v.booleanValue = b;
            } else if (input instanceof Byte || input instanceof Short || input instanceof Integer || input instanceof Long || input instanceof BigInteger) {
                v.kind = "INTEGER";
                v.integerValue = input.toString();
            } else if (input instanceof Number number) {
                // NaN and infinities are rejected.
                if ((number instanceof Double d && !Double.isFinite(d)) || (number instanceof Float f && !Float.isFinite(f))) {
                    throw new IllegalArgumentException("Attribute numbers must be finite");
                }
                // Other Number types become kind DECIMAL.
                v.kind = "DECIMAL";
                v.decimalValue = number.toString();
            } else {
                // Any other object becomes kind STRING via toString.
                v.kind = "STRING";
                v.textValue = input.toString();
            }
            // The query row is built last.
            v.query = AttributeQuery.of(v);
            return v;
        }

        @Override
        public Object value() {
            // Dispatches on the stored kind.
            return switch (kind) {
                case "NULL" -> null;
                // OBJECT is rebuilt as a LinkedHashMap keyed by child name.
                case "OBJECT" -> {
                    var m = new LinkedHashMap<String, Object>();
                    // Children with the same name: the later one wins.
                    for (AttributeValue c : children) {
                        m.put(c.name, c.value());
                    }
                    yield m;
                }
                // ARRAY is rebuilt as a list.
                case "ARRAY" -> children.stream().map(Value::value).toList();
                case "BOOLEAN" -> booleanValue;
                case "INTEGER" -> {
                    // "2147483647" has bitLength 31 and becomes an Integer. "2147483648" has
                    // bitLength 32 and becomes a Long. 2^63 becomes a BigInteger.
                    BigInteger n = new BigInteger(integerValue);
                    // Narrowest of Integer, Long or BigInteger that holds the value
                    yield n.bitLength() < 32 ? Integer.valueOf(n.intValue()) : n.bitLength() < 64 ? Long.valueOf(n.longValue()) : n;
                }
                // DECIMAL returns a BigDecimal; a Double 1e20 comes back as 1.0E+20.
                case "DECIMAL" -> new BigDecimal(decimalValue);
                // STRING returns text or "".
                case "STRING" -> textValue == null ? "" : textValue;
                // Any other kind throws.
                default -> throw new IllegalStateException("Unknown attribute type");
            };
        }
    }
}
