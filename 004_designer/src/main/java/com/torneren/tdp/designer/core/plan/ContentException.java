package com.torneren.tdp.designer.core.plan;

/** A validation error in plan content. */
public final class ContentException extends RuntimeException {
    /**
     * This is unchecked. FrozenContent.of also wraps hashing argument errors in this type.
     */
    public ContentException(String message) { super(message); }
}
