/*
 * Runs a fixed set of row recognizers over a bounded sample of rows and condenses their per-row
 * candidates into ranked per-group statistics. The constructor freezes the order of the rules and
 * rejects repeated definition IDs. analyzeSample reads row 0 to fix the field layout and prepares
 * each rule once for the sample. For each row it then records which fields are unusable and feeds
 * the row to each prepared rule, folding the candidates into aggregates keyed by definition and
 * member list; afterwards each aggregate becomes counts and an average score, and the result is
 * sorted. Interruption surfaces as CancellationException, and any recognizer exception becomes an
 * IllegalStateException that names only the recognizer ID.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionRow;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.RowCandidate;
import com.torneren.tdp.recognition.model.RowDefinition;
import com.torneren.tdp.recognition.model.RowLimits;
import com.torneren.tdp.recognition.model.RowRecognition;
import com.torneren.tdp.recognition.model.RowSampleCandidate;
import com.torneren.tdp.recognition.model.RowSampleRecognition;
import com.torneren.tdp.recognition.model.SampleCounts;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Immutable row engine; limits are captured once at construction. */
public final class RowRecognitionEngine {
    /** A rule paired with the definition captured at construction. */
    private record Plan(RowRecognizer rule, RowDefinition definition) {}
    private final List<Plan> plans;
    private final RowLimits limits;

    public RowRecognitionEngine(List<? extends RowRecognizer> rules, RowLimits limits) {
        this.limits = Objects.requireNonNull(limits);
        var ids = new HashSet<String>();
        var compiled = new ArrayList<Plan>();
        // Copying first rejects a null list or a null rule and fixes the order in which rules run.
        for (var rule : List.copyOf(rules)) {
            var definition = Objects.requireNonNull(rule.definition());
            // Only the ID decides a duplicate, so two rules with the same ID are refused even when
            // their versions differ.
            if (!ids.add(definition.id())) throw new IllegalArgumentException(
                    "Duplicate row recognizer");
            compiled.add(new Plan(rule, definition));
        }
        this.plans = List.copyOf(compiled);
    }

    public RowLimits limits() { return limits; }

    /** Snapshots an in-memory row list and analyzes it. */
    public RowSampleRecognition analyzeSample(List<RecognitionRow> rows,
            RecognitionContext context) {
        checkCancelled();
        var checked = Objects.requireNonNull(rows);
        // The size is checked before copying, so an oversized list is rejected without being
        // copied.
        if (checked.size() > limits.maxRows()) throw new IllegalArgumentException(
                "Row sample exceeds recognition limit");
        // The indexed reader below works on this copy, so later changes to the caller's list
        // cannot alter rows mid-analysis.
        var snapshot = List.copyOf(checked);
        return analyzeSample(snapshot.size(), snapshot::get, context);
    }

    /** Reads one detached row at a time and aggregates the candidates of every row recognizer. */
    public RowSampleRecognition analyzeSample(int rows,
                                              java.util.function.IntFunction<RecognitionRow> rowAt,
                                              RecognitionContext context) {
        checkCancelled();
        var sampler = Objects.requireNonNull(context);
        var reader = Objects.requireNonNull(rowAt);
        // A negative count is rejected as well as one above maxRows; zero is allowed and yields an
        // empty result.
        if (rows < 0 || rows > limits.maxRows()) throw new IllegalArgumentException(
                "Row sample exceeds recognition limit");
        // Row 0 is read once here and reused by the loop, so the reader sees each index exactly
        // once; its fields fix the positions and kinds that every later row must repeat.
        var firstRow = rows == 0 ? null : readRow(reader, 0);
        List<RecognitionRow.Field> layout = firstRow == null ? List.of() : firstRow.fields();
        if (layout.size() > limits.maxFields()) throw new IllegalArgumentException(
                "Row exceeds field limit");
        // offsets maps a field position to its index in the layout, which lets candidate members,
        // which name positions, be checked against the current row.
        var offsets = new HashMap<Integer, Integer>();
        var costs = new HashMap<Integer, Availability>();
        for (int offset = 0; offset < layout.size(); offset++)
            offsets.put(layout.get(offset).position(), offset);
        layout.forEach(field -> costs.put(field.position(), new Availability()));
        // Insertion order keeps groups in first-seen order, and the size of this map is what
        // maxGroups caps.
        var aggregates = new LinkedHashMap<Key, Aggregate>();
        // Marks rows in which any rule reported reaching its limit or a new group was dropped; the
        // count is reported for the whole sample.
        var truncated = new BitSet();
        var prepared = new ArrayList<SamplePlan>();
        // Each rule is prepared once, only for a non-empty sample; checking cancellation in the
        // catch lets an interrupted thread end as a cancellation rather than as a recognizer
        // failure.
        if (rows > 0) for (var plan : plans) try {
            prepared.add(new SamplePlan(
                    Objects.requireNonNull(plan.rule().prepareSample(sampler)), plan.definition()));
        } catch (RuntimeException recognitionFailure) {
            checkCancelled();
            throw failed(plan.definition().id());
        }
        for (int row = 0; row < rows; row++) { checkCancelled();
            var candidate = row == 0 ? firstRow : readRow(reader, row);
            if (candidate.fields().size() > limits.maxFields()) throw new IllegalArgumentException(
                    "Row exceeds field limit");
            if (candidate.fields().size() != layout.size()) throw new IllegalArgumentException(
                    "Inconsistent row sample layout");
            // Layouts are compared field by field in order, so the same positions in a different
            // order are still rejected.
            for (int i = 0; i < layout.size(); i++)
                if (candidate.fields().get(i).position() != layout.get(i).position()
                        || candidate.fields().get(i).kind() != layout.get(i).kind())
                    throw new IllegalArgumentException("Inconsistent row sample layout");
            for (var field : candidate.fields()) { var value = field.value();
                var activity = costs.get(field.position());
                // Each field gets at most one category per row, tested in this order: unsupported,
                // null, truncated or longer than maxCharacters, then blank.
                if (value.unsupported()) activity.unsupported.set(row);
                else if (value.text() == null) activity.nulls.set(row);
                else if (value.truncated() || value.text().length() > limits.maxCharacters())
                    activity.truncated.set(row);
                else if (value.text().isBlank()) activity.blanks.set(row);
            }
            for (var plan : prepared) {
                RowRecognition recognition;
                // A null result counts as a failure just like a thrown exception.
                try { recognition = Objects.requireNonNull(plan.recognize().apply(candidate, limits)); }
                catch (RuntimeException recognitionFailure) { checkCancelled();
                    throw failed(plan.definition().id()); }
                // Exceeding maxCandidates is treated as a failure, whereas limitReached only marks
                // the row truncated.
                if (recognition.candidates().size() > limits.maxCandidates())
                    throw failed(plan.definition().id());
                if (recognition.limitReached()) truncated.set(row);
                var rowCandidates = new LinkedHashMap<Key, RowCandidate>();
                for (var recognized : recognition.candidates()) {
                    // Every member must name an eligible field of this row, so candidates never
                    // rest on null, blank, oversized or unsupported values; this keeps matched
                    // plus possible within tested later.
                    if (recognized.members().stream().anyMatch(member -> !offsets.containsKey(member.position())
                            || !eligible(candidate.fields().get(offsets.get(member.position())))))
                        throw failed(plan.definition().id());
                    // Keys compare the definition and the member list, order included; repeats of
                    // a key within one row are combined by merge, so each key counts once per row.
                    var key = new Key(plan.definition(), recognized.members());
                    rowCandidates.put(key, rowCandidates.containsKey(key)
                            ? merge(rowCandidates.get(key), recognized) : recognized);
                }
                // Both maps are rebuilt for each rule and group that rule's candidates by anchor,
                // the first member's position: one maps a role to its positions, the other a
                // position to its roles.
                var rowRoles = new HashMap<Integer, java.util.Map<String, java.util.Set<Integer>>>();
                var rowPositions = new HashMap<Integer, java.util.Map<Integer, java.util.Set<String>>>();
                for (var recognized : rowCandidates.values()) for (var member : recognized.members()) {
                    int anchor = recognized.members().getFirst().position();
                    rowRoles.computeIfAbsent(anchor, ignored -> new java.util.TreeMap<>())
                            .computeIfAbsent(member.role(), ignored -> new HashSet<>())
                            .add(member.position());
                    rowPositions.computeIfAbsent(anchor, ignored -> new HashMap<>())
                            .computeIfAbsent(member.position(), ignored -> new HashSet<>())
                            .add(member.role());
                }
                for (var entry : rowCandidates.entrySet()) {
                    var key = entry.getKey(); var recognized = entry.getValue();
                    // Once maxGroups distinct keys exist, a new key is dropped for this row and
                    // the row is marked truncated, while keys already present keep aggregating.
                    if (!aggregates.containsKey(key) && aggregates.size() >= limits.maxGroups()) {
                        truncated.set(row); continue; }
                    var aggregate = aggregates.computeIfAbsent(key, ignored -> new Aggregate());
                    // Any outcome other than MATCH counts as possible.
                    if (recognized.evidence().outcome() == ValueEvidence.Outcome.MATCH)
                        aggregate.matched.set(row); else aggregate.possible.set(row);
                    int anchor = recognized.members().getFirst().position();
                    // A candidate is ambiguous in this row when, under its anchor, one of its
                    // roles sits at several positions or one of its positions carries several
                    // roles; for example, candidates anchored at 3 that put role "a" at 5 and at 6
                    // both become ambiguous.
                    if (recognized.members().stream().anyMatch(member ->
                            rowRoles.get(anchor).get(member.role()).size() > 1
                                    || rowPositions.get(anchor).get(member.position()).size() > 1))
                        aggregate.ambiguous.set(row);
                    // Scores add up over every row where the key appeared; rows without the key
                    // add nothing but still count in the divisor below.
                    aggregate.sum += recognized.evidence().score();
                    aggregate.reasons.addAll(recognized.evidence().reasons());
                    // Validators are kept by ID, so a later validator with the same ID replaces
                    // the earlier one.
                    recognized.validators().forEach(validator ->
                            aggregate.validators.put(validator.id(), validator));
                }
            }
        }
        var grouped = new ArrayList<RowSampleCandidate>();
        for (var entry : aggregates.entrySet()) { checkCancelled();
            var group = entry.getKey();
            var aggregate = entry.getValue();
            var nulls = new BitSet();
            var blanks = new BitSet();
            var large = new BitSet();
            var unsupported = new BitSet();
            // A row is unusable for a group if it is unusable in any member field, hence the OR
            // over the members.
            for (var member : group.members()) {
                var activity = costs.get(member.position());
                nulls.or(activity.nulls);
                blanks.or(activity.blanks);
                large.or(activity.truncated);
                unsupported.or(activity.unsupported);
            }
            // These subtractions make the categories disjoint, with precedence unsupported, null,
            // large, blank. For example, a row with one member null and another blank counts only
            // as null, so with 10 rows, 2 null and 1 blank, tested is 7.
            nulls.andNot(unsupported);
            large.andNot(unsupported);
            large.andNot(nulls);
            blanks.andNot(unsupported);
            blanks.andNot(nulls);
            blanks.andNot(large);
            long nullCount = nulls.cardinality(), blankCount = blanks.cardinality();
            long largeCount = large.cardinality(), unsupportedCount = unsupported.cardinality();
            long tested = rows - nullCount - blankCount - largeCount - unsupportedCount;
            long matched = aggregate.matched.cardinality();
            long possible = aggregate.possible.cardinality();
            // The fifth count is the tested rows that had neither a match nor a possible match.
            var counts = new SampleCounts(rows, tested, matched, possible,
                    tested - matched - possible, nullCount, blankCount, largeCount,
                    unsupportedCount);
            // The average divides by tested rows, not by matching rows, and is rounded to 12
            // decimal places: a sum of 2.0 over 3 tested rows gives 0.666666666667. No tested rows
            // yields 0.0.
            double average = tested == 0 ? 0.0
                    : Math.round((aggregate.sum / tested) * 1_000_000_000_000.0) / 1_000_000_000_000.0;
            // The same average fills both score arguments, and the truncated figure is the
            // sample-wide count, not a per-group one.
            grouped.add(new RowSampleCandidate(group.definition(), group.members(), counts, average,
                    average, aggregate.ambiguous.cardinality(), truncated.cardinality(),
                    List.copyOf(aggregate.reasons), List.copyOf(aggregate.validators.values())));
        }
        // Highest score first, then definition ID, then the members' text form, so ties sort the
        // same way on every run.
        grouped.sort(java.util.Comparator.comparingDouble(RowSampleCandidate::score).reversed()
                .thenComparing(candidate -> candidate.definition().id())
                .thenComparing(candidate -> candidate.members().toString()));
        return new RowSampleRecognition(grouped, rows, truncated.cardinality());
    }

    /** Grouping key: a row definition and its candidate members. */
    private record Key(RowDefinition definition, List<RowCandidate.Member> members) {}

    /** Per-group rows matched, possible and ambiguous, with reasons, validators and score sum. */
    private static final class Aggregate {
        final BitSet matched = new BitSet();
        final BitSet possible = new BitSet();
        final BitSet ambiguous = new BitSet();
        /**
         * Sorted collections put reasons and validators in a stable order whatever the order of
         * the rows.
         */
        final Set<String> reasons = new java.util.TreeSet<>();
        final java.util.Map<String, RecognizerDefinition> validators = new java.util.TreeMap<>();
        double sum;
    }

    /** Per-field rows that are null, blank, truncated or unsupported. */
    private static final class Availability {
        final BitSet nulls = new BitSet();
        final BitSet blanks = new BitSet();
        final BitSet truncated = new BitSet();
        final BitSet unsupported = new BitSet();
    }

    /**
     * Holds the per-sample function returned by prepareSample, together with the definition used
     * for keys and failure messages.
     */
    private record SamplePlan(java.util.function.BiFunction<RecognitionRow, RowLimits,
            RowRecognition> recognize, RowDefinition definition) {}

    /**
     * Uses the same tests as the availability classification, so an eligible field is never
     * counted as null, blank, large or unsupported.
     */
    private boolean eligible(RecognitionRow.Field field) {
        if (field == null) return false;
        var value = field.value();
        return !value.unsupported() && !value.truncated() && value.text() != null
                && !value.text().isBlank() && value.text().length() <= limits.maxCharacters();
    }

    /** Higher score wins; deterministic ties prefer a match, then reason/validator union. */
    private static RowCandidate merge(RowCandidate first, RowCandidate second) {
        // A higher score returns that candidate untouched and discards the other's reasons and
        // validators; for example, 0.9 beats 0.8. Only candidates with equal scores and equal
        // outcomes are combined.
        int scoreDirection = Double.compare(first.evidence().score(), second.evidence().score());
        if (scoreDirection != 0) return scoreDirection > 0 ? first : second;
        if (first.evidence().outcome() != second.evidence().outcome())
            return first.evidence().outcome() == ValueEvidence.Outcome.MATCH ? first : second;
        var reasons = new java.util.TreeSet<>(first.evidence().reasons());
        reasons.addAll(second.evidence().reasons());
        var validators = new java.util.TreeMap<String, RecognizerDefinition>();
        first.validators().forEach(validator -> validators.put(validator.id(), validator));
        second.validators().forEach(validator -> validators.put(validator.id(), validator));
        // Both candidates share a key, so first's members stand for both.
        return new RowCandidate(first.members(), new ValueEvidence(first.evidence().outcome(),
                first.evidence().score(), List.copyOf(reasons)), List.copyOf(validators.values()));
    }

    /** Converts a reader exception into a stable failure, unless the thread was cancelled. */
    private static RecognitionRow readRow(java.util.function.IntFunction<RecognitionRow> rowAt,
                                          int row) {
        // A null row fails requireNonNull inside the try, so it is reported like any reader
        // exception.
        try { return Objects.requireNonNull(rowAt.apply(row)); }
        catch (RuntimeException source) { checkCancelled(); throw new IllegalArgumentException(
                "Cannot read detached recognition row"); }
    }

    /** One stable failure that hides the recognizer's own exception. */
    private static IllegalStateException failed(String id) {
        return new IllegalStateException("Row recognizer failed: " + id);
    }

    private static void checkCancelled() {
        // isInterrupted leaves the interrupt flag set for callers.
        if (Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException(
                "Row recognition cancelled");
    }
}
