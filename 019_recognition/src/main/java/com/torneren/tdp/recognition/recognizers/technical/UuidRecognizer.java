/*
 * Recognizes UUIDs in dashed, braced, urn:uuid: or compact hex form, with one form per instance.
 * Braced and URN values have their wrapper stripped and then follow the dashed path, which parses
 * the text with java.util.UUID and checks the variant and version bits. Compact hex is only ever a
 * possible hit, since any 32 hex digits fit that form.
 */
package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.model.ValueKind;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Recognizes canonical UUID text and accepts the nil and max values. */
public final class UuidRecognizer implements ValueRecognizer {
    /** Supported UUID rendering formats. */
    public enum Format{DASHED,BRACED,URN,COMPACT}
    private static final Pattern HEX32=Pattern.compile("[0-9A-Fa-f]{32}");
    private static final Pattern UUID_DASHED=Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    private final Format format; private final RecognizerDefinition definition;
    /** Creates one recognizer for the supplied UUID text format. */
    public UuidRecognizer(Format format){this.format=format;definition=FormatDefinitions.format("uuid."+format.name().toLowerCase(Locale.ROOT),"uuid_value",format.name(),Set.of(ValueKind.STRING,ValueKind.CLOB,ValueKind.UUID),format==Format.COMPACT,FormatDefinitions.specification("rfc9562","https://www.rfc-editor.org/rfc/rfc9562.html"));}
    @Override public RecognizerDefinition definition(){return definition;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        String key=value;
        // The dangling else binds to the inner if, so each wrapper check either rejects the value
        // or strips the wrapper. The URN prefix is matched case-insensitively.
        if(format==Format.BRACED) if(!key.startsWith("{")||!key.endsWith("}")) return ValueEvidence.NO_MATCH; else key=key.substring(1,key.length()-1);
        else if(format==Format.URN) if(!key.regionMatches(true,0,"urn:uuid:",0,9)) return ValueEvidence.NO_MATCH; else key=key.substring(9);
        else if(format==Format.COMPACT){if(!HEX32.matcher(key).matches()) return ValueEvidence.NO_MATCH;return ValueEvidence.possible("UNSEPARATED_HEX_AMBIGUOUS");}
        // The strict 8-4-4-4-12 check runs before parsing, so only full-width groups ever reach
        // UUID.fromString.
        if(!UUID_DASHED.matcher(key).matches()) return ValueEvidence.NO_MATCH;
        UUID uuid=UUID.fromString(key);
        // The all-zero nil and all-one max values are exempt from the bit checks.
        boolean special=(uuid.getMostSignificantBits()==0&&uuid.getLeastSignificantBits()==0)||(uuid.getMostSignificantBits()==-1&&uuid.getLeastSignificantBits()==-1);
        // Variant 2 is the standard layout, and any other variant or a version outside 1 to 8
        // drops to a possible hit. For example 12345678-1234-0234-8234-123456789abc has version 0.
        if(!special&&(uuid.variant()!=2||uuid.version()<1||uuid.version()>8)) return ValueEvidence.possible("UUID_NONSTANDARD_BITS");
        return ValueEvidence.match(EvidenceStrength.FORMAT,"UUID_SYNTAX_AND_BITS");
    }
}
