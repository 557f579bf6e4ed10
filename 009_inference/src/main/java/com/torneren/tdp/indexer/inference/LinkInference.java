package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.inference.model.DeclaredKey;
import com.torneren.tdp.indexer.inference.model.KeyType;
import com.torneren.tdp.indexer.inference.model.SourceSnapshot;
import com.torneren.tdp.indexer.inference.model.TableInfo;
import com.torneren.tdp.indexer.spi.check.Conversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * Proposes foreign links using evidence from columns, keys, names, and stored profiles.
 *
 * <p>Name matching never scans every key in the snapshot: hits arrive through indexes built once
 * per snapshot — keys by table stem, key columns by normalized name — and are bounded by the
 * match caps.</p>
 *
 * <p>When a reference-like column names nothing, its {@code <core>_<type word>} discriminator
 * sibling may name the parents through its distinct values; when none of them match, a capped
 * structural fallback proposes single-column keys of a matching type group.</p>
 *
 * <p>Stored profiles may veto or lower a score through reasons, but they never move a pair onto
 * another parent key.</p>
 */
public final class LinkInference {

    /**
     * Child numeric values may lie outside the parent range by this fraction of it (at least 1).
     */
    private static final double RANGE_TOLERANCE = 0.10;

    /** Distinct child values may exceed the parent row count by this factor. */
    private static final double DISTINCT_TOLERANCE = 1.1;

    private final InferenceSettings settings;

    public LinkInference(InferenceSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public List<LinkCandidate> propose(SourceSnapshot snapshot, List<KeyCandidate> keyCandidates) {
        // The counters and progress of this entry point are discarded.
        return propose(SnapshotIndex.of(snapshot, settings), keyCandidates, new Counters(), e -> {});
    }

    List<LinkCandidate> propose(SnapshotIndex index, List<KeyCandidate> keyCandidates,
                                Counters counters, LongConsumer progress) {
        Parents parents = new Parents(index, keyCandidates);
        // The parent key count is recorded before any lookup so that it covers deduplicated keys
        // only.
        counters.parentKeys = parents.all.size();
        List<LinkCandidate> out = new ArrayList<>();
        long done = 0;
        for (TableInfo table : index.snapshot.tables()) {
            // Drafts accumulate per child table so composite subsumption can reprice them.
            Map<String, Draft> drafts = new LinkedHashMap<>();
            for (ColumnInfo anchor : index.columns(table.id())) {
                anchor(index, parents, table, anchor, drafts, counters);
            }
            // Subsumption and caps are applied per child table, since composites only subsume
            // drafts of the same table.
            if (!drafts.isEmpty()) { out.addAll(finish(drafts.values(), counters)); }
            // Progress counts every table, including those that yielded no drafts.
            progress.accept(++done);
        }
        return out; // already child-table ordered; finish() sorted what needed ranking
    }

    /** A parent key with its table, columns and structural flags. */
    private record PKey(ParentKey ref, TableInfo table, List<ColumnInfo> columns,
                        boolean idLike, int anchorPosition, boolean hasTenant) { }

    /** A match: parent key, anchor position in it, reason and weight. */
    private record Hit(PKey key, int position, Reason reason, double weight) { }

    /** A parent key column, searchable by normalized name. */
    private record ColumnHit(PKey key, int position) { }

    /** A table stem and its words, filed under its abbreviation key. */
    private record StemWords(String stem, String[] words) { }

    private final class Parents {

        /** All parent keys; order is stable for reproducible output. */
        final List<PKey> all = new ArrayList<>();

        /** Keys indexed by their table's stem. */
        final Map<String, List<PKey>> byStem = new HashMap<>();

        /**
         * Table stems indexed by abbreviation key: word count plus each word's leading
         * {@code minAbbreviation} characters.
         */
        final Map<String, List<StemWords>> byAbbreviation = new HashMap<>();

        /** Non-tenant key columns by normalized name. */
        final Map<String, List<ColumnHit>> byColumnName = new HashMap<>();

        /** Keys indexed by their table. */
        final Map<String, List<PKey>> byTable = new HashMap<>();

        /** Single-column idLike keys for last-resort structural fallback. */
        final Map<Types.Group, List<PKey>> singlesByGroup = new EnumMap<>(Types.Group.class);
        final Map<String, Map<Types.Group, List<PKey>>> singlesBySchema = new HashMap<>();

        private final Set<String> seen = new HashSet<>();
        private final SnapshotIndex index;

        Parents(SnapshotIndex index, List<KeyCandidate> candidates) {
            this.index = index;
            for (TableInfo t : index.snapshot.tables()) {
                for (DeclaredKey k : index.keys(t.id())) {
                    add(t.id(), k.columnIds(), k.type() == KeyType.PRIMARY
                            ? KeySource.DECLARED_PRIMARY : KeySource.DECLARED_UNIQUE, k.id());
                }
            }
            for (KeyCandidate k : candidates) {
                add(k.tableId(), k.columnIds(), KeySource.CANDIDATE, k.id());
            }
        }

        private void add(String tableId, List<String> columnIds, KeySource source, String keyId) {
            List<String> sorted = new ArrayList<>(columnIds);
            Collections.sort(sorted);
            // Keys are deduplicated by table and column set regardless of column order. Declared
            // keys are added before candidates, so a candidate over a declared key's columns is
            // dropped and the declared source is kept.
            if (!seen.add(tableId + "|" + sorted)) { return; }

            // Column order is kept unsorted so that positions here line up with
            // ParentKey.columnIds and with hit positions.
            List<ColumnInfo> cols = columnIds.stream().map(index::column).toList();
            boolean hasTenant = false;
            boolean allKeyNamed = true;
            int other = -1;
            int others = 0;
            for (int i = 0; i < cols.size(); i++) {
                ColumnInfo c = cols.get(i);
                if (index.tenant(c)) { hasTenant = true; continue; }
                others++;
                other = i;
                Names.ColumnName n = index.name(c);
                if (!(n.normalized().equals("id") || n.keySuffix()
                        || Names.anyWordIn(n.tokens(), Names.NATURAL_WORDS))) {
                    allKeyNamed = false;
                }
            }
            // The sole non-tenant column; -1 when there are several.
            int anchor = cols.size() == 1 ? 0 : others == 1 ? other : -1;
            boolean idLike = source == KeySource.DECLARED_PRIMARY || allKeyNamed;
            TableInfo table = index.table(tableId);
            PKey key = new PKey(new ParentKey(tableId, columnIds, source, keyId),
                    table, cols, idLike, anchor, hasTenant);
            all.add(key);
            byTable.computeIfAbsent(tableId, ignored -> new ArrayList<>()).add(key);

            String stem = index.tableStem(tableId);
            List<PKey> stemKeys = byStem.computeIfAbsent(stem, s -> new ArrayList<>());
            // The stem's abbreviation entry is filed only when its first key arrives, so each stem
            // appears at most once per bucket.
            if (stemKeys.isEmpty()) {
                String[] words = stem.split("_");
                String abbreviation = abbreviationKey(Arrays.asList(words));
                if (abbreviation != null) {
                    byAbbreviation.computeIfAbsent(abbreviation, s -> new ArrayList<>())
                            .add(new StemWords(stem, words));
                }
            }
            stemKeys.add(key);

            for (int i = 0; i < cols.size(); i++) {
                ColumnInfo c = cols.get(i);
                if (index.tenant(c)) { continue; }
                Names.ColumnName n = index.name(c);
                if (settings.genericNames().contains(n.normalized())) { continue; }
                // A reference-like column whose core names another table is not filed by its name.
                if (n.referenceLike() && !n.core().isEmpty()
                        && index.namesOtherTable(Names.stem(n.core()), tableId)) { continue; }
                byColumnName.computeIfAbsent(n.normalized(), s -> new ArrayList<>())
                        .add(new ColumnHit(key, i));
            }
            // A single tenant column also qualifies here when it is idLike, since the tenant check
            // is not applied.
            if (cols.size() == 1 && idLike) {
                Types.Group g = Types.group(cols.getFirst());
                singlesByGroup.computeIfAbsent(g, x -> new ArrayList<>()).add(key);
                singlesBySchema.computeIfAbsent(table.schema(),
                        x -> new EnumMap<>(Types.Group.class))
                        .computeIfAbsent(g, x -> new ArrayList<>()).add(key);
            }
        }
    }

    /**
     * Abbreviation bucket key: word count plus each word's leading {@code minAbbreviation}
     * characters; {@code null} for no words, more than three, or a word shorter than that.
     */
    private String abbreviationKey(List<String> words) {
        if (words.isEmpty() || words.size() > 3) { return null; }
        StringBuilder b = new StringBuilder().append(words.size()).append(':');
        for (String w : words) {
            if (w.length() < settings.minAbbreviation()) { return null; }
            b.append(w, 0, settings.minAbbreviation()).append('|');
        }
        return b.toString();
    }

    private void anchor(SnapshotIndex index, Parents parents, TableInfo table, ColumnInfo anchor,
                        Map<String, Draft> drafts, Counters counters) {
        if (!Types.singleKeyable(anchor)) { return; }
        Names.ColumnName n = index.name(anchor);
        if (settings.genericNames().contains(n.normalized())) { return; }
        ColumnStats s = index.stats(anchor.id());
        boolean tenant = index.tenant(anchor);
        // Boolean-like columns are flags, not references.
        if (!tenant && KeyInference.booleanLike(anchor, s, n)) { return; }

        Collection<Hit> hits = hits(parents, table, anchor, n, counters);
        String discriminator = null;
        // The discriminator path runs only when the name itself matched nothing.
        if (hits.isEmpty() && n.referenceLike() && !n.core().isEmpty()) {
            ColumnInfo type = typeSibling(index, table, n);
            if (type != null) {
                // The column names nothing, but its discriminator sibling may name the parents
                // through its recorded values.
                discriminator = type.id();
                hits = typeValueHits(index, parents, table, type, counters);
                // No value names a parent: fall back to structural matches.
                if (hits.isEmpty()) { hits = fallback(parents, table, anchor, s, counters); }
            }
        }
        for (Hit h : hits) {
            build(index, parents, table, anchor, n, tenant, h, discriminator, drafts, counters);
        }
    }

    /**
     * Hits for the discriminator's distinct values: each value's words, and for multi-word
     * values its last word, are looked up as table stems; only single-column keys of other
     * tables are kept.
     */
    private Collection<Hit> typeValueHits(SnapshotIndex index, Parents parents, TableInfo table,
                                          ColumnInfo type, Counters counters) {
        Map<String, Hit> found = new LinkedHashMap<>();
        for (String value : index.typeValues(type.id())) {
            List<String> words = Names.tokens(value);
            if (words.isEmpty()) { continue; }
            stemLookups(parents, table, words, Reason.TYPE_VALUE_NAMES_TABLE, 35.0 / 100.0, found, counters);
            if (words.size() > 1) {
                stemLookups(parents, table, words.subList(words.size() - 1, words.size()),
                        Reason.TYPE_VALUE_NAMES_TABLE, 35.0 / 100.0, found, counters);
            }
        }
        // The filter runs after lookup, so excluded keys may already have used slots under the
        // name-match cap.
        found.values().removeIf(h -> h.key().columns().size() != 1
                || h.key().table().id().equals(table.id()));
        return found.values();
    }

    private Collection<Hit> hits(Parents parents, TableInfo table, ColumnInfo anchor,
                                 Names.ColumnName n, Counters counters) {
        // Keyed by key id and position; a repeated match keeps the higher weight.
        Map<String, Hit> found = new LinkedHashMap<>();

        // The name may equal a parent key column's name (customer_id -> customer.customer_id).
        columnLookup(parents, table, n.normalized(), Reason.NAME_EXACT_COLUMN, 45.0 / 100.0, found, counters);
        // A column whose name ends with a key column's name is a role over it
        // (billing_customer_id -> customer_id).
        List<String> words = n.tokens();
        for (int i = 1; i < words.size(); i++) {
            String sub = String.join("_", words.subList(i, words.size()));
            if (settings.genericNames().contains(sub)) { continue; }
            columnLookup(parents, table, sub, Reason.NAME_ROLE_COLUMN, 35.0 / 100.0, found, counters);
        }

        List<String> core = n.core();
        // Stem lookups need a core; column-name hits found above are still returned.
        if (core.isEmpty()) { return found.values(); } // degenerate: the name is only its suffix

        boolean reference = n.referenceLike();
        boolean stemHit = false;
        if (n.suffix() != null) { // the whole name, suffix included, as a table stem
            stemHit = stemLookups(parents, table, words, Reason.NAME_TABLE, 40.0 / 100.0, found, counters);
        }
        // Then the core, and each trailing part of it, as table stems.
        double fullWeight = n.keySuffix() || n.marker()
                ? 45.0 / 100.0  // key suffix or marker
                : reference ? 35.0 / 100.0 : 30.0 / 100.0;
        stemHit |= stemLookups(parents, table, core,
                reference ? Reason.NAME_TABLE : Reason.NAME_TOKEN, fullWeight, found, counters);
        for (int i = 1; i < core.size(); i++) {
            List<String> role = core.subList(i, core.size());
            if (settings.genericNames().contains(Names.stem(role))) { continue; }
            stemHit |= stemLookups(parents, table, role,
                    reference ? Reason.NAME_ROLE_TABLE : Reason.NAME_TOKEN,
                    reference ? 35.0 / 100.0 : 25.0 / 100.0, found, counters);
        }
        // A reference name that hits no stem may abbreviate one (cust_addr -> customer_address).
        if (reference && !stemHit) {
            abbreviationLookup(parents, table, core, found, counters);
        }
        // Self words point at this table's own single-column id-like keys.
        if (Names.SELF_WORDS.contains(core.getFirst())) {
            for (PKey k : parents.byTable.getOrDefault(table.id(), List.of())) {
                if (k.columns().size() != 1 || !k.idLike()
                        || k.columns().getFirst().id().equals(anchor.id())) { continue; }
                put(found, new Hit(k, 0, Reason.SELF_REFERENCE, 35.0 / 100.0));
            }
        }
        return found.values();
    }

    /**
     * Looks up the words' stem and, when there is one, the stem without its digits.
     */
    private boolean stemLookups(Parents parents, TableInfo table, List<String> words,
                                Reason reason, double weight, Map<String, Hit> found, Counters counters) {
        boolean any = stemLookup(parents, table, Names.stem(words), reason, weight, found, counters);
        String withoutDigits = Names.stemWithoutDigits(words);
        if (withoutDigits != null) {
            any |= stemLookup(parents, table, withoutDigits, reason, weight, found, counters);
        }
        return any;
    }

    /**
     * Matches the id-like keys with an anchor column whose table has this stem, same schema
     * first, up to the name-match cap.
     */
    private boolean stemLookup(Parents parents, TableInfo table, String stem, Reason reason,
                               double weight, Map<String, Hit> found, Counters counters) {
        counters.nameLookups++;
        List<PKey> keys = parents.byStem.get(stem);
        if (keys == null) { return false; }
        boolean any = false;
        int taken = 0; // eligible keys taken; capped at maxNameMatches
        for (PKey k : sameSchemaFirst(keys, table.schema())) {
            int position = k.anchorPosition();
            if (!k.idLike() || position < 0) { continue; } // not structurally eligible
            // Ineligible keys never use up the cap. Once it is reached, every further eligible key
            // is only counted as dropped.
            if (taken == settings.maxNameMatches()) { counters.droppedByCap++; continue; }
            taken++;
            put(found, new Hit(k, position, reason, weight));
            any = true;
        }
        return any;
    }

    private void columnLookup(Parents parents, TableInfo table, String name, Reason reason,
                              double weight, Map<String, Hit> found, Counters counters) {
        counters.nameLookups++;
        List<ColumnHit> hits = parents.byColumnName.get(name);
        if (hits == null) { return; }
        // Over the cap, same-schema matches are kept first.
        List<ColumnHit> ordered = hits;
        // List.sort is stable, so within each schema class the index order is kept when trimming
        // to the cap.
        if (hits.size() > settings.maxNameMatches()) {
            ordered = new ArrayList<>(hits);
            ordered.sort(Comparator.comparingInt(h ->
                    h.key().table().schema().equals(table.schema()) ? 0 : 1));
            counters.droppedByCap += hits.size() - settings.maxNameMatches();
            ordered = ordered.subList(0, settings.maxNameMatches());
        }
        for (ColumnHit h : ordered) {
            put(found, new Hit(h.key(), h.position(), reason, weight));
        }
    }

    /**
     * Matches the core against table stems it abbreviates word by word
     * (cust_ref -> customer_reference), capped like the rest.
     */
    private void abbreviationLookup(Parents parents, TableInfo table, List<String> core,
                                    Map<String, Hit> found, Counters counters) {
        List<String> words = Arrays.asList(Names.stem(core).split("_"));
        String key = abbreviationKey(words);
        counters.nameLookups++;
        if (key == null) { return; }
        List<StemWords> stems = parents.byAbbreviation.get(key);
        if (stems == null) { return; }
        int taken = 0;
        for (StemWords candidate : stems) {
            if (!abbreviates(words, candidate.words())) { continue; }
            // This cap counts matching stems, not keys; each stemLookup then applies its own
            // per-stem cap as well.
            if (taken == settings.maxNameMatches()) { counters.droppedByCap++; continue; }
            taken++;
            stemLookup(parents, table, candidate.stem(), Reason.NAME_ABBREVIATION,
                    30.0 / 100.0, found, counters);
        }
    }

    /** Each word a prefix of its counterpart, at least one strictly shorter. */
    private static boolean abbreviates(List<String> words, String[] full) {
        boolean shorter = false;
        for (int i = 0; i < full.length; i++) {
            if (!full[i].startsWith(words.get(i))) { return false; }
            if (full[i].length() > words.get(i).length()) { shorter = true; }
        }
        return shorter;
    }

    private static List<PKey> sameSchemaFirst(List<PKey> keys, String schema) {
        if (keys.size() < 2) { return keys; }
        List<PKey> ordered = new ArrayList<>(keys);
        ordered.sort(Comparator.comparingInt(k -> k.table().schema().equals(schema) ? 0 : 1));
        return ordered;
    }

    /**
     * Hits are keyed by parent key id and anchor position. On equal weight the earlier hit and its
     * reason are kept.
     */
    private static void put(Map<String, Hit> found, Hit hit) {
        found.merge(hit.key().ref().keyId() + "#" + hit.position(), hit,
                (a, b) -> b.weight() > a.weight() ? b : a);
    }

    /**
     * The table's {@code <core>_<type word>} column of text or integral type, if any.
     */
    static ColumnInfo typeSibling(SnapshotIndex index, TableInfo table, Names.ColumnName n) {
        String core = String.join("_", n.core());
        for (String word : Names.TYPE_WORDS) {
            ColumnInfo c = index.columnByName(table.id(), core + "_" + word);
            if (c == null) { continue; }
            Types.Group g = Types.group(c);
            // The first TYPE_WORDS entry with a text or integral column wins; other types are
            // passed over.
            if (g == Types.Group.TEXT || g == Types.Group.INTEGRAL) { return c; }
        }
        return null;
    }

    private List<Hit> fallback(Parents parents, TableInfo table, ColumnInfo anchor,
                               ColumnStats s, Counters counters) {
        Types.Group g = Types.group(anchor);
        // Text columns holding numeric values may also reference integral keys.
        List<Types.Group> groups = g == Types.Group.TEXT && s != null && s.numericValues()
                ? List.of(Types.Group.TEXT, Types.Group.INTEGRAL) : List.of(g);
        List<Hit> hits = new ArrayList<>();
        int scanned = 0;
        Map<Types.Group, List<PKey>> local =
                parents.singlesBySchema.getOrDefault(table.schema(), Map.of());
        // The second pass skips same-schema keys, so no key is offered twice. One scan budget is
        // shared across both passes and all groups.
        for (boolean sameSchema : new boolean[]{true, false}) {
            for (Types.Group group : groups) {
                List<PKey> pool = sameSchema ? local.getOrDefault(group, List.of())
                        : parents.singlesByGroup.getOrDefault(group, List.of());
                for (PKey k : pool) {
                    if (!sameSchema && k.table().schema().equals(table.schema())) { continue; }
                    // The break only leaves the current pool. Later pools stop at their first key
                    // because scanned stays at the cap.
                    if (scanned == settings.maxFallbackScan()) { break; }
                    scanned++;
                    // Keys of the child's own table still count toward the scan budget.
                    if (k.table().id().equals(table.id())) { continue; }
                    // Low weight: the pair relies on the reasons added afterwards in build().
                    hits.add(new Hit(k, 0, Reason.POLYMORPHIC_HINT, 20.0 / 100.0));
                }
            }
        }
        counters.fallbackScans += scanned;
        return hits;
    }

    /**
     * The child column for a parent key column: the same name; for a tenant column otherwise the
     * sole other tenant column; else the only column whose name ends with {@code _<name>}.
     * {@code null} when missing or ambiguous.
     */
    private ColumnInfo fill(SnapshotIndex index, TableInfo table,
                            ColumnInfo parentColumn, ColumnInfo anchor) {
        String name = index.name(parentColumn).normalized();
        ColumnInfo same = index.columnByName(table.id(), name);
        // A tenant parent column prefers the same-named tenant column, then the only remaining
        // tenant column; two or more leave it unfilled.
        if (index.tenant(parentColumn)) {
            if (same != null && same != anchor && index.tenant(same)) { return same; }
            List<ColumnInfo> tenants = index.tenantColumns(table.id()).stream()
                    .filter(candidate -> candidate != anchor).toList();
            return tenants.size() == 1 ? tenants.getFirst() : null;
        }
        if (same != null && same != anchor) { return same; }
        ColumnInfo match = null;
        for (ColumnInfo c : index.columns(table.id())) {
            // Example: parent column region_code is filled by ship_region_code when no other
            // column ends with _region_code.
            if (c == anchor || !index.name(c).normalized().endsWith("_" + name)) { continue; }
            if (match != null) { return null; } // ambiguous
            match = c;
        }
        return match;
    }

    private void build(SnapshotIndex index, Parents parents, TableInfo table, ColumnInfo anchor,
                       Names.ColumnName n, boolean tenantAnchor, Hit hit, String discriminator,
                       Map<String, Draft> drafts, Counters counters) {
        PKey k = hit.key();
        int size = k.columns().size();
        if (size > 1 && tenantAnchor) { return; } // a tenant anchor links only single-column keys
        ColumnInfo[] child = new ColumnInfo[size];
        child[hit.position()] = anchor;
        for (int i = 0; i < size; i++) {
            if (i == hit.position()) { continue; }
            ColumnInfo c = fill(index, table, k.columns().get(i), anchor);
            if (c == null) { return; }
            // The same child column may not fill two key positions; unfilled slots are still null
            // and never equal c.
            for (ColumnInfo used : child) { if (used == c) { return; } } // already used
            child[i] = c;
        }

        List<String> childIds = Arrays.stream(child).map(ColumnInfo::id).toList();
        // A key matched onto its own columns is no link; declared child tuples are skipped.
        if (k.table().id().equals(table.id())
                && Set.copyOf(childIds).equals(Set.copyOf(k.ref().columnIds()))) { return; }
        if (index.declaredChildTuple(childIds)) { return; }

        counters.comparisons++;
        // A polymorphic pair is neither vetoed by distinct counts nor penalized for ranges.
        boolean polymorphic = discriminator != null;
        List<Conversion> conversions = new ArrayList<>(size);
        Reason typeReason = Reason.TYPE_EXACT;
        boolean rangeOutside = false;
        boolean lengthOutside = false;
        boolean statsChecked = false;
        boolean small = false;
        Long parentRows = null;

        for (int i = 0; i < size; i++) {
            ColumnInfo c = child[i];
            ColumnInfo p = k.columns().get(i);
            ColumnStats cs = index.stats(c.id());
            ColumnStats ps = index.stats(p.id());
            Types.Match m = Types.match(c, cs, index.name(c).referenceLike(), p, ps);
            if (m == null) { return; } // incompatible by type
            conversions.add(m.conversion());
            typeReason = worse(typeReason, m.reason());

            // In composite keys, tenant columns are shared across tenants, so their stats are
            // not compared.
            if (size > 1 && index.tenant(p)) { continue; }

            Long rows = index.tableRows(p.tableId(), ps);
            // Only the anchor position's row count feeds the small-domain check below.
            if (i == hit.position()) { parentRows = rows; }

            // Stored profiles may lower or veto the score, never choose another parent.
            if (cs != null && cs.sampled()) {
                // A child cannot reference more distinct values than the parent has rows,
                // allowing some slack.
                if (rows != null && rows > 0 && cs.distinctCount() != null) {
                    // Example: with 100 parent rows and smallDomain 10, the pair is vetoed once
                    // the child has more than 100 × 1.1 + 10 = 120 distinct values.
                    if (!polymorphic && cs.distinctCount() > rows * DISTINCT_TOLERANCE
                            + settings.smallDomain()) { return; }
                    // This is set even for polymorphic pairs, which are exempt from the veto
                    // above.
                    statsChecked = true;
                }
                // Numeric ranges are compared only when no conversion is needed.
                if (m.conversion() == Conversion.NONE && cs.numeric() && ps != null
                        && ps.numeric()) {
                    statsChecked = true;
                    rangeOutside |= outside(cs, ps);
                }
                // Text children should not be longer than the parent key's values.
                if (Types.group(c) == Types.Group.TEXT && Types.group(p) == Types.Group.TEXT
                        && cs.maxLength() != null && ps != null
                        && ps.maxLength() != null) {
                    statsChecked = true;
                    lengthOutside |= cs.maxLength() > ps.maxLength();
                }
                // Few distinct anchor values suggest a code domain rather than a reference.
                if (i == hit.position() && cs.distinctCount() != null
                        && cs.distinctCount() <= settings.smallDomain()) { small = true; }
            }
        }

        // A tiny parent table also counts as a small domain.
        if (parentRows != null && parentRows > 0 && parentRows <= settings.smallDomain()) {
            small = true;
        }

        Set<Reason> reasons = new LinkedHashSet<>();
        // Example of an upper bound: 0.45 + 0.10 suffix + 0.15 exact type + 0.15 primary + 0.05
        // same schema + 0.10 stats fit = 1.00. The result is clamped later.
        double score = hit.weight();
        if (polymorphic) { reasons.add(Reason.POLYMORPHIC_HINT); }
        reasons.add(hit.reason());
        if (k.table().id().equals(table.id())) { reasons.add(Reason.SELF_REFERENCE); }
        if (suffixMatch(n, index.name(k.columns().get(hit.position())))) {
            reasons.add(Reason.SUFFIX_MATCH); score += 0.10;
        }
        reasons.add(typeReason);
        score += switch (typeReason) {
            case TYPE_EXACT -> 0.15;
            case TYPE_COMPATIBLE -> 0.10;
            default -> 0.05;
        };
        switch (k.ref().source()) {
            case DECLARED_PRIMARY -> { reasons.add(Reason.PARENT_PRIMARY_KEY); score += 0.15; }
            case DECLARED_UNIQUE -> { reasons.add(Reason.PARENT_UNIQUE_KEY); score += 0.10; }
            case CANDIDATE -> reasons.add(Reason.PARENT_CANDIDATE_KEY);
            default -> { }
        }
        if (size > 1 && k.hasTenant()) {
            reasons.add(Reason.TENANT_MATCH);
            score += 0.10;
        } else if (size == 1 && !tenantAnchor && !index.tenantColumns(table.id()).isEmpty()
                && (!index.tenantColumns(k.table().id()).isEmpty()
                    || tenantLocal(parents, table, anchor))) {
            // A single-column link that ignores the child's tenant column is penalized.
            reasons.add(Reason.CHILD_TENANT_IGNORED);
            score -= 0.15;
        }
        if (k.table().schema().equals(table.schema())) { reasons.add(Reason.SAME_SCHEMA); score += 0.05; }
        else { reasons.add(Reason.CROSS_SCHEMA); }
        // Range evidence is not held against polymorphic pairs.
        boolean rangePenalty = rangeOutside && !polymorphic;
        if (rangePenalty) { reasons.add(Reason.RANGE_OUTSIDE_PARENT); score -= 0.20; }
        if (lengthOutside) { reasons.add(Reason.LENGTH_OUTSIDE_PARENT); score -= 0.20; }
        // This tests rangeOutside, not rangePenalty, so a polymorphic pair outside the range gets
        // neither the range penalty nor STATS_FIT.
        if (statsChecked && !rangeOutside && !lengthOutside) { reasons.add(Reason.STATS_FIT); score += 0.10; }
        if (small) { reasons.add(Reason.SMALL_DOMAIN); score -= 0.20; }

        String id = LinkCandidate.idOf(table.id(), childIds, k.table().id(), k.ref().columnIds());
        Draft existing = drafts.get(id);
        // Only the better score per link id survives; on a tie the first draft is kept, and the
        // loser's reasons are discarded.
        if (existing == null || existing.score < score) {
            drafts.put(id, new Draft(id, table.id(), childIds, k.ref(),
                    conversions, discriminator, score, reasons));
        }
    }

    /** Whether the column anchors a tenant-scoped composite key of its own table. */
    private static boolean tenantLocal(Parents parents, TableInfo table, ColumnInfo column) {
        // The column is compared by identity, so it must be the same instance the index returned
        // for the key.
        for (PKey k : parents.byTable.getOrDefault(table.id(), List.of())) {
            if (k.columns().size() > 1 && k.hasTenant() && k.anchorPosition() >= 0
                    && k.columns().get(k.anchorPosition()) == column) { return true; }
        }
        return false;
    }

    /**
     * A multi-column match is rated by its weakest column's type reason.
     */
    private static Reason worse(Reason a, Reason b) { return rank(b) > rank(a) ? b : a; }

    private static int rank(Reason r) {
        return switch (r) {
            case TYPE_EXACT -> 0; case TYPE_COMPATIBLE -> 1; default -> 2;
        };
    }

    private static boolean outside(ColumnStats child, ColumnStats parent) {
        double min = parent.numericMin().doubleValue();
        double max = parent.numericMax().doubleValue();
        // Example: a parent range of 0..1000 gives a tolerance of 100, so a child max of 1101 is
        // outside. A parent range of 0..5 still gets a tolerance of 1.
        double tolerance = Math.max((max - min) * RANGE_TOLERANCE, 1);
        return child.numericMin().doubleValue() < min - tolerance
                || child.numericMax().doubleValue() > max + tolerance;
    }

    private static boolean suffixMatch(Names.ColumnName child, Names.ColumnName parent) {
        if (!child.keySuffix()) { return false; }
        // Example: customer_id matches a parent customer_id through the shared suffix, or a parent
        // column named just id.
        if (parent.keySuffix() && parent.suffix().equals(child.suffix())) { return true; }
        return parent.normalized().equals("id") && child.suffix().equals("id");
    }

    /** Mutable accumulation for one (child table, child columns, parent key) hypothesis. */
    private static final class Draft {

        final String id;
        final String childTableId;
        final List<String> childIds;
        final Set<String> childSet;
        final String childKey;
        final ParentKey parent;
        final List<Conversion> conversions;
        final String discriminator;
        final Set<Reason> reasons;
        double score;

        Draft(String id, String childTableId, List<String> childIds, ParentKey parent,
              List<Conversion> conversions, String discriminator, double score, Set<Reason> reasons) {
            this.id = id;
            this.childTableId = childTableId;
            this.childIds = childIds;
            this.childSet = Set.copyOf(childIds);
            List<String> sorted = new ArrayList<>(childIds);
            Collections.sort(sorted);
            // The sorted join groups drafts by column set regardless of column order.
            this.childKey = String.join(",", sorted);
            this.parent = parent;
            this.conversions = List.copyOf(conversions);
            this.discriminator = discriminator;
            this.score = score;
            this.reasons = reasons;
        }

        LinkCandidate toCandidate(int rank) {
            return new LinkCandidate(id, childTableId, childIds, parent, conversions, discriminator,
                    KeyInference.clamp(score), rank, List.copyOf(reasons));
        }
    }

    /** Prices subsumption and caps the survivors per child tuple. */
    private List<LinkCandidate> finish(Collection<Draft> drafts, Counters counters) {
        // A draft whose columns are a strict subset of a composite draft's columns is penalized.
        // Composites are indexed by each of their columns and looked up by the draft's first one.
        Map<String, List<Draft>> composites = new HashMap<>();
        for (Draft d : drafts) {
            if (d.childIds.size() > 1) {
                for (String c : d.childIds) {
                    composites.computeIfAbsent(c, w -> new ArrayList<>()).add(d);
                }
            }
        }
        if (!composites.isEmpty()) {
            for (Draft d : drafts) {
                // A composite that strictly contains this draft's columns must also contain its
                // first column, so looking up that one column finds every candidate superset.
                for (Draft c : composites.getOrDefault(d.childIds.getFirst(), List.of())) {
                    // The strict size check keeps a composite from penalizing itself or a same-set
                    // draft on another parent; the break applies the penalty at most once per
                    // draft.
                    if (c.childIds.size() > d.childIds.size() && c.childSet.containsAll(d.childSet)) {
                        d.reasons.add(Reason.SUBSUMED_BY_COMPOSITE);
                        d.score -= 0.15;
                        break;
                    }
                }
            }
        }

        Map<String, List<Draft>> groups = new LinkedHashMap<>();
        for (Draft d : drafts) {
            // The clamped score after subsumption is compared. Drafts below the minimum are not
            // counted as dropped by the cap.
            if (KeyInference.clamp(d.score) < settings.minLinkScore()) { continue; } // never emitted
            groups.computeIfAbsent(d.childKey, w -> new ArrayList<>()).add(d);
        }
        List<LinkCandidate> out = new ArrayList<>();
        for (List<Draft> group : groups.values()) {
            // The id tiebreak makes the order, and so the ranks, reproducible for equal scores.
            // Reversing applies only to the score.
            group.sort(Comparator.comparingDouble((Draft d) -> d.score)
                    .reversed().thenComparing(d -> d.id));
            // A single polymorphic draft switches the whole group to the polymorphic cap.
            boolean polymorphic = group.stream().anyMatch(d -> d.discriminator != null);
            // Groups are score-ordered, so the cap keeps the best.
            int cap = polymorphic ? settings.maxPolymorphicParents()
                    : settings.maxLinkCandidatesPerChild();
            for (int i = 0; i < group.size(); i++) {
                // Ranks are 1-based within the child column set.
                if (i < cap) { out.add(group.get(i).toCandidate(i + 1)); }
                else { counters.droppedByCap++; }
            }
        }
        return out;
    }
}
