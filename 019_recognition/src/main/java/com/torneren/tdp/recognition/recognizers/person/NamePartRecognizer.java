package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.List;
import java.util.Locale;

/**
 * Matches one token against the first- or last-name vocabulary of a language.
 */
public final class NamePartRecognizer implements ValueRecognizer {
    /**
     * The same lexicon instance may also serve the other name recognizers of this language, so it
     * must not hold per-recognizer state.
     */
    private final NameLexicon lexicon;
    private final boolean firstName;
    private final RecognizerDefinition definition;

    /**
     * @param vocabulary lexical view the names are taken from
     * @param language language tag of the vocabulary
     * @param firstName whether first names or last names are matched
     */
    public NamePartRecognizer(final Vocabulary vocabulary, final String language, final boolean firstName) {
        // A lexicon is looked up per vocabulary and language rather than built here.
        this(NameLexicon.shared(vocabulary, language), vocabulary, language, firstName);
    }

    /** Creates a part recognizer over an already shared lexicon. */
    NamePartRecognizer(final NameLexicon lexicon, final Vocabulary vocabulary,
                       final String language, final boolean firstName) {
        this.lexicon = lexicon;
        this.firstName = firstName;
        final String category = firstName ? "first_name" : "last_name";
        // The id is "lexicon.<language>.<category>"; a language of "DE" gives
        // "lexicon.de.first_name". Locale.ROOT keeps lowercasing independent of the default
        // locale. Sources are taken only for the category this recognizer matches.
        definition = new RecognizerDefinition("lexicon." + language.toLowerCase(Locale.ROOT) + "."
                + category, "1.2.0", new DataType("person_" + category, "LEXICON"),
                FormatDefinitions.TEXT, 0.6, 1, false, List.of(), vocabulary.sources(language,
                firstName ? Vocabulary.Category.FIRST_NAME : Vocabulary.Category.LAST_NAME), language);
    }

    /** {@inheritDoc} */
    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    /** Classifies one token as a name-part vocabulary match or no match. */
    @Override
    public ValueEvidence recognize(final String value, final RecognitionContext context) {
        // The raw string is wrapped so both entry points share one length cap and lookup.
        return recognizePrepared(new PreparedValue(value), context);
    }

    /** Uses the name key already prepared on the value. */
    @Override
    public ValueEvidence recognizePrepared(final PreparedValue value,
                                           final RecognitionContext context) {
        // Texts over 100 characters are rejected before any lexicon lookup.
        if (value.text().length() > 100) {
            return ValueEvidence.NO_MATCH;
        }
        // 1: matched only after folding, 2: matched as a known name part
        return switch (lexicon.matchKey(value.nameKey(), firstName, value)) {
            // A match found only after folding keeps its own reason and a fixed 0.55 score instead
            // of dictionary strength.
            case 1 -> new ValueEvidence(ValueEvidence.Outcome.MATCH, 0.55,
                    List.of("DICTIONARY_FOLDED"));
            case 2 -> ValueEvidence.match(
                    EvidenceStrength.DICTIONARY, "KNOWN_NAME_PARTS");
            // Any other key result, including 0, means no match.
            default -> ValueEvidence.NO_MATCH;
        };
    }
}
