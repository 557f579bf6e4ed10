/*
 * Brackets SQL Server identifiers and decides which names may stay unquoted; only lowercase ASCII
 * names starting with a letter or underscore count as plain.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * SQL Server identifier rules.
 */
public final class SqlServerNameRules implements NameRules {
    private static final Pattern PLAIN =
        Pattern.compile("[a-z_][a-z0-9_]*");

    /**
     * Doubling each ] keeps the name intact, so a]b becomes [a]]b].
     */
    @Override public String quote(String name) { return "[" + name.replace("]", "]]") + "]"; }

    @Override public boolean plain(String name) { return PLAIN.matcher(name).matches(); }

    @Override public String plainCase(String name) { return name.toLowerCase(Locale.ROOT); }

    // Unquoted references keep their case as written.
    @Override public String unquotedReference(String name) { return name; }
}
