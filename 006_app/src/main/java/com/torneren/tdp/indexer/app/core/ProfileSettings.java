/*
 * Binds tdp.profile.* settings. The compact constructor rejects analysisWorkers outside 1 to 8,
 * while null lets ProfilePipeline size analysis from the number of active readers.
 */
package com.torneren.tdp.indexer.app.core;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.unit.DataSize;

/**
 * Profiling runtime settings bound from {@code tdp.profile.*}.
 */
@ConfigurationProperties("tdp.profile")
public record ProfileSettings(int sampleRows, Duration sampleTimeout, int inspectChars,
                              DataSize maxBytes, Integer analysisWorkers) {

  public ProfileSettings {
    if (analysisWorkers != null && (analysisWorkers < 1 || analysisWorkers > 8)) {
      throw new IllegalArgumentException("tdp.profile.analysis-workers must be between 1 and 8");
    }
  }
}
