package com.torneren.tdp.designer.core.treatment;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.BuiltInRules;
import com.torneren.tdp.designer.core.rules.ColumnFacts;
import com.torneren.tdp.designer.core.rules.RuleCheck;
import com.torneren.tdp.designer.core.rules.RuleFitting;
import com.torneren.tdp.designer.core.rules.RuleSpec;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The column review of a release: one row per column with its proposal, choice and origin,
 * and the filtering, searching, grouping and counting of the review on those rows.
 */
public final class ColumnReview {

    /** The score from which a finding counts as certain. */
    public static final double HIGH_CERTAINTY = 0.8;
    /** The score from which a finding is shown as a suggestion. */
    public static final double REVIEW_SCORE = 0.5;

    public static final String OPEN = "OPEN";
    public static final String CHOSEN = "CHOSEN";
    public static final String ACCEPTED = "ACCEPTED";
    public static final String BY_RULE = "BY_RULE";

    private ColumnReview() {
    }

    /** A finding on a column, as shown in the review. */
    public record Finding(UUID columnId, String domainCode, double score) {
    }

    /** The released TDP type with the relevant parts. */
    public record Type(UUID id, String code, String name, String domainCode, UUID parentId,
                       String sensitivity) {

        /** A type without a sensitivity. */
        public Type(UUID id, String code, String name, String domainCode, UUID parentId) {
            this(id, code, name, domainCode, parentId, null);
        }
    }

    /** A persisted choice; {@code treatmentToken} is null when built without one. */
    public record Decision(UUID columnId, String state, RuleSpec spec, String keepReason,
                           String decidedBy, java.time.Instant decidedAt, String treatmentToken) {

        public Decision(UUID columnId, String state, RuleSpec spec, String keepReason,
                        String decidedBy, java.time.Instant decidedAt) {
            this(columnId, state, spec, keepReason, decidedBy, decidedAt, null);
        }
    }

    /**
     * Everything known about the columns: facts, findings, types, rules and choices.
     * {@code policy} may be null, then no policy decides a column.
     */
    public record Inputs(
            SourceFacts facts,
            List<Finding> findings,
            Map<UUID, List<UUID>> acceptedTypes,
            Set<UUID> classifiedSensitive,
            List<SourceFacts.Key> keys,
            List<SourceFacts.Link> links,
            Map<UUID, Type> types,
            Map<UUID, RuleSpec> globalRules,
            Map<UUID, Decision> decisions,
            Map<UUID, Boolean> emptyTables,
            Set<UUID> newColumns,
            List<Algorithm> catalog,
            Map<UUID, FormatProposal.Stats> stats,
            Map<UUID, TargetType> targetTypes,
            Map<UUID, SourceChangeMark> sourceChanges,
            ColumnPolicy.Settings policy
    ) {

        /** Without policy settings. */
        public Inputs(SourceFacts facts, List<Finding> findings,
                      Map<UUID, List<UUID>> acceptedTypes, Set<UUID> classifiedSensitive,
                      List<SourceFacts.Key> keys, List<SourceFacts.Link> links,
                      Map<UUID, Type> types, Map<UUID, RuleSpec> globalRules,
                      Map<UUID, Decision> decisions, Map<UUID, Boolean> emptyTables,
                      Set<UUID> newColumns, List<Algorithm> catalog,
                      Map<UUID, FormatProposal.Stats> stats, Map<UUID, TargetType> targetTypes,
                      Map<UUID, SourceChangeMark> sourceChanges) {
            // Without settings no policy decides any column.
            this(facts, findings, acceptedTypes, classifiedSensitive, keys, links, types,
                    globalRules, decisions, emptyTables, newColumns, catalog, stats, targetTypes,
                    sourceChanges, null);
        }

        /** Without source change marks. */
        public Inputs(SourceFacts facts, List<Finding> findings,
                      Map<UUID, List<UUID>> acceptedTypes, Set<UUID> classifiedSensitive,
                      List<SourceFacts.Key> keys, List<SourceFacts.Link> links,
                      Map<UUID, Type> types, Map<UUID, RuleSpec> globalRules,
                      Map<UUID, Decision> decisions, Map<UUID, Boolean> emptyTables,
                      Set<UUID> newColumns, List<Algorithm> catalog,
                      Map<UUID, FormatProposal.Stats> stats, Map<UUID, TargetType> targetTypes) {
            // Every column is then without a source change mark.
            this(facts, findings, acceptedTypes, classifiedSensitive, keys, links, types,
                    globalRules, decisions, emptyTables, newColumns, catalog, stats, targetTypes,
                    Map.of());
        }

        /** Without target types. */
        public Inputs(SourceFacts facts, List<Finding> findings,
                      Map<UUID, List<UUID>> acceptedTypes, Set<UUID> classifiedSensitive,
                      List<SourceFacts.Key> keys, List<SourceFacts.Link> links,
                      Map<UUID, Type> types, Map<UUID, RuleSpec> globalRules,
                      Map<UUID, Decision> decisions, Map<UUID, Boolean> emptyTables,
                      Set<UUID> newColumns, List<Algorithm> catalog,
                      Map<UUID, FormatProposal.Stats> stats) {
            this(facts, findings, acceptedTypes, classifiedSensitive, keys, links, types,
                    globalRules, decisions, emptyTables, newColumns, catalog, stats, Map.of());
        }

        /** Without statistics. */
        public Inputs(SourceFacts facts, List<Finding> findings,
                      Map<UUID, List<UUID>> acceptedTypes, Set<UUID> classifiedSensitive,
                      List<SourceFacts.Key> keys, List<SourceFacts.Link> links,
                      Map<UUID, Type> types, Map<UUID, RuleSpec> globalRules,
                      Map<UUID, Decision> decisions, Map<UUID, Boolean> emptyTables,
                      Set<UUID> newColumns, List<Algorithm> catalog) {
            this(facts, findings, acceptedTypes, classifiedSensitive, keys, links, types,
                    globalRules, decisions, emptyTables, newColumns, catalog, Map.of());
        }

        /** The same inputs with other policy settings. */
        public Inputs withPolicy(ColumnPolicy.Settings policy) {
            return new Inputs(facts, findings, acceptedTypes, classifiedSensitive, keys, links,
                    types, globalRules, decisions, emptyTables, newColumns, catalog, stats,
                    targetTypes, sourceChanges, policy);
        }
    }

    /** One column of the review. */
    public record Row(
            UUID columnId,
            UUID tableId,
            String schema,
            String table,
            String tableComment,
            String column,
            String columnComment,
            String nativeType,
            ValueType valueType,
            String typeCode,
            String typeName,
            Double certainty,
            boolean sensitive,
            RuleSpec proposal,
            String proposalSource,
            String state,
            RuleSpec chosen,
            String keepReason,
            String decidedBy,
            java.time.Instant decidedAt,
            Boolean tableEmpty,
            boolean newColumn,
            boolean changedFromProposal,
            String ruleReason,
            boolean key,
            boolean nullable,
            Long charLength,
            Integer numericPrecision,
            Integer numericScale,
            String treatmentToken,
            List<SourceFacts.HiddenSource> hiddenSources,
            LogicalType sourceLogicalType,
            TargetType targetType,
            TargetFit targetTypeFit,
            SourceChangeMark sourceChange,
            String valueKind,
            String policyResult
    ) {

        /** Whether the column is decided - by the person or by a rule. */
        public boolean decided() {
            // A CHOSEN state is still undecided until it is accepted.
            return state.equals(ACCEPTED) || state.equals(BY_RULE);
        }

        /** What applies: the choice before a suggestion. */
        public RuleSpec effective() {
            // A choice wins over the proposal even when the proposal is newer.
            return chosen != null ? chosen : proposal;
        }

        /** The same column with another proposal. */
        Row withProposal(RuleSpec replacement) {
            // The origin and policy outcome stay, so a following column keeps its ENGINE origin.
            return withProposal(replacement, proposalSource, policyResult);
        }

        /** The same column without proposal, left open by the policy. */
        public Row withPolicyConflict() {
            // Clears both the proposal and its origin and records the OPEN outcome.
            return withProposal(null, null, ColumnPolicy.Result.OPEN.name());
        }

        /** The same column with replaced proposal including origin and policy outcome. */
        private Row withProposal(RuleSpec replacement, String originLabel, String outcomeLabel) {
            return new Row(columnId, tableId, schema, table, tableComment, column,
                    columnComment, nativeType, valueType, typeCode, typeName, certainty,
                    sensitive, replacement, originLabel, state, chosen, keepReason, decidedBy,
                    decidedAt, tableEmpty, newColumn, changedFromProposal, ruleReason, key,
                    nullable, charLength, numericPrecision, numericScale, treatmentToken,
                    hiddenSources, sourceLogicalType, targetType, targetTypeFit, sourceChange,
                    valueKind, outcomeLabel);
        }

        /** Whether a key column has a proposal other than keeping its value. */
        public boolean overridable() {
            // This holds only for columns a rule decided as keys.
            return "KEY".equals(ruleReason) && proposal != null && !proposal.code().equals("KEEP");
        }

        /** Whether the column keeps its value as a deliberate choice. */
        public boolean kept() {
            // A keep decided by a rule does not count as kept.
            return state.equals(ACCEPTED) && chosen != null && chosen.code().equals("KEEP");
        }
    }

    /** Whether the fixed column type can hold the source type. */
    public record TargetFit(String level, String reason) {

        /**
         * The fit of an optional target type: null without a target, NONE when the source
         * type is unknown.
         */
        public static TargetFit assess(LogicalType source, TargetType target) {
            if (target == null) {
                return null;
            }
            if (source == null) {
                return new TargetFit("NONE", "The source native type is unknown");
            }
            // A narrowed fit reports NARROWED instead of its level name.
            var fit = TypeOverride.assess(source, target.logical(), TypeOverride.narrowingAllowed());
            return new TargetFit(fit.narrowed() ? "NARROWED" : fit.fit().level().name(),
                    fit.fit().reason());
        }
    }

    /** The selection for a display. {@code tab} separates the undecided from the decided. */
    public record Query(
            String tab,
            String filter,
            String search,
            String groupBy,
            String groupKey,
            String sort,
            int limit,
            int offset,
            boolean highCertaintyOnly
    ) {

        /** Without the high certainty limit. */
        public Query(String tab, String filter, String search, String groupBy, String groupKey,
                     String sort, int limit, int offset) {
            this(tab, filter, search, groupBy, groupKey, sort, limit, offset, false);
        }
    }

    /** The counts shown above the rows and prefixed to the filter names. */
    public record Counts(long toDecide, long decided, long unclassified, long lowCertainty,
                         long emptyTables, long newColumns, long accepted, long changed,
                         long kept, long byRule, long hiddenSourcesToDecide,
                         long hiddenSourcesDecided, long sourceChanged, long nothingFits) {
    }

    /**
     * A source change that closes by accepting a treatment closes by confirming instead
     * when a rule decides the column.
     */
    private static SourceChangeMark mark(SourceChangeMark sourceChange, String ruleReason) {
        // The mark is only rewritten when a rule decides the column and the change would close by
        // accepting a treatment.
        if (sourceChange == null || ruleReason == null || !"ACCEPT_TREATMENT".equals(sourceChange.closesBy())) {
            return sourceChange;
        }
        return new SourceChangeMark(sourceChange.changeId(), sourceChange.change(), sourceChange.scanSeq(),
                sourceChange.revision(), sourceChange.severity(), "CONFIRM");
    }

    /** The mark of a source change on a column; {@code closesBy} names how it is closed. */
    public record SourceChangeMark(java.util.UUID changeId, String change, Long scanSeq, long revision,
                            String severity, String closesBy) {
    }

    /** One group with its own counts. */
    public record Group(String key, String label, long total, long open, long acceptable,
                        long acceptableHigh, long masked, long kept,
                        long changed) {
    }

    /** One page of rows, with counts over the search and groups over the matching rows. */
    public record Page(List<Row> rows, long total, Counts counts, List<Group> groups,
                       long revision) {
    }

    /**
     * The links between columns: the parent of each child column, the referenced key columns,
     * and the remembered end of each parent chain. Cycles are broken by
     * {@link Resolver#circleLeaders}.
     */
    public static final class References {

        private final Map<UUID, UUID> parents = new HashMap<>();
        private final Map<UUID, UUID> terminals = new HashMap<>();
        private final Set<UUID> keys = new HashSet<>();

        /** Reads the column pairs of the links. */
        public References(List<SourceFacts.Link> links) {
            for (var link : links) {
                for (var pair : link.pairs()) {
                    // When a child column appears in several links, the first link read keeps it;
                    // later parents are ignored.
                    parents.putIfAbsent(pair.childColumnId(), pair.parentColumnId());
                    keys.add(pair.parentColumnId());
                }
            }
            // Removing the circle leaders from the parents breaks every cycle, so each parent
            // chain has an end and terminal() cannot loop.
            Resolver.circleLeaders(parents).forEach(parents::remove);
        }

        /** The requested columns plus the ends of their parent chains. */
        public Set<UUID> withParents(Set<UUID> requested) {
            // A column without a parent is its own end, so it stays in the result.
            var withKeys = new HashSet<>(requested);
            for (var column : requested) {
                withKeys.add(terminal(column));
            }
            return Set.copyOf(withKeys);
        }

        /** The end of the parent chain of a column; remembers it for every column walked. */
        private UUID terminal(UUID column) {
            // Walks up the parent chain until it reaches a column with a remembered end or a
            // column without a parent. This ends because the constructor removed the circle
            // leaders from the parents.
            UUID last = column;
            while (!terminals.containsKey(last) && parents.containsKey(last)) {
                last = parents.get(last);
            }
            // When the walk stopped on a remembered column, its remembered end is the answer;
            // otherwise the last column walked is the end itself.
            var answer = terminals.getOrDefault(last, last);
            var step = column;
            // Remembers the answer for every column on the path except the stop, so later calls
            // return at once. For a -> b -> c, terminal(a) stores a and b as ending at c, and
            // terminal(b) then stops at once on b.
            while (!step.equals(last)) {
                terminals.put(step, answer);
                step = parents.get(step);
            }
            return answer;
        }
    }

    /** The whole review: every column with proposal, choice and origin. */
    public static List<Row> rows(Inputs in) {
        return rows(in, new References(in.links()), null);
    }

    /**
     * The rows per column.
     *
     * @param in the source facts, findings and decisions to render the review from
     * @param references the links: which column follows a parent, and which column is a key
     * @param selected only these columns; {@code null} renders every column
     * @return one {@link Row} per rendered column with its proposal, origin, and policy outcome
     */
    public static List<Row> rows(Inputs in, References references, Set<UUID> selected) {
        var facts = in.facts();
        var tableById = new HashMap<UUID, SourceFacts.Table>();
        facts.tables().forEach(t -> tableById.put(t.id(), t));

        // The parent columns of links count as keys together with the declared key columns.
        var keys = new HashSet<>(references.keys);
        for (var key : in.keys()) {
            keys.addAll(key.columnIds());
        }
        // Classified columns and certain findings in a sensitive domain count as sensitive.
        var sensitive = new HashSet<>(in.classifiedSensitive());
        var sensitiveCodes = PrivacyCoverage.sensitiveDomains(
                in.types().values().stream()
                        .map(t -> new Draft.Type(t.id(), t.code(),
                                t.parentId(), t.domainCode(), t.sensitivity()))
                        .toList());
        for (var finding : in.findings()) {
            // Findings from HIGH_CERTAINTY up in a sensitive domain mark the column sensitive.
            // Findings from REVIEW_SCORE up to below HIGH_CERTAINTY are shown but do not mark it.
            if (finding.score() >= HIGH_CERTAINTY && sensitiveCodes.contains(finding.domainCode())) {
                sensitive.add(finding.columnId());
            }
        }

        // the best finding per column, from the review score up
        var bestFinding = new HashMap<UUID, Finding>();
        for (var finding : in.findings()) {
            if (finding.score() >= REVIEW_SCORE) {
                // On equal scores the finding met first stays.
                bestFinding.merge(finding.columnId(), finding,
                        (a, b) -> a.score() >= b.score() ? a : b);
            }
        }

        var typeByDomain = new HashMap<String, Type>();
        for (var tdpType : in.types().values()) {
            if (tdpType.domainCode() != null) {
                // When several types share a domain, the first one in the iteration order of the
                // types map stands for it.
                typeByDomain.putIfAbsent(tdpType.domainCode(), tdpType);
            }
        }
        var algorithm = new HashMap<String, Algorithm>();
        // Algorithms are keyed by code and version, for example "MASK#2"; a spec whose pair is
        // missing does not fit.
        in.catalog().forEach(a -> algorithm.put(a.code() + "#" + a.version(), a));

        var swapTables = Resolver.swapKeyTables(facts, in.keys());
        var rows = new ArrayList<Row>(selected == null ? facts.columns().size() : selected.size());
        for (var column : facts.columns()) {
            if (selected != null && !selected.contains(column.id())) {
                continue;
            }
            var table = tableById.get(column.tableId());
            // Columns whose table is not among the facts get no row.
            if (table == null) {
                continue;
            }
            var finding = bestFinding.get(column.id());
            var accepted = in.acceptedTypes().getOrDefault(column.id(), List.of());
            // The first accepted type wins over a type derived from the best finding's domain.
            var tdpType = accepted.isEmpty() ? null : in.types().get(accepted.getFirst());
            if (tdpType == null && finding != null) {
                tdpType = typeByDomain.get(finding.domainCode());
            }
            var decision = in.decisions().get(column.id());
            var isSensitive = sensitive.contains(column.id());
            var isKey = keys.contains(column.id());
            // Computed columns, columns following a parent and undecided non-sensitive keys
            // are decided by rule.
            var ruleReason = column.computed() ? "COMPUTED"
                    : references.parents.containsKey(column.id()) ? "FOLLOWS_KEY"
                    : isKey && !isSensitive && decision == null ? "KEY" : null;
            // Any rule reason gives the TECHNICAL key role, including for computed columns that
            // are not keys.
            var columnFacts = columnFacts(facts.engine(), column, ruleReason, isKey);
            // fits a spec to its algorithm and the recognized values of the column
            UnaryOperator<RuleSpec> fitted = spec -> RuleFitting.apply(spec,
                    algorithm.get(spec.code() + "#" + spec.version()), facts.recognized().get(column.id()), isKey);
            RuleSpec proposal = null;
            String proposalSource = null;
            if (ruleReason != null) {
                // a key gets the key default, the other rule reasons keep the value
                proposal = ruleReason.equals("KEY") ? fitted.apply(Resolver.keyDefault(column)) : RuleSpec.keep();
                proposalSource = "ENGINE";
            } else if (tdpType != null) {
                var rule = ruleFor(tdpType, in.types(), in.globalRules(), columnFacts).map(fitted);
                // A rule that could generate a new enum label, or that does not fit the column, is
                // dropped, and the column falls through to the format proposal.
                if (rule.isPresent() && !column.mayGenerateNewEnumLabel(rule.get().code())
                        && fits(rule.get(), algorithm, columnFacts)) {
                    proposal = rule.get();
                    proposalSource = "RULE";
                }
            }
            var stats = in.stats().getOrDefault(column.id(), FormatProposal.Stats.NONE);
            var singleColumnKey = swapTables.contains(table.id());
            var checks = facts.checked().getOrDefault(column.id(), 0);
            // The format proposal is only tried when neither a rule reason nor a type rule gave a
            // proposal.
            if (ruleReason == null && proposal == null) {
                var from = FormatProposal.of(column, stats, singleColumnKey, isKey, isSensitive, checks).map(fitted);
                if (from.isPresent() && fits(from.get(), algorithm, columnFacts)) {
                    proposal = from.get();
                    proposalSource = "FORMAT";
                }
            }
            // A rule reason overrides any stored decision, and the decision's spec is then ignored
            // as the choice too (see chosen below).
            var state = ruleReason != null ? BY_RULE
                    : decision == null ? OPEN : decision.state();
            var kind = ColumnPolicy.kind(column, tdpType != null || isSensitive, proposalSource, ruleReason, stats,
                    singleColumnKey, isKey, checks);
            String policyResult = null;
            // the policy decides only open columns that no rule decides
            if (in.policy() != null && ruleReason == null && OPEN.equals(state)) {
                var outcome = ColumnPolicy.outcome(in.policy(), kind, proposal, column, singleColumnKey, isKey,
                        spec -> fits(fitted.apply(spec), algorithm, columnFacts));
                proposal = outcome.spec() == null ? null : fitted.apply(outcome.spec());
                proposalSource = proposal == null ? null : "POLICY";
                policyResult = outcome.result().name();
            }
            var chosen = decision != null && ruleReason == null ? decision.spec() : null;
            // A choice counts as changed when there is no proposal or when the fitted choice
            // writes something other than the proposal.
            var changed = ACCEPTED.equals(state) && chosen != null
                    && (proposal == null || !same(fitted.apply(chosen), proposal));
            var source = column.logicalType();
            var target = in.targetTypes().get(column.id());
            rows.add(new Row(column.id(), table.id(), table.schema(), table.name(), table.comment(),
                    column.name(), column.comment(), column.nativeType(), column.valueType(),
                    tdpType == null ? null : tdpType.code(),
                    tdpType == null ? null : tdpType.name(),
                    finding == null ? null : finding.score(), isSensitive, proposal, proposalSource, state, chosen,
                    decision == null ? null : decision.keepReason(),
                    decision == null ? null : decision.decidedBy(),
                    decision == null ? null : decision.decidedAt(),
                    in.emptyTables().get(table.id()), in.newColumns().contains(column.id()),
                    changed, ruleReason, isKey, column.nullable(), column.charLength(),
                    column.numericPrecision(), column.numericScale(),
                    decision == null ? "none" : decision.treatmentToken(),
                    column.hiddenSources(), source, target, TargetFit.assess(source, target),
                    mark(in.sourceChanges().get(column.id()), ruleReason), kind.name(), policyResult));
        }
        // Without any parent links no column follows a key, so the rows are final.
        if (references.parents.isEmpty()) {
            return rows;
        }
        // A column following a key shows the treatment of the end of its parent chain.
        var byColumn = new HashMap<UUID, Row>();
        rows.forEach(row -> byColumn.put(row.columnId(), row));
        // The map was filled before any replacement, so each following column reads the unreplaced
        // row of its chain end. The origin and policy outcome of the following column stay as they
        // were.
        rows.replaceAll(row -> "FOLLOWS_KEY".equals(row.ruleReason())
                ? row.withProposal(followedRule(references.terminal(row.columnId()), byColumn, algorithm, facts)) : row);
        return rows;
    }

    /** The treatment a following column takes from its key column. */
    private static RuleSpec followedRule(UUID terminal, Map<UUID, Row> byColumn,
                                         Map<String, Algorithm> algorithm, SourceFacts facts) {
        // The end of the chain is missing when it was not among the selected columns, and the
        // following column then keeps its value. Callers select with withParents() to avoid this.
        var key = byColumn.get(terminal);
        if (key == null) {
            return RuleSpec.keep();
        }
        // An accepted choice of the key is fitted again, as a key with the recognized values of
        // the end column. Otherwise the key's proposal applies, or keep when it has none.
        if (key.state().equals(ACCEPTED) && key.chosen() != null) {
            var chosen = key.chosen();
            return RuleFitting.apply(chosen, algorithm.get(chosen.code() + "#" + chosen.version()),
                    facts.recognized().get(terminal), true);
        }
        return key.proposal() != null ? key.proposal() : RuleSpec.keep();
    }

    /**
     * The facts of a column for the rules.
     *
     * @param engine source engine
     * @param column physical column the rule is fit for
     * @param ruleReason the reason a rule decides the column, otherwise null
     * @param keyTech whether the column is a key
     * @return the column facts a spec is fit to: kind, nullability, key role, and capacity
     */
    public static ColumnFacts columnFacts(String engine, SourceFacts.Column column, String ruleReason,
                                           boolean keyTech) {
        return new ColumnFacts(engine, column.valueType(), column.computed(), column.nullable(),
                ruleReason != null ? ColumnFacts.KeyRole.TECHNICAL
                        : keyTech ? ColumnFacts.KeyRole.KNOWN : ColumnFacts.KeyRole.NONE, column.capacity());
    }

    /** Whether two rule choices are the same write. */
    private static boolean same(RuleSpec a, RuleSpec b) {
        // Parameters are compared as text, so a numeric 5 and the string "5" count as the same
        // write.
        return a.code().equals(b.code()) && a.version() == b.version()
                && text(a.parameters()).equals(text(b.parameters()));
    }

    /** Comparison view with a unified value type. */
    private static Map<String, String> text(Map<String, Object> parameters) {
        var normalised = new HashMap<String, String>();
        parameters.forEach((name, value) -> normalised.put(name, String.valueOf(value)));
        return normalised;
    }

    /** Whether the algorithm of the spec is known and the spec has no problems for the column. */
    private static boolean fits(RuleSpec spec, Map<String, Algorithm> algorithm, ColumnFacts columnFacts) {
        var registered = algorithm.get(spec.code() + "#" + spec.version());
        return registered != null && RuleCheck.problems(spec, registered, columnFacts).isEmpty();
    }

    /**
     * The rule proposed for a type, type by type up the parent chain: a global rule (not for
     * known keys) before the built-in default of the type.
     *
     * @param tdpType starting type from which the parent chain is walked
     * @param typeById all released types keyed by id, for parent resolution
     * @param globalRules global rules keyed by type id
     * @param columnFacts column facts, for column-dependent built-in defaults and key exclusion
     * @return the most specific rule in the chain, or empty when none applies
     */
    private static Optional<RuleSpec> ruleFor(Type tdpType, Map<UUID, Type> typeById,
                                               Map<UUID, RuleSpec> globalRules, ColumnFacts columnFacts) {
        var cursor = tdpType;
        var seen = new HashSet<UUID>();
        // seen stops the walk at a repeated type.
        while (cursor != null && seen.add(cursor.id())) {
            // Global rules are skipped for known keys, but built-in defaults still apply to them.
            // Here the key role is only KNOWN or NONE, since rows() calls this only without a rule
            // reason.
            var rule = columnFacts.key() == ColumnFacts.KeyRole.KNOWN ? null : globalRules.get(cursor.id());
            if (rule != null) {
                return Optional.of(rule);
            }
            var builtInType = BuiltInRules.type(cursor.code());
            if (builtInType.isPresent()) {
                var builtIn = BuiltInRules.defaultFor(builtInType.get(), columnFacts);
                if (builtIn.isPresent()) {
                    return builtIn;
                }
            }
            // A parent id missing from the types ends the walk as if the type had no parent.
            cursor = cursor.parentId() == null ? null : typeById.get(cursor.parentId());
        }
        return Optional.empty();
    }

    /** One page of the matching rows; the counts cover every row that matches the search. */
    public static Page page(List<Row> all, Query query, long revision) {
        return page(all, query, revision, Set.of());
    }

    /** Like {@link #page}, also matching the columns whose full comment matches the search. */
    public static Page page(List<Row> all, Query query, long revision, Set<UUID> commentHits) {
        // The page rows are filtered by tab, filter and search; the group key is applied
        // separately below.
        var matched = all.stream().filter(matches(query, false, commentHits)).toList();
        var comparator = order(query);
        // Groups are built over all matched rows, before narrowing to the chosen group, so every
        // group stays listed.
        var grouped = groups(matched, query.groupBy());
        // The group key narrows only when both a grouping and a key are given.
        var inGroup = query.groupKey() == null || query.groupBy() == null ? matched
                : matched.stream().filter(row -> query.groupKey().equals(groupKey(row, query.groupBy()))).toList();
        var total = inGroup.size();
        List<Row> rows;
        // Limit and offset are expected to be non-negative. An offset at or past the end gives an
        // empty page.
        if (query.offset() >= total) {
            rows = List.of();
        } else if (query.offset() == 0 && query.limit() == 1) {
            // a single first row needs no full sort
            rows = inGroup.stream().min(comparator).stream().toList();
        } else {
            var sorted = inGroup.stream().sorted(comparator).toList();
            // For 25 rows, offset 20 and limit 10, the end is min(10, 5) = 5, which gives rows 20
            // to 24. A limit of 0 gives an empty page.
            var end = Math.min(query.limit(), total - query.offset());
            rows = List.copyOf(sorted.subList(query.offset(), query.offset() + end));
        }
        // The counts cover every row matching the search alone, regardless of tab, filter or
        // group.
        return new Page(rows, total, counts(all, query.search(), commentHits), grouped, revision);
    }

    /** The ids of the columns the query picks, group included. */
    public static List<UUID> matching(List<Row> all, Query query) {
        return matching(all, query, Set.of());
    }

    /** Like {@link #matching}, also matching the columns whose full comment matches the search. */
    public static List<UUID> matching(List<Row> all, Query query, Set<UUID> commentHits) {
        return matchingRows(all, query, commentHits).stream().map(Row::columnId).toList();
    }

    /** Like {@link #matching}, with the rows instead of their ids. */
    public static List<Row> matchingRows(List<Row> all, Query query, Set<UUID> commentHits) {
        return all.stream().filter(matches(query, true, commentHits)).toList();
    }

    /** The selection predicate of a query; {@code withGroup} also applies the group key. */
    private static Predicate<Row> matches(Query query, boolean withGroup, Set<UUID> commentHits) {
        // A blank search matches everything; otherwise the search is stripped and lower cased,
        // like the search text.
        var needle = query.search() == null || query.search().isBlank()
                ? null : query.search().strip().toLowerCase(Locale.ROOT);
        // A null tab matches every row; any tab other than DECIDED selects the undecided rows.
        return row -> (query.tab() == null
                        || (query.tab().equals("DECIDED") ? row.decided() : !row.decided()))
                && (!query.highCertaintyOnly() || high(row))
                && filter(row, query.filter())
                && (needle == null || searchText(row).contains(needle) || commentHits.contains(row.columnId()))
                && (!withGroup || query.groupKey() == null || query.groupBy() == null
                        || query.groupKey().equals(groupKey(row, query.groupBy())));
    }

    /**
     * A suggestion for bulk accept: certain, except a free text column whose treatment is
     * the redaction.
     */
    public static boolean high(Row row) {
        // A row without a finding is never high. A free text column is high only while its
        // effective treatment is not REDACT.
        return row.certainty() != null && row.certainty() >= HIGH_CERTAINTY
                && (!"FREE_TEXT".equals(row.typeCode())
                || row.effective() == null || !"REDACT".equals(row.effective().code()));
    }

    private static boolean filter(Row row, String chosenFilter) {
        if (chosenFilter == null) {
            return true;
        }
        return switch (chosenFilter) {
            case "UNCLASSIFIED" -> row.typeCode() == null;
            // Rows without a finding are not counted as low certainty.
            case "LOW_CERTAINTY" -> row.certainty() != null && row.certainty() < HIGH_CERTAINTY;
            case "EMPTY_TABLES" -> Boolean.TRUE.equals(row.tableEmpty());
            case "NEW_COLUMNS" -> row.newColumn();
            case "SOURCE_CHANGED" -> row.sourceChange() != null;
            case "ACCEPTED" -> row.state().equals(ACCEPTED);
            case "CHANGED" -> row.changedFromProposal();
            case "KEPT" -> row.kept();
            case "BY_RULE" -> row.state().equals(BY_RULE);
            case "HIDDEN_SOURCES" -> !row.hiddenSources().isEmpty();
            // open columns without any treatment
            case "NOTHING_FITS" -> !row.decided() && row.effective() == null;
            // Any filter name outside this list is rejected.
            default -> throw new IllegalArgumentException("Unknown filter");
        };
    }

    /** The text the free text search looks in. */
    private static String searchText(Row row) {
        // The dotted schema.table.column form is included so a qualified name typed in the search
        // matches.
        return String.join(" ", row.schema(), row.table(), row.column(),
                row.schema() + "." + row.table() + "." + row.column(),
                Objects.toString(row.tableComment(), ""), Objects.toString(row.columnComment(), ""),
                Objects.toString(row.typeName(), ""), Objects.toString(row.typeCode(), ""))
                .toLowerCase(Locale.ROOT);
    }

    /** Sorting: by group first, then by certainty or by place. */
    private static Comparator<Row> order(Query query) {
        Comparator<Row> place = Comparator.comparing(Row::schema)
                .thenComparing(Row::table).thenComparing(Row::column);
        // Ascending with nulls first, so rows without a finding come first, then the lowest
        // certainty.
        Comparator<Row> certainty = Comparator.<Row, Double>comparing(Row::certainty,
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(place);
        Comparator<Row> chosen = "CERTAINTY".equals(query.sort()) ? certainty : place;
        // With a grouping, rows sort by group key first, so each group's rows stay together.
        return query.groupBy() == null ? chosen
                : Comparator.<Row, String>comparing(row -> groupKey(row, query.groupBy())).thenComparing(chosen);
    }

    private static List<Group> groups(List<Row> rows, String groupBy) {
        if (groupBy == null) {
            return List.of();
        }
        // total, open, acceptable, acceptable high, masked, kept, changed
        var counts = new HashMap<String, long[]>();
        var labels = new HashMap<String, String>();
        for (var row : rows) {
            var key = groupKey(row, groupBy);
            // The label of a group is taken from its first row.
            labels.computeIfAbsent(key, k -> groupLabel(row, groupBy));
            var count = counts.computeIfAbsent(key, k -> new long[7]);
            count[0]++;
            // Open and acceptable count undecided rows, and acceptable means they have a choice or
            // a proposal. Kept and masked count accepted rows only, so rows decided by rule land
            // in neither. Changed counts rows in any state.
            if (!row.decided()) {
                count[1]++;
                if (row.effective() != null) {
                    count[2]++;
                    if (high(row)) {
                        count[3]++;
                    }
                }
            } else if (row.kept()) {
                count[5]++;
            } else if (row.state().equals(ACCEPTED)) {
                count[4]++;
            }
            if (row.changedFromProposal()) {
                count[6]++;
            }
        }
        // Groups are ordered by their key as text, which the key prefixes turn into the intended
        // order.
        return counts.keySet().stream().sorted().map(key -> {
            var count = counts.get(key);
            return new Group(key, labels.get(key), count[0], count[1], count[2], count[3],
                    count[4], count[5], count[6]);
        }).toList();
    }

    /**
     * The group of a column per grouping; grouping by kind uses the rank of the kind so the
     * groups sort in kind order.
     */
    public static String groupKey(Row row, String groupBy) {
        return switch (groupBy) {
            case "TABLE" -> row.schema() + "." + row.table();
            case "SCHEMA" -> row.schema();
            // The tilde sorts after codes made of letters, digits and underscores, so unclassified
            // columns come last.
            case "TYPE" -> Objects.toString(row.typeCode(), "~NONE");
            case "CERTAINTY" -> certaintyBucket(row);
            case "DECISION" -> row.state();
            case "KIND" -> kindOrder(row.valueKind());
            default -> throw new IllegalArgumentException("Unknown grouping");
        };
    }

    /** The zero padded rank of a kind within the group order. */
    private static String kindOrder(String kind) {
        // Zero padding keeps the ranks in order as text: rank 2 of kind X gives "02-X", and 10
        // still sorts after 09. An unknown kind name throws.
        return String.format(Locale.ROOT, "%02d-%s", ColumnPolicy.Kind.valueOf(kind).ordinal(), kind);
    }

    /** The wording of the kinds. */
    private static String kindLabel(String kind) {
        return switch (ColumnPolicy.Kind.valueOf(kind)) {
            case FOUND_RULE -> "Found, with its own treatment";
            case FOUND_OTHER -> "Found, without its own treatment";
            case CODE_LIST -> "Code lists";
            case TEXT -> "Text";
            case NUMBER -> "Numbers";
            case DATE -> "Dates and timestamps";
            case OTHER_VALUE -> "Yes or no, time, float, UUID";
            case DOCUMENT -> "Documents and binary";
            case CHECKED -> "Bound by a check over several columns";
            case ENGINE -> "Decided by the engine";
        };
    }

    /** The display label of a group. */
    private static String groupLabel(Row row, String groupBy) {
        return switch (groupBy) {
            case "DECISION" -> switch (row.state()) {
                case OPEN -> "Not decided";
                case CHOSEN -> "Chosen, not accepted";
                case ACCEPTED -> "Accepted";
                // This covers BY_RULE and any other state.
                default -> "Decided by rule";
            };
            case "CERTAINTY" -> switch (certaintyBucket(row)) {
                case "1-HIGH" -> "High certainty";
                case "2-LOW" -> "Low certainty";
                default -> "No finding";
            };
            case "TYPE" -> Objects.toString(row.typeName(), "No finding");
            case "KIND" -> kindLabel(row.valueKind());
            default -> groupKey(row, groupBy);
        };
    }

    /** Order position of the certainty groups - high, low, none last. */
    private static String certaintyBucket(Row row) {
        // The digit prefixes order the buckets high, low, none when sorted as text.
        return row.certainty() == null ? "3-NONE" : (row.certainty() >= HIGH_CERTAINTY ? "1-HIGH" : "2-LOW");
    }

    private static Counts counts(List<Row> rows, String search, Set<UUID> commentHits) {
        // Only the search applies here, with no tab, filter or group.
        var searched = rows.stream()
                .filter(matches(new Query(null, null, search, null, null, null, 0, 0), false, commentHits))
                .toList();
        var open = searched.stream().filter(r -> !r.decided()).toList();
        var decided = searched.stream().filter(Row::decided).toList();
        return new Counts(open.size(), decided.size(),
                open.stream().filter(r -> filter(r, "UNCLASSIFIED")).count(),
                open.stream().filter(r -> filter(r, "LOW_CERTAINTY")).count(),
                open.stream().filter(r -> filter(r, "EMPTY_TABLES")).count(),
                open.stream().filter(r -> filter(r, "NEW_COLUMNS")).count(),
                decided.stream().filter(r -> filter(r, "ACCEPTED")).count(),
                decided.stream().filter(r -> filter(r, "CHANGED")).count(),
                decided.stream().filter(r -> filter(r, "KEPT")).count(),
                decided.stream().filter(r -> filter(r, "BY_RULE")).count(),
                open.stream().filter(r -> filter(r, "HIDDEN_SOURCES")).count(),
                decided.stream().filter(r -> filter(r, "HIDDEN_SOURCES")).count(),
                searched.stream().filter(r -> filter(r, "SOURCE_CHANGED")).count(),
                open.stream().filter(r -> filter(r, "NOTHING_FITS")).count());
    }
}
