/*
 * Treats runs of 20 to 512 base64 or URL-safe characters as possible opaque tokens when they mix
 * at least two character classes. Only a weak hit that needs outside context is ever reported.
 */
package com.torneren.tdp.recognition.recognizers.security;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

/** Conservative shape recognizer for secret-like opaque values that remain unknown. */
public final class OpaqueTokenRecognizer implements ValueRecognizer {
    /**
     * The alphabet covers standard and URL-safe base64 plus '=' padding, and both length bounds
     * are inclusive.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile("[A-Za-z0-9+/=_-]{20,512}");
    private final RecognizerDefinition definition = new RecognizerDefinition("secret.opaque_shape", "1.0.0", new DataType("secret", "OPAQUE_TOKEN"), FormatDefinitions.TEXT, .8, 1, true, List.of(), List.of(new SourceReference("tdp-token-shape", URI.create("urn:tdp:recognition:opaque-token-shape"), "original-curated", "2026-10-29")));
    @Override public RecognizerDefinition definition(){return definition;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        if(!VALUE_FORMAT.matcher(value).matches()) return ValueEvidence.NO_MATCH;
        // Counts the distinct classes present: uppercase, lowercase, digit and one of +/=_-. For
        // example "abcdefghijklmnopqrst" scores 1 and is rejected, while "abcdefghij1234567890"
        // scores 2 and is accepted.
        int classes=(value.chars().anyMatch(Character::isUpperCase)?1:0)+(value.chars().anyMatch(Character::isLowerCase)?1:0)+(value.chars().anyMatch(Character::isDigit)?1:0)+(value.chars().anyMatch(c->"+/=_-".indexOf(c)>=0)?1:0);
        return classes>=2?ValueEvidence.possible("OPAQUE_TOKEN_SHAPE_ONLY", "CONTEXT_REQUIRED"):ValueEvidence.NO_MATCH;
    }
}
