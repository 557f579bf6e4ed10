/*
 * Reads the evidence properties once, in the constructor, normalizes them, and rejects bad values
 * by throwing so the bean cannot be created. The control mapping is read from a file path and
 * parsed at that same point. The getters only return the stored values.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.core.evidence.EvidenceAnalysis;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Period;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Evidence configuration. A value that does not parse fails at startup.
 */
@Component
public class EvidenceSettings {

    private final String signingKey;
    private final Period reviewPeriod;
    private final boolean blockOverdue;
    private final String webhookUrl;
    private final String periodSchedule;
    private final Duration workerDelay;
    private final boolean workerEnabled;
    private final List<EvidenceRecords.Control> controls;

    public EvidenceSettings(
            @Value("${tdp.evidence.signing-key:}") String signingKey,
            @Value("${tdp.evidence.review-period:P365D}") String reviewPeriod,
            @Value("${tdp.evidence.overdue-review:WARN}") String overdueReview,
            @Value("${tdp.evidence.webhook-url:}") String webhookUrl,
            @Value("${tdp.evidence.period-schedule:-}") String periodSchedule,
            @Value("${tdp.evidence.worker-delay:PT1M}") Duration workerDelay,
            @Value("${tdp.evidence.worker-enabled:true}") boolean workerEnabled,
            @Value("${tdp.evidence.control-mapping:}") String controlMapping) {
        // Surrounding whitespace is removed and null becomes "", so a blank key reads as empty.
        this.signingKey = signingKey == null ? "" : signingKey.strip();
        // This expects an ISO-8601 period such as the default P365D. Malformed text throws
        // DateTimeParseException.
        this.reviewPeriod = Period.parse(reviewPeriod);
        // P0D is rejected as zero. isNegative is true when any unit is negative, so P1M-1D is
        // rejected too.
        if (this.reviewPeriod.isNegative() || this.reviewPeriod.isZero()) {
            throw new IllegalArgumentException("tdp.evidence.review-period must be positive");
        }
        // The match is exact and case-sensitive, so "warn" fails startup.
        this.blockOverdue = switch (overdueReview) {
            case "WARN" -> false;
            case "BLOCK" -> true;
            default -> throw new IllegalArgumentException(
                    "tdp.evidence.overdue-review must be WARN or BLOCK");
        };
        this.webhookUrl = webhookUrl == null ? "" : webhookUrl.strip();
        // Only the scheme prefix is checked, case-sensitively. An empty value is allowed and means
        // no webhook.
        if (!this.webhookUrl.isEmpty()
                && !this.webhookUrl.startsWith("https://")
                && !this.webhookUrl.startsWith("http://")) {
            throw new IllegalArgumentException("tdp.evidence.webhook-url must be an HTTP URL");
        }
        // The value is stripped, and null falls back to the same "-" as the property default.
        this.periodSchedule = periodSchedule == null ? "-" : periodSchedule.strip();
        this.workerDelay = workerDelay;
        this.workerEnabled = workerEnabled;
        this.controls = controls(controlMapping);
    }

    /** Reads the control mapping file; an unreadable mapping fails at startup. */
    private static List<EvidenceRecords.Control> controls(String file) {
        // An unset or blank path yields an empty control list instead of an error.
        if (file == null || file.isBlank()) {
            return List.of();
        }
        try {
            // The path is stripped before use, the file is read as UTF-8, and the text is parsed
            // by EvidenceAnalysis.controls.
            return EvidenceAnalysis.controls(Files.readString(Path.of(file.strip()), StandardCharsets.UTF_8));
        } catch (IOException exc) {
            // The message carries only the exception's class name, not its text or the path.
            throw new IllegalStateException(
                    "tdp.evidence.control-mapping cannot be read: " + exc.getClass().getSimpleName());
        }
    }

    /** The signing key as configured, stripped; empty when unset. */
    public String signingKey() {
        return signingKey;
    }

    /** Interval between column reviews (default 365 days). */
    public Period reviewPeriod() {
        return reviewPeriod;
    }

    /** Whether an overdue review blocks (BLOCK) rather than warns (WARN, the default). */
    public boolean blockOverdue() {
        return blockOverdue;
    }

    public String webhookUrl() {
        return webhookUrl;
    }

    public String periodSchedule() {
        return periodSchedule;
    }

    public Duration workerDelay() {
        return workerDelay;
    }

    public boolean workerEnabled() {
        return workerEnabled;
    }

    /** Control references read from the configured mapping file. */
    public List<EvidenceRecords.Control> controls() {
        return controls;
    }
}
