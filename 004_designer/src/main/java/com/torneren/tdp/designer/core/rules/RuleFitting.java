package com.torneren.tdp.designer.core.rules;

import java.util.List;

/** Completes a rule with context defaults, then fits it to the recognized source. */
public final class RuleFitting {

    private RuleFitting() {
    }

    public static RuleSpec apply(
            RuleSpec spec,
            Algorithm algorithm,
            List<SourceFollowing.Recognized> recognized,
            boolean key) {
        // Context defaults run first, so source following sees the completed mode. Only the
        // resulting spec is returned.
        return SourceFollowing.apply(ContextDefaults.complete(spec, key), algorithm, recognized).spec();
    }
}
