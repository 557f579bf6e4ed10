/*
 * Holds the JSON response records for metric runs, each annotated with its OpenAPI schema, and
 * they nest into three shapes. A MetricRunPage lists MetricRun summaries. A MetricRunDetail wraps
 * one run with a domain, step and part breakdown and the steps still open. A MetricObjectPage
 * lists sums grouped by step and catalog object. Every field is marked required, so the schema
 * presents each key as always present, and the nullable ones may carry null instead of being
 * dropped. The records only carry values and do no arithmetic or validation of their own.
 */
package com.torneren.tdp.shared.metrics;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Response shapes for metric runs and their breakdowns.
 */
public final class MetricsViews {

    /**
     * The private constructor blocks instantiation, so the class serves only as a namespace for
     * the nested records.
     */
    private MetricsViews() {
    }

    /**
     * total is a count over the filters, not the size of items, so a page with an empty items list
     * can still report a nonzero total.
     */
    @Schema(description = "Page of metric runs")
    public record MetricRunPage(
            @Schema(description = "Number of runs matching the filters", requiredMode = Schema.RequiredMode.REQUIRED)
            long total,
            @Schema(description = "Runs in newest-first order", requiredMode = RequiredMode.REQUIRED)
            List<MetricRun> items) {
    }

    /**
     * The nullable numbers use boxed or reference types because a primitive long cannot hold null.
     * status is a plain String whose five values are listed only in the schema, so Java itself
     * accepts any text. domains carries only per-domain totals, and the per-step breakdown appears
     * in MetricRunDetail.
     */
    @Schema(description = "One measured piece of work")
    public record MetricRun(
            @Schema(description = "Metric run ID", requiredMode = Schema.RequiredMode.REQUIRED)
            UUID id,
            @Schema(description = "Measured work kind", requiredMode = Schema.RequiredMode.REQUIRED)
            String kind,
            @Schema(description = "ID of the work in this service", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            UUID subjectId,
            @Schema(description = "Indexer source ID", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            UUID sourceId,
            @Schema(description = "Work that started this measurement", requiredMode = Schema.RequiredMode.REQUIRED)
            MetricRoot root,
            @Schema(description = "Run status, including INTERRUPTED for a stale heartbeat", requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"RUNNING", "DONE", "FAILED", "CANCELLED", "INTERRUPTED"})
            String status,
            @Schema(description = "Stable failure code", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String errorCode,
            @Schema(description = "Start time", requiredMode = Schema.RequiredMode.REQUIRED)
            Instant startedAt,
            @Schema(description = "Last heartbeat", requiredMode = Schema.RequiredMode.REQUIRED)
            Instant lastSeenAt,
            @Schema(description = "End time", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Instant finishedAt,
            @Schema(description = "Elapsed milliseconds", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long durationMs,
            @Schema(description = "Sizes, versions and settings", requiredMode = RequiredMode.REQUIRED)
            List<MetricFact> facts,
            @Schema(description = "Totals by domain", requiredMode = RequiredMode.REQUIRED)
            List<MetricDomainTotal> domains,
            @Schema(description = "Step with the most time, excluding totals", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            MetricSlowestStep slowestStep) {
    }

    /**
     * The schema allows null in none of these fields, unlike the run's own subjectId and sourceId,
     * so every run names the component, kind and ID of its root work.
     */
    @Schema(description = "Work that started this measurement")
    public record MetricRoot(
            @Schema(description = "Component code", requiredMode = RequiredMode.REQUIRED)
            String component,
            @Schema(description = "Work kind", requiredMode = RequiredMode.REQUIRED)
            String kind,
            @Schema(description = "ID of the root work", requiredMode = Schema.RequiredMode.REQUIRED)
            UUID id) {
    }

    /**
     * A fact has two nullable value slots, number and code. Nothing here forces exactly one of
     * them to be set, so a reader should check both.
     */
    @Schema(description = "Number or code about a metric run")
    public record MetricFact(
            @Schema(description = "Fact code", requiredMode = RequiredMode.REQUIRED)
            String name,
            @Schema(description = "Numeric fact value", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long number,
            @Schema(description = "Code fact value", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String code) {
    }

    /**
     * This is the summary form used in MetricRun.domains. MetricDomain keys the same domain code
     * and adds the step list and time bounds.
     */
    @Schema(description = "Time for a domain")
    public record MetricDomainTotal(
            @Schema(description = "Domain code", requiredMode = RequiredMode.REQUIRED)
            String domain,
            @Schema(description = "Total milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs) {
    }

    /**
     * The step is named by the pair of domain and step code, the same pair that identifies steps
     * in MetricOpenStep and MetricObject.
     */
    @Schema(description = "Step with the most measured time")
    public record MetricSlowestStep(
            @Schema(description = "Domain code", requiredMode = RequiredMode.REQUIRED)
            String domain,
            @Schema(description = "Step code", requiredMode = RequiredMode.REQUIRED)
            String step,
            @Schema(description = "Total milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs) {
    }

    /**
     * As its schema text says, openSteps covers only steps running in the process that serves the
     * request, so other processes' open work is not listed.
     */
    @Schema(description = "Metric run with its breakdown and open steps")
    public record MetricRunDetail(
            @Schema(description = "Run summary", requiredMode = RequiredMode.REQUIRED)
            MetricRun run,
            @Schema(description = "Breakdown by domain", requiredMode = RequiredMode.REQUIRED)
            List<MetricDomain> domains,
            @Schema(description = "Steps running in this process", requiredMode = RequiredMode.REQUIRED)
            List<MetricOpenStep> openSteps) {
    }

    /**
     * totalMs and otherMs are supplied as separate values, and the record does not derive one from
     * the other or from the step list. firstStartedAt and lastFinishedAt bound the domain's
     * recorded activity in time.
     */
    @Schema(description = "Breakdown of one domain")
    public record MetricDomain(
            @Schema(description = "Domain code", requiredMode = RequiredMode.REQUIRED)
            String domain,
            @Schema(description = "Total milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs,
            @Schema(description = "Milliseconds without a step breakdown", requiredMode = RequiredMode.REQUIRED)
            long otherMs,
            @Schema(description = "First recorded start", requiredMode = RequiredMode.REQUIRED)
            Instant firstStartedAt,
            @Schema(description = "Last recorded end", requiredMode = RequiredMode.REQUIRED)
            Instant lastFinishedAt,
            @Schema(description = "Steps in this domain", requiredMode = RequiredMode.REQUIRED)
            List<MetricStep> steps) {
    }

    /**
     * calls, totalMs and maxMs are aggregates, so the mean call time is totalMs divided by calls.
     * For example, 5 calls totalling 400 ms give 80 ms per call, and a reader must guard against
     * calls being 0. A null in rows or items marks a count that was not measured, which differs
     * from a measured 0.
     */
    @Schema(description = "Sum of calls for a step")
    public record MetricStep(
            @Schema(description = "Step code", requiredMode = RequiredMode.REQUIRED)
            String step,
            @Schema(description = "Number of calls", requiredMode = RequiredMode.REQUIRED)
            long calls,
            @Schema(description = "Sum of call times in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs,
            @Schema(description = "Longest call in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long maxMs,
            @Schema(description = "Number of rows, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long rows,
            @Schema(description = "Number of items, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long items,
            @Schema(description = "Number of failed calls", requiredMode = RequiredMode.REQUIRED)
            long failures,
            @Schema(description = "Breakdown by part", requiredMode = RequiredMode.REQUIRED)
            List<MetricPart> parts) {
    }

    /**
     * A part carries the same counters as a step but no nested list, so it is the leaf of the
     * domain, step and part tree. Nothing here forces parts to add up to their step's figures.
     */
    @Schema(description = "Sum of calls for a part of a step")
    public record MetricPart(
            @Schema(description = "Part code", requiredMode = RequiredMode.REQUIRED)
            String part,
            @Schema(description = "Number of calls", requiredMode = RequiredMode.REQUIRED)
            long calls,
            @Schema(description = "Sum of call times in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs,
            @Schema(description = "Longest call in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long maxMs,
            @Schema(description = "Number of rows, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long rows,
            @Schema(description = "Number of items, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long items,
            @Schema(description = "Number of failed calls", requiredMode = RequiredMode.REQUIRED)
            long failures) {
    }

    /**
     * An open step has a start time but no end or duration, so its elapsed time so far is the
     * current time minus startedAt. It names its catalog object only by kind and name, with no
     * object ID. The three object kinds are listed only in the schema.
     */
    @Schema(description = "A step running in this process")
    public record MetricOpenStep(
            @Schema(description = "Domain code", requiredMode = RequiredMode.REQUIRED)
            String domain,
            @Schema(description = "Step code", requiredMode = RequiredMode.REQUIRED)
            String step,
            @Schema(description = "Part code", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String part,
            @Schema(description = "Catalog object kind", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true,
                    allowableValues = {"SCHEMA", "TABLE", "LINK"})
            String objectKind,
            @Schema(description = "Catalog object name", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String objectName,
            @Schema(description = "Start time", requiredMode = Schema.RequiredMode.REQUIRED)
            Instant startedAt) {
    }

    /**
     * total counts the matching groups over all pages, not just the items on this page.
     */
    @Schema(description = "Page of step sums grouped by object")
    public record MetricObjectPage(
            @Schema(description = "Number of groups matching the filters", requiredMode = Schema.RequiredMode.REQUIRED)
            long total,
            @Schema(description = "Object sums for this page", requiredMode = RequiredMode.REQUIRED)
            List<MetricObject> items) {
    }

    /**
     * Each entry is one group of domain, step, part and catalog object. When the object fields are
     * null, the sum covers calls of that step made without an object. The counters follow
     * MetricStep, so the mean per call is again totalMs divided by calls, and rows and items stay
     * null when they were not measured.
     */
    @Schema(description = "Sum for one step and object, or without an object")
    public record MetricObject(
            @Schema(description = "Domain code", requiredMode = RequiredMode.REQUIRED)
            String domain,
            @Schema(description = "Step code", requiredMode = RequiredMode.REQUIRED)
            String step,
            @Schema(description = "Part code", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String part,
            @Schema(description = "Catalog object kind", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true,
                    allowableValues = {"SCHEMA", "TABLE", "LINK"})
            String objectKind,
            @Schema(description = "Catalog object ID", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            UUID objectId,
            @Schema(description = "Catalog object name", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            String objectName,
            @Schema(description = "Number of calls", requiredMode = RequiredMode.REQUIRED)
            long calls,
            @Schema(description = "Sum of call times in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long totalMs,
            @Schema(description = "Longest call in milliseconds", requiredMode = RequiredMode.REQUIRED)
            long maxMs,
            @Schema(description = "Number of rows, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long rows,
            @Schema(description = "Number of items, when measured", requiredMode = Schema.RequiredMode.REQUIRED, nullable = true)
            Long items,
            @Schema(description = "Number of failed calls", requiredMode = RequiredMode.REQUIRED)
            long failures) {
    }
}
