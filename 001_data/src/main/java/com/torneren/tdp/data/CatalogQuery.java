/*
 * Describes one catalog request as a category, facet sets and a maximum length. The constructor
 * copies each set, checks the format of every value, and rejects a null category or a length below
 * 1. The with methods build new queries through the same constructor, so changed values are
 * checked again.
 */
package com.torneren.tdp.data;

import java.util.Set;

/** Request facets. Empty sets mean no restriction. */
public record CatalogQuery(DataCategory category,
                           Set<String> profiles,
                           Set<String> countries,
                           Set<String> scripts,
                           Set<String> labelLanguages,
                           int maxLength) {

    public CatalogQuery(DataCategory category,
                        Set<String> profiles,
                        Set<String> countries,
                        Set<String> scripts,
                        Set<String> labelLanguages,
                        int maxLength) {
        if (category == null || maxLength < 1) {
            throw new IllegalArgumentException("Invalid catalog query");
        }
        // Copying first means the checks run on the stored snapshot. Set.copyOf throws on a null
        // set or element.
        profiles = Set.copyOf(profiles);
        countries = Set.copyOf(countries);
        scripts = Set.copyOf(scripts);
        labelLanguages = Set.copyOf(labelLanguages);
        // Accepted forms: profiles such as 'en' or 'pt_BR', two upper-case country letters, script
        // names such as LATIN, and language tags such as 'sr-Latn'.
        if (profiles.stream().anyMatch(value -> !value.matches("[a-z]{2,3}(?:_[A-Za-z]+)?"))
                || countries.stream().anyMatch(value -> !value.matches("[A-Z]{2}"))
                || scripts.stream().anyMatch(value -> !value.matches("[A-Z_]+"))
                || labelLanguages.stream().anyMatch(value -> !value.matches("[a-z]{2,3}(?:-[A-Za-z0-9]+)*"))) {
            throw new IllegalArgumentException("Invalid catalog facet");
        }
        this.category = category;
        this.profiles = profiles;
        this.countries = countries;
        this.scripts = scripts;
        this.labelLanguages = labelLanguages;
        this.maxLength = maxLength;
    }

    public static CatalogQuery all(DataCategory category) {
        // Integer.MAX_VALUE stands for no length limit, because 0 would fail the length check.
        return new CatalogQuery(category, Set.of(), Set.of(), Set.of(), Set.of(), Integer.MAX_VALUE);
    }

    public CatalogQuery withProfiles(Set<String> values) {
        return new CatalogQuery(category, values, countries, scripts, labelLanguages, maxLength);
    }

    public CatalogQuery withLength(int length) {
        return new CatalogQuery(category, profiles, countries, scripts, labelLanguages, length);
    }

    public CatalogQuery withCategory(DataCategory value) {
        return new CatalogQuery(value, profiles, countries, scripts, labelLanguages, maxLength);
    }
}
