/*
 * Holds one recognition proposal: the finding and run it belongs to, its classification, its
 * versions, its evidence fingerprint, its scores and nine basis counts.
 */
package com.torneren.tdp.designer.core.recognition;

import java.math.BigDecimal;
import java.util.UUID;

/** A recognition proposal for one finding scope, with its basis counts. */
public record RecognitionCandidate(
    UUID findingId,
    UUID runId,
    long columnVersion,
    String domainCode,
    String mainType,
    String subtype,
    String detectorVersion,
    String libraryVersion,
    String fingerprint,
    BigDecimal score,
    BigDecimal meanValueScore,
    BigDecimal matchRate,
    String countsBasis,
    Counts counts) {

    public static final String FINGERPRINT_VERSION = "tdp-recognition-evidence-v1";

    /**
     * A null subtype gives "MAIN"; a subtype "x" gives "FORMAT:x".
     */
    public String scopeKey() { return subtype == null ? "MAIN" : "FORMAT:" + subtype; }

    /**
     * The counts are boxed, so each one may be null.
     */
    public record Counts(Long sampled, Long tested, Long matched, Long possible, Long notMatched,
                         Long nulls, Long blanks, Long truncated, Long unsupported) {}
}
