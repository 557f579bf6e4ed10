/*
 * JPA entities and Spring Data repositories for audit evidence. They cover per-column evidence
 * snapshots of plan versions with their ordered detector findings, ledger rows for evidence
 * packages with their content in a separate table, a single ledger-head row, public signing keys
 * and exception reviews. The records Values, FindingValues, Header and Counts carry data in and
 * out: entity constructors copy from them, and values() and header() rebuild them from the stored
 * columns. LedgerHead.advance accepts only the next sequence number, and LedgerHeads.lock reads
 * that row under a pessimistic write lock, so a caller holding the lock sees a stable tip while it
 * adds a package.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.LockModeType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/**
 * Evidence rows for audit packages. Package content is immutable; only delivery state can change.
 */
public final class EvidenceEntities {
    /**
     * Only a holder for the nested types; it is never instantiated.
     */
    private EvidenceEntities() {
    }

    /** Evidence for one column of a plan version. */
    @Entity(name = "VersionEvidence")
    @Table(name = "dsg_version_evidence")
    @Immutable
    public static class VersionEvidence {
        /**
         * No generation strategy, so the id must be set through the constructor before persisting.
         */
        @Id
        UUID id;
        /**
         * A plain id rather than a relation; every repository query filters on this value.
         */
        @Column(name = "plan_version_id", nullable = false, updatable = false)
        UUID planVersionId;
        /**
         * Order of the column within its plan version; findByVersion and summaryColumns sort by
         * it.
         */
        @Column(name = "position_no", nullable = false, updatable = false)
        int position;
        @Column(nullable = false, updatable = false)
        UUID tableId;
        @Column(nullable = false, updatable = false)
        UUID columnId;
        @Column(nullable = false, updatable = false, length = 1000)
        String schemaName;
        @Column(nullable = false, updatable = false, length = 1000)
        String tableName;
        @Column(nullable = false, updatable = false, length = 1000)
        String columnName;
        @Column(length = 400, updatable = false)
        String dataType;
        /**
         * One of the grouping keys in VersionEvidenceRows.counts.
         */
        @Column(nullable = false, updatable = false)
        boolean copied;
        @Column(length = 200, updatable = false)
        String semanticType;
        @Column(length = 32, updatable = false)
        String sensitivity;
        @Column(length = 16, updatable = false)
        String classificationOrigin;
        @Column(length = 255, updatable = false)
        String classifiedBy;
        @Column(updatable = false)
        Instant classifiedAt;
        @Column(length = 100, updatable = false)
        String algorithmCode;
        @Column(updatable = false)
        Integer algorithmVersion;
        @Column(length = 200, updatable = false)
        String keyName;
        @Column(length = 32, updatable = false)
        String ruleSource;
        @Column(length = 16, updatable = false)
        String proposalOrigin;
        @Column(length = 255, updatable = false)
        String decidedBy;
        @Column(updatable = false)
        Instant decidedAt;
        /**
         * Stored as column_status; summaryColumns and semanticTypes select rows by comparing it
         * with the kept and excluded values.
         */
        @Column(name = "column_status", nullable = false, length = 32, updatable = false)
        String status;
        @Column(nullable = false, updatable = false)
        boolean sensitive;
        /**
         * Length Integer.MAX_VALUE asks for a column that can hold text of any length.
         */
        @Column(length = Integer.MAX_VALUE, updatable = false)
        String keepReason;
        @Column(length = 255, updatable = false)
        String keepDecidedBy;
        @Column(updatable = false)
        Instant keepDecidedAt;
        @Column(updatable = false)
        LocalDate reviewBy;
        /**
         * Cascade ALL persists the findings together with the row. Subselect fetching loads the
         * findings of every row from one query in a single extra select rather than one select per
         * row. Reloaded findings come back sorted by position.
         */
        @OneToMany(mappedBy = "evidence", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = false)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("position")
        List<VersionEvidenceFinding> findings = new ArrayList<>();

        /**
         * For JPA only.
         */
        protected VersionEvidence() {
        }

        /**
         * Copies every field from v. Each finding gets a random id and a 0-based position in list
         * order, so findings [A, B] are stored with positions 0 and 1.
         */
        public VersionEvidence(UUID id, UUID planVersionId, int position, Values v) {
            this.id = id;
            this.planVersionId = planVersionId;
            this.position = position;
            this.tableId = v.tableId();
            this.columnId = v.columnId();
            this.schemaName = v.schemaName();
            this.tableName = v.tableName();
            this.columnName = v.columnName();
            this.dataType = v.dataType();
            this.copied = v.copied();
            this.semanticType = v.semanticType();
            this.sensitivity = v.sensitivity();
            this.classificationOrigin = v.classificationOrigin();
            this.classifiedBy = v.classifiedBy();
            this.classifiedAt = v.classifiedAt();
            this.algorithmCode = v.algorithmCode();
            this.algorithmVersion = v.algorithmVersion();
            this.keyName = v.keyName();
            this.ruleSource = v.ruleSource();
            this.proposalOrigin = v.proposalOrigin();
            this.decidedBy = v.decidedBy();
            this.decidedAt = v.decidedAt();
            this.status = v.status();
            this.sensitive = v.sensitive();
            this.keepReason = v.keepReason();
            this.keepDecidedBy = v.keepDecidedBy();
            this.keepDecidedAt = v.keepDecidedAt();
            this.reviewBy = v.reviewBy();
            int i = 0;
            // The position counter follows list order, so that @OrderBy restores this order on
            // reload.
            for (FindingValues f : v.findings()) {
                findings.add(new VersionEvidenceFinding(UUID.randomUUID(), this, i++, f));
            }
        }

        /**
         * Inverse of the constructor: rebuilds the Values without ids or positions, with the
         * findings in position order. The findings list from toList() is unmodifiable.
         */
        public Values values() {
            return new Values(tableId, columnId, schemaName, tableName, columnName, dataType, copied,
                    semanticType, sensitivity, classificationOrigin, classifiedBy, classifiedAt,
                    algorithmCode, algorithmVersion, keyName, ruleSource, proposalOrigin, decidedBy,
                    decidedAt, status, sensitive, keepReason, keepDecidedBy, keepDecidedAt, reviewBy,
                    findings.stream().map(VersionEvidenceFinding::values).toList());
        }

        public UUID getPlanVersionId() {
            return planVersionId;
        }
    }

    /**
     * Content of one evidence row without its identity. The order of findings becomes their stored
     * position.
     */
    public record Values(
            UUID tableId, UUID columnId, String schemaName, String tableName, String columnName,
            String dataType, boolean copied, String semanticType, String sensitivity,
            String classificationOrigin, String classifiedBy, Instant classifiedAt,
            String algorithmCode, Integer algorithmVersion, String keyName, String ruleSource,
            String proposalOrigin, String decidedBy, Instant decidedAt, String status,
            boolean sensitive, String keepReason, String keepDecidedBy, Instant keepDecidedAt,
            LocalDate reviewBy, List<FindingValues> findings) {
    }

    /**
     * Content of one finding without its id or parent; the score is kept as an int.
     */
    public record FindingValues(String domainCode, int scorePermille, UUID findingId, UUID scanId,
            String detectorVersion) {
    }

    /** Domain-level detector evidence for one evidence row. */
    @Entity(name = "VersionEvidenceFinding")
    @Table(name = "dsg_version_evidence_finding")
    @Immutable
    public static class VersionEvidenceFinding {
        @Id
        UUID id;
        /**
         * Owning side of VersionEvidence.findings (mappedBy = "evidence"), so evidence_id is
         * written from this field. It is loaded lazily.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "evidence_id", nullable = false, updatable = false)
        VersionEvidence evidence;
        /**
         * 0-based index assigned by the parent's constructor.
         */
        @Column(name = "position_no", nullable = false, updatable = false)
        int position;
        @Column(nullable = false, length = 200, updatable = false)
        String domainCode;
        @Column(name = "score_permille", nullable = false, updatable = false)
        int scorePermille;
        @Column(updatable = false)
        UUID findingId;
        @Column(updatable = false)
        UUID scanId;
        @Column(length = 100, updatable = false)
        String detectorVersion;

        protected VersionEvidenceFinding() {
        }

        /**
         * Package-private, so callers outside this package create findings only through the
         * VersionEvidence constructor.
         */
        VersionEvidenceFinding(UUID id, VersionEvidence evidence, int position, FindingValues f) {
            this.id = id;
            this.evidence = evidence;
            this.position = position;
            this.domainCode = f.domainCode();
            this.scorePermille = f.scorePermille();
            this.findingId = f.findingId();
            this.scanId = f.scanId();
            this.detectorVersion = f.detectorVersion();
        }

        /**
         * Package-private; used by VersionEvidence.values().
         */
        FindingValues values() {
            return new FindingValues(domainCode, scorePermille, findingId, scanId, detectorVersion);
        }
    }

    /** One evidence package in the ledger. Its content is stored separately. */
    @Entity(name = "EvidencePackage")
    @Table(name = "dsg_evidence_package")
    public static class EvidencePackage {
        /**
         * Taken from the header; it is not generated.
         */
        @Id
        UUID id;
        @Column(nullable = false, length = 16, updatable = false)
        String kind;
        @Column(nullable = false, length = 32, updatable = false)
        String subjectType;
        @Column(nullable = false, length = 100, updatable = false)
        String subjectId;
        @Column(length = 1000, updatable = false)
        String subjectLabel;
        @Column(updatable = false)
        UUID sourceId;
        @Column(updatable = false)
        UUID planId;
        @Column(updatable = false)
        Instant periodFrom;
        @Column(updatable = false)
        Instant periodTo;
        /**
         * Position in the ledger. ledger() and undelivered() sort ascending by it, and list()
         * sorts descending.
         */
        @Column(name = "sequence_no", nullable = false, updatable = false)
        long sequence;
        /**
         * Length 64 fits a SHA-256 digest written as hex.
         */
        @Column(nullable = false, length = 64, updatable = false)
        String packageSha256;
        /**
         * Nullable, unlike the other two digests.
         */
        @Column(length = 64, updatable = false)
        String previousSha256;
        @Column(nullable = false, length = 64, updatable = false)
        String evidenceSha256;
        /**
         * Same length as EvidenceKey.keyId.
         */
        @Column(nullable = false, length = 40, updatable = false)
        String keyId;
        @Column(nullable = false, length = 255, updatable = false)
        String createdBy;
        @Column(nullable = false, updatable = false)
        Instant createdAt;
        @Column(nullable = false, updatable = false)
        long sizeBytes;
        /**
         * This column and the eight that follow store the Counts fields in record order.
         */
        @Column(nullable = false, updatable = false)
        int protectedCount;
        @Column(nullable = false, updatable = false)
        int keptApprovedCount;
        @Column(nullable = false, updatable = false)
        int keptPlainCount;
        @Column(nullable = false, updatable = false)
        int engineCount;
        @Column(nullable = false, updatable = false)
        int notCopiedCount;
        @Column(nullable = false, updatable = false)
        int exceptionCount;
        @Column(nullable = false, updatable = false)
        int overdueCount;
        @Column(nullable = false, updatable = false)
        int failedCheckCount;
        @Column(nullable = false, updatable = false)
        int findingCount;
        /**
         * Mutable. It stays null until a delivery succeeds, and while null, undelivered() returns
         * the package.
         */
        Instant deliveredAt;
        /**
         * Holds at most 200 characters; delivered() truncates the message to fit.
         */
        @Column(length = 200)
        String deliveryError;

        /**
         * For JPA only.
         */
        protected EvidencePackage() {
        }

        /**
         * Identity, subject, period, author and counts come from the header; ledger position,
         * digests, key and size are passed separately. header.counts() must not be null, since it
         * is read field by field. Counts.NONE can be passed for all zeros.
         */
        public EvidencePackage(Header header, long sequence, String packageSha256, String previousSha256,
                String evidenceSha256, String keyId, long sizeBytes) {
            this.id = header.id();
            this.kind = header.kind();
            this.subjectType = header.subjectType();
            this.subjectId = header.subjectId();
            this.subjectLabel = header.subjectLabel();
            this.sourceId = header.sourceId();
            this.planId = header.planId();
            this.periodFrom = header.periodFrom();
            this.periodTo = header.periodTo();
            this.createdBy = header.createdBy();
            this.createdAt = header.createdAt();
            Counts c = header.counts();
            this.protectedCount = c.protectedColumns();
            this.keptApprovedCount = c.keptWithApproval();
            this.keptPlainCount = c.keptNotSensitive();
            this.engineCount = c.engine();
            this.notCopiedCount = c.notCopied();
            this.exceptionCount = c.exceptions();
            this.overdueCount = c.overdueReviews();
            this.failedCheckCount = c.failedChecks();
            this.findingCount = c.findings();
            this.sequence = sequence;
            this.packageSha256 = packageSha256;
            this.previousSha256 = previousSha256;
            this.evidenceSha256 = evidenceSha256;
            this.keyId = keyId;
            this.sizeBytes = sizeBytes;
        }

        /**
         * With a null error this records success: deliveredAt = at, and any earlier error is
         * cleared. With an error, deliveredAt becomes null, so the package stays in undelivered().
         */
        public void delivered(Instant at, String error) {
            deliveredAt = error == null ? at : null;
            // A 250-character message keeps its first 200 characters; a 50-character one is stored
            // whole.
            deliveryError = error == null ? null : error.substring(0, Math.min(200, error.length()));
        }

        /**
         * Rebuilds the Header that the constructor consumed, with Counts rebuilt from the nine
         * count columns.
         */
        public Header header() {
            return new Header(id, kind, subjectType, subjectId, subjectLabel,
                    sourceId, planId, periodFrom, periodTo, createdBy, createdAt,
                    new Counts(protectedCount, keptApprovedCount, keptPlainCount, engineCount,
                            notCopiedCount, exceptionCount, overdueCount, failedCheckCount,
                            findingCount));
        }

        public UUID getId() {
            return id;
        }

        public String getKind() {
            return kind;
        }

        public long getSequence() {
            return sequence;
        }

        public String getPackageSha256() {
            return packageSha256;
        }

        public String getPreviousSha256() {
            return previousSha256;
        }

        public String getEvidenceSha256() {
            return evidenceSha256;
        }

        public String getKeyId() {
            return keyId;
        }

        public long getSizeBytes() {
            return sizeBytes;
        }

        public Instant getDeliveredAt() {
            return deliveredAt;
        }

        public String getDeliveryError() {
            return deliveryError;
        }
    }

    /**
     * Package identity and metadata passed to the EvidencePackage constructor.
     */
    public record Header(
            UUID id, String kind, String subjectType, String subjectId, String subjectLabel,
            UUID sourceId, UUID planId, Instant periodFrom, Instant periodTo,
            String createdBy, Instant createdAt, Counts counts) {
    }

    /**
     * The nine package counts, in the order of the count columns.
     */
    public record Counts(
            int protectedColumns, int keptWithApproval, int keptNotSensitive, int engine,
            int notCopied, int exceptions, int overdueReviews, int failedChecks, int findings) {
        /**
         * All nine counts zero.
         */
        public static final Counts NONE = new Counts(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Immutable package content, stored apart from its metadata. */
    @Entity(name = "EvidenceContent")
    @Table(name = "dsg_evidence_content")
    @Immutable
    public static class EvidenceContent {
        /**
         * Set by the caller through the constructor; it has no generation strategy.
         */
        @Id
        UUID packageId;
        /**
         * Mapped with length Integer.MAX_VALUE so a package file of any size fits.
         */
        @Column(name = "package_file", nullable = false, updatable = false, length = Integer.MAX_VALUE)
        byte[] file;

        protected EvidenceContent() {
        }

        /**
         * Stores the given array reference as is.
         */
        public EvidenceContent(UUID packageId, byte[] file) {
            this.packageId = packageId;
            this.file = file;
        }

        /**
         * Returns a fresh copy on every call, so callers cannot change the entity's array through
         * it.
         */
        public byte[] file() {
            return file.clone();
        }
    }

    /** Single row holding the ledger tip; it only grows by one sequence number at a time. */
    @Entity(name = "EvidenceLedgerHead")
    @Table(name = "dsg_evidence_ledger_head")
    public static class LedgerHead {
        /**
         * The lock() query reads only the row with id 1.
         */
        @Id
        int id;
        /**
         * Sequence number of the last package added to the ledger.
         */
        @Column(name = "sequence_no", nullable = false)
        long sequence;
        /**
         * Nullable; it holds whatever advance last stored.
         */
        @Column(length = 64)
        String packageSha256;

        /**
         * There is no public constructor, so the head row cannot be created through this class.
         * lock() returns an empty Optional if the row is missing.
         */
        protected LedgerHead() {
        }

        public long sequence() {
            return sequence;
        }

        public String sha256() {
            return packageSha256;
        }

        /**
         * If sequence is 5, advance(6, h) succeeds. Both advance(5, h) and advance(7, h) throw,
         * and the state is left unchanged.
         */
        public void advance(long next, String sha256) {
            if (next != sequence + 1) {
                throw new IllegalStateException("The ledger must grow by one");
            }
            sequence = next;
            packageSha256 = sha256;
        }
    }

    /** Public side of a signing key. */
    @Entity(name = "EvidenceKey")
    @Table(name = "dsg_evidence_key")
    public static class EvidenceKey {
        /**
         * The primary key is supplied by the caller.
         */
        @Id
        @Column(length = 40)
        String keyId;
        @Column(nullable = false, length = 32, updatable = false)
        String service;
        @Column(nullable = false, length = 400, updatable = false)
        String publicKey;
        @Column(nullable = false, updatable = false)
        Instant validFrom;
        /**
         * Null while the key is current; Keys.current returns only keys with a null retiredAt.
         */
        Instant retiredAt;

        protected EvidenceKey() {
        }

        public EvidenceKey(String keyId, String service, String publicKey, Instant validFrom) {
            this.keyId = keyId;
            this.service = service;
            this.publicKey = publicKey;
            this.validFrom = validFrom;
        }

        /**
         * Only the first call takes effect: retire(t1) followed by retire(t2) keeps t1.
         */
        public void retire(Instant at) {
            if (retiredAt == null) {
                retiredAt = at;
            }
        }

        public String getKeyId() {
            return keyId;
        }

        public String getService() {
            return service;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public Instant getValidFrom() {
            return validFrom;
        }

        public Instant getRetiredAt() {
            return retiredAt;
        }
    }

    /** Review of an exception for one column of a source. */
    @Entity(name = "ExceptionReview")
    @Table(name = "dsg_exception_review")
    @Immutable
    public static class ExceptionReview {
        @Id
        UUID id;
        @Column(nullable = false, updatable = false)
        UUID sourceId;
        @Column(nullable = false, updatable = false)
        UUID columnId;
        @Column(nullable = false, length = 255, updatable = false)
        String reviewedBy;
        /**
         * Optional, unlike reviewedBy.
         */
        @Column(length = 500, updatable = false)
        String reviewedByIssuer;
        @Column(nullable = false, updatable = false)
        Instant reviewedAt;
        /**
         * Required here, whereas VersionEvidence.reviewBy may be null.
         */
        @Column(nullable = false, updatable = false)
        LocalDate reviewBy;
        @Column(nullable = false, length = Integer.MAX_VALUE, updatable = false)
        String note;

        protected ExceptionReview() {
        }

        public ExceptionReview(UUID id, UUID sourceId, UUID columnId, String reviewedBy, String reviewedByIssuer,
                Instant reviewedAt, LocalDate reviewBy, String note) {
            this.id = id;
            this.sourceId = sourceId;
            this.columnId = columnId;
            this.reviewedBy = reviewedBy;
            this.reviewedByIssuer = reviewedByIssuer;
            this.reviewedAt = reviewedAt;
            this.reviewBy = reviewBy;
            this.note = note;
        }

        public UUID getColumnId() {
            return columnId;
        }

        public String getReviewedBy() {
            return reviewedBy;
        }

        public Instant getReviewedAt() {
            return reviewedAt;
        }

        public LocalDate getReviewBy() {
            return reviewBy;
        }

        public String getNote() {
            return note;
        }
    }

    /**
     * Queries over evidence rows; all of them take a plan version id.
     */
    public interface VersionEvidenceRows extends JpaRepository<VersionEvidence, UUID> {
        /**
         * Rows come back in position order, each with its findings loaded eagerly.
         */
        @Query("select e from VersionEvidence e where e.planVersionId = :versionId order by e.position")
        List<VersionEvidence> findByVersion(UUID versionId);

        /**
         * One result row per distinct combination of status, copied flag, algorithm code and
         * algorithm version, with the number of columns in it. For example, three columns sharing
         * the same status, copied = true, code and version yield a single row with columns = 3.
         * Null codes or versions form their own group.
         */
        @Query("""
                select e.status as status, e.copied as copied, e.algorithmCode as algorithmCode,
                       e.algorithmVersion as algorithmVersion, count(e) as columns
                  from VersionEvidence e
                 where e.planVersionId = :versionId
                 group by e.status, e.copied, e.algorithmCode, e.algorithmVersion
                """)
        List<VersionEvidenceCount> counts(UUID versionId);

        /**
         * Distinct non-null semantic types of rows whose status is not in excluded.
         */
        @Query("""
                select distinct e.semanticType from VersionEvidence e
                 where e.planVersionId = :versionId and e.status not in :excluded
                   and e.semanticType is not null
                """)
        List<String> semanticTypes(UUID versionId, Set<String> excluded);

        /**
         * Selects every row whose status equals kept, plus each row whose status is not excluded
         * and that either has a listed semantic type or has at least one finding with a listed
         * domain code. Results are in position order.
         */
        @Query("""
                select e from VersionEvidence e
                 where e.planVersionId = :versionId
                   and (e.status = :kept or (e.status not in :excluded
                        and (e.semanticType in :semanticTypes or exists (
                             select 1 from VersionEvidenceFinding f
                              where f.evidence = e and f.domainCode in :domains
                        ))))
                 order by e.position
                """)
        List<VersionEvidence> summaryColumns(
                UUID versionId, String kept, Set<String> excluded, List<String> semanticTypes,
                Set<String> domains);

        /**
         * Approved plan versions that have at least one evidence row. The order by id keeps pages
         * stable when callers walk through them with Pageable.
         */
        @Query("""
                select v.id as id, v.planId as planId from PlanVersionEntity v
                 where v.approvedAt is not null
                   and exists (select 1 from VersionEvidence e where e.planVersionId = v.id)
                 order by v.id
                """)
        List<ApprovedEvidenceVersion> approvedVersions(Pageable page);

        /**
         * Number of evidence rows for one version.
         */
        @Query("select count(e) from VersionEvidence e where e.planVersionId = :versionId")
        long countByVersion(UUID versionId);
    }

    /**
     * Projection for counts(); the getter names match the query's aliases.
     */
    public interface VersionEvidenceCount {
        String getStatus();
        boolean getCopied();
        String getAlgorithmCode();
        Integer getAlgorithmVersion();
        long getColumns();
    }

    /**
     * Projection for approvedVersions(); the getter names match the id and planId aliases.
     */
    public interface ApprovedEvidenceVersion {
        UUID getId();
        UUID getPlanId();
    }

    public interface Packages extends JpaRepository<EvidencePackage, UUID> {
        /**
         * Returned as an Optional single result, so more than one match makes the query fail
         * rather than pick one.
         */
        @Query("select p from EvidencePackage p where p.kind = :kind and p.subjectId = :subjectId")
        Optional<EvidencePackage> findSubject(String kind, String subjectId);

        /**
         * A null argument turns off that filter. Results are newest sequence first, limited by the
         * page.
         */
        @Query("select p from EvidencePackage p where (:kind is null or p.kind = :kind) and (:sourceId is null or p.sourceId = :sourceId) and (:subjectId is null or p.subjectId = :subjectId) order by p.sequence desc")
        List<EvidencePackage> list(String kind, UUID sourceId, String subjectId, Pageable page);

        /**
         * The whole ledger in ascending sequence order.
         */
        @Query("select p from EvidencePackage p order by p.sequence")
        List<EvidencePackage> ledger();

        /** Undelivered packages created at or after the given instant, in ledger order. */
        @Query("select p from EvidencePackage p where p.deliveredAt is null and p.createdAt >= :since order by p.sequence")
        List<EvidencePackage> undelivered(Instant since);

        /**
         * Returns those of the given subject ids that already have a package of this kind.
         */
        @Query("select p.subjectId from EvidencePackage p where p.kind = :kind and p.subjectId in :ids")
        List<String> existing(String kind, Collection<String> ids);
    }

    public interface Contents extends JpaRepository<EvidenceContent, UUID> {
    }

    /**
     * Repository for the single ledger-head row.
     */
    public interface LedgerHeads extends JpaRepository<LedgerHead, Integer> {
        /** Takes a write lock on the single ledger head row. */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select h from EvidenceLedgerHead h where h.id = 1")
        Optional<LedgerHead> lock();
    }

    public interface Keys extends JpaRepository<EvidenceKey, String> {
        /**
         * Every key, oldest validFrom first.
         */
        @Query("select k from EvidenceKey k order by k.validFrom")
        List<EvidenceKey> ordered();

        /**
         * A list, because nothing shown limits a service to one unretired key.
         */
        @Query("select k from EvidenceKey k where k.service = :service and k.retiredAt is null")
        List<EvidenceKey> current(String service);
    }

    public interface Reviews extends JpaRepository<ExceptionReview, UUID> {
        /**
         * Reviews of one source, oldest first.
         */
        @Query("select r from ExceptionReview r where r.sourceId = :sourceId order by r.reviewedAt")
        List<ExceptionReview> findBySource(UUID sourceId);
    }
}
