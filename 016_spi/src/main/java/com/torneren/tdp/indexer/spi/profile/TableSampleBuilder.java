package com.torneren.tdp.indexer.spi.profile;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Accumulates rows during a sample method and applies the byte and row limit.
 *
 * <p>The first row is always kept, even when it exceeds the byte limit.
 */
public final class TableSampleBuilder {

  private final SampleRequest request;
  private final int[] limits;
  private final boolean[] unsupported;
  /** Columns whose values may not be selected -- kept apart from the decoding failures. */
  private final Set<String> denied = new LinkedHashSet<>();
  private final List<SampleRow> rows = new ArrayList<>();
  private long bytes;
  private boolean bytesReached;
  private boolean dataSize;

  public TableSampleBuilder(SampleRequest request) {
    this.request = request;
    this.limits = new int[request.columns().size()];
    this.unsupported = new boolean[limits.length];
    // Every column starts at the request cap; limit() may only lower it.
    Arrays.fill(limits, request.inspectChars());
  }

  public SampleRequest request() {
    return request;
  }

  /** Requests the data size of each row from the sample method. */
  public void measureDataSize() {
    dataSize = true;
  }

  public boolean measuresDataSize() {
    return dataSize;
  }

  /** Marks a column as unreadable for the entire table. */
  public TableSampleBuilder unsupported(int column) {
    unsupported[column] = true;
    return this;
  }

  public boolean isUnsupported(int column) {
    return unsupported[column];
  }

  /** A column whose values may not be selected. */
  public void denied(int column) {
    // Also marks the column unsupported, so add() skips its values and the result lists it in both
    // sets.
    unsupported(column);
    denied.add(request.columns().get(column).name());
  }

  /**
   * A denied sample for this table.
   */
  public TableSample denied(SampleMethod method) {
    // Call before adding rows: a DENIED sample with rows throws in TableSample.
    return result(TableSample.Status.DENIED, method, "COLUMN_SELECT_DENIED");
  }

  /** Whether every column is unreadable -- the sample then makes no sense. */
  public boolean nothingSupported() {
    for (var flag : unsupported) {
      if (!flag) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clamps a column. The cap may only become stricter, and never drops
   * below one character.
   */
  public TableSampleBuilder limit(int column, int chars) {
    // With cap 4000, limit(100) gives 100; a later limit(500) keeps 100, and limit(0) gives 1.
    limits[column] = Math.max(1, Math.min(limits[column], chars));
    return this;
  }

  /**
   * One character beyond the limit, so that a value that is too long
   * can be recognized.
   */
  public int readChars(int column) {
    return limits[column] + 1;
  }

  /** @return false once the row budget is used up and further rows are dropped. */
  public boolean add(String[] raw) {
    return add(raw, null);
  }

  /**
   * Adds a decoded row, cutting its values to the column limits. The byte
   * budget counts two bytes per kept character; {@code dataBytes} is stored
   * with the row.
   */
  public boolean add(String[] raw, BigDecimal dataBytes) {
    // A full builder drops the row before any validation.
    if (full()) {
      return false;
    }
    if (dataBytes != null && dataBytes.signum() < 0) {
      throw new IllegalArgumentException("Data bytes must not be negative");
    }
    if (raw.length != limits.length) {
      throw new IllegalArgumentException("A row needs one value per column");
    }
    var values = new String[limits.length];
    var cut = new boolean[limits.length];
    long size = 0;
    for (int i = 0; i < limits.length; i++) {
      // An unsupported column stays null even when raw has a value.
      if (unsupported[i] || raw[i] == null) {
        continue;
      }
      var value = raw[i];
      // length() is an upper bound for the code point count; code points are
      // only counted when length() may exceed the limit.
      if (value.length() > limits[i]
          && value.codePointCount(0, value.length()) > limits[i]) {
        // Cuts at a code point, so surrogate pairs stay whole. With cap 3, four emoji (8 chars)
        // keep three (6 chars).
        value = value.substring(0, value.offsetByCodePoints(0, limits[i]));
        cut[i] = true;
      }
      values[i] = value;
      // Two bytes per UTF-16 char kept: the cut value above counts 12.
      size += 2L * value.length();
    }
    // The first row is always accepted. A later row that would exceed the budget is dropped and
    // ends sampling: with 90 of 100 bytes used, a 20-byte row is refused.
    if (!rows.isEmpty() && bytes + size > request.maxBytes()) {
      bytesReached = true;
      return false;
    }
    rows.add(new SampleRow(values, cut, dataBytes));
    bytes += size;
    // Reaching the budget exactly also stops further rows.
    if (bytes >= request.maxBytes()) {
      bytesReached = true;
    }
    // Can return false for a row that was kept, once it filled a limit.
    return !full();
  }

  public boolean full() {
    return bytesReached || rows.size() >= request.maxRows();
  }

  public int rows() {
    return rows.size();
  }

  /** The remaining row capacity. */
  public int remaining() {
    return Math.max(0, request.maxRows() - rows.size());
  }

  public TableSample build(SampleMethod method) {
    // Only the byte limit gives PARTIAL with reason BYTES; reaching maxRows is DONE. FIRST_ROWS
    // DONE without rows becomes EMPTY_TABLE.
    return result(bytesReached ? TableSample.Status.PARTIAL : TableSample.Status.DONE, method,
        bytesReached ? "BYTES" : null);
  }

  /**
   * A completed key range sample that found no rows.
   */
  public TableSample emptyKeyRange() {
    // Stays DONE even if rows were added.
    return result(TableSample.Status.DONE, SampleMethod.KEY_RANGES, TableSample.EMPTY_TABLE);
  }

  /**
   * Relevant for the fallback chain: a time limit that has produced a row
   * is a partial result, one without rows is a total failure.
   */
  public TableSample timedOut(SampleMethod method) {
    return result(rows.isEmpty() ? TableSample.Status.TIMEOUT : TableSample.Status.PARTIAL, method, "TIMEOUT");
  }

  private TableSample result(TableSample.Status status, SampleMethod method, String reason) {
    var names = request.columns().stream().map(SampleColumn::name).toList();
    // Denied columns appear here too, because denied() marks them unsupported.
    var notRead = new LinkedHashSet<String>();
    for (int i = 0; i < unsupported.length; i++) {
      if (unsupported[i]) {
        notRead.add(names.get(i));
      }
    }
    return new TableSample(status, method, request.seed(), names, notRead, rows, reason,
        Instant.now(), denied);
  }
}
