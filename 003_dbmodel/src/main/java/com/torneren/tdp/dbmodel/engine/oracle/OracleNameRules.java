/*
 * Answers the NameRules questions for Oracle: quoting with doubled double quotes, a plain test for
 * unquoted uppercase names, upper-case folding, and recognition of system-generated constraint and
 * index names by their shape alone.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Oracle identifier rules: unquoted names fold to upper case, and the server names unnamed
 * constraints, and the indexes that back them, SYS_C followed by digits.
 */
public final class OracleNameRules implements NameRules {
    /** Only uppercase names count as plain, so "Orders" is not. */
    private static final Pattern PLAIN = Pattern.compile("[A-Z][A-Z0-9_$#]*");
    /**
     * One or more digits after SYS_C, matched case-sensitively; "SYS_C0012345" qualifies.
     */
    private static final Pattern GENERATED = Pattern.compile("SYS_C[0-9]+");
    /** LOB segment indexes, such as SYS_IL0000012345C00002$$. */
    private static final Pattern LOB_INDEX = Pattern.compile("SYS_IL[0-9]+C[0-9]+\\$\\$");

    /** Double quotes are doubled: a"b becomes "a""b". */
    @Override public String quote(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

    /**
     * A plain name starts with an uppercase letter and may go on with digits, _, $ and #.
     */
    @Override public boolean plain(String name) { return PLAIN.matcher(name).matches(); }

    /** Locale.ROOT keeps the case mapping independent of the default locale. */
    @Override public String plainCase(String name) { return name.toUpperCase(Locale.ROOT); }

    @Override
    public boolean generatedName(ObjectKind kind, String relation, String name, String key) {
        // Only the name's shape decides, and relation and key are ignored. SYS_C names count for
        // every kind, and the LOB pattern counts only for indexes.
        return name != null && (GENERATED.matcher(name).matches()
            || kind == ObjectKind.INDEX && LOB_INDEX.matcher(name).matches());
    }
}
