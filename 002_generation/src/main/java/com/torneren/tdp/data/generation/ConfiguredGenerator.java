/*
 * Binds a generator definition to its settings and offers one method that turns entropy and a
 * source value into a replacement. The text factories wrap a text operation in an anonymous
 * implementation, whose spec and provenance are built once at creation. Its generate refuses any
 * result that equals the source once both have passed through the canonical function.
 */
package com.torneren.tdp.data.generation;

import java.util.Objects;
import java.util.function.UnaryOperator;

/** A generator bound to one configuration and capacity. */
public interface ConfiguredGenerator<R extends Generated> {
  /** Algorithm, version and effective settings. */
  GeneratorSpec spec();

  GenerationDefinition definition();

  /** The replacement for the source value, the same for the same entropy and source. */
  R generate(byte[] entropy, String source);

  /** Makes one text value from the entropy and the source value, which may be null. */
  @FunctionalInterface
  interface TextOperation {
    String apply(byte[] entropy, String source);
  }

  /** A text generator that compares values exactly as written. */
  static ConfiguredGenerator<GeneratedText> text(
      GenerationDefinition definition, GeneratorConfig config, TextOperation operation) {
    // The identity function makes both the operation's input and the equality check use the source
    // as written.
    return text(definition, config, UnaryOperator.identity(), operation);
  }

  /**
   * A text generator whose output does not depend on how the source is spelled: the operation gets
   * the canonical source.
   */
  static ConfiguredGenerator<GeneratedText> text(
      GenerationDefinition definition, GeneratorConfig config, UnaryOperator<String> canonical,
      TextOperation operation) {
    return textGenerator(definition, config, canonical, operation, true);
  }

  /** A text generator that keeps the source's spelling: the operation gets the source as written. */
  static ConfiguredGenerator<GeneratedText> formattedText(
      GenerationDefinition definition, GeneratorConfig config, UnaryOperator<String> canonical,
      TextOperation operation) {
    return textGenerator(definition, config, canonical, operation, false);
  }

  private static ConfiguredGenerator<GeneratedText> textGenerator(
      GenerationDefinition definition, GeneratorConfig config, UnaryOperator<String> canonical,
      TextOperation operation, boolean canonicalInput) {
    Objects.requireNonNull(definition, "definition");
    Objects.requireNonNull(canonical, "canonical");
    Objects.requireNonNull(operation, "operation");
    // Every value this instance generates shares this spec and this provenance.
    var spec = new GeneratorSpec(definition.id(), definition.version(), config.effective(), null);
    var provenance = new Provenance(definition.id(), definition.version(), null);
    return new ConfiguredGenerator<>() {
      @Override
      public GeneratorSpec spec() {
        return spec;
      }

      @Override
      public GenerationDefinition definition() {
        return definition;
      }

      @Override
      public GeneratedText generate(byte[] entropy, String source) {
        // canonicalInput decides whether the operation sees the canonical or the raw source. The
        // equality check below always compares canonical forms.
        var value = operation.apply(entropy, canonicalInput ? canonical.apply(source) : source);
        // A replacement never equals its source, compared in canonical form.
        if (source != null && canonical.apply(source).equals(canonical.apply(value)))
          throw new GenerationException(
              GenerationException.Code.NO_REPLACEMENT, "The generated value equals the source");
        return new GeneratedText(value, provenance);
      }
    };
  }
}
