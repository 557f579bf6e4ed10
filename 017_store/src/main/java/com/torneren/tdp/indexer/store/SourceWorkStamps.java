/*
 * Builds a change stamp for a source and takes row locks on it inside a caller's transaction. find
 * reads the work generation, the highest revision id and the published attempts of the source's
 * runs in one query, then hashes them into a fingerprint. The locking methods need an active
 * transaction and keep the lock until it ends. advanceForRun and lockCatalog either write a new
 * random work generation or only select the row for update.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.ScanRunRepository;
import com.torneren.tdp.indexer.store.jpa.Source;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Reads and advances the work stamp of a source. */
@Service
public class SourceWorkStamps {

  private final EntityManager em;
  private final JdbcTemplate jdbc;
  private final CatalogDialect dialect;
  private final ScanRunRepository runs;

  public SourceWorkStamps(
      EntityManager em, JdbcTemplate jdbc, CatalogDialect dialect, ScanRunRepository runs) {
    this.em = em;
    this.jdbc = jdbc;
    this.dialect = dialect;
    this.runs = runs;
  }

  /** The latest revision plus a fingerprint of the source's work generation and publications. */
  public record Stamp(long revision, String fingerprint) {}

  /**
   * Wraps find for callers that treat a missing source as an error, raising StoreException with
   * code NOT_FOUND.
   */
  @Transactional(readOnly = true)
  public Stamp current(UUID sourceId) {
    return find(sourceId)
        .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
  }

  @Transactional(readOnly = true)
  public Optional<Stamp> find(UUID sourceId) {
    Objects.requireNonNull(sourceId, "sourceId");
    // The revision column is the largest id in the whole Revision table. The third column sums
    // publishedAttempt over every ProfilePublication joined to a ScanRun of this source, and is
    // null when there are none.
    List<Object[]> rows = em.createQuery("""
        select s.workGeneration, (select max(r.id) from Revision r),
            (select sum(t.publishedAttempt) from ProfilePublication t, ScanRun scan
             where t.runId=scan.id and scan.sourceId=s.id)
        from Source s where s.id=:source
        """, Object[].class)
        .setParameter("source", sourceId)
        .getResultList();
    if (rows.isEmpty()) {
      return Optional.empty();
    }
    // Any result other than exactly one row with a UUID first column counts as not found, so a
    // source whose work generation is null throws rather than returning empty.
    if (rows.size() != 1 || !(rows.getFirst()[0] instanceof UUID generation)) {
      throw new StoreException("NOT_FOUND", "Source not found");
    }
    var revision = rows.getFirst()[1] == null ? 0L : ((Number) rows.getFirst()[1]).longValue();
    var attempts = rows.getFirst()[2];
    // Null aggregates become 0. For example, publications with attempts 2 and 3 give a profile
    // version of 5, which goes into the fingerprint.
    var profileVersion = attempts == null ? 0L : ((Number) attempts).longValue();
    return Optional.of(new Stamp(revision, fingerprint(sourceId, generation, profileVersion)));
  }

  /** Locks the source of a run for writing. */
  @Transactional(propagation = Propagation.MANDATORY)
  public Source lockForRun(UUID runId) {
    return lockSource(sourceForRun(runId));
  }

  /** Locks the source of a run and advances its work generation. */
  @Transactional(propagation = Propagation.MANDATORY)
  public UUID advanceForRun(UUID runId) {
    var sourceId = sourceForRun(runId);
    // Passing true replaces the work generation with a random UUID. The update's row lock acts as
    // the write lock, and the new generation changes the fingerprint that find returns.
    lockCatalog(sourceId, true);
    return sourceId;
  }

  UUID sourceForRun(UUID runId) {
    return runs.sourceId(runId)
        .orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
  }

  /** Loads the source with a pessimistic write lock. */
  @Transactional(propagation = Propagation.MANDATORY)
  public Source lockSource(UUID sourceId) {
    // PESSIMISTIC_WRITE holds the row lock until the surrounding transaction ends. MANDATORY
    // propagation makes Spring reject the call when no transaction is active.
    var source = em.find(Source.class, sourceId, LockModeType.PESSIMISTIC_WRITE);
    if (source == null) {
      throw new StoreException("NOT_FOUND", "Source not found");
    }
    return source;
  }

  /**
   * Locks the source row: a change gives it a new work generation, otherwise the row is selected
   * for update.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public void lockCatalog(UUID sourceId, boolean changed) {
    // The update path counts as found only when exactly one row changed. The other path runs plain
    // SQL with FOR UPDATE on ind_source, binding the id through the dialect, and counts as found
    // when a row comes back.
    var found = changed
        ? em.createQuery("update Source s set s.workGeneration = :generation where s.id = :id")
            .setParameter("generation", UUID.randomUUID())
            .setParameter("id", sourceId)
            .executeUpdate() == 1
        : !jdbc.queryForList(
            "select 1 from ind_source where id = ? for update", Integer.class,
            dialect.id(sourceId)).isEmpty();
    if (!found) {
      throw new StoreException("NOT_FOUND", "Source not found");
    }
  }

  /**
   * Joins a fixed prefix, the source id, the generation and the profile version with newlines, and
   * returns the SHA-256 digest as 64 lowercase hex characters.
   */
  private static String fingerprint(UUID source, UUID generation, long profileVersion) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((
          "tdp-source-work/3\n" + source + "\n" + generation + "\n" + profileVersion).getBytes(
              StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("SHA-256 unavailable", impossible);
    }
  }

}
