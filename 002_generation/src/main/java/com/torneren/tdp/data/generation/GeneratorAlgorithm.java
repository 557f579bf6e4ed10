package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.data.types.TypeCapability;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Versioned generator algorithm with its parameters, configuration and source rating. */
public interface GeneratorAlgorithm<C extends GeneratorConfig, R extends Generated>
    extends TypeCapability {
  /** Identity, version and output type of this algorithm. */
  GenerationDefinition definition();

  /** Definition for a specific configuration; defaults to the general definition. */
  default GenerationDefinition definition(C config) {
    // Override this when a setting changes the minimum length, because configure checks capacity
    // against this result.
    return definition();
  }

  /** Parameters accepted by this algorithm. */
  List<GeneratorParameter> parameters();

  /** Rates how well this generator can follow the given source format. */
  SourceFit follow(SourceFormat source);

  /** Main types of all supported data types. */
  default Set<String> sourceMainTypes() {
    return supportedTypes().stream().map(DataType::mainType).collect(Collectors.toUnmodifiableSet());
  }

  C config(GeneratorSettings settings);

  ConfiguredGenerator<R> configure(final C config, final Capacity capacity);

  /**
   * Builds the configuration from raw values, validates it against the parameters and the
   * capacity and configures the generator.
   */
  default ConfiguredGenerator<R> configure(Map<String, ?> values, Capacity capacity) {
    // The config is built first so that its own minimum length can be used. GeneratorSettings has
    // already validated the values without a capacity, so this second pass adds the capacity
    // check.
    var config = config(new GeneratorSettings(parameters(), values));
    GeneratorValidation.requireValid(parameters(), definition(config).minimumLength(), capacity, values);
    return configure(config, capacity);
  }

  /** Reports problems with the raw values without configuring a generator. */
  default List<GeneratorValidation.Problem> validate(Map<String, ?> values, Capacity capacity) {
    // This uses the general definition, so it can report fewer capacity problems than configure
    // would for the same values.
    return GeneratorValidation.problems(parameters(), definition().minimumLength(), capacity, values);
  }

  /** Shortcuts to the definition. */
  default String id() {
    return definition().id();
  }

  default String version() {
    return definition().version();
  }

  default Set<DataType> supportedTypes() {
    // Only one type unless overridden. sourceMainTypes follows whatever this returns.
    return Set.of(definition().type());
  }
}
