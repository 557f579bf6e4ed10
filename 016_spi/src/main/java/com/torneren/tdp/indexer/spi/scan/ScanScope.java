/*
 * Decides whether a schema, table or column falls inside one scan, using immutable lists of
 * inclusion and exclusion rules. A name is in scope when no exclusion rule fires for it and either
 * there are no inclusions or some inclusion accepts it. Each deeper check first repeats the
 * shallower ones. An optional observer, attached through observingExclusions, is told about fired
 * exclusion rules. forSchema and restrictedBy derive new scopes from an existing one.
 */
package com.torneren.tdp.indexer.spi.scan;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Explicit schema/table/column inclusions and exclusions for one scan operation. */
public final class ScanScope {
    private final List<ScopeRule> inclusions;
    private final List<ScopeRule> exclusions;
    private final Consumer<ScopeRule> matched;

    @ConstructorProperties({"inclusions", "exclusions"})
    public ScanScope(List<ScopeRule> inclusions, List<ScopeRule> exclusions) {
        this(inclusions, exclusions, (Consumer<ScopeRule>) null);
    }

    private ScanScope(List<ScopeRule> inclusions, List<ScopeRule> exclusions,
                      Consumer<ScopeRule> matched) {
        // A null list means no rules, and List.copyOf rejects null rule elements and detaches the
        // scope from later caller edits.
        this.inclusions = inclusions == null ? List.of() : List.copyOf(inclusions);
        this.exclusions = exclusions == null ? List.of() : List.copyOf(exclusions);
        this.matched = matched;
        // Each list is capped at 200 rules, checked after copying.
        if (this.inclusions.size() > 200 || this.exclusions.size() > 200) {
            throw new IllegalArgumentException("At most 200 inclusions and 200 exclusions are allowed");
        }
    }

    public List<ScopeRule> getInclusions() { return inclusions; }

    public List<ScopeRule> getExclusions() { return exclusions; }

    public List<ScopeRule> inclusions() { return inclusions; }

    public List<ScopeRule> exclusions() { return exclusions; }

    public ScanScope observingExclusions(Consumer<ScopeRule> observer) {
        // The copy keeps both rule lists and differs only in reporting fired exclusions to the
        // observer.
        return new ScanScope(inclusions, exclusions, Objects.requireNonNull(observer));
    }

    @Override
    public boolean equals(Object other) {
        // The observer is left out of equality and hashing, so observed and plain copies compare
        // equal.
        return other instanceof ScanScope scope && inclusions.equals(scope.inclusions)
                && exclusions.equals(scope.exclusions);
    }

    @Override
    public int hashCode() { return Objects.hash(inclusions, exclusions); }

    public ScanScope(List<String> schemas, List<String> include, List<String> exclude) {
        // Schema names become EXACT inclusions and include patterns become GLOB inclusions, while
        // exclude patterns become GLOB exclusions; every rule built here is schema-only.
        this(schemaRules(schemas, include), schemaRules(List.of(), exclude));
    }

    private static List<ScopeRule> schemaRules(List<String> exact, List<String> globs) {
        ArrayList<ScopeRule> rules = new ArrayList<>();
        if (exact != null) for (String s : exact) rules.add(new ScopeRule(new NameMatcher(NameMatcher.MatchType.EXACT, s), null, null));
        if (globs != null) for (String s : globs) rules.add(new ScopeRule(new NameMatcher(NameMatcher.MatchType.GLOB, s), null, null));
        return rules;
    }

    public static ScanScope all() { return new ScanScope(List.of(), List.of()); }

    /** Creates an exact schema scope without wildcard expansion or trimming. */
    public static ScanScope exactly(String schema) {
        return new ScanScope(List.of(new ScopeRule(new NameMatcher(NameMatcher.MatchType.EXACT, schema), null, null)), List.of());
    }

    public static ScanScope matching(String... patterns) {
        return new ScanScope(schemaRules(List.of(), List.of(patterns)), List.of());
    }

    /** Creates the exact child scope for one schema. */
    public ScanScope forSchema(String schema) {
        // The child keeps only the parent inclusions that accept this schema, swapping their
        // schema part for an exact matcher and keeping their table and column parts. With no
        // parent inclusions it gets one schema-only rule. Exclusions and the observer carry over
        // unchanged.
        if (!includes(schema)) throw new IllegalArgumentException("Schema is outside the scope");
        NameMatcher exact = new NameMatcher(NameMatcher.MatchType.EXACT, schema);
        return new ScanScope(inclusions.isEmpty() ? List.of(new ScopeRule(exact, null, null))
                : inclusions.stream().filter(r -> r.acceptsSchema(schema))
                .map(r -> new ScopeRule(exact, r.table(), r.column())).toList(), exclusions, matched);
    }

    public ScanScope restrictedBy(ScanScope source) {
        // Source exclusions come first and record equality drops duplicates; the result keeps this
        // scope's inclusions but has no observer.
        LinkedHashSet<ScopeRule> rules = new LinkedHashSet<>(source.exclusions);
        rules.addAll(exclusions);
        return new ScanScope(inclusions, List.copyOf(rules));
    }

    public boolean includes(String schema) {
        // Exclusions are tested with null table and column, and a NameMatcher never excludes null,
        // so only rules without table and column parts can exclude a whole schema.
        return !excluded(schema, null, null)
                && (inclusions.isEmpty() || inclusions.stream().anyMatch(r -> r.acceptsSchema(schema)));
    }

    public boolean includesTable(String schema, String table) {
        // An inclusion with only a schema part accepts every table in that schema.
        return includes(schema) && !excluded(schema, table, null)
                && (inclusions.isEmpty() || inclusions.stream().anyMatch(r -> r.acceptsTable(schema, table)));
    }

    public boolean includesColumn(String schema, String table, String column) {
        return includesTable(schema, table)
                && !excluded(schema, table, column)
                && (inclusions.isEmpty() || inclusions.stream().anyMatch(r -> r.matchesColumn(schema, table, column)));
    }

    private boolean excluded(String schema, String table, String column) {
        boolean excluded = false;
        for (ScopeRule rule : exclusions) {
            if (!rule.excludes(schema, table, column)) continue;
            // Without an observer the first matching rule decides; with one, every matching rule
            // is reported before true is returned.
            if (matched == null) return true;
            matched.accept(rule);
            excluded = true;
        }
        return excluded;
    }
}
