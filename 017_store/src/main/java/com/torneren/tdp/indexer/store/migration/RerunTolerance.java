package com.torneren.tdp.indexer.store.migration;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Classifies the Oracle {@code CREATE}/{@code ALTER}/{@code DROP} statements whose failure may mean
 * they were already applied, together with the Oracle codes that say so. {@link #covers(String)}
 * tells whether a statement has such a shape; {@link #alreadyApplied(String, int)} tells whether a
 * failure of that statement can be skipped.
 */
public final class RerunTolerance {
  /**
   * DOTALL lets .* run across the line breaks of multi-line statements.
   */
  private static final int FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
  /**
   * The table name is any run of non-space characters, so a quoted name that contains spaces does
   * not match.
   */
  private static final String TABLE = "alter\\s+table\\s+\\S+\\s+";

  /** Each statement shape with the Oracle codes that mean it was already applied. */
  private enum Kind {
    /** An {@code ADD} of a constraint, primary key, unique key, foreign key or check. */
    ADD_CONSTRAINT(TABLE + "add\\s+(constraint|primary\\s+key|unique|foreign\\s+key|check)\\b.*",
        2260, 2261, 2264, 2275),
    /** Any other {@code ALTER TABLE … ADD}. */
    ADD_COLUMN(TABLE + "add\\s+.*", 1430),
    /** A {@code MODIFY … NOT NULL} statement. */
    SET_NOT_NULL(TABLE + "modify\\s+\\S+\\s+not\\s+null\\b.*", 1442),
    /** A {@code MODIFY … NULL} statement. */
    SET_NULL(TABLE + "modify\\s+\\S+\\s+null\\s*", 1451),
    /** A {@code DROP} of a constraint, primary key or unique key. */
    DROP_CONSTRAINT(TABLE + "drop\\s+(constraint|primary\\s+key|unique)\\b.*", 2441, 2443),
    /** A {@code CREATE TRIGGER} statement. */
    CREATE_TRIGGER("create\\s+trigger\\s+.*", 4081),
    /** A {@code CREATE} of a table, index, sequence, function, procedure or view. */
    CREATE_OBJECT(
        "create\\s+(unique\\s+|bitmap\\s+)?(table|index|sequence|function|procedure|view)\\s+.*",
        955),
    /** A {@code DROP TABLE … } statement. */
    DROP_TABLE("drop\\s+table\\s+.*", 942),
    /** A {@code DROP INDEX … } statement. */
    DROP_INDEX("drop\\s+index\\s+.*", 1418),
    /** A {@code DROP SEQUENCE … } statement. */
    DROP_SEQUENCE("drop\\s+sequence\\s+.*", 2289),
    /** A {@code DROP TRIGGER … } statement. */
    DROP_TRIGGER("drop\\s+trigger\\s+.*", 4080);

    private final Pattern statement;
    private final Set<Integer> codes;

    Kind(String statement, Integer... codes) {
      // matches() must cover the whole text; the leading \s* also admits whitespace that strip()
      // leaves in place.
      this.statement = Pattern.compile("\\s*" + statement, FLAGS);
      // Set.of throws at class initialisation if a kind lists a code twice.
      this.codes = Set.of(codes);
    }
  }

  private RerunTolerance() {}

  /** True when the statement shape of {@code sql} is covered. */
  public static boolean covers(String sql) {
    return kind(sql) != null;
  }

  /**
   * True when the shape of {@code sql} is covered AND {@code oracleCode} is one of the codes that
   * mean the statement was already applied.
   */
  public static boolean alreadyApplied(String sql, int oracleCode) {
    Kind kind = kind(sql);
    // An uncovered shape is never tolerated, whatever the code.
    return kind != null && kind.codes.contains(oracleCode);
  }

  private static Kind kind(String sql) {
    // A null statement counts as not covered.
    if (sql == null) return null;
    String text = sql.strip().toLowerCase(Locale.ROOT);
    // Declaration order decides, because the first match wins: ADD_CONSTRAINT must stay before
    // ADD_COLUMN, whose pattern also matches an added constraint.
    for (Kind kind : Kind.values()) {
      if (kind.statement.matcher(text).matches()) return kind;
    }
    return null;
  }
}
