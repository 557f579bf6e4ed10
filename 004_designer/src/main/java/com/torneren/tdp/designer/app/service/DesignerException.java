/*
 * Business failure whose code is what callers here act on: ChangeReviews checks it, and
 * DesignerTiming reports it as the failure code. A flag tells callers whether cached facts may
 * still be used.
 */
package com.torneren.tdp.designer.app.service;

/** Stable business failure with an HTTP-neutral code. */
public final class DesignerException extends RuntimeException {
    private final String code;
    private final boolean allowsCachedFacts;

    public DesignerException(String code, String message) {
        // The two-argument form leaves allowsCachedFacts false.
        this(code, message, false);
    }

    public DesignerException(String code, String message, boolean allowsCachedFacts) {
        super(message);
        this.code = code;
        this.allowsCachedFacts = allowsCachedFacts;
    }

    public boolean allowsCachedFacts() {
        return allowsCachedFacts;
    }

    public String code() {
        return code;
    }
}
