/*
 * Checks whether a value is an ISO 3166 country code of the configured length, using the country
 * lists the JDK's Locale class provides. A value that is a code only after upper-casing counts as
 * possible rather than a match.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** ISO country codes from the JDK locale data. */
public final class CountryCodeRecognizer implements ValueRecognizer {
    public enum Format { ISO_3166_ALPHA2, ISO_3166_ALPHA3 }

    private final Set<String> codes;
    private final RecognizerDefinition definition;

    /** @param format code length */
    public CountryCodeRecognizer(Format format) {
        var variant = format == Format.ISO_3166_ALPHA2
                ? Locale.IsoCountryCode.PART1_ALPHA2
                : Locale.IsoCountryCode.PART1_ALPHA3;
        // Locale.getISOCountries gives upper-case codes; they are copied into an immutable set
        // that recognize only reads.
        codes = Set.copyOf(Locale.getISOCountries(variant));
        definition = new RecognizerDefinition("country." + format.name().toLowerCase(Locale.ROOT),
                "1.0.0", new DataType("country_code", format.name()), FormatDefinitions.TEXT,
                0.9, 3, false, List.of(),
                List.of(FormatDefinitions.specification(
                        "jdk25-locales",
                        "https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/util/Locale.html")));
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        // Upper-casing with Locale.ROOT avoids language-specific case rules. For "de" the upper
        // form "DE" is in the set but differs from the input, so the result is only possible; "DE"
        // itself is a dictionary match.
        String upper = value.toUpperCase(Locale.ROOT);
        if (!codes.contains(upper)) return ValueEvidence.NO_MATCH;
        return upper.equals(value) ? ValueEvidence.match(EvidenceStrength.DICTIONARY, "ISO_COUNTRY_CODE")
                : ValueEvidence.possible("COUNTRY_CODE_CASE_AMBIGUOUS");
    }
}
