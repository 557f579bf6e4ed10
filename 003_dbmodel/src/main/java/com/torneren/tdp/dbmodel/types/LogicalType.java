package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * A column's type: a {@link Kind} plus the parameters that matter for it.
 * A type the engine does not understand becomes {@link Kind#UNSUPPORTED}.
 *
 * <p>The parameters are interpreted by kind:
 *
 * <ul>
 *   <li>{@link Kind#INTEGER}: {@code size} is the bit width, and the width
 *       together with {@code unsigned} fixes the value range exactly.</li>
 *   <li>{@link Kind#DECIMAL}: {@code precision} (total digits) and
 *       {@code scale} (digits after the point), both nullable. A fixed-point
 *       decimal also carries its coefficient bit width in {@code size}.</li>
 *   <li>{@link Kind#FLOAT}: {@code size} is the bit width.</li>
 *   <li>{@link Kind#TEXT}: {@code size} is the length cap, {@code fixed}
 *       distinguishes {@code CHAR} from {@code VARCHAR}, {@code large} marks
 *       large-object types and {@code bytes} marks a byte cap.</li>
 *   <li>{@link Kind#BINARY}: {@code size} is the length cap.</li>
 *   <li>{@link Kind#BOOLEAN}: nothing else matters.</li>
 *   <li>{@link Kind#TIME}/{@code TIMESTAMP}: {@code size} is the
 *       fractional-second precision.</li>
 *   <li>{@link Kind#DURATION}/{@link Kind#INTERVAL}: {@code size} is the
 *       fractional-second precision and {@code maxAbsSeconds} the absolute span
 *       when known; an interval may also carry calendar field limits.</li>
 *   <li>{@link Kind#VECTOR}: {@code vectorSpec}.</li>
 *   <li>{@link Kind#GEOMETRY}: {@code geometrySpec}.</li>
 *   <li>{@link Kind#RANGE}: {@code rangeSpec}.</li>
 *   <li>{@link Kind#RECORD}: {@code size} is the attribute count, and
 *       {@code recordSpec} the declared fields when they are known.</li>
 *   <li>{@link Kind#CATALOG}: a dialect catalog type ({@link CatalogType}).
 *       {@code size} carries the declared value cap, only for
 *       {@link CatalogType#ORACLE_UROWID}.</li>
 * </ul>
 *
 * <p>{@link Kind#BIT_STRING} is a fixed- or varying-length bit string.
 * {@link Kind#IP_ADDRESS} is a typed address whose {@link IpAddress.Storage}
 * names the addresses it can hold.
 *
 * <p>{@link Kind#ENUM} carries a closed label set, and {@link Kind#SET} a
 * subset of such a set. The {@code labels} list holds the alternatives; a SET
 * declaration must pass {@link SetValue#validLabels}.
	 *
	 * @param kind the family
	 * @param size bit width, char length, byte length or fraction digits by kind
	 * @param precision total decimal digits
	 * @param scale decimal digits after the point
	 * @param unsigned only meaningful with numeric kinds
	 * @param fixed {@code CHAR}-style padding and exact width
	 * @param large a large-object type
	 * @param bytes the {@code size} on a {@link Kind#TEXT} column is a byte cap
	 * @param offset a {@link Kind#TIMESTAMP_TZ} stores its offset
	 * @param exact the dialect-reported exactness flag, or {@code null}
	 * @param labels the alternatives of an {@link Kind#ENUM} or {@link Kind#SET}
	 *     column; empty for every other kind
	 * @param nativeType raw dialect type spelling
	 * @param maxAbsSeconds absolute elapsed-time span for
	 *     {@link Kind#DURATION}/{@link Kind#INTERVAL}; {@code null} when
	 *     unknown
	 * @param vectorSpec vector parameters, or {@code null}
	 * @param rangeSpec range parameters, or {@code null}
	 * @param geometrySpec geometry parameters, or {@code null}
	 * @param catalogType which catalog type, or {@code null} for any
	 *     other kind
	 * @param recordSpec the declared attribute list when the fields are known,
	 *     or {@code null} for an arity-only {@link Kind#RECORD}
	 */
	public record LogicalType(
			Kind kind,
			Integer size,
			Integer precision,
			Integer scale,
			boolean unsigned,
			boolean fixed,
			boolean large,
			boolean bytes,
			boolean offset,
			Boolean exact,
			List<String> labels,
			String nativeType,
			BigDecimal maxAbsSeconds,
			IntervalLimits intervalLimits,
			XmlScope xmlScope,
			IpAddress.Storage ipStorage,
			VectorSpec vectorSpec,
			RangeSpec rangeSpec,
			GeometrySpec geometrySpec,
			CatalogType catalogType,
			ArrayElement arrayElement,
			CollectionSpec collectionSpec,
			RecordSpec recordSpec) {

		/**
		 * This is allowed only on an XML type. Every other kind must leave it null.
		 */
		public enum XmlScope {
			CONTENT,
			DOCUMENT
		}

		public enum Kind {
			BOOLEAN,
			INTEGER,
			DECIMAL,
			FLOAT,
			TEXT,
			BINARY,
			BIT_STRING,
			IP_ADDRESS,
			VECTOR,
			RANGE,
			GEOMETRY,
			CATALOG,
			ARRAY,
			COLLECTION,
			RECORD,
			VARIANT,
			VARIANT_SET,
			DATE,
			TIME,
			TIME_TZ,
			DURATION,
			INTERVAL,
			TIMESTAMP,
			TIMESTAMP_TZ,
			UUID,
			JSON,
			XML,
			SEARCH_VECTOR,
			SEARCH_QUERY,
			JSON_PATH,
			SET,
			TOPOLOGY,
			ENUM,
			UNSUPPORTED
		}

		public LogicalType {
			Objects.requireNonNull(kind, "kind");
			// The labels are copied before SET validation, so the check runs on the same immutable
			// list that is stored. A null list becomes empty, and a null label makes List.copyOf
			// throw.
			labels = labels == null ? List.of() : List.copyOf(labels);
			if (kind == Kind.SET && !SetValue.validLabels(labels)) {
				throw new IllegalArgumentException("Invalid SET declaration");
			}
			// A DECIMAL without a size is an ordinary decimal whose precision and scale may both
			// be null. A size marks it as fixed-point, and then precision and a scale of zero or
			// more are required.
			if (kind == Kind.DECIMAL && size != null
					&& (size < 1 || precision == null || scale == null || scale < 0)) {
				throw new IllegalArgumentException("Invalid fixed-point decimal capacity");
			}
			// && binds tighter than ||, so this rejects a limit on any kind other than DURATION or
			// INTERVAL, and a negative limit on any kind.
			if (maxAbsSeconds != null && (kind != Kind.DURATION && kind != Kind.INTERVAL
					|| maxAbsSeconds.signum() < 0)) {
				throw new IllegalArgumentException("Invalid elapsed-time limit");
			}
			if (intervalLimits != null && kind != Kind.INTERVAL) {
				throw new IllegalArgumentException("Calendar field limits require an interval");
			}
			if (xmlScope != null && kind != Kind.XML) {
				throw new IllegalArgumentException("XML scope requires an XML type");
			}
			// A varying bit string may omit its width, but a fixed one may not. Any given width
			// must be at least 1.
			if (kind == Kind.BIT_STRING && (size == null ? fixed : size < 1)) {
				throw new IllegalArgumentException("Invalid bit string width");
			}
			if (kind == Kind.RECORD && size != null && size < 0) {
				throw new IllegalArgumentException("Invalid record attribute count");
			}
			// A declared field list is allowed only on a RECORD whose size equals the field count.
			// A null size never equals it, so the field list always fixes the arity.
			if (recordSpec != null && (kind != Kind.RECORD || !Objects.equals(size, recordSpec.fields().size()))) {
				throw new IllegalArgumentException("Record declarations must match the attribute count");
			}
			if (ipStorage != null && kind != Kind.IP_ADDRESS) {
				throw new IllegalArgumentException("IP storage requires an IP address type");
			}
			// Each spec must be present exactly when its kind matches, in both directions. So of()
			// cannot build VECTOR, RANGE, GEOMETRY, COLLECTION, ARRAY or CATALOG, and their
			// factories reject a null spec.
			if ((vectorSpec != null) != (kind == Kind.VECTOR)) {
				throw new IllegalArgumentException("Vector parameters require a vector type");
			}
			if ((rangeSpec != null) != (kind == Kind.RANGE)) {
				throw new IllegalArgumentException("Range parameters require a range type");
			}
			if ((geometrySpec != null) != (kind == Kind.GEOMETRY)) {
				throw new IllegalArgumentException("Geometry parameters require a geometry type");
			}
			if ((collectionSpec != null) != (kind == Kind.COLLECTION)) {
				throw new IllegalArgumentException("A collection requires a shape");
			}
			if ((arrayElement != null) != (kind == Kind.ARRAY)) {
				throw new IllegalArgumentException("An array requires an element type");
			}
			if ((catalogType != null) != (kind == Kind.CATALOG)) {
				throw new IllegalArgumentException("A catalog type requires a catalog kind");
			}
			// Only ORACLE_UROWID may carry a size, and it must lie between 1 and 4000 inclusive.
			// Every other catalog type must leave size null.
			if (kind == Kind.CATALOG && size != null
					&& (catalogType != CatalogType.ORACLE_UROWID
					|| size < 1 || size > 4_000)) {
				throw new IllegalArgumentException("Invalid catalog value size");
			}
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector,
				final RangeSpec range,
				final GeometrySpec geo,
				final CatalogType ct,
				final ArrayElement arr,
				final CollectionSpec coll) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, range, geo, ct, arr, coll, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector,
				final RangeSpec range,
				final GeometrySpec geo,
				final CatalogType ct,
				final ArrayElement arr) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, range, geo, ct, arr, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector,
				final RangeSpec range,
				final GeometrySpec geo,
				final CatalogType ct) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, range, geo, ct, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector,
				final RangeSpec range,
				final GeometrySpec geo) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, range, geo, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector,
				final RangeSpec range) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, range, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt,
				final BigDecimal maxSeconds,
				final IntervalLimits limits,
				final XmlScope xs,
				final IpAddress.Storage storage,
				final VectorSpec vector) {
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, maxSeconds, limits,
					xs, storage, vector, null);
		}

		public LogicalType(
				final Kind k,
				final Integer sz,
				final Integer prec,
				final Integer sc,
				final boolean uns,
				final boolean fx,
				final boolean lg,
				final boolean b,
				final boolean off,
				final Boolean ex,
				final List<String> lbl,
				final String nt) {
			// Each shorter constructor fills its missing trailing components with null and
			// delegates one step up. The full component list is always validated in the canonical
			// constructor.
			this(k, sz, prec, sc, uns, fx, lg, b, off, ex, lbl, nt, null, null, null, null, null);
		}

		public static LogicalType of(final Kind kind, final String nativeType) {
			return new LogicalType(kind, null, null, null, false, false, false, false, false,
					null, null, nativeType);
		}

		/** An arity-only record: the field count is known, the fields are not. */
		public static LogicalType record(final Integer arity, final String nativeType) {
			return new LogicalType(Kind.RECORD, arity, null, null, false, false, false, false,
					false, null, null, nativeType);
		}

		/** A declared record, arity taken from the field list. */
		public static LogicalType recordWithFields(final RecordSpec spec, final String nativeType) {
			// The arity is taken from the spec, so the record-count check always holds. A null
			// spec throws before construction.
			return new LogicalType(Kind.RECORD, spec.fields().size(), null, null, false, false, false,
					false, false, null, null, nativeType, null, null, null, null, null, null, null,
					null, null, null, spec);
		}

		public static LogicalType bool(final String nativeType) {
			return of(Kind.BOOLEAN, nativeType);
		}

		public static LogicalType integer(final int bits, final boolean unsigned, final String nativeType) {
			return new LogicalType(Kind.INTEGER, bits, null, null, unsigned, false, false, false,
					false, null, null, nativeType);
		}

		public static LogicalType decimal(final Integer precision, final Integer scale, final String nativeType) {
			return decimal(precision, scale, false, nativeType);
		}

		public static LogicalType decimal(
				final Integer precision,
				final Integer scale,
				final boolean unsigned,
				final String nativeType) {
			return new LogicalType(Kind.DECIMAL, null, precision, scale, unsigned, false, false, false,
					false, null, null, nativeType);
		}

		public static LogicalType fixedPoint(final int bits, final int scale, final String nativeType) {
			// This rejects a zero or negative width before it is used as a shift distance in the
			// precision computation.
			if (bits < 1) {
				throw new IllegalArgumentException("A fixed-point coefficient requires bits");
			}
			// The precision is the digit count of 2^(bits-1), the magnitude of the most negative
			// coefficient. For example, 16 bits gives 32768, which is 5 digits, and 64 bits gives
			// 9223372036854775808, which is 19 digits. A negative scale passes this method but is
			// rejected by the canonical constructor.
			return new LogicalType(
					Kind.DECIMAL,
					bits,
					BigInteger.ONE.shiftLeft(bits - 1).toString().length(),
					scale,
					false,
					false,
					false,
					false,
					false,
					null,
					null,
					nativeType);
		}

		public static LogicalType floating(final int bits, final String nativeType) {
			return floating(bits, false, nativeType);
		}

		public static LogicalType floating(final int bits, final boolean unsigned, final String nativeType) {
			return new LogicalType(Kind.FLOAT, bits, null, null, unsigned, false, false, false,
					false, null, null, nativeType);
		}

		public static LogicalType text(
				final Integer length,
				final boolean fixed,
				final boolean large,
				final boolean bytes,
				final Boolean exact,
				final String nativeType) {
			return new LogicalType(Kind.TEXT, length, null, null, false, fixed, large, bytes,
					false, exact, null, nativeType);
		}

		public static LogicalType binary(
				final Integer length,
				final boolean fixed,
				final boolean large,
				final String nativeType) {
			return new LogicalType(Kind.BINARY, length, null, null, false, fixed, large, false,
					false, null, null, nativeType);
		}

		public static LogicalType temporal(final Kind kind, final Integer digits, final String nativeType) {
			return new LogicalType(kind, digits, null, null, false, false, false, false, false,
					null, null, nativeType);
		}

		public static LogicalType interval(
				final Kind kind,
				final Integer digits,
				final BigDecimal maxAbsSeconds,
				final String nativeType) {
			return interval(kind, digits, maxAbsSeconds, null, nativeType);
		}

		public static LogicalType interval(
				final Kind kind,
				final Integer digits,
				final BigDecimal maxAbsSeconds,
				final IntervalLimits limits,
				final String nativeType) {
			// The canonical constructor rejects a maxAbsSeconds on another kind but not a null
			// one. Without this check a TIME with no limit would pass through here.
			if (kind != Kind.DURATION && kind != Kind.INTERVAL) {
				throw new IllegalArgumentException("An interval kind is required");
			}
			return new LogicalType(kind, digits, null, null, false, false, false, false, false,
					null, null, nativeType, maxAbsSeconds, limits, null, null, null);
		}

		public static LogicalType xml(final String nativeType, final XmlScope scope) {
			return new LogicalType(Kind.XML, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, scope, null, null);
		}

		public static LogicalType ip(final String nativeType, final IpAddress.Storage storage) {
			return new LogicalType(Kind.IP_ADDRESS, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, storage, null);
		}

		public static LogicalType vector(final VectorSpec spec, final String nativeType) {
			return new LogicalType(Kind.VECTOR, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, spec);
		}

		public static LogicalType range(final RangeSpec spec, final String nativeType) {
			return new LogicalType(Kind.RANGE, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, null, spec);
		}

		public static LogicalType geometry(final GeometrySpec spec, final String nativeType) {
			return new LogicalType(Kind.GEOMETRY, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, null, null, spec);
		}

		public static LogicalType collection(final CollectionSpec spec, final String nativeType) {
			return new LogicalType(Kind.COLLECTION, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, null, null, null, null, null, spec);
		}

		public static LogicalType array(final ArrayElement element, final String nativeType) {
			return new LogicalType(Kind.ARRAY, null, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, null, null, null, null, element);
		}

		public static LogicalType catalog(final CatalogType type, final String nativeType) {
			return catalog(type, null, nativeType);
		}

		public static LogicalType catalog(final CatalogType type, final Integer size, final String nativeType) {
			return new LogicalType(Kind.CATALOG, size, null, null, false, false, false, false, false,
					null, null, nativeType, null, null, null, null, null, null, null, type);
		}

		/** Whether the declared IP storage accepts the address; any address when none is declared. */
		public boolean holdsIp(final IpAddress address) {
			// A type with no declared storage accepts any address.
			return ipStorage == null || ipStorage.accepts(address);
		}

		public static LogicalType bits(final Integer width, final boolean fixed, final String nativeType) {
			return new LogicalType(Kind.BIT_STRING, width, null, null, false, fixed, false, false,
					false, null, null, nativeType);
		}

		/** Whether the bit string matches the declared width: exactly when fixed, at most otherwise. */
		public boolean holdsBits(final BitString value) {
			final int width = value.digits().length();
			// A null size accepts any width. Otherwise a fixed string must match the width exactly
			// and a varying one may be shorter.
			return size == null || (fixed ? width == size : width <= size);
		}

		public static LogicalType timestampTz(
				final Integer digits,
				final boolean offset,
				final String nativeType) {
			return new LogicalType(Kind.TIMESTAMP_TZ, digits, null, null, false, false, false, false,
					offset, null, null, nativeType);
		}

		/** A closed label set. */
		public static LogicalType enumeration(
				final List<String> labels,
				final Boolean exact,
				final String nativeType) {
			return new LogicalType(Kind.ENUM, null, null, null, false, false, false, false, false,
					exact, labels, nativeType);
		}

		public static LogicalType set(
				final List<String> labels,
				final Boolean exact,
				final String nativeType) {
			return new LogicalType(Kind.SET, null, null, null, false, false, false, false, false,
					exact, labels, nativeType);
		}

		public static LogicalType unsupported(final String nativeType) {
			return of(Kind.UNSUPPORTED, nativeType);
		}

		/** The same type with the exactness slot replaced. */
		public LogicalType withExact(final Boolean exact) {
			// Every other component is carried over unchanged, and the canonical constructor
			// validates the copy again.
			return new LogicalType(kind, size, precision, scale, unsigned, fixed, large, bytes,
					offset, exact,
					labels, nativeType, maxAbsSeconds, intervalLimits, xmlScope, ipStorage,
					vectorSpec, rangeSpec, geometrySpec, catalogType, arrayElement, collectionSpec,
					recordSpec);
		}

		/**
		 * The inclusive minimum of the value range, for {@link Kind#INTEGER}.
		 */
		public BigInteger minimum() {
			if (kind != Kind.INTEGER) {
				throw new IllegalStateException("Not an integer: " + this);
			}
			// This needs size set, which integer() always does. For 8 bits the signed minimum is
			// -128 and the unsigned minimum is 0.
			return unsigned
					? BigInteger.ZERO
					: BigInteger.ONE.shiftLeft(size - 1).negate();
		}

		/**
		 * The inclusive maximum of the value range, for {@link Kind#INTEGER}.
		 */
		public BigInteger maximum() {
			if (kind != Kind.INTEGER) {
				throw new IllegalStateException("Not an integer: " + this);
			}
			// For 8 bits this gives 127 signed and 255 unsigned. For 64 bits unsigned it gives
			// 18446744073709551615.
			return unsigned
					? BigInteger.ONE.shiftLeft(size).subtract(BigInteger.ONE)
					: BigInteger.ONE.shiftLeft(size - 1).subtract(BigInteger.ONE);
		}

		/** The digit count of the largest value, for {@link Kind#INTEGER}. */
		public int digits() {
			// The digit count comes from the maximum only, so the minus sign of the minimum is not
			// counted. 32-bit signed gives 2147483647, which is 10 digits, and 64-bit unsigned
			// gives 20.
			return maximum().toString().length();
		}

		/**
		 * Width of the widest label, in code points. One for a type that carries
		 * none.
		 */
		public int longestLabel() {
			// Widths are counted in code points, so a supplementary character counts once. An
			// empty list, which every kind other than ENUM and SET has, yields 1.
			return labels.stream()
					.mapToInt(l -> l.codePointCount(0, l.length()))
					.max()
					.orElse(1);
		}

		/**
		 * How a value of the source type fits into this type; see {@link Fit}.
		 */
		public Fit holds(final LogicalType source) {
			// The order is reversed relative to the receiver: the argument is the source and this
			// type is the target.
			return Fits.fit(source, this);
		}

		/**
		 * Whether an elapsed span fits the declared maximum and fractional-second digits.
		 */
		public boolean holdsElapsed(final Duration elapsed) {
			if (kind != Kind.DURATION && kind != Kind.INTERVAL) {
				throw new IllegalStateException("Not an elapsed-time type: " + kind);
			}
			// Duration keeps the nanos non-negative even for a negative span, so -1.5 s arrives as
			// -2 seconds plus 500000000 nanos. The sum is exactly -1.5.
			final BigDecimal seconds = BigDecimal.valueOf(elapsed.getSeconds())
					.add(BigDecimal.valueOf(elapsed.getNano(), 9));
			// stripTrailingZeros counts only significant fraction digits. 1.250000000 has scale 2,
			// so it fits size 2, and 60 becomes 6E+1 with scale -1, so whole seconds fit any size
			// of zero or more.
			return (maxAbsSeconds == null || seconds.abs().compareTo(maxAbsSeconds) <= 0)
					&& (size == null
					|| seconds.stripTrailingZeros().scale() <= size);
		}

		/** Whether an interval fits the calendar field limits and, when finite, the elapsed-time limits. */
		public boolean holdsInterval(final IntervalValue value) {
			if (kind != Kind.INTERVAL) {
				throw new IllegalStateException("Not an interval: " + kind);
			}
			// Calendar field limits apply to every value, but only a Finite value is checked
			// against the elapsed-time limits.
			return (intervalLimits == null || intervalLimits.holds(value))
					&& (!(value instanceof IntervalValue.Finite finite)
					|| holdsElapsed(finite.elapsed()));
		}

		/** A short human description. */
		public String describe() {
			final StringBuilder b = new StringBuilder(
					kind.name());
			// Kinds without a case, such as BOOLEAN, DATE, UUID and SET, print the kind name
			// alone. SET labels are not shown.
			switch (kind) {
				// For example, a 32-bit signed integer prints as INTEGER(32 bits).
				case INTEGER -> b.append('(').append(size).append(unsigned ? " bits unsigned)" : " bits)");
				case DECIMAL -> {
					if (precision != null) {
						// Scale is printed only together with precision, for example
						// DECIMAL(10,2). A scale without a precision prints nothing.
						b.append('(').append(precision).append(scale == null ? "" : "," + scale).append(')');
					}
					if (unsigned) {
						b.append(" unsigned");
					}
				}
				case FLOAT -> b.append('(').append(size).append(unsigned ? " bits unsigned)" : " bits)");
				case TEXT, BINARY -> {
					if (size != null) {
						// For example, TEXT(255 bytes). The binary() factory never sets bytes, so
						// BINARY prints a bare length.
						b.append('(').append(size).append(bytes ? " bytes)" : ")");
					} else {
						b.append("(unbounded)");
					}
				}
				// For example, BIT_STRING fixed(8). A varying string without a width prints as
				// BIT_STRING varying.
				case BIT_STRING -> b.append(fixed ? " fixed" : " varying").append(
						size == null ? "" : "(" + size + ")");
				case VECTOR -> b.append(' ').append(vectorSpec);
				case RANGE -> b.append(' ').append(rangeSpec);
				case GEOMETRY -> b.append(' ').append(geometrySpec);
				case CATALOG -> {
					b.append(' ').append(catalogType);
					if (size != null) {
						b.append('(').append(size).append(')');
					}
				}
				case ARRAY -> b.append(' ').append(arrayElement);
				// The constructor guarantees collectionSpec is non-null for this kind.
				case COLLECTION -> b.append(' ')
						.append(collectionSpec.form())
						.append(' ')
						.append(collectionSpec.element());
				case RECORD -> {
					if (size != null) {
						b.append('(').append(size).append(')');
					}
				}
				case TIME, TIME_TZ, DURATION, INTERVAL, TIMESTAMP, TIMESTAMP_TZ -> {
					if (size != null) {
						b.append('(').append(size).append(')');
					}
				}
				// This uses the list's toString, for example ENUM[a, b].
				case ENUM -> b.append(labels);
				default -> {
				}
			}
			return b.toString();
		}
	}
