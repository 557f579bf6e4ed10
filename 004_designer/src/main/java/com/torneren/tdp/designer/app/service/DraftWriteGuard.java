/*
 * Serializes draft writes through a single guard row with key "MASKING", locked with
 * PESSIMISTIC_WRITE. lock waits for other writers, while lockNowait fails fast with
 * STATUS_CONFLICT. Both raise the change sequence on the managed entity, so the increment is
 * written when the persistence context flushes. Pessimistic locks need an active transaction and
 * are held until it ends.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.DraftGuardEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PessimisticLockException;

import java.util.Map;

import org.springframework.stereotype.Service;

/** One database row serializes draft writes. */
@Service
public class DraftWriteGuard {
    private final EntityManager em;

    public DraftWriteGuard(EntityManager em) { this.em = em; }

    /** Locks the guard row, waiting for other writers, and bumps its change sequence. */
    public void lock() {
        // acquire throws IllegalStateException when the guard row is missing, before any
        // increment.
        acquire().changeSequence += 1;
    }

    /** Locks without waiting; a held lock is reported as a status conflict. */
    public void lockNowait() {
        try {
            // A lock timeout hint of 0 asks for no waiting; whether it is honoured depends on the
            // JPA provider and the database.
            var guard = em.find(DraftGuardEntity.class, "MASKING",
                LockModeType.PESSIMISTIC_WRITE,
                Map.of("jakarta.persistence.lock.timeout", 0));
            // A missing row is a setup error, not a conflict, so it is not turned into
            // STATUS_CONFLICT.
            if (guard == null)
                throw new IllegalStateException("Draft write guard is missing");
            guard.changeSequence += 1;
        } catch (LockTimeoutException | PessimisticLockException e) {
            throw new DesignerException("STATUS_CONFLICT",
                "Another draft write is active; retry with current permissions");
        }
    }

    public DraftGuardEntity acquire() {
        var guard = em.find(DraftGuardEntity.class, "MASKING",
            LockModeType.PESSIMISTIC_WRITE);
        if (guard == null)
            throw new IllegalStateException("Draft write guard is missing");
        return guard;
    }

    /**
     * Plain read without a lock, so the value may change before the caller uses it.
     */
    public long version() { return em.find(DraftGuardEntity.class,
        "MASKING").version; }
}
