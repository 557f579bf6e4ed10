/*
 * JPA entity for one metric run row: the run's RunRef root is flattened into three columns, and
 * its facts live in a separate table keyed by run_id and the fact's enum name. row() and the
 * RunRow constructor convert between entity and value form, facts() gives a copy of the facts, and
 * putFacts merges new values into the stored map.
 */
package com.torneren.tdp.designer.app.store;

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

@Entity
@Table(name = "dsg_metric_run")
class MetricRunEntity {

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
     * Stored one row per fact, with the enum name as the key column and MetricFactValue's two
     * columns as the value.
     */
    @ElementCollection
    @CollectionTable(
            name = "dsg_metric_fact",
            joinColumns = @JoinColumn(name = "run_id"))
    @MapKeyColumn(name = "name", length = 40)
    @MapKeyEnumerated(EnumType.STRING)
    Map<MetricFact, MetricFactValue> facts = new HashMap<>();

    protected MetricRunEntity() {}

    /**
     * Only the run columns are copied from the row; facts start empty and are added later through
     * putFacts.
     */
    public MetricRunEntity(RunRow row) {
        this.id = row.id();
        this.kind = row.kind();
        this.subjectId = row.subjectId();
        this.sourceId = row.sourceId();
        this.rootComponent = row.root().component();
        this.rootKind = row.root().kind();
        this.rootId = row.root().id();
        this.status = row.status();
        this.errorCode = row.errorCode();
        this.startedAt = row.startedAt();
        this.lastSeenAt = row.lastSeenAt();
        this.finishedAt = row.finishedAt();
        this.durationMs = row.durationMs();
    }

    public RunRow row() {
        return new RunRow(
                id,
                kind,
                subjectId,
                sourceId,
                new RunRef(rootComponent, rootKind, rootId),
                status,
                errorCode,
                startedAt,
                lastSeenAt,
                finishedAt,
                durationMs);
    }

    /**
     * Returns an independent EnumMap, ordered by enum declaration, so changes to it do not reach
     * the entity.
     */
    public Map<MetricFact, FactValue> facts() {
        var result = new EnumMap<MetricFact, FactValue>(MetricFact.class);
        facts.forEach((key, value) -> result.put(key, value.value()));
        return result;
    }

    /**
     * Merges values into the map: facts missing from the argument stay, and an existing fact is
     * replaced only when equals shows a different value.
     */
    public void putFacts(Map<MetricFact, FactValue> values) {
        values.forEach(
                (name, value) -> {
                    var previous = facts.get(name);
                    if (previous == null || !previous.value().equals(value)) {
                        facts.put(name, new MetricFactValue(value));
                    }
                });
    }
}
