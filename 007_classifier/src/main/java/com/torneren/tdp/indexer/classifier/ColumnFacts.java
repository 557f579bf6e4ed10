package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.Column;

import java.util.List;
import java.util.Objects;

/**
 * Everything the {@link Classifier} may use <b>without</b> reading row values:
 * names, comments, and the schema-declared type. The schema and the comments
 * are nullable, but the table, column and type family are mandatory.
 *
 * @param schema         the physical schema, or {@code null}
 * @param table          the unqualified table name
 * @param column         the column name
 * @param comment        the column's comment/description, {@code null} if none
 * @param tableComment   the owning table's comment, {@code null} if none
 * @param typeFamily     the column's type family
 * @param nativeType     the engine-specific type name
 * @param charLength     declared maximum character length, or {@code null}
 * @param byteLength     declared maximum byte length, or {@code null}
 * @param precision      decimal precision, or {@code null}
 * @param scale          decimal scale, or {@code null}
 * @param siblingColumns the table's other column names; {@code null} becomes empty
 */
public record ColumnFacts(
        String schema,
        String table,
        String column,
        String comment,
        String tableComment,
        TypeFamily typeFamily,
        String nativeType,
        Long charLength,
        Long byteLength,
        Integer precision,
        Integer scale,
        List<String> siblingColumns) {

    /**
     * Every construction, including each with* copy, runs these checks and the normalization
     * below.
     */
    public ColumnFacts {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(column, "column");
        Objects.requireNonNull(typeFamily, "typeFamily");
        // Null becomes an empty list. A list containing a null name throws from List.copyOf. The
        // copy keeps the facts unchanged by later edits to the caller's list.
        siblingColumns = siblingColumns == null ? List.of() : List.copyOf(siblingColumns);
    }

    /** Facts with no comments and no siblings. */
    public static ColumnFacts of(String schema, String table, String column,
                                 TypeFamily typeFamily, String nativeType) {
        // Lengths, precision and scale are null here, so the length-too-short check never applies
        // to facts built this way.
        return new ColumnFacts(schema, table, column, null, null, typeFamily, nativeType,
                null, null, null, null, List.of());
    }

    /** Builds the facts from an extracted {@link Column}. */
    public static ColumnFacts from(Column c, String tableComment, List<String> siblingColumns) {
        // tableComment and siblingColumns come from the caller, not from the Column. A null
        // siblingColumns is accepted.
        return new ColumnFacts(c.schema(), c.table(), c.name(), c.comment(), tableComment,
                c.typeFamily(), c.nativeType(), c.charLength(), c.byteLength(),
                c.precision(), c.scale(), siblingColumns);
    }

    /**
     * Each with* method returns a new instance and leaves this one unchanged.
     */
    public ColumnFacts withComment(String newComment) {
        return new ColumnFacts(schema, table, column, newComment, tableComment, typeFamily,
                nativeType, charLength, byteLength, precision, scale, siblingColumns);
    }

    public ColumnFacts withTableComment(String newTableComment) {
        return new ColumnFacts(schema, table, column, comment, newTableComment, typeFamily,
                nativeType, charLength, byteLength, precision, scale, siblingColumns);
    }

    public ColumnFacts withCharLength(Long newCharLength) {
        return new ColumnFacts(schema, table, column, comment, tableComment, typeFamily,
                nativeType, newCharLength, byteLength, precision, scale, siblingColumns);
    }

    /**
     * newSiblings is normalized again by the compact constructor, so null becomes empty.
     */
    public ColumnFacts withSiblings(List<String> newSiblings) {
        return new ColumnFacts(schema, table, column, comment, tableComment, typeFamily,
                nativeType, charLength, byteLength, precision, scale, newSiblings);
    }
}
