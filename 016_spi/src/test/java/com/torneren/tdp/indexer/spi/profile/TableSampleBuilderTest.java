/*
 * Checks TableSampleBuilder's row and byte caps, per-column value limits and unsupported columns,
 * and how SampleRequest sizes a sample from its row estimate and row cap.
 */
package com.torneren.tdp.indexer.spi.profile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.TableRef;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;

class TableSampleBuilderTest {

    private static final TableRef TABLE = new TableRef("app", "t");
    private static final List<SampleColumn> COLUMNS = List.of(
        new SampleColumn("id", TypeFamily.INTEGER, "integer"),
        new SampleColumn("name", TypeFamily.STRING, "text"));

    /**
     * Every request has 5000 estimated rows, id as key column and seed 7; only the row and byte
     * caps vary.
     */
    private static SampleRequest request(int maxRows, long maxBytes) {
        return new SampleRequest(TABLE, COLUMNS, List.of("id"), 5_000L, maxRows, 16, maxBytes,
            Duration.ofSeconds(1), 7);
    }

    @Test
    void rowCapEndsTheSample() {
        var builder = new TableSampleBuilder(request(2, 1_000));
        // add returns true while more rows may follow. The row that reaches the cap of 2 returns
        // false, and later rows are not kept.
        assertThat(builder.add(new String[] {"1", "a"})).isTrue();
        assertThat(builder.add(new String[] {"2", "b"})).isFalse();
        assertThat(builder.add(new String[] {"3", "c"})).isFalse();
        var sample = builder.build(SampleMethod.FIRST_ROWS);
        assertThat(sample.status()).isEqualTo(TableSample.Status.DONE);
        assertThat(sample.rows()).hasSize(2);
    }

    @Test
    void byteCapKeepsTheFirstRowAndEndsPartial() {
        var builder = new TableSampleBuilder(request(100, 10));
        // The first row is kept even though it alone exceeds 10 bytes. add returns false, and the
        // sample ends PARTIAL with reason BYTES.
        assertThat(builder.add(new String[] {"1", "longer than ten bytes"})).isFalse();
        assertThat(builder.add(new String[] {"2", "b"})).isFalse();
        var sample = builder.build(SampleMethod.FIRST_ROWS);
        assertThat(sample.status()).isEqualTo(TableSample.Status.PARTIAL);
        assertThat(sample.reason()).isEqualTo("BYTES");
        assertThat(sample.rows()).hasSize(1);
    }

    @Test
    void valuesAreCutAtCodePointsAndUnsupportedColumnsStayEmpty() {
        // The later limit(1, 50) does not raise the earlier limit of 3 on column 1, and
        // unsupported(0) leaves column 0 null.
        var builder = new TableSampleBuilder(request(10, 1_000)).limit(1, 3).limit(1, 50).unsupported(0);
        builder.add(new String[] {"1", "😀😀😀😀"});
        var row = builder.build(SampleMethod.FIRST_ROWS).rows().getFirst();
        // Each emoji is two UTF-16 chars, and the cut counts code points: three whole emoji, not
        // one and a half.
        assertThat(row.value(1)).isEqualTo("😀😀😀");
        assertThat(row.cut(1)).isTrue();
        assertThat(row.value(0)).isNull();
        // readChars reports the 4 code points read before the cut.
        assertThat(builder.readChars(1)).isEqualTo(4);
        // A row with fewer values than columns is refused.
        assertThatThrownBy(() -> builder.add(new String[] {"1"})).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void requestSizesTheSample() {
        var request = request(1_000, 1);
        // 24 percent is 1000 rows over 5000 estimated, times 100, scaled by 1.2.
        assertThat(request.large()).isTrue();
        assertThat(request.percent()).isEqualTo(24.0);
        assertThat(request.integerKey()).isEqualTo(COLUMNS.getFirst());
        // The short factory form yields 100 percent, the whole table.
        assertThat(SampleRequest.of(TABLE, COLUMNS, 1).percent()).isEqualTo(100.0);
        // A row cap of 0 is refused.
        assertThatThrownBy(() -> new SampleRequest(TABLE, COLUMNS, null, null, 0, 16, 1, Duration.ofSeconds(1), 0))
            .isInstanceOf(IllegalArgumentException.class);
    }
}
