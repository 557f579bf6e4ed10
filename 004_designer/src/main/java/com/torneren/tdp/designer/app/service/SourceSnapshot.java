/*
 * Holds an immutable, memory-sized picture of one published source: its compacted structure,
 * row-count readings, indexer findings sorted by score, and profile statistics. The `of` overloads
 * chain downward. A plain stats map is widened to `ProfileStats`, a finding list is indexed
 * through `FindingValues`, and raw facts become a `Structure`. The last overload derives which
 * tables are empty and adds up an estimated byte size. Repeated strings, ids, types and format
 * lists are shared through lookup maps while building. `classificationBases` then hashes each
 * column's structure and evidence into a stable digest input.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.release.SourceStructureSize;
import com.torneren.tdp.designer.core.subset.Measurements;
import com.torneren.tdp.designer.core.treatment.ColumnReview;
import com.torneren.tdp.designer.core.treatment.FormatProposal;
import com.torneren.tdp.shared.evidence.Sha256;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import tools.jackson.databind.json.JsonMapper;

record SourceSnapshot(
        IndexerClient.PublishedState state, Structure structure,
        Measurements measurements, List<PrivacyCoverage.Finding> sensitiveFindings,
        List<RecognizedFinding> recognizedFindings,
        List<ColumnReview.Finding> reviewFindings,
        Map<UUID, FormatProposal.Stats> columnStats,
        Map<UUID, IndexerClient.DistinctSample> distinctSamples,
        Set<UUID> staleProfiles, Set<UUID> profiledColumns,
        /// Whether a table is empty. Estimated counts only mark tables above zero as not empty,
        /// so tables without a usable reading are absent.
        Map<UUID, Boolean> emptyTables,
        Set<UUID> withoutDigits,
        long estimatedBytes) {

    private static final JsonMapper REVIEW_JSON = JsonMapper.builder().build();

    static SourceSnapshot of(
            IndexerClient.PublishedState state, SourceFacts facts,
            List<Measurements.Stored> readings,
            List<IndexerClient.PublishedFinding> findings,
            Map<UUID, FormatProposal.Stats> stats
    ) {
        // The plain stats map becomes a `ProfileStats` with no distinct samples, stale profiles or
        // profiled columns.
        return of(state, facts, readings, findings, new IndexerClient.ProfileStats(
                stats, Map.of(), Set.of(), Set.of()));
    }

    static SourceSnapshot of(
            IndexerClient.PublishedState state, SourceFacts facts,
            List<Measurements.Stored> readings,
            List<IndexerClient.PublishedFinding> findings,
            IndexerClient.ProfileStats stats
    ) {
        // Each finding is checked against the facts' columns, and a finding for an unknown column
        // aborts the whole build with INDEXER_UNAVAILABLE.
        var index = new FindingValues(facts);
        findings.forEach(index::add);
        return of(state, facts, readings, index, stats);
    }

    static SourceSnapshot of(
            IndexerClient.PublishedState state, SourceFacts facts,
            List<Measurements.Stored> readings,
            FindingValues findings,
            IndexerClient.ProfileStats stats
    ) {
        // The structure built here carries no digest prefix.
        return of(state, Structure.of(facts, state.generation(), null), readings, findings, stats);
    }

    static SourceSnapshot of(
            IndexerClient.PublishedState state, Structure structure,
            List<Measurements.Stored> readings,
            FindingValues findings,
            IndexerClient.ProfileStats stats
    ) {
        var facts = structure.facts();
        var empty = new HashMap<UUID, Boolean>();
        // Readings count only when their object version equals the table's current version, so
        // counts taken before a structure change are ignored.
        var versions = new HashMap<UUID, Long>();
        facts.tables().forEach(t -> versions.put(t.id(), t.version()));
        var estimates = new HashSet<UUID>();
        // An EXACT reading decides emptiness directly: 0 means empty, 5 means not empty. A
        // non-EXACT reading of 3 only marks the table as not empty, and one of 0 is ignored,
        // leaving the table absent.
        for (var reading : readings)
            if (reading.metric().equals("ROW_COUNT") && reading.status().equals("DONE")
                    && reading.value() != null
                    && Objects.equals(versions.get(reading.objectId()), reading.objectVersion()))
                if (reading.method().equals("EXACT"))
                    empty.put(reading.objectId(), reading.value() == 0);
                else if (reading.value() > 0)
                    estimates.add(reading.objectId());
        // `putIfAbsent` lets an exact reading win over an estimate whatever the order of the
        // readings.
        estimates.forEach(table -> empty.putIfAbsent(table, false));
        var review = findings.reviewFindings();
        // The byte size is a rough sum of fixed per-entry costs. For example, 10 readings add
        // 2,400 and 5 review findings add 200, on top of the structure and finding estimates.
        return new SourceSnapshot(state, structure,
                Measurements.of(readings, facts),
                List.copyOf(findings.sensitive), List.copyOf(findings.recognized),
                review, stats.counts(), stats.samples(), stats.staleProfiles(),
                stats.profiledColumns(), Map.copyOf(empty), Set.copyOf(findings.withoutDigits),
                structure.estimatedBytes() + findings.retainedBytes()
                        + readings.size() * 240L + stats.counts().size() * 112L
                        + stats.samples().size() * 144L
                        + stats.staleProfiles().size() * 32L
                        + stats.profiledColumns().size() * 16L
                        + review.size() * 40L);
    }

    SourceFacts facts() {
        return structure.facts();
    }

    Map<UUID, SourceFacts.Column> columnsById() {
        return structure.columnsById();
    }

    Map<UUID, List<SourceFacts.Column>> columnsByTable() {
        return structure.columnsByTable();
    }

    Map<UUID, SourceFacts.Link> linksById() {
        return structure.linksById();
    }

    Set<UUID> cutComments() {
        return structure.cutComments();
    }

    /**
     * Lookup views over compacted facts, built once so that snapshots can share them.
     * `estimatedBytes` covers the facts plus the maps.
     */
    record Structure(
            SourceFacts facts,
            Map<UUID, SourceFacts.Column> columnsById,
            Map<UUID, List<SourceFacts.Column>> columnsByTable,
            Map<UUID, SourceFacts.Link> linksById,
            Set<UUID> cutComments,
            long estimatedBytes,
            long generation,
            MessageDigest digestPrefix
    ) {
        /**
         * `toUnmodifiableMap` throws on duplicate column or link ids, and `groupingBy` rejects a
         * column whose table id is null.
         */
        static Structure of(SourceFacts raw, long generation, MessageDigest prefix) {
            var cutComments = new HashSet<UUID>();
            var facts = compact(raw, cutComments);
            var columns = facts.columns().stream().collect(
                    Collectors.<SourceFacts.Column, UUID, SourceFacts.Column>toUnmodifiableMap(
                            SourceFacts.Column::id,
                            column -> column
                    )
            );
            var grouped = facts.columns().stream().collect(
                    Collectors.groupingBy(SourceFacts.Column::tableId, Collectors.toUnmodifiableList())
            );
            var links = facts.links().stream().collect(
                    Collectors.<SourceFacts.Link, UUID, SourceFacts.Link>toUnmodifiableMap(
                            SourceFacts.Link::id,
                            link -> link
                    )
            );
            // Sizing example: 100 columns in 10 tables with 20 links adds 3,200 + 640 + 640 bytes
            // to the facts' own estimate.
            return new Structure(
                    facts, columns, Map.copyOf(grouped), links, Set.copyOf(cutComments),
                    SourceStructureSize.bytes(facts) + columns.size() * 32L
                            + grouped.size() * 64L + links.size() * 32L,
                    generation, prefix);
        }
    }

    /// Shares repeated strings and types and cuts long comments, recording which ones were cut.
    private static SourceFacts compact(SourceFacts facts, Set<UUID> cutComments) {
        var strings = new HashMap<String, String>();
        var types = new HashMap<LogicalType, LogicalType>();
        var tableIds = new HashMap<UUID, UUID>();
        for (var table : facts.tables()) tableIds.put(table.id(), table.id());
        UnaryOperator<String> share = text -> text == null ? null
                : strings.computeIfAbsent(text, value -> value);
        var tables = facts.tables().stream().map(t -> new SourceFacts.Table(
                t.id(), share.apply(t.schema()), t.name(),
                cut(t.id(), t.comment(), cutComments), t.version(),
                share.apply(t.kind()))).toList();
        var columns = facts.columns().stream().map(c -> new SourceFacts.Column(
                c.id(), tableIds.getOrDefault(c.tableId(), c.tableId()),
                share.apply(c.name()), c.position(), c.valueType(), c.nullable(), c.computed(),
                cut(c.id(), c.comment(), cutComments), c.version(),
                share.apply(c.nativeType()), c.charLength(), c.byteLength(),
                share.apply(c.lengthSemantics()), c.numericPrecision(), c.numericScale(),
                share.apply(c.charset()), c.typeFamily(), c.hiddenSources(),
                types.computeIfAbsent(c.logicalType(), type -> type))).toList();
        return new SourceFacts(
                facts.sourceId(), facts.revision(), facts.engine(),
                tables, columns, facts.keys(), facts.links(), facts.sourceFingerprint(),
                facts.recognized(), facts.checked(), facts.unresolvedLinks());
    }

    /**
     * Length is counted in code points, so a surrogate pair is never split. A 300-code-point
     * comment keeps its first 250 and records the id, while one of exactly 250 stays whole.
     */
    private static String cut(UUID id, String comment, Set<UUID> cutComments) {
        if (comment == null || comment.codePointCount(0, comment.length()) <= 250) return comment;
        cutComments.add(id);
        return comment.substring(0, comment.offsetByCodePoints(0, 250));
    }

    /**
     * Pairs a finding's domain code with the indexer's recognized type for the same column.
     */
    record RecognizedFinding(String domainCode, IndexerClient.RecognizedType type) {
    }

    /// Collects published findings, sharing repeated ids and strings, and sorts them into
    /// sensitive, review and recognized findings.
    static final class FindingValues {
        /**
         * Only these domains are flagged when the indexer reports values without digits.
         */
        private static final Set<String> DIGIT_DOMAINS = Set.of(
                "iban", "phone_number", "payment_card_number", "national_id");
        /**
         * Maps each structure column id to itself. It serves as the membership check in `add` and
         * as the shared instance stored in findings.
         */
        private final Map<UUID, UUID> columns = new HashMap<>();
        private final Map<UUID, UUID> runs = new HashMap<>();
        private final Map<String, String> strings = new HashMap<>();
        /**
         * Equal format lists map to one rebuilt list, so identical recognitions share memory.
         */
        private final Map<List<IndexerClient.RecognizedFormat>,
                List<IndexerClient.RecognizedFormat>> formats = new HashMap<>();
        private final List<PrivacyCoverage.Finding> sensitive = new ArrayList<>();
        private final List<RecognizedFinding> recognized = new ArrayList<>();
        private final List<ColumnReview.Finding> highReview = new ArrayList<>();
        /**
         * Holds at most one moderate finding per column, the best seen so far.
         */
        private final Map<UUID, ColumnReview.Finding> bestModerate = new HashMap<>();
        private final Set<UUID> withoutDigits = new HashSet<>();
        /**
         * Counts every accepted finding, including those below 0.5 that only contribute digit
         * flags or recognized types.
         */
        private int count;

        FindingValues(SourceFacts facts) {
            for (var column : facts.columns()) columns.put(column.id(), column.id());
        }

        int count() {
            return count;
        }

        void add(IndexerClient.PublishedFinding entry) {
            var raw = entry.finding();
            // The check happens before any counting, so a rejected finding leaves the counter
            // untouched.
            var column = columns.get(raw.columnId());
            if (column == null)
                throw new DesignerException(
                        "INDEXER_UNAVAILABLE",
                        "A published finding names a column outside the published structure");
            count++;
            var domain = shareText(raw.domainCode());
            double score = raw.score();
            // At 0.8 or more a finding is both sensitive and a high review finding. From 0.5 to
            // below 0.8 it only competes for the column's moderate slot. Below 0.5 it feeds
            // neither.
            if (score >= 0.8) {
                sensitive.add(new PrivacyCoverage.Finding(
                        column, domain,
                        score, raw.id(),
                        runs.computeIfAbsent(raw.runId(), id -> id),
                        raw.columnVersion(), shareText(raw.detectorVersion())));
                highReview.add(new ColumnReview.Finding(column, domain, score));
            } else if (score >= 0.5) {
                var earlier = bestModerate.get(column);
                // A higher score wins, and on equal scores the alphabetically smaller domain does.
                // For example, "address" at 0.6 replaces "email" at 0.6.
                if (earlier == null || score > earlier.score()
                        || score == earlier.score() && domain.compareTo(earlier.domainCode()) < 0)
                    bestModerate.put(column, new ColumnReview.Finding(column, domain, score));
            }
            if (entry.valuesWithoutDigits() && DIGIT_DOMAINS.contains(domain))
                withoutDigits.add(column);
            var type = entry.recognized();
            // A recognized type is kept whatever the finding's score.
            if (type != null)
                recognized.add(new RecognizedFinding(domain,
                        new IndexerClient.RecognizedType(
                                column, shareText(type.mainType()), type.score(),
                                formats.computeIfAbsent(type.formats(), this::sharedFormats))));
        }

        /**
         * Returns every high finding, so a column may appear more than once, plus the moderate
         * pick for columns with no high finding.
         */
        List<ColumnReview.Finding> reviewFindings() {
            var reviewed = new ArrayList<>(highReview);
            var highColumns = new HashSet<UUID>();
            highReview.forEach(finding -> highColumns.add(finding.columnId()));
            bestModerate.forEach((id, finding) -> {
                if (!highColumns.contains(id)) reviewed.add(finding);
            });
            return List.copyOf(reviewed);
        }

        /**
         * Example: 2 sensitive and 1 recognized finding give 176 + 64 = 240 bytes, plus the cost
         * of each distinct shared format list.
         */
        long retainedBytes() {
            long bytes = sensitive.size() * 88L
                    + recognized.size() * 64L + withoutDigits.size() * 16L;
            for (var options : formats.values()) bytes += formatBytes(options);
            return bytes;
        }

        /**
         * Rebuilds each format and profile share so that their strings come from the shared pool.
         */
        private List<IndexerClient.RecognizedFormat> sharedFormats(
                List<IndexerClient.RecognizedFormat> values
        ) {
            return values.stream().map(format -> new IndexerClient.RecognizedFormat(
                    shareText(format.subtype()), format.score(),
                    format.profiles().stream().map(profile -> new SourceFormat.ProfileShare(
                            shareText(profile.profile()),
                            profile.matched(), profile.exclusive())).toList())).toList();
        }

        private String shareText(String value) {
            return strings.computeIfAbsent(value, same -> same);
        }
    }

    /// Builds the source part of the classification digest for each known column.
    Map<UUID, String> classificationBases(Collection<UUID> ids) {
        var evidence = new HashMap<UUID, List<String>>();
        var parentIds = new HashSet<UUID>();
        for (var id : ids) {
            var column = columnsById().get(id);
            if (column == null) continue;
            evidence.put(id, new ArrayList<>());
            parentIds.add(column.tableId());
        }
        if (evidence.isEmpty()) return Map.of();
        for (var finding : reviewFindings) {
            var column = evidence.get(finding.columnId());
            if (column != null) column.add(REVIEW_JSON.writeValueAsString(finding));
        }
        for (var finding : recognizedFindings) {
            var column = evidence.get(finding.type().columnId());
            if (column != null) column.add(REVIEW_JSON.writeValueAsString(finding));
        }
        for (var finding : sensitiveFindings) {
            var column = evidence.get(finding.columnId());
            if (column != null) column.add(REVIEW_JSON.writeValueAsString(Arrays.<Object>asList(
                    finding.domainCode(), finding.score(),
                    finding.columnVersion(), finding.detectorVersion())));
        }
        var parents = new HashMap<UUID, SourceFacts.Table>();
        for (var table : facts().tables())
            if (parentIds.contains(table.id())) parents.put(table.id(), table);
        var bases = new HashMap<UUID, String>();
        evidence.forEach((id, findings) -> {
            // Sorting the serialized strings makes equal evidence hash equally however it arrived.
            findings.sort(String::compareTo);
            var column = columnsById().get(id);
            var parent = parents.get(column.tableId());
            bases.put(id, Sha256.hex(REVIEW_JSON.writeValueAsString(Arrays.<Object>asList(
                    facts().sourceId(), column, parent, findings, columnStats.get(id),
                    emptyTables.get(column.tableId()), staleProfiles.contains(id),
                    profiledColumns.contains(id), withoutDigits.contains(id)))));
        });
        return bases;
    }

    String reviewedPublication() {
        // Without a publication id the result is generation and revision, for example "7/3".
        return state.publicationId() == null
                ? state.generation() + "/" + state.revision() : state.publicationId().toString();
    }

    List<PrivacyCoverage.Finding> sensitiveFindings(Set<UUID> tables) {
        // A null table set means no filter. Otherwise each finding's column must be present in
        // `columnsById`, which `FindingValues.add` enforces.
        if (tables == null) return sensitiveFindings;
        return sensitiveFindings.stream()
                .filter(f -> tables.contains(columnsById().get(f.columnId()).tableId()))
                .toList();
    }

    private static long formatBytes(List<IndexerClient.RecognizedFormat> options) {
        long bytes = 0;
        // Example: one format with 2 profiles costs 64 + 80 = 144 bytes.
        for (var option : options) bytes += 64L + option.profiles().size() * 40L;
        return bytes;
    }

    /**
     * Estimates finding size before a snapshot is built: 112 per finding, 40 more per recognized
     * type, and each distinct equal format list counted once.
     */
    static long findingsBytes(List<IndexerClient.PublishedFinding> findings) {
        long bytes = findings.size() * 112L;
        var formats = new HashSet<List<IndexerClient.RecognizedFormat>>();
        for (var finding : findings) {
            if (finding.recognized() == null) continue;
            bytes += 40L;
            if (formats.add(finding.recognized().formats()))
                bytes += formatBytes(finding.recognized().formats());
        }
        return bytes;
    }
}
