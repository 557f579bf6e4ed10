/*
 * Builds a character trie of street-marker words from the bundled vocabulary and reports which
 * languages have a marker inside a given string. Each language gets an index in sorted-name order,
 * and find returns a BitSet with the indices of the languages whose markers occur. Markers of
 * languages whose code starts with "zh" or equals "ja" count wherever they occur. Markers of any
 * other language count only when they are not joined to a letter on either side.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

final class StreetMarkers {
    static final StreetMarkers BUNDLED = new StreetMarkers(Vocabulary.bundled());
    private final Node root = new Node();
    private final Map<String, Integer> languages = new HashMap<>();

    private StreetMarkers(Vocabulary vocabulary) {
        // Sorting fixes each language's index, so the same vocabulary always gives the same bit
        // positions.
        for (var language : vocabulary.languages().stream().sorted().toList()) {
            int index = languages.size();
            languages.put(language, index);
            // These languages are written without spaces between words, so a letter-boundary check
            // would reject almost every real match.
            boolean unspaced = language.startsWith("zh") || language.equals("ja");
            for (var marker : vocabulary.values(language, Vocabulary.Category.STREET_MARKER)) {
                Node node = root;
                for (int offset = 0; offset < marker.length(); offset++) {
                    // Walks or extends the trie one char per marker character; the node reached at
                    // the end marks the whole marker.
                    node = node.children.computeIfAbsent(marker.charAt(offset), ignored -> new Node());
                }
                (unspaced ? node.unspaced : node.bounded).set(index);
            }
        }
    }

    /**
     * Returns -1 for a language the vocabulary lacks, so callers must check before using it as a
     * BitSet index.
     */
    int languageIndex(String language) { return languages.getOrDefault(language, -1); }

    BitSet find(String value) {
        BitSet result = new BitSet(languages.size());
        for (int start = 0; start < value.length(); start++) {
            Node node = root;
            // Tries every substring from start, stopping at the first character that leaves the
            // trie, so the work is bounded by the longest marker.
            for (int end = start; end < value.length(); end++) {
                node = node.children.get(value.charAt(end));
                if (node == null) break;
                if (!node.unspaced.isEmpty()) result.or(node.unspaced);
                // For example, if "rd" were a bounded marker, "3 rd" and "3rd" both match because
                // digits and spaces are not letters, but "word" does not, because 'o' comes before
                // it.
                if (!node.bounded.isEmpty()
                        && (start == 0 || !Character.isLetter(value.charAt(start - 1)))
                        && (end + 1 == value.length() || !Character.isLetter(value.codePointAt(end + 1)))) result.or(node.bounded);
            }
        }
        return result;
    }

    /**
     * A node can end markers of several languages at once, with a separate bit set for each kind
     * of boundary rule.
     */
    private static final class Node {
        final Map<Character, Node> children = new HashMap<>();
        final BitSet bounded = new BitSet();
        final BitSet unspaced = new BitSet();
    }
}
