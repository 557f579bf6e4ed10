/*
 * Builds a retention plan from a list of runs. Runs are sorted by start time, then id. Each run
 * that is finished, not yet retained and started before the cutoff becomes work, listing later
 * runs of the same source in the same UTC month.
 */
package com.torneren.tdp.indexer.store;

import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public record RetentionPlan(Instant cutoff,
                            List<RetentionPlan.RunWork> runs) {

    public record RunInfo(UUID id, UUID sourceId, Instant startedAt, String status, Instant retainedAt) {}

    public record RunWork(UUID runId, YearMonth month, List<UUID> laterInMonth, boolean dropTasks,
                           boolean markRetained) {}

    /**
     * Only runs in one of these end states are picked for retention.
     */
    static final Set<String> FINISHED = Set.of("PUBLISHED", "FAILED", "CANCELLED");

    /**
     * With fullDays 90 the cutoff is 90 days before now; a run starting exactly at the cutoff is
     * not selected because isBefore is strict.
     */
    public static RetentionPlan of(List<RunInfo> runs, Instant now, int fullDays) {
        var cutoff = now.minus(Duration.ofDays(fullDays));
        var current = month(now);
        Comparator<RunInfo> order = Comparator.comparing(RunInfo::startedAt).thenComparing(RunInfo::id);
        var sorted = runs.stream().sorted(order).toList();
        var work = new ArrayList<RunWork>();
        for (var run : sorted) {
            if (run.retainedAt() != null || !run.startedAt().isBefore(cutoff)
                    || !FINISHED.contains(run.status())) continue;
            var month = month(run.startedAt());
            var later = sorted.stream()
                    .filter(r -> r.sourceId().equals(run.sourceId()) && month(r.startedAt()).equals(month))
                    .filter(r -> order.compare(r, run) > 0).map(RunInfo::id).toList();
            // Only runs from months before the current one are marked retained.
            work.add(new RunWork(run.id(), month, later, true, month.isBefore(current)));
        }
        return new RetentionPlan(cutoff, List.copyOf(work));
    }

    /**
     * Months are taken in UTC, whatever the scheduler's zone.
     */
    static YearMonth month(Instant instant) { return YearMonth.from(instant.atOffset(ZoneOffset.UTC)); }

}
