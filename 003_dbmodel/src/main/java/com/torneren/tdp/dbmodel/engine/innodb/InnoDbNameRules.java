/*
 * Gives the MySQL and MariaDB answers to the NameRules questions: how to quote a name, whether it
 * is plain lowercase, how to fold it, and whether a constraint or index name is one the server
 * made up. The two singletons differ only in the mariaDb flag, which changes just the CHECK
 * naming. generatedName hands its CHECK and CONSTRAINT cases to generatedCheck, and the numbered
 * helper serves every table_ibfk_N, table_chk_N and column_N form.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * MySQL and MariaDB identifier rules. Unquoted names keep their case as written. The server names
 * an unnamed foreign key table_ibfk_N and an unnamed index after its first column, numbering
 * clashes column_2, column_3 and so on. An unnamed CHECK is table_chk_N on MySQL; MariaDB names a
 * table-level one CONSTRAINT_N and a column-level one after its column.
 */
public final class InnoDbNameRules implements NameRules {

    /**
     * The only instances; the private constructor keeps the flag fixed for each dialect.
     */
    public static final InnoDbNameRules MYSQL = new InnoDbNameRules(false);
    public static final InnoDbNameRules MARIADB = new InnoDbNameRules(true);

    /** Only lowercase names count as plain, so "Orders" is not. */
    private static final Pattern PLAIN = Pattern.compile("[a-z_$][a-z0-9_$]*");
    /**
     * A positive number without leading zeros, so _0 and _01 suffixes never count as generated.
     */
    private static final Pattern NUMBER = Pattern.compile("[1-9][0-9]*");
    /**
     * Any non-empty stem before _ibfk_ and a positive number, newlines included through (?s); it
     * does not check the table.
     */
    private static final Pattern FOREIGN_KEY = Pattern.compile("(?s).+_ibfk_[1-9][0-9]*");
    /**
     * Matched case-sensitively, unlike the prefix comparisons in numbered.
     */
    private static final Pattern MARIADB_CHECK = Pattern.compile("CONSTRAINT_[1-9][0-9]*");

    private final boolean mariaDb;

    private InnoDbNameRules(boolean mariaDb) {
        this.mariaDb = mariaDb;
    }

    /** Backticks are doubled: a`b becomes `a``b`. */
    @Override public String quote(String name) { return "`" + name.replace("`", "``") + "`"; }

    /**
     * A name with any uppercase letter, a leading digit or other punctuation is not plain.
     */
    @Override public boolean plain(String name) { return PLAIN.matcher(name).matches(); }

    /** Locale.ROOT keeps the case mapping independent of the default locale. */
    @Override public String plainCase(String name) { return name.toLowerCase(Locale.ROOT); }

    // Unquoted references keep their case as written.
    @Override public String unquotedReference(String name) { return name; }

    /**
     * A foreign key is judged by its table, an index or key by its first column; the implicit
     * index of an unnamed foreign key carries the key's generated name. Names compare without
     * regard to case, as the server does.
     */
    @Override
    public boolean generatedName(ObjectKind kind, String relation, String name, String key) {
        // A null name is never generated.
        if (name == null) return false;
        return switch (kind) {
            // Without a relation the key counts as named. "orders_ibfk_3" on table orders
            // qualifies, and "orders_ibfk_0" does not.
            case FOREIGN_KEY -> relation != null && numbered(name, relation + "_ibfk_");
            // With first column email, "email" and "EMAIL_2" qualify but "email_1" does not, since
            // the clash numbering starts at 2.
            case INDEX, KEY -> FOREIGN_KEY.matcher(name).matches()
                || key != null && (name.equalsIgnoreCase(key)
                    || numbered(name, key + "_") && !name.substring(key.length() + 1).equals("1"));
            case CHECK -> generatedCheck(relation, name, false);
            // PRIMARY compares case-sensitively, and the check test runs with columnLevel false,
            // so on MariaDB only CONSTRAINT_N names count here.
            case CONSTRAINT -> name.equals("PRIMARY")
                || generatedName(ObjectKind.FOREIGN_KEY, relation, name, key)
                || generatedCheck(relation, name, false);
        };
    }

    @Override
    public boolean generatedCheck(String table, String name, boolean columnLevel) {
        if (name == null) return false;
        // On MariaDB any non-null column-level check name counts, and the table is never
        // consulted.
        if (mariaDb) return columnLevel || MARIADB_CHECK.matcher(name).matches();
        // MySQL needs the table: "orders_chk_1" on orders counts, compared without case.
        return table != null && numbered(name, table + "_chk_");
    }

    /** Whether the name is the prefix, compared without case, followed by a positive number. */
    private static boolean numbered(String name, String prefix) {
        // The length test ensures a non-empty suffix, and regionMatches with true ignores case, so
        // "ORDERS_IBFK_2" matches the prefix "orders_ibfk_".
        return name.length() > prefix.length()
            && name.regionMatches(true, 0, prefix, 0, prefix.length())
            && NUMBER.matcher(name.substring(prefix.length())).matches();
    }
}
