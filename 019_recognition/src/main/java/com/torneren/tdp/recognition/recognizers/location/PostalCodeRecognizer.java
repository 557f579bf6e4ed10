/*
 * Checks postal codes for one regional format chosen at construction. Each Format carries a regex,
 * the country codes that use it and references to the matching addressing documents. recognize
 * upper-cases the value, matches the regex, and then uses the context's country hint to settle the
 * result.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Regional postal-code formats with UPU-documented address requirements. */
public final class PostalCodeRecognizer implements ValueRecognizer {
    /**
     * The four NUMERIC formats cover several countries each and cannot tell them apart, so they
     * need a country hint to match; the other formats belong to one country each. US appears in
     * both NUMERIC_5 and US_ZIP_PLUS4.
     */
    public enum Format {
        NUMERIC_4("[0-9]{4}", Set.of("CH", "BD", "AU", "NZ", "ZA"), "che", "bgd", "aus", "nzl", "zaf"),
        NUMERIC_5("[0-9]{5}", Set.of("DE", "US", "PK", "ID", "MX", "KR", "KE"), "deu", "usa", "pak", "idn", "mex", "kor", "ken"),
        NUMERIC_6("[0-9]{6}", Set.of("CN", "IN", "SG", "NG"), "chn", "ind", "sgp", "nga"),
        NUMERIC_7("[0-9]{7}", Set.of("CL"), "chl"),
        US_ZIP_PLUS4("[0-9]{5}-[0-9]{4}", Set.of("US"), "usa"),
        GB_POSTCODE("(?:GIR ?0AA|[A-PR-UWYZ][A-HK-Y]?[0-9][0-9A-HJKPSTUW]? ?[0-9][ABD-HJLNP-UW-Z]{2})", Set.of("GB"), "gbr"),
        CA_POSTCODE("[ABCEGHJ-NPRSTVXY][0-9][ABCEGHJ-NPRSTV-Z] ?[0-9][ABCEGHJ-NPRSTV-Z][0-9]", Set.of("CA"), "can"),
        NL_POSTCODE("[1-9][0-9]{3} ?[A-Z]{2}", Set.of("NL"), "nld"),
        JP_POSTCODE("(?:〒 ?)?[0-9]{3}-[0-9]{4}", Set.of("JP"), "jpn"),
        BR_CEP("[0-9]{5}-[0-9]{3}", Set.of("BR"), "bra"),
        PT_POSTCODE("[0-9]{4}-[0-9]{3}", Set.of("PT"), "prt"),
        PL_POSTCODE("[0-9]{2}-[0-9]{3}", Set.of("PL"), "pol");

        final Pattern pattern;
        final Set<String> countries;
        final List<SourceReference> sources;
        /**
         * Each UPU code is turned into one specification reference, kept in the given order; the
         * list becomes the definition's sources.
         */
        Format(String expression, Set<String> countries, String... upuCodes) {
            pattern = Pattern.compile(expression);
            this.countries = countries;
            sources = Arrays.stream(upuCodes)
                    .map(code -> FormatDefinitions.specification(
                            "upu-" + code,
                            "https://www.upu.int/UPU/media/upu/PostalEntitiesFiles/addressingUnit/"
                                    + code + "En.pdf"))
                    .toList();
        }
    }

    private final Format format;
    private final RecognizerDefinition definition;

    /** @param format postal-code format */
    public PostalCodeRecognizer(Format format) {
        this.format = format;
        definition = new RecognizerDefinition(
                "postal." + format.name().toLowerCase(Locale.ROOT),
                "1.1.0", new DataType("postal_code", format.name()), FormatDefinitions.TEXT_OR_NUMBER,
                0.8, 1, false, List.of(), format.sources);
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        // Upper-casing first lets lower-case input such as "sw1a 1aa" or "1234 ab" fit the
        // upper-case letter classes in the GB, CA and NL patterns.
        String canonical = value.toUpperCase(Locale.ROOT);
        if (!format.pattern.matcher(canonical).matches()) return ValueEvidence.NO_MATCH;
        // The hint is compared as given against upper-case country codes; a hint outside the
        // format's set gives a conflict even when the structure fits. For example "12345" with
        // hint "FR" is only possible under NUMERIC_5.
        if (context.countryHint() != null && !format.countries.contains(context.countryHint())) {
            return ValueEvidence.possible("POSTAL_COUNTRY_CONFLICT");
        }
        // Numeric codes with no hint stay possible; "12345" with hint "DE" passes both checks and
        // reaches the match below.
        if (format.name().startsWith("NUMERIC") && context.countryHint() == null) {
            return ValueEvidence.possible("POSTAL_NUMERIC_AMBIGUOUS",
                    "COUNTRY_CONTEXT_REQUIRED");
        }
        // Only structure is checked, which the NO_DELIVERY_CHECK reason records.
        return ValueEvidence.match(EvidenceStrength.FORMAT,
                context.countryHint() == null
                        ? "POSTAL_STRUCTURE"
                        : "POSTAL_COUNTRY_HINT", "NO_DELIVERY_CHECK");
    }
}
