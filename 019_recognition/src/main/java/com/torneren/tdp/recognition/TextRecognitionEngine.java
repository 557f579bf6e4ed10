/*
 * Finds typed spans in a text. Span extractors run in stage order and propose ranges tagged with
 * data types. Each distinct span and type pair is then checked against the value recognizers
 * registered for that type, keeping the best-scoring evidence. Extractors in evidence-supplying
 * stages validate their spans at once, so later extractors receive snapshots of the labelled spans
 * found so far and of the spans confirmed by ATOMIC-stage extractors. For samples, identical
 * non-blank values share one search, and a SampleStop decides, value by value, which plans still
 * run.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.model.AtomicSpan;
import com.torneren.tdp.recognition.model.InspectionSkip;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextCandidate;
import com.torneren.tdp.recognition.model.TextLimits;
import com.torneren.tdp.recognition.model.TextRecognition;
import com.torneren.tdp.recognition.model.TextSpan;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

public final class TextRecognitionEngine {
  public static final String VERSION = "1.3.0";
  /**
   * Sorted by stage once in the constructor; every extraction walks this list in order, and plan
   * indexes double as indexes into the per-row flag arrays.
   */
  private final List<Plan> plans;
  /**
   * Immutable lists of recognizers keyed by the data type they validate.
   */
  private final Map<DataType, List<ValueRecognizer>> validators;
  private final TextLimits limits;

  /**
   * contributes caches contributesCandidates() so each extraction reads the flag without calling
   * the extractor again.
   */
  private record Plan(SpanExtractor extractor, SpanDefinition definition, boolean contributes) {}

  public TextRecognitionEngine(
      RecognizerRegistry registry, List<? extends SpanExtractor> extractors, TextLimits limits) {
    this.limits = Objects.requireNonNull(limits);
    var grouped = new HashMap<DataType, List<ValueRecognizer>>();
    for (var recognizer : registry.recognizers())
      grouped.computeIfAbsent(recognizer.definition().type(), ignored -> new ArrayList<>())
          .add(recognizer);
    var frozen = new HashMap<DataType, List<ValueRecognizer>>();
    grouped.forEach((type, list) -> frozen.put(type, List.copyOf(list)));
    this.validators = Map.copyOf(frozen);
    var ids = new HashSet<String>();
    var compiled = new ArrayList<Plan>();
    for (var extractor : List.copyOf(extractors)) {
      var definition = Objects.requireNonNull(extractor.definition());
      // A repeated id fails ids.add. Every declared type needs at least one recognizer, otherwise
      // validators.get in assess would return null for it.
      if (!ids.add(definition.id()) || !validators.keySet().containsAll(definition.types()))
        throw new IllegalArgumentException(
            "Duplicate extractor or missing complete-value validator");
      // Spans from a non-contributing extractor are only used in evidence stages, so outside one
      // they would have no effect.
      if (!extractor.contributesCandidates() && !definition.stage().suppliesEvidence())
        throw new IllegalArgumentException("Evidence-only extractor must run in an evidence stage");
      compiled.add(new Plan(extractor, definition, extractor.contributesCandidates()));
    }
    // Stream sorting of a list is stable, so extractors within the same stage keep the order they
    // were given in.
    this.plans =
        compiled.stream().sorted(Comparator.comparing(p -> p.definition().stage()))
            .toList();
  }

  public TextRecognition extract(String text, RecognitionContext context) {
    return extract(text, context, null, null, null);
  }

  /** Recognizes each value of a sample; returns only the row results of {@link #inspectSample}. */
  public List<TextRecognition> extractSample(List<String> values, RecognitionContext context) {
    return inspectSample(values, context).rows();
  }

  /** Row results plus per-plan search counts for a sample. */
  public record SampleInspection(
      List<TextRecognition> rows, Map<String, Long> searchedRows) {
    public SampleInspection {
      rows = List.copyOf(rows);
      searchedRows = Map.copyOf(searchedRows);
    }
  }

  /**
   * Runs every non-blank value through the plans that SampleStop reports as active at that point.
   * It counts, per plan id, how many rows each plan searched.
   */
  public SampleInspection inspectSample(List<String> values, RecognitionContext context) {
    Objects.requireNonNull(context);
    var sample = new ArrayList<>(values);
    int nonBlank = 0;
    for (var value : sample) if (value != null && !value.isBlank()) nonBlank++;
    var needsFullSample = new boolean[plans.size()];
    for (int index = 0; index < needsFullSample.length; index++)
      needsFullSample[index] = plans.get(index).extractor().examinesEverySampleValue();
    var stop = new SampleStop(nonBlank, needsFullSample);
    var cache = new HashMap<String, Searched>();
    var rows = new ArrayList<TextRecognition>(sample.size());
    var searchedCounts = new long[plans.size()];
    for (var value : sample) {
      // Null and blank values skip the cache and SampleStop entirely and yield an empty result.
      if (value == null || value.isBlank()) {
        rows.add(extract(value, context));
        continue;
      }
      // The result for an identical value is reused instead of searching it again.
      var row = cache.get(value);
      // On a cache miss the active flags are snapshotted now, so later repeats of this value
      // replay the plans that were active on its first search.
      if (row == null) {
        var active = new boolean[plans.size()];
        for (int index = 0; index < active.length; index++) active[index] = stop.active(index);
        var reported = new boolean[plans.size()];
        var supported = new boolean[plans.size()];
        // Searched.found is filled from keepsSearching() and Searched.omitted from
        // skippedWholeValue().
        row =
            new Searched(
                extract(value, context, active, reported, supported),
                reported,
                active,
                supported);
        cache.put(value, row);
      }
      // A plan that skipped the whole value is neither counted nor recorded for it.
      for (int index = 0; index < plans.size(); index++)
        if (!row.omitted()[index]) {
          if (row.active()[index]) searchedCounts[index]++;
          stop.record(index, row.found()[index]);
        }
      rows.add(row.result());
    }
    // Plan ids are unique (checked in the constructor), so no count overwrites another.
    var counts = new TreeMap<String, Long>();
    for (int index = 0; index < plans.size(); index++)
      counts.put(plans.get(index).definition().id(), searchedCounts[index]);
    return new SampleInspection(rows, counts);
  }

  private record Searched(
      TextRecognition result, boolean[] found, boolean[] active, boolean[] omitted) {}

  /**
   * The arrays are null on the single-text path, which runs every plan. On the sample path they
   * are filled per plan.
   */
  private TextRecognition extract(
      String text,
      RecognitionContext context,
      boolean[] active,
      boolean[] found,
      boolean[] omitted) {
    checkCancelled();
    Objects.requireNonNull(context);
    if (text == null) return new TextRecognition(List.of(), 0, false);
    // Length is checked before blankness, so an over-long blank string throws instead of returning
    // empty.
    if (text.length() > limits.maxCharacters())
      throw new IllegalArgumentException("Text exceeds recognition limit");
    if (text.isBlank()) return new TextRecognition(List.of(), 0, false);

    // Deterministic edge ordering makes boundaries and tie-breaks reproducible
    // regardless of how a custom extractor enumerated its candidates.
    var spans = new TreeMap<TextSpan, Map<DataType, Set<SpanDefinition>>>(
        Comparator.comparingInt(TextSpan::start).thenComparingInt(TextSpan::end));
    var prepared = new HashMap<TextSpan, PreparedValue>();
    // Caches assessments per span and type, so a pair validated during an evidence stage is not
    // re-assessed in the final pass.
    var validationCache = new HashMap<TextSpan, Map<DataType, Assessment>>();
    var whole = new LinkedHashSet<TextSpan>();
    var labelled = new LinkedHashSet<AtomicSpan>();
    // Immutable views handed to extractors. They are replaced only when the underlying sets grow,
    // which comparing sizes detects because the sets never shrink.
    List<TextSpan> wholeSnapshot = List.of();
    List<AtomicSpan> labelledSnapshot = List.of();
    var skipped = new ArrayList<InspectionSkip>();
    boolean limitReached = false;
    for (int planIndex = 0; planIndex < plans.size(); planIndex++) {
      var plan = plans.get(planIndex);
      if (active != null && !active[planIndex]) continue;
      checkCancelled();
      SpanSearch result;
      try {
        result =
            Objects.requireNonNull(
                plan.extractor()
                    .locate(
                        text,
                        context,
                        limits.maxCandidatesPerExtractor(),
                        wholeSnapshot,
                        labelledSnapshot));
      } catch (RuntimeException exception) {
        // If the failure came from an interrupt, CancellationException wins over the generic
        // failure.
        checkCancelled();
        throw failed(plan.definition().id());
      }
      // Returning more spans than allowed is treated as a broken extractor, not as a reached
      // limit.
      if (result.spans().size() > limits.maxCandidatesPerExtractor())
        throw failed(plan.definition().id());
      limitReached |= result.limitReached();
      if (found != null) found[planIndex] = result.keepsSearching();
      if (omitted != null) omitted[planIndex] = result.skippedWholeValue();
      skipped.addAll(result.skips());
      for (var span : result.spans()) {
        // Any span ending past the text, or starting or ending inside a surrogate pair, rejects
        // the whole extractor's result.
        if (span.end() > text.length()
            || splitsSurrogate(text, span.start())
            || splitsSurrogate(text, span.end())) throw failed(plan.definition().id());
        if (!plan.contributes()) continue;
        // maxSpans counts distinct spans. A span already held still gains new types, but with
        // maxSpans 2 a third new span is dropped and the limit flag set.
        if (!spans.containsKey(span) && spans.size() >= limits.maxSpans()) {
          limitReached = true;
          continue;
        }
        // Types are ordered by main then sub type, so candidates come out in a reproducible order.
        var types =
            spans.computeIfAbsent(
                span,
                ignored ->
                    new TreeMap<>(
                        Comparator.comparing(DataType::mainType)
                            .thenComparing(DataType::subType)));
        for (var type : plan.definition().types())
          types.computeIfAbsent(type, ignored -> new LinkedHashSet<>()).add(plan.definition());
      }
      if (plan.definition().stage().suppliesEvidence()) {
        for (var span : result.spans()) {
          // A contributing span that maxSpans turned away is not validated either.
          if (plan.contributes() && !spans.containsKey(span)) continue;
          var preparedSpan = prepared.computeIfAbsent(span, key -> new PreparedValue(
              text.substring(key.start(), key.end())));
          var outcomes = validationCache.computeIfAbsent(span, ignored -> new HashMap<>());
          for (var type : plan.definition().types()) {
            var assessment =
                outcomes.computeIfAbsent(type, candidateType -> assess(candidateType, preparedSpan, context));
            // Only supported evidence without the context-required marker is shared with later
            // extractors. Only ATOMIC-stage spans also count as whole.
            if (!assessment.contributors().isEmpty() && !assessment.evidence().reasons().contains("CONTEXT_REQUIRED")) {
              labelled.add(new AtomicSpan(span, type, assessment.evidence()));
              if (plan.definition().stage() == SpanDefinition.Stage.ATOMIC) {
                whole.add(span);
              }
            }
          }
        }
      }
      if (whole.size() != wholeSnapshot.size()) wholeSnapshot = List.copyOf(whole);
      if (labelled.size() != labelledSnapshot.size()) labelledSnapshot = List.copyOf(labelled);
    }

    var candidates = new ArrayList<TextCandidate>();
    // Builds candidates in span order, then type order, reusing prepared values and earlier
    // assessments.
    for (var entry : spans.entrySet()) {
        checkCancelled();
        var value = prepared.computeIfAbsent(entry.getKey(), span -> new PreparedValue(
            text.substring(span.start(), span.end())));
        var outcomes = validationCache.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>());
        for (var typeEntry : entry.getValue().entrySet()) {
        var assessment =
            outcomes.computeIfAbsent(typeEntry.getKey(), type -> assess(type, value, context));
        if (assessment.contributors().isEmpty()) continue;
        // The assessment is computed before this check, so pairs beyond maxResults are still
        // validated, then discarded with the flag set.
        if (candidates.size() >= limits.maxResults()) {
          limitReached = true;
          continue;
        }
        candidates.add(
            new TextCandidate(
                entry.getKey(),
                typeEntry.getKey(),
                assessment.evidence(),
                assessment.contributors(),
                typeEntry.getValue().stream()
                    .sorted(Comparator.comparing(SpanDefinition::id))
                    .toList()));
      }
    }
    // The span count includes retained spans that produced no candidate.
    return new TextRecognition(candidates, spans.size(), limitReached, skipped);
  }

  private record Assessment(ValueEvidence evidence, List<RecognizerDefinition> contributors) {}

  /**
   * Keeps the highest-scoring MATCH or POSSIBLE among recognizers accepting the context's input
   * kind. Recognizers tying on score and outcome are merged, with reasons unioned and contributors
   * sorted by id. If none apply or none match, NO_MATCH is returned with no contributors.
   */
  private Assessment assess(DataType type, PreparedValue value, RecognitionContext context) {
        var best = ValueEvidence.NO_MATCH;
        var contributors = new ArrayList<RecognizerDefinition>();
        var reasons = new TreeSet<String>();
        for (var recognizer : validators.get(type)) {
          if (!recognizer.definition().inputKinds().contains(context.inputKind())) continue;
          checkCancelled();
          ValueEvidence evidence;
          try {
            evidence = Objects.requireNonNull(recognizer.recognizePrepared(value, context));
          } catch (RuntimeException exception) {
            checkCancelled();
            throw failed(recognizer.definition().id());
          }
          if (evidence.outcome() != ValueEvidence.Outcome.MATCH
              && evidence.outcome() != ValueEvidence.Outcome.POSSIBLE) continue;
          // A score of 0.8 becomes 0.28. The added marker later keeps this span out of the
          // snapshots.
          if (recognizer.definition().contextRequired()) {
            var limited = new ArrayList<>(evidence.reasons());
            limited.add("CONTEXT_REQUIRED");
            evidence =
                new ValueEvidence(
                    evidence.outcome(), evidence.score() * .35, limited);
          }
          // The first match always becomes best. A later POSSIBLE 0.6 followed by MATCH 0.6 is
          // replaced by the MATCH; MATCH 0.6 followed by POSSIBLE 0.6 leaves the POSSIBLE out.
          if (contributors.isEmpty()
              || evidence.score() > best.score()
              || evidence.score() == best.score()
                  && evidence.outcome() == ValueEvidence.Outcome.MATCH
                  && best.outcome() == ValueEvidence.Outcome.POSSIBLE) {
            best = evidence;
            contributors.clear();
            reasons.clear();
          }
          // A recognizer that just replaced best always passes this test and becomes the sole
          // contributor. An equal-score recognizer with the same outcome joins the existing ones.
          if (evidence.score() == best.score() && evidence.outcome() == best.outcome()) {
            contributors.add(recognizer.definition());
            reasons.addAll(evidence.reasons());
          }
        }
        return new Assessment(
            contributors.isEmpty()
                ? ValueEvidence.NO_MATCH
                : new ValueEvidence(best.outcome(), best.score(), List.copyOf(reasons)),
            contributors.stream()
                .sorted(Comparator.comparing(RecognizerDefinition::id))
                .toList());
  }

  /**
   * With a two-unit character at indexes 0 and 1, boundary 1 lies between the high and low
   * surrogate and returns true. Boundaries 0 and 2 return false.
   */
  private static boolean splitsSurrogate(String text, int boundary) {
    return boundary > 0
        && boundary < text.length()
        && Character.isHighSurrogate(text.charAt(boundary - 1))
        && Character.isLowSurrogate(text.charAt(boundary));
  }

  /**
   * Only the definition id is carried; the causing exception is not attached.
   */
  private static IllegalStateException failed(String definitionId) {
    return new IllegalStateException("Text recognizer failed: " + definitionId);
  }

  /**
   * Reads the interrupt flag without clearing it, so callers still see the interruption.
   */
  private static void checkCancelled() {
    if (Thread.currentThread().isInterrupted())
      throw new CancellationException("Text recognition cancelled");
  }
}
