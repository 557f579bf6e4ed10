/*
 * Spring Boot test configuration that imports the store configuration and gives each test class
 * its own schema in one local PostgreSQL database. schema() makes a name, catalog() points the
 * datasource, Liquibase and Hibernate at that schema, and drop() removes it after the class.
 */
package com.torneren.tdp.indexer.store;

import java.util.UUID;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.DynamicPropertyRegistry;

/** The store on the local PostgreSQL, each test class in a schema of its own. */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(StoreConfiguration.class)
class StoreTestApplication {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    static String schema() {
        // The name uses twelve hex characters of a random UUID, with the dashes removed so it is a
        // plain identifier.
        return "t_store_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static void catalog(DynamicPropertyRegistry registry, String schema) {
        registry.add("spring.datasource.url", () -> URL);
        registry.add("spring.datasource.username", () -> "postgres");
        // The Hikari schema and the Liquibase default schema are the same, so the changelog builds
        // its tables where the connections look.
        registry.add("spring.datasource.hikari.schema", () -> schema);
        registry.add("spring.liquibase.change-log", () -> "classpath:db/changelog/tdp-catalog.yaml");
        registry.add("spring.liquibase.default-schema", () -> schema);
        // Dedicated changelog and lock table names keep the catalog's migration history in tables
        // of its own, which CatalogSchemaTest checks.
        registry.add("spring.liquibase.database-change-log-table", () -> "ind_schema_changelog");
        registry.add("spring.liquibase.database-change-log-lock-table", () -> "ind_schema_changelog_lock");
        // With validate, Hibernate checks the entities against the Liquibase-built tables and
        // fails startup on a mismatch, without altering the tables.
        registry.add("spring.jpa.hibernate.ddl-auto", () -> "validate");
        registry.add("spring.jpa.open-in-view", () -> "false");
    }

    static void drop(String... schemas) {
        var jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, "postgres", ""));
        for (String schema : schemas) {
            // Cascade removes everything inside the schema, and "if exists" keeps a missing schema
            // from failing the drop.
            jdbc.execute("drop schema if exists " + schema + " cascade");
        }
    }
}
