package com.torneren.tdp.data;

import java.util.Set;

/** Preserves a source label in the original script together with its language tags. */
public record CatalogLabel(String value, Set<String> languages, boolean preferred, boolean generationEligible) {

    /**
     * Labels built with this form are eligible for generation.
     */
    public CatalogLabel(String value, Set<String> languages, boolean preferred) {
        this(value, languages, preferred, true);
    }

    public CatalogLabel {
        // A null or blank value is rejected. The languages are copied, so a null set throws.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Empty catalog label");
        }
        languages = Set.copyOf(languages);
    }
}
