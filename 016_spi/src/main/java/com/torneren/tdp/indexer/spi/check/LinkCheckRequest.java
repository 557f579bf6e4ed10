package com.torneren.tdp.indexer.spi.check;

import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Request a correspondence measurement. The child rows are taken from the
 * prepared sample.
 *
 * @param child prepared rows
 * @param childColumns child key
 * @param parent compared parent table
 * @param parentColumns matching parent key in order
 * @param conversions comparison conversion per column pair
 * @param timeout deadline for this measurement
 */
public record LinkCheckRequest(
    CheckSample child,
    List<SampleColumn> childColumns,
    TableRef parent,
    List<SampleColumn> parentColumns,
    List<Conversion> conversions,
    Duration timeout
) {
  public LinkCheckRequest {
    Objects.requireNonNull(child, "child");
    Objects.requireNonNull(parent, "parent");
    Objects.requireNonNull(timeout, "timeout");
    // The copies are immutable, reject null lists and elements, and cannot be changed by the
    // caller later.
    childColumns = List.copyOf(childColumns);
    parentColumns = List.copyOf(parentColumns);
    conversions = List.copyOf(conversions);
    // The three lists must be non-empty and of equal length. The i-th child column, i-th parent
    // column and i-th conversion form one pair.
    if (childColumns.isEmpty() || childColumns.size() != parentColumns.size()
        || conversions.size() != childColumns.size()) {
      throw new IllegalArgumentException("Columns and conversions must pair one to one");
    }
    // Zero and negative durations are both rejected.
    if (timeout.isNegative() || timeout.isZero()) {
      throw new IllegalArgumentException("timeout must be positive");
    }
  }
}
