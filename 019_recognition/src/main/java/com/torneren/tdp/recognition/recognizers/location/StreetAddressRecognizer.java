/*
 * Detects street-address lines for one language by combining three signals: a house number, a
 * street marker for that language, and a street name found in the caller's vocabulary. The
 * language-independent parts of the text are computed once into a StreetForms record fetched
 * through the prepared value. A marker with a number gives a format match, a known street with a
 * number gives a dictionary match, and either of those two signals without a number gives only a
 * possible result. Text that is too short, too long, or looks like an email or URL is rejected
 * first.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.UnicodeValues;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Street-address detector using localized markers and caller-supplied names. */
public final class StreetAddressRecognizer implements ValueRecognizer {
    /**
     * Matches Han numerals followed by 号 or 號 anywhere in the key.
     */
    private static final Pattern HAN_HOUSE_NUMBER =
            Pattern.compile(".*[一二三四五六七八九十百千零〇]+[号號].*");
    /**
     * Needs a letter before the suffix and a space or the end after it, so "hauptstraße 5" fits
     * but a lone "weg" does not.
     */
    private static final Pattern GERMAN_SUFFIX =
            Pattern.compile(
                    ".*\\p{L}(?:straße|strasse|weg|gasse|platz|allee)(?:\\s|$).*");
    private static final Pattern JAPANESE_NUMBER =
            Pattern.compile(
                    "[0-9一二三四五六七八九十百千零〇]+(?:丁目|番地|番|号)");
    /**
     * Strips one leading or one trailing number token, optionally followed by a single lower-case
     * letter, so "12 main st" and "main st 4b" both become "main st" for the vocabulary lookup.
     */
    private static final Pattern NUMBER_EDGES =
            Pattern.compile("^[0-9]+[a-z]?\\s+|\\s+[0-9]+[a-z]?$");

    /**
     * Holds only language-independent results: the dictionary key, whether it has any digit, the
     * key with edge numbers removed, and a bit per bundled language marking which marker sets were
     * found.
     */
    private record StreetForms(
            String key,
            boolean digits,
            String withoutNumber,
            BitSet markers
    ) {
        static StreetForms prepare(PreparedValue value) {
            var key = value.dictionaryKey();
            return new StreetForms(
                    key,
                    key.codePoints().anyMatch(Character::isDigit),
                    UnicodeValues.dictionaryKey(NUMBER_EDGES.matcher(key).replaceAll("")),
                    StreetMarkers.BUNDLED.find(key));
        }
    }

    private final Vocabulary vocabulary;
    private final String language;
    private final int markerLanguage;
    private final RecognizerDefinition definition;

    /** @param vocabulary street names; @param language language tag */
    public StreetAddressRecognizer(Vocabulary vocabulary, String language) {
        this.vocabulary = Objects.requireNonNull(vocabulary, "vocabulary");
        this.language = language;
        // A negative index means the bundled markers have no entry for this language, so the
        // marker test below stays false.
        markerLanguage = StreetMarkers.BUNDLED.languageIndex(language);
        var sources = new ArrayList<SourceReference>(
                vocabulary.sources(language, Vocabulary.Category.STREET));
        sources.addAll(vocabulary.sources(language, Vocabulary.Category.STREET_MARKER));
        definition = new RecognizerDefinition(
                "lexicon." + language.toLowerCase(Locale.ROOT) + ".street_address",
                "1.2.0", new DataType("street_address", "STREET_LINE"), FormatDefinitions.TEXT,
                0.6, 1, false, List.of(), sources.stream().distinct().toList(), language);
    }

    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        return recognizePrepared(new PreparedValue(value), context);
    }

    @Override public ValueEvidence recognizePrepared(
            PreparedValue value,
            RecognitionContext context
    ) {
        var text = value.text();
        // Any '@' or "://" rejects the value outright, keeping emails and URLs out.
        if (text.length() < 3 || text.length() > 200 || text.indexOf('@') >= 0
                || text.contains("://")) {
            return ValueEvidence.NO_MATCH;
        }
        var forms = value.cached(StreetForms.class, StreetForms::prepare);
        var key = forms.key();
        // Character.isDigit also accepts non-ASCII digits; Han numerals count only for languages
        // starting with "zh", and the Japanese counters only for exactly "ja".
        boolean number = forms.digits()
                || language.startsWith("zh") && HAN_HOUSE_NUMBER.matcher(key).matches()
                || language.equals("ja") && JAPANESE_NUMBER.matcher(key).find();
        boolean marker = markerLanguage >= 0 && forms.markers().get(markerLanguage);
        // For German, a street-type suffix counts as a marker even when the bundled markers miss
        // it.
        if (language.equals("de")) {
            marker |= GERMAN_SUFFIX.matcher(key).matches();
        }
        if (marker && number) {
            return ValueEvidence.match(EvidenceStrength.FORMAT, "STREET_MARKER_AND_NUMBER",
                    "LEXICON_" + language.toUpperCase(Locale.ROOT));
        }
        // The vocabulary lookup runs only when marker and number did not both hold.
        boolean known = vocabulary.containsKey(
                language, Vocabulary.Category.STREET, forms.withoutNumber());
        if (known && number) return ValueEvidence.match(EvidenceStrength.DICTIONARY, "KNOWN_STREET_AND_NUMBER");
        return known || marker ? ValueEvidence.possible("STREET_WITHOUT_HOUSE_NUMBER")
                : ValueEvidence.NO_MATCH;
    }
}
