/*
 * Holds the caps, score thresholds and name sets used during inference. Every instance goes
 * through the compact constructor, which checks ranges and lowercases both name sets; the
 * with-methods build a new record through it, so their values are checked too. defaults() gives
 * the standard configuration, and a with-method changes one field of it.
 */
package com.torneren.tdp.indexer.inference;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Strategy parameter: caps and thresholds for the inference. The sets are
 * normalized to lowercase so callers may pass any case.
 */
public record InferenceSettings(
        int maxKeyColumns,
        int maxKeyComponents,
        int maxKeyCandidatesPerTable,
        int maxLinkCandidatesPerChild,
        int maxPolymorphicParents,
        int maxNameMatches,
        int maxFallbackScan,
        double minKeyScore,
        double minLinkScore,
        long smallDomain,
        long minSampleRows,
        int minAbbreviation,
        boolean alternativeKeys,
        Set<String> tenantColumns,
        Set<String> genericNames) {

    public InferenceSettings {
        // Every cap and minAbbreviation must be at least 1; smallDomain and minSampleRows only
        // need to be non-negative, so 0 passes.
        if (maxKeyColumns < 1 || maxKeyComponents < 1 || maxKeyCandidatesPerTable < 1
                || maxLinkCandidatesPerChild < 1 || maxPolymorphicParents < 1
                || maxNameMatches < 1 || maxFallbackScan < 1 || minAbbreviation < 1
                || smallDomain < 0 || minSampleRows < 0) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        // Both bounds are inclusive: 0.0 and 1.0 pass, while -0.1 or 1.5 throw.
        if (minKeyScore < 0 || minKeyScore > 1 || minLinkScore < 0 || minLinkScore > 1) {
            throw new IllegalArgumentException("Scores must be in [0, 1]");
        }
        // Runs on every construction, including those from the with-methods, which pass in sets
        // that are already lowercase; lowercasing them again changes nothing.
        tenantColumns = normalize(tenantColumns);
        genericNames = normalize(genericNames);
    }

    /**
     * Locale.ROOT keeps the mapping independent of the default locale. Names that differ only in
     * case collapse into one, so {"ID", "id"} becomes {"id"}. A null set or a null element throws
     * NullPointerException.
     */
    private static Set<String> normalize(Set<String> names) {
        return names.stream().map(n -> n.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }

    /** Default tenant-column names. */
    public static final Set<String> DEFAULT_TENANT_COLUMNS = Set.of(
            "tenant", "tenant_id", "tenant_no", "tenant_nr", "tenant_code",
            "mandant", "mandant_id", "mandant_no", "mandant_nr",
            "mandator", "mandator_id",
            "client", "client_id", "client_no", "client_nr",
            "company", "company_id", "company_no", "company_nr", "company_code",
            "org_id", "organization_id", "organisation_id");

    /** Column names carrying no identifying information. */
    public static final Set<String> DEFAULT_GENERIC_NAMES = Set.of(
            "id", "key", "code", "no", "nr", "num", "number", "name",
            "type", "kind", "status", "state", "value", "uuid", "guid",
            "pk", "oid", "rowid", "seq", "ref", "flag", "text", "description");

    /**
     * Positional arguments, in order: key columns 3, key components 6, key candidates per table 3,
     * link candidates per child 3, polymorphic parents 5, name matches 32, fallback scan 256, key
     * and link score 0.30, smallDomain 10, minSampleRows 30, minAbbreviation 3, alternative keys
     * on.
     */
    public static InferenceSettings defaults() {
        return new InferenceSettings(3, 6, 3, 3, 5, 32, 256,
                0.30, 0.30, 10, 30, 3, true,
                DEFAULT_TENANT_COLUMNS, DEFAULT_GENERIC_NAMES);
    }

    /**
     * Copies every field but one; because this calls the canonical constructor,
     * withMaxLinkCandidatesPerChild(0) throws IllegalArgumentException.
     */
    public InferenceSettings withMaxLinkCandidatesPerChild(int value) {
        return new InferenceSettings(maxKeyColumns, maxKeyComponents, maxKeyCandidatesPerTable,
                value, maxPolymorphicParents, maxNameMatches, maxFallbackScan,
                minKeyScore, minLinkScore, smallDomain, minSampleRows, minAbbreviation,
                alternativeKeys, tenantColumns, genericNames);
    }

    /**
     * Same copy pattern; the new value must lie in [0, 1], so withMinLinkScore(1.2) throws.
     */
    public InferenceSettings withMinLinkScore(double value) {
        return new InferenceSettings(maxKeyColumns, maxKeyComponents, maxKeyCandidatesPerTable,
                maxLinkCandidatesPerChild, maxPolymorphicParents, maxNameMatches, maxFallbackScan,
                minKeyScore, value, smallDomain, minSampleRows, minAbbreviation,
                alternativeKeys, tenantColumns, genericNames);
    }

    /**
     * Same copy pattern for the alternativeKeys flag, which no check restricts.
     */
    public InferenceSettings withAlternativeKeys(boolean value) {
        return new InferenceSettings(maxKeyColumns, maxKeyComponents, maxKeyCandidatesPerTable,
                maxLinkCandidatesPerChild, maxPolymorphicParents, maxNameMatches, maxFallbackScan,
                minKeyScore, minLinkScore, smallDomain, minSampleRows, minAbbreviation,
                value, tenantColumns, genericNames);
    }
}
