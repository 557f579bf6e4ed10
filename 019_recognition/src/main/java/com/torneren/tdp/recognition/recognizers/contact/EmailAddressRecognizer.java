/*
 * Recognizes mailbox addresses in one of three mutually exclusive shapes chosen per instance:
 * unquoted ASCII, unquoted with non-ASCII characters anywhere, or a quoted local part. recognize
 * first screens length and control or format characters, then splits at the last '@' and converts
 * the domain with DomainNames.ascii. It then checks byte limits, routes the local part to dotAtom
 * or quotedLocal, and reports format evidence that says nothing about deliverability.
 */
package com.torneren.tdp.recognition.recognizers.contact;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.DomainNames;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class EmailAddressRecognizer implements ValueRecognizer {
    /**
     * A value starting with a quote can only match QUOTED_LOCAL; any other value matches
     * INTERNATIONALIZED when it has a non-ASCII code point and DOT_ATOM otherwise.
     */
    public enum Format { DOT_ATOM, INTERNATIONALIZED, QUOTED_LOCAL }

    private final Format format;
    private final RecognizerDefinition definition;

    public EmailAddressRecognizer(Format format) {
        this.format = format;
        // The recognizer id is derived from the format, e.g. DOT_ATOM gives "email.dot_atom".
        definition = new RecognizerDefinition("email." + format.name().toLowerCase(Locale.ROOT), "1.0.0",
                new DataType("email_address", format.name()), FormatDefinitions.TEXT, 0.80, 1, false, List.of(),
                List.of(FormatDefinitions.specification("rfc5321", "https://www.rfc-editor.org/rfc/rfc5321.html"),
                        FormatDefinitions.specification("rfc6531", "https://www.rfc-editor.org/rfc/rfc6531.html"),
                        FormatDefinitions.specification("jdk25-idn", "https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/net/IDN.html")));
    }

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        // This 254 limit counts UTF-16 chars; byte-based limits follow once the domain is
        // converted.
        if (value.length() > 254 || value.codePoints().anyMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT || Character.getType(c) == Character.SURROGATE)) {
            return ValueEvidence.NO_MATCH;
        }
        // Splitting at the last '@' keeps an '@' inside a quoted local part, e.g. "\"a@b\"@x.org"
        // gives local "\"a@b\"".
        int at = value.lastIndexOf('@');
        // at of 0 means an empty local part, and at the last index means an empty domain.
        if (at <= 0 || at == value.length() - 1) return ValueEvidence.NO_MATCH;
        String local = value.substring(0, at);
        String domain = value.substring(at + 1);
        String asciiDomain = DomainNames.ascii(domain);
        // A null domain conversion counts as invalid. The local part may use at most 64 UTF-8
        // bytes ("ü" costs 2), and the total is remeasured with the converted ASCII domain.
        if (asciiDomain == null
                || local.getBytes(StandardCharsets.UTF_8).length > 64
                || local.getBytes(StandardCharsets.UTF_8).length + 1 + asciiDomain.length() > 254) {
            return ValueEvidence.NO_MATCH;
        }
        // Non-ASCII in the domain alone also makes the value international.
        boolean international = value.codePoints().anyMatch(c -> c > 127);
        boolean quoted = local.startsWith("\"");
        if ((format == Format.QUOTED_LOCAL) != quoted) return ValueEvidence.NO_MATCH;
        if (!quoted && ((format == Format.INTERNATIONALIZED) != international)) return ValueEvidence.NO_MATCH;
        boolean syntax = quoted ? quotedLocal(local) : dotAtom(local);
        return syntax
                ? ValueEvidence.match(EvidenceStrength.FORMAT, "MAILBOX_SYNTAX", "NO_DELIVERY_CHECK")
                : ValueEvidence.NO_MATCH;
    }

    private static boolean dotAtom(String local) {
        if (local.startsWith(".") || local.endsWith(".") || local.contains("..")) return false;
        return local.codePoints().allMatch(c -> c > 127
                ? Character.isValidCodePoint(c) && !Character.isWhitespace(c)
                        && !Character.isSpaceChar(c) && Character.getType(c) != Character.SURROGATE
                : Character.isLetterOrDigit(c) || "!#$%&'*+-/=?^_`{|}~.".indexOf(c) >= 0);
    }

    /**
     * Accepts a local part wrapped in quotes; "\"\"" passes because the scan has nothing to check.
     */
    private static boolean quotedLocal(String local) {
        if (local.length() < 2 || !local.endsWith("\"")) return false;
        boolean escaped = false;
        // Only chars between the quotes are scanned: a backslash must escape printable ASCII
        // 32..126, while an unescaped quote or char below 32 fails; unescaped chars above 126 are
        // allowed.
        for (int i = 1; i < local.length() - 1; i++) {
            char c = local.charAt(i);
            if (escaped) {
                if (c < 32 || c > 126) return false;
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"' || c < 32) {
                return false;
            }
        }
        // A trailing backslash would escape the closing quote, so it fails.
        return !escaped;
    }
}
