/*
 * Recognizes hex strings, hex digests of 32, 40 or 64 digits, and standard or URL-safe base64,
 * with one format per instance. The hex-family formats share one branch that checks length and
 * digits, while the base64 formats are decoded and re-encoded to require canonical text. Only
 * 0x-prefixed hex earns FORMAT-strength evidence, and every other hit stays possible because its
 * intent is ambiguous.
 */
package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

/** JDK-only canonical hexadecimal, base64 and cryptographic digest-shape recognition. */
public final class EncodedValueRecognizer implements ValueRecognizer{
    /** Supported encoded value formats. */
    public enum Format{HEX,BASE64,BASE64_URL,MD5_SHAPE,SHA1_SHAPE,SHA256_SHAPE}
    private static final Pattern HEX=Pattern.compile("[A-Fa-f0-9]+");
    private static final Pattern BASE=Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    private static final Pattern URL=Pattern.compile("[A-Za-z0-9_-]+={0,2}");
    private final Format format; private final RecognizerDefinition definition;
    /** Creates one recognizer for the supplied encoded value format. */
    public EncodedValueRecognizer(Format format){this.format=format;boolean digest=format.name().endsWith("_SHAPE");definition=FormatDefinitions.format("encoding."+format.name().toLowerCase(Locale.ROOT),digest?"hash_value":"encoded_value",format.name(),FormatDefinitions.TEXT,true,FormatDefinitions.specification("rfc4648-encoding","https://www.rfc-editor.org/rfc/rfc4648.html"));}
    @Override public RecognizerDefinition definition(){return definition;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        // Values shorter than 2 or longer than 1,000 characters are never considered.
        if(value.length()<2||value.length()>1_000) return ValueEvidence.NO_MATCH;
        if(format==Format.HEX||format.name().endsWith("_SHAPE")){
            // Only HEX strips a 0x or 0X prefix, so digest shapes must be bare.
            boolean prefixed=format==Format.HEX&&(value.startsWith("0x")||value.startsWith("0X"));
            String hex=prefixed?value.substring(2):value;
            // Digest shapes fix the hex length at 32, 40 or 64. HEX compares against its own
            // length, so any even length passes: "abc" fails the even check and a bare "0x" leaves
            // an empty string.
            int length=switch(format){case MD5_SHAPE->32;case SHA1_SHAPE->40;case SHA256_SHAPE->64;default->hex.length();};
            if(hex.isEmpty()||hex.length()!=length||hex.length()%2!=0||!HEX.matcher(hex).matches()) return ValueEvidence.NO_MATCH;
            return prefixed?ValueEvidence.match(EvidenceStrength.FORMAT,"PREFIXED_HEX_ENCODING"):ValueEvidence.possible(format==Format.HEX?"HEX_INTENT_AMBIGUOUS":"HASH_ALGORITHM_AMBIGUOUS");
        }
        // Base64 needs at least 4 characters drawn from the alphabet of the chosen variant.
        boolean url=format==Format.BASE64_URL; if(value.length()<4||!(url?URL:BASE).matcher(value).matches()) return ValueEvidence.NO_MATCH;
        // Padded input must equal the canonical encoding exactly, and unpadded input must equal it
        // with '=' removed. So "QUJDRA" and "QUJDRA==" pass but "QUJDRB" fails, and malformed
        // input throws and gives NO_MATCH.
        try{byte[] decoded=(url?Base64.getUrlDecoder():Base64.getDecoder()).decode(value);String canonical=(url?Base64.getUrlEncoder():Base64.getEncoder()).encodeToString(decoded);boolean valid=value.indexOf('=')>=0?value.equals(canonical):value.equals(canonical.replace("=",""));return valid?ValueEvidence.possible("CANONICAL_ENCODING_INTENT_AMBIGUOUS"):ValueEvidence.NO_MATCH;}catch(IllegalArgumentException invalid){return ValueEvidence.NO_MATCH;}
    }
}
