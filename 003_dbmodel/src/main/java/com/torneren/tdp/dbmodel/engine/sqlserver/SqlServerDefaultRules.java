/*
 * Turns a SQL Server column DEFAULT expression into a DefaultValue, working on the text that
 * SqlLiterals.unwrap returns. parse tests the forms in a fixed order: NULL, a numeric literal, a
 * text literal, a current-timestamp call, a current-date form and finally a NEXT VALUE FOR
 * sequence reference. Anything else is kept whole as OTHER. nextvalSequence can also be called on
 * its own, and it resolves an unqualified sequence against the given default schema.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.engine.SqlLiterals;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server DEFAULT expression rules.
 */
public final class SqlServerDefaultRules implements DefaultRules {
    /**
     * Matches either a bracketed identifier, in which a doubled ]] stands for one ], or a bare
     * identifier that starts with a letter or underscore.
     */
    private static final String NAME = "(\\[(?:[^\\]]|\\]\\])+\\]|[A-Za-z_][A-Za-z0-9_@$#]*)";
    /**
     * Group 1 is the optional schema and group 2 the sequence, so "next value for [dbo].seq_a"
     * gives "[dbo]" and "seq_a".
     */
    private static final Pattern NEXT = Pattern.compile(
        "NEXT\\s+VALUE\\s+FOR\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME, Pattern.CASE_INSENSITIVE);
    private static final Pattern NOW = Pattern.compile(
        "(?:CURRENT_TIMESTAMP|(?:GETDATE|SYSDATETIME|SYSDATETIMEOFFSET)\\s*\\(\\s*\\))",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern TODAY = Pattern.compile(
        "(?:convert\\s*\\(\\s*(?:date|\\[date\\])\\s*,\\s*(?:getdate|sysdatetime)\\s*\\(\\s*\\)\\s*\\)|"
            + "current_date(?:\\s*\\(\\s*\\))?)",
        Pattern.CASE_INSENSITIVE);

    @Override public boolean numericLiteral(String text) { return SqlLiterals.number(text); }

    @Override
    public DefaultValue parse(String defaultSql, LogicalType type, String defaultSchema) {
        if (defaultSql == null) { return null; }
        var text = SqlLiterals.unwrap(defaultSql);
        if (text.equalsIgnoreCase("NULL")) { return null; }
        if (numericLiteral(text)) {
            // For boolean columns any nonzero number means true, so "0" gives "false" while "1"
            // and "2" both give "true".
            return type != null && type.kind() == LogicalType.Kind.BOOLEAN
                ? DefaultValue.of(DefaultValue.Kind.BOOLEAN,
                    Boolean.toString(new BigDecimal(text).signum() != 0))
                : DefaultValue.of(DefaultValue.Kind.NUMBER, text);
        }
        var literal = SqlLiterals.text(text);
        if (literal != null) { return DefaultValue.of(DefaultValue.Kind.TEXT, literal); }
        if (NOW.matcher(text).matches()) { return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null); }
        if (TODAY.matcher(text).matches()) { return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null); }
        var sequence = nextvalSequence(text, defaultSchema);
        // OTHER keeps the original defaultSql, not the unwrapped text.
        return sequence == null ? DefaultValue.of(DefaultValue.Kind.OTHER, defaultSql) : DefaultValue.next(sequence);
    }

    @Override
    public QualifiedName nextvalSequence(String defaultSql, String defaultSchema) {
        if (defaultSql == null) { return null; }
        Matcher match = NEXT.matcher(SqlLiterals.unwrap(defaultSql));
        // An unqualified name with a null default schema yields null, so parse then falls back to
        // OTHER.
        return match.matches() && (match.group(1) != null || defaultSchema != null)
            ? QualifiedName.of(match.group(1) == null ? defaultSchema : name(match.group(1)), name(match.group(2)))
            : null;
    }

    private static String name(String token) {
        // Strips the brackets and collapses ]] to ], so "[a]]b]" becomes "a]b"; bare names pass
        // through unchanged.
        return token.startsWith("[") ? token.substring(1, token.length() - 1).replace("]]", "]") : token;
    }
}
