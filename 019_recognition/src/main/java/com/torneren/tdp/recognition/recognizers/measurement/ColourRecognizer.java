/*
 * Checks whether a whole string is a hex or functional RGB/RGBA colour literal for one chosen
 * notation. Each instance is fixed to one Format, which selects both the pattern and the
 * definition built at construction. Hex notations are judged on pattern alone. The functional
 * notations also check that each colour channel fits 0–255.
 */
package com.torneren.tdp.recognition.recognizers.measurement;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

/** Recognises CSS-style RGB/RGBA colour literals. */
public final class ColourRecognizer implements ValueRecognizer {

    /**
     * Each constant gives one recognizer instance, and its lower-cased name forms the definition
     * id, such as "colour.css_rgba".
     */
    public enum Format {
        HEX_RGB, HEX_RGBA, CSS_RGB, CSS_RGBA
    }

    /**
     * The regex allows three-digit channels up to 999, so the range check in recognize is needed.
     */
    private static final Pattern RGB = Pattern.compile(
            "rgb\\(\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Alpha must be 0–1: "0", "0.5", ".5", "1" and "1.00" are accepted, while "1.5" and "2" are
     * not.
     */
    private static final Pattern RGBA = Pattern.compile(
            "rgba\\(\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,\\s*([0-9]{1,3})\\s*,"
                    + "\\s*(0(?:[.][0-9]+)?|1(?:[.]0+)?|[.][0-9]+)\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Accepts exactly 3 or 6 hex digits, such as "#abc" or "#aabbcc"; "#abcd" fails here.
     */
    private static final Pattern HEX_RGB = Pattern.compile("#[A-Fa-f0-9]{3}(?:[A-Fa-f0-9]{3})?");
    /**
     * Accepts exactly 4 or 8 hex digits, the forms with an alpha channel.
     */
    private static final Pattern HEX_RGBA = Pattern.compile("#[A-Fa-f0-9]{4}(?:[A-Fa-f0-9]{4})?");

    private final Format format;
    private final RecognizerDefinition definition;

    public ColourRecognizer(Format format) {
        this.format = format;
        this.definition = FormatDefinitions.format("colour." + format.name().toLowerCase(Locale.ROOT),
                "colour", format.name(), FormatDefinitions.TEXT, false,
                FormatDefinitions.specification("css-color", "https://www.w3.org/TR/css-color-4/"));
    }
    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String candidate, RecognitionContext context) {
        // Longer input is rejected at once, before any regex runs.
        if (candidate.length() > 100) return ValueEvidence.NO_MATCH;
        if (format == Format.HEX_RGB || format == Format.HEX_RGBA) {
            return (format == Format.HEX_RGB ? HEX_RGB : HEX_RGBA).matcher(candidate).matches()
                    ? ValueEvidence.match(EvidenceStrength.FORMAT, "CSS_HEX_COLOUR")
                    : ValueEvidence.NO_MATCH;
        }
        var matcher = (format == Format.CSS_RGB ? RGB : RGBA).matcher(candidate);
        if (!matcher.matches()) return ValueEvidence.NO_MATCH;
        // Only the three colour channels are range-checked, because the alpha group is already
        // limited by the regex.
        for (int group = 1; group <= 3; group++) {
            if (Integer.parseInt(matcher.group(group)) > 255) {
                // Good syntax with a bad value still yields weak evidence: "rgb(300, 0, 0)"
                // returns possible, not a match.
                return ValueEvidence.possible("RGB_COMPONENT_OUT_OF_RANGE");
            }
        }
        return ValueEvidence.match(EvidenceStrength.FORMAT, "CSS_RGB_COLOUR");
    }
}
