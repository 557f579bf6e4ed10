package com.torneren.tdp.data.generation.banking;

import com.torneren.tdp.data.generation.GeneratorParameter;

import java.util.List;

/**
 * Shared {@code sourceFormat} parameter of the banking identifiers.
 */
public enum BankingInput {
    /** Create a replacement that can follow the country and format of a valid source value. */
    AUTO,
    /** Ignore the source format. Other column types default to it. */
    TEXT;

    /**
     * Shared by both banking generators so the name and choices stay identical; their config()
     * parses the value with BankingInput.valueOf, which throws for any name other than AUTO or
     * TEXT.
     */
    static GeneratorParameter parameter() {
        return GeneratorParameter.string("sourceFormat", "AUTO",
                        "AUTO generates a replacement and can use the country and format of a valid source identifier. "
                                + "TEXT ignores the source format. Other column types default to TEXT.")
                .constrained(new GeneratorParameter.Constraints(
                        List.of(new GeneratorParameter.Choice("AUTO", 0),
                                new GeneratorParameter.Choice("TEXT", 0)),
                        null, null, false, false, null, "TEXT"));
    }
}
