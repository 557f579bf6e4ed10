/*
 * Writes and reads audit events through JPA. record validates the actor with AuditDetails.actor,
 * looks up its issuer, sanitizes the details, saves and flushes, then converts the entity with
 * map. list builds a JPQL query with optional time and action filters, returns the newest events
 * first and converts them with the same map.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.AuditEvent;
import com.torneren.tdp.indexer.store.jpa.AuditEventRepository;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Public audit boundary: validates actors and sanitizes details before writing. */
@Service
@Transactional
public class AuditStore {

    /**
     * Must match AuditDetails.SYSTEM: issuer skips the lookup for it and actor accepts it without
     * a prefix.
     */
    public static final String SYSTEM = "system";
    public static final int MAX_LIMIT = 1000;

    private final AuditEventRepository events;
    private final EntityManager em;
    /**
     * Resolved on every call; with no ActorIssuers bean, issuer falls back to ActorIssuers.NONE
     * and yields null.
     */
    private final ObjectProvider<ActorIssuers> issuers;

    AuditStore(
            AuditEventRepository events, EntityManager em,
            ObjectProvider<ActorIssuers> issuers) {
        this.events = events;
        this.em = em;
        this.issuers = issuers;
    }

    public String issuer(String actor) {
        return actor == null || actor.equals(SYSTEM) ? null :
                issuers.getIfAvailable(() -> ActorIssuers.NONE).issuer(actor);
    }

    public AuditRecord record(String actor, AuditAction action, String objectType, UUID objectId,
                              UUID runId, Map<String, ?> details) {
        // Arguments are evaluated left to right, so an invalid actor throws from
        // AuditDetails.actor before the issuer lookup or sanitizing runs.
        var event = events.save(new AuditEvent(
                AuditDetails.actor(actor), issuer(actor), action.name(), objectType, objectId, runId,
                AuditDetails.sanitize(details)));
        // Flushing forces the insert inside this call, so database errors are raised here rather
        // than at commit.
        em.flush();
        return map(event);
    }

    @Transactional(readOnly = true)
    public List<AuditRecord> list(Instant since, AuditAction action, int limit) {
        // "1 = 1" lets each optional filter be appended with "and"; values are bound as
        // parameters, not concatenated.
        var query = new StringBuilder("select e from AuditEvent e where 1 = 1");
        if (since != null) {
            query.append(" and e.occurredAt >= :since");
        }
        if (action != null) {
            query.append(" and e.action = :action");
        }
        // Ties on occurredAt are broken by id so the order is stable.
        query.append(" order by e.occurredAt desc, e.id desc");

        var statement = em.createQuery(query.toString(), AuditEvent.class);
        if (since != null) {
            statement.setParameter("since", since);
        }
        if (action != null) {
            statement.setParameter("action", action.name());
        }
        // The limit is clamped to 1..MAX_LIMIT, e.g. 0 becomes 1 and 5000 becomes 1000.
        return statement.setMaxResults(Math.clamp(limit, 1, MAX_LIMIT))
                .getResultStream().map(AuditStore::map).toList();
    }

    static AuditRecord map(AuditEvent e) {
        return new AuditRecord(e.getId(), e.getOccurredAt(), e.getActor(), e.getActorIssuer(),
                e.getAction(), e.getObjectType(), e.getObjectId(), e.getRunId(), e.getDetails());
    }
}
