/*
 * Accepts data: URIs of at most 1,000 characters whose header has an optional type/subtype, an
 * optional charset and an optional ;base64 marker, followed by a non-empty payload. The payload
 * must be visible ASCII and the whole value must parse as a java.net.URI. A base64 payload must
 * also survive a padded round trip exactly, and its content is never inspected.
 */
package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Validates RFC 2397 syntax and base64 canonicality without interpreting its MIME payload. */
public final class DataUriRecognizer implements ValueRecognizer {
    /**
     * Group 1 captures ";base64" and later decides whether canonical base64 is required.
     * CASE_INSENSITIVE also lets "DATA:" and ";BASE64" match.
     */
    private static final Pattern HEADER=Pattern.compile("data:(?:[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*/[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*)?(?:;charset=[A-Za-z0-9._-]+)?(;base64)?",Pattern.CASE_INSENSITIVE);
    private static final Pattern BASE64=Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    private static final RecognizerDefinition DEFINITION=FormatDefinitions.format("uri.data","encoded_value","DATA_URI",FormatDefinitions.TEXT,false,FormatDefinitions.specification("rfc2397","https://www.rfc-editor.org/rfc/rfc2397.html"));
    @Override public RecognizerDefinition definition(){return DEFINITION;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        if(value.length()>1_000||!value.regionMatches(true,0,"data:",0,5)) return ValueEvidence.NO_MATCH;
        // The first comma ends the header, so a value with no comma or only a trailing comma, such
        // as "data:,", gives NO_MATCH.
        int comma=value.indexOf(','); if(comma<0||comma==value.length()-1) return ValueEvidence.NO_MATCH;
            Matcher header=HEADER.matcher(value.substring(0,comma)); if(!header.matches()) return ValueEvidence.NO_MATCH;
            String data=value.substring(comma+1);
        try{
                        // Characters outside 33 to 126, such as spaces, controls and non-ASCII,
                        // reject the payload.
                        new URI(value); if(data.chars().anyMatch(c->c<33||c>126)) return ValueEvidence.NO_MATCH;
            // With the marker present, the padded round trip lets "QQ==" pass while "QQ" and
            // "QR==" fail.
            if(header.group(1)!=null&&(!BASE64.matcher(data).matches()||!Base64.getEncoder().encodeToString(Base64.getDecoder().decode(data)).equals(data))) return ValueEvidence.NO_MATCH;
            return ValueEvidence.match(EvidenceStrength.FORMAT,"DATA_URI_SYNTAX_VALID","PAYLOAD_NOT_INTERPRETED");
        }catch(IllegalArgumentException | URISyntaxException invalid){return ValueEvidence.NO_MATCH;}
    }
}
