package com.torneren.tdp.indexer.spi.profile;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Result of a data sample. The reason says why a sample has no rows
 * or only part of them.
 */
public record TableSample(
  Status status,
  SampleMethod method,
  long seed,
  List<String> columns,
  Set<String> unsupported,
  List<SampleRow> rows,
  String reason,
  Instant measuredAt,
  Set<String> deniedColumns
) {

  /** The table has no rows -- distinct from a method that was never applicable. */
  public static final String EMPTY_TABLE = "EMPTY_TABLE";

  /** Constructor without denied columns. */
  public TableSample(Status status, SampleMethod method, long seed, List<String> columns,
      Set<String> unsupported, List<SampleRow> rows, String reason, Instant measuredAt) {
    // Denied columns default to an empty set.
    this(status, method, seed, columns, unsupported, rows, reason, measuredAt, Set.of());
  }

  public enum Status {
    /** Method ran to completion. */
    DONE,
    /** At least partial data; the reason says why we stopped. */
    PARTIAL,
    /** Time limit exceeded. */
    TIMEOUT,
    /** Access denied. */
    DENIED,
    /** Method or source does not apply. */
    UNSUPPORTED,
    /** Table not found. */
    NOT_FOUND;

    /**
     * Only these two statuses may carry rows.
     */
    public boolean hasRows() {
      return this == DONE || this == PARTIAL;
    }
  }

  public TableSample {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(measuredAt, "measuredAt");
    // The copies reject null collections and null elements.
    columns = List.copyOf(columns);
    unsupported = Set.copyOf(unsupported);
    deniedColumns = Set.copyOf(deniedColumns);
    rows = List.copyOf(rows);
    // A completed first-rows scan without rows means the table is empty.
    if (status == Status.DONE && method == SampleMethod.FIRST_ROWS && rows.isEmpty()) {
      // Replaces any reason passed in.
      reason = EMPTY_TABLE;
    }
    // Checked after the EMPTY_TABLE rule, so that rule only ever sees an empty list.
    if (!status.hasRows() && !rows.isEmpty()) {
      throw new IllegalArgumentException("Only a done or partial sample has rows");
    }
    // Every row must have exactly one value per column name.
    for (var row : rows) {
      if (row.size() != columns.size()) {
        throw new IllegalArgumentException("A row needs one value per column");
      }
    }
  }

  /**
   * A sample without rows -- every outcome that did not read anything.
   */
  public static TableSample without(
    SampleRequest request, Status status, SampleMethod method, String reason
  ) {
    // DONE and PARTIAL are refused, so EMPTY_TABLE can never arise here.
    if (status.hasRows()) {
      throw new IllegalArgumentException("Use a builder for a sample with rows");
    }
    // Column names follow the request order. Unsupported and denied columns stay empty.
    return new TableSample(status, method, request.seed(),
      request.columns().stream().map(SampleColumn::name).toList(),
      Set.of(), List.of(), reason, Instant.now());
  }

  public static TableSample unsupported(SampleRequest request, String reason) {
    // The method is null because none was tried.
    return without(request, Status.UNSUPPORTED, null, reason);
  }

  /** True when a column could be read, i.e. values may be analyzed from it. */
  public boolean supported(int column) {
    // False for every column when the status has no rows. An index out of range throws.
    return status.hasRows() && !unsupported.contains(columns.get(column));
  }
}
