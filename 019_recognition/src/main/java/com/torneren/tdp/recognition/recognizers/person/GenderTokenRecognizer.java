/*
 * Decides whether a value is a gender label or code, in one of three modes chosen at construction.
 * The value is normalized with UnicodeValues.dictionaryKey and then looked up in the set for that
 * mode. Only explicit gender words give a dictionary-strength match. Generic words and every
 * letter or numeric code give at most a possible match, because their meaning depends on context.
 */
package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Recognizes explicit gender vocabulary; code values remain context-dependent. */
public final class GenderTokenRecognizer implements ValueRecognizer {
    public enum Format { WORDS, LETTER_CODE, NUMERIC_CODE }

    /**
     * Explicit gender words in several languages. Entries are compared with the normalized key, so
     * each one must already be in that key form to ever match.
     */
    private static final Set<String> WORDS = Set.of("male", "female", "man", "woman",
            "nonbinary", "non-binary", "non binary", "other", "unknown", "männlich",
            "maennlich", "weiblich", "divers", "mann", "frau", "homme", "femme",
            "masculin", "féminin", "feminin", "maschio", "femmina", "maschile",
            "femminile", "hombre", "mujer", "masculino", "femenino", "feminino",
            "homem", "mulher", "男", "女", "男性", "女性",
            "мужской", "женский", "мужчина", "женщина", "पुरुष", "महिला",
            "ذكر", "أنثى", "পুরুষ", "মহিলা", "laki-laki", "perempuan",
            "مرد", "عورت");

    private final Format format;
    private final RecognizerDefinition definition;

    public GenderTokenRecognizer(Format format) {
        this.format = format;
        // The identifier is the lowercased mode name, for example "gender.letter_code".
        definition = new RecognizerDefinition("gender." + format.name().toLowerCase(Locale.ROOT),
                "1.0.0", new DataType("gender", format.name()), FormatDefinitions.TEXT_OR_NUMBER,
                0.95, 2, format != Format.WORDS, List.of(),
                List.of(new SourceReference("tdp-gender-labels",
                        URI.create("urn:tdp:recognition:gender-labels"), "original-curated",
                        "2026-10-29; source labels and code shapes only")));
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        String key = UnicodeValues.dictionaryKey(value);
        boolean found = switch (format) {
            case WORDS -> WORDS.contains(key);
            // Single-letter codes. For example, "M" can only match here if dictionaryKey
            // lowercases it to "m".
            case LETTER_CODE -> Set.of("m", "f", "w", "d", "x", "u").contains(key);
            // Numeric codes. For example, "1" counts as possible here, but under WORDS it gives no
            // match.
            case NUMERIC_CODE -> Set.of("0", "1", "2", "9").contains(key);
        };
        if (!found) return ValueEvidence.NO_MATCH;
        // "other" and "unknown" are in WORDS but are not specific enough for a match, so they are
        // reported as possible only.
        if (format == Format.WORDS && Set.of("other", "unknown").contains(key)) {
            return ValueEvidence.possible("GENERIC_LABEL_AMBIGUOUS");
        }
        // Only the WORDS mode produces a match; the two code modes always return possible when the
        // value is found.
        return format == Format.WORDS
                ? ValueEvidence.match(EvidenceStrength.DICTIONARY, "EXPLICIT_GENDER_LABEL")
                : ValueEvidence.possible("CODE_MEANING_REQUIRES_CONTEXT");
    }
}
