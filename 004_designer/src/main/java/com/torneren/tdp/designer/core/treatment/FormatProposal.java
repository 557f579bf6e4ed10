package com.torneren.tdp.designer.core.treatment;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.RuleSpec;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One starting proposal per value format.
 *
 * <p>Swap proposals carry {@code singleton=NULL} for nullable columns and
 * {@code singleton=KEEP} for the rest.
 */
public final class FormatProposal {

  /** The consistency key of format rules. */
  public static final String CONSISTENCY_KEY = "FORMAT";

  /** The most distinct values that still count as few. */
  static final long FEW_DISTINCT = 20L;

  /** The value types that can be swapped between rows. */
  static final Set<ValueType> SWAPPABLE = EnumSet.of(
      ValueType.TEXT, ValueType.INTEGER, ValueType.DECIMAL, ValueType.FLOAT, ValueType.BOOLEAN,
      ValueType.DATE, ValueType.TIME, ValueType.TIME_TZ, ValueType.TIMESTAMP, ValueType.TIMESTAMP_TZ,
      ValueType.UUID, ValueType.DURATION, ValueType.INTERVAL);

  /** Distinct values and rows of a column, where known. */
  public record Stats(Long distinct, Long rows) {

    public static final Stats NONE = new Stats(null, null);

    boolean fewDistinct() {
      // Unknown counts never count as few. Each value must appear twice on average: 20 distinct in
      // 40 rows is few, 20 in 39 or a single distinct value is not.
      return distinct != null && rows != null
          && distinct >= 2 && distinct <= FEW_DISTINCT && rows >= 2 * distinct;
    }
  }

  private FormatProposal() {
  }

  /**
   * The starting proposal for a format rule, or nothing where the column has
   * to be decided by hand.
   */
  public static Optional<RuleSpec> of(
      SourceFacts.Column column, Stats stats, boolean tableHasRowKey, boolean keyParticipant, boolean sensitive) {
    // Zero checks: the column is not used by any check.
    return of(column, stats, tableHasRowKey, keyParticipant, sensitive, 0);
  }

  /**
   * @param checkColumns
   *          how many checks use the column: with one only a swap is
   *          proposed, from two on nothing is.
   */
  public static Optional<RuleSpec> of(
      SourceFacts.Column column,
      Stats stats,
      boolean tableHasRowKey,
      boolean keyParticipant,
      boolean sensitive,
      int checkColumns) {
    // Large objects get no proposal, even when enumerated or checked.
    if (column.largeObject()) {
      return Optional.empty();
    }
    // Enumerated or checked columns are only ever swapped.
    if (checkColumns <= 0 && !column.enumerated()) {
      // A swap for few distinct values comes before any type-based proposal.
      if (stats.fewDistinct() && tableHasRowKey && !keyParticipant && !sensitive
          && SWAPPABLE.contains(column.valueType())) {
        return Optional.of(swap(column));
      }
      return switch (column.valueType()) {
        case TEXT -> Optional.of(encryptText(column));
        case INTEGER, DECIMAL -> number(column, tableHasRowKey, keyParticipant, sensitive);
        case DATE, TIMESTAMP, TIMESTAMP_TZ -> Optional.of(shiftDate());
        // These types are only ever swapped, never encrypted.
        case BOOLEAN, FLOAT, TIME, TIME_TZ, UUID, DURATION, INTERVAL -> tableHasRowKey
            && !keyParticipant && !sensitive
            ? Optional.of(swap(column))
            : Optional.empty();
        default -> Optional.empty();
      };
    }
    // Reached by enumerated columns and by columns used by checks; from two checks on the answer
    // is always empty.
    return checkColumns <= 1
        && tableHasRowKey && !keyParticipant && !sensitive && SWAPPABLE.contains(column.valueType())
        ? Optional.of(swap(column)) : Optional.empty();
  }

  /** Format-preserving text encryption; file names keep everything from the last dot. */
  static RuleSpec encryptText(SourceFacts.Column column) {
    // With keepFromLast, "scan.pdf" keeps ".pdf" in clear.
    return rule(
        "FF1_TEXT",
        fileName(column.name())
            ? Map.of("alphabet", "UNICODE", "keepFromLast", ".")
            : Map.of("alphabet", "UNICODE"));
  }

  /**
   * Format-preserving number encryption: by shape for non-keys, by range for
   * keys that hold whole numbers only.
   */
  static Optional<RuleSpec> encryptNumber(SourceFacts.Column column, boolean keyParticipant) {
    // Non-keys use the shape mode whatever their scale.
    if (!keyParticipant) {
      return Optional.of(rule("FF1_INTEGER", Map.of("mode", "SHAPE")));
    }
    // Keys need a scale of 0, from the column or from its logical type.
    boolean decimal = column.valueType() == ValueType.DECIMAL;
    // A DECIMAL key without a known scale of 0 gets no proposal.
    if (decimal && !Integer.valueOf(0).equals(column.numericScale())) {
      return Optional.empty();
    }
    var type = column.logicalType();
    // Other value types depend on the logical type: an integer, or a decimal with scale 0.
    if (!decimal && type.kind() != LogicalType.Kind.INTEGER
        && (type.kind() != LogicalType.Kind.DECIMAL || !Integer.valueOf(0).equals(type.scale()))) {
      return Optional.empty();
    }
    return Optional.of(rule("FF1_INTEGER", Map.of("mode", "RANGE")));
  }

  static RuleSpec shiftDate() {
    return rule("DATE_SHIFT", Map.of());
  }

  /** Whether the name ends in "filename", ignoring case and everything but letters and digits. */
  static boolean fileName(String name) {
    // "Upload_File-Name" becomes "uploadfilename" and matches; null never does.
    return name != null && name.toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]", "").endsWith("filename");
  }

  private static Optional<RuleSpec> number(
      SourceFacts.Column column, boolean tableHasRowKey, boolean keyParticipant, boolean sensitive) {
    // Numbers that are neither keys nor sensitive are swapped where the table has a row key.
    if (!keyParticipant && tableHasRowKey && !sensitive) {
      return Optional.of(swap(column));
    }
    return encryptNumber(column, keyParticipant);
  }

  /** A random swap between rows; singletons become NULL in nullable columns and are kept otherwise. */
  static RuleSpec swap(SourceFacts.Column column) {
    return rule("RANDOM_SWAP", Map.of("singleton", column.nullable() ? "NULL" : "KEEP"));
  }

  private static RuleSpec rule(String code, Map<String, Object> parameters) {
    // Uses the same text as CONSISTENCY_KEY.
    return new RuleSpec(code, 1, parameters, "FORMAT");
  }
}
