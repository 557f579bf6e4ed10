/*
 * Maps a RunRow to a row of ind_metric_run and back, splitting its RunRef root into three columns
 * and keeping facts in a separate table keyed by run_id and fact name. The constructor copies
 * every field that row() reads back, but no facts. Callers add facts through putFacts, and facts()
 * reads them back as a fresh EnumMap of FactValue. Both row() and facts() build new objects on
 * each call, so changing what they return does not change the entity.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.MapKeyEnumerated;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** One observed metric subject; mutable mirror of {@link RunRow}, facts as an element-collection map. */
@Entity
@Table(name = "ind_metric_run")
public class MetricRunEntity {

    @Id
    UUID id;

    @Column(nullable = false, length = 40)
    String kind;

    @Column(name = "subject_id")
    UUID subjectId;

    @Column(name = "source_id")
    UUID sourceId;

    @Column(name = "root_component", nullable = false, length = 40)
    String rootComponent;

    @Column(name = "root_kind", nullable = false, length = 40)
    String rootKind;

    @Column(name = "root_id", nullable = false)
    UUID rootId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    MetricStatus status;

    @Column(name = "error_code", length = 60)
    String errorCode;

    @Column(name = "started_at", nullable = false)
    Instant startedAt;

    @Column(name = "last_seen_at", nullable = false)
    Instant lastSeenAt;

    @Column(name = "finished_at")
    Instant finishedAt;

    @Column(name = "duration_ms")
    Long durationMs;

    /**
     * Each key is stored as the enum constant's name in the name column of ind_metric_fact. Each
     * value is embedded as number_value and code_value in that same row.
     */
    @ElementCollection
    @CollectionTable(name = "ind_metric_fact", joinColumns = @JoinColumn(name = "run_id"))
    @MapKeyColumn(name = "name", length = 40)
    @MapKeyEnumerated(EnumType.STRING)
    Map<MetricFact, MetricFactValue> facts = new HashMap<>();

    protected MetricRunEntity() {
        // JPA
    }

    public MetricRunEntity(RunRow row) {
        id = row.id();
        kind = row.kind();
        subjectId = row.subjectId();
        sourceId = row.sourceId();
        // The RunRef is split into component, kind and id columns, and row() rebuilds it from the
        // same three fields.
        rootComponent = row.root().component();
        rootKind = row.root().kind();
        rootId = row.root().id();
        status = row.status();
        errorCode = row.errorCode();
        startedAt = row.startedAt();
        lastSeenAt = row.lastSeenAt();
        finishedAt = row.finishedAt();
        durationMs = row.durationMs();
    }

    public RunRow row() {
        return new RunRow(
            id, kind, subjectId, sourceId,
            new RunRef(rootComponent, rootKind, rootId),
            status, errorCode, startedAt, lastSeenAt, finishedAt, durationMs);
    }

    public Map<MetricFact, FactValue> facts() {
        // An EnumMap iterates in the declaration order of MetricFact, unlike the HashMap behind
        // the field, so readers get a stable key order.
        EnumMap<MetricFact, FactValue> result = new EnumMap<>(MetricFact.class);
        facts.forEach((key, value) -> result.put(key, value.value()));
        return result;
    }

    /** Overwrites the given facts that changed and leaves the rest untouched. */
    public void putFacts(Map<MetricFact, FactValue> values) {
        values.forEach((name, value) -> {
            MetricFactValue previous = facts.get(name);
            // An equal value leaves the map untouched, and keys absent from values are never
            // removed. For example, putting (5, null) over a stored (5, null) does nothing, while
            // (6, null) replaces the stored embeddable.
            if (previous == null || !previous.value().equals(value)) {
                facts.put(name, new MetricFactValue(value));
            }
        });
    }
}
