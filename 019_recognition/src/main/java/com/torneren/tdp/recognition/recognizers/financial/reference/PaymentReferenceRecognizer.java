/*
 * Validates payment references in the format picked at construction, ISO_11649_RF or CH_QR. The
 * format sets the definition id, the shape pattern handed to the base class and the check that
 * valid applies.
 */
package com.torneren.tdp.recognition.recognizers.financial.reference;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;

public final class PaymentReferenceRecognizer extends ChecksumValueRecognizer {
    public enum Format {
        ISO_11649_RF,
        CH_QR
    }
    private static final int[] RECURSIVE = {0, 9, 4, 6, 8, 2, 7, 1, 3, 5};
    private final Format format;

    public PaymentReferenceRecognizer(Format format) {
        super(FormatDefinitions.format(
            "payment.reference." + format.name().toLowerCase(Locale.ROOT),
                "payment_reference",
                format.name(),
                FormatDefinitions.TEXT_OR_NUMBER,
                format == Format.CH_QR,
                FormatDefinitions.specification(
                    "six-qr-reference",
                        "https://www.six-group.com/dam/download/banking-services/standardization/qr-bill/ig-qr-bill-v2.3-en.pdf")),
                format == Format.CH_QR ? "[0-9]{27}" : "RF[0-9]{2}[A-Z0-9]{1,21}");
        this.format = format;
    }

    @Override
    protected boolean valid(String code) {
        if (format == Format.ISO_11649_RF) {
            // Digits 2 and 3 must read 02 to 98. The code, with its first four characters moved to
            // the end (for example RF18ABC becomes ABCRF18), must give 1 from CheckDigits.mod97.
            int check = Integer.parseInt(code.substring(2, 4));
            return check >= 2
                    && check <= 98
                    && CheckDigits.mod97(code.substring(4) + code.substring(0, 4)) == 1;
        }
        // Zero digits keep carry at RECURSIVE[0] = 0 and expect check digit 0, so an all-zero code
        // would pass the loop below.
        if (code.chars().allMatch(c -> c == '0')) {
            return false;
        }
        int carry = 0;
        // After the loop, the last digit must equal (10 - carry) % 10; for example, carry 3
        // expects 7.
        for (int i = 0; i < 26; i++) {
            carry = RECURSIVE[(carry + code.charAt(i) - '0') % 10];
        }
        return (10 - carry) % 10 == code.charAt(26) - '0';
    }
}
