/*
 * Defines the JSON request and response shapes of the recognition review endpoints. Saved is the
 * core record: it is returned on its own as a receipt, wrapped in State with freshness and
 * classification effect, and wrapped in History with an audit revision and operation. Saved nests
 * an optional Counts, Request carries a verdict, and Columns carries a batch of column IDs. The
 * annotations only describe the OpenAPI contract: these records enforce none of the listed limits,
 * nullability or allowed values themselves.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Holds nothing but nested records, and being package-private they are visible only to the api
 * package.
 */
final class RecognitionReviewViews {
    private RecognitionReviewViews() {}

    /**
     * The controller builds this positionally, one argument per component, so adding, removing or
     * reordering a component must be matched in its saved mapping. version is boxed because it is
     * filled only for current reads and left null in history entries. counts is null when the
     * stored review holds no counts. score is documented as 0 to 1, but nothing here checks it.
     */
    @Schema(name = "RecognitionReviewSnapshot", description = "A retained value-free snapshot of the evidence a person reviewed")
    record Saved(@Schema(requiredMode=Schema.RequiredMode.REQUIRED) UUID id, @Schema(nullable=true,description="Concurrency version; absent on historical snapshots") Long version,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) UUID columnId, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String mainType, @Schema(nullable=true) String subtype,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String domainCode, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) UUID findingId, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) UUID runId,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) long columnVersion, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String detectorVersion, @Schema(nullable=true) String libraryVersion,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String fingerprintVersion, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String fingerprint,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED, minimum="0", maximum="1") BigDecimal score,
        @Schema(nullable=true) BigDecimal meanValueScore, @Schema(nullable=true) BigDecimal matchRate,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED, allowableValues = {"COMPLETE_VALUES", "LEGACY_COUNTS", "METADATA_ONLY"}) String countsBasis, @Schema(nullable=true) Counts counts,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED, allowableValues = {"ACCEPTED", "REJECTED"}) String status, @Schema(nullable=true) UUID semanticTypeId,
        @Schema(nullable=true, allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"}) String sensitivity,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) long basedOnRevision, @Schema(requiredMode=Schema.RequiredMode.REQUIRED) String decidedBy,
        @Schema(requiredMode=Schema.RequiredMode.REQUIRED) Instant decidedAt, @Schema(nullable=true) String note) {}

    /**
     * needsReview is not stored separately: the controller sets it to true exactly when reasons is
     * non-empty, so the two always agree. currentFindingId is nullable and is passed through
     * unchanged from the service state.
     */
    @Schema(name = "RecognitionReviewState", description = "A stored review with freshness and classification effects")
    record State(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        Saved review,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        boolean needsReview,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,description = "Stable reasons for changed or unavailable evidence")
        List<String> reasons,
        @Schema(nullable = true)
        UUID currentFindingId,
        @Schema(
                requiredMode = Schema.RequiredMode.REQUIRED,
                allowableValues = {
                        "APPLIED", "MANUAL_CHOICE_KEPT", "OTHER_REVIEW_APPLIED",
                        "UNLINKED_CHOICE_KEPT", "NONE"})
        String classificationEffect) {}

    /**
     * The nested review here always comes through the controller with a null version, which
     * matches the note on Saved about historical snapshots.
     */
    @Schema(name = "RecognitionReviewHistory", description = "One Envers revision of a recognition decision")
    record History(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        long revision,
        @Schema(
                requiredMode = Schema.RequiredMode.REQUIRED,
                allowableValues = {"ADD", "MOD", "DEL"})
        String operation,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        Saved review) {}

    /**
     * Every count is a boxed Long so that a count missing from an older review serialises as null
     * rather than being reported as zero.
     */
    @Schema(name = "RecognitionReviewCounts", description = "Evidence counts. Missing legacy fields remain null.")
    record Counts(
        @Schema(nullable = true) Long sampled,
        @Schema(nullable = true) Long tested,
        @Schema(nullable = true) Long matched,
        @Schema(nullable = true) Long possible,
        @Schema(nullable = true) Long notMatched,
        @Schema(nullable = true) Long nulls,
        @Schema(nullable = true) Long blanks,
        @Schema(nullable = true) Long truncated,
        @Schema(nullable = true) Long unsupported) { }

    /**
     * The 500-item cap is only documented; this record accepts any list size.
     */
    @Schema(name = "RecognitionReviewColumns")
    record Columns(
        @ArraySchema(
                arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED),
                maxItems = 500,
                schema = @Schema(type = "string", format = "uuid"))
        List<UUID> columnIds) { }

    /**
     * The controller copies each component, in this order, into the service input. A null subtype
     * targets the main type itself, while a non-null one must name an exact current format.
     * expectedVersion is null when no review exists yet for the scope; otherwise it is the version
     * from the last read.
     */
    @Schema(
            name = "RecognitionReviewRequest",
            description = "A verdict on a current main type or one of its formats")
    record Request(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        UUID findingId,
        @Schema(
                nullable = true,
                maxLength = 100,
                description =
                        "Null reviews the main type; otherwise an exact current format code")
        String subtype,
        @Schema(
                requiredMode = Schema.RequiredMode.REQUIRED,
                allowableValues = {"ACCEPTED", "REJECTED"})
        String status,
        @Schema(
                nullable = true,
                description =
                        "Required to accept an assignment; optional to reject an unmapped candidate")
        UUID semanticTypeId,
        @Schema(nullable = true, allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"})
        String sensitivity,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0")
        long basedOnRevision,
        @Schema(
                nullable = true,
                minimum = "0",
                description = "Current review version; null for a new scope")
        Long expectedVersion,
        @Schema(nullable = true, maxLength = 5000)
        String note) { }
}
