package com.torneren.tdp.indexer.inference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Identifier-name analysis for key and link inference.
 *
 * <p>Names are recognised against a small closed English/SQL lexicon. Singularisation only touches
 * purely alphabetic words of four or more letters (leaving {@code no}, {@code ids} intact), so stem
 * comparisons against real table names stay aligned.
 */
final class Names {

    /** Trailing tokens that mark a key column ({@code mga_id}). */
    static final Set<String> KEY_SUFFIXES = Set.of(
            "id", "no", "nr", "num", "number", "nbr", "ref", "code", "key",
            "fk", "uuid", "guid", "cd", "sk");

    /**
     * Trailing tokens of textual identifiers ({@code face_id_text}, {@code rule_ident}); they make
     * a name reference-shaped without counting as a key suffix.
     */
    static final Set<String> TEXT_ID_SUFFIXES = Set.of("text", "txt", "str", "ident", "identifier");

    /** Leading tokens that mark a key ({@code fk_mga}, {@code id_mga}). */
    static final Set<String> LEAD_MARKERS = Set.of("fk", "id", "ref");

    /**
     * Words that turn an identifier noun into a self relationship: {@code parent_id},
     * {@code manager_id} point at peer records of the same table.
     */
    static final Set<String> SELF_WORDS = Set.of(
            "parent", "manager", "supervisor", "superior", "boss",
            "predecessor", "successor", "previous", "prev", "next",
            "root", "master", "original", "head", "reports");

    /** Words that introduce a polymorphic type column ({@code owner_type}). */
    static final Set<String> TYPE_WORDS = Set.of(
            "type", "kind", "class", "table", "entity", "discriminator");

    /** Words signalling a natural business key rather than a synthetic one. */
    static final Set<String> NATURAL_WORDS = Set.of(
            "no", "nr", "num", "number", "nbr", "code", "key", "sku",
            "email", "uuid", "guid", "ean", "isbn", "iban");

    /** Words signalling an ordered sequence and therefore a composite-key component. */
    static final Set<String> SEQUENCE_WORDS = Set.of(
            "version", "seq", "sequence", "line", "pos", "position",
            "valid", "from", "start", "begin", "effective");

    /** Words signalling a boolean/flag shape — never a key, whatever the sample says. */
    static final Set<String> BOOLEAN_WORDS = Set.of(
            "is", "has", "can", "flag", "active", "deleted", "enabled",
            "disabled", "visible", "hidden", "locked", "archived");

    /** Table-name prefixes that carry no entity meaning ({@code tbl_policy} → policy). */
    static final Set<String> TABLE_PREFIXES = Set.of("tbl", "tb", "t");

    private Names() {
    }

    /**
     * Decomposition of a column name: which tokens read as an entity reference and which as a key
     * marker. {@code core} is the part that should name a table — {@code mga_id} → [mga],
     * {@code id_mga} → [mga].
     */
    record ColumnName(String normalized, List<String> tokens, List<String> core,
                      String suffix, boolean keySuffix, boolean marker) {

        /** The name is reference-shaped at all: it carries some key/id marker. */
        boolean referenceLike() {
            // Text-id suffixes also make a name reference-shaped even though keySuffix stays
            // false.
            return suffix != null || marker;
        }
    }

    /**
     * Splits a column or table name into lower-case words. Non-alphanumeric characters split;
     * an upper-case letter splits after a lower-case letter or digit, and inside a run of capitals
     * only before a following lower-case letter ({@code policyId} → policy/id,
     * {@code HTTPServer} → http/server).
     */
    static List<String> tokens(String name) {
        List<String> out = new ArrayList<>(4);
        StringBuilder current = new StringBuilder();
        int n = name.length();
        for (int i = 0; i < n; i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                flush(current, out);
                continue;
            }
            if (!current.isEmpty() && Character.isUpperCase(c)) {
                // A non-empty buffer means the previous character was appended, so i - 1 is in
                // range.
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < n && Character.isLowerCase(name.charAt(i + 1));
                // Example: v2Name splits into v2/name, while email1 stays one word because a digit
                // never splits.
                if (Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && nextLower)) {
                    flush(current, out);
                }
            }
            current.append(Character.toLowerCase(c));
        }
        flush(current, out);
        return out;
    }

    private static void flush(StringBuilder current, List<String> out) {
        if (!current.isEmpty()) {
            out.add(current.toString());
            current.setLength(0);
        }
    }

    /** Lower snake_case join of the tokens. */
    static String normalize(String name) {
        return String.join("_", tokens(name));
    }

    /**
     * Naive singular of one word. Conservative so comparisons stay aligned: words under four
     * letters and non-alphabetic words are untouched, {@code ss}/{@code us}/{@code is} endings
     * (status, bonus, analysis) are kept whole.
     */
    static String singular(String word) {
        // Example: ids, bus and abc1s come back unchanged.
        if (word.length() <= 3 || !word.chars().allMatch(Character::isLetter)) return word;
        // Example: categories becomes category.
        if (word.endsWith("ies")) return word.substring(0, word.length() - 3) + "y";
        if (word.endsWith("sses") || word.endsWith("uses") || word.endsWith("xes")
                || word.endsWith("zes") || word.endsWith("ches") || word.endsWith("shes")) {
            // Example: classes becomes class, boxes becomes box, and batches becomes batch.
            return word.substring(0, word.length() - 2);
        }
        // Example: status and analysis are kept whole.
        if (word.endsWith("ss") || word.endsWith("us") || word.endsWith("is")) return word;
        if (word.endsWith("s")) return word.substring(0, word.length() - 1);
        return word;
    }

    /** The join of a token list with its last word singularised — the form names are compared on. */
    static String stem(List<String> words) {
        if (words.isEmpty()) return "";
        if (words.size() == 1) return singular(words.getFirst());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) b.append('_');
            // Only the last word is singularised: order_lines becomes order_line.
            b.append(i == words.size() - 1 ? singular(words.get(i)) : words.get(i));
        }
        return b.toString();
    }

    /**
     * The stem with trailing digits stripped from each word ({@code email1} → {@code email}).
     * Words made only of digits are kept. Null when no word changed.
     */
    static String stemWithoutDigits(List<String> words) {
        List<String> stripped = new ArrayList<>(words.size());
        boolean changed = false;
        for (String w : words) {
            int end = w.length();
            while (end > 0 && Character.isDigit(w.charAt(end - 1))) end--;
            // A word made only of digits leaves end at 0 and is kept whole. Example: [email1]
            // becomes email and [123] stays unchanged.
            if (end > 0 && end < w.length()) {
                stripped.add(w.substring(0, end));
                changed = true;
            } else {
                stripped.add(w);
            }
        }
        // Null lets callers skip a comparison that would repeat the plain stem.
        return changed ? stem(stripped) : null;
    }

    /** Stem of a table name, with a leading non-semantic prefix ({@code tbl_}) skipped. */
    static String tableStem(String tableName) {
        List<String> words = tokens(tableName);
        // The prefix is only dropped when another word remains: tbl_policies becomes policy, while
        // a table named tbl alone stays tbl.
        if (words.size() > 1 && TABLE_PREFIXES.contains(words.getFirst())) {
            words = words.subList(1, words.size());
        }
        return stem(words);
    }

    /**
     * Decomposes a column name into entity core and key markers. The suffix (if any) is stripped
     * from the tail first, then the marker from the head — so both conventional directions
     * ({@code incidents_id} and {@code id_mga}) expose the entity words.
     */
    static ColumnName column(String name) {
        // ColumnName holds subList views, so they are taken from an immutable copy.
        List<String> words = List.copyOf(tokens(name));
        String normalized = String.join("_", words);
        int start = 0;
        int end = words.size();
        String suffix = null;
        boolean keySuffix = false;
        boolean marker = false;
        // Single-word names never get a suffix, so a column named just id is not reference-shaped.
        if (words.size() > 1 && KEY_SUFFIXES.contains(words.getLast())) {
            suffix = words.getLast();
            keySuffix = true;
            end--;
        } else if (words.size() > 1 && TEXT_ID_SUFFIXES.contains(words.getLast())) {
            suffix = words.getLast();
            end--;
        }
        // The marker is only stripped when two or more words remain, so core always has at least
        // one word unless the name has no letters or digits.
        if (end - start > 1 && LEAD_MARKERS.contains(words.getFirst())) {
            marker = true;
            start++;
        }
        return new ColumnName(normalized, words, words.subList(start, end), suffix, keySuffix, marker);
    }

    /** True when any token is in the given lexicon. */
    static boolean anyWordIn(List<String> words, Set<String> lexicon) {
        for (String w : words) {
            if (lexicon.contains(w)) return true;
        }
        return false;
    }
}
