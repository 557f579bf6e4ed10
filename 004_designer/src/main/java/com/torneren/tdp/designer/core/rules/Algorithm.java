package com.torneren.tdp.designer.core.rules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.dbmodel.types.ValueType;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One algorithm as published by the generator service.
 *
 * @param code            the algorithm code
 * @param version         the version
 * @param types           the value types the algorithm can mask
 * @param keyed           whether the algorithm uses a consistency key
 * @param unique          whether the masked values cannot collide
 * @param description     what the algorithm does
 * @param formatPreserving whether the result keeps the format of the original
 * @param parameters      the setup parameters the rule stores
 * @param generation      constraints on the synthetic value, when the
 *                        algorithm creates one
 * @param formats         the source formats the algorithm can fill
 */
public record Algorithm(
        String code,
        int version,
        @ArraySchema(schema = @Schema(implementation = String.class)) Set<ValueType> types,
        /** Whether the algorithm uses a consistency key. */
        boolean keyed,
        /** Whether the masked values cannot collide. */
        boolean unique,
        /** What the algorithm does. */
        String description,
        /** Whether the result keeps the format of the original. */
        boolean formatPreserving,
        /** The setup parameters the rule stores for this algorithm. */
        List<Parameter> parameters,
        /**
         * Constraints on the synthetic value in addition to the semantic
         * type. Null for algorithms that do not create a new value.
         */
        @Schema(nullable = true,
                description = "Synthetic output constraints; absent for other treatments")
        Generation generation,
        /** Source formats the algorithm can fill; empty when none are declared. */
        @JsonIgnore
        @Schema(hidden = true)
        List<FormatFit> formats) {

    /**
     * Formats default to an empty list, so fit() looks up against no declared formats.
     */
    public Algorithm(String code, int version, Set<ValueType> types, boolean keyed,
                     boolean unique, String description, boolean formatPreserving,
                     List<Parameter> parameters, Generation generation) {
        this(code, version, types, keyed, unique, description, formatPreserving,
             parameters, generation, List.of());
    }

    /** A minimal offer, used where only the identity of the algorithm matters. */
    public Algorithm(String code, int version, Set<ValueType> types,
                     boolean keyed, boolean unique) {
        // No description, no parameters and no generation, so RuleCheck never treats this
        // algorithm as validated and checks no parameters for it.
        this(code, version, types, keyed, unique, "", false, List.of(), null);
    }

    /**
     * Generation is null, which marks an algorithm that does not create a new value;
     * generatedType() then returns null.
     */
    public Algorithm(String code, int version, Set<ValueType> types, boolean keyed,
                     boolean unique, String description, boolean formatPreserving,
                     List<Parameter> parameters) {
        this(code, version, types, keyed, unique, description, formatPreserving,
             parameters, null);
    }

    /** Compact constructor defaulting optional collections and description. */
    public Algorithm {
        // Only the code is checked by name. Set.copyOf and List.copyOf also throw on a null types
        // or parameters list, or on a null element. Duplicate types collapse into one.
        Objects.requireNonNull(code, "code");
        // The copy is unmodifiable, so callers cannot change the offered types afterwards.
        types = Set.copyOf(types);
        description = description == null ? "" : description;
        parameters = List.copyOf(parameters);
        // Formats is ignored by JSON, so instances built from JSON arrive here with null. Null
        // becomes an empty list.
        formats = formats == null ? List.of() : List.copyOf(formats);
    }

    /** How well this algorithm fits the given source format. */
    public SourceFit fit(SourceFormat source) {
        // Only the formats given to the canonical constructor take part; every other constructor
        // leaves the list empty.
        return FormatFit.lookup(formats, source);
    }

    /** The declared semantic type of a synthetic output, if any. */
    public String generatedType() {
        // Null whenever the algorithm declares no generation.
        return generation == null ? null : generation.typeCode();
    }

    /**
     * RuleCheck passes minimumLength as the required capacity to GeneratorValidation, and passes 0
     * when there is no generation.
     */
    @Schema(description = "Synthetic output constraints read from the Provisioner catalog")
    public record Generation(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Semantic output type")
            String typeCode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Minimum character capacity")
            int minimumLength) { }

    /**
     * One setup parameter of an algorithm as it is stored in the rule.
     *
     * @param name         the parameter name
     * @param type         the type of the value
     * @param required     whether the rule must set it
     * @param defaultValue the value used when the rule does not set it
     * @param description  what the parameter is for
     * @param constraints  the value and length rules, if any
     */
    public record Parameter(
            String name,
            String type,
            boolean required,
            String defaultValue,
            String description,
            @Schema(nullable = true,
                    description = "Allowed values, numeric bounds and output capacity rules")
            ParameterConstraints constraints) {

        /**
         * A parameter without constraints does not by itself make RuleCheck validate the algorithm
         * through GeneratorValidation.
         */
        public Parameter(String name, String type, boolean required,
                         String defaultValue, String description) {
            this(name, type, required, defaultValue, description, null);
        }

        /**
         * Enum.valueOf throws IllegalArgumentException when the type text names no constant, and
         * NullPointerException when it is null. RuleCheck only calls this for validated
         * algorithms.
         */
        GeneratorParameter definition() {
            return new GeneratorParameter(
                    name, GeneratorParameter.Type.valueOf(type), required, defaultValue,
                    description,
                    constraints == null ? null : constraints.definition());
        }
    }

    /** Machine-readable value and length rules for one parameter. */
    @Schema(description = "Constraints on one algorithm setting")
    public record ParameterConstraints(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Allowed values; empty permits free input")
            List<ParameterChoice> choices,
            @Schema(nullable = true, description = "Inclusive numeric lower bound")
            Integer minimum,
            @Schema(nullable = true, description = "Inclusive numeric upper bound")
            Integer maximum,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Whether the numeric setting bounds output length in characters")
            boolean outputLength,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Whether choices match without letter case")
            boolean caseInsensitive,
            @Schema(nullable = true,
                    description = "Output capacity from this string's UTF-16 length plus the offset")
            Integer valueLengthOffset,
            @Schema(nullable = true,
                    description = "Default when the source semantic type differs from the generated type")
            String differentSourceDefault) {

        /** Creates constraints for a parameter without a UTF-16 length rule. */
        public ParameterConstraints(
                List<ParameterChoice> choices,
                Integer minimum,
                Integer maximum,
                boolean outputLength,
                boolean caseInsensitive) {
            // The UTF-16 offset and the different-source default are both null.
            this(choices, minimum, maximum, outputLength, caseInsensitive, null, null);
        }

        /**
         * Choices must be non-null with no null elements; an empty list permits free input.
         */
        public ParameterConstraints {
            choices = List.copyOf(choices);
        }

        /**
         * Each choice keeps only its value and minimum length. The numeric bounds and flags pass
         * through unchanged, nulls included.
         */
        GeneratorParameter.Constraints definition() {
            return new GeneratorParameter.Constraints(
                    choices.stream()
                            .map(c -> new GeneratorParameter.Choice(c.value(), c.minimumLength()))
                            .toList(),
                    minimum, maximum, outputLength, caseInsensitive, valueLengthOffset,
                    differentSourceDefault);
        }
    }

    /** One complete value accepted by a parameter and its output capacity. */
    @Schema(description = "One allowed setting value and its output capacity")
    public record ParameterChoice(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Allowed setting value")
            String value,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Minimum character capacity for this choice")
            int minimumLength) { }
}
