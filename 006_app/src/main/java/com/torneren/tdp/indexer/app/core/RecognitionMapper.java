/*
 * Turns classifier and recognition results into ColumnFinding records, each carrying a
 * RecognitionDetails block with counts, formats, recognizer provenance and embedded or related-row
 * evidence. finding builds a finding from a ColumnRecognizer result. custom maps a custom-rule
 * match. related rebuilds an existing finding, or starts one from nothing, so that row-level
 * address evidence and its recognizers are folded in. When there is no whole-value result, counts
 * are taken from the raw sample through noWholeMatches, so finding and related report the same
 * buckets for the same sample.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.classifier.ColumnRecognizer;
import com.torneren.tdp.indexer.classifier.CustomRules;
import com.torneren.tdp.indexer.engine.ColumnFinding;
import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.engine.RecognitionDetails;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SampleCounts;
import com.torneren.tdp.recognition.model.SampleValue;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

final class RecognitionMapper {
    private RecognitionMapper() {
    }

    /**
     * Keeps every score and count from the previous finding's recognition and replaces only the
     * related-row block. Previous may be null: then scores start at zero and the domain code
     * becomes street_address.
     */
    static ColumnFinding related(ProfileColumn column, ColumnFinding previous, String mainType,
                                 List<SampleValue> sample, RecognitionDetails.RelatedRows related,
                                 List<RecognitionDetails.Recognizer> definitions) {
        var previousRecognition = previous == null ? null : previous.recognition();
        // Without earlier recognition details, counts are rebuilt from the sample with zero
        // matches, so every testable value counts as not matched.
        var counts = previousRecognition == null ? noWholeMatches(sample) : previousRecognition.counts();
        // A TreeMap keyed by id keeps the merged recognizer list ordered by id, with one entry per
        // id.
        var recognizers = new TreeMap<String, RecognitionDetails.Recognizer>();
        if (previousRecognition != null) {
            previousRecognition.recognizers().forEach(item -> recognizers.put(item.id(), item));
        }
        for (var definition : definitions) {
            var existing = recognizers.get(definition.id());
            if (existing == null) {
                recognizers.put(definition.id(), definition);
            } else {
                // One id must carry one version and subtype. Otherwise the two provenance records
                // cannot be combined, and the whole mapping fails instead of picking one.
                if (!existing.version().equals(definition.version())
                        || !existing.subtype().equals(definition.subtype())) {
                    throw new IllegalStateException("Conflicting recognition provenance");
                }
                // The LinkedHashSet joins the two source lists, existing sources first, without
                // duplicates. mainContributor becomes true if either side had it set.
                var sources = new LinkedHashSet<>(existing.sources());
                sources.addAll(definition.sources());
                recognizers.put(existing.id(), new RecognitionDetails.Recognizer(existing.id(), existing.version(),
                        existing.subtype(), existing.mainContributor() || definition.mainContributor(),
                        List.copyOf(sources)));
            }
        }
        // The metadata score falls back to the previous finding's overall score when it had no
        // recognition block, and to zero when there was no previous finding.
        var details = new RecognitionDetails(ColumnRecognizer.LIBRARY_VERSION, mainType,
                previousRecognition == null ? previous == null ? BigDecimal.ZERO : previous.score()
                        : previousRecognition.metadataScore(),
                previousRecognition == null ? BigDecimal.ZERO : previousRecognition.wholeValueScore(),
                previousRecognition == null ? BigDecimal.ZERO : previousRecognition.meanValueScore(),
                previousRecognition == null ? BigDecimal.ZERO : previousRecognition.matchRate(), counts,
                previousRecognition == null ? 0 : previousRecognition.ambiguousValues(),
                previousRecognition == null ? List.of() : previousRecognition.formats(), List.copyOf(recognizers.values()),
                previousRecognition == null ? null : previousRecognition.embedded(), related);
        // TreeSets sort and deduplicate reason codes, so running this again with the same related
        // rows adds each code at most once.
        var for_ = new TreeSet<>(previous == null ? List.<String>of() : previous.reasonsFor());
        var against = new TreeSet<>(previous == null ? List.<String>of() : previous.reasonsAgainst());
        if (!related.groups().isEmpty()) {
            for_.add("RELATED_ROW_EVIDENCE");
        }
        // Any row cut short by the search limit marks the evidence as incomplete.
        if (related.limitedRows() > 0L) {
            against.add("RELATED_ROW_SEARCH_LIMIT");
        }
        if (related.groups().stream().anyMatch(item -> item.ambiguousRows() > 0L)) {
            against.add("RELATED_ROW_AMBIGUOUS");
        }
        if (related.groups().stream().anyMatch(item -> item.counts().possible() > 0L)) {
            against.add("RELATED_ROW_POSSIBLE");
        }
        // The result is the highest of the previous score and every group score. For example, a
        // previous score of 0.4 with groups at 0.7 and 0.9 gives 0.9, so related rows can raise
        // the score but never lower it.
        var score = previous == null ? BigDecimal.ZERO : previous.score();
        for (var group : related.groups()) {
            score = score.max(group.score());
        }
        // Matched and tested stay null when nothing was sampled, so an empty sample reads as
        // unmeasured rather than 0 of 0.
        return new ColumnFinding(column.id(), column.version(),
                previous == null ? "street_address" : previous.domainCode(),
                previous == null ? null : previous.variant(), Classifier.DETECTOR_VERSION, score,
                counts.sampled() == 0L ? null : counts.matched(), counts.sampled() == 0L ? null : counts.tested(),
                List.copyOf(for_), List.copyOf(against), details);
    }

    /**
     * A custom rule hit is mapped directly. The rule supplies its own code and detector version,
     * and no RecognitionDetails argument is passed.
     */
    static ColumnFinding custom(ProfileColumn column, CustomRules.Match match) {
        return new ColumnFinding(column.id(), column.version(), match.rule().code(), null,
                match.rule().detectorVersion(), BigDecimal.valueOf(match.score()), match.matched(),
                match.tested(), match.reasonsFor(), match.reasonsAgainst());
    }

    /**
     * Recognition details are built only when the result has a whole-value type or embedded
     * evidence. Otherwise the finding carries only the classifier's score and reasons.
     */
    static ColumnFinding finding(ProfileColumn column, ColumnRecognizer.Result result,
                                 List<SampleValue> sample) {
        var mainType = result.values();
        var embedded = result.embedded();
        RecognitionDetails recognition = null;
        if (mainType != null || embedded != null) {
            var counts = mainType == null ? noWholeMatches(sample) : counts(mainType.counts());
            // Each subtype candidate becomes one Format entry, in the order the recognizer
            // returned them.
            var formats = mainType == null ? List.<RecognitionDetails.Format>of()
                    : mainType.subTypes().stream().map(candidate -> new RecognitionDetails.Format(
                            candidate.type().subType(), number(candidate.score()),
                            number(candidate.meanValueScore()), number(candidate.matchRate()),
                            counts(candidate.counts()), candidate.reasonsFor(),
                            candidate.reasonsAgainst(), candidate.profiles().stream()
                            .map(item -> new RecognitionDetails.Profile(item.profile(), item.matched(),
                                    item.exclusive())).toList())).toList();
            var definitions = new TreeMap<String, RecognizerDefinition>();
            // Holds the ids of recognizers attached to the main type itself. Only these are
            // flagged as main contributors, not recognizers seen only on subtypes or embedded
            // results.
            var main = mainType == null
                    ? Set.<String>of()
                    : mainType.recognizers().stream().map(RecognizerDefinition::id)
                    .collect(Collectors.toSet());
            if (mainType != null) {
                mainType.recognizers().forEach(item -> definitions.put(item.id(), item));
                // A subtype recognizer replaces a main-type entry with the same id, because put
                // overwrites by key.
                mainType.subTypes().forEach(item -> item.recognizers()
                        .forEach(entry -> definitions.put(entry.id(), entry)));
            }
            if (embedded != null) {
                // An embedded recognizer that shares an id with one already collected keeps that
                // definition's fields and only adds its own sources.
                embedded.recognizers().forEach(item -> {
                    var previous = definitions.get(item.id());
                    if (previous == null) {
                        definitions.put(item.id(), item);
                    } else {
                        var sources = new LinkedHashSet<>(previous.sources());
                        sources.addAll(item.sources());
                        definitions.put(item.id(), new RecognizerDefinition(previous.id(),
                                previous.version(), previous.type(), previous.inputKinds(),
                                previous.minimumMatchRate(), previous.minimumDistinct(),
                                previous.contextRequired(), previous.aliases(), List.copyOf(sources)));
                    }
                });
            }
            var recognizers = definitions.values().stream().map(item -> new RecognitionDetails.Recognizer(
                    item.id(), item.version(), item.type().subType(), main.contains(item.id()),
                    item.sources().stream().map(source -> new RecognitionDetails.Source(source.id(),
                            source.url().toString(), source.license(), source.revision())).toList())).toList();
            recognition = new RecognitionDetails(ColumnRecognizer.LIBRARY_VERSION, result.mainType(),
                    number(result.metadataScore()), number(mainType == null ? 0.0 : mainType.score()),
                    number(mainType == null ? 0.0 : mainType.meanValueScore()),
                    number(mainType == null ? 0.0 : mainType.matchRate()), counts,
                    mainType == null ? 0 : mainType.ambiguousValues(), formats, recognizers,
                    embedded == null ? null : new RecognitionDetails.Embedded(embedded.matchedRows(),
                            embedded.testedRows(), number(embedded.score()), embedded.detectorVersion(),
                            embedded.possibleRows(), embedded.limitedRows(), embedded.matchedOccurrences()));
        }
        // The variant is the subtype of the first candidate, so candidate order decides it.
        var variant = mainType == null || mainType.subTypes().isEmpty()
                ? null
                : mainType.subTypes().getFirst().type().subType();
        // Tested and matched are null when there are no details or nothing was sampled. Matched is
        // keyed off tested, so both are null or both are set.
        var tested = recognition == null || recognition.counts().sampled() == 0L
                ? null
                : recognition.counts().tested();
        var matched = tested == null ? null : recognition.counts().matched();
        return new ColumnFinding(column.id(), column.version(), result.domainCode(), variant,
                Classifier.DETECTOR_VERSION, number(result.score()), matched, tested,
                result.reasonsFor(), result.reasonsAgainst(), recognition);
    }

    private static RecognitionDetails.Counts counts(SampleCounts source) {
        return new RecognitionDetails.Counts(source.sampled(), source.tested(), source.matched(),
                source.possible(), source.notMatched(), source.nulls(), source.blanks(),
                source.truncated(), source.unsupported());
    }

    /**
     * Puts each sample row into exactly one bucket, checked in this order: unsupported, null,
     * truncated, blank, tested. For example, rows [unsupported, null, "  ", "abc"] give sampled 4,
     * tested 1, nulls 1, blanks 1 and unsupported 1.
     */
    private static RecognitionDetails.Counts noWholeMatches(List<SampleValue> sample) {
        long tested = 0;
        long nulls = 0;
        long blanks = 0;
        long truncated = 0;
        long unsupported = 0;
        for (var row : sample) {
            if (row.unsupported()) {
                unsupported++;
            } else if (row.text() == null) {
                nulls++;
            } else if (row.truncated() || row.text().length() > 1000) {
                // values longer than 1000 characters count as truncated
                truncated++;
            } else if (row.text().isBlank()) {
                blanks++;
            } else {
                tested++;
            }
        }
        // Matched and possible are zero and notMatched equals tested, because no whole-value
        // recognizer ran.
        return new RecognitionDetails.Counts(sample.size(), tested, 0, 0, tested,
                nulls, blanks, truncated, unsupported);
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes 0.1
     * rather than its exact binary expansion.
     */
    private static BigDecimal number(double value) {
        return BigDecimal.valueOf(value);
    }
}
