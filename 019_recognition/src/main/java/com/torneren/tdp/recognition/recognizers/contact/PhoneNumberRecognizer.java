/*
 * Recognizes telephone numbers with libphonenumber, one instance per Format: INTERNATIONAL needs a
 * leading '+' or "00" and NATIONAL forbids both. A coarse shape pattern runs first, and dates and
 * dotted IPv4 addresses are rejected. International values are validated against no particular
 * region. National values are tried against the context's country hint, or else its region list,
 * and PhoneRegionLengths discards regions whose digit counts cannot fit before the costlier parse.
 */
package com.torneren.tdp.recognition.recognizers.contact;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

public final class PhoneNumberRecognizer implements ValueRecognizer {
    public enum Format { INTERNATIONAL, NATIONAL }

    private static final PhoneNumberUtil PHONE = PhoneNumberUtil.getInstance();
    /**
     * Optional '+', a digit or '(' and 2 to 40 more digits or separators, then an optional "ext",
     * "x" or "#" extension of 1 to 6 digits, e.g. "+1 (555) 010-0000 ext 12".
     */
    private static final Pattern INPUT = Pattern.compile(
            "\\+?[0-9(][0-9() ./-]{2,40}(?:\\s*(?i:ext\\.?|x|#)\\s*[0-9]{1,6})?");
    /**
     * Four-digit year first or last with one- or two-digit other parts.
     */
    private static final Pattern DATE = Pattern.compile(
            "[0-9]{4}[-./][0-9]{1,2}[-./][0-9]{1,2}|[0-9]{1,2}[./-][0-9]{1,2}[./-][0-9]{4}");
    /**
     * A bare digit run not starting with 0; only such runs count as unformatted, so "0201234567"
     * is treated as formatted.
     */
    private static final Pattern TEXT_FORMAT = Pattern.compile("[1-9][0-9]+");
    private final Format format;
    private final RecognizerDefinition definition;

    public PhoneNumberRecognizer(Format format) {
        this.format = Objects.requireNonNull(format, "format");
        definition = FormatDefinitions.versioned(FormatDefinitions.format("phone." + format.name().toLowerCase(Locale.ROOT),
                "phone_number", format.name(), FormatDefinitions.TEXT_OR_NUMBER, format == Format.NATIONAL,
                FormatDefinitions.PHONE, "phone", "telephone", "mobile", "telefon", "telefono"), "1.1.0");
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        boolean doubleZero = value.startsWith("00");
        boolean international = doubleZero || value.startsWith("+");
        // The IPv4 check runs only when a dot is present, since only dotted values can pass it.
        if (international != (format == Format.INTERNATIONAL) || !INPUT.matcher(value).matches()
                || DATE.matcher(value).matches()
                || (value.indexOf('.') >= 0 && InetAddressValidator.getInstance().isValidInet4Address(value))) {
            return ValueEvidence.NO_MATCH;
        }
        if (international) {
            // "00" is rewritten to '+', so "0044…" parses like "+44…"; region "ZZ" makes the parse
            // rely on that plus sign.
            String text = doubleZero ? "+" + value.substring(2) : value;
            return valid(text, "ZZ")
                    ? matched(true)
                    : ValueEvidence.NO_MATCH;
        }
        // A country hint replaces the whole region list rather than being tried first.
        List<String> regions = context.countryHint() == null
                ? context.phoneRegions() : List.of(context.countryHint());
        // The digit count used for the length prefilter stops at an extension marker.
        int digits = PhoneRegionLengths.digitsWithoutExtension(value);
        for (String region : regions) {
            if (PhoneRegionLengths.possible(region, digits) && valid(value, region)) {
                // The first region that passes both checks decides the result; later regions are
                // never tried.
                return matched(!TEXT_FORMAT.matcher(value).matches());
            }
        }
        return ValueEvidence.NO_MATCH;
    }

    private static ValueEvidence matched(boolean formatted) {
        return formatted
                ? ValueEvidence.match(EvidenceStrength.FORMAT, "NUMBERING_PLAN_VALID")
                : ValueEvidence.match(EvidenceStrength.SHAPE, "NUMBERING_PLAN_VALID", "UNFORMATTED_DIGITS");
    }

    /**
     * "ZZ" means no region, so validity is checked against any region; otherwise the number must
     * be valid for the given one, and a parse failure counts as invalid.
     */
    private static boolean valid(String text, String region) {
        try {
            Phonenumber.PhoneNumber parsed = PHONE.parse(text, region);
            return region.equals("ZZ") ? PHONE.isValidNumber(parsed)
                    : PHONE.isValidNumberForRegion(parsed, region);
        } catch (NumberParseException invalid) {
            return false;
        }
    }

}
