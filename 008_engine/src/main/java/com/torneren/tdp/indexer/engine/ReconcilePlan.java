package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The object writes for one reconciliation, with a summary of the inventory changes. */
public record ReconcilePlan(List<ObjectWrite> writes, Summary summary) {

  public enum Write {
    INSERT,
    UPDATE
  }

  public ReconcilePlan {
    // Immutable copy; List.copyOf rejects a null list or null writes.
    writes = List.copyOf(writes);
  }

  /** One object to persist. */
  public record ObjectWrite(
      Write write,
      UUID id,
      UUID parentId,
      ObjectKind kind,
      String naturalKey,
      String name,
      String comment,
      Map<String, String> extras,
      Lifecycle lifecycle,
      Definition definition,
      Members members) {}

  /** Inventory totals for the plan, plus the removal hold decision. */
  public record Summary(
      int added,
      int modified,
      int removed,
      int notObserved,
      int outOfScope,
      int readded,
      int unchanged,
      int liveBefore,
      double removalRatio,
      boolean held,
      String holdReason,
      int ignoredObservations) {

    /**
     * All-zero totals, not held, with a null hold reason. It suits a reconciliation that writes
     * nothing.
     */
    public static final Summary EMPTY = new Summary(0, 0, 0, 0, 0, 0, 0, 0, 0.0, false, null, 0);
  }
}
