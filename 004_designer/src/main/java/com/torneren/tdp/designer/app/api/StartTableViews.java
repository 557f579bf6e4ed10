/*
 * Holds the response types for start-table suggestions. StartTableSuggestions carries the plan,
 * source, catalog revision, purpose and sampling header plus a list of StartTableSuggestion
 * entries. Each entry pairs a table and its root selector with table counts, reason and warning
 * codes, and row and byte estimates. Both enums are marked enumAsRef, so the generated OpenAPI
 * document emits them as named reusable schemas rather than inline value lists.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

/** Views of start-table suggestions. */
final class StartTableViews {
    /**
     * The private constructor keeps this class a pure container of nested types.
     */
    private StartTableViews() {}

    /**
     * The reasons are codes only; the schema description states they are metadata signals, so a
     * client should not render them as business roles.
     */
    @Schema(enumAsRef = true, description = "Metadata signals; these do not assert a business role")
    enum StartTableReason {
        PURPOSE_MATCH,
        RELATED_DETAILS,
        RELATED_TABLES,
        REQUIRED_PARENTS,
        SEPARATE_TABLE
    }

    /**
     * A suggestion may carry several of these warnings at once, because the field is a list.
     */
    @Schema(enumAsRef = true, description = "Limits or possible expansion of the proposed selection")
    enum StartTableWarning {
        REFERENCE_HUB,
        BUDGET_EXCEEDED,
        UNKNOWN_ROWS,
        EXPANSION,
        BLOCKING_PROBLEMS
    }

    /**
     * Table counts are plain ints, while rows and bytes use SubsetQuantity, which lets an estimate
     * be reported as unknown instead of a number.
     */
    @Schema(description = "One proposed start. Estimates include the saved subset and the returned selector, with link proposals counted. No decisions are saved.")
    record StartTableSuggestion(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            SubsetAnalysisViews.SubsetTableIdentity table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            EditorViews.RootSelector selector,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int childTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int detailTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int parentTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            List<StartTableReason> reasons,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            List<StartTableWarning> warnings,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int reachedTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            SubsetAnalysisViews.SubsetQuantity rows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            SubsetAnalysisViews.SubsetQuantity bytes,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int undecidedLinks) {}

    /**
     * comparedTables counts the candidates that got a full subset comparison, at most twelve, out
     * of candidateTables. The suggestions list holds at most five entries. The purpose field has
     * the same 200-character limit as the request parameter and is null when none applies.
     */
    @Schema(description = "Catalog-wide metadata ranking, with at most twelve full subset comparisons and five suggestions. Tables with saved settings or known zero rows are omitted. Source rows are never queried.")
    record StartTableSuggestions(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            UUID planId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            long revision,
            @Schema(nullable = true, maxLength = 200)
            String purpose,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int samplePercent,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int candidateTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            int comparedTables,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            List<StartTableSuggestion> suggestions) {}
}
