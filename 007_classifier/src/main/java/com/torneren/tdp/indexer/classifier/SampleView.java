/*
 * SampleView.of turns a ValueSample into the capped, stripped list of non-empty values that the
 * checks run on. It also works out, once, the facts those checks share: the distinct count and
 * whether the sample is constant, boolean-like, an integer id sequence or marked truncated by the
 * read. The settings limit how many raw values are read and how long each one may be. The instance
 * does not change after of returns.
 */
package com.torneren.tdp.indexer.classifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The sample prepared according to the settings; derived facts are computed once. */
final class SampleView {

    /** Fewest values for the constant and boolean checks. */
    static final int MIN_TESTED = 5;

    private static final Set<String> BOOLEAN_WORDS = Set.of(
            "0", "1", "y", "n", "yes", "no", "true", "false", "t", "f",
            "j", "ja", "nein", "oui", "non", "si", "vrai", "faux",
            "vero", "falso", "on", "off");

    final List<String> values;
    final int distinct;
    final boolean constant;
    final boolean booleanLike;
    /** Dense, short, unpadded integers; id or foreign-key shaped. */
    final boolean smallIntegerSequence;
    final boolean truncated;

    private SampleView(
            List<String> values,
            int distinct,
            boolean constant,
            boolean booleanLike,
            boolean smallIntegerSequence,
            boolean truncated) {
        this.values = values;
        this.distinct = distinct;
        this.constant = constant;
        this.booleanLike = booleanLike;
        this.smallIntegerSequence = smallIntegerSequence;
        this.truncated = truncated;
    }

    int tested() {
        return values.size();
    }

    static SampleView of(ValueSample sample, ClassifierSettings settings) {
        ArrayList<String> values = new ArrayList<>();
        int read = 0;
        for (String raw : sample.values()) {
            // read counts raw entries, including those later dropped as empty, so maxValues caps
            // the entries consumed and not the values kept.
            if (read++ >= settings.maxValues()) {
                break;
            }
            // The cut comes before strip, so a value padded past maxValueLength can shrink
            // further, and one that is blank after the cut is dropped.
            String value = raw.length() > settings.maxValueLength()
                    ? raw.substring(0, settings.maxValueLength())
                    : raw;
            value = value.strip();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }

        HashSet<String> distinctSet = new HashSet<>(values);
        int distinct = distinctSet.size();
        boolean constant = distinct == 1 && values.size() >= MIN_TESTED;
        boolean booleanLike = distinct >= 1
                && distinct <= 2
                && values.size() >= MIN_TESTED
                && distinctSet.stream().allMatch(v -> BOOLEAN_WORDS.contains(v.toLowerCase(Locale.ROOT)));

        // Taking at least 1 keeps the base positive when every row is null. Example: 100 inspected
        // and 20 null give 80 data rows, so 8 truncated values qualify (80 >= 80) but 7 do not (70
        // < 80).
        long dataRows = Math.max(1, sample.inspectedRows() - sample.nullRows());
        boolean truncated = sample.truncatedValues() * 10L >= dataRows && sample.truncatedValues() > 0;

        return new SampleView(
                List.copyOf(values),
                distinct,
                constant,
                booleanLike,
                sequence(values, distinct),
                truncated);
    }

    private static boolean sequence(List<String> values, int distinct) {
        // This needs at least ten values, all distinct, each made only of digits, at most 12 long
        // and without a leading zero; a lone "0" passes.
        if (values.size() < 10 || distinct != values.size()) {
            return false;
        }
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (String value : values) {
            if (value.length() > 12 || !Checksums.isDigits(value)
                    || value.length() > 1 && value.charAt(0) == '0') {
                return false;
            }
            long number = Long.parseLong(value);
            min = Math.min(min, number);
            max = Math.max(max, number);
        }
        // Example: the values 1..10 span 10, which is within 20, so they qualify. The values 1..9
        // plus 100 span 100 and do not.
        return max - min + 1 <= 2L * distinct; // Range at most twice the distinct count
    }
}
