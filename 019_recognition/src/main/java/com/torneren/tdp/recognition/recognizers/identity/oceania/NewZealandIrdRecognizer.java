package com.torneren.tdp.recognition.recognizers.identity.oceania;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.regex.Pattern;

/**
 * Recognizes New Zealand Inland Revenue numbers.
 *
 * <p>The recognized form is an eight- or nine-digit IR number with optional
 * hyphens in the 3-3-3 or 2-3-3 grouping. Eight-digit values are padded with a
 * leading zero, and the nine-digit value is checked with a weighted modulo-11
 * check digit, falling back to a second weight set when the first yields 10.</p>
 */
public final class NewZealandIrdRecognizer extends ChecksumValueRecognizer {
    /**
     * Accepts eight or nine bare digits, or hyphenated 2-3-3 or 3-3-3 groups; hyphens anywhere
     * else do not match.
     */
    private static final Pattern INPUT = Pattern.compile("[0-9]{8,9}|[0-9]{2,3}-[0-9]{3}-[0-9]{3}");

    /** Creates an IRD recognizer. */
    public NewZealandIrdRecognizer() {
        super(FormatDefinitions.format("national.nz.ird",
                        "national_id", "NZ_IRD",
                        FormatDefinitions.TEXT_OR_NUMBER, true,
                        FormatDefinitions.specification(
                                "ird-number-validation",
                                "https://www.ird.govt.nz/-/media/project/ir/home/documents/digital-service-providers/iir-file-upload-specification/investment-income-reporting-file-upload-specification.pdf"),
                        "ird", "ird number"),
                "[0-9]{9}");
    }

    @Override
    protected String canonical(String text) {
        // Any other shape is rejected here, before valid() runs.
        if (!INPUT.matcher(text).matches()) {
            return "";
        }
        var compact = text.replace("-", "");
        // The 2-3-3 form also gives eight digits; padding makes "12345678" into "012345678", so
        // the check digit is always at index 8.
        return compact.length() == 8 ? "0" + compact : compact;
    }

    @Override
    protected boolean valid(String canonical) {
        // A nine-digit string always fits in an int, since 999,999,999 is below Integer.MAX_VALUE.
        int number = Integer.parseInt(canonical);
        if (number < 10_000_000 || number > 200_000_000) {
            return false;
        }

        int check = digit(CheckDigits.weighted(canonical,
                new int[]{3, 2, 7, 6, 5, 4, 3, 2}));
        if (check == 10) {
            check = digit(CheckDigits.weighted(canonical,
                    new int[]{7, 4, 3, 2, 5, 2, 7, 6}));
        }
        // The second weight set can also yield 10, which no single digit can match.
        return check < 10 && check == canonical.charAt(8) - '0';
    }

    /**
     * A remainder of 0 gives 0 and a remainder of 1 gives 10; for example, a sum of 100 leaves 1,
     * so the result is 10.
     */
    private static int digit(int sum) {
        return (11 - sum % 11) % 11;
    }
}
