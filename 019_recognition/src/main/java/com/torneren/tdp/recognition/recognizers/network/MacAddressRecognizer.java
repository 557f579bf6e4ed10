/*
 * Checks MAC address syntax for one separator style per instance. The Format is turned into a
 * case-insensitive regex once, in the constructor. A match gives FORMAT evidence, except for the
 * unseparated form, which gives only possible evidence.
 */
package com.torneren.tdp.recognition.recognizers.network;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

/** Recognises EUI-48 and EUI-64 MAC address syntax without network lookup. */
public final class MacAddressRecognizer implements ValueRecognizer {

    /**
     * Each constant fixes the group count (6 bytes for EUI-48, 8 for EUI-64) and the separator.
     */
    public enum Format {
        EUI48_COLON, EUI48_HYPHEN, EUI48_DOTTED, EUI48_COMPACT,
        EUI64_COLON, EUI64_HYPHEN
    }

    private final Format format;
    private final Pattern pattern;
    private final RecognizerDefinition definition;

    public MacAddressRecognizer(Format format) {
        this.format = format;
        // The switch covers every constant, so any new Format needs its own case here or this code
        // will not compile.
        String expression = switch (format) {
            case EUI48_COLON -> "(?i)[0-9a-f]{2}(?::[0-9a-f]{2}){5}";
            case EUI48_HYPHEN -> "(?i)[0-9a-f]{2}(?:-[0-9a-f]{2}){5}";
            // Three groups of four hex digits, as in "0011.2233.4455".
            case EUI48_DOTTED -> "(?i)[0-9a-f]{4}(?:\\.[0-9a-f]{4}){2}";
            case EUI48_COMPACT -> "(?i)[0-9a-f]{12}";
            case EUI64_COLON -> "(?i)[0-9a-f]{2}(?::[0-9a-f]{2}){7}";
            case EUI64_HYPHEN -> "(?i)[0-9a-f]{2}(?:-[0-9a-f]{2}){7}";
        };
        this.pattern = Pattern.compile(expression);
        // The boolean argument is true only for the compact format.
        this.definition = FormatDefinitions.format("mac." + format.name().toLowerCase(Locale.ROOT),
                "mac_address", format.name(), FormatDefinitions.TEXT, format == Format.EUI48_COMPACT,
                FormatDefinitions.specification("rfc7042", "https://www.rfc-editor.org/rfc/rfc7042.html"));
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String candidate, RecognitionContext context) {
        if (!pattern.matcher(candidate).matches()) return ValueEvidence.NO_MATCH;
        // A bare 12-hex-digit string such as "001122334455" matches, but it gives only possible
        // evidence.
        return format == Format.EUI48_COMPACT
                ? ValueEvidence.possible("UNSEPARATED_HEX_AMBIGUOUS")
                : ValueEvidence.match(EvidenceStrength.FORMAT, "EUI_SYNTAX");
    }
}
