/*
 * Holds an immutable coverage snapshot: rows keyed by profile and category, each with value,
 * generated and per-source counts, plus a city count per country. Lookups scan the row list in
 * order and take the first match, so a duplicate profile and category pair hides any later row.
 */
package com.torneren.tdp.data;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Summary of catalog coverage per profile and category, with city counts per country. */
public record CatalogCoverage(String catalogVersion, List<Row> rows, Map<String, Integer> citiesByCountry) {

    public record Row(String profile,
                      DataCategory category,
                      int values,
                      int generated,
                      Map<String, Integer> sources) {

        public Row {
            sources = Map.copyOf(sources);
        }
    }

    public CatalogCoverage {
        rows = List.copyOf(rows);
        citiesByCountry = Map.copyOf(citiesByCountry);
    }

    public Optional<Row> row(String profile, DataCategory category) {
        return rows.stream()
                .filter(row -> row.profile().equals(profile) && row.category() == category)
                .findFirst();
    }

    public int generated(String profile, DataCategory category) {
        // Returns 0 when no row matches, so missing coverage reads as zero generated values.
        return row(profile, category).map(Row::generated).orElse(0);
    }

    public List<String> profiles() {
        // Keeps profiles in first-seen row order, because distinct preserves stream order.
        return rows.stream().map(Row::profile).distinct().toList();
    }
}
