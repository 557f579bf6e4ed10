/*
 * Answers row-count, row-size, fan-out and filter-count questions from stored measurements of
 * tables and links. of() does the selection once: for each object and metric it keeps the newest
 * value taken at the object's current version. It also records keys that had values for another
 * version, so a reading without a current value can report STALE_MEASUREMENT. Every construction
 * path builds new maps or lists, and withFilters returns a new instance with filter counts
 * attached. ids() lists the measurements and filter counts that readings may cite.
 */
package com.torneren.tdp.designer.core.subset;

import com.torneren.tdp.designer.core.release.SourceFacts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Versioned values shown with their exact method and run.
 * Only the latest value per object and metric at the object's current version is used;
 * values for other versions mark the reading as stale.
 */
public final class Measurements {
    public record Stored(UUID id, UUID objectId, long objectVersion, String metric, String method, String status,
                         Double value, Instant measuredAt, UUID runId, Long parentRows, Long parentsWithoutChildren) {
        /**
         * A value counts only for DONE or PARTIAL runs and must be a finite number that is zero or
         * more.
         */
        boolean usable() {
            return ("DONE".equals(status) || "PARTIAL".equals(status)) && value != null
                    && Double.isFinite(value) && value >= 0;
        }

        /**
         * PARTIAL runs and non-EXACT methods still give usable values, but only DONE runs with the
         * EXACT method are flagged exact.
         */
        boolean exact() {
            return "DONE".equals(status) && "EXACT".equals(method);
        }
    }

    public record Reading(double value, boolean exact, String problem, List<UUID> measurementIds) {
        /**
         * A missing reading uses NaN as its value, which known() tests, and cites no measurement
         * ids.
         */
        static Reading missing(String problem) {
            return new Reading(Double.NaN, false, problem, List.of());
        }

        public boolean known() {
            return !Double.isNaN(value);
        }
    }

    public record FanOut(double average, String scope, List<UUID> measurementIds) {}

    public static final Measurements NONE = new Measurements(List.of(), Map.of(), Map.of());

    private final List<UUID> ids;
    private final Map<String, Stored> latest;
    /**
     * Keys that had a value for a different object version. Readers consult this only when latest
     * has no entry for the key.
     */
    private final Map<String, Boolean> outdated;
    private final List<FilterCount> filters;

    public record FilterCount(UUID id, UUID tableId, String conditionHash, long rows) {
    }

    public Measurements withFilters(List<FilterCount> values) {
        // Filter ids are merged into the cited ids, sorted and without duplicates. The filter list
        // itself is replaced, not appended to.
        TreeSet<UUID> allIds = new TreeSet<>(ids);
        values.forEach(value -> allIds.add(value.id()));
        return new Measurements(List.copyOf(allIds), latest, outdated, values);
    }

    public FilterCount filterCount(UUID table, Object condition) {
        if (!(condition instanceof Map<?, ?> value) || !"SQL".equals(value.get("kind"))
                || !(value.get("sql") instanceof String sql)) {
            return null;
        }
        String hash;
        try {
            // Conditions are matched by the SHA-256 hex digest of the stripped SQL, so SQL that
            // differs only in leading or trailing whitespace shares a count.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(sql.strip().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        String wanted = hash;
        // When several counts match, the last one in list order is returned.
        return filters.stream()
                .filter(filter -> filter.tableId().equals(table) && filter.conditionHash().equals(wanted))
                .reduce((first, last) -> last)
                .orElse(null);
    }

    private Measurements(List<UUID> ids, Map<String, Stored> latest, Map<String, Boolean> outdated) {
        this(ids, latest, outdated, List.of());
    }

    private Measurements(List<UUID> ids, Map<String, Stored> latest, Map<String, Boolean> outdated,
                         List<FilterCount> filters) {
        this.ids = ids;
        this.latest = latest;
        this.outdated = outdated;
        this.filters = List.copyOf(filters);
    }

    public static Measurements of(List<Stored> stored, SourceFacts facts) {
        HashMap<UUID, Long> versions = new HashMap<>();
        facts.tables().forEach(table -> versions.put(table.id(), table.version()));
        facts.links().forEach(link -> versions.put(link.id(), link.version()));
        HashMap<String, Stored> latest = new HashMap<>();
        HashMap<String, Boolean> outdated = new HashMap<>();
        for (Stored measurement : stored) {
            String key = key(measurement.objectId(), measurement.metric());
            Long version = versions.get(measurement.objectId());
            // Measurements of objects absent from the source facts are dropped and are not marked
            // stale.
            if (version == null) {
                continue;
            }
            // The boxed Long is unboxed here, so the versions are compared as numbers.
            if (version != measurement.objectVersion()) {
                outdated.put(key, true);
                continue;
            }
            Stored old = latest.get(key);
            // The newest measuredAt wins. At an equal time an exact measurement replaces the
            // stored one, so an EXACT DONE value beats an estimate taken at the same instant.
            if (old == null || old.measuredAt().isBefore(measurement.measuredAt())
                    || old.measuredAt().equals(measurement.measuredAt()) && measurement.exact()) {
                latest.put(key, measurement);
            }
        }
        ArrayList<UUID> ids = new ArrayList<>();
        // Sorting by UUID keeps the cited id list independent of HashMap order.
        latest.values().stream().sorted(Comparator.comparing(Stored::id)).forEach(item -> ids.add(item.id()));
        return new Measurements(List.copyOf(ids), latest, outdated);
    }

    private static String key(UUID object, String metric) {
        return object + "/" + metric;
    }

    public List<UUID> ids() {
        return ids;
    }

    public Reading rowCount(UUID table) {
        return reading(table, "ROW_COUNT", "MISSING_ROW_COUNT");
    }

    public Reading rowDataBytes(UUID table) {
        return reading(table, "AVG_ROW_DATA_BYTES", "MISSING_ROW_DATA_BYTES");
    }

    private Reading reading(UUID object, String metric, String missing) {
        String key = key(object, metric);
        Stored measurement = latest.get(key);
        if (measurement == null) {
            // With no current value, the reading is STALE_MEASUREMENT if a value existed for
            // another version; otherwise it uses the metric's own code, such as MISSING_ROW_COUNT.
            return Reading.missing(outdated.containsKey(key) ? "STALE_MEASUREMENT" : missing);
        }
        if (!measurement.usable()) {
            // An unusable value with status STALE is reported as stale, and any other unusable
            // value as FAILED_MEASUREMENT.
            return Reading.missing(measurement.status().equals("STALE") ? "STALE_MEASUREMENT" : "FAILED_MEASUREMENT");
        }
        return new Reading(measurement.value(), measurement.exact(), null, List.of(measurement.id()));
    }

    public FanOut fanOut(UUID link) {
        Stored average = latest.get(key(link, "CHILDREN_PER_PARENT"));
        if (average == null || !average.usable()) {
            return null;
        }
        Stored matched = latest.get(key(link, "MATCHED_KEYS"));
        // The average is rescaled only when both metrics are exact, come from the same run and
        // have their counts present, and the childless-parent count does not exceed the parent
        // rows.
        if (average.exact() && matched != null && matched.exact() && average.runId() != null
                && average.runId().equals(matched.runId()) && matched.parentRows() != null
                && average.parentsWithoutChildren() != null
                && average.parentsWithoutChildren() <= matched.parentRows()) {
            long parents = matched.parentRows();
            // Multiplies the average by the share of parents that have children. For example, an
            // average of 4 with 100 parent rows, 20 of them childless, gives 4 × 80 / 100 = 3.2.
            // Zero parents give 0.
            double value = parents == 0 ? 0 : EstimateMath.divide(
                    EstimateMath.multiply(average.value(), parents - average.parentsWithoutChildren()), parents);
            return new FanOut(value, "MEASURED_FAN_OUT_ALL_PARENTS", List.of(average.id(), matched.id()));
        }
        return new FanOut(average.value(), "MEASURED_FAN_OUT_MATCHED_PARENTS", List.of(average.id()));
    }

    public String fanOutProblem(UUID link) {
        // Mirrors reading() for fan-out, except that an unusable value is FAILED_MEASUREMENT even
        // when its status is STALE.
        String key = key(link, "CHILDREN_PER_PARENT");
        Stored average = latest.get(key);
        if (average == null) {
            return outdated.containsKey(key) ? "STALE_MEASUREMENT" : "MISSING_FAN_OUT";
        }
        return average.usable() ? null : "FAILED_MEASUREMENT";
    }
}
