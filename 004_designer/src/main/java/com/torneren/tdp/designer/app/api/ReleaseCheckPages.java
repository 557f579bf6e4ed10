/*
 * Keeps short-lived release-check results so a caller can page through problems and kept-original
 * columns without resolving the draft again. Each check is stored as a Snapshot under a random id.
 * Snapshots live in an access-ordered map of at most eight entries behind soft references, so an
 * entry can vanish through eviction, garbage collection or its five-minute expiry. A snapshot
 * records the plan and the caller's issuer, person and application, and require returns it only to
 * that same plan and caller. overview always stores a snapshot with the original-column list;
 * problems builds one without it and stores it only when it spans several pages.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.service.ReleaseService;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.Resolver;

import java.lang.ref.SoftReference;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
final class ReleaseCheckPages {
    private static final int PAGE_SIZE = 25;
    private static final Duration LIFE = Duration.ofMinutes(5);
    private record Snapshot(
            UUID plan, String issuer, String person, String application, Instant expires, boolean ready,
            long revision, List<EditorViews.Problem> problems, List<EditorViews.ReleaseProblemCount> counts,
            List<EditorViews.OriginalColumn> originals) { }
    private final Clock clock;
    // Keeps the eight most recently used checks.
    private final Map<UUID, SoftReference<Snapshot>> snapshots =
            Collections.synchronizedMap(new LinkedHashMap<>(8, 0.75f, true) {
                // Because the map was built with access order set to true, the eldest entry is the
                // one least recently read or written, so a ninth insert drops the check left
                // untouched longest. The map is synchronized because in access mode even get
                // reorders entries.
                @Override
                protected boolean removeEldestEntry(final Map.Entry<UUID, SoftReference<Snapshot>> oldest) {
                    return size() > 8;
                }
            });
    ReleaseCheckPages(final Clock clock) {
        this.clock = clock;
    }
    /**
     * Each column is scanned once. PLAN_TYPE_RULE sources are tallied for every column, sensitive
     * or not, while only columns named in privacy coverage are classified. For example, a
     * HASH_CIRCLE column with singleton=KEEP becomes SWAPPED_WITH_KEEP, while an FF1_TEXT column
     * whose keepFrom is not @, or any code outside the switch, gets no entry.
     */
    EditorViews.ReleaseOverview overview(final UUID plan, final ReleaseService.Checked checked) {
        final var result = checked.result();
        final var sensitive = result.privacy().stream().map(PrivacyCoverage.Column::columnId).collect(Collectors.toSet());
        final var originals = new ArrayList<EditorViews.OriginalColumn>();
        // As a LinkedHashMap, ruleUses lists rules in the order their first column was met, keyed
        // by the rule id as text.
        final var ruleUses = new LinkedHashMap<String, Long>(); for (final var column : result.columns()) {
            if ("PLAN_TYPE_RULE".equals(column.source()) && column.sourceId() != null) {
                ruleUses.merge(column.sourceId().toString(), 1L, Long::sum);
            }
            if (!sensitive.contains(column.columnId())) {
                continue;
            }
            final var params = column.spec().parameters();
            final var treatment = switch (column.spec().code()) {
                case "KEEP" -> EditorViews.OriginalTreatment.KEPT;
                case "HASH_CIRCLE", "RANDOM_SWAP" -> "KEEP".equals(params.get("singleton"))
                        ? EditorViews.OriginalTreatment.SWAPPED_WITH_KEEP
                        : EditorViews.OriginalTreatment.SWAPPED;
                case "FF1_TEXT" -> "@".equals(params.get("keepFrom"))
                        ? EditorViews.OriginalTreatment.EMAIL_DOMAIN
                        : null; default -> null; };
            if (treatment != null) {
                originals.add(
                        new EditorViews.OriginalColumn(column.columnId(), treatment));
            }
        }
        final var id = UUID.randomUUID();
        // The snapshot is stored even when no originals were found, so the returned id serves the
        // originals endpoint until it expires or is evicted.
        final var snapshot = snapshot(plan, checked, List.copyOf(originals));
        snapshots.put(id, new SoftReference<>(snapshot));
        // The column total adds one per UNKNOWN_COLUMN problem to the resolved columns, so 40
        // resolved columns and 3 such problems give 43.
        return new EditorViews.ReleaseOverview(id, result.columns().size()
                + (int) result.problems().stream().filter(p -> p.code().equals("UNKNOWN_COLUMN")).count(),
                originals.size(), ruleUses, snapshot.counts()); }
    List<EditorViews.OriginalColumn> originals(final UUID plan, final UUID check, final int offset) {
        // Offsets 0, 25 and 50 pass, while 10 or -25 fail before any lookup.
        if (offset < 0 || offset % PAGE_SIZE != 0) {
            throw new DesignerException("INVALID_REQUEST", "Use a page offset");
        }
        // Clamping from to the list size turns an offset past the end into an empty page: 60
        // originals at offset 50 give 10 columns, and at offset 75 they give none. The long
        // addition keeps from plus 25 from overflowing.
        final var originals = require(plan, check).originals(); final var from = Math.min(offset, originals.size());
        return originals.subList(from, (int) Math.min(from + (long) PAGE_SIZE, originals.size())); }
    EditorViews.ReleaseProblemPage problems(
            final UUID plan, UUID check, final int offset, final Supplier<ReleaseService.Checked> resolve) {
        // Without a check id only the first page can be answered, so any non-zero offset is
        // refused.
        if (offset < 0 || offset % PAGE_SIZE != 0 || check == null && offset != 0) {
            throw new DesignerException("INVALID_REQUEST", "Use a check ID and a page offset"); }
        // The resolve supplier is called only here, when a new check starts; later pages read the
        // stored snapshot instead.
        final Snapshot snapshot; if (check == null) {
            check = UUID.randomUUID(); snapshot = snapshot(plan, resolve.get(), List.of());
            // A result that fits on one page is not stored, because its page has no next offset
            // and so no follow-up read needs the id.
            if (snapshot.problems().size() > PAGE_SIZE) {
                snapshots.put(check, new SoftReference<>(snapshot));
            }
        } else {
            snapshot = require(plan, check);
        }
        final var total = snapshot.problems().size(); final var from = Math.min(offset, total);
        final var to = (int) Math.min(from + (long) PAGE_SIZE, total);
        // The next offset is the end of this page while problems remain, and null otherwise. For
        // example, 60 problems at offset 25 return items 25 to 49 with next offset 50.
        return new EditorViews.ReleaseProblemPage(check, snapshot.ready(), snapshot.revision(), snapshot.counts(), total,
                snapshot.problems().subList(from, to), to < total ? to : null); }
    private Snapshot require(final UUID plan, final UUID check) {
        final var entry = snapshots.get(check);
        final var snapshot = entry == null ? null : entry.get();
        // A missing entry, a collected reference, an expired check, another plan or another caller
        // all throw the same STATUS_CONFLICT, so the cases cannot be told apart. Because the test
        // uses isAfter, a check is already expired at exactly its expiry instant.
        if (snapshot == null || !snapshot.expires().isAfter(clock.instant())
                || !snapshot.plan().equals(plan)
                || !Objects.equals(snapshot.issuer(), Roles.issuer())
                || !snapshot.person().equals(Roles.caller())
                || !snapshot.application().equals(Roles.application())) {
                throw new DesignerException("STATUS_CONFLICT", "This check expired; start a new check"); }
         return snapshot; }
    private Snapshot snapshot(
            final UUID plan, final ReleaseService.Checked checked, final List<EditorViews.OriginalColumn> originals) {
        // Counts are keyed by severity and code. The first problem of each key is kept as its
        // example and only the count grows, in first-seen order. For example, ERROR A, WARNING B,
        // ERROR A give ERROR A with count 2, then WARNING B with count 1.
        final var problems = checked.result().problems().stream().map(ReleaseCheckPages::problem).toList();
        final var counts = new LinkedHashMap<List<String>, EditorViews.ReleaseProblemCount>();
        for (final var problem : problems) {
            counts.merge(List.of(problem.severity(), problem.code()), new EditorViews.ReleaseProblemCount(problem, 1L),
                    (existing, added) -> new EditorViews.ReleaseProblemCount(
                            existing.problem(), existing.count() + 1L)); }
        // The caller identity comes from Roles at creation. The expiry uses the injected Clock,
        // the same time source that require compares against.
        return new Snapshot(plan, Roles.issuer(), Roles.caller(), Roles.application(), clock.instant().plus(LIFE),
                checked.result().ready(), checked.facts().revision(), problems, List.copyOf(counts.values()), originals); }
    /**
     * Copies the five fields of a resolver problem into the API view one for one.
     */
    static EditorViews.Problem problem(final Resolver.Problem problem) {
        return new EditorViews.Problem(
                problem.severity(), problem.code(), problem.message(), problem.objectId(), problem.proposal()); }
}
