package com.torneren.tdp.indexer.inference.model;

import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.TypeFamily;

import java.util.Objects;

/**
 * A column in the internal view.
 *
 * <p>The logical type is given by {@link #typeFamily()}; the native type
 * name is kept alongside it.
 *
 * @param id unique within the snapshot.
 * @param tableId id of the table the column belongs to.
 * @param name column name.
 * @param ordinal position of the column in the table, starting at 1.
 * @param typeFamily logical type family of the column.
 * @param nativeType the database's own type name.
 * @param charLength maximum character length, or null if unknown.
 * @param byteLength maximum number of bytes, or null if unknown.
 * @param precision numeric precision, or null if unknown.
 * @param scale numeric scale, or null.
 * @param nullable whether NULL is allowed in the column.
 */
public record ColumnInfo(String id,
                         String tableId,
                         String name,
                         int ordinal,
                         TypeFamily typeFamily,
                         String nativeType,
                         Long charLength,
                         Long byteLength,
                         Integer precision,
                         Integer scale,
                         Nullability nullable) {

    /**
     * @throws NullPointerException in case of missing required fields.
     * @throws IllegalArgumentException if ordinal is less than 1.
     */
    public ColumnInfo {
        // nativeType and the length, precision and scale fields may be null. The fields checked
        // here may not.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(tableId, "tableId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(typeFamily, "typeFamily");
        Objects.requireNonNull(nullable, "nullable");

        // Ordinals are 1-based, so 0 or a negative value is rejected. SourceSnapshot checks that
        // tableId names a known table.
        if (ordinal < 1) {
            throw new IllegalArgumentException("ordinal starts at 1");
        }
    }
}
