/*
 * Turns planned key and link checks into SPI check requests, maps the counts that come back into
 * inference-side results, and expands each result into Measurement rows. keyRequest and
 * linkRequest both draw their sample through sample(), which reads table, integer-key and
 * row-count metadata from the snapshot's Checks view. keyResult and linkResult translate the SPI
 * status with status(), then keyMeasurements and linkMeasurements map it again with
 * measurementStatus(). Their detail maps come from details(), and evidence() adds the verdict
 * fields. The class keeps no state.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.inference.check.CheckMethod;
import com.torneren.tdp.indexer.inference.check.CheckStatus;
import com.torneren.tdp.indexer.inference.check.KeyCheckResult;
import com.torneren.tdp.indexer.inference.check.KeyCheckSpec;
import com.torneren.tdp.indexer.inference.check.LinkCheckResult;
import com.torneren.tdp.indexer.inference.check.LinkCheckSpec;
import com.torneren.tdp.indexer.inference.evidence.Evidence;
import com.torneren.tdp.indexer.spi.check.CheckSample;
import com.torneren.tdp.indexer.spi.check.ChildrenPerParent;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.store.RelationshipStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class RelationshipChecks {
    private RelationshipChecks() {
    }

    /**
     * Column ids are resolved through the snapshot in spec order. The row limit is capped at
     * Integer.MAX_VALUE before the int cast, so an oversized limit becomes the int maximum instead
     * of wrapping to a negative number.
     */
    static KeyCheckRequest keyRequest(RelationshipSnapshot.Checks snapshot, KeyCheckSpec candidate, long seed) {
        return new KeyCheckRequest(sample(snapshot, candidate.tableId(), (int) Math.min(Integer.MAX_VALUE, candidate.sample().maxRows()), seed), candidate.columnIds().stream().map(id -> RelationshipSnapshot.sampleColumn(snapshot.column(id))).toList(), candidate.sample().timeout());
    }

    /**
     * Only the child table is sampled. The parent is passed as a schema and name reference, so the
     * check looks parent keys up rather than sampling them. Child and parent columns stay in spec
     * order, conversions pass through as given, and the timeout comes from the child sample spec.
     */
    static LinkCheckRequest linkRequest(RelationshipSnapshot.Checks snapshot, LinkCheckSpec candidate, long seed) {
        RelationshipStore.TableRow parent = snapshot.table(candidate.parentTableId());
        return new LinkCheckRequest(sample(snapshot, candidate.childTableId(), (int) Math.min(Integer.MAX_VALUE, candidate.childSample().maxRows()), seed), candidate.childColumnIds().stream().map(id -> RelationshipSnapshot.sampleColumn(snapshot.column(id))).toList(), new TableRef(parent.schema(), parent.name()), candidate.parentColumnIds().stream().map(id -> RelationshipSnapshot.sampleColumn(snapshot.column(id))).toList(), candidate.conversions(), candidate.childSample().timeout());
    }

    /**
     * The integer key column is optional and is passed as null when the table has none. The row
     * count comes straight from the map, so it can be null. A limit of zero or below is raised to
     * 1, so a request for 0 rows still samples one.
     */
    private static CheckSample sample(RelationshipSnapshot.Checks snapshot, String tableId, int rows, long seed) {
        RelationshipStore.TableRow table = snapshot.table(tableId);
        RelationshipStore.ColumnRow key = snapshot.integerKeys().get(table.id());
        return new CheckSample(new TableRef(table.schema(), table.name()), key == null ? null : RelationshipSnapshot.sampleColumn(key), snapshot.rowCounts().get(table.id()), Math.max(1, rows), seed);
    }

    /**
     * NOT_FOUND is reported as STALE, and every other constant maps by name. The switch expression
     * has no default, so a new SPI constant stops this from compiling until it is mapped.
     */
    static CheckStatus status(com.torneren.tdp.indexer.spi.check.CheckStatus status) {
        return switch (status) {
            case DONE -> CheckStatus.DONE;
            case TIMEOUT -> CheckStatus.TIMEOUT;
            case DENIED -> CheckStatus.DENIED;
            case UNSUPPORTED -> CheckStatus.UNSUPPORTED;
            case NOT_FOUND -> CheckStatus.STALE;
        };
    }

    /**
     * Without counts the result is a failure carrying the translated status; otherwise it is
     * always DONE. For an exact check the tested rows are the table size, so 120 tested rows give
     * tableRows 120. A sampled check uses the given tableRows instead, which may be null.
     */
    static KeyCheckResult keyResult(KeyCheckCounts counts, Long tableRows) {
        if (!counts.status().hasCounts()) return KeyCheckResult.failed(status(counts.status()));
        return new KeyCheckResult(CheckStatus.DONE, counts.exact()
                ? CheckMethod.EXACT : CheckMethod.SAMPLE, counts.testedRows(), counts.nullKeys(), counts.duplicateKeys(), counts.exact() ? Long.valueOf(counts.testedRows()) : tableRows);
    }

    /**
     * The parent row count reported by the check takes precedence over the one passed in.
     * Children-per-parent statistics are copied field by field into a new instance, and null stays
     * null.
     */
    static LinkCheckResult linkResult(LinkCheckCounts counts, Long parentRows) {
        if (!counts.status().hasCounts()) return LinkCheckResult.failed(status(counts.status()));
        ChildrenPerParent per = counts.childrenPerParent();
        return new LinkCheckResult(CheckStatus.DONE, counts.exact() ? CheckMethod.EXACT : CheckMethod.SAMPLE, counts.testedKeys(), counts.matchedKeys(), counts.unmatchedKeys(), counts.nullKeys(), counts.partialNullKeys(), counts.distinctTestedKeys(), counts.distinctMatchedKeys(), counts.parentRows() != null ? counts.parentRows() : parentRows, counts.parentDuplicateKeys(), true, per == null ? null : new com.torneren.tdp.indexer.spi.check.ChildrenPerParent(per.average(), per.median(), per.p95(), per.max(), per.parentsWithoutChildren()));
    }

    /**
     * FAILED and UNSUPPORTED both become UNSUPPORTED, so a measurement cannot tell them apart.
     */
    static Measurement.Status measurementStatus(CheckStatus status) {
        return switch (status) {
            case DONE -> Measurement.Status.DONE;
            case PARTIAL -> Measurement.Status.PARTIAL;
            case STALE -> Measurement.Status.STALE;
            case TIMEOUT -> Measurement.Status.TIMEOUT;
            case DENIED -> Measurement.Status.DENIED;
            case UNSUPPORTED, FAILED -> Measurement.Status.UNSUPPORTED;
        };
    }

    /**
     * Always returns two rows, DUPLICATE_KEYS then NULL_KEYS, with the same method, status, base
     * and timestamp. Only the duplicate row carries the evidence details; the null row gets the
     * sample method and seed alone.
     */
    static List<Measurement> keyMeasurements(UUID table, long profileId, KeyCheckCounts counts,
            KeyCheckResult result, Evidence evidence, long seed, Double score) {
        Measurement.Status status = measurementStatus(result.status());
        Measurement.Method method = result.method() == CheckMethod.EXACT ? Measurement.Method.EXACT : Measurement.Method.SAMPLE;
        boolean hasValues = status.hasValue();
        // Tested rows are the denominator: 1000 tested rows with 3 duplicates store value 3 over
        // base 1000. When the status carries no value, both value and base are null.
        Long base = hasValues ? result.testedRows() : null;
        // A null method leaves sampleMethod out of every detail map.
        String statsMethod = counts.method() == null ? null : counts.method().name();
        Map<String, Object> duplicateDetails = evidence(evidence, statsMethod, seed, score, counts.reason());
        // This is added whenever a table size is known, even when the status carries no value.
        if (result.tableRows() != null) duplicateDetails.put("tableRows", result.tableRows());
        Instant measuredAt = counts.measuredAt();
        return List.of(new Measurement(table, profileId, "DUPLICATE_KEYS", method, status, hasValues ? BigDecimal.valueOf(result.duplicateKeys()) : null, base, "KEYS", measuredAt, null, duplicateDetails),
                new Measurement(table, profileId, "NULL_KEYS", method, status, hasValues ? BigDecimal.valueOf(result.nullKeys()) : null, base, "KEYS", measuredAt, null, details(statsMethod, seed)));
    }

    /**
     * Always emits MATCHED_KEYS, UNMATCHED_KEYS and NULL_KEYS, all sharing testedKeys as base. A
     * fourth CHILDREN_PER_PARENT row follows unless values exist but no per-parent statistics came
     * back.
     */
    static List<Measurement> linkMeasurements(UUID table, long profileId, LinkCheckCounts counts,
            LinkCheckResult result, Evidence evidence, long seed, Double score) {
        Measurement.Status status = measurementStatus(result.status());
        Measurement.Method method = result.method() == CheckMethod.EXACT ? Measurement.Method.EXACT : Measurement.Method.SAMPLE;
        boolean hasValues = status.hasValue();
        Long base = hasValues ? result.testedKeys() : null;
        String statsMethod = counts.method() == null ? null : counts.method().name();
        Instant measuredAt = counts.measuredAt();
        Map<String, Object> matchedDetails = evidence(evidence, statsMethod, seed, score, counts.reason());
        if (hasValues) {
            // Sample provenance is attached to the matched-keys row only.
            matchedDetails.put("sampledRows", counts.sampledRows());
            matchedDetails.put("distinctTestedKeys", result.distinctTestedKeys());
            matchedDetails.put("distinctMatchedKeys", result.distinctMatchedKeys());
            matchedDetails.put("parentDuplicateKeys", result.parentDuplicateKeys());
            matchedDetails.put("parentRows", result.parentRows());
            matchedDetails.put("parentFullyCovered", result.parentFullyCovered());
        }
        Map<String, Object> nullDetails = details(statsMethod, seed);
        // Partially null composite keys are recorded only on the NULL_KEYS row.
        if (hasValues) nullDetails.put("partialNullKeys", result.partialNullKeys());
        List<Measurement> out = new ArrayList<>();
        out.add(new Measurement(table, profileId, "MATCHED_KEYS", method, status, hasValues ? BigDecimal.valueOf(result.matchedKeys()) : null, base, "KEYS", measuredAt, null, matchedDetails));
        out.add(new Measurement(table, profileId, "UNMATCHED_KEYS", method, status, hasValues ? BigDecimal.valueOf(result.unmatchedKeys()) : null, base, "KEYS", measuredAt, null, details(statsMethod, seed)));
        out.add(new Measurement(table, profileId, "NULL_KEYS", method, status, hasValues ? BigDecimal.valueOf(result.nullKeys()) : null, base, "KEYS", measuredAt, null, nullDetails));
        com.torneren.tdp.indexer.spi.check.ChildrenPerParent children = result.childrenPerParent();
        // Values with no statistics stop at three rows. When the status has no value, the fourth
        // row is still written, with a null base.
        if (hasValues && children == null) return out;
        Map<String, Object> childDetails = details(statsMethod, seed);
        if (children != null) {
            childDetails.put("median", children.median());
            childDetails.put("p95", children.p95());
            childDetails.put("max", children.max());
            childDetails.put("parentsWithoutChildren", children.parentsWithoutChildren());
        }
        // Only the average becomes the value, rounded half-up to four places, so 2.33335 becomes
        // 2.3334. The base is the distinct matched keys, and the median, p95, max and parents
        // without children go into the details.
        out.add(new Measurement(table, profileId, "CHILDREN_PER_PARENT", method, status, children == null ? null : BigDecimal.valueOf(children.average()).setScale(4, RoundingMode.HALF_UP), hasValues ? result.distinctMatchedKeys() : null, "ROWS", measuredAt, null, childDetails));
        return out;
    }

    /**
     * Each call returns a fresh, mutable, insertion-ordered map, so callers can append keys
     * safely. sampleSeed is always present.
     */
    private static Map<String, Object> details(String statsMethod, long seed) {
        var details = new LinkedHashMap<String, Object>();
        if (statsMethod != null) details.put("sampleMethod", statsMethod);
        details.put("sampleSeed", seed);
        return details;
    }

    /**
     * Extends the base details with the verdict and the reason names in order. Match ratios and
     * score are added only when non-null and are rounded by ratio(). The free-text reason from the
     * counts comes last. The evidence argument must not be null.
     */
    private static Map<String, Object> evidence(Evidence evidence, String statsMethod, long seed, Double score, String reason) {
        Map<String, Object> out = details(statsMethod, seed);
        out.put("verdict", evidence.verdict().name());
        out.put("reasons", evidence.reasons().stream().map(Enum::name).toList());
        if (evidence.matchRatio() != null) out.put("matchRatio", ratio(evidence.matchRatio()));
        if (evidence.distinctMatchRatio() != null) out.put("distinctMatchRatio", ratio(evidence.distinctMatchRatio()));
        if (score != null) out.put("score", ratio(score));
        if (reason != null) out.put("reason", reason);
        return out;
    }

    /**
     * Rounds half-up to four decimals, so 2/3 becomes 0.6667.
     */
    private static BigDecimal ratio(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP);
    }
}
