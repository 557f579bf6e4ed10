/*
 * Carries the reason a value was refused as a Code next to the message, so callers can tell a
 * conversion that does not exist from a value that overflows the target without parsing text.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

/**
 * A value that a target column cannot store. It is not an IllegalArgumentException, so
 * ValueConversion does not re-classify it when it passes through its range handler.
 */
public final class ConversionException extends RuntimeException {

    /** Why the value was refused. */
    public enum Code {
        /** No conversion exists, or the value has no meaning in the target. */
        INVALID_VALUE,
        /** The conversion exists, but the value exceeds the target's limits. */
        VALUE_OUT_OF_RANGE
    }

    private final Code code;

    public ConversionException(Code code, String message) {
        super(message);
        // A null code is refused here, so code() never returns null.
        this.code = Objects.requireNonNull(code, "code");
    }

    public Code code() {
        return code;
    }
}
