/*
 * Opens a control connection and holds a suite-wide database lock on it for the object's lifetime.
 * prepare then validates or creates the per-component accounts and schemas. In managed layout it
 * creates missing accounts, schemas and grants itself. In prepared layout it only checks that the
 * accounts and schemas are already in place, and in single-schema layout it only compares
 * migration history. Before any DDL, existing schemas must be owned by their expected accounts and
 * must hold no migrations unknown to the release. script renders the same account and grant DDL as
 * text for a DBA.
 */
package com.torneren.tdp.suite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Allows either suite-owned provisioning or a disjoint prepared-account/schema topology. */
public final class DatabaseBootstrap implements AutoCloseable {
    /**
     * Component accounts in a fixed order.
     */
    public static final List<String> ACCOUNTS = List.of("suite", "indexer", "values", "designer", "provisioner");
    private final Settings settings;
    private final Credentials keys;
    private final DatabaseEngine engine;
    private final Connection control;

    public DatabaseBootstrap(Settings settings, Credentials keys) throws Exception {
        this.settings = settings;
        this.keys = keys;
        this.engine = settings.engine();
        // Managed layout connects with the configured administrative user and its secret.
        // Otherwise the indexer account serves as the control connection, and for that reason
        // Oracle grants it execute on sys.dbms_lock.
        this.control = connect(settings, settings.layout().equals("managed") ? settings.user()
                : settings.account("indexer"), settings.layout().equals("managed")
                ? settings.secrets().text(settings.password()) : settings.connectionPassword(keys, "indexer"));
        var acquired = false;
        // If acquiring the lock throws, the flag stays false and the connection is closed before
        // the exception propagates, so a failed constructor leaks nothing.
        try { engine.acquireLock(control, settings); acquired = true; } finally { if (!acquired) control.close(); }
    }

    /**
     * Requires the lock from the constructor, because all of its work goes through the locked
     * control connection.
     */
    public void prepare(Artifacts artifacts) throws Exception {
        // A single schema uses the supplied user, so only migration history is checked.
        if (settings.singleSchema()) { artifacts.checkSchemas(settings, keys, settings.accounts()); return; }
        var missing = new ArrayList<String>(); var historyAccounts = new ArrayList<String>();
        var accountsWithoutSession = new ArrayList<String>();
        for (var component : settings.accounts()) {
            // Each component is sorted into one of three groups: missing accounts, accounts that
            // can log in (whose history can be read now), and Oracle managed accounts rejected
            // with error code 1045, which receive create session later.
            if (!engine.accountExists(control, settings.account(component))) { missing.add(component); continue; }
            try (var ignored = connect(settings, settings.account(component), settings.password(keys, component))) {
                historyAccounts.add(component);
            } catch (SQLException e) {
                // Any other login failure aborts, since an existing account with an unexpected
                // password cannot be adopted.
                var canRestoreSession = engine == DatabaseEngine.ORACLE && settings.layout().equals("managed")
                        && e.getErrorCode() == 1045;
                if (!canRestoreSession) throw new IllegalStateException("Cannot authenticate existing " + component
                        + " account; check the master key and DBA settings");
                accountsWithoutSession.add(component);
            }
        }
        if (settings.layout().equals("prepared") && !missing.isEmpty())
            throw new IllegalStateException("Prepared accounts are missing; ask the DBA to run tdp db-script");
        for (var component : settings.accounts()) {
            var exists = engine.schemaExists(control, settings.schema(component));
            // A schema whose account is missing is never taken over. A schema owned by another
            // account stops provisioning before any change is made.
            if (exists && missing.contains(component))
                throw new IllegalStateException("An existing schema has no matching account; refusing to adopt it");
            if (exists && !engine.schemaOwnedBy(control, settings.schema(component), settings.account(component)))
                throw new IllegalStateException("Unexpected schema owner for " + component
                        + "; use a fresh evaluation store or migrate its ownership explicitly");
        }
        // History is compared before any DDL, so a database migrated by a newer release is
        // rejected untouched.
        artifacts.checkSchemas(settings, keys, historyAccounts);
        // Prepared and other non-managed layouts end here without DDL, once each schema is
        // confirmed to exist.
        if (!settings.layout().equals("managed")) {
            for (var component : settings.accounts())
                if (!engine.schemaExists(control, settings.schema(component)))
                    throw new IllegalStateException("Prepared schema is missing for " + component);
            return;
        }
        // PostgreSQL DDL is transactional, so every account, schema and grant below is committed
        // together or rolled back together. Oracle commits each DDL statement implicitly, so it
        // gets no such wrapping.
        if (engine == DatabaseEngine.POSTGRESQL) control.setAutoCommit(false);
        try {
            if (engine == DatabaseEngine.ORACLE) {
                // The configured tablespace must exist and be permanent.
                try (var query = control.prepareStatement(
                        "select 1 from dba_tablespaces where tablespace_name = ? and contents = 'PERMANENT'")) {
                    // The name is upper-cased because Oracle's dictionary stores unquoted names in
                    // upper case.
                    query.setString(1, settings.tablespace().toUpperCase(Locale.ROOT));
                    try (var rows = query.executeQuery()) {
                        if (!rows.next()) throw new IllegalStateException(
                                "TDP_DB_TABLESPACE must name an existing permanent Oracle tablespace");
                    }
                }
            }
            // These accounts could not open a session earlier. They get create session first, and
            // their history is then checked before anything else changes.
            if (!accountsWithoutSession.isEmpty()) {
                for (var component : accountsWithoutSession)
                    execute("grant create session to " + settings.account(component));
                artifacts.checkSchemas(settings, keys, accountsWithoutSession);
            }
            for (var component : missing) execute(engine.createAccount(settings, keys, component));
            // Null unless the control user may grant connect. In that case the grant below is
            // skipped.
            var database = engine == DatabaseEngine.POSTGRESQL ? currentDatabase() : null;
            for (var component : settings.accounts()) {
                if (engine == DatabaseEngine.POSTGRESQL && !engine.schemaExists(control, settings.schema(component)))
                    execute("create schema " + settings.schema(component)
                            + " authorization " + settings.account(component));
                if (database != null) execute("grant connect on database " + database
                        + " to " + settings.account(component));
                for (var grant : engine.accountGrants(settings, component)) execute(grant);
            }
            // On any failure the catch rolls back before rethrowing, and the finally block
            // restores autocommit whether the work succeeded or not.
            if (engine == DatabaseEngine.POSTGRESQL) control.commit();
        } catch (Exception e) { if (engine == DatabaseEngine.POSTGRESQL) control.rollback(); throw e; }
        finally { if (engine == DatabaseEngine.POSTGRESQL) control.setAutoCommit(true); }
    }

    /**
     * Returns the current database name, quoted as an identifier and ready for concatenation into
     * a grant. It returns null when the control user lacks CONNECT with grant option.
     */
    private String currentDatabase() throws SQLException {
        try (var query = control.createStatement();
                var rows = query.executeQuery("select case when has_database_privilege(current_database(), "
                        + "'CONNECT WITH GRANT OPTION') then quote_ident(current_database()) end")) {
            rows.next();
            return rows.getString(1);
        }
    }

    /**
     * The lock lives as long as this session, so a dead control connection (tested with a 3-second
     * timeout) means the lock may no longer be held.
     */
    public void checkLock() throws SQLException {
        if (!control.isValid(3)) throw new IllegalStateException("Database lock connection was lost");
    }

    /**
     * Turns driver errors into IllegalStateException with operator guidance. A refused grant on
     * sys.dbms_lock gets its own message.
     */
    private void execute(String sql) throws SQLException {
        try (var statement = control.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (e.getErrorCode() == 1031 && sql.startsWith("grant execute on sys.dbms_lock"))
                throw new IllegalStateException("The Oracle provisioning account needs EXECUTE on "
                        + "SYS.DBMS_LOCK WITH GRANT OPTION");
            // SQL state 42501 or error code 1031 selects the privilege hint. Any other failure
            // reports its SQL state and code.
            var privilege = "42501".equals(e.getSQLState()) || e.getErrorCode() == 1031;
            throw new IllegalStateException(privilege
                    ? "Provisioning needs account/schema creation, tablespace and privilege grants; "
                            + "ask the DBA or use prepared layout"
                    : "Database provisioning failed (SQL state " + e.getSQLState()
                            + ", code " + e.getErrorCode() + "); check DBA privileges, tablespace and password policy");
        }
    }

    /**
     * Produces the account, schema and grant DDL that managed layout would run, as
     * semicolon-terminated statements. The account statements embed each component's derived
     * password (a SCRAM verifier on PostgreSQL), hence the warning header.
     */
    public static String script(Settings settings, Credentials keys) {
        if (settings.singleSchema())
            throw new IllegalArgumentException("Single-schema layout uses the supplied user. "
                    + "Run the grants in the database accounts guide.");
        var sql = new StringBuilder("-- Secret DBA script. " + settings.engine()
                + ". Do not commit or log it.\n");
        for (var component : settings.accounts())
            sql.append(settings.engine().createAccount(settings, keys, component)).append(";\n");
        for (var component : settings.accounts()) {
            if (settings.engine() == DatabaseEngine.POSTGRESQL)
                sql.append("create schema ").append(settings.schema(component))
                        .append(" authorization ").append(settings.account(component)).append(";\n");
            for (var grant : settings.engine().accountGrants(settings, component))
                sql.append(grant).append(";\n");
        }
        return sql.toString();
    }

    /**
     * The engine's properties provide the credentials, timeouts and application name, because
     * validateUrl keeps those out of the URL.
     */
    public static Connection connect(Settings settings, String user, String password) throws SQLException {
        return DriverManager.getConnection(settings.url(), settings.engine().properties(user, password));
    }

    @Override public void close() throws SQLException { control.close(); }
}
