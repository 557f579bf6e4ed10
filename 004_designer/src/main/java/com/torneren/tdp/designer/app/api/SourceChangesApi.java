package com.torneren.tdp.designer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.dbmodel.types.TargetType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/*
 * The change review of a registered source.
 *
 * These endpoints list the changes a scan found with everything needed to judge them, confirm changes,
 * set a subset mode for a new table and treat an added column as a renamed one. Every change is
 * confirmed on its own. The reading calls bring the change feed up to date first.
 * Everything here is structure, never row values.
 */
@Tag(name = "Source changes", description = "The change log of a source: what each scan changed in "
        + "its structure, how much it matters and who judged it. Subset review items are consequences "
        + "of a source change. Structure only, never row values.")
public interface SourceChangesApi {

    /** One changed object at one catalog revision, with its judgement. */
    @Schema(description = "One changed object at one catalog revision, with its judgement")
    record SourceChange(@Schema(requiredMode = REQUIRED) UUID id,
                        @Schema(requiredMode = REQUIRED) UUID sourceId,
                        @Schema(requiredMode = REQUIRED) UUID objectId,
                        @Schema(nullable = true) UUID parentId,
                        /** The table it belongs to; a trigger's table. */
                        @Schema(nullable = true, description =
                                "The table it belongs to; a trigger's table") UUID tableId,
                        @Schema(requiredMode = REQUIRED, example = "COLUMN") String kind,
                        /** ADDED, MODIFIED, REMOVED, READDED, NOT_OBSERVED or OUT_OF_SCOPE. */
                        @Schema(requiredMode = REQUIRED, example = "MODIFIED",
                                description = "ADDED, MODIFIED, REMOVED, READDED, NOT_OBSERVED or "
                                        + "OUT_OF_SCOPE") String change,
                        @Schema(requiredMode = REQUIRED, example = "SHOP.ORDERS.NOTE") String path,
                        @Schema(requiredMode = REQUIRED) long indexerRevision,
                        @Schema(nullable = true) UUID scanRunId,
                        @Schema(nullable = true, description = "Scan number; empty outside a scan")
                        Long scanSeq,
                        @Schema(requiredMode = REQUIRED) Instant detectedAt,
                        @Schema(requiredMode = REQUIRED, allowableValues = {"BLOCKING", "REVIEW", "INFO"})
                        String severity,
                        /** OPEN, RESOLVED or CLOSED_BY_SYSTEM. */
                        @Schema(requiredMode = REQUIRED, allowableValues = {"OPEN", "RESOLVED", "CLOSED_BY_SYSTEM"})
                        String status,
                        /** DECIDED, DECISION_KEPT, DECISION_CHANGED, SETTINGS_REMOVED, RENAMED,
                            NOT_RELEVANT or COPY_POLICY_RECHECK. */
                        @Schema(nullable = true, allowableValues = {"DECIDED", "DECISION_KEPT", "DECISION_CHANGED",
                                "SETTINGS_REMOVED", "RENAMED", "NOT_RELEVANT", "COPY_POLICY_RECHECK"})
                        String resolution,
                        /** What closes it now. CONFIRM on another kind than a column is confirmed per subset. */
                        @Schema(requiredMode = REQUIRED, allowableValues = {
                                "SYSTEM", "ACCEPT_TREATMENT", "CONFIRM", "REMOVE_SETTINGS", "CHOOSE_SUBSET_MODE"},
                                description = "What closes it now. CONFIRM on another kind than a column "
                                        + "is confirmed per subset")
                        String closesBy,
                        /** The removed column a rename moved from. */
                        @Schema(nullable = true, description = "The removed column a rename moved from")
                        UUID renamedFromId,
                        @Schema(nullable = true) String decidedBy,
                        @Schema(nullable = true) Instant decidedAt,
                        @Schema(nullable = true) String note,
                        @Schema(nullable = true) Long reviewedRevision,
                        @Schema(requiredMode = REQUIRED) List<ChangedField> fields,
                        @Schema(requiredMode = REQUIRED) List<ChangeReason> reasons,
                        /** For columns only. */
                        @Schema(nullable = true, description = "Columns only")
                        ColumnTreatmentState treatment,
                        @Schema(requiredMode = REQUIRED) List<RenameCandidate> renameCandidates,
                        @Schema(requiredMode = REQUIRED) List<SubsetEffect> subsets) {}

    /** One changed structure field. */
    @Schema(description = "One changed structure field. For a trigger change, columnId names a "
            + "column whose hidden sources it changed.")
    record ChangedField(@Schema(requiredMode = REQUIRED, example = "nativeType") String field,
                        /** For a trigger change, a column whose hidden sources it changed. */
                        @Schema(nullable = true) UUID columnId,
                        @Schema(nullable = true) String before,
                        @Schema(nullable = true) String after) {}

    /** Why the change matters. */
    @Schema(description = "Why a change matters. USED_BY_CONDITION names the plan and the table or link "
            + "of the condition.")
    record ChangeReason(
            @Schema(requiredMode = REQUIRED, example = "USED_BY_CONDITION",
                    description = "COPIED, USED, HAS_DECISION, HAS_RULE, USED_BY_CONDITION, TYPE_CHANGED, "
                            + "RULE_NO_LONGER_FITS, READDED, HIDDEN_SOURCES_CHANGED, NOT_SEEN, REACHED, "
                            + "NOT_REACHED, INFO_ONLY, SEEN_AGAIN, NOT_USED, NOT_UNIQUE or "
                            + "COPY_POLICY_RECHECK") String code,
            @Schema(requiredMode = REQUIRED) String message,
            @Schema(nullable = true) UUID planId,
            @Schema(nullable = true) UUID tableId,
            @Schema(nullable = true) UUID linkId) {}

    /** How well the chosen target type fits the current source type. */
    @Schema(description = "How well the chosen target type fits the current source type")
    record TargetFit(@Schema(requiredMode = REQUIRED, allowableValues = {"EXACT", "LOSSY", "NARROWED", "NONE"}) String level,
                     @Schema(nullable = true) String reason) {}

    /**
     * The current treatment of a changed column.
     */
    @Schema(description = "The current treatment of a changed column")
    record ColumnTreatmentState(
            @Schema(requiredMode = REQUIRED, allowableValues = {"OPEN", "CHOSEN", "ACCEPTED"}) String state,
            @Schema(nullable = true) String algorithmCode,
            @Schema(nullable = true) Integer algorithmVersion,
            @Schema(nullable = true) String keepReason,
            /** Indexer version of the column decided on. */
            @Schema(nullable = true, description = "Indexer version of the column decided on")
            Long columnVersion,
            @Schema(nullable = true) TargetType targetType,
            /** Fit of the target type, computed for the current type. */
            @Schema(nullable = true, description = "Fit of the target type, computed for the current type")
            TargetFit targetTypeFit) {}

    /** A removed and an added column of the same scan and table that look like one renamed column. */
    @Schema(description = "A removed and an added column of the same scan and table that look like one renamed column")
    record RenameCandidate(@Schema(requiredMode = REQUIRED) UUID changeId,
                           @Schema(requiredMode = REQUIRED) UUID columnId,
                           @Schema(requiredMode = REQUIRED) String path) {}

    /**
     * What the change means for one subset.
     */
    @Schema(description = "What a change means for one subset, with its review item")
    record SubsetEffect(@Schema(requiredMode = REQUIRED) UUID planId,
                        @Schema(requiredMode = REQUIRED) String planName,
                        @Schema(requiredMode = REQUIRED,
                                allowableValues = {"COPIES", "USES", "USED", "REACHED", "NOT_REACHED"},
                                description = "COPIES: the subset copies the column's table. USES: its walk "
                                        + "or load uses the object. USED: it used the removed object. "
                                        + "REACHED or NOT_REACHED: whether its walk reaches the new table")
                        String effect,
                        @Schema(requiredMode = REQUIRED) UUID itemId,
                        @Schema(requiredMode = REQUIRED, allowableValues = {"INFO", "REVIEW", "BLOCKING"}) String itemSeverity,
                        @Schema(requiredMode = REQUIRED, allowableValues = {"OPEN", "RESOLVED"}) String itemStatus,
                        @Schema(nullable = true) String decidedBy,
                        @Schema(nullable = true) Instant decidedAt,
                        @Schema(nullable = true) String note) {}

    /** One page of source changes. */
    @Schema(description = "One page of source changes")
    record SourceChangePage(@Schema(requiredMode = REQUIRED, description =
                                    "The last catalog revision that changed this source, for a resolution "
                                            + "request. Changes of other sources do not move it.") long revision,
                            @Schema(requiredMode = REQUIRED, description = "Changes matching the filters")
                            long total,
                            @Schema(requiredMode = REQUIRED) List<SourceChange> changes) {}

    /**
     * A bulk confirmation request: one note, one revision check.
     */
    @Schema(description = "Confirm one or many source changes with one note")
    record ResolutionRequest(@Schema(requiredMode = REQUIRED, description = "1 to 500 change IDs")
                             List<UUID> changeIds,
                             @Schema(requiredMode = REQUIRED, description =
                                     "What was reviewed; 1 to 2,000 characters") String note,
                             /** The sourceRevision of the change page. */
                             @Schema(requiredMode = REQUIRED, description =
                                     "The revision of the change page: the last catalog revision that "
                                             + "changed this source") Long sourceRevision,
                             /** Confirm only this subset's open review items. */
                             @Schema(nullable = true, description =
                                     "Confirm only this subset's open review items") UUID planId,
                             @Schema(nullable = true, description =
                                     "Client operation ID for recovering this exact request")
                             UUID operationId) {}

    /** What happened to one change of a resolution request. */
    @Schema(description = "What happened to one change of a resolution request")
    record ResolutionOutcome(@Schema(requiredMode = REQUIRED) UUID changeId,
                             @Schema(requiredMode = REQUIRED, allowableValues = {"RESOLVED", "SUBSET_CONFIRMED", "REFUSED"},
                                     description = "SUBSET_CONFIRMED: the subset items were confirmed "
                                             + "and other subsets still need a confirmation") String status,
                             @Schema(nullable = true, example = "ACCEPT_TREATMENT") String code,
                             @Schema(nullable = true) String message,
                             /** The catalog path of the changed object. */
                             @Schema(nullable = true, description =
                                     "The changed object's catalog path") String path,
                             @Schema(requiredMode = REQUIRED) List<ResolutionProblem> problems) {}

    /** The first problem that must be fixed before a refused change can be confirmed. */
    @Schema(description = "The first problem that must be fixed for a refused change")
    record ResolutionProblem(@Schema(requiredMode = REQUIRED) String code,
                             @Schema(requiredMode = REQUIRED) String message,
                             @Schema(nullable = true) UUID planId,
                             @Schema(nullable = true) UUID objectId,
                             @Schema(nullable = true) String action) {}

    /**
     * The result of a bulk confirmation.
     */
    @Schema(description = "The result per change; refused changes stay as they were")
    record ResolutionResult(@Schema(requiredMode = REQUIRED) int resolved,
                            @Schema(requiredMode = REQUIRED) int refused,
                            @Schema(requiredMode = REQUIRED, description = "Selected changes that remain open") int stillOpen,
                            @Schema(requiredMode = REQUIRED) List<ResolutionOutcome> results,
                            @Schema(nullable = true) UUID operationId,
                            @Schema(requiredMode = REQUIRED) long sourceRevision) {}

    /** A change count bucket. */
    @Schema(description = "Changes of one kind and change type in a change set")
    record ChangeCount(@Schema(requiredMode = REQUIRED, example = "COLUMN") String kind,
                       @Schema(requiredMode = REQUIRED, example = "ADDED") String change,
                       @Schema(requiredMode = REQUIRED) int total,
                       @Schema(requiredMode = REQUIRED) int open) {}

    /** The changes one scan brought, or the changes of one revision outside a scan. */
    @Schema(description = "The changes one scan brought, or the changes of one catalog revision "
            + "outside a scan")
    record ChangeSet(/** Scan number; empty for revisions that did not come from a scan. */
                     @Schema(nullable = true, description =
                             "Scan number of the source; empty outside a scan") Long scanSeq,
                     @Schema(nullable = true) UUID scanRunId,
                     @Schema(requiredMode = REQUIRED) long firstRevision,
                     @Schema(requiredMode = REQUIRED) long lastRevision,
                     @Schema(requiredMode = REQUIRED) Instant detectedAt,
                     @Schema(requiredMode = REQUIRED) int total,
                     @Schema(requiredMode = REQUIRED) int open,
                     @Schema(requiredMode = REQUIRED) int openBlocking,
                     @Schema(requiredMode = REQUIRED) List<ChangeCount> counts) {}

    /** Set the subset mode of a table that a scan added. */
    @Schema(description = "A subset mode for a new table")
    record SubsetModeRequest(@Schema(requiredMode = REQUIRED) UUID planId,
                             @Schema(requiredMode = REQUIRED, allowableValues = {
                                     "ROOT", "ALL_ROWS", "EMPTY", "EXCLUDE", "UNREACHED"},
                                     description = "ROOT: a start table without a condition. "
                                             + "UNREACHED leaves the table without a setting") String mode,
                             @Schema(nullable = true, description =
                                     "At most 2,000 characters") String note) {}

    /**
     * Move the decisions of a removed column to the added column.
     */
    @Schema(description = "Move the decisions of a removed column to the added one")
    record RenameRequest(/** The removed column change; or pass removedColumnId. */
                         @Schema(nullable = true, description = "The removed column's change") UUID removedChangeId,
                         @Schema(nullable = true, description = "Or the removed column's ID") UUID removedColumnId,
                         @Schema(nullable = true, description =
                                 "At most 2,000 characters") String note) {}

    /** How many decisions a rename moved. */
    @Schema(description = "How many decisions a rename moved")
    record MovedDecisions(@Schema(requiredMode = REQUIRED) int treatments,
                          @Schema(requiredMode = REQUIRED) int classifications,
                          @Schema(requiredMode = REQUIRED) int rules,
                          @Schema(requiredMode = REQUIRED) int manualKeyColumns,
                          @Schema(requiredMode = REQUIRED) int manualLinkPairs,
                          @Schema(requiredMode = REQUIRED) int privacyKeeps,
                          @Schema(requiredMode = REQUIRED, description =
                                  "Subset settings with ID lists or sorts") int subsetSettings) {}

    /**
     * The result of a rename: both changes close as RENAMED.
     */
    @Schema(description = "The result of a rename")
    record RenameResult(@Schema(requiredMode = REQUIRED) SourceChange added,
                        @Schema(requiredMode = REQUIRED) SourceChange removed,
                        @Schema(requiredMode = REQUIRED) MovedDecisions moved,
                        /** SQL conditions that still use the old name; the user edits them. */
                        @Schema(requiredMode = REQUIRED, description =
                                "SQL conditions that still use the old name; edit them before release") List<ChangeReason> conditionsToEdit) {}

    /**
     * The change sets of the source, newest first, with counts per kind and change.
     */
    @Operation(summary = "List the change sets of a source", description = "Viewer. One entry per scan with changes, newest first, with counts per kind and change. Reads the change feed first.")
    @ApiResponse(responseCode = "200", description = "The change sets")
    @GetMapping("/api/v1/sources/{sourceId}/change-sets")
    List<ChangeSet> changeSets(@PathVariable UUID sourceId);

    /**
     * The page's revision is the value a later resolveChanges call must send as sourceRevision.
     * Only a catalog revision that changed this source moves it, so changes of other sources
     * between listing and confirming do not make the request stale. A scan of this source in
     * between does, and the confirmation is then answered with 409. The client lists again and
     * takes the new revision.
     */
    @Operation(summary = "List the changes of a source", description = "Viewer. Newest scan first. Each "
            + "change has its fields before and after, severity, status, what closes it, reasons, the "
            + "current treatment of a column, rename candidates and the subsets it affects. Reads the "
            + "change feed first.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "One page"),
            @ApiResponse(responseCode = "400", ref = "BadRequest")})
    @GetMapping("/api/v1/sources/{sourceId}/changes")
    SourceChangePage listChanges(
            @PathVariable UUID sourceId,
            @Parameter(description = "OPEN, RESOLVED or CLOSED_BY_SYSTEM; empty for all")
            @RequestParam(required = false) String status,
            @Parameter(description = "Only this scan number") @RequestParam(required = false) Long scanSeq,
            @Parameter(description = "Object kind, such as COLUMN or TABLE")
            @RequestParam(required = false) String kind,
            @Parameter(description = "ADDED, MODIFIED, REMOVED, READDED, NOT_OBSERVED or OUT_OF_SCOPE")
            @RequestParam(required = false) String change,
            @Parameter(description = "BLOCKING, REVIEW or INFO") @RequestParam(required = false) String severity,
            @Parameter(description = "Only this table and its objects")
            @RequestParam(required = false) UUID tableId,
            @RequestParam(defaultValue = "0") int page,
            @Parameter(description = "1 to 500") @RequestParam(defaultValue = "100") int size);

    /**
     * Confirm the chosen changes. Each change is judged alone: one that still needs a treatment, or one
     * that the settings still name, is refused with its reason, and the other changes stand.
     */
    @Operation(summary = "Confirm source changes", description = "Editor. One note and the source's revision for many changes. Each change is checked on its own: a column whose treatment must be accepted, a removed object that settings still name, or a subset whose draft has a blocking problem with the object refuses it. A subset-scoped request leaves other subsets' reviews open. Refusals are listed per change. With an operation ID the exact request can be retried by the same caller to recover its committed result.")
    @ApiResponses({@ApiResponse(responseCode = "200",
            description = "The result per change", headers = @Header(name = "X-Request-ID",
            description = "Diagnostic ID of this HTTP attempt", schema = @Schema(type = "string",
            format = "uuid"))), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "409", description = "Stale revision",
            ref = "Conflict")})
    @PostMapping("/api/v1/sources/{sourceId}/changes/resolution")
    ResolutionResult resolveChanges(@PathVariable UUID sourceId, @RequestBody ResolutionRequest request);

    /**
     * This is the recovery path for a confirmation sent with an operationId. When the POST's
     * response is lost, the caller reads the committed result here instead of sending the request
     * again. A second POST could meet a newer source revision and be refused as stale, even though
     * the first one already committed.
     */
    @Operation(summary = "Read a committed source change confirmation", description = "Returns the result only to the caller that submitted the confirmation.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The committed result"), @ApiResponse(responseCode = "404", ref = "NotFound")})
    @GetMapping("/api/v1/sources/{sourceId}/changes/resolution/{operationId}")
    ResolutionResult readResolution(@PathVariable UUID sourceId, @PathVariable UUID operationId);

    /**
     * Set the subset mode of a table that a scan added to the subset.
     */
    @Operation(summary = "Set a subset mode for a new table", description = "Editor. Writes the table "
            + "setting of the subset as the subset editor does and confirms the change for that subset. "
            + "The change closes when every subset has a mode or was confirmed.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The change"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")})
    @PostMapping("/api/v1/source-changes/{changeId}/subset-mode")
    SourceChange setSubsetMode(@PathVariable UUID changeId, @RequestBody SubsetModeRequest request);

    /**
     * Treat an added column as a renamed removed one: the removed column's decisions move to the added
     * column in one audited transaction, then both changes close as RENAMED.
     */
    @Operation(summary = "Treat an added column as a renamed one", description = "Editor. Moves the "
            + "decisions of the removed column to the added column in one audited transaction: "
            + "treatment, classifications, column rules, manual key columns, manual link pairs, privacy "
            + "keeps, and column IDs in ID-list conditions and sorts. Both changes close as RENAMED. "
            + "Refused when the added column has decisions of its own.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "What moved"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "409", ref = "Conflict")})
    @PostMapping("/api/v1/source-changes/{changeId}/rename")
    RenameResult rename(@PathVariable UUID changeId, @RequestBody RenameRequest request);
}
