/*
 * Turns flat step rows into a per-domain read model. Each row becomes a Group, and groups are
 * bucketed by domain and then by step name in sorted maps. Each step's StepBuilder adds every
 * group's Counts into a step total and, when a part name is present, into a per-part total. Each
 * domain then sums its steps and takes its duration from a TOTAL step when one exists. Domains,
 * steps and parts are each ordered by totalMs descending, with ties broken by name.
 */
package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Folds flat metric step rows into per-domain sums.
 */
public final class StepSums {

    private StepSums() {
    }

    /** Builds domain sums from storage rows. */
    public static List<Domain> fromRows(List<StepRow> rows) {
        return summarize(rows.stream().map(Group::fromRow).toList());
    }

    /** Folds step parts into one read model, largest domains first. */
    public static List<Domain> summarize(List<Group> rows) {
        // A step name seen twice in one domain reuses the same builder, so its rows add up instead
        // of replacing each other.
        TreeMap<String, Map<String, StepBuilder>> domains = new TreeMap<>();
        for (Group row : rows) {
            domains.computeIfAbsent(row.domain(), ignored -> new TreeMap<>())
                    .computeIfAbsent(row.step(), ignored -> new StepBuilder())
                    .add(row);
        }

        ArrayList<Domain> result = new ArrayList<>();
        domains.forEach((domain, steps) -> result.add(domain(domain, steps)));
        // Equal totals fall back to domain name, so two domains of 500 ms come out alphabetically.
        result.sort(Comparator.comparingLong(Domain::totalMs).reversed().thenComparing(Domain::domain));
        return List.copyOf(result);
    }

    private static Domain domain(String domain, Map<String, StepBuilder> builders) {
        ArrayList<Step> steps = new ArrayList<>();
        // Combined includes the TOTAL step too, so the domain's first start and last finish span
        // all of its rows.
        Counts combined = Counts.EMPTY;
        long measuredMs = 0;
        // Stays null when the domain has no TOTAL step; step names are map keys, so a domain has
        // at most one.
        Long declaredMs = null;
        for (Map.Entry<String, StepBuilder> entry : builders.entrySet()) {
            Step step = entry.getValue().build(entry.getKey());
            steps.add(step);
            combined = combined.plus(step.counts());
            // A TOTAL step declares the domain duration; all other steps count as measured.
            if (step.step().equals("TOTAL")) {
                declaredMs = step.counts().totalMs();
            } else {
                measuredMs += step.counts().totalMs();
            }
        }
        // Example: a TOTAL of 1000 ms with steps of 300 and 500 ms gives totalMs 1000 and otherMs
        // 200; without a TOTAL step, totalMs is 800 and otherMs is 0.
        long totalMs = declaredMs == null ? measuredMs : declaredMs;
        // Clamped at zero, so steps adding up to 1200 ms under a 1000 ms TOTAL give otherMs 0
        // rather than a negative value.
        long otherMs = Math.max(0, totalMs - measuredMs);
        steps.sort(Comparator.comparingLong((Step step) -> step.counts().totalMs())
                .reversed()
                .thenComparing(Step::step));
        return new Domain(domain, totalMs, otherMs, combined.firstStartedAt(), combined.lastFinishedAt(), List.copyOf(steps));
    }

    /** One stored step part before domain folding. */
    public record Group(String domain, String step, String part, Counts counts) {
        private static Group fromRow(StepRow row) {
            StepKey key = row.key();
            Counts counts = new Counts(row.calls(), row.totalMs(), row.maxMs(),
                    row.rows(), row.items(), row.failures(), row.firstStartedAt(), row.lastFinishedAt());
            return new Group(key.domain(), key.step(), key.part(), counts);
        }
    }

    /** Domain total plus the duration not covered by measured steps. */
    public record Domain(String domain, long totalMs, long otherMs,
                         Instant firstStartedAt, Instant lastFinishedAt,
                         List<Step> steps) {
    }

    /** Step row with its detail parts. */
    public record Step(String step, Counts counts, List<Part> parts) {
    }

    /** One stored detail beneath a step row. */
    public record Part(String part, Counts counts) {
    }

    /** Numeric facts folded from one or more storage rows. */
    public record Counts(long calls, long totalMs, long maxMs, Long rows, Long items,
                         long failures, Instant firstStartedAt, Instant lastFinishedAt) {
        /**
         * Starting value for folding, with zeros and nulls so that plus keeps the other side's
         * optional values and timestamps.
         */
        private static final Counts EMPTY = new Counts(0, 0, 0, null, null, 0, null, null);

        /**
         * Adds calls, totalMs and failures, keeps the larger maxMs, and treats null rows, items
         * and timestamps as absent: rows null plus 5 gives 5, and null plus null stays null.
         */
        public Counts plus(Counts other) {
            return new Counts(calls + other.calls, totalMs + other.totalMs,
                    Math.max(maxMs, other.maxMs), sum(rows, other.rows), sum(items, other.items),
                    failures + other.failures, earlier(firstStartedAt, other.firstStartedAt),
                    later(lastFinishedAt, other.lastFinishedAt));
        }

        private static Long sum(Long first, Long second) {
            if (first == null) {
                return second;
            }
            return second == null ? first : Long.valueOf(first + second);
        }

        private static Instant earlier(Instant first, Instant second) {
            if (first == null) {
                return second;
            }
            return second != null && second.isBefore(first) ? second : first;
        }

        private static Instant later(Instant first, Instant second) {
            if (first == null) {
                return second;
            }
            return second != null && second.isAfter(first) ? second : first;
        }
    }

    /**
     * The step total takes every group, with or without a part, while parts only gets groups that
     * name one, so the part totals can add up to less than the step total.
     */
    private static final class StepBuilder {
        private Counts counts = Counts.EMPTY;
        private final Map<String, Counts> parts = new TreeMap<>();

        void add(Group group) {
            counts = counts.plus(group.counts());
            if (group.part() != null) {
                // Rows with the same part name are folded together with Counts.plus.
                parts.merge(group.part(), group.counts(), Counts::plus);
            }
        }

        Step build(String name) {
            List<Part> rows = parts.entrySet().stream()
                    .map(entry -> new Part(entry.getKey(), entry.getValue()))
                    .sorted(Comparator.comparingLong((Part part) -> part.counts().totalMs())
                            .reversed()
                            .thenComparing(Part::part))
                    .toList();
            return new Step(name, counts, rows);
        }
    }
}
