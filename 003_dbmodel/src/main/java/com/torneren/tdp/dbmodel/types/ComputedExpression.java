package com.torneren.tdp.dbmodel.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Dialect-agnostic view of a virtual-column expression. {@link #parse} accepts
 * only a portable arithmetic subset — column references, numeric literals and
 * {@code + - * ( )} — and returns {@code null} for anything else (function
 * calls, exponent literals, other operators). {@link #renamed} remaps the column
 * names; {@link #columns} reports the referenced columns; {@link #sql}
 * serialises it under a given quoting.
 */
public record ComputedExpression(ComputedExpression.Node root) {

    public ComputedExpression {
        Objects.requireNonNull(root, "root");
    }

    /**
     * Resolves a source column reference to the canonical column name the
     * expression must name, or {@code null} when the reference is not a column
     * of the table. A quoted reference additionally carries a verbatim name, so
     * an implementation may bind it case-sensitively; an unquoted reference may
     * bind case-insensitively and is reported canonically.
     */
    @FunctionalInterface
    public interface Columns {
        /**
         * A null result makes the whole parse return null.
         */
        String resolve(String name, boolean quoted);
    }

    /**
     * Parses the expression, or returns {@code null} when any portion falls
     * outside the portable subset, any reference {@code columns} does not
     * resolve, or anything trails the expression.
     */
    public static ComputedExpression parse(String sql, Columns columns) {
        if (sql == null || sql.isBlank()) {
            return null;
        }
        var tokens = tokens(sql);
        if (tokens == null) {
            return null;
        }
        var parser = new Parser(tokens, columns);
        var root = parser.sum();
        // Tokens left over after a complete sum reject the input, as in "a b" or "a)".
        return root == null || parser.at < tokens.size() ? null : new ComputedExpression(root);
    }

    /** Serialises the expression as a parenthesised SQL fragment. */
    public String sql(UnaryOperator<String> quote) {
        return sql(root, quote);
    }

    /** The distinct columns referenced, in first-use order. */
    public List<String> columns() {
        var out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    /** Returns the expression with every column reference remapped. */
    public ComputedExpression renamed(UnaryOperator<String> name) {
        return new ComputedExpression(renamed(root, name));
    }

    /**
     * Numbers are reused and every other node is rebuilt. The new names are not checked against
     * any Columns.
     */
    private static Node renamed(Node n, UnaryOperator<String> name) {
        return switch (n) {
            case Column c -> new Column(name.apply(c.name()));
            case Number x -> x;
            case Operation o ->
                    new Operation(o.operator(), renamed(o.left(), name), renamed(o.right(), name));
            case Negation g -> new Negation(renamed(g.operand(), name));
        };
    }

    private static void collect(Node n, List<String> out) {
        switch (n) {
            case Column c -> {
                // The walk is depth-first with left before right, so "b + a * b" gives [b, a].
                if (!out.contains(c.name())) {
                    out.add(c.name());
                }
            }
            case Number x -> {}
            case Operation o -> {
                collect(o.left(), out);
                collect(o.right(), out);
            }
            case Negation g -> collect(g.operand(), out);
        }
    }

    /**
     * Every operation and negation is parenthesised, so the tree's grouping survives any target's
     * precedence. a + b * 2 prints as (a + (b * 2)), with a and b quoted.
     */
    private static String sql(Node n, UnaryOperator<String> quote) {
        return switch (n) {
            case Column c -> quote.apply(c.name());
            case Number x -> x.text();
            case Operation o ->
                    "("
                            + sql(o.left(), quote)
                            + " "
                            + o.operator()
                            + " "
                            + sql(o.right(), quote)
                            + ")";
            // A nested negation prints as (-(-a)), so two minus signs never touch and cannot read
            // as a line comment.
            case Negation g -> "(-" + sql(g.operand(), quote) + ")";
        };
    }

    /** A node in the portable expression tree. */
    public sealed interface Node
            permits ComputedExpression.Column,
                    ComputedExpression.Number,
                    ComputedExpression.Operation,
                    ComputedExpression.Negation {}

    /** A canonical column reference (verbatim for a quoted source reference). */
    public record Column(String name) implements Node {}

    /** A numeric literal as it should be spelled on any target. */
    public record Number(String text) implements Node {}

    /** A binary {@code + - *} combination. */
    public record Operation(char operator, Node left, Node right) implements Node {}

    /** A unary negation. */
    public record Negation(Node operand) implements Node {}

    /**
     * NONE is never produced by the tokenizer; peek returns it at end of input.
     */
    private enum Kind {
        NAME,
        QUOTED,
        NUMBER,
        PLUS,
        MINUS,
        STAR,
        OPEN,
        CLOSE,
        NONE
    }

    private record Token(Kind kind, String text) {}

    /**
     * Returns null on any character outside the subset, on an unterminated or empty quoted name,
     * and on an exponent literal.
     */
    private static List<Token> tokens(String sql) {
        var out = new ArrayList<Token>();
        var i = 0;
        while (i < sql.length()) {
            var c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '`' || c == '[') {
                var close = c == '[' ? ']' : c;
                var text = new StringBuilder();
                var j = i + 1;
                while (true) {
                    if (j >= sql.length()) {
                        return null;
                    }
                    var d = sql.charAt(j);
                    if (d == close) {
                        if (j + 1 < sql.length() && sql.charAt(j + 1) == close) {
                            text.append(close);
                            j += 2;
                        } else if (text.isEmpty()) {
                            return null;
                        } else {
                            break;
                        }
                    } else {
                        text.append(d);
                        j++;
                    }
                }
                out.add(new Token(Kind.QUOTED, text.toString()));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                var j = i + 1;
                while (j < sql.length()
                        && (Character.isLetterOrDigit(sql.charAt(j))
                                || sql.charAt(j) == '_'
                                || sql.charAt(j) == '$'
                                || sql.charAt(j) == '#')) {
                    j++;
                }
                out.add(new Token(Kind.NAME, sql.substring(i, j)));
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1)))) {
                var j = i;
                while (j < sql.length() && Character.isDigit(sql.charAt(j))) {
                    j++;
                }
                if (j < sql.length() && sql.charAt(j) == '.') {
                    j++;
                    while (j < sql.length() && Character.isDigit(sql.charAt(j))) {
                        j++;
                    }
                }
                // Exponents are rejected, so 1e5 and 2.5E3 make the whole parse fail.
                if (j < sql.length() && (sql.charAt(j) == 'e' || sql.charAt(j) == 'E')) {
                    return null;
                }
                var text = sql.substring(i, j);
                // Literals are normalised: .5 becomes 0.5 and 5. becomes 5. Leading zeros are
                // kept.
                if (text.startsWith(".")) {
                    text = "0" + text;
                }
                if (text.endsWith(".")) {
                    text = text.substring(0, text.length() - 1);
                }
                out.add(new Token(Kind.NUMBER, text));
                i = j;
            } else if (c == '+') {
                out.add(new Token(Kind.PLUS, "+"));
                i++;
            } else if (c == '-') {
                out.add(new Token(Kind.MINUS, "-"));
                i++;
            } else if (c == '*') {
                out.add(new Token(Kind.STAR, "*"));
                i++;
            } else if (c == '(') {
                out.add(new Token(Kind.OPEN, "("));
                i++;
            } else if (c == ')') {
                out.add(new Token(Kind.CLOSE, ")"));
                i++;
            } else {
                return null;
            }
        }
        return out;
    }

    /**
     * This is a recursive-descent parser. * binds tighter than + and -, and both levels are
     * left-associative, so a - b - c parses as ((a - b) - c).
     */
    private static final class Parser {

        final List<Token> tokens;
        final Columns columns;
        /**
         * The index of the next token; it only moves forward.
         */
        int at;

        Parser(List<Token> tokens, Columns columns) {
            this.tokens = tokens;
            this.columns = columns;
        }

        /** The next token's kind, or {@code NONE} at the end of input. */
        Kind peek() {
            return at < tokens.size() ? tokens.get(at).kind() : Kind.NONE;
        }

        Node sum() {
            var left = product();
            while (left != null && (peek() == Kind.PLUS || peek() == Kind.MINUS)) {
                var op = tokens.get(at++).kind() == Kind.PLUS ? '+' : '-';
                var right = product();
                if (right == null) {
                    return null;
                }
                left = new Operation(op, left, right);
            }
            return left;
        }

        Node product() {
            var left = unary();
            while (left != null && peek() == Kind.STAR) {
                at++;
                var right = unary();
                if (right == null) {
                    return null;
                }
                left = new Operation('*', left, right);
            }
            return left;
        }

        /**
         * Signs nest. A unary plus is dropped and each minus adds a Negation, so - -a becomes two
         * negations. Negation binds tighter than *, so -a * b parses as ((-a) * b).
         */
        Node unary() {
            if (peek() == Kind.MINUS) {
                at++;
                var operand = unary();
                return operand == null ? null : new Negation(operand);
            }
            if (peek() == Kind.PLUS) {
                at++;
                return unary();
            }
            return primary();
        }

        Node primary() {
            // Running out of tokens, as in "a +", fails the parse.
            if (at >= tokens.size()) {
                return null;
            }
            var t = tokens.get(at++);
            return switch (t.kind()) {
                case NUMBER -> new Number(t.text());
                case NAME, QUOTED -> {
                    // A name followed by '(' is a function call, which is outside
                    // the portable subset.
                    if (peek() == Kind.OPEN) {
                        yield null;
                    }
                    // The node stores the resolved name, which may differ from the source
                    // spelling.
                    var name = columns.resolve(t.text(), t.kind() == Kind.QUOTED);
                    yield name == null ? null : new Column(name);
                }
                case OPEN -> {
                    var inner = sum();
                    // A missing ")" fails the parse.
                    if (inner != null && peek() == Kind.CLOSE) {
                        at++;
                        yield inner;
                    }
                    yield null;
                }
                // An operator or ")" where an operand belongs, as in "* a" or "()", fails the
                // parse.
                default -> null;
            };
        }
    }
}
