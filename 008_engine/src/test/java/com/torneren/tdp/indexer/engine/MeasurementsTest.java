package com.torneren.tdp.indexer.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MeasurementsTest {

  private static final Instant NOW = Instant.parse("2026-01-02T03:04:05Z");
  private final MeasureTarget table = new MeasureTarget(UUID.randomUUID(), 7, "orders", "TABLE", true);

  @Test
  void turnsCountsIntoRowCountMeasurements() {
    Measurement estimate = Measurements.estimate(table,
        new RowCount(1200L, RowCount.Method.OPTIMIZER, RowCount.Status.DONE, NOW, NOW, true, false));
    assertThat(estimate.metric()).isEqualTo(Measurements.ROW_COUNT);
    assertThat(estimate.objectVersion()).isEqualTo(7);
    assertThat(estimate.method()).isEqualTo(Measurement.Method.CATALOG_ESTIMATE);
    assertThat(estimate.status()).isEqualTo(Measurement.Status.DONE);
    assertThat(estimate.value()).isEqualByComparingTo("1200");
    assertThat(estimate.detail()).containsEntry("rowSecurity", true).containsEntry("statsStale", true);

    Measurement unknown = Measurements.estimate(table,
        new RowCount(null, RowCount.Method.OPTIMIZER, RowCount.Status.UNKNOWN, NOW, null, null, false));
    assertThat(unknown.status()).isEqualTo(Measurement.Status.UNSUPPORTED);
    assertThat(unknown.value()).isNull();
    assertThat(unknown.detail()).containsEntry("reason", "NO_STATISTICS");

    Measurement missing = Measurements.exactCount(table, null);
    assertThat(missing.status()).isEqualTo(Measurement.Status.STALE);
    assertThat(missing.method()).isEqualTo(Measurement.Method.EXACT);

    assertThatThrownBy(() -> Measurements.exactCount(table,
        new RowCount(5L, RowCount.Method.OPTIMIZER, RowCount.Status.DONE, NOW, null, null, false)))
        .isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void turnsSizesIntoThreeMeasurementsAndMarksUnreportedParts() {
    List<Measurement> sizes = Measurements.sizes(table, TableSize.done(8192L, null, 0L));

    assertThat(sizes).extracting(Measurement::metric).containsExactly(
        Measurements.TABLE_BYTES, Measurements.INDEX_BYTES, Measurements.LOB_BYTES);
    assertThat(sizes).extracting(Measurement::status).containsExactly(Measurement.Status.DONE,
        Measurement.Status.UNSUPPORTED, Measurement.Status.DONE);
    assertThat(sizes.get(0).value()).isEqualByComparingTo(BigDecimal.valueOf(8192));
    assertThat(sizes.get(1).detail()).containsEntry("reason", "NOT_REPORTED");

    assertThat(Measurements.sizes(table, TableSize.denied())).allMatch(m ->
        m.status() == Measurement.Status.DENIED && m.value() == null);
  }

  @Test
  void aStaleMeasurementLosesItsValue() {
    Measurement done = Measurements.estimate(table,
        new RowCount(3L, RowCount.Method.OPTIMIZER, RowCount.Status.DONE, NOW, null, null, false));

    Measurement stale = done.stale();

    assertThat(stale.status()).isEqualTo(Measurement.Status.STALE);
    assertThat(stale.status().hasValue()).isFalse();
    assertThat(stale.value()).isNull();
    assertThat(stale.metric()).isEqualTo(done.metric());
  }
}
