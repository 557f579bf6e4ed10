/*
 * Holds one database trigger as an immutable value and normalizes it on construction. The timing
 * must be one of TIMINGS. Events are checked against EVENTS, deduplicated and sorted into that
 * list's order. Writes are deduplicated and sorted by their natural order.
 */
package com.torneren.tdp.indexer.spi.model;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One trigger, with the rows and the columns it writes.
 */
public record Trigger(
  String schema, String table, String name,
  String timing, List<String> events, boolean rowLevel,
  boolean enabled, List<TriggerWrite> writes, boolean writesComplete,
  String nativeId, String comment, Map<String, String> extras
) implements DbObject {

  /** The timings a trigger can have. */
  public static final Set<String> TIMINGS = Set.of("BEFORE", "AFTER", "INSTEAD OF", "COMPOUND");

  /** DML events, in sort order. */
  public static final List<String> EVENTS = List.of("INSERT", "UPDATE", "DELETE", "TRUNCATE");

  public Trigger {
    Objects.requireNonNull(schema, "schema");
    Objects.requireNonNull(table, "table");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(timing, "timing");
    if (!TIMINGS.contains(timing)) {
      throw new IllegalArgumentException("Unknown timing " + timing);
    }
    // List.copyOf rejects a null list or null event, and an unknown event throws. For example
    // [DELETE, INSERT, DELETE] becomes [INSERT, DELETE].
    events = List.copyOf(events).stream()
      .peek(event -> {
        if (!EVENTS.contains(event)) {
          throw new IllegalArgumentException("Unknown event " + event);
        }
      })
      .distinct()
      .sorted(Comparator.comparingInt(EVENTS::indexOf))
      .toList();
    // Unlike events, a null writes list becomes empty. The sort uses TriggerWrite's order, so the
    // rows entry for a table precedes its column entries.
    writes = writes == null ? List.of()
      : writes.stream().distinct().sorted().toList();
    extras = Extras.copyOf(extras);
  }

  @Override
  public ObjectKind kind() {
    return ObjectKind.TRIGGER;
  }
}
