package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.recognition.model.RecognitionContext;

import java.util.List;

/**
 * Tunables of the {@link Classifier}.
 *
 * @param maxValues        most values used per column
 * @param maxValueLength   maximum value length considered
 * @param maxSiblings      most column names kept from a table as context
 * @param phoneRegions     regions a phone number may belong to
 * @param minScore         findings scoring below this are not reported
 */
public record ClassifierSettings(
        int maxValues,
        int maxValueLength,
        int maxSiblings,
        double minScore,
        List<String> phoneRegions) {

    /** Defaults used when the classifier is built without explicit settings. */
    public static final ClassifierSettings DEFAULTS = new ClassifierSettings(
            5000, 1000, 500, 0.10, RecognitionContext.DEFAULT.phoneRegions());

    /**
     * Scores never exceed 0.99, so minScore must stay below 1 for anything to be reportable.
     */
    public ClassifierSettings {
        // maxValueLength must be at least 64. maxSiblings may be 0, but maxValues must be at least
        // 1.
        if (maxValues < 1 || maxValueLength < 64 || maxSiblings < 0) {
            throw new IllegalArgumentException("limits are too small");
        }
        if (minScore < 0 || minScore >= 1) {
            throw new IllegalArgumentException("minScore must be in 0..1");
        }
        // List.copyOf throws on a null list or a null region, and later changes to the caller's
        // list do not reach the settings.
        phoneRegions = List.copyOf(phoneRegions);
    }
}
