/*
 * Defines the JSON shapes of the link-test endpoint: a request naming child and parent columns
 * with optional sample and time limits, and a response made only of counts. LinkTest.of builds the
 * response from a core LinkTests.Result. It copies fields across from its LinkCheckCounts and
 * parent check, and it translates enum values by name. The response nests a ParentCheck and an
 * optional ChildrenPerParent inside LinkTest. Each record pairs OpenAPI schema hints with Bean
 * Validation rules.
 */
package com.torneren.tdp.indexer.app.api;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.indexer.app.core.LinkTests;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Shapes of the link-test API. */
final class LinkTestViews {
    /**
     * Holds nested types only; the private constructor stops anyone from creating an instance.
     */
    private LinkTestViews() {}

    @Schema(description = "The link to test: child columns and parent columns, paired by position")
    record LinkTestRequest(
            @NotNull @Schema(requiredMode = REQUIRED) UUID childTableId,
            @NotNull @Size(min = 1, max = 8)
                    @Schema(requiredMode = REQUIRED, description = "1 to 8 columns of the child table")
                    List<@NotNull UUID> childColumnIds,
            @NotNull @Schema(requiredMode = REQUIRED) UUID parentTableId,
            @NotNull @Size(min = 1, max = 8)
                    @Schema(requiredMode = REQUIRED, description = "Parent columns, same number and order")
                    List<@NotNull UUID> parentColumnIds,
            @Min(1) @Max(100_000)
                    @Schema(minimum = "1", maximum = "100000", nullable = true,
                            description = "Most child rows to read; 10,000 when absent")
                    Integer sampleRows,
            @Min(1) @Max(300)
                    @Schema(minimum = "1", maximum = "300", nullable = true,
                            description = "Limit for the whole test; 60 seconds when absent")
                    Integer timeoutSeconds) {}

    @Schema(enumAsRef = true,
            description = "How a test ended. Only DONE has counts. STALE means a table no longer exists in the source.")
    enum LinkTestStatus {
        DONE, TIMEOUT, DENIED, UNSUPPORTED, STALE
    }

    @Schema(enumAsRef = true, description = """
            Whether the parent columns identify one row. KEY: an enforced declared key covers them. \
            UNIQUE_IN_ALL_ROWS: no duplicates in all rows. UNIQUE_IN_SAMPLE: no duplicates in a \
            sample, which is no proof. NOT_UNIQUE: duplicates were found. UNKNOWN: the check did \
            not finish or found no complete key. Rows with empty key columns do not count as \
            duplicates; see emptyKeys.""")
    enum ParentUniqueness {
        /**
         * LinkTest.of copies the core uniqueness into this enum with valueOf by name, so these
         * constants must keep the same names as the core ones.
         */
        KEY, UNIQUE_IN_ALL_ROWS, UNIQUE_IN_SAMPLE, NOT_UNIQUE, UNKNOWN
    }

    /** Whether the parent columns are unique, so a GUI can offer to add a key. */
    @Schema(description = "Whether the parent columns are unique, so a GUI can offer to add a key")
    record ParentCheck(
            @Schema(requiredMode = REQUIRED) ParentUniqueness uniqueness,
            @Schema(nullable = true, description = "The declared key that covers the columns") UUID declaredKeyId,
            @Schema(nullable = true, description = "An active inferred key on exactly these columns") UUID inferredKeyId,
            @Schema(nullable = true, description = "Parent rows read; null when no data check ran") Long testedRows,
            @Schema(nullable = true, description = "Key values found more than once") Long duplicateKeys,
            @Schema(nullable = true, description = "Rows with an empty key column") Long emptyKeys) {}

    /**
     * LinkTest.of fills this from the core figures with the same names. average is a double, while
     * median, p95 and max are whole row counts.
     */
    @Schema(description = "Sampled child rows per matched parent key")
    record ChildrenPerParent(
            @Schema(requiredMode = REQUIRED, minimum = "0") double average,
            @Schema(requiredMode = REQUIRED, minimum = "0") long median,
            @Schema(requiredMode = REQUIRED, minimum = "0") long p95,
            @Schema(requiredMode = REQUIRED, minimum = "0") long max,
            @Schema(nullable = true, description = "Parents without a child; known only when every child row was read")
                    Long parentsWithoutChildren) {}

    /**
     * The long counts are copied from the core counts as given and cannot be null. A client
     * therefore tells a real zero apart from a test without counts by reading status, not the
     * numbers.
     */
    @Schema(description = "The result of a link test. Counts only, never values")
    record LinkTest(
            @Schema(requiredMode = REQUIRED) LinkTestStatus status,
            @Schema(nullable = true, description = "Stable reason code when the test has no counts") String reason,
            @Schema(nullable = true,
                    description = "How the child rows were chosen: the engine's sampling or the first rows")
                    String sampleMethod,
            @Schema(requiredMode = REQUIRED, description = "Every child row was read") boolean exact,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Child rows read") long sampledRows,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Rows with a complete key") long testedKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Tested keys found in the parent") long matchedKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Tested keys not found") long unmatchedKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Rows with only empty key columns") long emptyKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0", description = "Rows with some empty key columns") long partlyEmptyKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0") long distinctTestedKeys,
            @Schema(requiredMode = REQUIRED, minimum = "0") long distinctMatchedKeys,
            @Schema(nullable = true, description = "Matched share of tested keys, 0 to 1; null when nothing was tested")
                    BigDecimal matchRate,
            @Schema(nullable = true, description = "Null without matched keys") ChildrenPerParent childrenPerParent,
            @Schema(requiredMode = REQUIRED) ParentCheck parent,
            @Schema(requiredMode = REQUIRED) Instant measuredAt) {
        // Maps one core result to the response. The counts come from r.counts(), while matchRate
        // and the parent check come from r itself. Some core names differ: nullKeys becomes
        // emptyKeys, and partialNullKeys becomes partlyEmptyKeys.
        static LinkTest of(LinkTests.Result r) {
            LinkCheckCounts c = r.counts();
            // Fully qualified because the nested ChildrenPerParent record above has the same
            // simple name. p is null when the core has no per-parent figures, and the response
            // field is then null too.
            com.torneren.tdp.indexer.spi.check.ChildrenPerParent p = c.childrenPerParent();
            // A core status named NOT_FOUND becomes STALE. Any other name must also exist in
            // LinkTestStatus, or valueOf throws IllegalArgumentException; TIMEOUT maps to TIMEOUT,
            // for example. A null sampling method gives a null sampleMethod; otherwise the
            // constant's name is sent as text.
            return new LinkTest(LinkTestStatus.valueOf(c.status().name().equals("NOT_FOUND")
                            ? "STALE" : c.status().name()),
                    c.reason(), c.method() == null ? null : c.method().name(),
                    c.exact(), c.sampledRows(), c.testedKeys(), c.matchedKeys(), c.unmatchedKeys(),
                    c.nullKeys(), c.partialNullKeys(), c.distinctTestedKeys(), c.distinctMatchedKeys(),
                    r.matchRate(),
                    p == null ? null : new ChildrenPerParent(p.average(), p.median(), p.p95(), p.max(),
                            p.parentsWithoutChildren()),
                    new ParentCheck(ParentUniqueness.valueOf(r.parent().uniqueness().name()),
                            r.parent().declaredKeyId(), r.parent().inferredKeyId(), r.parent().testedRows(),
                            r.parent().duplicateKeys(), r.parent().emptyKeys()),
                    c.measuredAt());
        }
    }
}
