/*
 * Checks whether a string is a well-formed bcrypt or Argon2 PHC hash, with one format per
 * instance. recognize first matches a strict regex, then validates the captured parameters and
 * either the padding bits or the base64 canonicality of the salt and hash. A full pass gives
 * FORMAT-strength evidence, while a shape match with bad parameters or encoding gives only
 * possible evidence with a reason code.
 */
package com.torneren.tdp.recognition.recognizers.security;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded syntax recognizer for modular crypt password hashes. It never verifies
    the associated password and only accepts self-describing parameter strings. */
public final class PasswordHashRecognizer implements ValueRecognizer {
    public enum Format { BCRYPT, ARGON2_PHC }
    /**
     * Accepts version 2a, 2b or 2y, a two-digit cost, then 53 characters of the bcrypt alphabet.
     */
    private static final Pattern BCRYPT = Pattern.compile("\\$2[aby]\\$([0-9]{2})\\$[./A-Za-z0-9]{53}");
    /**
     * Argon2 needs version 16 or 19, decimal m, t and p without leading zeros, and unpadded
     * standard base64 salt and hash. The digit caps keep every number within long range for
     * parseLong.
     */
    private static final Pattern ARGON = Pattern.compile("\\$argon2(?:id|i|d)\\$v=(16|19)\\$m=([1-9][0-9]{0,9}),t=([1-9][0-9]{0,9}),p=([1-9][0-9]{0,7})\\$([A-Za-z0-9+/]{2,200})\\$([A-Za-z0-9+/]{6,700})");
    private final Format format; private final RecognizerDefinition definition;
    public PasswordHashRecognizer(Format format){
        this.format=format;
        definition=new RecognizerDefinition("secret."+format.name().toLowerCase(Locale.ROOT),"1.0.0",new DataType("secret",format.name()),FormatDefinitions.TEXT,.8,1,false,List.of(),format==Format.BCRYPT?List.of(FormatDefinitions.specification("openbsd-bcrypt","https://man.openbsd.org/crypt.3")):List.of(FormatDefinitions.specification("c2sp-phc","https://c2sp.org/phc-strings"),FormatDefinitions.specification("rfc9106","https://www.rfc-editor.org/rfc/rfc9106.html")));
    }
    @Override public RecognizerDefinition definition(){return definition;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        if(value.length()>1_000) return ValueEvidence.NO_MATCH;
        if(format==Format.BCRYPT){
            Matcher match=BCRYPT.matcher(value); if(!match.matches()) return ValueEvidence.NO_MATCH;
            // A cost outside 4 to 31 keeps the shape but is reported as invalid parameters instead
            // of NO_MATCH.
            int cost=Integer.parseInt(match.group(1)); if(cost<4||cost>31) return ValueEvidence.possible("HASH_PARAMETERS_INVALID");
            String alphabet="./ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            // After a 7-character prefix such as "$2b$12$", index 28 is the last salt character
            // and 59 the last hash character. Their unused low bits must be zero, so the salt's
            // alphabet index must be a multiple of 16 and the hash's a multiple of 4.
            if(alphabet.indexOf(value.charAt(28))%16!=0||alphabet.indexOf(value.charAt(59))%4!=0) return ValueEvidence.possible("HASH_ENCODING_INVALID");
        } else {
            Matcher match=ARGON.matcher(value); if(!match.matches()) return ValueEvidence.NO_MATCH;
            long memory=Long.parseLong(match.group(2)), iterations=Long.parseLong(match.group(3)), parallelism=Long.parseLong(match.group(4));
            // The upper bounds are the 32-bit and 24-bit limits for m, t and p. Memory must be at
            // least 8 times p, so p=4 needs m>=32. The salt must decode to at least 1 byte and the
            // hash to at least 4.
            if(memory>4_294_967_295L||iterations>4_294_967_295L||parallelism>16_777_215L||memory<8*parallelism||!base64(match.group(5),1)||!base64(match.group(6),4)) return ValueEvidence.possible("HASH_PARAMETERS_INVALID");
        }
        return ValueEvidence.match(EvidenceStrength.FORMAT,"ENCODED_PASSWORD_HASH","PASSWORD_NOT_VERIFIED");
    }
    /**
     * Decodes, re-encodes without padding and compares, so only canonical unpadded text passes.
     * For example "AB" decodes to one zero byte but re-encodes to "AA" and fails. Illegal
     * characters throw and become false.
     */
    private static boolean base64(String text,int minimumBytes){try{byte[] decoded=Base64.getDecoder().decode(text);return decoded.length>=minimumBytes&&Base64.getEncoder().withoutPadding().encodeToString(decoded).equals(text);}catch(IllegalArgumentException invalid){return false;}}
}
