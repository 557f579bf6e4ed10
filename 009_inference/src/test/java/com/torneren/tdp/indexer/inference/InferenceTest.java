/*
 * Runs inference end to end on a two-table snapshot of customers and orders. It checks the
 * proposed keys, the single link and the check plans built for them, then probes the
 * text-to-number rules of Types directly. The helpers fill in everything these rules do not vary,
 * so each test line states only id, table, name, ordinal and family, or the sample counts and
 * range.
 */
package com.torneren.tdp.indexer.inference;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.inference.check.LinkCheckSpec;
import com.torneren.tdp.indexer.inference.check.ParentLookup;
import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.inference.model.SourceSnapshot;
import com.torneren.tdp.indexer.inference.model.TableInfo;
import com.torneren.tdp.indexer.spi.check.Conversion;
import java.math.BigDecimal;
import java.util.List;
import org.junit.jupiter.api.Test;

class InferenceTest {

    private static final TableInfo CUSTOMERS = new TableInfo("t1", "shop", "customers", 100L);
    private static final TableInfo ORDERS = new TableInfo("t2", "shop", "orders", 500L);

    @Test
    void proposesTheObviousKeysAndLinkAndPlansTheirChecks() {
        // Only c1 and o1 are unique in their samples (distinct equals rows); c2, o2, o3 and o4
        // repeat values, so none of them should become a key.
        SourceSnapshot snapshot = new SourceSnapshot(List.of(CUSTOMERS, ORDERS),
                List.of(
                        column("c1", "t1", "id", 1, TypeFamily.INTEGER),
                        column("c2", "t1", "name", 2, TypeFamily.STRING),
                        column("o1", "t2", "id", 1, TypeFamily.INTEGER),
                        column("o2", "t2", "customer_id", 2, TypeFamily.INTEGER),
                        // Named like a reference to customers, but holds text codes.
                        column("o3", "t2", "customer_code", 3, TypeFamily.STRING),
                        column("o4", "t2", "note", 4, TypeFamily.STRING)),
                List.of(), List.of(),
                List.of(
                        numbers("c1", 100, 100, 1, 100),
                        text("c2", 100, 95),
                        numbers("o1", 500, 500, 1, 500),
                        numbers("o2", 500, 90, 1, 100),
                        text("o3", 500, 90),
                        text("o4", 500, 300)));

        // Expected: keys on the two id columns, and one link from customer_id to customers.id.
        // customer_code gets no link, because its sampled text is not all numbers and so cannot be
        // compared with the integer key.
        InferenceResult result = Inference.withDefaults().run(snapshot);

        assertThat(result.keys()).extracting(KeyCandidate::columnIds)
                .containsExactlyInAnyOrder(List.of("c1"), List.of("o1"));
        assertThat(result.keys()).allSatisfy(k -> {
            assertThat(k.role()).isEqualTo(KeyRole.PRIMARY);
            assertThat(k.reasons()).contains(Reason.UNIQUE_IN_SAMPLE, Reason.NAME_ID);
        });
        assertThat(result.links()).singleElement().satisfies(link -> {
            assertThat(link.childColumnIds()).containsExactly("o2");
            assertThat(link.parent().tableId()).isEqualTo("t1");
            assertThat(link.parent().columnIds()).containsExactly("c1");
            assertThat(link.conversions()).containsExactly(Conversion.NONE);
            assertThat(link.rank()).isEqualTo(1);
            // TYPE_EXACT follows from Types.match: both columns are INTEGER with native type int4.
            assertThat(link.reasons()).contains(Reason.NAME_TABLE, Reason.TYPE_EXACT, Reason.STATS_FIT);
        });
        // One key check per proposed key, and the link's check refers to the link by the
        // candidate's id.
        assertThat(result.keyChecks()).hasSize(2);
        LinkCheckSpec check = result.linkChecks().getFirst();
        assertThat(check.candidateId()).isEqualTo(result.links().getFirst().id());
        // FULL_TABLE is the only ParentLookup value, so every link plan uses it.
        assertThat(check.parentLookup()).isEqualTo(ParentLookup.FULL_TABLE);
        assertThat(result.stats().keyCandidates()).isEqualTo(2);
        assertThat(result.stats().linkCandidates()).isEqualTo(1);
    }

    @Test
    void comparesTextHoldingNumbersWithWholeNumbersAsNumbers() {
        ColumnInfo parent = column("p", "t1", "id", 1, TypeFamily.INTEGER);
        ColumnInfo child = column("c", "t2", "customer_ref", 1, TypeFamily.STRING);

        // The text child's sample holds only numbers, so it is compared as a number.
        assertThat(Types.match(child, numbers("c", 10, 10, 1, 9), true, parent, null))
                .isEqualTo(new Types.Match(Conversion.TEXT_AS_NUMBER, Reason.TEXT_AS_NUMBER));
        // A sampled child whose values are not all numbers is rejected even though
        // childReferenceLike is true, because a sample overrides the name.
        assertThat(Types.match(child, text("c", 10, 10), true, parent, null)).isNull();
        // chosenPair ignores samples, so a user may still pick this pair.
        assertThat(Types.chosenPair(child, parent)).isEqualTo(Conversion.TEXT_AS_NUMBER);
        // JSON is not among the families group() lists, so it lands in OTHER and pairs with
        // nothing.
        assertThat(Types.chosenPair(column("j", "t2", "doc", 2, TypeFamily.JSON), parent)).isNull();
    }

    private static ColumnInfo column(String id, String table, String name, int ordinal,
                                     TypeFamily family) {
        // Integers get native type int4 and strings varchar, so two INTEGER columns always meet as
        // TYPE_EXACT.
        return new ColumnInfo(id, table, name, ordinal, family,
                family == TypeFamily.INTEGER ? "int4" : "varchar", family == TypeFamily.STRING ? 40L : null,
                null, null, family == TypeFamily.INTEGER ? 0 : null, Nullability.NO);
    }

    private static ColumnStats numbers(String column, long rows, long distinct, long min, long max) {
        // Marks the sample unique when distinct equals rows, as with 100 of 100 for c1 but not 90
        // of 500 for o2, and passes the value range as BigDecimal.
        return new ColumnStats(column, rows, 0, distinct, 1, 3, distinct == rows,
                BigDecimal.valueOf(min), BigDecimal.valueOf(max), true);
    }

    private static ColumnStats text(String column, long rows, long distinct) {
        // Stats without a numeric range, which the tests show Types.match treats as sampled text
        // that is not all numbers.
        return new ColumnStats(column, rows, 0, distinct, 3, 20, distinct == rows, null, null, false);
    }
}
