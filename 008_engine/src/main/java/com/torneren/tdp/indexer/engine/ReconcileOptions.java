package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.scan.NameRules;

import java.util.Objects;

/**
 * Reconciliation policy knobs.
 *
 * @param nameRules schema/table name patterns (inclusion/exclusion)
 * @param holdRatio removal ratio in (0, 1] above which destructive changes are held
 * @param force apply the plan even when it would be held
 */
public record ReconcileOptions(NameRules nameRules, double holdRatio, boolean force) {

  /**
   * Hold threshold used by of(); it must stay inside (0, 1] or construction fails.
   */
  public static final double DEFAULT_HOLD_RATIO = 0.20;

  public ReconcileOptions {
    Objects.requireNonNull(nameRules, "nameRules");
    if (holdRatio <= 0.0 || holdRatio > 1.0) {
      throw new IllegalArgumentException("holdRatio must be in (0, 1]");
    }
  }

  public static ReconcileOptions of(NameRules nameRules) {
    return new ReconcileOptions(nameRules, DEFAULT_HOLD_RATIO, false);
  }

  /**
   * Same rules and ratio, with force set; the receiver is unchanged.
   */
  public ReconcileOptions forced() {
    return new ReconcileOptions(nameRules, holdRatio, true);
  }
}
