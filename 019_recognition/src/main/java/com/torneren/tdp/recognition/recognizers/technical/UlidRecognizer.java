/*
 * Matches ULID text by shape alone: 26 Crockford base32 characters, in any case.
 */
package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

/** Executable ULID syntax; big-endian 48-bit timestamp plus 80 random bits. */
public final class UlidRecognizer implements ValueRecognizer {
    /**
     * The first character is limited to 0-7 so the 130 bits of text fit in 128, which makes
     * "7ZZZZZZZZZZZZZZZZZZZZZZZZZ" the largest value accepted. The character class leaves out I,
     * L, O and U.
     */
    private static final Pattern SHAPE=Pattern.compile("[0-7][0-9A-HJKMNP-TV-Z]{25}",Pattern.CASE_INSENSITIVE);
    private static final RecognizerDefinition DEFINITION=FormatDefinitions.format("identifier.ulid","ulid_value","CROCKFORD_128",FormatDefinitions.TEXT,false,FormatDefinitions.specification("ulid-format","https://github.com/ulid/spec"));
    @Override public RecognizerDefinition definition(){return DEFINITION;}
    /**
     * The fixed-length pattern already enforces 26 characters, so no separate length bound is
     * needed.
     */
    @Override public ValueEvidence recognize(String value, RecognitionContext context){return SHAPE.matcher(value).matches()?ValueEvidence.match(EvidenceStrength.FORMAT,"ULID_SYNTAX_VALID"):ValueEvidence.NO_MATCH;}
}
