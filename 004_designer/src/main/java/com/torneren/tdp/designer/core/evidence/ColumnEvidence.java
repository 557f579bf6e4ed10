package com.torneren.tdp.designer.core.evidence;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The pure semantics of the evidence report: column-level status, the
 * counts, the measured result facts, and the review date. No I/O, no state.
 */
public final class ColumnEvidence {

    private ColumnEvidence() {
    }

    /** The rule sources whose values the engine fills. */
    public static final Set<String> ENGINE_SOURCES = Set.of("FOLLOWS_KEY", "COMPUTED");

    /** The protection classes that by definition change every value. */
    public static final Set<String> MUST_CHANGE = Set.of("REPLACED", "HASHED", "ENCRYPTED");

    /** The statuses for which no protection class is counted. */
    public static final Set<String> WITHOUT_PROTECTION_CLASS = Set.of("NOT_COPIED", "ENGINE");

    /**
     * The status of a column: not copied first, then engine-filled, then
     * kept real values, otherwise protected.
     */
    public static String status(
            boolean copied, String ruleSource, boolean keepsRealValue, boolean sensitive) {
        if (!copied) {
            return EvidenceRecords.NOT_COPIED;
        }
        // Engine sources win over a kept value: a COMPUTED column with keepsRealValue is ENGINE,
        // not KEPT.
        if (ruleSource != null && ENGINE_SOURCES.contains(ruleSource)) {
            return EvidenceRecords.ENGINE;
        }
        if (keepsRealValue) {
            // Sensitivity only picks between the two kept statuses; it has no effect on the
            // others.
            return sensitive
                    ? EvidenceRecords.KEPT_WITH_APPROVAL
                    : EvidenceRecords.KEPT_NOT_SENSITIVE;
        }
        return EvidenceRecords.PROTECTED;
    }

    /** The counts of a report. */
    public static EvidenceRecords.StatusCounts counts(List<EvidenceRecords.Column> columns) {
        // Slot i counts STATUSES.get(i). A status outside the five makes indexOf return -1 and the
        // increment throw.
        var n = new long[5];
        for (var c : columns) {
            n[EvidenceRecords.STATUSES.indexOf(c.status())]++;
        }
        return counts(n);
    }

    /** The counts from per-status totals; a missing status counts zero. */
    public static EvidenceRecords.StatusCounts counts(Map<String, Long> byStatus) {
        // Keys outside STATUSES are ignored; for example {ENGINE=4} gives (0, 0, 0, 4, 0).
        return counts(EvidenceRecords.STATUSES.stream()
                .mapToLong(status -> byStatus.getOrDefault(status, 0L)).toArray());
    }

    /** The five counts in fixed order — PROTECTED, KEPT_WITH_APPROVAL,
     *  KEPT_NOT_SENSITIVE, ENGINE, NOT_COPIED. */
    private static EvidenceRecords.StatusCounts counts(long[] n) {
        return new EvidenceRecords.StatusCounts(n[0], n[1], n[2], n[3], n[4]);
    }

    /** The protection classes counted over the columns whose status has
     *  a protection class. */
    public static Map<String, Long> classCounts(List<EvidenceRecords.Column> columns) {
        var counts = new TreeMap<String, Long>();
        for (var c : columns) {
            // Copied columns without a recorded protection are still counted, under UNKNOWN. The
            // TreeMap keeps the classes sorted by name.
            if (!WITHOUT_PROTECTION_CLASS.contains(c.status())) {
                counts.merge(protectionClass(c.protection()), 1L, Long::sum);
            }
        }
        return counts;
    }

    /** The persisted class, UNKNOWN when no protection is recorded. */
    public static String protectionClass(EvidenceRecords.Protection protection) {
        return protection == null ? "UNKNOWN" : protection.protectionClass();
    }

    /** A measured result fact contradicting the chosen protection class. */
    public record MeasuredFinding(
            String table, String column, String protectionClass, String code, long count,
            long written) {
    }

    /** The must-change columns whose measured run left values unchanged. */
    public static List<MeasuredFinding> measuredFindings(List<EvidenceRecords.Column> columns) {
        var findings = new ArrayList<MeasuredFinding>();
        for (var c : columns) {
            // A column without measurement or protection, or with zero unchanged values, gives no
            // finding. For example, HASHED with 100 written and 3 unchanged gives a finding with
            // count 3 and written 100.
            if (c.measured() != null && c.protection() != null
                    && MUST_CHANGE.contains(c.protection().protectionClass())
                    && c.measured().unchanged() > 0) {
                findings.add(new MeasuredFinding(
                        c.table(), c.column(), c.protection().protectionClass(),
                        "UNCHANGED_VALUES", c.measured().unchanged(),
                        c.measured().written()));
            }
        }
        return findings;
    }

    /** A review date counts as overdue once it lies before today. */
    public static boolean overdue(LocalDate reviewBy, LocalDate today) {
        // A missing review date is never overdue, and a date equal to today is not overdue yet.
        return reviewBy != null && reviewBy.isBefore(today);
    }
}
