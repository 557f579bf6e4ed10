/*
 * Defines the request and response shapes of a subset analysis API and of a batch decision write,
 * as nested enums and immutable records whose annotations drive OpenAPI schema generation. An
 * analysis request carries optional unsaved table and link changes, an earlier fingerprint and one
 * page query per section. The result returns a basis with a fresh fingerprint, a whole-graph
 * summary, before/after deltas and bounded pages of tree rows, table estimates, link impacts and
 * issues. Row and byte figures share one shape of kind, optional number and basis codes, which
 * reappears inside estimates, shares, summaries and issues. The batch request sends a fingerprint
 * and decisions and gets back receipts carrying new versions.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Value-free, bounded subset-analysis request and response schemas. */
public final class SubsetAnalysisViews {
    /**
     * The private constructor keeps this holder from being instantiated. Nested enums and records
     * are implicitly static, so callers refer to them as SubsetAnalysisViews.Name without an outer
     * instance.
     */
    private SubsetAnalysisViews() {}

    /**
     * With enumAsRef the generator publishes the enum as its own named component that properties
     * reference, and every enum here does the same. Generated clients therefore get one shared
     * type per enum rather than inline value lists, and renaming a constant changes the published
     * contract.
     */
    @Schema(enumAsRef = true, description = "Replace the complete setting, or remove it from the overlay base")
    public enum SubsetChangeOperation {
        /**
         * The mode and childMode components of the change records are marked nullable, so the
         * schema alone cannot say that an UPSERT must carry one.
         */
        UPSERT,
        REMOVE
    }

    /**
     * Serves both as the requested mode in SubsetTableChange and as the reported mode on tree rows
     * and table estimates, so adding a constant widens input and output together.
     */
    @Schema(enumAsRef = true, description = "Same table modes as saved subset settings")
    public enum SubsetTableMode {
        /**
         * ROOT is the only mode for which a table change may carry a selector. ROOT and ALL_ROWS
         * tables are the seeds listed when a tree query has no parentPath.
         */
        ROOT,
        /**
         * A table falls back to this implicit mode after a REMOVE table change.
         */
        REACHED,
        ALL_ROWS,
        /**
         * As children, EMPTY and EXCLUDE tables report an exact zero estimate and need no link
         * decision. As required parents they raise the blocking REQUIRED_PARENT_EMPTY or
         * REQUIRED_PARENT_EXCLUDED issues.
         */
        EMPTY,
        EXCLUDE
    }

    /**
     * One value set serves the requested link mode, the current decision, the proposal and the
     * batch receipt.
     */
    @Schema(enumAsRef = true, description = "Child selection; ALL means 100 percent of qualifying children")
    public enum SubsetChildMode {
        ALL,
        /**
         * A SUBSET change carries a childSelector. CHILD_SELECTOR_INVALID and
         * CHILD_SELECTOR_MISSING are the issue and basis codes tied to that selector.
         */
        SUBSET,
        NONE
    }

    /**
     * Appears on tree rows and on path and witness steps. A START step has no link, just as a seed
     * tree row has a null link.
     */
    @Schema(enumAsRef = true, description = "START is a ROOT or ALL_ROWS seed; DOWN follows children; UP pulls referenced parents")
    public enum SubsetDirection {
        START,
        DOWN,
        /**
         * Tree rows in this direction carry a parentSelection, which stays null for START and
         * DOWN.
         */
        UP
    }

    /**
     * Read together with SubsetCurrentDecision: SAVED and INHERITED come with a mode, and
     * UNDECIDED comes with a null mode.
     */
    @Schema(enumAsRef = true, description = "Origin of the current decision; UNDECIDED has no mode")
    public enum SubsetDecisionOrigin {
        SAVED,
        /**
         * Marks a decision taken from the request's unsaved changes. Such a decision still reports
         * the saved edge version when one exists.
         */
        OVERLAY,
        INHERITED,
        UNDECIDED
    }

    /**
     * Reported on UP occurrences of tree rows.
     */
    @Schema(enumAsRef = true, description = "Reference parents take only referenced rows; ALL_ROWS is an explicit table choice")
    public enum SubsetParentSelection {
        REFERENCED_ROWS,
        ALL_ROWS,
        /**
         * The two BLOCKED values cover a required parent set to EMPTY or EXCLUDE, the cases that
         * make up the blocking required-parent issues.
         */
        BLOCKED_EMPTY,
        BLOCKED_EXCLUDE
    }

    /**
     * Worked case of the stated precedence: a link that is a self-reference and is also reached
     * downward gets SELF_REFERENCE, and its proposal mode is NONE. The enum's compareTo follows
     * declaration order, and the schema itself does not encode the precedence.
     */
    @Schema(enumAsRef = true, description = "Server proposal reason. Self-reference wins; reference-only parents override ownership; downward reach wins over other-parent ownership")
    public enum SubsetProposalReason {
        SELF_REFERENCE,
        REFERENCE_ONLY_PARENT,
        PART_OF_PARENT,
        DOWN_FROM_START,
        OTHER_PARENT,
        /**
         * Pairs with a null proposal mode, since no signal gives nothing to propose.
         */
        NO_SIGNAL
    }

    /**
     * Every tree row carries a stop value, and NONE marks an occurrence that does not stop.
     */
    @Schema(enumAsRef = true, description = "Why this occurrence stops")
    public enum SubsetRowStop {
        NONE,
        UNDECIDED,
        DECISION_NONE,
        ALL_ROWS,
        EMPTY,
        EXCLUDE,
        /**
         * A repeated table ends its row as a terminal occurrence. That keeps tree expansion finite
         * on cyclic schemas, and such rows keep their own contribution in branchEstimate but have
         * no descendants.
         */
        REPEATED_TABLE
    }

    /**
     * Issue codes appear in full on the issue page and as a compact list in each tree row's
     * issueCodes. The issue page orders them after severity and before the stable id.
     */
    @Schema(enumAsRef = true, description = "Stable issue codes; expansion does not require a schema cycle")
    public enum SubsetIssueCode {
        /**
         * SELF_REFERENCE and TABLE_CYCLE are the codes whose issues carry SubsetCycleAdvice.
         */
        SELF_REFERENCE,
        TABLE_CYCLE,
        /**
         * Raised for a parent reached only upward whose children would be pulled in. The issue's
         * rows field then holds what the link would add, and no schema cycle or number is needed
         * to raise it.
         */
        EXPANSION,
        /**
         * Warns only: subsetReady ignores the budget, so exceeding it leaves readiness unchanged.
         */
        ROW_BUDGET_EXCEEDED,
        /**
         * The seven constants from here through CHILD_SELECTOR_INVALID match the blocking cases
         * listed on SubsetAnalysisIssue. A case that arises only through counted proposals warns
         * rather than blocks.
         */
        REQUIRED_PARENT_EMPTY,
        REQUIRED_PARENT_EXCLUDED,
        LINK_WITHOUT_DECISION,
        NO_START_TABLE,
        UNKNOWN_TABLE,
        LIMIT_WITHOUT_ORDER,
        CHILD_SELECTOR_INVALID,
        /**
         * Relates to the canSample flag on SubsetTableIdentity, which reports whether a usable
         * sampling key exists.
         */
        SAMPLE_WITHOUT_KEY,
        /**
         * Missing fan-out raises this code even when EXPANSION is present for the same link. Its
         * estimate basis then includes MISSING_FAN_OUT, even if the rows are unknown.
         */
        MISSING_MEASUREMENT,
        LARGE_TABLE,
        /**
         * Shares its name with a SubsetEstimateBasisCode constant, but the two are distinct enum
         * types, so moving between them needs an explicit mapping.
         */
        OVERLAPPING_STARTS,
        TARGET_ROWS_OUTSIDE
    }

    /**
     * Declared from informational up to blocking, which is the reverse of the issue page, where
     * blocking issues come first. summary.blockingIssues counts issues of the last severity.
     */
    @Schema(enumAsRef = true, description = "BLOCKING prevents subset readiness; warnings and information do not")
    public enum SubsetIssueSeverity {
        INFO,
        WARNING,
        /**
         * Of the three severities, only this one keeps subsetReady false.
         */
        BLOCKING
    }

    @Schema(enumAsRef = true, description = "CURRENT describes confirmed selections; IF_FOLLOWED warns about a currently stopped or undecided link")
    public enum SubsetIssueScope {
        CURRENT,
        /**
         * These issues describe what a stopped or undecided link would cause if it were taken, so
         * they concern a possible walk rather than the confirmed selection.
         */
        IF_FOLLOWED
    }

    /**
     * Returned actions change nothing by themselves. Only a later change or decision write alters
     * the plan.
     */
    @Schema(enumAsRef = true, description = "Suggested user actions, never applied by analysis")
    public enum SubsetIssueAction {
        CONFIRM_DECISION,
        CHOOSE_ALL,
        CHOOSE_SUBSET,
        CHOOSE_NONE,
        USE_ALL_ROWS,
        INCLUDE_PARENT,
        REDUCE_SELECTION,
        /**
         * Points at the rowBudget override in SubsetAnalysisChanges, which lets the effect be
         * tried before saving.
         */
        RAISE_ROW_BUDGET,
        COLLECT_MEASUREMENTS,
        REVIEW_LINK,
        CHECK_LOAD_STRATEGY,
        CHOOSE_START_TABLE,
        REVIEW_TABLE,
        EMPTY_IN_TARGET
    }

    /**
     * Reported on every SubsetLinkIdentity. Links of the INFERRED and MANUAL origins are described
     * as not enforced, which bears on whether a cycle needs a load strategy.
     */
    @Schema(enumAsRef = true, description = "Declared database link, accepted inferred link, or Designer manual link")
    public enum SubsetLinkOrigin {
        DECLARED,
        INFERRED,
        MANUAL
    }

    /**
     * Shared by quantities, quantity changes and export shares, each pairing this kind with a
     * nullable number. UNKNOWN goes with a null number.
     */
    @Schema(enumAsRef = true, description = "UNKNOWN never has an amount. Bounds are not point estimates")
    public enum SubsetEstimateKind {
        EXACT,
        /**
         * Also the kind of a difference between two upper bounds, because subtracting limits gives
         * no limit. Worked case: bounds of 800 before and 500 after give an ESTIMATE of -300 with
         * basis UPPER_LIMIT_DIFFERENCE, while the true change could lie anywhere from -800 to
         * +500.
         */
        ESTIMATE,
        /**
         * A ceiling, not a guess: an upper bound of 800 allows any true count from 0 to 800.
         */
        UPPER_BOUND,
        UNKNOWN
    }

    /**
     * Worked case: two starts each adding 100 rows to one table report at most 200 with POSSIBLE,
     * because any shared rows would be counted twice.
     */
    @Schema(enumAsRef = true, description = "Whether several contributions to a table can hold the same row. POSSIBLE makes the "
            + "amount an upper limit. Stored numbers cannot prove more; shared tables or links alone do not prove shared rows")
    public enum SubsetRowOverlap {
        NONE,
        POSSIBLE
    }

    /**
     * Codes fall into two groups. Derivations are stored counts, sampling, limits, measured
     * fan-out and known sums. Missing-input or uncertainty reasons are the MISSING, STALE, FAILED,
     * UNKNOWN-selectivity and OVERLAPPING codes. Each code travels in a SubsetEstimateBasis
     * together with the tables, links and measurements it concerns.
     */
    @Schema(enumAsRef = true, description = "Value-free estimate derivation and uncertainty codes")
    public enum SubsetEstimateBasisCode {
        STORED_ROW_COUNT,
        STORED_AVG_ROW_DATA_BYTES,
        SAMPLE_RATE,
        ROOT_LIMIT,
        CHILD_LIMIT,
        /**
         * Fan-out averaged over all parents and over matched parents are kept as separate codes
         * because the two can differ widely. Worked case: 5000 children over 1000 parents average
         * 5, but if 100 matched parents hold all of them, they average 50.
         */
        MEASURED_FAN_OUT_ALL_PARENTS,
        MEASURED_FAN_OUT_MATCHED_PARENTS,
        AVERAGE_FROM_ROW_COUNTS,
        REFERENCED_PARENT_BOUND,
        ALL_ROWS,
        MISSING_ROW_COUNT,
        MISSING_ROW_DATA_BYTES,
        MISSING_FAN_OUT,
        STALE_MEASUREMENT,
        FAILED_MEASUREMENT,
        FILTER_SELECTIVITY_UNKNOWN,
        MEASURED_FILTER_ROWS,
        EXCLUSION_SELECTIVITY_UNKNOWN,
        OVERLAPPING_PATHS,
        OVERLAPPING_STARTS,
        CHILD_SELECTOR_MISSING,
        /**
         * Pairs with the knownRows and knownBytes sums in the summary, which add only available
         * table amounts.
         */
        KNOWN_TABLE_SUM,
        /**
         * Backs the exact zero that a what-if change reports when the overlay selects the same
         * rows, even when totals are unknown.
         */
        UNCHANGED_SELECTION,
        UPPER_LIMIT_DIFFERENCE
    }

    /**
     * INDETERMINATE must not be read as WITHIN. Because the budget only warns, none of these
     * values blocks readiness.
     */
    @Schema(enumAsRef = true, description = "Estimate compared with the row budget. INDETERMINATE is not a pass")
    public enum SubsetBudgetStatus {
        WITHIN,
        EXCEEDED,
        INDETERMINATE
    }

    /**
     * In SubsetCycleAdvice, NONE means no enforced cycle and UNKNOWN means preflight is still
     * needed. HIERARCHY_ORDER, NULL_THEN_UPDATE, DEFERRED and SWITCH_OFF appear as per-link
     * candidates.
     */
    @Schema(enumAsRef = true, description = "Runtime load strategies; UNKNOWN requires target or selected-row facts unavailable to this analysis")
    public enum SubsetLoadStrategy {
        NONE,
        HIERARCHY_ORDER,
        NULL_THEN_UPDATE,
        DEFERRED,
        SWITCH_OFF,
        UNKNOWN
    }

    /**
     * In SubsetCycleAdvice, NOT_REQUIRED pairs with strategy NONE and REQUIRES_PREFLIGHT pairs
     * with UNKNOWN.
     */
    @Schema(enumAsRef = true, description = "Metadata can establish no enforced cycle; other strategies remain candidates until Provisioner preflight")
    public enum SubsetStrategyStatus {
        NOT_REQUIRED,
        REQUIRES_PREFLIGHT
    }

    /**
     * Every component except filterChecks is marked nullable, so an empty object is a valid
     * request: it analyzes the saved draft and returns the first page of each section.
     * useProposals defaults to true in the schema. To page, resend the same changes, useProposals
     * and filterChecks with expectedFingerprint, because the fingerprint covers changes and
     * useProposals. Altering either between pages yields a different basis.
     */
    @Schema(name = "SubsetAnalysisRequest", description = "Stateless analysis. Null changes means the saved draft. Absent page requests select their first page (100 items). Pages have a stable order; issues sort by severity, code and ID. Every continuation, parentPath and branchLinksOf requires expectedFingerprint and identical changes")
    public record SubsetAnalysisRequest(
            @Schema(nullable = true) SubsetAnalysisChanges changes,
            @Schema(nullable = true, pattern = "^[0-9a-f]{64}$", description = "SHA-256 analysis basis from a previous result; required with any after or parentPath")
            String expectedFingerprint,
            @Schema(nullable = true) SubsetTreeQuery tree,
            @Schema(nullable = true) SubsetPageQuery tables,
            @Schema(nullable = true) SubsetPageQuery links,
            @Schema(nullable = true) SubsetPageQuery issues,
            @Schema(nullable = true, defaultValue = "true", description = "Whether the tree and the estimates count undecided links as their proposals, so the whole proposal shows before anyone confirms it. "
                    + "Readiness and blocking issues never do")
            Boolean useProposals,
            @Schema(nullable = true, description = "Also return the paths that reach one table")
            SubsetPathsQuery pathsTo,
            @Schema(nullable = true, maxLength = 65536,
                    description = "Also return every downward link below this tree path, for a choice that applies to a whole branch")
            String branchLinksOf,
            @ArraySchema(schema = @Schema(description = "Recent Provisioner filter-check IDs. Reuse the same list on every page. "
                    + "Counts are verified server-side; SQL is never returned."), maxItems = 250)
            List<UUID> filterChecks) {
    }

    /**
     * tableId names the table whose paths are wanted. limit defaults to 100 and is capped at 500,
     * like the page limits, and the result's complete flag shows whether that cap cut the list.
     */
    @Schema(description = "The paths that reach one table, from every start table")
    public record SubsetPathsQuery(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(nullable = true, minimum = "1", maximum = "500", defaultValue = "100") Integer limit) {
    }

    /**
     * Lists are capped at 10000 table changes and 50000 link changes. A null rowBudget keeps the
     * saved budget, and any value sent must be at least 1, matching the summary's rowBudget
     * minimum.
     */
    @Schema(description = "Unsaved changes only. Each list contains distinct IDs from this plan's source; absent or empty lists retain saved settings. Does not change shared key/link acceptance. Never persisted")
    public record SubsetAnalysisChanges(
            @Schema(minimum = "1", nullable = true, description = "Override the saved row budget") Long rowBudget,
            @ArraySchema(arraySchema = @Schema(nullable = true), maxItems = 10000) List<SubsetTableChange> tables,
            @ArraySchema(arraySchema = @Schema(nullable = true), maxItems = 50000) List<SubsetLinkChange> links) {
    }

    /**
     * Worked cases: tableId with UPSERT, mode ROOT and a selector seeds a start. tableId with
     * REMOVE and mode, selector and rowExclusions all null returns the table to REACHED. No
     * response record has a field that echoes rowExclusions.
     */
    @Schema(description = "UPSERT replaces the complete table setting and needs mode; selector is ROOT-only. REMOVE requires other fields absent and restores implicit REACHED behavior. Conditions are input only and are never echoed or evaluated")
    public record SubsetTableChange(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetChangeOperation operation,
            @Schema(nullable = true) SubsetTableMode mode,
            @Schema(nullable = true) EditorViews.RootSelector selector,
            @Schema(nullable = true, description = "Absent means no exclusions for UPSERT") List<EditorViews.Condition> rowExclusions) {
    }

    /**
     * forParentRows is a nullable Boolean, so it can be true, false or absent. Responses expose no
     * selector or filter content, only the hasChildSelector and hasChildFilter flags of
     * SubsetCurrentDecision.
     */
    @Schema(description = "UPSERT replaces the override, with a childSelector for SUBSET. REMOVE requires other fields absent and restores inheritance. Filter text and values are input only")
    public record SubsetLinkChange(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetChangeOperation operation,
            @Schema(nullable = true) SubsetChildMode childMode,
            @Schema(nullable = true) EditorViews.ChildSelector childSelector,
            @Schema(nullable = true) EditorViews.Condition childFilter,
            @Schema(nullable = true, description = "false: not for rows added as parents") Boolean forParentRows) {
    }

    /**
     * after takes the nextCursor from the previous page of the same section. Because a cursor is
     * bound to one fingerprint, section and query, it cannot be moved to another section. Worked
     * case: a null limit gives 100 items, and 500 is the largest page.
     */
    @Schema(description = "Opaque cursor bound to fingerprint, section and query. No analysis session or new stored model is "
            + "required. Invalid or foreign cursor returns 400; changed basis returns 409")
    public record SubsetPageQuery(
            @Schema(nullable = true, maxLength = 65536) String after,
            @Schema(nullable = true, minimum = "1", maximum = "500", defaultValue = "100") Integer limit) {
    }

    /**
     * To walk the tree, send parentPath null for the seed level, then send each returned row's
     * path as parentPath. after pages within that one level. Two rows for the same table carry
     * different path tokens, so each is expanded on its own.
     */
    @Schema(description = "One level of tree occurrences. Null parentPath lists ROOT and ALL_ROWS seeds. Expand every "
            + "returned path independently; no first-path deduplication. Repeated tables produce terminal rows, so cycles never create infinite trees")
    public record SubsetTreeQuery(
            @Schema(nullable = true, maxLength = 65536, description = "Opaque path from a "
                    + "previous row; never a table ID. Same table reached by different paths has different tokens") String parentPath,
            @Schema(nullable = true, maxLength = 65536) String after,
            @Schema(nullable = true, minimum = "1", maximum = "500", defaultValue = "100") Integer limit) {
    }

    /**
     * The seven sections from basis to issues are required. paths and branchLinks are null unless
     * pathsTo or branchLinksOf was sent. basis.fingerprint is the value later continuation
     * requests echo as expectedFingerprint.
     */
    @Schema(description = "Consistent metadata basis and bounded pages. Includes before/after row and size changes on every "
            + "call. No selectors, filter text, key values, samples or generic object maps occur in the response")
    public record SubsetAnalysisResult(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetAnalysisBasis basis,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetAnalysisSummary summary,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetWhatIfResult whatIf,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTreePage tree,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTableEstimatePage tables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetLinkImpactPage links,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetIssuePage issues,
            @Schema(nullable = true, description = "Present when pathsTo was asked for") SubsetPathPage paths,
            @Schema(nullable = true, description = "Present when branchLinksOf was asked for") SubsetBranchLinks branchLinks) {
    }

    /**
     * Unlike the other pages this one has no cursor, and completeness is reported by the boolean
     * instead.
     */
    @Schema(description = "Paths to one table, shortest search first. The number of paths can grow very fast, so complete "
            + "says whether every path is listed")
    public record SubsetPathPage(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetPath> items,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean complete) {
    }

    /**
     * path can be sent as tree.parentPath to open this route in the tree. steps carry only table
     * ids, link ids and directions from startTableId onward.
     */
    @Schema(description = "One path, with a tree path token to open it")
    public record SubsetPath(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String path,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID startTableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetPathStep> steps) {
    }

    /**
     * Only ids come back, so applying one mode to a branch means building a SubsetLinkChange or
     * SubsetDecisionInput per id. Stopped links are included so the choice covers them too.
     */
    @Schema(description = "Every downward link below a tree row, including stopped ones. Send them as decisions or changes "
            + "to apply one choice to a branch")
    public record SubsetBranchLinks(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> linkIds) {
    }

    /**
     * The fingerprint is 64 lowercase hex characters, two per byte of a 32-byte SHA-256 digest,
     * and uppercase hex fails the pattern. Paging options are left out, so every page of one
     * analysis shares a value. indexerRevision is a non-negative counter. overlay stays false when
     * changes are null or empty.
     */
    @Schema(description = "Fingerprint covers saved draft including edge versions, shared key/link decisions, catalog revision, "
            + "selected measurements, useProposals and overlay. Paging options are excluded. New measurements can invalidate paging without a catalog change")
    public record SubsetAnalysisBasis(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long indexerRevision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, pattern = "^[0-9a-f]{64}$") String fingerprint,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True when nonempty unsaved changes affect the "
                    + "analysis") boolean overlay,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True when the tree and the estimates count undecided links as their proposals") boolean proposalsCounted,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Time the analysis ran; metadata inputs are read for this request") Instant analyzedAt) {
    }

    /**
     * Worked case: three counted tables with 100, 250 and unknown rows give knownRows 350 and
     * unknownRowTables 1, and totalRows does not report 350 as the total. subsetReady reads saved
     * decisions only, so neither the overlay nor counted proposals move it.
     */
    @Schema(description = "Whole graph summary, independent of returned pages. Counts and totals count each table once across "
            + "all starts and paths. subsetReady uses saved decisions only and equals the subset part of the release check; the budget never blocks it, because the run enforces the budget")
    public record SubsetAnalysisSummary(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int startTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int reachedTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int reachableLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", description = "Tables reached from at least two distinct start tables") int sharedTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", description = "Links traversed from at least two distinct start tables") int sharedLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetRowOverlap rowOverlap,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int undecidedLinks,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int blockingIssues,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean subsetReady,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "1") long rowBudget,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetBudgetStatus budgetStatus,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity totalRows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Estimated logical table data bytes; excludes "
                    + "indexes, free space and target storage overhead") SubsetQuantity totalBytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", description = "Sum of available table row amounts only, never the total when any contribution is unknown") BigDecimal knownRows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") BigDecimal knownBytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int unknownRowTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int unknownSizeTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", description = "Tables that get no rows: structure only or left out") int unreachedTables) {
    }

    /**
     * Worked case: a saved draft of 1200 rows and an overlay of 900 give beforeRows 1200,
     * afterRows 900 and rowChange -300. afterRows matches the summary's totalRows.
     */
    @Schema(description = "Saved draft versus the complete unsaved overlay on the same catalog, shared decisions and "
            + "measurements. The summary contains the after totals. No changes, or changes that select the same rows, give exact zero even if totals are unknown")
    public record SubsetWhatIfResult(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity beforeRows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity beforeBytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity afterRows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity afterBytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantityChange rowChange,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantityChange byteChange) {
    }

    /**
     * amount has no minimum, unlike SubsetQuantity, because a decrease is negative.
     */
    @Schema(description = "Signed after-minus-before rows or logical bytes. Negative means a decrease. UNKNOWN has null "
            + "amount. A change between upper limits is an ESTIMATE with basis UPPER_LIMIT_DIFFERENCE, not a limit itself")
    public record SubsetQuantityChange(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetEstimateKind kind,
            @Schema(nullable = true) BigDecimal amount,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetEstimateBasis> basis) {
    }

    /**
     * tableEstimate is this occurrence's own share, and branchEstimate adds everything beneath it,
     * counting each table once. Summing sibling branches can therefore exceed the export. decision
     * and proposal describe the link this row arrived through and are null on seeds. A non-null
     * firstPath points at the row where this shared link first appears, and one decision covers
     * both places. averageRowDataBytes is required yet nullable, so the key is present even when
     * it has no value.
     */
    @Schema(description = "A path occurrence, including stopped candidates. UP selects required parents. DOWN uses the saved "
            + "or inherited child mode. ALL_ROWS still pulls required parents but starts no child walk. EMPTY and EXCLUDE children need no link decision")
    public record SubsetTreeRow(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTableIdentity table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Opaque, value-free occurrence path token") String path,
            @Schema(nullable = true) String parentPath,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID startTableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int depth,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetDirection direction,
            @Schema(nullable = true, description = "Null on a seed row") SubsetLinkIdentity link,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTableMode tableMode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether the walk reaches this occurrence, by "
                    + "decisions and, when counted, proposals; independent of another path reaching its table") boolean reached,
            @Schema(nullable = true, description = "Child-link decision, also when the occurrence traverses it UP; null on a seed") SubsetCurrentDecision decision,
            @Schema(nullable = true, description = "Child-link proposal; null on a seed. Same link has one global proposal across all occurrences") SubsetProposal proposal,
            @Schema(nullable = true, description = "Parent selection for UP, absent for other directions") SubsetParentSelection parentSelection,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetRowStop stop,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Contribution selected at this occurrence, not "
                    + "the table union across all starts. Shares use the whole export totals") SubsetExportEstimate tableEstimate,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "This occurrence and everything below it, "
                    + "including UP parents, each table once. Stopped candidates contribute zero; repeated-table rows include "
                    + "their own contribution but have no descendants. Sibling branches may overlap and must not be added") SubsetExportEstimate branchEstimate,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "More occurrences can be read by passing path as tree.parentPath") boolean expandable,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Codes of issues about this table or link; the issue page has the details") List<SubsetIssueCode> issueCodes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Start tables whose walk uses this row's link. "
                    + "More than one, or a firstPath, means the link is shared: one decision, shown in several places") List<UUID> linkStartTableIds,
            @Schema(nullable = true, description = "Tree path of the first place that shows this link; null when this row is that place") String firstPath,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0", nullable = true, description = "Profiled average UTF-8 text and raw binary bytes per "
                    + "source row, including LOB payload estimates. Null when unavailable. Excludes storage "
                    + "allocation, indexes and export framing") BigDecimal averageRowDataBytes) {
    }

    /**
     * Names and comments are untrusted plain text, so clients display them as text. canSample is a
     * nullable Boolean whose null means unknown, as distinct from false.
     */
    @Schema(description = "Catalog table metadata; names and comments are untrusted plain text")
    public record SubsetTableIdentity(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(nullable = true, description = "Table comment from the pinned catalog revision; null if absent. Returned on every tree row, without a separate detail lookup") String comment,
            @Schema(nullable = true, description = "Whether a table has a usable sampling key") Boolean canSample) {
    }

    /**
     * enforced, nullable and deferrable are nullable Booleans, each true, false or unknown. A
     * cycle link needs nullable true to be a NULL_THEN_UPDATE candidate.
     */
    @Schema(description = "Link metadata. Nullable means every child FK column can be cleared, as required for NULL_THEN_UPDATE. "
            + "Null flags mean unavailable metadata; inferred and manual links are not enforced")
    public record SubsetLinkIdentity(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID parentTableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID childTableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetLinkOrigin origin,
            @Schema(nullable = true) Boolean enforced,
            @Schema(nullable = true) Boolean nullable,
            @Schema(nullable = true) Boolean deferrable) {
    }

    /**
     * Reports whether a selector or filter exists, never their content. savedVersion is bounded
     * below by the schema minimum.
     */
    @Schema(description = "Value-free current decision. INHERITED has an effective mode without a saved edge. UNDECIDED has "
            + "no mode. An overlay retains the saved edge version when present")
    @SuppressWarnings("java:S2637")
    public record SubsetCurrentDecision(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetDecisionOrigin origin,
            @Schema(nullable = true) SubsetChildMode mode,
            @Schema(nullable = true, minimum = "-1") Long savedVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean hasChildSelector,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean hasChildFilter) {
    }

    /**
     * A link has one proposal across all its tree occurrences, so every row for it shows the same
     * value. Worked case: a link reached downward from one start and only upward from another is
     * proposed ALL, because downward reach wins.
     */
    @Schema(description = "Proposal only, never a saved choice. Self-reference proposes NONE. A parent reached only by UP "
            + "proposes NONE for children and raises EXPANSION, even if ownership suggests ALL. Otherwise downward reach "
            + "proposes ALL, with the PART_OF_PARENT reason where it applies. Downward reach from any start wins over "
            + "reference-only reach")
    public record SubsetProposal(
            @Schema(nullable = true, description = "Null for NO_SIGNAL") SubsetChildMode mode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetProposalReason reason) {
    }

    /**
     * Amounts round up, so 12.3 estimated rows report as 13, and rounding up keeps an UPPER_BOUND
     * a bound. The non-negative minimum applies; signed differences use SubsetQuantityChange.
     */
    @Schema(description = "Rows or bytes, rounded up. UNKNOWN has null amount; missing input never becomes zero. UPPER_BOUND "
            + "is the amount at most, as far as the stored numbers tell: overlap can only make the real number lower, and "
            + "a filter or exclusion lowers it by an unknown amount")
    public record SubsetQuantity(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetEstimateKind kind,
            @Schema(nullable = true, minimum = "0") BigDecimal amount,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetEstimateBasis> basis) {
    }

    /**
     * All three id lists are required and not nullable, so a code that concerns no link sends an
     * empty linkIds rather than null. Because a newer failed check hides an older success,
     * FAILED_MEASUREMENT can appear even where a good older number exists.
     */
    @Schema(description = "Typed derivation or missing-input reason. Measurement receipts refer only to latest checks "
            + "matching object versions; newer failed checks hide older successful numbers. Matched-parent fan-out is "
            + "never silently treated as all-parent fan-out")
    public record SubsetEstimateBasis(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetEstimateBasisCode code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> tableIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> linkIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Stored aggregate measurement IDs; no measurement detail or source values") List<UUID> measurementIds) {
    }

    /**
     * Shares are measured against the whole export: a table of 50 rows in a 2000-row export has a
     * 2.5 percent row share, whatever its parent holds.
     */
    @Schema(description = "Selected logical table data and its share of the whole export, not its immediate parent. Bytes "
            + "exclude indexes, free space and target storage overhead. Possible overlap makes the amounts upper limits")
    public record SubsetExportEstimate(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity rows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetQuantity bytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetExportShare rowShare,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetExportShare byteShare,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetRowOverlap rowOverlap) {
    }

    /**
     * A zero or unknown total gives UNKNOWN with a null percent, which avoids dividing by zero: 0
     * rows out of 0 reports UNKNOWN, not 0. EXACT requires both the part and the total to be
     * exact.
     */
    @Schema(description = "Percentage of the whole export, from 0 to 100. UNKNOWN has null percent, also when the export total "
            + "is zero or unknown. EXACT needs both numbers exact. Overlapping branch percentages must not be added")
    public record SubsetExportShare(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetEstimateKind kind,
            @Schema(nullable = true, minimum = "0", maximum = "100") BigDecimal percent,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetEstimateBasis> basis) {
    }

    /**
     * reached and referenceOnly are separate flags, and startTableIds is a sorted set with no
     * repeats. averageRowDataBytes is per source row before subset selection, so two plans
     * choosing different rows of one table report the same value.
     */
    @Schema(description = "One estimate per table across all starts and paths, with whole-export shares. EMPTY and EXCLUDE have an exact zero")
    public record SubsetTableEstimate(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTableIdentity table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetTableMode mode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean reached,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean referenceOnly,
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Sorted distinct "
                    + "ROOT/ALL_ROWS start table IDs whose walk reaches this table, including UP parents. More than one means "
                    + "shared reach, not proven row overlap. Empty for an unreached EMPTY/EXCLUDE setting"), uniqueItems = true) List<UUID> startTableIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetExportEstimate estimate,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, nullable = true, minimum = "0", description = "Profiled "
                    + "average logical bytes per source row, before subset row selection. Null when unavailable; "
                    + "never derived from allocated storage") BigDecimal averageRowDataBytes) {
    }

    /**
     * reachable is false for links into EMPTY or EXCLUDE children or out of ALL_ROWS parents,
     * which need no decision. startTableIds counts traversal in both directions, so a link whose
     * DOWN decision is NONE still lists the starts that use it upward.
     */
    @Schema(description = "One child-link decision and its proposal. Use changes on the analysis call to see what another "
            + "choice does. Reachable links exclude children EMPTY/EXCLUDE and parents ALL_ROWS. Missing fan-out raises "
            + "MISSING_MEASUREMENT even if EXPANSION is also present")
    public record SubsetLinkImpact(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetLinkIdentity link,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean reachable,
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Sorted distinct "
                    + "start table IDs whose walk traverses this link in either direction. More than one means shared. A "
                    + "stopped candidate alone adds no start; UP traversal still counts when the DOWN decision is NONE"), uniqueItems = true) List<UUID> startTableIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetCurrentDecision decision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetProposal proposal) {
    }

    /**
     * id is stable within one fingerprint only, so it cannot be carried across analyses with
     * different bases. Cycle worked case: A to B, A to C, B to D and C to D form a diamond with no
     * directed cycle and raise no TABLE_CYCLE, whereas A to B and B to A do form a cycle.
     */
    @Schema(description = "Typed issue with affected objects and suggested actions. Cycles use directed components, not "
            + "undirected diamonds. Expansion checks a reference-only parent's children without needing a schema cycle or a number. "
            + "Blocking issues match the subset part of the release check: required parents EMPTY/EXCLUDE, reachable links "
            + "without a decision, no start table, unknown tables, limits without an order and child selectors the provisioner "
            + "refuses. What only proposals lead to warns and does not block. The budget only warns")
    public record SubsetAnalysisIssue(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Stable within the fingerprint") String id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetIssueCode code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetIssueSeverity severity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetIssueScope scope,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<UUID> tableIds,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetLinkIdentity> links,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetIssueAction> actions,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Estimate limitations, including MISSING_FAN_OUT on a missing fan-out issue even when rows is unknown") List<SubsetEstimateBasis> estimateBasis,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "A metadata witness from one start; empty if the issue has no path") List<SubsetPathStep> witness,
            @Schema(nullable = true, description = "Tree path of the row to open for this issue, if any") String path,
            @Schema(nullable = true, description = "Present on SELF_REFERENCE and TABLE_CYCLE") SubsetCycleAdvice cycle,
            @Schema(nullable = true, description = "On EXPANSION the rows the link would pull in; on ROW_BUDGET_EXCEEDED the total; on LARGE_TABLE the table's rows") SubsetQuantity rows) {
    }

    /**
     * Shared by path listings and issue witnesses, and it holds only ids and a direction.
     */
    @Schema(description = "One value-free witness step; START has no link")
    public record SubsetPathStep(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(nullable = true) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetDirection direction) {
    }

    /**
     * Worked case: a cycle whose links are all inferred has no enforced directed cycle, so status
     * is NOT_REQUIRED and strategy is NONE. A cycle with enforced links reports
     * REQUIRES_PREFLIGHT, UNKNOWN and per-link candidates.
     */
    @Schema(description = "Metadata-only cycle advice. A cycle without a directed cycle among its enforced links needs no "
            + "constraint load strategy. Otherwise UNKNOWN requires preflight. Candidates are conditional: nullable writable "
            + "keys plus usable identity, target deferrability/capabilities, or permission to switch constraints. "
            + "HIERARCHY_ORDER also requires an acyclic selection and can never be confirmed by this service")
    public record SubsetCycleAdvice(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetStrategyStatus status,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "NONE if no enforced cycle; otherwise UNKNOWN until preflight") SubsetLoadStrategy strategy,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Conditional candidates per link; no target connection is opened") List<SubsetCycleLinkAdvice> links) {
    }

    /**
     * candidates is ordered, so the first entry is the Provisioner's preferred strategy. An empty
     * list does not prove the run fails.
     */
    @Schema(description = "Conditional load candidates for a cycle link, in Provisioner preference order. Empty means "
            + "metadata cannot identify an eligible strategy; it does not mean the run is impossible")
    public record SubsetCycleLinkAdvice(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetLoadStrategy> candidates) {
    }

    /**
     * total counts direct children of the requested parentPath. Worked case: a level of 230
     * occurrences with limit 100 gives total 230 and three pages, the last holding 30 items with a
     * null nextCursor.
     */
    @Schema(description = "One tree level. Total counts immediate occurrences only, never all possible paths. Null nextCursor means this level is complete")
    public record SubsetTreePage(
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED), maxItems = 500) List<SubsetTreeRow> items,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true) String nextCursor) {
    }

    /**
     * Pages the same way as the tree, capped at 500 items, and total does not depend on the page.
     */
    @Schema(description = "All reached tables and explicit EMPTY/EXCLUDE settings, with each table counted once")
    public record SubsetTableEstimatePage(
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED), maxItems = 500) List<SubsetTableEstimate> items,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true) String nextCursor) {
    }

    /**
     * A link appears once here even when several tree rows show it.
     */
    @Schema(description = "All links touched by the walk, including stopped candidates, once per link")
    public record SubsetLinkImpactPage(
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED), maxItems = 500) List<SubsetLinkImpact> items,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true) String nextCursor) {
    }

    /**
     * total counts every issue, so it can exceed the 500-item page cap and be larger than items.
     */
    @Schema(description = "All issues, sorted by severity (blocking first), code and stable ID; totals are independent of this page")
    public record SubsetIssuePage(
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED), maxItems = 500) List<SubsetAnalysisIssue> items,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") int total,
            @Schema(nullable = true) String nextCursor) {
    }

    /**
     * Requires 1 to 5000 decisions. Unlike the analysis request, expectedFingerprint is mandatory,
     * and it comes from an analysis run without changes. filterChecks shares the cap of 250 used
     * by the analysis request.
     */
    @Schema(description = "Explicit bulk confirmation against an analysis without changes. Every decision keeps the selector validation and version checks of a single write. No duplicate link IDs")
    public record SubsetDecisionBatchRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, pattern = "^[0-9a-f]{64}$") String expectedFingerprint,
            @ArraySchema(arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED), minItems = 1, maxItems = 5000) List<SubsetDecisionInput> decisions,
            @ArraySchema(maxItems = 250) List<UUID> filterChecks) {
    }

    /**
     * content is an untyped map, so the generated schema describes no structure for its values.
     */
    @Schema(description = "Content for a counts-only draft dry run. KEEP rules are temporary placeholders for selection and are never saved, released or approved.")
    public record SubsetCalculationContent(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Map<String, Object> content) {
    }

    /**
     * Wraps the same EditorViews.SubsetEdgeRequest a single edge write takes, so that type's
     * validation and version rules apply to each item.
     */
    @Schema(description = "One existing subset-edge write in a bulk batch; no proposal is inferred")
    public record SubsetDecisionInput(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) EditorViews.SubsetEdgeRequest decision) {
    }

    /**
     * Receipts carry no fingerprint. Because the saved draft has changed, continuation requests
     * need a new analysis first.
     */
    @Schema(description = "Committed receipt without filter text or source values. Reanalyze to obtain a new fingerprint")
    public record SubsetDecisionBatchResult(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SubsetDecisionReceipt> decisions) {
    }

    /**
     * childMode is required and non-null here, and version is non-negative, ready for the next
     * optimistic write.
     */
    @Schema(description = "Saved decision and its new optimistic version")
    public record SubsetDecisionReceipt(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID linkId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) SubsetChildMode childMode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0") long version) {
    }
}
