/*
 * Derives rule settings from the formats recognized in a column's source data, without looking at
 * table or column names. apply takes one of two paths. Algorithms without a generation part take
 * their fit from the highest-scoring recognized format. Generating algorithms look up their
 * built-in generator and follow the best format whose main type that generator accepts. Both paths
 * end in withSettings, which fills only declared parameters the rule has not set, so explicit rule
 * values win.
 */
package com.torneren.tdp.designer.core.rules;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Resolves source support without matching table or column names. */
public final class SourceFollowing {
    public record Recognized(SourceFormat format, double score) {}

    public record Followed(RuleSpec spec, SourceFit fit) {}

    private SourceFollowing() {}

    /**
     * Masking algorithms fit the best recognized format; generators follow the best format they accept
     * unless "followSource" is switched off.
     */
    public static Followed apply(RuleSpec spec, Algorithm algorithm, List<Recognized> recognized) {
        // The masking path runs only when the algorithm exists, has no generation part and at
        // least one format was recognized. Every other case enters this branch, which checks the
        // same inputs again and returns no fit for null or empty ones.
        if ((algorithm == null) || (algorithm.generation() != null)
                || (recognized == null) || recognized.isEmpty()) {
            // Generators follow the source only if they declare followSource and the rule has not
            // set it to "false" in any letter case.
            if ((algorithm == null) || (algorithm.generation() == null)
                    || (recognized == null) || recognized.isEmpty()
                    || !declares(algorithm, "followSource") || off(spec.parameters().get("followSource"))) {
                return new Followed(spec, null);
            }
            Optional<GeneratorAlgorithm<?, ?>> generation =
                    BuiltInGenerators.generator(algorithm.generation().typeCode());
            if (generation.isEmpty()) {
                return new Followed(spec, null);
            }
            Optional<SourceFormat> source = recognized.stream()
                    .filter(item -> generation.get().sourceMainTypes().contains(item.format().mainType()))
                    .max(Comparator.comparingDouble(Recognized::score))
                    .map(Recognized::format);
            // If no recognized format has a main type the generator accepts, the result has no
            // fit; it does not fall back to the overall best format.
            if (source.isEmpty()) {
                return new Followed(spec, null);
            }
            SourceFit fit = generation.get().follow(source.get());
            return withSettings(spec, algorithm, fit);
        }
        return masking(spec, algorithm, recognized);
    }

    private static Followed masking(RuleSpec spec, Algorithm algorithm, List<Recognized> recognized) {
        SourceFormat source = best(recognized);
        SourceFit fit = algorithm.fit(source);
        return withSettings(spec, algorithm, fit);
    }

    private static Followed withSettings(RuleSpec spec, Algorithm algorithm, SourceFit fit) {
        TreeMap<String, Object> parameters = new TreeMap<>(spec.parameters());
        boolean changed = false;
        for (Map.Entry<String, Object> setting : fit.settings().entrySet()) {
            // A setting is copied only when the algorithm declares that parameter and the rule
            // lacks it. When nothing is copied, the original spec instance is returned.
            if (declares(algorithm, setting.getKey()) && !parameters.containsKey(setting.getKey())) {
                parameters.put(setting.getKey(), setting.getValue());
                changed = true;
            }
        }
        return new Followed(
                changed ? new RuleSpec(spec.code(), spec.version(), parameters, spec.consistencyKey()) : spec, fit);
    }

    public static SourceFormat best(List<Recognized> recognized) {
        // An empty list throws NoSuchElementException from orElseThrow.
        return recognized.stream().max(Comparator.comparingDouble(Recognized::score)).orElseThrow().format();
    }

    private static boolean declares(Algorithm algorithm, String name) {
        // An algorithm with no parameter list declares nothing, so it neither follows the source
        // nor receives settings.
        return algorithm.parameters() != null && algorithm.parameters().stream()
                .anyMatch(parameter -> parameter.name().equals(name));
    }

    private static boolean off(Object value) {
        return value != null && "false".equalsIgnoreCase(value.toString());
    }
}
