package com.torneren.tdp.recognition.recognizers.technical;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.DomainNames;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

/** JDK-only recognition of machine tokens: JSON Web Tokens and DNS host names. */
public final class TechnicalTokenRecognizer implements ValueRecognizer {
    /** Supported technical token formats. */
    public enum Format { JWT, HOST_NAME }

    /** Header and payload are base64url without padding; an unsecured token has an empty signature. */
    private static final Pattern JWT = Pattern.compile("[A-Za-z0-9_-]{2,}\\.[A-Za-z0-9_-]{2,}\\.[A-Za-z0-9_-]*");
    private static final Pattern JWT_HEADER = Pattern.compile("\\{.*\"alg\"\\s*:.*}", Pattern.DOTALL);
    private final Format format;
    private final RecognizerDefinition definition;

    /** Creates one recognizer for the supplied token format. */
    public TechnicalTokenRecognizer(Format format) {
        this.format = format;
        definition = format == Format.JWT
                ? FormatDefinitions.format("technical.jwt", "secret", "JWT", FormatDefinitions.TEXT, false,
                        FormatDefinitions.specification("rfc7519", "https://www.rfc-editor.org/rfc/rfc7519.html"),
                        "jwt", "json web token")
                : FormatDefinitions.format("technical." + format.name().toLowerCase(Locale.ROOT), "host_name", "DNS",
                        FormatDefinitions.TEXT, true,
                        FormatDefinitions.specification("rfc1123", "https://www.rfc-editor.org/rfc/rfc1123.html"),
                        "hostname", "host name");
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        if (value.length() < 4 || value.length() > 8_000) return ValueEvidence.NO_MATCH;
        if (format == Format.HOST_NAME) {
            // Any dotted name of valid labels passes, so a file name such as "report.pdf" does too:
            // without context this is only a possible host name.
            return value.length() <= 253 && value.indexOf('.') > 0 && DomainNames.ascii(value) != null
                    ? ValueEvidence.possible("HOST_NAME_SYNTAX", "NO_NETWORK_CHECK") : ValueEvidence.NO_MATCH;
        }
        if (!JWT.matcher(value).matches()) return ValueEvidence.NO_MATCH;
        // The header must decode to a JSON object that names its algorithm.
        try {
            String header = new String(Base64.getUrlDecoder().decode(value.substring(0, value.indexOf('.'))),
                    StandardCharsets.UTF_8);
            return JWT_HEADER.matcher(header.strip()).matches()
                    ? ValueEvidence.match(EvidenceStrength.FORMAT, "JWT_HEADER_VALID", "SIGNATURE_NOT_VERIFIED")
                    : ValueEvidence.NO_MATCH;
        } catch (IllegalArgumentException invalid) {
            return ValueEvidence.NO_MATCH;
        }
    }
}
