package com.torneren.tdp.indexer.spi.profile;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.TableRef;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Parameters of the data sampler, with a row limit and a byte limit.
 */
public record SampleRequest(
  TableRef table,
  List<SampleColumn> columns,
  List<String> keyColumns,
  Long estimatedRows,
  int maxRows,
  int inspectChars,
  long maxBytes,
  Duration timeout,
  long seed
) {

  public static final int DEFAULT_ROWS = 1000;
  public static final int DEFAULT_INSPECT_CHARS = 4000;
  /**
   * 32 MiB, i.e. 33,554,432 bytes.
   */
  public static final long DEFAULT_MAX_BYTES = 32L * 1024 * 1024;
  public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

  public SampleRequest {
    Objects.requireNonNull(table, "table");
    Objects.requireNonNull(timeout, "timeout");
    // A null columns list or null element throws. Null keyColumns become empty.
    columns = List.copyOf(columns);
    keyColumns = keyColumns == null ? List.of() : List.copyOf(keyColumns);
    if (columns.isEmpty()) {
      throw new IllegalArgumentException("A sample needs columns");
    }
    if (maxRows < 1) {
      throw new IllegalArgumentException("maxRows must be positive");
    }
    if (inspectChars < 16) {
      throw new IllegalArgumentException("inspectChars must be at least 16");
    }
    if (maxBytes < 1) {
      throw new IllegalArgumentException("maxBytes must be positive");
    }
    // Zero and negative timeouts are both rejected.
    if (timeout.isNegative() || timeout.isZero()) {
      throw new IllegalArgumentException("timeout must be positive");
    }
  }

  public static SampleRequest of(TableRef table, List<SampleColumn> columns, long seed) {
    return new SampleRequest(table, columns, List.of(), null,
      DEFAULT_ROWS, DEFAULT_INSPECT_CHARS, DEFAULT_MAX_BYTES, DEFAULT_TIMEOUT, seed);
  }

  /**
   * Whether the estimate exceeds twice the row limit, so that sampling
   * pays off.
   */
  public boolean large() {
    // With maxRows 1000, an estimate of 2001 is large and 2000 is not. 2L keeps the product from
    // overflowing int.
    return estimatedRows != null && estimatedRows > 2L * maxRows;
  }

  /**
   * Sample percentage sized for the expected yield: a factor of 1.2 to beat
   * estimates that can be too high.
   */
  public double percent() {
    // Without a usable estimate, the whole table is sampled.
    if (estimatedRows == null || estimatedRows <= 0) {
      return 100.0;
    }
    // 1000 rows from 1,000,000 estimated gives 120 * 1000 / 1e6 = 0.12 percent. Estimates up to
    // 1200 reach the 100 cap.
    return Math.min(100.0, 120.0 * maxRows / (double) estimatedRows);
  }

  /**
   * The key column if the table qualifies for range sampling: a single
   * integer key column.
   */
  public SampleColumn integerKey() {
    // No key or a composite key never qualifies. The key must also be among the sampled columns.
    if (keyColumns.size() != 1) {
      return null;
    }
    for (var column : columns) {
      if (column.name().equals(keyColumns.getFirst())
          && column.family() == TypeFamily.INTEGER) {
        return column;
      }
    }
    return null;
  }
}
