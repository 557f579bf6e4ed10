package com.torneren.tdp.recognition.recognizers.product;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;

import org.apache.commons.validator.routines.ISBNValidator;

/**
 * Accepts ISBN-10 or ISBN-13 values by their check rules and rejects all-zero codes.
 */
public final class IsbnRecognizer extends ChecksumValueRecognizer {
    /** Supported check rule for the requested ISBN variant. */
    public enum Format { ISBN_10, ISBN_13 }
    /**
     * This selects which check rule valid applies.
     */
    private final Format format;

    public IsbnRecognizer(final Format format) {
        // X is allowed only as the last ISBN-10 character, and ISBN-13 must start with 978 or 979.
        super(FormatDefinitions.format("isbn." + format.name().toLowerCase(Locale.ROOT),
                "isbn", format.name(), FormatDefinitions.TEXT_OR_NUMBER,
                format == Format.ISBN_10, FormatDefinitions.COMMONS),
                format == Format.ISBN_10 ? "[0-9]{9}[0-9X]" : "97[89][0-9]{10}");
        this.format = format;
    }

    /** Grouping hyphens are dropped before validation. */
    @Override
    protected String canonical(final String value) {
        // "978-3-16-148410-0" is checked as "9783161484100".
        return super.canonical(value).replace("-", "");
    }

    @Override
    protected boolean valid(final String code) {
        // An all-zero ISBN-10 sums to 0, which satisfies the modulo-11 check, so it is rejected
        // explicitly.
        if (code.chars().allMatch(character -> character == '0')) {
            // An all-zero code is rejected.
            return false;
        }
        // Validate the selected form, but never accept ISBN-13 values with the 9790 prefix,
        // which is used by ISMN rather than ISBN.
        return format == Format.ISBN_10
                ? ISBNValidator.getInstance(false).isValidISBN10(code)
                : !code.startsWith("9790") && ISBNValidator.getInstance(false).isValidISBN13(code);
    }
}
