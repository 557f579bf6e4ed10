/*
 * Defines the records that the work API receives and returns, nested in a class that cannot be
 * instantiated. Start, Submit (with its proposal, question and answer inputs), Review and
 * Transition carry requests. Item, Proposal, Batch, Context and WorkTablePage carry replies and
 * are built from the smaller shared records such as Target, Rule and BasisInfo. Batch and Context
 * each embed a full Item as their status. The records have no bodies, so rules stated in Schema
 * descriptions, such as the item limit or "exactly one kind", are documented here but not checked
 * here.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.core.rules.Algorithm;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Work values exposed by the API. */
public final class WorkViews {

  /**
   * The private constructor leaves the class usable only as a holder for the nested records.
   */
  private WorkViews() {}

  @Schema(
      name = "WorkStart",
      description = "Masking work on an existing plan. Empty tables means the whole plan.")
  public record Start(UUID planId, String task, String goal, List<UUID> tables) {}

  @Schema(name = "WorkTarget", description = "One scoped target and the basis returned by a context read")
  public record Target(String kind, UUID id, String basis) {}

  @Schema(name = "WorkRule", description = "An algorithm from the Provisioner catalog; no masking key material")
  public record Rule(String code, int version, Map<String, Object> parameters, String consistencyKey) {}

  @Schema(
      name = "WorkClassificationChange",
      description =
          "One semantic type of a column with its sensitivity."
              + " Status defaults to ACCEPTED; REJECTED records that the type does not apply.")
  public record ClassificationChange(UUID semanticTypeId, String sensitivity, String status) {}

  @Schema(
      name = "WorkSubsetChange",
      description =
          "The subset mode of a table: ROOT, REACHED, ALL_ROWS, EMPTY or EXCLUDE."
              + " The start-row choice and row exclusions stay as a person set them.")
  public record SubsetChange(String mode) {}

  @Schema(
      name = "WorkProposalInput",
      description =
          "Proposed rule, keep reason, classification or subset mode: exactly one kind."
              + " Replaces creates a new revision of a proposal.")
  public record ProposalInput(
      Target target,
      Rule rule,
      @Schema(maxLength = 2000) String keepReason,
      @Schema(description = "For a COLUMN target") ClassificationChange classification,
      @Schema(description = "For a TABLE target") SubsetChange subset,
      String explanation,
      double confidence,
      List<UUID> evidence,
      String dependencyGroup,
      UUID replaces) {}

  @Schema(name = "WorkQuestionInput")
  public record QuestionInput(String text, Target target) {}

  @Schema(name = "WorkAnswerInput")
  public record AnswerInput(UUID questionId, String answer) {}

  @Schema(name = "WorkSubmit", description = "Idempotent contribution. At most 200 total items.")
  public record Submit(
      String key,
      List<ProposalInput> proposals,
      List<UUID> withdraw,
      List<QuestionInput> questions,
      List<AnswerInput> answers) {}

  @Schema(
      name = "WorkReview",
      description =
          "Review selection. A dependency group is expanded automatically."
              + " Expected basis is required per selected proposal.")
  public record Review(
      String action,
      List<UUID> proposals,
      Map<UUID, String> bases,
      Map<UUID, String> keepReasons,
      String note) {}

  @Schema(name = "WorkTransition")
  public record Transition(String action, String reason, long expectedVersion) {}

  @Schema(name = "WorkProposal")
  public record Proposal(
      UUID id,
      UUID batchId,
      int position,
      Target target,
      Rule rule,
      String keepReason,
      ClassificationChange classification,
      SubsetChange subset,
      String explanation,
      double confidence,
      List<UUID> evidence,
      String dependencyGroup,
      UUID replaces,
      String status,
      String problem,
      String submittedBy,
      String application,
      String reviewedBy,
      String note,
      Long appliedRevision,
      BasisInfo readBasis,
      Map<UUID, Long> evidenceRevisions,
      TargetState currentState,
      List<UUID> requiredKeepReasons,
      long requiredKeepReasonCount) {}

  @Schema(name = "WorkTargetState", description = "Current rule and changed basis categories; no prior source values")
  public record TargetState(String basis, Rule resolvedRule, List<String> changedFields) {}

  @Schema(name = "AppliedWorkChange", description = "Audited origin of masking proposals applied to one plan")
  public record AppliedChange(
      long revision, Instant time, String person, String application, UUID batchId) {}

  @Schema(name = "WorkBasisInfo")
  public record BasisInfo(
      long indexerRevision, long designerRevision, String fingerprint) {}

  @Schema(name = "WorkBlocker")
  public record Blocker(String code, String message, UUID targetId, String targetName) {}

  @Schema(name = "WorkQuestion")
  public record Question(
      UUID id,
      String text,
      Target target,
      String status,
      String answer,
      String answeredBy,
      String channel,
      Instant answeredAt) {}

  @Schema(name = "WorkEvent")
  public record Event(
      UUID id,
      UUID objectId,
      String action,
      String person,
      String application,
      String detail,
      Instant time) {}

  @Schema(name = "WorkItem")
  public record Item(
      UUID id,
      UUID planId,
      UUID sourceId,
      String task,
      String goal,
      List<UUID> tables,
      long indexerRevision,
      long designerRevision,
      String status,
      String createdBy,
      String application,
      Instant createdAt,
      long version,
      List<Proposal> proposals,
      List<Question> questions,
      List<Event> history,
      Map<String, Long> progress,
      List<String> next,
      List<Blocker> blockers,
      List<Proposal> changes,
      Map<String, Integer> nextOffsets,
      UUID changeCursor,
      long draftVersion,
      List<Target> pendingTargets,
      String ref,
      String planName,
      String sourceName) {}

  @Schema(name = "WorkBatch")
  public record Batch(
      UUID id, UUID workId, String key, List<Proposal> proposals, Item status) {}

  @Schema(name = "WorkColumn")
  public record Column(
      UUID id,
      UUID tableId,
      String name,
      String valueType,
      boolean nullable,
      boolean computed,
      String basis,
      Object resolvedRule,
      Object classifications,
      String keepReason,
      Object privacy,
      String comment,
      List<Finding> findings,
      List<Statistic> statistics,
      @Schema(description = "Declared database type; no expressions or source values")
          String nativeType,
      @Schema(description = "Maximum declared characters, when known") Long charLength,
      @Schema(description = "Maximum declared bytes, when known") Long byteLength,
      String lengthSemantics,
      Integer numericPrecision,
      Integer numericScale,
      @Schema(description = "Whether the column is in a key or link, so it needs a unique rule")
          boolean key,
      @Schema(
              description =
                  "Codes of the algorithms that fit the column: its value type, unique for"
                      + " keys, KEEP only when computed")
          List<String> offered) {}

  @Schema(name = "WorkFinding", description = "A sensitive finding with its score; no sample values")
  public record Finding(UUID columnId, String domainCode, double score) {}

  @Schema(
      name = "WorkStatistic",
      description = "Aggregate measurements only. No source values or histogram payloads.")
  public record Statistic(
      UUID objectId,
      long objectVersion,
      String metric,
      String method,
      String status,
      BigDecimal quantity) {}

  @Schema(name = "WorkTable")
  public record Table(
      UUID id,
      String schema,
      String name,
      long columns,
      long openTargets,
      String basis,
      String comment,
      List<Statistic> statistics) {}

  /**
   * Unlike the other records, this one and WorkTablePage carry no Schema annotation.
   */
  public record WorkTableHeader(UUID id, String schema, String name, int columnCount) {}

  /**
   * nextOffset is an Integer and may be null; remaining is a primitive int.
   */
  public record WorkTablePage(
      UUID workId,
      long indexerRevision,
      List<WorkTableHeader> tables,
      Integer nextOffset,
      int remaining) {}

  @Schema(name = "WorkContext")
  public record Context(
      UUID workId,
      long indexerRevision,
      List<Table> tables,
      List<Column> columns,
      Object links,
      Object keys,
      Object semanticTypes,
      List<Algorithm> algorithms,
      Object blockers,
      String cursor,
      boolean truncated,
      String guidance,
      Item status,
      long remaining,
      @Schema(
              description =
                  "Active non-secret key names. Use one exactly as consistencyKey. Empty without"
                      + " defaultKey means ask an administrator to register a key in Workbench.")
          List<String> maskingKeys,
      @Schema(
              description =
                  "Whether a keyed rule may name a new key or none: the suite then makes the key"
                      + " on first use, and no name means \"default\".")
          boolean defaultKey) {}
}
