/*
 * Classifies an Oracle column default into a DefaultValue kind, trying null, number, quoted text,
 * boolean, current date, current timestamp and sequence nextval in that order. The first match
 * wins, and anything left over becomes OTHER carrying the raw text.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.engine.SqlLiterals;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleDefaultRules implements DefaultRules {

    /**
     * Accepts CURRENT_TIMESTAMP, SYSTIMESTAMP or LOCALTIMESTAMP with an optional one-digit
     * precision such as SYSTIMESTAMP(6), and bare SYSDATE or CURRENT_DATE.
     */
    private static final Pattern NOW = Pattern.compile(
            "^(?:(?:CURRENT_TIMESTAMP|SYSTIMESTAMP|LOCALTIMESTAMP)\\s*"
                    + "(?:\\(\\s*\\d\\s*\\))?|SYSDATE|CURRENT_DATE)$", Pattern.CASE_INSENSITIVE);
    /**
     * Only TRUNC of SYSDATE or CURRENT_DATE with no format argument counts as today's date.
     */
    private static final Pattern TODAY = Pattern.compile(
            "^TRUNC\\s*\\(\\s*(?:SYSDATE|CURRENT_DATE)\\s*\\)$", Pattern.CASE_INSENSITIVE);
    /**
     * Either a double-quoted identifier using "" for an embedded quote, or a plain one that starts
     * with a letter.
     */
    private static final String NAME = "(\"(?:[^\"]|\"\")+\"|[A-Za-z][A-Za-z0-9_$#]*)";
    /**
     * Matches [schema.]sequence.NEXTVAL, with NEXTVAL optionally quoted and spaces allowed around
     * the dots.
     */
    private static final Pattern NEXTVAL = Pattern.compile(
            "^(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s*\\.\\s*\"?NEXTVAL\"?$",
            Pattern.CASE_INSENSITIVE);

    @Override
    public boolean numericLiteral(String value) {
        return SqlLiterals.number(value);
    }

    @Override
    public DefaultValue parse(String raw, LogicalType type, String currentSchema) {
        if (raw == null) return null;
        String value = SqlLiterals.unwrap(raw);
        if (value.equalsIgnoreCase("NULL")) return null;
        if (numericLiteral(value)) {
            // A leading plus is dropped, so "+5" is stored as "5".
            return DefaultValue.of(DefaultValue.Kind.NUMBER,
                    value.startsWith("+") ? value.substring(1) : value);
        }
        String text = SqlLiterals.text(value);
        if (text != null) return DefaultValue.of(DefaultValue.Kind.TEXT, text);
        if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE")) {
            return DefaultValue.of(DefaultValue.Kind.BOOLEAN, value.toLowerCase(Locale.ROOT));
        }
        if (TODAY.matcher(value).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
        if (NOW.matcher(value).matches()) {
            return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
        }
        QualifiedName sequence = nextvalSequence(value, currentSchema);
        // OTHER keeps raw as given, not the unwrapped value used for matching.
        return sequence == null
                ? DefaultValue.of(DefaultValue.Kind.OTHER, raw)
                : DefaultValue.next(sequence);
    }

    @Override
    public QualifiedName nextvalSequence(String expression, String currentSchema) {
        if (expression == null) return null;
        Matcher matcher = NEXTVAL.matcher(expression.strip());
        // An unqualified sequence cannot be resolved without a current schema, so it is not
        // reported.
        if (!matcher.matches() || matcher.group(1) == null && currentSchema == null) {
            return null;
        }
        return QualifiedName.of(matcher.group(1) == null ? currentSchema : name(matcher.group(1)),
                name(matcher.group(2)));
    }

    /** Quoted names keep their case; plain names fold to upper case. */
    private static String name(String token) {
        // For example, "My""Seq" becomes My"Seq, and my_seq becomes MY_SEQ.
        return token.startsWith("\"")
                ? token.substring(1, token.length() - 1).replace("\"\"", "\"")
                : token.toUpperCase(Locale.ROOT);
    }
}
