package com.torneren.tdp.indexer.spi;

import com.torneren.tdp.indexer.spi.check.CheckStatus;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.SchemaInventory;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Extracts the structure of one engine and samples its rows.
 */
public interface Scanner {

  /** @return the engine key */
  String engine();

  /**
   * @param product the vendor string reported by the server
   * @param version the numeric server version
   * @return whether this scanner can observe such a server
   */
  boolean supports(String product, int version);

  /**
   * @param session a live session
   * @return facts about the server
   */
  ServerInfo probe(ScanSession session);

  /**
   * Lists the schemas a scan would start from.
   */
  List<Schema> listSchemas(ScanSession session, ScanScope scope);

  /**
   * @return whether {@link #scanListedSchema} may be called from several
   *     threads for disjoint schemas.
   *     Default: {@code false}; the caller keeps scans strictly sequential.
   */
  default boolean supportsParallelSchemaHarvest() { return false; }

  /**
   * Optional batched schema census used to skip per-schema scans.
   * {@link Optional#empty()} is the default for engines without one.
   * @param session an open session
   * @param scope the requested scope
   * @return current inventories by exact schema name, if available
   */
  default Optional<Map<String, SchemaInventory>> inventory(ScanSession session, ScanScope scope) { return Optional.empty(); }

  /** Finishes one schema that the inventory shows as empty. */
  default void scanEmptySchema(Schema schema, ScanListener listener) {
    // The default inventory is always empty, so scanListedSchema never reaches this. An engine
    // that overrides inventory must override this too.
    throw new UnsupportedOperationException("Schema inventory is unavailable");
  }

  /**
   * Scans a schema already returned by {@link #listSchemas}. A schema missing
   * from a present {@code inventory} goes to {@link #scanEmptySchema};
   * otherwise {@link #scanSchema} is called.
   */
  default void scanListedSchema(ScanSession session, Schema schema, ScanScope scope, Optional<Map<String, SchemaInventory>> inventory, ScanListener listener) {
    // A present map is treated as the full census: a schema name absent from it, matched exactly,
    // counts as empty. An empty Optional always leads to scanSchema.
    if (inventory.isPresent() && !inventory.get().containsKey(schema.name())) scanEmptySchema(schema, listener);
    else scanSchema(session, schema, scope, listener);
  }

  /**
   * Scans the whole engine into the listener.
   * <p>
   * Default implementation: {@link #listSchemas} then {@link #scanListedSchema}
   * for each, sequentially.
   */
  default void scan(ScanSession session, ScanScope scope, ScanListener listener) {
    // listSchemas runs first so that an empty list can skip the inventory query.
    List<Schema> schemas = listSchemas(session, scope);
    // No inventory query when there is no schema to scan.
    Optional<Map<String, SchemaInventory>> inventory =
        schemas.isEmpty() ? Optional.empty() : inventory(session, scope);
    // Always sequential, whatever supportsParallelSchemaHarvest returns.
    for (Schema schema : schemas)
      scanListedSchema(session, schema, scope, inventory, listener);
  }

  /**
   * Scans one schema into the listener.
   */
  void scanSchema(ScanSession session, Schema schema, ScanScope scope, ScanListener listener);

  /**
   * Estimates the rows of one table.
   */
  RowCount estimatedRowCount(ScanSession session, TableRef table);

  /**
   * Counts the rows of one table exactly, within the given limit.
   */
  RowCount exactRowCount(ScanSession session, TableRef table, Duration limit);

  /**
   * Estimates every named table of one schema. The default repeats the
   * single-table call per table, skipping tables that do not exist, so the
   * result may be smaller than the input collection.
   */
  default Map<String, RowCount> estimatedRowCounts(
      ScanSession session, String schema, Collection<String> tables) {
    // LinkedHashMap keeps the input order. A repeated table name leaves one entry, holding the
    // last estimate.
    var result = new LinkedHashMap<String, RowCount>();
    for (String table : tables) {
      try {
        result.put(table, estimatedRowCount(
            session, new TableRef(schema, table)));
      } catch (ScannerException e) {
        // Only NOT_FOUND drops a table. Any other failure propagates, and the counts already
        // gathered are lost with it.
        if (!"NOT_FOUND".equals(e.code())) throw e;
      }
    }
    return result;
  }

  /**
   * Reads physical sizes of named tables. The default reports every
   * requested table as unsupported.
   */
  default Map<String, TableSize> tableSizes(ScanSession session, String schema, Collection<String> tables) {
    var result = new LinkedHashMap<String, TableSize>();
    // Every requested name gets an entry, so the result has the input's size less repeated names.
    // The reason is null.
    for (String table : tables) result.put(table, TableSize.unsupported(null));
    return result;
  }

  /**
   * Reads sequence current values, where the engine reports them. The default
   * reports every requested sequence as unsupported.
   */
  default Map<String, SequenceValue> sequenceValues(
      ScanSession session, String schema, Collection<String> sequences) {
    var result = new LinkedHashMap<String, SequenceValue>();
    // Same rule as tableSizes: one unsupported entry per distinct name, with a null reason.
    for (String sequence : sequences) result.put(sequence, SequenceValue.unsupported(null));
    return result;
  }

  /**
   * Reads the IDENTITY/AUTO_INCREMENT next values of named tables of one
   * schema. Engines without such a mechanism leave the default, which
   * reports every requested table as unsupported.
   */
  default Map<String, SequenceValue> autoIncrementValues(
      ScanSession session, String schema, Collection<String> tables) {
    var result = new LinkedHashMap<String, SequenceValue>();
    // Engines without IDENTITY or AUTO_INCREMENT get one unsupported entry per distinct table
    // name.
    for (String table : tables) result.put(table, SequenceValue.unsupported(null));
    return result;
  }

  /**
   * Reads a bounded sample from the requested table.
   * <p>
   * Default implementation: declares itself unsupported.
   *
   * @param session a live session
   * @param request placement, columns, target
   * @return status, measurement and rows
   */
  default TableSample sample(ScanSession session, SampleRequest request) {
    // The request is passed through so the result still names its table and columns.
    return TableSample.unsupported(request, "NOT_IMPLEMENTED");
  }

  /**
   * Computes value facts for the requested columns of one table, keyed by
   * column name.
   * <p>
   * Default implementation: reports every column as unsupported.
   *
   * @param session a live session
   * @param request table and the columns to compute
   * @return one result per requested column, by name
   */
  default Map<String, ColumnStatistics> columnStatistics(ScanSession session, SampleRequest request) {
    var result = new LinkedHashMap<String, ColumnStatistics>();
    // Keyed by column name, so two requested columns with the same name yield one entry.
    for (var column : request.columns()) result.put(column.name(),
        ColumnStatistics.unavailable(column.name(), ColumnStatistics.Status.UNSUPPORTED, "NOT_IMPLEMENTED"));
    return result;
  }

  /**
   * Counts one key check: NULL and duplicate keys over the tested rows.
   * <p>
   * Default implementation: unsupported.
   */
  default KeyCheckCounts checkKey(ScanSession session, KeyCheckRequest request) {
    // UNSUPPORTED with a null method. without() rejects DONE, so it cannot report counts.
    return KeyCheckCounts.without(
        CheckStatus.UNSUPPORTED, null, "NOT_IMPLEMENTED");
  }

  /**
   * Counts one correspondence check from a prepared sample of the child rows.
   * <p>
   * Default implementation: unsupported.
   */
  default LinkCheckCounts checkLink(ScanSession session, LinkCheckRequest request) {
    // Same shape as checkKey: no counts, exact false, null parentRows and childrenPerParent.
    return LinkCheckCounts.without(
        CheckStatus.UNSUPPORTED, null, "NOT_IMPLEMENTED");
  }

  /** @param identifier a name as read from the server
   * @return a safe spelling to concatenate into statement text */
  String quote(String identifier);
}
