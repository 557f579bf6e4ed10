/*
 * Validates a column's published recognition evidence from the Indexer and turns one finding into
 * a RecognitionCandidate. readPublished checks the column id, version and active flag. For an
 * active column it reads every finding's id, detector version, library version, main type and run
 * id up front, so malformed items fail before a Current is returned. It also requires main types
 * to be unique and all findings to share one run. Finding keeps the raw node and re-reads fields
 * on each call. Its select method hashes a fixed projection of the evidence and chooses counts and
 * a basis from it.
 */
package com.torneren.tdp.designer.app.indexer;

import com.torneren.tdp.designer.core.recognition.EvidenceFingerprint;
import com.torneren.tdp.designer.core.recognition.RecognitionCandidate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** Projects bounded Indexer recognition evidence into stable Designer values. */
public final class RecognitionEvidence {
    /**
     * Used only to build the nodes of the fingerprint projection.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private RecognitionEvidence() {
    }

    /**
     * Has a private constructor, so instances come only from readPublished. Each accessor parses
     * its field again and throws IllegalArgumentException on bad data.
     */
    public static final class Finding {
        private final JsonNode node;

        private Finding(JsonNode node) {
            this.node = node;
        }

        public UUID id() {
            return uuid(node, "id");
        }

        public UUID runId() {
            return uuid(node, "runId");
        }

        /**
         * Prefers recognition.mainType. Otherwise it maps domainCode, so "iban" becomes
         * "bank_account", "uuid" becomes "uuid_value", and any other code is kept as is. The
         * static domainCode method reverses this mapping.
         */
        public String mainType() {
            return node.path("recognition").hasNonNull("mainType")
                    ? text(node.path("recognition"), "mainType", 100)
                    : switch (text(node, "domainCode", 100)) {
                        case "iban" -> "bank_account";
                        case "uuid" -> "uuid_value";
                        default -> text(node, "domainCode", 100);
                    };
        }

        public String detectorVersion() {
            return text(node, "detectorVersion", 50);
        }

        /**
         * Returns null when the nested value is absent or null; when present, it must be non-blank
         * and at most 50 characters.
         */
        public String libraryVersion() {
            return node.path("recognition").hasNonNull("libraryVersion")
                    ? text(node.path("recognition"), "libraryVersion", 50)
                    : null;
        }

        /** Accepts exactly one subtype selected from the loaded evidence. */
        public RecognitionCandidate select(String subtype) {
            // With a null subtype, the whole recognition object serves as the format. With a named
            // subtype, exactly one formats entry must match: none returns null, and two throw.
            JsonNode recognition = node.path("recognition");
            JsonNode format = recognition;
            if (subtype != null) {
                format = null;
                for (JsonNode candidate : recognition.path("formats")) {
                    if (subtype.equals(candidate.path("subtype").asString())) {
                        if (format != null) {
                            throw new IllegalArgumentException("Repeated format");
                        }
                        format = candidate;
                    }
                }
                if (format == null) {
                    return null;
                }
            }
            // Every fingerprint includes mainType. A whole-finding selection hashes finding fields
            // plus the recognition projection. A subtype selection hashes only that format and the
            // recognizers with the same subtype, so evidence for other subtypes leaves its hash
            // unchanged.
            ObjectNode fingerprint = JSON.createObjectNode();
            fingerprint.put("mainType", mainType());
            if (subtype == null) {
                fingerprint.set("finding", project(node, "domainCode", "score", "matchedCount",
                        "testedCount", "reasonsFor", "reasonsAgainst", "rulesetVersion"));
                fingerprint.set("recognition", recognition.isObject()
                        ? recognitionProjection(recognition)
                        : JSON.nullNode());
            } else {
                fingerprint.set("format", formatProjection(format));
                var definitions = JSON.createArrayNode();
                for (var definition : recognition.path("recognizers")) {
                    if (subtype.equals(definition.path("subtype").asString())) {
                        definitions.add(definitionProjection(definition, false));
                    }
                }
                fingerprint.set("recognizers", definitions);
            }
            // The basis is COMPLETE_VALUES when a recognition object exists, LEGACY_COUNTS when
            // only testedCount is present, and otherwise METADATA_ONLY with null counts.
            RecognitionCandidate.Counts counts = null;
            String basis = "METADATA_ONLY";
            if (recognition.isObject()) {
                // With a null subtype, format is the recognition object itself, so its top-level
                // counts are used.
                JsonNode source = format.path("counts");
                long sampled = integer(source, "sampled");
                long tested = integer(source, "tested");
                long matched = integer(source, "matched");
                long possible = integer(source, "possible");
                long notMatched = integer(source, "notMatched");
                long nulls = integer(source, "nulls");
                long blanks = integer(source, "blanks");
                long truncated = integer(source, "truncated");
                long unsupported = integer(source, "unsupported");
                // The counts must partition exactly. For example, tested 10 = matched 6 + possible
                // 1 + notMatched 3, and sampled 14 = 10 + nulls 2 + blanks 1 + truncated 1 +
                // unsupported 0. addExact throws ArithmeticException on overflow rather than
                // IllegalArgumentException.
                if (tested != Math.addExact(Math.addExact(matched, possible), notMatched)
                        || sampled != Math.addExact(Math.addExact(Math.addExact(Math.addExact(tested, nulls),
                                blanks), truncated), unsupported)) {
                    throw new IllegalArgumentException("Unpartitioned recognition counts");
                }
                counts = new RecognitionCandidate.Counts(sampled, tested, matched, possible, notMatched,
                        nulls, blanks, truncated, unsupported);
                basis = "COMPLETE_VALUES";
            } else if (node.hasNonNull("testedCount")) {
                long tested = integer(node, "testedCount");
                long matched = integer(node, "matchedCount");
                if (matched > tested) {
                    throw new IllegalArgumentException("Invalid legacy counts");
                }
                counts = new RecognitionCandidate.Counts(null, tested, matched, null, null, null, null, null, null);
                basis = "LEGACY_COUNTS";
            }
            // The score comes from the finding for a null subtype and from the format otherwise.
            // The mean value score and match rate are read only when a recognition object exists.
            // Each read score must lie between 0 and 1 with a scale of at most 12.
            return new RecognitionCandidate(id(), runId(), integer(node, "columnVersion"),
                    text(node, "domainCode", 100), mainType(), subtype, detectorVersion(), libraryVersion(),
                    EvidenceFingerprint.sha256(fingerprint),
                    score(subtype == null ? node : format, "score", false),
                    recognition.isObject() ? score(format, "meanValueScore", false) : null,
                    recognition.isObject() ? score(format, "matchRate", false) : null,
                    basis, counts);
        }

        /**
         * Keeps the evidence out of logs and exception messages.
         */
        @Override
        public String toString() {
            return "Finding[evidence redacted]";
        }
    }

    /**
     * The compact constructor copies findings into an unmodifiable list; an inactive column
     * carries an empty list.
     */
    public record Current(long columnVersion, boolean active, List<Finding> findings) {
        public Current {
            findings = List.copyOf(findings);
        }

        /**
         * Runs a linear search that parses each finding's id again, and returns null when nothing
         * matches.
         */
        public Finding byId(UUID id) {
            return findings.stream().filter(score -> score.id().equals(id)).findFirst().orElse(null);
        }

        /**
         * For lists built by readPublished, main types are unique, so at most one finding matches.
         */
        public Finding byMain(String mainType) {
            return findings.stream().filter(score -> score.mainType().equals(mainType)).findFirst().orElse(null);
        }
    }

    /** Maps the exposed current-detector domain to the shared finding value domain. */
    public static String domainCode(String mainType) {
        return switch (mainType) {
            case "bank_account" -> "iban";
            case "uuid_value" -> "uuid";
            default -> mainType;
        };
    }

    /**
     * Requires the response to name the requested column and to carry a boolean active flag. An
     * inactive column returns early without reading findings.
     */
    static Current readPublished(UUID columnId, JsonNode current) {
        if (!uuid(current, "columnId").equals(columnId) || !current.path("active").isBoolean()) {
            throw new IllegalArgumentException("Expected published column evidence");
        }
        long version = integer(current, "columnVersion");
        // get is safe here because the isBoolean check above proved the field exists.
        if (!current.get("active").asBoolean()) {
            return new Current(version, false, List.of());
        }
        JsonNode wire = current.path("findings");
        if (!wire.isArray()) {
            throw new IllegalArgumentException("Expected current findings");
        }
        List<Finding> findings = new ArrayList<>();
        Set<String> mainTypes = new HashSet<>();
        Set<UUID> runs = new HashSet<>();
        for (JsonNode item : wire) {
            // Each item must repeat the column id and the column version, so findings from another
            // version are rejected.
            if (!uuid(item, "columnId").equals(columnId) || integer(item, "columnVersion") != version) {
                throw new IllegalArgumentException("Current finding version differs");
            }
            Finding finding = new Finding(item);
            // These calls run for validation only; their results are discarded so that bad fields
            // fail now rather than inside later lookups.
            finding.id();
            finding.detectorVersion();
            // The nested library version may be absent.
            finding.libraryVersion();
            if (!mainTypes.add(finding.mainType())) {
                throw new IllegalArgumentException("Repeated current main type");
            }
            runs.add(finding.runId());
            findings.add(finding);
        }
        // All findings must come from one profile run; an empty findings array passes this check.
        if (runs.size() > 1) {
            throw new IllegalArgumentException("Mixed profile runs");
        }
        return new Current(version, true, findings);
    }

    /**
     * Projects fixed recognition fields, and any key that is absent becomes an explicit null. The
     * optional embedded fields are added only when they are non-null. relatedRows is included only
     * when limitedRows is positive or groups is non-empty; otherwise the key is omitted.
     */
    private static ObjectNode recognitionProjection(JsonNode node) {
        ObjectNode recognition = project(node, "mainType", "metadataScore", "wholeValueScore",
                "meanValueScore", "matchRate", "ambiguousValues");
        recognition.set("counts", countProjection(node.path("counts")));
        var formats = JSON.createArrayNode();
        node.path("formats").forEach(format -> formats.add(formatProjection(format)));
        recognition.set("formats", formats);
        var recognizers = JSON.createArrayNode();
        node.path("recognizers").forEach(definition -> recognizers.add(definitionProjection(definition, true)));
        recognition.set("recognizers", recognizers);
        JsonNode embeddedNode = node.path("embedded");
        recognition.set("embedded", embeddedNode.isObject()
                ? project(embeddedNode, "matchedRows", "testedRows", "score", "detectorVersion")
                : JSON.nullNode());
        if (embeddedNode.isObject()) {
            ObjectNode embedded = (ObjectNode) recognition.get("embedded");
            for (String field : new String[] {"possibleRows", "limitedRows", "matchedOccurrences"}) {
                if (embeddedNode.hasNonNull(field)) {
                    embedded.set(field, embeddedNode.get(field));
                }
            }
        }
        JsonNode relatedNode = node.path("relatedRows");
        if (relatedNode.isObject() && (relatedNode.path("limitedRows").asLong(0) > 0
                || !relatedNode.path("groups").isEmpty())) {
            ObjectNode related = project(relatedNode, "detectorVersion", "sampledRows", "limitedRows");
            var groups = JSON.createArrayNode();
            relatedNode.path("groups").forEach(group -> {
                ObjectNode groupProjection = project(group, "recognizerId", "recognizerVersion",
                        "mainType", "subtype", "score", "meanValueScore", "ambiguousRows", "reasons",
                        "validatorIds");
                groupProjection.set("counts", countProjection(group.path("counts")));
                var members = JSON.createArrayNode();
                group.path("members").forEach(member -> members.add(project(member, "columnId",
                        "columnVersion", "columnName", "role")));
                groupProjection.set("members", members);
                groups.add(groupProjection);
            });
            related.set("groups", groups);
            recognition.set("relatedRows", related);
        }
        return recognition;
    }

    private static ObjectNode formatProjection(JsonNode format) {
        ObjectNode projection = project(format, "subtype", "score", "meanValueScore", "matchRate",
                "reasonsFor", "reasonsAgainst");
        projection.set("counts", countProjection(format.path("counts")));
        return projection;
    }

    private static ObjectNode countProjection(JsonNode counts) {
        return project(counts, "sampled", "tested", "matched", "possible", "notMatched", "nulls",
                "blanks", "truncated", "unsupported");
    }

    /**
     * Recognizers in the whole-recognition projection keep mainContributor; those in a subtype
     * fingerprint leave it out.
     */
    private static ObjectNode definitionProjection(JsonNode definition, boolean includeMain) {
        ObjectNode projection = includeMain
                ? project(definition, "id", "version", "subtype", "mainContributor")
                : project(definition, "id", "version", "subtype");
        var sources = JSON.createArrayNode();
        definition.path("sources").forEach(source -> sources.add(project(source, "id", "url", "license", "revision")));
        projection.set("sources", sources);
        return projection;
    }

    /**
     * Every listed name appears in the result, with a missing field written as JSON null, so the
     * key set stays the same whatever the input holds.
     */
    private static ObjectNode project(JsonNode node, String... names) {
        ObjectNode result = JSON.createObjectNode();
        for (String name : names) {
            result.set(name, node.path(name).isMissingNode() ? JSON.nullNode() : node.path(name));
        }
        return result;
    }

    private static UUID uuid(JsonNode node, String field) {
        return UUID.fromString(text(node, field, 36));
    }

    /**
     * Rejects non-string, blank, or overlong values. Length here is counted in UTF-16 units, not
     * code points.
     */
    private static String text(JsonNode node, String field, int maximum) {
        JsonNode value = node.path(field);
        if (!value.isString() || value.asString().isBlank() || value.asString().length() > maximum) {
            throw new IllegalArgumentException("Invalid recognition field");
        }
        return value.asString();
    }

    /**
     * Accepts any JSON number, but longValueExact throws ArithmeticException for fractions such as
     * 2.5 or for values beyond the long range.
     */
    private static long integer(JsonNode node, String field) {
        if (!node.path(field).isNumber()) {
            throw new IllegalArgumentException("Missing recognition count");
        }
        long value = node.path(field).decimalValue().longValueExact();
        if (value < 0) {
            throw new IllegalArgumentException("Negative recognition count");
        }
        return value;
    }

    /**
     * With nullable true, an absent or null field yields null. Otherwise 0.75 is accepted, while
     * -0.1, 1.5 or any value with more than 12 decimal places is rejected.
     */
    private static BigDecimal score(JsonNode node, String field, boolean nullable) {
        if (nullable && !node.hasNonNull(field)) {
            return null;
        }
        if (!node.path(field).isNumber()) {
            throw new IllegalArgumentException("Missing recognition score");
        }
        BigDecimal value = node.path(field).decimalValue();
        if (value.signum() < 0 || value.compareTo(BigDecimal.ONE) > 0 || value.scale() > 12) {
            throw new IllegalArgumentException("Invalid recognition score");
        }
        return value;
    }
}
