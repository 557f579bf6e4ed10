package com.torneren.tdp.indexer.spi.check;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Prepared parent or child side of a check.
 *
 * @param table tested placement
 * @param integerKey one optional integer key column
 * @param estimatedRows optional size estimate
 * @param maxRows cap for the pass
 * @param seed seed for reproducibility
 */
public record CheckSample(TableRef table, SampleColumn integerKey, Long estimatedRows, int maxRows, long seed) {
  /**
   * The table is required and maxRows must be at least 1. An integer key, when given, must belong
   * to TypeFamily.INTEGER.
   */
  public CheckSample {
    Objects.requireNonNull(table, "table");
    if (maxRows < 1) throw new IllegalArgumentException("maxRows must be positive");
    if (integerKey != null && integerKey.family() != TypeFamily.INTEGER) {
      throw new IllegalArgumentException("integerKey must be an integer column");
    }
  }

  public SampleRequest request(List<SampleColumn> columns, Duration timeout) {
    var all = new ArrayList<>(columns);
    // The integer key is appended once, at the end, when no requested column already has its name.
    // The caller's list is not modified.
    if (integerKey != null && all.stream().noneMatch(c -> c.name().equals(integerKey.name()))) all.add(integerKey);
    // Without an integer key an empty name list is passed; with one, only its name. 32L * 1024 *
    // 1024 is 33,554,432.
    return new SampleRequest(table, all, integerKey == null ? List.of() : List.of(integerKey.name()), estimatedRows, maxRows, 4000, 32L * 1024 * 1024, timeout, seed);
  }
}
