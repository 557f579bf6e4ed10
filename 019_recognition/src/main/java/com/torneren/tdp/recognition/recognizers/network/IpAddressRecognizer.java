/*
 * Checks whether a whole string is an IPv4 or IPv6 address, optionally with a CIDR prefix, for one
 * Format per instance. The code first splits on "/" and checks the prefix length. It then
 * pre-filters the address characters and hands the address to the Commons Validator routine for
 * its IP family. Only a valid address gives a FORMAT match, labelled by whether a prefix was
 * present.
 */
package com.torneren.tdp.recognition.recognizers.network;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

/** Recognises IPv4, IPv6, and CIDR notation via Commons Validator. */
public final class IpAddressRecognizer implements ValueRecognizer {

    public enum Format {
        IPV4, IPV6, IPV4_CIDR, IPV6_CIDR
    }

    /**
     * The prefix length must have no leading zeros: "0" and "24" pass, but "024" does not.
     */
    private static final Pattern PARTS_1_FORMAT = Pattern.compile("0|[1-9][0-9]{0,2}");
    private final Format format;
    private final RecognizerDefinition definition;

    public IpAddressRecognizer(Format format) {
        this.format = format;
        this.definition = FormatDefinitions.format("ip." + format.name().toLowerCase(Locale.ROOT),
                "ip_address", format.name(), FormatDefinitions.TEXT, false, FormatDefinitions.COMMONS);
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String candidate, RecognitionContext context) {
        if (candidate.length() > 49) return ValueEvidence.NO_MATCH;
        boolean cidr = format == Format.IPV4_CIDR || format == Format.IPV6_CIDR;
        boolean ipv6 = format == Format.IPV6 || format == Format.IPV6_CIDR;
        String[] parts = candidate.split("/", -1);
        // A slash is required for CIDR formats and forbidden for the others, and two slashes
        // always reject.
        if (parts.length != (cidr ? 2 : 1)) return ValueEvidence.NO_MATCH;
        if (cidr) {
            if (!PARTS_1_FORMAT.matcher(parts[1]).matches()
                    || Integer.parseInt(parts[1]) > (ipv6 ? 128 : 32)) return ValueEvidence.NO_MATCH;
        }
        // The cheap character filter rejects anything else before the validator is called; IPv6
        // allows dots for embedded IPv4 tails.
        if (!parts[0].matches(ipv6 ? "[0-9A-Fa-f:.]+" : "[0-9.]+")) return ValueEvidence.NO_MATCH;
        var validator = InetAddressValidator.getInstance();
        boolean valid = ipv6 ? validator.isValidInet6Address(parts[0])
                : validator.isValidInet4Address(parts[0]);
        return valid
                ? ValueEvidence.match(EvidenceStrength.FORMAT,
                        cidr ? "IP_WITH_PREFIX" : "IP_LITERAL")
                : ValueEvidence.NO_MATCH;
    }
}
