package com.torneren.tdp.devmode;

/**
 * The operating mode of a service. Production is the default; development is on only when {@link #PROPERTY} says so.
 */
public enum TdpMode {
  PRODUCTION("production"),
  DEV("dev");

  /** The property that selects the mode, set through {@code TDP_MODE}. */
  public static final String PROPERTY = "tdp.mode";

  /** The lowercase token written in logs and the status endpoint. */
  public final String value;

  TdpMode(String value) {
    this.value = value;
  }

  /**
   * Reads the property value. Unset or blank means production; an unknown value throws.
   */
  public static TdpMode parse(String value) {
    if (value == null || value.isBlank()) {
      // Unset or blank selects production.
      return PRODUCTION;
    }
    for (TdpMode mode : values()) {
      // Exact and case-sensitive: "DEV" or " dev" throws.
      if (mode.value.equals(value)) {
        return mode;
      }
    }
    // The message names the accepted values but not the rejected one.
    throw new IllegalArgumentException("Unknown TDP_MODE value; use production or dev");
  }
}
