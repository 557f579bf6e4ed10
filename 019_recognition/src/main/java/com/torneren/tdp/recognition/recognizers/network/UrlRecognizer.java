package com.torneren.tdp.recognition.recognizers.network;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.DomainNames;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

/** Recognises HTTP, FTP, and WWW URL syntax without performing network I/O. */
public final class UrlRecognizer implements ValueRecognizer {

    public enum Format {
        HTTP, FTP, WWW
    }

    /**
     * Used as a character pre-filter before the IPv6 validator is called on a bracketed host.
     */
    private static final Pattern IPV6_HOST = Pattern.compile("[0-9A-Fa-f:.]+");
    private static final Pattern IPV4_HOST = Pattern.compile("[0-9.]+");
    /**
     * Allows 1–5 digits; the upper bound of 65535 is checked separately.
     */
    private static final Pattern PORT_FORMAT = Pattern.compile("[0-9]{1,5}");

    private final Format format;
    private final RecognizerDefinition definition;

    public UrlRecognizer(Format format) {
        this.format = format;
        this.definition = FormatDefinitions.format("url." + format.name().toLowerCase(Locale.ROOT),
                "url", format.name(), FormatDefinitions.TEXT, format == Format.WWW,
                FormatDefinitions.specification("rfc3986", "https://www.rfc-editor.org/rfc/rfc3986.html"));
    }
    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String candidate, RecognitionContext context) {
        // Any whitespace, space or control character rejects the input at once, as does length
        // over 2048.
        if (candidate.length() > 2048 || candidate.codePoints().anyMatch(code ->
                Character.isWhitespace(code) || Character.isSpaceChar(code)
                        || Character.isISOControl(code))) return ValueEvidence.NO_MATCH;
        boolean www = format == Format.WWW;
        if (www && !candidate.toLowerCase(Locale.ROOT).startsWith("www.")) return ValueEvidence.NO_MATCH;
        try {
            URI uri = new URI(www ? "https://" + candidate : candidate);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean schemeValid = format == Format.FTP ? scheme.equals("ftp")
                    : scheme.equals("http") || scheme.equals("https");
            if (!schemeValid) return ValueEvidence.NO_MATCH;
            String authority = uri.getRawAuthority();
            // An opaque URI such as "http:foo" has no authority, so it is rejected.
            if (authority == null || authority.isEmpty() || uri.isOpaque()) {
                return ValueEvidence.NO_MATCH;
            }
            int userEnd = authority.lastIndexOf('@');
            if (userEnd >= 0) {
                // At most one userinfo part; more than one "@" is ambiguous.
                if (userEnd == 0 || authority.indexOf('@') != userEnd) {
                    return ValueEvidence.NO_MATCH;
                }
                // Only the host and port after the userinfo are checked further.
                authority = authority.substring(userEnd + 1);
            }
            String host;
            String port = null;
            if (authority.startsWith("[")) {
                int close = authority.indexOf(']');
                if (close < 0) return ValueEvidence.NO_MATCH;
                // The brackets are stripped before validation, so "[::1]:8080" gives host "::1"
                // and port "8080".
                host = authority.substring(1, close);
                if (!IPV6_HOST.matcher(host).matches()
                        || !InetAddressValidator.getInstance().isValidInet6Address(host)) {
                    return ValueEvidence.NO_MATCH;
                }
                if (close + 1 < authority.length()) {
                    // Only a colon may follow the closing bracket: "[::1]x" is rejected.
                    if (authority.charAt(close + 1) != ':') return ValueEvidence.NO_MATCH;
                    port = authority.substring(close + 2);
                }
            } else {
                // The last colon splits off the port: "example.org:8080" gives host "example.org"
                // and port "8080". A trailing colon gives an empty port, which fails the port
                // check.
                int colon = authority.lastIndexOf(':');
                host = colon < 0 ? authority : authority.substring(0, colon);
                if (colon >= 0) port = authority.substring(colon + 1);
                if (IPV4_HOST.matcher(host).matches()) {
                    if (!InetAddressValidator.getInstance().isValidInet4Address(host)) {
                        return ValueEvidence.NO_MATCH;
                    }
                } else if (!host.equalsIgnoreCase("localhost")
                        && DomainNames.ascii(host) == null) return ValueEvidence.NO_MATCH;
            }
            // For example, "65536" is rejected for being too large, while "00080" passes the
            // format check and parses as 80.
            if (port != null && (!PORT_FORMAT.matcher(port).matches()
                    || Integer.parseInt(port) > 65_535)) return ValueEvidence.NO_MATCH;
            // A WWW string has no scheme of its own, so it gives only possible evidence.
            return www
                    ? ValueEvidence.possible("SCHEME_MISSING")
                    : ValueEvidence.match(EvidenceStrength.FORMAT,
                            "URI_SYNTAX", "NO_NETWORK_CHECK");
        } catch (URISyntaxException invalid) {
            return ValueEvidence.NO_MATCH;
        }
    }
}
