/*
 * Recognizes boolean-looking values in one of two modes: NUMERIC accepts only the keys 0 and 1,
 * while WORDS looks the key up in a fixed multilingual set of true/false, yes/no and on/off words.
 * The constructor builds one definition from the chosen mode. recognize turns each value into a
 * dictionary key before matching and scores the match weaker when the key is a single character.
 */
package com.torneren.tdp.recognition.recognizers.numeric;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class BooleanRecognizer implements ValueRecognizer {
    public enum Format { WORDS, NUMERIC }
    /**
     * Lookup is exact set membership on the key, so ASCII spellings such as nao and si are listed
     * separately from accented forms such as não and sí.
     */
    private static final Set<String> WORDS = Set.of(
            "true","false","yes","no","on","off","y","n","t","f","ja","nein","wahr","falsch","oui","non","vrai","faux",
            "sí","si","verdadero","vero","falso","verdadeiro","sim","não","nao","ya","tidak","benar","salah",
            "да","нет","истина","ложь","是","否","真","假","正确","错误","正確","錯誤","はい","いいえ","偽",
            "نعم","لا","أيوه","ايوه","لأ","हाँ","नहीं","হ্যাঁ","না","নাহ","جی","ہاں","نہیں");

    private final Format format;
    private final RecognizerDefinition definition;

    public BooleanRecognizer(Format format) {
        this.format = Objects.requireNonNull(format, "format");
        this.definition = FormatDefinitions.format("boolean." + format.name().toLowerCase(Locale.ROOT), "boolean",
                format.name(), FormatDefinitions.TEXT_OR_NUMBER, format == Format.NUMERIC,
                new SourceReference("tdp-boolean-words", URI.create("urn:tdp:recognition:boolean-words"),
                        "original-curated", "2026-10-28"), "boolean", "flag", "enabled");
    }
    @Override public RecognizerDefinition definition() { return definition; }
    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        String key = UnicodeValues.dictionaryKey(value);
        boolean matches = format == Format.NUMERIC ? key.equals("0") || key.equals("1") : WORDS.contains(key);
        // One-character keys such as y, t, 0 or 1 give SHAPE and longer words such as yes give
        // FORMAT, so NUMERIC mode always yields SHAPE.
        return matches ? ValueEvidence.match(key.length() == 1 ? EvidenceStrength.SHAPE : EvidenceStrength.FORMAT,
                "BOOLEAN_FORMAT") : ValueEvidence.NO_MATCH;
    }
}
