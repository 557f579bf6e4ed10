/*
 * Produces related given, family and full names from a reference catalog. `configure` builds a
 * `Configured` instance that, once per configuration, groups each allowed catalog profile's given
 * and family names into length-sorted pools. Each `generate` call may infer profiles from the
 * source value in PRESERVE mode, picks a weighted profile, then a given name, then a family name
 * that fits the remaining length. The three choices pass separate selectors (20, 21, 22) to
 * `Choices.number` on the same entropy, and the result then takes on the letter case of the
 * source. `matchingProfiles` works backwards, testing which profiles could have produced a full
 * name.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.Choices;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.Generated;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorConfig;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorSpec;
import com.torneren.tdp.data.generation.LetterCase;
import com.torneren.tdp.data.generation.Provenance;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/** Generates catalog-profile matched given-name and family-name combinations. */
public final class PersonNameGenerator
        implements GeneratorAlgorithm<PersonNameGenerator.Config, PersonNameGenerator.PersonName> {
    /**
     * The supplier is called on every `configure` and `matchingProfiles` call, so the no-argument
     * constructor asks for `ReferenceCatalog.bundled()` only when the catalog is needed.
     */
    private final Supplier<ReferenceCatalog> catalog;

    /**
     * Which part of the source value `sourceProfiles` uses to infer profiles in PRESERVE mode;
     * FULL_NAME tries every given/family split of the value.
     */
    public enum SourcePart {FULL_NAME, FIRST_NAME, LAST_NAME}

    /** Reference policy plus the part preserved from the source. */
    public record Config(GenerationPolicy policy, SourcePart sourcePart) implements GeneratorConfig {
        /**
         * Rejects a null policy or source part at construction, so later code never checks them.
         */
        public Config {
            Objects.requireNonNull(policy, "policy");
            Objects.requireNonNull(sourcePart, "sourcePart");
        }

        /**
         * Copies the policy settings into a key-sorted map and adds `sourcePart` by enum name, so
         * equal configurations yield equal maps.
         */
        @Override
        public Map<String, Object> effective() {
            var out = new TreeMap<String, Object>(policy.effective());
            out.put("sourcePart", sourcePart.name());
            return out;
        }
    }

    /** Related name values and the profile that produced them. */
    public record PersonName(
            String firstName, String lastName, String fullName, String profile, Provenance provenance)
            implements Generated {
        @Override public String value() {
            return fullName;
        }

        public String catalogVersion() {
            return provenance.catalogVersion();
        }
    }

    public PersonNameGenerator(ReferenceCatalog catalog) {
        this(() -> catalog);
    }

    public PersonNameGenerator() {
        this(ReferenceCatalog::bundled);
    }

    private PersonNameGenerator(Supplier<ReferenceCatalog> catalog) {
        this.catalog = catalog;
    }

    /** Selects name profiles with required weights, then independently combines their name parts. */
    public static ConfiguredGenerator<PersonName> configured(
            ReferenceCatalog catalog, CatalogQuery query, Map<String, Integer> weights) {
        // Mode ANY means generation never consults the source value, and FAIL fallback makes an
        // unknown profile an error; the resulting generator has no character limit.
        var policy = new GenerationPolicy(
                GenerationPolicy.Mode.ANY, GenerationPolicy.Fallback.FAIL, query, false, false, false, weights, null);
        return new PersonNameGenerator(catalog).configure(new Config(policy, SourcePart.FULL_NAME), Capacity.UNLIMITED);
    }

    @Override public GenerationDefinition definition() {
        return new GenerationDefinition(
                "reference.person_name", "1", new DataType("person_full_name", "LEXICON"), "PERSON_FULL_NAME",
                "Full name", "Related given, family and full names selected from one catalog profile.",
                "Values may repeat. Profiles do not establish nationality or language.", 2);
    }

    public static GeneratorParameter lengthParameter() {
        // Defaults to 100 characters and is bounded to the range 2 to 200.
        return GeneratorParameter.integer("nameLength", 100,
                        "Maximum full-name length; use the same value for related name parts")
                .constrained(new GeneratorParameter.Constraints(
                        java.util.List.of(), 2, 200, true, false));
    }

    @Override public java.util.List<GeneratorParameter> parameters() {
        // Copies the shared policy parameters and appends the length parameter, returning an
        // unmodifiable list.
        var out = new java.util.ArrayList<>(GenerationPolicy.parameters(false));
        out.add(lengthParameter());
        return java.util.List.copyOf(out);
    }

    @Override public SourceFit follow(SourceFormat source) {
        return GenerationPolicy.follow(source, sourceMainTypes(), false);
    }

    @Override public Set<String> sourceMainTypes() {
        return Set.of("person_full_name", "person_first_name", "person_last_name");
    }

    @Override public Config config(GeneratorSettings settings) {
        // Builds the policy from the settings under the FIRST_NAME category with the user's
        // `nameLength` as the length. Settings-based configs always preserve the full name.
        var policy = GenerationPolicy.of(
                DataCategory.FIRST_NAME, settings, settings.integer("nameLength"));
        validatePolicy(policy);
        return new Config(policy, SourcePart.FULL_NAME);
    }

    public static void validatePolicy(GenerationPolicy policy) {
        // Any country or label-language preservation or filter is refused, because name pools are
        // chosen only by profile.
        if (policy.preserveCountry() || policy.preserveLabelLanguage()
                || !policy.query().countries().isEmpty() || !policy.query().labelLanguages().isEmpty()) {
            throw new IllegalArgumentException(
                    "name rules use profiles and scripts, not inferred country or label language");
        }
    }

    @Override public ConfiguredGenerator<PersonName> configure(Config config, Capacity capacity) {
        return new Configured(catalog.get(), config, capacity);
    }

    /** Returns the catalog profiles whose given and family names can form the full name. */
    public Set<String> matchingProfiles(String fullName) {
        // Keys longer than 200 characters match nothing and skip the loop, which builds two
        // substrings at every split point for every profile.
        var value = CatalogKeys.key(fullName);
        var matches = new HashSet<String>();
        if (value.length() > 200) {
            return Set.of();
        }
        var reference = catalog.get();
        for (var profile : reference.profiles()) {
            var first = reference.values(profile, DataCategory.FIRST_NAME);
            var last = reference.values(profile, DataCategory.LAST_NAME);
            // Try every split point, with the given name either before or after the family name.
            for (var i = 1; i < value.length(); i++) {
                // Stripping lets a split on either side of a space match. For example, "anna
                // smith" split after "anna" gives tail " smith", which strips to "smith". Compact
                // names without a space match at the exact split.
                var head = value.substring(0, i).strip();
                var tail = value.substring(i).strip();
                if ((first.contains(head) && last.contains(tail))
                        || (last.contains(head) && first.contains(tail))) {
                    matches.add(profile);
                    // One matching split is enough to accept the profile, so the remaining split
                    // points are skipped.
                    break;
                }
            }
        }
        return Set.copyOf(matches);
    }

    /**
     * Both lists come from `labels`, so they are sorted by length and then alphabetically; the
     * family-name search in `generate` depends on that order.
     */
    private record Pool(String profile, List<String> first, List<String> last) {}

    private static boolean compact(String profile) {
        // Profiles "ja" and anything starting with "zh" join the parts with no separator and put
        // the family name first; all others use "first last".
        return profile.equals("ja") || profile.startsWith("zh");
    }

    private final class Configured implements ConfiguredGenerator<PersonName> {
        private final ReferenceCatalog catalog;
        private final Config config;
        private final Capacity capacity;
        private final List<Pool> pools;
        private final int maxLength;
        private final Map<String, Integer> weights;
        private final GenerationDefinition definition;
        private final Provenance provenance;
        private final GeneratorSpec spec;

        Configured(ReferenceCatalog catalog, Config config, Capacity capacity) {
            this.catalog = catalog;
            this.config = config;
            this.capacity = capacity;
            var policy = config.policy();
            if (policy.expectedCatalogVersion() != null
                    && !policy.expectedCatalogVersion().equals(catalog.version())) {
                throw new GenerationException(GenerationException.Code.CATALOG_VERSION,
                        "The pinned catalog version does not match");
            }
            // Narrow the declared maximum length to the character capacity when that is smaller.
            var declared = policy.query();
            // For example, a declared maximum of 100 with a character capacity of 30 narrows to
            // 30. `toIntExact` cannot overflow, because the capacity is smaller than an int
            // maximum here.
            var query = capacity.characters() != null
                    && capacity.characters() < declared.maxLength()
                    ? declared.withLength(Math.toIntExact(capacity.characters())) : declared;
            this.maxLength = query.maxLength();
            this.weights = policy.profileWeights();
            var candidates = new ArrayList<Pool>();
            // Profiles are sorted so the pool order is stable, since the weighted walk in
            // `generate` maps the same entropy to a profile by list position.
            for (var profile : catalog.profiles().stream().sorted().toList()) {
                if (!query.profiles().isEmpty() && !query.profiles().contains(profile)) {
                    continue;
                }
                var first = labels(catalog, query.withCategory(DataCategory.FIRST_NAME).withProfiles(Set.of(profile)));
                var last = labels(catalog, query.withCategory(DataCategory.LAST_NAME).withProfiles(Set.of(profile)));
                // Keep only given names that still fit together with the shortest family name.
                var separator = compact(profile) ? 0 : 1;
                // With no family names the minimum becomes `Integer.MAX_VALUE`, and the long sum
                // then rejects every given name. For example, maxLength 10, separator 1 and
                // shortest family name 4 keep given names of up to 5 characters.
                var shortestLast = last.stream().mapToInt(String::length).min().orElse(Integer.MAX_VALUE);
                first = first.stream().filter(f -> (long) f.length() + separator + shortestLast <= maxLength).toList();
                // Every kept pool therefore has at least one given and family name pair that fits,
                // which `generate` relies on.
                if (!first.isEmpty() && !last.isEmpty()) {
                    candidates.add(new Pool(profile, first, last));
                }
            }
            if (candidates.isEmpty()) {
                throw new GenerationException(GenerationException.Code.NO_CANDIDATES,
                        "No compatible given and family names fit the selected groups");
            }
            // Every weighted profile must name a pool that survived filtering; otherwise
            // generation could never reach it.
            if (weights.keySet().stream().anyMatch(p -> candidates.stream().noneMatch(pool -> pool.profile().equals(p)))) {
                throw new IllegalArgumentException("Name mixture contains an unavailable profile or invalid weight");
            }
            this.pools = List.copyOf(candidates);
            this.definition = PersonNameGenerator.this.definition();
            this.provenance = new Provenance(definition.id(), definition.version(), catalog.version());
            var effective = new TreeMap<String, Object>(config.effective());
            // Records the possibly narrowed length, so the spec reflects the limit actually
            // applied.
            effective.put("maxLength", maxLength);
            this.spec = new GeneratorSpec(definition.id(), definition.version(), effective, catalog.version());
        }

        @Override public GeneratorSpec spec() {
            return spec;
        }

        @Override public GenerationDefinition definition() {
            return definition;
        }

        @Override public PersonName generate(byte[] entropy, String source) {
            // An UNKNOWN_GROUP thrown here, under FAIL fallback, happens outside the try and is
            // never retried.
            var profiles = sourceProfiles(source);
            try {
                return cased(generate(entropy, profiles), source);
            } catch (GenerationException e) {
                // Retries only for an unknown group with ANY fallback and a non-empty profile set.
                // The retry uses the same entropy across all pools, which are still restricted to
                // weighted profiles.
                if (e.code() != GenerationException.Code.UNKNOWN_GROUP
                        || profiles.isEmpty() || config.policy().fallback() != GenerationPolicy.Fallback.ANY) {
                    throw e;
                }
                return cased(generate(entropy, Set.of()), source);
            }
        }

        private PersonName cased(PersonName name, String source) {
            // Each part takes the source's letter case separately, and the full name is rebuilt
            // with the profile's ordering and separator.
            var first = LetterCase.follow(source, name.firstName());
            var last = LetterCase.follow(source, name.lastName());
            var full = compact(name.profile()) ? last + first : first + " " + last;
            // If re-casing makes the name exceed capacity, the uncased name, which already passed
            // the capacity check, is returned instead.
            if (capacity.shortfall(full).isPresent()) {
                return name;
            }
            return new PersonName(first, last, full, name.profile(), name.provenance());
        }

        private Set<String> sourceProfiles(String source) {
            var policy = config.policy();
            // Outside PRESERVE mode, or with no source, an empty set means no profile restriction.
            if (policy.mode() != GenerationPolicy.Mode.PRESERVE || source == null) {
                return Set.of();
            }
            var profiles = switch (config.sourcePart()) {
                case FULL_NAME -> PersonNameGenerator.this.matchingProfiles(source);
                case FIRST_NAME -> catalog.matchingProfiles(DataCategory.FIRST_NAME, source);
                case LAST_NAME -> catalog.matchingProfiles(DataCategory.LAST_NAME, source);
            };
            if (!policy.query().profiles().isEmpty()) {
                // Keep only the source profiles that the query allows.
                var compatible = new HashSet<>(profiles);
                compatible.retainAll(policy.query().profiles());
                profiles = Set.copyOf(compatible);
            }
            // Under other fallbacks an empty set is returned, which lets `generate` draw from
            // every pool.
            if (profiles.isEmpty() && policy.fallback() == GenerationPolicy.Fallback.FAIL) {
                throw new GenerationException(
                        GenerationException.Code.UNKNOWN_GROUP, "no supported source name profile");
            }
            return profiles;
        }

        private PersonName generate(byte[] entropy, Set<String> sourceProfiles) {
            var candidates = sourceProfiles.isEmpty()
                    ? pools : pools.stream().filter(candidate -> sourceProfiles.contains(candidate.profile())).toList();
            // A non-empty weight map doubles as an allow-list, so unweighted profiles are never
            // chosen.
            if (!weights.isEmpty()) {
                candidates = candidates.stream().filter(candidate -> weights.containsKey(candidate.profile())).toList();
            }
            if (candidates.isEmpty()) {
                throw new GenerationException(
                        GenerationException.Code.UNKNOWN_GROUP, "No compatible name profile is available");
            }
            // Unweighted candidates count as 1. For example, weights {a:3, b:1} give a total of 4;
            // choice 2 selects a (2 < 3), while choice 3 becomes 0 after subtracting 3 and selects
            // b.
            var total = candidates.stream().mapToLong(candidate -> weights.getOrDefault(candidate.profile(), 1)).sum();
            var choice = Choices.number(entropy, catalog.version(), 20) % total;
            var selected = candidates.getLast();
            for (var p : candidates) {
                var weight = weights.getOrDefault(p.profile(), 1);
                if (choice < weight) {
                    selected = p;
                    break;
                }
                choice -= weight;
            }
            var first = selected.first().get((int) (Choices.number(entropy, catalog.version(), 21) % selected.first().size()));
            // The characters left for the family name after the given name and any separator.
            var limit = maxLength - first.length() - (compact(selected.profile()) ? 0 : 1);
            // Family names are sorted by length; find how many fit within the remaining limit.
            var low = 0;
            var high = selected.last().size();
            while (low < high) {
                // The unsigned shift halves the sum without the overflow that `(low + high) / 2`
                // could hit.
                var mid = (low + high) >>> 1;
                if (selected.last().get(mid).length() <= limit) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            // `low` is at least 1 because the pool filter guaranteed the shortest family name fits
            // with every kept given name, so the modulo never divides by zero.
            var last = selected.last().get((int) (Choices.number(entropy, catalog.version(), 22) % low));
            var full = compact(selected.profile()) ? last + first : first + " " + last;
            // Catches any capacity limit that the character narrowing in the constructor did not
            // already cover.
            capacity.shortfall(full).ifPresent(shortfall -> {
                throw new GenerationException(
                        GenerationException.Code.CAPACITY, "The generated name does not fit: " + shortfall);
            });
            return new PersonName(first, last, full, selected.profile(), provenance);
        }
    }

    /**
     * Takes the first label of each matching catalog entry, drops duplicates, and sorts by length
     * and then alphabetically. Duplicates would skew the picks, and the ordering supports both the
     * shortest-name filter and the binary search.
     */
    private static List<String> labels(ReferenceCatalog catalog, CatalogQuery query) {
        return catalog.select(query).stream()
                .map(entry -> entry.labels().getFirst().value())
                .distinct()
                .sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()))
                .toList();
    }
}
