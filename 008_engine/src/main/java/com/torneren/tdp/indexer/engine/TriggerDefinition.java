/*
 * Captures a trigger as a value: its timing, one flag per event type, row level, enabled state and
 * the tables it writes. `of()` builds it from a `Trigger`, and `events()` turns the flags back
 * into a list. The compact constructor normalizes the writes, so definitions that differ only in
 * write order or duplicates compare equal.
 */
package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record TriggerDefinition(
        String timing,
        boolean onInsert,
        boolean onUpdate,
        boolean onDelete,
        boolean onTruncate,
        boolean rowLevel,
        boolean enabled,
        boolean writesComplete,
        List<TriggerWrite> writes) implements Definition {

    public TriggerDefinition {
        Objects.requireNonNull(timing, "timing");
        // A null list becomes empty. Otherwise duplicates are dropped and the rest sorted, so [b,
        // a, b] is stored as [a, b].
        writes = writes == null ? List.of()
                : writes.stream().distinct().sorted().toList();
    }

    /**
     * Only the exact strings INSERT, UPDATE, DELETE and TRUNCATE are kept. Any other event string
     * is lost here.
     */
    public static TriggerDefinition of(Trigger trigger) {
        return new TriggerDefinition(
                trigger.timing(),
                trigger.events().contains("INSERT"),
                trigger.events().contains("UPDATE"),
                trigger.events().contains("DELETE"),
                trigger.events().contains("TRUNCATE"),
                trigger.rowLevel(),
                trigger.enabled(),
                trigger.writesComplete(),
                trigger.writes());
    }

    /**
     * Returns an unmodifiable list in the fixed order INSERT, UPDATE, DELETE, TRUNCATE, whatever
     * order the source trigger listed them in.
     */
    public List<String> events() {
        var out = new ArrayList<String>(4);
        if (onInsert) out.add("INSERT");
        if (onUpdate) out.add("UPDATE");
        if (onDelete) out.add("DELETE");
        if (onTruncate) out.add("TRUNCATE");
        return List.copyOf(out);
    }
}
