/*
 * Tests the value codec and value conversion. Range, record and geometry values must come back
 * equal after encode followed by decode, and constructors must refuse malformed shapes with
 * IllegalArgumentException. The conversion test moves a well-known-binary point to a planar point
 * and back, then checks which ConversionException code each refusal carries. Every round-trip
 * assertion goes through `roundTrip` and the value classes' own `equals`, so that equality decides
 * what counts as preserved.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ValueCodecTest {

    /**
     * Date element spec with both flags off, shared by the range round trips and by the date-range
     * conversion target.
     */
    private static final RangeSpec DATES = new RangeSpec(RangeSpec.Element.DATE, false, false);

    private static Object roundTrip(Object value) {
        // Decode receives only the encoded bytes, so it must recognise the value kind from them
        // alone.
        return ValueCodec.decode(ValueCodec.encode(value));
    }

    private static GeometryValue cartesianPoint(double x, double y) {
        // Fills all 21 bytes exactly, little-endian: 1 leading byte + a 4-byte int + two 8-byte
        // doubles for x and y = 21.
        return new GeometryValue(GeometryValue.Reference.CARTESIAN, ByteBuffer.allocate(21)
            .order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1).putDouble(x).putDouble(y).array());
    }

    @Test
    void rangesRoundTrip() {
        // The upper end is null with its flag false, so the round trip must preserve an unbounded
        // end.
        var range = new RangeValue(DATES, List.of(new RangeValue.Span(
            LocalDate.of(2024, 1, 1), true, null, false)));
        assertThat(roundTrip(range)).isEqualTo(range);
        // Two separate spans, 1 to 5 and 7 to 9, given in ascending order on an INT32 spec whose
        // first flag is set; bounds are passed as Long even for INT32.
        var multi = new RangeValue(new RangeSpec(RangeSpec.Element.INT32, true, false), List.of(
            new RangeValue.Span(1L, true, 5L, false), new RangeValue.Span(7L, true, 9L, false)));
        assertThat(roundTrip(multi)).isEqualTo(multi);
        // A range with no spans must also round trip, so an empty span list is valid input.
        assertThat(roundTrip(new RangeValue(DATES, List.of()))).isEqualTo(new RangeValue(DATES, List.of()));
    }

    @Test
    void invalidRangesAreRefused() {
        var span = new RangeValue.Span(1L, true, 2L, false);
        var ints = new RangeSpec(RangeSpec.Element.INT32, false, false);
        // The same span given twice is refused.
        assertThatThrownBy(() -> new RangeValue(ints, List.of(span, span)))
            .isInstanceOf(IllegalArgumentException.class);
        // A lower bound of 5 above an upper bound of 1 is refused.
        assertThatThrownBy(() -> new RangeValue(ints, List.of(new RangeValue.Span(5L, true, 1L, true))))
            .isInstanceOf(IllegalArgumentException.class);
        // 1L << 40 is 1,099,511,627,776, far above the INT32 maximum of 2,147,483,647, so the
        // bound is refused even though the upper end is open.
        assertThatThrownBy(() -> new RangeValue(ints, List.of(new RangeValue.Span(1L << 40, true, null, false))))
            .isInstanceOf(IllegalArgumentException.class);
        // A null lower end marked inclusive is refused by the Span constructor itself, before any
        // RangeValue sees it.
        assertThatThrownBy(() -> new RangeValue.Span(null, true, 1L, false))
            .isInstanceOf(IllegalArgumentException.class);
        var bytes = ValueCodec.encode(new RangeValue(ints, List.of(span)));
        // Dropping the final encoded byte must make decode fail rather than return a partial
        // range.
        assertThatThrownBy(() -> ValueCodec.decode(Arrays.copyOf(bytes, bytes.length - 1)))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void recordsRoundTrip() {
        // Arrays.asList is needed because List.of refuses null elements. The record mixes a long,
        // a null, a string, a byte array and a nested record.
        var record = new RecordValue(Arrays.asList(1L, null, "x", new byte[] {1, 2},
            new RecordValue(List.of(BigDecimal.TEN))));
        var decoded = (RecordValue) roundTrip(record);
        // The byte array in the decoded record is built from the encoded bytes, so this passing
        // shows RecordValue equality compares array contents.
        assertThat(decoded).isEqualTo(record);
        assertThat(decoded.fields()).hasSize(5);
        // A short byte sequence that RecordValue.decode must reject with IllegalArgumentException.
        assertThatThrownBy(() -> RecordValue.decode(new byte[] {0x54, 0x44, 0x52, 0x43, 0x7F, 0, 0, 0}))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void geometriesRoundTrip() {
        // NaN never equals itself under ==, so this round trip can only pass if PlanarGeometry
        // equality does not compare coordinates with ==; -0.0 is kept alongside it.
        var path = new PlanarGeometry(GeometryValue.Shape.PATH, new double[] {0, 0, 1, 1, -0.0, Double.NaN}, true);
        assertThat(roundTrip(path)).isEqualTo(path);
        var circle = new PlanarGeometry(GeometryValue.Shape.CIRCLE, new double[] {1, 2, 3}, false);
        assertThat(roundTrip(circle)).isEqualTo(circle);
        // The SRID carries scale 1 here. The assertion below uses isEqualByComparingTo because
        // BigDecimal.equals would also compare scale.
        var sdo = new SdoGeometry(new BigDecimal("2001"), new BigDecimal("4326.0"),
            new SdoGeometry.Point(BigDecimal.ONE, BigDecimal.TWO, null), List.of(), List.of());
        var decoded = (SdoGeometry) roundTrip(sdo);
        assertThat(decoded).isEqualTo(sdo);
        assertThat(decoded.srid()).isEqualByComparingTo("4326");
        var point = cartesianPoint(3, 4);
        assertThat(roundTrip(point)).isEqualTo(point);

        // A LINE with three values and a BOX with the last flag true are both refused at
        // construction.
        assertThatThrownBy(() -> new PlanarGeometry(GeometryValue.Shape.LINE, new double[] {0, 0, 1}, false))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new PlanarGeometry(GeometryValue.Shape.BOX, new double[] {0, 0, 1, 1}, true))
            .isInstanceOf(IllegalArgumentException.class);
        // A non-empty fourth list paired with an empty fifth list is refused.
        assertThatThrownBy(() -> new SdoGeometry(BigDecimal.ONE, null, null, List.of(BigDecimal.ONE), List.of()))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void conversionAdaptsPointsAndRefusesValuesOutOfRange() {
        // The target's logical type is a planar point, so converting the binary point must give
        // the bare coordinate pair {3, 4} with the flag false.
        var planarTarget = new ValueConversion.Target("p", ValueType.GEOMETRY, "point", null,
            LogicalType.geometry(new GeometrySpec(GeometryValue.Shape.PLANAR_POINT,
                GeometryValue.Registry.CARTESIAN, null), "point"));
        var planar = ValueConversion.convert(cartesianPoint(3, 4), planarTarget);
        assertThat(planar).isEqualTo(new PlanarGeometry(GeometryValue.Shape.PLANAR_POINT, new double[] {3, 4}, false));
        // The reverse direction: the planar point converted to a binary point target must rebuild
        // the same 21 bytes.
        var wkbTarget = ValueConversion.Target.override("g", LogicalType.geometry(
            new GeometrySpec(GeometryValue.Shape.POINT, GeometryValue.Registry.CARTESIAN, null), "geometry"));
        assertThat(ValueConversion.convert(planar, wkbTarget)).isEqualTo(cartesianPoint(3, 4));

        // With width 8, a value of 300 lies outside both the signed range −128..127 and the
        // unsigned range 0..255.
        var tinyint = ValueConversion.Target.override("n", LogicalType.integer(8, false, "tinyint"));
        assertThatThrownBy(() -> ValueConversion.convert(300L, tinyint))
            .isInstanceOfSatisfying(ConversionException.class,
                e -> assertThat(e.code()).isEqualTo(ConversionException.Code.VALUE_OUT_OF_RANGE));
        var range = ValueConversion.Target.override("r", LogicalType.range(DATES, "daterange"));
        var ints = new RangeValue(new RangeSpec(RangeSpec.Element.INT32, false, false), List.of());
        // An INT32 range sent to a date-range target is reported as VALUE_OUT_OF_RANGE, not as
        // INVALID_VALUE.
        assertThatThrownBy(() -> ValueConversion.convert(ints, range))
            .isInstanceOfSatisfying(ConversionException.class,
                e -> assertThat(e.code()).isEqualTo(ConversionException.Code.VALUE_OUT_OF_RANGE));
        // A refusal raised inside a conversion keeps its own code.
        var stamp = ValueConversion.Target.override("t", LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 6, "timestamp"));
        assertThatThrownBy(() -> ValueConversion.convert(LocalTime.MAX, stamp))
            .isInstanceOfSatisfying(ConversionException.class,
                e -> assertThat(e.code()).isEqualTo(ConversionException.Code.INVALID_VALUE));
        // A boolean sent to the same range target is INVALID_VALUE, unlike the wrong-element range
        // above.
        assertThatThrownBy(() -> ValueConversion.convert(true, range))
            .isInstanceOfSatisfying(ConversionException.class,
                e -> assertThat(e.code()).isEqualTo(ConversionException.Code.INVALID_VALUE));
    }
}
