/*
 * Checks a requested child-to-parent column link against the stored structure, then has the source
 * engine's scanner sample child rows and count how many of their keys occur in the parent. It also
 * judges whether the parent columns are unique. A declared key or duplicates found during the link
 * check settle that; otherwise a second key check runs on the parent within whatever time is left.
 * All structure and row-count reads happen before one of the limited permits is taken. A single
 * connection then serves both scanner checks. Once a permit is held, the method always releases it
 * and writes an audit record, even on failure.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.inference.Types;
import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.CheckSample;
import com.torneren.tdp.indexer.spi.check.CheckStatus;
import com.torneren.tdp.indexer.spi.check.Conversion;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.store.AuditAction;
import com.torneren.tdp.indexer.store.AuditStore;
import com.torneren.tdp.indexer.store.RelationshipStore;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.indexer.store.StructureQueries;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.stereotype.Service;

/** Checks whether sampled child keys occur in a selected parent. */
@Service
public class LinkTests {
  /**
   * Used when the caller passes no sample size. A null timeout likewise falls back to
   * DEFAULT_TIMEOUT_SECONDS.
   */
  public static final int DEFAULT_ROWS = 10_000;
  public static final int DEFAULT_TIMEOUT_SECONDS = 60;
  /**
   * Caps concurrent test calls across the whole service. A caller beyond the cap is rejected at
   * once rather than queued.
   */
  private static final int MAX_RUNNING = 4;

  private final SourceStore sources;
  private final StructureQueries structure;
  private final RelationshipStore relationships;
  private final Scanners scanners;
  private final SourceConnections connections;
  private final ScanSettings settings;
  private final AuditStore audit;
  private final Semaphore running = new Semaphore(MAX_RUNNING);

  public LinkTests(
      SourceStore sources,
      StructureQueries structure,
      RelationshipStore relationships,
      Scanners scanners,
      SourceConnections connections,
      ScanSettings settings,
      AuditStore audit) {
    this.sources = sources;
    this.structure = structure;
    this.relationships = relationships;
    this.scanners = scanners;
    this.connections = connections;
    this.settings = settings;
    this.audit = audit;
  }

  /**
   * Child and parent columns are paired by list position. Both lists must be the same length, free
   * of repeats, and made of active columns of their table. Otherwise a StoreException is thrown
   * before any permit or connection is taken.
   */
  public Result test(
      UUID sourceId,
      UUID childTableId,
      List<UUID> childColumnIds,
      UUID parentTableId,
      List<UUID> parentColumnIds,
      Integer sampleRows,
      Integer timeoutSeconds,
      String actor) {
    SourceRecord source = sources.get(sourceId)
        .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    Scanner scanner = scanners.forEngine(source.engine());
    // This check must come before the pairing loop, which indexes parent by child's size and would
    // otherwise run past a shorter parent list.
    if (childColumnIds.size() != parentColumnIds.size()) {
      throw new StoreException("INVALID_REQUEST", "Child and parent need the same number of columns");
    }
    // Repeats are detected by set size, so [a, b, a] gives a set of 2 against a list of 3 and is
    // rejected.
    if (new HashSet<>(childColumnIds).size() != childColumnIds.size()
        || new HashSet<>(parentColumnIds).size() != parentColumnIds.size()) {
      throw new StoreException("INVALID_REQUEST", "A column occurs twice");
    }
    // A self-referencing link reads its one table once instead of twice.
    var lookup = childTableId.equals(parentTableId) ? List.of(childTableId)
        : List.of(childTableId, parentTableId);
    var read = structure.tables(sourceId, null, lookup);
    var child = columns(read, childTableId, childColumnIds);
    var parent = columns(read, parentTableId, parentColumnIds);
    var conversions = new ArrayList<Conversion>();
    // A null conversion means that position's types cannot be compared. The error counts from 1,
    // so a failure on the third pair reports position 3.
    for (int index = 0; index < child.size(); index++) {
      Conversion conversion = Types.chosenPair(info(child.get(index)), info(parent.get(index)));
      if (conversion == null) {
        throw new StoreException(
            "INVALID_REQUEST", "The columns at position " + (index + 1) + " cannot be compared");
      }
      conversions.add(conversion);
    }
    // A declared key settles parent uniqueness without any scan. The inferred key is only carried
    // into the result.
    UUID declaredKey = declaredKey(read, parentTableId, parentColumnIds);
    UUID inferredKey = inferredKey(read, parentTableId, parentColumnIds);
    int rows = sampleRows == null ? DEFAULT_ROWS : sampleRows;
    Duration timeout = Duration.ofSeconds(
        timeoutSeconds == null ? DEFAULT_TIMEOUT_SECONDS : timeoutSeconds);
    var rowCounts = relationships.rowCounts(sourceId, lookup);
    // The finally block below belongs to the try after this line, so rejected or invalid calls are
    // never audited. The outcome stays FAILED unless a result is built.
    if (!running.tryAcquire()) throw new RejectedExecutionException("Too many link tests");
    String outcome = "FAILED";
    try (Connection connection = connections.open(source)) {
      Scanners.requireSupported(scanner, connection);
      var session = new ScanSession(connection, timeout, settings.fetchSize());
      // One seed is shared by the child sample and the parent sample drawn in this call.
      long seed = ThreadLocalRandom.current().nextLong(1L << 53);
      Instant deadline = Instant.now().plus(timeout);
      LinkCheckCounts counts;
      try {
        counts = scanner.checkLink(session, new LinkCheckRequest(
            sample(read, childTableId, rowCounts, rows, seed),
            child.stream().map(LinkTests::sampleColumn).toList(),
            tableRef(read, parentTableId),
            parent.stream().map(LinkTests::sampleColumn).toList(),
            conversions,
            timeout));
      } catch (ScannerException unsupported) {
        // An unsupported check becomes a non-DONE status. This leaves the match rate null and
        // routes the parent judgment to the final branch.
        counts = LinkCheckCounts.without(CheckStatus.UNSUPPORTED, null, "CHECK_FAILED");
      }
      Parent parentCheck;
      // Precedence is: a declared key gives KEY; otherwise parent duplicates found by a finished
      // link check give NOT_UNIQUE; otherwise a key check runs if time remains.
      if (declaredKey != null) {
        parentCheck = new Parent(Uniqueness.KEY, declaredKey, inferredKey, null, null, null);
      } else if (counts.status() == CheckStatus.DONE && counts.parentDuplicateKeys() > 0) {
        parentCheck = new Parent(Uniqueness.NOT_UNIQUE, null, inferredKey, null,
            counts.parentDuplicateKeys(), null);
      } else {
        // The parent key check only runs within what is left of the timeout.
        Duration remaining = Duration.between(Instant.now(), deadline);
        // The key check only gets the unused part of the timeout. For example, a 60-second timeout
        // with a 45-second link check leaves 15 seconds. With no time left, the result is UNKNOWN
        // without calling the scanner.
        parentCheck = !remaining.isNegative() && !remaining.isZero()
            ? checkParent(scanner, session,
            sample(read, parentTableId, rowCounts, rows, seed), parent, inferredKey, remaining)
            : new Parent(Uniqueness.UNKNOWN, null, inferredKey, null, null, null);
      }
      var result = new Result(counts, rate(counts), parentCheck);
      outcome = counts.status().name();
      return result;
    } catch (SQLException sql) {
      // This covers failures both in opening the connection and in the capability check against
      // it.
      throw new IndexerException("SOURCE_SQL", "Source call failed");
    } finally {
      // The permit is released before the audit write, so the time spent recording does not count
      // against the concurrency cap.
      running.release();
      var details = new LinkedHashMap<String, Object>();
      details.put("source", source.name());
      details.put("childTable", childTableId.toString());
      details.put("parentTable", parentTableId.toString());
      details.put("columns", child.size());
      details.put("status", outcome);
      audit.record(actor, AuditAction.LINK_TESTED, "SOURCE",
          sourceId, null, details);
    }
  }

  /**
   * Maps a parent key check to a uniqueness verdict. Unsupported or unfinished checks give UNKNOWN
   * with no counts.
   */
  private static Parent checkParent(Scanner scanner, ScanSession session, CheckSample sample,
      List<StructureQueries.ColumnRow> parent, UUID inferredKey, Duration timeout) {
    KeyCheckCounts counts;
    try {
      counts = scanner.checkKey(session, new KeyCheckRequest(
          sample, parent.stream().map(LinkTests::sampleColumn).toList(), timeout));
    } catch (ScannerException unsupported) {
      return new Parent(Uniqueness.UNKNOWN, null, inferredKey, null, null, null);
    }
    if (counts.status() != CheckStatus.DONE) {
      return new Parent(Uniqueness.UNKNOWN, null, inferredKey, null, null, null);
    }
    // When every tested row has a null key, no two keys can be compared, so uniqueness stays
    // UNKNOWN but the counts are kept. Zero tested rows also lands here, since 0 equals 0.
    if (counts.testedRows() == counts.nullKeys()) {
      return new Parent(Uniqueness.UNKNOWN, null, inferredKey,
          counts.testedRows(), 0L, counts.nullKeys());
    }
    // Any duplicate wins. Otherwise an exact check, which covered all rows, is stronger than a
    // sampled one.
    Uniqueness uniqueness = counts.duplicateKeys() > 0
        ? Uniqueness.NOT_UNIQUE
        : counts.exact() ? Uniqueness.UNIQUE_IN_ALL_ROWS : Uniqueness.UNIQUE_IN_SAMPLE;
    return new Parent(uniqueness, null, inferredKey, counts.testedRows(),
        counts.duplicateKeys(), counts.nullKeys());
  }

  /**
   * Gives the share of tested child keys found in the parent, to four places, half up. For
   * example, 2 of 3 gives 0.6667. It is null when the check did not finish or tested nothing,
   * which also avoids dividing by zero.
   */
  private static BigDecimal rate(LinkCheckCounts counts) {
    if (counts.status() != CheckStatus.DONE || counts.testedKeys() == 0) return null;
    return BigDecimal.valueOf(counts.matchedKeys())
        .divide(BigDecimal.valueOf(counts.testedKeys()), 4, RoundingMode.HALF_UP);
  }

  /**
   * Returns rows in the order of ids. An id that is missing, belongs to another table, or is not
   * ACTIVE fails the whole request.
   */
  private static List<StructureQueries.ColumnRow> columns(
      StructureQueries.Structure read, UUID tableId, List<UUID> ids) {
    var columns = new ArrayList<StructureQueries.ColumnRow>();
    for (UUID id : ids) {
      columns.add(read.columns().stream()
          .filter(c -> c.id().equals(id) && c.tableId().equals(tableId)
              && c.lifecycle().equals("ACTIVE"))
          .findFirst()
          .orElseThrow(() -> new StoreException(
              "INVALID_REQUEST", "A column is not an active column of its table")));
    }
    return columns;
  }

  private static List<UUID> members(StructureQueries.ConstraintRow constraint) {
    return constraint.members().stream().map(StructureQueries.ConstraintMember::columnId).toList();
  }

  /**
   * Only active primary or unique constraints on the given table count.
   */
  private static boolean uniqueKey(StructureQueries.ConstraintRow c, UUID tableId) {
    return c.tableId().equals(tableId)
        && (c.type().equals("PK") || c.type().equals("UK"))
        && c.lifecycle().equals("ACTIVE");
  }

  /**
   * Returns the first declared, enforced key whose members all lie in the chosen columns. Parent
   * columns {id, region} with primary key {id} match, because a superset of a unique key is
   * unique. Empty keys are excluded since containsAll of nothing is always true.
   */
  private static UUID declaredKey(StructureQueries.Structure read, UUID tableId, List<UUID> columns) {
    for (var c : read.constraints()) {
      if (uniqueKey(c, tableId) && c.origin().equals("DECLARED") && c.enforced()
          && !c.members().isEmpty() && columns.containsAll(members(c))) return c.id();
    }
    return null;
  }

  /**
   * Unlike declaredKey, this needs the exact same column set, in any order: {a, b} matches {b, a}
   * but not {a}.
   */
  private static UUID inferredKey(StructureQueries.Structure read, UUID tableId, List<UUID> columns) {
    for (var c : read.constraints()) {
      if (uniqueKey(c, tableId) && c.origin().equals("INFERRED")
          && new HashSet<>(members(c)).equals(new HashSet<>(columns))) return c.id();
    }
    return null;
  }

  private static TableRef tableRef(StructureQueries.Structure read, UUID tableId) {
    var table = read.tables().stream().filter(t -> t.id().equals(tableId)).findFirst()
        .orElseThrow(() -> new StoreException("NOT_FOUND", "Table not found"));
    return new TableRef(table.schema(), table.name());
  }

  /**
   * The row count is null when the table has no entry in rowCounts. The integer key is null when
   * integerKey finds none.
   */
  private static CheckSample sample(StructureQueries.Structure read, UUID tableId,
      Map<UUID, Long> rowCounts, int rows, long seed) {
    return new CheckSample(tableRef(read, tableId), integerKey(read, tableId),
        rowCounts.get(tableId), rows, seed);
  }

  /**
   * Only a single-column active primary key of the INTEGER family qualifies. A composite or text
   * key yields null.
   */
  private static SampleColumn integerKey(StructureQueries.Structure read, UUID tableId) {
    for (var c : read.constraints()) {
      if (c.tableId().equals(tableId) && c.type().equals("PK")
          && c.lifecycle().equals("ACTIVE") && c.members().size() == 1) {
        UUID id = c.members().getFirst().columnId();
        for (var column : read.columns()) {
          if (column.id().equals(id) && family(column) == TypeFamily.INTEGER) {
            return sampleColumn(column);
          }
        }
      }
    }
    return null;
  }

  private static TypeFamily family(StructureQueries.ColumnRow column) {
    return RelationshipSnapshot.family(column.typeFamily());
  }

  /**
   * A missing native type is passed on as an empty string rather than null.
   */
  private static SampleColumn sampleColumn(StructureQueries.ColumnRow column) {
    return new SampleColumn(column.name(), family(column),
        column.nativeType() == null ? "" : column.nativeType());
  }

  private static ColumnInfo info(StructureQueries.ColumnRow c) {
    // The position is raised to at least 1 before the type pairing sees it.
    return new ColumnInfo(c.id().toString(), c.tableId().toString(), c.name(),
        Math.max(1, c.position()), family(c),
        c.nativeType() == null ? "" : c.nativeType(),
        c.charLength(), c.byteLength(), c.precision(), c.scale(),
        RelationshipSnapshot.nullability(c.nullable()));
  }

  /**
   * KEY means a declared enforced key covers the parent columns.
   */
  public enum Uniqueness { KEY, UNIQUE_IN_ALL_ROWS, UNIQUE_IN_SAMPLE, NOT_UNIQUE, UNKNOWN }

  /**
   * The count fields are null whenever no parent key check produced counts.
   */
  public record Parent(Uniqueness uniqueness, UUID declaredKeyId, UUID inferredKeyId,
                       Long testedRows, Long duplicateKeys, Long emptyKeys) {}
  /**
   * matchRate is null whenever rate returns null.
   */
  public record Result(LinkCheckCounts counts, BigDecimal matchRate, Parent parent) {}
}
