package com.torneren.tdp.designer.core.evidence;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The records of an evidence report.
 */
public final class EvidenceRecords {

    private EvidenceRecords() {
    }

    public static final String PROTECTED = "PROTECTED";
    public static final String KEPT_WITH_APPROVAL = "KEPT_WITH_APPROVAL";
    public static final String KEPT_NOT_SENSITIVE = "KEPT_NOT_SENSITIVE";
    public static final String ENGINE = "ENGINE";
    public static final String NOT_COPIED = "NOT_COPIED";

    /**
     * The order is load-bearing: ColumnEvidence counts into array slots by this index and maps
     * them onto StatusCounts fields in the same order. Reordering shifts every count.
     */
    public static final List<String> STATUSES =
            List.of(PROTECTED, KEPT_WITH_APPROVAL, KEPT_NOT_SENSITIVE, ENGINE, NOT_COPIED);

    /** A column fact; {@code targetTable}/{@code targetColumn} carry the
     *  target naming used for correlation. */
    public record Column(
            String schema, String table, String column, UUID tableId, UUID columnId,
            String dataType, String targetTable, String targetColumn,
            List<Finding> findings, Classification classification, Treatment treatment,
            Origin proposalOrigin, Protection protection, String status, boolean sensitive,
            Keep keep, Measured measured) {
    }

    /** A finding without sample values. */
    public record Finding(
            String type, String score, String detectorVersion, UUID scanId) {
    }

    /** The classification decision of a column. */
    public record Classification(
            String semanticType, String sensitivity, String origin, String decidedBy,
            Instant decidedAt) {
    }

    /** The configured treatment of a column that is to be copied. */
    public record Treatment(String algorithmCode, Integer algorithmVersion, String keyName, String ruleSource) {
    }

    /** The origin of an accepted proposal. */
    public record Origin(String origin, String acceptedBy, Instant acceptedAt) {
    }

    /** The persisted protection assessment, or {@link #UNKNOWN}. */
    public record Protection(
            String protectionClass, String usesOriginal, String repeatable,
            Boolean reversibleWithKey, Boolean realValuesRemain) {

        /**
         * This matches the "UNKNOWN" class that ColumnEvidence.protectionClass reports for a
         * missing protection.
         */
        public static final Protection UNKNOWN = new Protection("UNKNOWN", null, null, null, null);
    }

    /** The decision facts of a KEPT column. */
    public record Keep(String reason, String decidedBy, Instant decidedAt, LocalDate reviewBy) {
    }

    /** The measured run facts of a column. */
    public record Measured(long written, long nulls, long emptyKept, long changed, long unchanged) {
    }

    /** The status counts of a report, one per status in {@link #STATUSES} order. */
    public record StatusCounts(
            long protectedColumns, long keptWithApproval, long keptNotSensitive, long engine,
            long notCopied) {
    }

    /** A KEPT column with its decision and review facts. */
    public record KeptColumn(
            UUID columnId, String table, String column, List<String> types, String reason,
            String decidedBy, Instant decidedAt, LocalDate reviewBy, boolean overdue,
            String lastReviewedBy, Instant lastReviewedAt) {
    }

    /** A plan version with its approval facts and content digest. */
    public record Version(
            UUID planId, String planName, UUID sourceId, UUID versionId, int number,
            String status, String contentSha256, long catalogRevision,
            String approvalPolicy, boolean needsSecondPerson,
            String createdBy, String createdByIssuer, Instant createdAt,
            String approvedBy, String approvedByIssuer, Instant approvedAt,
            TestRequest testRequest) {
    }

    /** The test request a run targeted. */
    public record TestRequest(
            UUID id, String title, String requestedBy, Instant requestedAt, String status,
            String conditionSha256) {
    }

    /** A content diff between two plan versions. */
    public record ColumnChange(String table, String column, String change, String before, String after) {
    }

    /** The changes from one plan version to another. */
    public record VersionChange(UUID planId, Integer fromNumber, int toNumber, String toApprovedBy, List<ColumnChange> changes) {
    }

    /** Quasi-identifier columns of one table; {@code configured} when
     *  this column set is configured as a combination. */
    public record Combination(String table, List<String> columns, List<String> types, boolean configured) {
    }

    /** One control mapping row. */
    public record Control(String section, String framework, String control, String note) {
    }

    /** A test finding correlated to an evidence column. */
    public record PossibleLeak(
            String table, String column, String status, String foundType, String score, UUID scanId) {
    }

    /** One value-read audit record. */
    public record ValueRead(
            Instant occurredAt, String actor, String kind, String outcome, long columns,
            long rowsRead, long valuesReturned) {
    }

    /** One stop of a run. */
    public record Stop(Instant at, String kind, String code, String subjectId, String detail) {
    }
}
