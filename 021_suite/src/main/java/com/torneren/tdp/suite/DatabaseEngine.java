/*
 * Holds the PostgreSQL and Oracle differences in URL validation, connection properties, locking,
 * dictionary lookups and account DDL. of selects the constant from the JDBC URL prefix, and every
 * other method branches on the constant. Names are passed to the Oracle dictionary in upper case
 * through dictionaryName, while PostgreSQL names are used as given. acquireLock takes a
 * non-blocking session-scoped lock, so a second suite for the same target fails at once instead of
 * waiting.
 */
package com.torneren.tdp.suite;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.postgresql.Driver;
import org.postgresql.util.PasswordUtil;

/** Isolates DDL and metadata differences between the supported relational providers. */
public enum DatabaseEngine {
    POSTGRESQL, ORACLE;

    /**
     * Matching is by prefix only, so the URL's remaining content is checked separately by
     * validateUrl.
     */
    public static DatabaseEngine of(String url) {
        if (url.startsWith("jdbc:postgresql://")) return POSTGRESQL;
        if (url.startsWith("jdbc:oracle:thin:@")) return ORACLE;
        throw new IllegalArgumentException("TDP_DB_URL must use PostgreSQL or an Oracle Thin service URL, "
                + "without embedded credentials");
    }

    /**
     * Unquoted Oracle identifiers are stored upper-cased in the data dictionary, so lookups must
     * match that form.
     */
    public String dictionaryName(String identifier) {
        return this == ORACLE ? identifier.toUpperCase(Locale.ROOT) : identifier;
    }

    /**
     * Rejects URLs that would carry credentials, pin a schema or weaken TLS, since properties()
     * supplies credentials and TLS settings itself.
     */
    void validateUrl(String url, boolean insecure) {
        if (this == POSTGRESQL) {
            var properties = Driver.parseURL(url, null);
            if (properties == null) throw new IllegalArgumentException("Invalid PostgreSQL JDBC URL");
            if (List.of("user", "password", "currentSchema", "sslfactory", "sslhostnameverifier", "socketFactory")
                    .stream().anyMatch(properties::containsKey))
                throw new IllegalArgumentException("Do not put credentials, currentSchema or TLS overrides in TDP_DB_URL");
            // Outside an explicit insecure trial, PostgreSQL must use sslmode=verify-full, so both
            // the certificate and the host name are checked.
            if (!insecure && !"verify-full".equals(properties.getProperty("sslmode")))
                throw new IllegalArgumentException("PostgreSQL needs sslmode=verify-full; "
                        + "only a disposable trial may set TDP_ALLOW_INSECURE_DB=true");
        } else {
            // Percent-encoding is decoded and the text lower-cased before the substring tests, so
            // an encoded or differently cased key is still caught.
            var decoded = URLDecoder.decode(url, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            if (decoded.contains("password") || decoded.matches(".*[?&]user=.*")
                    || decoded.contains("ssl_server_dn_match") || decoded.contains("ssl_server_cert_dn")
                    || decoded.contains("sslfactory"))
                throw new IllegalArgumentException("Do not put credentials or TLS overrides in the Oracle JDBC URL");
        }
    }

    String applicationNameProperty() {
        return this == POSTGRESQL ? "ApplicationName" : "v$session.program";
    }

    /**
     * Both engines get a 10-second connect timeout and a 15-second read timeout. PostgreSQL takes
     * these in seconds and Oracle in milliseconds.
     */
    Properties properties(String user, String password) {
        var properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty(applicationNameProperty(), "tdp");
        if (this == POSTGRESQL) {
            properties.setProperty("connectTimeout", "10");
            properties.setProperty("socketTimeout", "15");
        } else {
            properties.setProperty("oracle.net.CONNECT_TIMEOUT", "10000");
            properties.setProperty("oracle.jdbc.ReadTimeout", "15000");
            // Forces the server certificate's DN to match, which is why validateUrl forbids
            // overriding DN matching in the URL.
            properties.setProperty("oracle.net.ssl_server_dn_match", "true");
        }
        return properties;
    }

    /**
     * The lock is held by the session behind the connection, so the caller must keep the
     * connection open for as long as it needs exclusivity.
     */
    void acquireLock(Connection connection, Settings settings) throws Exception {
        if (this == POSTGRESQL) {
            try (var query = connection.prepareStatement(
                    "select pg_try_advisory_lock(hashtext('torneren-suite'), hashtext(?))")) {
                query.setString(1, settings.namespace());
                try (var row = query.executeQuery()) {
                    if (!row.next() || !row.getBoolean(1))
                        throw new IllegalStateException("Another suite is running for this database and prefix");
                }
            }
            return;
        }
        String container;
        try (var query = connection.createStatement();
                var row = query.executeQuery(
                        "select sys_context('USERENV','CON_NAME'), sys_context('USERENV','CON_ID') from dual")) {
            row.next();
            // The root container is refused, so the container id used below identifies the PDB.
            if ("CDB$ROOT".equals(row.getString(1)))
                throw new IllegalArgumentException("Use an Oracle PDB service, not CDB$ROOT, for the suite backend");
            container = row.getString(2);
        }
        // In single-schema layout the lock is scoped to the effective schema, otherwise to the namespace.
        var lockOwner = settings.singleSchema() ? "schema/" + dictionaryName(settings.schema("suite"))
                : settings.namespace();
        // The hash input includes the container id, so equal namespaces in different PDBs of one
        // CDB produce different lock ids.
        var digest = MessageDigest.getInstance("SHA-256")
                .digest(("torneren-suite/" + container + "/" + lockOwner).getBytes(StandardCharsets.UTF_8));
        // Takes the first four digest bytes as a big-endian int and keeps the low 30 bits, giving
        // an id from 0 to 1073741823. For example, leading bytes ff ff ff ff give -1, which
        // becomes 1073741823.
        var lockId = ByteBuffer.wrap(digest).getInt() & 0x3fffffff;
        // The request uses a zero timeout, so it returns at once. The false flag keeps the lock
        // across commits, and the lock lasts until the session ends.
        try (var query = connection.prepareCall("begin ? := sys.dbms_lock.request(?, 6, 0, false); end;")) {
            query.registerOutParameter(1, Types.INTEGER);
            query.setInt(2, lockId);
            query.execute();
            var result = query.getInt(1);
            // A result of 1 is treated as another suite holding the lock. A result of 0 or 4
            // counts as acquired, and any other code fails with that code in the message.
            if (result == 1) throw new IllegalStateException(settings.singleSchema()
                    ? "Another suite is running for this Oracle schema"
                    : "Another suite is running for this database and prefix");
            if (result != 0 && result != 4)
                throw new IllegalStateException(
                        "Oracle DBMS_LOCK could not acquire the suite session lock (code " + result + ")");
        } catch (SQLException e) {
            throw new IllegalStateException("The Oracle coordinator needs EXECUTE on SYS.DBMS_LOCK");
        }
        // Tags the session with the namespace for database-side monitoring.
        try (var query = connection.prepareCall("begin "
                + "dbms_application_info.set_module('tdp-suite', ?); dbms_session.set_identifier(?); end;")) {
            query.setString(1, settings.namespace());
            query.setString(2, "tdp-suite/" + settings.namespace());
            query.execute();
        }
    }

    /**
     * On Oracle an account is a row in all_users; on PostgreSQL it is a role in pg_roles.
     */
    boolean accountExists(Connection connection, String account) throws SQLException {
        return exists(connection, this == ORACLE ? "select 1 from all_users where username = ?"
                : "select 1 from pg_roles where rolname = ?", dictionaryName(account));
    }

    boolean schemaExists(Connection connection, String schema) throws SQLException {
        // An Oracle schema is its user, so this runs the same lookup as accountExists.
        return exists(connection, this == ORACLE ? "select 1 from all_users where username = ?"
                : "select 1 from pg_namespace where nspname = ?", dictionaryName(schema));
    }

    boolean schemaOwnedBy(Connection connection, String schema, String account) throws SQLException {
        // An Oracle schema always belongs to the user of the same name, so name equality settles
        // ownership.
        if (this == ORACLE) return dictionaryName(schema).equals(dictionaryName(account));
        try (var query = connection.prepareStatement("select 1 from pg_namespace n "
                + "join pg_roles r on r.oid = n.nspowner where n.nspname = ? and r.rolname = ?")) {
            query.setString(1, schema); query.setString(2, account);
            try (var rows = query.executeQuery()) { return rows.next(); }
        }
    }

    boolean tableExists(Connection connection, String schema, String table) throws SQLException {
        if (this == POSTGRESQL) {
            try (var query = connection.prepareStatement("select to_regclass(?)")) {
                query.setString(1, schema + "." + table);
                // to_regclass returns null instead of failing when the relation does not exist.
                // The unquoted name is folded to lower case as usual.
                try (var row = query.executeQuery()) { return row.next() && row.getString(1) != null; }
            }
        }
        try (var query = connection.prepareStatement(
                "select 1 from all_tables where owner = ? and table_name = ?")) {
            query.setString(1, dictionaryName(schema)); query.setString(2, dictionaryName(table));
            try (var row = query.executeQuery()) { return row.next(); }
        }
    }

    /**
     * Returns DDL text only. Callers either execute it or append it to the DBA script.
     */
    String createAccount(Settings settings, Credentials keys, String component) {
        var account = settings.account(component);
        var password = settings.password(keys, component);
        // The password is double-quoted so Oracle keeps its exact case and characters.
        if (this == ORACLE)
            return "create user " + account + " identified by \"" + password
                    + "\" default tablespace " + settings.tablespace() + " quota unlimited on "
                    + settings.tablespace();
        // PostgreSQL receives a SCRAM-SHA-256 verifier rather than the password, and the temporary
        // char array is zeroed afterward.
        var secret = password.toCharArray();
        try {
            var verifier = PasswordUtil.encodeScramSha256(secret);
            return "create role " + account + " login nosuperuser nocreatedb nocreaterole noinherit password '"
                    + verifier + "'";
        } finally { Arrays.fill(secret, '\0'); }
    }

    /** Oracle system privileges per component; PostgreSQL needs no extra grants. */
    List<String> accountGrants(Settings settings, String component) {
        if (this == POSTGRESQL) return List.of();
        var account = settings.account(component);
        // values gets only session and table rights, indexer and designer also get sequences and
        // triggers, and every other component gets sequences without triggers.
        var privileges = component.equals("values") ? "create session, create table"
                : (component.equals("indexer") || component.equals("designer"))
                ? "create session, create table, create sequence, create trigger"
                : "create session, create table, create sequence";
        var grants = new ArrayList<String>();
        grants.add("grant " + privileges + " to " + account);
        // The indexer account is the control connection outside managed layout, and the Oracle
        // lock in acquireLock needs execute on sys.dbms_lock.
        if (component.equals("indexer")) grants.add("grant execute on sys.dbms_lock to " + account);
        return grants;
    }

    /**
     * True when the single-parameter query returns at least one row.
     */
    private static boolean exists(Connection connection, String sql, String value) throws SQLException {
        try (var query = connection.prepareStatement(sql)) {
            query.setString(1, value);
            try (var rows = query.executeQuery()) { return rows.next(); }
        }
    }
}
