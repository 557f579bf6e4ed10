/*
 * Profiles one sampled table column and turns the results into stored records. profile() runs two
 * passes over the sample rows. The first pass counts nulls, cut values and the frequency of each
 * distinct value. The second pass works on those distinct values, weighted by their counts, to
 * derive lengths, length buckets, shapes, and the text or numeric minimum and maximum.
 * measurements() and without() turn a ColumnProfile, or its absence, into one Measurement per
 * metric, with status and detail taken from the sample. values() emits ValueRows per column: info
 * rows, first rows, sample values, sample rows, top values and min/max, each stored through the
 * same truncation rule.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.profile.SampleRow;
import com.torneren.tdp.indexer.spi.profile.TableSample;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Descriptive profiling from samples. {@link #profile} computes per column from the sampled rows,
 * and {@link #measurements} turns the result into {@link Measurement}s.
 */
public final class Profiles {

  /**
   * Metric keys shared by measurements() and without(); both emit them in the order listed in
   * METRICS.
   */
  public static final String NULL_COUNT = "NULL_COUNT",
      DISTINCT_COUNT = "DISTINCT_COUNT",
      MIN_LENGTH = "MIN_LENGTH",
      MAX_LENGTH = "MAX_LENGTH",
      AVG_LENGTH = "AVG_LENGTH",
      LENGTH_BUCKETS = "LENGTH_BUCKETS",
      SHAPE_BUCKETS = "SHAPE_BUCKETS";

  /** The metrics one profiling run produces for a column. */
  public static final List<String> METRICS =
      List.of(
          NULL_COUNT,
          DISTINCT_COUNT,
          MIN_LENGTH,
          MAX_LENGTH,
          AVG_LENGTH,
          LENGTH_BUCKETS,
          SHAPE_BUCKETS);

  /**
   * Unit of the length metrics; without() picks it for every metric ending in "_LENGTH", which
   * covers MIN_LENGTH, MAX_LENGTH and AVG_LENGTH but not LENGTH_BUCKETS.
   */
  public static final String CHARS = "CHARS";

  /** At most this many distinct counted shapes; the remainder buckets into "other". */
  public static final int MAX_SHAPES = 20;

  /**
   * A shape longer than this is cut to 32 symbols plus an ellipsis, so a shape never exceeds 33
   * characters.
   */
  static final int MAX_SHAPE_LENGTH = 32;
  /**
   * A run of at least this many identical symbols collapses to the symbol followed by an ellipsis.
   */
  static final int RUN = 5;
  /**
   * Optional sign, digits and an optional fraction; there is no exponent and no leading or
   * trailing dot, so "1e5" and ".5" fail it.
   */
  private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");
  private static final Set<TypeFamily> NUMBER_FAMILIES =
      EnumSet.of(TypeFamily.INTEGER, TypeFamily.DECIMAL, TypeFamily.FLOAT);
  private static final Set<TypeFamily> TEXT_FAMILIES =
      EnumSet.of(TypeFamily.STRING, TypeFamily.CLOB, TypeFamily.ENUM);

  private Profiles() {}

  /** Profiles one sampled column; {@code topValues} bounds the kept frequent values. */
  public static ColumnProfile profile(
      TableSample sample, int index, TypeFamily family, int topValues) {
    long nullCount = 0;
    long cutValues = 0;
    long lengthSum = 0;
    Integer minLength = null;
    Integer maxLength = null;
    // A one-element long array is a mutable counter, so incrementing needs no reboxing; insertion
    // order is first-appearance order in the sample.
    LinkedHashMap<String, long[]> counts = new LinkedHashMap<>(); // value -> {count}
    // Values that were cut in at least one row; min, max and frequent values are later flagged as
    // cut by membership here.
    HashSet<String> cutSet = new HashSet<>();
    TreeMap<Integer, Long> lengthBuckets = new TreeMap<>();
    HashMap<String, Long> shapes = new HashMap<>();
    String textMin = null;
    String textMax = null;
    String numberMinText = null;
    String numberMaxText = null;
    BigDecimal numberMin = null;
    BigDecimal numberMax = null;

    // First pass: a null is counted and skipped before the cut check, so cutValues counts only
    // non-null cut cells, and cut values still enter the frequency map.
    for (SampleRow row : sample.rows()) {
      String value = row.value(index);
      if (value == null) {
        nullCount++;
        continue;
      }
      if (row.cut(index)) {
        cutValues++;
        cutSet.add(value);
      }
      counts.computeIfAbsent(value, k -> new long[1])[0]++;
    }
    // Sample-bounded numeric range: every cut-free non-null value must parse as the family says.
    boolean numeric =
        cutValues == 0
            && (NUMBER_FAMILIES.contains(family) || TEXT_FAMILIES.contains(family));
    for (Map.Entry<String, long[]> entry : counts.entrySet()) {
      String value = entry.getKey();
      long count = entry.getValue()[0];
      // Length counts code points, so a surrogate pair counts as one character: "a😀" has length 2,
      // although String.length() returns 3.
      int length = value.codePointCount(0, value.length());
      // Weighted by count so that the average is per non-null row, not per distinct value.
      lengthSum += (long) length * count;
      minLength = minLength == null ? length : Math.min(minLength, length);
      maxLength = maxLength == null ? length : Math.max(maxLength, length);
      // For example, a length of 5 starts the bucket at 4, which is labelled "4-7".
      lengthBuckets.merge(bucketStart(length), count, Long::sum);
      shapes.merge(shape(value), count, Long::sum);
      // UTF-16 lexicographic order; this pair becomes min/max only when the column does not end up
      // numeric.
      if (textMin == null || value.compareTo(textMin) < 0) {
        textMin = value;
      }
      if (textMax == null || value.compareTo(textMax) > 0) {
        textMax = value;
      }
      // Once one value fails to parse, numeric stays false and later values are not parsed; the
      // partial numeric bounds are then discarded through numericResult.
      if (numeric) {
        BigDecimal parsed = number(value, family);
        if (parsed == null) {
          numeric = false;
        } else {
          // Strict comparisons keep the first spelling seen among equal numbers: if "1.0" appears
          // before "1", numberMinText is "1.0".
          if (numberMin == null || parsed.compareTo(numberMin) < 0) {
            numberMin = parsed;
            numberMinText = value;
          }
          if (numberMax == null || parsed.compareTo(numberMax) > 0) {
            numberMax = parsed;
            numberMaxText = value;
          }
        }
      }
    }
    long rows = sample.rows().size();
    long nonNull = rows - nullCount;
    // An all-null column is never reported as numeric, even though no value failed to parse.
    boolean numericResult = numeric && nonNull > 0;
    String minText = numericResult ? numberMinText : textMin;
    String maxText = numericResult ? numberMaxText : textMax;
    LinkedHashMap<String, Long> lengthResult = new LinkedHashMap<>();
    lengthBuckets.forEach((start, count) -> lengthResult.put(bucketLabel(start), count));
    // Sorted by count descending, then shape ascending, so ties land in a fixed order.
    List<Map.Entry<String, Long>> topShapes =
        shapes.entrySet().stream()
            .sorted(
                Map.Entry.<String, Long>comparingByValue()
                    .reversed()
                    .thenComparing(Map.Entry.comparingByKey()))
            .toList();
    LinkedHashMap<String, Long> shapeResult = new LinkedHashMap<>();
    long other = 0;
    // The first MAX_SHAPES shapes are kept and the counts of the rest are summed: with 25 shapes,
    // 20 are kept and the last 5 add up to other.
    for (Map.Entry<String, Long> shape : topShapes) {
      if (shapeResult.size() < MAX_SHAPES) {
        shapeResult.put(shape.getKey(), shape.getValue());
      } else {
        other += shape.getValue();
      }
    }
    // Only values seen at least twice qualify. They are ordered by count descending and then by
    // value. A negative topValues limits the list to zero.
    List<ColumnProfile.Frequent> frequent =
        counts.entrySet().stream()
            .filter(e -> e.getValue()[0] >= 2)
            .sorted(
                Comparator.<Map.Entry<String, long[]>>comparingLong(e -> -e.getValue()[0])
                    .thenComparing(Map.Entry::getKey))
            .limit(Math.max(0, topValues))
            .map(
                e ->
                    new ColumnProfile.Frequent(
                        e.getKey(), cutSet.contains(e.getKey()), e.getValue()[0]))
            .toList();
    // Distinct count is the number of distinct non-null strings. The average is rounded to 2
    // places, half up: lengths 3, 4 and 4 give 11 / 3 = 3.67. It is null when there are no
    // non-null rows.
    return new ColumnProfile(
        rows,
        nullCount,
        counts.size(),
        cutValues,
        minLength,
        maxLength,
        nonNull == 0
            ? null
            : BigDecimal.valueOf(lengthSum)
                .divide(BigDecimal.valueOf(nonNull), 2, RoundingMode.HALF_UP),
        lengthResult,
        shapeResult,
        other,
        numericResult,
        minText == null ? null : new ColumnProfile.Value(minText, cutSet.contains(minText)),
        maxText == null ? null : new ColumnProfile.Value(maxText, cutSet.contains(maxText)),
        frequent);
  }

  /** Canonical number for numeric families; TEXT-housed numbers must match {@link #NUMBER}. */
  private static BigDecimal number(String value, TypeFamily family) {
    // A blank value yields null, which makes the whole column non-numeric.
    String stripped = value.strip();
    if (stripped.isEmpty()) {
      return null;
    }
    // Text families must match NUMBER, so "1e5" is rejected for them, while numeric families let
    // BigDecimal accept exponent forms. " +3.50" is stripped and accepted in both.
    if (TEXT_FAMILIES.contains(family) && !NUMBER.matcher(stripped).matches()) {
      return null;
    }
    try {
      return new BigDecimal(stripped);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The descriptive measurements of one profiling run. */
  public static List<Measurement> measurements(
      ProfileColumn column, TableSample sample, ColumnProfile profile) {
    // Any sampling status other than PARTIAL gives DONE here.
    Measurement.Status base =
        sample.status() == TableSample.Status.PARTIAL
            ? Measurement.Status.PARTIAL
            : Measurement.Status.DONE;
    // Metrics derived from value contents become PARTIAL once any value was cut, because cut
    // values distort lengths and distinct counts.
    Measurement.Status valueStatus =
        profile.cutValues() > 0 ? Measurement.Status.PARTIAL : base;
    Instant measuredAt = sample.measuredAt();
    long inspected = profile.inspectedRows();
    ArrayList<Measurement> out = new ArrayList<>();
    // Null-count is exact on the sample, so cut values do not make it partial.
    out.add(
        measurement(
            column,
            NULL_COUNT,
            base,
            decimal(profile.nullCount()),
            inspected,
            "ROWS",
            measuredAt,
            detail(sample, profile)));
    // detail() builds a new map on each call, so entries added for one measurement do not leak
    // into another.
    Map<String, Object> distinctDetail = detail(sample, profile);
    distinctDetail.put("uniqueInSample", profile.uniqueInSample());
    out.add(
        measurement(
            column,
            DISTINCT_COUNT,
            valueStatus,
            decimal(profile.distinctCount()),
            inspected,
            "ROWS",
            measuredAt,
            distinctDetail));
    // For a null-only sample, min and max length decode to null and avgLength is null.
    boolean nullOnly = profile.nonNullRows() == 0;
    for (String metric : List.of(MIN_LENGTH, MAX_LENGTH, AVG_LENGTH)) {
      Map<String, Object> lengthDetail = detail(sample, profile);
      if (nullOnly) {
        // A null-only sample measured nothing; the reason explains the missing value.
        lengthDetail.putIfAbsent("reason", "NO_VALUES");
      }
      BigDecimal value =
          switch (metric) {
            case MIN_LENGTH -> decimal(profile.minLength());
            case MAX_LENGTH -> decimal(profile.maxLength());
            // The default branch is AVG_LENGTH, the only remaining metric in the list.
            default -> profile.avgLength();
          };
      out.add(
          measurement(
              column,
              metric,
              valueStatus,
              value,
              inspected,
              CHARS,
              measuredAt,
              lengthDetail));
    }
    Map<String, Object> bucketsDetail = detail(sample, profile);
    bucketsDetail.put("buckets", profile.lengthBuckets());
    // The value is the non-null row count, which equals the sum of the bucket counts.
    out.add(
        measurement(
            column,
            LENGTH_BUCKETS,
            valueStatus,
            decimal(profile.nonNullRows()),
            inspected,
            "ROWS",
            measuredAt,
            bucketsDetail));
    Map<String, Object> shapeDetail = detail(sample, profile);
    shapeDetail.put("buckets", profile.shapeBuckets());
    // "other" is written only when some shapes overflowed MAX_SHAPES.
    if (profile.otherShapes() > 0) {
      shapeDetail.put("other", profile.otherShapes());
    }
    shapeDetail.put("numeric", profile.numeric());
    out.add(
        measurement(
            column,
            SHAPE_BUCKETS,
            valueStatus,
            decimal(profile.nonNullRows()),
            inspected,
            "ROWS",
            measuredAt,
            shapeDetail));
    return out;
  }

  /**
   * Measurements with the value projected away, one per metric; the status must be one for which
   * {@link Measurement.Status#hasValue()} is false.
   */
  public static List<Measurement> without(
      ProfileColumn column, Measurement.Status status, String reason, TableSample sample) {
    // A status that carries a value cannot be emitted here, because every measurement below has a
    // null value and a null row count.
    if (status.hasValue()) {
      throw new IllegalArgumentException("A measurement without a sample has no value");
    }
    // Without a sample there is no sampling time, so the current instant is used.
    Instant measuredAt = sample == null ? Instant.now() : sample.measuredAt();
    ArrayList<Measurement> out = new ArrayList<>();
    for (String metric : METRICS) {
      LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
      if (sample != null) {
        sampleDetail(sample, detail);
      }
      if (reason != null) {
        detail.put("reason", reason);
      }
      String unit = metric.endsWith("_LENGTH") ? CHARS : "ROWS";
      out.add(measurement(column, metric, status, null, null, unit, measuredAt, detail));
    }
    return out;
  }

  /** The measurement status for a table sampling status; a table that was not found is stale. */
  public static Measurement.Status status(TableSample.Status sampling) {
    return switch (sampling) {
      case DONE -> Measurement.Status.DONE;
      case PARTIAL -> Measurement.Status.PARTIAL;
      case TIMEOUT -> Measurement.Status.TIMEOUT;
      case DENIED -> Measurement.Status.DENIED;
      case UNSUPPORTED -> Measurement.Status.UNSUPPORTED;
      case NOT_FOUND -> Measurement.Status.STALE;
    };
  }

  /** The stored values of one sampling, without first rows. */
  public static List<ValueRow> values(
      List<ProfileColumn> columns,
      TableSample sample,
      Map<UUID, ColumnProfile> profiles,
      ValueLimits limits) {
    // No first-rows sample, so no FIRST_INFO or FIRST_ROW rows are produced.
    return values(columns, sample, null, profiles, limits);
  }

  /**
   * The stored values of one sampling: collection info, the bounded first rows, cut values one by
   * one and distinct cut-free sampled values with their frequencies, the bounded {@code
   * SAMPLE_ROW}s, the {@code TOP} frequent values, and the {@code MIN}/{@code MAX} — each above the
   * storage limit truncated and marked.
   */
  public static List<ValueRow> values(
      List<ProfileColumn> columns,
      TableSample sample,
      TableSample firstRows,
      Map<UUID, ColumnProfile> profiles,
      ValueLimits limits) {
    // Columns are matched to the sample's columns by position, so the two lists must have the same
    // length.
    if (columns.size() != sample.columns().size()) {
      throw new IllegalArgumentException("One column per sampled column");
    }
    ArrayList<ValueRow> out = new ArrayList<>();
    // At most limits.sampleRows() rows and never more than the sample holds.
    int rowLimit = Math.min(limits.sampleRows(), sample.rows().size());
    for (int index = 0; index < columns.size(); index++) {
      ProfileColumn column = columns.get(index);
      if (column.lob()) {
        continue; // LOBs: no values, no row
      }
      // The info row is emitted even for unsupported columns, because it carries the reason.
      out.add(collectionInfo(column, sample, index, ValueRow.Kind.SAMPLE_INFO));
      if (firstRows != null) {
        out.add(collectionInfo(column, firstRows, index, ValueRow.Kind.FIRST_INFO));
        // First rows are tagged with the first-rows method here; the final mapping leaves
        // FIRST_ROW and FIRST_INFO unchanged.
        if (firstRows.supported(index)) {
          for (int i = 0; i < Math.min(limits.sampleRows(), firstRows.rows().size()); i++) {
            SampleRow row = firstRows.rows().get(i);
            out.add(
                stored(
                        column,
                        ValueRow.Kind.FIRST_ROW,
                        i + 1,
                        row.value(index),
                        row.cut(index),
                        null,
                        limits)
                    .withSampling(firstRows.method()));
          }
        }
      }
      if (!sample.supported(index)) {
        // Denied or unsupported: the info row above carries the reason.
        continue;
      }
      // Each cut value is emitted once per row with count 1. The cut-free values follow in
      // first-appearance order with their frequencies, and positions run on across both groups.
      // For rows a(cut), b, a, b the positions are 1 a cut ×1, 2 b ×2, 3 a ×1.
      LinkedHashMap<String, Long> frequencies = new LinkedHashMap<>();
      int samplePosition = 0;
      for (SampleRow row : sample.rows()) {
        if (row.cut(index)) {
          out.add(stored(column, ValueRow.Kind.SAMPLE_VALUE,
              ++samplePosition, row.value(index), true, 1L, limits));
        } else {
          frequencies.merge(row.value(index), 1L, Long::sum);
        }
      }
      for (Map.Entry<String, Long> frequency : frequencies.entrySet()) {
        out.add(
            stored(
                column,
                ValueRow.Kind.SAMPLE_VALUE,
                ++samplePosition,
                frequency.getKey(),
                false,
                frequency.getValue(),
                limits));
      }
      // Positions are 1-based in sample order; a null cell is emitted directly without going
      // through stored().
      for (int i = 0; i < rowLimit; i++) {
        SampleRow row = sample.rows().get(i);
        String value = row.value(index);
        out.add(
            value == null
                ? new ValueRow(column.id(), ValueRow.Kind.SAMPLE_ROW, i + 1, null, false, null)
                : stored(column, ValueRow.Kind.SAMPLE_ROW, i + 1, value, row.cut(index), null, limits));
      }
      // Without a profile for this column, no TOP, MIN or MAX rows are emitted.
      ColumnProfile profile = profiles.get(column.id());
      if (profile != null) {
        int rank = 0;
        for (ColumnProfile.Frequent frequent : profile.frequent()) {
          // limits.topValues() caps the ranks again, independently of the bound profile() was
          // given.
          if (++rank > limits.topValues()) {
            break;
          }
          out.add(
              stored(
                  column,
                  ValueRow.Kind.TOP,
                  rank,
                  frequent.text(),
                  frequent.cut(),
                  frequent.count(),
                  limits));
        }
        if (profile.min() != null) {
          out.add(
              stored(
                  column, ValueRow.Kind.MIN, 1, profile.min().text(), profile.min().cut(), null, limits));
        }
        if (profile.max() != null) {
          out.add(
              stored(
                  column, ValueRow.Kind.MAX, 1, profile.max().text(), profile.max().cut(), null, limits));
        }
      }
    }
    // Every row except the first-rows kinds is tagged with the main sample's method, including
    // rows already tagged with the same method.
    return out.stream()
        .map(
            row ->
                row.kind() == ValueRow.Kind.FIRST_ROW || row.kind() == ValueRow.Kind.FIRST_INFO
                    ? row
                    : row.withSampling(sample.method()))
        .toList();
  }

  private static ValueRow collectionInfo(
      ProfileColumn column, TableSample sample, int index, ValueRow.Kind kind) {
    var detail = new java.util.LinkedHashMap<String, Object>();
    var denied = sample.deniedColumns().contains(column.name());
    // DENIED takes precedence. Otherwise a column that is unreadable in a sample that has rows is
    // UNSUPPORTED. In all remaining cases the sampling status name is used.
    detail.put("status", denied ? "DENIED" : sample.status().hasRows() && !sample.supported(index)
        ? "UNSUPPORTED"
        : sample.status().name());
    detail.put("measuredAt", sample.measuredAt().toString());
    if (sample.reason() != null) {
      detail.put("reason", sample.reason());
    }
    // A column-level reason replaces any sample-level reason put above.
    if (denied) {
      detail.put("reason", "COLUMN_SELECT_DENIED");
    } else if (sample.status().hasRows() && !sample.supported(index)) {
      detail.put("reason", "NOT_READABLE");
    }
    return new ValueRow(column.id(), kind, 1, null, false, null, ValueRow.Origin.SAMPLE, null, null, null, detail)
        .withSampling(sample.method());
  }

  private static ValueRow stored(
      ProfileColumn column, ValueRow.Kind kind, int position, String text, boolean cut, Long countInSample, ValueLimits limits) {
    // The truncated flag starts as cut, so an already cut value stays marked even when it fits.
    boolean truncated = cut;
    // The code-point count never exceeds the char length, so the cheap length test skips the count
    // for short text. Truncation is by code points, so a surrogate pair is never split: with a
    // limit of 3, "abcd" becomes "abc".
    if (text != null && text.length() > limits.storeChars()
        && text.codePointCount(0, text.length()) > limits.storeChars()) {
      text = text.substring(0, text.offsetByCodePoints(0, limits.storeChars()));
      truncated = true;
    }
    return new ValueRow(column.id(), kind, position, text, truncated, countInSample);
  }

  /** The character-class shape of a value: class symbols, runs of 5 or more collapsed. */
  public static String shape(String value) {
    StringBuilder symbols =
        new StringBuilder(Math.min(value.length(), 256));
    // Only the first 1024 code points are classified.
    value.codePoints().limit(1024L).forEach(cp -> symbols.append(symbol(cp)));
    StringBuilder shape = new StringBuilder();
    // The loop stops once the shape passes MAX_SHAPE_LENGTH. "ABC-12345" gives AAA, then -, then a
    // run of five 9s, producing "AAA-9…".
    for (int i = 0; i < symbols.length() && shape.length() <= MAX_SHAPE_LENGTH; ) {
      char symbol = symbols.charAt(i);
      int end = i;
      while (end < symbols.length() && symbols.charAt(end) == symbol) {
        end++;
      }
      int run = end - i;
      if (run >= RUN) {
        shape.append(symbol).append('\u2026');
      } else {
        shape.append(String.valueOf(symbol).repeat(run));
      }
      i = end;
    }
    return shape.length() > MAX_SHAPE_LENGTH
        ? shape.substring(0, MAX_SHAPE_LENGTH) + '\u2026'
        : shape.toString();
  }

  private static char symbol(int codePoint) {
    // Case is checked before isLetter, so uppercase and titlecase letters become 'A' and other
    // letters become 'a'.
    if (Character.isUpperCase(codePoint) || Character.isTitleCase(codePoint)) {
      return 'A';
    }
    if (Character.isLetter(codePoint)) {
      return 'a';
    }
    if (Character.isDigit(codePoint)) {
      return '9';
    }
    if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
      return ' ';
    }
    // Printable ASCII non-alphanumerics keep themselves; control and other characters map to '?'.
    return codePoint > 0x20 && codePoint < 0x7f ? (char) codePoint : '?';
  }

  /** The metric-value label of a length. */
  public static String lengthBucket(int length) {
    return bucketLabel(bucketStart(length));
  }

  private static int bucketStart(int length) {
    // Lengths 0 and 1 get their own buckets, and a negative length falls into bucket 0.
    if (length <= 1) {
      return Math.max(0, length);
    }
    // Power of two, capped at 4096 (one 4096+ bucket).
    return length >= 4096 ? 4096 : Integer.highestOneBit(length);
  }

  private static String bucketLabel(int start) {
    if (start <= 1) {
      return Integer.toString(start);
    }
    // A bucket starting at s covers s to 2s−1, so 8 is labelled "8-15".
    return start >= 4096 ? "4096+" : start + "-" + (2 * start - 1);
  }

  private static LinkedHashMap<String, Object> detail(TableSample sample, ColumnProfile profile) {
    LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
    sampleDetail(sample, detail);
    // cutValues is recorded only when nonzero.
    if (profile.cutValues() > 0) {
      detail.put("cutValues", profile.cutValues());
    }
    return detail;
  }

  private static void sampleDetail(TableSample sample, Map<String, Object> detail) {
    if (sample.method() != null) {
      detail.put("sampleMethod", sample.method().name());
    }
    detail.put("sampleSeed", sample.seed());
    // sampleEnd appears only for PARTIAL samples that carry a reason; an EMPTY_TABLE reason is
    // also copied as "reason".
    if (sample.status() == TableSample.Status.PARTIAL && sample.reason() != null) {
      detail.put("sampleEnd", sample.reason());
    }
    if ("EMPTY_TABLE".equals(sample.reason())) {
      detail.put("reason", sample.reason());
    }
  }

  private static Measurement measurement(
      ProfileColumn column,
      String metric,
      Measurement.Status status,
      BigDecimal value,
      Long sampleRows,
      String unit,
      Instant measuredAt,
      Map<String, Object> detail) {
    return new Measurement(
        column.id(),
        column.version(),
        metric,
        Measurement.Method.SAMPLE,
        status,
        value,
        sampleRows,
        unit,
        measuredAt,
        null,
        detail);
  }

  private static BigDecimal decimal(Integer value) {
    // A null length, as for a null-only column, yields a null value.
    return value == null ? null : BigDecimal.valueOf(value);
  }

  private static BigDecimal decimal(long value) {
    return BigDecimal.valueOf(value);
  }
}
