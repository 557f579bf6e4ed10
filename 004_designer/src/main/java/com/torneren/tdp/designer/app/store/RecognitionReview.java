/*
 * Holds a planner's editable review of one recognition candidate for one column. It stores a copy
 * of the candidate's evidence (versions, fingerprint, scores, counts) alongside the chosen status,
 * semantic type and sensitivity. The main type and scope key are fixed when the review is created,
 * and later updates from a candidate must match them. The rows are audited and guarded by
 * optimistic locking.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.recognition.RecognitionCandidate;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.util.UUID;

import org.hibernate.envers.Audited;

/** Mutable planner review state; separate from immutable core candidates. */
@Entity(name = "DraftRecognitionReview") @Table(name = "dsg_recognition_review")
@Audited
public class RecognitionReview extends DraftEntities.Decided {
    /**
     * The fields have package access, so other classes in this package can read and write them
     * directly, bypassing set.
     */
    @Id UUID id;
    @Version @Column(name = "lock_version", nullable = false) long version;
    @Column(nullable = false) UUID columnId;
    @Column(nullable = false, length = 100) String mainType;
    /**
     * Together with mainType, this identifies which finding the review belongs to. set rejects a
     * candidate whose values differ.
     */
    @Column(nullable = false, length = 110) String scopeKey;
    @Column(length = 100) String subtype;
    @Column(nullable = false, length = 100) String domainCode;
    @Column(nullable = false) UUID findingId;
    @Column(nullable = false) UUID runId;
    @Column(nullable = false) long columnVersion;
    @Column(nullable = false, length = 50) String detectorVersion;
    @Column(length = 50) String libraryVersion;
    @Column(nullable = false, length = 50) String fingerprintVersion;
    @Column(nullable = false, length = 64) String fingerprint;
    /**
     * Scores are stored as decimals with precision 18 and scale 12, meaning 6 integer digits and
     * 12 decimal places.
     */
    @Column(nullable = false, precision = 18, scale = 12) BigDecimal score;
    @Column(precision = 18, scale = 12) BigDecimal meanValueScore;
    @Column(precision = 18, scale = 12) BigDecimal matchRate;
    @Column(nullable = false, length = 32) String countsBasis;
    /**
     * When the candidate has no counts, this stays null, and all nine count columns are written as
     * NULL.
     */
    @Embedded Counts counts;
    @Column(nullable = false, length = 32) String status;
    UUID semanticTypeId;
    @Column(length = 32) String sensitivity;
    @Column(nullable = false) long basedOnRevision;

    protected RecognitionReview() {}

    /**
     * Only the identity fields come from the candidate. Several columns that are not nullable stay
     * null, so set must be called before the first flush.
     */
    public RecognitionReview(UUID id, UUID columnId, RecognitionCandidate c) {
        this.id = id; this.columnId = columnId; mainType = c.mainType(); subtype = c.subtype(); scopeKey = c.scopeKey();
    }

    /**
     * The scope check runs before any field is assigned, so a rejected candidate changes nothing.
     * Only mainType and scopeKey are compared, so a candidate with a different subtype is
     * accepted, and the stored subtype is not updated.
     */
    public void set(RecognitionCandidate c, String status, UUID type, String sensitivity, long revision) {
        if (!mainType.equals(c.mainType()) || !scopeKey.equals(c.scopeKey()))
            throw new IllegalArgumentException("Review scope changed");
        domainCode = c.domainCode(); findingId = c.findingId(); runId = c.runId(); columnVersion = c.columnVersion();
        detectorVersion = c.detectorVersion(); libraryVersion = c.libraryVersion();
        // The fingerprint version is always this fixed label, whatever the candidate says.
        fingerprintVersion = "tdp-recognition-evidence-v1"; fingerprint = c.fingerprint();
        score = c.score(); meanValueScore = c.meanValueScore(); matchRate = c.matchRate();
        // Null counts are stored as a null embedded object instead of an empty Counts.
        countsBasis = c.countsBasis(); counts = c.counts() == null ? null : Counts.of(c.counts()); this.status = status;
        semanticTypeId = type; this.sensitivity = sensitivity; basedOnRevision = revision;
    }

    public UUID getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public UUID getColumnId() {
        return columnId;
    }

    public String getMainType() {
        return mainType;
    }

    public String getScopeKey() {
        return scopeKey;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getDomainCode() {
        return domainCode;
    }

    public UUID getFindingId() {
        return findingId;
    }

    public UUID getRunId() {
        return runId;
    }

    public long getColumnVersion() {
        return columnVersion;
    }

    public String getDetectorVersion() {
        return detectorVersion;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public String getFingerprintVersion() {
        return fingerprintVersion;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public java.math.BigDecimal getScore() {
        return score;
    }

    public java.math.BigDecimal getMeanValueScore() {
        return meanValueScore;
    }

    public java.math.BigDecimal getMatchRate() {
        return matchRate;
    }

    public String getCountsBasis() {
        return countsBasis;
    }

    /**
     * Returns a new core Counts built from the stored columns each time, or null when no counts
     * were stored.
     */
    public RecognitionCandidate.Counts getCounts() {
        return counts == null ? null : counts.value();
    }

    public String getStatus() {
        return status;
    }

    public UUID getSemanticTypeId() {
        return semanticTypeId;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public long getBasedOnRevision() {
        return basedOnRevision;
    }

    /**
     * Flattens the candidate's nine counts into columns of the review table. Each count is a boxed
     * Long, so a single missing count becomes NULL on its own.
     */
    @Embeddable
    public static class Counts {
        @Column(name = "sampled_count") Long sampled;
        @Column(name = "tested_count") Long tested;
        @Column(name = "matched_count") Long matched;
        @Column(name = "possible_count") Long possible;
        @Column(name = "not_matched_count") Long notMatched;
        @Column(name = "null_count") Long nulls;
        @Column(name = "blank_count") Long blanks;
        @Column(name = "truncated_count") Long truncated;
        @Column(name = "unsupported_count") Long unsupported;

        protected Counts() {}

        /**
         * Copies the counts field by field. The argument must not be null, which the caller in set
         * ensures.
         */
        static Counts of(RecognitionCandidate.Counts c) {
            Counts row = new Counts();
            row.sampled = c.sampled();
            row.tested = c.tested();
            row.matched = c.matched();
            row.possible = c.possible();
            row.notMatched = c.notMatched();
            row.nulls = c.nulls();
            row.blanks = c.blanks();
            row.truncated = c.truncated();
            row.unsupported = c.unsupported();
            return row;
        }

        /**
         * Passes the nine values in the order the core record's constructor expects. Changing that
         * order would silently swap counts.
         */
        RecognitionCandidate.Counts value() {
            return new RecognitionCandidate.Counts(sampled, tested, matched, possible,
                notMatched, nulls, blanks, truncated, unsupported);
        }
    }
}
