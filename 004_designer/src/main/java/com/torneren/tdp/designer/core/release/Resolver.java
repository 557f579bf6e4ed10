/*
 * Turns a draft subset plan and the source facts into a release content map, the resolved
 * treatment of each column it reaches, and a list of problems. The constructor indexes tables and
 * columns by id, picks the links and keys in use, and precomputes cycle leaders and the tables
 * that can key a swap. run then fills the parent and key-column indexes, checks the table and link
 * settings, builds a Walk, and writes tables, links and keys into the content. Column treatments
 * are resolved on demand while the tables are written, and each one is stored in resolved. The
 * precedence is: computed columns, then a parent key to follow, then the column rule, then the
 * copy policy, key defaults, the table rule and type rules. The three-argument resolve runs the
 * same pass and then adds catalog, enum, swap, format and swap-group checks; the public static
 * helpers are standalone checks that callers combine themselves.
 */
package com.torneren.tdp.designer.core.release;

import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.BuiltInRules;
import com.torneren.tdp.designer.core.rules.ColumnFacts;
import com.torneren.tdp.designer.core.rules.RuleCheck;
import com.torneren.tdp.designer.core.rules.RuleFitting;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.rules.SourceFollowing;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.FormatProposal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Resolves a draft against the source facts into release content, the resolved column treatments and
 * the problems found on the way.
 */
public final class Resolver {

    private final SourceFacts facts;
    private final Draft draft;
    /**
     * Table by id, in the order the facts list them; when an id repeats, the first table wins.
     */
    private final Map<UUID, SourceFacts.Table> tables;
    /**
     * Column by id, built the same way as tables; find, the content writers and the problem
     * messages all look columns up here.
     */
    private final Map<UUID, SourceFacts.Column> columns;
    /** In-use relations and keys: declared, accepted or manual. */
    private final List<SourceFacts.Link> links;
    /**
     * Keys in use, in the order keysInUse returns: source keys first, then manual keys.
     */
    private final List<SourceFacts.Key> keys;
    /**
     * Problems in the order they are found; the three-argument resolve keeps adding to this list
     * after run has returned.
     */
    private final List<Problem> problems = new ArrayList<>();
    /**
     * Child column id to the link pairs that name its parents, in link order; a child covered by
     * several links gets several pairs, and find tries them in this order.
     */
    private final Map<UUID, List<SourceFacts.Pair>> parentOf = new HashMap<>();
    /**
     * Parent columns of links in use plus the columns of keys in use; run fills this before any
     * column is resolved, because indexRules, find and fitted all read it.
     */
    private final Set<UUID> keyColumns = new HashSet<>();
    /**
     * Memo of resolved treatments; a parent reached through recursion is stored before the child
     * that follows it, and this order becomes Result.columns.
     */
    private final Map<UUID, ResolvedColumn> resolved = new LinkedHashMap<>();
    /**
     * Plan rules by target kind and then target id; the first rule in draft order wins for each
     * target.
     */
    private final Map<String, Map<UUID, RuleSpec>> planRules = new HashMap<>();
    /**
     * Column ids whose stored plan rule came from the source column while a copy policy was set;
     * find reports these as SOURCE_COLUMN_RULE.
     */
    private final Set<UUID> sourceColumnRules = new HashSet<>();
    /**
     * Rules without a plan on a semantic type, by type id; the first such rule per type wins.
     */
    private final Map<UUID, RuleSpec> globalRules = new HashMap<>();

    /** Columns that lead a cycle of first parents; they do not follow a parent key. */
    private final Set<UUID> circleLeaders;

    /**
     * Codes that need a row key and take part in swap-group checks; formatNotKept filters swaps by
     * its own test, a _SWAP suffix or HASH_CIRCLE.
     */
    private static final Set<String> SWAPS = Set.of("RANDOM_SWAP", "HASH_CIRCLE");

    /**
     * One blocking problem for each required key name missing from activeKeys, in name order
     * because requiredKeys returns a sorted set; for example required {A, B} with active {B} gives
     * one problem for A.
     */
    public static List<Problem> missingKeys(List<ResolvedColumn> columns, Collection<Algorithm> algorithms,
            Collection<String> activeKeys) {
        return requiredKeys(columns, algorithms).stream()
                .filter(name -> !activeKeys.contains(name))
                .map(name -> new Problem("BLOCKING", "MASKING_KEY_MISSING",
                        "A run needs the masking key " + name + ", and it is not active", null,
                        "Add the masking key before releasing"))
                .toList();
    }

    /** Consistency keys named by columns whose algorithm is keyed, sorted by name. */
    public static Set<String> requiredKeys(List<ResolvedColumn> columns, Collection<Algorithm> algorithms) {
        // Keyed algorithms as code/version strings, so a column spec matches only the exact
        // version; a spec whose version is not keyed names no key even if another version is.
        HashSet<String> keyed = new HashSet<>();
        for (Algorithm algorithm : algorithms) {
            if (algorithm.keyed()) keyed.add(algorithm.code() + "/" + algorithm.version());
        }
        TreeSet<String> names = new TreeSet<>();
        // A column counts only when it names a consistency key and its code/version is keyed;
        // names collect in a TreeSet, so duplicates collapse and the result is sorted.
        for (ResolvedColumn column : columns) {
            if (column.spec().consistencyKey() != null
                    && keyed.contains(column.spec().code() + "/" + column.spec().version())) {
                names.add(column.spec().consistencyKey());
            }
        }
        return names;
    }

    /**
     * Ids of the tables that hold at least one FF1_DIGITS column; several such columns in one
     * table give one id.
     */
    public static Set<UUID> digitMaskingTables(List<ResolvedColumn> columns) {
        return columns.stream()
                .filter(Resolver::masksDigits)
                .map(ResolvedColumn::tableId)
                .collect(Collectors.toSet());
    }

    private static boolean masksDigits(ResolvedColumn column) {
        return column.spec().code().equals("FF1_DIGITS");
    }

    /** Digit-masked columns that hold values with too few digits to mask. */
    public static List<Problem> valuesWithoutDigits(List<ResolvedColumn> columns, Set<UUID> withoutDigits,
            SourceFacts facts) {
        // With no flagged columns there is nothing to report, and the lookups below are skipped.
        if (withoutDigits.isEmpty()) return List.of();
        // Local lookups, because a static method cannot reach the instance maps; the message reads
        // the table path and column name from them.
        HashMap<UUID, SourceFacts.Table> tables = new HashMap<>();
        for (SourceFacts.Table table : facts.tables()) {
            tables.put(table.id(), table);
        }
        HashMap<UUID, SourceFacts.Column> columnsById = new HashMap<>();
        for (SourceFacts.Column column : facts.columns()) {
            columnsById.put(column.id(), column);
        }
        // One review problem for each FF1_DIGITS column whose id is in withoutDigits, in the order
        // of the given columns; a flagged column that is not digit-masked is ignored.
        return columns.stream()
                .filter(Resolver::masksDigits)
                .filter(column -> withoutDigits.contains(column.columnId()))
                .map(column -> new Problem("REVIEW", "MASKING_STOPS_ON_VALUES",
                        "A run can stop on " + tables.get(column.tableId()).path() + "."
                            + columnsById.get(column.columnId()).name()
                            + ": some values have too few digits to mask", column.columnId(),
                        "Choose another treatment, such as redact"))
                .toList();
    }

    /**
     * Reports only columns that both changed and had their treatment copied, sorted by UUID; for
     * example changed {a, b} with copied {b} gives a single problem for b.
     */
    public static List<Problem> changedAfterDecision(Set<UUID> changed, Set<UUID> copied) {
        return changed.stream()
                .filter(copied::contains)
                .sorted()
                .map(id -> new Problem("BLOCKING", "COLUMN_CHANGED_AFTER_DECISION",
                        "The column changed after its treatment was accepted", id,
                        "Check the treatment against the new type and accept it again"))
                .toList();
    }

    /**
     * A column named by a saved condition; an ownerKind of LINK selects link wording in the
     * proposal and any other value selects table wording, and ownerId becomes the problem's
     * object.
     */
    public record ConditionColumn(UUID columnId, String name, String ownerKind, UUID ownerId) {}

    /** Saved conditions that name a column the source no longer has. */
    public static List<Problem> missingConditionColumns(List<ConditionColumn> named, SourceFacts facts) {
        // Ids of every column the facts still have; any named column not among them yields a
        // blocking problem.
        HashSet<UUID> active = new HashSet<>();
        for (SourceFacts.Column column : facts.columns()) {
            active.add(column.id());
        }
        return named.stream()
                .filter(column -> !active.contains(column.columnId()))
                .map(column -> new Problem("BLOCKING", "CONDITION_COLUMN_MISSING",
                        "A saved condition names the column " + column.name()
                            + ", which the source no longer has", column.ownerId(),
                        "Edit the condition of the " + (column.ownerKind().equals("LINK") ? "link" : "table")))
                .toList();
    }

    /** A SUBSET link needs a sample or a limit; a limit needs an order and must be at least 1. */
    public static boolean invalidChildSelector(Draft.EdgeSetting edge) {
        // Only SUBSET edges are checked, so a null edge or any other child mode counts as valid.
        if (edge == null || !"SUBSET".equals(edge.childMode())) return false;
        Map<String, Object> selector = edge.childSelector();
        if (selector == null) return true;
        Object limit = selector.get("limitPerParent");
        // With neither a sample nor a limit the selector is invalid; a sample alone is valid.
        if (selector.get("sample") == null && limit == null) return true;
        if (limit == null) return false; // sample only
        // When a limit is present, it needs a non-empty List under order and a Number of at least
        // 1; limit 0 fails, and limit 3 with order [id] passes, even when a sample is also set.
        boolean noOrder = !(selector.get("order") instanceof List<?> order) || order.isEmpty();
        return noOrder || !(limit instanceof Number n) || n.longValue() < 1L;
    }

    /** Relations used when walking: declared ones, accepted suggestions and manual links. */
    public static List<SourceFacts.Link> linksInUse(SourceFacts facts, Draft draft) {
        // Declared links are always used, other source links only when their verdict is ACCEPTED,
        // and manual links are added after them; the result cannot be modified.
        ArrayList<SourceFacts.Link> used = new ArrayList<>();
        for (SourceFacts.Link l : facts.links()) {
            if (l.origin().equals("DECLARED") || "ACCEPTED".equals(draft.verdicts().get(l.id()))) {
                used.add(l);
            }
        }
        used.addAll(draft.manualLinks());
        return List.copyOf(used);
    }

    /** Same principle as {@link #linksInUse}, for keys. */
    public static List<SourceFacts.Key> keysInUse(SourceFacts facts, Draft draft) {
        // Same selection as for links: declared keys, accepted suggestions, then all manual keys,
        // in that order.
        ArrayList<SourceFacts.Key> used = new ArrayList<>();
        for (SourceFacts.Key k : facts.keys()) {
            if (k.origin().equals("DECLARED") || "ACCEPTED".equals(draft.verdicts().get(k.id()))) {
                used.add(k);
            }
        }
        used.addAll(draft.manualKeys());
        return List.copyOf(used);
    }

    /** Default for key columns: plain text keys get the built-in text key rule; every other key keeps
     *  its values. */
    public static RuleSpec keyDefault(SourceFacts.Column column) {
        // Only plain text keys (not large objects, not enumerated) get TEXT_KEY; keys of any other
        // value type keep their values.
        return column.valueType() == ValueType.TEXT && !column.largeObject() && !column.enumerated()
                ? BuiltInRules.TEXT_KEY : RuleSpec.keep();
    }

    /** Tables that can be sampled: those with a primary key, a logical or accepted key, or a declared
     *  unique key whose columns are all non-null. */
    public static Set<UUID> samplingTables(SourceFacts facts, List<SourceFacts.Key> keys) {
        // Ids of non-nullable columns, used below to accept declared unique keys.
        Set<UUID> nonNullColumns = facts.columns().stream()
                .filter(c -> !c.nullable())
                .map(SourceFacts.Column::id)
                .collect(Collectors.toSet());
        // A key with no columns never counts; non-declared keys always count, and a declared PK
        // counts; any other declared key counts only when all its columns are non-null, so a
        // declared unique key on (a, b) with b nullable does not make its table samplable.
        return keys.stream()
                .filter(k -> !k.columnIds().isEmpty())
                .filter(k -> !"DECLARED".equals(k.origin()) || "PK".equals(k.kind())
                        || nonNullColumns.containsAll(k.columnIds()))
                .map(SourceFacts.Key::tableId)
                .collect(Collectors.toSet());
    }

    /** Any sample rate other than one where keep equals per needs a sampling key. */
    public static boolean requiresSamplingKey(Object rate) {
        // Null means no sample, so no key is needed; a Map whose keep and per are Numbers with
        // equal long values, such as keep 10 and per 10, keeps every row and needs none; keep 1
        // per 10, or any other shape, needs one.
        return rate != null && !(rate instanceof Map<?, ?> map
                && map.get("keep") instanceof Number keep && map.get("per") instanceof Number per
                && keep.longValue() == per.longValue());
    }

    /** Tables with a key whose columns are all non-null and of a comparable type. */
    public static Set<UUID> swapKeyTables(SourceFacts facts, List<SourceFacts.Key> keys) {
        // Columns that can order a swap: non-nullable and of a value type other than OTHER.
        Set<UUID> comparable = facts.columns().stream()
                .filter(c -> !c.nullable() && c.valueType() != ValueType.OTHER)
                .map(SourceFacts.Column::id).collect(Collectors.toSet());
        // A table qualifies when at least one of the given keys has columns and all of them are
        // comparable; the origin and kind of the key do not matter here.
        return keys.stream()
                .filter(k -> !k.columnIds().isEmpty() && comparable.containsAll(k.columnIds()))
                .map(SourceFacts.Key::tableId)
                .collect(Collectors.toSet());
    }

    /** Follows each child column's first parent; in each cycle, the smallest column id leads. */
    public static Set<UUID> circleLeaders(List<SourceFacts.Link> links) {
        // Each child column maps to the parent in its first pair, by link order and then pair
        // order; putIfAbsent keeps the earliest one.
        HashMap<UUID, UUID> first = new HashMap<>();
        for (SourceFacts.Link l : links) {
            for (SourceFacts.Pair p : l.pairs()) {
                first.putIfAbsent(p.childColumnId(), p.parentColumnId());
            }
        }
        return circleLeaders(first);
    }

    /**
     * Each child has exactly one parent in this map, so every walk either ends or runs into
     * exactly one cycle.
     */
    public static Set<UUID> circleLeaders(Map<UUID, UUID> firstParents) {
        HashSet<UUID> leaders = new HashSet<>();
        HashSet<UUID> done = new HashSet<>();
        for (UUID start : firstParents.keySet()) {
            // Columns already walked are skipped, so each cycle is found and counted once.
            if (done.contains(start)) continue;
            HashSet<UUID> path = new HashSet<>();
            UUID current = start;
            // The walk stops at a column with no first parent, at a column finished by an earlier
            // walk, or at a column already on this path, where path.add fails.
            while (current != null && !done.contains(current) && path.add(current)) {
                current = firstParents.get(current);
            }
            // A walk that returns to a column on its own path closes a cycle.
            if (path.contains(current)) {
                // Goes once around the cycle from current, keeping the smallest UUID; for a to b,
                // b to c and c to b, the walk from a stops at b, and the leader is the smaller of
                // b and c.
                UUID leader = current;
                UUID next = firstParents.get(current);
                // next cannot be null here, because every column on a cycle has a first parent.
                while (!next.equals(current)) {
                    if (next.compareTo(leader) < 0) leader = next;
                    next = firstParents.get(next);
                }
                leaders.add(leader);
            }
            // Marks the whole path, including the tail before the cycle, so later starts end their
            // walks there.
            done.addAll(path);
        }
        return Set.copyOf(leaders);
    }

    /**
     * Runs without a catalog: fitting receives no algorithm, and under a copy policy every
     * candidate counts as fitting.
     */
    public static Result resolve(SourceFacts facts, Draft draft) {
        return new Resolver(facts, draft, null).run();
    }

    /** Runs the resolution with a catalog, without the treatment checks that resolve adds. */
    public static Result resolveTreatments(SourceFacts facts, Draft draft, List<Algorithm> catalog) {
        // Returns exactly what run returns; it adds none of the catalog, enum, swap, format or
        // swap-group problems.
        return new Resolver(facts, draft, catalog).run();
    }

    /** Resolves and then checks each resolved treatment against the catalog and the column. */
    public static Result resolve(SourceFacts facts, Draft draft, List<Algorithm> catalog) {
        // The resolver is kept so that its indexes and its problems list can be used after run.
        Resolver resolver = new Resolver(facts, draft, catalog);
        Result result = resolver.run();
        for (ResolvedColumn resolvedColumn : result.columns()) {
            // Resolved columns come from facts columns, so this lookup finds the column.
            SourceFacts.Column column = resolver.columns.get(resolvedColumn.columnId());
            // A column is TECHNICAL when it is a key column or the child of a link in use, and
            // NONE otherwise; a classification as a known key plays no part here.
            ColumnFacts.KeyRole role = !resolver.keyColumns.contains(column.id())
                && !resolver.parentOf.containsKey(column.id())
                    ? ColumnFacts.KeyRole.NONE : ColumnFacts.KeyRole.TECHNICAL;
            ColumnFacts columnFacts = new ColumnFacts(facts.engine(), column.valueType(),
                    column.computed(), column.nullable(), role, column.capacity());
            // Null when the code and version are not in the catalog; RuleCheck then receives a
            // null algorithm.
            Algorithm algorithm = resolver.catalogAlgorithm(resolvedColumn.spec());
            for (RuleCheck.Problem problem : RuleCheck.problems(resolvedColumn.spec(), algorithm, columnFacts)) {
                resolver.problems.add(Problem.blocking(problem.code(), problem.message(), column.id()));
            }
            // The enum check uses only the treatment code and the column; its finding is review,
            // not blocking.
            if (column.mayGenerateNewEnumLabel(resolvedColumn.spec().code())) {
                resolver.problems.add(Problem.review("MASKED_ENUM",
                    "The treatment for " + resolver.tables.get(column.tableId()).path() + "."
                        + column.name() + " may produce values outside " + column.nativeType()
                        + ". Review it before loading.", column.id()));
            }
            // Swaps need a row key, meaning a table in swapKeyTables; without one, each swapped
            // column gets its own blocking problem.
            if (SWAPS.contains(resolvedColumn.spec().code())
                && !resolver.swapKeyTables.contains(column.tableId())) {
                resolver.problems.add(Problem.blocking("SWAP_IDENTITY",
                        "Swapping " + resolver.tables.get(column.tableId()).path() + "."
                            + column.name() + " needs a non-null primary, unique or logical key. Choose another treatment or define a suitable key.",
                        column.id()));
            }
            // Warns when the treatment does not keep a recognized format valid.
            resolver.formatNotKept(resolvedColumn, algorithm, catalog)
                .ifPresent(resolver.problems::add);
        }
        // Groups are compared only after every column has been checked, across the full resolved
        // list.
        resolver.checkSwapGroups(result.columns());
        // A new Result carries the added problems; content, walk and columns are reused, and
        // privacy stays the empty list that the four-argument constructor supplies.
        return new Result(result.content(), List.copyOf(resolver.problems), result.walk(),
                result.columns());
    }

    /**
     * Members of one swap group in a table must share treatment, masking key, singleton setting and,
     * for RANDOM_SWAP, seed.
     */
    private void checkSwapGroups(List<ResolvedColumn> resolved) {
        // Holds the first member seen for each table and group name; later members are compared
        // only with that first one, so with members A, B and C, both B and C are checked against
        // A.
        HashMap<Group, ResolvedColumn> first = new HashMap<>();
        for (ResolvedColumn column : resolved) {
            RuleSpec spec = column.spec();
            if (!SWAPS.contains(spec.code())) continue;
            // A swap joins a group only when its group parameter is a non-blank String; any other
            // value leaves it ungrouped.
            if (!(spec.parameters().get("group") instanceof String group) || group.isBlank()) continue;
            // putIfAbsent returns the earlier member, or null when this column opens the group.
            ResolvedColumn previous = first.putIfAbsent(
                    new Group(column.tableId(), group), column);
            if (previous == null) continue;
            RuleSpec other = previous.spec();
            ArrayList<String> differences = new ArrayList<>();
            // A different code or a different version both count as a different treatment.
            if (!spec.code().equals(other.code()) || spec.version() != other.version()) {
                differences.add("treatment");
            }
            if (!Objects.equals(spec.consistencyKey(), other.consistencyKey())) {
                differences.add("masking key");
            }
            // An omitted singleton setting counts as the catalog default.
            String singleton = swapParameter(spec, "singleton");
            String expected = swapParameter(other, "singleton");
            if (!singleton.equals(expected)) differences.add("singleton setting");
            // Seeds compare by number, not by spelling.
            if (spec.code().equals("RANDOM_SWAP") && other.code().equals("RANDOM_SWAP")) {
                String seed = swapSeed(spec);
                if (!seed.equals(swapSeed(other))) differences.add("seed");
            }
            if (differences.isEmpty()) continue;
            // One problem per mismatching later member, attached to that member, listing every
            // difference found.
            problems.add(Problem.blocking("SWAP_GROUP_MISMATCH",
                    "Swap group " + group + " in " + tables.get(column.tableId()).path()
                        + " needs matching settings. Align " + String.join(", ", differences)
                        + " for " + columns.get(previous.columnId()).name() + " and "
                        + columns.get(column.columnId()).name() + ".",
                    column.columnId()));
        }
    }

    /** The member rule's value for a parameter, else the catalog default, else empty. */
    private String swapParameter(RuleSpec spec, String parameter) {
        // An explicit value is compared through its toString form.
        Object value = spec.parameters().get(parameter);
        if (value != null) return value.toString();
        // The default comes from the catalog entry with the same code and version; the first
        // parameter with a matching name supplies it.
        Algorithm algorithm = catalog.get(spec.code() + "/" + spec.version());
        if (algorithm == null) return "";
        return algorithm.parameters().stream()
            .filter(p -> p.name().equals(parameter))
            .map(p -> Objects.toString(p.defaultValue(), ""))
            .findFirst()
            .orElse("");
    }

    /** A swap seed in a normal form, so that spellings of one number compare equal; an unparsable
     *  seed compares as written. */
    private String swapSeed(RuleSpec spec) {
        // The seed as text, from the rule or the catalog default, is kept as the fallback result.
        String seed = swapParameter(spec, "seed");
        try {
            // A BigDecimal must be whole, so 42.0 becomes 42 while 42.5 throws and is compared as
            // written; text is stripped and parsed, so " 042 " also becomes 42 and matches.
            return (spec.parameters().get("seed") instanceof BigDecimal number
                        ? number.toBigIntegerExact()
                        : new BigInteger(seed.strip()))
                .toString();
        } catch (ArithmeticException | NumberFormatException unparsable) {
            return seed;
        }
    }

    /**
     * Warns when a column has a recognized format that its treatment does not keep valid. Columns that
     * follow a key or keep their values are skipped.
     */
    private Optional<Problem> formatNotKept(
            ResolvedColumn resolved, Algorithm algorithm, List<Algorithm> catalog) {
        // Formats recognized in the source values of this column; the column is skipped when it
        // has none.
        List<SourceFollowing.Recognized> recognized = facts.recognized().get(resolved.columnId());
        // Without an algorithm there is no fit to test; columns that follow a key take their
        // parent's treatment, and KEEP leaves the values unchanged.
        if (algorithm == null || recognized == null || recognized.isEmpty()
            || resolved.source().equals("FOLLOWS_KEY") || resolved.spec().code().equals("KEEP")) {
            return Optional.empty();
        }
        // Only the best recognized format is tested, not every recognized one.
        SourceFormat format = SourceFollowing.best(recognized);
        SourceFit fit = algorithm.fit(format);
        // A NEAREST fit always warns; a NONE fit warns only for a format-preserving algorithm with
        // a declared format list.
        boolean warn = fit.fit() == SourceFit.Fit.NEAREST
            // A format-preserving treatment that declares no formats at all gets no warning.
            || (fit.fit() == SourceFit.Fit.NONE && algorithm.formatPreserving()
                && !algorithm.formats().isEmpty());
        if (!warn) return Optional.empty();
        SourceFacts.Column column = columns.get(resolved.columnId());
        // Display name such as X or X (Y), where X is the main type and Y the subtype.
        String name = format.subtype() == null
            ? format.mainType() : format.mainType() + " (" + format.subtype() + ")";
        // Only treatments with an exact fit are proposed.
        String better = catalog.stream()
            .filter(a -> !a.code().equals("KEEP")
                && a.types().contains(column.valueType())
                && a.fit(format).fit() == SourceFit.Fit.EXACT)
            // Swaps exchange values between rows and are not proposed.
            .filter(a -> !a.code().endsWith("_SWAP") && !a.code().equals("HASH_CIRCLE"))
            .map(Algorithm::code)
            .sorted()
            .findFirst()
            .map(code -> "Choose a treatment that keeps " + name + " valid, such as " + code)
            .orElse("Choose a treatment that keeps " + name + " valid");
        // Review only, with the fit note as the reason and the suggestion as the proposal.
        return Optional.of(new Problem("REVIEW", "FORMAT_NOT_KEPT",
            tables.get(column.tableId()).path() + "." + column.name() + " is recognized as " + name
                + "; " + resolved.spec().code() + " does not keep it valid: " + fit.note(),
            column.id(), better));
    }

    private Resolver(SourceFacts facts, Draft draft, List<Algorithm> catalog) {
        this.facts = facts;
        this.draft = draft;
        // Without a catalog, no treatment is checked against its algorithm.
        this.catalog = catalog == null ? null :
            catalog.stream().collect(Collectors.toMap(a -> a.code() + "/" + a.version(), Function.identity(), (a, b) -> a));
        // LinkedHashMap keeps facts order; on duplicate ids the first entry is kept.
        tables = facts.tables().stream().collect(Collectors.toMap(SourceFacts.Table::id, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        columns = facts.columns().stream().collect(Collectors.toMap(SourceFacts.Column::id, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        // links must be set before circleLeaders, which reads them, and keys before swapKeyTables.
        links = linksInUse(facts, draft);
        circleLeaders = circleLeaders(links);
        keys = keysInUse(facts, draft);
        swapKeyTables = swapKeyTables(facts, keys);
    }

    private final Map<String, Algorithm> catalog;
    private final Set<UUID> swapKeyTables;

    /**
     * Uses the instance's problems and memo maps, which are never cleared, so each Resolver is run
     * once.
     */
    private Result run() {
        // A draft checked against facts from a different source is rejected outright rather than
        // reported as a problem.
        if (!facts.sourceId().equals(draft.sourceId())) {
            throw new IllegalArgumentException("The facts belong to another source");
        }
        // Builds parentOf and keyColumns before anything reads them; contentTables and the rules
        // it resolves depend on both.
        for (SourceFacts.Link l : links) {
            for (SourceFacts.Pair p : l.pairs()) {
                parentOf.computeIfAbsent(p.childColumnId(), c -> new ArrayList<>()).add(p);
                keyColumns.add(p.parentColumnId());
            }
        }
        // Every column of a key in use is a key column, even when no link points to it.
        keys.forEach(k -> keyColumns.addAll(k.columnIds()));
        // Mode per known table, in draft order; unknown tables stay out and so never reach the
        // walk or the content.
        LinkedHashMap<UUID, String> modes = new LinkedHashMap<>();
        // Tables that may be sampled, under the rules of samplingTables.
        Set<UUID> samplingKeys = samplingTables(facts, keys);
        draft.tables().forEach((table, setting) -> {
            // Sampling a start table needs a sampling key.
            if ("ROOT".equals(setting.mode()) && setting.selector() != null
                    && requiresSamplingKey(setting.selector().get("sample"))
                    && tables.containsKey(table) && !samplingKeys.contains(table)) {
                problems.add(Problem.blocking("SAMPLE_WITHOUT_KEY",
                    "Sampling " + tables.get(table).path()
                        + " needs a primary, non-null unique or logical key. Select 100% and use a filter or ordered limit if needed.",
                    table));
            }
            // A setting for a table the facts lack blocks the release and is left out of modes.
            if (!tables.containsKey(table)) {
                problems.add(Problem.blocking("UNKNOWN_TABLE", "A subset setting names a table the indexer no longer has", table));
            } else {
                modes.put(table, setting.mode());
            }
        });
        // Blocks when no known table is ROOT or ALL_ROWS, which includes a draft with no known
        // tables at all.
        if (modes.values().stream().noneMatch(m -> m.equals("ROOT") || m.equals("ALL_ROWS"))) {
            problems.add(Problem.blocking("NO_START_TABLE", "The subset has no start table", null));
        }
        // Child mode per edge id, read by the walk as the decision for that link.
        HashMap<UUID, String> decisions = new HashMap<>();
        draft.edges().forEach((id, edge) -> decisions.put(id, edge.childMode()));
        Walk walk = Walk.of(modes, decisions, links, keys, draft.notForParentRows());
        // A reached table whose foreign key points to an unresolved parent blocks the release.
        for (SourceFacts.UnresolvedLink link : facts.unresolvedLinks()) {
            SourceFacts.Table child = tables.get(link.childTableId());
            if (child == null || !walk.reaches(child.id())) continue;
            // Falls back to a generic phrase when the parent's name is not known.
            String parent = link.parentName() == null ? "the referenced table" : link.parentName();
            problems.add(new Problem("BLOCKING", "REQUIRED_PARENT_UNRESOLVED",
                child.path() + " needs " + parent + " in the source catalog.",
                link.id(), "Foreign key " + link.name() + " on " + child.path()
                    + " references " + parent + ". "
                    + (link.parentIndexed()
                        ? "The scan could not match all of its parent columns. "
                        : "The scan could not resolve the parent table. ")
                    + "Include the required parent in the source scan scope, check that the scan account can read its structure, then run a Structure scan."));
        }
        // A blocked parent whose mode is EMPTY gets REQUIRED_PARENT_EMPTY; any other mode gets
        // REQUIRED_PARENT_EXCLUDED.
        for (Walk.BlockedParent blocked : walk.blockedParents()) {
            problems.add(Problem.blocking(blocked.mode().equals("EMPTY")
                ? "REQUIRED_PARENT_EMPTY" : "REQUIRED_PARENT_EXCLUDED",
                "A table gets rows that need a parent that is " + blocked.mode(), blocked.link().id()));
        }
        for (Walk.ReachableLink reachable : walk.links()) {
            SourceFacts.Link link = reachable.link();
            Draft.EdgeSetting edge = draft.edges().get(link.id());
            SourceFacts.Table child = tables.get(link.childTableId());
            // A link with an invalid selector gets only that problem; its sample is not checked as
            // well.
            if (invalidChildSelector(edge)) {
                problems.add(Problem.blocking("CHILD_SELECTOR_INVALID",
                        "A SUBSET link needs a sample or a limit, and a limit needs an order", link.id()));
            } else if (edge != null && "SUBSET".equals(edge.childMode())
                    && requiresSamplingKey(edge.childSelector().get("sample"))
                    && child != null && (walk.reaches(link.childTableId())
                        || "REACHED".equals(modes.get(link.childTableId())))
                    && !samplingKeys.contains(link.childTableId())) {
                problems.add(Problem.blocking("SAMPLE_WITHOUT_KEY",
                        "Sampling " + child.path() + " through link " + link.name()
                            + " needs a primary, non-null unique or logical key. Remove the sample and use all matching rows or an ordered limit per parent.",
                        link.id()));
            }
        }
        // The walk's proposed mode, when there is one, becomes the proposal text of the problem.
        for (Walk.ReachableLink l : walk.undecided()) {
            problems.add(new Problem("BLOCKING", "UNDECIDED_LINK", "A reachable link has no decision", l.link().id(), l.proposal().mode().orElse(null)));
        }
        draft.tables().forEach((table, setting) -> {
            // Checked for every table setting whose selector has a limit, whatever its mode, and
            // also for tables the facts no longer have.
            if (setting.selector() != null && setting.selector().get("limit") != null && setting.selector().get("order") == null) {
                problems.add(Problem.blocking("LIMIT_WITHOUT_ORDER", "A start table with a limit needs an order", table));
            }
        });
        for (Draft.OpenItem item : draft.openItems()) {
            // BLOCKING items stay blocking; any other severity becomes REVIEW.
            problems.add(new Problem(item.severity().equals("BLOCKING") ? "BLOCKING" : "REVIEW", "OPEN_REVIEW_ITEM", "An open review item: " + item.reason(), item.id(), null));
        }
        // Rule targets are checked before resolution, so their problems come before any column
        // problem.
        checkRuleTargets();
        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        // The sample seed is written as 0.
        content.put("formatVersion", 1);
        content.put("sourceId", draft.sourceId().toString());
        content.put("indexerRevision", facts.revision());
        content.put("unknownColumnAction", draft.unknownColumnAction());
        content.put("rowBudget", draft.rowBudget());
        content.put("sampleSeed", 0);
        // Writing the tables resolves every column treatment; resolved is empty before this call.
        content.put("tables", contentTables(walk, modes));
        content.put("links", contentLinks(walk));
        // Must follow contentTables, because it compares treatments that only exist once they are
        // resolved.
        checkParentsAgree();
        List<Object> contentKeys = contentKeys();
        // The keys entry is left out entirely when every key in use is declared.
        if (!contentKeys.isEmpty()) content.put("keys", contentKeys);
        return new Result(content, List.copyOf(problems), walk, List.copyOf(resolved.values()));
    }

    private List<Object> contentTables(Walk walk, Map<UUID, String> modes) {
        // The draft's known tables plus every reached table, in UUID order.
        TreeSet<UUID> ids = new TreeSet<>(modes.keySet());
        walk.reached().forEach(r -> ids.add(r.tableId()));
        HashMap<UUID, List<SourceFacts.Column>> columnsByTable = new HashMap<>();
        for (UUID table : ids) {
            // A table only reached by the walk has no draft mode and counts as REACHED.
            String mode = modes.getOrDefault(table, "REACHED");
            // Only ROOT, REACHED and ALL_ROWS tables get columns; tables in any other mode are
            // written without a columns entry.
            if (!mode.equals("ROOT") && !mode.equals("REACHED") && !mode.equals("ALL_ROWS")) continue;
            columnsByTable.put(table, new ArrayList<>());
        }
        // Rules must be indexed before any column is resolved, and only for the tables selected
        // here.
        indexRules(columnsByTable.keySet());
        if (!columnsByTable.isEmpty()) {
            // Groups facts columns by table; columns of tables that are not selected are dropped.
            for (SourceFacts.Column column : facts.columns()) {
                List<SourceFacts.Column> selected = columnsByTable.get(column.tableId());
                if (selected != null) selected.add(column);
            }
        }
        ArrayList<Object> out = new ArrayList<>();
        for (UUID table : ids) {
            String mode = modes.getOrDefault(table, "REACHED");
            // May be null for a table that is only reached.
            Draft.TableSetting setting = draft.tables().get(table);
            LinkedHashMap<String, Object> t = new LinkedHashMap<>();
            t.put("tableId", table.toString());
            t.put("mode", mode);
            // Only start tables carry a selector.
            if (mode.equals("ROOT")) t.put("selector", setting != null && setting.selector() != null ? setting.selector() : Map.of());
            if (setting != null && setting.exclusions() != null && !setting.exclusions().isEmpty()) {
                t.put("exclusions", setting.exclusions());
            }
            List<SourceFacts.Column> selected = columnsByTable.get(table);
            if (selected != null) {
                ArrayList<Object> cols = new ArrayList<>();
                // Columns are written by position, which also sets the order in which they are
                // first resolved.
                selected.sort(Comparator.comparingInt(SourceFacts.Column::position));
                for (SourceFacts.Column column : selected) {
                    // Each top-level resolution starts with an empty path; recursion into parents
                    // adds to it.
                    Optional<ResolvedColumn> rule = rule(column, new HashSet<>());
                    TargetType targetType = draft.targetTypes().get(column.id());
                    // Columns without a rule and without a target type are left out.
                    if (rule.isEmpty() && targetType == null) continue;
                    LinkedHashMap<String, Object> content = new LinkedHashMap<>();
                    content.put("columnId", column.id().toString());
                    rule.ifPresent(value -> content.put("algorithm", algorithm(value.spec())));
                    if (targetType != null) content.put("targetType", targetType);
                    cols.add(content);
                }
                t.put("columns", cols);
            }
            out.add(t);
        }
        return out;
    }

    /** Indexes the current plan's rules and the global type rules. Column rules count only for columns
     *  in selected tables and for key columns. */
    private void indexRules(Set<UUID> selectedTables) {
        // Rules are read in draft order, so the first rule for a target takes precedence.
        for (Draft.Rule rule : draft.rules()) {
            // Only rules of the draft's current plan are stored here; a rule without a plan fails
            // this test and reaches the global check.
            if (draft.planId().equals(rule.planId())) {
                // A column rule is dropped when its column is unknown, or when it sits outside the
                // selected tables and is not a key column.
                if ("COLUMN".equals(rule.targetKind())) {
                    SourceFacts.Column column = columns.get(rule.targetId());
                    if (column == null || (!selectedTables.contains(column.tableId())
                            && !keyColumns.contains(column.id()))) continue;
                }
                // putIfAbsent returns null only for the first rule on a target, so later
                // duplicates are ignored.
                RuleSpec previous = planRules.computeIfAbsent(rule.targetKind(), k -> new HashMap<>())
                    .putIfAbsent(rule.targetId(), rule.spec());
                // Under a copy policy, remember which column rules came from the source column.
                if (previous == null && draft.copyPolicy() != null && rule.sourceColumn()) {
                    sourceColumnRules.add(rule.targetId());
                }
                continue;
            }
            // Rules without a plan are global type rules.
            if (rule.planId() == null && "SEMANTIC_TYPE".equals(rule.targetKind())) {
                globalRules.putIfAbsent(rule.targetId(), rule.spec());
            }
        }
    }

    private List<Object> contentLinks(Walk walk) {
        // Walk results by link id, so each link in use can find its decision.
        HashMap<UUID, Walk.ReachableLink> reachable = new HashMap<>();
        walk.links().forEach(r -> reachable.put(r.link().id(), r));
        ArrayList<Object> out = new ArrayList<>();
        // Every link in use is written, even when the walk does not reach it.
        for (SourceFacts.Link l : links) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("linkId", l.id().toString());
            m.put("origin", l.origin());
            // Only manual links carry their tables and column pairs.
            if (l.origin().equals("MANUAL")) {
                m.put("childTableId", l.childTableId().toString());
                m.put("parentTableId", l.parentTableId().toString());
                m.put("pairs", l.pairs().stream().map(p -> Map.<String, Object>of("childColumnId", p.childColumnId().toString(), "parentColumnId", p.parentColumnId().toString())).toList());
            }
            Walk.ReachableLink link = reachable.get(l.id());
            // Only reachable links with a decision get a decision entry.
            if (link != null && link.decided()) {
                LinkedHashMap<String, Object> d = new LinkedHashMap<>();
                d.put("childMode", link.decision());
                Draft.EdgeSetting e = draft.edges().get(l.id());
                if (e != null) {
                    if (e.childSelector() != null) d.put("childSelector", e.childSelector());
                    if (e.childFilter() != null) d.put("childFilter", e.childFilter());
                    // forParentRows is written only when it is false.
                    if (e.skipsParentRows()) d.put("forParentRows", false);
                } else if ("ALL".equals(link.decision())) {
                    // An ALL decision without an edge setting is written with forParentRows false.
                    d.put("forParentRows", false);
                }
                m.put("decision", d);
            }
            out.add(m);
        }
        return out;
    }

    /** Keys that are not declared in the source. */
    private List<Object> contentKeys() {
        return keys.stream()
                .filter(k -> !k.origin().equals("DECLARED"))
                .<Object>map(k -> Map.<String, Object>of(
                    "keyId", k.id().toString(),
                    "tableId", k.tableId().toString(),
                    "columnIds", k.columnIds().stream().map(UUID::toString).toList(),
                    "origin", k.origin()))
                .toList();
    }

    /** Parameters are written only when non-empty, the consistency key only when set. */
    private static Map<String, Object> algorithm(RuleSpec spec) {
        LinkedHashMap<String, Object> a = new LinkedHashMap<>();
        a.put("code", spec.code());
        a.put("version", spec.version());
        if (!spec.parameters().isEmpty()) a.put("parameters", spec.parameters());
        if (spec.consistencyKey() != null) a.put("consistencyKey", spec.consistencyKey());
        return a;
    }

    /**
     * The memo holds only columns that got a treatment; a column without one is searched again on
     * a later call.
     */
    private Optional<ResolvedColumn> rule(SourceFacts.Column column, Set<UUID> visiting) {
        // Each column is resolved once.
        if (resolved.containsKey(column.id())) return Optional.of(resolved.get(column.id()));
        Optional<ResolvedColumn> rule = find(column, visiting);
        rule.ifPresent(value -> resolved.put(column.id(), value));
        return rule;
    }

    /** Builds a resolved column; a spec that follows a key is taken as is, any other is fitted to the
     *  column. */
    private ResolvedColumn of(SourceFacts.Column column, RuleSpec spec, String source, UUID sourceId) {
        if (!source.equals("FOLLOWS_KEY")) spec = fitted(column, spec);
        return new ResolvedColumn(column.id(), column.tableId(), spec, source, sourceId);
    }

    /**
     * Null when there is no catalog or when the code and version are not in it.
     */
    private Algorithm catalogAlgorithm(RuleSpec spec) {
        return catalog == null ? null : catalog.get(spec.code() + "/" + spec.version());
    }

    /**
     * Fits the spec using its catalog algorithm, the column's recognized formats, and whether the
     * column is a key column.
     */
    private RuleSpec fitted(SourceFacts.Column column, RuleSpec spec) {
        return RuleFitting.apply(spec, catalogAlgorithm(spec), facts.recognized().get(column.id()),
                keyColumns.contains(column.id()));
    }

    /**
     * Tries, in order: computed, parent keys, the column rule, the copy policy, key defaults, the
     * table rule, then type rules; the first that gives a treatment wins.
     */
    private Optional<ResolvedColumn> find(SourceFacts.Column column, Set<UUID> visiting) {
        Optional<RuleSpec> columnRule = planRule("COLUMN", column.id());
        // A computed column always keeps its values; a column rule other than KEEP only adds a
        // blocking problem.
        if (column.computed()) {
            if (columnRule.isPresent() && !columnRule.get().code().equals("KEEP")) {
                problems.add(Problem.blocking("COMPUTED_COLUMN_MASKED", "A computed column must keep its values", column.id()));
            }
            return Optional.of(of(column, RuleSpec.keep(), "COMPUTED", null));
        }
        // Cycle leaders and columns already on the path do not follow a parent.
        List<SourceFacts.Pair> parents = visiting.add(column.id()) && !circleLeaders.contains(column.id())
                ? parentOf.getOrDefault(column.id(), List.of()) : List.of();
        // Parents are tried in pair order, and the first one with a treatment is followed.
        for (SourceFacts.Pair p : parents) {
            SourceFacts.Column parent = columns.get(p.parentColumnId());
            // A pair whose parent column is not in the facts is skipped.
            if (parent == null) continue;
            // Under a copy policy, a column that follows a key may not have its own rule.
            if (draft.copyPolicy() != null && columnRule.isPresent()) {
                problems.add(new Problem("BLOCKING", "FOREIGN_KEY_OVERRIDE", "This column must follow its parent key", column.id(), "Use policy default or change the parent key rule"));
            }
            // Resolving the parent memoises it, so a key shared by many children is resolved once.
            Optional<ResolvedColumn> followed = rule(parent, visiting);
            if (followed.isPresent()) return Optional.of(of(column, followed.get().spec(), "FOLLOWS_KEY", parent.id()));
            // Under a copy policy, a parent without a rule leaves the column without one.
            if (draft.copyPolicy() != null) return Optional.empty();
        }
        // A column rule is stored only for columns in selected tables or for key columns; see
        // indexRules.
        if (columnRule.isPresent()) {
            return Optional.of(of(column, columnRule.get(),
                sourceColumnRules.contains(column.id()) ? "SOURCE_COLUMN_RULE" : "COLUMN_RULE", column.id()));
        }
        // Under a copy policy, everything after this point is decided by standingRule.
        if (draft.copyPolicy() != null) return standingRule(column);
        // Only accepted classifications count, in the draft's order.
        List<Draft.Classification> types = draft.classifications().getOrDefault(column.id(), List.of()).stream().filter(Draft.Classification::accepted).toList();
        if (keyColumns.contains(column.id())) {
            // DIRECT_ID marks a key people know; any other key gets keyDefault.
            boolean known = types.stream().anyMatch(t -> "DIRECT_ID".equals(t.sensitivity()));
            if (!known) return Optional.of(of(column, keyDefault(column), "KEY_DEFAULT", null));
            // A key that people know needs a unique rule.
            Optional<RuleSpec> keyRule = knownKeyRule(column, types);
            // Without a unique rule, the key is reported and stays without a treatment.
            if (keyRule.isEmpty()) problems.add(Problem.blocking("KEY_RULE_MISSING", "A key that people know has no unique rule; add a column rule", column.id()));
            return keyRule.map(spec -> of(column, spec, "KEY_DEFAULT", null));
        }
        // The table rule applies only to non-key columns, because key columns returned above.
        Optional<RuleSpec> tableRule = planRule("TABLE", column.tableId());
        if (tableRule.isPresent()) return Optional.of(of(column, tableRule.get(), "TABLE_RULE", column.tableId()));
        // Types are tried in code order; the first type with a rule applies.
        ArrayList<ResolvedColumn> candidates = new ArrayList<>();
        // Types are sorted by code, so an unknown type, whose code is empty, sorts first; each
        // type contributes at most one candidate.
        for (Draft.Classification c : types.stream().sorted(Comparator.comparing(t -> code(t.semanticTypeId()))).toList()) {
            typeRule(c.semanticTypeId(), column).ifPresent(candidates::add);
        }
        if (!candidates.isEmpty()) {
            // Different candidate specs only add an INFO problem; the first candidate still
            // applies.
            if (candidates.stream().map(ResolvedColumn::spec).distinct().count() > 1L) {
                problems.add(new Problem("INFO", "SEVERAL_TYPES", "A column has several types with different rules; the first type's rule applies", column.id(), null));
            }
            return Optional.of(candidates.getFirst());
        }
        // Nothing matched, so the column blocks the release and is not written with an algorithm.
        problems.add(Problem.blocking("UNKNOWN_COLUMN", "A column has no rule", column.id()));
        return Optional.empty();
    }

    /**
     * Finds a treatment under the copy policy: plan type rules, the table rule, policy type rules, key
     * defaults, then the policy's outcome for the column.
     */
    private Optional<ResolvedColumn> standingRule(SourceFacts.Column column) {
        ColumnPolicy.Selection policy = draft.copyPolicy();
        ColumnPolicy.Settings settings = policy.settings();
        boolean key = keyColumns.contains(column.id());
        // Count of checked findings for the column, 0 when there are none; any count above zero
        // makes the kind CHECKED.
        int checks = facts.checked().getOrDefault(column.id(), 0);
        UUID type = policy.typeOf(draft, column.id());
        // The policy's type for the column and its ancestors, nearest first; empty when the column
        // has no type.
        List<UUID> lineage = seenTypes(type);
        // A plan type rule anywhere in the lineage beats the table rule, even for key columns.
        for (UUID t : lineage) {
            Optional<RuleSpec> plan = planRule("SEMANTIC_TYPE", t);
            if (plan.isPresent()) return Optional.of(of(column, plan.get(), "PLAN_TYPE_RULE", t));
        }
        // The table rule never applies to key columns under a copy policy.
        if (!key) {
            Optional<RuleSpec> table = planRule("TABLE", column.tableId());
            if (table.isPresent()) return Optional.of(of(column, table.get(), "TABLE_RULE", column.tableId()));
        }
        // Policy type templates are tried after the table rule, again nearest type first.
        for (UUID t : lineage) {
            RuleSpec template = policy.typeRules().get(t);
            if (template != null) return Optional.of(of(column, template, "POLICY_TYPE", t));
        }
        // With keepTextKeys set, the KEEP_ALL preset keeps every key, and any other preset keeps
        // only TEXT keys.
        if (key && settings.keepTextKeys() && (settings.preset() == ColumnPolicy.Preset.KEEP_ALL
                || column.valueType() == ValueType.TEXT)) {
            return Optional.of(of(column, RuleSpec.keep(), "POLICY_KEY", null));
        }
        // Untyped keys get the key default unless the preset is MASK_ALL.
        if (key && settings.preset() != ColumnPolicy.Preset.MASK_ALL && type == null) {
            return Optional.of(of(column, keyDefault(column), "KEY_DEFAULT", null));
        }
        // Whether the column's table has a key a swap can use, passed on to the policy.
        boolean rowKey = swapKeyTables.contains(column.tableId());
        ColumnFacts columnFacts = new ColumnFacts(facts.engine(), column.valueType(), false,
                column.nullable(), key ? ColumnFacts.KeyRole.TECHNICAL : ColumnFacts.KeyRole.NONE,
                column.capacity());
        // A spec fits when its fitted form passes RuleCheck; with no catalog every spec fits.
        Predicate<RuleSpec> fits = spec -> {
            RuleSpec effective = fitted(column, spec);
            return catalog == null || RuleCheck.problems(effective,
                catalogAlgorithm(effective), columnFacts).isEmpty();
        };
        // A proposal never keeps the original values and must fit the column.
        RuleSpec proposal = null;
        // For each type nearest first, the global rule is tried before the built-in default; the
        // first spec that does not retain originals and fits is the proposal.
        for (UUID t : lineage) {
            Optional<RuleSpec> global = globalRule(t);
            if (global.isPresent() && !ColumnPolicy.retainsOriginals(global.get()) && fits.test(global.get())) {
                proposal = global.get();
                break;
            }
            Optional<RuleSpec> derived = BuiltInRules.type(code(t))
                    .flatMap(builtIn -> BuiltInRules.defaultFor(builtIn, columnFacts));
            if (derived.isPresent() && !ColumnPolicy.retainsOriginals(derived.get())
                    && fits.test(derived.get())) {
                proposal = derived.get();
                break;
            }
        }
        // With checked findings the general kind is CHECKED; otherwise ColumnPolicy classifies the
        // column from its own facts.
        ColumnPolicy.Kind general = checks > 0 ? ColumnPolicy.Kind.CHECKED
                : ColumnPolicy.kind(column, false, null, null, FormatProposal.Stats.NONE, rowKey, key, 0);
        // A typed column is FOUND_RULE when a proposal exists and FOUND_OTHER when none does; an
        // untyped column takes the general kind.
        ColumnPolicy.Kind kind = type == null ? general
                : (proposal == null ? ColumnPolicy.Kind.FOUND_OTHER : ColumnPolicy.Kind.FOUND_RULE);
        // A missing proposal, one that may leave an enum's labels, or checked values fall back to the
        // general kind.
        if (settings.choice(kind) == ColumnPolicy.Choice.PROPOSAL && (proposal == null
                || column.mayGenerateNewEnumLabel(proposal.code()) || checks > 0)) {
            kind = general;
        }
        // The policy's outcome for the chosen kind; the proposal and the fits test are passed on
        // to it.
        ColumnPolicy.Outcome outcome = ColumnPolicy.outcome(settings, kind, proposal, column,
                rowKey, key, fits);
        if (outcome.spec() != null) {
            // The template id of the policy is recorded as the source id.
            return Optional.of(of(column, outcome.spec(), "POLICY", policy.templateId()));
        }
        // No outcome spec leaves the column untreated and blocks the release.
        problems.add(new Problem("BLOCKING", "COPY_POLICY_NO_TREATMENT",
            "The copy policy has no treatment that fits this column", column.id(),
            "Choose a compatible column rule or change the copy policy"));
        return Optional.empty();
    }

    /** The type and its parents, nearest first; stops at a repeated type. */
    private List<UUID> seenTypes(UUID type) {
        if (type == null) return List.of();
        LinkedHashSet<UUID> seen = new LinkedHashSet<>();
        for (UUID t = type; t != null && seen.add(t); t = parent(t)) {}
        return List.copyOf(seen);
    }

    /**
     * A unique rule for a known key: the nearest built-in type default, else format-preserving
     * encryption by value type.
     */
    private Optional<RuleSpec> knownKeyRule(SourceFacts.Column column, List<Draft.Classification> types) {
        // The role is KNOWN here, unlike the TECHNICAL role used in resolve.
        ColumnFacts facts = new ColumnFacts(this.facts.engine(), column.valueType(), false,
            column.nullable(), ColumnFacts.KeyRole.KNOWN, column.capacity());
        // Types are tried in the given order, and each one is walked up to its root, or to a
        // repeated type, before the next.
        for (Draft.Classification c : types) {
            HashSet<UUID> seen = new HashSet<>();
            for (UUID t = c.semanticTypeId(); t != null && seen.add(t); t = parent(t)) {
                Optional<BuiltInRules.BuiltInType> builtIn = BuiltInRules.type(code(t));
                if (builtIn.isPresent()) {
                    Optional<RuleSpec> spec = BuiltInRules.defaultFor(builtIn.get(), facts);
                    if (spec.isPresent()) return spec;
                }
            }
        }
        // The consistency key is the table path and column name, so each such column has its own
        // key.
        String consistencyKey = tables.get(column.tableId()).path() + "." + column.name();
        // Format-preserving encryption covers only TEXT, INTEGER and DECIMAL; any other value type
        // gets no rule, which find reports as KEY_RULE_MISSING.
        return switch (column.valueType()) {
            case TEXT -> Optional.of(new RuleSpec("FF1_TEXT", 1, Map.of("alphabet", "UNICODE"), consistencyKey));
            case INTEGER, DECIMAL -> Optional.of(new RuleSpec("FF1_INTEGER", 1, Map.of(), consistencyKey));
            default -> Optional.empty();
        };
    }

    private Optional<ResolvedColumn> typeRule(UUID typeId, SourceFacts.Column column) {
        // Built-in defaults here see the column as having no key role.
        ColumnFacts facts = new ColumnFacts(this.facts.engine(), column.valueType(), false, column.nullable(), ColumnFacts.KeyRole.NONE, column.capacity());
        HashSet<UUID> seen = new HashSet<>();
        // At each level the plan rule comes first, then the global rule, then the built-in
        // default; the walk stops at a repeated type.
        for (UUID t = typeId; t != null && seen.add(t); t = parent(t)) {
            Optional<RuleSpec> plan = planRule("SEMANTIC_TYPE", t);
            if (plan.isPresent()) return Optional.of(of(column, plan.get(), "PLAN_TYPE_RULE", t));
            Optional<RuleSpec> global = globalRule(t);
            if (global.isPresent()) return Optional.of(of(column, global.get(), "GLOBAL_TYPE_RULE", t));
            Optional<BuiltInRules.BuiltInType> builtIn = BuiltInRules.type(code(t));
            if (builtIn.isPresent()) {
                Optional<RuleSpec> spec = BuiltInRules.defaultFor(builtIn.get(), facts);
                if (spec.isPresent()) return Optional.of(of(column, spec.get(), "BUILT_IN", t));
            }
        }
        return Optional.empty();
    }

    /**
     * Empty when no rule of this kind or for this target was indexed.
     */
    private Optional<RuleSpec> planRule(String kind, UUID target) {
        Map<UUID, RuleSpec> rules = planRules.get(kind);
        return rules == null ? Optional.empty() : Optional.ofNullable(rules.get(target));
    }

    private Optional<RuleSpec> globalRule(UUID type) {
        return Optional.ofNullable(globalRules.get(type));
    }

    private UUID parent(UUID type) {
        Draft.Type t = draft.types().get(type);
        return t == null ? null : t.parentId();
    }

    /**
     * An unknown type yields an empty code, which matches no built-in type.
     */
    private String code(UUID type) {
        Draft.Type t = draft.types().get(type);
        return t == null ? "" : t.code();
    }

    /** A column that refers to several keys follows all of them; their rules must be the same. */
    private void checkParentsAgree() {
        parentOf.forEach((child, pairs) -> {
            long rules = pairs.stream().map(p -> resolved.get(p.parentColumnId())).filter(Objects::nonNull)
                .map(ResolvedColumn::spec).distinct().count();
            if (rules > 1L && resolved.containsKey(child)) {
                problems.add(new Problem("BLOCKING", "KEY_RULES_DIFFER", "A column refers to keys with different rules", child, "Give these keys the same treatment"));
            }
        });
    }

    /**
     * Reports rules of the current plan whose target is gone; such rules stay indexed but are
     * never matched.
     */
    private void checkRuleTargets() {
        for (Draft.Rule r : draft.rules()) {
            if (!draft.planId().equals(r.planId())) continue;
            // TABLE and COLUMN targets are checked against the facts, and any other kind against
            // the draft's types.
            boolean known = switch (r.targetKind()) {
                case "TABLE" -> tables.containsKey(r.targetId());
                case "COLUMN" -> columns.containsKey(r.targetId());
                default -> draft.types().containsKey(r.targetId());
            };
            if (!known) problems.add(Problem.review("UNKNOWN_TARGET", "A rule names an object that no longer exists; it is ignored", r.targetId()));
        }
    }

    /**
     * source tells where the treatment came from, and sourceId holds the parent column, the column
     * itself, the table, the type or the policy template, or null for computed columns and key
     * defaults.
     */
    public record ResolvedColumn(UUID columnId, UUID tableId, RuleSpec spec, String source, UUID sourceId) {}
    /**
     * Severity is BLOCKING, REVIEW or INFO in this class; proposal is advice text, or null.
     */
    public record Problem(String severity, String code, String message, UUID objectId, String proposal) {
        static Problem blocking(String code, String message, UUID objectId) { return new Problem("BLOCKING", code, message, objectId, null); }
        static Problem review(String code, String message, UUID objectId) { return new Problem("REVIEW", code, message, objectId, null); }
    }
    public record Result(Map<String, Object> content, List<Problem> problems, Walk walk,
                         List<ResolvedColumn> columns, List<PrivacyCoverage.Column> privacy) {
        public Result(Map<String, Object> content, List<Problem> problems, Walk walk,
                      List<ResolvedColumn> columns) {
            this(content, problems, walk, columns, List.of());
        }

        /**
         * A result is ready when nothing blocks; REVIEW and INFO problems do not stop a release.
         */
        public boolean ready() { return problems.stream().noneMatch(p -> p.severity().equals("BLOCKING")); }
    }
}
