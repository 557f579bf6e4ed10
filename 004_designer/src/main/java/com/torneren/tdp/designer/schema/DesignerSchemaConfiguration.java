package com.torneren.tdp.designer.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Prepares the schema TDP stores its own data in, before Liquibase and Hibernate use it.
 *
 * <p>The Designer's Liquibase and Hibernate use the schema in
 * {@code tdp.designer.schema}. This code ensures the schema exists on PostgreSQL, or reports it
 * missing on Oracle, and checks that the connection pool set the matching current schema. Unquoted,
 * lowercase schema names keep the PostgreSQL and Oracle spelling the same.</p>
 */
@Configuration(proxyBeanMethods = false)
public class DesignerSchemaConfiguration {

    /**
     * A valid name is a lowercase letter followed by at most 62 lowercase letters, digits or
     * underscores, so 1 to 63 characters: "tdp_data" passes, while "TDP", "1tdp" or a quoted name
     * fail.
     */
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,62}");
    /**
     * Compared, in missingOracleUser, with the error code of any SQLException in a cause chain
     * whose message starts with "ORA-".
     */
    private static final int ORACLE_NO_USER = 1435;

    /**
     * Declared static so Spring can register the post-processor without first creating this
     * configuration class.
     */
    @Bean
    static BeanPostProcessor tdpDesignerSchemaCreator() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String name) {
                // Runs before the SpringLiquibase bean is initialized, and so before it applies
                // its changelog.
                if (bean instanceof SpringLiquibase liquibase) {
                    prepare(liquibase);
                }
                return bean;
            }
        };
    }

    private static void prepare(SpringLiquibase liquibase) {
        String schema = liquibase.getDefaultSchema();
        // Holds the default schema first and the Liquibase schema second, and drops the second
        // when both are equal, so each schema is checked and prepared once.
        LinkedHashSet<String> schemas = new LinkedHashSet<>();
        schemas.add(schema);
        if (liquibase.getLiquibaseSchema() != null) {
            schemas.add(liquibase.getLiquibaseSchema());
        }
        for (String name : schemas) {
            // Names are checked before any connection opens, and a null default schema fails here
            // too.
            if (name == null || !NAME.matcher(name).matches()) {
                throw new IllegalStateException(
                    "Set tdp.designer.schema to an unquoted lowercase name of at most 63 characters, not " + name);
            }
        }
        try (Connection connection = liquibase.getDataSource().getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName();
            // The product name picks the preparation, and any database other than these two stops
            // the startup.
            switch (product) {
                case "PostgreSQL" -> preparePostgres(connection, schema, schemas);
                case "Oracle" -> prepareOracle(connection, schema, schemas);
                default -> throw new IllegalStateException(
                    "The Designer stores its data in PostgreSQL or Oracle, not in " + product);
            }
        } catch (SQLException e) {
            // The missing-account error may arrive directly or wrapped in a runtime exception, and
            // both paths turn it into the message that names the Oracle schema.
            if (missingOracleUser(e)) {
                throw missingOracleSchema(schema, e);
            }
            throw new IllegalStateException("Cannot prepare the Designer schema " + schema, e);
        } catch (RuntimeException e) {
            if (missingOracleUser(e)) {
                throw missingOracleSchema(schema, e);
            }
            throw e;
        }
    }

    private static void preparePostgres(Connection connection, String schema, Set<String> schemas)
        throws SQLException {
        // current_schema() is null while the schema on the search path does not exist yet.
        checkCurrentSchema(connection, "select current_schema()", schema, true);
        for (String name : schemas) {
            // A schema is created only if pg_namespace lacks it. The name passed validation and
            // goes into the statement unquoted, so PostgreSQL keeps its lowercase spelling.
            if (!exists(connection, "select 1 from pg_namespace where nspname = ?", name)) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("create schema if not exists " + name);
                } catch (SQLException e) {
                    throw new IllegalStateException("The schema " + name
                        + " does not exist, and the account cannot create it."
                        + " Create the schema, or set tdp.designer.schema to an existing one.", e);
                }
            }
        }
        // After creation the search-path schema exists, so the current schema must now be non-null
        // and equal to the configured one.
        checkCurrentSchema(connection, "select current_schema()", schema, false);
    }

    private static void prepareOracle(Connection connection, String schema, Set<String> schemas)
        throws SQLException {
        // On Oracle a schema is an account, and that is the DBA's job: we do not create it here.
        for (String name : schemas) {
            // Oracle stores unquoted account names in upper case, so "tdp" is looked up as "TDP".
            if (!exists(connection, "select 1 from all_users where username = ?",
                    name.toUpperCase(Locale.ROOT))) {
                throw missingOracleSchema(name, null);
            }
        }
        // Without ALTER SESSION SET CURRENT_SCHEMA in the connection pool, the connection works
        // in the account schema.
        checkCurrentSchema(connection,
            "select lower(sys_context('userenv', 'current_schema')) from dual", schema, false);
    }

    private static IllegalStateException missingOracleSchema(String schema, Exception cause) {
        return new IllegalStateException("The Oracle schema " + schema.toUpperCase(Locale.ROOT)
            + " from tdp.designer.schema does not exist."
            + " On Oracle a schema is an account, and the Designer does not create it."
            + " Ask the DBA to create the account, or set tdp.designer.schema to an existing one.", cause);
    }

    /**
     * Returns whether the query, with the name bound to its one parameter, yields at least one
     * row.
     */
    private static boolean exists(Connection connection, String sql, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * With allowNone true a null current schema passes, and any non-null value must equal schema
     * exactly.
     */
    private static void checkCurrentSchema(Connection connection, String sql, String schema,
                                           boolean allowNone) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            result.next();
            String current = result.getString(1);
            // For example, with schema "tdp" a current schema of "public" throws, "tdp" passes,
            // and null passes only in the first PostgreSQL check.
            if (current == null ? !allowNone : !current.equals(schema)) {
                throw new IllegalStateException("The database connection works in schema " + current
                    + ", but tdp.designer.schema is " + schema
                    + ". Liquibase and Hibernate must use the same schema."
                    + " Let the connection pool set it (spring.datasource.hikari.schema),"
                    + " or open the connection in " + schema + ".");
            }
        }
    }

    private static boolean missingOracleUser(Throwable e) {
        // Walks the cause chain to its end, so the Oracle error is found however deeply it is
        // wrapped.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql && sql.getErrorCode() == ORACLE_NO_USER
                && sql.getMessage() != null && sql.getMessage().startsWith("ORA-")) {
                return true;
            }
        }
        return false;
    }

}
