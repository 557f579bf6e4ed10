/*
 * Gathers per-value scores, keeping each of at most five distinct definite matches at its best
 * score and, separately, the best non-definite score. A repeated value only raises its stored
 * maximum, so repeats add nothing.
 */
package com.torneren.tdp.recognition.support;

import java.util.HashMap;
import java.util.Map;

/** Tracks up to five distinct values while ignoring observation multiplicity. */
public final class DistinctSupport {
    public static final int LIMIT = 5;
    private final Map<String, Double> strongest = new HashMap<>();
    private double possible;

    public void accept(String normalized, double score, boolean definiteMatch) {
        if (!definiteMatch) {
            // Non-definite scores only raise this floor, which starts at zero.
            possible = Math.max(possible, score);
            return;
        }
        if (score <= 0.0D) return;
        Double current = strongest.get(normalized);
        if (current != null) {
            strongest.put(normalized, Math.max(current, score));
        } else if (strongest.size() < LIMIT) {
            strongest.put(normalized, score);
        } else {
            Map.Entry<String, Double> weakest = strongest.entrySet().stream()
                .min(Map.Entry.<String, Double>comparingByValue()
                    .thenComparing(Map.Entry.comparingByKey()))
                .orElseThrow();
            // When full, the weakest entry is the lowest score, with ties going to the smallest
            // key. It is replaced only by a higher score, or by an equal score with a greater key.
            if (score > weakest.getValue()
                    || (score == weakest.getValue()
                        && normalized.compareTo(weakest.getKey()) > 0)) {
                strongest.remove(weakest.getKey());
                strongest.put(normalized, score);
            }
        }
    }

    public double score() {
        double best = strongest.values().stream()
            .mapToDouble(Double::doubleValue).max().orElse(0.0D);
        double corroboration = strongest.values().stream()
            .mapToDouble(Double::doubleValue).sum() - best;
        // Example: stored 0.9, 0.6 and 0.5 give best 0.9 and corroboration 1.1, so 0.72 + 0.055 =
        // 0.775, unless the possible floor is higher.
        return Math.max(possible, 0.80D * best + 0.05D * corroboration);
    }

    public int size() { return strongest.size(); }

    @Override
    public String toString() { return "DistinctSupport[count=" + size() + "]"; }
}
