/*
 * Turns one store snapshot of a source's catalog (StructureQueries.Structure) into the JSON
 * records returned by the structure endpoints, in three shapes: the full SourceStructure, the lean
 * ReviewStructure that carries a fingerprint, and the lean PublishedStructure that carries a
 * generation. Each top-level factory hands every row list of the snapshot to the matching per-row
 * of factory, which copies fields and converts stored text such as lifecycle, kind and nullability
 * into enum-typed values. The snapshot's single constraint list is split by its type text into
 * keys, links and checks. Columns are the one exception to eager mapping: they are exposed through
 * a list view that maps each column, together with the hidden sources the snapshot reports for it,
 * only when an element is read. Optional boolean and text attributes of keys, links and indexes
 * are read out of each row's extras map by fixed key names.
 */
package com.torneren.tdp.indexer.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.indexer.engine.HiddenSources;
import com.torneren.tdp.indexer.store.StructureQueries;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/** The view records behind the structure endpoints. */
final class StructureViews {

    /**
     * Only a holder for the nested view types and static helpers, so it cannot be instantiated.
     */
    private StructureViews() {
    }

    /** Whether a column accepts null. UNKNOWN: the source does not say, as for a view column. */
    @Schema(enumAsRef = true, description = "Whether a column accepts null. UNKNOWN: the source does not say, "
            + "as for a view column.")
    enum Nullability { YES, NO, UNKNOWN }

    /** The structure of a source at one catalog revision: every schema, table, column, key, link, check,
     * index, sequence and trigger that is not removed at that revision. */
    @Schema(description = "The structure of a source at one catalog revision: every schema, table, column, key, "
            + "link, check, index, sequence and trigger that is not removed at that revision, with typed "
            + "attributes. The lists are ordered by path. A column, key, link, check, index or trigger points "
            + "to its table by tableId; a table and a sequence to their schema by schemaId.")
    record SourceStructure(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   allowableValues = {"postgresql", "oracle", "mariadb", "mysql", "sqlserver"})
                           String engine,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "The catalog revision of this state: the requested one, or the "
                                           + "newest when none was requested. The state at a revision never "
                                           + "changes.")
                           long revision,
                           @Schema(nullable = true, description = "Highest revision up to revision that changed an "
                                   + "object of the source; null when none did. The structure is the same at "
                                   + "every revision from it to revision.")
                           Long lastChangeRevision,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureSchema> schemas,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Tables, views and materialized views") List<StructureTable> tables,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Columns, by table and ordinal position") List<StructureColumn> columns,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Primary and unique keys, declared and inferred") List<StructureKey> keys,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Foreign keys, declared and inferred") List<StructureLink> links,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureCheck> checks,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureIndex> indexes,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Sequences. A column names the sequence that feeds it in "
                                           + "sequenceId; an auto-increment column without a sequence has "
                                           + "identity true and no sequenceId.")
                           List<StructureSequence> sequences,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Triggers of the tables, with what they write. A column that a "
                                           + "trigger sets or copies rows into lists it in hiddenSources.")
                           List<StructureTrigger> triggers,
                           @Schema(description = "Opaque source-state fingerprint for a fenced current source read. "
                                   + "Absent for historical or selected-table reads. Includes source settings and "
                                   + "profile state; it is not a proposal basis.",
                                   pattern = "^[0-9a-f]{64}$")
                           @JsonInclude(JsonInclude.Include.NON_NULL)
                           String sourceFingerprint) {

        /** State without an accompanying selected-source fingerprint. */
        static SourceStructure of(UUID sourceId, String engine, StructureQueries.Structure s) {
            // Passing null leaves sourceFingerprint unset, and the field-level NON_NULL rule then
            // drops it from the JSON entirely rather than writing "sourceFingerprint": null.
            return of(sourceId, engine, s, null);
        }

        /** Maps one complete structure snapshot to the public response DTO. */
        static SourceStructure of(UUID sourceId, String engine, StructureQueries.Structure s, String sourceFingerprint) {
            // The arguments follow the record's component order, so a new component must be
            // inserted at the same place here. Schemas, tables, indexes, sequences and triggers
            // are mapped eagerly into unmodifiable lists in snapshot order, while columns is the
            // lazy view from columns(s, ...), which keeps a reference to s, so the snapshot must
            // stay readable until the response is serialized. Keys, links and checks are three
            // filtered passes over the same constraint list. lastChange is boxed and may be null,
            // in which case lastChangeRevision is null.
            return new SourceStructure(sourceId, engine, s.revision(), s.lastChange(),
                    s.schemas().stream().map(StructureSchema::of).toList(),
                    s.tables().stream().map(StructureTable::of).toList(),
                    StructureViews.columns(s, StructureColumn::of), StructureViews.keys(s), StructureViews.links(s), StructureViews.checks(s),
                    s.indexes().stream().map(StructureIndex::of).toList(),
                    s.sequences().stream().map(StructureSequence::of).toList(),
                    s.triggers().stream().map(StructureTrigger::of).toList(), sourceFingerprint);
        }
    }

    /** The lean shape of a source's structure with its fingerprint. */
    record ReviewStructure(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String engine,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, pattern = "^[0-9a-f]{64}$")
                           String sourceFingerprint,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureTable> tables,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ReviewColumn> columns,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureKey> keys,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureLink> links,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureCheck> checks) {
        /**
         * Unlike SourceStructure, the fingerprint is a required argument here and is not checked,
         * so a null from the caller would reach the response as a null required field.
         */
        static ReviewStructure of(UUID sourceId, String engine, StructureQueries.Structure s, String sourceFingerprint) {
            // Builds the lean shape from the same snapshot: only tables, columns and the three
            // constraint lists are copied, and schemas, indexes, sequences, triggers and
            // lastChange are left out. Columns use ReviewColumn::of through the same lazy view, so
            // the hidden sources for each column are still looked up on read.
            return new ReviewStructure(sourceId, engine, s.revision(), sourceFingerprint, s.tables().stream().map(StructureTable::of).toList(),
                    StructureViews.columns(s, ReviewColumn::of), StructureViews.keys(s), StructureViews.links(s), StructureViews.checks(s));
        }
    }

    /** The lean structure of a source at a published generation. */
    record PublishedStructure(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String engine,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long generation,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureTable> tables,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ReviewColumn> columns,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureKey> keys,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureLink> links,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<StructureCheck> checks) {
        /**
         * The generation is supplied by the caller and is not read from the snapshot; only the
         * revision comes from s, so the caller must pair the snapshot with the generation it was
         * loaded for.
         */
        static PublishedStructure of(UUID sourceId, String engine, long generation, StructureQueries.Structure s) {
            // Same lean selection as ReviewStructure, without a fingerprint: tables eagerly,
            // columns lazily as ReviewColumn, and keys, links and checks filtered from the
            // constraint list.
            return new PublishedStructure(sourceId, engine, s.revision(), generation,
                    s.tables().stream().map(StructureTable::of).toList(), StructureViews.columns(s, ReviewColumn::of),
                    StructureViews.keys(s), StructureViews.links(s), StructureViews.checks(s));
        }
    }

    /** The scanned facts of a column in lean form; null attributes are left out. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record ReviewColumn(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int ordinalPosition,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String nativeType,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED, enumAsRef = true) TypeFamily typeFamily,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED, enumAsRef = true) ValueType valueType,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) LogicalType logicalType,
                              Long charLength,
                              Long byteLength,
                              String lengthSemantics,
                              String charset,
                              Integer numericPrecision,
                              Integer numericScale,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Nullability nullable,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean computed,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                              @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
                              String comment,
                              @JsonInclude(JsonInclude.Include.NON_EMPTY)
                              List<HiddenSource> hiddenSources) {
        /** @see ReviewStructure */
        static ReviewColumn of(StructureQueries.ColumnRow c, List<HiddenSources.Source> hidden) {
            // computed is derived rather than copied: it is true exactly when the row has a
            // non-null generatedExpr, so the expression itself is never exposed in this lean form.
            // Nullability.valueOf accepts only YES, NO or UNKNOWN and throws
            // IllegalArgumentException for any other stored text, including a different letter
            // case. Default, collation, identity, sequence, hidden and extras fields of the row
            // are not copied. The hidden list is mapped in full on every call, and an empty result
            // is omitted from the JSON by the NON_EMPTY rule on that component.
            return new ReviewColumn(c.id(), c.tableId(), c.name(), c.position(), c.nativeType(),
                    TypeFamily.valueOf(c.typeFamily()), c.valueType(), c.logicalType(), c.charLength(), c.byteLength(),
                    c.lengthSemantics(),
                    c.charset(), c.precision(), c.scale(), Nullability.valueOf(c.nullable()),
                    c.generatedExpr() != null, Views.Lifecycle.valueOf(c.lifecycle()), c.version(), c.comment(),
                    hidden.stream().map(HiddenSource::of).toList());
        }
    }

    /**
     * Returns a read-only List view over s.columns() rather than a copied list. Each element is
     * built by map from the column row and the hidden sources the snapshot reports for its id. The
     * same helper serves both column shapes, StructureColumn::of and ReviewColumn::of, so the view
     * logic lives in one place.
     */
    private static <T> List<T> columns(StructureQueries.Structure s,
            BiFunction<StructureQueries.ColumnRow, List<HiddenSources.Source>, T> map) {
        // Only get and size are overridden, so the AbstractList defaults apply: add, set and
        // remove throw UnsupportedOperationException, and iteration, equals and hashCode all go
        // through get, mapping every element again each time.
        return new AbstractList<>() {
            // Nothing is cached: two calls with the same index run map twice and return two
            // separate but equal records. Each record equals or hashCode over the enclosing
            // response therefore rebuilds every column.
            public T get(int index) {
                // The index is checked by s.columns().get, so an index outside zero to size minus
                // one fails there, as the list contract requires. Element i of the view always
                // corresponds to element i of s.columns(), which keeps the columns in the
                // snapshot's order.
                StructureQueries.ColumnRow column = s.columns().get(index);
                // The hidden sources are looked up by the column's id on each read, so whatever
                // s.hiddenSources returns for a column with none, whether an empty list or null,
                // reaches map unchanged.
                return map.apply(column, s.hiddenSources(column.id()));
            }

            // Size is read through to s.columns() on every call instead of being captured once, so
            // the view always agrees with the list it wraps.
            public int size() {
                return s.columns().size();
            }
        };
    }

    /**
     * Keeps only constraints whose type text is exactly PK or UK, in the order of s.constraints().
     * The comparison is case-sensitive and calls equals on the type, so each row must carry a
     * non-null type. StructureKey.of then converts the same text with ObjectKind.valueOf, so the
     * filter and that conversion have to accept the same spellings.
     */
    private static List<StructureKey> keys(StructureQueries.Structure s) {
        return s.constraints().stream().filter(k -> k.type().equals("PK") || k.type().equals("UK"))
                .map(StructureKey::of).toList();
    }

    /**
     * Keeps only constraints typed exactly FK, in snapshot order. Rows whose type is none of PK,
     * UK, FK or CHECK end up in none of the three constraint lists and never appear in a response.
     */
    private static List<StructureLink> links(StructureQueries.Structure s) {
        return s.constraints().stream().filter(k -> k.type().equals("FK")).map(StructureLink::of).toList();
    }

    /**
     * Keeps only constraints typed exactly CHECK, in snapshot order, as the third and last of the
     * filtered passes over the shared constraint list.
     */
    private static List<StructureCheck> checks(StructureQueries.Structure s) {
        return s.constraints().stream().filter(k -> k.type().equals("CHECK")).map(StructureCheck::of).toList();
    }

    /** A schema; on MariaDB and MySQL a database. */
    @Schema(description = "A schema; on MariaDB and MySQL a database")
    record StructureSchema(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Exact name in the source")
                           String name,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Version of the object at the revision") long version) {
        /** @see SourceStructure#schemas() */
        static StructureSchema of(StructureQueries.SchemaRow s) {
            // The stored lifecycle text is converted with Views.Lifecycle.valueOf; the other
            // fields are copied as they are.
            return new StructureSchema(s.id(), s.name(), Views.Lifecycle.valueOf(s.lifecycle()), s.version());
        }
    }

    /** A table, view or materialized view. */
    @Schema(description = "A table, view or materialized view")
    record StructureTable(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID schemaId,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                  description = "Exact name of the schema") String schema,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Exact name in the source")
                          String name,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "TABLE, VIEW or MVIEW")
                          Views.ObjectKind kind,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                  description = "The refined kind, for example PARTITIONED or FOREIGN") String tableKind,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
                          @Schema(nullable = true, description = "Untrusted source comment") String comment) {
        /** @see SourceStructure#tables() */
        static StructureTable of(StructureQueries.TableRow t) {
            // Both kind and lifecycle are converted from stored text by valueOf, while tableKind
            // stays free text, so a new refined kind needs no code change but a new kind value
            // does.
            return new StructureTable(t.id(), t.schemaId(), t.schema(), t.name(), Views.ObjectKind.valueOf(t.kind()),
                    t.tableKind(), Views.Lifecycle.valueOf(t.lifecycle()), t.version(), t.comment());
        }
    }

    /** A column with its declared type, its family, its value type and what generates its values. */
    @Schema(description = "A column with its declared type, its family, its value type and what generates "
            + "its values")
    record StructureColumn(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Exact name in the source")
                           String name,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Position in the table, from 1") int ordinalPosition,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "The declared type, for example VARCHAR2(50 CHAR)") String nativeType,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, enumAsRef = true) TypeFamily typeFamily,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, enumAsRef = true,
                                   description = "Canonical representation of column values") ValueType valueType,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Portable type and limits from the source scan") LogicalType logicalType,
                           @Schema(nullable = true, description = "Declared length in characters") Long charLength,
                           @Schema(nullable = true, description = "Declared length in bytes") Long byteLength,
                           @Schema(nullable = true, allowableValues = {"CHAR", "BYTE"}) String lengthSemantics,
                           @Schema(nullable = true, description = "The column's character set as the database "
                                   + "names it, where the scanner reads it, for example AL32UTF8 or AL16UTF16")
                           String charset,
                           @Schema(nullable = true, description = "The declared collation, when available") String collationName,
                           @Schema(nullable = true, description = "Digits of a number; for Oracle FLOAT the binary "
                                   + "precision; fractional second digits of a time or timestamp") Integer numericPrecision,
                           @Schema(nullable = true, description = "Digits after the decimal point") Integer numericScale,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Nullability nullable,
                           @Schema(nullable = true, description = "The default as an SQL expression") String defaultExpr,
                           @Schema(nullable = true, description = "The expression of a computed column, whose "
                                   + "values cannot be written. Null for every other column, also for an Oracle "
                                   + "XMLTYPE column that the dictionary marks virtual.") String generatedExpr,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "An identity or "
                                   + "auto-increment column") boolean identity,
                           @Schema(nullable = true, description = "Only for an identity or auto-increment column")
                           Views.IdentityGeneration identityGeneration,
                           @Schema(nullable = true, description = "The catalog's sequence that feeds the column")
                           UUID sequenceId,
                           @Schema(nullable = true, description = "Schema of the sequence that feeds the "
                                   + "column, also outside the catalog") String sequenceSchema,
                           @Schema(nullable = true) String sequenceName,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "An invisible or hidden column") boolean hidden,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                   description = "Bounded vendor details, as in ObjectDetail") Map<String, String> extras,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
                           @Schema(nullable = true, description = "Untrusted source comment") String comment,
                           @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Ways values reach "
                                   + "the column that its data does not show: a trigger that sets it, a trigger "
                                   + "on another table that copies rows into its table, or a default that "
                                   + "records the database session. Empty for most columns.") List<HiddenSource> hiddenSources) {
        /** @see SourceStructure#columns() */
        static StructureColumn of(StructureQueries.ColumnRow c, List<HiddenSources.Source> hidden) {
            // Copies every column attribute in record-component order, with generatedExpr kept as
            // text and identity taken from the row rather than derived. identityGeneration is the
            // one attribute converted with Views.IdentityGeneration.from instead of valueOf. As
            // with ReviewColumn, the type family, nullability and lifecycle texts are converted by
            // their valueOf methods, and the hidden list is mapped in full per call; here the
            // empty list is still written, because the record has no NON_EMPTY rule.
            return new StructureColumn(c.id(), c.tableId(), c.name(), c.position(), c.nativeType(),
                    TypeFamily.valueOf(c.typeFamily()), c.valueType(), c.logicalType(), c.charLength(), c.byteLength(),
                    c.lengthSemantics(),
                    c.charset(), c.collationName(), c.precision(), c.scale(),
                    Nullability.valueOf(c.nullable()), c.defaultExpr(), c.generatedExpr(), c.identity(),
                    Views.IdentityGeneration.from(c.identityGeneration()), c.sequenceId(), c.sequenceSchema(),
                    c.sequenceName(), c.hidden(), c.extras(), Views.Lifecycle.valueOf(c.lifecycle()), c.version(),
                    c.comment(), hidden.stream().map(HiddenSource::of).toList());
        }
    }

    /** A primary or unique key, declared by the source or inferred from the data. */
    @Schema(description = "A primary or unique key, declared by the source or inferred from the data")
    record StructureKey(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "PK or UK") Views.ObjectKind kind,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                description = "An inferred key is a UK and not enforced") Views.Origin origin,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                description = "The key columns in key order") List<UUID> columnIds,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean enforced,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean validated,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean deferrable,
                        @Schema(nullable = true, description = "Whether this key treats NULLs as equal") Boolean nullsNotDistinct,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#keys() */
        static StructureKey of(StructureQueries.ConstraintRow k) {
            // kind reuses the constraint's type text, which the keys filter has already limited to
            // PK or UK. columnIds keep the order of k.members(), so key order holds only if the
            // store returns members in key order. nullsNotDistinct comes from the
            // nulls_not_distinct extra: absent gives null, "true" in any letter case gives true,
            // and any other text gives false.
            return new StructureKey(k.id(), k.tableId(), k.name(), Views.ObjectKind.valueOf(k.type()),
                    Views.Origin.valueOf(k.origin()),
                    k.members().stream().map(StructureQueries.ConstraintMember::columnId).toList(), k.enforced(),
                    k.validated(), k.deferrable(),
                    StructureViews.booleanExtra(k.extras(), "nulls_not_distinct"),
                    Views.Lifecycle.valueOf(k.lifecycle()), k.version());
        }
    }

    /** A column of a link with the parent column it refers to. */
    @Schema(description = "A column of a link with the parent column it refers to")
    record LinkColumn(@Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                              description = "Position in the link, from 1") int position,
                      @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The child column")
                      UUID columnId,
                      @Schema(nullable = true, description = "The parent column, when the catalog has it")
                      UUID referencedColumnId,
                      @Schema(nullable = true, description = "Exact name of the parent column")
                      String referencedColumnName) {
    }

    /** A foreign key from a child table to a parent table, declared or inferred. */
    @Schema(description = "A foreign key from a child table to a parent table, declared or inferred")
    record StructureLink(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The child table")
                         UUID tableId,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                 description = "An inferred link is not enforced") Views.Origin origin,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                 description = "The columns in link order") List<LinkColumn> columns,
                         @Schema(nullable = true, description = "The parent table, when the catalog has it, "
                                 + "also in another schema") UUID referencedTableId,
                         @Schema(nullable = true, description = "Exact schema name of the parent table")
                         String referencedSchema,
                         @Schema(nullable = true, description = "Exact name of the parent table") String referencedTable,
                         @Schema(nullable = true, description = "The parent's declared or inferred key, when known")
                         UUID referencedKeyId,
                         @Schema(nullable = true, example = "CASCADE") String onDelete,
                         @Schema(nullable = true) String onUpdate,
                         @Schema(nullable = true, description = "NULL matching rule of the declared key")
                         String matchType,
                         @Schema(nullable = true, description = "Whether the link requires period coverage")
                         Boolean period,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean enforced,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean validated,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean deferrable,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                         @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#links() */
        static StructureLink of(StructureQueries.ConstraintRow k) {
            // Every constraint member becomes one LinkColumn carrying its position, child column
            // and parent column id and name, in the order of k.members(). matchType is the raw
            // match_type extra, or null when the key is absent, and period goes through
            // booleanExtra with the same null, true and false rule as the key flags. Link rows
            // have no kind component, so the FK text is not converted here.
            return new StructureLink(k.id(), k.tableId(), k.name(), Views.Origin.valueOf(k.origin()),
                    k.members().stream().map(m -> new LinkColumn(m.position(), m.columnId(), m.referencedColumnId(),
                            m.referencedColumnName())).toList(),
                    k.referencedTableId(), k.referencedSchema(), k.referencedTable(), k.referencedKeyId(),
                    k.onDelete(), k.onUpdate(), k.extras().get("match_type"),
                    StructureViews.booleanExtra(k.extras(), "period"),
                    k.enforced(), k.validated(), k.deferrable(), Views.Lifecycle.valueOf(k.lifecycle()), k.version());
        }
    }

    /** A check constraint. */
    @Schema(description = "A check constraint")
    record StructureCheck(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                          @Schema(nullable = true,
                                  description = "The condition as the source reports it") String expression,
                          @Schema(nullable = true, description = "False when the source reported only part "
                                  + "of the condition") Boolean expressionComplete,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean enforced,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean validated,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#checks() */
        static StructureCheck of(StructureQueries.ConstraintRow k) {
            // The check expression and its completeness flag are copied unchanged, so a null
            // checkExprComplete stays null instead of becoming false.
            return new StructureCheck(k.id(), k.tableId(), k.name(), k.checkExpr(), k.checkExprComplete(),
                    k.enforced(), k.validated(), Views.Lifecycle.valueOf(k.lifecycle()), k.version());
        }
    }

    /** A part of an index: a column or an expression. */
    @Schema(description = "A part of an index: a column or an expression")
    record IndexPart(@Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                             description = "Position in the index, from 1") int position,
                     @Schema(nullable = true, description = "The column; null for an expression") UUID columnId,
                     @Schema(nullable = true) String expression,
                     @Schema(nullable = true, allowableValues = {"ASC", "DESC"}) String sortOrder,
                     @Schema(nullable = true, description = "Indexed leading characters or bytes") Integer prefixLength,
                     @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                             description = "A column that is stored in the index but is not part of its key")
                     boolean included) {
    }

    /** An index with its parts. */
    @Schema(description = "An index with its parts")
    record StructureIndex(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean unique,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean valid,
                          @Schema(nullable = true, example = "btree") String method,
                          @Schema(nullable = true, description = "The condition of a partial index") String predicate,
                          @Schema(nullable = true, description = "The key that the index serves")
                          UUID backingConstraintId,
                          @Schema(nullable = true, description = "Whether a unique index treats NULLs as equal")
                          Boolean nullsNotDistinct,
                          @Schema(nullable = true, description = "Exclusion rule enforced by the index")
                          String exclusionDefinition,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<IndexPart> parts,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                          @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#indexes() */
        static StructureIndex of(StructureQueries.IndexRow i) {
            // nullsNotDistinct and exclusionDefinition are read from the index's extras by fixed
            // key names, so an index without those keys gets null for both. Parts are copied field
            // by field in the order of i.parts(), keeping each part's included flag apart from its
            // position.
            return new StructureIndex(i.id(), i.tableId(), i.name(), i.unique(), i.valid(), i.method(),
                    i.predicate(), i.backingConstraintId(),
                    StructureViews.booleanExtra(i.extras(), "nulls_not_distinct"),
                    i.extras().get("exclusion_definition"),
                    i.parts().stream().map(p -> new IndexPart(p.position(), p.columnId(), p.expression(),
                            p.sortOrder(), p.prefixLength(), p.included())).toList(),
                    Views.Lifecycle.valueOf(i.lifecycle()), i.version());
        }
    }

    /**
     * Reads an optional flag from a text map. An absent key is kept distinct from false by
     * returning null, and this null reaches the JSON as a missing value. The map itself must be
     * non-null.
     */
    private static Boolean booleanExtra(Map<String, String> extras, String key) {
        String value = extras.get(key);
        // Boolean.valueOf is true only for "true" ignoring case. For example "TRUE" gives true,
        // while "t", "1" or "yes" all give false rather than failing.
        return value == null ? null : Boolean.valueOf(value);
    }

    /** One way values reach a column that its data does not show. TRIGGER_SET: a trigger on its table sets it.
     * TRIGGER_COPY: a trigger on another table writes rows into its table. SESSION_DEFAULT: its default records
     * the database user, role, host or a session setting. */
    @Schema(description = "One way values reach a column that its data does not show. TRIGGER_SET: a trigger on "
            + "its table sets it. TRIGGER_COPY: a trigger on another table writes rows into its table. "
            + "SESSION_DEFAULT: its default records the database user, role, host or a session setting.")
    record HiddenSource(@Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                allowableValues = {"TRIGGER_SET", "TRIGGER_COPY", "SESSION_DEFAULT"}) String kind,
                        @Schema(nullable = true, description = "The trigger; empty for a default") UUID triggerId,
                        @Schema(nullable = true, description = "Exact name of the trigger") String trigger,
                        @Schema(nullable = true, description = "The table the trigger fires on") UUID triggerTableId,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                description = "Whether the trigger is enabled. A disabled trigger may have "
                                        + "written values before. Always true for a default.") boolean enabled) {
        /** @see SourceStructure#columns */
        static HiddenSource of(HiddenSources.Source s) {
            // kind is written as the text of s.kind().name(), so the JSON values follow the
            // constant names of the source kind. The schema lists TRIGGER_SET, TRIGGER_COPY and
            // SESSION_DEFAULT as its allowed values, so renaming a constant changes the public
            // response.
            return new HiddenSource(s.kind().name(), s.triggerId(), s.trigger(), s.triggerTableId(), s.enabled());
        }
    }

    /** What a trigger writes. */
    @Schema(description = "What a trigger writes")
    record TriggerWrite(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String table,
                        @Schema(nullable = true, description = "A column of the new row it sets; empty when it "
                                + "writes rows into the table") String column) {
    }

    /** A trigger of a table. The body is never stored. */
    @Schema(description = "A trigger of a table. The body is never stored. writes lists the new-row columns it "
            + "sets and the tables it inserts into, updates or merges into, by exact name, as found in its body.")
    record StructureTrigger(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                    allowableValues = {"BEFORE", "AFTER", "INSTEAD OF", "COMPOUND"}) String timing,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                    description = "INSERT, UPDATE, DELETE or TRUNCATE, in this order") List<String> events,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                    description = "Fires once per row") boolean rowLevel,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean enabled,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<TriggerWrite> writes,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                    description = "False when the trigger runs dynamic SQL, calls other code "
                                            + "or its body could not be read, so it may write more")
                                    boolean writesComplete,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                                    description = "Bounded vendor details, as in ObjectDetail") Map<String, String> extras,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#triggers() */
        static StructureTrigger of(StructureQueries.TriggerRow t) {
            // events and extras are passed through as the row provides them, without copying or
            // reordering, while writes are rebuilt as TriggerWrite records in the row's order.
            // writesComplete is copied as given, so a client has to read it to know whether writes
            // may be partial.
            return new StructureTrigger(t.id(), t.tableId(), t.name(), t.timing(), t.events(), t.rowLevel(),
                    t.enabled(),
                    t.writes().stream().map(w -> new TriggerWrite(w.schema(), w.table(), w.column())).toList(),
                    t.writesComplete(), t.extras(), Views.Lifecycle.valueOf(t.lifecycle()), t.version());
        }
    }

    /** A sequence with its definition. Its next value is the NEXT_VALUE measurement. */
    @Schema(description = "A sequence with its definition. Its next value is the NEXT_VALUE measurement.")
    record StructureSequence(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID schemaId,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
                             @Schema(nullable = true, description = "Type name of the engine, for example bigint or NUMBER")
                             String dataType,
                             @Schema(nullable = true, description = "Empty when the engine does not keep it, as Oracle")
                             BigDecimal startValue,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal incrementBy,
                             @Schema(nullable = true) BigDecimal minValue,
                             @Schema(nullable = true) BigDecimal maxValue,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean cycle,
                             @Schema(nullable = true,
                                     description = "Values the engine reserves at once; 0 or 1 is no cache") Long cacheSize,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Views.Lifecycle lifecycle,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version) {
        /** @see SourceStructure#sequences() */
        static StructureSequence of(StructureQueries.SequenceRow s) {
            // Each bound held as a BigInteger is widened to BigDecimal with scale zero, and a
            // missing bound stays null. cacheSize, cycle and dataType are copied unchanged, and
            // lifecycle is converted from stored text as in the other views.
            return new StructureSequence(s.id(), s.schemaId(), s.schema(), s.name(), s.dataType(),
                    decimal(s.startValue()), decimal(s.incrementBy()), decimal(s.minValue()), decimal(s.maxValue()),
                    s.cycle(), s.cacheSize(), Views.Lifecycle.valueOf(s.lifecycle()), s.version());
        }

        // Widens an integer bound without loss. For example, BigInteger 9223372036854775808, one
        // past Long.MAX_VALUE, becomes BigDecimal 9223372036854775808 with scale 0.
        private static BigDecimal decimal(BigInteger value) {
            return value == null ? null : new BigDecimal(value);
        }
    }
}
