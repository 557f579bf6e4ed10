/*
 * scan drops blank and digit-only values and passes the rest to one shared recognition engine in a
 * single sample inspection. It then groups the rows that have candidates by their exact text, so
 * each distinct text is examined once and its counts are weighted by how many rows carried it. For
 * each main type, a text counts as matched or else as possible. Skips reported by the engine are
 * tallied per recognizer into Inspection records.
 */
package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.recognition.BuiltInSpanExtractors;
import com.torneren.tdp.recognition.TextRecognitionEngine;
import com.torneren.tdp.recognition.model.InspectionSkip;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.TextCandidate;
import com.torneren.tdp.recognition.model.TextRecognition;
import com.torneren.tdp.recognition.model.TextSpan;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.DistinctSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

/**
 * Surfaces known reference values embedded in longer text. The engine owns detection, recognizer
 * metadata, and support; classification counts inspected rows and accepts only the exposed outcome.
 */
final class TextOccurrences {

    /**
     * One engine is shared by every scan. scan keeps all of its working state in locals.
     */
    private static final TextRecognitionEngine ENGINE = BuiltInSpanExtractors.engine();

    /** Row and occurrence counts for one type, with its support score and recognizers. */
    record Occurrence(long matchedRows, long possibleRows, long matchedOccurrences, double score,
            List<RecognizerDefinition> recognizers) {
    }

    /**
     * types is keyed by main type in sorted order. limitedRows counts rows where the engine
     * reported that its limit was reached. The two-argument form leaves inspections empty.
     */
    record Result(Map<String, Occurrence> types, long limitedRows, List<ColumnRecognizer.Inspection> inspections) {
        Result(Map<String, Occurrence> types, long limitedRows) {
            this(types, limitedRows, List.of());
        }
    }

    /**
     * Each row with skips adds one to whole if any of its skips covers the whole value, otherwise
     * one to partial. rules holds, per skip, the number of rows it appeared in and its total
     * appearances; the seen set makes a skip repeated in one row add one row but each repeat to
     * the total.
     */
    private static final class InspectionCount {
        long whole;
        long partial;
        final Map<InspectionSkip, long[]> rules = new LinkedHashMap<>();

        void accept(List<InspectionSkip> skips) {
            if (skips.stream().anyMatch(InspectionSkip::wholeValue)) {
                whole++;
            } else {
                partial++;
            }
            HashSet<InspectionSkip> seen = new HashSet<>();
            for (InspectionSkip skip : skips) {
                long[] counts = rules.computeIfAbsent(skip, key -> new long[2]);
                if (seen.add(skip)) {
                    counts[0]++;
                }
                counts[1]++;
            }
        }
    }

    /**
     * Tallies for one main type across the distinct texts: rows matched, rows only possible,
     * matched occurrences weighted by rows, the support tally, and recognizer definitions kept by
     * id in sorted order.
     */
    private static final class Count {
        long matched;
        long possible;
        long occurrences;
        final DistinctSupport support = new DistinctSupport();
        final Map<String, RecognizerDefinition> definitions = new TreeMap<>();
    }

    /**
     * Holds the recognition from the first row with a given text and the number of rows that
     * carried that exact text.
     */
    private static final class MatchedText {
        final TextRecognition recognition;
        long rows;

        MatchedText(TextRecognition recognition) {
            this.recognition = recognition;
        }
    }

    Result scan(List<String> values, RecognitionContext context) {
        TreeMap<String, Count> totals = new TreeMap<>();
        long limited = 0;
        // filter keeps the order, and the loop below reads inspection rows by the same index as
        // texts, so the two lists must line up.
        List<String> texts = values.stream()
                .filter(text -> !text.isBlank() && !digitsOnly(text))
                .toList();

        TextRecognitionEngine.SampleInspection inspection = ENGINE.inspectSample(texts, context);
        List<TextRecognition> searched = inspection.rows();
        TreeMap<String, InspectionCount> inspected = new TreeMap<>();
        LinkedHashMap<String, MatchedText> hits = new LinkedHashMap<>();
        for (int row = 0; row < texts.size(); row++) {
            checkCancelled();
            TextRecognition found = searched.get(row);
            if (found.limitReached()) {
                limited++;
            }
            // Skips are grouped by recognizer, so each InspectionCount sees only its own skips for
            // this row and counts the row once as whole or partial.
            if (!found.skips().isEmpty()) {
                LinkedHashMap<String, List<InspectionSkip>> byRecognizer = new LinkedHashMap<>();
                for (InspectionSkip skip : found.skips()) {
                    byRecognizer.computeIfAbsent(skip.recognizer(), ignored -> new ArrayList<>()).add(skip);
                }
                byRecognizer.forEach((recognizer, skips) ->
                        inspected.computeIfAbsent(recognizer, ignored -> new InspectionCount()).accept(skips));
            }
            if (found.candidates().isEmpty()) {
                continue;
            }
            String value = texts.get(row);
            // A repeated text reuses the first recognition. putLast moves its entry to the end, so
            // hits is iterated in the order of each text's last row.
            MatchedText hit = hits.computeIfAbsent(value, ignored -> new MatchedText(found));
            hit.rows++;
            hits.putLast(value, hit);
        }

        for (Map.Entry<String, MatchedText> entry : hits.entrySet()) {
            checkCancelled();
            String value = entry.getKey();
            MatchedText hit = entry.getValue();
            HashSet<String> possible = new HashSet<>();
            HashMap<String, Set<TextSpan>> occurrences = new HashMap<>();
            for (TextCandidate candidate : hit.recognition.candidates()) {
                // A candidate covering the whole value is not embedded in text.
                if (value.substring(0, candidate.span().start()).isBlank()
                        && value.substring(candidate.span().end()).isBlank()) {
                    continue;
                }
                String main = candidate.type().mainType();
                Count count = totals.computeIfAbsent(main, ignored -> new Count());
                // A MATCH scoring 0.6 still feeds support, but the type counts only as possible
                // for this text.
                boolean matched = candidate.evidence().outcome() == ValueEvidence.Outcome.MATCH
                        && candidate.evidence().score() >= 0.65d;
                if (matched) {
                    occurrences.computeIfAbsent(main, ignored -> new HashSet<>()).add(candidate.span());
                } else {
                    possible.add(main);
                }
                count.support.accept(
                        value.substring(candidate.span().start(), candidate.span().end()),
                        candidate.evidence().score(), matched);
                // Each definition is rebuilt with its own sources, those of the candidate's
                // extractors and any gathered earlier under the same id, kept in first-seen order
                // without duplicates. Its other fields are taken from the current definition.
                for (RecognizerDefinition definition : candidate.recognizers()) {
                    LinkedHashSet<SourceReference> sources = new LinkedHashSet<>(definition.sources());
                    candidate.extractors().forEach(extractor -> sources.addAll(extractor.sources()));
                    RecognizerDefinition before = count.definitions.get(definition.id());
                    if (before != null) {
                        sources.addAll(before.sources());
                    }
                    count.definitions.put(definition.id(), new RecognizerDefinition(
                            definition.id(), definition.version(), definition.type(), definition.inputKinds(),
                            definition.minimumMatchRate(), definition.minimumDistinct(),
                            definition.contextRequired(), definition.aliases(), List.copyOf(sources)));
                }
            }
            // Example: a text on 3 rows with 2 distinct matched spans of one type adds 3 matched
            // rows and 6 occurrences.
            occurrences.forEach((main, spans) -> {
                Count c = totals.get(main);
                c.matched += hit.rows;
                c.occurrences += hit.rows * spans.size();
            });
            // A type that matched anywhere in this text is not also counted as possible for it.
            possible.removeAll(occurrences.keySet());
            possible.forEach(main -> totals.get(main).possible += hit.rows);
        }
        TreeMap<String, Occurrence> result = new TreeMap<>();
        totals.forEach((main, c) -> result.put(main, new Occurrence(
                c.matched, c.possible, c.occurrences, c.support.score(), List.copyOf(c.definitions.values()))));
        // The phone recognizer gets an Inspection whenever it searched at least one row, even with
        // no skips. Other recognizers appear only if they reported a skip.
        String phone = "text.phone";
        if (inspection.searchedRows().getOrDefault(phone, 0L) > 0) {
            inspected.computeIfAbsent(phone, ignored -> new InspectionCount());
        }
        ArrayList<ColumnRecognizer.Inspection> decisions = new ArrayList<>();
        inspected.forEach((recognizer, tally) -> {
            long evaluated = inspection.searchedRows().getOrDefault(recognizer, 0L);
            List<ColumnRecognizer.InspectionRule> rules = tally.rules.entrySet().stream()
                    .map(entry -> new ColumnRecognizer.InspectionRule(
                            entry.getKey(), entry.getValue()[0], entry.getValue()[1]))
                    .toList();
            // The last count is the remainder: texts, minus searched rows, minus rows with a
            // whole-value skip. For example, 50 - 40 - 6 leaves 4.
            decisions.add(new ColumnRecognizer.Inspection(recognizer, evaluated, tally.whole,
                    tally.partial, texts.size() - evaluated - tally.whole, rules));
        });
        return new Result(Collections.unmodifiableMap(result), limited, List.copyOf(decisions));
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Text recognition cancelled");
        }
    }

    /** Digit-only values are left out of the text scan. */
    private static boolean digitsOnly(String text) {
        // The loop walks code points, so digits outside the BMP are tested whole.
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!Character.isDigit(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return !text.isEmpty();
    }
}
