package com.torneren.tdp.designer.core.rules;

import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.contact.EmailGenerator;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Which rules a column accepts, and the reasons one is rejected.
 *
 * <p>Built-in types do not bind the offered set: any version of any algorithm
 * that supports the value type is acceptable.</p>
 */
public final class RuleCheck {

    /**
     * Algorithm codes that get column-specific checks below.
     */
    static final String NULL = "NULL";
    static final String CONSTANT = "CONSTANT";

    private RuleCheck() { }

    /**
     * One reason why a rule cannot be used.
     *
     * @param code    the machine-readable reason
     * @param message the human-readable explanation
     */
    public record Problem(String code, String message) {

        public Problem {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * The algorithms offered for a column, derived from the generator's
     * catalog. Computed columns only accept the KEEP pseudo-algorithm.
     */
    public static List<Algorithm> offered(Collection<Algorithm> catalog, ColumnFacts column) {
        // A computed column still needs a KEEP entry whose types include the column's value type,
        // otherwise nothing is offered.
        return catalog.stream()
                .filter(a -> !column.computed() || a.code().equals(RuleSpec.KEEP))
                .filter(a -> a.types().contains(column.valueType()))
                // Key columns need an algorithm whose masked values cannot collide.
                .filter(a -> column.key() == ColumnFacts.KeyRole.NONE || a.unique())
                // The NULL rule only fits nullable columns.
                .filter(a -> column.nullable() || !a.code().equals(NULL))
                .toList();
    }

    /** Every reason why this rule cannot be used on the column, in one pass. */
    public static List<Problem> problems(
            RuleSpec rule, Algorithm algorithm, ColumnFacts column) {
        // All problems are collected in one pass, except that a computed column or an unknown
        // algorithm returns early.
        List<Problem> out = new ArrayList<>();
        // A computed column is judged only on KEEP, even when the algorithm is missing from the
        // catalog.
        if (column.computed()) {
            if (!rule.code().equals(RuleSpec.KEEP)) {
                out.add(new Problem("COMPUTED_COLUMN_MASKED",
                        "The database computes this column, so its rule must be KEEP"));
            }
            return out;
        }
        // Every later check reads the algorithm, so the method stops here.
        if (algorithm == null) {
            out.add(new Problem("UNKNOWN_ALGORITHM",
                    rule.code() + " v" + rule.version() + " is not in the provisioner's catalog"));
            return out;
        }
        if (!algorithm.types().contains(column.valueType())) {
            out.add(new Problem("ALGORITHM_TYPE",
                    rule.code() + " cannot mask values of type " + column.valueType()));
        }
        if (column.key() != ColumnFacts.KeyRole.NONE && !algorithm.unique()) {
            // A masked key must map each source key to one distinct value, or two
            // formerly-unique keys collide.
            out.add(new Problem("KEY_ALGORITHM_NOT_UNIQUE",
                    rule.code() + " is not unique, so masked key values could collide"));
        }
        // A blank consistency key counts as missing.
        if (algorithm.keyed()
                && (rule.consistencyKey() == null || rule.consistencyKey().isBlank())) {
            out.add(new Problem("MISSING_CONSISTENCY_KEY",
                    rule.code() + " needs a consistency key"));
        }
        // An algorithm with a generation or with any constrained parameter is validated by
        // GeneratorValidation. Only the others get the simple required-parameter check.
        boolean validated = algorithm.generation() != null
                || algorithm.parameters().stream().anyMatch(p -> p.constraints() != null);
        if (!validated) {
            algorithm.parameters().stream()
                    .filter(p -> p.required() && !rule.parameters().containsKey(p.name()))
                    .forEach(p -> out.add(new Problem(
                            "ALGORITHM_PARAMETERS",
                            rule.code() + " needs a " + p.name())));
        }
        if (validated) {
            // Capacity problems become GENERATOR_LENGTH and all others GENERATOR_PARAMETER.
            // Converting the definitions throws when a parameter type names no GeneratorParameter
            // type.
            GeneratorValidation.problems(
                            algorithm.parameters().stream()
                                    .map(Algorithm.Parameter::definition)
                                    .toList(),
                            algorithm.generation() == null
                                    ? 0 : algorithm.generation().minimumLength(),
                            column.capacity(),
                            rule.parameters())
                    .forEach(problem -> out.add(new Problem(
                            problem.code() == GeneratorValidation.Code.CAPACITY
                                    ? "GENERATOR_LENGTH" : "GENERATOR_PARAMETER",
                            problem.message())));
        }
        if (!column.nullable() && rule.code().equals(NULL)) {
            out.add(new Problem("NULL_NOT_ALLOWED", "The column does not accept NULL"));
        }
        // Only FAKE_EMAIL version 2 with a String domain is checked. The generator's exception
        // message becomes the problem text.
        if (rule.code().equals("FAKE_EMAIL") && rule.version() == 2
                && rule.parameters().get("domain") instanceof String domain) {
            try {
                EmailGenerator.requireValidDomain(domain);
            } catch (IllegalArgumentException e) {
                out.add(new Problem("GENERATOR_PARAMETER", e.getMessage()));
            }
        }

        // Only TEXT columns on the exact engine name "oracle" are checked.
        if (column.engine().equals(ColumnFacts.ORACLE)
                && column.valueType() == ValueType.TEXT
                && givesEmptyText(rule)) {
            out.add(new Problem("EMPTY_TEXT_ON_ORACLE",
                    "Oracle stores an empty text as NULL, so the rule must not give an empty text"));
        }
        return out;
    }

    /** Whether the rule always gives the empty text, which Oracle stores as NULL. */
    static boolean givesEmptyText(RuleSpec rule) {
        // Only a CONSTANT rule whose value parameter is exactly the empty string is detected.
        return rule.code().equals(CONSTANT) && "".equals(rule.parameters().get("value"));
    }
}
