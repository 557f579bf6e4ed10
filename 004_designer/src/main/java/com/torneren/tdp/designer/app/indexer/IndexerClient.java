/*
 * Reads the indexer's HTTP API and maps its JSON into designer records: published facts and
 * measurements, catalog revisions and structure, the change feed and source metadata. Every call
 * ends in `exchange`, which adds the bearer token when one is set. It maps 404 to SOURCE_NOT_FOUND
 * and 409 to CATALOG_CHANGING; any other non-200 status, I/O error or unparsable body becomes
 * INDEXER_UNAVAILABLE. Two thread-local slots shape reads. `withFactsLoadLimits` bounds every body
 * read on the thread by a byte budget and a cancel check. `captureFactsDigest` feeds raw
 * published-facts bodies into a caller's SHA-256 so the result can be compared with
 * `publishedDigest`. Both affect only calls made on the same thread while their work runs.
 */
package com.torneren.tdp.designer.app.indexer;

import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.app.api.WorkViews;
import com.torneren.tdp.designer.app.security.OutgoingToken;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.subset.Measurements;
import com.torneren.tdp.designer.core.treatment.FormatProposal;
import com.torneren.tdp.shared.metrics.PeerTiming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Indexer reads over HTTP: published facts, catalog revisions, the change feed and source metadata. */
@Component
public class IndexerClient {
    /**
     * Unknown fields are ignored, so extra fields in indexer answers do not make a read fail.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private static final String COMPONENT = "INDEXER";
    /**
     * Route templates like this one only label the timing of a call; the real path is built
     * separately with the id filled in, which keeps ids out of the label.
     */
    private static final String SOURCE = "/api/v1/sources/{sourceId}";
    /** Bodies read outside a facts load stop at this size. */
    private static final int MAX_BODY = 64 * 1_048_576;
    /** The order in which the indexer hashes measurement pages into its facts digest. */
    private static final List<String> SUBSET_METRICS =
            List.of("ROW_COUNT", "AVG_ROW_DATA_BYTES", "CHILDREN_PER_PARENT", "MATCHED_KEYS");
    private static final List<String> COLUMN_METRICS = List.of("DISTINCT_COUNT", "NULL_COUNT");
    /**
     * Per-thread slots filled only inside captureFactsDigest and withFactsLoadLimits; an empty
     * slot means no hashing and the fixed body cap.
     */
    private static final ThreadLocal<MessageDigest> DIGEST = new ThreadLocal<>();
    private static final ThreadLocal<Limits> LIMITS = new ThreadLocal<>();

    /**
     * `reserve` receives each chunk's size as it arrives, so the caller can account for memory
     * before the whole body has been read.
     */
    private record Limits(long budget, BooleanSupplier cancelled, LongConsumer reserve) { }

    private final String baseUrl;
    private final OutgoingToken token;
    /**
     * One client is shared by all calls and bounds only connecting; each request sets its own
     * 60-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public IndexerClient(@Value("${tdp.indexer.url:}") String baseUrl, OutgoingToken token) {
        // Trailing slashes are stripped so that joining with the paths, which all start with '/',
        // gives one slash. An empty URL is kept as it is and makes every call fail as unavailable.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.token = token;
    }

    // ---------- Records ----------

    /** The published facts marker of a source. */
    public record PublishedState(UUID sourceId, long generation, long revision, Instant scanPublishedAt,
                                 boolean scanRunning, boolean confirmationPending, UUID publicationId,
                                 boolean sameStructure) {
        /** Same source, generation, revision and publication identity. */
        public boolean samePublication(PublishedState other) {
            // Timestamps and the flags are ignored; a null publicationId on both sides counts as
            // equal.
            return other != null && sourceId.equals(other.sourceId) && generation == other.generation
                    && revision == other.revision && Objects.equals(publicationId, other.publicationId);
        }
    }

    public record RecognizedFormat(String subtype, double score, List<SourceFormat.ProfileShare> profiles) { }

    public record RecognizedType(UUID columnId, String mainType, double score, List<RecognizedFormat> formats) { }

    /** One published finding with its digit indicator and recognized type, if any. */
    public record PublishedFinding(PrivacyCoverage.Finding finding, boolean valuesWithoutDigits,
                                   RecognizedType recognized) { }

    public record PublishedFindingPage(List<PublishedFinding> findings, UUID nextColumnId, String nextDomainCode) { }

    public record DistinctSample(long distinct, long rows, Instant measuredAt, UUID runId) { }

    public record ProfileStats(Map<UUID, FormatProposal.Stats> counts, Map<UUID, DistinctSample> samples,
                               Set<UUID> staleProfiles, Set<UUID> profiledColumns) { }

    public record TableHeader(UUID id, String schema, String name, int columnCount) { }

    public record TableHeaderPage(UUID sourceId, long revision, int total, Integer nextOffset,
                                  List<TableHeader> tables) { }

    /** Current catalog revision and the last revision that changed the source (0 when none did). */
    public record Revisions(long revision, long source) { }

    public record ChangedValue(String field, String before, String after) { }

    public record Change(long revision, UUID runId, Long runSeq, Instant changedAt, UUID objectId, UUID parentId,
                         String kind, String path, String name, long version, String change,
                         List<String> changedFields, List<ChangedValue> changedValues, String lifecycle) { }

    public record Changes(List<Change> changes, long lastRevision) { }

    // ---------- Facts load limits and digest ----------

    public static MessageDigest newFactsDigest() {
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Feeds every raw published-facts body read by {@code work} on this thread into {@code digest}. */
    public static void captureFactsDigest(MessageDigest digest, Runnable work) {
        // The previous digest is saved and restored, so nested captures work and a reused thread
        // does not keep the digest after the work ends.
        MessageDigest before = DIGEST.get();
        DIGEST.set(digest);
        try {
            work.run();
        } finally {
            if (before == null) DIGEST.remove(); else DIGEST.set(before);
        }
    }

    /**
     * Bounds the bodies read by {@code work} on this thread: each body counts its bytes through
     * {@code reserve}, may not exceed {@code budget}, and stops once {@code cancelled} answers true.
     */
    public static void withFactsLoadLimits(long budget, BooleanSupplier cancelled, LongConsumer reserve,
                                           Runnable work) {
        // An inner call replaces the outer limits for its duration rather than adding to them, and
        // the outer limits return afterwards.
        Limits before = LIMITS.get();
        LIMITS.set(new Limits(budget, cancelled, reserve));
        try {
            work.run();
        } finally {
            if (before == null) LIMITS.remove(); else LIMITS.set(before);
        }
    }

    // ---------- Published facts ----------

    public PublishedState publishedState(UUID sourceId) {
        // Read through the plain path, so this marker body is never hashed into a captured digest,
        // though any load limits still bound it.
        return state(read(SOURCE + "/catalog/published-facts", base(sourceId) + "/catalog/published-facts"));
    }

    /** Also asks whether the known publication still has the same catalog structure. */
    public PublishedState publishedState(UUID sourceId, PublishedState known) {
        // Without a known publication id no query is added, and the request is the same plain read
        // as the one-argument form.
        String query = known.publicationId() == null ? ""
                : "?knownGeneration=" + known.generation() + "&knownPublicationId=" + known.publicationId();
        return state(read(SOURCE + "/catalog/published-facts", base(sourceId) + "/catalog/published-facts" + query));
    }

    public SourceFacts publishedStructure(UUID sourceId, PublishedState state) {
        // Goes through factsRead, so the body counts against the load limits and is hashed into
        // any captured digest.
        JsonNode body = factsRead(SOURCE + "/catalog/published-facts/structure",
                published(sourceId) + "/structure?generation=" + state.generation());
        return facts(sourceId, body);
    }

    public PublishedFindingPage publishedFindings(UUID sourceId, long generation, UUID afterColumn, String afterDomain) {
        // The page key is the last column id and domain code already seen; only the domain code
        // needs URL encoding.
        String path = published(sourceId) + "/findings?generation=" + generation
                + (afterColumn == null ? "" : "&afterColumnId=" + afterColumn)
                + (afterDomain == null ? "" : "&afterDomainCode=" + encode(afterDomain));
        JsonNode body = factsRead(SOURCE + "/catalog/published-facts/findings", path);
        try {
            var findings = new ArrayList<PublishedFinding>();
            for (JsonNode f : body.path("findings")) {
                UUID column = uuid(f, "columnId");
                double score = f.path("score").asDouble();
                var finding = new PrivacyCoverage.Finding(column, f.path("domainCode").asString(), score,
                        uuid(f, "id"), uuid(f, "runId"), f.path("columnVersion").asLong(),
                        f.path("detectorVersion").asString(null));
                // A recognized type is built only when mainType is present, and it reuses the
                // finding's column and score.
                RecognizedType type = null;
                if (f.hasNonNull("mainType")) {
                    var formats = new ArrayList<RecognizedFormat>();
                    for (JsonNode format : f.path("formats")) {
                        var profiles = new ArrayList<SourceFormat.ProfileShare>();
                        for (JsonNode p : format.path("profiles"))
                            profiles.add(new SourceFormat.ProfileShare(p.path("profile").asString(),
                                    p.path("matched").asLong(), p.path("exclusive").asLong()));
                        formats.add(new RecognizedFormat(format.path("subtype").asString(null),
                                format.path("score").asDouble(), List.copyOf(profiles)));
                    }
                    type = new RecognizedType(column, f.path("mainType").asString(), score, List.copyOf(formats));
                }
                findings.add(new PublishedFinding(finding, f.path("valuesWithoutDigits").asBoolean(), type));
            }
            return new PublishedFindingPage(List.copyOf(findings), optionalUuid(body, "nextColumnId"),
                    body.path("nextDomainCode").asString(null));
        } catch (RuntimeException invalid) {
            if (invalid instanceof DesignerException known) throw known;
            throw unavailable();
        }
    }

    /** Row counts, row sizes and link measurements at a published generation. */
    public List<Measurements.Stored> subsetMeasurements(SourceFacts facts, long generation) {
        var out = new ArrayList<Measurements.Stored>();
        // Each metric is paged to the end before the next starts, in SUBSET_METRICS order. That
        // makes the bytes reach a captured digest in the same order the indexer hashes them.
        for (String metric : SUBSET_METRICS)
            for (JsonNode r : measurements(facts.sourceId(), generation, metric)) out.add(stored(r));
        return out;
    }

    /** Distinct and null counts of the published columns, with sample and profile state. */
    public ProfileStats publishedColumnStats(SourceFacts facts, long generation) {
        // Current version of each column; readings for columns absent from the facts are skipped.
        var versions = new HashMap<UUID, Long>();
        facts.columns().forEach(c -> versions.put(c.id(), c.version()));
        var counts = new HashMap<UUID, FormatProposal.Stats>();
        var exact = new HashSet<UUID>();
        var samples = new HashMap<UUID, DistinctSample>();
        var stale = new HashSet<UUID>();
        var profiled = new HashSet<UUID>();
        for (JsonNode r : measurements(facts.sourceId(), generation, "DISTINCT_COUNT")) {
            Measurements.Stored reading = stored(r);
            UUID column = reading.objectId();
            // Skips unknown columns, readings without a value, and any status other than DONE or
            // PARTIAL.
            if (!versions.containsKey(column) || reading.value() == null
                    || !("DONE".equals(reading.status()) || "PARTIAL".equals(reading.status()))) continue;
            // Row count taken from the denominator, or null when the reading has none.
            Long rows = r.hasNonNull("denominator") ? r.path("denominator").asLong() : null;
            // Stored values are doubles, so they are rounded to the nearest whole count, for
            // example 41.6 becomes 42.
            long distinct = Math.round(reading.value());
            // A count is kept only when it was measured at the column's current version. The first
            // EXACT reading freezes it: later readings never replace it, while non-exact readings
            // replace each other in feed order. For example, APPROX 10, then EXACT 12, then APPROX
            // 15 leaves 12.
            if (versions.get(column) == reading.objectVersion() && (!exact.contains(column))) {
                counts.put(column, new FormatProposal.Stats(distinct, rows));
                if ("EXACT".equals(reading.method())) exact.add(column);
            }
            // Samples ignore the version but need a DONE status, a row count and a time. Per
            // column the newest measuredAt wins, and on a tie the reading seen later replaces the
            // earlier one.
            if ("DONE".equals(reading.status()) && rows != null && reading.measuredAt() != null)
                samples.merge(column, new DistinctSample(distinct, rows, reading.measuredAt(), reading.runId()),
                        (a, b) -> a.measuredAt().isAfter(b.measuredAt()) ? a : b);
        }
        for (JsonNode r : measurements(facts.sourceId(), generation, "NULL_COUNT")) {
            UUID column = uuid(r, "objectId");
            // Counts only when profileOutdated is a real boolean: true marks the column stale,
            // false marks it profiled.
            if (!versions.containsKey(column) || !r.path("profileOutdated").isBoolean()) continue;
            if (r.path("profileOutdated").asBoolean()) stale.add(column); else profiled.add(column);
        }
        // Any current reading outweighs an outdated one, so staleProfiles and profiledColumns
        // never share a column.
        stale.removeAll(profiled);
        return new ProfileStats(Map.copyOf(counts), Map.copyOf(samples), Set.copyOf(stale), Set.copyOf(profiled));
    }

    /** The indexer's own digest of a published generation, lowercase hex. */
    public String publishedDigest(UUID sourceId, long generation) {
        return read(SOURCE + "/catalog/published-facts/digest",
                published(sourceId) + "/digest?generation=" + generation).path("sha256").asString();
    }

    public String publishedDigest(UUID sourceId, long generation, long structureGeneration) {
        return read(SOURCE + "/catalog/published-facts/digest", published(sourceId) + "/digest?generation="
                + generation + "&structureGeneration=" + structureGeneration).path("sha256").asString();
    }

    public RecognitionEvidence.Current publishedRecognition(UUID sourceId, UUID columnId, long generation) {
        JsonNode body = read(SOURCE + "/catalog/published-facts/recognition/{columnId}",
                published(sourceId) + "/recognition/" + columnId + "?generation=" + generation);
        try {
            return RecognitionEvidence.readPublished(columnId, body);
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    /** Work statistics of tables or columns, read 50 at a time. */
    public List<WorkViews.Statistic> publishedWorkStatistics(UUID sourceId, long generation, List<UUID> objects) {
        var out = new ArrayList<WorkViews.Statistic>();
        // Batches of 50 ids keep each query string bounded; for example, 120 ids make three
        // requests of 50, 50 and 20. These reads are not hashed into a captured digest.
        for (int from = 0; from < objects.size(); from += 50) {
            var query = new StringBuilder("?generation=").append(generation);
            objects.subList(from, Math.min(objects.size(), from + 50)).forEach(id -> query.append("&objectId=").append(id));
            for (JsonNode s : read(SOURCE + "/catalog/published-facts/work-statistics",
                    published(sourceId) + "/work-statistics" + query))
                out.add(new WorkViews.Statistic(uuid(s, "objectId"), s.path("objectVersion").asLong(),
                        s.path("metric").asString(), s.path("method").asString(), s.path("status").asString(),
                        s.hasNonNull("value") ? s.path("value").decimalValue() : null));
        }
        return out;
    }

    /** Columns whose full comment, or whose table's, contains the text. */
    public Set<UUID> publishedCommentMatches(UUID sourceId, long generation, String q) {
        var out = new LinkedHashSet<UUID>();
        // Pages of 5000 until a short page, so an exact multiple of 5000 costs one extra empty
        // request. Ids repeated across pages collapse, and first-seen order is kept.
        for (int offset = 0; ; offset += 5000) {
            JsonNode page = read(SOURCE + "/catalog/published-facts/comment-matches", published(sourceId)
                    + "/comment-matches?generation=" + generation + "&q=" + encode(q) + "&offset=" + offset);
            page.forEach(id -> out.add(UUID.fromString(id.asString())));
            if (page.size() < 5000) return out;
        }
    }

    // ---------- Catalog ----------

    public Revisions revisions(UUID sourceId) {
        JsonNode body = read(SOURCE + "/catalog/revisions", base(sourceId) + "/catalog/revisions");
        // A missing lastChange reads as 0, the same value as a source that never changed.
        return new Revisions(body.path("revision").asLong(), body.path("lastChange").asLong(0));
    }

    public TableHeaderPage tableHeaders(UUID sourceId, List<UUID> tables, long revision, int limit, int offset) {
        var path = new StringBuilder(base(sourceId)).append("/catalog/table-headers?revision=").append(revision)
                .append("&limit=").append(limit).append("&offset=").append(offset);
        // Each wanted table is added as another tableId parameter.
        tables.forEach(id -> path.append("&tableId=").append(id));
        JsonNode body = read(SOURCE + "/catalog/table-headers", path.toString());
        var headers = new ArrayList<TableHeader>();
        for (JsonNode t : body.path("tables"))
            headers.add(new TableHeader(uuid(t, "id"), t.path("schema").asString(), t.path("name").asString(),
                    t.path("columnCount").asInt()));
        return new TableHeaderPage(uuid(body, "sourceId"), body.path("revision").asLong(), body.path("total").asInt(),
                body.hasNonNull("nextOffset") ? body.path("nextOffset").asInt() : null, List.copyOf(headers));
    }

    /** The published revision, once every named table is found active at it. */
    public long workScopeRevision(UUID sourceId, List<UUID> tables, long publishedRevision) {
        // Duplicates are removed first, keeping order, so the size comparison below counts each
        // table once.
        var distinct = List.copyOf(new LinkedHashSet<>(tables));
        for (int from = 0; from < distinct.size(); from += 100) {
            var chunk = distinct.subList(from, Math.min(distinct.size(), from + 100));
            // A chunk holds at most 100 ids and the page limit is 100 at offset 0, so one page can
            // hold every match. Any shortfall, such as 99 headers for 100 ids, means a named table
            // is missing at that revision.
            var page = tableHeaders(sourceId, chunk, publishedRevision, 100, 0);
            if (page.tables().size() != chunk.size())
                throw new DesignerException("NOT_FOUND", "A table is outside the published source catalog");
        }
        // The pages are used only as a check. The given revision is returned unchanged, and an
        // empty table list makes no request at all.
        return publishedRevision;
    }

    /** The full structure at one catalog revision, as the indexer writes it. */
    public JsonNode catalog(UUID sourceId, long revision) {
        return read(SOURCE + "/structure", base(sourceId) + "/structure?revision=" + revision);
    }

    /** The newest structure as source facts. */
    public SourceFacts structure(UUID sourceId) {
        // Without a revision query the newest structure is read; unlike publishedStructure, this
        // body is never hashed into a captured digest.
        return facts(sourceId, read(SOURCE + "/structure", base(sourceId) + "/structure"));
    }

    /**
     * Source facts from a structure body: tables, columns, keys, declared and inferred links, how
     * many checks name each column, and the links whose parent is missing from the catalog.
     */
    public static SourceFacts facts(UUID sourceId, JsonNode structure) {
        try {
            var tables = new ArrayList<SourceFacts.Table>();
            // Missing version fields read as -1, and a missing kind reads as TABLE.
            for (JsonNode t : structure.path("tables"))
                tables.add(new SourceFacts.Table(uuid(t, "id"), t.path("schema").asString(), t.path("name").asString(),
                        t.path("comment").asString(null), t.path("version").asLong(-1),
                        t.path("kind").asString("TABLE")));
            var columns = new ArrayList<SourceFacts.Column>();
            var namesByTable = new HashMap<UUID, List<SourceFacts.Column>>();
            for (JsonNode c : structure.path("columns")) {
                String nativeType = c.path("nativeType").asString(null);
                var hidden = new ArrayList<SourceFacts.HiddenSource>();
                for (JsonNode h : c.path("hiddenSources"))
                    hidden.add(new SourceFacts.HiddenSource(h.path("kind").asString(), h.path("trigger").asString(null),
                            h.path("enabled").asBoolean(true)));
                // Nullable is true unless the text is exactly NO. Computed falls back to whether a
                // generatedExpr is present. valueType and typeFamily must be valid enum names, or
                // the whole read fails.
                var column = new SourceFacts.Column(uuid(c, "id"), uuid(c, "tableId"), c.path("name").asString(),
                        c.path("ordinalPosition").asInt(), ValueType.valueOf(c.path("valueType").asString()),
                        !"NO".equals(c.path("nullable").asString()),
                        c.path("computed").asBoolean(c.hasNonNull("generatedExpr")),
                        c.path("comment").asString(null), c.path("version").asLong(-1), nativeType,
                        longOrNull(c, "charLength"), longOrNull(c, "byteLength"),
                        c.path("lengthSemantics").asString(null), intOrNull(c, "numericPrecision"),
                        intOrNull(c, "numericScale"), c.path("charset").asString(null),
                        TypeFamily.valueOf(c.path("typeFamily").asString()), hidden, logicalType(c, nativeType));
                columns.add(column);
                // Columns are grouped by table for the check scan below.
                namesByTable.computeIfAbsent(column.tableId(), id -> new ArrayList<>()).add(column);
            }
            var keys = new ArrayList<SourceFacts.Key>();
            for (JsonNode k : structure.path("keys")) {
                var ids = new ArrayList<UUID>();
                k.path("columnIds").forEach(id -> ids.add(UUID.fromString(id.asString())));
                keys.add(new SourceFacts.Key(uuid(k, "id"), uuid(k, "tableId"), k.path("kind").asString(), ids,
                        k.path("origin").asString(), k.path("version").asLong(-1)));
            }
            var links = new ArrayList<SourceFacts.Link>();
            var unresolved = new ArrayList<SourceFacts.UnresolvedLink>();
            for (JsonNode l : structure.path("links")) {
                UUID parent = optionalUuid(l, "referencedTableId");
                var pairs = new ArrayList<SourceFacts.Pair>();
                // A link is complete only with a parent table id and a parent column for every
                // pair; one missing parent column sends the whole link to unresolved.
                boolean complete = parent != null;
                for (JsonNode pc : l.path("columns")) {
                    UUID parentColumn = optionalUuid(pc, "referencedColumnId");
                    if (parentColumn == null) complete = false;
                    else pairs.add(new SourceFacts.Pair(uuid(pc, "columnId"), parentColumn));
                }
                if (!complete) {
                    // The parent name is schema.table when both are present, the bare table name
                    // without a schema, and null when no table name is given.
                    String parentName = l.hasNonNull("referencedTable")
                            ? (l.hasNonNull("referencedSchema") ? l.path("referencedSchema").asString() + "." : "")
                            + l.path("referencedTable").asString() : null;
                    unresolved.add(new SourceFacts.UnresolvedLink(uuid(l, "id"), uuid(l, "tableId"),
                            l.path("name").asString(), parentName, parent != null));
                    continue;
                }
                links.add(new SourceFacts.Link(uuid(l, "id"), l.path("name").asString(), uuid(l, "tableId"), parent,
                        pairs, l.path("origin").asString(), "CASCADE".equalsIgnoreCase(l.path("onDelete").asString("")),
                        l.path("version").asLong(-1),
                        l.path("deferrable").isBoolean() ? l.path("deferrable").asBoolean() : null));
            }
            var checked = new HashMap<UUID, Integer>();
            for (JsonNode check : structure.path("checks")) {
                String expression = check.path("expression").asString(null);
                if (expression == null) continue;
                // Counts, per column, the checks on its table whose expression names it. Matching
                // ignores case and allows double quotes, but a letter, digit, _ or $ may not touch
                // the name. For column id, `id > 0` and `"ID" > 0` match, while `paid > 0` and
                // `id_x > 0` do not. Each check adds at most 1 per column, however often it
                // repeats the name.
                for (var column : namesByTable.getOrDefault(uuid(check, "tableId"), List.of()))
                    if (Pattern.compile("(?<![\\w$])\"?" + Pattern.quote(column.name()) + "\"?(?![\\w$])",
                            Pattern.CASE_INSENSITIVE).matcher(expression).find())
                        checked.merge(column.id(), 1, Integer::sum);
            }
            return new SourceFacts(sourceId, structure.path("revision").asLong(), structure.path("engine").asString(null),
                    tables, columns, keys, links, structure.path("sourceFingerprint").asString(null), Map.of(), checked,
                    unresolved);
        } catch (IllegalArgumentException | NullPointerException | JacksonException invalid) {
            throw new DesignerException("INDEXER_UNAVAILABLE", "The indexer structure could not be read", true);
        }
    }

    public Changes changes(UUID sourceId, long since) {
        // One page of at most 500 changes after the given revision.
        JsonNode body = read(SOURCE + "/changes", base(sourceId) + "/changes?sinceRevision=" + since + "&limit=500");
        try {
            return changes(body, since);
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    private static Changes changes(JsonNode body, long since) {
        var changes = new ArrayList<Change>();
        for (JsonNode c : body.path("changes")) {
            var fields = new ArrayList<String>();
            c.path("changedFields").forEach(f -> fields.add(f.asString()));
            var values = new ArrayList<ChangedValue>();
            for (JsonNode v : c.path("changedValues"))
                values.add(new ChangedValue(v.path("field").asString(), v.path("before").asString(null),
                        v.path("after").asString(null)));
            changes.add(new Change(c.path("revision").asLong(), optionalUuid(c, "runId"),
                    c.hasNonNull("runSeq") ? c.path("runSeq").asLong() : null,
                    instant(c, "changedAt"),
                    uuid(c, "objectId"), optionalUuid(c, "parentId"), c.path("kind").asString(),
                    c.path("path").asString(), c.path("name").asString(), c.path("version").asLong(),
                    c.path("change").asString(), List.copyOf(fields), List.copyOf(values),
                    c.path("lifecycle").asString(null)));
        }
        // lastRevision falls back to the requested revision when absent, so an answer without it
        // leaves the position unchanged.
        return new Changes(List.copyOf(changes), body.path("lastRevision").asLong(since));
    }

    /** The revision of the source's first recorded change, if any. */
    public OptionalLong firstScanRevision(UUID sourceId) {
        // From revision 0 with limit 1, only the earliest change is returned. path(0) of an empty
        // list is a missing node, hence the isObject test.
        JsonNode first = read(SOURCE + "/changes", base(sourceId) + "/changes?sinceRevision=0&limit=1")
                .path("changes").path(0);
        return first.isObject() ? OptionalLong.of(first.path("revision").asLong()) : OptionalLong.empty();
    }

    /** Checks on all rows whether the columns identify one row of the table; the indexer's parent check. */
    public JsonNode checkManualKey(UUID sourceId, UUID tableId, List<UUID> columnIds) {
        // The table is named as both child and parent with the same columns, which turns the
        // indexer's link test into a uniqueness check; the answer is read from its parent section.
        var body = Map.of("childTableId", tableId, "childColumnIds", columnIds,
                "parentTableId", tableId, "parentColumnIds", columnIds);
        return send("POST", SOURCE + "/link-tests", base(sourceId) + "/link-tests", body).path("parent");
    }

    // ---------- Source metadata ----------

    public Set<String> domainCodes() {
        var codes = new HashSet<String>();
        // Duplicate codes collapse, and the returned set is immutable.
        read("/api/v1/domains", "/api/v1/domains").path("domains").forEach(d -> codes.add(d.path("code").asString()));
        return Set.copyOf(codes);
    }

    /** The source's name, or null when the indexer does not know it. */
    public String sourceName(UUID sourceId) {
        try {
            return read(SOURCE, base(sourceId)).path("name").asString(null);
        } catch (DesignerException e) {
            // Only SOURCE_NOT_FOUND, which any 404 produces, becomes null; every other failure
            // still throws.
            if ("SOURCE_NOT_FOUND".equals(e.code())) return null;
            throw e;
        }
    }

    /** The source that owns a catalog object. */
    public UUID sourceOfObject(UUID objectId) {
        JsonNode body = read("/api/v1/objects/{objectId}", "/api/v1/objects/" + objectId);
        try {
            return uuid(body, "sourceId");
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    /** The latest findings of a source with a score of at least 0.8. */
    public List<PrivacyCoverage.Finding> sensitiveFindings(UUID sourceId) {
        var out = new ArrayList<PrivacyCoverage.Finding>();
        for (int offset = 0; ; offset += 5000) {
            // Pages of 5000 until a short page; each body is a bare array of findings.
            JsonNode page = read(SOURCE + "/findings",
                    base(sourceId) + "/findings?minScore=0.8&limit=5000&offset=" + offset);
            for (JsonNode f : page)
                out.add(new PrivacyCoverage.Finding(uuid(f, "columnId"), f.path("domainCode").asString(),
                        f.path("score").asDouble(), uuid(f, "id"), uuid(f, "runId"), f.path("columnVersion").asLong(),
                        f.path("detectorVersion").asString(null)));
            if (page.size() < 5000) return out;
        }
    }

    public JsonNode sourceEvidence(UUID sourceId, Instant from, Instant to) {
        // Adds from and to only when given, with & only when both are present; with neither, no
        // '?' is appended.
        String query = (from == null ? "" : "from=" + encode(from.toString()))
                + (to == null ? "" : (from == null ? "" : "&") + "to=" + encode(to.toString()));
        return read(SOURCE + "/evidence", base(sourceId) + "/evidence" + (query.isEmpty() ? "" : "?" + query));
    }

    /** A plain GET for a path relative to the indexer URL. */
    public JsonNode get(String route, String path) {
        // A route written as "GET /x" loses its method prefix, so the timing label does not become
        // "GET GET /x".
        return read(route.startsWith("GET ") ? route.substring(4) : route, path);
    }

    // ---------- HTTP ----------

    private static String base(UUID sourceId) {
        return "/api/v1/sources/" + sourceId;
    }

    private static String published(UUID sourceId) {
        return base(sourceId) + "/catalog/published-facts";
    }

    private List<JsonNode> measurements(UUID sourceId, long generation, String metric) {
        var out = new ArrayList<JsonNode>();
        // Follows nextOffset from 0 until the indexer omits it; every page goes through factsRead,
        // so each one is budgeted and hashed.
        Integer offset = 0;
        while (offset != null) {
            JsonNode page = factsRead(SOURCE + "/catalog/published-facts/measurements", published(sourceId)
                    + "/measurements?generation=" + generation + "&metric=" + metric + "&offset=" + offset);
            page.path("readings").forEach(out::add);
            offset = page.hasNonNull("nextOffset") ? page.path("nextOffset").asInt() : null;
        }
        return out;
    }

    private static Measurements.Stored stored(JsonNode r) {
        return new Measurements.Stored(uuid(r, "id"), uuid(r, "objectId"), r.path("objectVersion").asLong(),
                r.path("metric").asString(), r.path("method").asString(), r.path("status").asString(),
                r.hasNonNull("value") ? r.path("value").asDouble() : null,
                instant(r, "measuredAt"),
                optionalUuid(r, "runId"), longOrNull(r, "parentRows"), longOrNull(r, "parentsWithoutChildren"));
    }

    private static PublishedState state(JsonNode body) {
        try {
            return new PublishedState(uuid(body, "sourceId"), body.path("generation").asLong(),
                    body.path("revision").asLong(),
                    instant(body, "scanPublishedAt"),
                    body.path("scanRunning").asBoolean(), body.path("confirmationPending").asBoolean(),
                    optionalUuid(body, "publicationId"), body.path("sameStructure").asBoolean());
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    private JsonNode read(String route, String path) {
        return send("GET", route, path, null);
    }

    /** A published-facts body: bounded by the load limits and fed to the captured digest. */
    private JsonNode factsRead(String route, String path) {
        byte[] bytes = exchange("GET", route, path, null);
        // Hashes the raw bytes before parsing, so the digest covers exactly what the indexer sent,
        // in read order.
        MessageDigest digest = DIGEST.get();
        if (digest != null) digest.update(bytes);
        return parse(bytes);
    }

    private JsonNode send(String method, String route, String path, Object body) {
        return parse(exchange(method, route, path, body));
    }

    private static JsonNode parse(byte[] bytes) {
        try {
            return JSON.readTree(bytes);
        } catch (JacksonException invalid) {
            throw unavailable();
        }
    }

    private byte[] exchange(String method, String route, String path, Object body) {
        // With no indexer URL configured, every call fails at once without sending a request.
        if (baseUrl.isBlank()) throw unavailable();
        // Read here, so every body fetched on this thread is bounded by any active limits, not
        // only published-facts reads.
        Limits limits = LIMITS.get();
        try {
            var builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(60))
                    .header("Accept", "application/json");
            String value = token.value();
            // The Authorization header is added only when the token is not blank.
            if (!value.isBlank()) builder.header("Authorization", "Bearer " + value);
            // With no body the request is always a GET, whatever method says. With a body, the
            // object is written as JSON and sent with that method.
            if (body == null) builder.GET();
            else builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            HttpResponse<InputStream> response = PeerTiming.send(http, builder,
                    HttpResponse.BodyHandlers.ofInputStream(), COMPONENT, method + " " + route);
            // The stream is closed on every path, including the error statuses that throw before
            // reading it.
            try (InputStream stream = response.body()) {
                int status = response.statusCode();
                // Any 404 is reported as an unknown source, whichever path was asked for.
                if (status == 404) throw new DesignerException("SOURCE_NOT_FOUND", "The indexer does not know this source");
                if (status == 409) throw new DesignerException("CATALOG_CHANGING",
                        "The source catalog is changing; try again", true);
                if (status != 200) throw unavailable();
                // Without limits the body is capped at MAX_BODY; with limits, the budget and the
                // cancel check apply instead.
                return limits == null ? readBounded(stream) : readLimited(stream, limits);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw unavailable();
        } catch (IOException | IllegalArgumentException | JacksonException e) {
            throw unavailable();
        }
    }

    private static byte[] readBounded(InputStream stream) throws IOException {
        // Asks for one byte past the cap: getting MAX_BODY + 1 bytes proves the body is too large
        // without reading all of it.
        byte[] bytes = stream.readNBytes(MAX_BODY + 1);
        if (bytes.length > MAX_BODY) throw unavailable();
        return bytes;
    }

    private static byte[] readLimited(InputStream stream, Limits limits) throws IOException {
        var out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65_536];
        int n;
        // For each chunk of up to 65,536 bytes, the loop checks cancellation, appends the chunk,
        // compares the running total with the budget, and only then reserves it. The chunk that
        // crosses the budget is therefore never reserved. With a budget of 100,000, two full reads
        // reach 131,072 and throw before the second reserve.
        while ((n = stream.read(chunk)) >= 0) {
            // Cancellation is checked only after a read returns, so a read that is blocked waiting
            // is not cut short by it.
            if (limits.cancelled().getAsBoolean())
                throw new DesignerException("FACTS_PREPARING", "Source facts are being prepared; try again");
            out.write(chunk, 0, n);
            if (out.size() > limits.budget()) throw new DesignerException("FACTS_BUDGET_EXCEEDED",
                    "Set a larger Designer facts memory budget for this source");
            limits.reserve().accept(n);
        }
        return out.toByteArray();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static LogicalType logicalType(JsonNode column, String nativeType) {
        JsonNode type = column.path("logicalType");
        if (type.isObject()) {
            try {
                return JSON.treeToValue(type, LogicalType.class);
            } catch (JacksonException | IllegalArgumentException ignored) {
                // An unreadable mapping falls back to the unsupported type of the native name.
            }
        }
        // Also reached when logicalType is absent or not an object; nativeType may be null here.
        return LogicalType.unsupported(nativeType);
    }

    private static UUID uuid(JsonNode node, String field) {
        // Unlike optionalUuid, a missing or malformed id makes this throw instead of giving null.
        return UUID.fromString(node.path(field).asString());
    }

    private static UUID optionalUuid(JsonNode node, String field) {
        return node.hasNonNull(field) ? UUID.fromString(node.path(field).asString()) : null;
    }

    /** An ISO-8601 text, or decimal epoch seconds as Jackson writes numeric instants; null when absent. */
    private static Instant instant(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Whole seconds and nanoseconds are split apart. For example, 1700000000.5 gives epoch
        // second 1700000000 plus 500,000,000 ns, and -1.5 gives -1 plus -500,000,000 ns, which
        // Instant normalises to -1.5 s.
        if (value.isNumber()) {
            var seconds = value.decimalValue();
            return Instant.ofEpochSecond(seconds.longValue(),
                    seconds.remainder(java.math.BigDecimal.ONE).movePointRight(9).intValue());
        }
        // Any other node kind, including a missing field or JSON null, gives null.
        return value.isString() ? Instant.parse(value.asString()) : null;
    }

    private static Long longOrNull(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asLong() : null;
    }

    private static Integer intOrNull(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asInt() : null;
    }

    /**
     * Builds the exception without throwing it, so call sites write `throw unavailable()`; it
     * carries the same true flag as CATALOG_CHANGING and the structure failure.
     */
    private static DesignerException unavailable() {
        return new DesignerException("INDEXER_UNAVAILABLE", "The indexer could not be read; try again", true);
    }
}
