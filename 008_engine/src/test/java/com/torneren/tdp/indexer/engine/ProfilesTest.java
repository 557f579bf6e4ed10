package com.torneren.tdp.indexer.engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ProfilesTest {

  @Test
  void profilesASampledColumn() {
    TableSample sample = sample(TypeFamily.STRING, "AB-12", "AB-12", "cd-3", null, "AB-12", "x");

    ColumnProfile profile = Profiles.profile(sample, 0, TypeFamily.STRING, 10);

    assertThat(profile.inspectedRows()).isEqualTo(6);
    assertThat(profile.nullCount()).isEqualTo(1);
    assertThat(profile.nonNullRows()).isEqualTo(5);
    assertThat(profile.distinctCount()).isEqualTo(3);
    assertThat(profile.uniqueInSample()).isFalse();
    assertThat(profile.minLength()).isEqualTo(1);
    assertThat(profile.maxLength()).isEqualTo(5);
    assertThat(profile.avgLength()).isEqualByComparingTo("4.00");
    assertThat(profile.lengthBuckets()).containsExactly(Map.entry("1", 1L), Map.entry("4-7", 4L));
    assertThat(profile.shapeBuckets()).containsExactly(
        Map.entry("AA-99", 3L), Map.entry("a", 1L), Map.entry("aa-9", 1L));
    assertThat(profile.numeric()).isFalse();
    assertThat(profile.min().text()).isEqualTo("AB-12");
    assertThat(profile.max().text()).isEqualTo("x");
    assertThat(profile.frequent()).containsExactly(new ColumnProfile.Frequent("AB-12", false, 3));
  }

  @Test
  void ordersNumbersAsNumbersAndTurnsTheProfileIntoMeasurements() {
    TableSample sample = sample(TypeFamily.INTEGER, "9", "10", "100");
    ColumnProfile profile = Profiles.profile(sample, 0, TypeFamily.INTEGER, 10);
    assertThat(profile.numeric()).isTrue();
    assertThat(profile.min().text()).isEqualTo("9");
    assertThat(profile.max().text()).isEqualTo("100");
    assertThat(profile.uniqueInSample()).isTrue();

    ProfileColumn column = new ProfileColumn(UUID.randomUUID(), 4, "qty", 1, TypeFamily.INTEGER,
        "int4", null, null, null, null, null);
    List<Measurement> measurements = Profiles.measurements(column, sample, profile);

    assertThat(measurements).extracting(Measurement::metric).containsExactlyElementsOf(Profiles.METRICS);
    assertThat(measurements).allMatch(m -> m.status() == Measurement.Status.DONE
        && m.method() == Measurement.Method.SAMPLE && m.objectVersion() == 4
        && m.denominator() == 3L);
    assertThat(measurements.get(1).value()).isEqualByComparingTo("3");
    assertThat(measurements.get(1).detail()).containsEntry("uniqueInSample", true);
  }

  private static TableSample sample(TypeFamily family, String... values) {
    TableSampleBuilder builder = new TableSampleBuilder(SampleRequest.of(new TableRef("shop", "t"),
        List.of(new SampleColumn("c", family, "text")), 1L));
    for (String value : values) {
      builder.add(new String[] {value});
    }
    return builder.build(SampleMethod.TABLESAMPLE_SYSTEM);
  }
}
