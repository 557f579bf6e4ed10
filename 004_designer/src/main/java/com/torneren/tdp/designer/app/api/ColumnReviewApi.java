/*
 * Declares the HTTP contract for reviewing how the columns of a source are masked: a paged and
 * filtered column list, a read of one column's target type, a bulk decision call and an undo of a
 * decision batch. The nested records are the request and response bodies, and they link the calls.
 * Rows and the target-type read hand out treatment tokens, and the page and its groups hand out
 * selection fingerprints. A decision request sends these back as expectedTreatments and
 * expectedSelection. A decision result returns a batchId, which is the only input of the undo
 * call.
 */
package com.torneren.tdp.designer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;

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

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The interface is package-private, but its nested records are interface members and so are
 * implicitly public and static. Code in this package can use them as plain types, such as
 * ColumnReviewApi.ColumnRow, without an instance. SkippedColumn sits beside ColumnDecisionResult,
 * not inside it, despite its deeper indentation, as the closing braces of the result record show.
 * Values listed under allowableValues are documentation only: the fields stay plain Strings, so
 * the Java type never rejects an unknown value. The Tag puts every operation below under one
 * heading in the generated OpenAPI document.
 */
@Tag(name = "Column review", description = "The sensitive data decisions of a "
    + "source. They belong to the source, so all its plans share them. A "
    + "release copies the accepted ones into the plan version. These calls "
    + "return no source values.")
interface ColumnReviewApi {

  /** Outcome of a decision call. */
  @Schema(description = "The result of a decision")
  record ColumnDecisionResult(
      @Schema(nullable = true, description = "For undo; empty when nothing changed")
          UUID batchId,
      @Schema(requiredMode = REQUIRED) int changed,
      @Schema(requiredMode = REQUIRED) List<SkippedColumn> skipped,
      @Schema(requiredMode = REQUIRED, description = "Fit by column ID for target types saved by this decision")
          Map<UUID, TargetTypeFit> targetTypeFits) {}
        /** A column that could not take the decision, with the reason. */
        @Schema(description = "A column that could not take the decision")
        record SkippedColumn(
            @Schema(requiredMode = REQUIRED) UUID columnId,
            @Schema(requiredMode = REQUIRED) String code,
            @Schema(requiredMode = REQUIRED) String message) {}

  /** The selected column's source type and its saved target type override. */
  @Schema(description = "The selected column's source type and its saved target override")
  record ColumnTargetType(
      @Schema(requiredMode = REQUIRED) UUID columnId,
      @Schema(requiredMode = REQUIRED) String column,
      @Schema(nullable = true) String nativeType,
      @Schema(nullable = true) LogicalType sourceLogicalType,
      @Schema(nullable = true) TargetType targetType,
      @Schema(nullable = true) TargetTypeFit targetTypeFit,
      @Schema(requiredMode = REQUIRED) String treatmentToken) {}

  /** A masking treatment. */
  @Schema(description = "A masking treatment")
  record ColumnTreatmentView(
      @Schema(requiredMode = REQUIRED, example = "FAKE_EMAIL") String algorithmCode,
      @Schema(requiredMode = REQUIRED, example = "1") int algorithmVersion,
      @Schema(description = "Strings, integers or booleans by parameter name")
          Map<String, Object> parameters,
      @Schema(nullable = true, description = "Same text, same masking key")
          String consistencyKey) {}

  /**
   * One column with its finding, proposal and decision. Carries no source
   * value.
   */
  @Schema(description = "One column with its finding, proposal and decision. No source values.")
  record ColumnRow(
      @Schema(requiredMode = REQUIRED) UUID columnId,
      @Schema(requiredMode = REQUIRED) UUID tableId,
      @Schema(requiredMode = REQUIRED) String schema,
      @Schema(requiredMode = REQUIRED) String table,
      @Schema(nullable = true) String tableComment,
      @Schema(requiredMode = REQUIRED) String column,
      @Schema(nullable = true) String columnComment,
      @Schema(nullable = true) String nativeType,
      @Schema(requiredMode = REQUIRED) String valueType,
      @Schema(nullable = true, description = "Empty means no finding") String typeCode,
      @Schema(nullable = true) String typeName,
      @Schema(nullable = true, description = "0 to 1; empty without a finding")
          Double certainty,
      @Schema(requiredMode = REQUIRED) boolean sensitive,
      @Schema(nullable = true, description = "Empty when a person must choose")
          ColumnTreatmentView proposal,
      @Schema(nullable = true, allowableValues = {"RULE", "FORMAT", "ENGINE",
          "POLICY"},
          description = "FORMAT: no rule, so the treatment follows the value "
              + "type and scan numbers. POLICY: the source's column policy")
          String proposalSource,
      @Schema(requiredMode = REQUIRED, allowableValues = {"OPEN", "CHOSEN",
          "ACCEPTED", "BY_RULE"})
          String state,
      @Schema(nullable = true) ColumnTreatmentView chosen,
      @Schema(nullable = true) String keepReason,
      @Schema(nullable = true) String decidedBy,
      @Schema(nullable = true) Instant decidedAt,
      @Schema(nullable = true, description = "Empty when the row count is unknown")
          Boolean tableEmpty,
      @Schema(requiredMode = REQUIRED, description = "Added after the first "
          + "decision on this source") boolean newColumn,
      // Whether the saved choice differs from the proposal.
      @Schema(requiredMode = REQUIRED) boolean changedFromProposal,
      // Why the value goes without its own finding.
      @Schema(nullable = true, allowableValues = {"KEY", "FOLLOWS_KEY",
          "COMPUTED"})
          String ruleReason,
      // Length and number rules of the column.
      @Schema(nullable = true, description = "Maximum source column length "
          + "in characters; absent when unknown or unbounded") Long charLength,
      @Schema(nullable = true, description = "Declared numeric precision")
          Integer numericPrecision,
      @Schema(nullable = true, description = "Declared numeric scale")
          Integer numericScale,
      @Schema(requiredMode = REQUIRED, description = "Part of a key or "
          + "relationship; requires a unique treatment") boolean key,
      @Schema(requiredMode = REQUIRED, description = "Accepts NULL; Set to "
          + "NULL cannot apply otherwise") boolean nullable,
      @Schema(description = "Opaque current treatment token for concurrent edits")
          String treatmentToken,
      // The ways values reach the column that its data does not show.
      @Schema(requiredMode = REQUIRED, description = "Ways values reach the "
          + "column that its data does not show; empty when none")
          List<HiddenSourceView> hiddenSources,
      @Schema(nullable = true, description = "Portable source type, when recognized")
          LogicalType sourceLogicalType,
      @Schema(nullable = true, description = "Chosen target type in plan versions")
          TargetType targetType,
      @Schema(nullable = true) TargetTypeFit targetTypeFit,
      @Schema(nullable = true, description = "The newest open source change of "
          + "the column; empty when none") ColumnSourceChange sourceChange,
      @Schema(requiredMode = REQUIRED, description = "The kind of value a "
          + "column policy treats alike", allowableValues = {"FOUND_RULE",
          "FOUND_OTHER", "TEXT", "CODE_LIST", "NUMBER", "DATE", "OTHER_VALUE",
          "DOCUMENT", "CHECKED", "ENGINE"}) String valueKind,
      @Schema(nullable = true, allowableValues = {"TREATED", "TO_NULL", "OPEN"},
          description = "What the source's policy does to this open column; "
              + "empty without a policy or for a decided column")
          String policyResult,
      @Schema(description = "The column's definition changed after its last published profile")
          boolean profileOutdated,
      @Schema(description = "The column has a completed published sample profile")
          boolean profiled,
      @Schema(description = "Publication and revision shown for this column") ReviewedColumn reviewed) {}

  /** Publication and revision shown for a column. */
  record ReviewedColumn(
      @Schema(requiredMode = REQUIRED) long revision,
      @Schema(requiredMode = REQUIRED) String publication,
      @Schema(requiredMode = REQUIRED, description = "Fingerprint of the published column and its classification evidence") String basis) {}

  /** Fingerprints of the rows a selection matches. */
  record ColumnSelectionBasis(
      @Schema(requiredMode = REQUIRED, description = "Fingerprint of all matching rows") String all,
      @Schema(requiredMode = REQUIRED, description = "Fingerprint of high-certainty matching rows") String high) {}

  /** An open source change of a column. */
  @Schema(description = "An open source change of a column, with the scan that found it")
  record ColumnSourceChange(
      @Schema(requiredMode = REQUIRED) UUID changeId,
      @Schema(requiredMode = REQUIRED, allowableValues = {"ADDED", "READDED",
          "MODIFIED"}) String change,
      @Schema(nullable = true, description = "Scan number; empty outside a scan")
          Long scanSeq,
      @Schema(requiredMode = REQUIRED) long revision,
      @Schema(requiredMode = REQUIRED, allowableValues = {"BLOCKING", "REVIEW"})
          String severity,
      @Schema(requiredMode = REQUIRED, allowableValues = {"ACCEPT_TREATMENT",
          "CONFIRM"}) String closesBy) {}

  /** How a chosen target type relates to the source values it receives. */
  record TargetTypeFit(
      @Schema(requiredMode = REQUIRED, allowableValues = {"EXACT", "LOSSY",
          "NARROWED", "NONE"}) String level,
      @Schema(nullable = true) String reason) {}

  /** A way values reach a column that its data does not show. */
  @Schema(description = "A way values reach a column that its data does not show. "
      + "TRIGGER_SET: a trigger on its table sets it. TRIGGER_COPY: a trigger on "
      + "another table writes rows into its table. SESSION_DEFAULT: its default "
      + "records the database user, role, host or a session setting.")
  record HiddenSourceView(
      @Schema(requiredMode = REQUIRED, allowableValues = {"TRIGGER_SET",
          "TRIGGER_COPY", "SESSION_DEFAULT"}) String kind,
      @Schema(nullable = true, description = "The trigger; empty for a "
          + "session default") String trigger,
      @Schema(requiredMode = REQUIRED, description = "Whether the trigger is "
          + "enabled; true for a default") boolean enabled) {}

  /**
   * The returned treatmentToken is the value a client sends back in
   * ColumnDecisionRequest.expectedTreatments under the same columnId, for example before
   * SET_TARGET_TYPE or CLEAR_TARGET_TYPE. Per the request schema, a column whose token no longer
   * matches is skipped, not overwritten, and then appears in ColumnDecisionResult.skipped.
   * targetTypeFit rates the saved targetType against the source values as EXACT, LOSSY, NARROWED
   * or NONE. nativeType, sourceLogicalType, targetType and targetTypeFit are all nullable, so a
   * client must handle each being absent. The path variables carry no explicit names, so renaming
   * the Java parameter renames the bound path segment.
   */
  @Operation(summary = "Read one column's target type",
      description = "Returns the selected source column's type and its saved "
          + "target override. Viewer.")
  @ApiResponses({
      // The 200 entry is written inline, while the 404 only points to a shared response component
      // by name through ref. Declaring a response here documents it but does not make the method
      // produce it. The array ends in a trailing comma, which Java allows in annotation array
      // initialisers, so entries can be added or reordered one line at a time.
      @ApiResponse(responseCode = "200", description = "Target type and treatment token"),
      @ApiResponse(responseCode = "404", ref = "NotFound"),
  })
  @GetMapping("/api/v1/sources/{sourceId}/columns/{columnId}/target-type")
  ColumnTargetType targetType(@PathVariable UUID sourceId,
      @PathVariable UUID columnId);

  /** Totals over the source and the search, whatever the tab or filter. */
  @Schema(description = "Counts over the whole source and the search, whatever the tab or filter")
  record ColumnCounts(
      @Schema(requiredMode = REQUIRED) long toDecide,
      @Schema(requiredMode = REQUIRED) long decided,
      @Schema(requiredMode = REQUIRED) long unclassified,
      @Schema(requiredMode = REQUIRED) long lowCertainty,
      @Schema(requiredMode = REQUIRED) long emptyTables,
      @Schema(requiredMode = REQUIRED) long newColumns,
      @Schema(requiredMode = REQUIRED) long accepted,
      @Schema(requiredMode = REQUIRED) long changed,
      @Schema(requiredMode = REQUIRED) long kept,
      @Schema(requiredMode = REQUIRED) long byRule,
      @Schema(requiredMode = REQUIRED, description = "Open rows with a hidden source")
          long hiddenSourcesToDecide,
      @Schema(requiredMode = REQUIRED, description = "Decided rows with a hidden source")
          long hiddenSourcesDecided,
      @Schema(requiredMode = REQUIRED, description = "Rows with an open source change")
          long sourceChanged,
      @Schema(requiredMode = REQUIRED, description = "Open rows without any treatment")
          long nothingFits) {}

  /** A group of the list, in list order. */
  @Schema(description = "A group of the list, in list order")
  record ColumnGroup(
      @Schema(requiredMode = REQUIRED) String key,
      @Schema(requiredMode = REQUIRED) String label,
      @Schema(requiredMode = REQUIRED) long total,
      @Schema(requiredMode = REQUIRED) long open,
      @Schema(requiredMode = REQUIRED, description = "Open rows with a treatment to accept")
          long acceptable,
      @Schema(requiredMode = REQUIRED, description = "Those with high certainty")
          long acceptableHigh,
      @Schema(requiredMode = REQUIRED, description = "Accepted with a masking treatment")
          long masked,
      @Schema(requiredMode = REQUIRED, description = "Accepted to stay unmasked")
          long kept,
      @Schema(requiredMode = REQUIRED, description = "Accepted, differs from the proposal")
          long changed,
      @Schema(description = "Basis to return when deciding this group")
          ColumnSelectionBasis selectionBasis) {}

  /** One page of columns, with counts and groups. */
  @Schema(description = "One page of columns")
  record ColumnPage(
      @Schema(requiredMode = REQUIRED) List<ColumnRow> rows,
      @Schema(requiredMode = REQUIRED, description = "Rows matching the query") long total,
      @Schema(requiredMode = REQUIRED) ColumnCounts counts,
      @Schema(requiredMode = REQUIRED) List<ColumnGroup> groups,
      @Schema(requiredMode = REQUIRED) long revision,
      @Schema(description = "Search matched only the first 250 characters of long comments")
          boolean commentSearchLimited,
      @Schema(description = "Basis for the query across all groups")
          ColumnSelectionBasis selectionBasis) {}

  /** All rows matching these list settings. */
  @Schema(description = "All rows matching these list settings")
  record ColumnSelection(
      String tab,
      String filter,
      String search,
      String groupBy,
      String groupKey,
      @Schema(description = "Only rows with high certainty") Boolean highCertaintyOnly) {}

  /**
   * The page is a window over the matching rows: offset counts the rows skipped, limit caps the
   * rows returned, and total is the full match count. For example, with total 250 and limit 100,
   * offsets 0, 100 and 200 return 100, 100 and 50 rows. Per the record descriptions, counts ignore
   * tab and filter but follow the search, while selectionBasis covers the query across all groups.
   * columnIds may arrive as one comma-separated value, which Spring splits and converts to UUIDs.
   * A single malformed ID therefore fails the binding of the whole list. Every parameter except
   * sourceId is optional.
   */
  @Operation(summary = "List the columns of a source",
      description = "One page of all columns with finding, proposal and "
          + "decision. Filters, sorting, grouping and counts run on the "
          + "server. Viewer.")
  @ApiResponses({
      // limit and offset are primitive ints. defaultValue supplies 100 and 0 when they are absent,
      // and text that is not an integer fails conversion before the method runs, which Spring
      // answers with 400 by default. Other bounds, such as limit from 1 to 500, at most 100
      // columnIds, and groupKey needing groupBy, are stated only in descriptions. No annotation in
      // this interface checks them. The allowed words for tab, filter, groupBy and sort are
      // likewise only listed in text.
      @ApiResponse(responseCode = "200", description = "The page"),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
  })
  @GetMapping("/api/v1/sources/{sourceId}/columns")
  ColumnPage listColumns(@PathVariable UUID sourceId,
      @Parameter(description = "TO_DECIDE or DECIDED; empty for all")
      @RequestParam(required = false) String tab,
      @Parameter(description = "UNCLASSIFIED, LOW_CERTAINTY, EMPTY_TABLES, "
              + "NEW_COLUMNS, SOURCE_CHANGED, ACCEPTED, CHANGED, KEPT, "
              + "BY_RULE, HIDDEN_SOURCES or NOTHING_FITS. NEW_COLUMNS: an open "
              + "added change; SOURCE_CHANGED: any open change of the column; "
              + "NOTHING_FITS: open without any treatment")
      @RequestParam(required = false) String filter,
      @Parameter(description = "Finds table, column, type and comments")
      @RequestParam(required = false) String search,
      @Parameter(description = "TYPE, TABLE, SCHEMA, CERTAINTY, DECISION or KIND")
      @RequestParam(required = false) String groupBy,
      @Parameter(description = "Only this group; needs groupBy")
      @RequestParam(required = false) String groupKey,
      @Parameter(description = "PLACE or CERTAINTY")
      @RequestParam(required = false) String sort,
      @Parameter(description = "Only these column IDs, comma separated; at most 100")
      @RequestParam(required = false) List<UUID> columnIds,
      @Parameter(description = "1 to 500")
      @RequestParam(defaultValue = "100") int limit,
      @RequestParam(defaultValue = "0") int offset);

  /** One decision for the listed columns, or for all matching. */
  @Schema(description = "One decision for the listed columns, or for all matching")
  record ColumnDecisionRequest(
      @Schema(requiredMode = REQUIRED, allowableValues = {"ACCEPT",
          "SET_TREATMENT", "KEEP", "REOPEN", "BACK_TO_PROPOSAL", "SET_TYPE",
          "SET_TARGET_TYPE", "CLEAR_TARGET_TYPE"},
          description = "SET_TYPE gives the columns a semantic type as a "
              + "person's choice; their other types and treatments stay")
      String action,
      List<UUID> columnIds,
      ColumnSelection matching,
      @Schema(description = "For SET_TREATMENT") ColumnTreatmentView treatment,
      @Schema(description = "Why a column is kept; 1 to 2,000 characters") String reason,
      @Schema(description = "For SET_TYPE: an active semantic type")
          UUID semanticTypeId,
      @Schema(description = "For SET_TYPE; the type's sensitivity, or "
          + "SENSITIVE, when empty", allowableValues = {"DIRECT_ID",
          "QUASI_ID", "SENSITIVE", "NONE"}) String sensitivity,
      @Schema(description = "Expected treatment token by column ID; stale "
          + "treatments are skipped") Map<UUID, String> expectedTreatments,
      @Schema(description = "Portable target type for SET_TARGET_TYPE") TargetType targetType,
      @Schema(description = "Fingerprint from the reviewed column list for a matching decision")
          String expectedSelection) {}

  /**
   * A request names its columns either by columnIds or by matching, a ColumnSelection with the
   * same tab, filter, search and grouping settings that listColumns takes. For a matching
   * decision, expectedSelection carries a fingerprint from ColumnPage.selectionBasis or
   * ColumnGroup.selectionBasis. That basis offers an all and a high fingerprint, paralleling
   * ColumnSelection.highCertaintyOnly. The action decides which other fields matter: treatment for
   * SET_TREATMENT, reason for KEEP, semanticTypeId and sensitivity for SET_TYPE, and targetType
   * for SET_TARGET_TYPE. For example, with 10 listed columns where 2 have stale expected tokens,
   * the result could hold changed 8 and two skipped entries, each with a code and a message.
   */
  @Operation(summary = "Apply one decision to many columns",
      description = "ACCEPT counts a choice or the proposal. SET_TREATMENT "
          + "saves a choice that does not count yet. KEEP accepts leaving a "
          + "column unmasked; detected sensitive data needs a reason. REOPEN "
          + "makes an accepted column open again and keeps its choice. "
          + "BACK_TO_PROPOSAL removes the decision. One audited call. Columns "
          + "that cannot take the decision are listed as skipped. Editor.")
  @ApiResponses({
      // @RequestBody is required by default, so a POST without a body is rejected by Spring before
      // the method runs. Inside the body every field is a reference type, so an omitted action,
      // columnIds or matching reaches the implementation as null. A 200 does not mean every column
      // changed: partial success is reported through changed and skipped in the same body.
      // targetTypeFits holds entries only for the target types this decision saved.
      @ApiResponse(responseCode = "200", description = "What changed and what was skipped"),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
  })
  @PostMapping("/api/v1/sources/{sourceId}/column-decisions")
  ColumnDecisionResult decideColumns(@PathVariable UUID sourceId,
      @RequestBody ColumnDecisionRequest request);

  /**
   * The batch is addressed by its ID alone, and nothing in the request names a source. The only
   * way this interface hands out a batchId is through a ColumnDecisionResult from decideColumns.
   * That batchId is nullable and, per its schema, empty when nothing changed, so such a call
   * leaves nothing to undo. The response reuses ColumnDecisionResult, here describing the columns
   * put back, and can therefore also list skipped columns and a changed count.
   */
  @Operation(summary = "Undo a batch of decisions",
      description = "Puts every column of the batch back as it was. Editor.")
  @ApiResponses({
      // Two failures are documented: 404 through the shared NotFound component, and 409, which
      // combines its own text with the shared Conflict component. Because a second undo of the
      // same batch is answered with 409 "Undone already", a client that retries after a lost
      // response can read that status as an undo that already happened.
      @ApiResponse(responseCode = "200", description = "The columns put back"),
      @ApiResponse(responseCode = "404", ref = "NotFound"),
      @ApiResponse(responseCode = "409", description = "Undone already",
          ref = "Conflict"),
  })
  @PostMapping("/api/v1/column-decision-batches/{batchId}/undo")
  ColumnDecisionResult undoDecisions(@PathVariable UUID batchId);
}
