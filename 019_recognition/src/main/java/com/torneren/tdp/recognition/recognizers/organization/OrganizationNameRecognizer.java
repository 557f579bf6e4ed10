/*
 * Decides whether a text value looks like an organization name, in one of two modes fixed at
 * construction. LEGAL_AFFIX mode needs a listed legal-form suffix or a native-script company
 * marker, and it reports format-strength evidence. SHAPE mode checks only the allowed characters
 * and the word count, and never returns more than a possible match.
 */
package com.torneren.tdp.recognition.recognizers.organization;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Recognizes common organization legal-form affixes and the deliberately weak
 * format-only shape. Organization identity cannot be recognized from shape.
 */
public final class OrganizationNameRecognizer implements ValueRecognizer {
    /**
     * Letters, combining marks, digits, spaces and a small set of punctuation. Only SHAPE mode
     * uses this pattern.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile(
            "[\\p{L}\\p{M}0-9 .,&'’()/-]+");

    public enum Format { LEGAL_AFFIX, SHAPE }

    /**
     * The value is any text, then commas or spaces, then a legal form at the very end. Spelled
     * forms inside (?i:...) match in any case, while the short codes after them must be upper
     * case. So "Acme, Inc." and "Acme ltd" match, but "Acme ag" does not.
     */
    private static final Pattern SUFFIX = Pattern.compile(".+(?:[, ]+)"
            + "(?:(?i:GmbH|Sàrl|SARL|S\\.A\\.R\\.L\\.|Ltd\\.?|Limited|Inc\\.?|Incorporated|LLC|LLP|PLC|"
            + "Corp\\.?|Corporation|S\\.A\\.|S\\.p\\.A\\.|S\\.r\\.l\\.|Ltda\\.?|Pvt\\.? Ltd\\.?|Private Limited)"
            + "|AG|SA|SAS|BV|B\\.V\\.|NV|N\\.V\\.|KG|OHG|Oy|AB|K\\.K\\.)");

    /**
     * The other way to match in LEGAL_AFFIX mode. It takes a name ending in one of the listed
     * Chinese company endings, a fixed Arabic-script word followed by a space and a name, or a
     * name with a "PT" or "PT." prefix.
     */
    private static final Pattern NATIVE = Pattern.compile(
            "(?:[\\p{L}\\p{M}0-9 .&'-]+(?:股份有限公司|有限公司|有限责任公司|有限責任公司)|"
            + "شركة [\\p{L}\\p{M}0-9 .&'-]+|PT\\.? [\\p{L}0-9 .&'-]+)");

    private final Format format;
    private final RecognizerDefinition definition;

    public OrganizationNameRecognizer(Format format) {
        this.format = format;
        this.definition = new RecognizerDefinition(
                "organization." + format.name().toLowerCase(Locale.ROOT), "1.0.0",
                new DataType("organization_name", format.name()), FormatDefinitions.TEXT,
                0.50, 3, format == Format.SHAPE, List.of(),
                List.of(new SourceReference("tdp-organization-affixes",
                        URI.create("urn:tdp:recognition:organization-affixes"), "original-curated",
                        "2026-10-29; common examples, not exhaustive"),
                        FormatDefinitions.specification("uk-company-name",
                        "https://www.gov.uk/limited-company-formation/choose-company-name")));
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        // Guards shared by both modes. The value must be 3 to 160 characters long, contain no '@'
        // or "://", contain at least one letter, and contain no control characters.
        if (value.length() < 3 || value.length() > 160 || value.indexOf('@') >= 0
                || value.contains("://") || value.codePoints().noneMatch(Character::isLetter)
                || value.codePoints().anyMatch(Character::isISOControl)) {
            return ValueEvidence.NO_MATCH;
        }
        if (format == Format.LEGAL_AFFIX) {
            // NO_REGISTRY_CHECK records that only the affix matched; no lookup confirms that the
            // organization exists.
            return SUFFIX.matcher(value).matches() || NATIVE.matcher(value).matches()
                    ? ValueEvidence.match(EvidenceStrength.FORMAT, "ORGANIZATION_AFFIX", "NO_REGISTRY_CHECK")
                    : ValueEvidence.NO_MATCH;
        }
        // Splitting on runs of spaces gives the word count, so "A & B Co" counts 4 words; more
        // than 10 words is rejected.
        return VALUE_FORMAT.matcher(value).matches() && value.split(" +").length <= 10
                ? ValueEvidence.possible("ORGANIZATION_SHAPE_ONLY", "CONTEXT_REQUIRED")
                : ValueEvidence.NO_MATCH;
    }
}
