/*
 * Declares the copy-policy HTTP endpoints of a plan and the request and response records they
 * exchange, with Bean Validation and OpenAPI schema annotations. A client reads the state,
 * previews a selection, and then applies it, sending the basis from the preview and an operation
 * ID. Outcomes are read in pages, and single rules can be saved or reset against a basis. Bulk
 * edits cover 1 to 100 columns and go through preview, apply, result recovery and undo.
 * Copy-policy templates can be saved and listed. Several records carry the same basis string and
 * source and draft revisions, so one response can feed the next request.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Copy policies")
public interface CopyPolicyApi {

  /**
   * Path template shared by every endpoint except the template listing; {planId} is bound to each
   * method's planId path variable.
   */
  String COPY = "/api/v1/plans/{planId}/copy-policy";

  /** Reads the selected policy and its basis. */
  @GetMapping(COPY)
  @Operation(summary = "Read the selected copy policy")
  State copyPolicy(@PathVariable UUID planId);

  /** Previews a policy change without applying it. */
  @PostMapping(COPY + "/preview")
  @Operation(summary = "Preview a policy change against the current copy and source publication")
  Impact previewCopyPolicy(@PathVariable UUID planId, @Valid @RequestBody Selection request);

  /** Applies a previewed policy change. */
  @PostMapping(COPY + "/apply")
  @Operation(summary = "Apply a previewed policy change",
      description = "Retry the same operation ID and request to recover the committed result.")
  Impact applyCopyPolicy(@PathVariable UUID planId, @Valid @RequestBody Selection request);

  /** Lists grouped outcomes and a bounded page of copied columns. */
  @GetMapping(COPY + "/outcomes")
  @Operation(summary = "Read grouped outcomes and a page of copied columns")
  Outcomes copyPolicyOutcomes(@PathVariable UUID planId, @RequestParam(required = false) UUID columnId,
      @RequestParam(required = false) UUID semanticTypeId, @RequestParam(required = false)
      @Parameter(description = "A treatment, failure code, BLOCKERS or EXCEPTIONS") String group,
      @RequestParam(required = false) String search, @RequestParam(defaultValue = "0") @Min(0) int offset,
      @RequestParam(defaultValue = "50") @Min(1) @Max(200) int limit);

  /** Saves an explicit rule for this copy. */
  @PutMapping(COPY + "/rules")
  @Operation(summary = "Save an explicit column or semantic-type rule for this copy")
  Outcomes putCopyRule(@PathVariable UUID planId, @Valid @RequestBody EditRule request);

  /** Removes a one-column or type-level exception and lets inheritance apply again. */
  @DeleteMapping(COPY + "/rules/{scope}/{targetId}")
  @Operation(summary = "Remove an explicit copy rule and resume inheritance")
  Outcomes resetCopyRule(@PathVariable UUID planId, @PathVariable Scope scope,
      @PathVariable UUID targetId, @RequestParam @NotBlank String basis);

  /** Returns per-column classifications for up to 100 columns. */
  @PostMapping(COPY + "/bulk/preview")
  @Operation(summary = "Preview one rule or a reset for up to 100 copied columns")
  BulkResult previewCopyRules(@PathVariable UUID planId, @Valid @RequestBody BulkEdit request);

  /** Saves the compatible part of an edit and skips the rest. */
  @PostMapping(COPY + "/bulk/apply")
  @Operation(summary = "Apply the compatible part of a previewed copy rule edit")
  BulkResult applyCopyRules(@PathVariable UUID planId, @Valid @RequestBody BulkEdit request);

  /** Recovers the persisted bulk-edit result for the authenticated caller. */
  @GetMapping(COPY + "/bulk/{operationId}")
  @Operation(summary = "Recover a committed bulk copy rule result for the signed-in caller")
  BulkResult copyRulesResult(@PathVariable UUID planId, @PathVariable UUID operationId);

  /** Restores every column and type this one bulk edit had changed. */
  @PostMapping(COPY + "/bulk/{operationId}/undo")
  @Operation(summary = "Restore the copy rules that preceded this bulk edit")
  BulkResult undoCopyRules(@PathVariable UUID planId, @PathVariable UUID operationId);

  /** Lists reusable policy versions. */
  @GetMapping("/api/v1/copy-policies")
  @Operation(summary = "List reusable policy versions")
  List<Template> copyPolicyTemplates();

  /** Stores this copy's policy and type rules as a named immutable version. */
  @PostMapping(COPY + "/templates")
  @Operation(summary = "Save the copy's policy and type rules as a named immutable version")
  Template saveCopyPolicyTemplate(@PathVariable UUID planId,
      @Valid @RequestBody SaveTemplate request);

  /**
   * Used as a path segment in the reset endpoint, where Spring converts it by constant name, so
   * the URL must say COLUMN or TYPE.
   */
  @Schema(name = "CopyRuleScope")
  enum Scope {
    COLUMN,
    TYPE;

    /**
     * Returns the kind string used inside the service layer, which differs from the constant name
     * for TYPE: COLUMN gives "COLUMN", TYPE gives "SEMANTIC_TYPE".
     */
    public String kind() {
      return this == COLUMN ? "COLUMN" : "SEMANTIC_TYPE";
    }
  }

  /**
   * A policy selection; the preview basis and operation ID are required when applying.
   */
  @Schema(name = "CopyPolicySelection")
  record Selection(
      @Schema(nullable = true, description = "A preset or the preset of the named version")
      ColumnPolicy.Preset preset,
      @Schema(nullable = true, description = "The immutable reusable policy version to select")
      UUID templateId,
      @Schema(nullable = true, description = "Overrides of the selected policy's general choices")
      Map<ColumnPolicy.Kind, ColumnPolicy.Choice> choices,
      @Schema(nullable = true) ColumnPolicy.Misfit misfit,
      @Schema(nullable = true) Boolean keepTextKeys,
      @Schema(nullable = true, description = "Preview basis, required when applying")
      String basis,
      @Schema(nullable = true, description = "Request ID, required when applying")
      UUID operationId) { }

  /**
   * Unlike Selection, keepTextKeys is a primitive here, so the state always reports a value; only
   * preset, templateId, misfit and lastApplication may be null.
   */
  @Schema(name = "CopyPolicyState", requiredProperties = {
      "planId", "choices", "keepTextKeys", "basis", "inherited",
      "sourceRevision", "draftRevision"
  })
  record State(
      UUID planId,
      @Schema(nullable = true)
      ColumnPolicy.Preset preset,
      @Schema(nullable = true)
      UUID templateId,
      Map<ColumnPolicy.Kind, ColumnPolicy.Choice> choices,
      @Schema(nullable = true)
      ColumnPolicy.Misfit misfit,
      boolean keepTextKeys,
      String basis,
      boolean inherited,
      long sourceRevision,
      long draftRevision,
      @Schema(nullable = true)
      Impact lastApplication) { }

  /**
   * Returned by both preview and apply, so a client can compare the previewed counters with the
   * applied ones, and it reuses the basis for the apply request.
   */
  @Schema(name = "CopyPolicyImpact", requiredProperties = {
      "planId", "basis", "applied", "skipped", "conflicts",
      "retainedOverrides", "changed", "groups",
      "sourceRevision", "draftRevision"
  })
  record Impact(
      UUID planId,
      String basis,
      long applied,
      long skipped,
      long conflicts,
      long retainedOverrides,
      long changed,
      List<Group> groups,
      long sourceRevision,
      long draftRevision) { }

  /**
   * The allowed severities are declared only in the schema; the String field itself accepts any
   * value, and null means no severity.
   */
  @Schema(name = "CopyPolicyGroup", requiredProperties = {"code", "label", "columns"})
  record Group(
      String code,
      String label,
      long columns,
      @Schema(nullable = true, allowableValues = {"INFO", "BLOCKING"})
      String severity) { }

  /**
   * Counts for the grouped outcome view; outsideCopy is reported apart from the groups.
   */
  @Schema(name = "CopyPolicySummary", requiredProperties = {
      "total", "conflicts", "groups", "outsideCopy"
  })
  record Summary(long total, long conflicts, List<Group> groups, long outsideCopy) { }

  /**
   * rows is the requested page, while total and affected are separate counts that do not depend on
   * the page bounds.
   */
  @Schema(name = "CopyPolicyOutcomes", requiredProperties = {
      "planId", "basis", "summary", "rows", "total", "affected",
      "sourceRevision", "draftRevision"
  })
  record Outcomes(
      UUID planId,
      String basis,
      Summary summary,
      List<Row> rows,
      long total,
      long affected,
      long sourceRevision,
      long draftRevision) { }

  /**
   * origin and treatment are always present; rule, ruleTargetId and the problem fields are null
   * when the column has none.
   */
  @Schema(name = "CopyColumnOutcome", requiredProperties = {
      "columnId", "tableId", "table", "column", "origin", "treatment", "overridable"
  })
  record Row(
      UUID columnId,
      UUID tableId,
      String table,
      String column,
      @Schema(nullable = true)
      UUID semanticTypeId,
      @Schema(nullable = true)
      String semanticTypeCode,
      @Schema(nullable = true)
      String typeName,
      @Schema(nullable = true)
      String storedAs,
      @Schema(nullable = true)
      RuleSpec rule,
      String origin,
      @Schema(nullable = true)
      UUID ruleTargetId,
      String treatment,
      @Schema(nullable = true)
      String problemCode,
      @Schema(nullable = true)
      String problemMessage,
      boolean overridable) { }

  /**
   * Every field is required once the body is validated, so a null rule is rejected here; a rule
   * can only be removed through the reset endpoint.
   */
  @Schema(name = "EditCopyPolicyRule")
  record EditRule(
      @NotNull
      Scope scope,
      @NotNull
      UUID targetId,
      @NotNull
      RuleSpec rule,
      @NotBlank
      String basis) { }

  /**
   * The rule in BulkEdit is nullable, so an action can arrive without one.
   */
  @Schema(name = "CopyBulkAction")
  enum BulkAction { SET, RESET }

  /**
   * Per-column outcome of a bulk preview or apply.
   */
  @Schema(name = "CopyBulkStatus")
  enum BulkStatus { APPLIED, SKIPPED, CONFLICT }

  /**
   * Validation rejects an empty list, more than 100 IDs or a null element before the controller
   * runs; for example, 101 IDs fail the size check.
   */
  @Schema(name = "CopyBulkEdit")
  record BulkEdit(
      @NotNull
      @Size(min = 1, max = 100)
      List<@NotNull UUID> columnIds,
      @NotNull
      BulkAction action,
      @Schema(nullable = true)
      RuleSpec rule,
      @Schema(nullable = true, description = "Preview basis, required for applying")
      String basis,
      @Schema(nullable = true, description = "Stable request ID, required for applying")
      UUID operationId) { }

  /**
   * code and message are optional; only the column ID and status are always present.
   */
  @Schema(name = "CopyBulkRow", requiredProperties = {"columnId", "status"})
  record BulkRow(
      UUID columnId,
      BulkStatus status,
      @Schema(nullable = true)
      String code,
      @Schema(nullable = true)
      String message) { }

  /**
   * undone marks the result returned after undoing the bulk edit; the counters and rows use the
   * same shape as an applied result.
   */
  @Schema(name = "CopyBulkResult", requiredProperties = {
      "planId", "basis", "sourceRevision", "draftRevision",
      "applied", "skipped", "conflicts", "rows", "undone"
  })
  record BulkResult(
      UUID planId,
      String basis,
      long sourceRevision,
      long draftRevision,
      long applied,
      long skipped,
      long conflicts,
      List<BulkRow> rows,
      boolean undone) { }

  /**
   * The name must be 1 to 200 characters and not blank, and the basis must be present.
   */
  @Schema(name = "SaveCopyPolicyTemplate")
  record SaveTemplate(
      @NotBlank
      @Size(max = 200)
      String name,
      @NotBlank
      String basis) { }

  /**
   * Listed and saved templates share this shape; version is an int, and preset is always reported.
   */
  @Schema(name = "CopyPolicyTemplate", requiredProperties = {"id", "name", "version", "preset"})
  record Template(UUID id, String name, int version, ColumnPolicy.Preset preset) { }
}
