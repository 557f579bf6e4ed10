/*
 * Adapts the column review service to the column review API: it reads one column's target type,
 * lists a filtered page of columns, and applies or undoes decision batches. Reads call
 * ColumnDecisions directly and map its records to API records. Writes run inside Actor.as for the
 * current caller, and the same caller is also passed to the service. The private helpers convert
 * service records one by one and return null wherever the service value is null, so absent
 * treatments, fits, bases and source changes reach the client as null.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.ColumnDecisions;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnReview;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RestController;

@RestController
class ColumnReviewController implements ColumnReviewApi {

  private final ColumnDecisions decisions;

  ColumnReviewController(ColumnDecisions decisions) {
    this.decisions = decisions;
  }

  @Override
  public ColumnTargetType targetType(UUID sourceId, UUID columnId) {
    var target = decisions.targetType(sourceId, columnId);
    // The fit is not copied from the service result; it is assessed here from the column's source
    // logical type and its target type.
    return new ColumnTargetType(
        target.columnId(),
        target.column(),
        target.nativeType(),
        target.sourceLogicalType(),
        target.targetType(),
        fit(ColumnReview.TargetFit.assess(target.sourceLogicalType(), target.targetType())),
        target.treatmentToken());
  }

  @Override
  public ColumnPage listColumns(UUID sourceId, String tab, String filter, String search,
      String groupBy, String groupKey, String sort, List<UUID> columnIds, int limit, int offset) {
    // Paging and sort travel inside the query record, while the optional column ID list is passed
    // beside it.
    var listed = decisions.list(sourceId, new ColumnReview.Query(tab, filter, search, groupBy, groupKey, sort,
        limit, offset), columnIds);
    var page = listed.page();
    var counts = page.counts();
    // A row's outdated and profiled flags are set by whether its column ID is in the returned
    // sets. Every row gets the page revision and publication, but its classification basis is
    // looked up by its own column ID. Group bases are looked up by group key, and the whole-list
    // basis is the entry stored under the null key.
    return new ColumnPage(
        page.rows().stream().map(row -> row(row,
            listed.outdatedProfiles().contains(row.columnId()),
            listed.profiledColumns().contains(row.columnId()),
            new ReviewedColumn(page.revision(), listed.publication(),
                listed.classificationBases().get(row.columnId())))).toList(),
        page.total(),
        new ColumnCounts(
            counts.toDecide(), counts.decided(), counts.unclassified(),
            counts.lowCertainty(), counts.emptyTables(), counts.newColumns(),
            counts.accepted(), counts.changed(), counts.kept(),
            counts.byRule(), counts.hiddenSourcesToDecide(),
            counts.hiddenSourcesDecided(), counts.sourceChanged(),
            counts.nothingFits()),
        page.groups().stream()
            .map(value -> new ColumnGroup(value.key(), value.label(),
                value.total(), value.open(), value.acceptable(), value.acceptableHigh(),
                value.masked(), value.kept(), value.changed(),
                basis(listed.selectionBases().get(value.key()))))
            .toList(),
        page.revision(), listed.commentSearchLimited(),
        basis(listed.selectionBases().get(null)));
  }

  @Override
  public ColumnDecisionResult decideColumns(UUID sourceId, ColumnDecisionRequest request) {
    var matching = request.matching();
    // A matching query is rebuilt with no sort, a limit of 1 and an offset of 0, so it selects
    // columns rather than paging them. highCertaintyOnly is true only when the request sends TRUE,
    // so null counts as false. No RuleSpec is built when the request has no treatment.
    var change = new ColumnDecisions.Change(
        request.action(), request.columnIds(),
        matching == null ? null : new ColumnReview.Query(
            matching.tab(), matching.filter(), matching.search(),
            matching.groupBy(), matching.groupKey(), null, 1, 0,
            Boolean.TRUE.equals(matching.highCertaintyOnly())),
        request.treatment() == null ? null : new RuleSpec(request.treatment().algorithmCode(),
            request.treatment().algorithmVersion(), request.treatment().parameters(),
            request.treatment().consistencyKey()),
        request.reason(), request.semanticTypeId(), request.sensitivity(),
        request.expectedTreatments(), request.targetType(),
        request.expectedSelection());
    // The caller is resolved twice: once to set the acting identity around the call and once as
    // the service's explicit argument.
    return result(Actor.as(Roles.caller(), () -> decisions.apply(
        sourceId, change, Roles.caller())));
  }

  @Override
  public ColumnDecisionResult undoDecisions(UUID batchId) {
    // Undo is keyed only by batch ID, so the source is not part of this request.
    return result(Actor.as(Roles.caller(), () -> decisions.undo(
        batchId, Roles.caller())));
  }

  /**
   * Converts an applied batch into the response, copying skipped columns with their code and
   * message and converting each target-type fit while keeping its map key.
   */
  private static ColumnDecisionResult result(ColumnDecisions.Applied applied) {
    return new ColumnDecisionResult(
        applied.batchId(), applied.changed(),
        applied.skipped().stream()
            .map(value -> new SkippedColumn(value.columnId(), value.code(), value.message()))
            .toList(),
        applied.targetTypeFits().entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey, entry -> fit(entry.getValue()))));
  }

  private static TargetTypeFit fit(ColumnReview.TargetFit fit) {
    return fit == null ? null : new TargetTypeFit(fit.level(), fit.reason());
  }

  private static ColumnTreatmentView treatment(RuleSpec spec) {
    return spec == null ? null : new ColumnTreatmentView(
        spec.code(), spec.version(), spec.parameters(), spec.consistencyKey());
  }

  private static ColumnSelectionBasis basis(ColumnDecisions.SelectionBasis value) {
    return value == null ? null : new ColumnSelectionBasis(value.all(), value.high());
  }

  /**
   * The row's value type is sent as its name() string, and each hidden source is reduced to its
   * kind, trigger and enabled flag.
   */
  private static ColumnRow row(ColumnReview.Row row, boolean outdatedProfile, boolean profiled,
      ReviewedColumn reviewed) {
    return new ColumnRow(
        row.columnId(), row.tableId(), row.schema(), row.table(), row.tableComment(), row.column(),
        row.columnComment(), row.nativeType(), row.valueType().name(), row.typeCode(),
        row.typeName(), row.certainty(), row.sensitive(), treatment(row.proposal()),
        row.proposalSource(), row.state(), treatment(row.chosen()),
        row.keepReason(), row.decidedBy(), row.decidedAt(),
        row.tableEmpty(), row.newColumn(),
        row.changedFromProposal(), row.ruleReason(),
        row.charLength(), row.numericPrecision(), row.numericScale(),
        row.key(), row.nullable(), row.treatmentToken(),
        row.hiddenSources().stream()
            .map(hidden -> new HiddenSourceView(hidden.kind(), hidden.trigger(), hidden.enabled()))
            .toList(),
        row.sourceLogicalType(), row.targetType(),
        fit(row.targetTypeFit()), row.sourceChange() == null ? null : new ColumnSourceChange(
            row.sourceChange().changeId(), row.sourceChange().change(),
            row.sourceChange().scanSeq(), row.sourceChange().revision(),
            row.sourceChange().severity(), row.sourceChange().closesBy()),
        row.valueKind(), row.policyResult(), outdatedProfile, profiled,
        reviewed);
  }
}
