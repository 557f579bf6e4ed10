/*
 * Checks whether a value is a country name as displayed in one language, using the JDK's Locale
 * display names for every two-letter ISO region. Two sets are built once in the constructor:
 * dictionary keys of the names, and folded keys derived from those. A value is checked against the
 * exact set first and the folded set second, so a value that also folds to a known name still gets
 * the stronger exact result. recognize wraps plain text in a PreparedValue so both entry points
 * compute the keys the same way.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Localized country names from the JDK locale data. */
public final class CountryNameRecognizer implements ValueRecognizer {
    private final Set<String> exact;
    private final Set<String> folded;
    private final RecognizerDefinition definition;

    /** @param languageTag display language tag */
    public CountryNameRecognizer(String languageTag) {
        var display = Locale.forLanguageTag(languageTag);
        // Regions whose display name is blank in this language are dropped before keying.
        exact = Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA2).stream()
                .map(code -> new Locale.Builder().setRegion(code).build().getDisplayCountry(display))
                .filter(name -> !name.isBlank())
                .map(UnicodeValues::dictionaryKey)
                .collect(Collectors.toUnmodifiableSet());
        // Built from the exact keys, not the raw names, so both sets go through dictionaryKey
        // first.
        folded = exact.stream().map(UnicodeValues::foldedKey)
                .collect(Collectors.toUnmodifiableSet());
        definition = new RecognizerDefinition(
                "country.name." + languageTag.toLowerCase(Locale.ROOT).replace('-', '_'),
                "1.0.0", new DataType("country_name", "LEXICON"), FormatDefinitions.TEXT,
                0.8, 1, false, List.of(),
                List.of(FormatDefinitions.specification(
                        "jdk25-locales",
                        "https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/util/Locale.html")));
    }

    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        return recognizePrepared(new PreparedValue(value), context);
    }

    @Override public ValueEvidence recognizePrepared(
            PreparedValue value,
            RecognitionContext context
    ) {
        if (exact.contains(value.dictionaryKey())) {
            return ValueEvidence.match(EvidenceStrength.DICTIONARY, "LOCALIZED_COUNTRY_NAME");
        }
        // A folded-only hit is still a match, but with a fixed score of 0.55 and its own reason.
        if (folded.contains(value.foldedKey())) {
            return new ValueEvidence(ValueEvidence.Outcome.MATCH,
                    0.55, List.of("DICTIONARY_FOLDED"));
        }
        return ValueEvidence.NO_MATCH;
    }
}
