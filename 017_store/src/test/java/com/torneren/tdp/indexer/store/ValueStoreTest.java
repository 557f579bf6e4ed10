/*
 * Exercises ValueStore directly, without Spring, on its own connection settings. It replaces a
 * run's values for one column and reads the sample values back in position order, then reads the
 * catalog statistics. It also checks which runs hold values and retains (deletes) them. Finally
 * plain JDBC confirms that the payload rows went too and that the store's own changelog table
 * holds one entry.
 */
package com.torneren.tdp.indexer.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.indexer.engine.ValueRow;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The values store migrates its own schema, keeps a run's values with their payloads and deletes them. */
class ValueStoreTest {

    static final String SCHEMA = StoreTestApplication.schema();

    @AfterAll
    static void dropSchema() {
        StoreTestApplication.drop(SCHEMA);
    }

    @Test
    void keepsAndReturnsValues() {
        var run = UUID.randomUUID();
        var column = UUID.randomUUID();
        // Try-with-resources closes the store when the test ends.
        try (var values = new ValueStore(new ValueSettings(StoreTestApplication.URL, "postgres", "unused",
                SCHEMA, 3, 100, 50, 200))) {
            var sampled = Map.<String, Object>of("method", "RANDOM");
            var statistics = Map.<String, Object>of("source", "pg_stats", "histogramRaw", "{bob,eve}");
            // Four rows are written: three SAMPLE_VALUE rows given out of position order,
            // including an empty string and a null truncated one, and one TOP row from catalog
            // statistics. replace returns the number written.
            int written = values.replace(run, List.of(column), List.of(
                    new ValueRow(column, ValueRow.Kind.SAMPLE_VALUE, 2, "bob", false, 1L,
                            ValueRow.Origin.SAMPLE, null, null, null, sampled),
                    new ValueRow(column, ValueRow.Kind.SAMPLE_VALUE, 1, "", false, 3L),
                    new ValueRow(column, ValueRow.Kind.SAMPLE_VALUE, 3, null, true, 2L),
                    new ValueRow(column, ValueRow.Kind.TOP, 1, "eve", false, null,
                            ValueRow.Origin.CATALOG_STATISTICS, new BigDecimal("0.25"), "FRACTION", null,
                            statistics)));

            assertThat(written).isEqualTo(4);
            var read = values.read(run, List.of(column), List.of("SAMPLE_VALUE"));
            // SAMPLE_VALUE rows come back sorted by position, 1, 2, 3, although they were written
            // 2, 1, 3, and the empty string stays distinct from null.
            assertThat(read).extracting(ValueStore.StoredValue::position).containsExactly(1, 2, 3);
            assertThat(read).extracting(ValueStore.StoredValue::text).containsExactly("", "bob", null);
            // Index 1 is position 2, "bob", the only sample that carries a payload.
            assertThat(read.get(1).payload()).isEqualTo(sampled);
            // Index 2 is position 3, written with the truncated flag set.
            assertThat(read.get(2).truncated()).isTrue();
            // Only the TOP row comes back, and its frequency compares equal to 0.25 regardless of
            // scale.
            assertThat(values.readCatalog(run, List.of(column))).singleElement().satisfies(top -> {
                assertThat(top.frequencyValue()).isEqualByComparingTo("0.25");
                assertThat(top.payload()).isEqualTo(statistics);
            });
            // The random run id, which has no values, is left out.
            assertThat(values.runsWithValues(List.of(run, UUID.randomUUID()))).containsExactly(run);

            // Retaining the run removes all four of its rows, the sample and TOP rows alike.
            var retention = values.retain(List.of(run), 0);
            assertThat(retention.deletedRows()).isEqualTo(4);
            assertThat(values.read(run, List.of(column), List.of("SAMPLE_VALUE"))).isEmpty();
            var jdbc = new JdbcTemplate(new DriverManagerDataSource(StoreTestApplication.URL, "postgres", ""));
            // The table name is schema-qualified because this JdbcTemplate has no default schema.
            // An empty payload table shows that payloads are deleted with their rows.
            assertThat(jdbc.queryForObject("select count(*) from " + SCHEMA + ".ind_val_v_payload", Long.class))
                    .isZero();
            assertThat(jdbc.queryForObject("select count(*) from " + SCHEMA + ".ind_values_changelog", Long.class))
                    .isEqualTo(1);
        }
    }
}
