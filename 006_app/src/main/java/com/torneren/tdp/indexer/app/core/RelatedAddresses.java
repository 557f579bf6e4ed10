/*
 * Runs the built-in row recognition engine over a table sample to find addresses spread across
 * several columns. It also reports how many rows hit the engine's limit and folds the resulting
 * groups into the table's column findings. analyze comes first: its RowSampleRecognition is the
 * input to both limits and merge. merge attaches each group to its anchor column, the first
 * member, which must be a street line. It then rebuilds findings through RecognitionMapper.related
 * and adds new findings for anchors that had none.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.classifier.ColumnRecognizer;
import com.torneren.tdp.indexer.engine.ColumnFinding;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.engine.Profiles;
import com.torneren.tdp.indexer.engine.RecognitionDetails;
import com.torneren.tdp.indexer.spi.profile.SampleRow;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.store.ProfileStore;
import com.torneren.tdp.recognition.BuiltInRowRecognizers;
import com.torneren.tdp.recognition.RowRecognitionEngine;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionRow;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.RowSampleRecognition;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueKind;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class RelatedAddresses {
    /**
     * Built once when the class loads, from the built-in recognizers, and reused by every analyze
     * call.
     */
    private static final RowRecognitionEngine ENGINE = BuiltInRowRecognizers.engine();
    /**
     * Maps each domain code to its main type, to name the main type for findings without
     * recognition details. toUnmodifiableMap throws if two domains share a code.
     */
    private static final Map<String, String> MAIN_TYPES = ColumnRecognizer.domains().stream()
            .collect(Collectors.toUnmodifiableMap(ColumnRecognizer.DomainInfo::code,
                    ColumnRecognizer.DomainInfo::mainType));

    private RelatedAddresses() {
    }

    static RowSampleRecognition analyze(ProfileStore.ProfileTable table, TableSample sample) {
        // Takes one value kind per column from its type family name. ValueKind.valueOf throws if a
        // family has no constant with the same name.
        var kinds = table.columns().stream()
                .map(column -> ValueKind.valueOf(column.typeFamily().name())).toList();
        // Rows are built on demand by index. Columns the sample cannot read become unsupported
        // values, so every row keeps one field per column, in column order.
        return ENGINE.analyzeSample(sample.rows().size(), index -> {
            SampleRow row = sample.rows().get(index);
            var fields = new ArrayList<RecognitionRow.Field>(kinds.size());
            for (var position = 0; position < kinds.size(); position++) {
                fields.add(new RecognitionRow.Field(position, kinds.get(position),
                        sample.supported(position)
                                ? new SampleValue(row.value(position), row.cut(position))
                                : SampleValue.unsupportedValue()));
            }
            return new RecognitionRow(fields);
        }, RecognitionContext.DEFAULT);
    }

    static Measurement limits(ProfileStore.ProfileTable table, TableSample sample,
                              RowSampleRecognition recognition) {
        // When the sample has no rows, the status follows the sample's status. Otherwise a partial
        // sample or any limited row makes it PARTIAL. For example, a complete sample with 3
        // limited rows gives PARTIAL with value 3.
        var status = !sample.status().hasRows() ? Profiles.status(sample.status())
                : sample.status() == TableSample.Status.PARTIAL || recognition.limitedRows() > 0L
                ? Measurement.Status.PARTIAL : Measurement.Status.DONE;
        return new Measurement(table.id(), table.version(), "ROW_RECOGNITION_LIMITED_ROWS",
                Measurement.Method.SAMPLE, status,
                status.hasValue() ? BigDecimal.valueOf(recognition.limitedRows()) : null,
                status.hasValue() ? recognition.sampledRows() : null, "ROWS", sample.measuredAt(),
                null, Map.of());
    }

    /**
     * Groups are keyed by anchor column id, so one column can collect several groups. Each group
     * adds its recognizer and its validators to that column's list, all marked as not main
     * contributors.
     */
    static List<ColumnFinding> merge(ProfileStore.ProfileTable table, TableSample sample,
                                     List<ColumnFinding> previousFindings,
                                     RowSampleRecognition recognition) {
        var addresses = new HashMap<UUID, List<RecognitionDetails.RowGroup>>();
        var definitions = new HashMap<UUID, List<RecognitionDetails.Recognizer>>();
        for (var candidate : recognition.candidates()) {
            // Only postal address candidates anchored on a street line are handled. Any other
            // shape stops the merge with an exception.
            if (!candidate.definition().type().mainType().equals("postal_address")
                    || !candidate.members().getFirst().role().equals("STREET_LINE")) {
                throw new IllegalStateException("Unsupported row association type");
            }
            var anchor = table.columns().get(candidate.members().getFirst().position());
            var members = candidate.members().stream().map(member -> {
                var column = table.columns().get(member.position());
                return new RecognitionDetails.RowMember(column.id(), column.version(),
                        column.name(), member.role());
            }).toList();
            var counts = new RecognitionDetails.Counts(candidate.counts().sampled(),
                    candidate.counts().tested(), candidate.counts().matched(),
                    candidate.counts().possible(), candidate.counts().notMatched(),
                    candidate.counts().nulls(), candidate.counts().blanks(),
                    candidate.counts().truncated(), candidate.counts().unsupported());
            var definition = candidate.definition();
            addresses.computeIfAbsent(anchor.id(), ignored -> new ArrayList<>())
                    .add(new RecognitionDetails.RowGroup(definition.id(), definition.version(),
                            definition.type().mainType(), definition.type().subType(),
                            BigDecimal.valueOf(candidate.score()),
                            BigDecimal.valueOf(candidate.meanValueScore()), counts,
                            candidate.ambiguousRows(), members, candidate.reasons(),
                            candidate.validators().stream().map(RecognizerDefinition::id).toList()));
            var recognizers = definitions.computeIfAbsent(anchor.id(), ignored -> new ArrayList<>());
            recognizers.add(new RecognitionDetails.Recognizer(definition.id(), definition.version(),
                    definition.type().subType(), false, sources(definition.sources())));
            for (var validator : candidate.validators()) {
                recognizers.add(new RecognitionDetails.Recognizer(validator.id(),
                        validator.version(), validator.type().subType(), false,
                        sources(validator.sources())));
            }
        }
        var merged = new ArrayList<ColumnFinding>();
        var used = new HashSet<UUID>();
        // Builds lookups from column id to column and to position. Collectors.toMap throws on
        // duplicate column ids.
        var columns = table.columns().stream().collect(Collectors.toMap(ProfileColumn::id,
                column -> column));
        var positions = new HashMap<UUID, Integer>();
        for (var position = 0; position < table.columns().size(); position++) {
            positions.put(table.columns().get(position).id(), position);
        }
        // Previous findings keep their order. A street_address finding on an anchor column takes
        // in that column's groups and is marked used.
        for (var previous : previousFindings) {
            var hit = previous.domainCode().equals("street_address")
                    && addresses.containsKey(previous.columnId());
            if (hit) {
                used.add(previous.columnId());
            }
            // When the engine limited any rows, every other finding is also rebuilt, with an empty
            // group list, so the limit is recorded on it.
            if (!hit && recognition.limitedRows() <= 0L) {
                merged.add(previous);
            } else {
                merged.add(RecognitionMapper.related(columns.get(previous.columnId()), previous,
                        previous.recognition() == null
                                ? MAIN_TYPES.getOrDefault(previous.domainCode(), previous.domainCode())
                                : previous.recognition().mainType(),
                        Profiler.recognitionSample(sample, positions.get(previous.columnId())),
                        new RecognitionDetails.RelatedRows(Classifier.DETECTOR_VERSION,
                                recognition.sampledRows(), recognition.limitedRows(),
                                hit ? addresses.get(previous.columnId()) : List.of()),
                        hit ? definitions.get(previous.columnId()) : List.of()));
            }
        }
        // Anchor columns without a matching street_address finding get a new finding built from
        // nothing, appended after the previous findings. HashMap iteration leaves their order
        // among themselves unspecified.
        for (var entry : addresses.entrySet()) {
            if (!used.contains(entry.getKey())) {
                merged.add(RecognitionMapper.related(columns.get(entry.getKey()), null,
                        "street_address", Profiler.recognitionSample(sample,
                                positions.get(entry.getKey())), new RecognitionDetails.RelatedRows(
                                Classifier.DETECTOR_VERSION, recognition.sampledRows(),
                                recognition.limitedRows(), entry.getValue()),
                        definitions.get(entry.getKey())));
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Converts source references into detail records, storing each URL in its string form.
     */
    private static List<RecognitionDetails.Source> sources(List<SourceReference> sources) {
        return sources.stream().map(source -> new RecognitionDetails.Source(source.id(),
                source.url().toString(), source.license(), source.revision())).toList();
    }
}
