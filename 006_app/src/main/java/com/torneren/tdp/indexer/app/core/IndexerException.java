/*
 * Unchecked exception that carries a short reason code beside its message. MetricsController and
 * SourceSecrets fill it with codes such as INVALID_REQUEST, NOT_FOUND and INVALID_SECRET_REF.
 */
package com.torneren.tdp.indexer.app.core;

/** Why the indexer refuses or fails an operation, with a reason code. */
public class IndexerException extends RuntimeException {

  /** Reason code for callers, such as "NOT_FOUND". */
  private final String code;

  public IndexerException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String code() {
    return code;
  }
}
