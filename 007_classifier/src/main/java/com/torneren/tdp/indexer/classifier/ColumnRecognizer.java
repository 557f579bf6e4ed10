/*
 * Classifies a database column into sensitive-data main types by merging name-based hints from the
 * column facts with value evidence from a shared recognition engine run over a sample. inspect
 * builds the hints first. It passes those that supply context to the engine as weights and blends
 * the engine's scores with the other hints. It then adds hinted types the engine missed and layers
 * on an embedded-text scan. Last it applies penalties and may promote free_text. The registry and
 * engine are built once and shared by every instance, while each instance owns its own
 * embedded-text scanner. Findings come back sorted by descending score, with ties broken by domain
 * code.
 */
package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.data.types.TypeGroup;
import com.torneren.tdp.indexer.classifier.metadata.NameEvidence;
import com.torneren.tdp.recognition.BuiltInRecognizers;
import com.torneren.tdp.recognition.RecognitionEngine;
import com.torneren.tdp.recognition.RecognizerRegistry;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.InspectionSkip;
import com.torneren.tdp.recognition.model.MainTypeCandidate;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionLimits;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SampleCounts;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.recognition.model.ValueKind;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ColumnRecognizer {

    /**
     * Resolved once when the class loads, so a missing or unreadable resource fails class
     * initialisation.
     */
    public static final String LIBRARY_VERSION = libraryVersion();

    /**
     * Reads the version property from the recognition library's Maven pom.properties through
     * BuiltInRecognizers' class loader. It throws IllegalStateException when the resource or the
     * property is absent, or when reading fails.
     */
    private static String libraryVersion() {
        String resource = "/META-INF/maven/com.torneren/tdp-data-recognizer/pom.properties";
        try (InputStream input = BuiltInRecognizers.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Missing recognition library version");
            }
            Properties properties = new Properties();
            properties.load(input);
            String version = properties.getProperty("version");
            return Objects.requireNonNull(version, "Missing recognition library version");
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read recognition library version");
        }
    }

    /**
     * Per-instance scanner for values embedded inside longer text. inspect uses it only for
     * string, CLOB and enum columns that have usable text.
     */
    private final TextOccurrences embedded = new TextOccurrences();

    /**
     * Row cap handed to the engine through RecognitionLimits.
     */
    private static final int MAX_SAMPLE_ROWS = 100_000;
    /**
     * Single holder, so every ColumnRecognizer and domains() read the same built-in registry and
     * engine.
     */
    private static final Plan PLAN = new Plan();
    private static final double REVIEW_SCORE = 0.50d;
    /**
     * Types checked against word lists. fewWordMatches cuts them when under half of the tested
     * values match.
     */
    private static final java.util.Set<String> WORD_LIST_TYPES = java.util.Set.of(
            "person_first_name", "person_last_name", "city");
    /**
     * Types scored at a quarter of their value when the column name reads as a code column.
     */
    private static final java.util.Set<String> CODE_LIST_TYPES = java.util.Set.of(
            "person_first_name", "person_last_name", "person_full_name", "city");
    /**
     * A usable text with fewer digits than this puts VALUES_WITHOUT_DIGITS on every type in
     * DIGIT_TYPES.
     */
    private static final int MIN_MASKABLE_DIGITS = 2;
    private static final java.util.Set<String> DIGIT_TYPES = java.util.Set.of(
            "phone_number", "bank_account", "payment_card_number", "national_id");

    private static final class Plan {

        final RecognizerRegistry registry = BuiltInRecognizers.registry();

        final RecognitionEngine engine = new RecognitionEngine(registry,
                new RecognitionLimits(MAX_SAMPLE_ROWS, 1_000, 0.0));
    }

    public record InspectionRule(InspectionSkip skip, long rows, long spans) {
    }

    /**
     * Per-recognizer summary of the embedded-text search, returned next to the findings.
     */
    public record Inspection(String recognizer, long searchedRows, long skippedRows,
            long partlySearchedRows, long stoppedRows, List<InspectionRule> rules) {
    }

    public record Classification(List<Result> findings, List<Inspection> inspections) {
    }

    /**
     * Evidence from the embedded scan. testedRows is the count of usable texts, score is the raw
     * occurrence score rounded to three places, and limitedRows comes from the whole scan rather
     * than from one type.
     */
    public record Embedded(long matchedRows, long testedRows, double score,
            String detectorVersion, long possibleRows, long limitedRows,
            long matchedOccurrences, List<RecognizerDefinition> recognizers) {
    }

    /**
     * domainCode is the external code and mainType is the engine's name for it. metadataScore is
     * the hint score, or 0.0 when there is no hint. values and embedded may each be null.
     */
    public record Result(String domainCode, String mainType, double score, double metadataScore,
            MainTypeCandidate values, Embedded embedded, List<String> reasonsFor,
            List<String> reasonsAgainst) {

        /**
         * Copies the reason lists so a Result is not affected by later changes to the caller's
         * lists; a null list throws NullPointerException.
         */
        public Result {
            reasonsFor = List.copyOf(reasonsFor);
            reasonsAgainst = List.copyOf(reasonsAgainst);
        }
    }

    /**
     * Name evidence for one main type. suppliesContext is true only when no penalty reason was
     * recorded; such hints go to the engine as weights instead of being blended afterwards.
     */
    private record Hint(double score, List<String> reasonsFor, List<String> reasonsAgainst,
            boolean suppliesContext) {
    }

    /**
     * Keeps only the findings of inspect and drops the inspection summaries.
     */
    public List<Result> recognize(ColumnFacts facts, List<SampleValue> sample) {
        return inspect(facts, sample).findings();
    }

    public Classification inspect(ColumnFacts facts, List<SampleValue> sample) {
        // One copy of the sample serves every step below; List.copyOf also rejects null elements.
        sample = List.copyOf(sample);
        Map<String, Hint> hints = hints(facts);
        // With no values only the name hints exist, so each becomes a result at its hint score and
        // no inspections are returned.
        if (sample.isEmpty()) {
            return new Classification(hints.entrySet().stream()
                    .map(entry -> result(entry.getKey(), entry.getValue().score(), entry.getValue(),
                            null, null))
                    .sorted(Comparator.comparingDouble(Result::score).reversed()
                            .thenComparing(Result::domainCode))
                    .toList(), List.of());
        }
        // Only unpenalised hints steer the engine; penalised ones are blended later.
        HashMap<String, Double> weights = new HashMap<>();
        hints.forEach((mainKey, hintValue) -> {
            if (hintValue.suppliesContext()) {
                weights.put(mainKey, hintValue.score());
            }
        });
        // Maps the column's type family onto a ValueKind by enum name; a family with no ValueKind
        // of the same name throws IllegalArgumentException.
        ValueKind kind = ValueKind.valueOf(facts.typeFamily().name());
        // network address types are searched as text
        if (kind == ValueKind.OTHER && java.util.Set.of("inet", "cidr", "inet4", "inet6")
                .contains(facts.nativeType() == null ? "" : facts.nativeType().toLowerCase(Locale.ROOT))) {
            kind = ValueKind.STRING;
        }
        RecognitionContext context = new RecognitionContext(kind, RecognitionContext.DEFAULT.phoneRegions(),
                null);
        // Sorted by main type, holding one result per type; every later step replaces entries by
        // key.
        TreeMap<String, Result> output = new TreeMap<>();
        boolean codeColumn = NameEvidence.codeColumn(facts.column());
        for (MainTypeCandidate value : PLAN.engine.analyzeSample(sample, context, Map.of(), weights).mainTypes()) {
            Hint hint = hints.get(value.mainType());
            double score = value.score();
            // Hints not given to the engine are blended here. rate is (matched + possible) /
            // tested, and below 0.5 the hint is scaled by max(0.25, 2 * rate). For example, hint
            // 0.6 and rate 0.2 give metadata 0.6 * 0.4 = 0.24; with a value score of 0.5 the
            // result is 1 - 0.76 * 0.5 = 0.62.
            if (hint != null && !hint.suppliesContext()) {
                double rate = value.counts().tested() == 0L ? 1.0
                        : (double) (value.counts().matched() + value.counts().possible())
                                / value.counts().tested();
                double metadata = hint.score() * (rate < 0.5 ? Math.max(0.25, 2 * rate) : 1.0);
                // combine metadata and value evidence as independent chances
                score = 1 - (1 - metadata) * (1 - score);
            }
            Result result = result(value.mainType(), score, hint, value, null);
            // Only word-list types with no name hint get the low-match penalty.
            if (hint == null) {
                result = fewWordMatches(result);
            }
            // A code-like column name cuts name-list types unless a context hint backed them.
            if (codeColumn && (hint == null || !hint.suppliesContext())) {
                result = codeValues(result);
            }
            output.put(value.mainType(), result);
        }
        // True when at least one value is supported, not truncated, non-blank and at most 1_000
        // characters; the same filter builds text below.
        boolean tested = sample.stream().anyMatch(value -> !value.unsupported() && !value.truncated()
                && value.text() != null && !value.text().isBlank() && value.text().length() <= 1_000);
        // Hinted types the engine did not report still get a result. If any usable value was
        // tested, the score is quartered and VALUES_CONTRADICT_METADATA added, so hint 0.8 becomes
        // 0.2. birth_date is handled separately.
        hints.forEach((mainKey, hintValue) -> {
            if (!mainKey.equals("birth_date") && !output.containsKey(mainKey)) {
                java.util.ArrayList<String> negative = new java.util.ArrayList<>(hintValue.reasonsAgainst());
                if (tested) {
                    negative.add("VALUES_CONTRADICT_METADATA");
                }
                output.put(mainKey, result(mainKey, hintValue.score() * (tested ? 0.25 : 1.0),
                        new Hint(hintValue.score(), hintValue.reasonsFor(), negative, false), null, null));
            }
        });
        // birth_date always takes its plain hint score and overwrites any engine result for it;
        // result() adds SEMANTIC_ROLE_FROM_METADATA.
        Hint birth = hints.get("birth_date");
        if (birth != null) {
            output.put("birth_date", result("birth_date", birth.score(), birth, null, null));
        }
        List<String> text = sample.stream()
                .filter(value -> !value.unsupported() && !value.truncated()
                        && value.text() != null && !value.text().isBlank() && value.text().length() <= 1_000)
                .map(SampleValue::text)
                .toList();
        // Any other kind, or no usable text, yields an empty scan result with zero limited rows,
        // so the loop and limit step below do nothing.
        TextOccurrences.Result containedEvidence = !text.isEmpty()
                && java.util.Set.of(ValueKind.STRING, ValueKind.CLOB, ValueKind.ENUM).contains(kind)
                ? embedded.scan(text, context)
                : new TextOccurrences.Result(Map.of(), 0L);
        for (Map.Entry<String, TextOccurrences.Occurrence> hit : containedEvidence.types().entrySet()) {
            String main = hit.getKey();
            Result before = output.get(main);
            Hint hint = hints.get(main);
            TextOccurrences.Occurrence occurrence = hit.getValue();
            double rawScore = occurrence.score();
            // The hint and the raw occurrence score combine as independent chances, and the higher
            // of that and the earlier score is kept, so the scan can raise a type but not lower
            // it. For example, hint 0.4 and raw 0.5 give 1 - 0.6 * 0.5 = 0.7.
            double score = 1 - (1 - (hint == null ? 0.0 : hint.score())) * (1 - rawScore);
            Embedded contained = new Embedded(occurrence.matchedRows(), text.size(), rounded(rawScore),
                    "1.3.0", occurrence.possibleRows(), containedEvidence.limitedRows(),
                    occurrence.matchedOccurrences(), occurrence.recognizers());
            output.put(main, result(main, Math.max(score, before == null ? 0.0 : before.score()), hint,
                    before == null ? null : before.values(), contained));
        }
        // A scan limit marks every result, not only embedded ones, with EMBEDDED_SEARCH_LIMIT; the
        // TreeSet keeps reasons sorted and free of duplicates.
        if (containedEvidence.limitedRows() > 0L) {
            output.replaceAll((mainKey, existing) -> {
                java.util.TreeSet<String> against = new java.util.TreeSet<>(existing.reasonsAgainst());
                against.add("EMBEDDED_SEARCH_LIMIT");
                return new Result(existing.domainCode(), existing.mainType(), existing.score(),
                        existing.metadataScore(), existing.values(), existing.embedded(),
                        existing.reasonsFor(), List.copyOf(against));
            });
        }
        // One usable text with fewer than two digits is enough to tag all digit types; their
        // scores are left unchanged.
        if (text.stream().anyMatch(ColumnRecognizer::tooFewDigits)) {
            output.replaceAll((mainKey, existing) -> DIGIT_TYPES.contains(mainKey)
                    ? withoutDigits(existing) : existing);
        }
        // Only free-text column kinds can have free_text promoted over mixed values.
        if (kind == ValueKind.STRING || kind == ValueKind.CLOB) {
            preferFreeText(output, hints);
        }
        List<Result> findings = output.values().stream()
                .sorted(Comparator.comparingDouble(Result::score).reversed()
                        .thenComparing(Result::domainCode))
                .toList();
        // Inspections come only from the embedded scan and are empty when it did not run.
        return new Classification(findings, containedEvidence.inspections());
    }

    /**
     * When the top result scores at least 0.5, its whole values fit in under half of the tested
     * rows, and no context hint backs it, free_text is placed just above it. The new score is top
     * + 0.001, capped at 1.0, and MIXED_VALUES is added. Any earlier free_text metadata, values
     * and embedded evidence are kept. For example, top 0.72 with share 0.3 gives free_text 0.721.
     */
    private static void preferFreeText(Map<String, Result> output, Map<String, Hint> hints) {
        Result top = output.values().stream().max(Comparator.comparingDouble(Result::score)).orElse(null);
        if (top == null || top.mainType().equals("free_text") || top.score() < 0.5
                || wholeValueShare(top) >= 0.5) {
            return;
        }
        Hint hint = hints.get(top.mainType());
        if (hint != null && hint.suppliesContext()) {
            return;
        }
        Result before = output.get("free_text");
        java.util.TreeSet<String> positive = new java.util.TreeSet<>(
                before == null ? List.of() : before.reasonsFor());
        positive.add("MIXED_VALUES");
        output.put("free_text", new Result("free_text", "free_text", rounded(Math.min(1.0, top.score() + 0.001)),
                before == null ? 0.0 : before.metadataScore(),
                before == null ? null : before.values(),
                before == null ? null : before.embedded(),
                List.copyOf(positive),
                before == null ? List.of() : before.reasonsAgainst()));
    }

    /**
     * (matched + possible) / tested of the engine candidate. It is 0.0 when there is no candidate,
     * as for types found only by name or scan, or when nothing was tested, which lets
     * preferFreeText act.
     */
    private static double wholeValueShare(Result result) {
        if (result.values() == null || result.values().counts().tested() == 0L) {
            return 0.0;
        }
        SampleCounts counts = result.values().counts();
        return (double) (counts.matched() + counts.possible()) / counts.tested();
    }

    /**
     * Scales the score by max(0.25, 2 * matchRate) when under half the values match. A rate of 0.1
     * keeps a quarter of the score and a rate of 0.4 keeps 0.8 of it.
     */
    private static Result fewWordMatches(Result value) {
        if (!WORD_LIST_TYPES.contains(value.mainType()) || value.values() == null
                || value.values().counts().tested() == 0L) {
            return value;
        }
        double share = value.values().matchRate();
        if (share >= 0.5) {
            return value;
        }
        return against(value, rounded(value.score() * Math.max(0.25, 2 * share)), "FEW_VALUES_ON_WORD_LIST");
    }

    /**
     * Name-list types are cut to a quarter with CODE_COLUMN_NAME; other types pass unchanged.
     */
    private static Result codeValues(Result value) {
        if (!CODE_LIST_TYPES.contains(value.mainType())) {
            return value;
        }
        return against(value, rounded(value.score() * 0.25), "CODE_COLUMN_NAME");
    }

    /**
     * limit stops counting once two digits are seen, so long strings are not scanned to the end.
     */
    private static boolean tooFewDigits(String value) {
        long count = value.chars().filter(character -> character >= '0' && character <= '9')
                .limit(MIN_MASKABLE_DIGITS)
                .count();
        return count < MIN_MASKABLE_DIGITS;
    }

    private static Result withoutDigits(Result value) {
        return against(value, value.score(), "VALUES_WITHOUT_DIGITS");
    }

    /**
     * Returns a copy with the new score and the reason added to a sorted, duplicate-free list.
     */
    private static Result against(Result value, double score, String reason) {
        java.util.TreeSet<String> against = new java.util.TreeSet<>(value.reasonsAgainst());
        against.add(reason);
        return new Result(value.domainCode(), value.mainType(), score, value.metadataScore(),
                value.values(), value.embedded(), value.reasonsFor(), List.copyOf(against));
    }

    /**
     * Merges reasons from the engine candidate and the hint into sorted, duplicate-free lists. It
     * adds fixed reasons for birth_date and for embedded evidence, rounds the score to three
     * places and maps the main type to its domain code.
     */
    private static Result result(String main, double score, Hint hint,
            MainTypeCandidate value, Embedded embedded) {
        TreeSet<String> positive = new TreeSet<>();
        TreeSet<String> negative = new TreeSet<>();
        if (value != null) {
            positive.addAll(value.reasonsFor());
            negative.addAll(value.reasonsAgainst());
        }
        if (hint != null) {
            positive.addAll(hint.reasonsFor());
            negative.addAll(hint.reasonsAgainst());
        }
        if (main.equals("birth_date")) {
            positive.add("SEMANTIC_ROLE_FROM_METADATA");
        }
        if (embedded != null) {
            positive.add("VALUE_EMBEDDED");
        }
        if (embedded != null && embedded.possibleRows() > 0L) {
            negative.add("POSSIBLE_EMBEDDED_VALUES");
        }
        return new Result(domainCode(main), main, rounded(score),
                hint == null ? 0.0 : hint.score(), value, embedded, List.copyOf(positive),
                List.copyOf(negative));
    }

    /**
     * Keeps name evidence only for domains that allow the column's type family. A qualified name
     * multiplies the weight by 0.35, and a positive declared length below the domain minimum
     * multiplies it by 0.20. Both can apply, so 0.9 becomes 0.063. Any penalty makes the hint
     * non-context.
     */
    private static Map<String, Hint> hints(ColumnFacts facts) {
        HashMap<String, Hint> result = new HashMap<>();
        NameEvidence.collect(facts, ClassifierSettings.DEFAULTS)
                .forEach((domain, evidence) -> {
                    if (!domain.allows(facts.typeFamily())) {
                        return;
                    }
                    double score = evidence.weight();
                    ArrayList<String> against = new ArrayList<>();
                    if (evidence.qualified()) {
                        score *= 0.35;
                        against.add("NAME_QUALIFIER");
                    }
                    if (facts.charLength() != null && facts.charLength() > 0
                            && facts.charLength() < domain.minLength()) {
                        score *= 0.20;
                        against.add("LENGTH_TOO_SHORT");
                    }
                    result.put(ColumnRecognizer.canonical(domain),
                            new Hint(rounded(score),
                                    evidence.reasons().stream().map(Enum::name).sorted().toList(),
                                    against, against.isEmpty()));
                });
        return result;
    }

    /**
     * Two domains use engine main-type names that differ from their codes; domainCode and mainType
     * below map these back and forth.
     */
    private static String canonical(Domain domain) {
        return switch (domain) {
            case IBAN -> "bank_account";
            case UUID_VALUE -> "uuid_value";
            default -> domain.code();
        };
    }

    public static String domainCode(String main) {
        return switch (main) {
            case "bank_account" -> "iban";
            case "uuid_value" -> "uuid";
            default -> main;
        };
    }

    public static String mainType(String code) {
        return switch (code) {
            case "iban" -> "bank_account";
            case "uuid" -> "uuid_value";
            default -> code;
        };
    }

    public record DomainInfo(String code, String mainType, String description, List<String> typeFamilies) {

        public TypeGroup parentGroup() {
            return TypeGroup.forMainType(mainType);
        }
    }

    /**
     * Builds one entry per domain code from the registry's recognizers, merging the input kinds of
     * every recognizer that shares a code. The description comes from a matching Domain, or else
     * from the code with underscores turned into spaces. Codes and families come out in
     * alphabetical order.
     */
    public static List<DomainInfo> domains() {
        TreeMap<String, java.util.Set<String>> types = new TreeMap<>();
        for (ValueRecognizer recognizer : PLAN.registry.recognizers()) {
            RecognizerDefinition definition = recognizer.definition();
            java.util.Set<String> families = types.computeIfAbsent(
                    domainCode(definition.type().mainType()), key -> new TreeSet<>());
            definition.inputKinds().forEach(kind -> families.add(kind.name()));
        }
        // birth_date is set from its Domain's allowed families, replacing any registry-derived
        // entry for that code.
        types.put("birth_date", new TreeSet<>(Domain.BIRTH_DATE.allowedFamilies().stream()
                .map(Enum::name).toList()));
        return types.entrySet().stream()
                .map(entry -> new DomainInfo(entry.getKey(), mainType(entry.getKey()),
                        Domain.byCode(entry.getKey()).map(Domain::description)
                                .orElse(entry.getKey().replace('_', ' ')),
                        List.copyOf(entry.getValue())))
                .toList();
    }

    /**
     * Rounds to three decimals with Math.round, so 0.62345 gives 0.623.
     */
    private static double rounded(double value) {
        return Math.round(value * 1_000d) / 1_000d;
    }
}
