/*
 * Checks SemVer 2.0.0 syntax by peeling parts off from the right: first build metadata after the
 * first '+', then pre-release after the first '-' in what remains, then the numeric core. Each
 * dotted part goes through identifiers, and only a core matching CORE gives FORMAT evidence.
 */
package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

/** Executable Semantic Versioning 2.0.0 syntax recognizer. */
public final class SemanticVersionRecognizer implements ValueRecognizer {
    /**
     * Requires three numeric parts without leading zeros, so "1.02.3" fails.
     */
    private static final Pattern CORE=Pattern.compile("(?:0|[1-9][0-9]*)[.](?:0|[1-9][0-9]*)[.](?:0|[1-9][0-9]*)");
    private static final Pattern IDENTIFIER=Pattern.compile("[A-Za-z0-9-]+");
    private static final RecognizerDefinition DEFINITION=FormatDefinitions.format("version.semver","semantic_version","SEMVER_2",FormatDefinitions.TEXT,false,FormatDefinitions.specification("semver2","https://semver.org/spec/v2.0.0.html"));
    @Override public RecognizerDefinition definition(){return DEFINITION;}
    @Override public ValueEvidence recognize(String value, RecognitionContext context){
        if(value.length()>160) return ValueEvidence.NO_MATCH;
        // The first '+' starts build metadata, so a later '+' then fails the identifier pattern.
        int build=value.indexOf('+');
        if(build>=0&&!identifiers(value.substring(build+1),false)) return ValueEvidence.NO_MATCH;
        // Splitting at the first '-' keeps hyphens inside pre-release identifiers, so "1.0.0-x-y"
        // yields core "1.0.0" and identifier "x-y".
        String version=build<0?value:value.substring(0,build); int pre=version.indexOf('-');
        if(pre>=0&&!identifiers(version.substring(pre+1),true)) return ValueEvidence.NO_MATCH;
        String core=pre<0?version:version.substring(0,pre);
        return CORE.matcher(core).matches()?ValueEvidence.match(EvidenceStrength.FORMAT,"SEMVER_SYNTAX_VALID"):ValueEvidence.NO_MATCH;
    }
    private static boolean identifiers(String value,boolean prerelease){
        // The limit of -1 keeps empty parts, so "1.0.0-a..b" or a trailing dot fails. Numeric
        // pre-release identifiers may not have leading zeros ("01" fails, while "0" and "0a"
        // pass), but build identifiers may.
        for(String identifier:value.split("[.]",-1)) if(!IDENTIFIER.matcher(identifier).matches()||prerelease&&identifier.length()>1&&identifier.charAt(0)=='0'&&identifier.chars().allMatch(Character::isDigit)) return false;
        return true;
    }
}
