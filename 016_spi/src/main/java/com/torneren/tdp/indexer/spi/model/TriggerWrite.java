package com.torneren.tdp.indexer.spi.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * A written row first; a written column right after it in the sort.
 *
 * @param column null `writes` rows without a particular column
 */
public record TriggerWrite(String schema, String table, String column)
  implements Comparable<TriggerWrite> {

  /**
   * A null column sorts first, so rows(s, t) comes before column(s, t, "a") for the same table.
   */
  private static final Comparator<TriggerWrite> ORDER =
    Comparator.comparing(TriggerWrite::schema)
      .thenComparing(TriggerWrite::table)
      .thenComparing(write -> write.column, Comparator.nullsFirst(Comparator.naturalOrder()));

  /**
   * Column may be null, meaning the whole row is written. Schema and table may not.
   */
  public TriggerWrite {
    Objects.requireNonNull(schema, "schema");
    Objects.requireNonNull(table, "table");
  }

  /**
   * Rejects null; use rows() for a write without a particular column.
   */
  public static TriggerWrite column(String schema, String table, String column) {
    return new TriggerWrite(schema, table, Objects.requireNonNull(column, "column"));
  }

  public static TriggerWrite rows(String schema, String table) {
    return new TriggerWrite(schema, table, null);
  }

  @Override
  public int compareTo(TriggerWrite other) {
    return ORDER.compare(this, other);
  }
}
