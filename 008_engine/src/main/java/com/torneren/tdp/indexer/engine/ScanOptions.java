package com.torneren.tdp.indexer.engine;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Per-scan behaviour knobs.
 *
 * <ul>
 *   <li><b>kind</b> — what the scan measures. {@link Kind#STRUCTURE} stops at the catalogue;
 *       {@link Kind#PROFILE} adds per-column profiling; {@link Kind#RELATIONSHIP} adds
 *       relationship inference; {@link Kind#FULL} does all of it. The phase methods below
 *       (e.g. {@link #profileTargets}) derive from it.
 *   <li><b>exactCounts</b> — request exact row counts in addition to catalogue statistics.
 *   <li><b>countTimeout</b> — per-statement timeout for exact counts.
 * </ul>
 */
public record ScanOptions(
    Kind kind,
    boolean exactCounts,
    Duration countTimeout,
    int sampleRows,
    Duration sampleTimeout,
    long sampleSeed) {

  /** What the scan measures. */
  public enum Kind {
    STRUCTURE,
    PROFILE,
    RELATIONSHIP,
    FULL;

    /** Does this scan measure column profiles? */
    public boolean profiles() {
      return this == PROFILE || this == FULL;
    }

    /** Does this scan infer relationships? */
    public boolean relates() {
      return this == RELATIONSHIP || this == FULL;
    }
  }

  public static final Duration DEFAULT_COUNT_TIMEOUT = Duration.ofMinutes(10);
  public static final int DEFAULT_SAMPLE_ROWS = 1000;
  public static final Duration DEFAULT_SAMPLE_TIMEOUT = Duration.ofSeconds(60);
  /**
   * Upper bound on sampleRows, enforced in the constructor.
   */
  public static final int MAX_SAMPLE_ROWS = 100_000;

  /** Relation kinds that hold rows. */
  private static final Set<String> ROW_KINDS =
      Set.of("TABLE", "PARTITIONED", "MVIEW");

  /**
   * Null timeouts fall back to the defaults before validation. Zero or negative timeouts are
   * rejected, and sampleRows must lie in 1..100000. sampleSeed is not checked.
   */
  public ScanOptions {
    Objects.requireNonNull(kind, "kind");
    countTimeout = countTimeout == null ? DEFAULT_COUNT_TIMEOUT : countTimeout;
    if (countTimeout.isNegative() || countTimeout.isZero()) {
      throw new IllegalArgumentException("countTimeout must be positive");
    }
    sampleTimeout = sampleTimeout == null ? DEFAULT_SAMPLE_TIMEOUT : sampleTimeout;
    if (sampleTimeout.isNegative() || sampleTimeout.isZero()) {
      throw new IllegalArgumentException("sampleTimeout must be positive");
    }
    if (sampleRows < 1 || sampleRows > MAX_SAMPLE_ROWS) {
      throw new IllegalArgumentException("sampleRows must be between 1 and " + MAX_SAMPLE_ROWS);
    }
  }

  /**
   * Uses the default sample size and sample timeout, with seed 0.
   */
  public ScanOptions(Kind kind, boolean exactCounts, Duration countTimeout) {
    this(
        kind,
        exactCounts,
        countTimeout,
        DEFAULT_SAMPLE_ROWS,
        DEFAULT_SAMPLE_TIMEOUT,
        0);
  }

  /** Structure-only scan without exact counts. */
  public static ScanOptions structure() {
    return new ScanOptions(Kind.STRUCTURE, false, DEFAULT_COUNT_TIMEOUT);
  }

  /** Which tables the structure pass measures: every relation except views. */
  public List<MeasureTarget> catalogTargets(List<MeasureTarget> relations) {
    // Keeps every kind except exactly "VIEW", including kinds outside ROW_KINDS.
    return relations.stream().filter(t -> !t.tableKind().equals("VIEW")).toList();
  }

  /** Which tables get an exact count: only when requested, and only relations that hold rows. */
  public List<MeasureTarget> exactTargets(List<MeasureTarget> relations) {
    // Exact counts apply only to relations that hold rows, and only when requested.
    if (!exactCounts) return List.of();
    return relations.stream().filter(t -> ROW_KINDS.contains(t.tableKind())).toList();
  }

  /**
   * Which tables get the profiling pass — none unless {@link #kind} profiles, otherwise every
   * relation that holds rows.
   */
  public List<MeasureTarget> profileTargets(List<MeasureTarget> relations) {
    if (!kind.profiles()) return List.of();
    return relations.stream().filter(t -> ROW_KINDS.contains(t.tableKind())).toList();
  }

  /**
   * Stored form read back by of(String, Map). Sample size and timeout are written only for
   * profiling kinds, and the seed only for kinds that profile or relate. Keys left out come back
   * as defaults.
   */
  public Map<String, Object> toMap() {
    var map = new LinkedHashMap<String, Object>();
    map.put("exactCounts", exactCounts);
    // toSeconds drops the sub-second part; 90.5 s is stored as 90, and under a second as 1.
    map.put("countTimeoutSeconds", Math.max(1L, countTimeout.toSeconds()));
    if (kind.profiles()) {
      map.put("sampleRows", sampleRows);
      map.put("sampleTimeoutSeconds", Math.max(1L, sampleTimeout.toSeconds()));
    }
    if (kind.profiles() || kind.relates()) map.put("sampleSeed", sampleSeed);
    return map;
  }

  /** Reconstruct from the scan's stored options. */
  public static ScanOptions of(String kind, Map<String, ?> values) {
    // A null map is treated as empty. Missing or non-numeric entries take the defaults, and a
    // missing seed becomes 0.
    var v = values == null ? Map.<String, Object>of() : values;
    return new ScanOptions(
        Kind.valueOf(kind),
        Boolean.TRUE.equals(v.get("exactCounts")),
        v.get("countTimeoutSeconds") instanceof Number n ? Duration.ofSeconds(n.longValue()) : null,
        v.get("sampleRows") instanceof Number rows ? rows.intValue() : DEFAULT_SAMPLE_ROWS,
        v.get("sampleTimeoutSeconds") instanceof Number seconds
            ? Duration.ofSeconds(seconds.longValue())
            : null,
        v.get("sampleSeed") instanceof Number seed ? seed.longValue() : 0L);
  }
}
