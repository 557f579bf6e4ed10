/*
 * Adapts Postgres catalog type values for the catalog scanner, mostly by delegating to
 * PostgresNativeTypes. Its own logic widens the length to Long and picks the length semantics.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.LengthSemantics;

/** The Postgres-only vocabulary for the catalog scanner. */
final class PostgresTypes {

    private PostgresTypes() {
    }

    static TypeFamily family(String formatType, String typtype, String category, int arrayDims) {
        return PostgresNativeTypes.family(formatType, typtype, category, arrayDims);
    }

    static Long charLength(String formatType, int typmod) {
        Integer length = PostgresNativeTypes.length(formatType, typmod);
        // Widens the length to Long for the model; an unknown length stays null.
        return length == null ? null : length.longValue();
    }

    static LengthSemantics lengthSemantics(String baseType) {
        // Only varchar and bpchar measure length in characters; every other type gets null.
        // baseType must be non-null, since equals is called on it.
        return baseType.equals("varchar") || baseType.equals("bpchar") ? LengthSemantics.CHAR : null;
    }

    static Integer precision(String baseType, int typmod) {
        return PostgresNativeTypes.catalogPrecision(baseType, typmod);
    }

    static Integer scale(String baseType, int typmod) {
        return PostgresNativeTypes.catalogScale(baseType, typmod);
    }
}
