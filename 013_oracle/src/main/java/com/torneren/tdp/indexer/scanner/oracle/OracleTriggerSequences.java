/*
 * Finds table columns whose value comes from a sequence's NEXTVAL in enabled, valid,
 * before-each-row insert triggers. A column is kept only when exactly one sequence is found for it
 * and none of its writes is unclear. Each trigger body is tokenized and the :NEW alias is taken
 * from the REFERENCING text. Direct assignments and SELECT ... INTO :NEW.col FROM DUAL statements
 * are then checked against that trigger's sequence dependencies, which come from the catalog
 * reader. read merges the results over all triggers; assignments runs the same analysis on one
 * body.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleTriggerCatalog;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Recovers only unambiguous sequence {@code NEXTVAL} writes to {@code :NEW} columns from valid before-insert row triggers. */
final class OracleTriggerSequences {
    private OracleTriggerSequences() {
    }

    /**
     * Key of read's result: the trigger table's bare name, without schema, plus the column name
     * exactly as listed in the trigger's written columns.
     */
    record ColumnKey(String table, String column) {
    }

    /**
     * value holds an upper-cased word, the exact text of a double-quoted name, the placeholder
     * "<literal>", or one punctuation character; only unquoted words are keywords, so a quoted
     * "DECLARE" never counts as one.
     */
    private record Token(String value, boolean identifier, boolean keyword) {
    }

    /**
     * end is the index of the first token after the NEXTVAL reference.
     */
    private record Reference(OracleTypes.SequenceRef sequence, int end) {
    }

    /**
     * sequences maps each written column to the sequences assigned to it; unknown holds columns
     * with at least one write that could not be tied to a known dependency.
     */
    private record Writes(Map<String, Set<OracleTypes.SequenceRef>> sequences, Set<String> unknown) {
    }

    /**
     * Runs one dependency query per distinct trigger owner, then analyses each eligible body, then
     * keeps single-sequence columns that no trigger wrote unclearly.
     */
    static Map<ColumnKey, OracleTypes.SequenceRef> read(OracleCatalogReader reader, List<OracleTriggers.Read> triggers) {
        List<OracleTriggers.Read> eligible = triggers.stream().filter(trigger -> {
            OracleTriggerCatalog.Definition definition = trigger.definition();
            // The type must equal "BEFORE EACH ROW" exactly, while the event only has to contain
            // INSERT, so "INSERT OR UPDATE" qualifies.
            return definition.state().enabled() && "BEFORE EACH ROW".equals(definition.type())
                    && definition.event() != null && definition.event().contains("INSERT")
                    && "VALID".equals(trigger.object().status());
        }).toList();
        HashMap<QualifiedName, Set<OracleTypes.SequenceRef>> dependencies = new HashMap<>();
        // Rows are keyed by the qualified name in columns 1 and 2, which is later looked up by
        // trigger name, and hold the sequence from columns 3 and 4.
        eligible.stream().map(trigger -> trigger.definition().state().trigger().schema()).distinct()
                .forEach(owner -> reader.query("sequence-trigger-dependencies", List.of(owner),
                        row -> dependencies.computeIfAbsent(
                                        QualifiedName.of(row.getString(1), row.getString(2)), ignored -> new HashSet<>())
                                .add(new OracleTypes.SequenceRef(row.getString(3), row.getString(4)))));
        // Every accepted write must be a listed dependency, so with none found nothing can qualify
        // and the tokenizing is skipped.
        if (dependencies.isEmpty()) {
            return Map.of();
        }
        HashMap<ColumnKey, Set<OracleTypes.SequenceRef>> candidates = new HashMap<>();
        HashSet<ColumnKey> unknown = new HashSet<>();
        for (OracleTriggers.Read trigger : eligible) {
            OracleTriggerCatalog.Definition definition = trigger.definition();
            QualifiedName name = definition.state().trigger();
            String table = definition.state().table().name();
            // Unqualified sequence names resolve to the trigger owner's schema, and only this
            // trigger's own dependencies count.
            Writes writes = writes(definition.body(), name.schema(), definition.referencing(),
                    dependencies.getOrDefault(name, Set.of()));
            // Only catalog-listed written columns are considered; a body write to any other column
            // is ignored.
            for (String output : trigger.outColumns()) {
                ColumnKey column = new ColumnKey(table, output);
                Set<OracleTypes.SequenceRef> sequences = writes.sequences().get(output);
                // One unclear or sequence-less write in any trigger poisons the column for all
                // triggers on that table, e.g. one trigger sets ID from S1 and another writes
                // :NEW.ID := 5.
                if (sequences == null || writes.unknown().contains(output)) {
                    unknown.add(column);
                }
                if (sequences != null) {
                    candidates.computeIfAbsent(column, ignored -> new HashSet<>()).addAll(sequences);
                }
            }
        }
        HashMap<ColumnKey, OracleTypes.SequenceRef> result = new HashMap<>();
        candidates.forEach((column, references) -> {
            // Two triggers writing ID from S1 and S2 give a set of size 2 and drop ID; both using
            // S1 gives size 1 and keeps it.
            if (references.size() == 1 && !unknown.contains(column)) {
                result.put(column, references.iterator().next());
            }
        });
        return result;
    }

    /**
     * Same analysis for one body, returned as a new map with every unclear column removed; a
     * column may still map to several sequences here.
     */
    static Map<String, Set<OracleTypes.SequenceRef>> assignments(String body, String owner, String referencing,
                                                                 Set<OracleTypes.SequenceRef> dependencies) {
        Writes writes = writes(body, owner, referencing, dependencies);
        HashMap<String, Set<OracleTypes.SequenceRef>> result = new HashMap<>(writes.sequences());
        writes.unknown().forEach(result::remove);
        return result;
    }

    private static Writes writes(String body, String owner, String referencing,
                                 Set<OracleTypes.SequenceRef> dependencies) {
        List<Token> tokens = tokens(body);
        // Any DECLARE, FOR or LOOP keyword anywhere in the body sends every :NEW write into
        // unknown at the dependency check below.
        boolean shadowed = tokens.stream().anyMatch(t -> t.keyword()
                && Set.of("DECLARE", "FOR", "LOOP").contains(t.value()));
        String alias = "NEW";
        List<Token> names = tokens(referencing);
        // The last NEW AS <identifier> wins. Unquoted aliases are upper-cased like the body
        // tokens, and a quoted alias keeps its case.
        for (int i = 0; i + 2 < names.size(); i++) {
            if (is(names, i, "NEW", "AS") && names.get(i + 2).identifier()) {
                alias = names.get(i + 2).value();
            }
        }
        HashMap<String, Set<OracleTypes.SequenceRef>> result = new HashMap<>();
        HashSet<String> unknown = new HashSet<>();
        HashMap<Integer, Reference> selects = new HashMap<>();
        // The first pass records each SELECT seq.NEXTVAL INTO :alias.col FROM DUAL; statement
        // under the index of its ':' token. For SELECT S . NEXTVAL INTO : NEW . ID FROM DUAL ;,
        // SELECT is at 0, end is 4 (INTO) and the key is 5.
        for (int i = 0; i < tokens.size(); i++) {
            if (is(tokens, i, "SELECT")) {
                Reference ref = reference(tokens, i + 1, owner);
                if (ref != null) {
                    int end = ref.end();
                    // From end the tokens are INTO, ':', alias and '.', the column at end+4, and
                    // FROM at end+5.
                    if (is(tokens, end, "INTO", ":", alias, ".") && identifier(tokens, end + 4)
                            && (is(tokens, end + 5, "FROM", "DUAL", ";")
                            || is(tokens, end + 5, "FROM", "SYS", ".", "DUAL", ";"))) {
                        selects.put(end + 1, ref);
                    }
                }
            }
        }
        // The second pass classifies every :alias.column occurrence as an assignment, an INTO
        // target, a call argument or a plain read.
        for (int i = 0; i < tokens.size(); i++) {
            if (is(tokens, i, ":", alias, ".") && identifier(tokens, i + 3)) {
                String column = tokens.get(i + 3).value();
                Reference reference = null;
                // The statement must be exactly :alias.col := seq.NEXTVAL; any expression around
                // the reference leaves it null, which makes the column unknown.
                if (is(tokens, i + 4, ":=")) {
                    reference = reference(tokens, i + 5, owner);
                    if (reference != null && !is(tokens, reference.end(), ";")) reference = null;
                } else if (intoTarget(tokens, i)) {
                    // Only the pattern stored by the first pass at this index is accepted; other
                    // INTO targets, such as SELECT MAX(X) INTO :NEW.C, get null and become
                    // unknown.
                    reference = selects.get(i);
                } else if (callArgument(tokens, i)) {
                    // The callee might write the argument, so the column is marked unknown without
                    // any sequence check.
                    unknown.add(column);
                    continue;
                } else {
                    // Any other occurrence, such as a read inside a condition, leaves the column
                    // untouched.
                    continue;
                }
                if (shadowed || reference == null || !dependencies.contains(reference.sequence())) {
                    unknown.add(column);
                } else {
                    result.computeIfAbsent(column, ignored -> new HashSet<>()).add(reference.sequence());
                }
            }
        }
        return new Writes(result, unknown);
    }

    /**
     * Walks back from the ':' token. A ';' or a clause keyword met before INTO returns false;
     * otherwise the nearest INTO is kept and the walk continues back to the statement verb. In
     * INSERT INTO T VALUES (:NEW.ID), VALUES is met first and the result is false.
     */
    private static boolean intoTarget(List<Token> tokens, int at) {
        for (int i = at - 1; i >= 0; i--) {
            if (is(tokens, i, ";") || tokens.get(i).keyword()
                    && Set.of("FROM", "USING", "VALUES", "WHERE", "BEGIN", "END").contains(tokens.get(i).value())) {
                return false;
            }
            // Only the nearest INTO decides; if no deciding verb appears before a ';' or the start
            // of the body, the result is false.
            if (!is(tokens, i, "INTO")) continue;
            for (int j = i - 1; j >= 0; j--) {
                if (is(tokens, j, ";")) return false;
                if (tokens.get(j).keyword()) {
                    if (Set.of("SELECT", "FETCH", "RETURNING", "EXECUTE").contains(tokens.get(j).value())) {
                        return true;
                    }
                    if (Set.of("INSERT", "MERGE", "UPDATE", "DELETE", "BEGIN", "END").contains(tokens.get(j).value())) {
                        return false;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Tracks parentheses backwards to find the innermost unclosed '('. In G(F(A), :NEW.X), F's
     * pair is skipped through depth and G is found, giving true; in IF (:NEW.ID IS NULL), IF is
     * excluded, giving false.
     */
    private static boolean callArgument(List<Token> tokens, int at) {
        int depth = 0;
        for (int i = at - 1; i >= 0; i--) {
            if (is(tokens, i, ";")) return false;
            if (is(tokens, i, ")")) depth++;
            if (!is(tokens, i, "(")) continue;
            if (depth > 0) {
                depth--;
            } else {
                return i > 0 && identifier(tokens, i - 1)
                        && !Set.of("IF", "WHEN", "VALUES", "IN", "AND", "OR", "NOT").contains(tokens.get(i - 1).value());
            }
        }
        return false;
    }

    /**
     * Accepts name.NEXTVAL, which resolves to the owner's schema and ends at start+3, or
     * schema.name.NEXTVAL, which ends at start+5; anything else returns null.
     */
    private static Reference reference(List<Token> tokens, int start, String owner) {
        if (!identifier(tokens, start) || !is(tokens, start + 1, ".") || !identifier(tokens, start + 2)) {
            return null;
        }
        if (is(tokens, start + 2, "NEXTVAL")) {
            return new Reference(new OracleTypes.SequenceRef(owner, tokens.get(start).value()), start + 3);
        }
        if (is(tokens, start + 3, ".", "NEXTVAL")) {
            return new Reference(new OracleTypes.SequenceRef(
                    tokens.get(start).value(), tokens.get(start + 2).value()), start + 5);
        }
        return null;
    }

    private static boolean identifier(List<Token> tokens, int at) {
        return at < tokens.size() && tokens.get(at).identifier();
    }

    /**
     * Compares the values of consecutive tokens from at, exactly and case-sensitively, and returns
     * false instead of reading past the end; callers therefore pass upper-case keywords.
     */
    private static boolean is(List<Token> tokens, int at, String... values) {
        if (at + values.length > tokens.size()) return false;
        for (int i = 0; i < values.length; i++) {
            if (!tokens.get(at + i).value().equals(values[i])) return false;
        }
        return true;
    }

    /**
     * An unterminated block comment or quote returns an empty list, so the body then yields no
     * writes and read marks its listed columns unknown.
     */
    private static List<Token> tokens(String text) {
        ArrayList<Token> result = new ArrayList<>();
        if (text == null) return result;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("--", i)) {
                while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') i++;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) return List.of();
                i = end + 2;
            } else {
                // Finds the apostrophe of a q'...' or nq'...' literal; a word starting with q or
                // nq but without an apostrophe falls through to the word branch.
                int quote = (c == 'q' || c == 'Q') ? i + 1
                        : ((c == 'n' || c == 'N') && i + 1 < text.length()
                                && (text.charAt(i + 1) == 'q' || text.charAt(i + 1) == 'Q')) ? i + 2 : -1;
                if (quote >= 0 && quote + 1 < text.length() && text.charAt(quote) == '\'') {
                    char delimiter = text.charAt(quote + 1);
                    // Bracket delimiters close with their partner, and any other delimiter closes
                    // with itself, e.g. q'[a]' ends at "]'".
                    char close = switch (delimiter) {
                        case '(' -> ')';
                        case '[' -> ']';
                        case '{' -> '}';
                        case '<' -> '>';
                        default -> delimiter;
                    };
                    int end = text.indexOf(close + "'", quote + 2);
                    if (end < 0) return List.of();
                    result.add(new Token("<literal>", false, false));
                    i = end + 2;
                } else if (c == '\'' || c == '"') {
                    StringBuilder value = new StringBuilder();
                    int end = i + 1;
                    boolean closed = false;
                    while (end < text.length()) {
                        char next = text.charAt(end++);
                        if (next != c) {
                            value.append(next);
                        } else if (end < text.length() && text.charAt(end) == c) {
                            value.append(c);
                            end++;
                        } else {
                            closed = true;
                            break;
                        }
                    }
                    if (!closed) return List.of();
                    result.add(new Token(c == '"' ? value.toString() : "<literal>", c == '"', false));
                    i = end;
                } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
                    int end = i + 1;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                            || "_$#".indexOf(text.charAt(end)) >= 0)) end++;
                    result.add(new Token(text.substring(i, end).toUpperCase(Locale.ROOT), true, true));
                    i = end;
                } else if (text.startsWith(":=", i)) {
                    result.add(new Token(":=", false, false));
                    i += 2;
                } else {
                    result.add(new Token(Character.toString(c), false, false));
                    i++;
                }
            }
        }
        return result;
    }
}
