/*
 * Scores text against a registry of value recognizers, either one value at a time or over a whole
 * sample column. The constructor groups recognizers twice, by exact data type and by main type,
 * and binds each recognizer to the position of both groups. analyzeSample sends each replayed
 * recognizer's evidence for a row into its subtype and its main-type accumulator, closes the row
 * on every live accumulator, and finally turns each accumulator into a scored candidate. Evidence
 * is cached per distinct text. After a probe number of rows, SampleStop and pruneReplay narrow
 * which recognizers and accumulators keep running.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.model.Candidate;
import com.torneren.tdp.recognition.model.MainTypeCandidate;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.ProfileCount;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionLimits;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SampleCounts;
import com.torneren.tdp.recognition.model.SampleRecognition;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.recognition.model.ValueAssessment;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.DistinctSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

public final class RecognitionEngine {

    /**
     * Ranks candidates by descending score and breaks ties by type, so equal scores still come out
     * in a fixed order.
     */
    private static final Comparator<Candidate> ORDER = Comparator
            .comparingDouble(Candidate::score)
            .reversed()
            .thenComparing(Candidate::type);
    private final RecognitionLimits limits;
    /**
     * Holds one group per exact data type, in first-registration order; Binding.subIndex points
     * into this list.
     */
    private final List<Group> subGroups;
    /**
     * Holds one group per main type, typed as that main type with the ALL_FORMATS format;
     * Binding.mainIndex points into this list.
     */
    private final List<Group> mainGroups;

    /**
     * Holds one binding per registered recognizer, in registry order, with the positions of its
     * two groups, so sample analysis routes evidence by array index.
     */
    private final List<Binding> bindings;

    public RecognitionEngine(RecognizerRegistry registry) {
        this(registry, RecognitionLimits.DEFAULT);
    }

    public RecognitionEngine(RecognizerRegistry registry, RecognitionLimits limits) {
        Objects.requireNonNull(registry, "registry");
        this.limits = Objects.requireNonNull(limits, "limits");
        // LinkedHashMap keeps groups in the order their first recognizer appears, which fixes the
        // accumulator positions used below.
        LinkedHashMap<DataType, List<RecognizerDefinition>> subs = new LinkedHashMap<>();
        LinkedHashMap<String, List<RecognizerDefinition>> mains = new LinkedHashMap<>();
        for (ValueRecognizer recognizer : registry.recognizers()) {
            RecognizerDefinition definition = recognizer.definition();
            subs.computeIfAbsent(definition.type(), ignored -> new ArrayList<>()).add(definition);
            // A parent generalizes its variants into ALL_FORMATS.
            mains.computeIfAbsent(definition.type().mainType(), ignored -> new ArrayList<>())
                    .add(definition);
        }
        subGroups = subs.entrySet().stream()
                .map(e -> new Group(e.getKey(), e.getValue()))
                .toList();
        mainGroups = mains.entrySet().stream()
                .map(e -> new Group(new DataType(e.getKey(), "ALL_FORMATS"), e.getValue()))
                .toList();
        // Maps each group key back to its list position; these maps are used only to build the
        // bindings.
        LinkedHashMap<DataType, Integer> subIndexes = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> mainIndexes = new LinkedHashMap<>();
        for (int i = 0; i < subGroups.size(); i++) subIndexes.put(subGroups.get(i).type(), i);
        for (int i = 0; i < mainGroups.size(); i++) {
            mainIndexes.put(mainGroups.get(i).type().mainType(), i);
        }
        bindings = registry.recognizers().stream()
                .map(r -> new Binding(
                        r,
                        r.definition(),
                        subIndexes.get(r.definition().type()),
                        mainIndexes.get(r.definition().type().mainType())))
                .toList();
    }

    public RecognitionLimits limits() {
        return limits;
    }

    /**
     * Returns one assessment per recognizer in registry order, including recognizers that do not
     * accept the context's input kind, which are reported as UNSUPPORTED rather than left out.
     * Null or blank input yields an empty list, and input longer than maxCharacters is rejected
     * rather than truncated.
     */
    public List<ValueAssessment> assessValue(String value, RecognitionContext context) {
        Objects.requireNonNull(context, "context");
        if (value == null || value.isBlank()) return List.of();
        if (value.length() > limits.maxCharacters()) {
            throw new IllegalArgumentException("Value exceeds recognition limit");
        }
        checkCancelled();
        PreparedValue prepared = new PreparedValue(value);
        // Preparation can reduce the text to nothing, so blankness is checked again on the
        // prepared form.
        if (prepared.text().isBlank()) return List.of();
        return bindings.stream()
                .map(b -> new ValueAssessment(
                        b.definition(),
                        b.definition().inputKinds().contains(context.inputKind())
                                ? assess(b, prepared, context) : ValueEvidence.UNSUPPORTED))
                .toList();
    }

    /**
     * Keeps only MATCH and POSSIBLE evidence, with the best score first and the recognizer id as
     * tie-breaker.
     */
    public List<ValueAssessment> recognizeValue(String value, RecognitionContext context) {
        return assessValue(value, context).stream()
                .filter(a -> positive(a.evidence()))
                .sorted(Comparator.comparingDouble((ValueAssessment a) -> a.evidence().score()).reversed()
                        .thenComparing(a -> a.recognizer().id()))
                .toList();
    }

    public List<Candidate> classifySample(List<SampleValue> values, RecognitionContext context) {
        return analyzeSample(values, context, Map.of()).candidates();
    }

    public List<Candidate> classifySample(List<SampleValue> values, RecognitionContext context,
            Map<DataType, Double> metadataWeights) {
        return analyzeSample(values, context, metadataWeights).candidates();
    }

    public SampleRecognition analyzeSample(List<SampleValue> values, RecognitionContext context) {
        return analyzeSample(values, context, Map.of());
    }

    public SampleRecognition analyzeSample(List<SampleValue> values, RecognitionContext context,
            Map<DataType, Double> metadataWeights) {
        return analyzeSample(values, context, metadataWeights, Map.of());
    }

    /**
     * Returns main-type candidates with their variants, plus the subtype candidates at or above
     * minimumScore. Metadata weights boost exact subtypes and main-type weights boost whole
     * families. The inputs are copied first, so List.copyOf and Map.copyOf reject null elements,
     * keys and values.
     */
    public SampleRecognition analyzeSample(List<SampleValue> values, RecognitionContext context,
            Map<DataType, Double> metadataWeights, Map<String, Double> mainTypeWeights) {
        Objects.requireNonNull(context, "context");
        values = List.copyOf(values);
        Map<DataType, Double> weights = Map.copyOf(metadataWeights);
        Map<String, Double> mainHints = Map.copyOf(mainTypeWeights);
        if (values.size() > limits.maxValues()) {
            throw new IllegalArgumentException("Sample exceeds recognition limit");
        }
        // With no value support a candidate's score equals its metadata weight, so this bound caps
        // metadata-only scores at 0.75.
        if (weights.values().stream()
                .anyMatch(w -> !Double.isFinite(w) || w < 0.0 || w > 0.75)) {
            throw new IllegalArgumentException("Invalid metadata weight");
        }
        if (mainHints.values().stream()
                .anyMatch(w -> !Double.isFinite(w) || w < 0.0 || w > 0.75)) {
            throw new IllegalArgumentException("Invalid main-type metadata weight");
        }
        Accumulator[] subs = new Accumulator[subGroups.size()];
        Accumulator[] mains = new Accumulator[mainGroups.size()];
        for (int i = 0; i < subs.length; i++) {
            Group group = subGroups.get(i);
            double weight = weights.getOrDefault(group.type(), 0.0);
            // A subtype scores with its own metadata weight, but its context weight also takes the
            // main-type hint. For example, a hint of 0.5 lifts contextWeight to 0.5 while
            // metadataWeight stays 0, which turns off the 0.35 context penalty in accept.
            subs[i] = new Accumulator(
                    group,
                    weight,
                    Math.max(weight, mainHints.getOrDefault(group.type().mainType(), 0.0)));
        }
        double[] mainWeights = new double[mains.length];
        for (int i = 0; i < mains.length; i++) {
            mainWeights[i] = mainHints.getOrDefault(mainGroups.get(i).type().mainType(), 0.0);
        }
        // A main type takes the largest weight among its own hint and its subtypes' weights;
        // subtype weights 0.3 and 0.6 with a hint of 0.2 give the main accumulator 0.6. As a
        // result, any weighted subtype has a weighted main accumulator, which keeps that main type
        // through pruning.
        for (Binding binding : bindings) {
            mainWeights[binding.mainIndex()] = Math.max(
                    mainWeights[binding.mainIndex()],
                    weights.getOrDefault(binding.definition().type(), 0.0));
        }
        for (int i = 0; i < mains.length; i++) {
            mains[i] = new Accumulator(mainGroups.get(i), mainWeights[i]);
        }
        // Recognizers that do not accept the input kind never run on the sample, so their
        // accumulators only record row outcomes.
        List<Binding> eligible = bindings.stream()
                .filter(b -> b.definition().inputKinds().contains(context.inputKind()))
                .toList();
        ArrayList<Accumulator> accumulators = new ArrayList<>(subs.length + mains.length);
        Collections.addAll(accumulators, subs);
        Collections.addAll(accumulators, mains);
        checkCancelled();
        // Counts the rows that will be assessed: readable, not truncated, within the length limit
        // and not blank. cut returns true for null text, so isBlank is never reached with null.
        int nonEmpty = 0;
        for (SampleValue row : values) {
            if (!cut(row) && !row.text().isBlank()) nonEmpty++;
        }
        // Records, for each eligible recognizer, whether it must see every value; SampleStop uses
        // these flags with the non-empty count and the main indexes.
        boolean[] everyValue = new boolean[eligible.size()];
        for (int i = 0; i < everyValue.length; i++) {
            everyValue[i] = eligible.get(i).recognizer().examinesEverySampleValue();
        }
        SampleStop stop = new SampleStop(nonEmpty, everyValue,
                eligible.stream().mapToInt(Binding::mainIndex).toArray());
        // After the probe rows, only recognizers that can still matter are replayed.
        int probeRowsRemaining = SampleStop.limit(nonEmpty);
        // Replay starts as the identity list of eligible indexes, so before pruning an evidence
        // slot equals the eligible index.
        int[] replay = IntStream.range(0, eligible.size()).toArray();
        // Keeps the last non-positive evidence per recognizer; recognizers SampleStop has switched
        // off reuse it, so their skipped rows still count as misses.
        ValueEvidence[] lastMiss = new ValueEvidence[eligible.size()];
        // Caches assessments by raw row text, so repeated values are prepared and recognized once.
        HashMap<String, Assessed> assessed = new HashMap<>();
        for (SampleValue row : values) {
            checkCancelled();
            // Null text is not marked cut here, so endRow counts it as null; cut text becomes the
            // empty string and is counted as truncated.
            boolean cut = row.text() != null && cut(row);
            String value = row.text() == null ? null : cut ? "" : null;
            if (row.text() != null && !cut) {
                Assessed known = assessed.get(row.text());
                if (known == null) {
                    known = assess(row.text(), eligible, replay, stop, lastMiss, context);
                    assessed.put(row.text(), known);
                }
                // Accumulators receive the prepared text, so distinct counting and blank detection
                // work on prepared values.
                value = known.text();
                if (known.evidence() != null) {
                    // Entries cached before pruning hold one slot per eligible recognizer and are
                    // read by eligible index, while later entries hold one slot per replay
                    // position. With 5 eligible recognizers and replay [1,3], an old entry has
                    // length 5 and binding 3 reads slot 3; a new entry has length 2 and reads slot
                    // 1.
                    boolean assessedBeforePruning = known.evidence().length > replay.length;
                    for (int slot = 0; slot < replay.length; slot++) {
                        int i = replay[slot];
                        int evidenceIndex = assessedBeforePruning ? i : slot;
                        Binding binding = eligible.get(i);
                        // A recognizer that was skipped when this text was cached but is active
                        // now is run here. The cached slot is overwritten, so later duplicates
                        // reuse the real result.
                        if (known.skipped()[evidenceIndex] && stop.active(i)) {
                            known.evidence()[evidenceIndex] = assess(binding, known.prepared(), context);
                            known.skipped()[evidenceIndex] = false;
                        }
                        ValueEvidence evidence = known.evidence()[evidenceIndex];
                        // Each replayed recognizer reports a hit or miss for every row, cached or
                        // not, so duplicate values also count toward SampleStop's decisions.
                        stop.record(i, positive(evidence));
                        if (!positive(evidence)) lastMiss[i] = evidence;
                        // The same evidence goes to both the exact-type and the main-type
                        // accumulator, so the main one sees all variants of its family within one
                        // row.
                        subs[binding.subIndex()].accept(binding.definition(), evidence);
                        mains[binding.mainIndex()].accept(binding.definition(), evidence);
                    }
                    // The counter reaches zero once, so pruning runs at most one time per sample.
                    if (--probeRowsRemaining == 0) {
                        replay = pruneReplay(eligible, stop, subs, mains, accumulators);
                    }
                }
            }
            // When no accumulator is live, there is nothing left to tally and the remaining rows
            // are skipped.
            if (accumulators.isEmpty()) break;
            // Accumulators dropped by pruning get no further endRow calls, so their counts cover
            // only the rows before pruning.
            for (Accumulator accumulator : accumulators) {
                accumulator.endRow(value, cut, row.unsupported());
            }
        }
        // Every subtype accumulator is finished, including pruned ones; finish returns null when
        // there is no positive evidence and no metadata weight.
        List<Candidate> allSubs = Arrays.stream(subs)
                .map(Accumulator::finish)
                .filter(Objects::nonNull)
                .sorted(ORDER)
                .toList();
        List<Candidate> visible = allSubs.stream()
                .filter(c -> c.score() >= limits.minimumScore())
                .toList();
        ArrayList<MainTypeCandidate> mainCandidates = new ArrayList<>();
        for (Accumulator aggregate : mains) {
            Candidate evidence = aggregate.finish();
            if (evidence == null || evidence.score() < limits.minimumScore()) continue;
            // Variants come from all subtypes, not only the visible ones, so a main type can list
            // variants below minimumScore.
            List<Candidate> variants = allSubs.stream()
                    .filter(c -> c.type().mainType().equals(aggregate.type.mainType()))
                    .toList();
            TreeSet<String> reasons = new TreeSet<>(evidence.reasonsFor());
            if (aggregate.ambiguousValues > 0) reasons.add("AMBIGUOUS_SUBTYPES");
            // Marks main types whose matched rows no single variant covers. For example, 6 rows in
            // format A and 4 in format B give the main type 10 matches against a best variant of
            // 6.
            if (variants.stream().mapToLong(c -> c.counts().matched()).max().orElse(0)
                    < evidence.counts().matched()) reasons.add("MIXED_FORMATS");
            mainCandidates.add(new MainTypeCandidate(
                    aggregate.type.mainType(), evidence.score(), evidence.meanValueScore(),
                    evidence.matchRate(), evidence.counts(), aggregate.ambiguousValues, variants,
                    List.copyOf(reasons), evidence.reasonsAgainst(), evidence.recognizers(),
                    evidence.profiles()));
        }
        mainCandidates.sort(Comparator
                .comparingDouble(MainTypeCandidate::score).reversed()
                .thenComparing(MainTypeCandidate::mainType));
        return new SampleRecognition(mainCandidates, visible);
    }

    /**
     * Keeps a main type when an accumulator carries a metadata weight or when any of its
     * recognizers is still active in SampleStop. Every recognizer of a kept main type is then
     * replayed, active or not, and its subtype accumulator stays live. Accumulators of other main
     * types are removed from the caller's list. The result lists eligible indexes in ascending
     * order.
     */
    private static int[] pruneReplay(List<Binding> eligible, SampleStop stop, Accumulator[] subs,
            Accumulator[] mains, List<Accumulator> accumulators) {
        HashSet<Accumulator> retained = new HashSet<>();
        for (Accumulator accumulator : accumulators) {
            if (accumulator.metadataWeight > 0.0) retained.add(accumulator);
        }
        for (int i = 0; i < eligible.size(); i++) {
            if (stop.active(i)) retained.add(mains[eligible.get(i).mainIndex()]);
        }
        int[] replay = IntStream.range(0, eligible.size())
                .filter(i -> retained.contains(mains[eligible.get(i).mainIndex()]))
                .toArray();
        for (int index : replay) retained.add(subs[eligible.get(index).subIndex()]);
        accumulators.retainAll(retained);
        return replay;
    }

    /**
     * A row counts as cut when its text is null, was truncated before reaching here, or exceeds
     * maxCharacters. Overlong sample values are tallied as truncated instead of raising an
     * exception as assessValue does.
     */
    private boolean cut(SampleValue row) {
        return row.text() == null || row.truncated() || row.text().length() > limits.maxCharacters();
    }

    /**
     * Prepares the text once and runs each replayed recognizer on it, storing results by replay
     * slot. Switched-off recognizers are not run: their slot holds that recognizer's last miss, or
     * NO_MATCH if it has none, and is flagged as skipped. Blank prepared text yields null arrays,
     * which the caller books as a blank row.
     */
    private static Assessed assess(String text, List<Binding> eligible, int[] replay, SampleStop stop,
            ValueEvidence[] lastMiss, RecognitionContext context) {
        PreparedValue prepared = new PreparedValue(text);
        if (prepared.text().isBlank()) return new Assessed(prepared, prepared.text(), null, null);
        ValueEvidence[] evidence = new ValueEvidence[replay.length];
        boolean[] skipped = new boolean[replay.length];
        for (int slot = 0; slot < replay.length; slot++) {
            int i = replay[slot];
            skipped[slot] = !stop.active(i);
            evidence[slot] = !skipped[slot] ? assess(eligible.get(i), prepared, context)
                    : lastMiss[i] == null ? ValueEvidence.NO_MATCH : lastMiss[i];
        }
        return new Assessed(prepared, prepared.text(), evidence, skipped);
    }

    /**
     * POSSIBLE counts as positive evidence together with MATCH throughout the engine.
     */
    private static boolean positive(ValueEvidence evidence) {
        return evidence.outcome() == ValueEvidence.Outcome.MATCH
                || evidence.outcome() == ValueEvidence.Outcome.POSSIBLE;
    }

    /**
     * Any runtime failure, including a null result, becomes an IllegalStateException that names
     * the recognizer id and aborts the whole call.
     */
    private static ValueEvidence assess(Binding binding, PreparedValue value,
            RecognitionContext context) {
        try {
            return Objects.requireNonNull(
                    binding.recognizer().recognizePrepared(value, context), "evidence");
        } catch (RuntimeException failure) {
            throw new IllegalStateException(
                    "Recognizer failed: " + binding.definition().id());
        }
    }

    /**
     * isInterrupted reads the flag without clearing it, so the thread is still interrupted after
     * the CancellationException.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Recognition cancelled");
        }
    }

    /**
     * The derived thresholds are the most lenient among the group's definitions: the lowest match
     * rate and the lowest distinct count. The defaults 1.0 and 1 apply only to an empty list.
     */
    private record Group(DataType type, List<RecognizerDefinition> definitions, double minimumRate,
            int minimumDistinct) {
        Group(DataType type, List<RecognizerDefinition> definitions) {
            this(type, List.copyOf(definitions),
                    definitions.stream().mapToDouble(RecognizerDefinition::minimumMatchRate)
                            .min().orElse(1.0),
                    definitions.stream().mapToInt(RecognizerDefinition::minimumDistinct)
                            .min().orElse(1));
        }
    }

    private record Binding(ValueRecognizer recognizer, RecognizerDefinition definition,
            int subIndex, int mainIndex) {}

    /**
     * Holds one cached entry per distinct text. Its arrays are changed in place when skipped
     * recognizers run later, and they are null when the prepared text is blank.
     */
    private record Assessed(PreparedValue prepared, String text, ValueEvidence[] evidence,
            boolean[] skipped) {}

    /**
     * Tallies one group across rows. accept can be called once per recognizer within a row and
     * keeps only that row's best evidence. endRow then books the row into the counters and resets
     * the per-row fields, so each row needs exactly one endRow call.
     */
    private static final class Accumulator {
        final DataType type;
        final List<RecognizerDefinition> definitions;
        final double metadataWeight;
        /**
         * metadataWeight feeds the score, while contextWeight only decides whether
         * context-required recognizers are penalized.
         */
        final double contextWeight;
        final double minimumRate;
        final int minimumDistinct;
        /**
         * Distinct values are collected only up to this cap, which is enough to check
         * minimumDistinct and the constant-sample case.
         */
        final int distinctLimit;
        final HashSet<String> distinct = new HashSet<>();
        final DistinctSupport support = new DistinctSupport();
        final TreeSet<String> reasons = new TreeSet<>();
        final TreeSet<String> against = new TreeSet<>();
        final TreeSet<String> rowReasons = new TreeSet<>();
        final LinkedHashSet<RecognizerDefinition> contributors = new LinkedHashSet<>();
        final LinkedHashSet<RecognizerDefinition> rowContributors = new LinkedHashSet<>();
        final HashSet<DataType> rowMatchedTypes = new HashSet<>();
        /**
         * Stores, for each profile, the rows where it contributed to a match and the rows where it
         * was the only profile.
         */
        final TreeMap<String, long[]> profileCounts = new TreeMap<>();
        final TreeSet<String> rowProfiles = new TreeSet<>();
        ValueEvidence best = ValueEvidence.UNSUPPORTED;
        double bestAdjustedScore;
        boolean rowRequiresContext;
        long matched;
        long possible;
        long notMatched;
        long nulls;
        long blanks;
        long truncated;
        long unsupported;
        long ambiguousValues;
        double totalScore;

        Accumulator(Group group, double metadataWeight) {
            this(group, metadataWeight, metadataWeight);
        }

        Accumulator(Group group, double metadataWeight, double contextWeight) {
            type = group.type();
            definitions = group.definitions();
            this.metadataWeight = metadataWeight;
            this.contextWeight = contextWeight;
            minimumRate = group.minimumRate();
            minimumDistinct = group.minimumDistinct();
            distinctLimit = Math.max(2, minimumDistinct);
        }

        /**
         * A miss only upgrades an UNSUPPORTED best to NO_MATCH, so the row counts as tested but
         * never displaces positive evidence.
         */
        void accept(RecognizerDefinition definition, ValueEvidence evidence) {
            if (!positive(evidence)) {
                if (best.outcome() == ValueEvidence.Outcome.UNSUPPORTED
                        && evidence.outcome() == ValueEvidence.Outcome.NO_MATCH) best = evidence;
                return;
            }
            if (evidence.outcome() == ValueEvidence.Outcome.MATCH) {
                rowMatchedTypes.add(definition.type());
            }
            // With no weight on this group, a context-required recognizer's score drops to 35
            // percent. A score of 0.8 becomes 0.28 and loses to an unpenalized 0.5.
            boolean requiresContext = contextWeight == 0.0 && definition.contextRequired();
            double adjusted = evidence.score() * (requiresContext ? 0.35 : 1.0);
            // Only a strictly higher adjusted score replaces the best and clears the row's reasons
            // and contributors. Equal scores with the same outcome then add their reasons and
            // recognizers below, so ties are merged.
            if (best.outcome() == ValueEvidence.Outcome.UNSUPPORTED || adjusted > bestAdjustedScore) {
                best = evidence;
                rowReasons.clear(); rowContributors.clear(); bestAdjustedScore = adjusted;
                rowRequiresContext = requiresContext;
            }
            if (positive(evidence) && adjusted == bestAdjustedScore
                    && evidence.outcome() == best.outcome()) {
                rowReasons.addAll(evidence.reasons()); rowContributors.add(definition);
            }
        }

        /**
         * Row status is decided in a fixed order: unreadable, null, cut, blank, and only then the
         * best evidence. Each row therefore lands in exactly one bucket.
         */
        void endRow(String value, boolean cut, boolean unreadable) {
            if (unreadable) unsupported++;
            else if (value == null) nulls++;
            else if (cut) truncated++;
            else if (value.isBlank()) blanks++;
            else {
                switch (best.outcome()) {
                    case MATCH -> {
                        matched++; reasons.addAll(rowReasons);
                        for (RecognizerDefinition contributor : rowContributors) {
                            if (contributor.profile() != null) rowProfiles.add(contributor.profile());
                        }
                        // A row matched by profiles P and Q adds 1 to the first count of each. A
                        // row matched by P alone also adds 1 to P's second count.
                        for (String profile : rowProfiles) {
                            long[] count = profileCounts.computeIfAbsent(
                                    profile, k -> new long[2]);
                            count[0]++;
                            if (rowProfiles.size() == 1) count[1]++;
                        }
                    }
                    case POSSIBLE -> { possible++; against.addAll(rowReasons); }
                    case NO_MATCH -> notMatched++;
                    case UNSUPPORTED -> unsupported++;
                    default -> { }
                }
                if (best.outcome() != ValueEvidence.Outcome.UNSUPPORTED) {
                    // The total uses the unadjusted score, so mean reports raw recognizer
                    // confidence, while support receives the context-adjusted score.
                    if (distinct.size() < distinctLimit) distinct.add(value);
                    totalScore += best.score();
                }
                if (positive(best) && rowRequiresContext) against.add("CONTEXT_REQUIRED");
                if (positive(best)) {
                    support.accept(value, bestAdjustedScore, best.outcome() == ValueEvidence.Outcome.MATCH);
                }
                if (!rowContributors.isEmpty()) contributors.addAll(rowContributors);
                if (rowMatchedTypes.size() > 1) ambiguousValues++;
            }
            // Resets the per-row state so the next row starts from UNSUPPORTED with no reasons.
            best = ValueEvidence.UNSUPPORTED; bestAdjustedScore = 0.0; rowRequiresContext = false;
            if (!rowReasons.isEmpty()) rowReasons.clear();
            if (!rowContributors.isEmpty()) rowContributors.clear();
            if (!rowMatchedTypes.isEmpty()) rowMatchedTypes.clear();
            if (!rowProfiles.isEmpty()) rowProfiles.clear();
        }

        /**
         * Rates use tested rows only (matched, possible and no-match); nulls, blanks, truncated
         * and unsupported rows are reported but excluded. For example, 8 matched, 1 possible and 1
         * no-match give a rate of 0.8 and an evidence rate of 0.9.
         */
        Candidate finish() {
            long tested = matched + possible + notMatched;
            if (matched + possible == 0 && metadataWeight == 0.0) return null;
            double mean = tested == 0 ? 0.0 : totalScore / tested;
            double rate = tested == 0 ? 0.0 : (double) matched / tested;
            double evidenceRate = tested == 0 ? 0.0 : (double) (matched + possible) / tested;
            double valueScore = support.score();
            if (tested > 0 && evidenceRate < minimumRate) against.add("LOW_MATCH_RATE");
            if (tested > 0 && distinct.size() < minimumDistinct) {
                against.add("LOW_DISTINCT_COUNT"); valueScore *= 0.5;
            }
            if (tested < 5) against.add("SPARSE_SAMPLE");
            if (tested >= 5 && distinct.size() == 1) against.add("CONSTANT_SAMPLE");
            if (nulls > 0) against.add("NULL_VALUES");
            if (blanks > 0) against.add("BLANK_VALUES");
            if (truncated > 0) against.add("TRUNCATED_VALUES");
            if (unsupported > 0) against.add("UNSUPPORTED_VALUES");
            if (metadataWeight > 0) reasons.add("METADATA_HINT");
            if (contextWeight > metadataWeight) reasons.add("MAIN_TYPE_CONTEXT");
            if (support.size() > 0) reasons.add("CAPPED_DISTINCT_SUPPORT");
            double metadata = metadataWeight;
            // Metadata that the values mostly contradict is scaled by twice the evidence rate, but
            // never below a quarter. A weight of 0.6 with an evidence rate of 0.2 becomes 0.6 ×
            // 0.4 = 0.24.
            if (metadataWeight > 0.0 && tested > 0 && evidenceRate < 0.50) {
                against.add("VALUES_CONTRADICT_METADATA");
                metadata *= Math.max(0.25, 2.0 * evidenceRate);
            }
            // Metadata and value support combine as independent chances: 0.24 and 0.5 give 1 −
            // 0.76 × 0.5 = 0.62, and the result is capped at 0.99 below.
            double score = 1.0 - (1.0 - metadata) * (1.0 - valueScore);
            SampleCounts counts = new SampleCounts(tested + nulls + blanks + truncated + unsupported,
                    tested, matched, possible, notMatched, nulls, blanks, truncated, unsupported);
            // Falls back to all of the group's definitions when no recognizer contributed, as for
            // a candidate kept only by its metadata weight.
            List<RecognizerDefinition> sources = contributors.isEmpty()
                    ? definitions : List.copyOf(contributors);
            return new Candidate(type, rounded(Math.min(0.99, score)), rounded(mean), rounded(rate),
                    counts, List.copyOf(reasons), List.copyOf(against), sources,
                    profileCounts.entrySet().stream()
                            .map(e -> new ProfileCount(e.getKey(), e.getValue()[0], e.getValue()[1]))
                            .sorted(Comparator.comparingLong(ProfileCount::matched).reversed()
                                    .thenComparing(ProfileCount::profile)).toList());
        }
    }

    /**
     * Rounds to three decimals; the tiny added term lifts products that land just below a .5
     * boundary because of binary representation.
     */
    private static double rounded(double value) {
        return Math.round(value * 1000.0 + 0.000000001) / 1000.0;
    }
}
