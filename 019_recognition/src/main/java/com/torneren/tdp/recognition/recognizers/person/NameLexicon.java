/*
 * Holds exact and folded key sets for given and family names taken from a vocabulary for one
 * language. It answers lookups with 2 for an exact hit, 1 for a folded hit and 0 for no hit. Keys
 * with spaces or hyphens that miss directly are scored part by part. Lexicons for languages the
 * vocabulary lists are cached per vocabulary and language, and an optional PreparedValue caches
 * fold and split results for one input.
 */
package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.Set;

/** Shared canonical-key matcher for Unicode names. */
final class NameLexicon {
    private static final java.util.regex.Pattern PARTS = java.util.regex.Pattern.compile("[ -]+");
    /**
     * These particles may stay unmatched inside a family-name compound, but never inside a given
     * name.
     */
    static final Set<String> CONNECTORS = Set.of("de", "del", "da", "das", "do", "dos",
            "di", "du", "des", "la", "las", "los", "le", "van", "von", "der", "den",
            "ten", "ter", "al", "el", "bin", "bint", "ibn");
    private final Set<String> given;
    private final Set<String> family;
    private final Set<String> givenFolded;
    private final Set<String> familyFolded;
    /**
     * The vocabulary is held by weak keys, so its lexicons can be collected once it is no longer
     * referenced. All access is under a lock on SHARED.
     */
    private static final java.util.Map<Vocabulary, java.util.Map<String, NameLexicon>>
            SHARED = new java.util.WeakHashMap<>();

    static NameLexicon shared(Vocabulary vocabulary, String language) {
        // A language the vocabulary does not list gets a new lexicon that is not cached, so the
        // cache holds only listed languages.
        if (!vocabulary.languages().contains(language)) return new NameLexicon(vocabulary, language);
        synchronized (SHARED) {
            return SHARED.computeIfAbsent(vocabulary, ignored -> new java.util.HashMap<>())
                    .computeIfAbsent(language, ignored -> new NameLexicon(vocabulary, language));
        }
    }

    /**
     * Memoizes folded keys and word splits for one prepared value. These calls repeat during
     * FullNameRecognizer's search, so caching them saves work.
     */
    private static final class Forms {
        final java.util.concurrent.ConcurrentMap<String, String> folded =
                new java.util.concurrent.ConcurrentHashMap<>();
        final java.util.concurrent.ConcurrentMap<String, String[]> words =
                new java.util.concurrent.ConcurrentHashMap<>();
    }

    NameLexicon(Vocabulary vocabulary, String language) {
        given = keys(vocabulary.values(language, Vocabulary.Category.FIRST_NAME), false);
        family = keys(vocabulary.values(language, Vocabulary.Category.LAST_NAME), false);
        // The folded sets are built from the keyed sets, so folding is always applied after
        // keying.
        givenFolded = keys(given, true);
        familyFolded = keys(family, true);
    }

    /** 2 = exact Unicode, 1 = folded; 0 = unknown. */
    int match(String text, boolean firstName) {
        return matchKey(key(text), firstName);
    }

    int matchKey(String key, boolean firstName) {
        return matchKey(key, firstName, null);
    }

    /**
     * For example, for the given name "anne-marie" with no direct hit, the key splits into anne
     * and marie. Both must hit, and at least two must be known. For the family name "van der
     * berg", van and der pass as connectors, and berg alone is enough.
     */
    int matchKey(String key, boolean firstName, PreparedValue value) {
        Forms forms = value == null ? null : value.cached(Forms.class, ignored -> new Forms());
        int direct = direct(key, firstName, forms);
        if (direct > 0) return direct;
        if (key.indexOf(' ') < 0 && key.indexOf('-') < 0) return 0;
        String[] words = forms == null ? PARTS.split(key, -1)
                : forms.words.computeIfAbsent(key, text -> PARTS.split(text, -1));
        // The -1 limit keeps empty trailing parts, so a key ending in a space or hyphen is
        // rejected. Compounds must have 2 to 6 parts.
        if (words.length < 2 || words.length > 6 || words[words.length - 1].isEmpty()) return 0;
        int known = 0;
        // The result is the lowest score over the known parts, so one folded part makes the whole
        // compound score 1.
        int result = 2;
        for (String word : words) {
            int found = direct(word, firstName, forms);
            if (found > 0) {
                known++;
                result = Math.min(result, found);
            } else if (firstName || !CONNECTORS.contains(word)) {
                return 0;
            }
        }
        return known >= (firstName ? 2 : 1) ? result : 0;
    }

    private int direct(String key, boolean firstName, Forms forms) {
        if ((firstName ? given : family).contains(key)) return 2;
        String folded = forms == null ? com.torneren.tdp.recognition.support.UnicodeValues.foldDictionaryKey(key)
                : forms.folded.computeIfAbsent(key,
                com.torneren.tdp.recognition.support.UnicodeValues::foldDictionaryKey);
        return (firstName ? givenFolded : familyFolded).contains(folded) ? 1 : 0;
    }

    /**
     * The name dictionary key is applied on top of the general dictionary key. Both vocabulary
     * entries and lookups use this same function.
     */
    static String key(String text) {
        return com.torneren.tdp.recognition.support.UnicodeValues.nameDictionaryKey(
                com.torneren.tdp.recognition.support.UnicodeValues.dictionaryKey(text));
    }

    /**
     * Returns the input set itself when keying changes none of its values. Otherwise it returns an
     * unmodifiable copy of the prepared keys.
     */
    private static Set<String> keys(Set<String> values, boolean folded) {
        java.util.HashSet<String> result = new java.util.HashSet<>();
        boolean unchanged = true;
        for (String value : values) {
            String prepared = folded ? com.torneren.tdp.recognition.support.UnicodeValues
                    .foldedKey(key(value)) : key(value);
            unchanged &= value.equals(prepared);
            result.add(prepared);
        }
        return unchanged ? values : Set.copyOf(result);
    }
}
