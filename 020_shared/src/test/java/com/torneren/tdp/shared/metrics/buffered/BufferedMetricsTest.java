/*
 * Sends one metrics run through BufferedMetrics into a MetricStore that only records its calls,
 * then checks what arrived. The calls follow a fixed order: open the run, add a fact, open and
 * close a step, close the run, then flush. The assertions come only after flush.
 */
package com.torneren.tdp.shared.metrics.buffered;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricSettings;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepRow;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BufferedMetricsTest {

    /** Records what reaches the store. */
    private static final class Recorded implements MetricStore {
        /**
         * The mutating methods are synchronized, so concurrent calls cannot interleave their list
         * updates. seen and deleteStartedBefore record nothing.
         */
        final List<RunRow> runs = new ArrayList<>();
        final List<StepRow> steps = new ArrayList<>();
        final List<Map<MetricFact, FactValue>> facts = new ArrayList<>();
        final List<MetricStatus> finished = new ArrayList<>();

        @Override public synchronized void insertRun(RunRow run) { runs.add(run); }
        @Override public void seen(Collection<UUID> runIds, Instant seenAt) { }
        @Override public synchronized void insertSteps(List<StepRow> rows) { steps.addAll(rows); }
        @Override public synchronized void putFacts(UUID runId, Map<MetricFact, FactValue> values) {
            facts.add(values);
        }
        @Override public synchronized void finishRun(UUID runId, MetricStatus status, String errorCode,
                                                     Instant finishedAt, long durationMs) {
            finished.add(status);
        }
        @Override public int deleteStartedBefore(Instant cutoff, int limit) { return 0; }
    }

    @Test
    void handsARunItsStepsAndFactsToTheStore() {
        var store = new Recorded();
        // The BufferedMetrics is closed by try-with-resources after the assertions.
        try (var metrics = new BufferedMetrics("DESIGNER", "1.0", store, MetricSettings.DEFAULTS, Clock.systemUTC())) {
            var run = metrics.open(new MetricRunStart("PLAN_CHECK", null, null, null, null));
            assertThat(run.recording()).isTrue();
            // The int 3 arrives as FactValue(3L, null), so numeric facts are held as long.
            run.fact(MetricFact.TABLES, 3);
            // The step closes before the run does. One call with five rows becomes one StepRow
            // with calls 1 and rows 5.
            try (var step = run.step(StepKey.of("CHECK", "READ"))) {
                step.rows(5);
            }
            run.close(MetricStatus.DONE, null);
            metrics.flush();

            assertThat(store.runs).extracting(RunRow::kind).containsExactly("PLAN_CHECK");
            assertThat(store.steps).singleElement().satisfies(step -> {
                assertThat(step.key()).isEqualTo(StepKey.of("CHECK", "READ"));
                assertThat(step.calls()).isEqualTo(1);
                assertThat(step.rows()).isEqualTo(5L);
            });
            // Besides the explicit fact, the store receives COMPONENT_VERSION carrying the
            // constructor's version as text.
            assertThat(store.facts.getLast()).containsEntry(MetricFact.TABLES, new FactValue(3L, null))
                    .containsEntry(MetricFact.COMPONENT_VERSION, new FactValue(null, "1.0"));
            assertThat(store.finished).containsExactly(MetricStatus.DONE);
        }
    }
}
