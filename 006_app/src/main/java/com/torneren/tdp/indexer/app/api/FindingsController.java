/*
 * Implements the findings endpoints by checking input, calling the indexer's catalog queries and
 * mapping store rows to the API records. Each method scoped to a source first confirms that the
 * source exists. Where the parameters are present, it then range-checks scores, bounds limit and
 * offset, and passes table or column ID lists through the ApiTables checks. Bad input raises
 * IllegalArgumentException, and a missing source or column raises StoreException with code
 * NOT_FOUND. The domain list is built from the active custom domains.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.CustomDomains;
import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.StoreException;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/** Finding retrieval and current service vocabulary. */
@RestController
@ConditionalOnWebApplication
class FindingsController implements FindingsApi {

    private final Indexer indexer;
    private final CustomDomains customDomains;

    FindingsController(Indexer indexer, CustomDomains customDomains) {
        this.indexer = indexer;
        this.customDomains = customDomains;
    }

    @Override
    public List<Views.Finding> listColumnFindings(UUID columnId, boolean latest) {
        // An empty Optional from findings means the column is unknown and becomes NOT_FOUND; a
        // present but empty result gives an empty list.
        return indexer.queries.findings(columnId, latest)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Object not found"))
                .stream().map(Views.Finding::of).toList();
    }

    @Override
    public List<Views.Finding> listSourceFindings(UUID sourceId, String domain, BigDecimal minScore,
            List<UUID> tableId, int limit, int offset) {
        // The source is checked before anything else, so an unknown source reports NOT_FOUND even
        // when other arguments are invalid too.
        requireSource(sourceId);
        checkScore(minScore);
        // Paging values out of range are clamped rather than rejected: limit 0 becomes 1, limit
        // 9000 becomes 5000, and offset -5 becomes 0.
        return indexer.queries.sourceFindings(sourceId, domain, minScore, ApiTables.checked(tableId),
                Math.clamp(limit, 1, 5000), Math.max(0, offset)).stream().map(Views.Finding::of).toList();
    }

    @Override
    public List<FindingsApi.FindingBasis> listSourceFindingBasis(UUID sourceId, BigDecimal minScore,
            List<UUID> tableId, int limit, int offset) {
        requireSource(sourceId);
        checkScore(minScore);
        // Copies each store row into the API record field by field, so a field added to the store
        // row stays out of the response until it is mapped here.
        return indexer.queries.sourceFindingBasis(sourceId, minScore, ApiTables.checked(tableId),
                Math.clamp(limit, 1, 5000), Math.max(0, offset)).stream()
                .map(f -> new FindingsApi.FindingBasis(f.id(), f.runId(), f.columnId(), f.columnVersion(),
                        f.domainCode(), f.detectorVersion(), f.score())).toList();
    }

    @Override
    public List<FindingsApi.FindingSummary> listSourceFindingSummaries(UUID sourceId, int limit, int offset) {
        requireSource(sourceId);
        // Has no score or table filter, so only the source check and the paging bounds apply.
        return indexer.queries.sourceFindingSummaries(sourceId, Math.clamp(limit, 1, 5000), Math.max(0, offset))
                .stream().map(f -> new FindingsApi.FindingSummary(f.columnId(), f.domainCode(), f.score())).toList();
    }

    @Override
    public FindingsApi.ReviewFindingPage listReviewFindings(UUID sourceId, BigDecimal minScore,
            BigDecimal includeAllFrom, UUID afterColumnId, String afterDomainCode, List<UUID> columnId,
            boolean includeStatistics, int limit) {
        requireSource(sourceId);
        checkScore(minScore);
        checkScore(includeAllFrom);
        // Both scores are required here, so compareTo never sees null. For example, minScore 0.5
        // with includeAllFrom 0.3 is rejected, while equal values are allowed.
        if (includeAllFrom.compareTo(minScore) < 0) {
            throw new IllegalArgumentException("includeAllFrom must be at least minScore");
        }
        // A domain cursor is accepted only together with a column cursor: afterDomainCode without
        // afterColumnId, or a blank afterDomainCode, is rejected, while afterColumnId alone is
        // accepted.
        if (afterDomainCode != null && (afterColumnId == null || afterDomainCode.isBlank())) {
            throw new IllegalArgumentException("afterDomainCode needs a column cursor and domain");
        }
        // The review limit tops out at 2000 rather than 5000, and the column ID list goes through
        // checkedColumns instead of the table check.
        CatalogQueries.ReviewFindingPage page = indexer.queries.sourceReviewFindings(sourceId, minScore, includeAllFrom,
                afterColumnId, afterDomainCode, includeStatistics, Math.clamp(limit, 1, 2000),
                ApiTables.checkedColumns(columnId));
        // A null statistics list from the store stays null rather than becoming an empty list.
        return new FindingsApi.ReviewFindingPage(page.findings().stream()
                .map(f -> new FindingsApi.FindingSummary(f.columnId(), f.domainCode(), f.score())).toList(),
                page.statistics() == null ? null : page.statistics().stream()
                        .map(c -> new FindingsApi.ReviewColumnStatistics(c.columnId(), c.columnVersion(),
                                c.distinctCount(), c.denominator())).toList(),
                page.nextColumnId(), page.nextDomainCode());
    }

    /**
     * Only existence matters here; the source that is found is discarded.
     */
    private void requireSource(UUID sourceId) {
        indexer.sources.get(sourceId).orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    }

    /**
     * A null score passes, which leaves an optional filter unset. Otherwise values below 0 or
     * above 1 are rejected, while 0 and 1 themselves are allowed.
     */
    private static void checkScore(BigDecimal score) {
        if (score != null && (score.signum() < 0 || score.compareTo(BigDecimal.ONE) > 0))
            throw new IllegalArgumentException("minScore must be between 0 and 1");
    }

    @Override
    public Views.DomainList listDomains() {
        return Views.DomainList.current(customDomains.active());
    }
}
