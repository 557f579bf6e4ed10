/*
 * Turns a PostgreSQL column default expression into a DefaultValue. Redundant outer parentheses
 * are stripped first, then recognisers run in a fixed order: current-time functions, current_date,
 * boolean and numeric literals, NULL, nextval sequence calls, and quoted string constants with
 * optional casts. Anything left over is kept verbatim as OTHER. nextvalSequence serves both as a
 * public entry point and as a step of parse, resolving the regclass text into a schema-qualified
 * name. The nested Literal record uses the outer class's closing and unwrap helpers and its CASTS
 * pattern.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Postgres-specific parsing of PostgreSQL-syntax default expressions. */
public final class PostgresDefaultRules implements DefaultRules {

  /**
   * Optional minus, digits, an optional fraction that must have digits after the dot, and an
   * optional exponent. "-1.5e3" matches, but ".5", "1." and "+1" do not.
   */
  private static final Pattern NUMBER =
      Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

  /**
   * Must match the whole expression, so current_timestamp(3) and now() qualify, but a bare now
   * does not.
   */
  private static final Pattern NOW =
      Pattern.compile(
          "(current_timestamp|localtimestamp)(\\(\\d+\\))?|"
              + "(now|transaction_timestamp|statement_timestamp|clock_timestamp)\\(\\)",
          Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 holds the quoted sequence name with its doubled quotes still in place. A nextval call
   * without the ::regclass cast does not match.
   */
  private static final Pattern NEXTVAL =
      Pattern.compile("nextval\\('((?:[^']|'')*)'::regclass\\)", Pattern.CASE_INSENSITIVE);

  /**
   * One or more casts in a chain, each a :: followed by a type name that may hold spaces, quotes,
   * parentheses, dots or brackets, such as "::character varying(10)[]".
   */
  private static final Pattern CASTS =
      Pattern.compile("(::\\s*[A-Za-z_\"][\\w\\s(),.\"\\[\\]$]*)+");

  /**
   * Compared after cutting everything from the first "(", so numeric(10,2) counts as numeric.
   */
  private static final Set<String> NUMERIC_CASTS =
      Set.of("smallint", "integer", "bigint", "numeric", "real", "double precision");

  @Override
  public boolean numericLiteral(String text) {
    return text != null && NUMBER.matcher(text).matches();
  }

  @Override
  public DefaultValue parse(String expression, LogicalType type, String currentSchema) {
    if (expression == null) return null;
    var e = unwrap(expression.strip());

    if (NOW.matcher(e).matches())
      return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
    if (e.equalsIgnoreCase("current_date")) return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
    if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("false"))
      return DefaultValue.of(DefaultValue.Kind.BOOLEAN, e.toLowerCase(Locale.ROOT));
    if (numericLiteral(e)) return DefaultValue.of(DefaultValue.Kind.NUMBER, e);
    // A bare NULL, or a cast NULL such as null::text, yields no default at all.
    if (e.equalsIgnoreCase("null") || e.toLowerCase(Locale.ROOT).startsWith("null::")) return null;

    var sequence = nextvalSequence(e, currentSchema);
    if (sequence != null) return DefaultValue.next(sequence);

    var literal = Literal.parse(e);
    if (literal != null) {
      var cast = literal.cast();
      // 'now' cast to date or timestamp stands for the current date or time.
      if (cast != null && cast.equals("date") && literal.text().equalsIgnoreCase("now"))
        return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
      if (cast != null
          && cast.startsWith("timestamp")
          && literal.text().equalsIgnoreCase("now"))
        return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
      // Numeric literal cast to a numeric type is still a number.
      if (cast != null && NUMERIC_CASTS.contains(cast.replaceAll("\\(.*", "")))
        return numericLiteral(literal.text())
            ? DefaultValue.of(DefaultValue.Kind.NUMBER, literal.text())
            : DefaultValue.of(DefaultValue.Kind.OTHER, expression.strip());
      // Postgres boolean input spellings; anything else falls through to text.
      if ("boolean".equals(cast)) {
        var b = literal.text().strip().toLowerCase(Locale.ROOT);
        if (Set.of("t", "true", "y", "yes", "on", "1").contains(b))
          return DefaultValue.of(DefaultValue.Kind.BOOLEAN, "true");
        if (Set.of("f", "false", "n", "no", "off", "0").contains(b))
          return DefaultValue.of(DefaultValue.Kind.BOOLEAN, "false");
      }
      // Any other cast, or no cast, yields the literal text alone and drops the cast.
      return DefaultValue.of(DefaultValue.Kind.TEXT, literal.text());
    }

    // Anything unrecognised, such as a function call, is kept as written without its surrounding
    // whitespace.
    return DefaultValue.of(DefaultValue.Kind.OTHER, expression.strip());
  }

  private static String unwrap(String e) {
    // Strips only when the first "(" closes at the last character. "(1)+(2)" is left alone because
    // its first parenthesis closes at index 2.
    while (e.startsWith("(") && closing(e, 0) == e.length() - 1)
      e = e.substring(1, e.length() - 1).strip();
    return e;
  }

  /**
   * Returns the index of the parenthesis balancing the one at open, or -1 if it is never balanced.
   * Parentheses inside single quotes are ignored, and a doubled quote toggles the quoted state
   * twice, so it leaves that state unchanged.
   */
  private static int closing(String e, int open) {
    int depth = 0;
    boolean quoted = false;
    for (int i = open; i < e.length(); i++) {
      var ch = e.charAt(i);
      if (ch == '\'') quoted = !quoted;
      else if (!quoted && ch == '(') depth++;
      else if (!quoted && ch == ')' && --depth == 0) return i;
    }
    return -1;
  }

  @Override
  public QualifiedName nextvalSequence(String expression, String schema) {
    if (expression == null) return null;
    Matcher next = NEXTVAL.matcher(unwrap(expression.strip()));
    // Doubled single quotes inside the name are collapsed before the name is split into parts.
    return next.matches() ? regclass(next.group(1).replace("''", "'"), schema) : null;
  }

  /**
   * Splits on dots outside double quotes, and inside quotes "" stands for one quote. For example,
   * public."My.Seq" gives the parts public and My.Seq, and part case is kept as written.
   */
  private static QualifiedName regclass(String text, String currentSchema) {
    var parts = new ArrayList<String>();
    var part = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      var ch = text.charAt(i);
      if (ch == '"') {
        if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          part.append('"');
          i++;
        } else quoted = !quoted;
      } else if (ch == '.' && !quoted) {
        parts.add(part.toString());
        part.setLength(0);
      } else part.append(ch);
    }
    parts.add(part.toString());
    // An unclosed quote or an empty part, as in "a..b" or ".x", gives null.
    if (quoted || parts.stream().anyMatch(String::isEmpty)) return null;
    // A bare name takes the current schema, or null if there is none. Three or more parts also
    // give null.
    if (parts.size() == 1)
      return currentSchema == null ? null : QualifiedName.of(currentSchema, parts.getFirst());
    return parts.size() == 2 ? QualifiedName.of(parts.get(0), parts.get(1)) : null;
  }

  /** A string constant with its type cast, or no cast; text, cast (nullable). */
  record Literal(String text, String cast) {
    static Literal parse(String e) {
      // For "('x')::text", end is the index of the closing parenthesis, the inner 'x' is parsed
      // recursively and "::text" is read as the cast.
      if (e.startsWith("(")) {
        int end = closing(e, 0);
        if (end < 0) return null;
        // Parenthesised literal: recurse on the inner text, then allow casts outside.
        var inner = parse(unwrap(e.substring(0, end + 1)));
        if (inner == null) return null;
        var cast = casts(e.substring(end + 1));
        // An outer cast overrides the inner one, and with no outer cast the inner cast is kept.
        // Trailing text that is not a cast makes the whole value non-literal.
        return cast == null ? null : new Literal(inner.text(), cast.isEmpty() ? inner.cast() : cast);
      }
      boolean escaped = e.startsWith("E'") || e.startsWith("e'");
      int start = escaped ? 2 : e.startsWith("'") ? 1 : -1;
      if (start < 0) return null;
      var text = new StringBuilder();
      int i = start;
      while (i < e.length()) {
        var ch = e.charAt(i);
        // In E'' strings, n, r, t, b and f become control characters, and any other escaped
        // character, such as a quote or backslash, is appended as is.
        if (escaped && ch == '\\' && i + 1 < e.length()) {
          var next = e.charAt(++i);
          text.append(
              switch (next) {
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                case 'b' -> '\b';
                case 'f' -> '\f';
                default -> next;
              });
          i++;
        } else if (ch == '\'') {
          if (i + 1 < e.length() && e.charAt(i + 1) == '\'') {
            text.append('\'');
            i += 2;
          } else break;
        } else {
          text.append(ch);
          i++;
        }
      }
      // The text ran out before a closing quote, so it is not a literal.
      if (i >= e.length()) return null;
      var cast = casts(e.substring(i + 1));
      return cast == null ? null : new Literal(text.toString(), cast.isEmpty() ? null : cast);
    }

    private static String casts(String rest) {
      var r = rest.strip();
      if (r.isEmpty()) return "";
      if (!CASTS.matcher(r).matches()) return null;
      // Only the last cast in a chain is kept, lowercased. For example, "'1'::text::Integer" gives
      // integer.
      var last = r.substring(r.lastIndexOf("::") + 2).strip();
      return last.toLowerCase(Locale.ROOT);
    }
  }
}
