package com.torneren.tdp.indexer.store.jpa;

public final class StoredValues {

    /**
     * Holder for the nested entity types only, never instantiated.
     */
    private StoredValues() {
    }

    @jakarta.persistence.MappedSuperclass
    public static abstract class Value {
        /**
         * The id is set when the object is created, not by the database. An entity keeps the same
         * id from of() through persist.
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
         * Rebuilds the map or list shape that of() accepted. Fields never given are left out,
         * fields given as null map to null, and leaf values come back as strings.
         */
        public abstract Object value();
    }

    @jakarta.persistence.Entity(
            name = "ind_Scope"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope"
    )
    public static class Scope extends StoredValues.Value {
        /**
         * With EAGER and SUBSELECT, loading Scopes also loads the inclusions of all of them in one
         * extra query. With cascade ALL, persisting a Scope persists its items too.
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
         * Builds an unsaved Scope from a map with only the keys inclusions and exclusions. A null
         * input returns null. An empty map gives a Scope whose value() is an empty map.
         */
        public static com.torneren.tdp.indexer.store.jpa.StoredValues.Scope of(Object input) {
            if (input == null) {
                return null;
            }
            com.torneren.tdp.indexer.store.jpa.StoredValues.Scope v =
                    new com.torneren.tdp.indexer.store.jpa.StoredValues.Scope();
            // A non-Map input fails here with ClassCastException. The key checks below never run
            // in that case.
            java.util.Map<String, ?> m = (java.util.Map<String, ?>) input;
            // A TreeSet lists the unknown keys in sorted order in the message. Under natural
            // ordering a null key makes it throw NullPointerException instead of
            // IllegalArgumentException.
            java.util.TreeSet<String> unknown = new java.util.TreeSet<>(m.keySet());
            unknown.removeAll(
                    java.util.Set.of(
                            "inclusions", "exclusions"
                    )
            );
            // Any key outside the mapped fields rejects the whole input, because it could not be
            // stored and would be lost on the way back out.
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("inclusions")) {
                v.presentFields |= 1 << 0;
            }
            // Absent and explicit null are stored apart. {"inclusions": null} gives presentFields
            // 1 and nullFields 1. {"exclusions": []} gives presentFields 2 and nullFields 0, and
            // value() returns an empty list for it.
            if (m.containsKey("inclusions") && m.get("inclusions") == null) {
                v.nullFields |= 1 << 0;
            }
            if (m.get("inclusions") != null) {
                // The value must be a Collection, otherwise a ClassCastException is thrown. Each
                // element goes through ScopeInclusions.of, which needs a Map.
                for (Object x : (java.util.Collection<?>) m.get("inclusions")) {
                    com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions item =
                            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeInclusions.of(
                                    x
                            );
                    // The back reference must be set before persisting. The collection is mappedBy
                    // owner, so owner_id is written only from this side.
                    item.owner = v;
                    // The order is the size before the add, so items get 0, 1, 2 and so on in
                    // input order. @OrderBy on the collection relies on this to give back the same
                    // order when loaded.
                    item.itemOrder = v.inclusions.size();
                    v.inclusions.add(
                            item
                    );
                }
            }
            if (m.containsKey("exclusions")) {
                v.presentFields |= 1 << 1;
            }
            if (m.containsKey("exclusions") && m.get("exclusions") == null) {
                v.nullFields |= 1 << 1;
            }
            if (m.get("exclusions") != null) {
                for (Object x : (java.util.Collection<?>) m.get("exclusions")) {
                    com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions item =
                            com.torneren.tdp.indexer.store.jpa.StoredValues.ScopeExclusions.of(
                                    x
                            );
                    item.owner = v;
                    // The order is the size before the add, giving 0, 1, 2 and so on. The @OrderBy
                    // on exclusions needs it to rebuild the input order.
                    item.itemOrder = v.exclusions.size();
                    v.exclusions.add(
                            item
                    );
                }
            }
            return v;
        }

        @Override
        public Object value() {
            // LinkedHashMap keeps the keys in field order (inclusions, then exclusions), not in
            // the order of the original input.
            java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
            if ((presentFields & 1 << 0) != 0) {
                // For a present, non-null field, the stored items map back through their own
                // value(). An empty stored list yields an empty list, not null.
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

    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusions"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions"
    )
    public static class ScopeInclusions extends StoredValues.Value {
        /**
         * The owner is loaded lazily. It is set by Scope.of when the item is added to
         * Scope.inclusions.
         */
        @jakarta.persistence.ManyToOne(
                fetch = jakarta.persistence.FetchType.LAZY
        )
        @jakarta.persistence.JoinColumn(
                name = "owner_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.Scope owner;
        @jakarta.persistence.Column(name = "item_order")
        int itemOrder;
        /**
         * Cascade ALL persists and removes the nested value together with this item. A null here
         * means the field was absent or given as null; the bitmasks tell which.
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
         * Builds one item from a map with only schema, table and column. Each nested map goes to
         * its own entity. A null input returns null.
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
            // The nested object is built only for a non-null value, so an explicit null leaves the
            // relation empty and is remembered only through nullFields.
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
            if (m.containsKey("column")) {
                // 2 << 1 equals 4, the third bit, the same as 1 << 2. So column uses bit 2 and
                // does not clash with schema (bit 0, value 1) or table (bit 1, value 2). value()
                // must test the same mask.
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

        @Override
        public Object value() {
            // Fields come out in the order schema, table, column. A present, non-null field whose
            // relation is missing comes back as null.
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
            // Same mask as in of(): 2 << 1 is 4, the third bit. Changing it on one side only would
            // drop or misread column on the way out.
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

    @jakarta.persistence.Entity(
            name = "ind_ScopeInclusionsSchema"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_inclusions_schema"
    )
    public static class ScopeInclusionsSchema extends StoredValues.Value {
        /**
         * Columns take up to 1000 characters, and the text from toString() is stored as it is.
         */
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
         * Leaf values are stored through toString(). A number given as 5 comes back from value()
         * as the string "5", not as a number.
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
            // Only non-null values are converted. The null case is kept in nullFields, not in the
            // column.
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

        @Override
        public Object value() {
            // A present field that is not flagged null but has a null column comes back as "", not
            // null. Only the nullFields bit yields null.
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
         * Same rules as ScopeInclusionsSchema.of: only matchType and pattern are allowed, and
         * values are stored as text via toString().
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

        @Override
        public Object value() {
            // Same output rules as ScopeInclusionsSchema.value(): the nullFields bit gives null,
            // and a missing column gives "".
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
         * Same rules as ScopeInclusionsSchema.of: only matchType and pattern are allowed, and
         * values are stored as text.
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

        @Override
        public Object value() {
            // Same output rules as ScopeInclusionsSchema.value(): the nullFields bit gives null,
            // and a missing column gives "".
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

    @jakarta.persistence.Entity(
            name = "ind_ScopeExclusions"
    )
    @org.hibernate.annotations.Immutable
    @jakarta.persistence.Table(
            name = "ind_v_scope_exclusions"
    )
    public static class ScopeExclusions extends StoredValues.Value {
        /**
         * The owner is loaded lazily. It is set by Scope.of when the item is added to
         * Scope.exclusions.
         */
        @jakarta.persistence.ManyToOne(
                fetch = jakarta.persistence.FetchType.LAZY
        )
        @jakarta.persistence.JoinColumn(
                name = "owner_id"
        )
        com.torneren.tdp.indexer.store.jpa.StoredValues.Scope owner;
        @jakarta.persistence.Column(name = "item_order")
        int itemOrder;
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
         * Mirrors ScopeInclusions.of for the exclusion side, with schema at bit 0, table at bit 1
         * and column at bit 2.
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
            if (m.containsKey("column")) {
                // 2 << 1 equals 4, the third bit, the same as 1 << 2. It keeps column apart from
                // table (value 2), and value() tests the same mask.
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

        @Override
        public Object value() {
            // Fields come out in the order schema, table, column. A present, non-null field with
            // no related row comes back as null.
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
            // Same mask as in of(): 2 << 1 is 4, the third bit. Both sides must agree or column is
            // lost.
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
         * Only matchType and pattern are accepted. Values are stored through toString(), so
         * value() returns them as strings.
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

        @Override
        public Object value() {
            // The nullFields bit gives null, and a present field with a null column gives "".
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
         * Same rules as ScopeExclusionsSchema.of: only matchType and pattern are allowed, and
         * values are stored as text.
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

        @Override
        public Object value() {
            // The nullFields bit gives null, and a present field with a null column gives "".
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
         * Same rules as ScopeExclusionsSchema.of: only matchType and pattern are allowed, and
         * values are stored as text.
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

        @Override
        public Object value() {
            // The nullFields bit gives null, and a present field with a null column gives "".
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

}
