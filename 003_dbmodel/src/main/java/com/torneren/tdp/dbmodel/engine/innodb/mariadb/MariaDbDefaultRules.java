/*
 * Reads MariaDB column defaults, treating NULL as absent and recognising nextval calls on
 * backtick-quoted sequence names. Only sequence detection is overridden from the InnoDB rules.
 */
package com.torneren.tdp.dbmodel.engine.innodb.mariadb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbDefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MariaDB renders object identifiers with backticks. */
public final class MariaDbDefaultRules extends InnoDbDefaultRules {

    /**
     * Group 1 is an optional schema and group 2 the sequence, each in backticks with a doubled
     * backtick as escape; the whole string must match, with no spaces inside.
     */
    private static final Pattern NEXTVAL = Pattern.compile(
            "^nextval\\((?:`((?:[^`]|``)+)`\\.)?`((?:[^`]|``)+)`\\)$", Pattern.CASE_INSENSITIVE);

    /** Treats both NULL text and a nil column value as an absent default. */
    public static String defaultExpression(String defaultValue) {
        return defaultValue == null || defaultValue.equalsIgnoreCase("NULL")
                ? null : defaultValue;
    }

    @Override
    public QualifiedName nextvalSequence(String expression, String currentSchema) {
        if (expression == null) return null;
        Matcher matcher = NEXTVAL.matcher(expression.strip());
        // An unqualified name cannot be resolved without a current schema, so null is returned
        // instead of a name with no schema.
        if (!matcher.matches() || matcher.group(1) == null && currentSchema == null) return null;
        // Escaped backticks are undoubled, so `a``b` becomes a`b; nextval(`seq`) with schema "app"
        // gives app.seq.
        String schema = matcher.group(1) == null ? currentSchema : matcher.group(1).replace("``", "`");
        return QualifiedName.of(schema, matcher.group(2).replace("``", "`"));
    }
}
