/*
 * Uses the Shop fixture to create a scanned source and publish a profile run. It then reads the
 * facts back through the published-view services, pinned to the source's current publication
 * basis. A second test checks that deleting a source removes every row it produced. It compares
 * the row counts of the catalog tables taken before the deleted source was built with those after
 * it is deleted.
 */
package com.torneren.tdp.indexer.store;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Measurements and findings of a profile run are stored and read back once the run is published. */
@SpringBootTest(classes = StoreTestApplication.class)
class PublishedFactsTest {

    static final String SCHEMA = StoreTestApplication.schema();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        StoreTestApplication.catalog(registry, SCHEMA);
    }

    @AfterAll
    static void dropSchema() {
        StoreTestApplication.drop(SCHEMA);
    }

    @Autowired SourceStore sources;
    @Autowired RunStore runs;
    @Autowired CatalogStore catalog;
    @Autowired ProfileStore profiles;
    @Autowired SourceFactsPublications publications;
    @Autowired PublishedMeasurements measurements;
    @Autowired PublishedFindings findings;
    @Autowired SourceDeletion deletion;
    @Autowired JdbcTemplate jdbc;

    @Test
    void storesMeasurementsAndFindingsAndPublishesThem() {
        var shop = new Shop(sources, runs, catalog, profiles);
        var source = shop.source();
        var run = shop.profile(source, 42, 0.9);

        // Shop publishes two runs, the structure scan and then the profile, and the basis reports
        // generation 2 after them.
        var basis = publications.current(source).basis();
        assertThat(basis.generation()).isEqualTo(2);
        // ROW_COUNT yields one reading, for Shop's one table, carrying the exact count and the
        // profile run's id.
        var rowCounts = measurements.read(source, basis, "ROW_COUNT", 0, 10);
        assertThat(rowCounts.readings()).singleElement().satisfies(reading -> {
            assertThat(reading.objectId()).isEqualTo(shop.table());
            assertThat(reading.value()).isEqualByComparingTo(BigDecimal.valueOf(42));
            assertThat(reading.runId()).isEqualTo(run);
        });
        assertThat(measurements.read(source, basis, "NULL_COUNT", 0, 10).readings())
                .singleElement().satisfies(reading -> assertThat(reading.profileOutdated()).isFalse());
        // With a single finding on a page of up to 10, nextColumnId is null and nothing remains to
        // fetch.
        var page = findings.read(source, basis, null, null, 10);
        assertThat(page.findings()).singleElement().satisfies(finding -> {
            assertThat(finding.columnId()).isEqualTo(shop.column());
            assertThat(finding.domainCode()).isEqualTo("email");
            assertThat(finding.score()).isEqualTo(0.9);
        });
        assertThat(page.nextColumnId()).isNull();
    }

    @Test
    void deletesASourceWithEverythingScannedFromIt() {
        // A second source is built and profiled first, so the counts include rows that must
        // survive the deletion.
        var kept = new Shop(sources, runs, catalog, profiles);
        var keptSource = kept.source();
        kept.profile(keptSource, 5, 0.9);
        // The snapshot is taken after the kept source and before the deleted one. Equal counts
        // afterwards mean the deletion removed exactly what the second Shop added and nothing of
        // the first.
        var counts = counts();
        var shop = new Shop(sources, runs, catalog, profiles);
        var source = shop.source();
        shop.profile(source, 7, 0.9);

        deletion.delete(source, "user:tester");

        assertThat(sources.get(source)).isEmpty();
        assertThat(counts()).isEqualTo(counts);
    }

    /**
     * One count is taken per table in a fixed order, so list equality compares each table with
     * itself.
     */
    private List<Long> counts() {
        return Stream.of("ind_source", "ind_scan_run", "ind_scan_task", "ind_db_object", "ind_db_object_aud",
                        "ind_measurement", "ind_finding", "ind_v_detail", "ind_v_reasons", "ind_v_extras",
                        "ind_v_scope", "ind_facts_publication", "ind_profile_publication")
                .map(table -> jdbc.queryForObject("select count(*) from " + table, Long.class)).toList();
    }
}
