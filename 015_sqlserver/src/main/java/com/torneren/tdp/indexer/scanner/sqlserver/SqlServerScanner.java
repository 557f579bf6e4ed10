/*
 * Public Scanner entry point for SQL Server 16 and later. Probing and schema listing read through
 * a SqlServerCatalog built per call, structure reading is handed to SqlServerStructure, and
 * measurements, sampling, statistics and key and link checks are delegated to the package's helper
 * classes. Methods that read directly wrap any SQLException as a ScannerException tagged with an
 * operation name. relation, catalog and timeout are shared helpers the other classes call, so
 * quoting and the seconds-based statement timeout are the same across the package.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.KeyCheckCounts;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckCounts;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.jdbc.CheckQueries;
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
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Scanner for Microsoft SQL Server, major version 16 and later. */
public final class SqlServerScanner implements Scanner {
    @Override
    public String engine() {
        return "sqlserver";
    }

    @Override
    public boolean supports(String productName, int majorVersion) {
        // The product name is compared ignoring case, and any major version below 16 is rejected.
        return "Microsoft SQL Server".equalsIgnoreCase(productName) && majorVersion >= 16;
    }

    /**
     * Combines the catalog identity, JDBC metadata and one query of database facts; missing
     * privileges add warnings instead of failing the probe.
     */
    @Override
    public ServerInfo probe(ScanSession session) {
        try {
            var identity = catalog(session).identity();
            var metadata = session.connection().getMetaData();
            var warnings = new ArrayList<String>();
            if (!identity.exact()) warnings.add("The login cannot read the database GUID.");
            try (var statement = session.connection().prepareStatement("""
                    select db_name(), cast(databasepropertyex(db_name(), 'Collation') as nvarchar(128)),
                           cast(databasepropertyex(db_name(), 'ComparisonStyle') as int),
                           has_perms_by_name(db_name(), 'DATABASE', 'VIEW DEFINITION')
                    """)) {
                statement.setQueryTimeout(timeout(session.statementTimeout()));
                try (var result = statement.executeQuery()) {
                    if (!result.next()) throw new SQLException("Missing database facts");
                    // The lowest bit of the comparison style marks case-insensitive comparison;
                    // e.g. 196609 is odd, so insensitive is true, and that single flag is used for
                    // all three name rules.
                    var insensitive = (result.getInt(3) & 1) != 0;
                    // has_perms_by_name returns 1 or 0, so a 0 adds the warning and the probe
                    // still succeeds.
                    if (!result.getBoolean(4)) warnings.add(
                            "VIEW DEFINITION is unavailable. Some object definitions may be hidden.");
                    // The database name comes from the query, while product, version, driver and
                    // user come from JDBC metadata.
                    return new ServerInfo(engine(),
                            metadata.getDatabaseProductName(), metadata.getDatabaseProductVersion(),
                            metadata.getDatabaseMajorVersion(), metadata.getDatabaseMinorVersion(),
                            metadata.getDriverName(), metadata.getDriverVersion(),
                            metadata.getUserName(), result.getString(1), null,
                            new NameRules(insensitive, insensitive, insensitive), warnings,
                            Extras.of("collation", result.getString(2)), identity);
                }
            }
        } catch (SQLException error) {
            throw ScannerException.sql("sqlserver-probe", error);
        }
    }

    @Override
    public List<Schema> listSchemas(ScanSession session, ScanScope scope) {
        try {
            // Schemas outside the scope are dropped before mapping, and the numeric schema id is
            // carried as a string.
            return catalog(session).schemas().stream().filter(schema -> scope.includes(schema.name()))
                    .map(schema -> new Schema(schema.name(), Integer.toString(schema.id()),
                            schema.comment(), Extras.of("owner", schema.owner()))).toList();
        } catch (SQLException error) {
            throw ScannerException.sql("sqlserver-schemas", error);
        }
    }

    @Override
    public void scanSchema(ScanSession session, Schema schema, ScanScope scope, ScanListener listener) {
        try {
            // The listener is told about the schema before the structure reader reports any of its
            // objects.
            listener.onSchema(schema);
            new SqlServerStructure(catalog(session), schema.name(), scope, listener).read();
        } catch (SQLException error) {
            throw ScannerException.sql("sqlserver-structure", error);
        }
    }

    @Override
    public RowCount estimatedRowCount(ScanSession session, TableRef table) {
        // Reuses the schema-wide estimate query for a one-element list, falling back to an UNKNOWN
        // estimate when the table is not among the returned rows.
        return SqlServerMeasurements.estimates(session, table.schema(), List.of(table.name()))
                .getOrDefault(table.name(), SqlServerMeasurements.unknownEstimate());
    }

    @Override
    public Map<String, RowCount> estimatedRowCounts(
            ScanSession session, String schema, Collection<String> tables) {
        return SqlServerMeasurements.estimates(session, schema, tables);
    }

    @Override
    public RowCount exactRowCount(ScanSession session, TableRef table, Duration timeout) {
        return SqlServerMeasurements.exact(session, table, timeout);
    }

    @Override
    public Map<String, TableSize> tableSizes(
            ScanSession session, String schema, Collection<String> tables) {
        return SqlServerMeasurements.sizes(session, schema, tables);
    }

    @Override
    public java.util.Map<String, SequenceValue> sequenceValues(
            ScanSession session, String schema, Collection<String> sequences) {
        return SqlServerMeasurements.sequences(session, schema, sequences);
    }

    @Override
    public java.util.Map<String, SequenceValue> autoIncrementValues(
            ScanSession session, String schema, Collection<String> tables) {
        return SqlServerMeasurements.identities(session, schema, tables);
    }

    @Override
    public TableSample sample(ScanSession session, SampleRequest request) {
        return SqlServerSamples.sample(session, request);
    }

    @Override
    public Map<String, ColumnStatistics> columnStatistics(
            ScanSession session, SampleRequest request) {
        return SqlServerStatistics.read(session, request);
    }

    @Override
    public KeyCheckCounts checkKey(ScanSession session, KeyCheckRequest request) {
        return CheckQueries.key(session, request, SqlServerSamples.DIALECT);
    }

    @Override
    public LinkCheckCounts checkLink(ScanSession session, LinkCheckRequest request) {
        return CheckQueries.link(session, request, SqlServerSamples.DIALECT);
    }

    @Override
    public String quote(String identifier) {
        return SqlServerCatalog.quote(identifier);
    }

    /**
     * Quoted two-part name used by exact counts and sample queries.
     */
    static String relation(TableRef table) {
        return SqlServerCatalog.quote(QualifiedName.of(table.schema(), table.name()));
    }

    /**
     * Builds a new catalog on every call from the session's connection, statement timeout in
     * seconds and fetch size.
     */
    static SqlServerCatalog catalog(ScanSession session) {
        return new SqlServerCatalog(session.connection(),
                timeout(session.statementTimeout()), session.fetchSize(), null);
    }

    /**
     * Rounds up to whole seconds and clamps into 1 to Integer.MAX_VALUE: 1.5 s gives 2, 30 s gives
     * 30, and zero gives 1 instead of JDBC's 0, which means no limit.
     */
    static int timeout(Duration duration) {
        return Math.clamp(duration.toSeconds()
                + (duration.toNanosPart() == 0 ? 0 : 1), 1, Integer.MAX_VALUE);
    }
}
