/*
 * Keeps one facts publication per generation of a source, pairing the generation number with the
 * highest audited object revision and the scan publish time. current reads the source's
 * generation, the matching publication and counts of RUNNING and HELD runs in one query. require
 * and sharesStructure let callers check that a generation they hold still exists, and whether it
 * shares the current structure revision. publish and retained must run inside a caller's
 * transaction: publish advances the generation and stores its publication, and retained drops
 * publications from older generations.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.FactsPublication;
import com.torneren.tdp.indexer.store.jpa.ScanRun;
import com.torneren.tdp.indexer.store.jpa.Source;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Tracks and resolves the facts publications of each source's generations. */
@Service
@Transactional(readOnly = true)
public class SourceFactsPublications {
    private final EntityManager em;

    SourceFactsPublications(EntityManager em) {
        this.em = em;
    }

    public record Basis(long generation, long revision, Instant scanPublishedAt,
                        UUID publicationId) {}
    public record State(Basis basis, boolean scanRunning, boolean confirmationPending) {}

    public State current(UUID sourceId) {
        List<Object[]> row = em.createQuery("""
                        select s.factsGeneration, p.revision, p.scanPublishedAt, p.id,
                               (select count(r.id) from ScanRun r
                                where r.sourceId = s.id and r.status = 'RUNNING'),
                               (select count(r.id) from ScanRun r
                                where r.sourceId = s.id and r.status = 'HELD')
                        from Source s
                        left join FactsPublication p
                          on p.sourceId = s.id and p.generation = s.factsGeneration
                        where s.id = :source
                        """, Object[].class)
                .setParameter("source", sourceId).getResultList();
        // The left join yields a row whenever the source exists, so an empty list means the source
        // itself is missing.
        if (row.isEmpty()) throw new StoreException("NOT_FOUND", "Source not found");
        var generation = (Long) row.getFirst()[0];
        // A positive generation must have its publication row; only generation 0 may lack one.
        if (generation > 0L && row.getFirst()[1] == null) {
            throw new IllegalStateException("The current facts publication is missing");
        }
        // With no publication, revision falls back to 0 and the publish time and id below are
        // null.
        var revision = row.getFirst()[1] == null ? 0L : (Long) row.getFirst()[1];
        // The count subqueries return Long; any RUNNING run sets scanRunning, and any HELD run
        // sets confirmationPending.
        return new State(new Basis(generation, revision,
                (Instant) row.getFirst()[2], (UUID) row.getFirst()[3]),
                (Long) row.getFirst()[4] > 0L, (Long) row.getFirst()[5] > 0L);
    }

    public Basis require(UUID sourceId, long generation) {
        // Generation 0 is accepted only while the source has published nothing; once the source
        // has advanced, a caller holding 0 gets CONTEXT_CHANGED.
        if (generation == 0L) {
            var current = current(sourceId).basis();
            if (current.generation() == 0L) return current;
        } else {
            // Any other generation must still have its publication, which retained removes once
            // the generation is older than the current one.
            var publication = find(sourceId, generation);
            if (publication != null) return basis(generation, publication);
        }
        throw new StoreException("CONTEXT_CHANGED",
                "This facts generation is no longer available");
    }

    public boolean sharesStructure(UUID sourceId, Basis current, long knownGeneration,
                                   UUID knownPublicationId) {
        // Only an older, positive generation can share structure; e.g. with current generation 5,
        // known 3 is looked up, while known 0 or 5 returns false at once.
        if (knownGeneration <= 0L || knownGeneration >= current.generation()) return false;
        var known = find(sourceId, knownGeneration);
        // The caller's publication id must match the stored one, and the stored revision must
        // equal the current revision.
        return known != null && known.id().equals(knownPublicationId)
                && known.revision() == current.revision();
    }

    /**
     * MANDATORY throws when no transaction is active; this method-level annotation replaces the
     * class's read-only setting, so the insert can be written.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void publish(Source source, ScanRun run, Instant at) {
        // The source's highest audit revision becomes the publication's revision; a null result,
        // when no audited object rows exist, becomes 0.
        var revision = em.createNativeQuery(
                        "select max(rev) from ind_db_object_aud where source_id = :source")
                .setParameter("source", source.getId()).getSingleResult();
        var generation = advance(source, revision == null ? 0L : ((Number) revision).longValue(), at);
        run.publishFacts(generation);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void retained(Source source) {
        em.createQuery("""
                        delete from FactsPublication p
                        where p.sourceId = :source and p.generation < :current
                        """).setParameter("source", source.getId())
                .setParameter("current", source.getFactsGeneration()).executeUpdate();
    }

    private static Basis basis(long generation, FactsPublication publication) {
        return new Basis(generation, publication.revision(), publication.scanPublishedAt(),
                publication.id());
    }

    private FactsPublication find(UUID sourceId, long generation) {
        return em.createQuery("""
                        from FactsPublication p
                        where p.sourceId = :source and p.generation = :generation
                        """, FactsPublication.class)
                .setParameter("source", sourceId).setParameter("generation", generation)
                .getSingleResultOrNull();
    }

    private long advance(Source source, long revision, Instant scanPublishedAt) {
        // The generation is first incremented on the source entity, and the new publication is
        // persisted under that number; both are written with the caller's transaction.
        long generation = source.advanceFactsGeneration();
        em.persist(new FactsPublication(source.getId(), generation, revision, scanPublishedAt));
        return generation;
    }
}
