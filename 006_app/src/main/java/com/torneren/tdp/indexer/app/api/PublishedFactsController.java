/*
 * Serves the published-facts reads by pinning each one to a generation. Each read resolves the
 * generation to a publication basis, reads structure, findings, measurements, statistics,
 * recognition or comments against that basis, and then calls require for the same generation again
 * before returning. The digest path reuses those same public reads and streams each response as
 * JSON straight into a SHA-256 without buffering it. A concurrent key set allows one digest per
 * source at a time.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.PublishedComments;
import com.torneren.tdp.indexer.store.PublishedFindings;
import com.torneren.tdp.indexer.store.PublishedMeasurements;
import com.torneren.tdp.indexer.store.SourceFactsPublications;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.indexer.store.StructureQueries;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.json.JsonMapper;

/** Published-facts reads. */
@RestController
@ConditionalOnWebApplication
class PublishedFactsController implements PublishedFactsApi {

    private final SourceFactsPublications publications;
    private final SourceStore sources;
    private final StructureQueries structures;
    private final CatalogQueries catalog;
    private final PublishedFindings findings;
    private final PublishedMeasurements measurements;
    private final PublishedComments comments;
    private final JsonMapper json;

    /**
     * Holds the sources whose digest is running. A false result from add acts as the per-source
     * lock, and entries are removed in a finally block so a failed digest does not leave the
     * source blocked.
     */
    private final Set<UUID> digestInProgress = ConcurrentHashMap.newKeySet();

    PublishedFactsController(
            SourceFactsPublications publications,
            SourceStore sources,
            StructureQueries structures,
            CatalogQueries catalog,
            PublishedFindings findings,
            PublishedMeasurements measurements,
            PublishedComments comments,
            JsonMapper json) {
        this.publications = publications;
        this.sources = sources;
        this.structures = structures;
        this.catalog = catalog;
        this.findings = findings;
        this.measurements = measurements;
        this.comments = comments;
        this.json = json;
    }

    /**
     * The && chain short-circuits, so sharesStructure is consulted only when both known values are
     * supplied; otherwise sameStructure is false.
     */
    @Override
    public PublishedFactsApi.PublishedState publishedState(
            UUID sourceId, Long knownGeneration, UUID knownPublicationId) {
        SourceFactsPublications.State state = publications.current(sourceId);
        SourceFactsPublications.Basis basis = state.basis();
        return new PublishedFactsApi.PublishedState(
                sourceId,
                basis.generation(),
                basis.revision(),
                basis.scanPublishedAt(),
                state.scanRunning(),
                state.confirmationPending(),
                basis.publicationId(),
                knownGeneration != null
                        && knownPublicationId != null
                        && publications.sharesStructure(
                                sourceId, basis, knownGeneration, knownPublicationId));
    }

    @Override
    public PublishedFactsApi.FactsDigest publishedDigest(
            UUID sourceId, long generation, Long structureGeneration) {
        // Example: generation 7 accepts structureGeneration 0 through 7, while -1 or 8 is rejected
        // before the lock is taken.
        if (structureGeneration != null && (structureGeneration < 0 || structureGeneration > generation)) {
            throw new StoreException("INVALID_REQUEST", "Invalid structure generation for digest");
        }
        if (!digestInProgress.add(sourceId)) {
            throw new StoreException("CONTEXT_CHANGED", "A digest is already running for this source");
        }
        try {
            // An omitted structureGeneration falls back to generation, so the header then carries
            // the digested generation itself.
            return computeDigest(
                    sourceId,
                    generation,
                    structureGeneration == null ? generation : structureGeneration);
        } finally {
            digestInProgress.remove(sourceId);
        }
    }

    private PublishedFactsApi.FactsDigest computeDigest(
            UUID sourceId, long generation, long structureGeneration) {
        final MessageDigest digest;
        try {
            // SHA-256 is an algorithm every Java platform must provide, so the catch only converts
            // the checked exception.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Keeps the digest stream open across the separate JSON writes
        DigestOutputStream sink = new DigestOutputStream(OutputStream.nullOutputStream(), digest) {
            @Override
            public void close() {}
        };
        // The structure is read without a column filter and with structureGeneration in its
        // header, so the header number becomes part of the hashed bytes. The wrapped null stream
        // discards the bytes after they update the digest.
        json.writeValue(sink, readStructure(sourceId, generation, null, structureGeneration));
        // Null cursor fields request the first findings page.
        UUID column = null;
        String domain = null;
        // The do-while reads at least one page, even for a source without findings.
        do {
            PublishedFindings.FindingPage page =
                    publishedFindings(sourceId, generation, column, domain, 8000);
            json.writeValue(sink, page);
            column = page.nextColumnId();
            domain = page.nextDomainCode();
        } while (column != null);
        // Metrics are hashed in this fixed order, so reordering the list changes every digest.
        for (String metric : List.of(
                "ROW_COUNT",
                "AVG_ROW_DATA_BYTES",
                "CHILDREN_PER_PARENT",
                "MATCHED_KEYS",
                "DISTINCT_COUNT",
                "NULL_COUNT")) {
            // Declared as Integer rather than int because nextOffset returns null after the last
            // page, which ends the loop.
            Integer offset = 0;
            do {
                PublishedMeasurements.MeasurementPage page =
                        publishedMeasurements(sourceId, generation, metric, offset, 5000);
                json.writeValue(sink, page);
                offset = page.nextOffset();
            } while (offset != null);
        }
        // Each page read already called require before and after itself; this call repeats the
        // check once more after the last page and before the hash is returned.
        publications.require(sourceId, generation);
        // HexFormat.of() formats lowercase hex without separators.
        return new PublishedFactsApi.FactsDigest(HexFormat.of().formatHex(digest.digest()));
    }

    @Override
    public PublishedFactsApi.PublishedRecognition publishedRecognition(
            UUID sourceId, UUID columnId, long generation) {
        // Resolves the basis first and calls require again after the catalog read, ignoring the
        // second result, as the other reads here do.
        SourceFactsPublications.Basis basis = publications.require(sourceId, generation);
        CatalogQueries.PublishedRecognition recognition =
                catalog.publishedRecognition(sourceId, basis, columnId);
        publications.require(sourceId, generation);
        return new PublishedFactsApi.PublishedRecognition(
                columnId,
                recognition.columnVersion(),
                recognition.active(),
                recognition.findings().stream().map(Views.Finding::of).toList());
    }

    @Override
    public List<PublishedMeasurements.WorkStatistic> publishedWorkStatistics(
            UUID sourceId, long generation, List<UUID> objectIds) {
        // The size check counts the list before duplicates are collapsed. So 51 entries are
        // rejected even if they hold only 10 distinct IDs, while 50 entries with repeats pass and
        // the lookup receives fewer IDs.
        if (objectIds.isEmpty() || objectIds.size() > 50) {
            throw new StoreException("INVALID_REQUEST", "Choose from 1 to 50 objects");
        }
        var basis = publications.require(sourceId, generation);
        var result = measurements.workStatistics(sourceId, basis, Set.copyOf(objectIds));
        publications.require(sourceId, generation);
        return result;
    }

    @Override
    public StructureViews.PublishedStructure publishedStructure(
            UUID sourceId, long generation, List<UUID> columnIds) {
        return readStructure(sourceId, generation, columnIds, generation);
    }

    private StructureViews.PublishedStructure readStructure(
            UUID sourceId, long generation, List<UUID> columnIds, long headerGeneration) {
        // A null list means no filter; an empty list is an error rather than an alias for all
        // columns.
        if (columnIds != null && (columnIds.isEmpty() || columnIds.size() > 500)) {
            throw new StoreException("INVALID_REQUEST", "Choose from 1 to 500 columns");
        }
        // The source record is needed for its engine in the header. It is looked up before the
        // generation, so an unknown source reports NOT_FOUND first.
        SourceRecord source = sources.get(sourceId)
                .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
        var basis = publications.require(sourceId, generation);
        // Structure is read at the catalog revision held by the basis, not at the generation
        // number.
        var structure = columnIds == null
                ? structures.review(sourceId, basis.revision())
                : structures.reviewColumns(sourceId, basis.revision(), Set.copyOf(columnIds));
        publications.require(sourceId, generation);
        return StructureViews.PublishedStructure.of(
                sourceId, source.engine(), headerGeneration, structure);
    }

    @Override
    public PublishedFindings.FindingPage publishedFindings(
            UUID sourceId, long generation, UUID afterColumnId, String afterDomainCode, int limit) {
        var basis = publications.require(sourceId, generation);
        // Limit is clamped to 1..8000, so 0 becomes 1 and 20000 becomes 8000.
        var result = findings.read(
                sourceId, basis, afterColumnId, afterDomainCode, Math.clamp(limit, 1, 8000));
        publications.require(sourceId, generation);
        return result;
    }

    @Override
    public PublishedMeasurements.MeasurementPage publishedMeasurements(
            UUID sourceId, long generation, String metric, int offset, int limit) {
        var basis = publications.require(sourceId, generation);
        // Offset -5 becomes 0, and limit 6000 becomes 5000.
        var result = measurements.read(
                sourceId, basis, metric, Math.max(0, offset), Math.clamp(limit, 1, 5000));
        publications.require(sourceId, generation);
        return result;
    }

    @Override
    public List<UUID> publishedCommentMatches(
            UUID sourceId, long generation, String q, int offset, int limit) {
        var basis = publications.require(sourceId, generation);
        // The matches call takes limit before offset, the reverse of this method's parameters, and
        // searches at the basis revision.
        List<UUID> result = comments.matches(
                sourceId, basis.revision(), q, Math.clamp(limit, 1, 5000), Math.max(0, offset));
        publications.require(sourceId, generation);
        return result;
    }
}
