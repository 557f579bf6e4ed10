/*
 * Accepts a SQL fragment only if it is non-blank and a character scan finds no NUL, comment start,
 * semicolon, '#', '$', Q-quote, unclosed quote or unbalanced parenthesis outside quoted text.
 */
package com.torneren.tdp.shared.sql;

public final class SqlPredicate {
  private SqlPredicate() {}

  public static boolean valid(String sql) {
    // Scanning with and without backslash escapes rejects text whose quotes close under one
    // reading but not the other.
    return sql != null && !sql.isBlank()
        && singleExpression(sql, false) && singleExpression(sql, true);
  }

  private static boolean singleExpression(String sql, boolean backslashEscapes) {
    char quote = 0;
    int depth = 0;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
      if (c == 0) return false;
      if (quote != 0) {
        if (c == '\\' && backslashEscapes && quote != '`') {
          i++;
        } else if (c == quote) {
          // A doubled quote, as in 'it''s', stands for one quote character and keeps the literal
          // open.
          if (next == quote) {
            i++;
          } else {
            quote = 0;
          }
        }
        continue;
      }
      switch (c) {
        case '\'', '"', '`' -> quote = c;
        case '-' -> { if (next == '-') return false; }
        case '#', ';', '$' -> { return false; }
        case '/' -> { if (next == '*') return false; }
        case 'Q', 'q' -> { if (next == '\'') return false; }
        case '(' -> depth++;
        case ')' -> { depth--; if (depth < 0) return false; }
        default -> {}
      }
    }
    return quote == 0 && depth == 0;
  }
}
