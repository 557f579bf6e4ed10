package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the person/name recognizers for the vocabulary's languages.
 *
 * <p>One {@link NameLexicon} instance is shared across the first-name, last-name and
 * full-name recognizers of a language.</p>
 */
public final class PersonFormats {
    /**
     * This holds static factories only and is never instantiated.
     */
    private PersonFormats() {
    }

    /** Builds first-name, last-name and full-name recognizers for every language, plus the shape recognizers. */
    public static List<ValueRecognizer> recognizers(final Vocabulary vocabulary) {
        // This is a mutable accumulator; callers get an unmodifiable copy of it.
        final ArrayList<ValueRecognizer> result = new ArrayList<>();
        // Sorted for a stable order.
        for (final String language : vocabulary.languages().stream().sorted().toList()) {
            // One lexicon is built per language and passed to all three recognizers, so it is not
            // built once per recognizer.
            final NameLexicon lexicon = NameLexicon.shared(vocabulary, language);
            // A part recognizer is added only if the language has values for that part.
            if (!vocabulary.values(language, Vocabulary.Category.FIRST_NAME).isEmpty()) {
                // true selects first names.
                result.add(new NamePartRecognizer(lexicon, vocabulary, language, true));
            }
            if (!vocabulary.values(language, Vocabulary.Category.LAST_NAME).isEmpty()) {
                // false selects last names.
                result.add(new NamePartRecognizer(lexicon, vocabulary, language, false));
            }
            if (!vocabulary.values(language, Vocabulary.Category.FIRST_NAME).isEmpty()
                    && !vocabulary.values(language, Vocabulary.Category.LAST_NAME).isEmpty()) {
                // Full names need both vocabularies.
                result.add(new FullNameRecognizer(lexicon, vocabulary, language));
            }
        }
        // Shape recognizers do not depend on any vocabulary.
        for (final NameShapeRecognizer.Part part : NameShapeRecognizer.Part.values()) {
            // Shape recognizers come after all language recognizers, in Part order FIRST, LAST,
            // FULL.
            result.add(new NameShapeRecognizer(part));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add or remove recognizers.
        return List.copyOf(result);
    }
}
