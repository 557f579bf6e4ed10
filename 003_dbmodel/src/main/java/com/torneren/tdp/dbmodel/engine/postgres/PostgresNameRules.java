/*
 * Answers the NameRules questions for PostgreSQL. Server-made names are recognised by splitting a
 * name into stem, kind suffix and clash number. The suffix is then checked against the object kind
 * and the stem against the table. A stem that does not start with the table name may still count
 * when the name is long enough to have been clipped.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PostgreSQL identifier rules: unquoted names fold to lower case, and names the server makes up
 * are built as table[_columns]_suffix, clipped to fit 63 bytes and numbered on a clash.
 */
public final class PostgresNameRules implements NameRules {
    /** Only lowercase names count as plain, so "Orders" is not. */
    private static final Pattern PLAIN = Pattern.compile("[a-z_][a-z0-9_$]*");
    /**
     * The greedy stem takes everything up to the last suffix word: "orders_customer_id_fkey1"
     * gives stem orders_customer_id, suffix fkey and number 1.
     */
    private static final Pattern GENERATED =
        Pattern.compile("(.+)_(pkey|key|fkey|check|excl|idx|not_null)([0-9]*)");
    /** NAMEDATALEN - 1, less up to three bytes a clipped multibyte character may leave out. */
    private static final int CLIPPED_BYTES = 60;

    /** Double quotes are doubled: a"b becomes "a""b". */
    @Override public String quote(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

    @Override public boolean plain(String name) { return PLAIN.matcher(name).matches(); }

    /** Locale.ROOT keeps the case mapping independent of the default locale. */
    @Override public String plainCase(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * The suffix must suit the kind: a constraint may carry any constraint suffix, and an index
     * the suffix of the constraint it backs or "idx". The text before the suffix must start with
     * the table name, or, for a name clipped to the length limit, with a prefix of it up to an
     * underscore.
     */
    @Override
    public boolean generatedName(ObjectKind kind, String relation, String name, String key) {
        // Without a relation there is nothing to compare the stem with, so the name counts as
        // chosen.
        if (relation == null || name == null) return false;
        Matcher matcher = GENERATED.matcher(name);
        if (!matcher.matches()) return false;
        String suffix = matcher.group(2);
        boolean suits = switch (kind) {
            case CONSTRAINT -> !suffix.equals("idx");
            case KEY -> suffix.equals("pkey") || suffix.equals("key");
            case FOREIGN_KEY -> suffix.equals("fkey");
            case CHECK -> suffix.equals("check");
            // After these exclusions an index may carry pkey, key, excl or idx.
            case INDEX -> !suffix.equals("fkey") && !suffix.equals("check") && !suffix.equals("not_null");
        };
        if (!suits) return false;
        String stem = matcher.group(1);
        // Relation orders accepts stem orders or orders_customer_id, but not ordersx.
        if (stem.equals(relation) || stem.startsWith(relation + "_")) return true;
        // Names under 60 UTF-8 bytes cannot have been clipped, so no partial table match is tried.
        if (name.getBytes(StandardCharsets.UTF_8).length < CLIPPED_BYTES) return false;
        // Tries every stem prefix that ends at an underscore or at the stem's end, and the first
        // one the relation starts with wins. Relation customeraddresses with stem
        // customerad_street matches at customerad.
        for (int end = 1; end <= stem.length(); end++) {
            if ((end == stem.length() || stem.charAt(end) == '_') && relation.startsWith(stem.substring(0, end))) {
                return true;
            }
        }
        return false;
    }
}
