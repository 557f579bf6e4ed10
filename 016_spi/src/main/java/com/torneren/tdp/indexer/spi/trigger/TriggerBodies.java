/*
 * Finds, in a trigger body's source text, the columns of the new row that it assigns and the
 * tables it writes rows into, and reports whether that picture is complete. parse runs the lexer
 * first, which drops whitespace, comments, literals and numbers and yields word, quoted-identifier
 * and punctuation tokens. It then walks the token list once, and index-based helpers look ahead
 * and behind from each position. Hits collect in sorted sets, while dynamic SQL, procedure calls
 * and whole-row assignments clear the completeness flag. Unquoted names are folded through the
 * NameRules of the chosen dialect's engine model.
 */
package com.torneren.tdp.indexer.spi.trigger;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rule-based trigger-write recognition. One tokenizer serves every dialect,
 * followed by a small set of deliberately conservative rules. Anything the
 * rules cannot follow -- dynamic statements, procedure calls outside the
 * harmless set, whole-row assignments -- makes the trigger incomplete.
 */
public final class TriggerBodies {

    /**
     * Each constant maps to an engine name and keeps that engine's NameRules for fold. The dialect
     * also switches lexer rules (comment, quote and literal forms) and several recognition rules
     * in parse.
     */
    public enum Dialect {
        ORACLE("oracle"),
        POSTGRES("postgresql"),
        MYSQL("mysql"),
        SQLSERVER("sqlserver");

        private final NameRules names;

        Dialect(String engine) {
            this.names = EngineModels.of(engine).names();
        }
    }

    /**
     * The compact constructor copies both collections into unmodifiable ones, so later changes to
     * the caller's sets cannot leak in. A null element makes Set.copyOf or List.copyOf throw
     * NullPointerException.
     */
    public record Result(Set<String> newColumns, List<TriggerWrite> tables, boolean complete) {
        public Result {
            newColumns = Set.copyOf(newColumns);
            tables = List.copyOf(tables);
        }
    }

    // Keywords that may begin a statement: an identifier that matches one of
    // these is never a procedure call. Built-ins outside the list therefore
    // read as calls and degrade completeness -- the conservative direction.
    private static final Set<String> STATEMENT_WORDS = Set.of(
            "IF", "ELSIF", "ELSEIF", "CASE", "WHEN", "INSERT", "UPDATE", "DELETE",
            "MERGE", "SELECT", "WITH", "NULL", "RETURN", "RAISE", "SIGNAL",
            "RESIGNAL", "END", "FOR", "FOREACH", "WHILE", "LOOP", "REPEAT",
            "BEGIN", "DECLARE", "EXCEPTION", "COMMIT", "ROLLBACK", "SAVEPOINT",
            "OPEN", "FETCH", "CLOSE", "EXIT", "CONTINUE", "GOTO", "SET", "LEAVE",
            "ITERATE", "GET", "ASSERT", "PIPE", "LOCK", "REPLACE", "TRUNCATE",
            "PRAGMA", "DO", "NOTIFY", "LISTEN");
    /**
     * Unlike DYNAMIC_WORDS, these count only right at a statement start (see parse).
     */
    private static final Set<String> CALL_WORDS = Set.of("CALL", "PERFORM", "EXEC");
    private static final Set<String> DYNAMIC_WORDS = Set.of("EXECUTE", "PREPARE", "DBMS_SQL", "IMMEDIATE");
    // Procedures whose calls do not make a trigger incomplete.
    private static final Set<String> HARMLESS_CALLS = Set.of(
            "RAISE_APPLICATION_ERROR", "DBMS_OUTPUT", "DBMS_APPLICATION_INFO",
            "DBMS_LOCK", "APEX_DEBUG");
    // Tokens after which a new statement may begin.
    private static final Set<String> STATEMENT_STARTS = Set.of(";", "BEGIN", "THEN", "ELSE", "LOOP", "DO");
    /**
     * Words skipped between INSERT and INTO, as in "INSERT IGNORE INTO t". ALL and FIRST also
     * switch parse to the multi-table form.
     */
    private static final Set<String> INSERT_OPTIONS = Set.of(
            "IGNORE", "LOW_PRIORITY", "DELAYED", "HIGH_PRIORITY", "ALL", "FIRST");

    private TriggerBodies() {
    }

    /**
     * A null body gives an empty, incomplete result. Trace for Oracle with defaultSchema APP and
     * "BEGIN :new.total := 0; INSERT INTO audit VALUES (1); END;": ":" new "." total ":=" adds the
     * folded total, and INSERT INTO audit records APP with the folded audit. BEGIN and END are
     * statement words, not calls, so complete stays true. defaultSchema is used as given, never
     * folded.
     */
    public static Result parse(String body, Dialect dialect, String defaultSchema, String newAlias) {
        if (body == null) {
            return new Result(Set.of(), List.of(), false);
        }
        List<Token> tokens = tokens(body, dialect);
        // Uppercased because it is compared with Token.upper(); a quoted alias word in the body
        // never matches.
        String alias = newAlias == null ? "NEW" : newAlias.toUpperCase(Locale.ROOT);
        TreeSet<String> columns = new TreeSet<>();
        TreeSet<TriggerWrite> tables = new TreeSet<>();
        // SQL Server trigger bodies are never reported as complete.
        boolean complete = dialect != Dialect.SQLSERVER;
        // For SQL Server the CREATE/ALTER TRIGGER header up to AS is skipped.
        int bodyStart = dialect == Dialect.SQLSERVER ? sqlServerBodyStart(tokens) : 0;
        for (int i = bodyStart; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            // Dynamic words count wherever they appear, even mid-statement, since the text they
            // run cannot be seen.
            if (t.word() && DYNAMIC_WORDS.contains(t.upper())) {
                complete = false;
            }
            if (t.word() && CALL_WORDS.contains(t.upper()) && statementStart(tokens, i)) {
                // A called procedure's writes are invisible here.
                complete = false;
            }
            // Because this is an if/else chain, a token taken as a new-row reference is not also
            // read as a keyword or call.
            if (dialect != Dialect.SQLSERVER && newRow(tokens, i, alias)) {
                // ":NEW.col" is the four tokens ":", NEW, ".", col, so the column sits at i + 3;
                // "NEW.col" puts it at i + 2.
                int column = i + (tokens.get(i).text().equals(":") ? 3 : 2);
                // A mere read such as "IF NEW.a > 0" is dropped here: ">" is neither ":=" nor "=",
                // and no INTO precedes it.
                if (column < tokens.size() && tokens.get(column).name()
                        && assigned(tokens, column, i, dialect)) {
                    columns.add(fold(tokens.get(column), dialect));
                }
            } else if (wholeRow(tokens, i, alias)) {
                // Assigning the whole row hides which columns change.
                complete = false;
            } else if (t.word() && !t.quoted()) {
                // Only unquoted words reach the keyword switch, so a quoted identifier spelled
                // INSERT never starts a write.
                switch (t.upper()) {
                    case "INSERT" -> {
                        int j = i + 1;
                        boolean multi = false;
                        while (j < tokens.size() && tokens.get(j).word()
                                && INSERT_OPTIONS.contains(tokens.get(j).upper())) {
                            if (java.util.Set.of("ALL", "FIRST").contains(tokens.get(j).upper())) {
                                multi = true;
                            }
                            j++;
                        }
                        if (multi) {
                            // INSERT ALL/FIRST: every INTO target up to the
                            // SELECT (or the statement end) is recorded.
                            for (int k = j; k < tokens.size(); k++) {
                                Token u = tokens.get(k);
                                if (u.is("SELECT") || u.text().equals(";")) {
                                    break;
                                }
                                // For "INSERT ALL INTO a VALUES (1) INTO s.b VALUES (2) SELECT
                                // ...", both a (under the default schema) and s.b are recorded.
                                if (u.is("INTO")) {
                                    addTable(tables, tokens, k + 1, dialect, defaultSchema);
                                }
                            }
                        } else if (j < tokens.size() && tokens.get(j).is("INTO")) {
                            addTable(tables, tokens, j + 1, dialect, defaultSchema);
                        }
                    }
                    case "REPLACE" -> {
                        int j = i + 1;
                        while (j < tokens.size() && (tokens.get(j).is("LOW_PRIORITY")
                                || tokens.get(j).is("DELAYED"))) {
                            j++;
                        }
                        // Outside MySQL, REPLACE writes nothing here.
                        if (dialect == Dialect.MYSQL && j < tokens.size() && tokens.get(j).is("INTO")) {
                            addTable(tables, tokens, j + 1, dialect, defaultSchema);
                        }
                    }
                    case "MERGE" -> {
                        // MERGE without a directly following INTO records nothing.
                        if (i + 1 < tokens.size() && tokens.get(i + 1).is("INTO")) {
                            addTable(tables, tokens, i + 2, dialect, defaultSchema);
                        }
                    }
                    case "UPDATE" -> {
                        // Skips Postgres-style ONLY and the MySQL modifiers, then requires SET
                        // after the name and an optional alias. In a header such as "UPDATE OF sal
                        // ON emp", OF ends the name, sal is taken as an alias, and ON is not SET,
                        // so nothing is recorded.
                        int j = i + 1;
                        if (j < tokens.size() && tokens.get(j).is("ONLY")) {
                            j++;
                        }
                        while (dialect == Dialect.MYSQL && j < tokens.size()
                                && (tokens.get(j).is("LOW_PRIORITY") || tokens.get(j).is("IGNORE"))) {
                            j++;
                        }
                        int end = nameEnd(tokens, j);
                        // In a switch statement, break leaves only the switch; the token loop goes
                        // on.
                        if (end < 0) {
                            break;
                        }
                        int k = end;
                        if (k < tokens.size() && tokens.get(k).is("AS")) {
                            k++;
                        }
                        if (k < tokens.size() && tokens.get(k).name()
                                && !tokens.get(k).is("SET")) {
                            k++;
                        }
                        if (k < tokens.size() && tokens.get(k).is("SET")) {
                            // The table starts at j; the alias between name and SET is dropped.
                            addTable(tables, tokens, j, dialect, defaultSchema);
                        }
                    }
                    default -> {
                        // Any other unquoted word at a statement start that is followed by "(" or
                        // ";" counts as a procedure call.
                        if (statementStart(tokens, i) && call(tokens, i)) {
                            complete = false;
                        }
                    }
                }
            }
        }
        return new Result(columns, List.copyOf(tables), complete);
    }

    /**
     * Skips a CREATE/ALTER header up to the first AS that does not follow
     * EXECUTE. Without such an AS no token of the body is read.
     */
    private static int sqlServerBodyStart(List<Token> tokens) {
        // A body not starting with CREATE or ALTER is read from its first token.
        if (tokens.isEmpty() || !(tokens.getFirst().is("CREATE") || tokens.getFirst().is("ALTER"))) {
            return 0;
        }
        for (int i = 1; i < tokens.size(); i++) {
            // In "CREATE TRIGGER t ON x WITH EXECUTE AS OWNER AFTER INSERT AS BEGIN ...", the
            // first AS follows EXECUTE and is passed over, so the body starts after the second AS.
            if (tokens.get(i).is("AS") && !tokens.get(i - 1).is("EXECUTE")) {
                return i + 1;
            }
        }
        return tokens.size();
    }

    private static boolean statementStart(List<Token> tokens, int i) {
        if (i == 0) {
            return true;
        }
        Token before = tokens.get(i - 1);
        // Words are compared uppercased and punctuation by its text, so a preceding ";" also marks
        // a start.
        return STATEMENT_STARTS.contains(before.word() ? before.upper() : before.text());
    }

    /** Qualified name followed by "(" or ";" that is neither a statement word nor a harmless call. */
    private static boolean call(List<Token> tokens, int i) {
        Token t = tokens.get(i);
        if (STATEMENT_WORDS.contains(t.upper()) && !t.quoted()) {
            return false;
        }
        // Only the first name part is checked, so "DBMS_OUTPUT.PUT_LINE(x)" stays harmless.
        if (HARMLESS_CALLS.contains(t.upper())) {
            return false;
        }
        // Steps over ". name" pairs to the token after the whole qualified name. In
        // "audit_pkg.log(x);", j lands on "(" (a call); in "x := 1;", j lands on ":=" (not a
        // call).
        int j = i + 1;
        while (j + 1 < tokens.size() && tokens.get(j).text().equals(".")
                && tokens.get(j + 1).name()) {
            j += 2;
        }
        // A name that ends the body is not a call.
        if (j >= tokens.size()) {
            return false;
        }
        String next = tokens.get(j).text();
        return next.equals("(") || next.equals(";");
    }

    private static boolean newRow(List<Token> tokens, int i, String alias) {
        int j = i;
        // An optional ":" prefix, as in Oracle's ":new.col", is stepped over.
        if (tokens.get(j).text().equals(":")) {
            j++;
        }
        return j + 1 < tokens.size()
                && tokens.get(j).word()
                && tokens.get(j).upper().equals(alias)
                && !tokens.get(j).quoted()
                && tokens.get(j + 1).text().equals(".")
                // an alias word preceded by "." or ":" is not the row alias itself
                && (j != i || i == 0 || !java.util.Set.of(".", ":").contains(tokens.get(i - 1).text()));
    }

    /**
     * NEW.col is a write target when followed by :=, when followed by = at a
     * statement start (except on Oracle), directly after SET or after a
     * SET-list comma, or when it is an INTO target.
     */
    private static boolean assigned(List<Token> tokens, int column, int start, Dialect dialect) {
        // column is the column name's index and start is where the reference begins (the ":" or
        // the alias).
        Token after = column + 1 < tokens.size() ? tokens.get(column + 1) : null;
        if (after != null && after.text().equals(":=")) {
            return true;
        }
        if (after != null && after.text().equals("=")) {
            if (statementStart(tokens, start)) {
                return dialect != Dialect.ORACLE;
            }
            if (start > 0) {
                Token before = tokens.get(start - 1);
                if (before.is("SET")) {
                    return true;
                }
                // In "SET NEW.a = 1, NEW.b = 2", NEW.a follows SET directly and NEW.b follows a
                // comma that inSet traces back to that SET.
                if (before.text().equals(",") && inSet(tokens, start)) {
                    // "=" after a SET-list comma is an assignment
                    return true;
                }
            }
        }
        // Also reached when "=" matched none of the cases above. In "SELECT x, y INTO :new.a,
        // :new.b FROM t", both columns qualify here.
        return intoTarget(tokens, start);
    }

    /**
     * The row alias itself assigned: "new := ..." anywhere, or "new = ..." at
     * a statement start. An alias preceded by "." does not count.
     */
    private static boolean wholeRow(List<Token> tokens, int i, String alias) {
        Token t = tokens.get(i);
        if (!(t.word() && !t.quoted() && t.upper().equals(alias))) {
            return false;
        }
        if (i + 1 >= tokens.size()) {
            return false;
        }
        if (i > 0 && tokens.get(i - 1).text().equals(".")) {
            return false;
        }
        String next = tokens.get(i + 1).text();
        // For example, "new := r;" clears completeness in parse, while "x.new := 1" is rejected by
        // the "." check.
        return next.equals(":=")
                || (next.equals("=") && statementStart(tokens, i));
    }

    // SET-list scope: walk backwards until ";" or an unbracketed statement
    // start word; only an unbracketed SET keyword found first counts.
    private static boolean inSet(List<Token> tokens, int i) {
        // ")" raises depth and "(" lowers it, so only a SET outside every bracket counts. In "SET
        // x = g(1, 2), NEW.c = 3", the bracketed part is passed over and SET is found at depth 0.
        // For a comma inside an open bracket, depth drops to -1 and the SET before it no longer
        // matches.
        int depth = 0;
        for (int j = i - 1; j >= 0; j--) {
            Token t = tokens.get(j);
            if (t.text().equals(")")) {
                depth++;
            } else if (t.text().equals("(")) {
                depth--;
            } else if (t.text().equals(";")) {
                return false;
            } else if (depth == 0 && t.is("SET")) {
                return true;
            } else if (depth == 0 && t.word() && STATEMENT_STARTS.contains(t.upper())) {
                return false;
            }
        }
        return false;
    }

    // Walks back over a comma-separated list of (qualified, optionally
    // ":"-prefixed) names; true when the list is preceded by INTO. Any other
    // token aborts.
    private static boolean intoTarget(List<Token> tokens, int i) {
        // i is where the reference begins. For ":new.b" in "INTO :new.a, :new.b", j starts at ",",
        // moves to a, skips "." and new, drops the ":", and lands on INTO, so the result is true.
        int j = i - 1;
        while (j >= 0) {
            Token t = tokens.get(j);
            if (t.is("INTO")) {
                return true;
            }
            if (!t.text().equals(",")) {
                return false;
            }
            // A comma must follow a name, and a bare INTO directly before a comma does not start a
            // list.
            if (--j < 0 || !tokens.get(j).name() || tokens.get(j).is("INTO")) {
                return false;
            }
            j--;
            while (j >= 1 && tokens.get(j).text().equals(".")
                    && tokens.get(j - 1).name()) {
                j -= 2;
            }
            if (j >= 0 && tokens.get(j).text().equals(":")) {
                j--;
            }
        }
        return false;
    }

    private static void addTable(Set<TriggerWrite> tables, List<Token> tokens, int start,
                                 Dialect dialect, String defaultSchema) {
        // Names sit at every other token from start, with "." between them. One part takes
        // defaultSchema, or is dropped when that is null. Two parts are schema and table, and
        // three or more record nothing.
        int end = nameEnd(tokens, start);
        if (end < 0) {
            return;
        }
        if (end < tokens.size() && tokens.get(end).text().equals("@")) {
            return; // remote table reference
        }
        ArrayList<String> parts = new ArrayList<>();
        for (int i = start; i < end; i += 2) {
            parts.add(fold(tokens.get(i), dialect));
        }
        if (parts.size() == 1 && defaultSchema != null) {
            tables.add(TriggerWrite.rows(defaultSchema, parts.getFirst()));
        } else if (parts.size() == 2) {
            tables.add(TriggerWrite.rows(parts.get(0), parts.get(1)));
        }
    }

    /**
     * Returns the index just past a qualified name, or -1 when start is not a usable name. For "s
     * . t VALUES" it returns start + 3.
     */
    private static int nameEnd(List<Token> tokens, int start) {
        if (start >= tokens.size() || !tokens.get(start).name()) {
            return -1;
        }
        Token first = tokens.get(start);
        // an unquoted statement word or SET is not a table name
        if (!first.quoted() && (STATEMENT_WORDS.contains(first.upper()) || first.is("SET"))) {
            return -1;
        }
        int j = start + 1;
        while (j + 1 < tokens.size() && tokens.get(j).text().equals(".")
                && tokens.get(j + 1).name()) {
            j += 2;
        }
        return j;
    }

    private static String fold(Token t, Dialect dialect) {
        // Quoted identifiers keep their exact text; only unquoted ones go through the dialect's
        // rules.
        return t.quoted() ? t.text() : dialect.names.unquotedReference(t.text());
    }

    /**
     * word is true for both plain and quoted identifiers and false for punctuation. So name()
     * accepts quoted keyword spellings, while is() matches only unquoted words.
     */
    record Token(String text, boolean word, boolean quoted) {
        String upper() {
            return text.toUpperCase(Locale.ROOT);
        }

        boolean is(String keyword) {
            return word && !quoted && upper().equals(keyword);
        }

        boolean name() {
            return word;
        }
    }

    /**
     * Dialect-tolerant lexer: words, quoted identifiers (those become names
     * even when "keyword-shaped"), and common literal forms are consumed so
     * their contents can never be read as writes.
     */
    static List<Token> tokens(String body, Dialect dialect) {
        ArrayList<Token> tokens = new ArrayList<>();
        final int n = body.length();
        int i = 0;
        while (i < n) {
            char c = body.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && body.charAt(i + 1) == '-') {
                // "--" comments run to the end of the line; "#" starts a comment only in MySQL.
                i = lineEnd(body, i);
            } else if (c == '#' && dialect == Dialect.MYSQL) {
                i = lineEnd(body, i);
            } else if (c == '/' && i + 1 < n && body.charAt(i + 1) == '*') {
                int end = body.indexOf("*/", i + 2);
                // An unclosed block comment consumes the rest of the body.
                i = end < 0 ? n : end + 2;
            } else if ((c == 'q' || c == 'Q') && dialect == Dialect.ORACLE
                    && i + 2 < n && body.charAt(i + 1) == '\'' && !wordPart(body, i - 1)) {
                i = quotedLiteral(body, i + 2);
            } else if ((c == 'n' || c == 'N' || c == 'e' || c == 'E'
                    || c == 'b' || c == 'B' || c == 'x' || c == 'X')
                    && i + 1 < n && body.charAt(i + 1) == '\'' && !wordPart(body, i - 1)) {
                // Prefixed strings such as N'..' or X'..' are skipped. Backslash escapes apply in
                // MySQL and in E'..' strings.
                i = stringEnd(body, i + 1, dialect == Dialect.MYSQL || c == 'e' || c == 'E');
            } else if (c == '\'') {
                i = stringEnd(body, i, dialect == Dialect.MYSQL);
            } else if (c == '$' && dialect == Dialect.POSTGRES && dollarTag(body, i) != null) {
                String tag = dollarTag(body, i);
                // The closing tag is searched after the opening one, so "$fn$ ... $fn$" is skipped
                // whole; an unclosed tag consumes the rest.
                int end = body.indexOf(tag, i + tag.length());
                i = end < 0 ? n : end + tag.length();
            } else if (c == '"' && dialect != Dialect.MYSQL) {
                // double-quoted identifier outside MySQL; in MySQL it is a string
                int end = identifierEnd(body, i, '"');
                // identifierEnd returns the closing quote's index, so the substring excludes both
                // quotes. Doubled quotes collapse to one, and Math.min covers an unclosed
                // identifier whose end equals n.
                tokens.add(new Token(body.substring(i + 1, end).replace("\"\"", "\""), true, true));
                i = Math.min(n, end + 1);
            } else if (c == '"') {
                i = stringEnd(body, i, true);
            } else if (c == '`' && dialect == Dialect.MYSQL) {
                int end = identifierEnd(body, i, '`');
                tokens.add(new Token(body.substring(i + 1, end).replace("``", "`"), true, true));
                i = Math.min(n, end + 1);
            } else if (c == '[' && dialect == Dialect.SQLSERVER) {
                int end = identifierEnd(body, i, ']');
                tokens.add(new Token(body.substring(i + 1, end).replace("]]", "]"), true, true));
                i = Math.min(n, end + 1);
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && wordPart(body, j)) {
                    j++;
                }
                tokens.add(new Token(body.substring(i, j), true, false));
                i = j;
            } else if (Character.isDigit(c)) {
                // Numbers yield no token: digits plus any following letters, digits and dots (such
                // as "1.5e3") are skipped.
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(body.charAt(j)) || body.charAt(j) == '.')) {
                    j++;
                }
                i = j;
            } else if (c == ':' && i + 1 < n && body.charAt(i + 1) == '=') {
                tokens.add(new Token(":=", false, false));
                i += 2;
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < n && body.charAt(i + 1) == '=') {
                tokens.add(new Token(body.substring(i, i + 2), false, false));
                i += 2;
            } else {
                // Everything else becomes a one-character token, including "=", ".", ":", ",",
                // "(", ")" and "@".
                tokens.add(new Token(String.valueOf(c), false, false));
                i++;
            }
        }
        return tokens;
    }

    private static boolean wordPart(String body, int i) {
        // An out-of-range index reads as no word character, so a check at i - 1 == -1 means
        // nothing precedes.
        if (i < 0 || i >= body.length()) {
            return false;
        }
        char c = body.charAt(i);
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static int lineEnd(String body, int i) {
        int end = body.indexOf('\n', i);
        // Returns the index after the newline, or the body length on the last line.
        return end < 0 ? body.length() : end + 1;
    }

    // Position at the opening quote -> index after the closing one.
    private static int stringEnd(String body, int i, boolean backslashEscape) {
        // The quote character is read from the body, so this serves both ' and ". A doubled quote
        // stays inside, a backslash skips the next character, and an unclosed string runs to the
        // end.
        char quote = body.charAt(i);
        int j = i + 1;
        while (j < body.length()) {
            char c = body.charAt(j);
            if (backslashEscape && c == '\\') {
                j += 2;
                continue;
            }
            if (c == quote) {
                if (j + 1 < body.length() && body.charAt(j + 1) == quote) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return body.length();
    }

    // q'[...]' form (bracket pairs + same-char delimiters).
    private static int quotedLiteral(String body, int start) {
        // start is the delimiter position. For q'[it's]' the closer is ']', so the search for "]'"
        // passes over the inner quote.
        char open = body.charAt(start);
        char close = switch (open) {
            case '(' -> ')';
            case '{' -> '}';
            case '[' -> ']';
            case '<' -> '>';
            default -> open;
        };
        int end = body.indexOf(close + "'", start + 1);
        return end < 0 ? body.length() : end + 2;
    }

    private static String dollarTag(String body, int i) {
        int j = i + 1;
        // The tag includes both dollar signs, as "$body$" or "$$". When the run after "$" is not
        // closed by "$", as in "$1", null is returned and "$" becomes a single-character token.
        while (j < body.length() && (Character.isLetterOrDigit(body.charAt(j)) || body.charAt(j) == '_')) {
            j++;
        }
        return j < body.length() && body.charAt(j) == '$' ? body.substring(i, j + 1) : null;
    }

    private static int identifierEnd(String body, int i, char quote) {
        int j = i + 1;
        while (j < body.length()) {
            if (body.charAt(j) == quote) {
                if (j + 1 < body.length() && body.charAt(j + 1) == quote) {
                    j += 2;
                    continue;
                }
                return j;
            }
            j++;
        }
        return body.length();
    }
}
