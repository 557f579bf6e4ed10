package com.torneren.tdp.designer.core.release;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * What the modes and decisions make reachable from the start tables: the downward closure (a
 * child is reached only when its link is followed down) plus the parents of every reached table,
 * because a reached row references them.
 *
 * A parent with a blocking mode (EMPTY or EXCLUDE) is not reached; the link into it is reported
 * as a blocked parent.
 */
public final class Walk {

    /** A reached table and the link that first brought it in ({@code null} for a start table). */
    public record Reached(UUID tableId, UUID byLinkId) {
    }

    /** A link followed from a reached parent, with its decision (explicit, or inherited from the
     *  proposal's reason) and the proposal it would take if it were undecided. */
    public record ReachableLink(SourceFacts.Link link, String decision, boolean inherited,
                                Proposal proposal) {
        /**
         * True for inherited modes as well, so undecided() holds only links with neither kind of
         * mode.
         */
        public boolean decided() {
            return decision != null;
        }
    }

    /** A non-binding suggestion for a link. The reason is a stable code, the text is for people. */
    public record Proposal(Optional<String> mode, ProposalReason code, String reason) {
    }

    public enum ProposalReason {
        SELF_REFERENCE, REFERENCE_ONLY_PARENT, PART_OF_PARENT,
        DOWN_FROM_START, OTHER_PARENT, NO_SIGNAL
    }

    /** A link into a parent whose mode is EMPTY or EXCLUDE. */
    public record BlockedParent(SourceFacts.Link link, String mode) {
    }

    /**
     * Insertion order: the starts in the iteration order of the modes map, then tables as they are
     * first reached.
     */
    private final Map<UUID, Reached> reached;
    private final List<ReachableLink> links;
    private final List<BlockedParent> blockedParents;

    private Walk(Map<UUID, Reached> reached, List<ReachableLink> links, List<BlockedParent> blockedParents) {
        this.reached = reached;
        this.links = links;
        this.blockedParents = blockedParents;
    }

    public Collection<Reached> reached() {
        return reached.values();
    }

    public boolean reaches(UUID tableId) {
        return reached.containsKey(tableId);
    }

    public List<ReachableLink> links() {
        return links;
    }

    /** The links with neither a decision nor an inherited mode. */
    public List<ReachableLink> undecided() {
        return links.stream().filter(link -> !link.decided()).toList();
    }

    public List<BlockedParent> blockedParents() {
        return blockedParents;
    }

    public static Walk of(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, List<SourceFacts.Key> keys) {
        return of(modes, decisions, links, keys, Set.of());
    }

    /** Walks with explicit decisions and inherited modes only; proposals are not followed.
     *  Links in {@code notForParentRows}, like inherited ones, are followed down only from a
     *  table that is itself reached downward. */
    public static Walk of(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, List<SourceFacts.Key> keys, Set<UUID> notForParentRows) {
        return resolve(modes, decisions, links, keys, notForParentRows, false);
    }

    /** Like {@link #of}, but an undecided link takes its proposal as its mode. Decided links win. */
    public static Walk withProposals(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, List<SourceFacts.Key> keys) {
        return withProposals(modes, decisions, links, keys, Set.of());
    }

    /** {@link #withProposals} with {@code notForParentRows} honoured as in {@link #of}. */
    public static Walk withProposals(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, List<SourceFacts.Key> keys, Set<UUID> notForParentRows) {
        return resolve(modes, decisions, links, keys, notForParentRows, true);
    }

    private static Walk resolve(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, List<SourceFacts.Key> keys, Set<UUID> notForParentRows, boolean takeProposals) {
        // Proposals are computed before the walk with the same notForParentRows, so every link has
        // one.
        return walk(modes, decisions, links, proposals(modes, decisions, links, keys, notForParentRows), notForParentRows, takeProposals);
    }

    private static Walk walk(Map<UUID, String> modes, Map<UUID, String> decisions, List<SourceFacts.Link> links, Map<UUID, Proposal> proposals, Set<UUID> notForParentRows, boolean takeProposals) {
        // Outgoing is keyed by parent and incoming by child: going down means from parent to
        // child.
        Map<UUID, List<SourceFacts.Link>> outgoing = new HashMap<>();
        Map<UUID, List<SourceFacts.Link>> incoming = new HashMap<>();
        for (var link : links) {
            outgoing.computeIfAbsent(link.parentTableId(), id -> new ArrayList<>()).add(link);
            incoming.computeIfAbsent(link.childTableId(), id -> new ArrayList<>()).add(link);
        }
        LinkedHashMap<UUID, Reached> reached = new LinkedHashMap<>();
        var queue = new ArrayDeque<UUID>();
        var down = new HashSet<UUID>();
        // ROOT and ALL_ROWS tables are the starts, but only ROOT counts as reached downward. Any
        // other mode here starts nothing.
        modes.forEach((start, mode) -> {
            if (mode.equals("ROOT") || mode.equals("ALL_ROWS")) {
                reached.put(start, new Reached(start, null));
                queue.add(start);
            }
            if (mode.equals("ROOT")) {
                down.add(start);
            }
        });
        var reachable = new LinkedHashMap<UUID, ReachableLink>();
        var blocked = new ArrayList<BlockedParent>();
        while (!queue.isEmpty()) {
            UUID table = queue.poll();
            // A table without a mode is expanded like a ROOT one.
            String mode = modes.get(table);
            // An ALL_ROWS table is not expanded downward; its parents still come along below.
            if (!"ALL_ROWS".equals(mode)) {
                for (var link : outgoing.getOrDefault(table, List.of())) {
                    String childMode = modes.get(link.childTableId());
                    // An EMPTY or EXCLUDE child is no runtime endpoint and brings no rows along.
                    if (blocks(childMode)) {
                        continue;
                    }
                    String decision = decisions.get(link.id());
                    Proposal proposal = proposals.get(link.id());
                    // Without a decision, the mode is inherited from the proposal's reason.
                    boolean inherited = decision == null;
                    if (inherited) {
                        decision = inheritedMode(proposal);
                    }
                    // The flag is set only when a mode was actually inherited. OTHER_PARENT and
                    // NO_SIGNAL links stay null here and show in undecided(), even when a proposal
                    // is taken just below.
                    reachable.put(link.id(), new ReachableLink(link, decision, inherited && decision != null, proposal));
                    // Proposals are followed only when taken as binding.
                    if (decision == null && takeProposals) {
                        decision = proposal.mode().orElse(null);
                    }
                    // Only ALL or SUBSET is followed. A link without an explicit decision,
                    // including one carrying a taken proposal, counts as inherited here. Such a
                    // link, or one in notForParentRows, is followed only from a table already
                    // reached downward.
                    if (("ALL".equals(decision) || "SUBSET".equals(decision))
                            && (!(inherited || notForParentRows.contains(link.id())) || down.contains(table))) {
                        // A child that is already reached but newly down is queued again so its
                        // own links are reconsidered with down status. A table is therefore polled
                        // at most twice.
                        if (!link.selfReference() && down.add(link.childTableId()) && reached.containsKey(link.childTableId())) {
                            queue.add(link.childTableId());
                        }
                        // The first link that reaches a table is kept as its byLinkId; later ones
                        // change nothing.
                        add(reached, queue, link.childTableId(), link.id(), modes);
                    }
                }
            }
            // Every reached table pulls in all of its parents, whatever the decisions on those
            // links. A blocked parent is reported and, through add(), never reached. Parents never
            // become down.
            for (var link : incoming.getOrDefault(table, List.of())) {
                String parentMode = modes.get(link.parentTableId());
                if (blocks(parentMode)) {
                    blocked.add(new BlockedParent(link, parentMode));
                }
                add(reached, queue, link.parentTableId(), link.id(), modes);
            }
        }
        return new Walk(reached, List.copyOf(reachable.values()), List.copyOf(blocked));
    }

    private static String inheritedMode(Proposal proposal) {
        return switch (proposal.code()) {
            case SELF_REFERENCE, REFERENCE_ONLY_PARENT -> "NONE";
            case PART_OF_PARENT, DOWN_FROM_START -> "ALL";
            // OTHER_PARENT proposes NONE, yet nothing is inherited from it: the link stays
            // undecided.
            case OTHER_PARENT, NO_SIGNAL -> null;
        };
    }

    private static boolean blocks(String mode) {
        // A null mode, meaning no mode at all, never blocks.
        return "EMPTY".equals(mode) || "EXCLUDE".equals(mode);
    }

    private static void add(Map<UUID, Reached> reached, ArrayDeque<UUID> queue, UUID table, UUID link, Map<UUID, String> modes) {
        // A blocked table is never reached, and a table is reached only once.
        if (!reached.containsKey(table) && !blocks(modes.get(table))) {
            reached.put(table, new Reached(table, link));
            queue.add(table);
        }
    }

    /**
     * Suggests a mode for every link, from the downward closure, the tables that carry rows,
     * and ownership by primary key or a declared cascading delete.
     */
    public static Map<UUID, Proposal> proposals(
            Map<UUID, String> modes,
            Map<UUID, String> decisions,
            List<SourceFacts.Link> links,
            List<SourceFacts.Key> keys) {
        return proposals(modes, decisions, links, keys, Set.of());
    }

    /** {@link #proposals} with links in {@code notForParentRows} followed down only from a table
     *  that is itself reached downward. */
    public static Map<UUID, Proposal> proposals(
            Map<UUID, String> modes,
            Map<UUID, String> decisions,
            List<SourceFacts.Link> links,
            List<SourceFacts.Key> keys,
            Set<UUID> notForParentRows) {
        var down = new HashSet<UUID>();
        var withRows = new HashSet<UUID>();
        // Proposals never feed back into this reach: only explicit decisions and down status
        // count.
        reachDownward(modes, decisions, links, notForParentRows, down, withRows);

        Map<UUID, Set<UUID>> primary = new HashMap<>();
        for (var key : keys) {
            if (key.kind().equals("PK")) {
                // Only the first PK per table is kept; repeated column ids collapse in the set.
                primary.putIfAbsent(key.tableId(), Set.copyOf(key.columnIds()));
            }
        }
        var owners = new HashMap<UUID, Integer>();
        for (var link : links) {
            // Self-references are left out of the count. Their otherOwner value below is never
            // used, because propose returns for them first.
            if (!link.selfReference() && owns(link, primary)) {
                owners.merge(link.childTableId(), 1, Integer::sum);
            }
        }

        var out = new HashMap<UUID, Proposal>();
        for (var link : links) {
            boolean owned = owns(link, primary);
            // Another owner exists exactly when this link is not the only owning one.
            boolean otherOwner = owners.getOrDefault(link.childTableId(), 0) - (owned ? 1 : 0) > 0;
            out.put(link.id(), propose(link, owned, otherOwner, down.contains(link.parentTableId()),
                    withRows.contains(link.parentTableId()), modes.get(link.parentTableId())));
        }
        return out;
    }

    /**
     * The order decides the result. Self-reference goes first, then reference-only parent over
     * ownership, then owned over otherOwner, so an owning link with a co-owner still gets ALL.
     */
    private static Proposal propose(SourceFacts.Link link, boolean owned, boolean otherOwner, boolean down, boolean rows, String parentMode) {
        if (link.selfReference()) {
            return new Proposal(Optional.of("NONE"), ProposalReason.SELF_REFERENCE,
                    "A self-reference: the rows above a selected row are taken anyway");
        }
        // The parent carries rows but is neither reached downward nor an ALL_ROWS start.
        if (rows && !down && !"ALL_ROWS".equals(parentMode)) {
            return new Proposal(Optional.of("NONE"), ProposalReason.REFERENCE_ONLY_PARENT,
                    "The parent is only a reference: its children could pull in unrelated rows");
        }
        if (down && owned) {
            return new Proposal(Optional.of("ALL"), ProposalReason.PART_OF_PARENT,
                    "The child is part of the parent: its key or a cascading delete");
        }
        if (down) {
            return new Proposal(Optional.of("ALL"), ProposalReason.DOWN_FROM_START,
                    "Going down from a start table: business data might get lost otherwise");
        }
        if (owned) {
            return new Proposal(Optional.of("ALL"), ProposalReason.PART_OF_PARENT,
                    "The child is part of the parent: its key or a cascading delete");
        }
        if (otherOwner) {
            return new Proposal(Optional.of("NONE"), ProposalReason.OTHER_PARENT,
                    "The child already belongs to another parent");
        }
        return new Proposal(Optional.empty(), ProposalReason.NO_SIGNAL, "No signal: a person decides");
    }

    private static boolean owns(SourceFacts.Link link, Map<UUID, Set<UUID>> primary) {
        var key = primary.getOrDefault(link.childTableId(), Set.of());
        // A link with no pairs counts as key-owning whenever the child has a PK, because allMatch
        // on an empty stream is true.
        boolean keyOwner = !key.isEmpty()
                && link.pairs().stream().allMatch(p -> key.contains(p.childColumnId()));
        // A cascading delete makes the parent an owner only when the link's origin is DECLARED.
        boolean lifecycleOwner = link.origin().equals("DECLARED") && link.cascadeDelete();
        return keyOwner || lifecycleOwner;
    }

    /** The tables reached downward from the start tables: along decided links that are not
     *  {@code NONE}, and along undecided links from a table that is itself reached downward.
     *  Proposals are not followed. */
    public static Set<UUID> reachedDownward(
            Map<UUID, String> modes,
            Map<UUID, String> decisions,
            List<SourceFacts.Link> links,
            Set<UUID> notForParentRows) {
        var down = new HashSet<UUID>();
        // The rows set is built and then dropped.
        reachDownward(modes, decisions, links, notForParentRows, down, new HashSet<>());
        return down;
    }

    /** Fills {@code down} with the tables reached downward and {@code withRows} with the tables
     *  that carry rows: the starts, the parents of every table with rows, and followed children.
     *  ALL_ROWS tables and blocked tables are not expanded downward. */
    private static void reachDownward(
            Map<UUID, String> modes,
            Map<UUID, String> decisions,
            List<SourceFacts.Link> links,
            Set<UUID> notForParentRows,
            Set<UUID> down,
            Set<UUID> withRows) {
        Map<UUID, List<SourceFacts.Link>> outgoing = new HashMap<>();
        Map<UUID, List<SourceFacts.Link>> incoming = new HashMap<>();
        for (var link : links) {
            outgoing.computeIfAbsent(link.parentTableId(), id -> new ArrayList<>()).add(link);
            incoming.computeIfAbsent(link.childTableId(), id -> new ArrayList<>()).add(link);
        }
        var work = new ArrayDeque<UUID>();
        // ROOT carries rows and is down. ALL_ROWS carries rows only. Neither tables without a mode
        // nor other modes start anything.
        modes.forEach((start, mode) -> {
            if (mode.equals("ROOT")) {
                down.add(start);
                withRows.add(start);
                work.add(start);
            } else if (mode.equals("ALL_ROWS")) {
                // Its own rows only; its parents still come along.
                withRows.add(start);
                work.add(start);
            }
        });
        while (!work.isEmpty()) {
            UUID table = work.poll();
            for (var link : incoming.getOrDefault(table, List.of())) {
                // Parents gain rows but never down status. A blocked parent gets neither.
                if (!blocks(modes.get(link.parentTableId())) && withRows.add(link.parentTableId())) {
                    work.add(link.parentTableId());
                }
            }
            // An ALL_ROWS table is not a context to expand downward from.
            if ("ALL_ROWS".equals(modes.get(table))) {
                continue;
            }
            for (var link : outgoing.getOrDefault(table, List.of())) {
                UUID child = link.childTableId();
                // Self-references never change down status.
                if (blocks(modes.get(child)) || link.selfReference()) {
                    continue;
                }
                // Links not meant to bring parent rows are followed only from a table reached downward.
                if (notForParentRows.contains(link.id()) && !down.contains(table)) {
                    continue;
                }
                // An undecided link is followed only from a table reached downward.
                String decision = decisions.get(link.id());
                // Any explicit decision other than NONE follows here, even from a table that only
                // carries rows, and makes the child down.
                boolean follows = decision != null ? !decision.equals("NONE") : down.contains(table);
                if (follows) {
                    boolean newlyDown = down.add(child);
                    // Expand the child again when it newly carries rows or is newly reached downward.
                    if (withRows.add(child) || newlyDown) {
                        work.add(child);
                    }
                }
            }
        }
    }
}
