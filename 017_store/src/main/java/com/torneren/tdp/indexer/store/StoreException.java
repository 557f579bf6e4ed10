package com.torneren.tdp.indexer.store;

/** Why the indexer catalog refuses an operation, with a reason code. */
public class StoreException extends RuntimeException {

  /**
   * Reason code for callers, such as "NOT_FOUND". The cause may be null.
   */
  private final String code;

  public StoreException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public StoreException(String code, String message) {
    this(code, message, null);
  }

  public String code() {
    return code;
  }

}
