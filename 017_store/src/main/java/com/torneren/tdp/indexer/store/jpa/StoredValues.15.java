package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/** Structured JPA representations of result values. */
public final class StoredValues {

    /** Shared id and per-field present/null bit flags for stored values. */
    @MappedSuperclass
    public abstract static class Value {
        /**
         * The id is assigned in Java when the object is built, so parents and children can
         * reference one another before anything is flushed.
         */
        @Id
        UUID id = UUID.randomUUID();

        /**
         * Bit n is set when field n was given at all, even as null. value() emits only keys whose
         * bit is set, so an absent field and a null field stay distinct.
         */
        @Column(name = "present_fields", nullable = false)
        long presentFields;

        /**
         * Bit n marks a field given as explicit null. It has meaning only where the matching
         * present bit is also set.
         */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        public abstract Object value();
    }

    /**
     * Each field owns one bit, from 1L for reason up to 0x40000000000L (bit 42) for vendorCode.
     * That leaves 21 free bits in the long flags for new fields.
     */
    @Entity(name = "ind_Detail")
    @Table(name = "ind_v_detail")
    @Immutable
    public static class Detail extends Value {
        @Column(name = "v_reason", length = 1_000)
        String reason;

        @Column(name = "v_score", precision = 38, scale = 18)
        BigDecimal score;

        @Column(name = "v_table_rows")
        Long tableRows;

        @Column(name = "v_match_ratio", precision = 38, scale = 18)
        BigDecimal matchRatio;

        @Column(name = "v_distinct_match_ratio", precision = 38, scale = 18)
        BigDecimal distinctMatchRatio;

        @Column(name = "v_sampled_rows")
        Long sampledRows;

        @Column(name = "v_distinct_tested_keys")
        Long distinctTestedKeys;

        @Column(name = "v_distinct_matched_keys")
        Long distinctMatchedKeys;

        @Column(name = "v_parent_duplicate_keys")
        Long parentDuplicateKeys;

        @Column(name = "v_parent_rows")
        Long parentRows;

        @Column(name = "v_parent_fully_covered")
        Boolean parentFullyCovered;

        @Column(name = "v_partial_null_keys")
        Long partialNullKeys;

        @Column(name = "v_median")
        Long median;

        @Column(name = "v_p95")
        Long p95;

        @Column(name = "v_max")
        Long max;

        @Column(name = "v_parents_without_children")
        Long parentsWithoutChildren;

        @Column(name = "v_cached")
        Boolean cached;

        @Column(name = "v_row_security")
        Boolean rowSecurity;

        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "stats_stale_id")
        AttributeValue statsStale;

        @Column(name = "v_unique_in_sample")
        Boolean uniqueInSample;

        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "buckets_id")
        DetailBuckets buckets;

        @Column(name = "v_other")
        Long other;

        @Column(name = "v_numeric")
        Boolean numeric;

        @Column(name = "v_cut_values")
        Long cutValues;

        @Column(name = "v_sample_method", length = 1_000)
        String sampleMethod;

        @Column(name = "v_sample_seed")
        Long sampleSeed;

        @Column(name = "v_sample_end", length = 1_000)
        String sampleEnd;

        @Column(name = "v_verdict", length = 1_000)
        String verdict;

        /**
         * The owning side is the child's owner field, so a DetailReasons added without owner set
         * is stored with no owner_id. SUBSELECT loads the reasons of all fetched details in one
         * extra query, and itemOrder restores their order.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<DetailReasons> reasons = new ArrayList<>();

        @Column(name = "v_method", length = 1_000)
        String method;

        @Column(name = "v_histogram_type", length = 1_000)
        String histogramType;

        @Column(name = "v_timestamp_unknown")
        Boolean timestampUnknown;

        @Column(name = "v_value_encoding_unsupported")
        Boolean valueEncodingUnsupported;

        @Column(name = "v_statistics_status", length = 1_000)
        String statisticsStatus;

        @Column(name = "v_population", length = 1_000)
        String population;

        @Column(name = "v_distinct_in_bucket", precision = 38, scale = 18)
        BigDecimal distinctInBucket;

        @Column(name = "v_cumulative_fraction", precision = 38, scale = 18)
        BigDecimal cumulativeFraction;

        @Column(name = "v_bucket_fraction", precision = 38, scale = 18)
        BigDecimal bucketFraction;

        @Column(name = "v_inherited")
        Boolean inherited;

        @Column(name = "v_engine", length = 1_000)
        String engine;

        @Column(name = "v_source", length = 1_000)
        String source;

        @Column(name = "v_sql_state", length = 1_000)
        String sqlState;

        @Column(name = "v_vendor_code")
        Long vendorCode;

        /**
         * Keys come out in bit order, not in the order the input had. A present, non-null string
         * field whose column reads back null is returned as "", because only the null bit records
         * an explicit null.
         */
        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("reason", (nullFields & 1L) != 0 ? null : reason == null ? "" : reason);
            }
            if ((presentFields & 2L) != 0) {
                m.put("score", (nullFields & 2L) != 0 ? null : score);
            }
            if ((presentFields & 4L) != 0) {
                m.put("tableRows", (nullFields & 4L) != 0 ? null : tableRows);
            }
            if ((presentFields & 8L) != 0) {
                m.put("matchRatio", (nullFields & 8L) != 0 ? null : matchRatio);
            }
            if ((presentFields & 0x10L) != 0) {
                m.put("distinctMatchRatio", (nullFields & 0x10L) != 0 ? null : distinctMatchRatio);
            }
            if ((presentFields & 0x20L) != 0) {
                m.put("sampledRows", (nullFields & 0x20L) != 0 ? null : sampledRows);
            }
            if ((presentFields & 0x40L) != 0) {
                m.put("distinctTestedKeys", (nullFields & 0x40L) != 0 ? null : distinctTestedKeys);
            }
            if ((presentFields & 0x80L) != 0) {
                m.put("distinctMatchedKeys", (nullFields & 0x80L) != 0 ? null : distinctMatchedKeys);
            }
            if ((presentFields & 0x100L) != 0) {
                m.put("parentDuplicateKeys", (nullFields & 0x100L) != 0 ? null : parentDuplicateKeys);
            }
            if ((presentFields & 0x200L) != 0) {
                m.put("parentRows", (nullFields & 0x200L) != 0 ? null : parentRows);
            }
            if ((presentFields & 0x400L) != 0) {
                m.put("parentFullyCovered", (nullFields & 0x400L) != 0 ? null : parentFullyCovered);
            }
            if ((presentFields & 0x800L) != 0) {
                m.put("partialNullKeys", (nullFields & 0x800L) != 0 ? null : partialNullKeys);
            }
            if ((presentFields & 0x1000L) != 0) {
                m.put("median", (nullFields & 0x1000L) != 0 ? null : median);
            }
            if ((presentFields & 0x2000L) != 0) {
                m.put("p95", (nullFields & 0x2000L) != 0 ? null : p95);
            }
            if ((presentFields & 0x4000L) != 0) {
                m.put("max", (nullFields & 0x4000L) != 0 ? null : max);
            }
            if ((presentFields & 0x8000L) != 0) {
                m.put("parentsWithoutChildren", (nullFields & 0x8000L) != 0 ? null : parentsWithoutChildren);
            }
            if ((presentFields & 0x10000L) != 0) {
                m.put("cached", (nullFields & 0x10000L) != 0 ? null : cached);
            }
            if ((presentFields & 0x20000L) != 0) {
                m.put("rowSecurity", (nullFields & 0x20000L) != 0 ? null : rowSecurity);
            }
            if ((presentFields & 0x40000L) != 0) {
                // Nested values are unwrapped through their own value(). A missing row gives null
                // here, not "".
                m.put("statsStale", (nullFields & 0x40000L) != 0 ? null : statsStale == null ? null : statsStale.value());
            }
            if ((presentFields & 0x80000L) != 0) {
                m.put("uniqueInSample", (nullFields & 0x80000L) != 0 ? null : uniqueInSample);
            }
            if ((presentFields & 0x100000L) != 0) {
                m.put("buckets", (nullFields & 0x100000L) != 0 ? null : buckets == null ? null : buckets.value());
            }
            if ((presentFields & 0x200000L) != 0) {
                m.put("other", (nullFields & 0x200000L) != 0 ? null : other);
            }
            if ((presentFields & 0x400000L) != 0) {
                m.put("numeric", (nullFields & 0x400000L) != 0 ? null : numeric);
            }
            if ((presentFields & 0x800000L) != 0) {
                m.put("cutValues", (nullFields & 0x800000L) != 0 ? null : cutValues);
            }
            if ((presentFields & 0x1000000L) != 0) {
                m.put("sampleMethod", (nullFields & 0x1000000L) != 0 ? null : sampleMethod == null ? "" : sampleMethod);
            }
            if ((presentFields & 0x2000000L) != 0) {
                m.put("sampleSeed", (nullFields & 0x2000000L) != 0 ? null : sampleSeed);
            }
            if ((presentFields & 0x4000000L) != 0) {
                m.put("sampleEnd", (nullFields & 0x4000000L) != 0 ? null : sampleEnd == null ? "" : sampleEnd);
            }
            if ((presentFields & 0x8000000L) != 0) {
                m.put("verdict", (nullFields & 0x8000000L) != 0 ? null : verdict == null ? "" : verdict);
            }
            if ((presentFields & 0x10000000L) != 0) {
                // Each DetailReasons yields its bare string, so this is a list of strings rather
                // than maps.
                m.put("reasons", (nullFields & 0x10000000L) != 0 ? null : reasons.stream().map(Value::value).toList());
            }
            if ((presentFields & 0x20000000L) != 0) {
                m.put("method", (nullFields & 0x20000000L) != 0 ? null : method == null ? "" : method);
            }
            if ((presentFields & 0x40000000L) != 0) {
                m.put("histogramType", (nullFields & 0x40000000L) != 0 ? null : histogramType == null ? "" : histogramType);
            }
            if ((presentFields & 0x80000000L) != 0) {
                m.put("timestampUnknown", (nullFields & 0x80000000L) != 0 ? null : timestampUnknown);
            }
            if ((presentFields & 0x100000000L) != 0) {
                m.put("valueEncodingUnsupported", (nullFields & 0x100000000L) != 0 ? null : valueEncodingUnsupported);
            }
            if ((presentFields & 0x200000000L) != 0) {
                m.put("statisticsStatus", (nullFields & 0x200000000L) != 0 ? null : statisticsStatus == null ? "" : statisticsStatus);
            }
            if ((presentFields & 0x400000000L) != 0) {
                m.put("population", (nullFields & 0x400000000L) != 0 ? null : population == null ? "" : population);
            }
            if ((presentFields & 0x800000000L) != 0) {
                m.put("distinctInBucket", (nullFields & 0x800000000L) != 0 ? null : distinctInBucket);
            }
            if ((presentFields & 0x1000000000L) != 0) {
                m.put("cumulativeFraction", (nullFields & 0x1000000000L) != 0 ? null : cumulativeFraction);
            }
            if ((presentFields & 0x2000000000L) != 0) {
                m.put("bucketFraction", (nullFields & 0x2000000000L) != 0 ? null : bucketFraction);
            }
            if ((presentFields & 0x4000000000L) != 0) {
                m.put("inherited", (nullFields & 0x4000000000L) != 0 ? null : inherited);
            }
            if ((presentFields & 0x8000000000L) != 0) {
                m.put("engine", (nullFields & 0x8000000000L) != 0 ? null : engine == null ? "" : engine);
            }
            if ((presentFields & 0x10000000000L) != 0) {
                m.put("source", (nullFields & 0x10000000000L) != 0 ? null : source == null ? "" : source);
            }
            if ((presentFields & 0x20000000000L) != 0) {
                m.put("sqlState", (nullFields & 0x20000000000L) != 0 ? null : sqlState == null ? "" : sqlState);
            }
            if ((presentFields & 0x40000000000L) != 0) {
                m.put("vendorCode", (nullFields & 0x40000000000L) != 0 ? null : vendorCode);
            }
            return m;
        }
    }

    @Entity(name = "ind_DetailBuckets")
    @Table(name = "ind_v_detail_buckets")
    @Immutable
    public static class DetailBuckets extends Value {
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<DetailBucketsEntries> entries = new ArrayList<>();

        /**
         * Input must be a Map, and anything else fails the cast. Keys are flattened through
         * toString. Values must be Numbers or null, as enforced by DetailBucketsEntries.of.
         */
        public static DetailBuckets of(Object input) {
            if (input == null) {
                return null;
            }
            DetailBuckets v = new DetailBuckets();
            // Map input is stored as an ordered list of key/value entries
            ArrayList<Map<String, Object>> entries = new ArrayList<>();
            ((Map<?, ?>) input).forEach((k, entryValue) -> {
                var e = new LinkedHashMap<String, Object>();
                e.put("key", k.toString());
                e.put("value", entryValue);
                entries.add(e);
            });
            // The list here is never null, so non-null input always sets the present bit and never
            // the null bit.
            Map<String, ?> m = Map.of("entries", entries);
            if (m.containsKey("entries")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("entries") && m.get("entries") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("entries") != null)
                for (Object x : (Collection<?>) m.get("entries")) {
                    var item = DetailBucketsEntries.of(x);
                    item.owner = v;
                    // itemOrder is the list size before adding, giving 0, 1, 2 in the map's
                    // iteration order. @OrderBy restores that order on load.
                    item.itemOrder = v.entries.size();
                    v.entries.add(item);
                }
            return v;
        }

        @Override
        public Object value() {
            // Rebuilds a flat key-to-value map from the stored entries. With the entries bit unset
            // it returns an empty map. Distinct original keys with equal toString collapse here,
            // and the later one wins.
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
            }
            var result = new LinkedHashMap<String, Object>();
            for (Object entry : (List<?>) m.getOrDefault("entries", List.of())) {
                var e = (Map<?, ?>) entry;
                result.put(e.get("key").toString(), e.get("value"));
            }
            return result;
        }
    }

    @Entity(name = "ind_DetailBucketsEntries")
    @Table(name = "ind_v_detail_buckets_entries")
    @Immutable
    public static class DetailBucketsEntries extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        DetailBuckets owner;

        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;

        @Column(name = "v_value")
        Long value;

        /**
         * Accepts only maps whose keys are among "key" and "value"; any other key raises
         * IllegalArgumentException. The TreeSet sorts the unknown names for the message, so the
         * keys must be mutually comparable.
         */
        public static DetailBucketsEntries of(Object input) {
            if (input == null) {
                return null;
            }
            DetailBucketsEntries v = new DetailBucketsEntries();
            Map<?, ?> m = (Map<?, ?>) input;
            var unknown = new TreeSet<>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            }
            if (m.containsKey("key")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("key") && m.get("key") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("key") != null) {
                v.key = m.get("key").toString();
            }
            if (m.containsKey("value")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("value") && m.get("value") == null) {
                v.nullFields |= 2L;
            }
            if (m.get("value") != null) {
                // Any Number is narrowed with longValue, so 2.7 is stored as 2 and a value beyond
                // the long range loses its high bits. A non-number fails the cast.
                v.value = ((Number) m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
            }
            if ((presentFields & 2L) != 0) {
                m.put("value", (nullFields & 2L) != 0 ? null : value);
            }
            return m;
        }
    }

    @Entity(name = "ind_DetailReasons")
    @Table(name = "ind_v_detail_reasons")
    @Immutable
    public static class DetailReasons extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Detail owner;

        @Column(name = "item_order")
        int itemOrder;

        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * singletonMap accepts a null value, so null input is kept with the null bit set and reads
         * back as null. Any other input is stored through toString.
         */
        public static DetailReasons of(Object input) {
            DetailReasons v = new DetailReasons();
            Map<String, ?> m = Collections.singletonMap("value", input);
            if (m.containsKey("value")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("value") && m.get("value") == null) {
                v.nullFields |= 1L;
            }
            if (m.get("value") != null) {
                v.value = m.get("value").toString();
            }
            return v;
        }

        @Override
        public Object value() {
            var m = new LinkedHashMap<String, Object>();
            if ((presentFields & 1L) != 0) {
                m.put("value", (nullFields & 1L) != 0 ? null : value == null ? "" : value);
            }
            // Returns the bare string, not a map, so a reasons list reads back as strings.
            return m.get("value");
        }
    }

    /**
     * A tree of values. kind says which column holds a scalar, and OBJECT or ARRAY nodes keep
     * their items in children.
     */
    @Entity(name = "ind_AttributeValue")
    @Table(name = "ind_v_attribute_value")
    @Immutable
    public static class AttributeValue extends Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        AttributeValue owner;

        /**
         * Null for a root value, which has no owner. Children are numbered 0, 1, 2 within their
         * parent.
         */
        @Column(name = "item_order")
        Integer itemOrder;

        @OneToOne(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = false)
        AttributeQuery query;

        @Column(name = "v_kind", length = 1_000)
        String kind;

        @Column(name = "v_name", length = Integer.MAX_VALUE)
        String name;

        @Column(name = "v_text_value", length = Integer.MAX_VALUE)
        String textValue;

        @Column(name = "v_integer_value", length = Integer.MAX_VALUE)
        String integerValue;

        @Column(name = "v_decimal_value", length = Integer.MAX_VALUE)
        String decimalValue;

        @Column(name = "v_boolean_value")
        Boolean booleanValue;

        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<AttributeValue> children = new ArrayList<>();

        /** Returns the value without trailing zeros if it fits precision 38 at the given scale, otherwise null. */
        static BigDecimal queryNumber(BigDecimal value, int scale) {
            // Precision 38 at scale s leaves 38 - s integer digits. With scale 18, 12.3400 becomes
            // 12.34 (scale 2, 2 integer digits) and is returned. 100 becomes 1E+2 (scale -2,
            // precision 1), which counts as 3 integer digits. A value needing more than 18
            // fractional digits gives null, and a null value throws NullPointerException.
            BigDecimal normalized = value.stripTrailingZeros();
            return normalized.scale() <= scale && normalized.precision() - normalized.scale() <= 38 - scale ? normalized : null;
        }

        public static AttributeValue of(Object input) {
            AttributeValue v = new AttributeValue();
            if (input == null) {
                v.kind = "NULL";
            } else if (input instanceof Map<?, ?> m) {
                v.kind = "OBJECT";
                m.forEach((k, entryValue) -> {
                    AttributeValue child = AttributeValue.of(entryValue);
                    child.name = k.toString();
                    // The query built inside of() ran before the name was set, so it is rebuilt
                    // here to see the name. Array items keep the query from of(), which has no
                    // name.
                    child.query = AttributeQuery.of(child);
                    child.owner = v;
                    child.itemOrder = v.children.size();
                    v.children.add(child);
                });
            } else if (input instanceof Collection<?> items) {
                v.kind = "ARRAY";
                for (Object x : items) {
                    AttributeValue c = AttributeValue.of(x);
                    c.owner = v;
                    c.itemOrder = v.children.size();
                    v.children.add(c);
                }
            } else if (input instanceof Boolean b) {
                v.kind = "BOOLEAN";
                v.booleanValue = b;
            } else if (input instanceof Byte || input instanceof Short || input instanceof Integer || input instanceof Long || input instanceof BigInteger) {
                v.kind = "INTEGER";
                // Integers are stored as decimal text so BigInteger values beyond 64 bits survive
                // unchanged.
                v.integerValue = input.toString();
            } else if (input instanceof Number number) {
                // NaN and infinities are rejected here because new BigDecimal in value() could not
                // parse their text back.
                if ((number instanceof Double d && !Double.isFinite(d)) || (number instanceof Float f && !Float.isFinite(f))) {
                    throw new IllegalArgumentException("Attribute numbers must be finite");
                }
                v.kind = "DECIMAL";
                // Double and Float text may use exponent form such as 1.0E10, which new BigDecimal
                // still parses. The value reads back as BigDecimal, not as the original type.
                v.decimalValue = number.toString();
            } else {
                // Any other type, such as an enum or Character, is kept only as its toString text
                // and reads back as a String.
                v.kind = "STRING";
                v.textValue = input.toString();
            }
            v.query = AttributeQuery.of(v);
            return v;
        }

        @Override
        public Object value() {
            return switch (kind) {
                case "NULL" -> null;
                case "OBJECT" -> {
                    var m = new LinkedHashMap<String, Object>();
                    for (AttributeValue c : children) {
                        // Keys that had equal toString collapse here, and the later child wins.
                        m.put(c.name, c.value());
                    }
                    yield m;
                }
                case "ARRAY" -> children.stream().map(Value::value).toList();
                case "BOOLEAN" -> booleanValue;
                case "INTEGER" -> {
                    // Byte and Short come back as Integer. For example, 2147483647 and -2147483648
                    // have bitLength 31 and yield Integer, while 2147483648 has bitLength 32 and
                    // yields Long.
                    BigInteger n = new BigInteger(integerValue);
                    // Narrowest of Integer, Long or BigInteger that holds the value
                    yield n.bitLength() < 32 ? Integer.valueOf(n.intValue()) : n.bitLength() < 64 ? Long.valueOf(n.longValue()) : n;
                }
                case "DECIMAL" -> new BigDecimal(decimalValue);
                case "STRING" -> textValue == null ? "" : textValue;
                // Reached only for a kind outside the six that of() writes.
                default -> throw new IllegalStateException("Unknown attribute type");
            };
        }
    }

}
