/*
 * Maps one aggregated timing row for a step of a metrics run to the dsg_metric_step table. A row
 * is built once from a StepRow and is never changed: every column is marked non-updatable, so JPA
 * leaves them out of any UPDATE. It is stored through the MetricSteps repository.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepRow;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

@Entity
@Table(name = "dsg_metric_step")
class MetricStepEntity {
    /**
     * The key comes from a database sequence. An allocation size of 50 lets the persistence
     * provider assign up to 50 ids in memory per sequence call, so stored ids can have gaps and
     * need not follow insert order.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dsg_metric_step")
    @SequenceGenerator(name = "dsg_metric_step", sequenceName = "dsg_metric_step_seq", allocationSize = 50)
    @Column(updatable = false)
    Long id;

    @Column(name = "run_id", nullable = false, updatable = false)
    UUID runId;

    @Column(name = "domain_code", nullable = false, length = 40, updatable = false)
    String domainCode;

    @Column(name = "step_code", nullable = false, length = 40, updatable = false)
    String stepCode;

    /**
     * Part code and the object kind, id and name columns are nullable. A step key may leave them
     * empty when it does not refer to a specific part or object.
     */
    @Column(name = "part_code", length = 120, updatable = false)
    String partCode;

    @Enumerated(EnumType.STRING)
    @Column(name = "object_kind", length = 20, updatable = false)
    ObjectKind objectKind;

    @Column(name = "object_id", updatable = false)
    UUID objectId;

    @Column(name = "object_name", length = 512, updatable = false)
    String objectName;

    @Column(nullable = false, updatable = false)
    int calls;

    @Column(name = "total_ms", nullable = false, updatable = false)
    long totalMs;

    @Column(name = "max_ms", nullable = false, updatable = false)
    long maxMs;

    /**
     * Row and item counts are boxed so that a missing count is stored as SQL NULL rather than
     * zero.
     */
    @Column(name = "row_count", updatable = false)
    Long rowCount;

    @Column(name = "item_count", updatable = false)
    Long itemCount;

    @Column(nullable = false, updatable = false)
    int failures;

    @Column(name = "first_started_at", nullable = false, updatable = false)
    Instant firstStartedAt;

    @Column(name = "last_finished_at", nullable = false, updatable = false)
    Instant lastFinishedAt;

    protected MetricStepEntity() {
    }

    /**
     * Copies the run id, the six fields of the step key and the row's totals field by field. No
     * value is checked or converted. A null in a non-nullable column such as firstStartedAt is
     * only rejected by the database when the row is flushed.
     */
    public MetricStepEntity(StepRow row) {
        runId = row.runId();
        StepKey key = row.key();
        domainCode = key.domain(); stepCode = key.step(); partCode = key.part();
        objectKind = key.objectKind(); objectId = key.objectId(); objectName = key.objectName();
        calls = row.calls(); totalMs = row.totalMs(); maxMs = row.maxMs();
        rowCount = row.rows(); itemCount = row.items(); failures = row.failures();
        firstStartedAt = row.firstStartedAt(); lastFinishedAt = row.lastFinishedAt();
    }
}
