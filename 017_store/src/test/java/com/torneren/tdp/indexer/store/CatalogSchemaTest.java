/*
 * Boots the store against a fresh, randomly named PostgreSQL schema. Liquibase applies the catalog
 * changelog and Hibernate validates the entities before any test runs, and the schema is dropped
 * once every test has finished. The tests go through the store services rather than SQL: one
 * round-trips a source and checks that a duplicate name is rejected, the other checks the
 * optimistic versioning of custom domains.
 */
package com.torneren.tdp.indexer.store;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.indexer.spi.scan.ScanScope;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Liquibase builds the catalog in an empty schema and Hibernate validates every entity on it. */
@SpringBootTest(classes = StoreTestApplication.class)
class CatalogSchemaTest {

    /**
     * The name is computed once per class, so properties() and dropSchema() name the same schema.
     */
    static final String SCHEMA = StoreTestApplication.schema();

    /**
     * This runs before the Spring context is built, so the datasource and Liquibase already point
     * at the schema.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        StoreTestApplication.catalog(registry, SCHEMA);
    }

    @AfterAll
    static void dropSchema() {
        StoreTestApplication.drop(SCHEMA);
    }

    @Autowired
    CatalogSchema catalogSchema;

    @Autowired
    SourceStore sources;

    @Autowired
    CustomDomainStore domains;

    @Test
    void appliesTheChangelogIntoItsHistoryTable() {
        assertThat(catalogSchema.version()).isEqualTo("catalog-1");
    }

    @Test
    void storesASourceAndReadsItBack() {
        var created = sources.create("orders", "postgresql", null, "db-1",
                "jdbc:postgresql://db/orders", "reader", null, ScanScope.exactly("sales"), "user:tester");

        var read = sources.get(created.id()).orElseThrow();
        assertThat(read.name()).isEqualTo("orders");
        // The source was created with a null environment argument, so "DEV" is the value the store
        // fills in.
        assertThat(read.environment()).isEqualTo("DEV");
        assertThat(read.url()).isEqualTo("jdbc:postgresql://db/orders");
        assertThat(read.defaultScope()).isEqualTo(ScanScope.exactly("sales"));
        assertThat(sources.byName("orders")).contains(read);
        assertThat(sources.list()).containsExactly(read);
        // A second source named "orders" is refused even though its url, scope and other arguments
        // differ.
        assertThatThrownBy(() -> sources.create("orders", "postgresql", null, null,
                "jdbc:postgresql://db/other", "reader", null, null, "user:tester"))
                .isInstanceOf(StoreException.class).hasMessageContaining("exists");
    }

    @Test
    void changesACustomDomainOnlyAtTheVersionThatWasRead() {
        var fields = new CustomDomainStore.Fields("Staff number", "staff_?no", null, "S[0-9]{6}",
                new BigDecimal("0.8"), "ACTIVE");
        var created = domains.create("staff_number", fields, "user:tester");
        // Only the status and the scale of the score differ here: 0.800 equals 0.8 in value but
        // not under BigDecimal.equals.
        var disabled = new CustomDomainStore.Fields("Staff number", "staff_?no", null, "S[0-9]{6}",
                new BigDecimal("0.800"), "DISABLED");

        // The version one above the one read is refused. The stored version is left untouched, as
        // the next change at created.version() succeeds and yields exactly one more.
        assertThatThrownBy(() -> domains.change(created.id(), disabled, created.version() + 1, "user:tester"))
                .isInstanceOf(StoreException.class).hasMessageContaining("changed");
        var changed = domains.change(created.id(), disabled, created.version(), "user:tester");
        assertThat(changed.version()).isEqualTo(created.version() + 1);
        // Sending identical fields at the current version returns the same version, so a change
        // that alters nothing does not bump it.
        assertThat(domains.change(created.id(), disabled, changed.version(), "user:tester").version())
                .isEqualTo(changed.version());
        assertThat(domains.list()).singleElement().satisfies(domain -> {
            assertThat(domain.status()).isEqualTo("DISABLED");
            assertThat(domain.version()).isEqualTo(changed.version());
        });
        // The DISABLED domain still appears in list() but is left out of active().
        assertThat(domains.active()).isEmpty();
    }
}
