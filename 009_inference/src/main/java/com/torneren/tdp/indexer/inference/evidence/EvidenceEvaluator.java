/*
 * Maps the counts from a link check or a key check to an Evidence with an ACCEPT, REJECT or
 * UNDECIDED verdict, the match ratios and an ordered set of reasons. Both evaluateLink overloads
 * feed the private link method; the candidate overload first reduces the candidate's reasons to
 * the blocking ones. evaluateKey runs its own chain of checks. Each path applies its checks in a
 * fixed order and returns at the first decisive one, so reasons added before that point stay in
 * the result in insertion order. The thresholds are fixed at construction and read on every call.
 */
package com.torneren.tdp.indexer.inference.evidence;

import com.torneren.tdp.indexer.inference.LinkCandidate;
import com.torneren.tdp.indexer.inference.Reason;
import com.torneren.tdp.indexer.inference.check.CheckMethod;
import com.torneren.tdp.indexer.inference.check.CheckStatus;
import com.torneren.tdp.indexer.inference.check.KeyCheckResult;
import com.torneren.tdp.indexer.inference.check.LinkCheckResult;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Turns link check and key check results into verdicts, using the configured thresholds.
 */
public final class EvidenceEvaluator {

    private final EvidenceThresholds thresholds;

    /**
     * @throws NullPointerException if thresholds is missing.
     */
    public EvidenceEvaluator(EvidenceThresholds thresholds) {
        this.thresholds = Objects.requireNonNull(thresholds, "thresholds");
    }

    /**
     * Evaluator working on the default thresholds.
     */
    public static EvidenceEvaluator withDefaults() {
        return new EvidenceEvaluator(EvidenceThresholds.defaults());
    }

    /**
     * Candidate reasons that keep a link from being accepted.
     */
    public static final Set<Reason> BLOCKING_CANDIDATE_REASONS = Set.of(
            Reason.POLYMORPHIC_HINT,
            Reason.CHILD_TENANT_IGNORED,
            Reason.SUBSUMED_BY_COMPOSITE);

    /**
     * Keeps only the candidate reasons found in BLOCKING_CANDIDATE_REASONS, in the candidate's
     * order with duplicates dropped; any of them later keeps the verdict from reaching ACCEPT.
     */
    public Evidence evaluateLink(LinkCandidate candidate, LinkCheckResult result) {
        Set<Reason> blocking = new LinkedHashSet<>();
        for (Reason r : candidate.reasons()) {
            if (BLOCKING_CANDIDATE_REASONS.contains(r)) {
                blocking.add(r);
            }
        }

        return link(result, blocking);
    }

    /**
     * Evaluates a link check without a candidate.
     *
     * <p>There are no blocking reasons.
     */
    public Evidence evaluateLink(LinkCheckResult result) {
        return link(result, Set.of());
    }

    private Evidence link(LinkCheckResult r, Set<Reason> blocking) {
        // A polymorphic hint also stops a low ratio from becoming REJECT, so it is tracked on its
        // own.
        boolean polymorphic = blocking.contains(Reason.POLYMORPHIC_HINT);

        // Blocking reasons are listed first in the output order.
        Set<Reason> reasons = new LinkedHashSet<>(blocking);

        // Without counts no ratio can be computed, so both ratios stay null.
        if (!r.status().hasCounts()) {
            reasons.add(Reason.CHECK_NOT_DONE);
            return evidence(Verdict.UNDECIDED, null, null, reasons);
        }

        method(r.status(), r.method(), reasons);

        if (!r.parentFullyCovered()) {
            reasons.add(Reason.PARENT_SAMPLED);
        }

        if (r.partialNullKeys() > 0) {
            reasons.add(Reason.PARTIAL_NULL_KEYS);
        }

        // Zero tested keys would make the ratio divide by zero. The reason tells whether keys were
        // left out for NULLs or the sample held nothing.
        if (r.testedKeys() == 0) {
            reasons.add(r.nullKeys() + r.partialNullKeys() > 0
                    ? Reason.ALL_KEYS_NULL : Reason.EMPTY_SAMPLE);
            return evidence(Verdict.UNDECIDED, null, null, reasons);
        }

        // For example, 19 matched of 20 tested gives 0.95, which equals the default minMatchRatio
        // and so passes both lower checks.
        double ratio = (double) r.matchedKeys() / r.testedKeys();

        // Null when either distinct count is missing or none was tested; a null ratio skips the
        // distinct-ratio check below.
        Double distinctRatio = r.distinctTestedKeys() != null
                && r.distinctMatchedKeys() != null
                && r.distinctTestedKeys() > 0
                ? (double) r.distinctMatchedKeys() / r.distinctTestedKeys()
                : null;

        if (r.unmatchedKeys() > 0) {
            reasons.add(Reason.ORPHANS_PRESENT);
        }

        if (r.childrenPerParent() != null && r.childrenPerParent().max() == 1) {
            reasons.add(Reason.ONE_TO_ONE);
        }

        // Unknown parent uniqueness never rejects, but when a unique parent is required it blocks
        // ACCEPT further down.
        boolean parentUnknown = r.parentDuplicateKeys() == null;

        if (parentUnknown) {
            reasons.add(Reason.PARENT_UNIQUENESS_UNKNOWN);
        } else if (r.parentDuplicateKeys() > 0) {
            reasons.add(Reason.PARENT_NOT_UNIQUE);
            // Duplicate parent keys reject at once, with ratios attached, only when a unique
            // parent is required; otherwise only the reason is recorded.
            if (thresholds.requireUniqueParent()) {
                return evidence(Verdict.REJECT, ratio, distinctRatio, reasons);
            }
        }

        boolean fewKeys = r.testedKeys() < thresholds.minTestedKeys();

        if (fewKeys) {
            reasons.add(Reason.TOO_FEW_KEYS);
        }

        // A low ratio rejects only with a fully covered parent, no polymorphic hint and enough
        // keys. With the defaults, 8 of 20 gives 0.4, below 0.5, so the result is REJECT; 4 of 10
        // is also 0.4 but has fewer than 20 keys, so it stays UNDECIDED.
        if (ratio < thresholds.rejectBelowRatio()) {
            reasons.add(Reason.MATCH_RATIO_LOW);
            boolean reject = r.parentFullyCovered()
                    && !polymorphic
                    && !fewKeys;
            return evidence(reject ? Verdict.REJECT : Verdict.UNDECIDED, ratio, distinctRatio, reasons);
        }

        // With the defaults, a ratio such as 0.7 lies between 0.5 and 0.95 and is UNDECIDED.
        if (ratio < thresholds.minMatchRatio()) {
            reasons.add(Reason.MATCH_RATIO_BETWEEN);
            return evidence(Verdict.UNDECIDED, ratio, distinctRatio, reasons);
        }

        reasons.add(Reason.MATCH_RATIO_MET);

        // Any condition collected here turns an otherwise met ratio into UNDECIDED rather than
        // ACCEPT.
        boolean blocked = fewKeys
                || !blocking.isEmpty()
                || (parentUnknown && thresholds.requireUniqueParent());

        if (distinctRatio != null
                && distinctRatio < thresholds.minDistinctMatchRatio()) {
            reasons.add(Reason.DISTINCT_RATIO_LOW);
            blocked = true;
        }

        // && binds before ||, so the domain is small if the known distinct tested count or the
        // known parent row count is below minDistinctKeys; for example, 8 distinct keys against
        // the default 10.
        boolean smallDomain = r.distinctTestedKeys() != null
                && r.distinctTestedKeys() < thresholds.minDistinctKeys()
                || r.parentRows() != null
                && r.parentRows() < thresholds.minDistinctKeys();

        if (smallDomain) {
            reasons.add(Reason.SMALL_DOMAIN);
            blocked = true;
        }

        return evidence(blocked ? Verdict.UNDECIDED : Verdict.ACCEPT, ratio, distinctRatio, reasons);
    }

    /**
     * Evaluates a key check on its own.
     */
    public Evidence evaluateKey(KeyCheckResult r) {
        Set<Reason> reasons = new LinkedHashSet<>();

        if (!r.status().hasCounts()) {
            reasons.add(Reason.CHECK_NOT_DONE);
            return evidence(Verdict.UNDECIDED, null, null, reasons);
        }

        method(r.status(), r.method(), reasons);

        if (r.testedRows() == 0) {
            reasons.add(Reason.EMPTY_SAMPLE);
            return evidence(Verdict.UNDECIDED, null, null, reasons);
        }

        // One duplicate disproves uniqueness whatever the sample size, so it rejects before nulls
        // or row counts are considered.
        if (r.duplicateKeys() > 0) {
            reasons.add(Reason.DUPLICATES_FOUND);
            return evidence(Verdict.REJECT, null, null, reasons);
        }

        if (r.nullKeys() > 0) {
            reasons.add(Reason.NULLS_IN_KEY);
            if (!thresholds.allowNullsInKey()) {
                return evidence(Verdict.REJECT, null, null, reasons);
            }
        }

        // The whole table counts as covered when the check is DONE and either exact or has tested
        // at least the known table row count, for example 500 tested rows of 500. Such a result
        // accepts without the minTestedRows check.
        boolean wholeTable = r.status() == CheckStatus.DONE
                && (r.method() == CheckMethod.EXACT
                || r.tableRows() != null && r.testedRows() >= r.tableRows());

        if (wholeTable) {
            reasons.add(Reason.UNIQUE_IN_FULL_TABLE);
            return evidence(Verdict.ACCEPT, null, null, reasons);
        }

        reasons.add(Reason.UNIQUE_IN_SAMPLE);

        // Uniqueness seen only in a sample also needs enough rows; with the default of 20, a
        // sample of 15 rows stays UNDECIDED.
        if (r.testedRows() < thresholds.minTestedRows()) {
            reasons.add(Reason.TOO_FEW_ROWS);
            return evidence(Verdict.UNDECIDED, null, null, reasons);
        }

        return evidence(Verdict.ACCEPT, null, null, reasons);
    }

    /**
     * EXACT_CHECK needs both the EXACT method and DONE status, so an exact check that is only
     * partial is reported as SAMPLE_ONLY.
     */
    private static void method(CheckStatus status, CheckMethod method, Set<Reason> reasons) {
        if (status == CheckStatus.PARTIAL) {
            reasons.add(Reason.CHECK_PARTIAL);
        }
        reasons.add(method == CheckMethod.EXACT && status == CheckStatus.DONE
                ? Reason.EXACT_CHECK : Reason.SAMPLE_ONLY);
    }

    private static Evidence evidence(Verdict verdict,
                                     Double ratio,
                                     Double distinctRatio,
                                     Set<Reason> reasons) {
        // The copy keeps the insertion order of the LinkedHashSet.
        return new Evidence(verdict, ratio, distinctRatio, List.copyOf(reasons));
    }
}
