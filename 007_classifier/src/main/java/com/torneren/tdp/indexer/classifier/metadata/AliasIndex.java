/*
 * Stores string keys in two character tries, one spelled forwards and one backwards, plus a map
 * from each whole key to its values, and finds those keys inside a list of tokens. The constructor
 * grows mutable Builder nodes and freezes them into immutable Node records, so a built index
 * cannot change. find walks the forward trie from every token start to find keys that end on a
 * token boundary or, in compound mode, inside the starting token. It also walks the reverse trie
 * to find keys that end a token but start inside it.
 */
package com.torneren.tdp.indexer.classifier.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AliasIndex<T> {
    private record Node<T>(Map<Character, Node<T>> children, List<T> values) {}
    private static final class Builder<T> {
        final Map<Character, Builder<T>> children = new HashMap<>();
        final List<T> values = new ArrayList<>();
        /**
         * Freezes children recursively before building the parent node, so the whole subtree
         * becomes immutable maps and lists.
         */
        Node<T> freeze() {
            var frozenChildren = new HashMap<Character, Node<T>>();
            children.forEach((key, child) -> frozenChildren.put(key, child.freeze()));
            return new Node<>(Map.copyOf(frozenChildren), List.copyOf(values));
        }
    }

    /**
     * exactOnly entries go only into the whole-key map, so find reports them only as allowStem
     * exact matches.
     */
    record Entry<T>(String key, T value, boolean exactOnly) {}
    /**
     * start and end are character offsets into the joined tokens, end exclusive; compound marks a
     * match that begins or ends inside a token.
     */
    record Match<T>(T value, int start, int end, boolean compound, boolean exact) {}

    private final Node<T> forward, reverse;
    private final Map<String, List<T>> exact;

    AliasIndex(List<Entry<T>> entries) {
        var forwardRoot = new Builder<T>();
        var reverseRoot = new Builder<T>();
        var exactRows = new HashMap<String, List<T>>();
        for (var entry : entries) {
            exactRows.computeIfAbsent(entry.key(), ignored -> new ArrayList<>()).add(entry.value());
            if (entry.exactOnly()) continue;
            var current = forwardRoot;
            var reversed = reverseRoot;
            for (var index = 0; index < entry.key().length(); index++) {
                current = current.children.computeIfAbsent(entry.key().charAt(index), ignored -> new Builder<>());
                // The reverse trie takes the key's characters last to first, so walking it
                // backwards from a token end spells the key in order.
                reversed = reversed.children.computeIfAbsent(entry.key().charAt(entry.key().length() - index - 1),
                        ignored -> new Builder<>());
            }
            current.values.add(entry.value());
            reversed.values.add(entry.value());
        }
        exactRows.replaceAll((key, values) -> List.copyOf(values));
        exact = Map.copyOf(exactRows);
        forward = forwardRoot.freeze();
        reverse = reverseRoot.freeze();
    }

    static AliasIndex<String> words(Set<String> words) {
        return new AliasIndex<>(words.stream().sorted().map(word -> new Entry<>(word, word, false)).toList());
    }

    List<Match<T>> find(List<String> tokens, boolean allowStem, boolean compound) {
        var joined = NameTokens.joined(tokens);
        if (joined.isEmpty()) return List.of();
        var matches = new ArrayList<Match<T>>();
        // With allowStem, every value whose key equals the whole joined input is reported first as
        // an exact match over all of it.
        if (allowStem) for (var value : exact.getOrDefault(joined, List.of()))
            matches.add(new Match<>(value, 0, joined.length(), false, true));
        // Offsets are running sums of token lengths, so the joined string is treated as the tokens
        // laid end to end; tokens birth and date give tokenEnds 0, 5, 9 with boundaries at 5 and
        // 9.
        var boundaries = new boolean[joined.length() + 1];
        var tokenEnds = new int[tokens.size() + 1];
        for (var index = 0; index < tokens.size(); index++) {
            tokenEnds[index + 1] = tokenEnds[index] + tokens.get(index).length();
            boundaries[tokenEnds[index + 1]] = true;
        }
        for (var tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
            var tokenStart = tokenEnds[tokenIndex];
            var tokenEnd = tokenEnds[tokenIndex + 1];
            var node = forward;
            for (var index = tokenStart; index < joined.length(); index++) {
                node = node.children().get(joined.charAt(index));
                if (node == null) break;
                var startsBoundary = boundaries[index + 1];
                // A stop off a boundary counts only while still inside the starting token, so the
                // key is a prefix of that token; keys ending partway through a later token are
                // never reported.
                var strictCompound = !startsBoundary && index + 1 < tokenEnd;
                if (!startsBoundary && !(compound && strictCompound)) continue;
                for (var value : node.values()) {
                    // Skips the forward-walk copy of a value already reported as the exact
                    // whole-input match.
                    if (allowStem && tokenStart == 0 && index + 1 == joined.length()
                            && exact.getOrDefault(joined, List.of()).contains(value)) continue;
                    matches.add(new Match<>(value, tokenStart, index + 1, strictCompound, false));
                }
            }
            if (!compound) continue;
            // Suffixes inside the token, walked backwards through the reversed trie.
            node = reverse;
            // Stops before tokenStart because a key covering the whole token is already found by
            // the forward walk; in the single token firstname a key name is found at 5..9.
            for (var index = tokenEnd - 1; index > tokenStart; index--) {
                node = node.children().get(joined.charAt(index));
                if (node == null) break;
                for (var value : node.values())
                    matches.add(new Match<>(value, index, tokenEnd, true, false));
            }
        }
        return List.copyOf(matches);
    }
}
