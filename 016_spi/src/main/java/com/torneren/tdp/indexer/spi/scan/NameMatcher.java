/*
 * Wraps one identifier pattern of a chosen match type and compiles it once, in the constructor,
 * into a Pattern used for whole-name matching. Exact literals are quoted, globs are translated
 * piece by piece into quoted literals and wildcards, and regular expressions are compiled as
 * given. Equality and hashing depend only on type and pattern text, so the compiled Pattern is
 * derived state.
 */
package com.torneren.tdp.indexer.spi.scan;

import java.beans.ConstructorProperties;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A typed identifier pattern. {@link MatchType#GLOB} supports only {@code *} and {@code ?};
 * regular expressions must be explicitly selected and compile with Java's built-in syntax.
 */
public final class NameMatcher {
    public enum MatchType { EXACT, GLOB, REGEX }

    private final MatchType matchType;
    private final String pattern;
    private final Pattern compiled;

    /** True when this matcher excludes {@code name}: exact literals compare case-insensitively,
     *  globs use their wildcard translation, and regular expressions use Java's {@link Pattern#matches} semantics. */
    boolean excludes(String name) {
        // Exact exclusion ignores case here, but matches on an EXACT matcher is case-sensitive
        // because its quoted pattern is compiled without flags; a null name yields false on both
        // paths.
        return matchType == MatchType.EXACT ? pattern.equalsIgnoreCase(name) : matches(name);
    }

    @ConstructorProperties({"matchType", "pattern"})
    public NameMatcher(MatchType matchType, String pattern) {
        // Blank patterns and patterns longer than 512 characters are rejected before anything is
        // compiled.
        if (matchType == null || pattern == null || pattern.isBlank() || pattern.length() > 512) {
            throw new IllegalArgumentException("A match type and a pattern of 1 to 512 characters are required");
        }
        this.matchType = matchType;
        this.pattern = pattern;
        try {
            compiled = switch (matchType) {
                case EXACT -> Pattern.compile(Pattern.quote(pattern));
                case GLOB -> {
                    StringBuilder literal = new StringBuilder();
                    StringBuilder output = new StringBuilder();
                    // Runs of literal characters are buffered and quoted as one piece, so ab*c?
                    // becomes \Qab\E.*\Qc\E. and matches ABxyzcd.
                    for (char c : pattern.toCharArray()) {
                        if (c == '*' || c == '?') {
                            if (!literal.isEmpty()) output.append(Pattern.quote(literal.toString()));
                            literal.setLength(0);
                            output.append(c == '*' ? ".*" : ".");
                        } else literal.append(c);
                    }
                    if (!literal.isEmpty()) output.append(Pattern.quote(literal.toString()));
                    // Only globs get case-insensitive Unicode matching, and DOTALL lets * and ?
                    // match line breaks as well.
                    yield Pattern.compile(output.toString(),
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
                }
                case REGEX -> Pattern.compile(pattern);
            };
        } catch (PatternSyntaxException e) {
            // Quoted EXACT and GLOB forms always compile, so this rethrows REGEX syntax errors as
            // IllegalArgumentException with only the description.
            throw new IllegalArgumentException("Invalid regular expression: " + e.getDescription());
        }
    }

    public MatchType getMatchType() { return matchType; }

    public String getPattern() { return pattern; }

    public MatchType matchType() { return matchType; }

    public String pattern() { return pattern; }

    /** Complete-name matching. */
    public boolean matches(String name) { return name != null && compiled.matcher(name).matches(); }

    @Override public boolean equals(Object other) {
        return other instanceof NameMatcher m && matchType == m.matchType && pattern.equals(m.pattern);
    }
    @Override public int hashCode() { return Objects.hash(matchType, pattern); }
}
