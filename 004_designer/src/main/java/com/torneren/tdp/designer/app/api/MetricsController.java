/*
 * Implements the metrics read endpoints on top of MetricRecords, which holds the stored runs,
 * facts and step sums, and Metrics, which holds the steps still open in memory. Each request
 * checks its paging bounds first. It then loads rows from the store and builds the shared view
 * records through summary and domain. The run status is derived at read time: a RUNNING run whose
 * lastSeenAt is older than five minutes is reported as INTERRUPTED. Open steps are fetched only
 * for runs whose derived status is still RUNNING.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.MetricRecords;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.MetricsViews;
import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class MetricsController implements MetricsApi {

    // A running run not seen for this long is reported as interrupted.
    private static final Duration INTERRUPTED_AFTER = Duration.ofMinutes(5);

    /**
     * Store of metric runs, facts, per-domain sums and per-object step sums.
     */
    private final MetricRecords records;
    /**
     * Supplies the live timers for steps that have not finished yet.
     */
    private final Metrics metrics;

    MetricsController(MetricRecords records, Metrics metrics) {
        this.records = records;
        this.metrics = metrics;
    }

    @Override
    public MetricsViews.MetricRunPage metricRuns(String kind, UUID sourceId, UUID subjectId,
                                                          UUID rootId, Instant from, Instant to,
                                                          int offset, int limit) {
        // The runs list allows at most 200 rows per page.
        checkPage(offset, limit, 200);
        // The period must be non-empty: from equal to to (or later) is rejected, while a single
        // bound on its own is allowed.
        if (from != null && to != null && !from.isBefore(to)) {
            throw new DesignerException("INVALID_REQUEST", "Invalid metric period");
        }
        var page = records.runs(new MetricRecords.Filter(kind, sourceId, subjectId, rootId, from, to),
                offset, limit);
        // Domain totals for the whole page are loaded in one call keyed by run ID. A run with no
        // totals gets an empty list, which also leaves its slowest step null.
        var totals = records.domainTotals(page.items().stream().map(r -> r.row().id()).toList());
        // The cutoff is taken once, so every run on the page is judged against the same instant.
        var cutoff = Instant.now().minus(INTERRUPTED_AFTER);
        return new MetricsViews.MetricRunPage(page.total(), page.items().stream().map(run ->
                summary(run, totals.getOrDefault(run.row().id(), List.of()), cutoff)).toList());
    }

    @Override
    public MetricsViews.MetricRunDetail metricRun(UUID id) {
        var run = records.run(id).orElseThrow(MetricsController::unknownRun);
        var domains = records.sums(id);
        MetricsViews.MetricRun summary = summary(run, domains, Instant.now().minus(INTERRUPTED_AFTER));
        // Because the test uses the derived status, a RUNNING row that is reported as INTERRUPTED
        // gets no open steps.
        List<MetricsViews.MetricOpenStep> open = summary.status().equals(MetricStatus.RUNNING.name())
                ? metrics.openSteps(id).stream().map(timer -> {
                    StepKey key = timer.key();
                    return new MetricsViews.MetricOpenStep(key.domain(), key.step(), key.part(),
                            objectKind(key.objectKind()), key.objectName(), timer.startedAt());
                }).toList()
                : List.of();
        return new MetricsViews.MetricRunDetail(summary,
                domains.stream().map(MetricsController::domain).toList(), open);
    }

    @Override
    public MetricsViews.MetricObjectPage metricObjects(UUID id, String domain, String step,
                                                                String part, int offset, int limit) {
        // The object list allows up to 1000 rows per page. The existence check makes an unknown
        // run give NOT_FOUND rather than an empty page.
        checkPage(offset, limit, 1000);
        if (!records.exists(id)) {
            throw unknownRun();
        }
        var page = records.objects(id, domain, step, part, offset, limit);
        return new MetricsViews.MetricObjectPage(page.total(), page.items().stream().map(row -> {
            StepKey key = row.key();
            StepSums.Counts counts = row.counts();
            return new MetricsViews.MetricObject(key.domain(), key.step(), key.part(), objectKind(key.objectKind()),
                    key.objectId(), key.objectName(), counts.calls(), counts.totalMs(), counts.maxMs(),
                    counts.rows(), counts.items(), counts.failures());
        }).toList());
    }

    /**
     * Derives the reported status and the slowest step from the given domains. For example, a
     * RUNNING row last seen at 10:00, read at 10:06, has a cutoff of 10:01 and is reported as
     * INTERRUPTED. Any other status is reported by its enum name.
     */
    private static MetricsViews.MetricRun summary(MetricRecords.Run run, List<StepSums.Domain> domains,
                                                          Instant cutoff) {
        RunRow row = run.row();
        String status = row.status() == MetricStatus.RUNNING && row.lastSeenAt().isBefore(cutoff)
                ? "INTERRUPTED" : row.status().name();
        // Facts are sorted by key so their order is stable between calls.
        List<MetricsViews.MetricFact> facts = run.facts().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new MetricsViews.MetricFact(entry.getKey().name(),
                        entry.getValue().number(), entry.getValue().code()))
                .toList();
        // The slowest step is searched across all domains, skipping each domain's TOTAL step. On a
        // tie, the first step in domain order wins, and the result is null when no other step
        // exists.
        MetricsViews.MetricSlowestStep slowest = domains.stream().flatMap(domain -> domain.steps().stream()
                .filter(step -> !step.step().equals("TOTAL"))
                .map(step -> new MetricsViews.MetricSlowestStep(domain.domain(), step.step(),
                        step.counts().totalMs())))
                .max(Comparator.comparingLong(MetricsViews.MetricSlowestStep::totalMs)).orElse(null);
        // The domain totals in the summary come from the same list that is used to find the
        // slowest step.
        return new MetricsViews.MetricRun(row.id(), row.kind(), row.subjectId(), row.sourceId(),
                new MetricsViews.MetricRoot(row.root().component(), row.root().kind(), row.root().id()),
                status, row.errorCode(), row.startedAt(), row.lastSeenAt(), row.finishedAt(), row.durationMs(),
                facts, domains.stream().map(d -> new MetricsViews.MetricDomainTotal(d.domain(), d.totalMs())).toList(),
                slowest);
    }

    /**
     * Copies the three-level domain, step and part tree into view records, keeping the order given
     * by the store.
     */
    private static MetricsViews.MetricDomain domain(StepSums.Domain domain) {
        return new MetricsViews.MetricDomain(domain.domain(), domain.totalMs(), domain.otherMs(),
                domain.firstStartedAt(), domain.lastFinishedAt(), domain.steps().stream().map(step -> {
                    StepSums.Counts counts = step.counts();
                    return new MetricsViews.MetricStep(step.step(), counts.calls(), counts.totalMs(), counts.maxMs(),
                            counts.rows(), counts.items(), counts.failures(), step.parts().stream().map(part -> {
                                StepSums.Counts sum = part.counts();
                                return new MetricsViews.MetricPart(part.part(), sum.calls(), sum.totalMs(), sum.maxMs(),
                                        sum.rows(), sum.items(), sum.failures());
                            }).toList());
                }).toList());
    }

    /**
     * A null object kind stays null, because sums may have no object.
     */
    private static String objectKind(ObjectKind kind) {
        return kind == null ? null : kind.name();
    }

    /**
     * Rejects a negative offset, or a limit outside 1 to max. For example, with max 200, a limit
     * of 201 or 0 fails.
     */
    private static void checkPage(int offset, int limit, int max) {
        if (offset < 0 || limit < 1 || limit > max) {
            throw new DesignerException("INVALID_REQUEST", "Invalid metric page");
        }
    }

    /**
     * Returns the exception instead of throwing it, so it can be used as the orElseThrow supplier
     * and also thrown directly.
     */
    private static DesignerException unknownRun() {
        return new DesignerException("NOT_FOUND", "Metric run not found");
    }
}
