/*
 * Declares the four HTTP endpoints under /api/v1/recognition-reviews, with both their Spring
 * mappings and their OpenAPI documentation, so the controller only has to implement the methods.
 * Two endpoints read stored data without calling Indexer: the batch receipts read and the history
 * read. The per-column read and the PUT involve current evidence. The Viewer and Editor roles
 * appear only in the description text here.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Groups the four operations under one tag in the generated documentation.
 */
@Tag(name = "Recognition reviews",
        description = "Human verdicts on exact main-type and format evidence")
interface RecognitionReviewsApi {

    /**
     * Takes its column IDs in a request body, so it is mapped as a POST even though it only reads.
     * Each returned receipt includes its current version.
     */
    @Operation(
            summary = "Read stored review receipts for several columns",
            description = "At most 500 column IDs. Returns saved evidence references without "
                    + "contacting Indexer. Compare finding IDs and column versions with "
                    + "current findings; these receipts do not assert freshness. Viewer.")
    @ApiResponse(responseCode = "200", description = "Stored receipts")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @PostMapping("/api/v1/recognition-reviews/receipts")
    List<RecognitionReviewViews.Saved> recognitionReceipts(
            @RequestBody
            RecognitionReviewViews.Columns request);

    /**
     * Returns one State per stored review of the column. A missing column is documented as a 404.
     */
    @Operation(
            summary = "Read recognition reviews of a column",
            description = "Stored decisions with freshness checked against Indexer API 0.14 or "
                    + "later. Rescans never rewrite these decisions. Viewer.")
    @ApiResponse(responseCode = "200", description = "Reviews and current evidence status")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @GetMapping("/api/v1/recognition-reviews/{columnId}")
    List<RecognitionReviewViews.State> recognitionReviews(@PathVariable UUID columnId);

    /**
     * A 409 covers both a changed saved review and changed evidence, so a client should resend
     * using the expectedVersion and basedOnRevision from a fresh read.
     */
    @Operation(
            summary = "Review a recognition candidate",
            description = "Validates a current finding and optional format, then saves its "
                    + "value-free evidence reference and verdict. Other scopes and manual "
                    + "classifications stay unchanged. An accepted assignment needs an active "
                    + "semantic type. Editor.")
    @ApiResponse(responseCode = "200", description = "The saved decision and its current status")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @ApiResponse(responseCode = "409",
            ref = "Conflict",
            description = "Evidence or the saved review changed; reload")
    @PutMapping("/api/v1/recognition-reviews/{columnId}")
    RecognitionReviewViews.State reviewRecognition(
            @PathVariable UUID columnId,
            @RequestBody RecognitionReviewViews.Request request);

    /**
     * limit defaults to 100. Its range of 1 to 200 is stated only in the parameter text, and no
     * 400 response is declared here.
     */
    @Operation(
            summary = "Read recognition decision history",
            description = "Audited snapshots, newest revision first. Does not contact Indexer, "
                    + "so retained decisions remain readable when source evidence expires. "
                    + "Viewer.")
    @ApiResponse(responseCode = "200", description = "Audited review snapshots")
    @GetMapping("/api/v1/recognition-reviews/{columnId}/history")
    List<RecognitionReviewViews.History> recognitionReviewHistory(
            @PathVariable UUID columnId,
            @Parameter(description = "Maximum audit snapshots, 1–200")
            @RequestParam(defaultValue = "100")
            int limit);
}
