/*
 * Validates and freezes one catalog value. The canonical constructor rejects a null or blank id, a
 * null category or an empty label list, then stores unmodifiable copies of each collection.
 */
package com.torneren.tdp.data;

import java.util.List;
import java.util.Set;

/**
 * Immutable catalog value. Entries hold source-backed labels, languages, profiles, and optional ISO3166 place scope.
 */
public record CatalogEntry(String id,
                           DataCategory category,
                           List<CatalogLabel> labels,
                           Set<String> profiles,
                           Set<String> countries,
                           Set<String> sourceIds,
                           boolean generationEligible) {

    public CatalogEntry(String id,
                        DataCategory category,
                        List<CatalogLabel> labels,
                        Set<String> profiles,
                        Set<String> countries,
                        Set<String> sourceIds,
                        boolean generationEligible) {
        // A null labels list fails with NullPointerException rather than IllegalArgumentException,
        // because isEmpty is called on it.
        if (id == null || id.isBlank() || category == null || labels.isEmpty()) {
            throw new IllegalArgumentException("Invalid catalog entry");
        }
        this.id = id;
        this.category = category;
        // List.copyOf and Set.copyOf throw on a null collection or null element, and Set.copyOf
        // collapses duplicates.
        this.labels = List.copyOf(labels);
        this.profiles = Set.copyOf(profiles);
        this.countries = Set.copyOf(countries);
        this.sourceIds = Set.copyOf(sourceIds);
        this.generationEligible = generationEligible;
    }
}
