/*
 * Maps Oracle catalog values to the shared type model: sequence references in default expressions,
 * identity start values, character checks, type families and declared native type text. All of
 * these delegate to the Oracle engine helpers except the identity start parse.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeFamily;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Native Oracle type normalization: one place for declarations, defaults, and identity start values. */
final class OracleTypes {
    /**
     * Captures an optionally negative integer after "START WITH: " and returns it as text, without
     * numeric parsing.
     */
    private static final Pattern START_WITH = Pattern.compile("START WITH: (-?\\d+)");

    private OracleTypes() {
    }

    /**
     * Compared by schema and name as given, and used as set members when trigger writes are
     * matched against dependencies.
     */
    record SequenceRef(String schema, String name) {
    }

    /**
     * Returns null when the engine defaults find no NEXTVAL sequence in the expression.
     */
    static SequenceRef nextvalSequence(String expression, String owner) {
        QualifiedName sequence = EngineModels.of("oracle").defaults().nextvalSequence(expression, owner);
        return sequence == null ? null : new SequenceRef(sequence.schema(), sequence.name());
    }

    static String identityStart(String options) {
        if (options == null) return null;
        Matcher matcher = START_WITH.matcher(options);
        return matcher.find() ? matcher.group(1) : null;
    }

    static boolean isCharacter(String dataType) {
        return OracleNativeTypes.isCharacter(dataType);
    }

    static TypeFamily family(String dataType, String owner, Integer precision, Integer scale) {
        return OracleNativeTypes.family(dataType, scale);
    }

    static String nativeType(String dataType, String owner, Long dataLength, Long charLength,
                             String charUsed, Integer precision, Integer scale) {
        // charLength is passed to RawColumn before dataLength.
        return OracleNativeTypes.INSTANCE.declared(new RawColumn(
                dataType, owner, null, charLength, dataLength, charUsed,
                precision, scale, null, null, null, false, null));
    }
}
