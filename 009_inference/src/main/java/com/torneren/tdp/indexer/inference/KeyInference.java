package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.inference.model.DeclaredKey;
import com.torneren.tdp.indexer.inference.model.KeyType;
import com.torneren.tdp.indexer.inference.model.SourceSnapshot;
import com.torneren.tdp.indexer.inference.model.TableInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * Proposes candidate keys: primary candidates for tables without a declared primary key, and
 * (when enabled) alternative candidates for tables that already have one.
 *
 * <p>Single-column candidates rest on sampled evidence (uniqueness and no nulls in the inspected
 * sample) or, without a sample, on a declared NOT NULL plus id-style naming. Alternative keys also
 * need key-like naming and must not look like a foreign reference.
 *
 * <p>Composite candidates are combinations of sampled, null-free, non-unique components (tenant
 * columns or key-named columns) whose distinct-count product can cover the inspected rows.
 */
public final class KeyInference {

    /** Best candidates first, deterministically. */
    private static final Comparator<KeyCandidate> ORDER =
            Comparator.comparingDouble(KeyCandidate::score).reversed()
                    .thenComparingInt(k -> k.columnIds().size())
                    .thenComparing(KeyCandidate::id);

    /**
     * The only state is the settings, so one instance can be reused across snapshots.
     */
    private final InferenceSettings settings;

    public KeyInference(InferenceSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /** Candidate keys for every table of the snapshot. */
    public List<KeyCandidate> propose(SourceSnapshot snapshot) {
        // Builds a fresh index and counters on each call and discards progress reports.
        return propose(SnapshotIndex.of(snapshot, settings), new Counters(), done -> {});
    }

    /** Package entry point working on a prebuilt index; reports the number of finished tables. */
    List<KeyCandidate> propose(SnapshotIndex index, Counters counters, LongConsumer progress) {
        List<KeyCandidate> candidates = new ArrayList<>();
        // Counts every table, skipped ones included, so the last progress value equals the number
        // of tables.
        long tablesDone = 0;
        for (TableInfo table : index.snapshot.tables()) {
            List<DeclaredKey> declaredKeys = index.keys(table.id());
            boolean hasPrimary = declaredKeys.stream().anyMatch(k -> k.type() == KeyType.PRIMARY);
            KeyRole role = hasPrimary ? KeyRole.ALTERNATIVE : KeyRole.PRIMARY;

            // The table already has a declared primary key; alternative keys only when enabled.
            if (role == KeyRole.ALTERNATIVE && !settings.alternativeKeys()) {
                progress.accept(tablesDone += 1);
                continue;
            }

            // Declared keys are compared as column sets, so a declared (b, a) also blocks a
            // candidate over (a, b).
            Set<Set<String>> declaredSets = new HashSet<>();
            for (DeclaredKey k : declaredKeys) declaredSets.add(Set.copyOf(k.columnIds()));

            List<KeyCandidate> tableCandidates = new ArrayList<>();
            for (ColumnInfo col : index.columns(table.id())) {
                counters.comparisons++;
                KeyCandidate c = single(index, table, col, role);
                // A single column that already forms a declared key of any type is not proposed
                // again.
                if (c != null && !declaredSets.contains(Set.of(col.id()))) tableCandidates.add(c);
            }
            // Composites are only searched when no singular candidate is named like the table's id.
            boolean namedSingular = tableCandidates.stream().anyMatch(c ->
                    c.reasons().contains(Reason.NAME_ID) || c.reasons().contains(Reason.NAME_TABLE_KEY));
            // Composites are only searched for PRIMARY tables, never for alternative keys.
            if (role == KeyRole.PRIMARY && !namedSingular)
                tableCandidates.addAll(composites(index, table, declaredSets, counters));

            // Filtering runs before sorting and capping, so the cap and droppedByCap count only
            // scoring candidates.
            tableCandidates.removeIf(c -> c.score() < settings.minKeyScore());
            tableCandidates.sort(ORDER);
            int cap = settings.maxKeyCandidatesPerTable();
            if (tableCandidates.size() > cap) {
                counters.droppedByCap += tableCandidates.size() - cap;
                // ORDER puts the best first, so the first cap entries are the ones kept.
                tableCandidates = tableCandidates.subList(0, cap);
            }
            candidates.addAll(tableCandidates);

            progress.accept(tablesDone += 1);
        }
        return candidates;
    }

    private KeyCandidate single(SnapshotIndex index, TableInfo table, ColumnInfo col, KeyRole role) {
        if (!Types.singleKeyable(col)) return null;
        ColumnStats s = index.stats(col.id());
        Names.ColumnName name = index.name(col);
        // Flag-like columns are rejected before any scoring, whatever the sample says.
        if (booleanLike(col, s, name)) return null;

        List<Reason> reasons = new ArrayList<>();
        double score = 0.0;
        boolean sampled = s != null && s.sampled();
        if (sampled) {
            // A single duplicate or null in the sample disqualifies the column outright.
            if (!s.unique() || s.nullCount() > 0) return null;
            reasons.add(Reason.UNIQUE_IN_SAMPLE);
            reasons.add(Reason.NO_NULLS_IN_SAMPLE);
            // Example: a sampled, unique, NOT NULL, integral first column named id scores 0.40 +
            // 0.05 + 0.30 + 0.10 + 0.05 = 0.90, assuming Types.keyLike holds.
            score += 0.40;
            if (s.inspectedRows() < settings.minSampleRows()) {
                reasons.add(Reason.SMALL_SAMPLE);
                score -= 0.10;
            }
        } else {
            // Never measured: declared NOT NULL is the strongest stand-in, naming must carry the rest.
            if (col.nullable() != Nullability.NO) return null;
            reasons.add(Reason.NO_SAMPLE);
        }
        // For unsampled columns this always applies, since they reached here only when declared
        // NOT NULL.
        if (col.nullable() == Nullability.NO) {
            reasons.add(Reason.NOT_NULL_DECLARED);
            score += 0.05;
        }

        boolean nameId = name.normalized().equals("id");
        boolean nameTableKey = name.keySuffix()
                && !name.core().isEmpty()
                && Names.stem(name.core()).equals(index.tableStem(table.id()));
        boolean nameNatural = Names.anyWordIn(name.tokens(), Names.NATURAL_WORDS);
        if (nameId) {
            reasons.add(Reason.NAME_ID);
            score += 0.30;
        } else if (nameTableKey) {
            reasons.add(Reason.NAME_TABLE_KEY);
            score += 0.30;
        } else if (name.keySuffix()) {
            reasons.add(Reason.NAME_KEY_SUFFIX);
            score += 0.15;
        }
        // Natural naming scores only without a stronger name bonus; order_no takes the key-suffix
        // 0.15 because no is also a key suffix, while email takes 0.10.
        if (nameNatural && !nameId && !nameTableKey && !name.keySuffix()) {
            reasons.add(Reason.NAME_NATURAL_KEY);
            score += 0.10;
        }

        boolean nameEvidence = nameId || nameTableKey || name.keySuffix() || nameNatural;
        Types.Group group = Types.group(col);
        boolean integralOrUuid = group == Types.Group.INTEGRAL || group == Types.Group.UUID;
        if (role == KeyRole.ALTERNATIVE) {
            // Alternative keys need both measured uniqueness and key-like naming.
            if (!sampled || !nameEvidence) return null;
            // A column backing a declared link is a foreign reference, not a key.
            if (index.inDeclaredLink(col.id())) return null;
            // A reference-shaped column whose stem names another table points outward.
            if (name.referenceLike() && !name.core().isEmpty()
                    && index.namesOtherTable(Names.stem(name.core()), table.id())) return null;
            // Same when link inference finds a type sibling for it.
            if (name.referenceLike() && !name.core().isEmpty()
                    && LinkInference.typeSibling(index, table, name) != null) return null;
            reasons.add(Reason.ALTERNATIVE_KEY);
        } else if (!sampled && !nameId && !nameTableKey) {
            // Example: an unsampled NOT NULL column named id can still reach 0.35 from declaration
            // and name alone.
            return null; // unknown uniqueness must be named at minimum
        } else if (!nameEvidence) {
            // Without key naming, only sampled integral or UUID columns with enough inspected rows qualify.
            if (!integralOrUuid || !sampled || s.inspectedRows() < settings.minSampleRows()) return null;
        }
        if (Types.keyLike(col, s)) {
            reasons.add(Reason.TYPE_KEY_LIKE);
            // Integral and UUID columns earn twice the type bonus of other key-like types.
            score += integralOrUuid ? 0.10 : 0.05;
        }
        if (col.ordinal() == 1) {
            reasons.add(Reason.FIRST_COLUMN);
            score += 0.05;
        }
        List<String> ids = List.of(col.id());
        // clamp keeps the score in the [0, 1] range that the final score filter compares against.
        return new KeyCandidate(KeyCandidate.idOf(table.id(), ids), table.id(), ids, role, clamp(score), reasons);
    }

    private List<KeyCandidate> composites(SnapshotIndex index, TableInfo table,
                                          Set<Set<String>> declaredSets, Counters counters) {
        // Components must be sampled, null-free and non-unique, and either tenant columns or
        // key-named columns that do not look boolean.
        List<ColumnInfo> components = new ArrayList<>();
        for (ColumnInfo c : index.columns(table.id())) {
            // Stats are read with unboxing below; these guards keep every component sampled with a
            // known distinct count.
            if (!Types.keyable(c)) continue;
            ColumnStats s = index.stats(c.id());
            if (s == null || !s.sampled() || s.nullCount() > 0) continue;
            // Unique columns are left out because they would already be single-column candidates.
            if (s.distinctCount() == null || s.unique()) continue;
            Names.ColumnName name = index.name(c);
            boolean tenant = index.tenant(c);
            // Tenant columns need no key naming and skip the flag check.
            if (!tenant && (!keyNamed(name) || booleanLike(c, s, name))) continue;
            components.add(c);
        }
        // A composite needs at least two components.
        if (components.size() < 2) return List.of();

        // Tenant columns first, then by descending distinct ratio, then by ordinal.
        components.sort(Comparator
                .comparing((ColumnInfo c) -> index.tenant(c) ? 0 : 1)
                .thenComparing(Comparator.comparingDouble((ColumnInfo c) ->
                        distinctRatio(index.stats(c.id()))).reversed())
                .thenComparingInt(ColumnInfo::ordinal));
        // Truncating after the sort keeps tenant columns and the most selective columns.
        if (components.size() > settings.maxKeyComponents()) {
            components = components.subList(0, settings.maxKeyComponents());
        }

        List<KeyCandidate> out = new ArrayList<>();
        List<Set<String>> accepted = new ArrayList<>();
        // Sizes grow from 2 upward, so smaller accepted combinations can suppress their supersets
        // later.
        int maxSize = Math.min(settings.maxKeyColumns(), components.size());
        for (int size = 2; size <= maxSize; size++) {
            for (List<ColumnInfo> combo : combinations(components, size)) {
                counters.comparisons++;
                KeyCandidate candidate = composite(index, table, combo, accepted, declaredSets);
                if (candidate != null) {
                    out.add(candidate);
                    accepted.add(Set.copyOf(candidate.columnIds()));
                }
            }
        }
        return out;
    }

    private KeyCandidate composite(SnapshotIndex index, TableInfo table, List<ColumnInfo> combo,
                                   List<Set<String>> accepted, Set<Set<String>> declaredSets) {
        boolean tenant = false;
        boolean nonTenant = false;
        boolean allIntegral = true;
        boolean allNotNull = true;
        long inspected = 0;
        double cellGrid = 1d;
        Set<String> ids = new HashSet<>();
        for (ColumnInfo c : combo) {
            ColumnStats s = index.stats(c.id());
            if (index.tenant(c)) tenant = true; else nonTenant = true;
            Types.Group g = Types.group(c);
            if (g != Types.Group.INTEGRAL && g != Types.Group.UUID) allIntegral = false;
            if (c.nullable() != Nullability.NO) allNotNull = false;
            // The largest sample among the components is the row count the product must cover.
            inspected = Math.max(inspected, s.inspectedRows());
            // A double product avoids long overflow. Example: 3 tenants times 400 distinct values
            // gives 1200, which covers 1000 inspected rows; 3 times 300 does not.
            cellGrid *= s.distinctCount();
            ids.add(c.id());
        }
        // Tenant-only combinations and already declared keys are not proposed.
        if (!nonTenant || declaredSets.contains(ids)) return null;
        // Supersets of an already accepted combination are redundant.
        for (Set<String> a : accepted) if (ids.containsAll(a)) return null;
        // Necessary arithmetic pre-filter only — never evidence of uniqueness.
        if (cellGrid < inspected) return null;

        List<Reason> reasons = new ArrayList<>(List.of(Reason.COMPOSITE, Reason.DISTINCT_PRODUCT_FITS,
                Reason.NO_NULLS_IN_SAMPLE));
        double score = 0.40;
        if (tenant) {
            reasons.add(Reason.TENANT_COLUMN);
            score += 0.20;
        }
        // Every composite gets the key-suffix reason and bonus, even when its components are
        // tenant or sequence-named.
        reasons.add(Reason.NAME_KEY_SUFFIX);
        score += 0.15;
        if (allIntegral) {
            reasons.add(Reason.TYPE_KEY_LIKE);
            score += 0.05;
        }
        if (allNotNull) {
            reasons.add(Reason.NOT_NULL_DECLARED);
            score += 0.05;
        }
        if (inspected < settings.minSampleRows()) {
            reasons.add(Reason.SMALL_SAMPLE);
            score -= 0.10;
        }
        // Example: tenant plus key-named, all integral, all NOT NULL gives 0.40 + 0.20 + 0.15 +
        // 0.05 + 0.05 = 0.85 for two columns and 0.75 for three.
        score -= 0.10 * (combo.size() - 2);
        // Ordering by ordinal makes the candidate id independent of the order in which the
        // combination was built.
        List<String> ordered = combo.stream()
                .sorted(Comparator.comparingInt(ColumnInfo::ordinal))
                .map(ColumnInfo::id)
                .toList();
        return new KeyCandidate(KeyCandidate.idOf(table.id(), ordered), table.id(), ordered,
                KeyRole.PRIMARY, clamp(score), reasons);
    }

    private static boolean keyNamed(Names.ColumnName name) {
        return name.keySuffix() || name.normalized().equals("id")
                || Names.anyWordIn(name.tokens(), Names.NATURAL_WORDS)
                || Names.anyWordIn(name.tokens(), Names.SEQUENCE_WORDS);
    }

    private static double distinctRatio(ColumnStats stats) {
        // A sample with no non-null rows yields 0 instead of dividing by zero.
        return stats.nonNullRows() == 0 ? 0d
                : (double) stats.distinctCount() / stats.nonNullRows();
    }

    /**
     * Yields every size-element subset in index order. Example: 4 items with size 2 give 6 lists.
     */
    static <T> List<List<T>> combinations(List<T> items, int size) {
        List<List<T>> out = new ArrayList<>();
        combine(items, size, 0, new ArrayList<>(), out);
        return out;
    }

    private static <T> void combine(List<T> items, int size, int start, List<T> current, List<List<T>> out) {
        if (current.size() == size) {
            out.add(List.copyOf(current));
            return;
        }
        // The upper bound leaves enough items to fill the remaining slots.
        for (int i = start; i <= items.size() - (size - current.size()); i++) {
            current.add(items.get(i));
            combine(items, size, i + 1, current, out);
            // Backtracks so the shared buffer can be reused; out holds immutable copies.
            current.removeLast();
        }
    }

    /**
     * Flags and truth-shaped columns are never keys: boolean-typed columns, non-reference columns
     * named with a boolean word, and non-reference columns with at most two distinct values over
     * enough non-null rows.
     */
    static boolean booleanLike(ColumnInfo col, ColumnStats s, Names.ColumnName name) {
        if (col.typeFamily() == TypeFamily.BOOLEAN) return true;
        // Reference-shaped names are not treated as flags.
        if (name.referenceLike()) return false;
        if (Names.anyWordIn(name.tokens(), Names.BOOLEAN_WORDS)) return true;
        // At most two distinct values, judged only with at least ten non-null rows.
        return s != null && s.distinctCount() != null && s.distinctCount() <= 2
                && s.nonNullRows() >= 10;
    }

    static double clamp(double score) {
        // Clamps to [0, 1] and rounds to three decimals to remove floating-point noise. Example:
        // 1.05 becomes 1.0, and 0.12345 becomes 0.123.
        return Math.round(Math.max(0.0, Math.min(1.0, score)) * 1000.0) / 1000.0;
    }
}
