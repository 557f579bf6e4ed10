/*
 * Implements the Scanner contract for Oracle 19 and later, with one schema as the unit of work and
 * parallel schema harvesting allowed. probe reads the database identity and server facts, and
 * listSchemas and inventory filter dictionary rows by the scan scope. scanSchema hands the schema
 * to OracleCatalogReader, while row counts, sizes, sequences, samples, statistics and key and link
 * checks go to helper classes in this package. SQL text comes from classpath resources under
 * /sql/oracle/, and identifier quoting uses the engine model's name rules through the static
 * quoteName, which OracleSampler also uses.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.SchemaInventory;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Oracle metadata scanner. A schema is one unit of work.
 */
public final class OracleScanner implements Scanner {
    static final String ENGINE = "oracle";

    static String sql(String resource) {
        return Sql.load(OracleScanner.class, "/sql/oracle/" + resource);
    }

    @Override
    public String engine() {
        return ENGINE;
    }

    @Override
    public boolean supports(String productName, int majorVersion) {
        // A null product name is rejected. Otherwise the name must start with "Oracle" and the
        // major version must be at least 19.
        return productName != null && productName.startsWith("Oracle") && majorVersion >= 19;
    }

    @Override
    public boolean supportsParallelSchemaHarvest() {
        return true;
    }

    @Override
    public ServerInfo probe(ScanSession session) {
        // The DBID is read by its own queries before the probe query runs.
        var identity = databaseId(session);
        var result = new ArrayList<ServerInfo>();
        Sql.query(session, "probe", sql("probe.sql"), List.of(), row -> {
            var warnings = new ArrayList<String>();
            // The warning is added only when both privilege indicators are zero.
            if (row.getInt("dictionary_privs") == 0 && row.getInt("catalog_role") == 0) {
                warnings.add("Without SELECT ANY DICTIONARY or SELECT_CATALOG_ROLE, objects without grants are not visible");
            }
            String containerIdentity = row.getString("con_dbid");
            if (identity == null) {
                warnings.add("The database reports no DBID, so the database identity is only its name");
            }
            try {
                // Product, version numbers and driver details come from JDBC metadata. Version
                // text, user, container and character sets come from the probe row.
                var metaData = session.connection().getMetaData();
                result.add(new ServerInfo("oracle", metaData.getDatabaseProductName(),
                        row.getString("version_full"), metaData.getDatabaseMajorVersion(),
                        metaData.getDatabaseMinorVersion(), metaData.getDriverName(),
                        metaData.getDriverVersion(), row.getString("connected_user"),
                        row.getString("container_name"), row.getString("charset"),
                        NameRules.EXACT, warnings, Extras.of("database_name", row.getString("database_name"),
                        "nchar_charset", row.getString("nchar_charset"),
                        "length_semantics", row.getString("length_semantics")),
                        DatabaseIdentity.oracle(identity, row.getString("db_unique_name"), containerIdentity)));
            } catch (SQLException e) {
                // SQLException cannot leave the row callback, so it is wrapped as a
                // ScannerException.
                throw ScannerException.sql("probe", e);
            }
        });
        // Only the first probe row is used. With no row the probe fails with PROBE_EMPTY.
        if (result.isEmpty()) {
            throw new ScannerException("PROBE_EMPTY", "Probe returned no row", null);
        }
        return result.getFirst();
    }

    /** Reads the DBID with dbid.sql, falling back to dbid-context.sql when that yields none. */
    private static String databaseId(ScanSession session) {
        var plain = optional(session, "dbid.sql");
        // dbid-context.sql runs only when dbid.sql yields no usable value.
        return plain != null ? plain : optional(session, "dbid-context.sql");
    }

    private static String optional(ScanSession session, String resource) {
        var values = new ArrayList<String>();
        try {
            Sql.query(session, "identity", sql(resource), List.of(), row -> values.add(row.getString("dbid")));
        } catch (ScannerException ignored) {
            return null;
        }
        // Only the first row counts. No row, a null value or a blank value all yield null.
        return values.isEmpty() || values.getFirst() == null || values.getFirst().isBlank()
                ? null : values.getFirst();
    }

    @Override
    public List<Schema> listSchemas(ScanSession session, ScanScope scope) {
        var result = new ArrayList<Schema>();
        Sql.query(session, "schemas", sql("schemas.sql"), List.of(), row -> {
            var name = row.getString("schema_name");
            // All schemas are fetched and filtered by scope here, not in SQL.
            if (scope.includes(name)) {
                result.add(new Schema(name, row.getString("native_id"), null, null));
            }
        });
        return result;
    }

    @Override
    public Optional<Map<String, SchemaInventory>> inventory(ScanSession session, ScanScope scope) {
        var counts = new HashMap<String, Map<String, Long>>();
        Sql.query(session, "schema-inventory", sql("schema-inventory.sql"), List.of(), row -> {
            // Columns are read by position: schema name, object type, then count.
            var schema = row.getString(1);
            if (scope.includes(schema)) {
                counts.computeIfAbsent(schema, k -> new HashMap<>()).put(row.getString(2), row.getLong(3));
            }
        });
        var result = new HashMap<String, SchemaInventory>();
        // Object types missing for a schema count as 0. Schemas with no rows in the result are
        // absent from the returned map, which Map.copyOf makes unmodifiable.
        counts.forEach((schema, typeCounts) -> result.put(schema, new SchemaInventory(
                typeCounts.getOrDefault("TABLE", 0L), typeCounts.getOrDefault("VIEW", 0L),
                typeCounts.getOrDefault("MATERIALIZED VIEW", 0L), typeCounts.getOrDefault("SEQUENCE", 0L))));
        return Optional.of(Map.copyOf(result));
    }

    @Override
    public void scanEmptySchema(Schema schema, ScanListener listener) {
        listener.onSchema(schema);
        // No query is run for an empty schema. Enumerations get an empty map and a count of 0.
        OracleCatalogReader.enumerations(schema.name(), Map.of(), 0, listener);
    }

    @Override
    public void scanSchema(ScanSession session, Schema schema, ScanScope scope, ScanListener listener) {
        // The scope is narrowed to this schema, and onSchema is reported before any catalog
        // reading starts.
        var reader = new OracleCatalogReader(session, scope.forSchema(schema.name()), listener);
        listener.onSchema(schema);
        reader.read(schema.name(), listener);
    }

    @Override
    public RowCount estimatedRowCount(ScanSession session, TableRef table) {
        return OracleRowCounts.estimate(session, table);
    }

    @Override
    public RowCount exactRowCount(ScanSession session, TableRef table, Duration timeout) {
        // The exact count takes the table as a quoted schema.table string, while the estimate
        // takes the TableRef.
        return OracleRowCounts.exact(session, quote(table.schema()) + "." + quote(table.name()), timeout);
    }

    @Override
    public Map<String, RowCount> estimatedRowCounts(ScanSession session, String schema, Collection<String> tables) {
        return OracleRowCounts.estimates(session, schema, tables);
    }

    @Override
    public Map<String, TableSize> tableSizes(ScanSession session, String schema, Collection<String> tables) {
        return OracleRowCounts.sizes(session, schema, tables);
    }

    @Override
    public Map<String, SequenceValue> sequenceValues(ScanSession session, String schema, Collection<String> sequences) {
        return OracleRowCounts.sequenceValues(session, schema, sequences);
    }

    @Override
    public TableSample sample(ScanSession session, SampleRequest request) {
        return OracleSampler.sample(session, request);
    }

    @Override
    public Map<String, ColumnStatistics> columnStatistics(ScanSession session, SampleRequest request) {
        return OracleColumnStatistics.read(session, request);
    }

    @Override
    public KeyCheckCounts checkKey(ScanSession session, KeyCheckRequest request) {
        return OracleChecks.key(session, request);
    }

    @Override
    public LinkCheckCounts checkLink(ScanSession session, LinkCheckRequest request) {
        return OracleChecks.link(session, request);
    }

    @Override
    public String quote(String identifier) {
        return quoteName(identifier);
    }

    static String quoteName(String identifier) {
        // The engine model's quoting rules are looked up on each call.
        return EngineModels.of(ENGINE).names().quote(identifier);
    }
}
