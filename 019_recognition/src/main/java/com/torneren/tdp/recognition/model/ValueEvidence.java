package com.torneren.tdp.recognition.model;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/// Evidence returned by one recognizer for one supplied value.
/// This is not probability. It records only deterministic evidence that this
/// library can currently produce.
public record ValueEvidence(Outcome outcome, double score, List<String> reasons) {

    /**
     * A reason code is 1 to 100 characters: an upper-case letter, then upper-case letters, digits
     * or underscores, such as CHECKSUM_VALID.
     */
    private static final Pattern REASON = Pattern.compile("[A-Z][A-Z0-9_]{0,99}");

    /// Result of evaluating one value for one recognizer.
    public enum Outcome {
        MATCH,
        POSSIBLE,
        NO_MATCH,
        UNSUPPORTED
    }

    /// A value the recognizer rejects.
    public static final ValueEvidence NO_MATCH =
            new ValueEvidence(Outcome.NO_MATCH, 0, List.of());

    /// A value outside this recognizer's contract.
    public static final ValueEvidence UNSUPPORTED =
            new ValueEvidence(Outcome.UNSUPPORTED, 0, List.of());

    /**
     * Score must be finite and within 0 to 1, and NO_MATCH and UNSUPPORTED must score exactly 0.
     * Every reason must match REASON.
     */
    public ValueEvidence {
        Objects.requireNonNull(outcome, "outcome");
        reasons = List.copyOf(reasons);
        if (!Double.isFinite(score)
                || score < 0
                || score > 1
                || reasons.stream().anyMatch(r -> !REASON.matcher(r).matches())
                || (outcome == Outcome.NO_MATCH || outcome == Outcome.UNSUPPORTED)
                        && score != 0) {
            throw new IllegalArgumentException("Invalid value evidence");
        }
    }

    /// Constructs positive evidence at one of the recognizer contract's allowed strength levels.
    public static ValueEvidence match(EvidenceStrength strength, String... reasons) {
        // The score is taken from the strength level, and the reasons are still validated by the
        // constructor.
        return new ValueEvidence(Outcome.MATCH, strength.score(), List.of(reasons));
    }

    /// Evidence that the value may match, with reasons describing why it was not confirmed.
    public static ValueEvidence possible(String... reasons) {
        // POSSIBLE always carries the fixed score 0.3, whatever reasons are given.
        return new ValueEvidence(Outcome.POSSIBLE, 0.3, List.of(reasons));
    }
}
