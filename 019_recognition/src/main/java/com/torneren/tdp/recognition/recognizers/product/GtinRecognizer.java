package com.torneren.tdp.recognition.recognizers.product;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;

/**
 * Validates a product-identifier value against the modulo-10 check digit of its format.
 *
 * <p>Recognition confirms format and check digit only; it never consults any registry of
 * assignments, so a valid value here only means that the value passes the public check rule.</p>
 */
public final class GtinRecognizer extends ChecksumValueRecognizer {
    /** Fixed-length numeric identifiers using the same modulo-10 weighted check digit. */
    public enum Format {
        EAN_8(8),
        UPC_A(12),
        EAN_13(13),
        GTIN_14(14);

        /**
         * This is the total digit count including the check digit, and it sets the exact-length
         * pattern.
         */
        final int length;

        Format(final int length) {
            this.length = length;
        }
    }

    public GtinRecognizer(final Format format) {
        // The id is, for example, "gtin.ean_13" with pattern "[0-9]{13}"; digits only, exact
        // length.
        super(FormatDefinitions.format("gtin." + format.name().toLowerCase(Locale.ROOT),
                "gtin", format.name(), FormatDefinitions.TEXT_OR_NUMBER, true,
                FormatDefinitions.specification("gs1-check-digit",
                        "https://www.gs1.org/services/check-digit-calculator")),
                "[0-9]{" + format.length + "}");
    }

    @Override
    protected boolean valid(final String code) {
        // All zeros sum to 0, which would pass the modulo-10 test, so they are rejected here.
        if (code.chars().allMatch(character -> character == '0')) {
            // An all-zero code is rejected.
            return false;
        }
        // Position weights alternate 1,3 from the last digit; a valid value sums to a multiple
        // of 10.
        int sum = 0;
        int weight = 1;
        for (int index = code.length() - 1; index >= 0; index--) {
            sum += (code.charAt(index) - '0') * weight;
            // 4 - weight alternates 1 and 3. For "96385074", 4·1+7·3+0·1+5·3+8·1+3·3+6·1+9·3 = 90,
            // which is valid.
            weight = 4 - weight;
        }
        return sum % 10 == 0;
    }
}
