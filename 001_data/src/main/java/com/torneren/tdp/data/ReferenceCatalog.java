/*
 * Keeps reference vocabulary for each profile and category pair: exact words, their folded forms
 * and sorted source lists, all built once in the constructor. The full entry data is loaded only
 * on the first call to lookup, select or coverage, which pulls it from the supplier and indexes it
 * by category and by label key. select filters that index by the query's profiles, countries,
 * label scripts, languages and length, and returns copies that hold only the surviving labels.
 * coverage joins vocabulary sizes, counts of generation-eligible entries and source counts into
 * rows. bundled hands out one shared instance, while of builds a catalog with no sources or
 * resources.
 */
package com.torneren.tdp.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Profile-aware reference data with lazy exact and folded validation. */
public final class ReferenceCatalog {
    /**
     * Lookup key pairing a profile with a category, used by every per-profile map in this class.
     */
    record Key(String profile, DataCategory category) {}
    /**
     * Lazily built index: entries per category in id order, and per category a map from label key
     * to the entries carrying that label.
     */
    private record DataIndex(Map<DataCategory, List<CatalogEntry>> entries, Map<DataCategory, Map<String, List<CatalogEntry>>> labels) {}

    private final String version;
    private final Map<Key, Set<String>> vocabulary;
    private final Map<Key, Set<String>> folded;
    private final Map<Key, List<CatalogSource>> sources;
    /**
     * Volatile so that the double-checked read in data() sees a fully built index published by
     * another thread.
     */
    private volatile DataIndex data;
    private final Supplier<List<CatalogEntry>> entrySupplier;
    private final CatalogLoader.Resources resources;
    private final Set<String> profiles;

    ReferenceCatalog(String version, Map<Key, Set<String>> vocabulary, Map<Key, Set<String>> sourceIds, Map<String, CatalogSource> sourceMap, Supplier<List<CatalogEntry>> entrySupplier, CatalogLoader.Resources resources) {
        this.version = version;
        this.resources = resources;
        HashMap<Key, Set<String>> words = new HashMap<>(); HashMap<Key, Set<String>> folded = new HashMap<>();
        // Set.copyOf rejects null words. Folding can merge several words into one form, so the
        // folded set may be smaller. When folding changes nothing, the exact set is reused instead
        // of a second copy.
        vocabulary.forEach((k, v) -> { Set<String> exact = Set.copyOf(v); HashSet<String> forms = new HashSet<>(); exact.forEach(word -> forms.add(CatalogKeys.folded(word))); words.put(k, exact); folded.put(k, forms.equals(exact) ? exact : Set.copyOf(forms)); });
        this.vocabulary = Map.copyOf(words); this.folded = Map.copyOf(folded);
        // Profiles come only from vocabulary keys, so a profile that appears only in the source
        // ids is not reported.
        this.profiles = vocabulary.keySet().stream().map(Key::profile).collect(Collectors.toUnmodifiableSet());
        HashMap<Key, List<CatalogSource>> sources = new HashMap<>();
        // Source ids are sorted before they are resolved, so each source list has a stable order
        // whatever order the input set iterates in.
        sourceIds.forEach((k, v) -> sources.put(k, v.stream().sorted().map(sourceMap::get).toList()));
        this.sources = Map.copyOf(sources);
        this.entrySupplier = entrySupplier;
    }

    /**
     * Double-checked locking calls the supplier at most once per catalog. If the supplier or
     * indexing throws, data stays null and the next call tries again.
     */
    private DataIndex data() {
        DataIndex current = data; if (current != null) return current;
        synchronized (this) { if (data != null) return data; data = index(entrySupplier.get()); return data; }
    }

    private static DataIndex index(List<CatalogEntry> entries) {
        HashMap<DataCategory, List<CatalogEntry>> byCategory = new HashMap<>();
        HashMap<DataCategory, Map<String, List<CatalogEntry>>> byLabel = new HashMap<>();
        // Sorting by id first gives every category list and every label bucket a deterministic id
        // order.
        for (CatalogEntry entry : entries.stream().sorted(Comparator.comparing(CatalogEntry::id)).toList()) {
            byCategory.computeIfAbsent(entry.category(), k -> new ArrayList<>()).add(entry);
            // distinct() stops an entry whose labels share a key from being added to that key's
            // bucket twice.
            for (String key : entry.labels().stream().map(l -> CatalogKeys.key(l.value())).distinct().toList())
                byLabel.computeIfAbsent(entry.category(), k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }
        // Inner lists and maps are made immutable before the outer maps are copied, so callers
        // cannot change the shared index.
        byCategory.replaceAll((k, v) -> List.copyOf(v)); byLabel.values().forEach(m -> m.replaceAll((k, v) -> List.copyOf(v))); byLabel.replaceAll((k, v) -> Map.copyOf(v));
        return new DataIndex(Map.copyOf(byCategory), Map.copyOf(byLabel));
    }

    /**
     * The holder class defers loading the bundled catalog until the first call and lets the JVM's
     * class initialisation serialise it.
     */
    public static ReferenceCatalog bundled() { return Holder.VALUE; }

    /** Builds a catalog from vocabulary entries for callers that do not need provenance. */
    public static ReferenceCatalog of(String version, List<CatalogEntry> entries) {
        // The list is copied before validation, so later changes to the caller's list cannot
        // affect the snapshot; List.copyOf also rejects null entries.
        entries = List.copyOf(entries);
        // Duplicate ids show up as a distinct count below the size; for example ids a, b, a give 2
        // against 3 and throw.
        if (version == null || version.isBlank() || entries.stream().map(CatalogEntry::id).distinct().count() != entries.size())
            throw new IllegalArgumentException("Catalog version and distinct entry identifiers are required");
        HashMap<Key, Set<String>> words = new HashMap<>();
        for (CatalogEntry e : entries) for (String profile : e.profiles()) for (CatalogLabel label : e.labels())
            words.computeIfAbsent(new Key(profile, e.category()), k -> new HashSet<>()).add(CatalogKeys.key(label.value()));
        List<CatalogEntry> snapshot = entries;
        // With no source ids and null resources, sources() returns empty lists and coverage falls
        // back to counts from the entries.
        return new ReferenceCatalog(version, words, Map.of(), Map.of(), () -> snapshot, null);
    }

    public String version() { return version; }
    public Set<String> profiles() { return profiles; }
    /**
     * An unknown profile and category pair yields an empty immutable set rather than null.
     */
    public Set<String> values(String profile, DataCategory category) { return vocabulary.getOrDefault(new Key(profile, category), Set.of()); }
    public Set<String> foldedValues(String profile, DataCategory category) { return folded.getOrDefault(new Key(profile, category), Set.of()); }
    public List<CatalogSource> sources(String profile, DataCategory category) { return sources.getOrDefault(new Key(profile, category), List.of()); }
    public List<CatalogSource> sources(String profile, DataCategory category, String value) {
        // Only a value already in this profile's vocabulary is looked up. Catalogs built by of
        // have null resources, so this always returns an empty list for them.
        return values(profile, category).contains(CatalogKeys.key(value)) && resources != null
                ? CatalogLoader.sources(resources, profile, category, CatalogKeys.key(value)) : List.of();
    }
    /**
     * Triggers the lazy load, and returns the matching entries across all profiles in id order.
     */
    public List<CatalogEntry> lookup(DataCategory category, String value) { return data().labels().getOrDefault(category, Map.of()).getOrDefault(CatalogKeys.key(value), List.of()); }
    /**
     * Checks the value's key against every profile's exact vocabulary for the category.
     */
    public Set<String> matchingProfiles(DataCategory category, String value) { String key = CatalogKeys.key(value); return profiles().stream().filter(p -> values(p, category).contains(key)).collect(Collectors.toUnmodifiableSet()); }

    /**
     * An entry survives only if it is generation-eligible, matches the query's profiles and
     * countries, and keeps at least one label after label filtering.
     */
    public List<CatalogEntry> select(CatalogQuery query) {
        return data().entries().getOrDefault(query.category(), List.of()).stream()
                .filter(CatalogEntry::generationEligible)
                .filter(e -> intersects(query.profiles(), e.profiles()) && intersects(query.countries(), e.countries()))
                .flatMap(e -> {
                    List<CatalogLabel> selectedLabels = e.labels().stream().filter(CatalogLabel::generationEligible)
                            .filter(l -> l.value().length() <= query.maxLength())
                            .filter(l -> query.scripts().isEmpty() || query.scripts().contains(CatalogKeys.script(l.value())))
                            .filter(l -> intersects(query.labelLanguages(), l.languages()))
                            .sorted(Comparator.comparing(CatalogLabel::preferred).reversed().thenComparing(CatalogLabel::value)).toList();
                    // Entries left with no labels are dropped; the others are rebuilt with only
                    // the selected labels and all other fields unchanged.
                    return selectedLabels.isEmpty() ? Stream.empty() : Stream.of(new CatalogEntry(e.id(), e.category(), selectedLabels, e.profiles(), e.countries(), e.sourceIds(), e.generationEligible()));
                }).toList();
    }

    public CatalogCoverage coverage() {
        HashMap<Key, Integer> generated = new HashMap<>(); TreeMap<String, Integer> countries = new TreeMap<>();
        HashMap<Key, Map<String, Integer>> entrySources = new HashMap<>();
        for (List<CatalogEntry> entries : data().entries().values()) for (CatalogEntry e : entries) {
            // Source counts include every entry, counted once per profile, before the eligibility
            // check below.
            for (String profile : e.profiles()) for (String source : e.sourceIds()) entrySources.computeIfAbsent(new Key(profile, e.category()), k -> new HashMap<>()).merge(source, 1, Integer::sum);
            // An entry counts as generated only when it is eligible itself and has at least one
            // eligible label.
            if (!e.generationEligible() || e.labels().stream().noneMatch(CatalogLabel::generationEligible)) continue;
            for (String profile : e.profiles()) generated.merge(new Key(profile, e.category()), 1, Integer::sum);
            // Country totals count only eligible CITY entries, once for each country they list;
            // the TreeMap keeps them in country order.
            if (e.category() == DataCategory.CITY) for (String country : e.countries()) countries.merge(country, 1, Integer::sum);
        }
        // When resources are present, the loader's counts replace the counts taken from the
        // entries.
        Map<Key, Map<String, Integer>> sourceCounts = resources == null ? entrySources : CatalogLoader.sourceCounts(resources);
        // Rows exist only for vocabulary keys, ordered by profile and then by category.
        List<CatalogCoverage.Row> rows = vocabulary.keySet().stream().sorted(Comparator.comparing(Key::profile).thenComparing(Key::category))
                .map(k -> new CatalogCoverage.Row(k.profile(), k.category(), vocabulary.get(k).size(), generated.getOrDefault(k, 0),
                        sourceCounts.getOrDefault(k, Map.of())))
                .toList();
        return new CatalogCoverage(version, rows, countries);
    }
    /**
     * An empty wanted set matches anything; otherwise one shared value is enough, so wanted {A, B}
     * against available {B} is true.
     */
    private static boolean intersects(Set<String> wanted, Set<String> available) { return wanted.isEmpty() || wanted.stream().anyMatch(available::contains); }
    private static final class Holder { static final ReferenceCatalog VALUE = CatalogLoader.bundled(); }
}
