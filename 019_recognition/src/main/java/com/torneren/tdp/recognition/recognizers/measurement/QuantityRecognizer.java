/*
 * Accepts a number followed by a unit symbol, which must be in the physical-unit list or the
 * data-size list, depending on the instance's Format. The whole candidate must fit one shape. The
 * unit it captures is then looked up, case-sensitive, in the chosen set.
 */
package com.torneren.tdp.recognition.recognizers.measurement;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Recognises bounded numbers paired with explicit physical or data units. */
public final class QuantityRecognizer implements ValueRecognizer {

    public enum Format {
        PHYSICAL_UNIT, DATA_SIZE
    }

    /**
     * Optional sign, 1–20 digits, an optional fraction of 1–12 digits after "." or ",", at most
     * one space, then the unit in group 1. For example, "12,5 kg" captures "kg".
     */
    private static final Pattern SHAPE = Pattern.compile(
            "[+-]?[0-9]{1,20}(?:[.,][0-9]{1,12})? ?([\\p{L}\u00b0\u03bc/]+)");
    /**
     * Lookup is exact, so "5 KG" or "5 kgs" do not match, while both "L" and "l" are listed.
     */
    private static final Set<String> PHYSICAL = Set.of(
            "kg", "g", "mg", "\u03bcg", "lb", "oz", "m", "km", "cm", "mm", "ft", "in", "yd",
            "mi", "L", "l", "mL", "ml", "K", "\u00b0C", "\u00b0F", "m/s", "km/h", "mph", "W",
            "kW", "Wh", "kWh", "J", "kJ", "Pa", "kPa", "bar", "Hz", "kHz", "MHz", "GHz",
            "V", "mV", "A", "mA");
    /**
     * Both decimal and binary prefixes are listed, with "kB" and "KB" as separate entries.
     */
    private static final Set<String> DATA = Set.of("B", "kB", "KB", "MB", "GB", "TB", "PB",
            "KiB", "MiB", "GiB", "TiB", "PiB", "bit", "kbit", "Mbit", "Gbit");

    private final Format format;
    private final RecognizerDefinition definition;

    public QuantityRecognizer(Format format) {
        this.format = format;
        this.definition = FormatDefinitions.format("quantity." + format.name().toLowerCase(Locale.ROOT),
                "quantity", format.name(), FormatDefinitions.TEXT, false,
                FormatDefinitions.specification("unit-symbols", "https://ucum.org/ucum"));
    }
    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String candidate, RecognitionContext context) {
        // The 80-character cap bounds the regex work on long text.
        if (candidate.length() > 80) return ValueEvidence.NO_MATCH;
        var matcher = SHAPE.matcher(candidate);
        // For example, "100 km/h" matches under PHYSICAL_UNIT. "100 MB" does not, because "MB" is
        // only in the data set.
        return matcher.matches()
                && (format == Format.PHYSICAL_UNIT ? PHYSICAL : DATA).contains(matcher.group(1))
                ? ValueEvidence.match(EvidenceStrength.FORMAT, "EXPLICIT_UNIT_SYMBOL")
                : ValueEvidence.NO_MATCH;
    }
}
