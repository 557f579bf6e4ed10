package com.torneren.tdp.indexer.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** What a detector concluded about one column at one column version. */
public record ColumnFinding(
    UUID columnId,
    long columnVersion,
    String domainCode,
    String variant,
    String detectorVersion,
    BigDecimal score,
    Long matchedCount,
    Long testedCount,
    List<String> reasonsFor,
    List<String> reasonsAgainst,
    RecognitionDetails recognition) {

  /** A finding without recognition details. */
  public ColumnFinding(
      UUID columnId,
      long columnVersion,
      String domainCode,
      String variant,
      String detectorVersion,
      BigDecimal score,
      Long matchedCount,
      Long testedCount,
      List<String> reasonsFor,
      List<String> reasonsAgainst) {
    this(columnId, columnVersion, domainCode, variant, detectorVersion, score, matchedCount,
        testedCount, reasonsFor, reasonsAgainst, null);
  }
}
