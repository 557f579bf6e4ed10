package com.torneren.tdp.designer.core.release;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.core.rules.SourceFollowing;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** What one metadata snapshot implies: the shape (tables, columns, keys, links) and what was
 *  recognized in it. Pure data, no database access. Recognition is looked up by column id from
 *  {@code recognized}; absent means nothing was recognized. */
public record SourceFacts(UUID sourceId, long revision, String engine,
                          List<Table> tables, List<Column> columns, List<Key> keys, List<Link> links,
                          String sourceFingerprint,
                          Map<UUID, List<SourceFollowing.Recognized>> recognized,
                          Map<UUID, Integer> checked,
                          List<UnresolvedLink> unresolvedLinks) {

    /**
     * Without unresolved links: they become an empty list.
     */
    public SourceFacts(UUID sourceId, long revision, String engine,
                       List<Table> tables, List<Column> columns, List<Key> keys, List<Link> links,
                       String sourceFingerprint,
                       Map<UUID, List<SourceFollowing.Recognized>> recognized,
                       Map<UUID, Integer> checked) {
        this(sourceId, revision, engine, tables, columns, keys, links, sourceFingerprint,
                recognized, checked, List.of());
    }

    /**
     * Without the checked map: it becomes an empty map.
     */
    public SourceFacts(UUID sourceId, long revision, String engine,
                       List<Table> tables, List<Column> columns, List<Key> keys, List<Link> links,
                       String sourceFingerprint,
                       Map<UUID, List<SourceFollowing.Recognized>> recognized) {
        this(sourceId, revision, engine, tables, columns, keys, links, sourceFingerprint, recognized, Map.of());
    }

    /**
     * Without recognition: every column reads as having nothing recognized.
     */
    public SourceFacts(UUID sourceId, long revision, String engine,
                       List<Table> tables, List<Column> columns, List<Key> keys, List<Link> links,
                       String sourceFingerprint) {
        this(sourceId, revision, engine, tables, columns, keys, links, sourceFingerprint, Map.of());
    }

    /** Without a fingerprint. */
    public SourceFacts(UUID sourceId, long revision, String engine,
                       List<Table> tables, List<Column> columns, List<Key> keys, List<Link> links) {
        // The fingerprint is passed as null; nothing below checks it or the engine.
        this(sourceId, revision, engine, tables, columns, keys, links, null);
    }

    /**
     * Every other constructor ends here. Of the scalar fields, only sourceId must be non-null. The
     * lists are stored as unmodifiable copies, so later changes to the caller's lists do not show
     * here. List.copyOf throws NullPointerException on a null list or a null element.
     */
    public SourceFacts {
        Objects.requireNonNull(sourceId, "sourceId");
        tables = List.copyOf(tables);
        columns = List.copyOf(columns);
        keys = List.copyOf(keys);
        links = List.copyOf(links);
        unresolvedLinks = List.copyOf(unresolvedLinks);
        // Only the two maps tolerate null, which becomes empty. Map.copyOf still rejects null keys
        // and values.
        recognized = recognized == null ? Map.of() : Map.copyOf(recognized);
        checked = checked == null ? Map.of() : Map.copyOf(checked);
    }

    /**
     * Replaces only the recognition map. A null value yields an empty map through the compact
     * constructor.
     */
    public SourceFacts withRecognized(Map<UUID, List<SourceFollowing.Recognized>> value) {
        return new SourceFacts(sourceId, revision, engine, tables, columns, keys, links, sourceFingerprint, value,
                checked, unresolvedLinks);
    }

    /** A constraint whose parent could not be resolved, kept with the names the database gives it. */
    public record UnresolvedLink(UUID id, UUID childTableId, String name, String parentName,
                                 boolean parentIndexed) { }

    /**
     * A version of -1 marks it unknown; the shorter constructors set it that way.
     */
    public record Table(UUID id, String schema, String name, String comment, long version,
                        String kind) {
        /**
         * The kind defaults to "TABLE".
         */
        public Table(UUID id, String schema, String name, String comment, long version) {
            this(id, schema, name, comment, version, "TABLE");
        }
        /**
         * No comment, and version -1.
         */
        public Table(UUID id, String schema, String name) { this(id, schema, name, null, -1); }
        public String path() { return schema + "." + name; }
    }

    /** A hidden source of a column's values: its kind and, for triggers, the trigger. */
    public record HiddenSource(String kind, String trigger, boolean enabled) {
        /**
         * Only the kind is required; the trigger may be null.
         */
        public HiddenSource { Objects.requireNonNull(kind, "kind"); }
    }

    /** Physical column: the raw metadata and the parsed capacity. {@code logicalType} is the
     *  canonical type mapping; {@code typeFamily} is the special kind — large object, enumerated,
     *  or other. */
    public record Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                         boolean nullable, boolean computed, String comment, long version,
                         String nativeType, Long charLength, Long byteLength,
                         String lengthSemantics, Integer numericPrecision, Integer numericScale,
                         String charset, TypeFamily typeFamily,
                         List<HiddenSource> hiddenSources,
                         LogicalType logicalType) {
        /**
         * typeFamily, valueType and logicalType must be non-null. A null hiddenSources means none
         * and becomes an empty list; any other list is stored as an unmodifiable copy.
         */
        public Column {
            Objects.requireNonNull(typeFamily, "typeFamily");
            Objects.requireNonNull(valueType, "valueType");
            Objects.requireNonNull(logicalType, "logicalType");
            hiddenSources = hiddenSources == null ? List.of() : List.copyOf(hiddenSources);
        }

        /** Shape with an enumerated flag: it maps to {@code TypeFamily.ENUM}, otherwise
         *  {@code OTHER}; hidden sources empty. */
        public Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                      boolean nullable, boolean computed, String comment, long version,
                      String nativeType, Long charLength, Long byteLength,
                      String lengthSemantics, Integer numericPrecision, Integer numericScale,
                      String charset, boolean enumerated) {
            // Every shorter constructor lands here, so its logical type is always
            // LogicalType.unsupported(nativeType). Only the canonical constructor carries any
            // other mapping.
            this(id, tableId, name, position, valueType, nullable, computed, comment, version,
                    nativeType, charLength, byteLength, lengthSemantics, numericPrecision,
                    numericScale, charset, enumerated ? TypeFamily.ENUM : TypeFamily.OTHER, List.of(),
                    LogicalType.unsupported(nativeType));
        }

        /** Plain (non-enum) column. */
        public Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                      boolean nullable, boolean computed, String comment, long version,
                      String nativeType, Long charLength, Long byteLength,
                      String lengthSemantics, Integer numericPrecision, Integer numericScale,
                      String charset) {
            this(id, tableId, name, position, valueType, nullable, computed, comment, version,
                    nativeType, charLength, byteLength, lengthSemantics, numericPrecision, numericScale,
                    charset, false);
        }

        /** Without a charset. */
        public Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                      boolean nullable, boolean computed, String comment, long version,
                      String nativeType, Long charLength, Long byteLength,
                      String lengthSemantics, Integer numericPrecision, Integer numericScale) {
            this(id, tableId, name, position, valueType, nullable, computed, comment, version,
                    nativeType, charLength, byteLength, lengthSemantics, numericPrecision, numericScale,
                    null);
        }

        /** Without parsed type data. */
        public Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                      boolean nullable, boolean computed, String comment, long version) {
            // All parsed type fields are null, including the nativeType handed to
            // LogicalType.unsupported.
            this(id, tableId, name, position, valueType, nullable, computed, comment, version,
                    null, null, null, null, null, null, null);
        }

        /** Shorthand without comment and version. */
        public Column(UUID id, UUID tableId, String name, int position, ValueType valueType,
                      boolean nullable, boolean computed) {
            // A version of -1, as for tables, marks it unknown.
            this(id, tableId, name, position, valueType, nullable, computed, null, -1);
        }

        /** This column's capacity estimate. */
        public Capacity capacity() {
            // Only the lengths, the length semantics and the charset feed the estimate; precision
            // and scale do not.
            return Capacity.ofColumn(charLength, byteLength, lengthSemantics, charset);
        }

        /** True for CLOB/BLOB/JSON/XML columns. */
        public boolean largeObject() {
            return typeFamily == TypeFamily.CLOB
                    || typeFamily == TypeFamily.BLOB
                    || typeFamily == TypeFamily.JSON
                    || typeFamily == TypeFamily.XML;
        }

        /** True for a database label list: a closed label set owned by the database type. */
        public boolean enumerated() { return typeFamily == TypeFamily.ENUM; }

        /** True when the column is a label list and the treatment is not one that reuses stored
         *  values (KEEP carries the original text; NULL and a permutation produce no new label). */
        public boolean mayGenerateNewEnumLabel(String treatment) {
            // Non-enumerated columns return here before the switch. For enumerated ones, a null
            // treatment makes the String switch throw NullPointerException. Any treatment name not
            // listed below counts as able to produce a new label.
            if (!enumerated()) return false;
            return switch (treatment) {
                case "KEEP", "NULL", "RANDOM_SWAP", "HASH_CIRCLE" -> false;
                default -> true;
            };
        }
    }

    /** Key metadata; {@code kind} is e.g. PK. */
    public record Key(UUID id, UUID tableId, String kind, List<UUID> columnIds, String origin,
                      long version) {
        public Key(UUID id, UUID tableId, String kind, List<UUID> columnIds, String origin) {
            // A version of -1 marks it unknown.
            this(id, tableId, kind, columnIds, origin, -1);
        }
        /**
         * Stored as an unmodifiable copy; a null list or null column id is rejected.
         */
        public Key { columnIds = List.copyOf(columnIds); }
    }

    /** Link metadata between a child and a parent table. */
    public record Link(UUID id, String name, UUID childTableId, UUID parentTableId,
                       List<Pair> pairs, String origin, boolean cascadeDelete, long version,
                       Boolean deferrable) {
        /** Deferrability unknown. */
        public Link(UUID id, String name, UUID childTableId, UUID parentTableId,
                    List<Pair> pairs, String origin, boolean cascadeDelete, long version) {
            // A null deferrable means unknown, which is distinct from false.
            this(id, name, childTableId, parentTableId, pairs, origin, cascadeDelete, version, null);
        }
        /** Version unknown. */
        public Link(UUID id, String name, UUID childTableId, UUID parentTableId,
                    List<Pair> pairs, String origin, boolean cascadeDelete) {
            // The version is -1 and deferrability is unknown.
            this(id, name, childTableId, parentTableId, pairs, origin, cascadeDelete, -1, null);
        }
        /**
         * Stored as an unmodifiable copy; null pairs are rejected.
         */
        public Link { pairs = List.copyOf(pairs); }
        /**
         * Compares table ids only. Walk always proposes NONE for such a link, never counts it as
         * owning, and never marks a table as reached downward through it.
         */
        public boolean selfReference() { return childTableId.equals(parentTableId); }
    }

    public record Pair(UUID childColumnId, UUID parentColumnId) { }
}
