package com.torneren.tdp.indexer.store;

import java.time.Instant;

/** Task and run lease predicates, free of any database. */
public final class TaskLease {

  private TaskLease() {
  }

  /** A lease has expired once it is null, in the past, or exactly now. */
  public static boolean expired(Instant until, Instant now) {
    // A lease ending exactly at now already counts as expired.
    return until == null || !until.isAfter(now);
  }

  /**
   * Whether a task with this status and lease may be claimed at {@code now}: a done task only when
   * {@code again} is set, a running one only once its lease has expired.
   */
  public static boolean claimable(String status, Instant leaseUntil, Instant now,
      boolean again) {
    // A null status throws NullPointerException. Any status not listed, CANCELLED among them, is
    // never claimable.
    return switch (status) {
      case "PENDING", "HELD", "FAILED" -> true;
      case "DONE" -> again;
      case "RUNNING" -> expired(leaseUntil, now);
      default -> false;
    };
  }

  /** Whether the task still runs under {@code attempt}. */
  public static boolean current(int taskAttempt, String status, int attempt) {
    // Not the negation of lost: a DONE task under the same attempt is neither current nor lost.
    return taskAttempt == attempt && "RUNNING".equals(status);
  }

  /** Whether the task's attempt has moved on from {@code attempt} or the task was cancelled. */
  public static boolean lost(int taskAttempt, String status, int attempt) {
    return taskAttempt != attempt || "CANCELLED".equals(status);
  }

  /**
   * A running run may be claimed when nobody owns it, {@code worker} owns it, or its owner's lease
   * has expired.
   */
  public static boolean runClaimable(String status, String owner, Instant leaseUntil,
      String worker, Instant now) {
    // The owner may reclaim its own run while its lease is still live. A null worker never matches
    // a non-null owner.
    return "RUNNING".equals(status)
        && (owner == null || owner.equals(worker) || expired(leaseUntil, now));
  }

  /** A running run whose owner lease has expired. */
  public static boolean interrupted(String status, Instant leaseUntil, Instant now) {
    return "RUNNING".equals(status) && expired(leaseUntil, now);
  }
}
