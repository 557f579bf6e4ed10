package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

/** Minimal DEFAULT normalizer for MySQL-compatible deployed-schema facts. */
public class InnoDbDefaultRules implements DefaultRules {
  private static final Pattern NUMBER =
      Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?");
  private static final Pattern NOW =
      Pattern.compile(
          "(?i)(?:current_timestamp|now|localtime|localtimestamp|sysdate)(?:\\(\\s*\\d*\\s*\\))?");
  private static final Pattern TODAY =
      Pattern.compile("(?i)(?:current_date|curdate)(?:\\(\\s*\\))?");
  private static final Pattern INTRODUCER = Pattern.compile("(?i)^(?:_[a-z0-9]+|n)(?=')");

  @Override
  public boolean numericLiteral(String expr) {
    return expr != null && NUMBER.matcher(expr).matches();
  }

  @Override
  public DefaultValue parse(String expr, LogicalType coerceTo, String schema) {
    if (expr == null) return null;
    QualifiedName sequence = nextvalSequence(expr, schema);
    if (sequence != null) return DefaultValue.next(sequence);
    var value = parseDefault(expr);
    if (value != null
        && value.kind() == DefaultValue.Kind.NUMBER
        && coerceTo != null
        && coerceTo.kind() == LogicalType.Kind.BOOLEAN) {
      var n = new BigDecimal(value.text());
      if (n.signum() == 0) return DefaultValue.of(DefaultValue.Kind.BOOLEAN, "false");
      if (n.compareTo(BigDecimal.ONE) == 0) return DefaultValue.of(DefaultValue.Kind.BOOLEAN, "true");
    }
    return value;
  }

  private DefaultValue parseDefault(String expr) {
    var e = unwrap(expr.strip());
    if (e.equalsIgnoreCase("null")) return null;
    if (numericLiteral(e)) return DefaultValue.of(DefaultValue.Kind.NUMBER, e);
    if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("false"))
      return DefaultValue.of(DefaultValue.Kind.BOOLEAN, e.toLowerCase(Locale.ROOT));
    if (NOW.matcher(e).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
    if (TODAY.matcher(e).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
    var literal = unquote(INTRODUCER.matcher(e).replaceFirst(""));
    if (literal != null) return DefaultValue.of(DefaultValue.Kind.TEXT, literal);
    return DefaultValue.of(DefaultValue.Kind.OTHER, expr.strip());
  }

  /** Strips parentheses that enclose the whole expression. */
  private static String unwrap(String e) {
    while (e.length() >= 2 && e.charAt(0) == '(' && e.charAt(e.length() - 1) == ')') {
      int depth = 0;
      boolean quoted = false;
      boolean whole = true;
      for (int i = 0; i < e.length() - 1; i++) {
        char c = e.charAt(i);
        if (quoted) {
          if (c == '\\') i++;
          else if (c == '\'') quoted = false;
        } else if (c == '\'') quoted = true;
        else if (c == '(') depth++;
        else if (c == ')' && --depth == 0) {
          whole = false;
          break;
        }
      }
      if (!whole) return e;
      e = e.substring(1, e.length() - 1).strip();
    }
    return e;
  }

  /** Decodes a single-quoted literal, or returns null if the text is not exactly one. */
  private static String unquote(String e) {
    if (e.length() < 2 || e.charAt(0) != '\'') return null;
    var out = new StringBuilder();
    int i = 1;
    while (i < e.length()) {
      char c = e.charAt(i);
      if (c == '\'') {
        if (i + 1 < e.length() && e.charAt(i + 1) == '\'') {
          out.append('\'');
          i += 2;
          continue;
        }
        return i == e.length() - 1 ? out.toString() : null;
      }
      if (c == '\\' && i + 1 < e.length()) {
        char next = e.charAt(i + 1);
        switch (next) {
          case 'n' -> out.append('\n');
          case 'r' -> out.append('\r');
          case 't' -> out.append('\t');
          case '0' -> out.append('\u0000');
          case 'b' -> out.append('\b');
          case 'Z' -> out.append('\u001A');
          case '%', '_' -> out.append('\\').append(next);
          default -> out.append(next);
        }
        i += 2;
        continue;
      }
      out.append(c);
      i++;
    }
    return null;
  }
}
