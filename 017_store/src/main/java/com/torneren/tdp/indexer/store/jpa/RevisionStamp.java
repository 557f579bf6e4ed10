package com.torneren.tdp.indexer.store.jpa;

import java.util.UUID;
import java.util.function.Supplier;

import org.hibernate.envers.RevisionListener;

/** Stamps every new Envers revision with the run, user and issuer set for the current thread, if any. */
public class RevisionStamp implements RevisionListener {

    /**
     * Held per thread, so work handed to another thread inside with() is not stamped.
     */
    private static final ThreadLocal<Cause> CURRENT = new ThreadLocal<>();

    private record Cause(UUID runId, String user, String issuer) {
    }

    /** Runs {@code work} with {@code runId} and {@code user} stamped on the revisions it writes, without an issuer; calls nest. */
    public static <T> T with(UUID runId, String user, Supplier<T> work) {
        return with(runId, user, null, work);
    }

    /**
     * Same as the three-argument form, with an issuer.
     */
    public static <T> T with(UUID runId, String user, String issuer, Supplier<T> work) {
        // The outer cause is saved so a nested call restores it on exit instead of clearing it.
        Cause previous = CURRENT.get();
        CURRENT.set(new Cause(runId, user, issuer));
        try {
            return work.get();
        } finally {
            // The value is removed at the outermost level, so pooled threads keep nothing
            // afterwards.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    @Override
    public void newRevision(Object revisionEntity) {
        Cause cause = CURRENT.get();
        // Revisions written outside with() keep null run, user and issuer.
        if (cause != null) {
            ((Revision) revisionEntity).stamp(cause.runId(), cause.user(), cause.issuer());
        }
    }
}
