/*
 * Flags strings that merely carry one of several legacy password-hash prefixes, without checking
 * the encoded body. The constructor picks one regex per Format and builds a fixed definition, and
 * recognize runs a full-string match against that regex, reporting only a possible, unvalidated
 * hit.
 */
package com.torneren.tdp.recognition.recognizers.security;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.model.ValueKind;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class LegacyHashPatternRecognizer implements ValueRecognizer {
    public enum Format { MODULAR, CRYPT, PBKDF2, LDAP, SCRYPT }
    private final Pattern pattern; private final RecognizerDefinition definition;
    /**
     * Each pattern checks only the prefix and requires at least one more character, so "$1$x"
     * matches CRYPT while "$1$" does not. The id lowercases the enum name with Locale.ROOT, so
     * "legacy.hash.pbkdf2" does not depend on the default locale.
     */
    public LegacyHashPatternRecognizer(Format format) { pattern = Pattern.compile(switch (format) { case MODULAR -> "\\$(?:2[abxy]?|argon2(?:id|i|d))\\$.+"; case CRYPT -> "\\$[156]\\$.+"; case PBKDF2 -> "pbkdf2_\\w+\\$.+"; case LDAP -> "\\{S?SHA(?:256|512)?}.+"; case SCRYPT -> "scrypt:.+"; }); definition = new RecognizerDefinition("legacy.hash." + format.name().toLowerCase(Locale.ROOT), "1", new DataType("secret", "LEGACY_" + format.name() + "_PATTERN"), Set.of(ValueKind.STRING, ValueKind.CLOB, ValueKind.BINARY), 0.8, 1, false, List.of(), List.of(new SourceReference("tdp-indexer-legacy-hash", URI.create("urn:tdp:indexer:classifier:1.1.0:ValueChecks.HASH_FORMAT"), "Original TorneRen implementation; no external code reused", "Indexer detector 1.1.0"))); }
    @Override public RecognizerDefinition definition() { return definition; }
    /**
     * Null yields NO_MATCH instead of an exception, and a hit is only ever possible evidence
     * because the body's encoding is never checked.
     */
    @Override public ValueEvidence recognize(String value, RecognitionContext context) { return value != null && pattern.matcher(value).matches() ? ValueEvidence.possible("LEGACY_HASH_PATTERN", "ENCODING_NOT_VALIDATED") : ValueEvidence.NO_MATCH; }
}
