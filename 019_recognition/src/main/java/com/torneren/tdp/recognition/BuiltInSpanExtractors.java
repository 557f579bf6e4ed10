/*
 * Assembles the free-text engine from the shared value registry, an ordered list of span
 * extractors and default text limits. Most extractors are regular expressions wrapped in
 * letter/digit boundary guards, while IBAN, card and phone use dedicated classes. definition ties
 * each extractor to the registry's matching data types and picks its stage and sources.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.extraction.CardSpanExtractor;
import com.torneren.tdp.recognition.extraction.IbanSpanExtractor;
import com.torneren.tdp.recognition.extraction.PatternSpanExtractor;
import com.torneren.tdp.recognition.extraction.PhoneSpanExtractor;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.TextLimits;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Default free-text recognition engine and its span extractors. */
public final class BuiltInSpanExtractors {
    /**
     * Same string as the literal id given to the phone extractor below, so the two must be changed
     * together.
     */
    public static final String PHONE_ID = "text.phone";

    private static final SourceReference BOUNDARIES = new SourceReference(
            "tdp-text-boundaries",
            URI.create("urn:tdp:recognition:text-boundaries:1.0.0"),
            "original-implementation",
            "1.0.0; see component extraction design and source register");

    private BuiltInSpanExtractors() {
    }

    /**
     * Builds a new engine on each call; only the registry underneath is shared.
     */
    public static TextRecognitionEngine engine() {
        RecognizerRegistry registry = BuiltInRecognizers.registry();
        return new TextRecognitionEngine(registry, extractors(registry), TextLimits.DEFAULT);
    }

    public static List<SpanExtractor> extractors(RecognizerRegistry registry) {
        ArrayList<SpanExtractor> result = new ArrayList<>();
        // The two date separators may differ, so 12.3/4567 fits the year-last form. Time allows
        // optional seconds with a one to nine digit fraction after a dot or comma.
        String yearFirst = "[0-9]{4}[./-][0-9]{1,2}[./-][0-9]{1,2}";
        String yearLast = "[0-9]{1,2}[./-][0-9]{1,2}[./-][0-9]{4}";
        String date = "(?:" + yearFirst + "|" + yearLast + ")";
        String time = "[0-9]{1,2}:[0-9]{2}(?::[0-9]{2}(?:[.,][0-9]{1,9})?)?";
        result.add(earlyEvidence(registry, "uuid", "uuid_value", "-",
                "[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}", "DASHED"));
        // A timestamp is a date, T or a space, and a time, then optionally AM/PM, Z, UTC, GMT or a
        // signed offset, then an optional bracketed zone name.
        result.add(earlyEvidence(registry, "timestamp", "timestamp", ":",
                date + "[T ]" + time + "(?: ?(?:[AaPp][Mm]|Z|UTC|GMT|[+-][0-9]{2}:?[0-9]{2}))?"
                        + "(?:\\[[A-Za-z0-9_+./-]+])?",
                "ISO_LOCAL", "ISO_OFFSET", "ISO_ZONED", "LOCAL_YMD", "LOCAL_DMY", "LOCAL_MDY", "OFFSET_YMD"));
        result.add(earlyEvidence(registry, "date", "date", "./-", date, "YMD", "DMY", "MDY"));
        // The local part is either a quoted string with backslash escapes or up to 64 characters
        // without whitespace, brackets, quotes, commas, semicolons, colons or at signs; the at
        // sign and the domain dots may be ASCII or fullwidth.
        result.add(new PatternSpanExtractor(definition(registry, "text.mailbox", "email_address"),
                Pattern.compile("(?<![\\p{L}\\p{N}\\p{M}._%+-])(?:\"(?:[^\"\\\\\\r\\n]|\\\\[ -~]){1,64}\""
                        + "|[^\\s<>\"(){}\\[\\],;:@]{1,64})[@＠][\\p{L}\\p{M}\\p{N}.．-]{1,253}"),
                PatternSpanExtractor.Ending.MAILBOX, "@＠", true));
        result.add(new PatternSpanExtractor(definition(registry, "text.url", "url"),
                Pattern.compile("(?i)\\b(?:https?|ftp)://[^\\s<>\"]{1,900}|\\bwww\\.[^\\s<>\"]{1,900}"),
                PatternSpanExtractor.Ending.URL, ":.", true));
        // Hex digits, colons and dots cover both dotted and colon-separated forms, and the guards
        // stop a match beside a letter, digit, underscore, dot or colon.
        result.add(new PatternSpanExtractor(definition(registry, "text.ip", "ip_address"),
                Pattern.compile("(?<![\\p{L}\\p{N}_.:])[A-Fa-f0-9:.]{3,64}(?:/[0-9]{1,3})?"
                        + "(?![\\p{L}\\p{N}_.:])"),
                PatternSpanExtractor.Ending.IP));
        // Only the IBAN subtype is attached; the card extractor names no subtype and takes every
        // card type.
        result.add(new IbanSpanExtractor(definition(registry, "text.iban", "bank_account", "IBAN")));
        result.add(new CardSpanExtractor(definition(registry, "text.card", "payment_card_number")));
        result.add(new PhoneSpanExtractor(definition(registry, "text.phone", "phone_number")));
        // \p{Nd} accepts any Unicode decimal digit, and the groups may be split by a dot, space or
        // no-break space.
        result.add(national(registry, "ch_ahv", "CH_AHV",
                "756[. \\u00a0]?[\\p{Nd}]{4}[. \\u00a0]?[\\p{Nd}]{4}[. \\u00a0]?[\\p{Nd}]{2}"));
        result.add(national(registry, "us_ssn", "US_SSN", "[\\p{Nd}]{3}-[\\p{Nd}]{2}-[\\p{Nd}]{4}"));
        result.add(national(registry, "gb_nino", "GB_NINO",
                "[A-Za-z]{2} ?[0-9]{2} ?[0-9]{2} ?[0-9]{2} ?[A-Da-d]"));
        result.add(national(registry, "cn_resident", "CN_RESIDENT_ID", "[0-9]{17}[0-9Xx]"));
        result.add(national(registry, "es_dni", "ES_DNI", "[0-9]{8}[A-Za-z]"));
        result.add(national(registry, "es_nie", "ES_NIE", "[X-Zx-z][0-9]{7}[A-Za-z]"));
        result.add(national(registry, "it_fiscal", "IT_FISCAL_CODE",
                "[A-Za-z]{6}[0-9A-Za-z]{2}[A-Za-z][0-9A-Za-z]{2}[A-Za-z][0-9A-Za-z]{3}[A-Za-z]"));
        result.add(national(registry, "fi_hetu", "FI_HETU", "[0-9]{6}[-+A-Fa-fU-Yu-y][0-9]{3}[0-9A-Za-z]"));
        // Unmodifiable, so callers cannot change the extractor list.
        return List.copyOf(result);
    }

    /**
     * The start guard also rejects a preceding ASCII or fullwidth plus sign, so digits right after
     * a plus are not matched as a date, timestamp or UUID.
     */
    private static SpanExtractor earlyEvidence(
            RecognizerRegistry registry, String id, String main, String markers, String body,
            String... subtypes) {
        return new PatternSpanExtractor(definition(registry, "text." + id, main, subtypes),
                Pattern.compile("(?<![\\p{L}\\p{N}+＋])(?:" + body + ")(?![\\p{L}\\p{N}])"),
                PatternSpanExtractor.Ending.EXACT, markers, false);
    }

    private static SpanExtractor national(
            RecognizerRegistry registry, String id, String subtype, String expression) {
        return new PatternSpanExtractor(definition(registry, "text." + id, "national_id", subtype),
                Pattern.compile(
                        "(?<![\\p{L}\\p{N}])(?:" + expression + ")(?![\\p{L}\\p{N}])"),
                PatternSpanExtractor.Ending.EXACT);
    }

    private static SpanDefinition definition(
            RecognizerRegistry registry, String id, String main, String... subtypes) {
        // Set.of throws on duplicate subtypes. With none given, every registered type of the main
        // type is kept; if nothing matches, the set is empty.
        Set<String> selected = Set.of(subtypes);
        Set<DataType> types = registry.definitions().stream()
                .map(RecognizerDefinition::type)
                .filter(t -> t.mainType().equals(main)
                        && (selected.isEmpty() || selected.contains(t.subType())))
                .collect(Collectors.toSet());
        // Every main type used in this class falls into one of these branches, so REGULAR is
        // reached only by a new one.
        SpanDefinition.Stage stage = main.equals("phone_number")
                ? SpanDefinition.Stage.AFTER_ATOMIC
                : Set.of("uuid_value", "date", "timestamp", "url", "email_address").contains(main)
                        ? SpanDefinition.Stage.EARLY
                        : Set.of("bank_account", "payment_card_number", "national_id", "ip_address").contains(main)
                                ? SpanDefinition.Stage.ATOMIC : SpanDefinition.Stage.REGULAR;
        // Sources always start with BOUNDARIES; the second is the phone format definition for
        // phones and the Unicode text segmentation specification otherwise.
        return new SpanDefinition(id, main.equals("phone_number") ? "1.2.0"
                : main.equals("ip_address") ? "1.1.0" : "1.0.0", types, List.of(BOUNDARIES,
                        main.equals("phone_number") ? FormatDefinitions.PHONE
                                : FormatDefinitions.specification("unicode-text-boundaries",
                                "https://www.unicode.org/reports/tr29/")), stage);
    }
}
