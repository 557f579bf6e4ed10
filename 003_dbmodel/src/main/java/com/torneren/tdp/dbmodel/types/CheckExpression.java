/*
 * Rewrites a small CHECK grammar into dialect SQL in two steps. tokens lexes the text with one
 * regex, adding bracketed identifiers and N'...' strings when sqlServer is set. A
 * recursive-descent Parser then runs or, and, unary, comparison and value, parenthesising every
 * construct it emits so precedence never depends on the target. Column names go through
 * columns.resolve and then quote, and each literal is rendered by the literal callback. Size
 * limits, unknown tokens, unresolved columns, a null callback result or leftover tokens all make
 * translate return null.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a portable subset of CHECK text into SQL understood by the target dialect.
 * Unsupported grammar returns {@code null}.
 */
public final class CheckExpression {

    /**
     * BOOLEAN keeps the source spelling, NULL always carries "NULL", and TEXT carries the string
     * with its quotes removed.
     */
    public enum Kind {NUMBER, TEXT, BOOLEAN, NULL}

    public record Literal(Kind kind, String text) {
    }

    private enum TokenKind {WORD, IDENTIFIER, STRING, NUMBER, SYMBOL}

    private record Token(TokenKind kind, String text) {
    }

    /**
     * A bracket, then one or more characters that are not ] or are a doubled ]], then ]; [a]]b] is
     * one identifier, and [] does not match.
     */
    private static final Pattern SQL_SERVER_IDENTIFIER =
            Pattern.compile("\\[(?:[^\\]]|\\]\\])++\\]");

    /**
     * Capture groups follow TokenKind order (1 WORD, 2 quoted IDENTIFIER, 3 STRING, 4 NUMBER, 5
     * SYMBOL), so tokens reads group ordinal + 1; a NUMBER may carry a sign, as in -5 or +.5e3.
     */
    private static final Pattern TOKEN = Pattern.compile("" +
            "([\\p{L}_][\\p{L}\\p{N}_$]*)|"
            + "(\"(?:[^\"]|\"\")++\"|`(?:[^`]|``)++`)|"
            + "('(?:[^']|'')*+')|"
            + "([+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[Ee][+-]?[0-9]+)?)|"
            + "(<>|!=|<=|>=|[=<>()\\[\\],])");

    private CheckExpression() {
    }

    public static String translate(String source,
                                   ComputedExpression.Columns columns,
                                   UnaryOperator<String> quote,
                                   BiFunction<String, Literal, String> literal) {
        return translate(source, columns, quote, literal, false);
    }

    public static String translate(String source,
                                   ComputedExpression.Columns columns,
                                   UnaryOperator<String> quote,
                                   BiFunction<String, Literal, String> literal,
                                   boolean sqlServer) {
        // Caps input at 4096 characters; tokens also caps it at 256 tokens.
        if (source == null || source.length() > 4096) {
            return null;
        }
        var tokens = tokens(source, sqlServer);
        if (tokens == null) {
            return null;
        }
        var parser = new Parser(tokens, columns, quote, literal);
        try {
            var sql = parser.or();
            // Input must be fully consumed: "a = 1 )" parses "a = 1", leaves ")" and yields null.
            return parser.at == tokens.size() ? sql : null;
        } catch (UnsupportedExpression invalid) {
            return null;
        }
    }

    private static List<Token> tokens(String sql, boolean sqlServer) {
        List<Token> result = new ArrayList<>();
        var matcher = TOKEN.matcher(sql);
        var identifier = SQL_SERVER_IDENTIFIER.matcher(sql);
        for (var at = 0; at < sql.length(); ) {
            if (Character.isWhitespace(sql.charAt(at))) {
                at++;
                continue;
            }
            // Checked before each non-whitespace token, so a 257th token returns null.
            if (result.size() == 256) {
                return null;
            }
            if (sqlServer) {
                var current = sql.charAt(at);
                if (current == '[') {
                    // region plus lookingAt anchors the match at the current position instead of
                    // searching ahead.
                    if (!identifier.region(at, sql.length()).lookingAt()) {
                        return null;
                    }
                    result.add(new Token(TokenKind.IDENTIFIER, identifier.group()));
                    at = identifier.end();
                    continue;
                }
                // Skips the N of N'x', so the rest lexes as an ordinary STRING and the prefix is
                // dropped from the output.
                if ((current == 'N' || current == 'n')
                        && at + 1 < sql.length() && sql.charAt(at + 1) == '\'') {
                    at++;
                }
            }
            if (!matcher.region(at, sql.length()).lookingAt()) {
                return null;
            }
            // Exactly one group matched; its index gives the token kind.
            for (var kind : TokenKind.values()) {
                var value = matcher.group(kind.ordinal() + 1);
                if (value != null) {
                    result.add(new Token(kind, value));
                    break;
                }
            }
            at = matcher.end();
        }
        return result;
    }

    /**
     * at is the cursor into tokens; take, require and next are the only methods that advance it.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private final ComputedExpression.Columns columns;
        private final UnaryOperator<String> quote;
        private final BiFunction<String, Literal, String> literal;
        private int at;

        Parser(List<Token> tokens,
               ComputedExpression.Columns columns,
               UnaryOperator<String> quote,
               BiFunction<String, Literal, String> literal) {
            this.tokens = tokens;
            this.columns = columns;
            this.quote = quote;
            this.literal = literal;
        }

        /**
         * Folds to the left: A OR B OR C becomes ((A OR B) OR C).
         */
        String or() {
            var value = and();
            while (take("OR")) {
                value = "(" + value + " OR " + and() + ")";
            }
            return value;
        }

        /**
         * Each OR operand is a whole and() chain, so AND binds tighter than OR.
         */
        String and() {
            var value = unary();
            while (take("AND")) {
                value = "(" + value + " AND " + unary() + ")";
            }
            return value;
        }

        /**
         * NOT covers only the next unary, so NOT a = 1 AND b = 2 negates just the first
         * comparison; source parentheses are dropped because the inner SQL is already
         * parenthesised.
         */
        String unary() {
            if (take("NOT")) {
                return "(NOT " + unary() + ")";
            }
            if (!take("(")) {
                return comparison();
            }
            var value = or();
            require(")");
            return value;
        }

        String comparison() {
            var token = next();
            // The left side must be a column, so "1 = a" is unsupported.
            if (token.kind() != TokenKind.WORD && token.kind() != TokenKind.IDENTIFIER) {
                throw new UnsupportedExpression();
            }
            var quoted = token.kind() == TokenKind.IDENTIFIER;
            var column = columns.resolve(
                    quoted ? unquote(token.text()) : token.text(), quoted);
            // An unresolved column makes translate return null.
            if (column == null) {
                throw new UnsupportedExpression();
            }
            var target = quote.apply(column);
            if (take("IS")) {
                var negated = take("NOT");
                require("NULL");
                return "(" + target + (negated ? " IS NOT NULL)" : " IS NULL)");
            }

            // NOT may precede only BETWEEN or IN; "a NOT = 1" is rejected below.
            var negated = take("NOT");
            if (take("BETWEEN")) {
                var lower = value(column);
                // This AND is consumed as BETWEEN's separator, so "a BETWEEN 1 AND 5 AND b = 2"
                // ends the comparison after 5 and and() joins the second comparison.
                require("AND");
                return "(" + target + (negated ? " NOT BETWEEN " : " BETWEEN ")
                        + lower + " AND " + value(column) + ")";
            }
            if (take("IN")) {
                return "(" + target + (negated ? " NOT IN " : " IN ")
                        + values(column, "(", ")") + ")";
            }
            if (negated) {
                throw new UnsupportedExpression();
            }

            var operator = next().text();
            // "a = ANY (ARRAY[1, 2])" becomes "(a IN (1, 2))" once the literals are rendered.
            if ("=".equals(operator) && take("ANY")) {
                require("(");
                require("ARRAY");
                var array = values(column, "[", "]");
                require(")");
                return "(" + target + " IN " + array + ")";
            }
            if (!List.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(operator)) {
                throw new UnsupportedExpression();
            }
            // != is written as <>.
            return "(" + target + " "
                    + ("!=".equals(operator) ? "<>" : operator) + " "
                    + value(column) + ")";
        }

        /**
         * At least one value is required, and the result is always a parenthesised list, whichever
         * delimiters the source used.
         */
        String values(String column, String open, String close) {
            require(open);
            List<String> values = new ArrayList<>();
            do {
                values.add(value(column));
            } while (take(","));
            require(close);
            return "(" + String.join(", ", values) + ")";
        }

        /**
         * Allows one pair of parentheses around a literal, as in "(5)". The callback receives the
         * resolved column with the literal, and a null result rejects the whole expression.
         */
        String value(String column) {
            var parenthesized = take("(");
            var token = next();
            var value = switch (token.kind()) {
                case STRING -> new Literal(Kind.TEXT, unquote(token.text()));
                case NUMBER -> new Literal(Kind.NUMBER, token.text());
                // TRUE and FALSE match in any case; NULL is normalised to upper case.
                case WORD -> switch (token.text().toUpperCase(Locale.ROOT)) {
                    case "TRUE", "FALSE" -> new Literal(Kind.BOOLEAN, token.text());
                    case "NULL" -> new Literal(Kind.NULL, "NULL");
                    default -> throw new UnsupportedExpression();
                };
                default -> throw new UnsupportedExpression();
            };
            if (parenthesized) {
                require(")");
            }
            var sql = literal.apply(column, value);
            if (sql == null) {
                throw new UnsupportedExpression();
            }
            return sql;
        }

        /**
         * Matches by text, ignoring case, for any token kind; quoted tokens keep their quotes, so
         * only bare words and symbols can match keywords.
         */
        private boolean take(String expected) {
            if (at != tokens.size() && tokens.get(at).text().equalsIgnoreCase(expected)) {
                at++;
                return true;
            }
            return false;
        }

        private void require(String expected) {
            if (!take(expected)) {
                throw new UnsupportedExpression();
            }
        }

        /**
         * Running out of tokens, as after "a =", rejects the expression.
         */
        private Token next() {
            if (at == tokens.size()) {
                throw new UnsupportedExpression();
            }
            return tokens.get(at++);
        }
    }

    /**
     * Drops the outer quote characters and undoubles the closing one: "a""b" becomes a"b, and
     * [x]]y] becomes x]y.
     */
    private static String unquote(String token) {
        var quote = token.substring(0, 1);
        var closing = quote.equals("[") ? "]" : quote;
        return token.substring(1, token.length() - 1).replace(closing + closing, closing);
    }

    /**
     * Signals a parse failure; translate catches it and returns null.
     */
    private static final class UnsupportedExpression extends RuntimeException {
        @Serial private static final long serialVersionUID = 1L;
    }
}
