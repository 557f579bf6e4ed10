/*
 * Finds, in one row, the fields that together form a postal address: a street line and a city are
 * required, and a separate house number, postal code and country may be added. A first pass in
 * position order prepares the values, collects number-shaped fields and finds street evidence. A
 * second pass over lettered fields finds city and country evidence. Nested loops then pair street
 * × city × house × country × postal into scored candidates within the RowLimits, and any limit
 * that is hit sets the limited flag rather than failing. A SampleState is shared by every row
 * passed to one prepareSample function, so street and city results are computed once per distinct
 * kind and text.
 */
package com.torneren.tdp.recognition.rows;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.RecognizerRegistry;
import com.torneren.tdp.recognition.RowRecognizer;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionRow;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.RowCandidate;
import com.torneren.tdp.recognition.model.RowDefinition;
import com.torneren.tdp.recognition.model.RowLimits;
import com.torneren.tdp.recognition.model.RowRecognition;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.model.ValueKind;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.UnicodeValues;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/** Finds separate street-line and locality evidence joined by address-shaped material. */
public final class AddressRowRecognizer implements RowRecognizer {

    /**
     * Must match the whole field text to count as a house number. The first form takes up to four
     * groups of 1–5 digits, each with an optional letter, joined by space, slash or hyphen, so
     * "12A-3" matches. The other forms take digits or the listed CJK numerals followed by the
     * listed suffixes.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?:[0-9]{1,5}[A-Za-z]?(?:[ /-][0-9]{1,5}[A-Za-z]?){0,3}"
                    + "|[0-9一二三四五六七八九十百千零〇]{1,8}(?:号|號)"
                    + "|[0-9一二三四五六七八九十百千零〇]{1,8}"
                    + "(?:丁目|番地|番|号)"
                    + "(?:[0-9一二三四五六七八九十百千零〇]{1,8}(?:番地|番|号)){0,2})");
    /**
     * Only these kinds can be lettered, so only they can become street, city or country
     * candidates.
     */
    private static final Set<ValueKind> TEXT =
            Set.of(ValueKind.STRING, ValueKind.CLOB, ValueKind.ENUM);
    /**
     * Numeric kinds are let into the first pass so that integer-typed fields can still serve as
     * house numbers or postal codes.
     */
    private static final Set<ValueKind> NUMERIC =
            Set.of(ValueKind.INTEGER, ValueKind.DECIMAL);
    /**
     * Accepts a four-digit group at the start or end with hyphen or slash separators. Such text
     * also matches NUMBER, since its groups are short digit runs joined by those separators.
     */
    private static final Pattern DATE_SHAPE = Pattern.compile(
            "[0-9]{4}[-/][0-9]{1,2}[-/][0-9]{1,2}"
                    + "|[0-9]{1,2}[-/][0-9]{1,2}[-/][0-9]{4}");
    /**
     * Caps the per-sample FieldValue cache; beyond it, values are rebuilt on each lookup.
     */
    private static final int MAX_CACHED_FIELDS = 4096;

    /**
     * Grouped by registry main type. Cities are restricted to the LEXICON subtype, while the other
     * groups take any subtype.
     */
    private final List<ValueRecognizer> streets, cities, postals, dates;
    /**
     * Maps the dictionary key of a country name or code to every (code, validator) pair that
     * produced it; one key may map to several codes.
     */
    private final Map<String, List<NamedCountry>> countryNames;
    /**
     * The largest number of distinct codes behind any one key, used to predict whether the country
     * pass could overflow.
     */
    private final int maxCountryCodesPerName;
    private final RowDefinition definition = new RowDefinition(
            "row.postal_address", "1.0.0", new DataType("postal_address", "RELATED_FIELDS"), List.of(
            new SourceReference("tdp-row-address", URI.create("urn:tdp:recognition:row-address:1.0.0"),
                    "original-implementation", "1.0.0; bounded component association"),
            FormatDefinitions.specification(
                    "upu-che",
                    "https://www.upu.int/UPU/media/upu/PostalEntitiesFiles/addressingUnit/cheEn.pdf"),
            FormatDefinitions.specification(
                    "upu-chn",
                    "https://www.upu.int/UPU/media/upu/PostalEntitiesFiles/addressingUnit/chnEn.pdf"),
            FormatDefinitions.specification(
                    "upu-jpn",
                    "https://www.upu.int/UPU/media/upu/PostalEntitiesFiles/addressingUnit/jpnEn.pdf")));

    /**
     * Fails only when street or city validators are absent. With no postal or date validators, no
     * postal or date evidence is ever found.
     */
    public AddressRowRecognizer(RecognizerRegistry registry) {
        streets = validators(registry, "street_address", null);
        cities = validators(registry, "city", "LEXICON");
        postals = validators(registry, "postal_code", null);
        dates = validators(registry, "date", null);
        countryNames = countryNames(registry);
        maxCountryCodesPerName = countryNames.values().stream()
                .mapToInt(names -> (int) names.stream().map(NamedCountry::code)
                        .distinct().count())
                .max()
                .orElse(0);
        if (streets.isEmpty() || cities.isEmpty()) {
            throw new IllegalArgumentException(
                    "Missing address component validators");
        }
    }

    @Override
    public RowDefinition definition() {
        return definition;
    }

    @Override
    public RowRecognition recognize(
            RecognitionRow row,
            RecognitionContext context,
            RowLimits limits) {
        // A fresh SampleState per call, so nothing is cached between rows.
        return recognize(row, new SampleState(context), limits);
    }

    @Override
    public BiFunction<RecognitionRow, RowLimits, RowRecognition> prepareSample(
            RecognitionContext context) {
        // The lambda captures one SampleState, so its caches grow across every row recognized
        // through the returned function.
        SampleState sample = new SampleState(context);
        return (row, limits) -> recognize(row, sample, limits);
    }

    private RowRecognition recognize(
            RecognitionRow row, SampleState contexts, RowLimits limits) {
        String countryHint = contexts.source.countryHint();
        ArrayList<Evidence> street = new ArrayList<>(), city = new ArrayList<>();
        ArrayList<Country> countries = new ArrayList<>();
        ArrayList<Integer> numbers = new ArrayList<>();
        HashMap<Integer, PreparedValue> prepared = new HashMap<>();
        ArrayList<LetteredField> lettered = new ArrayList<>();
        HashMap<Integer, List<RecognizerDefinition>> dateNumbers = new HashMap<>();
        // The TreeMap orders fields by position. If two fields share a position, the later one
        // replaces the earlier.
        TreeMap<Integer, RecognitionRow.Field> fields = new TreeMap<>();
        row.fields().forEach(f -> fields.put(f.position(), f));
        boolean limited = false;
        for (RecognitionRow.Field field : fields.values()) {
            checkCancelled();
            SampleValue sample = field.value();
            // Skipped fields are left out of prepared, so they can never become postal codes
            // either.
            if (!TEXT.contains(field.kind()) && !NUMERIC.contains(field.kind())
                    || sample.unsupported() || sample.truncated()
                    || sample.text() == null || sample.text().isBlank()
                    || sample.text().length() > limits.maxCharacters()) continue;
            FieldValue fieldValue = contexts.value(field);
            PreparedValue value = fieldValue.prepared;
            prepared.put(field.position(), value);
            // Number candidates are capped at maxRoleCandidates. Overflow only sets limited; the
            // field is still checked for street evidence.
            if (NUMBER.matcher(value.text()).matches()) {
                if (numbers.size() < limits.maxRoleCandidates()) {
                    numbers.add(field.position());
                } else {
                    limited = true;
                }
                // Only texts of 8 or more characters in date shape are run against the date
                // validators, with POSSIBLE accepted. A candidate that uses such a position as its
                // house number can never be a MATCH.
                if (value.text().length() >= 8
                        && DATE_SHAPE.matcher(value.text()).matches()) {
                    RecognitionContext dateContext = contexts.get(
                            field.kind(), countryHint);
                    Evidence found = evidence(
                            field.position(), dates, value, dateContext, true);
                    if (found != null) dateNumbers.put(field.position(), found.definitions());
                }
            }
            if (!fieldValue.lettered) continue;
            lettered.add(new LetteredField(field, fieldValue));
            // The memo lives on the cached FieldValue, which is keyed by kind and text. The
            // context also depends on the sample's fixed country hint, so reuse gives the same
            // answer.
            if (!fieldValue.streetChecked) {
                fieldValue.street = streetEvidence(value,
                        contexts.get(field.kind(), countryHint));
                fieldValue.streetChecked = true;
            }
            if (fieldValue.street != null) {
                if (street.size() < limits.maxRoleCandidates()) {
                    // Cached evidence is built with position -1; at() binds it to this field.
                    street.add(fieldValue.street.at(field.position()));
                } else {
                    limited = true;
                }
            }
        }
        // No street means no candidate, but the overflow is still reported.
        if (street.isEmpty() && limited) return new RowRecognition(List.of(), true);
        // With no street the result is empty anyway. The city and country passes then run only if
        // their counts could exceed maxRoleCandidates, so that overflow still reaches the returned
        // limited flag.
        boolean checkCities = !street.isEmpty()
                || lettered.size() > limits.maxRoleCandidates();
        // The long cast keeps the product from overflowing int.
        boolean checkCountries = !street.isEmpty() || ((long) lettered.size()
                * maxCountryCodesPerName > limits.maxRoleCandidates());
        if (!checkCities && !checkCountries) {
            return new RowRecognition(List.of(), false);
        }
        for (LetteredField entry : lettered) {
            checkCancelled();
            RecognitionRow.Field field = entry.field();
            FieldValue fieldValue = entry.value();
            PreparedValue value = fieldValue.prepared;
            RecognitionContext rowContext = contexts.get(field.kind(), countryHint);
            if (checkCities) {
                // City evidence accepts only MATCH outcomes and is memoized like street evidence.
                if (!fieldValue.cityChecked) {
                    fieldValue.city = evidence(
                            -1, cities, value, rowContext, false);
                    fieldValue.cityChecked = true;
                }
                if (fieldValue.city != null) {
                    if (city.size() < limits.maxRoleCandidates()) {
                        city.add(fieldValue.city.at(field.position()));
                    } else {
                        limited = true;
                    }
                }
            }
            if (!checkCountries) continue;
            // Grouping by code in a TreeMap gives one Country per code, in code order. A validator
            // counts only on a MATCH scoring at least 0.65.
            TreeMap<String, List<RecognizerDefinition>> byCode = new TreeMap<>();
            // Fields whose key is not a known country name or code produce no country.
            for (NamedCountry named : countryNames.getOrDefault(
                    value.dictionaryKey(), List.of())) {
                ValueEvidence evidence = named.validator().recognizePrepared(
                        value, rowContext);
                if (evidence.outcome() == ValueEvidence.Outcome.MATCH
                        && evidence.score() >= 0.65) {
                    byCode.computeIfAbsent(named.code(), s -> new ArrayList<>())
                            .add(named.validator().definition());
                }
            }
            for (Map.Entry<String, List<RecognizerDefinition>> country : byCode.entrySet()) {
                if (countries.size() < limits.maxRoleCandidates()) {
                    countries.add(new Country(field.position(), country.getKey(),
                            distinct(country.getValue())));
                } else {
                    limited = true;
                }
            }
        }
        // Both a street and a city are required, and the limited flag gathered so far is kept.
        if (street.isEmpty() || city.isEmpty())
            return new RowRecognition(List.of(), limited);
        // This fallback adds no member; it only supplies the hint code, possibly null, for postal
        // contexts and the conflict check.
        if (countries.isEmpty())
            countries.add(new Country(-1, countryHint, List.<RecognizerDefinition>of()));

        // Each (position, country code) is validated as a postal code at most once per row. Only
        // complete evidence is cached; anything else is remembered as absent.
        HashMap<PostalKey, Evidence> postalCache = new HashMap<>();
        HashSet<PostalKey> noPostal = new HashSet<>();
        // Keyed by member list, so the first candidate for a given member set is kept and
        // insertion order is preserved.
        LinkedHashMap<List<RowCandidate.Member>, RowCandidate> results = new LinkedHashMap<>();
        // Counts both house/country combinations and postal choices; going past maxCombinations
        // ends every loop at once.
        int combinations = 0;
        loop:
        for (Evidence s : street) for (Evidence c : city) {
            if (s.position() == c.position()) continue;
            ArrayList<Integer> houses = new ArrayList<>();
            // -1 means no separate house number. Number fields are tried only when the street
            // evidence is not a full MATCH.
            houses.add(-1);
            if (!s.complete()) houses.addAll(numbers);
            for (int house : houses) for (Country country : countries) {
                // A house or country that lands on an already used position is skipped, so no
                // field takes two roles.
                HashSet<Integer> occupied = new HashSet<>(
                        List.of(s.position(), c.position()));
                if (house >= 0 && !occupied.add(house)) continue;
                if (country.position() >= 0 && !occupied.add(country.position())) continue;
                combinations++;
                if (combinations > limits.maxCombinations()) { limited = true; break loop; }
                ArrayList<Evidence> postalChoices = new ArrayList<>();
                // Any prepared field not already used may be the postal code, including
                // numeric-kind fields.
                for (RecognitionRow.Field field : fields.values()) {
                    if (occupied.contains(field.position())
                            || !prepared.containsKey(field.position())) continue;
                    PostalKey key = new PostalKey(field.position(), country.code());
                    Evidence p = postalCache.get(key);
                    if (p == null && !noPostal.contains(key)) {
                        RecognitionContext postalContext = contexts.get(
                                field.kind(), country.code());
                        p = evidence(field.position(), postals,
                                prepared.get(field.position()),
                                postalContext, false);
                        if (p != null && p.complete()) postalCache.put(key, p);
                        else { noPostal.add(key); p = null; }
                    }
                    if (p != null) {
                        if (postalChoices.size() < limits.maxRoleCandidates()) {
                            postalChoices.add(p);
                        } else {
                            limited = true;
                        }
                    }
                }
                if (postalChoices.isEmpty()) {
                    // A placeholder with position -1, score 0 and no definitions stands for "no
                    // postal code", so the pairing still runs once.
                    postalChoices.add(new Evidence(-1, 0.0, false, List.<RecognizerDefinition>of()));
                }
                for (Evidence p : postalChoices) {
                    combinations++;
                    if (combinations > limits.maxCombinations()) { limited = true; break loop; }
                    boolean numbered = s.complete() || house >= 0;
                    // A candidate needs a number from the street or a house field; without one,
                    // only a postal code can justify it, and it then stays POSSIBLE.
                    if (!numbered && p.position() < 0) continue;
                    ArrayList<RowCandidate.Member> members = new ArrayList<>(List.of(
                            new RowCandidate.Member(s.position(), RowCandidate.Role.STREET_LINE),
                            new RowCandidate.Member(c.position(), RowCandidate.Role.CITY)));
                    if (house >= 0) members.add(new RowCandidate.Member(
                            house, RowCandidate.Role.HOUSE_NUMBER));
                    if (p.position() >= 0) members.add(new RowCandidate.Member(
                            p.position(), RowCandidate.Role.POSTAL_CODE));
                    if (country.position() >= 0) members.add(new RowCandidate.Member(
                            country.position(), RowCandidate.Role.COUNTRY));
                    ArrayList<RecognizerDefinition> definitions = new ArrayList<>(s.definitions());
                    definitions.addAll(c.definitions());
                    definitions.addAll(p.definitions());
                    definitions.addAll(country.definitions());
                    if (dateNumbers.containsKey(house)) {
                        definitions.addAll(dateNumbers.get(house));
                    }
                    ArrayList<String> reasons = new ArrayList<>(List.of(
                            "SAME_ROW_COMPONENTS", "CITY_COUNTRY_NOT_CHECKED",
                            "NO_DELIVERY_CHECK"));
                    // The fallback country carries the hint itself, so it never conflicts.
                    boolean conflict = country.code() != null && countryHint != null
                            && !country.code().equals(countryHint);
                    // City scores below 0.65 cannot come from the city pass, which keeps only
                    // MATCH outcomes from lexicon validators; the check guards the score directly.
                    boolean match = numbered
                            && c.score() >= 0.65
                            && !conflict
                            && !dateNumbers.containsKey(house);
                    if (conflict) reasons.add("COUNTRY_HINT_CONFLICT");
                    if (!numbered) reasons.add("HOUSE_NUMBER_MISSING");
                    if (house >= 0) reasons.add("SEPARATE_HOUSE_NUMBER_SHAPE");
                    if (dateNumbers.containsKey(house)) reasons.add("DATE_OR_HOUSE_NUMBER");
                    if (c.score() < 0.65) reasons.add("CITY_FOLDED_ONLY");
                    // With a postal code and a country field a match scores (80+4+4)/100 = 0.88,
                    // with neither 0.80; every non-match scores 0.30.
                    double score = match
                            ? (80 + (p.position() >= 0 ? 4 : 0)
                            + (country.position() >= 0 ? 4 : 0)) / 100.0
                            : 0.30;
                    RowCandidate candidate = new RowCandidate(members,
                            new ValueEvidence(match
                                    ? ValueEvidence.Outcome.MATCH
                                    : ValueEvidence.Outcome.POSSIBLE,
                                    score, reasons),
                            distinct(definitions));
                    // Once maxCandidates member sets exist, a new set stops the search with
                    // limited set. A repeat of an existing set is simply ignored.
                    if (!results.containsKey(candidate.members())
                            && results.size() == limits.maxCandidates()) {
                        limited = true;
                        break loop;
                    }
                    results.putIfAbsent(candidate.members(), candidate);
                }
            }
        }
        return new RowRecognition(List.copyOf(results.values()), limited);
    }

    /**
     * When the text ends with 丁目 and the Japanese lexicon street validator is among the best
     * definitions, the evidence is downgraded to incomplete at the same score, so separate number
     * fields get paired with it.
     */
    private Evidence streetEvidence(PreparedValue value, RecognitionContext context) {
        Evidence found = evidence(-1, streets, value, context, true);
        if (found != null && value.text().endsWith("丁目")
                && found.definitions().stream().anyMatch(
                d -> d.id().equals("lexicon.ja.street_address"))) {
            return new Evidence(-1, found.score(), false, found.definitions());
        }
        return found;
    }

    /**
     * Only validators whose input kinds include the context's kind are asked. A MATCH always beats
     * a POSSIBLE; within the same outcome the higher score wins, and ties collect all their
     * definitions. Example: POSSIBLE 0.9, then MATCH 0.7, then MATCH 0.7 gives a complete result
     * with score 0.7 and two definitions. Returns null when nothing qualifies.
     */
    private static Evidence evidence(
            int position, List<ValueRecognizer> validators, PreparedValue value,
            RecognitionContext context, boolean allowPossible) {
        double best = -1;
        boolean complete = false;
        ArrayList<RecognizerDefinition> definitions = new ArrayList<>();
        for (ValueRecognizer validator : validators) {
            if (!validator.definition().inputKinds().contains(context.inputKind())) continue;
            ValueEvidence found = validator.recognizePrepared(value, context);
            if (found.outcome() != ValueEvidence.Outcome.MATCH
                    && (!allowPossible || found.outcome() != ValueEvidence.Outcome.POSSIBLE)) {
                continue;
            }
            boolean matched = found.outcome() == ValueEvidence.Outcome.MATCH;
            // && binds tighter than ||: reset on the first MATCH, or on a higher score with the
            // same outcome.
            if (matched && !complete || matched == complete && found.score() > best) {
                definitions.clear();
                best = found.score();
                complete = matched;
            }
            // Also adds the validator that has just reset the list.
            if (matched == complete && found.score() == best) {
                definitions.add(validator.definition());
            }
        }
        return definitions.isEmpty() ? null
                : new Evidence(position, best, complete, distinct(definitions));
    }

    /**
     * A null subtype accepts any subtype of the main type.
     */
    private static List<ValueRecognizer> validators(
            RecognizerRegistry registry, String main, String subtype) {
        return registry.recognizers().stream().filter(r ->
                r.definition().type().mainType().equals(main)
                        && (subtype == null || r.definition().type().subType().equals(subtype))).toList();
    }

    /**
     * Removes duplicates by equals and sorts by id, so definition lists have a fixed order.
     */
    private static List<RecognizerDefinition> distinct(List<RecognizerDefinition> definitions) {
        return definitions.stream().distinct()
                .sorted(Comparator.comparing(RecognizerDefinition::id)).toList();
    }

    /**
     * complete is true only for MATCH outcomes; position is -1 while the evidence is not bound to
     * a field.
     */
    private record Evidence(
            int position,
            double score,
            boolean complete,
            List<RecognizerDefinition> definitions) {
        Evidence at(int position) {
            return new Evidence(position, score, complete, definitions);
        }
    }

    /**
     * Position -1 marks the hint fallback, which adds no member.
     */
    private record Country(
            int position, String code, List<RecognizerDefinition> definitions) { }

    private record PostalKey(int position, String country) { }

    private record NamedCountry(String code, ValueRecognizer validator) { }

    private record ContextKey(ValueKind kind, String country) { }

    private record FieldKey(ValueKind kind, String text) { }

    private record LetteredField(RecognitionRow.Field field, FieldValue value) { }

    /**
     * One instance per cached (kind, text). The street and city fields with their checked flags
     * memoize results across rows of a sample.
     */
    private static final class FieldValue {
        final PreparedValue prepared;
        final boolean lettered;
        Evidence street;
        Evidence city;
        boolean streetChecked, cityChecked;

        FieldValue(FieldKey key) {
            prepared = new PreparedValue(key.text());
            // Needs a text kind and at least one letter code point, so all-digit text is never
            // lettered.
            lettered = TEXT.contains(key.kind())
                    && prepared.text().codePoints().anyMatch(Character::isLetter);
        }
    }

    private static final class SampleState {
        final RecognitionContext source;
        final Map<ContextKey, RecognitionContext> contexts = new HashMap<>();
        final Map<FieldKey, FieldValue> values = new HashMap<>();

        SampleState(RecognitionContext source) {
            this.source = source;
        }

        FieldValue value(RecognitionRow.Field field) {
            FieldKey key = new FieldKey(field.kind(), field.value().text());
            FieldValue cached = values.get(key);
            if (cached != null) return cached;
            FieldValue value = new FieldValue(key);
            // Only lettered values carry memoized evidence worth keeping; non-lettered ones are
            // rebuilt on each call.
            if (value.lettered && values.size() < MAX_CACHED_FIELDS) {
                values.put(key, value);
            }
            return value;
        }

        /**
         * Returns the source itself on an exact kind and country match. Otherwise it builds a
         * memoized context for that kind and country that reuses the source's phone regions.
         */
        RecognitionContext get(ValueKind kind, String country) {
            if (kind == source.inputKind()
                    && Objects.equals(country, source.countryHint())) {
                return source;
            }
            return contexts.computeIfAbsent(new ContextKey(kind, country),
                    key -> new RecognitionContext(
                            key.kind(), source.phoneRegions(), key.country()));
        }
    }

    /**
     * For each country-name or ISO code validator and each ISO alpha-2 region, the key is the
     * display name in the locale taken from the id suffix (underscores become hyphens), the
     * alpha-2 code, or the alpha-3 code. Names come from the platform's locale data. Both the map
     * and its lists are returned unmodifiable.
     */
    private static Map<String, List<NamedCountry>> countryNames(
            RecognizerRegistry registry) {
        HashMap<String, List<NamedCountry>> result = new HashMap<>();
        for (ValueRecognizer validator : registry.recognizers()) {
            String id = validator.definition().id();
            if (!id.startsWith("country.name.")
                    && !id.equals("country.iso_3166_alpha2")
                    && !id.equals("country.iso_3166_alpha3")) continue;
            for (String code : Locale.getISOCountries(
                    Locale.IsoCountryCode.PART1_ALPHA2)) {
                Locale country = new Locale.Builder().setRegion(code).build();
                String name = id.startsWith("country.name.")
                        ? country.getDisplayCountry(Locale.forLanguageTag(
                        id.substring("country.name.".length()).replace('_', '-')))
                        : id.endsWith("alpha2") ? code : country.getISO3Country();
                result.computeIfAbsent(UnicodeValues.dictionaryKey(name),
                                s -> new ArrayList<>())
                        .add(new NamedCountry(code, validator));
            }
        }
        HashMap<String, List<NamedCountry>> immutable = new HashMap<>();
        result.forEach((k, v) -> immutable.put(k, List.copyOf(v)));
        return Map.copyOf(immutable);
    }

    /**
     * Reads the interrupt flag without clearing it, so callers still see the interrupt.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Row recognition cancelled");
        }
    }
}
