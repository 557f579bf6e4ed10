/*
 * Declares the HTTP contract for a per-source column policy: read it, preview it, apply it and
 * remove it, plus the records these calls exchange. OpenAPI annotations supply all the
 * documentation. Preview and apply take the same request body, so a client can send back what it
 * previewed, adding generation, accept and reason for the apply. The read returns a wrapper whose
 * policy may be null, so a source with no policy still gets a normal answer. Apply and remove
 * reuse the column review API's decision result for changed and skipped columns.
 */
package com.torneren.tdp.designer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The tag groups all four operations under one heading in the generated docs, and its description
 * is the text readers see for the group.
 */
@Tag(name = "Column policy", description = "A treatment for each kind of value, applied to all open columns"
        + " of a source or of a selection. One treatment cannot fit text, numbers and dates alike; a policy"
        + " picks one per kind. Columns it does not fit are set to NULL where they accept it, or stay open.")
interface ColumnPolicyApi {

    /**
     * A compile-time constant, so annotation attributes below can use it; it only documents kind
     * names, while the controller's enum parsing decides what is accepted, and it leaves out
     * ENGINE, which the controller refuses as a choice key.
     */
    String KINDS = "FOUND_RULE, FOUND_OTHER, TEXT, CODE_LIST, NUMBER, DATE, OTHER_VALUE, DOCUMENT or CHECKED";
    /**
     * Documentation only, like KINDS; a choice name outside the Choice enum is rejected when the
     * controller parses the request.
     */
    String CHOICES = "PROPOSAL, ENCRYPT_TEXT, ENCRYPT_NUMBER, SHIFT_DATE, SWAP, SET_NULL, KEEP or LEAVE_OPEN";

    /**
     * No policy is not an error: the answer is a state whose policy is null.
     */
    @Operation(summary = "Read the column policy of a source", description = "The stored policy and what it did; empty without one. Viewer.")
    @ApiResponse(responseCode = "200", description = "The policy, or none")
    @GetMapping("/api/v1/sources/{sourceId}/column-policy")
    ColumnPolicyState columnPolicy(@PathVariable UUID sourceId);

    /**
     * The preview's generation can be sent back on apply as the generation the editor saw.
     */
    @Operation(summary = "Preview a column policy", description = "Counts by kind of value what the policy"
            + " would do to the open columns of the scope. It changes nothing. Viewer.")
    @ApiResponses({
            // The 400 response points to a shared response component by reference instead of
            // describing it inline.
            @ApiResponse(responseCode = "200", description = "The counts"),
            @ApiResponse(responseCode = "400", ref = "BadRequest") })
    @PostMapping("/api/v1/sources/{sourceId}/column-policy/preview")
    ColumnPolicyPreview previewColumnPolicy(@PathVariable UUID sourceId,
            @RequestBody ColumnPolicyRequest request);

    /**
     * The controller treats an absent accept as true, so only an explicit false leaves the columns
     * as proposals.
     */
    @Operation(summary = "Apply a column policy", description = "Gives every open column of the scope the"
            + " treatment of its kind, in one batch with one Undo. accept true accepts them; false only"
            + " proposes. For the whole source the policy is stored, and later open columns propose it."
            + " Columns decided before stay. Keeping columns with a sensitive finding needs a reason. Editor.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "What changed and what was skipped"),
            @ApiResponse(responseCode = "400", ref = "BadRequest") })
    @PostMapping("/api/v1/sources/{sourceId}/column-policy")
    ColumnReviewApi.ColumnDecisionResult applyColumnPolicy(@PathVariable UUID sourceId,
            @RequestBody ColumnPolicyRequest request);

    /**
     * Without the undo flag, which defaults to false, only the stored policy goes and the applied
     * batch stays.
     */
    @Operation(summary = "Remove the column policy of a source", description = "Open columns go back to the"
            + " system's proposals. With undo, the batch that applied the policy is taken back too. Editor.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "What the undo changed"),
            @ApiResponse(responseCode = "404", ref = "NotFound") })
    @DeleteMapping("/api/v1/sources/{sourceId}/column-policy")
    ColumnReviewApi.ColumnDecisionResult removeColumnPolicy(@PathVariable UUID sourceId,
            @Parameter(description = "Also undo the batch that applied it") @RequestParam(defaultValue = "false") boolean undo);

    /**
     * Every field is a string or boxed value so that the controller can parse and validate it. A
     * null keepTextKeys is resolved there to true for KEEP_ALL and to false for any other preset.
     */
    @Schema(description = "A policy: a treatment for each kind of value")
    record ColumnPolicySettings(
            @Schema(requiredMode = REQUIRED, allowableValues = {"MASK_ALL", "MASK_FOUND", "KEEP_ALL"}) String preset,
            @Schema(description = "A treatment by kind; missing kinds take the preset's. Kinds: "
                    + KINDS + ". Treatments: " + CHOICES) Map<String, String> choices,
            @Schema(description = "Where the treatment does not fit a column; NULL_OR_OPEN by default",
                    allowableValues = {"NULL_OR_OPEN", "OPEN"}) String misfit,
            @Schema(description = "Keep text keys the engine would encrypt; true by default for KEEP_ALL")
            Boolean keepTextKeys) {
    }

    /**
     * Exactly one scope must be given: wholeSource true, a nonempty columnIds, or matching. For
     * example, wholeSource true together with columnIds is refused, while wholeSource false counts
     * as not given.
     */
    @Schema(description = "A policy for the listed columns, all matching, or the whole source")
    record ColumnPolicyRequest(
            @Schema(requiredMode = REQUIRED) ColumnPolicySettings settings,
            @Schema(description = "All open columns of the source") Boolean wholeSource,
            @Schema(description = "Only these columns") List<UUID> columnIds,
            @Schema(description = "All columns matching these list settings") ColumnReviewApi.ColumnSelection matching,
            @Schema(description = "Columns an earlier policy decided follow the new choices too;"
                    + " columns a person decided stay") Boolean policyDecided,
            @Schema(description = "For apply: generation the editor previewed") Long generation,
            @Schema(description = "For apply: accept at once, or only propose") Boolean accept,
            @Schema(description = "Why columns stay unmasked; 1 to 2,000 characters") String reason) {
    }

    /**
     * The settings come back with all names as strings, and custom is taken from the stored
     * settings rather than from the request.
     */
    @Schema(description = "The stored policy of a source and what it did")
    record ColumnPolicyView(
            @Schema(requiredMode = REQUIRED) ColumnPolicySettings settings,
            @Schema(requiredMode = REQUIRED, description = "A choice differs from the preset") boolean custom,
            @Schema(requiredMode = REQUIRED, description = "Accepted at once, or only proposed") boolean accepted,
            @Schema(nullable = true) String reason,
            @Schema(nullable = true) String decidedBy,
            @Schema(nullable = true) Instant decidedAt,
            @Schema(nullable = true, description = "The batch that applied it") UUID batchId,
            @Schema(requiredMode = REQUIRED, description = "Columns its batch accepted") int applied,
            @Schema(requiredMode = REQUIRED, description = "Of those, changed by hand since") int changedByHand) {
    }

    /**
     * The wrapper lets the GET answer an object even when no policy is stored.
     */
    @Schema(description = "The stored policy, or none")
    record ColumnPolicyState(@Schema(nullable = true) ColumnPolicyView policy) {
    }

    /**
     * One type name with its count of columns, used in the per-kind breakdown of a preview.
     */
    @Schema(description = "Columns of one type")
    record ColumnPolicyType(@Schema(requiredMode = REQUIRED) String name,
                            @Schema(requiredMode = REQUIRED) long columns) {
    }

    /**
     * One row per kind of value. It gives the chosen treatment, the treatments allowed for that
     * kind, and how its open columns split into treated, set to NULL and left open. For found
     * kinds it adds the largest types, and otherTypes counts the types not listed.
     */
    @Schema(description = "One kind of value: its treatment and its open columns")
    record ColumnPolicyLine(
            @Schema(requiredMode = REQUIRED, description = KINDS) String kind,
            @Schema(requiredMode = REQUIRED, description = CHOICES) String choice,
            @Schema(requiredMode = REQUIRED, description = "The treatments that fit this kind")
            List<String> allowed,
            @Schema(requiredMode = REQUIRED) long columns,
            @Schema(requiredMode = REQUIRED, description = "Get the chosen treatment") long treated,
            @Schema(requiredMode = REQUIRED, description = "Do not fit it; set to NULL instead") long toNull,
            @Schema(requiredMode = REQUIRED, description = "Nothing fits; a person decides") long open,
            @Schema(nullable = true, description = "One column of the kind, table.column") String example,
            @Schema(requiredMode = REQUIRED, description = "For found kinds, the largest types")
            List<ColumnPolicyType> types,
            @Schema(requiredMode = REQUIRED, description = "How many more types there are") long otherTypes) {
    }

    /**
     * Totals over the lines plus counts outside them. Generation and commentSearchLimited are the
     * only fields not marked required, and both come from the service result rather than from the
     * policy counts.
     */
    @Schema(description = "What a policy would do to the open columns of a scope")
    record ColumnPolicyPreview(
            @Schema(requiredMode = REQUIRED) List<ColumnPolicyLine> lines,
            @Schema(requiredMode = REQUIRED) long treated,
            @Schema(requiredMode = REQUIRED) long toNull,
            @Schema(requiredMode = REQUIRED) long open,
            @Schema(requiredMode = REQUIRED, description = "Kept columns with a sensitive finding; need a reason")
            long keptSensitive,
            @Schema(requiredMode = REQUIRED, description = "Decided before; the policy leaves them")
            long stays,
            @Schema(requiredMode = REQUIRED, description = "Keys and computed columns") long engine,
            @Schema(requiredMode = REQUIRED, description = "Text keys the engine encrypts") long textKeys,
            @Schema(description = "Facts generation used for the preview") long generation,
            @Schema(description = "Search covered the first 250 characters of comments")
            boolean commentSearchLimited,
            @Schema(requiredMode = REQUIRED, description = "Columns in the scope an earlier policy decided")
            long policyDecided) {
    }
}
