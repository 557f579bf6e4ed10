/*
 * Raises durable review items for single-column manual keys when a published distinct sample shows
 * fewer distinct values than rows. poll gathers the distinct sources of all plans and skips any
 * source whose snapshot generation was already handled. It holds a lease on the installed snapshot
 * while reviewing that source's plans newest decision first. reviewKeys builds a deterministic
 * item id per plan, column and sample run, and saves the item under a lock on the plan row, so
 * repeated polls do not duplicate it. A source's generation is recorded only after all its plans
 * were reviewed.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.core.release.SourceFacts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Polls the sources of designer plans. A manual single-column key whose
 * current distinct sample shows repeated values gets one durable review per
 * sample run.
 */
@Service
public class ChangeReviews {
    /**
     * Kind stored on each generated review item and also part of its deterministic id.
     */
    static final String LOGICAL_KEY_SAMPLE = "LOGICAL_KEY_SAMPLE";

    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.ReviewItems items;
    private final SourceSnapshots snapshots;
    private final TransactionTemplate tx;
    private final SharedDecisions shared;
    private final SourceChanges sourceChanges;
    /**
     * Last snapshot generation fully reviewed per source; a source whose current marker has the
     * same generation is skipped.
     */
    private final Map<UUID, Long> polled = new ConcurrentHashMap<>();

    public ChangeReviews(
            EditorRepositories.PlanQueries plans,
            EditorRepositories.ReviewItems items,
            SourceSnapshots snapshots,
            TransactionTemplate tx,
            SharedDecisions shared,
            SourceChanges sourceChanges) {
        this.plans = plans;
        this.items = items;
        this.snapshots = snapshots;
        // A fresh template on the injected manager, so these transactions run with default
        // settings whatever the injected template carries.
        this.tx = new TransactionTemplate(tx.getTransactionManager());
        this.shared = shared;
        this.sourceChanges = sourceChanges;
    }

    void reviewKeys(UUID planId, SourceSnapshot snapshot) {
        if (snapshot.distinctSamples().isEmpty() || !shared.hasManualKeys()) return;
        SourceFacts facts = snapshot.facts();
        Set<UUID> used = sourceChanges.usedTables(planId, facts, true);
        for (var key : shared.manualKeys(new ArrayList<>(used))) {
            // Samples are kept per column, so keys spanning several columns cannot be checked
            // here.
            if (key.columns().size() != 1) continue;
            UUID column = key.columns().getFirst().getColumnId();
            var sample = snapshot.distinctSamples().get(column);
            if (sample == null) continue;
            // A sample taken before the key was decided does not speak to that decision.
            if (sample.measuredAt().isBefore(key.key().getDecidedAt())) continue;
            // Example: 100 rows with 97 distinct values raises a review; 100 distinct values is
            // skipped.
            if (sample.distinct() >= sample.rows()) continue;
            // Name-based UUID: the same plan, column and sample run always give the same id, and a
            // new sample run gives a new one.
            UUID itemId = UUID.nameUUIDFromBytes(
                    (planId + "/" + column + "/" + sample.runId() + "/" + LOGICAL_KEY_SAMPLE)
                            .getBytes(StandardCharsets.UTF_8));
            tx.executeWithoutResult(status -> {
                // The plan row lock makes concurrent reviewers of one plan run the existence check
                // and save one after another.
                plans.lockById(planId).orElseThrow();
                if (items.existsById(itemId)) return;
                var item = new DraftEntities.ReviewItem(
                        itemId, planId, "INDEXER_OBJECT", column,
                        LOGICAL_KEY_SAMPLE, "REVIEW", facts.revision());
                // The decision time is the sample's measurement time, not the clock.
                item.decided("system:catalog-review", sample.measuredAt(),
                        "The published sample found repeated or empty values "
                                + "for this manual key.");
                items.save(item);
            });
        }
    }

    @Scheduled(
            fixedDelayString = "${tdp.review.poll-ms:30000}",
            initialDelayString = "${tdp.review.poll-ms:30000}")
    public void poll() {
        if (!shared.hasManualKeys()) return;
        LinkedHashSet<UUID> sources = new LinkedHashSet<>();
        // Reads plans 100 per page until no page follows; the LinkedHashSet keeps first-seen order
        // and drops repeated sources.
        for (int page = 0; ; page++) {
            var batch = plans.findAll(PageRequest.of(page, 100));
            batch.forEach(plan -> sources.add(plan.getSourceId()));
            if (!batch.hasNext()) break;
        }
        // Drops remembered generations for sources that no plan references any more.
        polled.keySet().retainAll(sources);
        for (UUID source : sources) {
            try {
                var marker = snapshots.observe(source);
                if (Long.valueOf(marker.generation()).equals(polled.get(source))) continue;
                var snapshot = snapshots.installed(source);
                // No installed snapshot, or one from another publication than the marker, is
                // skipped without recording, so the next poll tries again.
                if (snapshot == null || !snapshot.state().samePublication(marker)) continue;
                // The lease covers the reviews of every plan of the source and is released by
                // try-with-resources.
                try (var lease = snapshots.hold(snapshot)) {
                    for (var plan : plans.findBySourceIdOrderByDecidedAtDesc(source)) {
                        Actor.as("system:catalog-review", () -> {
                            reviewKeys(plan.getId(), snapshot);
                            return null;
                        });
                    }
                    // Reached only when every plan was reviewed; an exception leaves the
                    // generation unrecorded and the source is retried.
                    polled.put(source, marker.generation());
                }
            } catch (DesignerException e) {
                // FACTS_PREPARING is passed over silently; any other code is logged.
                if (!"FACTS_PREPARING".equals(e.code())) {
                    LoggerFactory.getLogger(ChangeReviews.class).warn(
                            "event=logical_key_review_failed source={} error={}",
                            source, e.code());
                }
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(ChangeReviews.class).warn(
                        "event=logical_key_review_failed source={} error={}",
                        source, e.getClass().getSimpleName());
            }
        }
    }
}
