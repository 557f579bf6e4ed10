/*
 * Samples the selected columns of one catalogued table through a scanner, classifies each column
 * and writes measurements, findings and optional sampled value rows to the profile store. Callers
 * use three steps in order: read builds an Input (or a skip reason), analyze turns it into a
 * Classified result through a caller-supplied executor, and finish persists both and returns a
 * JSON-ready summary. The checkpoint runnable is invoked between steps so the caller can interrupt
 * the work. Value writes from all tables share one bounded writer limit, and retain and
 * retainedValueRuns apply the run retention of stored values.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.classifier.ColumnFacts;
import com.torneren.tdp.indexer.classifier.ColumnRecognizer;
import com.torneren.tdp.indexer.classifier.CustomRules;
import com.torneren.tdp.indexer.classifier.Finding;
import com.torneren.tdp.indexer.classifier.ValueSample;
import com.torneren.tdp.indexer.engine.ColumnFinding;
import com.torneren.tdp.indexer.engine.ColumnProfile;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.engine.Profiles;
import com.torneren.tdp.indexer.engine.RowDataSizes;
import com.torneren.tdp.indexer.engine.ScanOptions;
import com.torneren.tdp.indexer.engine.ValueRow;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.store.Json;
import com.torneren.tdp.indexer.store.ProfileStore;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.ValueStore;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.StepKey;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/// Samples, classifies and persists column profiles of one table.
@Component
public class Profiler {

  private static final Logger LOG = LoggerFactory.getLogger(Profiler.class);

  private final ProfileStore profiles;
  private final ValueStore values;
  /**
   * Shared across every table this profiler handles, so concurrent publish calls that write value
   * rows wait for a slot here.
   */
  private final ProfilePipeline.Limit valueWriters;
  private final ProfileSettings settings;
  private final ColumnRecognizer recognizer = new ColumnRecognizer();
  private final CustomDomains customDomains;

  /// Creates the table profiling stage.
  public Profiler(ProfileStore profiles, ValueStore values, ProfileSettings settings,
                  CustomDomains customDomains,
                  @Value("${spring.datasource.hikari.maximum-pool-size:10}") int catalogPoolSize) {
    this.profiles = profiles;
    this.values = values;
    this.settings = settings;
    this.customDomains = customDomains;
    // Slot count is the value store's pool size, capped at one less than the catalog pool size and
    // never below one. For example, value pool 8 with catalog pool 10 gives min(8, 9) = 8, while a
    // catalog pool of 1 gives max(1, 0) = 1.
    this.valueWriters = new ProfilePipeline.Limit(Math.max(1, Math.min(values.poolSize(), catalogPoolSize - 1)));
  }

  /// Persisted outcome for optional sampled value rows.
  public enum Values {
    /// Values were prepared for persistence.
    STORED,
    /// Value storage is disabled.
    DISABLED,
    /// Source-level value collection is disabled.
    SOURCE_OFF,
    /// Sampling produced no values to persist.
    NO_SAMPLE,
    /// Value persistence failed.
    FAILED
  }

  /// Sampled input for one table, or the reason it was skipped.
  record Input(ProfileStore.ProfileTable table, TableSample sample, TableSample firstRows,
               Map<String, ColumnStatistics> statistics, String skipped, boolean allColumns) {
    /**
     * Map.copyOf rejects a null map, key or value, which is why skipped inputs pass Map.of()
     * instead of null.
     */
    Input { statistics = Map.copyOf(statistics); }
  }

  /// Samples the selected columns.
  Input read(Scanner scanner, ScanSession session, UUID tableId, Long estimate,
             ScanOptions options, boolean collectValues, ScanScope scope,
             Runnable checkpoint) {
    checkpoint.run();
    var found = profiles.table(tableId);
    // A missing table yields NOT_ACTIVE and a table with no columns yields NO_COLUMNS; both return
    // an Input with only the skip reason set.
    if (found.isEmpty() || found.get().columns().isEmpty()) {
      return new Input(null, null, null, Map.of(),
          found.isEmpty() ? "NOT_ACTIVE" : "NO_COLUMNS", false);
    }
    var original = found.get();
    // Keeps only columns the scan scope admits, in the stored column order.
    var selected = original.columns().stream().filter(column ->
        scope.includesColumn(original.schema(), original.name(), column.name())).toList();
    if (selected.isEmpty()) {
      return new Input(null, null, null, Map.of(), "NO_SELECTED_COLUMNS", false);
    }
    var selectedNames = selected.stream().map(ProfileColumn::name).collect(Collectors.toSet());
    // Key columns are kept only when every one of them survived the scope filter; otherwise the
    // narrowed table gets an empty key list.
    var table = new ProfileStore.ProfileTable(original.id(), original.version(),
        original.schema(), original.name(), original.comment(), selected,
        selectedNames.containsAll(original.keyColumns()) ? original.keyColumns() : List.of());
    // One request serves both the statistics read and the main sample, carrying row count,
    // inspection chars, byte cap, timeout and seed from options and settings.
    var request = new SampleRequest(new TableRef(table.schema(), table.name()),
        table.columns().stream().map(column -> new SampleColumn(column.name(),
            column.typeFamily(), column.nativeType())).toList(),
        table.keyColumns(), estimate, options.sampleRows(),
        settings.inspectChars(), settings.maxBytes().toBytes(),
        options.sampleTimeout(), options.sampleSeed());
    checkpoint.run();
    // Reads catalog-side column statistics under a timed metric step whose item count is the
    // number of columns returned.
    var sourceStatistics = MetricScope.step(profileKey("READ_STATISTICS", table)).measure(timer -> {
      var result = scanner.columnStatistics(session, request);
      timer.items(result.size());
      return result;
    });
    checkpoint.run();
    // The deadline is fixed before the main sample so that a later first-rows read gets only what
    // is left of the same sample timeout.
    var sampleBudget = Instant.now().plus(options.sampleTimeout());
    var sample = readSample(scanner, session, request, table);
    checkpoint.run();
    TableSample firstRows = null;
    // A separate first-rows sample is considered only when the caller asks for values, value
    // storage is on and its row limit is positive.
    if (collectValues && values.enabled() && values.limits().sampleRows() > 0) {
      // The main sample is reused when it already is a first-rows read or found the table empty,
      // avoiding a second scan.
      if (sample.method() == SampleMethod.FIRST_ROWS || "EMPTY_TABLE".equals(sample.reason())) {
        firstRows = sample;
      } else {
        var remaining = Duration.between(Instant.now(), sampleBudget);
        // Estimates sampled size as two bytes per character of each non-null value; a row holding
        // "abc" and null counts 6 bytes.
        var sampledBytes = sample.rows().stream().mapToLong(row -> {
          long bytes = 0;
          for (int index = 0; index < row.size(); index++) {
            if (row.value(index) != null) bytes += (long) row.value(index).length() * 2;
          }
          return bytes;
        }).sum();
        // Clamped at zero so an oversized main sample cannot give a negative budget.
        var remainingBytes = Math.max(0L, request.maxBytes() - sampledBytes);
        // The first-rows request drops the row estimate, asks for the value row limit, and is
        // given at least one byte and one millisecond so the request itself stays valid.
        var firstRequest = new SampleRequest(request.table(), request.columns(),
            request.keyColumns(), null,
            values.limits().sampleRows(), request.inspectChars(),
            Math.max(1L, remainingBytes),
            remaining.isNegative() || remaining.isZero() ? Duration.ofMillis(1) : remaining,
            request.seed());
        // An expired deadline yields an empty TIMEOUT sample, an exhausted byte budget yields an
        // empty PARTIAL sample with reason BYTES, and only otherwise is the source read again.
        firstRows = remaining.isNegative() || remaining.isZero()
            ? TableSample.without(firstRequest, TableSample.Status.TIMEOUT,
            com.torneren.tdp.indexer.spi.profile.SampleMethod.FIRST_ROWS, "TIMEOUT")
            : remainingBytes == 0
            ? new TableSample(TableSample.Status.PARTIAL,
            com.torneren.tdp.indexer.spi.profile.SampleMethod.FIRST_ROWS,
            request.seed(), sample.columns(), Set.of(), List.of(), "BYTES", Instant.now())
            : readSample(scanner, session, firstRequest, table);
        checkpoint.run();
        // When the main sample finished with no rows but the first-rows read reports EMPTY_TABLE,
        // that more specific result replaces the main sample.
        if (sample.status() == TableSample.Status.DONE && sample.rows().isEmpty()
            && "EMPTY_TABLE".equals(firstRows.reason())) {
          sample = firstRows;
        }
      }
    }
    // allColumns is true only when the scope kept every stored column, which gates the whole-row
    // size measurement in classify.
    return new Input(table, sample, firstRows, sourceStatistics, null,
        selected.size() == original.columns().size());
  }

  /// Persists the analyzed table profile.
  Map<String, Object> finish(Input input, Classified classified, SourceRecord source,
                             ProfileStore.TableAttempt attempt, Runnable checkpoint) {
    checkpoint.run();
    var summary = new LinkedHashMap<String, Object>();
    // Skipped tables still publish, with empty lists, so the attempt is recorded with a summary
    // holding only the skip reason.
    if (input.skipped() != null) {
      summary.put("skipped", input.skipped());
      publish(attempt, List.of(), List.of(), List.of(), List.of(), checkpoint,
          written -> {
            checkpoint.run();
            return Json.write(summary);
          });
      return summary;
    }
    var table = input.table();
    var sample = input.sample();
    var sourceStatistics = input.statistics();
    // NO_SAMPLE stays in effect when values are enabled for the source but there are no sampled
    // rows, no first rows and no statistics with status DONE or PARTIAL.
    var valueState = Values.NO_SAMPLE;
    var stored = new ArrayList<ValueRow>();
    List<UUID> columnIds = table.columns().stream().map(ProfileColumn::id).toList();
    if (!values.enabled()) {
      valueState = Values.DISABLED;
    } else if (!source.storeValues()) {
      valueState = Values.SOURCE_OFF;
    } else if (sample.status().hasRows() || input.firstRows() != null
        || sourceStatistics.values().stream().anyMatch(statistics ->
        statistics.status() == ColumnStatistics.Status.DONE
            || statistics.status() == ColumnStatistics.Status.PARTIAL)) {
      // Relies on classified being non-null, which holds because analyze returns null only for
      // skipped inputs and those returned above.
      stored.addAll(Profiles.values(
          table.columns(), sample, input.firstRows(), classified.profiles(),
          values.limits()));
      for (var column : table.columns()) {
        checkpoint.run();
        // The statistics lookup may give null for a column the scanner did not report.
        stored.addAll(CatalogStatistics.values(
            column, sourceStatistics.get(column.name()), values.limits()));
      }
      valueState = Values.STORED;
    }
    var sampleSummary = new LinkedHashMap<String, Object>();
    sampleSummary.put("status", sample.status().name());
    sampleSummary.put("method", sample.method() == null ? null : sample.method().name());
    sampleSummary.put("rows", sample.rows().size());
    sampleSummary.put("seed", sample.seed());
    // Denied columns take precedence over any reason the sample carries.
    if (!sample.deniedColumns().isEmpty()) sampleSummary.put("reason", "COLUMN_SELECT_DENIED");
    else if (sample.reason() != null) sampleSummary.put("reason", sample.reason());
    summary.put("schema", table.schema());
    summary.put("table", table.name());
    summary.put("sample", sampleSummary);
    summary.put("columns", table.columns().size());
    // Effectively final copy so the write callback below can read it.
    var expectedState = valueState;
    checkpoint.run();
    MetricScope.step(profileKey("WRITE_PROFILE", table)).measure(timer -> {
      publish(attempt, columnIds, classified.measurements(), classified.findings(),
          stored, checkpoint, written -> {
            checkpoint.run();
            var profile = written.profile();
            summary.put("measurements", profile.measurements());
            summary.put("statuses", profile.statuses());
            summary.put("findings", profile.findings());
            summary.put("staleFindings", profile.staleFindings());
            // A failed value write reported by the store overrides the state chosen above.
            summary.put("values",
                (written.valuesFailed() ? Values.FAILED : expectedState).name());
            summary.put("valueRows", written.valueRows());
            return Json.write(summary);
          });
      timer.items(columnIds.size());
      return null;
    });
    // Checked after the write because the failure is only known from the store's result.
    if (Values.FAILED.name().equals(summary.get("values"))) {
      LOG.warn("event=values_failed schema={} table={} code=VALUES_FAILED",
          table.schema(), table.name());
    }
    LOG.info(
        "event=table_profiled schema={} table={} sample={} method={} rows={}"
            + " columns={} findings={} values={}",
        table.schema(), table.name(), sample.status(), sample.method(),
        sample.rows().size(), table.columns().size(), summary.get("findings"),
        summary.get("values"));
    return summary;
  }

  /// Step-attempt metric key for one profiled table.
  private static StepKey profileKey(String step, ProfileStore.ProfileTable table) {
    // Nests the step name under PROFILE and tags it with the table id, schema and name.
    return ScanTimings.table(StepKey.of("PROFILE", step),
        table.id(), table.schema(), table.name());
  }

  /// Writes the table profile and value rows, holding a value writer slot when values are written.
  private void publish(ProfileStore.TableAttempt attempt, List<UUID> columnIds,
                       List<Measurement> measurements, List<ColumnFinding> findings,
                       List<ValueRow> rows, Runnable checkpoint,
                       Function<ProfileStore.TableWritten, String> summary) {
    // A retried attempt takes a writer slot even with no rows to write, as does any attempt with
    // value rows while values are enabled.
    boolean usesValues = values.enabled() && (!rows.isEmpty() || attempt.retried());
    // When no slot is needed the resource is null, which try-with-resources accepts and simply
    // does not close.
    try (var slot = usesValues ? valueWriters.enter(checkpoint) : null) {
      profiles.writeTable(attempt, columnIds, measurements, findings, rows, summary);
    }
  }

  /// Reads and times a profiling sample.
  private static TableSample readSample(Scanner scanner, ScanSession session,
                                        SampleRequest request,
                                        ProfileStore.ProfileTable table) {
    // A TIMEOUT sample marks the timer failed but is still returned, so callers profile whatever
    // rows arrived.
    return MetricScope.step(profileKey("READ_SAMPLE", table)).measure(timer -> {
      var sample = scanner.sample(session, request);
      timer.rows(sample.rows().size());
      if (sample.status() == com.torneren.tdp.indexer.spi.profile.TableSample
          .Status.TIMEOUT) {
        timer.failed();
      }
      return sample;
    });
  }

  /// Classifies the sampled input through the given executor; returns null for skipped tables.
  Classified analyze(Input input, Runnable checkpoint,
                     Function<Supplier<Classified>, Classified> execute) {
    checkpoint.run();
    // Skipped inputs get null, which finish never reads because it returns early for them.
    if (input.skipped() != null) return null;
    // Custom rules are fetched before the work is handed to the executor, so the supplier uses
    // this snapshot.
    var custom = customDomains.rules();
    var table = input.table();
    // The executor decides where the supplier runs and must return its result.
    return execute.apply(() -> MetricScope.step(profileKey("CLASSIFY", table))
        .measure(timer -> {
      var result = classify(
          input, table, input.sample(), input.statistics(), custom, checkpoint);
      timer.items(table.columns().size());
      return result;
    }));
  }

  /// Measurements, findings and column profiles of one table.
  record Classified(
      List<Measurement> measurements,
      List<ColumnFinding> findings,
      Map<UUID, ColumnProfile> profiles) {}

  /// Collects measurements and findings from the measured logical sample.
  private Classified classify(Input input, ProfileStore.ProfileTable table,
                              TableSample sample,
                              Map<String, ColumnStatistics> sourceStatistics,
                              CustomRules custom, Runnable checkpoint) {
    var measurements = new ArrayList<Measurement>();
    // Whole-row data sizes are measured only when every stored column was selected.
    if (input.allColumns()) {
      measurements.add(RowDataSizes.measurement(
          table.id(), table.version(), table.columns(), sample));
    }
    var findings = new ArrayList<ColumnFinding>();
    // Address relations are analyzed over the whole sample before the per-column loop and merged
    // into the findings after it.
    var related = RelatedAddresses.analyze(table, sample);
    measurements.add(RelatedAddresses.limits(table, sample, related));
    var columnProfiles = new HashMap<UUID, ColumnProfile>();
    var names = table.columns().stream().map(ProfileColumn::name).toList();
    // The loop index is used as the column index into the sample, matching the order in which the
    // request listed the table's columns.
    for (var position = 0; position < table.columns().size(); position++) {
      checkpoint.run();
      var column = table.columns().get(position);
      var facts = facts(table, column, names);
      measurements.addAll(
          CatalogStatistics.measurements(column, sourceStatistics.get(column.name())));
      // Built even for unreadable columns, where every row becomes an unsupported placeholder, so
      // recognizers still run on column metadata.
      var presented = recognitionSample(sample, position);
      if (sample.supported(position)) {
        var profile = Profiles.profile(
            sample, position, column.typeFamily(), values.limits().topValues());
        columnProfiles.put(column.id(), profile);
        measurements.addAll(Profiles.measurements(column, sample, profile));
      } else {
        var denied = sample.deniedColumns().contains(column.name());
        // A denied column is DENIED; otherwise rows present means this column alone was
        // unreadable, so UNSUPPORTED; otherwise the status derives from the sample status.
        var status = denied ? Measurement.Status.DENIED
            : sample.status().hasRows() ? Measurement.Status.UNSUPPORTED
            : Profiles.status(sample.status());
        var reason = denied ? "COLUMN_SELECT_DENIED"
            : sample.status().hasRows() ? "NOT_READABLE" : sample.reason();
        measurements.addAll(Profiles.without(column, status, reason, sample));
      }
      // Recognition runs for every column, readable or not, and any inspection counts become one
      // extra measurement.
      var classification = recognizer.inspect(facts, presented);
      if (!classification.inspections().isEmpty()) {
        measurements.add(inspectionMeasurement(column, sample, classification.inspections()));
      }
      for (var finding : classification.findings()) {
        findings.add(RecognitionMapper.finding(column, finding, presented));
      }
      for (var match : custom.recognize(facts, presented)) {
        findings.add(RecognitionMapper.custom(column, match));
      }
    }
    // Merge may rewrite the findings using the earlier address analysis, so its result replaces
    // the list.
    findings = new ArrayList<>(RelatedAddresses.merge(table, sample, findings, related));
    return new Classified(measurements, findings, columnProfiles);
  }

  /// Aggregates inspected-text counts without exposing sampled values.
  static Measurement inspectionMeasurement(
      ProfileColumn column, TableSample sample,
      List<ColumnRecognizer.Inspection> inspections) {
    // Insertion order keeps each recognizer's buckets grouped in the stored map.
    var buckets = new LinkedHashMap<String, Long>();
    long inspectedRows = 0;
    for (var inspection : inspections) {
      var prefix = inspection.recognizer() + "/";
      buckets.put(prefix + "searchedRows", inspection.searchedRows());
      buckets.put(prefix + "skippedRows", inspection.skippedRows());
      buckets.put(prefix + "partlySearchedRows", inspection.partlySearchedRows());
      buckets.put(prefix + "stoppedRows", inspection.stoppedRows());
      // The headline value is the largest searched plus skipped plus stopped count across
      // recognizers; partly searched rows are not added. Recognizers with 5+2+1 and 6+0+0 give 8.
      inspectedRows = Math.max(inspectedRows, inspection.searchedRows()
          + inspection.skippedRows() + inspection.stoppedRows());
      for (var rule : inspection.rules()) {
        var skip = rule.skip();
        // Per-rule keys join the recognizer prefix with skip version, evidence type, reason and
        // whole or part, then end in rows or spans.
        var key = prefix + skip.version() + "/" + skip.evidenceType() + "/"
            + skip.reason() + "/" + (skip.wholeValue() ? "whole" : "part") + "/";
        buckets.put(key + "rows", rule.rows());
        buckets.put(key + "spans", rule.spans());
      }
    }
    // Status is PARTIAL only for a partial sample, otherwise DONE, and the sampled row count is
    // stored alongside the inspected rows.
    return new Measurement(column.id(), column.version(), "EMBEDDED_INSPECTION",
        Measurement.Method.SAMPLE, sample.status() == TableSample.Status.PARTIAL
        ? Measurement.Status.PARTIAL : Measurement.Status.DONE,
        BigDecimal.valueOf(inspectedRows), (long) sample.rows().size(), "ROWS",
        sample.measuredAt(), null, Map.of("buckets", buckets));
  }

  /// Whether this profiler may persist sampled values.
  public boolean storesValues() { return values.enabled(); }

  /// Runs with stored values that fall within the retention limit.
  Set<UUID> retainedValueRuns(SourceRecord source) {
    // Either switch being off means no run keeps values.
    if (!values.enabled() || !source.storeValues()) return Set.of();
    var allRuns = values.runsWithValues(profiles.profileRuns(source.id()));
    // Takes the first keepRuns entries of the store's list, so with keepRuns 3 and five runs only
    // the first three are retained.
    return Set.copyOf(allRuns.subList(0, Math.min(allRuns.size(), values.keepRuns())));
  }

  /// Removes sampled values outside the retention window and reports the counts.
  public Map<String, Object> retain(UUID sourceId) {
    // Returns null rather than an empty summary when value storage is disabled.
    if (!values.enabled()) return null;
    var retained = profiles.retainValues(sourceId);
    var counts = retained.counts();
    var summary = new LinkedHashMap<String, Object>();
    summary.put("keepRuns", retained.keepRuns());
    summary.put("keptRuns", counts.kept());
    summary.put("deletedRuns", counts.deletedRuns());
    summary.put("deletedRows", counts.deletedRows());
    LOG.info("event=values_retained kept_runs={} deleted_runs={} deleted_rows={}",
        counts.kept(), counts.deletedRuns(), counts.deletedRows());
    return summary;
  }


  /// Maps a profiled column to recognizer facts.
  static ColumnFacts facts(ProfileStore.ProfileTable table, ProfileColumn column, List<String> names) {
    // Siblings are all other selected column names; an equal name is excluded by string
    // comparison.
    var siblings = names.stream().filter(name -> !name.equals(column.name())).toList();
    return new ColumnFacts(table.schema(), table.name(), column.name(),
        column.comment(), table.comment(), column.typeFamily(), column.nativeType(),
        column.charLength(), column.byteLength(), column.precision(), column.scale(), siblings);
  }

  /// Converts sampled text for one column into the classifier boundary type.
  static ValueSample valueSample(TableSample sample, int column, ColumnProfile profile) {
    // Capacity comes from the profile's non-null count narrowed to int; values are added only for
    // non-null cells.
    var values = new ArrayList<String>((int) profile.nonNullRows());
    for (var row : sample.rows()) {
      if (row.value(column) != null) values.add(row.value(column));
    }
    return new ValueSample(profile.inspectedRows(), profile.nullCount(),
        profile.cutValues(), values);
  }

  /// Converts one sampled column to recognizer input, one value per row.
  static List<SampleValue> recognitionSample(TableSample sample, int column) {
    // Evaluated once, so an unreadable column yields one unsupported placeholder per row, keeping
    // the list aligned with sample rows.
    boolean supported = sample.supported(column);
    return sample.rows().stream()
        .map(row -> supported ? new SampleValue(row.value(column), row.cut(column))
            : SampleValue.unsupportedValue())
        .toList();
  }

  /// Maps a recognizer finding to the persisted catalog observation.
  static ColumnFinding finding(ProfileColumn column, Finding finding) {
    // Reason enums are stored by name and the score is converted to BigDecimal, tagged with the
    // classifier's detector version.
    return new ColumnFinding(column.id(), column.version(), finding.domainCode(),
        finding.variant(), Classifier.DETECTOR_VERSION, BigDecimal.valueOf(finding.score()),
        finding.matchedCount(), finding.testedCount(),
        finding.reasonsFor().stream().map(Enum::name).toList(),
        finding.reasonsAgainst().stream().map(Enum::name).toList());
  }
}
