/*
 * Feeds hand-built check results to the default evidence evaluator and pins the verdict, match
 * ratio and ordered reasons it gives for links and keys, including partial and failed checks. Link
 * results come from one helper that varies only the status, the tested and matched counts, and the
 * parent duplicates.
 */
package com.torneren.tdp.indexer.inference.evidence;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.indexer.inference.Reason;
import com.torneren.tdp.indexer.inference.check.CheckMethod;
import com.torneren.tdp.indexer.inference.check.CheckStatus;
import com.torneren.tdp.indexer.inference.check.KeyCheckResult;
import com.torneren.tdp.indexer.inference.check.LinkCheckResult;
import org.junit.jupiter.api.Test;

class EvidenceEvaluatorTest {

    private final EvidenceEvaluator evaluator = EvidenceEvaluator.withDefaults();

    @Test
    void linkVerdicts() {
        // All 100 tested rows match and the parent has no duplicates, so the link is accepted;
        // SAMPLE_ONLY comes from the SAMPLE method.
        Evidence good = evaluator.evaluateLink(link(CheckStatus.DONE, 100, 100, 0L));
        assertThat(good.verdict()).isEqualTo(Verdict.ACCEPT);
        assertThat(good.matchRatio()).isEqualTo(1.0);
        assertThat(good.reasons()).containsExactly(Reason.SAMPLE_ONLY, Reason.MATCH_RATIO_MET);

        // 20 of 30 tested rows find no parent, so orphans and a low ratio reject it.
        Evidence orphans = evaluator.evaluateLink(link(CheckStatus.DONE, 30, 10, 0L));
        assertThat(orphans.verdict()).isEqualTo(Verdict.REJECT);
        assertThat(orphans.reasons()).contains(Reason.ORPHANS_PRESENT, Reason.MATCH_RATIO_LOW);

        // A full match, but three surplus parent rows show the parent columns are not unique, so
        // the link is rejected.
        Evidence duplicates = evaluator.evaluateLink(link(CheckStatus.DONE, 100, 100, 3L));
        assertThat(duplicates.verdict()).isEqualTo(Verdict.REJECT);
        assertThat(duplicates.reasons()).contains(Reason.PARENT_NOT_UNIQUE);

        // A parent never checked for duplicates blocks acceptance even with a full match.
        Evidence unknownParent = evaluator.evaluateLink(link(CheckStatus.DONE, 100, 100, null));
        assertThat(unknownParent.verdict()).isEqualTo(Verdict.UNDECIDED);

        Evidence partial = evaluator.evaluateLink(link(CheckStatus.PARTIAL, 100, 100, 0L));
        // A partial check puts CHECK_PARTIAL ahead of the usual reasons.
        assertThat(partial.reasons()).startsWith(Reason.CHECK_PARTIAL, Reason.SAMPLE_ONLY);

        Evidence failed = evaluator.evaluateLink(LinkCheckResult.failed(CheckStatus.TIMEOUT));
        assertThat(failed.verdict()).isEqualTo(Verdict.UNDECIDED);
        // A check that did not run has no ratio at all, not a ratio of zero.
        assertThat(failed.matchRatio()).isNull();
        assertThat(failed.reasons()).containsExactly(Reason.CHECK_NOT_DONE);
    }

    @Test
    void keyVerdicts() {
        // An exact read of all 500 of 500 rows with no nulls or duplicates is enough to accept.
        Evidence whole = evaluator.evaluateKey(
                new KeyCheckResult(CheckStatus.DONE, CheckMethod.EXACT, 500, 0, 0, 500L));
        assertThat(whole.verdict()).isEqualTo(Verdict.ACCEPT);
        assertThat(whole.reasons()).containsExactly(Reason.EXACT_CHECK, Reason.UNIQUE_IN_FULL_TABLE);

        // Two duplicate keys in a sample are enough to reject.
        assertThat(evaluator.evaluateKey(
                new KeyCheckResult(CheckStatus.DONE, CheckMethod.SAMPLE, 500, 0, 2, null)).verdict())
                .isEqualTo(Verdict.REJECT);
        // Four NULL keys also reject, with no duplicates at all.
        assertThat(evaluator.evaluateKey(
                new KeyCheckResult(CheckStatus.DONE, CheckMethod.SAMPLE, 500, 4, 0, null)).verdict())
                .isEqualTo(Verdict.REJECT);

        // A partial check never counts as the whole table, and ten rows are too few on their own.
        Evidence partial = evaluator.evaluateKey(
                new KeyCheckResult(CheckStatus.PARTIAL, CheckMethod.EXACT, 10, 0, 0, 500L));
        assertThat(partial.verdict()).isEqualTo(Verdict.UNDECIDED);
        assertThat(partial.reasons()).containsExactly(Reason.CHECK_PARTIAL, Reason.SAMPLE_ONLY,
                Reason.UNIQUE_IN_SAMPLE, Reason.TOO_FEW_ROWS);

        assertThat(evaluator.evaluateKey(KeyCheckResult.failed(CheckStatus.FAILED)).reasons())
                .containsExactly(Reason.CHECK_NOT_DONE);
    }

    private static LinkCheckResult link(CheckStatus status, long tested, long matched,
                                        Long parentDuplicates) {
        // Unmatched is tested minus matched, and distinct matched is capped at the 50 distinct
        // tested tuples; the parent has 100 rows and is fully covered.
        return new LinkCheckResult(status, CheckMethod.SAMPLE, tested, matched, tested - matched, 0, 0,
                50L, Math.min(50L, matched), 100L, parentDuplicates, true, null);
    }
}
