/*
 * Binds the tdp.values properties with defaults and checks them when the record is built. It also
 * tells whether a connection is configured and derives the ValueLimits from the sample, top-value
 * and character settings.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.ValueLimits;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/** Connection and retention settings for the optional value store. */
@ConfigurationProperties("tdp.values")
public record ValueSettings(
    String url,
    String user,
    String password,
    String schema,
    int keepRuns,
    int sampleRows,
    int topValues,
    int storeChars) {

  public ValueSettings(
      String url,
      String user,
      String password,
      @DefaultValue("tdp_values") String schema,
      @DefaultValue("3") int keepRuns,
      @DefaultValue("100") int sampleRows,
      @DefaultValue("50") int topValues,
      @DefaultValue("200") int storeChars) {
    // The return value is discarded; the call only throws when the schema is not a lower case
    // identifier of at most 63 characters.
    StoreConfiguration.schemaName("tdp.values.schema", schema);
    if (keepRuns < 1) {
      throw new IllegalArgumentException("tdp.values.keep-runs must be at least 1");
    }
    if (storeChars < 1 || storeChars > 1000) {
      throw new IllegalArgumentException("tdp.values.store-chars must be between 1 and 1000");
    }
    this.url = url;
    this.user = user;
    this.password = password;
    this.schema = schema;
    this.keepRuns = keepRuns;
    this.sampleRows = sampleRows;
    this.topValues = topValues;
    this.storeChars = storeChars;
  }

  /** Default settings without a value store connection. */
  public static ValueSettings disabled() {
    // Uses the same defaults as property binding but with no credentials, so configured() returns
    // false.
    return new ValueSettings(null, null, null, "tdp_values", 3, 100, 50, 200);
  }

  public boolean configured() {
    // All three must be present; a whitespace-only value counts as missing.
    return !blank(url) && !blank(user) && !blank(password);
  }

  public ValueLimits limits() {
    return new ValueLimits(sampleRows, topValues, storeChars);
  }

  private static boolean blank(String value) {
    return value == null || value.isBlank();
  }

  /**
   * Prints only url, user, schema and keepRuns.
   */
  @Override
  public String toString() {
    // Leaves the password out.
    return "ValueSettings[url=" + url + ", user=" + user + ", schema=" + schema
        + ", keepRuns=" + keepRuns + "]";
  }
}
