/*
 * Turns source facts, a draft and measurements into an export estimate: the constructor indexes
 * tables and in-use links in a fixed sorted order, takes reached tables and link decisions from
 * the walk, and derives which links are followed down and up. It then propagates seed row counts
 * through a Flow to get per-table and total rows and bytes, a sorted list of typed issues and a
 * summary. The constructor's steps depend on one another in order: follow flags before memberships
 * and first paths, table measurements before link factors, seeds before the export Flow, totals
 * before issues, and issues before the summary. The helpers share integer indices into the sorted
 * arrays; a path is an int array holding a seed number followed by encoded link steps, and its
 * Base64 token addresses tree nodes, witnesses and route lists. The tree, path, page and cycle
 * queries recompute from these arrays on each call, building fresh Flows where a branch estimate
 * is needed.
 */
package com.torneren.tdp.designer.core.subset;

import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.release.Walk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Estimates the subset described by a draft: how many rows and bytes the
 * export would contain, and which issues it has.
 *
 * <p>Reached-set rules are the walk's ({@link Walk}) and the links and keys
 * in use are the resolver's ({@link Resolver}); this class propagates row
 * estimates and lists typed diagnostics. Tree, path and page views are
 * computed on demand from the same primitives.
 */
public final class SubsetAnalysis {

    /**
     * A reached table that is not a start table raises LARGE_TABLE once its export rows reach this
     * share of the row budget; with a budget of 10,000 the threshold is 5,000 rows, and a table at
     * exactly 5,000 already qualifies.
     */
    private static final double LARGE_SHARE_OF_BUDGET = 0.5;
    /**
     * Upper limit on relaxation passes in each Flow. Followed links can form cycles, so values may
     * keep moving; after this many passes the last computed values stand even if the final pass
     * still changed one.
     */
    private static final int FLOW_PASSES = 6;
    /**
     * Caps how many shared link identities one OVERLAPPING_STARTS issue lists; every shared link
     * still adds its other starts to the issue, and only the listed links are cut.
     */
    private static final int WITNESS_LINKS = 100;
    /**
     * Budget of non-final recursion visits across one pathsTo call, summed over all seeds;
     * exceeding it stops enumeration and marks the result incomplete.
     */
    private static final int PATH_VISITS = 200_000;

    /**
     * Accuracy levels ordered from best to worst, so combining operands with Math.max keeps the
     * weakest; the values double as indices into KINDS.
     */
    private static final int EXACT = 0;
    private static final int ESTIMATE = 1;
    private static final int UPPER_BOUND = 2;
    private static final int UNKNOWN = 3;

    /** A row or byte estimate with its provenance and accuracy. */
    public record Amount(String kind, double amount, List<Basis> basis) {

        /**
         * Used for tables outside the reached set and for tree rows whose link is not read, so
         * those show an exact zero rather than an unknown.
         */
        static final Amount ZERO = new Amount("EXACT", 0, List.of());

        /** True unless a required operand was unknown. */
        public boolean known() {
            // Unknown values travel as NaN through every estimate, and amount() turns any NaN into
            // kind UNKNOWN, so testing the number is enough.
            return !Double.isNaN(amount);
        }
    }

    /** One reason behind an estimate. */
    public record Basis(String code, List<UUID> tableIds, List<UUID> linkIds,
            List<UUID> measurementIds) {

        /**
         * For reasons that point at no table, link or measurement, such as OVERLAPPING_PATHS.
         */
        static Basis of(String code) {
            return new Basis(code, List.of(), List.of(), List.of());
        }
    }

    /** A row estimate and its matching byte estimate. */
    public record Estimate(Amount rows, Amount bytes, String rowOverlap) {
    }

    /** Presentation identity of one table in the current model. */
    public record TableIdentity(UUID id, String schema, String name, String comment,
            boolean canSample) {
    }

    /** Presentation identity of one link in the current model. */
    public record LinkIdentity(UUID id, UUID parentTableId, UUID childTableId,
            String origin, boolean enforced, Boolean nullable, Boolean deferrable) {
    }

    /** The part of a decision visible to an inspector. */
    public record Decision(String mode, boolean inherited, boolean hasSelector,
            boolean hasFilter) {
    }

    /** One occurrence in the lazy tree. */
    public record TreeRow(TableIdentity table, String path, String parentPath,
            UUID startTableId, int depth, String direction, LinkIdentity link,
            String tableMode, boolean reached, Decision decision, Walk.Proposal proposal,
            String parentSelection, String stop, Estimate tableEstimate,
            Estimate branchEstimate, boolean expandable, List<String> issueCodes,
            List<UUID> linkStartTableIds,
            String firstPath) {
    }

    /** One table in the exhaustive flat list. */
    public record TableRow(TableIdentity table, String mode, boolean reached,
            boolean referenceOnly, List<UUID> startTableIds, Estimate estimate) {
    }

    /** One link in the exhaustive flat list. */
    public record LinkRow(LinkIdentity link, boolean reachable,
            List<UUID> startTableIds, Decision decision, Walk.Proposal proposal) {
    }

    /** One arrow on a start path. */
    public record PathStep(UUID tableId, UUID linkId, String direction) {
    }

    /** Cycle alternatives offered for one enforced link. */
    public record CycleLink(UUID linkId, List<String> candidates) {
    }

    /** Cycle advice: whether a cycle of enforced links needs a load strategy,
     * and the candidates per link. */
    public record CycleAdvice(String status, String strategy,
            List<CycleLink> links) {
    }

    /**
     * A typed diagnostic. The id is the code, for most codes followed by a table or link id, so
     * ids stay distinct per subject and give a stable tiebreak when sorting. Scope CURRENT
     * describes the current selection; IF_FOLLOWED describes what would happen if a link not yet
     * followed were taken. Only budget, expansion and large-table issues carry rows.
     */
    public record Issue(String id, String code, String severity, String scope,
            List<UUID> tableIds, List<LinkIdentity> links, List<String> actions,
            List<Basis> basis, List<PathStep> witness, String path, CycleAdvice cycle,
            Amount rows) {
    }

    /** One concrete arrow route from a start table to a table. */
    public record PathRow(String path, UUID startTableId, List<PathStep> steps) {
    }

    /**
     * complete is false when pathsTo stopped at its limit or its visit budget before enumerating
     * every route.
     */
    public record Paths(List<PathRow> items, boolean complete) {
    }

    /** Tables and declared links of one cycle. */
    public record EnforcedCycle(Set<UUID> tables, Set<UUID> links) {
    }

    /**
     * knownRows and knownBytes are the sums over reached tables whose values are known, kept even
     * when the totals are UNKNOWN; unknownRowTables and unknownSizeTables count reached tables
     * whose rows or bytes were NaN; subsetReady means no BLOCKING issue exists.
     */
    public record Summary(int startTables, int reachedTables, int reachableLinks,
            int sharedTables, int sharedLinks, String rowOverlap, int undecidedLinks,
            int blockingIssues, boolean subsetReady, long rowBudget, String budgetStatus,
            Amount totalRows, Amount totalBytes, double knownRows, double knownBytes,
            int unknownRowTables, int unknownSizeTables, int unreachedTables) {
    }

    /**
     * Names for the kind codes, indexed by EXACT through UNKNOWN.
     */
    private static final String[] KINDS = {"EXACT", "ESTIMATE", "UPPER_BOUND", "UNKNOWN"};

    private final Draft draft;
    /**
     * Source of stored row counts, row widths, fan-outs and filter counts; the basis and issue
     * builders query it again, not only the setup steps.
     */
    private final Measurements measurements;

    // indexed model, sorted deterministically
    private final SourceFacts.Table[] tables;
    /**
     * Parallel to tables: index t is a table's position in path-then-id order, and tableIndex maps
     * an id back to t. Every per-table array, and the seed and link numbers inside path tokens,
     * rely on this order.
     */
    private final java.util.UUID[] tableIds;
    private final Map<UUID, Integer> tableIndex = new HashMap<>();
    /**
     * The draft's mode per table index, null for tables the draft has no setting for; rows show
     * null as REACHED.
     */
    private final String[] modes;

    /**
     * In-use links whose two ends are indexed tables, sorted by child index, parent index, name
     * and id; a link's index l is what path steps encode.
     */
    private final SourceFacts.Link[] links;
    /**
     * Table index of each link's child end and parent end.
     */
    private final int[] linkChild;
    private final int[] linkParent;
    private final Map<UUID, Integer> linkIndex = new HashMap<>();
    /**
     * Per table, the indices of links where it is the parent (steps down from it) and where it is
     * the child (steps up from it), each in ascending link order.
     */
    private final int[][] linksFromParent;
    private final int[][] linksFromChild;

    /**
     * Keys in use as resolved for the draft; they decide which tables can be sampled.
     */
    private final List<SourceFacts.Key> keys;
    private final Set<UUID> samplingTables;
    /**
     * Draft modes for indexed tables only, in draft order, handed to the walk.
     */
    private final Map<UUID, String> modeMap = new LinkedHashMap<>();
    /**
     * Child mode of every edge setting in the draft by link id, whether or not the link is in use;
     * a missing entry means no saved decision.
     */
    private final Map<UUID, String> decisionMap = new HashMap<>();

    /**
     * Proposed decision per link from the walk, shown on link and tree rows whether or not the
     * view walk uses proposals.
     */
    private final Map<UUID, Walk.Proposal> proposals;
    /**
     * saved drives the blocking checks; view is the very same object as saved unless proposals
     * were requested, and it drives reached, reachable and effective.
     */
    private final Walk saved;
    private final Walk view;

    /**
     * Tables reached by the view walk, so with lazy proposals it includes tables that only
     * proposed decisions reach.
     */
    private final boolean[] reached;
    // tables the walk reaches along downward links
    private final boolean[] down;
    /**
     * Set once in the constructor; memberships, firstPaths, Flow and pathsTo all use it as their
     * rule for stepping from a parent to a child.
     */
    private final boolean[] followsDown;
    /**
     * Per link, whether it appears in the view walk's links and, if so, whether it lacks a
     * decision or inherits one.
     */
    private final boolean[] reachable;
    private final boolean[] undecided;
    private final boolean[] inherited;
    /**
     * Links marked not for parent rows or carrying an inherited decision; in a Flow these carry
     * only a table's downRows, never rows that arrived upward.
     */
    private final boolean[] skipsParentRows;
    /**
     * Decision in force per link after fallbacks: the view's decision for reachable links,
     * otherwise the saved decision, and for reachable undecided links under lazy proposals the
     * proposed mode.
     */
    private final String[] effective;
    /**
     * Indices of ROOT and ALL_ROWS tables in table order; a seed number s is a position in this
     * array and is what bit sets, firstSeed and path[0] store.
     */
    private final int[] seeds;
    /**
     * Bit s is set when seed s's traversal visits the table or crosses the link; more than one bit
     * marks it as shared between starts.
     */
    private final BitSet[] tableStarts;
    private final BitSet[] linkStarts;
    // first-discovered path to every table: step ids, -1 for a start
    private final int[] firstStep;
    /**
     * Seed number whose traversal first discovered each table, or -1 when none did.
     */
    private final int[] firstSeed;

    // per-table and per-link measurements
    private final double[] fullRows;
    /**
     * Stored average row-data bytes per table, NaN when unknown; bytesOf multiplies it by rows.
     */
    private final double[] bytesPerRow;
    /**
     * Per link, expected child rows per parent row going down, and the average fan-out used going
     * up, with their kinds in downKind and upKind.
     */
    private final double[] downFactor;
    private final double[] upFactor;
    private final int[] fullKind;
    private final int[] downKind;
    private final int[] upKind;
    /**
     * True when the table setting lists any exclusion; their selectivity is not measured, so any
     * known estimate for such a table is kept at most an upper bound.
     */
    private final boolean[] exclusions;

    /**
     * Rows each seed starts with, filled only at seed indices; the export Flow and tree
     * contributions read them.
     */
    private final double[] seedRows;
    private final int[] seedKind;
    /**
     * The Flow over all seeds at once; its rows, kind and overlap arrays are the per-table export
     * estimates.
     */
    private final Flow export;

    private final Amount totalRows;
    private final Amount totalBytes;
    private final List<Issue> issues;
    /**
     * Issue codes per table and link index, filled after the issues are sorted so each list
     * follows issue order; tree rows merge them.
     */
    private final Map<Integer, List<String>> tableIssueCodes = new HashMap<>();
    private final Map<Integer, List<String>> linkIssueCodes = new HashMap<>();
    /**
     * Nullability per column id from the facts, read by nullable(link).
     */
    private final Map<UUID, Boolean> columnNullable = new HashMap<>();
    private final Summary summary;

    private SubsetAnalysis(SourceFacts facts, Draft draft, Measurements measurements,
            boolean lazyProposals) {
        this.draft = draft;
        this.measurements = measurements;
        // Recorded first because link identities and cycle advice read nullability when issues are
        // built later in this constructor.
        facts.columns().forEach(c -> columnNullable.put(c.id(), c.nullable()));

        // Sorting by path then id makes table indices independent of the order in which the facts
        // list tables.
        List<SourceFacts.Table> ordered =
                facts.tables().stream().sorted(Comparator.comparing(SourceFacts.Table::path)
                        .thenComparing(SourceFacts.Table::id)).toList();
        tables = ordered.toArray(SourceFacts.Table[]::new);
        tableIds = new java.util.UUID[tables.length];
        for (int i = 0; i < tables.length; i++) {
            tableIds[i] = tables[i].id();
            tableIndex.put(tableIds[i], i);
        }
        modes = new String[tables.length];
        // Settings for ids absent from the facts are skipped here and reported later as
        // UNKNOWN_TABLE.
        draft.tables().forEach((id, setting) -> {
            Integer t = tableIndex.get(id);
            if (t == null) {
                return;
            }
            modes[t] = setting.mode();
            modeMap.put(id, setting.mode());
        });

        keys = Resolver.keysInUse(facts, draft);
        samplingTables = Resolver.samplingTables(facts, keys);

        // Links touching tables outside the index are dropped; the sort gives each link a stable
        // index, which the step numbers in path tokens depend on.
        List<SourceFacts.Link> orderedLinks =
                Resolver.linksInUse(facts, draft).stream()
                        .filter(l -> tableIndex.containsKey(l.childTableId())
                                && tableIndex.containsKey(l.parentTableId()))
                        .sorted(Comparator
                                .comparingInt((SourceFacts.Link l) -> tableIndex
                                        .get(l.childTableId()))
                                .thenComparingInt(l -> tableIndex.get(l.parentTableId()))
                                .thenComparing(SourceFacts.Link::name)
                                .thenComparing(SourceFacts.Link::id))
                        .toList();
        links = orderedLinks.toArray(SourceFacts.Link[]::new);
        linkChild = new int[links.length];
        linkParent = new int[links.length];
        for (int l = 0; l < links.length; l++) {
            linkIndex.put(links[l].id(), l);
            linkChild[l] = tableIndex.get(links[l].childTableId());
            linkParent[l] = tableIndex.get(links[l].parentTableId());
        }
        // Built only after links and their end indices exist.
        linksFromParent = adjacency(linkParent);
        linksFromChild = adjacency(linkChild);

        draft.edges().forEach((id, edge) -> decisionMap.put(id, edge.childMode()));
        // Ids of links marked not for parent rows, shared by all the walk calls below.
        Set<UUID> dependent = draft.notForParentRows();

        // the view walk includes proposals only when asked for
        proposals = Walk.proposals(modeMap, decisionMap, orderedLinks, keys, dependent);
        // The saved walk ignores proposals, so issues reported as BLOCKING from it come from saved
        // decisions only.
        saved = Walk.of(modeMap, decisionMap, orderedLinks, keys, dependent);
        view = lazyProposals
                ? Walk.withProposals(modeMap, decisionMap, orderedLinks, keys, dependent)
                : saved;

        reached = new boolean[tables.length];
        view.reached().forEach(r -> reached[tableIndex.get(r.tableId())] = true);
        down = new boolean[tables.length];
        // Ids without an index are ignored here, unlike in the reached loop above.
        Walk.reachedDownward(modeMap, decisionMap, orderedLinks, dependent).forEach(id -> {
            Integer t = tableIndex.get(id);
            if (t != null) {
                down[t] = true;
            }
        });
        reachable = new boolean[links.length];
        undecided = new boolean[links.length];
        inherited = new boolean[links.length];
        effective = new String[links.length];
        // Links absent from the view walk keep reachable false and get their effective decision
        // from the draft in the loop below.
        view.links().forEach(row -> {
            int l = linkIndex.get(row.link().id());
            reachable[l] = true;
            undecided[l] = !row.decided();
            inherited[l] = row.inherited();
            effective[l] = row.decision();
        });
        // A link is followed downward when it is reachable, decided ALL or
        // SUBSET and its child is reached. A link that skips parent rows
        // (NOT FOR PARENT ROWS or an inherited decision) additionally needs
        // a parent reached downward.
        followsDown = new boolean[links.length];
        // Example: a reachable link with no saved decision, a proposal of SUBSET and lazyProposals
        // set takes SUBSET as effective, so it follows down when its child is reached and, if it
        // skips parent rows, when its parent is also reached downward.
        skipsParentRows = new boolean[links.length];
        for (int l = 0; l < links.length; l++) {
            skipsParentRows[l] = inherited[l] || dependent.contains(links[l].id());
            String mode = reachable[l] ? effective[l] : decisionMap.get(links[l].id());
            if (mode == null && lazyProposals && reachable[l]) {
                mode = proposals.get(links[l].id()).mode().orElse(null);
            }
            effective[l] = mode;
            followsDown[l] = reachable[l]
                    && ("ALL".equals(mode) || "SUBSET".equals(mode))
                    && reached[linkChild[l]]
                    && (!skipsParentRows[l] || down[linkParent[l]]);
        }

        // Seeds are ROOT and ALL_ROWS tables in table order, whether or not the walk reaches them.
        List<Integer> seedList = new ArrayList<>();
        for (int t = 0; t < tables.length; t++) {
            if ("ROOT".equals(modes[t]) || "ALL_ROWS".equals(modes[t])) {
                seedList.add(t);
            }
        }
        seeds = seedList.stream().mapToInt(Integer::intValue).toArray();
        tableStarts = new BitSet[tables.length];
        linkStarts = new BitSet[links.length];
        // Both traversals need seeds, reached and followsDown, so they run after those are set.
        memberships();
        firstStep = new int[tables.length];
        firstSeed = new int[tables.length];
        firstPaths();

        fullRows = new double[tables.length];
        fullKind = new int[tables.length];
        bytesPerRow = new double[tables.length];
        exclusions = new boolean[tables.length];
        // Table measurements come before link factors, which derive fan-out from stored row counts
        // when no fan-out is measured.
        readTableMeasurements();
        downFactor = new double[links.length];
        upFactor = new double[links.length];
        downKind = new int[links.length];
        upKind = new int[links.length];
        readLinkFactors();

        seedRows = new double[tables.length];
        seedKind = new int[tables.length];
        // readSeed may raise a seed's fullRows, which the Flow then uses as that table's cap.
        for (int s : seeds) {
            readSeed(s);
        }
        // No banned tables and no reference seed: every seed's own rows feed links that skip
        // parent rows.
        export = new Flow(seeds, seedRows, seedKind, null, -1);

        // Sums rows and bytes of reached tables. Example: reached tables with 100 EXACT, 50
        // ESTIMATE and unknown rows give knownRows 150 and rk ESTIMATE, but totalRows UNKNOWN with
        // basis KNOWN_TABLE_SUM; bytes follow the same scheme per table through bytesOf.
        double rows = 0;
        double bytes = 0;
        int rk = 0;
        int bk = 0;
        boolean rowUnknown = false;
        boolean bytesUnknown = false;
        int undecidedRows = 0;
        int undecidedBytes = 0;
        for (int t = 0; t < tables.length; t++) {
            if (!reached[t]) {
                continue;
            }
            if (Double.isNaN(export.rows[t])) {
                rowUnknown = true;
                undecidedRows++;
            } else {
                rows = EstimateMath.add(rows, export.rows[t]);
                rk = Math.max(rk, export.kind[t]);
            }
            double b = bytesOf(t, export.rows[t]);
            if (Double.isNaN(b)) {
                bytesUnknown = true;
                undecidedBytes++;
            } else {
                bytes = EstimateMath.add(bytes, b);
                bk = Math.max(bk, byteKindOf(t, export.rows[t], export.kind[t]));
            }
        }
        // Overlap means some table summed more than one input, which may count a row twice, so the
        // totals become at least upper bounds; shared starts are only noted in the basis and leave
        // the kind alone.
        boolean overlap = export.anyOverlap();
        List<Basis> totalBasis = new ArrayList<>();
        if (overlap) {
            totalBasis.add(Basis.of("OVERLAPPING_PATHS"));
        }
        if (sharedCount(tableStarts) > 0) {
            totalBasis.add(Basis.of("OVERLAPPING_STARTS"));
        }
        totalRows = total(rowUnknown, rows, overlap ? Math.max(rk, UPPER_BOUND) : rk,
                totalBasis, "KNOWN_TABLE_SUM");
        totalBytes = total(bytesUnknown, bytes, overlap ? Math.max(bk, UPPER_BOUND) : bk,
                totalBasis, "KNOWN_TABLE_SUM");

        // Issues need totalRows for the budget check, and the export flow and first paths for
        // amounts and witnesses, so they are built after both.
        issues = buildIssues(overlap);

        // subsetReady is true exactly when no issue is BLOCKING; warnings and info do not block.
        int blocking = (int) issues.stream().filter(i -> i.severity().equals("BLOCKING"))
                .count();
        int undecidedLinks = 0;
        for (boolean u : undecided) {
            if (u) {
                undecidedLinks++;
            }
        }
        int reachedTables = 0;
        int reachableLinks = 0;
        for (boolean r : reached) {
            if (r) {
                reachedTables++;
            }
        }
        for (boolean r : reachable) {
            if (r) {
                reachableLinks++;
            }
        }
        // budgetStatus reads totalRows, which is already set at this point.
        summary = new Summary(seeds.length, reachedTables, reachableLinks,
                sharedCount(tableStarts), sharedCount(linkStarts),
                overlap ? "POSSIBLE" : "NONE", undecidedLinks, blocking, blocking == 0,
                draft.rowBudget(), budgetStatus(), totalRows, totalBytes, rows, bytes,
                undecidedRows, undecidedBytes, tables.length - reachedTables);
    }

    public static SubsetAnalysis of(SourceFacts facts, Draft draft, Measurements measurements,
            boolean lazyProposals) {
        return new SubsetAnalysis(facts, draft, measurements, lazyProposals);
    }

    /**
     * Buckets link indices by the given end table; links are added in ascending index order, so
     * each bucket is sorted. Example: end = {2, 0, 2} over three tables gives [1], [], [0, 2].
     */
    private int[][] adjacency(int[] end) {
        List<List<Integer>> out = new ArrayList<>();
        for (int t = 0; t < tables.length; t++) {
            out.add(new ArrayList<>());
        }
        for (int l = 0; l < links.length; l++) {
            out.get(end[l]).add(l);
        }
        int[][] arrays = new int[tables.length][];
        for (int t = 0; t < tables.length; t++) {
            arrays[t] = out.get(t).stream().mapToInt(Integer::intValue).toArray();
        }
        return arrays;
    }

    /**
     * Closed modes: tree rows stop at such a table in either direction, linksBelow skips links
     * into it, and the table and page views list it even when unreached.
     */
    private static boolean blocks(String mode) {
        return "EMPTY".equals(mode) || "EXCLUDE".equals(mode);
    }

    private boolean startsWalks(int table) {
        // ALL_ROWS tables are read whole: walks do not continue down from them
        return !"ALL_ROWS".equals(modes[table]);
    }

    /**
     * Unlike followsDown it ignores the link's decision and the ALL_ROWS stop, so upward steps are
     * taken from any reached child, ALL_ROWS tables included.
     */
    private boolean followsUp(int link) {
        // both ends reached and not a self-reference
        return reached[linkChild[link]] && reached[linkParent[link]]
                && !links[link].selfReference();
    }

    /**
     * One breadth-first traversal per seed over followed links, with Flow's stepping rules: down
     * only from tables that start walks, up from any table. enqueued holds the seed number that
     * last queued a table, so it needs no reset between seeds and each table is queued at most
     * once per seed, which bounds the queue at tables.length. A link's bit is set whenever it is
     * followed, even when its far table was already queued.
     */
    private void memberships() {
        for (int t = 0; t < tables.length; t++) {
            tableStarts[t] = new BitSet();
        }
        for (int l = 0; l < links.length; l++) {
            linkStarts[l] = new BitSet();
        }
        int[] enqueued = new int[tables.length];
        Arrays.fill(enqueued, -1);
        int[] queue = new int[tables.length];
        for (int s = 0; s < seeds.length; s++) {
            int head = 0;
            int tail = 0;
            queue[tail++] = seeds[s];
            enqueued[seeds[s]] = s;
            while (head < tail) {
                int t = queue[head++];
                tableStarts[t].set(s);
                if (startsWalks(t)) {
                    for (int l : linksFromParent[t]) {
                        if (followsDown[l]) {
                            linkStarts[l].set(s);
                            if (enqueued[linkChild[l]] != s) {
                                enqueued[linkChild[l]] = s;
                                queue[tail++] = linkChild[l];
                            }
                        }
                    }
                }
                for (int l : linksFromChild[t]) {
                    if (followsUp(l)) {
                        linkStarts[l].set(s);
                        if (enqueued[linkParent[l]] != s) {
                            enqueued[linkParent[l]] = s;
                            queue[tail++] = linkParent[l];
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts entries shared by two or more starts; bit sets {0}, {0,1} and {1,2} give 2.
     */
    private static int sharedCount(BitSet[] sets) {
        int n = 0;
        for (BitSet s : sets) {
            if (s.cardinality() > 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Start table ids sorted by UUID, not by seed number.
     */
    private List<UUID> starts(BitSet set) {
        TreeSet<UUID> out = new TreeSet<>();
        set.stream().forEach(s -> out.add(tableIds[seeds[s]]));
        return List.copyOf(out);
    }

    // Decisions live on links: step ids make exact parallel edges distinct.

    private void firstPaths() {
        // A single breadth-first search from all seeds at once, so each table records the step by
        // which it was first discovered and the seed behind it; the stored route has the fewest
        // steps, ties going to earlier seeds and earlier links. Tables no seed reaches keep -2;
        // seeds keep -1 even if another seed reaches them.
        Arrays.fill(firstStep, -2); // -2 undiscovered, -1 start
        Arrays.fill(firstSeed, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int s = 0; s < seeds.length; s++) {
            firstStep[seeds[s]] = -1;
            firstSeed[seeds[s]] = s;
            queue.add(seeds[s]);
        }
        while (!queue.isEmpty()) {
            int t = queue.poll();
            if (startsWalks(t)) {
                for (int l : linksFromParent[t]) {
                    if (followsDown[l] && firstStep[linkChild[l]] == -2) {
                        firstStep[linkChild[l]] = step(l, false);
                        firstSeed[linkChild[l]] = firstSeed[t];
                        queue.add(linkChild[l]);
                    }
                }
            }
            for (int l : linksFromChild[t]) {
                if (followsUp(l) && firstStep[linkParent[l]] == -2) {
                    firstStep[linkParent[l]] = step(l, true);
                    firstSeed[linkParent[l]] = firstSeed[t];
                    queue.add(linkParent[l]);
                }
            }
        }
    }

    /**
     * Encodes a link crossing as link * 2 plus 1 for upward; link 3 down is 6 and up is 7, and
     * step >> 1 recovers the link.
     */
    private static int step(int link, boolean up) {
        return link * 2 + (up ? 1 : 0);
    }

    /**
     * Follows stored steps back to a seed: an upward step was taken from the link's child, a
     * downward one from its parent. Steps are collected last first and reversed behind the seed
     * number. Example: seed 1 goes down link 4 and then up link 2; walking back collects 5 then 8,
     * giving {1, 8, 5}. Returns null for an undiscovered table.
     */
    private int[] firstPathOf(int table) {
        if (firstStep[table] == -2) {
            return null;
        }
        ArrayList<Integer> steps = new ArrayList<>();
        int t = table;
        while (firstStep[t] != -1) {
            int s = firstStep[t];
            steps.add(s);
            t = (s & 1) == 1 ? linkChild[s >> 1] : linkParent[s >> 1];
        }
        int[] path = new int[steps.size() + 1];
        path[0] = firstSeed[table];
        for (int i = 0; i < steps.size(); i++) {
            path[i + 1] = steps.get(steps.size() - 1 - i);
        }
        return path;
    }

    /**
     * Joins the seed number and steps with dots, so {1, 8, 5} becomes the text 1.8.5, then encodes
     * it as URL-safe Base64 without padding so it travels as one opaque value.
     */
    private static String token(int[] path) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                text.append('.');
            }
            text.append(path[i]);
        }
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reverses token(). Bad Base64 and non-numeric parts throw IllegalArgumentException, of which
     * NumberFormatException is a subclass, and give null; so do a seed number out of range and a
     * step whose link does not leave the current table at the expected end. Only the shape of the
     * route is checked, not whether the walk follows its links.
     */
    private int[] parsePath(String token) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(token),
                    StandardCharsets.US_ASCII).split("\\.");
            int[] path = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                path[i] = Integer.parseInt(parts[i]);
            }
            if (path[0] < 0 || path[0] >= seeds.length) {
                return null;
            }
            int t = seeds[path[0]];
            for (int i = 1; i < path.length; i++) {
                int l = path[i] >> 1;
                // A negative step also yields a negative link, so it is rejected here before any
                // array is indexed with it.
                if (path[i] < 0 || l >= links.length) {
                    return null;
                }
                boolean up = (path[i] & 1) == 1;
                // An upward step must start at the link's child and a downward one at its parent.
                if ((up ? linkChild[l] : linkParent[l]) != t) {
                    return null;
                }
                t = up ? linkParent[l] : linkChild[l];
            }
            return path;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Expects a path already accepted by parsePath or built in this class; it checks nothing.
     */
    private int endOf(int[] path) {
        int t = seeds[path[0]];
        for (int i = 1; i < path.length; i++) {
            t = (path[i] & 1) == 1 ? linkParent[path[i] >> 1] : linkChild[path[i] >> 1];
        }
        return t;
    }

    /**
     * Row width carries no kind of its own; byteKindOf later derives one from the row kind.
     */
    private void readTableMeasurements() {
        for (int t = 0; t < tables.length; t++) {
            Measurements.Reading rows = measurements.rowCount(tableIds[t]);
            fullRows[t] = rows.value();
            fullKind[t] = !rows.known() ? UNKNOWN : rows.exact() ? EXACT : ESTIMATE;
            Measurements.Reading bytes = measurements.rowDataBytes(tableIds[t]);
            bytesPerRow[t] = bytes.value();
            Draft.TableSetting setting = draft.tables().get(tableIds[t]);
            exclusions[t] = setting != null && setting.exclusions() != null
                    && !setting.exclusions().isEmpty();
        }
    }

    /**
     * The average number of children per parent comes from a measured fan-out, or else from stored
     * counts: 10,000 child rows over 500 parent rows give 20. It serves upward unchanged; when it
     * is unknown, parentsOf passes child counts through as they are, so the upward kind is
     * UPPER_BOUND.
     */
    private void readLinkFactors() {
        for (int l = 0; l < links.length; l++) {
            double avg = Double.NaN;
            Measurements.FanOut fanOut = measurements.fanOut(links[l].id());
            if (fanOut != null) {
                avg = fanOut.average();
            } else {
                double child = fullRows[linkChild[l]];
                double parent = fullRows[linkParent[l]];
                if (!Double.isNaN(child) && !Double.isNaN(parent) && parent > 0) {
                    avg = EstimateMath.divide(child, parent);
                }
            }
            upFactor[l] = avg;
            upKind[l] = Double.isNaN(avg) ? UPPER_BOUND : ESTIMATE;

            // Going down, the average is narrowed by the child filter: a measured count of zero
            // makes it an exact zero, and a measured 2,000 of 10,000 rows scales 20 down to 4. An
            // unmeasured filter keeps the factor but marks it an upper bound.
            double down = avg;
            int kind = Double.isNaN(avg) ? UNKNOWN : ESTIMATE;
            Draft.EdgeSetting edge = draft.edges().get(links[l].id());
            if (edge != null && edge.childFilter() != null) {
                Measurements.FilterCount count = measurements.filterCount(
                        tableIds[linkChild[l]], edge.childFilter());
                double full = fullRows[linkChild[l]];
                if (count != null && count.rows() == 0) {
                    down = 0;
                    kind = EXACT; // definitely no child rows follow
                } else if (count != null && !Double.isNaN(full) && full > 0
                        && !Double.isNaN(down)) {
                    down = EstimateMath.multiply(down,
                            Math.min(1.0, EstimateMath.divide(count.rows(), full)));
                } else {
                    kind = Math.max(kind, UPPER_BOUND);
                }
            }
            // For SUBSET links the selector narrows further: a sample of keep 1 per 2 halves 4 to
            // 2, and limitPerParent 1 caps it at 1. With the factor unknown, a per-parent limit
            // alone supplies the value as an upper bound.
            if ("SUBSET".equals(effective[l])) {
                Map<String, Object> selector =
                        edge == null ? null : edge.childSelector();
                if (selector == null) {
                    // a SUBSET link without a selector: nothing behind it is known
                    down = Double.NaN;
                    kind = UNKNOWN;
                } else {
                    Double rate = rate(selector.get("sample"));
                    if (rate != null && !Double.isNaN(down)) {
                        down = EstimateMath.multiply(down, rate);
                    }
                    if (selector.get("limitPerParent") instanceof Number limit) {
                        if (Double.isNaN(down)) {
                            down = limit.doubleValue();
                            kind = UPPER_BOUND;
                        } else {
                            down = Math.min(down, limit.doubleValue());
                        }
                    }
                }
            }
            downFactor[l] = down;
            downKind[l] = kind;
        }
    }

    /** The keep/per rate of a sample, or null when none can be read. */
    private static Double rate(Object sample) {
        // Reads a sample map with a numeric keep and a positive numeric per; keep 1 per 10 gives
        // 0.1. Anything else, a missing sample included, gives null and leaves estimates unscaled.
        if (sample instanceof Map<?, ?> rate && rate.get("keep") instanceof Number keep
                && rate.get("per") instanceof Number per && per.doubleValue() > 0) {
            return EstimateMath.divide(keep.doubleValue(), per.doubleValue());
        }
        return null;
    }

    /**
     * A seed starts from its stored count. Example for a ROOT table of 1,000,000 rows: a condition
     * measured at 40,000 gives 40,000 EXACT, a sample of 1 per 4 gives 10,000 ESTIMATE, and a
     * limit of 5,000 caps it at 5,000. An ALL_ROWS seed keeps its stored count and kind.
     */
    private void readSeed(int table) {
        double rows = fullRows[table];
        int kind = fullKind[table];
        Draft.TableSetting setting = draft.tables().get(tableIds[table]);
        Map<String, Object> selector = setting == null ? null : setting.selector();
        // only a ROOT table's own selector narrows its seed rows
        if ("ROOT".equals(modes[table]) && selector != null) {
            Measurements.FilterCount count =
                    measurements.filterCount(tableIds[table], selector.get("condition"));
            if (count != null) {
                rows = count.rows();
                kind = EXACT;
                // a measured filter count raises a lower stored row count
                if (!Double.isNaN(fullRows[table])) {
                    fullRows[table] = Math.max(fullRows[table], count.rows());
                }
            }
            Double rate = rate(selector.get("sample"));
            if (rate != null && !Double.isNaN(rows)) {
                rows = EstimateMath.multiply(rows, rate);
                kind = Math.max(kind, ESTIMATE);
            }
            // A condition without a measured count leaves the unfiltered count in place, so that
            // count is kept only as an upper bound.
            if (selector.get("condition") != null && count == null
                    && !Double.isNaN(rows)) {
                kind = Math.max(kind, UPPER_BOUND);
            }
            if (selector.get("limit") instanceof Number limit) {
                if (Double.isNaN(rows)) {
                    rows = limit.doubleValue();
                    kind = UPPER_BOUND;
                } else {
                    rows = Math.min(rows, limit.doubleValue());
                }
            }
        }
        // Exclusions remove an unmeasured share of rows, so a known seed count is kept only as an
        // upper bound.
        if (exclusions[table] && !Double.isNaN(rows)) {
            kind = Math.max(kind, UPPER_BOUND);
        }
        seedRows[table] = rows;
        // A NaN count is UNKNOWN regardless of the kind gathered above.
        seedKind[table] = Double.isNaN(rows) ? UNKNOWN : kind;
    }

    /**
     * Bytes are rows times the stored average row width, so 200 rows at 150 bytes give 30,000;
     * either operand unknown gives NaN.
     */
    private double bytesOf(int table, double rows) {
        if (rows == 0) {
            return 0; // provably no rows export bytes, whatever the size stat says
        }
        return Double.isNaN(rows) || Double.isNaN(bytesPerRow[table])
                ? Double.NaN
                : EstimateMath.multiply(rows, bytesPerRow[table]);
    }

    /**
     * Byte amounts are at best estimates because the width is an average; only zero rows give an
     * exact zero.
     */
    private int byteKindOf(int table, double rows, int rowKind) {
        if (rows == 0) {
            return EXACT;
        }
        return Math.max(rowKind, ESTIMATE);
    }

    /**
     * One row propagation from a set of start tables. A breadth-first pass first marks the tables
     * it can enter under the follow rules, avoiding banned ones, in discovery order; then up to
     * FLOW_PASSES passes recompute each table in that order from its own seed amount plus the
     * amounts last pushed across its links, pushing its new value on at once. Passes stop once no
     * table moves by half a row or more. The export uses all seeds; tree branches start from one
     * table and ban the tables already on the path.
     */
    private final class Flow {

        /**
         * rows is each table's estimate; downRows is the part that arrived downward or from its
         * own seed, the only part that links skipping parent rows carry; overlap marks tables fed
         * by more than one input.
         */
        final double[] rows = new double[tables.length];
        final double[] downRows = new double[tables.length];
        final int[] kind = new int[tables.length];
        final boolean[] overlap = new boolean[tables.length];
        final boolean[] touched = new boolean[tables.length];

        Flow(int[] from, double[] seedAmount, int[] seedKinds, boolean[] banned,
                int referenceSeed) {
            // Amount last pushed across each link, downward and upward. They start at zero, so in
            // the first pass a table computed before its source gets nothing from it until the
            // next pass.
            double[] inDown = new double[links.length];
            double[] inUp = new double[links.length];
            int[] order = new int[tables.length];
            int n = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            boolean[] isSeed = new boolean[tables.length];
            for (int s : from) {
                isSeed[s] = true;
                touched[s] = true;
                queue.add(s);
            }
            // Only tables entered here take part in the passes; an input link counts only when its
            // source table was entered too.
            while (!queue.isEmpty()) {
                int t = queue.poll();
                order[n++] = t;
                if (startsWalks(t)) {
                    for (int l : linksFromParent[t]) {
                        if (followsDown[l] && enter(linkChild[l], banned)) {
                            queue.add(linkChild[l]);
                        }
                    }
                }
                for (int l : linksFromChild[t]) {
                    if (followsUp(l) && enter(linkParent[l], banned)) {
                        queue.add(linkParent[l]);
                    }
                }
            }
            for (int pass = 0; pass < FLOW_PASSES; pass++) {
                boolean changed = false;
                for (int i = 0; i < n; i++) {
                    int t = order[i];
                    // A seed's own amount counts as one input when positive; a non-seed starts
                    // from zero rows and EXACT, which incoming kinds then raise.
                    double sum = isSeed[t] ? seedAmount[t] : 0;
                    // rows arriving downward (plus own seed rows unless this is
                    // the reference seed); only these feed links that skip
                    // parent rows
                    double downSum = t == referenceSeed ? 0 : sum;
                    int k = isSeed[t] ? seedKinds[t] : EXACT;
                    int inputs = isSeed[t] && seedAmount[t] > 0 ? 1 : 0;
                    int inputKind = EXACT;
                    // Rows arriving upward from children add to sum but not to downSum, so they
                    // never feed a link that skips parent rows. A NaN input makes the sum unknown;
                    // a zero input is ignored and does not count toward overlap.
                    for (int l : linksFromParent[t]) {
                        if (!followsUp(l) || !touched[linkChild[l]]) {
                            continue;
                        }
                        double v = inUp[l];
                        if (Double.isNaN(v)) {
                            sum = Double.NaN;
                        } else if (v > 0) {
                            sum = EstimateMath.add(sum, v);
                            inputs++;
                            inputKind = Math.max(inputKind,
                                    Math.max(kind[linkChild[l]], upKind[l]));
                        }
                    }
                    // Downward inputs count only from a parent that starts walks, the same rule
                    // under which push fills them.
                    for (int l : linksFromChild[t]) {
                        if (!followsDown[l] || !touched[linkParent[l]]
                                || !startsWalks(linkParent[l])) {
                            continue;
                        }
                        double v = inDown[l];
                        if (Double.isNaN(v)) {
                            downSum = Double.NaN;
                            sum = Double.NaN;
                        } else if (v > 0) {
                            sum = EstimateMath.add(sum, v);
                            downSum = EstimateMath.add(downSum, v);
                            inputs++;
                            inputKind = Math.max(inputKind,
                                    Math.max(kind[linkParent[l]], downKind[l]));
                        }
                    }
                    // A table fed only through links is at best an estimate and no better than its
                    // weakest input: an EXACT parent across an ESTIMATE link gives ESTIMATE.
                    if (!isSeed[t] && inputs > 0) {
                        k = Math.max(ESTIMATE, inputKind);
                    }
                    if (isSeed[t] && inputs > 1) {
                        // an arriving branch adds rows the seed's own reading
                        // does not cover
                        k = Math.max(k, inputKind);
                    }
                    // Two or more inputs may describe the same rows, so the sum can double count;
                    // the table is marked and its kind raised to UPPER_BOUND below.
                    if (inputs > 1) {
                        overlap[t] = true;
                    }
                    // An unknown sum falls back to the stored count as a bound; a known sum is
                    // capped by it. Example: inputs of 800 and 600 into a table of 1,000 stored
                    // rows give 1,000, an upper bound because the two inputs overlap.
                    double value = sum;
                    double full = fullRows[t];
                    if (Double.isNaN(value)) {
                        value = full;
                        k = Double.isNaN(full) ? UNKNOWN : UPPER_BOUND;
                    } else if (!Double.isNaN(full) && value > full) {
                        value = full;
                    }
                    if (overlap[t] && k < UPPER_BOUND) {
                        k = UPPER_BOUND;
                    }
                    if (exclusions[t] && k < UPPER_BOUND) {
                        k = UPPER_BOUND;
                    }
                    // Values within half a row count as unchanged, and two NaNs as equal, so
                    // passes can end; amount() rounds up in any case.
                    boolean same = Double.isNaN(value)
                            ? Double.isNaN(rows[t])
                            : Math.abs(value - rows[t]) < 0.5;
                    if (!same) {
                        changed = true;
                    }
                    rows[t] = value;
                    // downRows never exceeds rows; if either is unknown it takes rows.
                    downRows[t] = Double.isNaN(downSum) || Double.isNaN(value)
                            ? value
                            : Math.min(downSum, value);
                    kind[t] = k;
                    // Pushing straight away lets tables later in the same pass use this value.
                    push(t, inDown, inUp);
                }
                if (!changed) {
                    break;
                }
            }
        }

        /**
         * Marks a table on first entry; a table already entered or banned is refused, so each
         * table is queued at most once per Flow.
         */
        private boolean enter(int table, boolean[] banned) {
            if (touched[table] || (banned != null && banned[table])) {
                return false;
            }
            touched[table] = true;
            return true;
        }

        /**
         * Downward, each followed link from a table that starts walks carries the children of
         * downRows when the link skips parent rows and of all rows otherwise. Upward, rows that
         * came down a link are subtracted before converting to parents: 120 rows of which 100 came
         * down link l leave 20 for the trip back up l.
         */
        private void push(int t, double[] inDown, double[] inUp) {
            double value = rows[t];
            if (startsWalks(t)) {
                for (int l : linksFromParent[t]) {
                    if (followsDown[l]) {
                        inDown[l] = childrenOf(skipsParentRows[l]
                                ? downRows[t] : value, l);
                    }
                }
            }
            for (int l : linksFromChild[t]) {
                if (followsUp(l)) {
                    // rows that came down this link do not point back up it
                    double own = Double.isNaN(inDown[l]) ? 0 : inDown[l];
                    double rest = Math.max(0, EstimateMath.add(value, -own));
                    inUp[l] = Double.isNaN(value) ? value : parentsOf(rest, l);
                }
            }
        }

        boolean anyOverlap() {
            for (boolean o : overlap) {
                if (o) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Zero parent rows give an exact zero even when the factor is unknown, where NaN times zero
     * would be NaN. Example: 50 parent rows at 4 children each give 200.
     */
    private double childrenOf(double parentRows, int l) {
        return parentRows == 0 ? 0 : EstimateMath.multiply(parentRows, downFactor[l]);
    }

    /**
     * Child rows map to at most as many parents. With an unknown factor, or one of 1 or less, the
     * count passes unchanged; otherwise it is divided, so 200 children at 20 per parent give 10
     * parents.
     */
    private double parentsOf(double childRows, int l) {
        return Double.isNaN(upFactor[l]) || upFactor[l] <= 1 ? childRows
                : EstimateMath.divide(childRows, upFactor[l]);
    }

    /**
     * Rounds up to whole rows or bytes, so 2.1 becomes 3; NaN becomes UNKNOWN whatever the kind.
     */
    private static Amount amount(double value, int kind, List<Basis> basis) {
        return Double.isNaN(value) ? new Amount("UNKNOWN", Double.NaN, basis)
                : new Amount(KINDS[kind], Math.ceil(value), basis);
    }

    /**
     * When any part is unknown the total is UNKNOWN and the partial code joins the basis; the
     * known partial sum survives only in the summary.
     */
    private static Amount total(boolean unknown, double sum, int kind, List<Basis> basis,
            String partial) {
        if (!unknown) {
            return amount(sum, kind, List.copyOf(basis));
        }
        List<Basis> all = new ArrayList<>(basis);
        all.add(Basis.of(partial));
        return new Amount("UNKNOWN", Double.NaN, List.copyOf(all));
    }

    /**
     * With a budget of 10,000: 9,000 is WITHIN whatever its kind, 12,000 ESTIMATE is EXCEEDED, and
     * 12,000 UPPER_BOUND is INDETERMINATE because the real count may still fit.
     */
    private String budgetStatus() {
        if (!totalRows.known()) {
            return "INDETERMINATE";
        }
        if (totalRows.amount() <= draft.rowBudget()) {
            return "WITHIN";
        }
        return totalRows.kind().equals("UPPER_BOUND") ? "INDETERMINATE" : "EXCEEDED";
    }

    /**
     * Reasons in a fixed order: stored row count or its problem, the ROOT selector's sample, limit
     * and condition, ALL_ROWS, exclusions, fan-out reasons for each downward-followed incoming
     * link, unknown upward fan-outs, overlaps, and row width or its problem. The instanceof test
     * doubles as the null check for a missing setting.
     */
    private List<Basis> tableBasis(int t, Flow flow) {
        List<Basis> basis = new ArrayList<>();
        Measurements.Reading full = measurements.rowCount(tableIds[t]);
        List<UUID> self = List.of(tableIds[t]);
        basis.add(full.known()
                ? new Basis("STORED_ROW_COUNT", self, List.of(), full.measurementIds())
                : new Basis(full.problem(), self, List.of(), List.of()));
        if (draft.tables().get(tableIds[t]) instanceof Draft.TableSetting setting) {
            Map<String, Object> selector = setting.selector();
            if ("ROOT".equals(modes[t]) && selector != null) {
                if (selector.get("sample") != null) {
                    basis.add(Basis.of("SAMPLE_RATE"));
                }
                if (selector.get("limit") != null) {
                    basis.add(Basis.of("ROOT_LIMIT"));
                }
                if (selector.get("condition") != null) {
                    Measurements.FilterCount count =
                            measurements.filterCount(tableIds[t], selector.get("condition"));
                    basis.add(count == null
                            ? Basis.of("FILTER_SELECTIVITY_UNKNOWN")
                            : new Basis("MEASURED_FILTER_ROWS", self, List.of(),
                                    List.of(count.id())));
                }
            }
            if ("ALL_ROWS".equals(modes[t])) {
                basis.add(Basis.of("ALL_ROWS"));
            }
        }
        if (exclusions[t]) {
            basis.add(Basis.of("EXCLUSION_SELECTIVITY_UNKNOWN"));
        }
        for (int l : linksFromChild[t]) {
            if (followsDown[l]) {
                addFanOutBasis(basis, l);
            }
        }
        // An upward link with no fan-out keeps child counts as parent counts, so the parent
        // estimate is only a bound.
        for (int l : linksFromParent[t]) {
            if (followsUp(l) && Double.isNaN(upFactor[l])) {
                basis.add(new Basis("REFERENCED_PARENT_BOUND", List.of(), List.of(links[l]
                        .id()),
                        List.of()));
            }
        }
        if (flow.overlap[t]) {
            basis.add(Basis.of("OVERLAPPING_PATHS"));
        }
        if (tableStarts[t].cardinality() > 1) {
            basis.add(Basis.of("OVERLAPPING_STARTS"));
        }
        if (Double.isNaN(bytesPerRow[t])) {
            basis.add(new Basis(measurements.rowDataBytes(tableIds[t]).problem(), self,
                    List.of(), List.of()));
        } else {
            basis.add(new Basis("STORED_AVG_ROW_DATA_BYTES", self, List.of(),
                    measurements.rowDataBytes(tableIds[t]).measurementIds()));
        }
        return List.copyOf(basis);
    }

    /**
     * Reasons for one link's downward factor, matching the branches of readLinkFactors: the
     * measured fan-out's scope, the row-count average, or the fan-out problem when neither exists;
     * then the SUBSET selector and the child filter's measurement.
     */
    private void addFanOutBasis(List<Basis> basis, int l) {
        List<UUID> key = List.of(links[l].id());
        Measurements.FanOut fanOut = measurements.fanOut(links[l].id());
        if (fanOut != null) {
            basis.add(new Basis(fanOut.scope(), List.of(), key, fanOut.measurementIds()));
        } else if (!Double.isNaN(upFactor[l])) {
            basis.add(new Basis("AVERAGE_FROM_ROW_COUNTS", List.of(), key, List.of()));
        } else {
            basis.add(new Basis(measurements.fanOutProblem(links[l].id()), List.of(), key,
                    List.of()));
        }
        if ("SUBSET".equals(effective[l])) {
            Draft.EdgeSetting edge = draft.edges().get(links[l].id());
            basis.add(new Basis(edge != null && edge.childSelector() != null
                    ? "CHILD_LIMIT" : "CHILD_SELECTOR_MISSING",
                    List.of(), key, List.of()));
        }
        if (draft.edges().get(links[l].id()) instanceof Draft.EdgeSetting edge
                && edge.childFilter() != null) {
            Measurements.FilterCount count =
                    measurements.filterCount(tableIds[linkChild[l]], edge.childFilter());
            basis.add(count == null
                    ? new Basis("FILTER_SELECTIVITY_UNKNOWN", List.of(), key, List.of())
                    : new Basis("MEASURED_FILTER_ROWS", List.of(tableIds[linkChild[l]]),
                            key, List.of(count.id())));
        }
    }

    /**
     * Row and byte amounts for a table share one basis list; an unreached table reports exact
     * zeros with no basis.
     */
    private Estimate exportEstimate(int t) {
        if (!reached[t]) {
            return new Estimate(Amount.ZERO, Amount.ZERO, "NONE");
        }
        List<Basis> basis = tableBasis(t, export);
        double bytes = bytesOf(t, export.rows[t]);
        return new Estimate(amount(export.rows[t], export.kind[t], basis),
                amount(bytes, byteKindOf(t, export.rows[t], export.kind[t]), basis),
                export.overlap[t] ? "POSSIBLE" : "NONE");
    }

    /**
     * Collectors append in any order; the sort puts BLOCKING before WARNING before INFO, then
     * orders by code and id, so output is deterministic. Issue subjects whose ids are not indexed,
     * such as UNKNOWN_TABLE, get no per-row code.
     */
    private List<Issue> buildIssues(boolean overlap) {
        List<Issue> out = new ArrayList<>();
        startIssues(out);
        savedBlockers(out);
        selfReferences(out);
        tableCycles(out);
        expansions(out);
        budget(out);
        targetRowsOutside(out);
        largeTables(out);
        overlappingStarts(out);
        missingMeasurements(out);

        Map<String, Integer> severity = Map.of("BLOCKING", 0, "WARNING", 1, "INFO", 2);
        out.sort(Comparator.<Issue>comparingInt(i -> severity.get(i.severity()))
                .thenComparing(Issue::code).thenComparing(Issue::id));
        for (Issue i : out) {
            for (java.util.UUID id : i.tableIds()) {
                if (tableIndex.get(id) instanceof Integer t) {
                    tableIssueCodes.computeIfAbsent(t, k -> new ArrayList<>()).add(i.code());
                }
            }
            for (LinkIdentity identity : i.links()) {
                if (linkIndex.get(identity.id()) instanceof Integer l) {
                    linkIssueCodes.computeIfAbsent(l, k -> new ArrayList<>()).add(i.code());
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * Checks every draft table setting, including ones for tables missing from the facts. A sample
     * that needs a key blocks only on a known ROOT table that cannot be sampled.
     */
    private void startIssues(List<Issue> out) {
        if (seeds.length == 0) {
            out.add(issue("NO_START_TABLE", "NO_START_TABLE", "BLOCKING", "CURRENT",
                    List.of(), List.of(), List.of("CHOOSE_START_TABLE")));
        }
        draft.tables().forEach((id, s) -> {
            if (!tableIndex.containsKey(id)) {
                out.add(issue("UNKNOWN_TABLE:" + id, "UNKNOWN_TABLE", "BLOCKING", "CURRENT",
                        List.of(id), List.of(), List.of("REVIEW_TABLE")));
            }
            if (s.selector() != null && s.selector().get("limit") != null && s.selector()
                    .get("order") == null) {
                out.add(issue("LIMIT_WITHOUT_ORDER:" + id, "LIMIT_WITHOUT_ORDER",
                        "BLOCKING", "CURRENT", List.of(id), List.of(), List.of("REVIEW_TABLE")));
            }
            if ("ROOT".equals(s.mode()) && s.selector() != null
                    && Resolver.requiresSamplingKey(s.selector().get("sample"))
                    && tableIndex.containsKey(id) && !samplingTables.contains(id)) {
                out.add(issue("SAMPLE_WITHOUT_KEY:" + id, "SAMPLE_WITHOUT_KEY", "BLOCKING", "CURRENT",
                        List.of(id), List.of(), List.of("REVIEW_TABLE")));
            }
        });
    }

    /**
     * Blocked parents in the saved walk block; ones that appear only once proposals are followed
     * become warnings scoped IF_FOLLOWED. The identity test view != saved holds exactly when
     * proposals were requested, since otherwise view is the saved object.
     */
    private void savedBlockers(List<Issue> out) {
        Set<java.util.UUID> savedBlocked = new HashSet<>();
        for (Walk.BlockedParent b : saved.blockedParents()) {
            savedBlocked.add(b.link().id());
            out.add(requiredParent(b, "BLOCKING", "CURRENT"));
        }
        if (view != saved) {
            for (Walk.BlockedParent b : view.blockedParents()) {
                if (!savedBlocked.contains(b.link().id())) {
                    out.add(requiredParent(b, "WARNING", "IF_FOLLOWED"));
                }
            }
        }
        for (Walk.ReachableLink l : saved.links()) {
            Draft.EdgeSetting edge = draft.edges().get(l.link().id());
            if (Resolver.invalidChildSelector(edge)) {
                out.add(issue("CHILD_SELECTOR_INVALID:" + l.link().id(),
                        "CHILD_SELECTOR_INVALID",
                        "BLOCKING", "CURRENT", List.of(l.link().parentTableId(), l.link()
                                .childTableId()),
                        List.of(identity(linkIndex.get(l.link().id()))),
                        List.of("CHOOSE_SUBSET", "CHOOSE_ALL", "CHOOSE_NONE")));
                // An invalid selector is reported once and its sampling check is skipped.
                continue;
            }
            if (edge != null && "SUBSET".equals(edge.childMode())
                    && Resolver.requiresSamplingKey(edge.childSelector().get("sample"))
                    && saved.reaches(l.link().childTableId())
                    && !samplingTables.contains(l.link().childTableId())) {
                out.add(issue("SAMPLE_WITHOUT_KEY:" + l.link().id(), "SAMPLE_WITHOUT_KEY",
                        "BLOCKING", "CURRENT", List.of(l.link().childTableId()),
                        List.of(identity(linkIndex.get(l.link().id()))),
                        List.of("CHOOSE_ALL", "CHOOSE_NONE")));
            }
        }
        // Every link the saved walk leaves undecided blocks, even when a proposal exists for it.
        for (Walk.ReachableLink l : saved.undecided()) {
            out.add(issue("LINK_WITHOUT_DECISION:" + l.link().id(),
                    "LINK_WITHOUT_DECISION", "BLOCKING", "CURRENT",
                    List.of(l.link().parentTableId(), l.link().childTableId()),
                    List.of(identity(linkIndex.get(l.link().id()))),
                    List.of("CONFIRM_DECISION", "CHOOSE_ALL", "CHOOSE_NONE")));
        }
    }

    /**
     * A blocked parent in mode EMPTY gives REQUIRED_PARENT_EMPTY; any other mode gives
     * REQUIRED_PARENT_EXCLUDED.
     */
    private Issue requiredParent(Walk.BlockedParent b, String severity, String scope) {
        String code = b.mode().equals("EMPTY")
                ? "REQUIRED_PARENT_EMPTY" : "REQUIRED_PARENT_EXCLUDED";
        return issue(code + ":" + b.link().id(), code, severity, scope,
                List.of(b.link().parentTableId(), b.link().childTableId()),
                List.of(identity(linkIndex.get(b.link().id()))),
                List.of("INCLUDE_PARENT", "REDUCE_SELECTION"));
    }

    /**
     * One warning per self-referencing link on a reached table, CURRENT when it is followed down
     * and IF_FOLLOWED otherwise; advice treats any declared self-reference as an enforced cycle.
     */
    private void selfReferences(List<Issue> out) {
        for (int l = 0; l < links.length; l++) {
            if (!links[l].selfReference() || !reached[linkChild[l]]) {
                continue;
            }
            CycleAdvice advice = advice(List.of(l), true);
            out.add(new Issue("SELF_REFERENCE:" + links[l].id(), "SELF_REFERENCE",
                    "WARNING", followsDown[l] ? "CURRENT" : "IF_FOLLOWED", List.of(tableIds[linkChild[l]]),
                    List.of(identity(l)), List.of("CHOOSE_NONE", "CHOOSE_ALL",
                            "CHECK_LOAD_STRATEGY"),
                    List.of(), witness(linkChild[l]), pathToken(linkChild[l]), advice, null));
        }
    }

    /**
     * Links between two reached tables, self-references excluded, form a parent-to-child graph,
     * and each strongly connected component of two or more tables is a cycle. Decisions play no
     * part here, so an unfollowed link can still close a cycle.
     */
    private void tableCycles(List<Issue> out) {
        ArrayList<Integer> followed = new ArrayList<>();
        for (int l = 0; l < links.length; l++) {
            if (!links[l].selfReference() && reached[linkChild[l]] && reached[linkParent[l]]) {
                followed.add(l);
            }
        }
        for (List<Integer> component : components(followed)) {
            if (component.size() < 2) {
                continue;
            }
            Set<Integer> members = new HashSet<>(component);
            ArrayList<Integer> inside = new ArrayList<>();
            for (int l : followed) {
                if (members.contains(linkChild[l]) && members.contains(linkParent[l])) {
                    inside.add(l);
                }
            }
            // ids is sorted, so the issue id uses the component's smallest table id.
            TreeSet<java.util.UUID> ids = new TreeSet<>();
            component.forEach(t -> ids.add(tableIds[t]));
                // Witness table: the last start table in the component in index order, or the
                // lowest-index table when none is a start.
                int witnessTable = component.getFirst();
                for (int t : component) {
                    if (firstStep[t] == -1) {
                        witnessTable = t;
                    }
                }
                out.add(new Issue("TABLE_CYCLE:" + ids.first(), "TABLE_CYCLE",
                        "WARNING", "CURRENT", List.copyOf(ids),
                        inside.stream().map(this::identity).toList(), List.of("CHOOSE_NONE",
                                "CHECK_LOAD_STRATEGY", "REVIEW_LINK"),
                        List.of(), witness(witnessTable), pathToken(witnessTable),
                        advice(inside, false), null));
        }
    }

    /**
     * Only DECLARED links count as enforced. A self-reference needs advice when it is declared; a
     * cycle needs it when the declared links alone still form a component of two or more tables,
     * and then only links inside such a component are listed. Example: a declared link in a
     * two-table cycle whose child columns are all nullable and which is not deferrable gets
     * NULL_THEN_UPDATE and SWITCH_OFF.
     */
    private CycleAdvice advice(List<Integer> inside, boolean self) {
        List<Integer> enforced = inside.stream()
                .filter(l -> links[l].origin().equals("DECLARED")).toList();
        List<List<Integer>> cycles = enforcedCyclesAmong(enforced);
        boolean enforcedCycle = self ? !enforced.isEmpty() : !cycles.isEmpty();
        if (!enforcedCycle) {
            return new CycleAdvice("NOT_REQUIRED", "NONE", List.of());
        }
        ArrayList<CycleLink> perLink = new ArrayList<>();
        for (int l : enforced) {
            int child = linkChild[l];
            int parent = linkParent[l];
            if (!self && cycles.stream()
                    .noneMatch(c -> c.contains(child) && c.contains(parent))) {
                continue;
            }
            ArrayList<String> candidates = new ArrayList<>();
            if (self) {
                candidates.add("HIERARCHY_ORDER");
            }
            // nullable() returns null when a column's nullability is unknown, and then
            // NULL_THEN_UPDATE is not offered.
            if (Boolean.TRUE.equals(nullable(l))) {
                candidates.add("NULL_THEN_UPDATE");
            }
            if (Boolean.TRUE.equals(links[l].deferrable())) {
                candidates.add("DEFERRED");
            }
            candidates.add("SWITCH_OFF");
            perLink.add(new CycleLink(links[l].id(), List.copyOf(candidates)));
        }
        return new CycleAdvice("REQUIRES_PREFLIGHT", "UNKNOWN", List.copyOf(perLink));
    }

    private List<List<Integer>> enforcedCyclesAmong(List<Integer> enforced) {
        return components(enforced).stream().filter(c -> c.size() > 1).toList();
    }

    /** Cycles among declared links whose tables both have rows in the saved
     * walk; a single table counts only through a self-reference. */
    public List<EnforcedCycle> enforcedCycles() {
        // Uses the saved walk's reached tables, not the view's, so proposals never add cycles
        // here. A single-table component is kept only when a declared self-reference sits on it,
        // since no other link has both ends inside it.
        Set<java.util.UUID> withRows = new HashSet<>();
        saved.reached().forEach(r -> withRows.add(r.tableId()));
        ArrayList<Integer> used = new ArrayList<>();
        for (int l = 0; l < links.length; l++) {
            if (links[l].origin().equals("DECLARED") && withRows.contains(links[l].childTableId())
                    && withRows.contains(links[l].parentTableId())) {
                used.add(l);
            }
        }
        ArrayList<EnforcedCycle> out = new ArrayList<>();
        for (List<Integer> component : components(used)) {
            Set<Integer> members = new HashSet<>(component);
            TreeSet<java.util.UUID> tableSet = new TreeSet<>();
            component.forEach(t -> tableSet.add(tableIds[t]));
            TreeSet<java.util.UUID> linkSet = new TreeSet<>();
            for (int l : used) {
                if (members.contains(linkChild[l]) && members.contains(linkParent[l])
                        && (component.size() > 1 || links[l].selfReference())) {
                    linkSet.add(links[l].id());
                }
            }
            if (!linkSet.isEmpty()) {
                out.add(new EnforcedCycle(tableSet, linkSet));
            }
        }
        return List.copyOf(out);
    }

    /** Strongly connected components (iterative Tarjan) of the given links. */
    private List<List<Integer>> components(List<Integer> used) {
        // Builds parent-to-child edges from the given links and runs Tarjan's algorithm with an
        // explicit frame stack instead of recursion; frame[1] is the next edge to try. Roots go in
        // ascending table index, each component is sorted, and every endpoint lands in exactly one
        // component, singletons included. A component is emitted only after every component it can
        // reach.
        TreeSet<Integer> nodes = new TreeSet<>();
        HashMap<Integer, List<Integer>> edges = new HashMap<>();
        for (int l : used) {
            nodes.add(linkChild[l]);
            nodes.add(linkParent[l]);
            edges.computeIfAbsent(linkParent[l], k -> new ArrayList<>()).add(linkChild[l]);
        }
        int[] index = new int[tables.length];
        int[] low = new int[tables.length];
        Arrays.fill(index, -1);
        boolean[] onStack = new boolean[tables.length];
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        List<List<Integer>> out = new ArrayList<>();
        int counter = 0;
        for (int root : nodes) {
            if (index[root] != -1) {
                continue;
            }
            ArrayDeque<int[]> work = new ArrayDeque<>();
            work.push(new int[] {root, 0});
            while (!work.isEmpty()) {
                int[] frame = work.peek();
                int v = frame[0];
                // First visit of this frame: assign index and lowlink and push the node onto the
                // component stack.
                if (frame[1] == 0) {
                    index[v] = low[v] = counter++;
                    stack.push(v);
                    onStack[v] = true;
                }
                List<Integer> next = edges.getOrDefault(v, List.of());
                if (frame[1] < next.size()) {
                    int w = next.get(frame[1]++);
                    if (index[w] == -1) {
                        work.push(new int[] {w, 0});
                    } else if (onStack[w]) {
                        // An edge to a node still on the stack lowers v's lowlink to that node's
                        // index.
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                work.pop();
                if (!work.isEmpty()) {
                    // On return from v, the caller's lowlink takes v's, as the recursive form
                    // would.
                    low[work.peek()[0]] = Math.min(low[work.peek()[0]], low[v]);
                }
                // v is the root of a component, so the stack is popped down to v.
                if (low[v] == index[v]) {
                    ArrayList<Integer> component = new ArrayList<>();
                    int w;
                    do {
                        w = stack.pop();
                        onStack[w] = false;
                        component.add(w);
                    } while (w != v);
                    component.sort(Comparator.naturalOrder());
                    out.add(component);
                }
            }
        }
        return out;
    }

    /**
     * Estimates the rows following would pull in: the parent's export rows times the link's down
     * factor, capped at the child's stored count; 300 parent rows at 20 each give 6,000, capped at
     * 5,000. Scope is CURRENT when the link is already followed down.
     */
    private void expansions(List<Issue> out) {
        // reachable links leaving a parent that is reached only through
        // upward links: following them would pull in children
        for (int l = 0; l < links.length; l++) {
            int parent = linkParent[l];
            int child = linkChild[l];
            if (!reachable[l] || links[l].selfReference() || down[parent] || !reached[parent]
                    || !startsWalks(parent)) {
                continue;
            }
            boolean current = followsDown[l];
            double pulled = childrenOf(export.rows[parent], l);
            if (!Double.isNaN(fullRows[child]) && pulled > fullRows[child]) {
                pulled = fullRows[child];
            }
            List<Basis> basis = new ArrayList<>();
            addFanOutBasis(basis, l);
            out.add(new Issue("EXPANSION:" + links[l].id(), "EXPANSION", "WARNING",
                    current ? "CURRENT" : "IF_FOLLOWED", List.of(tableIds[parent], tableIds[child]),
                    List.of(identity(l)), List.of("CHOOSE_NONE", "CHOOSE_SUBSET",
                            "USE_ALL_ROWS"),
                    List.copyOf(basis), witness(parent), pathToken(parent), null,
                    amount(pulled, Math.max(ESTIMATE, downKind[l]), List.of())));
        }
    }

    /**
     * A declared link whose parent is exported while its child is neither reached nor EMPTY; child
     * == parent excludes self-references.
     */
    private void targetRowsOutside(List<Issue> out) {
        for (int l = 0; l < links.length; l++) {
            int child = linkChild[l];
            int parent = linkParent[l];
            if (!links[l].origin().equals("DECLARED") || child == parent || !reached[parent]
                    || reached[child] || "EMPTY".equals(modes[child])) {
                continue;
            }
            out.add(issue("TARGET_ROWS_OUTSIDE:" + links[l].id(), "TARGET_ROWS_OUTSIDE",
                    "WARNING", "CURRENT",
                    List.of(tableIds[child], tableIds[parent]),
                    List.of(identity(l)), List.of("EMPTY_IN_TARGET", "CHOOSE_ALL")));
        }
    }

    /**
     * Warns only for a known total above the budget; unlike budgetStatus, an UPPER_BOUND total
     * above the budget still warns.
     */
    private void budget(List<Issue> out) {
        if (!totalRows.known()) {
            return;
        }
        if (totalRows.amount() <= draft.rowBudget()) {
            return;
        }
        out.add(new Issue("ROW_BUDGET_EXCEEDED", "ROW_BUDGET_EXCEEDED", "WARNING", "CURRENT",
                List.of(), List.of(), List.of("REDUCE_SELECTION", "RAISE_ROW_BUDGET"),
                totalRows.basis(), List.of(), null, null, totalRows));
    }

    /**
     * Skips start tables, unreached tables and unknown counts, and lists the downward-followed
     * links into the table as the ones to narrow.
     */
    private void largeTables(List<Issue> out) {
        for (int t = 0; t < tables.length; t++) {
            if (!reached[t] || firstStep[t] == -1 || Double.isNaN(export.rows[t])
                    || export.rows[t] < draft.rowBudget() * LARGE_SHARE_OF_BUDGET) {
                continue;
            }
            ArrayList<LinkIdentity> in = new ArrayList<>();
            for (int l : linksFromChild[t]) {
                if (followsDown[l]) {
                    in.add(identity(l));
                }
            }
            out.add(new Issue("LARGE_TABLE:" + tableIds[t], "LARGE_TABLE", "WARNING", "CURRENT",
                    List.of(tableIds[t]), List.copyOf(in), List.of("REDUCE_SELECTION",
                            "CHOOSE_SUBSET",
                            "CHOOSE_NONE"), List.of(), witness(t), pathToken(t), null,
                    amount(export.rows[t], export.kind[t], List.of())));
        }
    }

    /**
     * For each seed, collects the other seeds that share any followed link or visited table with
     * it. Two seeds that both reach one table give two issues, each listing its own start first
     * and then the others sorted by id.
     */
    private void overlappingStarts(List<Issue> out) {
        for (int s = 0; s < seeds.length; s++) {
            BitSet others = new BitSet();
            ArrayList<LinkIdentity> sharedLinks = new ArrayList<>();
            for (int l = 0; l < links.length; l++) {
                if (linkStarts[l].get(s) && linkStarts[l].cardinality() > 1) {
                    if (sharedLinks.size() < WITNESS_LINKS) {
                        sharedLinks.add(identity(l));
                    }
                    others.or(linkStarts[l]);
                }
            }
            for (int t = 0; t < tables.length; t++) {
                if (tableStarts[t].get(s) && tableStarts[t].cardinality() > 1) {
                    others.or(tableStarts[t]);
                }
            }
            others.clear(s);
            if (others.isEmpty()) {
                continue;
            }
            ArrayList<java.util.UUID> ids = new ArrayList<>();
            ids.add(tableIds[seeds[s]]);
            ids.addAll(starts(others));
            out.add(new Issue("OVERLAPPING_STARTS:" + tableIds[seeds[s]],
                    "OVERLAPPING_STARTS", "INFO", "CURRENT", List.copyOf(ids),
                    List.copyOf(sharedLinks), List.of("REVIEW_LINK"),
                    List.of(Basis.of("OVERLAPPING_STARTS")), witness(seeds[s]),
                    pathToken(seeds[s]), null, null));
        }
    }

    /**
     * One INFO issue per reached table lacking a row count or a row width; its basis lists each
     * missing reading's problem.
     */
    private void missingMeasurements(List<Issue> out) {
        for (int t = 0; t < tables.length; t++) {
            if (!reached[t]) {
                continue;
            }
            Measurements.Reading rows =
                    measurements.rowCount(tableIds[t]);
            Measurements.Reading bytes =
                    measurements.rowDataBytes(tableIds[t]);
            // a reached table missing its row count or its row size
            if (!rows.known() || !bytes.known()) {
                List<Basis> basis = new ArrayList<>();
                if (!rows.known()) {
                    basis.add(Basis.of(rows.problem()));
                }
                if (!bytes.known()) {
                    basis.add(Basis.of(bytes.problem()));
                }
                out.add(new Issue("MISSING_MEASUREMENT:" + tableIds[t], "MISSING_MEASUREMENT",
                        "INFO", "CURRENT", List.of(tableIds[t]), List.of(),
                        List.of("COLLECT_MEASUREMENTS"), List.copyOf(basis), List.of(),
                        pathToken(t), null, null));
            }
        }
        // followed links without any fan-out
        for (int l = 0; l < links.length; l++) {
            // upFactor is NaN exactly when the link has neither a measured fan-out nor an average
            // derivable from row counts.
            if (followsDown[l] && Double.isNaN(upFactor[l])) {
                out.add(new Issue("MISSING_MEASUREMENT:" + links[l].id(), "MISSING_MEASUREMENT",
                        "INFO", "CURRENT", List.of(), List.of(identity(l)),
                        List.of("COLLECT_MEASUREMENTS"),
                        List.of(Basis.of(measurements.fanOutProblem(links[l].id()))),
                        List.of(), null, null, null));
            }
        }
    }

    /**
     * Shorthand for issues without basis, witness, path, advice or rows.
     */
    private Issue issue(String id, String code, String severity, String scope,
            List<java.util.UUID> tables, List<LinkIdentity> links, List<String> actions) {
        return new Issue(id, code, severity, scope, tables, links, actions, List.of(),
                List.of(), null, null, null);
    }

    /**
     * Token of the table's first path, or null when no seed discovered it.
     */
    private String pathToken(int table) {
        int[] path = firstPathOf(table);
        return path == null ? null : token(path);
    }

    private List<PathStep> witness(int table) {
        int[] path = firstPathOf(table);
        return path == null ? List.of() : steps(path);
    }

    /**
     * Expands a path into arrows, starting with the seed's START step; each later step names the
     * table arrived at.
     */
    private List<PathStep> steps(int[] path) {
        ArrayList<PathStep> out = new ArrayList<>();
        int t = seeds[path[0]];
        out.add(new PathStep(tableIds[t], null, "START"));
        for (int i = 1; i < path.length; i++) {
            int l = path[i] >> 1;
            boolean up = (path[i] & 1) == 1;
            t = up ? linkParent[l] : linkChild[l];
            out.add(new PathStep(tableIds[t], links[l].id(), up ? "UP" : "DOWN"));
        }
        return List.copyOf(out);
    }

    public Summary summary() {
        return summary;
    }

    public List<Issue> issues() {
        return issues;
    }

    /** The walk of the draft as saved, without proposals. */
    public Walk savedWalk() {
        return saved;
    }

    /**
     * Whether both drafts carry the same table settings and link settings.
     */
    public boolean sameSelection(SubsetAnalysis other) {
        // Compares only the table and edge settings maps by equality.
        return draft.tables().equals(other.draft.tables())
                && draft.edges().equals(other.draft.edges());
    }

    public Amount totalRows() {
        return totalRows;
    }

    public Amount totalBytes() {
        return totalBytes;
    }

    /** Stored average row-data width for one table, or null without one —
     * the same fact the estimates are derived from. */
    public Double averageRowDataBytes(java.util.UUID tableId) {
        // Reads the width stored at setup, so both a NaN reading and an unindexed id give null.
        Integer t = tableIndex.get(tableId);
        return t == null || Double.isNaN(bytesPerRow[t]) ? null : bytesPerRow[t];
    }

    private TableIdentity identity(SourceFacts.Table table) {
        return new TableIdentity(table.id(), table.schema(), table.name(), table.comment(),
                samplingTables.contains(table.id()));
    }

    /**
     * Null when any child column's nullability is absent from the facts; otherwise true only when
     * every listed column is nullable, which also holds for a link with no pairs.
     */
    private Boolean nullable(int link) {
        boolean all = true;
        for (SourceFacts.Pair pair : links[link].pairs()) {
            Boolean nullable = columnNullable.get(pair.childColumnId());
            if (nullable == null) {
                return null;
            }
            all &= nullable;
        }
        // true only when every child column is nullable
        return all;
    }

    /**
     * enforced is true exactly for DECLARED links, the same test cycle advice uses.
     */
    private LinkIdentity identity(int l) {
        return new LinkIdentity(links[l].id(), links[l].parentTableId(), links[l]
                .childTableId(),
                links[l].origin(), links[l].origin().equals("DECLARED"), nullable(l),
                links[l].deferrable());
    }

    /**
     * Without an edge setting the mode shown is the inherited effective decision, or null when
     * nothing is inherited; with one it is the saved child mode, never marked inherited.
     */
    private Decision decision(int l) {
        Draft.EdgeSetting edge = draft.edges().get(links[l].id());
        return edge == null
                ? new Decision(inherited[l] ? effective[l] : null, inherited[l], false, false)
                : new Decision(edge.childMode(), false, edge.childSelector() != null,
                        edge.childFilter() != null);
    }

    /**
     * Counts reached tables plus closed ones, the same filter tablesPage uses, so count and pages
     * agree.
     */
    public int tableCount() {
        int n = 0;
        for (int t = 0; t < tables.length; t++) {
            if (reached[t] || blocks(modes[t])) {
                n++;
            }
        }
        return n;
    }

    /**
     * offset skips qualifying tables only; offset 20 and limit 10 return the 21st to 30th
     * qualifying tables in table order.
     */
    public List<TableRow> tablesPage(int offset, int limit) {
        ArrayList<TableRow> out = new ArrayList<>();
        int seen = 0;
        for (int t = 0; t < tables.length && out.size() < limit; t++) {
            if (!(reached[t] || blocks(modes[t]))) {
                continue;
            }
            if (seen++ < offset) {
                continue;
            }
            out.add(tableRow(t));
        }
        return out;
    }

    private TableRow tableRow(int t) {
        // reached, but not along downward links, and not read whole
        boolean referenceOnly = reached[t] && !down[t] && !"ALL_ROWS".equals(modes[t]);
        // Closed tables always have a mode, so a null mode here only occurs for reached tables and
        // REACHED is shown.
        return new TableRow(identity(tables[t]), modes[t] == null ? "REACHED" : modes[t],
                reached[t], referenceOnly, starts(tableStarts[t]), exportEstimate(t));
    }

    /**
     * Uses the same filter as linksPage, through touched.
     */
    public int linkCount() {
        int n = 0;
        for (int l = 0; l < links.length; l++) {
            if (touched(l)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Pages over touched links in link order, counting offset against touched links only.
     */
    public List<LinkRow> linksPage(int offset, int limit) {
        ArrayList<LinkRow> out = new ArrayList<>();
        int seen = 0;
        for (int l = 0; l < links.length && out.size() < limit; l++) {
            if (!touched(l)) {
                continue;
            }
            if (seen++ < offset) {
                continue;
            }
            out.add(new LinkRow(identity(l), reachable[l], starts(linkStarts[l]),
                    decision(l),
                    proposals.get(links[l].id())));
        }
        return out;
    }

    private boolean touched(int l) {
        // reachable downward, or followed upward
        return reachable[l] || followsUp(l);
    }

    /**
     * A link offered from a tree node, and whether it is crossed upward.
     */
    private record Child(int link, boolean up) {
    }

    /**
     * Offers links regardless of decision; childRow later decides whether rows follow. Downward
     * links, self-references included, come first and only from tables that start walks; upward
     * links skip self-references and the exact link just descended. Example: after arriving by
     * link 5 downward (step 10), link 5 is not offered back up, but another link to the same
     * parent is.
     */
    private List<Child> children(int table, int arrivalStep) {
        ArrayList<Child> out = new ArrayList<>();
        if (startsWalks(table)) {
            for (int l : linksFromParent[table]) {
                out.add(new Child(l, false));
            }
        }
        for (int l : linksFromChild[table]) {
            // the forward arrival itself is not offered back; a different
            // link to the same parent table is
            if (!links[l].selfReference() && arrivalStep != step(l, false)) {
                out.add(new Child(l, true));
            }
        }
        return out;
    }

    /**
     * A null token lists seed rows, paged over all seeds. Otherwise the token must parse, and the
     * rows are the end table's offered links, paged by offset and limit, with total the unpaged
     * count; each row's estimate carries the path's single-seed contribution across its link.
     */
    public TreeLevel tree(String parentToken, int offset, int limit) {
        if (parentToken == null) {
            ArrayList<TreeRow> rows = new ArrayList<>();
            for (int s = offset; s < seeds.length && rows.size() < limit; s++) {
                rows.add(seedRow(s));
            }
            return new TreeLevel(rows, seeds.length);
        }
        int[] parent = parsePath(parentToken);
        if (parent == null) {
            throw new InvalidPath();
        }
        int table = endOf(parent);
        boolean[] onPath = onPath(parent);
        List<Child> children =
                children(table, parent.length > 1 ? parent[parent.length - 1] : -1);
        double[] parentFlow = contribution(parent);
        ArrayList<TreeRow> rows = new ArrayList<>();
        for (int i = offset; i < children.size() && rows.size() < limit; i++) {
            rows.add(childRow(parent, parentToken, table, onPath, children.get(i), parentFlow));
        }
        return new TreeLevel(rows, children.size());
    }

    /**
     * Thrown by tree and linksBelow when a token does not parse into a valid route.
     */
    public static final class InvalidPath extends RuntimeException {

        private static final long serialVersionUID = 1L;
    }

    public record TreeLevel(List<TreeRow> rows, int total) {
    }

    /**
     * Marks every table on the path, so a table already on it shows as a repeat.
     */
    private boolean[] onPath(int[] path) {
        boolean[] on = new boolean[tables.length];
        int t = seeds[path[0]];
        on[t] = true;
        for (int i = 1; i < path.length; i++) {
            t = (path[i] & 1) == 1 ? linkParent[path[i] >> 1] : linkChild[path[i] >> 1];
            on[t] = true;
        }
        return on;
    }

    /** Estimate and kind carried by a one-seed path, now at its last table. */
    private double[] contribution(int[] path) {
        // Starts from the seed's own rows and carries them step by step through along, ignoring
        // other seeds and overlap, so it can differ from the export estimate for the same table.
        int t = seeds[path[0]];
        double rows = seedRows[t];
        int kind = seedKind[t];
        for (int i = 1; i < path.length; i++) {
            int l = path[i] >> 1;
            boolean up = (path[i] & 1) == 1;
            t = up ? linkParent[l] : linkChild[l];
            double[] pushed = along(rows, kind, l, up);
            rows = pushed[0];
            kind = (int) pushed[1];
        }
        return new double[] {rows, kind};
    }

    /**
     * Down multiplies by the factor, up divides by the fan-out, and the kind takes the weaker
     * side. Example down: 40 parent rows at factor 3 give 120, capped at 100 stored rows, with the
     * kind unchanged by the cap.
     */
    private double[] along(double rows, int kind, int l, boolean up) {
        int t = up ? linkParent[l] : linkChild[l];
        double next;
        int nextKind;
        if (up) {
            next = Double.isNaN(rows) ? rows : parentsOf(rows, l);
            nextKind = Math.max(kind, upKind[l]);
        } else {
            next = childrenOf(rows, l);
            nextKind = Math.max(kind, downKind[l]);
        }
        // no table can export more than its stored count
        if (Double.isNaN(next)) {
            next = fullRows[t];
            nextKind = Double.isNaN(next) ? UNKNOWN : UPPER_BOUND;
        } else if (!Double.isNaN(fullRows[t]) && next > fullRows[t]) {
            next = fullRows[t];
        }
        return new double[] {next, nextKind};
    }

    /**
     * A start row at depth 0. Its branch is a Flow from the seed alone with nothing banned, and it
     * is expandable when any link is offered from it.
     */
    private TreeRow seedRow(int s) {
        int t = seeds[s];
        int[] path = {s};
        Estimate estimate = occurrence(t, seedRows[t], seedKind[t]);
        Estimate branch = branch(t, seedRows[t], seedKind[t], onPathExcept(path, t), false);
        return new TreeRow(identity(tables[t]), token(path), null, tableIds[t], 0, "START", null,
                modes[t], true, null, null, null, "ALL_ROWS".equals(modes[t]) ? "ALL_ROWS"
                        : "NONE", estimate, branch,
                !children(t, -1).isEmpty(), tableIssueCodes.getOrDefault(t, List.of()), List.of(),
                null);
    }

    /**
     * The table itself must stay enterable as the branch's start, while the other path tables are
     * kept out.
     */
    private boolean[] onPathExcept(int[] path, int table) {
        boolean[] on = onPath(path);
        on[table] = false;
        return on;
    }

    /**
     * Decides, for one link from the node's end table, whether rows follow and why they stop.
     * Going up, only a closed parent stops the read. Going down, a closed child stops it, a link
     * that skips parent rows stops after an upward arrival, and otherwise the effective decision
     * decides; a link with no saved and no inherited decision shows as UNDECIDED.
     */
    private TreeRow childRow(int[] parentPath, String parentToken, int parent, boolean[] onPath,
            Child c, double[] parentFlow) {
        int l = c.link();
        int t = c.up() ? linkParent[l] : linkChild[l];
        String mode = modes[t];
        boolean cycle = onPath[t];
        boolean follows;
        String stop;
        if (c.up()) {
            // only the parent's own closed mode stops the read
            follows = !blocks(mode);
            stop = blocks(mode) ? mode
                    : cycle ? "REPEATED_TABLE" : "ALL_ROWS".equals(mode) ? "ALL_ROWS" : "NONE";
        } else {
            if (blocks(mode)) {
                follows = false;
                stop = mode;
            } else if (skipsParentRows[l] && endUpward(parentPath)) {
                // a link that skips parent rows is not followed from a
                // table reached upward
                follows = false;
                stop = "DECISION_NONE";
            } else {
                String decision = effective[l];
                follows = "ALL".equals(decision) || "SUBSET".equals(decision);
                stop = !follows
                        ? decisionMap.get(links[l].id()) == null && !inherited[l]
                                ? "UNDECIDED" : "DECISION_NONE"
                        : cycle ? "REPEATED_TABLE" : "ALL_ROWS".equals(mode) ? "ALL_ROWS" : "NONE";
            }
        }
        // Rows flow only when the link is followed and the node's end table is itself reached.
        boolean rowReached = follows && reached[parent];
        int[] path = Arrays.copyOf(parentPath, parentPath.length + 1);
        path[parentPath.length] = step(l, c.up());
        Estimate estimate;
        Estimate branch;
        if (rowReached) {
            // The occurrence carries the path's contribution across this link; the branch runs a
            // Flow from here with path tables banned, treating the start as reference-only when it
            // was entered upward.
            double[] flow = along(parentFlow[0], (int) parentFlow[1], l, c.up());
            estimate = occurrence(t, flow[0], (int) flow[1]);
            // a repeated table is not expanded again: its branch is its
            // own occurrence
            boolean loop = stop.equals("REPEATED_TABLE");
            branch = loop ? estimate
                    : branch(t, flow[0], (int) flow[1], onPathExcept(path, t), c.up());
        } else {
            estimate = new Estimate(Amount.ZERO, Amount.ZERO, "NONE");
            branch = estimate;
        }
        boolean expandable = rowReached && !stop.equals("REPEATED_TABLE")
                && !children(t, path[path.length - 1]).isEmpty();
        // Codes of the link and of the arrived table, merged and sorted without duplicates.
        TreeSet<String> codes = new TreeSet<>(linkIssueCodes.getOrDefault(l, List.of()));
        codes.addAll(tableIssueCodes.getOrDefault(t, List.of()));
        // firstPath points to the canonical occurrence of this link step; it is null when this row
        // is that occurrence or no first path exists.
        int[] first = firstPathToLink(l, c.up());
        boolean isFirst = first == null || Arrays.equals(first, path);
        return new TreeRow(identity(tables[t]), token(path), parentToken, tableIds[seeds[parentPath[0]]],
                parentPath.length, c.up() ? "UP" : "DOWN", identity(l),
                mode == null ? "REACHED" : mode, rowReached, decision(l), proposals.get(links[l].id()),
                c.up() ? ("EMPTY".equals(mode) ? "BLOCKED_EMPTY"
                        : "EXCLUDE".equals(mode) ? "BLOCKED_EXCLUDE"
                                : "ALL_ROWS".equals(mode) ? "ALL_ROWS" : "REFERENCED_ROWS") : null,
                stop, estimate, branch, expandable, List.copyOf(codes), starts(linkStarts[l]),
                isFirst ? null : token(first));
    }

    private int[] firstPathToLink(int link, boolean up) {
        // the first path to the link's near end, extended by the link itself
        int[] from = firstPathOf(up ? linkChild[link] : linkParent[link]);
        if (from == null) {
            return null;
        }
        int[] out = Arrays.copyOf(from, from.length + 1);
        out[from.length] = step(link, up);
        return out;
    }

    /**
     * Estimate of one table occurrence, with no basis and no overlap.
     */
    private Estimate occurrence(int table, double rows, int kind) {
        return new Estimate(amount(rows, kind, List.of()),
                amount(bytesOf(table, rows), byteKindOf(table, rows, kind), List.of()), "NONE");
    }

    /**
     * False for a path holding only a seed.
     */
    private static boolean endUpward(int[] path) {
        boolean up = path.length > 1 && (path[path.length - 1] & 1) == 1;
        return up;
    }

    /**
     * Sums rows and bytes over every table the Flow entered, the start included; an unknown makes
     * that amount UNKNOWN, and any overlap raises the kind to at least UPPER_BOUND.
     */
    private Estimate branch(int table, double rows, int kind, boolean[] banned,
            boolean referenceOnly) {
        // a table reached upward passes none of its own rows to links that
        // skip parent rows
        double[] amount = new double[tables.length];
        int[] kinds = new int[tables.length];
        amount[table] = rows;
        kinds[table] = kind;
        // The start table must be enterable even if the caller marked it.
        banned[table] = false;
        Flow flow = new Flow(new int[] {table}, amount, kinds, banned,
                referenceOnly ? table : -1);
        double sum = 0;
        double bytes = 0;
        boolean rowUnknown = false;
        boolean bytesUnknown = false;
        boolean overlap = false;
        int rk = EXACT;
        int bk = EXACT;
        for (int i = 0; i < tables.length; i++) {
            if (!flow.touched[i]) {
                continue;
            }
            overlap |= flow.overlap[i];
            if (Double.isNaN(flow.rows[i])) {
                rowUnknown = true;
            } else {
                sum = EstimateMath.add(sum, flow.rows[i]);
                rk = Math.max(rk, flow.kind[i]);
            }
            double b = bytesOf(i, flow.rows[i]);
            if (Double.isNaN(b)) {
                bytesUnknown = true;
            } else {
                bytes = EstimateMath.add(bytes, b);
                bk = Math.max(bk, byteKindOf(i, flow.rows[i], flow.kind[i]));
            }
        }
        List<Basis> basis = overlap ? List.of(Basis.of("OVERLAPPING_PATHS")) : List.of();
        return new Estimate(
                rowUnknown ? new Amount("UNKNOWN", Double.NaN, basis)
                        : amount(sum, overlap ? Math.max(rk, UPPER_BOUND) : rk, basis),
                bytesUnknown ? new Amount("UNKNOWN", Double.NaN, basis)
                        : amount(bytes, overlap ? Math.max(bk, UPPER_BOUND) : bk, basis),
                overlap ? "POSSIBLE" : "NONE");
    }

    /**
     * A backward search from the target over followed links first marks every table that can still
     * lead to it; then a depth-first search from each such seed lists routes that visit no table
     * twice and end at the first arrival. limit counts routes over all seeds and the visit budget
     * is shared too; hitting either stops the search and returns the routes so far as incomplete.
     * With limit 2 and three routes, the third arrival stops it.
     */
    public Paths pathsTo(java.util.UUID target, int limit) {
        Integer e = tableIndex.get(target);
        if (e == null || !reached[e]) {
            return new Paths(List.of(), true);
        }
        boolean[] leads = new boolean[tables.length];
        ArrayDeque<Integer> back = new ArrayDeque<>();
        leads[e] = true;
        back.add(e);
        while (!back.isEmpty()) {
            int t = back.poll();
            for (int l : linksFromChild[t]) {
                if (followsDown[l] && !leads[linkParent[l]]) {
                    leads[linkParent[l]] = true;
                    back.add(linkParent[l]);
                }
            }
            for (int l : linksFromParent[t]) {
                if (followsUp(l) && !leads[linkChild[l]]) {
                    leads[linkChild[l]] = true;
                    back.add(linkChild[l]);
                }
            }
        }
        ArrayList<PathRow> out = new ArrayList<>();
        int[] budget = {0};
        boolean complete = true;
        for (int s = 0; s < seeds.length && complete; s++) {
            if (!leads[seeds[s]]) {
                continue;
            }
            boolean[] on = new boolean[tables.length];
            on[seeds[s]] = true;
            complete = collect(seeds[s], e, leads, on, new ArrayList<>(List.of(s)), out, limit,
                    budget);
        }
        return new Paths(List.copyOf(out), complete);
    }

    /**
     * Returns false to abort the whole search; only tables marked in leads and not on the current
     * route are tried.
     */
    private boolean collect(int t, int end, boolean[] leads, boolean[] on, List<Integer> path,
            List<PathRow> out, int limit, int[] budget) {
        if (t == end) {
            if (out.size() >= limit) {
                return false;
            }
            int[] p = path.stream().mapToInt(Integer::intValue).toArray();
            out.add(new PathRow(token(p), tableIds[seeds[p[0]]], steps(p)));
            return true;
        }
        if (++budget[0] > PATH_VISITS) {
            return false;
        }
        if (startsWalks(t)) {
            for (int l : linksFromParent[t]) {
                int next = linkChild[l];
                if (followsDown[l] && !on[next] && leads[next]
                        && !enter(next, step(l, false), end, leads, on, path, out, limit, budget)) {
                    return false;
                }
            }
        }
        for (int l : linksFromChild[t]) {
            int next = linkParent[l];
            if (followsUp(l) && !on[next] && leads[next]
                        && !enter(next, step(l, true), end, leads, on, path, out, limit, budget)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extends the route by one step, recurses, then undoes the step so sibling branches see the
     * route as before.
     */
    private boolean enter(int next, int step, int end, boolean[] leads, boolean[] on,
            List<Integer> path, List<PathRow> out, int limit, int[] budget) {
        on[next] = true;
        path.add(step);
        boolean more = collect(next, end, leads, on, path, out, limit, budget);
        path.removeLast();
        on[next] = false;
        return more;
    }

    /** Links below a path's last table, descending through links decided
     * ALL or SUBSET. */
    public List<java.util.UUID> linksBelow(String token) {
        // Collects every downward link into a non-closed child, whatever its decision, from tables
        // reached by descending only through ALL or SUBSET links, stopping at tables that do not
        // start walks. It uses the effective decisions rather than the reached flags, and returns
        // ids in link index order.
        int[] path = parsePath(token);
        if (path == null) {
            throw new InvalidPath();
        }
        boolean[] seen = new boolean[tables.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int start = endOf(path);
        seen[start] = true;
        queue.add(start);
        TreeSet<Integer> out = new TreeSet<>();
        while (!queue.isEmpty()) {
            int t = queue.poll();
            if (!startsWalks(t)) {
                continue;
            }
            for (int l : linksFromParent[t]) {
                if (blocks(modes[linkChild[l]]) || links[l].selfReference()) {
                    continue; // a closed child or a self-reference has no descent
                }
                out.add(l);
                if (!seen[linkChild[l]]
                        && ("ALL".equals(effective[l]) || "SUBSET".equals(effective[l]))) {
                    seen[linkChild[l]] = true;
                    queue.add(linkChild[l]);
                }
            }
        }
        return out.stream().map(l -> links[l].id()).toList();
    }

    /** A display percentage of one amount in another; null when either is
     * unknown or the whole is zero. */
    public record Share(String kind, Double percent) {
    }

    /**
     * Clamped to 0..100; 250 of 1,000 gives 25.0. The share is EXACT only when both amounts are
     * EXACT.
     */
    public static Share share(Amount part, Amount whole) {
        if (!part.known() || !whole.known() || whole.amount() == 0) {
            return new Share("UNKNOWN", null);
        }
        double percent = Math.min(100, Math.max(0, part.amount() * 100 / whole.amount()));
        boolean exact = part.kind().equals("EXACT") && whole.kind().equals("EXACT");
        return new Share(exact ? "EXACT" : "ESTIMATE", percent);
    }
}
