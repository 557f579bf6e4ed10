/*
 * Runs a scheduled sweep that syncs provisioner keys, creates evidence packages for approved
 * versions and then for the finished runs of those versions' plans, creates period packages per
 * source on cron edges, and finally posts ledger-head announcements to a webhook. versionPackages
 * returns the plan ids that runPackages queries. Two fields carry state between ticks:
 * withoutEvidence holds subjects for which creation reported EVIDENCE_NOT_FOUND, and nextPeriod
 * holds the next cron edge. Each package is created in its own transaction, so one failure neither
 * rolls back nor stops the others.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.EvidenceEntities;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Materialises evidence automatically: a package per approved version and per
 * finished run of their plans, and scheduled period packages. Failures are
 * swallowed per item.
 */
@Component
public class EvidenceWorker {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceWorker.class);
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * A run with any status outside these three is not yet packaged and is looked at again on a
     * later tick.
     */
    private static final Set<String> FINISHED = Set.of("SUCCEEDED", "FAILED", "CANCELLED");
    /**
     * Page size for approved versions; a page shorter than this ends the paging loop.
     */
    private static final int EVIDENCE_VERSION_PAGE = 200;
    /** FIFO cap for {@link #withoutEvidence}. */
    private static final int MISSING_RUN_LIMIT = 4096;

    /**
     * Actor name passed to every evidence.create call made by this worker.
     */
    public static final String ACTOR = "tdp-designer-evidence";

    private final EvidenceService evidence;
    private final EvidenceLedgerService ledger;
    private final EvidenceSettings settings;
    private final EvidenceEntities.VersionEvidenceRows rows;
    private final EvidenceEntities.Packages packages;
    private final EditorRepositories.PlanQueries plans;
    private final ProvisionerClient provisioner;
    private final TransactionTemplate transactions;
    private final Clock clock;
    /**
     * Only the connect timeout is set here; deliver sets a separate 10 second timeout on each
     * request.
     */
    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Runs for which no evidence was found, remembered so that every tick does
     * not request them again. Insertion-ordered with a cap, so growth is
     * bounded; a miss only costs one request to rediscover.
     */
    private final Set<UUID> withoutEvidence = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<UUID, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
                    // Inserting entry number 4097 evicts the oldest inserted one, so the set never
                    // holds more than 4096 ids.
                    return size() > MISSING_RUN_LIMIT;
                }
            }));
    /** Null means unprimed: the first cycle only learns its anchor and creates nothing. */
    private volatile Instant nextPeriod;

    public EvidenceWorker(EvidenceService evidence,
                          EvidenceLedgerService ledger,
                          EvidenceSettings settings,
                          EvidenceEntities.VersionEvidenceRows rows,
                          EvidenceEntities.Packages packages,
                          EditorRepositories.PlanQueries plans,
                          ProvisionerClient provisioner,
                          TransactionTemplate transactions,
                          Clock clock) {
        this.evidence = evidence;
        this.ledger = ledger;
        this.settings = settings;
        this.rows = rows;
        this.packages = packages;
        this.plans = plans;
        this.provisioner = provisioner;
        this.transactions = transactions;
        this.clock = clock;
    }

    /**
     * With a fixed delay, each tick starts one minute after the previous one finishes, so ticks do
     * not overlap; the first starts 30 seconds after startup unless the properties override these
     * values.
     */
    @Scheduled(
            initialDelayString = "${tdp.evidence.worker-start:PT30S}",
            fixedDelayString = "${tdp.evidence.worker-delay:PT1M}")
    public void tick() {
        // When the worker is disabled, nothing runs, not even key sync or webhook delivery.
        if (!settings.workerEnabled()) {
            return;
        }
        try {
            ledger.syncProvisionerKeys();
            // Version packages come first because they supply the plan ids that runPackages reads
            // runs for.
            Set<UUID> planIds = versionPackages();
            runPackages(planIds);
            periodPackages();
            deliver();
        } catch (Throwable e) {
            // An exception here skips every remaining step for this tick, and only the exception
            // class name is logged; the next tick starts again from key sync.
            LOG.warn("event=evidence_worker_failed reason={}", e.getClass().getSimpleName());
        }
    }

    /** One package per approved version; returns the plans of all approved versions. */
    Set<UUID> versionPackages() {
        HashSet<UUID> planIds = new HashSet<>();
        // offset counts pages, not rows, because PageRequest.of takes a page index.
        for (int offset = 0;; offset++) {
            List<EvidenceEntities.ApprovedEvidenceVersion> page =
                    rows.approvedVersions(PageRequest.of(offset, EVIDENCE_VERSION_PAGE));
            if (page.isEmpty()) {
                return planIds;
            }
            List<String> ids = page.stream().map(v -> v.getId().toString()).toList();
            // One lookup per page finds which versions already have a package, instead of one
            // query per version.
            HashSet<String> done = new HashSet<>(packages.existing("VERSION", ids));
            for (EvidenceEntities.ApprovedEvidenceVersion version : page) {
                // The plan is collected whether or not a package is created, so runs of every
                // approved version's plan are checked.
                planIds.add(version.getPlanId());
                if (!done.contains(version.getId().toString())) {
                    create("VERSION", version.getId());
                }
            }
            // A short page is the last one; if the final page holds exactly 200 rows, the next,
            // empty page ends the loop at the isEmpty check.
            if (page.size() < EVIDENCE_VERSION_PAGE) {
                return planIds;
            }
        }
    }

    /** One package per finished, non-dry run of the given plans that has none yet. */
    void runPackages(Set<UUID> planIds) {
        for (UUID planId : planIds) {
            List<UUID> finished = new ArrayList<>();
            try {
                // The query asks for at most 200 runs of the plan.
                Optional<JsonNode> body = provisioner.evidenceRead(
                        "GET /api/v1/runs", "/api/v1/runs?planId=" + planId + "&limit=200");
                // An empty result skips the plan without logging.
                if (body.isEmpty()) {
                    continue;
                }
                for (JsonNode r : body.get()) {
                    // Dry runs are excluded even when they have finished.
                    if (FINISHED.contains(r.path("status").asString())
                            && !"DRY_RUN".equals(r.path("kind").asString())) {
                        // A malformed id makes UUID.fromString throw IllegalArgumentException,
                        // which drops all runs of this plan for this tick.
                        finished.add(UUID.fromString(r.path("id").asString()));
                    }
                }
            } catch (DesignerException | IllegalArgumentException e) {
                // This plan's runs are unavailable right now; the next tick retries.
                LOG.warn("event=evidence_runs_unavailable plan={} reason={}", planId, e.getMessage());
                continue;
            }
            // Runs already known to have no evidence are not attempted again until they are
            // evicted from the capped set.
            finished.removeIf(withoutEvidence::contains);
            if (finished.isEmpty()) {
                continue;
            }
            HashSet<String> done = new HashSet<>(
                    packages.existing("RUN", finished.stream().map(UUID::toString).toList()));
            for (UUID run : finished) {
                if (!done.contains(run.toString())) {
                    create("RUN", run);
                }
            }
        }
    }

    /**
     * Wraps one evidence.create in a transaction and turns every failure into a log line or a
     * withoutEvidence entry, so a single subject never stops the sweep.
     */
    private void create(String kind, UUID subject) {
        try {
            transactions.executeWithoutResult(s -> evidence.create(
                    new EvidenceService.Request(kind, subject, null, null, null), ACTOR));
            LOG.info("event=evidence_package_created kind={} subject={}", kind, subject);
        } catch (DesignerException e) {
            // Only "no evidence found" is remembered; every other failure is
            // re-evaluated on the next sweep.
            if (e.code().equals("EVIDENCE_NOT_FOUND")) {
                // Any subject is remembered here, but only runPackages filters on this set, so a
                // version that gets this code is retried on every tick.
                withoutEvidence.add(subject);
            } else {
                LOG.warn("event=evidence_package_failed kind={} subject={} code={}", kind, subject, e.code());
            }
        } catch (Throwable e) {
            LOG.warn("event=evidence_package_failed kind={} subject={} reason={}",
                    kind, subject, e.getClass().getSimpleName());
        }
    }

    /**
     * Periodic packages fire on their schedule edges and cover the window since
     * the previous package of the source, or 90 days back when none exists.
     */
    void periodPackages() {
        // A schedule of "-" turns period packages off.
        if (settings.periodSchedule().equals("-")) {
            return;
        }
        // The expression is parsed on every call; an invalid one throws, and tick catches it,
        // which also skips delivery for that tick.
        CronExpression cron = CronExpression.parse(settings.periodSchedule());
        Instant now = clock.instant();
        if (nextPeriod == null) {
            nextPeriod = next(cron, now); // prime: edges from now on, none missed retroactively
            return;
        }
        // Between edges nothing happens; this check runs once per tick.
        if (now.isBefore(nextPeriod)) {
            return;
        }
        // The anchor advances before any package is created, so a failed source waits for the next
        // edge; if several edges were missed, only one catch-up runs and the next edge is computed
        // from now.
        nextPeriod = next(cron, now);
        // The period ends on the UTC date of the current instant.
        LocalDate to = LocalDate.ofInstant(now, ZoneOffset.UTC);
        HashSet<UUID> sources = new HashSet<>();
        // The set removes duplicates, so each source gets at most one package per edge even when
        // it has many plans.
        plans.findAll().forEach(p -> sources.add(p.getSourceId()));
        for (UUID source : sources) {
            // The first entry of the source's PERIOD listing is taken as the previous package; its
            // periodTo date becomes the new start.
            LocalDate from = packages.list(
                            "PERIOD", source, null, PageRequest.of(0, 1))
                    .stream()
                    .findFirst()
                    .map(p -> LocalDate.ofInstant(p.header().periodTo(), ZoneOffset.UTC))
                    .orElse(to.minusDays(90));
            // If the previous period already ends today or later, the source is skipped, so two
            // edges on the same UTC day produce only one package.
            if (!from.isBefore(to)) {
                continue;
            }
            try {
                transactions.executeWithoutResult(s -> evidence.create(
                        new EvidenceService.Request("PERIOD", null, source, from, to), ACTOR));
            } catch (Throwable e) {
                LOG.warn("event=evidence_period_failed source={} reason={}", source, e.getClass().getSimpleName());
            }
        }
    }

    private static Instant next(CronExpression cron, Instant now) {
        ZonedDateTime next = cron.next(ZonedDateTime.ofInstant(now, ZoneOffset.UTC));
        // cron.next returns null when no future time matches; Instant.MAX then stops period
        // packages until nextPeriod is reset.
        return next == null ? Instant.MAX : next.toInstant();
    }

    /**
     * At-least-once sink for ledger-head announcements of the last 30 days: the
     * first failure stops the cycle and the next tick re-sends from the same
     * point. The body carries identifiers and digests only, no evidence content.
     */
    void deliver() {
        // An empty webhook URL turns delivery off.
        if (settings.webhookUrl().isEmpty()) {
            return;
        }
        // The cutoff passed to undelivered lies 30 days before now.
        for (EvidenceEntities.EvidencePackage p : packages.undelivered(clock.instant().minus(Duration.ofDays(30)))) {
            // The insertion-ordered map keeps the JSON fields in this order.
            LinkedHashMap<String, Object> body = new LinkedHashMap<>();
            body.put("event", "tdp.evidence.ledger_head");
            body.put("sequence", p.getSequence());
            body.put("packageId", p.getId().toString());
            body.put("kind", p.getKind());
            body.put("sha256", p.getPackageSha256());
            body.put("previousSha256", p.getPreviousSha256());
            body.put("keyId", p.getKeyId());
            body.put("createdAt", p.header().createdAt().toString());
            String error = null;
            try {
                HttpResponse<Void> response = http.send(
                        HttpRequest.newBuilder(URI.create(settings.webhookUrl()))
                                .timeout(Duration.ofSeconds(10))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                                .build(),
                        HttpResponse.BodyHandlers.discarding());
                // Only 2xx counts as success: 204 gives 2 and succeeds, while 302 gives 3 and is
                // recorded as a failure.
                if (response.statusCode() / 100 != 2) {
                    error = "HTTP " + response.statusCode();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns without writing a delivery
                // result, so this package is sent again on a later tick.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) {
                error = e.getClass().getSimpleName();
            }
            // A final copy of error is needed because the lambda below captures it.
            String failure = error;
            // The row is reloaded in a fresh transaction; success stores the current instant with
            // no error, and failure stores no instant with the error text.
            transactions.executeWithoutResult(s -> packages.findById(p.getId()).ifPresent(row ->
                    row.delivered(failure == null ? clock.instant() : null, failure)));
            if (failure != null) {
                LOG.warn("event=evidence_webhook_failed sequence={} reason={}", p.getSequence(), failure);
                // Returning on the first failure keeps later packages waiting, so announcements
                // are never sent past a failed one.
                return;
            }
        }
    }
}
