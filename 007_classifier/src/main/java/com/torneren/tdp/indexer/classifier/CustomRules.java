/*
 * Holds user-defined classification rules that match column names, table names and sample values
 * with time-bounded regular expressions. check validates one rule before it is kept: code format,
 * name length, the required patterns, match rate, pattern length, syntax and speed. of compiles at
 * most MAX_RULES rules and drops any whose patterns fail to compile. recognize skips a rule when
 * its table pattern rejects the table. It scores a column-name match at NAME_SCORE and a value
 * match at its match rate, combining both as independent chances. Name and table patterns ignore
 * case, while value patterns do not.
 */
package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.shared.text.BoundedRegex;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class CustomRules {

    /**
     * Longest pattern text check accepts, per pattern.
     */
    public static final int MAX_PATTERN = 500;

    /**
     * of keeps only this many rules and ignores the rest.
     */
    public static final int MAX_RULES = 200;

    public static final int MAX_NAME = 200;

    /**
     * Score a column-name match contributes before combining with value evidence.
     */
    public static final double NAME_SCORE = 0.60;

    public static final double DEFAULT_MIN_RATE = 0.80;

    public static final String CODE_PREFIX = "x_";

    /**
     * x_ followed by one lowercase letter or digit and up to 59 more, giving codes of 3 to 62
     * characters.
     */
    private static final Pattern CODE = Pattern.compile("x_[a-z0-9][a-z0-9_]{0,59}");

    /**
     * Time allowed for one table or column name match; a timeout counts as no match.
     */
    private static final Duration NAME_BUDGET = Duration.ofMillis(5);

    /**
     * One deadline shared by every value of a sample for a single rule.
     */
    private static final Duration VALUE_BUDGET = Duration.ofMillis(50);

    /**
     * Budget for the speed test each pattern must pass in check.
     */
    private static final Duration CHECK_BUDGET = Duration.ofMillis(100);

    /**
     * Immutable compiled rules, in the order they were given.
     */
    private final List<Compiled> rules;

    /**
     * Blank patterns become null, so null alone means the pattern is not set; code and name must
     * be non-null.
     */
    public record Rule(String code, String name, long version, String columnPattern,
                       String tablePattern, String valuePattern, double minMatchRate) {
        public Rule {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(name, "name");
            columnPattern = blankToNull(columnPattern);
            tablePattern = blankToNull(tablePattern);
            valuePattern = blankToNull(valuePattern);
        }

        public String detectorVersion() {
            return "custom-v" + version;
        }
    }

    /**
     * code carries the error category, INVALID_REQUEST or INVALID_PATTERN, beside the readable
     * message.
     */
    public static final class InvalidRule extends IllegalArgumentException {

        private final String code;

        InvalidRule(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /**
     * matched and tested stay null unless the value pattern ran in time over at least one usable
     * value.
     */
    public record Match(Rule rule, double score, Long matched, Long tested,
                        List<String> reasonsFor, List<String> reasonsAgainst) {
    }

    public record ValueCounts(long matched, long tested, boolean timedOut) {

        /**
         * 0 when nothing was tested, avoiding a division by zero.
         */
        public double rate() {
            return tested == 0 ? 0 : (double) matched / tested;
        }
    }

    private record Compiled(Rule rule, Pattern column, Pattern table, Pattern value) {
    }

    private CustomRules(List<Compiled> rules) {
        this.rules = rules;
    }

    public static CustomRules none() {
        return new CustomRules(List.of());
    }

    /**
     * Takes the first MAX_RULES rules in order. A rule whose pattern does not compile is dropped
     * instead of failing the whole set, and check is not applied here.
     */
    public static CustomRules of(List<Rule> rules) {
        java.util.ArrayList<Compiled> compiled = new java.util.ArrayList<>();
        for (Rule rule : rules.stream().limit(MAX_RULES).toList()) {
            try {
                compiled.add(compile(rule));
            } catch (PatternSyntaxException ignored) {
                // a rule that does not compile is left out
            }
        }
        return new CustomRules(List.copyOf(compiled));
    }

    public List<Rule> rules() {
        return rules.stream().map(Compiled::rule).toList();
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * Plain field checks run first, so a malformed rule fails with INVALID_REQUEST before any
     * pattern is compiled. Each pattern is then checked for length and syntax, and last for speed.
     */
    public static void check(Rule rule) {
        if (!CODE.matcher(rule.code()).matches()) {
            throw new InvalidRule("INVALID_REQUEST",
                    "The code needs the prefix " + CODE_PREFIX
                            + " and lowercase letters, digits or _ (at most 62)");
        }
        if (rule.name().isBlank() || rule.name().length() > MAX_NAME) {
            throw new InvalidRule("INVALID_REQUEST", "The name needs 1 to " + MAX_NAME + " characters");
        }
        // A table pattern alone only narrows scope and adds no score, so recognize could never
        // report it.
        if (rule.columnPattern() == null && rule.valuePattern() == null) {
            throw new InvalidRule("INVALID_REQUEST", "A rule needs a column pattern, a value pattern or both");
        }
        // Written as a negation so NaN is rejected along with values outside (0, 1].
        if (!(rule.minMatchRate() > 0 && rule.minMatchRate() <= 1)) {
            throw new InvalidRule("INVALID_REQUEST", "The minimum match rate is above 0 and at most 1");
        }
        check("column", rule.columnPattern());
        check("table", rule.tablePattern());
        check("value", rule.valuePattern());
        Compiled compiled = compile(rule);
        // Speed is tested on the flagged, compiled patterns that recognize will use.
        for (Pattern pattern : new Pattern[] {compiled.column(), compiled.table(), compiled.value()}) {
            if (pattern != null) {
                try {
                    BoundedRegex.checkSpeed(pattern, CHECK_BUDGET);
                } catch (BoundedRegex.Timeout timeout) {
                    throw new InvalidRule("INVALID_PATTERN",
                            "A pattern takes too long on long text; avoid nested repetition");
                }
            }
        }
    }

    /**
     * Syntax check only, run without flags; a null pattern is skipped.
     */
    private static void check(String kind, String pattern) {
        if (pattern == null) {
            return;
        }
        if (pattern.length() > MAX_PATTERN) {
            throw new InvalidRule("INVALID_PATTERN",
                    "The " + kind + " pattern has more than " + MAX_PATTERN + " characters");
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new InvalidRule("INVALID_PATTERN",
                    "The " + kind + " pattern is not a valid regular expression: " + e.getDescription());
        }
    }

    /**
     * Case-insensitive, Unicode-aware matching applies to column and table names only; values keep
     * exact case.
     */
    private static Compiled compile(Rule rule) {
        int flags = java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.CASE_INSENSITIVE;
        return new Compiled(
                rule,
                rule.columnPattern() == null ? null : Pattern.compile(rule.columnPattern(), flags),
                rule.tablePattern() == null ? null : Pattern.compile(rule.tablePattern(), flags),
                rule.valuePattern() == null ? null : Pattern.compile(rule.valuePattern()));
    }

    public List<Match> recognize(ColumnFacts facts, List<SampleValue> sample) {
        return recognize(facts.table(), facts.column(), sample);
    }

    /**
     * Each rule is scored on its own; rules with no positive score are left out, so the list may
     * be empty.
     */
    public List<Match> recognize(String table, String column, List<SampleValue> sample) {
        java.util.ArrayList<Match> matches = new java.util.ArrayList<>();
        for (Compiled rule : rules) {
            Match match = recognize(rule, table, column, sample);
            if (match != null) {
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * True when any rule has no table pattern or matches this table. It is false when there are no
     * rules, and a null table only passes rules without a table pattern.
     */
    public boolean applies(String table) {
        return rules.stream().anyMatch(rule -> rule.table() == null
                || nameMatches(rule.table(), table));
    }

    /**
     * Counts value matches for one rule without building a rule set; it returns null when the rule
     * has no value pattern.
     */
    public static ValueCounts values(Rule rule, List<SampleValue> sample) {
        Compiled compiled = compile(rule);
        return compiled.value() == null ? null : count(compiled.value(), sample);
    }

    private static Match recognize(Compiled rule, String table, String column,
                                   List<SampleValue> sample) {
        if (rule.table() != null && !nameMatches(rule.table(), table)) {
            return null;
        }
        java.util.ArrayList<String> reasonsFor = new java.util.ArrayList<>();
        java.util.ArrayList<String> reasonsAgainst = new java.util.ArrayList<>();
        double name = 0;
        if (rule.table() != null) {
            reasonsFor.add("CUSTOM_TABLE_NAME");
        }
        if (rule.column() != null && nameMatches(rule.column(), column)) {
            name = NAME_SCORE;
            reasonsFor.add("CUSTOM_COLUMN_NAME");
        }
        double values = 0;
        Long matched = null;
        Long tested = null;
        // A timeout or an empty usable sample adds a reason but leaves the value score at 0. A
        // rate below the rule's minimum counts as 0 rather than as a partial score.
        if (rule.value() != null) {
            ValueCounts counts = count(rule.value(), sample);
            if (counts.timedOut()) {
                reasonsAgainst.add("CUSTOM_PATTERN_TIMEOUT");
            } else if (counts.tested() == 0) {
                reasonsAgainst.add("CUSTOM_NO_VALUES");
            } else {
                matched = counts.matched();
                tested = counts.tested();
                if (counts.rate() >= rule.rule().minMatchRate()) {
                    values = counts.rate();
                    reasonsFor.add("CUSTOM_VALUES");
                } else {
                    reasonsAgainst.add("CUSTOM_VALUES_BELOW_MINIMUM");
                }
            }
        }
        // For example, a column match of 0.6 and a value rate of 0.9 give 1 - 0.4 * 0.1 = 0.96;
        // with neither the score is 0 and the rule is dropped.
        double score = 1 - (1 - name) * (1 - values);
        if (score <= 0) {
            return null;
        }
        // Rounded to four decimals.
        return new Match(rule.rule(), Math.round(score * 10_000d) / 10_000d, matched, tested,
                List.copyOf(reasonsFor), List.copyOf(reasonsAgainst));
    }

    /**
     * A null name or a timeout counts as no match, so a slow name pattern simply fails to match.
     */
    private static boolean nameMatches(Pattern pattern, String name) {
        if (name == null) {
            return false;
        }
        try {
            return BoundedRegex.matches(pattern, name, BoundedRegex.deadline(NAME_BUDGET));
        } catch (BoundedRegex.Timeout e) {
            return false;
        }
    }

    /**
     * Values that are unsupported, null or truncated are skipped untested, and trailing whitespace
     * is stripped before matching. On a timeout all partial counts are discarded and timedOut is
     * set, so recognize records CUSTOM_PATTERN_TIMEOUT.
     */
    private static ValueCounts count(Pattern pattern, List<SampleValue> sample) {
        long matched = 0;
        long tested = 0;
        long deadline = BoundedRegex.deadline(VALUE_BUDGET);
        try {
            for (SampleValue value : sample) {
                if (value.unsupported() || value.text() == null || value.truncated()) {
                    continue;
                }
                tested++;
                if (BoundedRegex.matches(pattern, value.text().stripTrailing(), deadline)) {
                    matched++;
                }
            }
        } catch (BoundedRegex.Timeout timeout) {
            return new ValueCounts(0, 0, true);
        }
        return new ValueCounts(matched, tested, false);
    }

    /**
     * Turns empty or whitespace-only text into null.
     */
    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text;
    }
}
