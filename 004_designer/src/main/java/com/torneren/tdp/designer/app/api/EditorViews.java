/*
 * Defines the JSON request and response shapes of the designer's editing API as records nested in
 * one holder class, grouped into plans, subset settings, treatment rules, semantics, manual
 * dependencies, review and release checks, and releases. Views sent to the editor carry who
 * decided, when, and a long version number; the matching request record sends that number back as
 * expectedVersion, so a stale edit can be told apart from a current one. Small shared records such
 * as Condition, SortKey, Rate, RootSelector and ChildSelector nest inside subset tables and links.
 * Coded values travel as plain strings whose accepted set is listed in the schema, and only a
 * @Pattern, as on RuleRequest.targetKind or SemanticTypeRequest.code, restricts them during
 * validation. Jakarta constraints act only when a record is validated, while @Schema only shapes
 * the published OpenAPI description.
 */
package com.torneren.tdp.designer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The records inside are implicitly static, so they need no EditorViews instance. Those declared
 * without a modifier are package-private and usable only inside com.torneren.tdp.designer.app.api;
 * ReviewItem is the one public record here and can be referenced from other packages.
 */
public final class EditorViews {

    /**
     * The only constructor is private and the class is final, so it can be neither instantiated
     * nor subclassed from outside; it serves purely as a namespace for the nested types.
     */
    private EditorViews() {}

    /** Which start rows a ROOT table takes. Order, limit and sample apply to the rows that
     *  pass the condition. */
    @Schema(description = "Which start rows a ROOT table takes. "
        + "Order, limit and sample apply to the rows that pass the condition.")
    record RootSelector(
        @Schema(nullable = true) Condition condition,
        @Schema(nullable = true, description = "Required with a limit") List<SortKey> order,
        @Schema(nullable = true, minimum = "1") Long limit,
        @Schema(nullable = true) Rate sample) {}

    /**
     * Worked example: keep 3 and per 100 take about 3 of each 100 candidate rows, and keep equal
     * to per takes them all. The minimum of 1 on both values is stated in the schema only, with no
     * constraint annotation on these components. RootSelector.sample and ChildSelector.sample both
     * use this shape.
     */
    @Schema(description = "Keep `keep` rows of every `per`, chosen by a hash of the row key")
    record Rate(
        @Schema(minimum = "1", requiredMode = REQUIRED) int keep,
        @Schema(minimum = "1", requiredMode = REQUIRED) int per) {}

    /**
     * RootSelector.order and ChildSelector.order are lists of this record. Making descending a
     * boxed Boolean lets a client leave it out entirely; it then arrives as null rather than
     * false, and the schema description documents null as meaning ascending.
     */
    @Schema(description = "One sort column")
    record SortKey(
        @Schema(requiredMode = REQUIRED) UUID columnId,
        @Schema(nullable = true, description = "Default false") Boolean descending) {}

    /** Which children a SUBSET link takes for each parent. */
    @Schema(description = "Which children a SUBSET link takes for each parent")
    record ChildSelector(
        @Schema(nullable = true, minimum = "1") Integer limitPerParent,
        @Schema(nullable = true) List<SortKey> order,
        @Schema(nullable = true) Rate sample) {}

    /** A condition: an SQL condition as it would follow WHERE, or a list of key values. */
    @Schema(description = "A condition: an SQL condition as it would follow WHERE, "
        + "or a list of key values")
    record Condition(
        @Schema(allowableValues = {"SQL", "ID_LIST"}, requiredMode = REQUIRED)
        String kind,
        @Schema(nullable = true, description = "For SQL", example = "COUNTRY = 'CH'") String sql,
        @Schema(nullable = true, description = "For ID_LIST: indexer column ID") UUID columnId,
        @Schema(nullable = true, description = "For ID_LIST: the values, as strings or integers")
        List<Object> values) {}

    // ============================================================================================
    // Plans
    // ============================================================================================

    @Schema(description = "A plan: the unit people edit, approve and run, for one source")
    record Plan(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(example = "Developer copy", requiredMode = REQUIRED) String name,
        @Schema(description = "Indexer source ID", requiredMode = REQUIRED) UUID sourceId,
        @Schema(nullable = true, description = "What the plan is for") String purpose,
        @Schema(description = "A column without a rule stops the release: BLOCK is the only value",
            allowableValues = "BLOCK", requiredMode = REQUIRED) String unknownColumnAction,
        @Schema(description = "TWO_PERSONS: the approver is not the person who proposed the "
            + "version. SECOND_PERSON_FOR_EXCEPTIONS: the same, only when the version keeps a "
            + "column real that has detected sensitive data",
            allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"},
            requiredMode = REQUIRED) String approval,
        @Schema(description = "The most rows a subset may select", minimum = "1",
            requiredMode = REQUIRED) long rowBudget,
        @Schema(description = "Who changed the plan settings last", requiredMode = REQUIRED)
        String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true, description = "The newest version, if any") VersionSummary latestVersion,
        @Schema(description = "Open review items", requiredMode = REQUIRED) int openReviewItems,
        @Schema(description = "Optimistic version of this draft object") long version,
        @Schema(nullable = true, description = "Preset explicitly selected for this copy")
        ColumnPolicy.Preset copyPolicyPreset) {}

    @Schema(description = "A new plan. Copying requires the same source.")
    record CreatePlan(
        @NotBlank @Size(max = 200) @Schema(maxLength = 200, requiredMode = REQUIRED) String name,
        @NotNull @Schema(requiredMode = REQUIRED) UUID sourceId,
        @Schema(nullable = true) String purpose,
        @Schema(nullable = true, description = "Default BLOCK", allowableValues = "BLOCK")
        String unknownColumnAction,
        @Schema(nullable = true, description = "Default: the approval setting of the source",
            allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"})
        String approval,
        @Schema(nullable = true, description = "Default 1000000", minimum = "1") Long rowBudget,
        @Schema(nullable = true, description = "A plan of the same source to copy") UUID copyFrom,
        @Schema(nullable = true, description = "A plan of the same source whose row selection to reuse")
        UUID copyRowsFrom,
        @Schema(nullable = true, description = "Starting value treatment for the saved copy")
        ColumnPolicy.Preset copyPolicyPreset,
        @Schema(nullable = true, description = "Select all tables in the current source publication")
        Boolean wholeDatabase) {}

    @Schema(description = "Changed plan settings; absent fields stay as they are")
    record PlanUpdate(
        @Schema(nullable = true, maxLength = 200) String name,
        @Schema(nullable = true) String purpose,
        @Schema(nullable = true, allowableValues = "BLOCK") String unknownColumnAction,
        @Schema(nullable = true, allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"})
        String approval,
        @Schema(nullable = true, minimum = "1") Long rowBudget,
        @NotNull @Min(-1)
        @Schema(description = "Required version read by the editor; -1 for a new row. "
            + "A changed version returns 409", minimum = "-1", requiredMode = REQUIRED)
        Long expectedVersion) {}

    // ============================================================================================
    // Subset
    // ============================================================================================

    @Schema(description = "The subset settings of a plan: tables with a mode and links with a "
        + "decision")
    record Subset(
        @Schema(requiredMode = REQUIRED) List<SubsetTable> tables,
        @Schema(requiredMode = REQUIRED) List<SubsetEdge> edges) {}

    /**
     * In this view rowExclusions is marked required, while SubsetTableRequest lets it be null, so
     * a client reading a stored table gets a list, which may be empty. The version here is what
     * the editor must return as SubsetTableRequest.expectedVersion on the next save.
     */
    @Schema(description = "The setting for one table. A table without a setting gets the rows "
        + "the walk reaches.")
    record SubsetTable(
        @Schema(description = "Indexer table ID", requiredMode = REQUIRED) UUID tableId,
        @Schema(allowableValues = {"ROOT", "REACHED", "ALL_ROWS", "EMPTY", "EXCLUDE"},
            requiredMode = REQUIRED) String mode,
        @Schema(nullable = true, description = "Only for ROOT") RootSelector selector,
        @Schema(description = "Rows never taken, however they are reached; for ROOT, REACHED "
            + "and ALL_ROWS", requiredMode = REQUIRED) List<Condition> rowExclusions,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    @Schema(description = "A table setting to store")
    record SubsetTableRequest(
        @Schema(allowableValues = {"ROOT", "REACHED", "ALL_ROWS", "EMPTY", "EXCLUDE"},
            requiredMode = REQUIRED) String mode,
        @Schema(nullable = true) RootSelector selector,
        @Schema(nullable = true) List<Condition> rowExclusions,
        @Schema(nullable = true) String note,
        @NotNull @Min(-1)
        @Schema(description = "Required version read by the editor; -1 for a new row. "
            + "A changed version returns 409", minimum = "-1", requiredMode = REQUIRED)
        Long expectedVersion) {}

    /**
     * linkId can name either an indexer link or a ManualLink.id, so both kinds of link are decided
     * in one list. forParentRows is a primitive boolean here and always holds a value, unlike the
     * nullable Boolean in SubsetEdgeRequest.
     */
    @Schema(description = "The decision for one link: which children the walk takes from a "
        + "parent row")
    record SubsetEdge(
        @Schema(description = "Indexer link ID, or the ID of a manual link", requiredMode = REQUIRED)
        UUID linkId,
        @Schema(allowableValues = {"ALL", "SUBSET", "NONE"}, requiredMode = REQUIRED)
        String childMode,
        @Schema(nullable = true, description = "Required for SUBSET") ChildSelector childSelector,
        @Schema(nullable = true, description = "Which children qualify, for ALL and SUBSET") Condition childFilter,
        @Schema(description = "false: rows added only because a selected row refers to them take no "
            + "children over this link", requiredMode = REQUIRED)
        boolean forParentRows,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    /**
     * Three possible inputs for forParentRows (null, true, false) collapse into the two states of
     * SubsetEdge.forParentRows. Following the description, a request that omits the field is
     * stored and later read back as true.
     */
    @Schema(description = "A link decision to store")
    record SubsetEdgeRequest(
        @Schema(allowableValues = {"ALL", "SUBSET", "NONE"}, requiredMode = REQUIRED)
        String childMode,
        @Schema(nullable = true) ChildSelector childSelector,
        @Schema(nullable = true) Condition childFilter,
        @Schema(nullable = true, description = "false: rows added only because a selected row refers to them take no "
            + "children over this link; absent means true. Ignored for NONE")
        Boolean forParentRows,
        @Schema(nullable = true) String note,
        @NotNull @Min(-1)
        @Schema(description = "Required version read by the editor; -1 for a new row. "
            + "A changed version returns 409", minimum = "-1", requiredMode = REQUIRED)
        Long expectedVersion) {}

    // ============================================================================================
    // Treatment
    // ============================================================================================

    @Schema(description = "Treat one target with one algorithm. Without a plan it is the global "
        + "rule of a semantic type.")
    record Rule(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(nullable = true, description = "Empty for a global rule") UUID planId,
        @Schema(allowableValues = {"SEMANTIC_TYPE", "TABLE", "COLUMN"}, requiredMode = REQUIRED)
        String targetKind,
        @Schema(description = "Semantic type ID, or indexer table or column ID",
            requiredMode = REQUIRED) UUID targetId,
        @Schema(example = "FAKE_EMAIL", description = "A code of the provisioner's algorithm catalog",
            requiredMode = REQUIRED) String algorithmCode,
        @Schema(example = "1", requiredMode = REQUIRED) String algorithmVersion,
        @Schema(description = "Strings, integers or booleans by parameter name", requiredMode = REQUIRED)
        Map<String, Object> parameters,
        @Schema(nullable = true, description = "Same text, same masking key") String consistencyKey,
        @Schema(allowableValues = {"BUILT_IN", "USER"}, requiredMode = REQUIRED) String origin,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    @Schema(description = "A rule to store. There is one rule per plan, or global, and target; "
        + "storing replaces it.")
    record RuleRequest(
        @Schema(nullable = true, description = "Empty for a global rule, which needs targetKind SEMANTIC_TYPE "
            + "and explicit Designer configuration read/edit rights") UUID planId,
        @Pattern(regexp = "SEMANTIC_TYPE|TABLE|COLUMN")
        @NotNull
        @Schema(allowableValues = {"SEMANTIC_TYPE", "TABLE", "COLUMN"}, requiredMode = REQUIRED)
        String targetKind,
        @NotNull @Schema(requiredMode = REQUIRED) UUID targetId,
        @NotBlank @Size(max = 40) @Schema(maxLength = 40, requiredMode = REQUIRED) String algorithmCode,
        @Pattern(regexp = "^[0-9]{1,9}$")
        @NotBlank
        @Schema(requiredMode = REQUIRED) String algorithmVersion,
        @Schema(nullable = true) Map<String, Object> parameters,
        @Schema(nullable = true) String consistencyKey,
        @Schema(nullable = true) String note,
        @NotNull @Min(-1)
        @Schema(description = "Required version read by the editor; -1 for a new row. "
            + "A changed version returns 409", minimum = "-1", requiredMode = REQUIRED)
        Long expectedVersion) {}

    // ============================================================================================
    // Semantics
    // ============================================================================================

    @Schema(description = "A meaning a column can have. Rules for a type cover every column with "
        + "that meaning.")
    record SemanticType(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(example = "EMAIL", requiredMode = REQUIRED) String code,
        @Schema(example = "Email address", requiredMode = REQUIRED) String name,
        @Schema(nullable = true) UUID parentId,
        @Schema(nullable = true, description = "The indexer domain that suggests this type", example = "email_address")
        String domainCode,
        @Schema(allowableValues = {"BUILT_IN", "USER"}, requiredMode = REQUIRED) String origin,
        @Schema(allowableValues = {"ACTIVE", "DISABLED"}, requiredMode = REQUIRED) String status,
        @Schema(nullable = true, description = "What the type means, for people") String description,
        @Schema(nullable = true, description = "Default sensitivity of its columns. With DIRECT_ID, QUASI_ID or "
            + "SENSITIVE, findings of its domain count as sensitive; built-in sensitive domains "
            + "always count. Empty when a person decides per column.",
            allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"}) String sensitivity,
        @Schema(description = "Send it back to change the type", requiredMode = REQUIRED) long version) {}

    /**
     * The code regex asks for one capital letter followed by 0 to 99 capitals, digits or
     * underscores, which gives 1 to 100 characters in total. That matches the schema's maxLength
     * of 100, while the schema pattern with * gives the character set only. For example, "EMAIL"
     * and "X_1" pass, but "email", "_X" and "9A" fail. No origin or status is accepted, so a
     * client cannot choose them when creating a type.
     */
    @Schema(description = "A new semantic type of your own")
    record SemanticTypeRequest(
        @NotBlank @Pattern(regexp = "^[A-Z][A-Z0-9_]{0,99}$")
        @Schema(maxLength = 100, pattern = "^[A-Z][A-Z0-9_]*$", requiredMode = REQUIRED)
        String code,
        @NotBlank @Size(max = 200) @Schema(maxLength = 200, requiredMode = REQUIRED) String name,
        @Schema(nullable = true) UUID parentId,
        @Size(max = 100)
        @Schema(nullable = true, description = "An indexer domain whose findings suggest this type", maxLength = 100)
        String domainCode,
        @Size(max = 1000) @Schema(nullable = true, maxLength = 1000) String description,
        @Schema(nullable = true, allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"})
        String sensitivity) {}

    @Schema(description = "A change to a semantic type. The code and origin stay. All fields are "
        + "written; send the current values of those you keep.")
    record SemanticTypeChange(
        @NotBlank @Size(max = 200) @Schema(maxLength = 200, requiredMode = REQUIRED) String name,
        @Size(max = 1000) @Schema(nullable = true, maxLength = 1000) String description,
        @Schema(nullable = true) UUID parentId,
        @Size(max = 100) @Schema(nullable = true, maxLength = 100) String domainCode,
        @Schema(nullable = true, allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"})
        String sensitivity,
        @NotNull
        @Schema(description = "A disabled type is not offered for new assignments; columns that "
            + "have it keep it", allowableValues = {"ACTIVE", "DISABLED"}, requiredMode = REQUIRED)
        String status,
        @NotNull @Schema(description = "The version you read; a changed type returns 409",
            requiredMode = REQUIRED) Long expectedVersion) {}

    /**
     * Each record holds exactly one semanticTypeId, and ClassificationRequest allows several types
     * per column, so several Classification records can share one columnId, each with its own
     * type, sensitivity and status. basedOnRevision records the indexer revision behind the
     * decision.
     */
    @Schema(description = "A person's decision about what a column contains")
    record Classification(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(description = "Indexer column ID", requiredMode = REQUIRED) UUID columnId,
        @Schema(requiredMode = REQUIRED) UUID semanticTypeId,
        @Schema(description = "DIRECT_ID on a key column masks the key and every column that refers to it",
            allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"}, requiredMode = REQUIRED)
        String sensitivity,
        @Schema(description = "INFERRED: a person accepted the indexer's suggestion",
            allowableValues = {"INFERRED", "MANUAL"}, requiredMode = REQUIRED) String origin,
        @Schema(allowableValues = {"ACCEPTED", "REJECTED"}, requiredMode = REQUIRED) String status,
        @Schema(description = "The indexer revision the person looked at", requiredMode = REQUIRED)
        long basedOnRevision,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(nullable = true, description = "The recognition review owning an inferred choice; absent after "
            + "a manual classification write") UUID candidateReviewId) {}

    /**
     * The column being classified is not named in the body. Apart from the schema markings,
     * nothing here is constrained: basedOnPublication is marked required, but basedOnBasis carries
     * neither a required nor a nullable marking.
     */
    @Schema(description = "The types of one column, stored together. A column can have several "
        + "types, for example free text with names.")
    record ClassificationRequest(
        @Schema(requiredMode = REQUIRED) List<TypeChoice> types,
        @Schema(description = "The indexer revision the person looked at", requiredMode = REQUIRED)
        long basedOnRevision,
        @Schema(nullable = true) String note,
        @Schema(description = "Publication shown with the reviewed column", requiredMode = REQUIRED)
        String basedOnPublication,
        @Schema(description = "Fingerprint returned with the reviewed column. Allows the same "
            + "evidence in a newer publication.") String basedOnBasis) {}

    /**
     * This record is the single-type counterpart of ClassificationRequest. It carries one
     * TypeChoice instead of a list and shares the same revision, publication and fingerprint
     * fields.
     */
    @Schema(description = "One classification to add or change. Other types and their review "
        + "metadata stay unchanged.")
    record ClassificationChoiceRequest(
        @Schema(requiredMode = REQUIRED) TypeChoice type,
        @Schema(description = "The indexer revision the person looked at", requiredMode = REQUIRED)
        long basedOnRevision,
        @Schema(nullable = true) String note,
        @Schema(description = "Publication shown with the reviewed column", requiredMode = REQUIRED)
        String basedOnPublication,
        @Schema(description = "Fingerprint returned with the reviewed column. Allows the same "
            + "evidence in a newer publication.") String basedOnBasis) {}

    /**
     * The four fields use the same names and allowed values as the matching fields of
     * Classification. status alone may be null, and the description documents null as meaning
     * ACCEPTED.
     */
    @Schema(description = "One type of a column")
    record TypeChoice(
        @Schema(requiredMode = REQUIRED) UUID semanticTypeId,
        @Schema(allowableValues = {"DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE"},
            requiredMode = REQUIRED) String sensitivity,
        @Schema(allowableValues = {"INFERRED", "MANUAL"}, requiredMode = REQUIRED) String origin,
        @Schema(nullable = true, allowableValues = {"ACCEPTED", "REJECTED"},
            description = "Default ACCEPTED") String status) {}

    /**
     * kind tells whether indexerObjectId names an inferred LINK or KEY. The version shown here
     * goes back as DecisionRequest.expectedVersion when the verdict is changed.
     */
    @Schema(description = "A person's verdict on a link or key the indexer inferred. Without a "
        + "verdict it is not used.")
    record Decision(
        @Schema(description = "The indexer's stable ID of the inferred link or key",
            requiredMode = REQUIRED) UUID indexerObjectId,
        @Schema(allowableValues = {"LINK", "KEY"}, requiredMode = REQUIRED) String kind,
        @Schema(allowableValues = {"ACCEPTED", "REJECTED"}, requiredMode = REQUIRED) String status,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    /**
     * The body carries no indexerObjectId, so the verdict's object is not named in it. Here
     * expectedVersion has no constraint annotations, and its floor of -1 is documented only in the
     * schema.
     */
    @Schema(description = "A verdict to store")
    record DecisionRequest(
        @Schema(allowableValues = {"LINK", "KEY"}, requiredMode = REQUIRED) String kind,
        @Schema(allowableValues = {"ACCEPTED", "REJECTED"}, requiredMode = REQUIRED) String status,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(nullable = true) String note,
        @Schema(description = "Required version read by the editor; -1 for a new row. "
            + "A changed version returns 409", minimum = "-1", requiredMode = REQUIRED)
        Long expectedVersion) {}

    // ============================================================================================
    // Manual dependencies
    // ============================================================================================

    @Schema(description = "A link between two tables that a person added; it exists only in the designer")
    record ManualLink(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(requiredMode = REQUIRED) UUID sourceId,
        @Schema(requiredMode = REQUIRED) UUID childTableId,
        @Schema(requiredMode = REQUIRED) UUID parentTableId,
        @Schema(description = "Column pairs in key order", requiredMode = REQUIRED) List<ColumnPair> pairs,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    /**
     * No sourceId and no expectedVersion appear in the body, since this request only adds a link.
     * Worked example: a child referencing a two-column parent key (A, B) through columns (X, Y)
     * sends pairs [(X, A), (Y, B)]. The position of each pair in the list gives its place in the
     * key.
     */
    @Schema(description = "A manual link to add")
    record ManualLinkRequest(
        @Schema(requiredMode = REQUIRED) UUID childTableId,
        @Schema(requiredMode = REQUIRED) UUID parentTableId,
        @Schema(minLength = 1, requiredMode = REQUIRED) List<ColumnPair> pairs,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(nullable = true) String note) {}

    /**
     * A pair carries no position of its own. Its place in ManualLink.pairs or
     * ManualLinkRequest.pairs is what ties it to its column of the key, so reordering the list
     * changes which pair belongs to which key column.
     */
    @Schema(description = "A child column and the parent column it refers to")
    record ColumnPair(
        @Schema(requiredMode = REQUIRED) UUID childColumnId,
        @Schema(requiredMode = REQUIRED) UUID parentColumnId) {}

    /**
     * The record holds tableId but no sourceId, whereas ManualKeyRequest takes a sourceId. Both
     * columnIds lists are ordered, and the first ID is the first key column.
     */
    @Schema(description = "A unique key that a person added; it exists only in the designer")
    record ManualKey(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(requiredMode = REQUIRED) UUID tableId,
        @Schema(description = "Columns in key order", requiredMode = REQUIRED) List<UUID> columnIds,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(requiredMode = REQUIRED) String decidedBy,
        @Schema(requiredMode = REQUIRED) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(description = "Optimistic version of this draft object") long version) {}

    /**
     * A single-column key is a list with one ID. The schema marks the list with at least one
     * element, but no constraint annotation checks it here.
     */
    @Schema(description = "A manual key to add")
    record ManualKeyRequest(
        @Schema(requiredMode = REQUIRED) UUID sourceId,
        @Schema(requiredMode = REQUIRED) UUID tableId,
        @Schema(minLength = 1, requiredMode = REQUIRED) List<UUID> columnIds,
        @Schema(requiredMode = REQUIRED) long basedOnRevision,
        @Schema(nullable = true) String note) {}

    // ============================================================================================
    // Reviews and release checks
    // ============================================================================================

    @Schema(description = "An entry on the review-again list of a plan")
    public record ReviewItem(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(nullable = true) UUID planId,
        @Schema(allowableValues = {"INDEXER_OBJECT", "CLASSIFICATION", "DECISION",
                "MANUAL_RELATIONSHIP", "MANUAL_KEY", "RULE"}, requiredMode = REQUIRED)
        String objectKind,
        @Schema(requiredMode = REQUIRED) UUID objectId,
        @Schema(example = "COLUMN_TYPE_CHANGED", requiredMode = REQUIRED) String reason,
        @Schema(allowableValues = {"INFO", "REVIEW", "BLOCKING"}, requiredMode = REQUIRED)
        String severity,
        @Schema(requiredMode = REQUIRED) long indexerRevision,
        @Schema(allowableValues = {"OPEN", "RESOLVED", "DISMISSED"}, requiredMode = REQUIRED)
        String status,
        @Schema(nullable = true) String decidedBy,
        @Schema(nullable = true) Instant decidedAt,
        @Schema(nullable = true) String note,
        @Schema(nullable = true, description = "Catalog revision confirmed when resolving a source change")
        Long reviewedRevision) {}

    /**
     * status allows only RESOLVED or DISMISSED, so this request closes a ReviewItem and cannot set
     * it back to OPEN. For catalog changes, sourceRevision is the revision the person confirmed,
     * and it corresponds to ReviewItem.reviewedRevision.
     */
    @Schema(description = "Closes a review item")
    record ReviewResolution(
        @Schema(allowableValues = {"RESOLVED", "DISMISSED"}, requiredMode = REQUIRED) String status,
        @Schema(nullable = true) String note,
        @Schema(nullable = true, description = "Required for catalog changes: the current revision reviewed by the person")
        Long sourceRevision) {}

    @Schema(description = "What stops a plan from being released, and what only needs a look")
    record ReleaseCheck(
        @Schema(description = "True when nothing blocks the release", requiredMode = REQUIRED)
        boolean ready,
        @Schema(description = "The indexer revision the check read", requiredMode = REQUIRED)
        long indexerRevision,
        @Schema(requiredMode = REQUIRED) List<Problem> problems,
        @Schema(description = "The resolved rule of every column of a table that gets rows; "
            + "a column without one has a problem instead", requiredMode = REQUIRED)
        List<ResolvedColumn> columns,
        @Schema(description = "Tables that get rows and how: ROOT, ALL_ROWS or the link that "
            + "reached them", requiredMode = REQUIRED) List<ReachedTable> tables,
        @Schema(description = "Sensitive columns, including unreviewed findings at score 0.8 or "
            + "higher", requiredMode = REQUIRED) List<PrivacyColumn> privacy,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Schema(description = "Approval basis when requested and the draft is ready") ApprovalBasis approval,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Schema(description = "Subset estimates and warnings when requested") ReleaseSubset subset,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Schema(description = "Summary and page handle when details are omitted") ReleaseOverview overview) {}

    /**
     * targetRowTables lists tables by qualified name as strings, unlike the UUID table IDs used
     * elsewhere in the release check. The summary type comes from SubsetAnalysisViews.
     */
    record ReleaseSubset(
        @Schema(requiredMode = REQUIRED) SubsetAnalysisViews.SubsetAnalysisSummary summary,
        @Schema(requiredMode = REQUIRED, description = "Qualified names of tables excluded from the "
            + "subset whose target rows can block the load") List<String> targetRowTables) {}

    /**
     * needsSecondPerson follows the plan's approval setting. It is true for TWO_PERSONS and false
     * for ONE_PERSON. For SECOND_PERSON_FOR_EXCEPTIONS, it is true only when the draft keeps real
     * a column with detected sensitive data. comparisons has no required marking, so it may be
     * absent.
     */
    @Schema(description = "The reviewed draft fingerprint and whether approval needs a second person")
    record ApprovalBasis(
        @Schema(requiredMode = REQUIRED) String fingerprint,
        @Schema(requiredMode = REQUIRED) boolean needsSecondPerson,
        @Schema(description = "Comparison with the approved and pending versions")
        List<ApprovalComparison> comparisons) {}

    /**
     * There is one entry per compared version, the approved one or one pending. When both flags
     * are false, the draft's decisions and keys match that version.
     */
    record ApprovalComparison(
        @Schema(requiredMode = REQUIRED) UUID versionId,
        @Schema(requiredMode = REQUIRED) boolean decisionsChanged,
        @Schema(requiredMode = REQUIRED) boolean keysChanged) {}

    /**
     * ReleaseOverview.problemCounts and ReleaseProblemPage.counts share this shape. The schema
     * minimum of 1 on count documents that an entry stands for a problem seen at least once.
     */
    record ReleaseProblemCount(
        @Schema(requiredMode = REQUIRED) Problem problem,
        @Schema(minimum = "1", requiredMode = REQUIRED) long count) {}

    /**
     * checkId is the handle shared with ReleaseProblemPage.checkId, which links a later page of
     * problems to this overview's check. copiedColumns and originalColumns are int counts, and
     * typeRuleUses maps a string key to a long count.
     */
    record ReleaseOverview(
        @Schema(requiredMode = REQUIRED) UUID checkId,
        @Schema(requiredMode = REQUIRED) int copiedColumns,
        @Schema(requiredMode = REQUIRED) int originalColumns,
        @Schema(requiredMode = REQUIRED) Map<String, Long> typeRuleUses,
        @Schema(requiredMode = REQUIRED) List<ReleaseProblemCount> problemCounts) {}

    /**
     * Each entry pairs one column ID with one OriginalTreatment constant.
     */
    record OriginalColumn(
        @Schema(requiredMode = REQUIRED) UUID columnId,
        @Schema(requiredMode = REQUIRED) OriginalTreatment treatment) {}

    /**
     * The four constants are nested in EditorViews and are package-private like most of the
     * records.
     */
    enum OriginalTreatment {
        /**
         * By default, Jackson writes an enum constant by its name, so renaming a constant changes
         * the JSON that clients receive.
         */
        KEPT, EMAIL_DOMAIN, SWAPPED, SWAPPED_WITH_KEEP
    }

    /**
     * total is one value and problems is the list on this page, and the two are carried
     * separately. counts uses the same shape as ReleaseOverview.problemCounts. nextOffset is a
     * boxed Integer and may be written as null.
     */
    record ReleaseProblemPage(
        @Schema(requiredMode = REQUIRED) UUID checkId,
        @Schema(requiredMode = REQUIRED) boolean ready,
        @Schema(requiredMode = REQUIRED) long indexerRevision,
        @Schema(requiredMode = REQUIRED) List<ReleaseProblemCount> counts,
        @Schema(requiredMode = REQUIRED) int total,
        @Schema(requiredMode = REQUIRED) List<Problem> problems,
        @Schema(nullable = true) Integer nextOffset) {}

    /**
     * These entries fill ReleaseCheck.privacy, which also covers unreviewed findings at a score of
     * 0.8 or higher. A column can therefore appear here before any Classification exists for it.
     * reason is nullable and holds text only where a column is kept unchanged.
     */
    @Schema(description = "Privacy coverage of one sensitive column in a reached table")
    record PrivacyColumn(
        @Schema(requiredMode = REQUIRED) UUID columnId,
        @Schema(allowableValues = {"MASKED", "KEPT_WITH_REASON", "UNCOVERED", "WITHOUT_RULE"},
            requiredMode = REQUIRED) String status,
        @Schema(description = "Sensitive detector domains; empty for a manual custom classification",
            requiredMode = REQUIRED) List<String> domains,
        @Schema(nullable = true, description = "Reason for keeping the column unchanged") String reason) {}

    /**
     * The meaning of sourceId depends on source. For FOLLOWS_KEY it is the key column, for
     * TABLE_RULE the table, and for PLAN_TYPE_RULE or GLOBAL_TYPE_RULE the semantic type. Example:
     * a column covered by a plan rule on its semantic type has source PLAN_TYPE_RULE and sourceId
     * set to that type's ID. algorithmVersion is an int here but a String in Rule.
     */
    @Schema(description = "The rule a column gets in this plan and where it comes from")
    record ResolvedColumn(
        @Schema(requiredMode = REQUIRED) UUID columnId,
        @Schema(requiredMode = REQUIRED) UUID tableId,
        @Schema(example = "FAKE_EMAIL", requiredMode = REQUIRED) String algorithmCode,
        @Schema(requiredMode = REQUIRED) int algorithmVersion,
        @Schema(requiredMode = REQUIRED) Map<String, Object> parameters,
        @Schema(nullable = true) String consistencyKey,
        @Schema(allowableValues = {"FOLLOWS_KEY", "COMPUTED", "COLUMN_RULE", "KEY_DEFAULT",
                "TABLE_RULE", "PLAN_TYPE_RULE", "GLOBAL_TYPE_RULE", "BUILT_IN"},
            requiredMode = REQUIRED) String source,
        @Schema(nullable = true, description = "The key column it follows, the table, or the semantic type "
            + "the rule belongs to") UUID sourceId) {}

    /**
     * Only the first link that reached a table is recorded, so a table reached over several links
     * still shows one byLinkId. That value corresponds to a SubsetEdge.linkId.
     */
    @Schema(description = "A table the walk reaches")
    record ReachedTable(
        @Schema(requiredMode = REQUIRED) UUID tableId,
        @Schema(nullable = true, description = "The link that first reached it; empty for a start table")
        UUID byLinkId) {}

    /**
     * LIMIT_WITHOUT_ORDER corresponds to RootSelector, whose order is documented as required
     * together with a limit. proposal is filled only for an undecided link and suggests a decision
     * for it. message holds no data values, so a problem can be shown without exposing row
     * contents.
     */
    @Schema(description = "One finding of the release check")
    record Problem(
        @Schema(allowableValues = {"BLOCKING", "REVIEW", "INFO"}, requiredMode = REQUIRED)
        String severity,
        @Schema(example = "UNDECIDED_LINK", requiredMode = REQUIRED,
            description = "NO_START_TABLE, UNDECIDED_LINK, REQUIRED_PARENT_EMPTY, "
            + "REQUIRED_PARENT_EXCLUDED, CHILD_SELECTOR_INVALID, UNKNOWN_COLUMN, UNKNOWN_TARGET, "
            + "KEY_NOT_UNIQUE, OPEN_REVIEW_ITEM, LIMIT_WITHOUT_ORDER") String code,
        @Schema(description = "Plain text without values", requiredMode = REQUIRED) String message,
        @Schema(nullable = true, description = "The indexer object or designer row it concerns") UUID objectId,
        @Schema(nullable = true, description = "The proposed decision, for an undecided link") String proposal) {}

    // ============================================================================================
    // Releases
    // ============================================================================================

    @Schema(description = "A plan version without its content")
    record VersionSummary(
        @Schema(requiredMode = REQUIRED) UUID id,
        @Schema(description = "Approval policy frozen with this version",
            allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"},
            requiredMode = REQUIRED) String approval,
        @Schema(description = "This version needs an approver other than the person who proposed it",
            requiredMode = REQUIRED) boolean needsSecondPerson,
        @Schema(requiredMode = REQUIRED) int number,
        @Schema(allowableValues = {"PROPOSED", "APPROVED", "REJECTED", "RETIRED"},
            requiredMode = REQUIRED) String status,
        @Schema(pattern = "^[0-9a-f]{64}$", requiredMode = REQUIRED) String contentSha256,
        @Schema(requiredMode = REQUIRED) long indexerRevision,
        @Schema(requiredMode = REQUIRED) String createdBy,
        @Schema(nullable = true) String approvedBy,
        @Schema(nullable = true) Instant approvedAt) {}

    @Schema(description = "Releases the draft as the next version. It fails while the release "
        + "check finds a blocking problem.")
    record ReleaseRequest(
        @Schema(nullable = true, description = "Why this version") String note,
        @Schema(nullable = true, pattern = "^[0-9a-f]{64}$",
            description = "Fingerprint from release-preview. A changed draft returns 409 without releasing.")
        String expectedFingerprint) {}

    /**
     * fingerprint is the value a client returns as ReleaseRequest.expectedFingerprint.
     * needsSecondPerson is worked out for a version made now, whereas
     * VersionSummary.needsSecondPerson is fixed with a version that already exists. privacyKeeps
     * uses a record from PrivacyApi.
     */
    @Schema(description = "Resolved draft and immutable-decision material to review before release")
    record ReleasePreview(
        @Schema(requiredMode = REQUIRED) Map<String, Object> content,
        @Schema(requiredMode = REQUIRED) List<PrivacyApi.PrivacyKeep> privacyKeeps,
        @Schema(allowableValues = {"ONE_PERSON", "TWO_PERSONS", "SECOND_PERSON_FOR_EXCEPTIONS"},
            requiredMode = REQUIRED) String approval,
        @Schema(description = "A version made now needs an approver other than the person who proposes it",
            requiredMode = REQUIRED) boolean needsSecondPerson,
        @Schema(pattern = "^[0-9a-f]{64}$", requiredMode = REQUIRED) String fingerprint) {}

    /**
     * The body names no target status; the only field is a note. The allowed moves follow the
     * VersionSummary status values: PROPOSED goes to APPROVED or REJECTED, and APPROVED goes to
     * RETIRED.
     */
    @Schema(description = "Moves a version on: approve or reject a proposed one, or retire an approved one")
    record StatusChange(
        @Schema(nullable = true, description = "Why") String note) {}
}
