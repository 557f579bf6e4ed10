/*
 * Replaces a first name, last name, city or street with an entry from a reference catalog,
 * choosing it from the caller's entropy so the same entropy, catalog version and policy give the
 * same result. The outer algorithm describes the category, adapts settings to a source format and
 * builds a Configured generator bound to one catalog and one policy. Configured selects every
 * entry of the policy's query once, at construction, and generate then narrows those candidates.
 * It can match the original's groups in preserve mode and can pick a weighted profile. It then
 * walks the candidates from a start point drawn from the entropy until one fits the capacity and
 * differs from the original. Preserve-mode selections are cached per derived query.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogEntry;
import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogLabel;
import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.Choices;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorSpec;
import com.torneren.tdp.data.generation.LetterCase;
import com.torneren.tdp.data.generation.Provenance;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Replaces first names, last names, cities and streets with entries from a reference catalog. */
public final class ReferenceGenerator implements GeneratorAlgorithm<GenerationPolicy, GeneratedValue> {

    /**
     * Held as a supplier so that the catalog is obtained only in configure, which is when the
     * bundled catalog gets loaded.
     */
    private final Supplier<ReferenceCatalog> catalog;
    private final DataCategory category;

    /** Uses a fixed catalog. */
    public ReferenceGenerator(final ReferenceCatalog catalog, final DataCategory category) {
        this(() -> catalog, category);
    }

    /** Uses the bundled catalog, loaded only when a generator is configured. */
    public ReferenceGenerator(final DataCategory category) {
        this(ReferenceCatalog::bundled, category);
    }

    private ReferenceGenerator(final Supplier<ReferenceCatalog> catalog, final DataCategory category) {
        this.catalog = catalog;
        this.category = category;
        // The result is discarded; the call makes construction fail with IllegalArgumentException
        // for STREET_MARKER.
        definition(category);
    }

    /** Builds a reusable reference generator for one catalog and policy. */
    public static ConfiguredGenerator<GeneratedValue> configured(final ReferenceCatalog catalog,
                                                                  final GenerationPolicy policy) {
        return configured(catalog, policy, Capacity.UNLIMITED);
    }

    /** Builds a reusable reference generator limited to the given capacity. */
    public static ConfiguredGenerator<GeneratedValue> configured(final ReferenceCatalog catalog,
                                                                  final GenerationPolicy policy,
                                                                  final Capacity capacity) {
        // The category comes from the policy's own query, so the category check in configure
        // always passes on this path.
        return new ReferenceGenerator(catalog, policy.query().category()).configure(policy, capacity);
    }

    @Override
    public GenerationDefinition definition() {
        return definition(category);
    }

    /** Returns the category-specific definition without requiring catalog contents. */
    public static GenerationDefinition definition(final DataCategory category) {
        final String mainType = switch (category) {
            case FIRST_NAME -> "person_first_name";
            case LAST_NAME -> "person_last_name";
            case CITY -> "city";
            case STREET -> "street_name";
            case STREET_MARKER -> throw new IllegalArgumentException("Street markers are not generated");
        };
        // For FIRST_NAME this gives the id "reference.first_name", the type "PERSON_FIRST_NAME"
        // and the label "person first name".
        return new GenerationDefinition("reference." + category.name().toLowerCase(Locale.ROOT),
                                        "1",
                                        new DataType(mainType, "LEXICON"),
                                        mainType.toUpperCase(Locale.ROOT),
                                        mainType.replace('_', ' '),
                                        "Values selected from the pinned reference catalog and target groups.",
                                        "Values may repeat. Street names do not include house numbers or a complete address.",
                                        1);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return GenerationPolicy.parameters(true);
    }

    @Override
    public SourceFit follow(final SourceFormat source) {
        // The last argument is true only when the source column holds whole street addresses.
        final SourceFit fit = GenerationPolicy.follow(source, sourceMainTypes(), source.mainType().equals("street_address"));
        // Only a city fit whose settings carry a mode is rewritten; every other fit is returned
        // unchanged.
        if (category != DataCategory.CITY || !fit.settings().containsKey("mode")) {
            return fit;
        }
        // Cities are preserved together with the country of the source value.
        final TreeMap<String, Object> settings = new TreeMap<>(fit.settings());
        // These puts override whatever mode and fallback the shared fit chose, in a sorted copy of
        // its settings.
        settings.put("mode", GenerationPolicy.Mode.PRESERVE.name());
        settings.put("preserveCountry", true);
        settings.put("fallback", GenerationPolicy.Fallback.ANY.name());
        return new SourceFit(fit.fit(), settings, fit.note() + "; each city keeps its country");
    }

    @Override
    public Set<String> sourceMainTypes() {
        // A street generator also accepts full address columns as its source, alongside plain
        // street names.
        return category == DataCategory.STREET ? Set.of("street_name", "street_address") : Set.of(definition().type().mainType());
    }

    @Override
    public GenerationPolicy config(final GeneratorSettings settings) {
        return GenerationPolicy.of(category, settings, Integer.MAX_VALUE);
    }

    @Override
    public ConfiguredGenerator<GeneratedValue> configure(final GenerationPolicy policy, final Capacity capacity) {
        // Configured takes its definition and its catalog lookups from the policy's category, so a
        // mismatch would give values of another kind under this generator.
        if (policy.query().category() != category) {
            throw new IllegalArgumentException("The policy selects another category");
        }
        return new Configured(catalog.get(), withinCharacters(policy, capacity), capacity);
    }

    private static GenerationPolicy withinCharacters(final GenerationPolicy policy, final Capacity capacity) {
        final CatalogQuery query = policy.query();
        // Narrows the query to a stricter character limit; for example, a capacity of 20
        // characters with a query maxLength of 40 yields a query of length 20, and otherwise the
        // policy is returned as is.
        return capacity.characters() != null && capacity.characters() < query.maxLength()
                ? policy.withQuery(query.withLength(Math.toIntExact(capacity.characters()))) : policy;
    }

    /**
     * Bound to one resolved catalog, policy and capacity; all and spec are fixed at construction,
     * and only pools changes afterwards.
     */
    private static final class Configured implements ConfiguredGenerator<GeneratedValue> {

        private final ReferenceCatalog catalog;
        private final GenerationPolicy policy;
        private final Capacity capacity;
        private final GenerationDefinition definition;
        private final Provenance provenance;
        private final GeneratorSpec spec;
        private final List<CatalogEntry> all;
        /**
         * Candidate lists for queries derived from originals in preserve mode; it is concurrent so
         * that generate may run on several threads, and candidates bounds its size.
         */
        private final ConcurrentHashMap<CatalogQuery, List<CatalogEntry>> pools = new ConcurrentHashMap<>();

        Configured(final ReferenceCatalog catalog, final GenerationPolicy policy, final Capacity capacity) {
            this.catalog = catalog;
            this.policy = policy;
            this.capacity = capacity;
            this.definition = ReferenceGenerator.definition(policy.query().category());
            // The version pin is checked before anything is selected, so a mismatched catalog
            // fails at configure time and not on the first value.
            if (policy.expectedCatalogVersion() != null && !policy.expectedCatalogVersion().equals(catalog.version())) {
                throw new GenerationException(GenerationException.Code.CATALOG_VERSION,
                                              "The pinned catalog version does not match");
            }
            this.all = catalog.select(policy.query());
            // Configuration fails early when no selected entry's first label fits the capacity,
            // because generate could then never return a value.
            if (all.stream().noneMatch(this::fits)) {
                throw noCandidates();
            }
            // Each weighted profile needs at least one selected entry carrying it; this check
            // ignores capacity, which generate applies later.
            for (final String profile : policy.profileWeights().keySet()) {
                if (all.stream().noneMatch(entry -> entry.profiles().contains(profile))) {
                    throw noCandidates();
                }
            }
            this.provenance = new Provenance(definition.id(), definition.version(), catalog.version());
            final Map<String, Object> config = new TreeMap<>(policy.effective());
            // Byte capacity and charset are recorded in the spec only when a byte limit exists; a
            // character limit already shows in the narrowed query.
            if (capacity.bytes() != null) {
                config.put("capacityBytes", capacity.bytes());
                config.put("capacityCharset", capacity.charset().name());
            }
            this.spec = new GeneratorSpec(definition.id(), definition.version(), config, catalog.version());
        }

        @Override
        public GeneratorSpec spec() {
            return spec;
        }

        @Override
        public GenerationDefinition definition() {
            return definition;
        }

        @Override
        public GeneratedValue generate(final byte[] entropy, final String original) {
            List<CatalogEntry> candidates = candidates(original);
            // With excludeOriginal set, every catalog entry whose labels match the original is
            // excluded by id, not only the one label spelling.
            final Set<String> excluded = policy.excludeOriginal() && original != null
                    ? catalog.lookup(policy.query().category(), original).stream()
                    .map(CatalogEntry::id).collect(Collectors.toUnmodifiableSet()) : Set.of();
            if (!policy.profileWeights().isEmpty()) {
                final List<CatalogEntry> availableCandidates = candidates;
                // Weights are sorted by profile key so that the draw is deterministic, and only
                // profiles with at least one usable, non-excluded candidate stay in the draw.
                final List<Map.Entry<String, Integer>> available = policy.profileWeights().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .filter(weight -> availableCandidates.stream().anyMatch(entry -> !excluded.contains(entry.id())
                                && fits(entry) && entry.profiles().contains(weight.getKey())))
                        .toList();
                final long total = available.stream().mapToLong(Map.Entry::getValue).sum();
                if (total == 0) throw noReplacement();
                // Weighted pick: with weights a=3 and b=1 the total is 4; a choice of 2 selects a
                // because 2 < 3, and a choice of 3 becomes 0 after subtracting 3 and selects b.
                long choice = Choices.number(entropy, catalog.version(), 11) % total;
                String selected = null;
                for (final Map.Entry<String, Integer> weight : available) {
                    if (choice < weight.getValue()) {
                        selected = weight.getKey();
                        break;
                    }
                    choice -= weight.getValue();
                }
                // Never null here, because choice is below total and the loop subtracts each
                // weight in turn.
                final String profile = selected;
                candidates = candidates.stream().filter(entry -> entry.profiles().contains(profile)).toList();
            }
            // Never zero: candidates returns a non-empty list or throws, and a selected profile
            // has at least one candidate.
            final int size = candidates.size();
            final int start = (int) (Choices.number(entropy, catalog.version(), 1) % size);
            // Visits each candidate once with wrap-around; for size 5 and start 3 the order is 3,
            // 4, 0, 1, 2.
            for (int offset = 0; offset < size; offset++) {
                final CatalogEntry entry = candidates.get((int) (((long) start + offset) % size));
                if (excluded.contains(entry.id()) || !fits(entry)) {
                    continue;
                }
                // The first label is the one the capacity check in fits measures, and it is the
                // one that becomes the value.
                final CatalogLabel label = entry.labels().getFirst();
                // This also skips an entry not found by the id lookup when its label spelling
                // normalizes to the same key as the original.
                if (policy.excludeOriginal() && original != null
                        && CatalogKeys.key(label.value()).equals(CatalogKeys.key(original))) {
                    continue;
                }
                String value = LetterCase.follow(original, label.value());
                // If copying the original's letter case makes the value too long for the capacity,
                // the catalog spelling is used, which fits already passed.
                if (!capacity.fits(value)) value = label.value();
                return new GeneratedValue(value, entry.id(), entry.profiles(), entry.countries(), provenance);
            }
            throw noReplacement();
        }

        private boolean fits(final CatalogEntry entry) {
            return capacity.fits(entry.labels().getFirst().value());
        }

        /**
         * Outside preserve mode every selected entry is a candidate; in preserve mode the
         * original's profiles, countries and label languages form a narrower query.
         */
        private List<CatalogEntry> candidates(final String original) {
            if (policy.mode() != GenerationPolicy.Mode.PRESERVE) {
                return all;
            }
            if (original == null) {
                return fallback();
            }
            // The original's profiles are kept only where they overlap the configured profiles.
            final HashSet<String> profiles = new HashSet<>(catalog.matchingProfiles(policy.query().category(), original));
            if (!policy.query().profiles().isEmpty()) {
                profiles.retainAll(policy.query().profiles());
            }
            if (profiles.isEmpty()) {
                return fallback();
            }
            final HashSet<String> countries = new HashSet<>();
            final HashSet<String> languages = new HashSet<>();
            final List<CatalogEntry> found = catalog.lookup(policy.query().category(), original);
            // Countries come only from the entries that match the original best; languages come
            // from every matching label of every found entry.
            final int known = found.stream().mapToInt(entry -> known(entry, original)).max().orElse(0);
            for (final CatalogEntry entry : found) {
                if (known(entry, original) == known) {
                    countries.addAll(entry.countries());
                }
                for (final CatalogLabel label : entry.labels()) {
                    if (CatalogKeys.key(label.value()).equals(CatalogKeys.key(original))) {
                        languages.addAll(label.languages());
                    }
                }
            }
            // Fallback applies first when the original gives no required countries or languages,
            // and again at the next check when none of them survive the configured filters.
            if ((policy.preserveCountry() && countries.isEmpty())
                    || (policy.preserveLabelLanguage() && languages.isEmpty())) {
                return fallback();
            }
            if (!policy.query().countries().isEmpty()) countries.retainAll(policy.query().countries());
            if (!policy.query().labelLanguages().isEmpty()) languages.retainAll(policy.query().labelLanguages());
            if ((policy.preserveCountry() && countries.isEmpty())
                    || (policy.preserveLabelLanguage() && languages.isEmpty())) {
                return fallback();
            }
            // The derived query keeps the configured scripts and maxLength, so any capacity
            // narrowing still applies.
            final CatalogQuery q = new CatalogQuery(policy.query().category(), profiles,
                    policy.preserveCountry() ? countries : policy.query().countries(), policy.query().scripts(),
                    policy.preserveLabelLanguage() ? languages : policy.query().labelLanguages(), policy.query().maxLength());
            // The cache holds at most 64 queries; a new query arriving at that size clears every
            // cached entry first.
            if (pools.size() >= 64 && !pools.containsKey(q)) pools.clear();
            final List<CatalogEntry> pool = pools.computeIfAbsent(q, catalog::select);
            return pool.isEmpty() ? fallback() : pool;
        }

        /**
         * Scores the labels equal to the original by key: four per language, plus two if
         * preferred, plus one if generation-eligible; two languages with a preferred label score
         * 10, and no match scores 0.
         */
        private static int known(final CatalogEntry entry, final String original) {
            final String key = CatalogKeys.key(original);
            int best = 0;
            for (final CatalogLabel label : entry.labels()) {
                if (CatalogKeys.key(label.value()).equals(key)) {
                    best = Math.max(best, label.languages().size() * 4
                            + (label.preferred() ? 2 : 0) + (label.generationEligible() ? 1 : 0));
                }
            }
            return best;
        }

        /**
         * With fallback ANY, an original that cannot be grouped draws from all selected entries;
         * any other fallback fails with UNKNOWN_GROUP.
         */
        private List<CatalogEntry> fallback() {
            if (policy.fallback() == GenerationPolicy.Fallback.ANY) {
                return all;
            }
            throw new GenerationException(GenerationException.Code.UNKNOWN_GROUP,
                    "No supported source group matches the preservation policy");
        }
    }

    private static GenerationException noCandidates() {
        return new GenerationException(GenerationException.Code.NO_CANDIDATES,
                "No reference entries satisfy the target groups and length");
    }

    private static GenerationException noReplacement() {
        return new GenerationException(GenerationException.Code.NO_REPLACEMENT,
                "No different reference entry satisfies the policy");
    }
}
