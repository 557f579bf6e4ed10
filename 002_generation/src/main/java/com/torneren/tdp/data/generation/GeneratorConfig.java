package com.torneren.tdp.data.generation;

import java.util.Map;

/** Algorithm-specific configuration exposing the effective settings used for generation. */
public interface GeneratorConfig {
  /**
   * Settings actually used for generation, as opposed to the raw values passed in.
   */
  Map<String, Object> effective();
}
