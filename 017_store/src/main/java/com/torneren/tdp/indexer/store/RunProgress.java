/*
 * Turns per-status task counts into a RunProgress, either from a map keyed by upper-case status or
 * from the lower-case map stored in a run summary, and back into a lower-case map with a total.
 */
package com.torneren.tdp.indexer.store;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-status task counts of a run. After retention the task rows are deleted,
 * so the counts are snapshotted into the run summary and read from there
 * instead.
 */
public record RunProgress(
        long tasks, long done, long running, long pending, long held, long failed, long cancelled) {

    public static final RunProgress NONE = new RunProgress(0, 0, 0, 0, 0, 0, 0);

    public static RunProgress of(Map<String, Long> byStatus) {
        // Missing statuses count as zero and tasks is their sum; e.g. DONE 3 and FAILED 1 give
        // tasks 4.
        long done = byStatus.getOrDefault("DONE", 0L);
        long running = byStatus.getOrDefault("RUNNING", 0L);
        long pending = byStatus.getOrDefault("PENDING", 0L);
        long held = byStatus.getOrDefault("HELD", 0L);
        long failed = byStatus.getOrDefault("FAILED", 0L);
        long cancelled = byStatus.getOrDefault("CANCELLED", 0L);
        return new RunProgress(done + running + pending + held + failed + cancelled,
                done, running, pending, held, failed, cancelled);
    }

    /**
     * Anything but a map yields null rather than NONE; inside a map, entries that are not numbers
     * are left out and so read as zero, and any stored total is ignored and recomputed.
     */
    static RunProgress of(Object summaryEntry) {
        if (summaryEntry instanceof Map<?, ?> m) {
            LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
            for (String status : new String[]{"DONE", "RUNNING", "PENDING", "HELD", "FAILED", "CANCELLED"}) {
                if (m.get(status.toLowerCase(Locale.ROOT)) instanceof Number n) {
                    counts.put(status, n.longValue());
                }
            }
            return of(counts);
        }
        return null;
    }

    /**
     * Keys are lower case with tasks first, in a fixed order.
     */
    public Map<String, Object> toMap() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("tasks", tasks);
        map.put("done", done);
        map.put("running", running);
        map.put("pending", pending);
        map.put("held", held);
        map.put("failed", failed);
        map.put("cancelled", cancelled);
        return map;
    }
}
