/*
 * Runs the InnoDB scanner with MariaDB's engine id and a loader for SQL resources under
 * /sql/mariadb/. It accepts MariaDB servers from major version 10 and probes the server. It lists
 * schemas in scope and hands per-schema reading, sequence values and column statistics to
 * MariaDbCatalogReader, MariaDbSequences and MariaDbColumnStatistics. probe runs the identity
 * query first, so any identity warning is copied into the warnings of the ServerInfo it builds.
 */
package com.torneren.tdp.indexer.scanner.mariadb;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbCatalogReader;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbScanner;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/// MariaDB scanner. Reuses the InnoDB scanner with MariaDB's own queries, name rules,
/// sequences and column statistics.
public final class MariaDbScanner extends InnoDbScanner
{
    /**
     * Engine id passed to the superclass, ServerInfo and the statistics reader;
     * MariaDbCatalogReader uses it to look up name rules.
     */
    static final String ENGINE = "mariadb";

    static String sql(String name)
    {
        // Resolves a named query file under /sql/mariadb/. The same method is handed to the
        // superclass as its query loader.
        return Sql.load(MariaDbScanner.class, "/sql/mariadb/" + name);
    }

    public MariaDbScanner()
    {
        super(ENGINE, MariaDbScanner::sql);
    }

    @Override
    public boolean supports(String productName, int majorVersion)
    {
        // The product name is compared case-insensitively, so "mariadb" with major version 10
        // passes, while any product at major version 9 is rejected.
        return "MariaDB".equalsIgnoreCase(productName) && majorVersion >= 10;
    }

    @Override
    public ServerInfo probe(ScanSession session)
    {
        // Collected before the probe query so that each probe row starts its own warning list with
        // these entries.
        ArrayList<String> identityWarnings = new ArrayList<>();
        DatabaseIdentity identity = identity(session, identityWarnings);
        // The row callback cannot assign a local variable, so results go into a list and only the
        // first is returned.
        ArrayList<ServerInfo> info = new ArrayList<>();
        Sql.query(session, "probe", sql("probe.sql"), List.of(), row ->
        {
            List<String> warnings = new ArrayList<>(identityWarnings);
            // A zero global_select value adds a visibility warning but does not fail the probe.
            if (row.getLong("global_select") == 0)
                warnings.add("Without a global SELECT privilege, objects without grants are not visible");
            try
            {
                // Driver and product details come from JDBC metadata, while version string, user,
                // charset and modes come from the probe row.
                DatabaseMetaData meta = session.connection().getMetaData();
                info.add(new ServerInfo(ENGINE,
                        meta.getDatabaseProductName(),
                        row.getString("server_version"),
                        meta.getDatabaseMajorVersion(), meta.getDatabaseMinorVersion(),
                        meta.getDriverName(), meta.getDriverVersion(),
                        row.getString("connected_user"),
                        null,
                        row.getString("charset"),
                        tableNameRules(row.getInt("lower_case_table_names")),
                        warnings,
                        Extras.of("collation", row.getString("collation"),
                                "lower_case_table_names", row.getString("lower_case_table_names"),
                                "sql_mode", row.getString("sql_mode")),
                        identity));
            }
            catch (SQLException error)
            {
                // Wraps a metadata failure in a ScannerException labelled "probe".
                throw ScannerException.sql("probe", error);
            }
        });
        // A probe that yields no row fails the scan with code PROBE_EMPTY.
        if (info.isEmpty())
            throw new ScannerException("PROBE_EMPTY", "Probe returned no row", null);
        return info.getFirst();
    }

    /// A server that cannot report `server_uid` leaves the identity unknown and adds a
    /// warning instead of failing the scan.
    private static DatabaseIdentity identity(ScanSession session, List<String> warnings)
    {
        // Any ScannerException from the identity query leaves the identity null and adds a
        // warning. An empty result also gives null, but adds no warning.
        ArrayList<DatabaseIdentity> identity = new ArrayList<>();
        try
        {
            Sql.query(session, "identity", sql("identity.sql"), List.of(),
                    row -> identity.add(DatabaseIdentity.mariadb(row.getString("server_uid"))));
        }
        catch (ScannerException unsupported)
        {
            warnings.add("The server reports no server_uid, so the database identity is unknown");
            return null;
        }
        return identity.isEmpty() ? null : identity.getFirst();
    }

    @Override
    public List<Schema> listSchemas(ScanSession session, ScanScope scope)
    {
        ArrayList<Schema> schemas = new ArrayList<>();
        // Every schema row is fetched, and the scope filter is applied here in Java. The comment
        // is passed through blankToNull.
        Sql.query(session, "schemas", sql("schemas.sql"), List.of(), row ->
        {
            String name = row.getString("schema_name");
            if (scope.includes(name))
                schemas.add(new Schema(name, null,
                        InnoDbCatalogReader.blankToNull(row.getString("schema_comment")),
                        Extras.of("charset", row.getString("charset"),
                                "collation", row.getString("collation"))));
        });
        return schemas;
    }

    @Override
    protected void readSchema(ScanSession session, Schema schema, ScanScope scope, ScanListener listener)
    {
        // A new reader is created for each schema.
        new MariaDbCatalogReader(session, scope).read(schema.name(), listener);
    }

    @Override
    public Map<String, SequenceValue> sequenceValues(ScanSession session, String schema, Collection<String> sequences)
    {
        return MariaDbSequences.values(session, schema, sequences);
    }

    @Override
    public Map<String, ColumnStatistics> columnStatistics(ScanSession session, SampleRequest request)
    {
        return MariaDbColumnStatistics.read(session, request);
    }
}
