package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/**
 * Holder for the persisted value types. It has no state of its own.
 */
public final class StoredValues {

    /**
     * Shared id and presence masks for every stored value entity. Each subclass maps its own
     * table.
     */
    @MappedSuperclass
    public abstract static class Value {
        /**
         * The id is assigned in Java when the object is created, not by the database. A new
         * instance therefore has its key before it is persisted.
         */
        @Id
        UUID id = UUID.randomUUID();

        /**
         * Bit mask of the keys that were present in the source map.
         */
        @Column(name = "present_fields", nullable = false)
        long presentFields;

        /**
         * Bit mask of the present keys whose value was null.
         */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        public abstract Object value();
    }

    @Entity(name = "ind_Detail")
    @Immutable
    @Table(name = "ind_v_detail")
    public static class Detail extends Value {
        @Column(name = "v_reason", length = 1000) String reason;
        @Column(name = "v_score", precision = 38, scale = 18) BigDecimal score;
        @Column(name = "v_table_rows") Long tableRows;
        @Column(name = "v_match_ratio", precision = 38, scale = 18) BigDecimal matchRatio;
        @Column(name = "v_distinct_match_ratio", precision = 38, scale = 18) BigDecimal distinctMatchRatio;
        @Column(name = "v_sampled_rows") Long sampledRows;
        @Column(name = "v_distinct_tested_keys") Long distinctTestedKeys;
        @Column(name = "v_distinct_matched_keys") Long distinctMatchedKeys;
        @Column(name = "v_parent_duplicate_keys") Long parentDuplicateKeys;
        @Column(name = "v_parent_rows") Long parentRows;
        @Column(name = "v_parent_fully_covered") Boolean parentFullyCovered;
        @Column(name = "v_partial_null_keys") Long partialNullKeys;
        @Column(name = "v_median") Long median;
        @Column(name = "v_p95") Long p95;
        @Column(name = "v_max") Long max;
        @Column(name = "v_parents_without_children") Long parentsWithoutChildren;
        @Column(name = "v_cached") Boolean cached;
        @Column(name = "v_row_security") Boolean rowSecurity;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "stats_stale_id") AttributeValue statsStale;
        @Column(name = "v_unique_in_sample") Boolean uniqueInSample;
        @OneToOne(cascade = CascadeType.ALL) @JoinColumn(name = "buckets_id") DetailBuckets buckets;
        @Column(name = "v_other") Long other;
        @Column(name = "v_numeric") Boolean numeric;
        @Column(name = "v_cut_values") Long cutValues;
        @Column(name = "v_sample_method", length = 1000) String sampleMethod;
        @Column(name = "v_sample_seed") Long sampleSeed;
        @Column(name = "v_sample_end", length = 1000) String sampleEnd;
        @Column(name = "v_verdict", length = 1000) String verdict;

        /**
         * EAGER with SUBSELECT loads the reasons of every Detail in a query result with a single
         * extra query, not one query per Detail.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC") List<DetailReasons> reasons = new ArrayList<>();
        @Column(name = "v_method", length = 1000) String method;
        @Column(name = "v_histogram_type", length = 1000) String histogramType;
        @Column(name = "v_timestamp_unknown") Boolean timestampUnknown;
        @Column(name = "v_value_encoding_unsupported") Boolean valueEncodingUnsupported;
        @Column(name = "v_statistics_status", length = 1000) String statisticsStatus;
        @Column(name = "v_population", length = 1000) String population;
        @Column(name = "v_distinct_in_bucket", precision = 38, scale = 18) BigDecimal distinctInBucket;
        @Column(name = "v_cumulative_fraction", precision = 38, scale = 18) BigDecimal cumulativeFraction;
        @Column(name = "v_bucket_fraction", precision = 38, scale = 18) BigDecimal bucketFraction;
        @Column(name = "v_inherited") Boolean inherited;
        @Column(name = "v_engine", length = 1000) String engine;
        @Column(name = "v_source", length = 1000) String source;
        @Column(name = "v_sql_state", length = 1000) String sqlState;
        @Column(name = "v_vendor_code") Long vendorCode;

        @SuppressWarnings("unchecked")
        public static Detail of(Object input) {
            // Null input gives null, not an empty Detail with zero masks.
            if (input == null) return null;
            Detail value = new Detail();
            // Any non-null input must be a Map with String keys. Other types fail with
            // ClassCastException at the first map access below.
            Map<String, Object> source = (Map<String, Object>) input;
            var unmapped = new TreeSet<>(source.keySet());
            unmapped.removeAll(Set.of("reason", "score", "tableRows", "matchRatio", "distinctMatchRatio", "sampledRows", "distinctTestedKeys", "distinctMatchedKeys", "parentDuplicateKeys", "parentRows", "parentFullyCovered", "partialNullKeys", "median", "p95", "max", "parentsWithoutChildren", "cached", "rowSecurity", "statsStale", "uniqueInSample", "buckets", "other", "numeric", "cutValues", "sampleMethod", "sampleSeed", "sampleEnd", "verdict", "reasons", "method", "histogramType", "timestampUnknown", "valueEncodingUnsupported", "statisticsStatus", "population", "distinctInBucket", "cumulativeFraction", "bucketFraction", "inherited", "engine", "source", "sqlState", "vendorCode"));
            // Unknown keys are rejected before any field is set, so a map with a misspelled key
            // never yields a partly filled Detail. The TreeSet sorts the leftovers, so the message
            // lists them in a stable order, e.g. "Unmapped structured fields: [foo, zeta]".
            if (!unmapped.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unmapped);

            // Each key owns a fixed bit: reason is bit 0, score bit 1, and so on up to vendorCode
            // at bit 42. Changing a key's bit changes how stored rows are read, so a new key has
            // to take the next free bit (43 to 63). For {"reason": null, "score": 1.5},
            // presentFields is 0b11 = 3 and nullFields is 0b01 = 1.
            if (source.containsKey("reason")) value.presentFields |= 1L;
            // An absent key and a key mapped to null both leave the field null. Only the two masks
            // tell them apart, so every key needs both checks.
            if (source.containsKey("reason") && source.get("reason") == null) value.nullFields |= 1L;
            if (source.get("reason") != null) value.reason = source.get("reason").toString();
            if (source.containsKey("score")) value.presentFields |= 1L << 1;
            if (source.containsKey("score") && source.get("score") == null) value.nullFields |= 1L << 1;
            // Parsing through toString takes numbers and numeric strings alike. A Double 0.1
            // becomes exactly 0.1, not the long binary expansion that new BigDecimal(double) would
            // give. Non-numeric text, NaN and Infinity throw NumberFormatException.
            if (source.get("score") != null) value.score = new BigDecimal(source.get("score").toString());
            if (source.containsKey("tableRows")) value.presentFields |= 1L << 2;
            if (source.containsKey("tableRows") && source.get("tableRows") == null) value.nullFields |= 1L << 2;
            // longValue drops any fraction, so 2.9 is stored as 2. A numeric string such as "5" is
            // not a Number, so the cast throws ClassCastException.
            if (source.get("tableRows") != null) value.tableRows = ((Number) source.get("tableRows")).longValue();
            if (source.containsKey("matchRatio")) value.presentFields |= 1L << 3;
            if (source.containsKey("matchRatio") && source.get("matchRatio") == null) value.nullFields |= 1L << 3;
            if (source.get("matchRatio") != null) value.matchRatio = new BigDecimal(source.get("matchRatio").toString());
            if (source.containsKey("distinctMatchRatio")) value.presentFields |= 1L << 4;
            if (source.containsKey("distinctMatchRatio") && source.get("distinctMatchRatio") == null) value.nullFields |= 1L << 4;
            if (source.get("distinctMatchRatio") != null) value.distinctMatchRatio = new BigDecimal(source.get("distinctMatchRatio").toString());
            if (source.containsKey("sampledRows")) value.presentFields |= 1L << 5;
            if (source.containsKey("sampledRows") && source.get("sampledRows") == null) value.nullFields |= 1L << 5;
            if (source.get("sampledRows") != null) value.sampledRows = ((Number) source.get("sampledRows")).longValue();
            if (source.containsKey("distinctTestedKeys")) value.presentFields |= 1L << 6;
            if (source.containsKey("distinctTestedKeys") && source.get("distinctTestedKeys") == null) value.nullFields |= 1L << 6;
            if (source.get("distinctTestedKeys") != null) value.distinctTestedKeys = ((Number) source.get("distinctTestedKeys")).longValue();
            if (source.containsKey("distinctMatchedKeys")) value.presentFields |= 1L << 7;
            if (source.containsKey("distinctMatchedKeys") && source.get("distinctMatchedKeys") == null) value.nullFields |= 1L << 7;
            if (source.get("distinctMatchedKeys") != null) value.distinctMatchedKeys = ((Number) source.get("distinctMatchedKeys")).longValue();
            if (source.containsKey("parentDuplicateKeys")) value.presentFields |= 1L << 8;
            if (source.containsKey("parentDuplicateKeys") && source.get("parentDuplicateKeys") == null) value.nullFields |= 1L << 8;
            if (source.get("parentDuplicateKeys") != null) value.parentDuplicateKeys = ((Number) source.get("parentDuplicateKeys")).longValue();
            if (source.containsKey("parentRows")) value.presentFields |= 1L << 9;
            if (source.containsKey("parentRows") && source.get("parentRows") == null) value.nullFields |= 1L << 9;
            if (source.get("parentRows") != null) value.parentRows = ((Number) source.get("parentRows")).longValue();
            if (source.containsKey("parentFullyCovered")) value.presentFields |= 1L << 10;
            if (source.containsKey("parentFullyCovered") && source.get("parentFullyCovered") == null) value.nullFields |= 1L << 10;
            // This is a cast, not a parse. The string "true" throws ClassCastException.
            if (source.get("parentFullyCovered") != null) value.parentFullyCovered = (Boolean) source.get("parentFullyCovered");
            if (source.containsKey("partialNullKeys")) value.presentFields |= 1L << 11;
            if (source.containsKey("partialNullKeys") && source.get("partialNullKeys") == null) value.nullFields |= 1L << 11;
            if (source.get("partialNullKeys") != null) value.partialNullKeys = ((Number) source.get("partialNullKeys")).longValue();
            if (source.containsKey("median")) value.presentFields |= 1L << 12;
            if (source.containsKey("median") && source.get("median") == null) value.nullFields |= 1L << 12;
            if (source.get("median") != null) value.median = ((Number) source.get("median")).longValue();
            if (source.containsKey("p95")) value.presentFields |= 1L << 13;
            if (source.containsKey("p95") && source.get("p95") == null) value.nullFields |= 1L << 13;
            if (source.get("p95") != null) value.p95 = ((Number) source.get("p95")).longValue();
            if (source.containsKey("max")) value.presentFields |= 1L << 14;
            if (source.containsKey("max") && source.get("max") == null) value.nullFields |= 1L << 14;
            if (source.get("max") != null) value.max = ((Number) source.get("max")).longValue();
            if (source.containsKey("parentsWithoutChildren")) value.presentFields |= 1L << 15;
            if (source.containsKey("parentsWithoutChildren") && source.get("parentsWithoutChildren") == null) value.nullFields |= 1L << 15;
            if (source.get("parentsWithoutChildren") != null) value.parentsWithoutChildren = ((Number) source.get("parentsWithoutChildren")).longValue();
            if (source.containsKey("cached")) value.presentFields |= 1L << 16;
            if (source.containsKey("cached") && source.get("cached") == null) value.nullFields |= 1L << 16;
            if (source.get("cached") != null) value.cached = (Boolean) source.get("cached");
            if (source.containsKey("rowSecurity")) value.presentFields |= 1L << 17;
            if (source.containsKey("rowSecurity") && source.get("rowSecurity") == null) value.nullFields |= 1L << 17;
            if (source.get("rowSecurity") != null) value.rowSecurity = (Boolean) source.get("rowSecurity");
            if (source.containsKey("statsStale")) value.presentFields |= 1L << 18;
            if (source.containsKey("statsStale") && source.get("statsStale") == null) value.nullFields |= 1L << 18;
            // The nested map is converted here. Because of CascadeType.ALL, it is saved along with
            // this Detail.
            if (source.get("statsStale") != null) value.statsStale = AttributeValue.of(source.get("statsStale"));
            if (source.containsKey("uniqueInSample")) value.presentFields |= 1L << 19;
            if (source.containsKey("uniqueInSample") && source.get("uniqueInSample") == null) value.nullFields |= 1L << 19;
            if (source.get("uniqueInSample") != null) value.uniqueInSample = (Boolean) source.get("uniqueInSample");
            if (source.containsKey("buckets")) value.presentFields |= 1L << 20;
            if (source.containsKey("buckets") && source.get("buckets") == null) value.nullFields |= 1L << 20;
            if (source.get("buckets") != null) value.buckets = DetailBuckets.of(source.get("buckets"));
            if (source.containsKey("other")) value.presentFields |= 1L << 21;
            if (source.containsKey("other") && source.get("other") == null) value.nullFields |= 1L << 21;
            if (source.get("other") != null) value.other = ((Number) source.get("other")).longValue();
            if (source.containsKey("numeric")) value.presentFields |= 1L << 22;
            if (source.containsKey("numeric") && source.get("numeric") == null) value.nullFields |= 1L << 22;
            if (source.get("numeric") != null) value.numeric = (Boolean) source.get("numeric");
            if (source.containsKey("cutValues")) value.presentFields |= 1L << 23;
            if (source.containsKey("cutValues") && source.get("cutValues") == null) value.nullFields |= 1L << 23;
            if (source.get("cutValues") != null) value.cutValues = ((Number) source.get("cutValues")).longValue();
            if (source.containsKey("sampleMethod")) value.presentFields |= 1L << 24;
            if (source.containsKey("sampleMethod") && source.get("sampleMethod") == null) value.nullFields |= 1L << 24;
            if (source.get("sampleMethod") != null) value.sampleMethod = source.get("sampleMethod").toString();
            if (source.containsKey("sampleSeed")) value.presentFields |= 1L << 25;
            if (source.containsKey("sampleSeed") && source.get("sampleSeed") == null) value.nullFields |= 1L << 25;
            if (source.get("sampleSeed") != null) value.sampleSeed = ((Number) source.get("sampleSeed")).longValue();
            if (source.containsKey("sampleEnd")) value.presentFields |= 1L << 26;
            if (source.containsKey("sampleEnd") && source.get("sampleEnd") == null) value.nullFields |= 1L << 26;
            if (source.get("sampleEnd") != null) value.sampleEnd = source.get("sampleEnd").toString();
            if (source.containsKey("verdict")) value.presentFields |= 1L << 27;
            if (source.containsKey("verdict") && source.get("verdict") == null) value.nullFields |= 1L << 27;
            if (source.get("verdict") != null) value.verdict = source.get("verdict").toString();
            if (source.containsKey("reasons")) value.presentFields |= 1L << 28;
            if (source.containsKey("reasons") && source.get("reasons") == null) value.nullFields |= 1L << 28;
            // The value must be a Collection. An absent key or an empty collection both leave
            // reasons as the empty list set at construction. Only presentFields bit 28 shows
            // whether the key was given.
            if (source.get("reasons") != null) for (Object item : (Collection<Object>) source.get("reasons")) {
                var element = DetailReasons.of(item);
                // owner is the mappedBy side of reasons. Without it the child rows would be stored
                // with no link back to this Detail.
                element.owner = value;
                // itemOrder is the list size before the add, so positions run 0, 1, 2 in the
                // collection's iteration order. This matches the @OrderBy on reasons, so a reload
                // returns the same order.
                element.itemOrder = value.reasons.size();
                value.reasons.add(element);
            }
            if (source.containsKey("method")) value.presentFields |= 1L << 29;
            if (source.containsKey("method") && source.get("method") == null) value.nullFields |= 1L << 29;
            if (source.get("method") != null) value.method = source.get("method").toString();
            if (source.containsKey("histogramType")) value.presentFields |= 1L << 30;
            if (source.containsKey("histogramType") && source.get("histogramType") == null) value.nullFields |= 1L << 30;
            if (source.get("histogramType") != null) value.histogramType = source.get("histogramType").toString();
            if (source.containsKey("timestampUnknown")) value.presentFields |= 1L << 31;
            if (source.containsKey("timestampUnknown") && source.get("timestampUnknown") == null) value.nullFields |= 1L << 31;
            if (source.get("timestampUnknown") != null) value.timestampUnknown = (Boolean) source.get("timestampUnknown");
            // The shift starts from the long literal 1L. With an int 1, the shift count wraps
            // modulo 32, so 1 << 32 would set bit 0 and mix valueEncodingUnsupported up with
            // reason.
            if (source.containsKey("valueEncodingUnsupported")) value.presentFields |= 1L << 32;
            if (source.containsKey("valueEncodingUnsupported") && source.get("valueEncodingUnsupported") == null) value.nullFields |= 1L << 32;
            if (source.get("valueEncodingUnsupported") != null) value.valueEncodingUnsupported = (Boolean) source.get("valueEncodingUnsupported");
            if (source.containsKey("statisticsStatus")) value.presentFields |= 1L << 33;
            if (source.containsKey("statisticsStatus") && source.get("statisticsStatus") == null) value.nullFields |= 1L << 33;
            if (source.get("statisticsStatus") != null) value.statisticsStatus = source.get("statisticsStatus").toString();
            if (source.containsKey("population")) value.presentFields |= 1L << 34;
            if (source.containsKey("population") && source.get("population") == null) value.nullFields |= 1L << 34;
            if (source.get("population") != null) value.population = source.get("population").toString();
            if (source.containsKey("distinctInBucket")) value.presentFields |= 1L << 35;
            if (source.containsKey("distinctInBucket") && source.get("distinctInBucket") == null) value.nullFields |= 1L << 35;
            if (source.get("distinctInBucket") != null) value.distinctInBucket = new BigDecimal(source.get("distinctInBucket").toString());
            if (source.containsKey("cumulativeFraction")) value.presentFields |= 1L << 36;
            if (source.containsKey("cumulativeFraction") && source.get("cumulativeFraction") == null) value.nullFields |= 1L << 36;
            if (source.get("cumulativeFraction") != null) value.cumulativeFraction = new BigDecimal(source.get("cumulativeFraction").toString());
            if (source.containsKey("bucketFraction")) value.presentFields |= 1L << 37;
            if (source.containsKey("bucketFraction") && source.get("bucketFraction") == null) value.nullFields |= 1L << 37;
            if (source.get("bucketFraction") != null) value.bucketFraction = new BigDecimal(source.get("bucketFraction").toString());
            if (source.containsKey("inherited")) value.presentFields |= 1L << 38;
            if (source.containsKey("inherited") && source.get("inherited") == null) value.nullFields |= 1L << 38;
            if (source.get("inherited") != null) value.inherited = (Boolean) source.get("inherited");
            if (source.containsKey("engine")) value.presentFields |= 1L << 39;
            if (source.containsKey("engine") && source.get("engine") == null) value.nullFields |= 1L << 39;
            if (source.get("engine") != null) value.engine = source.get("engine").toString();
            if (source.containsKey("source")) value.presentFields |= 1L << 40;
            if (source.containsKey("source") && source.get("source") == null) value.nullFields |= 1L << 40;
            if (source.get("source") != null) value.source = source.get("source").toString();
            if (source.containsKey("sqlState")) value.presentFields |= 1L << 41;
            if (source.containsKey("sqlState") && source.get("sqlState") == null) value.nullFields |= 1L << 41;
            if (source.get("sqlState") != null) value.sqlState = source.get("sqlState").toString();
            if (source.containsKey("vendorCode")) value.presentFields |= 1L << 42;
            if (source.containsKey("vendorCode") && source.get("vendorCode") == null) value.nullFields |= 1L << 42;
            if (source.get("vendorCode") != null) value.vendorCode = ((Number) source.get("vendorCode")).longValue();
            return value;
        }
    }

}
