package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

/**
 * The fidelity of a cross-dialect type mapping: {@code EXACT} preserves the source
 * type's value set, {@code LOSSY} represents it approximately, {@code NONE} can hold
 * nothing meaningful. Fits combine with {@link #and}. {@code reason} is the
 * human-facing explanation for {@code LOSSY} and {@code NONE}.
 */
public record Fit(Fit.Level level, String reason) {

    public enum Level { EXACT, LOSSY, NONE }

    public static final Fit EXACT = new Fit(Level.EXACT, null);

    public Fit {
        Objects.requireNonNull(level, "level");
        // An inexact fit must say why.
        if (level != Level.EXACT) {
            Objects.requireNonNull(reason, "reason");
        }
    }

    public static Fit lossy(String reason) {
        return new Fit(Level.LOSSY, reason);
    }

    public static Fit none(String reason) {
        return new Fit(Level.NONE, reason);
    }

    /** The weaker of two fits: the chain is only as faithful as its worst link. */
    public Fit and(Fit other) {
        // This relies on Level being declared in order of increasing loss: EXACT, LOSSY, NONE. On
        // a tie this fit is kept, so lossy("a").and(lossy("b")) keeps the reason "a".
        return other.level.ordinal() > level.ordinal() ? other : this;
    }

    /** True when data may still flow, i.e. the fit is not {@code NONE}. */
    public boolean usable() {
        return level != Level.NONE;
    }
}
