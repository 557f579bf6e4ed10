/*
 * Checks ScanScope's include and exclude rules at schema, table and column level, child scopes
 * made for one schema, the exclusion listener, and the input checks in NameMatcher, ScopeRule and
 * ScanScope.
 */
package com.torneren.tdp.indexer.spi.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.indexer.spi.scan.NameMatcher.MatchType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScanScopeTest {

    private static NameMatcher exact(String name) {
        return new NameMatcher(MatchType.EXACT, name);
    }

    private static NameMatcher glob(String pattern) {
        return new NameMatcher(MatchType.GLOB, pattern);
    }

    @Test
    void includesAndExcludesByRule() {
        // Includes any schema matching sales*. Excludes tmp_* tables in every schema, the
        // SALES_ARCHIVE schema, and column secret of sales.orders.
        var scope = new ScanScope(
            List.of(new ScopeRule(glob("sales*"), null, null)),
            List.of(new ScopeRule(null, glob("tmp_*"), null),
                new ScopeRule(exact("SALES_ARCHIVE"), null, null),
                new ScopeRule(exact("sales"), exact("orders"), exact("secret"))));
        // Glob inclusion ignores case, so Sales matches sales*.
        assertThat(scope.includes("Sales")).isTrue();
        assertThat(scope.includes("hr")).isFalse();
        // Exact exclusions ignore case.
        assertThat(scope.includes("sales_archive")).isFalse();
        assertThat(scope.includesTable("sales", "orders")).isTrue();
        // The tmp_* glob also ignores case and excludes TMP_load.
        assertThat(scope.includesTable("sales", "TMP_load")).isFalse();
        // A rule naming schema, table and column excludes only that column; the table's other
        // columns stay in.
        assertThat(scope.includesColumn("sales", "orders", "secret")).isFalse();
        assertThat(scope.includesColumn("sales", "orders", "total")).isTrue();
        assertThat(ScanScope.all().includesColumn("any", "t", "c")).isTrue();
    }

    @Test
    void exactInclusionsAreCaseSensitiveAndChildScopesNarrow() {
        // EXACT inclusion of App does not match app, and the glob user? needs exactly one
        // character after user.
        var scope = new ScanScope(List.of(new ScopeRule(exact("App"), glob("user?"), null)), List.of());
        assertThat(scope.includes("app")).isFalse();
        var child = scope.forSchema("App");
        assertThat(child.includesTable("App", "users")).isTrue();
        assertThat(child.includesTable("App", "user")).isFalse();
        // forSchema refuses a schema that the scope does not include.
        assertThatThrownBy(() -> scope.forSchema("other")).isInstanceOf(IllegalArgumentException.class);

        var seen = new ArrayList<ScopeRule>();
        var rule = new ScopeRule(glob("x*"), null, null);
        // Both exclusion rules match xy, and the listener receives each match in rule order, x*
        // first.
        var observed = new ScanScope(List.of(), List.of(rule, new ScopeRule(glob("xy"), null, null)))
            .observingExclusions(seen::add);
        assertThat(observed.includes("xy")).isFalse();
        assertThat(seen).hasSize(2).first().isEqualTo(rule);
    }

    @Test
    void matchersAndRulesRefuseBadInput() {
        // REGEX matching is case-sensitive.
        assertThat(new NameMatcher(MatchType.REGEX, "ord(er)?s").matches("orders")).isTrue();
        assertThat(new NameMatcher(MatchType.REGEX, "ord(er)?s").matches("ORDERS")).isFalse();
        // In a glob the dot is literal, not any character.
        assertThat(glob("a.b").matches("axb")).isFalse();
        assertThatThrownBy(() -> new NameMatcher(MatchType.REGEX, "("))
            .hasMessageStartingWith("Invalid regular expression");
        // A blank pattern is refused.
        assertThatThrownBy(() -> new NameMatcher(MatchType.GLOB, " "))
            .isInstanceOf(IllegalArgumentException.class);
        // A rule must name at least one of schema, table or column.
        assertThatThrownBy(() -> new ScopeRule(null, null, null)).isInstanceOf(IllegalArgumentException.class);
        // 201 inclusion rules exceed the allowed count.
        var many = Collections.nCopies(201, new ScopeRule(exact("s"), null, null));
        assertThatThrownBy(() -> new ScanScope(many, List.of())).isInstanceOf(IllegalArgumentException.class);
    }
}
