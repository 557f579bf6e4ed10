/*
 * Builds evidence packages for a version, a run or a period, stores them through the ledger, and
 * returns a package already stored for the same kind and subject instead of building a second one.
 * Reads go to the package and content repositories. Verification runs the shared verifier over the
 * stored bytes against ledger.trust(). The guided views combine the assembler's column summaries
 * with kept-column data from the version evidence service and with combinations from the analysis,
 * and attach any package already stored for that subject. A review re-derives the source page
 * before and after recording, so the returned kept column reflects the new review.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.EvidenceEntities;
import com.torneren.tdp.designer.core.evidence.ColumnEvidence;
import com.torneren.tdp.designer.core.evidence.EvidenceAnalysis;
import com.torneren.tdp.designer.core.evidence.EvidenceRecords;
import com.torneren.tdp.designer.core.plan.PlanVersionStatus;
import com.torneren.tdp.shared.evidence.EvidenceVerifier;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, reads and verifies evidence packages, and gives the guided views their status
 * summaries. {@code create()} is idempotent on (kind, subject): a concurrent append of the
 * same subject that fails on integrity is mapped to a conflict.
 */
@Service
public class EvidenceService {

    private final EvidenceAssembler assembler;
    private final EvidenceLedgerService ledger;
    private final VersionEvidenceService versionEvidence;
    private final EvidenceEntities.Packages packages;
    private final EvidenceEntities.Contents contents;
    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.VersionQueries versions;

    public EvidenceService(EvidenceAssembler assembler,
                           EvidenceLedgerService ledger,
                           VersionEvidenceService versionEvidence,
                           EvidenceEntities.Packages packages,
                           EvidenceEntities.Contents contents,
                           EditorRepositories.PlanQueries plans,
                           EditorRepositories.VersionQueries versions) {
        this.assembler = assembler;
        this.ledger = ledger;
        this.versionEvidence = versionEvidence;
        this.packages = packages;
        this.contents = contents;
        this.plans = plans;
        this.versions = versions;
    }

    /**
     * The kind decides which fields are required: subjectId for VERSION and RUN, and sourceId,
     * from and to for PERIOD. Other fields are ignored for that kind.
     */
    public record Request(String kind, UUID subjectId, UUID sourceId, LocalDate from, LocalDate to) {}

    @Transactional
    public EvidenceEntities.EvidencePackage create(Request request, String actor) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" and
        // reaches the default rejection as INVALID_REQUEST instead.
        var kind = request.kind() == null ? "" : request.kind();
        String subject = switch (kind) {
            case "VERSION", "RUN" -> {
                if (request.subjectId() == null) {
                    throw invalid("A " + kind.toLowerCase() + " package needs subjectId");
                }
                yield request.subjectId().toString();
            }
            case "PERIOD" -> {
                if (request.sourceId() == null || request.from() == null || request.to() == null) {
                    throw invalid("A period package needs sourceId, from and to");
                }
                // The check is strict, so from equal to to is rejected along with a reversed
                // range.
                if (!request.from().isBefore(request.to())) {
                    throw invalid("from must be before to");
                }
                yield periodSubject(request.sourceId(), request.from(), request.to());
            }
            default -> throw invalid("kind must be VERSION, RUN or PERIOD");
        };
        // Idempotent: an existing package for the subject is returned as it is.
        var existing = packages.findSubject(kind, subject);
        if (existing.isPresent()) {
            return existing.get();
        }
        if (kind.equals("RUN")) {
            // Provisioner keys are synced before a run package is assembled.
            ledger.syncProvisionerKeys();
        }
        // Only PERIOD reaches the default branch, because the first switch already rejected every
        // other kind. Each date becomes midnight UTC at the start of that day.
        var assembled = switch (kind) {
            case "VERSION" -> assembler.version(request.subjectId(), actor);
            case "RUN" -> assembler.run(request.subjectId(), actor);
            default -> assembler.period(
                    request.sourceId(),
                    request.from().atStartOfDay(ZoneOffset.UTC).toInstant(),
                    request.to().atStartOfDay(ZoneOffset.UTC).toInstant(),
                    actor);
        };
        // A period package is stored under the subject key used for the idempotency lookup.
        var header = assembled.header();
        // Every other header field is carried over unchanged. VERSION and RUN headers keep the
        // subject the assembler gave them.
        if (kind.equals("PERIOD")) {
            header = new EvidenceEntities.Header(
                    header.id(), header.kind(), header.subjectType(), subject, header.subjectLabel(),
                    header.sourceId(), header.planId(), header.periodFrom(), header.periodTo(),
                    header.createdBy(), header.createdAt(), header.counts());
        }
        // The lookup above and this append are separate steps, so two requests can both find
        // nothing. The later append's integrity violation is reported as STATUS_CONFLICT rather
        // than returning the package that won.
        try {
            return ledger.append(header, assembled.content());
        } catch (DataIntegrityViolationException race) {
            // A concurrent creation of the same subject won.
            throw new DesignerException(
                    "STATUS_CONFLICT", "Another package for this subject was created at the same time");
        }
    }

    /** How a period identifies itself: source plus range, so two sources over one range stay distinct. */
    static String periodSubject(UUID sourceId, LocalDate from, LocalDate to) {
        // LocalDate prints as yyyy-MM-dd, so the key reads as the source UUID, then the from date,
        // then the to date, joined by slashes.
        return sourceId + "/" + from + "/" + to;
    }

    @Transactional(readOnly = true)
    public List<EvidenceEntities.EvidencePackage> list(String kind, UUID sourceId, String subjectId, int limit) {
        // The bounds are inclusive: 1 and 200 are accepted, while 0 and 201 are rejected.
        if (limit < 1 || limit > 200) {
            throw invalid("limit must be 1 to 200");
        }
        // A null kind means no kind filter. sourceId and subjectId are passed on unchecked, and
        // null is passed through as given.
        if (kind != null && !Set.of("VERSION", "RUN", "PERIOD").contains(kind)) {
            throw invalid("kind must be VERSION, RUN or PERIOD");
        }
        // Only page 0 is read, so at most limit packages come back, in whatever order the
        // repository query gives.
        return packages.list(kind, sourceId, subjectId, PageRequest.of(0, limit));
    }

    @Transactional(readOnly = true)
    public EvidenceEntities.EvidencePackage get(UUID id) {
        // An unknown id raises DesignerException NOT_FOUND rather than returning null.
        return packages.findById(id).orElseThrow(EvidenceService::notFound);
    }

    /** The exact bytes of the stored package. */
    @Transactional(readOnly = true)
    public byte[] file(UUID id) {
        // The bytes are looked up by the same id in the contents repository, separately from the
        // package row.
        return contents.findById(id).orElseThrow(EvidenceService::notFound).file();
    }

    @Transactional(readOnly = true)
    public EvidenceVerifier.Result verify(UUID id) {
        // Going through file() means a missing package fails with NOT_FOUND before any
        // verification is attempted.
        return EvidenceVerifier.verify(file(id), ledger.trust());
    }

    // ---- guided views --------------------------------------------------------------

    public record Summary(String kind, UUID subjectId, EvidenceRecords.StatusCounts statusCounts,
                          Map<String, Long> classCounts,
                          List<EvidenceRecords.KeptColumn> exceptions,
                          List<ColumnEvidence.MeasuredFinding> measuredFindings,
                          List<Map<String, Object>> failedChecks,
                          List<Object> hiddenSources,
                          List<EvidenceRecords.Combination> suggestedCombinations,
                          boolean recorded,
                          EvidenceEntities.EvidencePackage evidencePackage) {}

    @Transactional(readOnly = true)
    public Summary versionSummary(UUID versionId) {
        // Resolving the source first makes an unknown version fail with NOT_FOUND before the
        // assembler is asked to summarize it.
        var sourceId = versions.sourceOf(versionId).orElseThrow(EvidenceService::notFound);
        var summary = assembler.summarizeVersion(versionId, assembler.protections());
        var columns = summary.columns();
        // A version summary has no run data, so measured findings, failed checks and hidden
        // sources are empty lists. Combinations are computed with an empty set as the second
        // argument.
        return new Summary("VERSION", versionId, summary.statusCounts(), summary.classCounts(),
                versionEvidence.keptColumns(columns, sourceId),
                List.of(), List.of(), List.of(),
                EvidenceAnalysis.combinations(columns, Set.of()),
                summary.recorded(),
                packages.findSubject("VERSION", versionId.toString()).orElse(null));
    }

    @Transactional(readOnly = true)
    public Summary runSummary(UUID runId) {
        var evidence = assembler.runEvidence(runId);
        var plan = EvidenceAssembler.map(evidence.tree().get("plan"));
        UUID versionId;
        // String.valueOf(null) yields "null", which UUID.fromString rejects with
        // IllegalArgumentException. A plan node without versionId therefore surfaces as NOT_READY.
        try {
            versionId = UUID.fromString(String.valueOf(plan.get("versionId")));
        } catch (IllegalArgumentException missing) {
            throw new DesignerException("NOT_READY", "A run of a draft has no evidence summary");
        }
        var sourceId = versions.sourceOf(versionId).orElseThrow(EvidenceService::notFound);
        var findings = EvidenceAssembler.measured(EvidenceAssembler.list(evidence.tree().get("columns")));
        // The columns are rebuilt from the version's summary inputs together with the findings
        // measured in this run.
        var columns = assembler.columns(versionId, assembler.protections(), findings);
        var failed = new ArrayList<Map<String, Object>>();
        // Only checks whose status is exactly FAILED are kept, and each is added as its map form.
        for (var check : EvidenceAssembler.list(evidence.tree().get("checks"))) {
            if ("FAILED".equals(EvidenceAssembler.map(check).get("status"))) {
                failed.add(EvidenceAssembler.map(check));
            }
        }
        // recorded is true as soon as at least one column was produced for the run.
        return new Summary("RUN", runId, ColumnEvidence.counts(columns), ColumnEvidence.classCounts(columns),
                versionEvidence.keptColumns(columns, sourceId),
                ColumnEvidence.measuredFindings(columns), failed,
                EvidenceAssembler.list(evidence.tree().get("hiddenSources")),
                EvidenceAnalysis.combinations(columns, Set.of()), !columns.isEmpty(),
                packages.findSubject("RUN", runId.toString()).orElse(null));
    }

    /**
     * One row per plan of the source that has an approved version, with the status counts of that
     * version.
     */
    public record PlanProtection(UUID planId, String planName, UUID versionId, int number,
                                 Instant approvedAt, EvidenceRecords.StatusCounts statusCounts) {}

    public record SourceEvidence(UUID sourceId, List<PlanProtection> plans,
                                 List<EvidenceRecords.KeptColumn> exceptions,
                                 List<EvidenceRecords.Combination> suggestedCombinations,
                                 List<EvidenceEntities.EvidencePackage> packages,
                                 String reviewPeriod) {}

    /** The source-level page: approved-plan protection, exceptions, combinations, packages. */
    @Transactional(readOnly = true)
    public SourceEvidence source(UUID sourceId, String reviewPeriod) {
        // Protections are read once and reused for every plan's summary.
        var protections = assembler.protections();
        var plansOut = new ArrayList<PlanProtection>();
        var columns = new ArrayList<EvidenceRecords.Column>();
        var seen = new HashSet<UUID>();
        // Plans come newest-decided first, so a kept column shared by several plans is taken from
        // the most recently decided plan.
        for (var plan : plans.findBySourceIdOrderByDecidedAtDesc(sourceId)) {
            // Only the highest-numbered APPROVED version of each plan is summarized. Plans without
            // one are skipped and do not appear in plansOut.
            var latest = versions.findFirstByPlanIdAndStatusOrderByNumberDesc(
                    plan.getId(), PlanVersionStatus.APPROVED);
            if (latest.isEmpty()) {
                continue;
            }
            var version = latest.get();
            var summary = assembler.summarizeVersion(version.getId(), protections);
            plansOut.add(new PlanProtection(plan.getId(), plan.getName(), version.getId(), version.getNumber(),
                    version.getApprovedAt(), summary.statusCounts()));
            for (var col : summary.columns()) {
                // A kept column counts once across plans; its first occurrence is used.
                if (col.status().equals("KEPT_WITH_APPROVAL") && !seen.add(col.columnId())) {
                    continue;
                }
                columns.add(col);
            }
        }
        return new SourceEvidence(sourceId, plansOut, versionEvidence.keptColumns(columns, sourceId),
                EvidenceAnalysis.combinations(columns, Set.of()),
                packages.list(null, sourceId, null, PageRequest.of(0, 50)), reviewPeriod);
    }

    /** Records a fresh review of one kept column and returns it as recomputed afterwards. */
    @Transactional
    public EvidenceRecords.KeptColumn review(UUID sourceId, UUID columnId, String note,
                                             String actor, String issuer) {
        // The column must already be kept for the source. Otherwise nothing is recorded and
        // NOT_FOUND is thrown.
        var keptBefore = source(sourceId, null).exceptions();
        if (keptBefore.stream().noneMatch(k -> k.columnId().equals(columnId))) {
            throw new DesignerException("NOT_FOUND", "The column is not a kept sensitive column of this source");
        }
        // Both source() calls run inside this write transaction, so the second one sees the review
        // just recorded.
        versionEvidence.review(sourceId, columnId, note, actor, issuer);
        // If the column is no longer listed after the review, orElseThrow raises
        // NoSuchElementException.
        return source(sourceId, null).exceptions().stream()
                .filter(k -> k.columnId().equals(columnId)).findFirst().orElseThrow();
    }

    private static DesignerException invalid(String message) {
        return new DesignerException("INVALID_REQUEST", message);
    }

    private static DesignerException notFound() {
        return new DesignerException("NOT_FOUND", "Evidence not found");
    }
}
