/*
 * Builds a source with two published profile runs, then applies a 30-day retention plan twice. The
 * first pass runs at the present, when nothing has aged out, and the second runs 40 days later.
 * The second pass must keep the newer run's facts and drop those the later run replaced. It must
 * also remove all task rows and the value rows that are no longer referenced, and mark every run
 * as retained.
 */
package com.torneren.tdp.indexer.store;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Retention thins runs past their time: replaced facts, task rows and the values left unreferenced. */
@SpringBootTest(classes = StoreTestApplication.class)
class RetentionTest {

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
    @Autowired RetentionStore retention;
    @Autowired JdbcTemplate jdbc;

    @Test
    void removesWhatALaterRunReplacedOnceItIsPastItsTime() {
        var shop = new Shop(sources, runs, catalog, profiles);
        var source = shop.source();
        var first = shop.profile(source, 10, 0.9);
        var second = shop.profile(source, 12, 0.95);

        var now = Instant.now();
        // At the present no run is older than 30 days, so nothing is removed: both profiles' two
        // measurements each remain, four in all.
        var notYet = retention.apply(RetentionPlan.of(retention.runs(), now, 30), 100, () -> false);
        assertThat(notYet.runs()).isZero();
        assertThat(count("ind_measurement")).isEqualTo(4);

        var later = now.plus(Duration.ofDays(40));
        // Forty days on, every run is past the 30-day window.
        var result = retention.apply(RetentionPlan.of(retention.runs(), later, 30), 100, () -> false);

        // The three runs are the structure scan made by shop.source() and the two profile runs.
        assertThat(result.runs()).isEqualTo(3);
        // The removed measurements are the first profile's ROW_COUNT and NULL_COUNT, which the
        // second profile replaced; the removed finding is also the first profile's.
        assertThat(result.measurements()).isEqualTo(2);
        assertThat(result.findings()).isEqualTo(1);
        assertThat(result.complete()).isTrue();
        assertThat(jdbc.queryForList("select distinct run_id from ind_measurement", Object.class))
                .containsExactly(second);
        assertThat(jdbc.queryForList("select run_id from ind_finding", Object.class)).containsExactly(second);
        assertThat(jdbc.queryForList("select run_id from ind_scan_task", Object.class)).isEmpty();
        // retained_at is set on every run, including the second, whose facts stay.
        assertThat(count("ind_scan_run where retained_at is null")).isZero();
        // Detail rows match the remaining measurements one for one. One reasons row fits the kept
        // ROW_COUNT being the only remaining measurement with a reason entry.
        assertThat(count("ind_v_detail")).isEqualTo(count("ind_measurement"));
        assertThat(count("ind_v_reasons")).isEqualTo(1);
        assertThat(first).isNotEqualTo(second);
    }

    private long count(String table) {
        return jdbc.queryForObject("select count(*) from " + table, Long.class);
    }
}
