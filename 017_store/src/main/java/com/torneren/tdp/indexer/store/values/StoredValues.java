/*
 * Converts loosely typed trees of maps, lists and scalars into JPA entities and rebuilds the same
 * shape from them. Each entity's static of(Object) checks an input map against a fixed key set. It
 * then records in two bitmasks which keys were present and which were explicitly null, converts
 * each value to its column type, and builds child entities with owner and itemOrder set. The
 * matching value() rebuilds a map from the columns and bitmasks, so absent keys, null keys and set
 * keys come back distinct. Payload nests PayloadMetrics and PayloadDetail; map-shaped parts become
 * ordered entry rows and free-form parts become AttributeValue trees tagged by kind.
 */
package com.torneren.tdp.indexer.store.values;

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
import java.time.Instant;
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

/**
 * Holder for the nested entity classes; the private constructor keeps it from being instantiated,
 * and all behaviour lives in the static nested types.
 */
public final class StoredValues {
    private StoredValues() {}

    /**
     * Shared base mapped into every entity table. The id, presentFields and nullFields columns are
     * inherited, and value() is the single read-back method that parents call on their children
     * without knowing the concrete type.
     */
    @MappedSuperclass
    public abstract static class Value {
        /**
         * Assigned a random UUID when the Java object is constructed, so of() can link children to
         * parents before anything is persisted. A row loaded by JPA has this value overwritten
         * with the stored id.
         */
        @Id
        UUID id = UUID.randomUUID();
        /**
         * One bit per mapped key, in declaration order starting at 1L, set when the input map
         * contained that key at all. The bits are stored with each row, so reassigning a bit to
         * another field would change how existing rows read back. A long gives room for 64 keys
         * per entity.
         */
        @Column(name = "present_fields",nullable = false)
        long presentFields;
        /**
         * Uses the same bit positions as presentFields, but a bit is set only when the key was
         * present with a null value. A clear presentFields bit means the key was absent; a set
         * presentFields bit with a clear nullFields bit means a real value was given.
         * AttributeValue leaves both masks at 0 and uses kind instead.
         */
        @Column(name = "null_fields",nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        /**
         * Returns a plain Java structure (map, list or scalar) equivalent to what of() was given,
         * built from the row's columns; parents call it recursively on their children.
         */
        public abstract Object value();
    }

    @Entity(name = "ind_val_Payload")
    @Immutable
    @Table(name = "ind_val_v_payload")
    public static class Payload extends StoredValues.Value {
        @Column(name = "v_method",length = 1000)
        String method;
        @Column(name = "v_selector",length = 1000)
        String selector;
        @Column(name = "v_ordering",length = 1000)
        String ordering;
        @Column(name = "v_population",length = 1000)
        String population;
        @Column(name = "v_histogram_type",length = 1000)
        String histogramType;
        @Column(name = "v_inherited")
        Boolean inherited;
        @Column(name = "v_cumulative_fraction",precision = 38,scale = 18)
        BigDecimal cumulativeFraction;
        @Column(name = "v_distinct_in_bucket",precision = 38,scale = 18)
        BigDecimal distinctInBucket;
        @Column(name = "v_bucket_fraction",precision = 38,scale = 18)
        BigDecimal bucketFraction;
        @Column(name = "v_format_version")
        Long formatVersion;
        @Column(name = "v_complete")
        Boolean complete;
        @Column(name = "v_status",length = 1000)
        String status;
        @Column(name = "v_engine",length = 1000)
        String engine;
        @Column(name = "v_source",length = 1000)
        String source;
        @Column(name = "v_reason",length = 1000)
        String reason;
        /**
         * Parsed form of the "measuredAt" text, used for queries. The text itself is kept
         * separately in measuredAtWire.
         */
        @Column(name = "v_measured_at")
        Instant measuredAt;
        /**
         * The exact input text for measuredAt. value() prefers it over measuredAt.toString(),
         * because Instant.toString may print the fraction with different digits from those in the
         * input, for example three digits where the input gave one.
         */
        @Column(name = "v_measured_at_wire",length = 1000)
        String measuredAtWire;
        @Column(name = "v_stats_as_of")
        Instant statsAsOf;
        @Column(name = "v_stats_as_of_wire",length = 1000)
        String statsAsOfWire;
        /**
         * CascadeType.ALL means persisting or removing this Payload also persists or removes the
         * linked PayloadMetrics row. The same holds for the other one-to-one links below.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "metrics_id")
        StoredValues.PayloadMetrics metrics;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "detail_id")
        StoredValues.PayloadDetail detail;
        /**
         * Holds the input key "native"; the Java field has a different name because native is a
         * Java keyword. It accepts any shape, since AttributeValue.of takes any value.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "native_id")
        StoredValues.AttributeValue nativeField;
        /**
         * Length Integer.MAX_VALUE asks the schema for an effectively unbounded text column,
         * unlike the 1000-character limit on the plain string columns.
         */
        @Column(name = "v_native_json",length = Integer.MAX_VALUE)
        String nativeJson;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "column_statistics_id")
        StoredValues.AttributeValue columnStatistics;
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "endpoints_id")
        StoredValues.AttributeValue endpoints;
        @Column(name = "v_histogram_raw",length = Integer.MAX_VALUE)
        String histogramRaw;

        /**
         * Builds an unsaved Payload from a Map. It throws IllegalArgumentException for unexpected
         * keys, ClassCastException for a non-Map or a mistyped Boolean or Number,
         * NumberFormatException for non-numeric decimals, and DateTimeParseException for
         * unparsable instants. A null input returns null instead of an empty object.
         */
        public static StoredValues.Payload of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.Payload v=new StoredValues.Payload();
            // The cast checks only that the input is a Map. Keys that are not Strings would fail
            // later, inside the TreeSet comparison.
            var m=(Map<String, ?>) input;
            // Copies the keys into a sorted set and removes every supported key. Whatever remains
            // is unknown, and the error message then lists those keys in alphabetical order. A
            // null key makes the TreeSet throw NullPointerException.
            var unknown=new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("method", "selector", "ordering", "population", "histogramType", "inherited", "cumulativeFraction", "distinctInBucket", "bucketFraction", "formatVersion", "complete", "status", "engine", "source", "reason", "measuredAt", "statsAsOf", "metrics", "detail", "native", "nativeJson", "columnStatistics", "endpoints", "histogramRaw"));
            // The check runs before any field is assigned, so an input with one stray key is
            // rejected as a whole rather than partly mapped.
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: "+ unknown);
            }
            // Each key follows the same three steps: set its present bit, set its null bit if the
            // value is null, and store a converted value only if it is non-null. For example,
            // {"method":"a","selector":null} gives presentFields 3, nullFields 2, method "a" and
            // selector null.
            if (m.containsKey("method")) {
                v.presentFields |= 1L;
            }
            // containsKey together with a null get() separates an explicit null from a missing
            // key. get() alone would return null for both.
            if (m.containsKey("method")&&m.get("method")==null) {
                v.nullFields |= 1L;
            }
            // Non-string inputs are stored as their toString() text. For example, the number 7 is
            // stored as "7" and comes back from value() as the String "7".
            if (m.get("method")!=null) {
                v.method =m.get("method").toString();
            }
            if (m.containsKey("selector")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("selector")&&m.get("selector")==null) {
                v.nullFields |= 2L;
            }
            if (m.get("selector")!=null) {
                v.selector =m.get("selector").toString();
            }
            if (m.containsKey("ordering")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("ordering")&&m.get("ordering")==null) {
                v.nullFields |= 4L;
            }
            if (m.get("ordering")!=null) {
                v.ordering =m.get("ordering").toString();
            }
            if (m.containsKey("population")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("population")&&m.get("population")==null) {
                v.nullFields |= 8L;
            }
            if (m.get("population")!=null) {
                v.population =m.get("population").toString();
            }
            if (m.containsKey("histogramType")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("histogramType")&&m.get("histogramType")==null) {
                v.nullFields |= 16L;
            }
            if (m.get("histogramType")!=null) {
                v.histogramType =m.get("histogramType").toString();
            }
            if (m.containsKey("inherited")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("inherited")&&m.get("inherited")==null) {
                v.nullFields |= 32L;
            }
            if (m.get("inherited")!=null) {
                // A direct cast: the string "true" is not accepted here and throws
                // ClassCastException; only an actual Boolean works.
                v.inherited =(Boolean)m.get("inherited");
            }
            if (m.containsKey("cumulativeFraction")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("cumulativeFraction")&&m.get("cumulativeFraction")==null) {
                v.nullFields |= 64L;
            }
            if (m.get("cumulativeFraction")!=null) {
                // Going through toString() keeps the decimal digits the source printed. A Double
                // 0.1 becomes BigDecimal 0.1 rather than the binary expansion that new
                // BigDecimal(double) would give, and text such as "1e3" also parses.
                v.cumulativeFraction =new BigDecimal(m.get("cumulativeFraction").toString());
            }
            if (m.containsKey("distinctInBucket")) {
                v.presentFields |= 128L;
            }
            if (m.containsKey("distinctInBucket")&&m.get("distinctInBucket")==null) {
                v.nullFields |= 128L;
            }
            if (m.get("distinctInBucket")!=null) {
                v.distinctInBucket =new BigDecimal(m.get("distinctInBucket").toString());
            }
            if (m.containsKey("bucketFraction")) {
                v.presentFields |= 256L;
            }
            if (m.containsKey("bucketFraction")&&m.get("bucketFraction")==null) {
                v.nullFields |= 256L;
            }
            if (m.get("bucketFraction")!=null) {
                v.bucketFraction =new BigDecimal(m.get("bucketFraction").toString());
            }
            if (m.containsKey("formatVersion")) {
                v.presentFields |= 512L;
            }
            if (m.containsKey("formatVersion")&&m.get("formatVersion")==null) {
                v.nullFields |= 512L;
            }
            if (m.get("formatVersion")!=null) {
                // longValue() truncates fractional numbers (2.9 becomes 2) and keeps only the low
                // 64 bits of a larger BigInteger. Strings are rejected with ClassCastException.
                v.formatVersion =((Number)m.get("formatVersion")).longValue();
            }
            if (m.containsKey("complete")) {
                v.presentFields |= 1024L;
            }
            if (m.containsKey("complete")&&m.get("complete")==null) {
                v.nullFields |= 1024L;
            }
            if (m.get("complete")!=null) {
                v.complete =(Boolean)m.get("complete");
            }
            if (m.containsKey("status")) {
                v.presentFields |= 2048L;
            }
            if (m.containsKey("status")&&m.get("status")==null) {
                v.nullFields |= 2048L;
            }
            if (m.get("status")!=null) {
                v.status =m.get("status").toString();
            }
            if (m.containsKey("engine")) {
                v.presentFields |= 4096L;
            }
            if (m.containsKey("engine")&&m.get("engine")==null) {
                v.nullFields |= 4096L;
            }
            if (m.get("engine")!=null) {
                v.engine =m.get("engine").toString();
            }
            if (m.containsKey("source")) {
                v.presentFields |= 8192L;
            }
            if (m.containsKey("source")&&m.get("source")==null) {
                v.nullFields |= 8192L;
            }
            if (m.get("source")!=null) {
                v.source =m.get("source").toString();
            }
            if (m.containsKey("reason")) {
                v.presentFields |= 16384L;
            }
            if (m.containsKey("reason")&&m.get("reason")==null) {
                v.nullFields |= 16384L;
            }
            if (m.get("reason")!=null) {
                v.reason =m.get("reason").toString();
            }
            if (m.containsKey("measuredAt")) {
                v.presentFields |= 32768L;
            }
            if (m.containsKey("measuredAt")&&m.get("measuredAt")==null) {
                v.nullFields |= 32768L;
            }
            if (m.get("measuredAt")!=null) {
                // Instant.parse accepts only ISO-8601 instant text with a zone offset. Parsing
                // runs before the wire copy is taken, so bad text throws before either field is
                // set.
                v.measuredAt =Instant.parse(m.get("measuredAt").toString());
            }
            if (m.get("measuredAt")!=null) {
                // Keeps the original text so value() can return it verbatim.
                v.measuredAtWire =m.get("measuredAt").toString();
            }
            if (m.containsKey("statsAsOf")) {
                v.presentFields |= 65536L;
            }
            if (m.containsKey("statsAsOf")&&m.get("statsAsOf")==null) {
                v.nullFields |= 65536L;
            }
            if (m.get("statsAsOf")!=null) {
                v.statsAsOf =Instant.parse(m.get("statsAsOf").toString());
            }
            if (m.get("statsAsOf")!=null) {
                v.statsAsOfWire =m.get("statsAsOf").toString();
            }
            if (m.containsKey("metrics")) {
                v.presentFields |= 131072L;
            }
            if (m.containsKey("metrics")&&m.get("metrics")==null) {
                v.nullFields |= 131072L;
            }
            if (m.get("metrics")!=null) {
                // Nested objects are converted by the child's own of(), which applies its own key
                // checks. A bad key deep inside the metrics therefore fails the whole Payload.of
                // call.
                v.metrics =StoredValues.PayloadMetrics.of(m.get("metrics"));
            }
            if (m.containsKey("detail")) {
                v.presentFields |= 262144L;
            }
            if (m.containsKey("detail")&&m.get("detail")==null) {
                v.nullFields |= 262144L;
            }
            if (m.get("detail")!=null) {
                v.detail =StoredValues.PayloadDetail.of(m.get("detail"));
            }
            if (m.containsKey("native")) {
                v.presentFields |= 524288L;
            }
            if (m.containsKey("native")&&m.get("native")==null) {
                v.nullFields |= 524288L;
            }
            if (m.get("native")!=null) {
                // Free-form values go through AttributeValue.of, which accepts any nesting of
                // maps, lists and scalars instead of a fixed key set.
                v.nativeField =StoredValues.AttributeValue.of(m.get("native"));
            }
            if (m.containsKey("nativeJson")) {
                v.presentFields |= 1048576L;
            }
            if (m.containsKey("nativeJson")&&m.get("nativeJson")==null) {
                v.nullFields |= 1048576L;
            }
            if (m.get("nativeJson")!=null) {
                v.nativeJson =m.get("nativeJson").toString();
            }
            if (m.containsKey("columnStatistics")) {
                v.presentFields |= 2097152L;
            }
            if (m.containsKey("columnStatistics")&&m.get("columnStatistics")==null) {
                v.nullFields |= 2097152L;
            }
            if (m.get("columnStatistics")!=null) {
                v.columnStatistics =StoredValues.AttributeValue.of(m.get("columnStatistics"));
            }
            if (m.containsKey("endpoints")) {
                v.presentFields |= 4194304L;
            }
            if (m.containsKey("endpoints")&&m.get("endpoints")==null) {
                v.nullFields |= 4194304L;
            }
            if (m.get("endpoints")!=null) {
                v.endpoints =StoredValues.AttributeValue.of(m.get("endpoints"));
            }
            if (m.containsKey("histogramRaw")) {
                // The last Payload bit, 1L<<23, for the 24th key. A new key would take 16777216L
                // and must also be added to the allowed set on the unknown-key line.
                v.presentFields |= 8388608L;
            }
            if (m.containsKey("histogramRaw")&&m.get("histogramRaw")==null) {
                v.nullFields |= 8388608L;
            }
            if (m.get("histogramRaw")!=null) {
                v.histogramRaw =m.get("histogramRaw").toString();
            }
            // The returned object and its children are linked in memory but not persisted. The
            // caller persists this root, and the cascades carry the children with it.
            return v;
        }

        @Override
        public Object value() {
            // A LinkedHashMap, so output keys follow the fixed order of the checks below, not the
            // order of the original input map.
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                // An absent key is omitted, a key flagged null maps to null, and otherwise the
                // stored string is used. A present, non-null string whose column reads back as
                // null is returned as "".
                m.put("method",(nullFields & 1L)!=0 ? null : (method == null ? "" : method));
            }
            if ((presentFields & 2L)!=0) {
                m.put("selector",(nullFields & 2L)!=0 ? null : (selector == null ? "" : selector));
            }
            if ((presentFields & 4L)!=0) {
                m.put("ordering",(nullFields & 4L)!=0 ? null : (ordering == null ? "" : ordering));
            }
            if ((presentFields & 8L)!=0) {
                m.put("population",(nullFields & 8L)!=0 ? null : (population == null ? "" : population));
            }
            if ((presentFields & 16L)!=0) {
                m.put("histogramType",(nullFields & 16L)!=0 ? null : (histogramType == null ? "" : histogramType));
            }
            if ((presentFields & 32L)!=0) {
                // Boolean and numeric fields have no "" fallback. If the column reads back null
                // while the null bit is clear, the output simply holds null.
                m.put("inherited",(nullFields & 32L)!=0 ? null : inherited);
            }
            if ((presentFields & 64L)!=0) {
                m.put("cumulativeFraction",(nullFields & 64L)!=0 ? null : cumulativeFraction);
            }
            if ((presentFields & 128L)!=0) {
                m.put("distinctInBucket",(nullFields & 128L)!=0 ? null : distinctInBucket);
            }
            if ((presentFields & 256L)!=0) {
                m.put("bucketFraction",(nullFields & 256L)!=0 ? null : bucketFraction);
            }
            if ((presentFields & 512L)!=0) {
                m.put("formatVersion",(nullFields & 512L)!=0 ? null : formatVersion);
            }
            if ((presentFields & 1024L)!=0) {
                m.put("complete",(nullFields & 1024L)!=0 ? null : complete);
            }
            if ((presentFields & 2048L)!=0) {
                m.put("status",(nullFields & 2048L)!=0 ? null : (status == null ? "" : status));
            }
            if ((presentFields & 4096L)!=0) {
                m.put("engine",(nullFields & 4096L)!=0 ? null : (engine == null ? "" : engine));
            }
            if ((presentFields & 8192L)!=0) {
                m.put("source",(nullFields & 8192L)!=0 ? null : (source == null ? "" : source));
            }
            if ((presentFields & 16384L)!=0) {
                m.put("reason",(nullFields & 16384L)!=0 ? null : (reason == null ? "" : reason));
            }
            if ((presentFields & 32768L)!=0) {
                // Prefers the verbatim wire text and falls back to formatting the parsed Instant.
                // The result is a String, never an Instant, matching the text form the input
                // arrived in.
                m.put("measuredAt",(nullFields & 32768L)!=0 ? null : measuredAtWire!=null ? measuredAtWire : measuredAt==null ? null : measuredAt.toString());
            }
            if ((presentFields & 65536L)!=0) {
                m.put("statsAsOf",(nullFields & 65536L)!=0 ? null : statsAsOfWire!=null ? statsAsOfWire : statsAsOf==null ? null : statsAsOf.toString());
            }
            if ((presentFields & 131072L)!=0) {
                // Nested entities are unwrapped through their own value(). A missing association
                // yields null even when the null bit is clear.
                m.put("metrics",(nullFields & 131072L)!=0 ? null : metrics==null ? null : metrics.value());
            }
            if ((presentFields & 262144L)!=0) {
                m.put("detail",(nullFields & 262144L)!=0 ? null : detail==null ? null : detail.value());
            }
            if ((presentFields & 524288L)!=0) {
                m.put("native",(nullFields & 524288L)!=0 ? null : nativeField==null ? null : nativeField.value());
            }
            if ((presentFields & 1048576L)!=0) {
                m.put("nativeJson",(nullFields & 1048576L)!=0 ? null : (nativeJson == null ? "" : nativeJson));
            }
            if ((presentFields & 2097152L)!=0) {
                m.put("columnStatistics",(nullFields & 2097152L)!=0 ? null : columnStatistics==null ? null : columnStatistics.value());
            }
            if ((presentFields & 4194304L)!=0) {
                m.put("endpoints",(nullFields & 4194304L)!=0 ? null : endpoints==null ? null : endpoints.value());
            }
            if ((presentFields & 8388608L)!=0) {
                m.put("histogramRaw",(nullFields & 8388608L)!=0 ? null : (histogramRaw == null ? "" : histogramRaw));
            }
            // Returns a fresh mutable map; changing it does not touch the entity.
            return m;
        }
    }
    /**
     * Stores a flat map of name to number as ordered child rows, one per map entry, because a JPA
     * entity cannot hold an open-ended set of columns.
     */
    @Entity(name = "ind_val_PayloadMetrics")
    @Immutable
    @Table(name = "ind_val_v_payload_metrics")
    public static class PayloadMetrics extends StoredValues.Value {
        /**
         * Loaded eagerly with a subselect and sorted by itemOrder, so after a reload the list has
         * the same order that of() built.
         */
        @OneToMany(mappedBy = "owner",cascade = CascadeType.ALL,fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<StoredValues.PayloadMetricsEntries> entries=new ArrayList<>();

        /**
         * Accepts a Map whose keys become entry keys. Unlike Payload.of, any key is allowed, since
         * the keys are data rather than field names. Each value must be numeric for
         * PayloadMetricsEntries.
         */
        public static StoredValues.PayloadMetrics of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.PayloadMetrics v=new StoredValues.PayloadMetrics();
            // Turns each map entry into a {"key","value"} map, in the input map's iteration order,
            // so the generic entry converter can be reused. For example, {"a":1,"b":2.5} becomes
            // [{key:"a",value:1},{key:"b",value:2.5}].
            var entries=new ArrayList<Map<String, Object>>();
            ((Map<String, ?>)input).forEach((key, entryValue) -> {
                var e=new LinkedHashMap<String, Object>();
                e.put("key",key.toString());
                e.put("value",entryValue);
                entries.add(e);
            });
            // Wraps the list so the same presence logic as the other entities applies. Map.of
            // never holds a null value, so from here the entries bit is always present and never
            // null.
            Map<String, ?> m=Map.of("entries",entries);
            if (m.containsKey("entries")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("entries")&&m.get("entries")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("entries")!=null) {
                // Each entry row gets its back-reference and its position. The owner link is what
                // fills owner_id, since the list side is mappedBy and does not write it.
                for (var x:(Collection<Object>)m.get("entries")) {
                    var item=StoredValues.PayloadMetricsEntries.of(x);
                    item.owner=v;
                    // The position is taken before the add, giving 0, 1, 2 and so on. The ordering
                    // annotation depends on these values being distinct and increasing.
                    item.itemOrder=v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                // Turns each entry row back into its {"key","value"} map, in itemOrder.
                m.put("entries",(nullFields & 1L)!=0 ? null : (List<Object>)entries.stream().map(Value::value).toList());
            }
            var result=new LinkedHashMap<String, Object>();
            // Flattens the entry maps back into a single name-to-value map. With the example above
            // it returns {"a":1,"b":2.5}, with both values as BigDecimal.
            for (var entry:(List<Object>)m.getOrDefault("entries",List.of())) {
                var e=(Map<?, ?>)entry;
                // The key is read back with toString(), and a later entry with the same key text
                // overwrites an earlier one.
                result.put(e.get("key").toString(),e.get("value"));
            }
            return result;
        }
    }
    /**
     * One name and number pair of a PayloadMetrics, stored as its own row and linked to the parent
     * through owner_id.
     */
    @Entity(name = "ind_val_PayloadMetricsEntries")
    @Immutable
    @Table(name = "ind_val_v_payload_metrics_entries")
    public static class PayloadMetricsEntries extends StoredValues.Value {
        /**
         * Lazy many-to-one back-reference to the parent. It is the owning side of the parent's
         * entries list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        StoredValues.PayloadMetrics owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key",length = Integer.MAX_VALUE)
        String key;
        /**
         * Stored as BigDecimal, so an integer input such as 1 comes back from value() as
         * BigDecimal 1, not Integer.
         */
        @Column(name = "v_value",precision = 38,scale = 18)
        BigDecimal value;

        /**
         * Accepts only the keys "key" and "value", which PayloadMetrics.of always produces. Any
         * other key throws IllegalArgumentException.
         */
        public static StoredValues.PayloadMetricsEntries of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.PayloadMetricsEntries v=new StoredValues.PayloadMetricsEntries();
            var m=(Map<String, ?>) input;
            var unknown=new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: "+ unknown);
            }
            if (m.containsKey("key")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("key")&&m.get("key")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("key")!=null) {
                v.key =m.get("key").toString();
            }
            if (m.containsKey("value")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("value")&&m.get("value")==null) {
                v.nullFields |= 2L;
            }
            if (m.get("value")!=null) {
                // Parses the value's text, so a non-numeric metric value such as "n/a" throws
                // NumberFormatException and aborts the whole Payload conversion.
                v.value =new BigDecimal(m.get("value").toString());
            }
            return v;
        }

        @Override
        public Object value() {
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                m.put("key",(nullFields & 1L)!=0 ? null : (key == null ? "" : key));
            }
            if ((presentFields & 2L)!=0) {
                m.put("value",(nullFields & 2L)!=0 ? null : value);
            }
            return m;
        }
    }
    /**
     * Flat record with 43 optional keys, plus two nested parts. Its map-valued buckets become
     * entry rows and its list-valued reasons become ordered rows.
     */
    @Entity(name = "ind_val_PayloadDetail")
    @Immutable
    @Table(name = "ind_val_v_payload_detail")
    public static class PayloadDetail extends StoredValues.Value {
        @Column(name = "v_reason",length = 1000)
        String reason;
        @Column(name = "v_score",precision = 38,scale = 18)
        BigDecimal score;
        @Column(name = "v_table_rows")
        Long tableRows;
        @Column(name = "v_match_ratio",precision = 38,scale = 18)
        BigDecimal matchRatio;
        @Column(name = "v_distinct_match_ratio",precision = 38,scale = 18)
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
        /**
         * An arbitrary value tree under "statsStale", stored as an AttributeValue with its own
         * kind.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "stats_stale_id")
        StoredValues.AttributeValue statsStale;
        @Column(name = "v_unique_in_sample")
        Boolean uniqueInSample;
        /**
         * A name-to-count map, stored like PayloadMetrics but with Long values.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "buckets_id")
        StoredValues.PayloadDetailBuckets buckets;
        @Column(name = "v_other")
        Long other;
        @Column(name = "v_numeric")
        Boolean numeric;
        @Column(name = "v_cut_values")
        Long cutValues;
        @Column(name = "v_sample_method",length = 1000)
        String sampleMethod;
        @Column(name = "v_sample_seed")
        Long sampleSeed;
        @Column(name = "v_sample_end",length = 1000)
        String sampleEnd;
        @Column(name = "v_verdict",length = 1000)
        String verdict;
        /**
         * One row per element of the "reasons" list, kept in list order through itemOrder.
         */
        @OneToMany(mappedBy = "owner",cascade = CascadeType.ALL,fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<StoredValues.PayloadDetailReasons> reasons=new ArrayList<>();
        @Column(name = "v_method",length = 1000)
        String method;
        @Column(name = "v_histogram_type",length = 1000)
        String histogramType;
        @Column(name = "v_timestamp_unknown")
        Boolean timestampUnknown;
        @Column(name = "v_value_encoding_unsupported")
        Boolean valueEncodingUnsupported;
        @Column(name = "v_statistics_status",length = 1000)
        String statisticsStatus;
        @Column(name = "v_population",length = 1000)
        String population;
        @Column(name = "v_distinct_in_bucket",precision = 38,scale = 18)
        BigDecimal distinctInBucket;
        @Column(name = "v_cumulative_fraction",precision = 38,scale = 18)
        BigDecimal cumulativeFraction;
        @Column(name = "v_bucket_fraction",precision = 38,scale = 18)
        BigDecimal bucketFraction;
        @Column(name = "v_inherited")
        Boolean inherited;
        @Column(name = "v_engine",length = 1000)
        String engine;
        @Column(name = "v_source",length = 1000)
        String source;
        @Column(name = "v_sql_state",length = 1000)
        String sqlState;
        @Column(name = "v_vendor_code")
        Long vendorCode;

        /**
         * Same scheme as Payload.of: reject unknown keys, set the present and null bits, then
         * convert. The bits run from 1L for "reason" up to 1L<<42 for "vendorCode".
         */
        public static StoredValues.PayloadDetail of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.PayloadDetail v=new StoredValues.PayloadDetail();
            var m=(Map<String, ?>) input;
            var unknown=new TreeSet<String>(m.keySet());
            // The allowed key set must list every key handled below. A key missing here is
            // rejected even though code exists to map it.
            unknown.removeAll(Set.of("reason", "score", "tableRows", "matchRatio", "distinctMatchRatio", "sampledRows", "distinctTestedKeys", "distinctMatchedKeys", "parentDuplicateKeys", "parentRows", "parentFullyCovered", "partialNullKeys", "median", "p95", "max", "parentsWithoutChildren", "cached", "rowSecurity", "statsStale", "uniqueInSample", "buckets", "other", "numeric", "cutValues", "sampleMethod", "sampleSeed", "sampleEnd", "verdict", "reasons", "method", "histogramType", "timestampUnknown", "valueEncodingUnsupported", "statisticsStatus", "population", "distinctInBucket", "cumulativeFraction", "bucketFraction", "inherited", "engine", "source", "sqlState", "vendorCode"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: "+ unknown);
            }
            if (m.containsKey("reason")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("reason")&&m.get("reason")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("reason")!=null) {
                v.reason =m.get("reason").toString();
            }
            if (m.containsKey("score")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("score")&&m.get("score")==null) {
                v.nullFields |= 2L;
            }
            if (m.get("score")!=null) {
                v.score =new BigDecimal(m.get("score").toString());
            }
            if (m.containsKey("tableRows")) {
                v.presentFields |= 4L;
            }
            if (m.containsKey("tableRows")&&m.get("tableRows")==null) {
                v.nullFields |= 4L;
            }
            if (m.get("tableRows")!=null) {
                // Counts are truncated to long (3.9 becomes 3). Strings are rejected with
                // ClassCastException.
                v.tableRows =((Number)m.get("tableRows")).longValue();
            }
            if (m.containsKey("matchRatio")) {
                v.presentFields |= 8L;
            }
            if (m.containsKey("matchRatio")&&m.get("matchRatio")==null) {
                v.nullFields |= 8L;
            }
            if (m.get("matchRatio")!=null) {
                v.matchRatio =new BigDecimal(m.get("matchRatio").toString());
            }
            if (m.containsKey("distinctMatchRatio")) {
                v.presentFields |= 16L;
            }
            if (m.containsKey("distinctMatchRatio")&&m.get("distinctMatchRatio")==null) {
                v.nullFields |= 16L;
            }
            if (m.get("distinctMatchRatio")!=null) {
                v.distinctMatchRatio =new BigDecimal(m.get("distinctMatchRatio").toString());
            }
            if (m.containsKey("sampledRows")) {
                v.presentFields |= 32L;
            }
            if (m.containsKey("sampledRows")&&m.get("sampledRows")==null) {
                v.nullFields |= 32L;
            }
            if (m.get("sampledRows")!=null) {
                v.sampledRows =((Number)m.get("sampledRows")).longValue();
            }
            if (m.containsKey("distinctTestedKeys")) {
                v.presentFields |= 64L;
            }
            if (m.containsKey("distinctTestedKeys")&&m.get("distinctTestedKeys")==null) {
                v.nullFields |= 64L;
            }
            if (m.get("distinctTestedKeys")!=null) {
                v.distinctTestedKeys =((Number)m.get("distinctTestedKeys")).longValue();
            }
            if (m.containsKey("distinctMatchedKeys")) {
                v.presentFields |= 128L;
            }
            if (m.containsKey("distinctMatchedKeys")&&m.get("distinctMatchedKeys")==null) {
                v.nullFields |= 128L;
            }
            if (m.get("distinctMatchedKeys")!=null) {
                v.distinctMatchedKeys =((Number)m.get("distinctMatchedKeys")).longValue();
            }
            if (m.containsKey("parentDuplicateKeys")) {
                v.presentFields |= 256L;
            }
            if (m.containsKey("parentDuplicateKeys")&&m.get("parentDuplicateKeys")==null) {
                v.nullFields |= 256L;
            }
            if (m.get("parentDuplicateKeys")!=null) {
                v.parentDuplicateKeys =((Number)m.get("parentDuplicateKeys")).longValue();
            }
            if (m.containsKey("parentRows")) {
                v.presentFields |= 512L;
            }
            if (m.containsKey("parentRows")&&m.get("parentRows")==null) {
                v.nullFields |= 512L;
            }
            if (m.get("parentRows")!=null) {
                v.parentRows =((Number)m.get("parentRows")).longValue();
            }
            if (m.containsKey("parentFullyCovered")) {
                v.presentFields |= 1024L;
            }
            if (m.containsKey("parentFullyCovered")&&m.get("parentFullyCovered")==null) {
                v.nullFields |= 1024L;
            }
            if (m.get("parentFullyCovered")!=null) {
                v.parentFullyCovered =(Boolean)m.get("parentFullyCovered");
            }
            if (m.containsKey("partialNullKeys")) {
                v.presentFields |= 2048L;
            }
            if (m.containsKey("partialNullKeys")&&m.get("partialNullKeys")==null) {
                v.nullFields |= 2048L;
            }
            if (m.get("partialNullKeys")!=null) {
                v.partialNullKeys =((Number)m.get("partialNullKeys")).longValue();
            }
            if (m.containsKey("median")) {
                v.presentFields |= 4096L;
            }
            if (m.containsKey("median")&&m.get("median")==null) {
                v.nullFields |= 4096L;
            }
            if (m.get("median")!=null) {
                v.median =((Number)m.get("median")).longValue();
            }
            if (m.containsKey("p95")) {
                v.presentFields |= 8192L;
            }
            if (m.containsKey("p95")&&m.get("p95")==null) {
                v.nullFields |= 8192L;
            }
            if (m.get("p95")!=null) {
                v.p95 =((Number)m.get("p95")).longValue();
            }
            if (m.containsKey("max")) {
                v.presentFields |= 16384L;
            }
            if (m.containsKey("max")&&m.get("max")==null) {
                v.nullFields |= 16384L;
            }
            if (m.get("max")!=null) {
                v.max =((Number)m.get("max")).longValue();
            }
            if (m.containsKey("parentsWithoutChildren")) {
                v.presentFields |= 32768L;
            }
            if (m.containsKey("parentsWithoutChildren")&&m.get("parentsWithoutChildren")==null) {
                v.nullFields |= 32768L;
            }
            if (m.get("parentsWithoutChildren")!=null) {
                v.parentsWithoutChildren =((Number)m.get("parentsWithoutChildren")).longValue();
            }
            if (m.containsKey("cached")) {
                v.presentFields |= 65536L;
            }
            if (m.containsKey("cached")&&m.get("cached")==null) {
                v.nullFields |= 65536L;
            }
            if (m.get("cached")!=null) {
                v.cached =(Boolean)m.get("cached");
            }
            if (m.containsKey("rowSecurity")) {
                v.presentFields |= 131072L;
            }
            if (m.containsKey("rowSecurity")&&m.get("rowSecurity")==null) {
                v.nullFields |= 131072L;
            }
            if (m.get("rowSecurity")!=null) {
                v.rowSecurity =(Boolean)m.get("rowSecurity");
            }
            if (m.containsKey("statsStale")) {
                v.presentFields |= 262144L;
            }
            if (m.containsKey("statsStale")&&m.get("statsStale")==null) {
                v.nullFields |= 262144L;
            }
            if (m.get("statsStale")!=null) {
                // Any value shape is accepted here, including a scalar.
                v.statsStale =StoredValues.AttributeValue.of(m.get("statsStale"));
            }
            if (m.containsKey("uniqueInSample")) {
                v.presentFields |= 524288L;
            }
            if (m.containsKey("uniqueInSample")&&m.get("uniqueInSample")==null) {
                v.nullFields |= 524288L;
            }
            if (m.get("uniqueInSample")!=null) {
                v.uniqueInSample =(Boolean)m.get("uniqueInSample");
            }
            if (m.containsKey("buckets")) {
                v.presentFields |= 1048576L;
            }
            if (m.containsKey("buckets")&&m.get("buckets")==null) {
                v.nullFields |= 1048576L;
            }
            if (m.get("buckets")!=null) {
                // Throws ClassCastException if "buckets" is not a Map.
                v.buckets =StoredValues.PayloadDetailBuckets.of(m.get("buckets"));
            }
            if (m.containsKey("other")) {
                v.presentFields |= 2097152L;
            }
            if (m.containsKey("other")&&m.get("other")==null) {
                v.nullFields |= 2097152L;
            }
            if (m.get("other")!=null) {
                v.other =((Number)m.get("other")).longValue();
            }
            if (m.containsKey("numeric")) {
                v.presentFields |= 4194304L;
            }
            if (m.containsKey("numeric")&&m.get("numeric")==null) {
                v.nullFields |= 4194304L;
            }
            if (m.get("numeric")!=null) {
                v.numeric =(Boolean)m.get("numeric");
            }
            if (m.containsKey("cutValues")) {
                v.presentFields |= 8388608L;
            }
            if (m.containsKey("cutValues")&&m.get("cutValues")==null) {
                v.nullFields |= 8388608L;
            }
            if (m.get("cutValues")!=null) {
                v.cutValues =((Number)m.get("cutValues")).longValue();
            }
            if (m.containsKey("sampleMethod")) {
                v.presentFields |= 16777216L;
            }
            if (m.containsKey("sampleMethod")&&m.get("sampleMethod")==null) {
                v.nullFields |= 16777216L;
            }
            if (m.get("sampleMethod")!=null) {
                v.sampleMethod =m.get("sampleMethod").toString();
            }
            if (m.containsKey("sampleSeed")) {
                v.presentFields |= 33554432L;
            }
            if (m.containsKey("sampleSeed")&&m.get("sampleSeed")==null) {
                v.nullFields |= 33554432L;
            }
            if (m.get("sampleSeed")!=null) {
                v.sampleSeed =((Number)m.get("sampleSeed")).longValue();
            }
            if (m.containsKey("sampleEnd")) {
                v.presentFields |= 67108864L;
            }
            if (m.containsKey("sampleEnd")&&m.get("sampleEnd")==null) {
                v.nullFields |= 67108864L;
            }
            if (m.get("sampleEnd")!=null) {
                v.sampleEnd =m.get("sampleEnd").toString();
            }
            if (m.containsKey("verdict")) {
                v.presentFields |= 134217728L;
            }
            if (m.containsKey("verdict")&&m.get("verdict")==null) {
                v.nullFields |= 134217728L;
            }
            if (m.get("verdict")!=null) {
                v.verdict =m.get("verdict").toString();
            }
            if (m.containsKey("reasons")) {
                v.presentFields |= 268435456L;
            }
            if (m.containsKey("reasons")&&m.get("reasons")==null) {
                v.nullFields |= 268435456L;
            }
            if (m.get("reasons")!=null) {
                // The reasons value must be a Collection, otherwise a ClassCastException is
                // thrown. Null elements are kept as rows flagged null rather than skipped.
                for (var x:(Collection<Object>)m.get("reasons")) {
                    var item=StoredValues.PayloadDetailReasons.of(x);
                    item.owner=v;
                    item.itemOrder=v.reasons.size();
                    v.reasons.add(item);
                }
            }
            if (m.containsKey("method")) {
                v.presentFields |= 536870912L;
            }
            if (m.containsKey("method")&&m.get("method")==null) {
                v.nullFields |= 536870912L;
            }
            if (m.get("method")!=null) {
                v.method =m.get("method").toString();
            }
            if (m.containsKey("histogramType")) {
                v.presentFields |= 1073741824L;
            }
            if (m.containsKey("histogramType")&&m.get("histogramType")==null) {
                v.nullFields |= 1073741824L;
            }
            if (m.get("histogramType")!=null) {
                v.histogramType =m.get("histogramType").toString();
            }
            if (m.containsKey("timestampUnknown")) {
                // From 2^31 on, the literals need the L suffix, because they no longer fit in an
                // int.
                v.presentFields |= 2147483648L;
            }
            if (m.containsKey("timestampUnknown")&&m.get("timestampUnknown")==null) {
                v.nullFields |= 2147483648L;
            }
            if (m.get("timestampUnknown")!=null) {
                v.timestampUnknown =(Boolean)m.get("timestampUnknown");
            }
            if (m.containsKey("valueEncodingUnsupported")) {
                v.presentFields |= 4294967296L;
            }
            if (m.containsKey("valueEncodingUnsupported")&&m.get("valueEncodingUnsupported")==null) {
                v.nullFields |= 4294967296L;
            }
            if (m.get("valueEncodingUnsupported")!=null) {
                v.valueEncodingUnsupported =(Boolean)m.get("valueEncodingUnsupported");
            }
            if (m.containsKey("statisticsStatus")) {
                v.presentFields |= 8589934592L;
            }
            if (m.containsKey("statisticsStatus")&&m.get("statisticsStatus")==null) {
                v.nullFields |= 8589934592L;
            }
            if (m.get("statisticsStatus")!=null) {
                v.statisticsStatus =m.get("statisticsStatus").toString();
            }
            if (m.containsKey("population")) {
                v.presentFields |= 17179869184L;
            }
            if (m.containsKey("population")&&m.get("population")==null) {
                v.nullFields |= 17179869184L;
            }
            if (m.get("population")!=null) {
                v.population =m.get("population").toString();
            }
            if (m.containsKey("distinctInBucket")) {
                v.presentFields |= 34359738368L;
            }
            if (m.containsKey("distinctInBucket")&&m.get("distinctInBucket")==null) {
                v.nullFields |= 34359738368L;
            }
            if (m.get("distinctInBucket")!=null) {
                v.distinctInBucket =new BigDecimal(m.get("distinctInBucket").toString());
            }
            if (m.containsKey("cumulativeFraction")) {
                v.presentFields |= 68719476736L;
            }
            if (m.containsKey("cumulativeFraction")&&m.get("cumulativeFraction")==null) {
                v.nullFields |= 68719476736L;
            }
            if (m.get("cumulativeFraction")!=null) {
                v.cumulativeFraction =new BigDecimal(m.get("cumulativeFraction").toString());
            }
            if (m.containsKey("bucketFraction")) {
                v.presentFields |= 137438953472L;
            }
            if (m.containsKey("bucketFraction")&&m.get("bucketFraction")==null) {
                v.nullFields |= 137438953472L;
            }
            if (m.get("bucketFraction")!=null) {
                v.bucketFraction =new BigDecimal(m.get("bucketFraction").toString());
            }
            if (m.containsKey("inherited")) {
                v.presentFields |= 274877906944L;
            }
            if (m.containsKey("inherited")&&m.get("inherited")==null) {
                v.nullFields |= 274877906944L;
            }
            if (m.get("inherited")!=null) {
                v.inherited =(Boolean)m.get("inherited");
            }
            if (m.containsKey("engine")) {
                v.presentFields |= 549755813888L;
            }
            if (m.containsKey("engine")&&m.get("engine")==null) {
                v.nullFields |= 549755813888L;
            }
            if (m.get("engine")!=null) {
                v.engine =m.get("engine").toString();
            }
            if (m.containsKey("source")) {
                v.presentFields |= 1099511627776L;
            }
            if (m.containsKey("source")&&m.get("source")==null) {
                v.nullFields |= 1099511627776L;
            }
            if (m.get("source")!=null) {
                v.source =m.get("source").toString();
            }
            if (m.containsKey("sqlState")) {
                v.presentFields |= 2199023255552L;
            }
            if (m.containsKey("sqlState")&&m.get("sqlState")==null) {
                v.nullFields |= 2199023255552L;
            }
            if (m.get("sqlState")!=null) {
                v.sqlState =m.get("sqlState").toString();
            }
            if (m.containsKey("vendorCode")) {
                // The highest bit used, 2^42, leaves bits 43 to 63 free for new keys.
                v.presentFields |= 4398046511104L;
            }
            if (m.containsKey("vendorCode")&&m.get("vendorCode")==null) {
                v.nullFields |= 4398046511104L;
            }
            if (m.get("vendorCode")!=null) {
                v.vendorCode =((Number)m.get("vendorCode")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            // Same output rules as Payload.value(), covering all 43 keys in declaration order.
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                m.put("reason",(nullFields & 1L)!=0 ? null : (reason == null ? "" : reason));
            }
            if ((presentFields & 2L)!=0) {
                m.put("score",(nullFields & 2L)!=0 ? null : score);
            }
            if ((presentFields & 4L)!=0) {
                m.put("tableRows",(nullFields & 4L)!=0 ? null : tableRows);
            }
            if ((presentFields & 8L)!=0) {
                m.put("matchRatio",(nullFields & 8L)!=0 ? null : matchRatio);
            }
            if ((presentFields & 16L)!=0) {
                m.put("distinctMatchRatio",(nullFields & 16L)!=0 ? null : distinctMatchRatio);
            }
            if ((presentFields & 32L)!=0) {
                m.put("sampledRows",(nullFields & 32L)!=0 ? null : sampledRows);
            }
            if ((presentFields & 64L)!=0) {
                m.put("distinctTestedKeys",(nullFields & 64L)!=0 ? null : distinctTestedKeys);
            }
            if ((presentFields & 128L)!=0) {
                m.put("distinctMatchedKeys",(nullFields & 128L)!=0 ? null : distinctMatchedKeys);
            }
            if ((presentFields & 256L)!=0) {
                m.put("parentDuplicateKeys",(nullFields & 256L)!=0 ? null : parentDuplicateKeys);
            }
            if ((presentFields & 512L)!=0) {
                m.put("parentRows",(nullFields & 512L)!=0 ? null : parentRows);
            }
            if ((presentFields & 1024L)!=0) {
                m.put("parentFullyCovered",(nullFields & 1024L)!=0 ? null : parentFullyCovered);
            }
            if ((presentFields & 2048L)!=0) {
                m.put("partialNullKeys",(nullFields & 2048L)!=0 ? null : partialNullKeys);
            }
            if ((presentFields & 4096L)!=0) {
                m.put("median",(nullFields & 4096L)!=0 ? null : median);
            }
            if ((presentFields & 8192L)!=0) {
                m.put("p95",(nullFields & 8192L)!=0 ? null : p95);
            }
            if ((presentFields & 16384L)!=0) {
                m.put("max",(nullFields & 16384L)!=0 ? null : max);
            }
            if ((presentFields & 32768L)!=0) {
                m.put("parentsWithoutChildren",(nullFields & 32768L)!=0 ? null : parentsWithoutChildren);
            }
            if ((presentFields & 65536L)!=0) {
                m.put("cached",(nullFields & 65536L)!=0 ? null : cached);
            }
            if ((presentFields & 131072L)!=0) {
                m.put("rowSecurity",(nullFields & 131072L)!=0 ? null : rowSecurity);
            }
            if ((presentFields & 262144L)!=0) {
                // Returns the AttributeValue's rebuilt structure, which may be a map, list or
                // scalar.
                m.put("statsStale",(nullFields & 262144L)!=0 ? null : statsStale==null ? null : statsStale.value());
            }
            if ((presentFields & 524288L)!=0) {
                m.put("uniqueInSample",(nullFields & 524288L)!=0 ? null : uniqueInSample);
            }
            if ((presentFields & 1048576L)!=0) {
                m.put("buckets",(nullFields & 1048576L)!=0 ? null : buckets==null ? null : buckets.value());
            }
            if ((presentFields & 2097152L)!=0) {
                m.put("other",(nullFields & 2097152L)!=0 ? null : other);
            }
            if ((presentFields & 4194304L)!=0) {
                m.put("numeric",(nullFields & 4194304L)!=0 ? null : numeric);
            }
            if ((presentFields & 8388608L)!=0) {
                m.put("cutValues",(nullFields & 8388608L)!=0 ? null : cutValues);
            }
            if ((presentFields & 16777216L)!=0) {
                m.put("sampleMethod",(nullFields & 16777216L)!=0 ? null : (sampleMethod == null ? "" : sampleMethod));
            }
            if ((presentFields & 33554432L)!=0) {
                m.put("sampleSeed",(nullFields & 33554432L)!=0 ? null : sampleSeed);
            }
            if ((presentFields & 67108864L)!=0) {
                m.put("sampleEnd",(nullFields & 67108864L)!=0 ? null : (sampleEnd == null ? "" : sampleEnd));
            }
            if ((presentFields & 134217728L)!=0) {
                m.put("verdict",(nullFields & 134217728L)!=0 ? null : (verdict == null ? "" : verdict));
            }
            if ((presentFields & 268435456L)!=0) {
                // Each reason row returns its bare string or null, so the output is a list such as
                // ["x", null, "5"], not a list of maps.
                m.put("reasons",(nullFields & 268435456L)!=0 ? null : (List<Object>)reasons.stream().map(Value::value).toList());
            }
            if ((presentFields & 536870912L)!=0) {
                m.put("method",(nullFields & 536870912L)!=0 ? null : (method == null ? "" : method));
            }
            if ((presentFields & 1073741824L)!=0) {
                m.put("histogramType",(nullFields & 1073741824L)!=0 ? null : (histogramType == null ? "" : histogramType));
            }
            if ((presentFields & 2147483648L)!=0) {
                m.put("timestampUnknown",(nullFields & 2147483648L)!=0 ? null : timestampUnknown);
            }
            if ((presentFields & 4294967296L)!=0) {
                m.put("valueEncodingUnsupported",(nullFields & 4294967296L)!=0 ? null : valueEncodingUnsupported);
            }
            if ((presentFields & 8589934592L)!=0) {
                m.put("statisticsStatus",(nullFields & 8589934592L)!=0 ? null : (statisticsStatus == null ? "" : statisticsStatus));
            }
            if ((presentFields & 17179869184L)!=0) {
                m.put("population",(nullFields & 17179869184L)!=0 ? null : (population == null ? "" : population));
            }
            if ((presentFields & 34359738368L)!=0) {
                m.put("distinctInBucket",(nullFields & 34359738368L)!=0 ? null : distinctInBucket);
            }
            if ((presentFields & 68719476736L)!=0) {
                m.put("cumulativeFraction",(nullFields & 68719476736L)!=0 ? null : cumulativeFraction);
            }
            if ((presentFields & 137438953472L)!=0) {
                m.put("bucketFraction",(nullFields & 137438953472L)!=0 ? null : bucketFraction);
            }
            if ((presentFields & 274877906944L)!=0) {
                m.put("inherited",(nullFields & 274877906944L)!=0 ? null : inherited);
            }
            if ((presentFields & 549755813888L)!=0) {
                m.put("engine",(nullFields & 549755813888L)!=0 ? null : (engine == null ? "" : engine));
            }
            if ((presentFields & 1099511627776L)!=0) {
                m.put("source",(nullFields & 1099511627776L)!=0 ? null : (source == null ? "" : source));
            }
            if ((presentFields & 2199023255552L)!=0) {
                m.put("sqlState",(nullFields & 2199023255552L)!=0 ? null : (sqlState == null ? "" : sqlState));
            }
            if ((presentFields & 4398046511104L)!=0) {
                m.put("vendorCode",(nullFields & 4398046511104L)!=0 ? null : vendorCode);
            }
            return m;
        }
    }
    /**
     * Same layout as PayloadMetrics, but its entries hold whole numbers as Long.
     */
    @Entity(name = "ind_val_PayloadDetailBuckets")
    @Immutable
    @Table(name = "ind_val_v_payload_detail_buckets")
    public static class PayloadDetailBuckets extends StoredValues.Value {
        @OneToMany(mappedBy = "owner",cascade = CascadeType.ALL,fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<StoredValues.PayloadDetailBucketsEntries> entries=new ArrayList<>();

        public static StoredValues.PayloadDetailBuckets of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.PayloadDetailBuckets v=new StoredValues.PayloadDetailBuckets();
            // Copies the input map into {"key","value"} maps in iteration order. For example,
            // {"10":4,"20":7} becomes two entries with itemOrder 0 and 1.
            var entries=new ArrayList<Map<String, Object>>();
            ((Map<String, ?>)input).forEach((key, entryValue) -> {
                var e=new LinkedHashMap<String, Object>();
                e.put("key",key.toString());
                e.put("value",entryValue);
                entries.add(e);
            });
            // Wraps the list so the entries bit is always present and never null.
            Map<String, ?> m=Map.of("entries",entries);
            if (m.containsKey("entries")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("entries")&&m.get("entries")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("entries")!=null) {
                for (var x:(Collection<Object>)m.get("entries")) {
                    var item=StoredValues.PayloadDetailBucketsEntries.of(x);
                    item.owner=v;
                    item.itemOrder=v.entries.size();
                    v.entries.add(item);
                }
            }
            return v;
        }

        @Override
        public Object value() {
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                m.put("entries",(nullFields & 1L)!=0 ? null : (List<Object>)entries.stream().map(Value::value).toList());
            }
            var result=new LinkedHashMap<String, Object>();
            // Rebuilds the name-to-count map in itemOrder, so the example above reads back as
            // {"10":4,"20":7} with Long values.
            for (var entry:(List<Object>)m.getOrDefault("entries",List.of())) {
                var e=(Map<?, ?>)entry;
                result.put(e.get("key").toString(),e.get("value"));
            }
            return result;
        }
    }
    /**
     * One name and count pair of a PayloadDetailBuckets, linked back to it through owner_id.
     */
    @Entity(name = "ind_val_PayloadDetailBucketsEntries")
    @Immutable
    @Table(name = "ind_val_v_payload_detail_buckets_entries")
    public static class PayloadDetailBucketsEntries extends StoredValues.Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        StoredValues.PayloadDetailBuckets owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_key",length = Integer.MAX_VALUE)
        String key;
        /**
         * A Long, so counts come back as Long regardless of the numeric type that was given.
         */
        @Column(name = "v_value")
        Long value;

        public static StoredValues.PayloadDetailBucketsEntries of(Object input) {
            if (input==null) {
                return null;
            }
            StoredValues.PayloadDetailBucketsEntries v=new StoredValues.PayloadDetailBucketsEntries();
            var m=(Map<String, ?>) input;
            var unknown=new TreeSet<String>(m.keySet());
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty()) {
                throw new IllegalArgumentException("Unmapped structured fields: "+ unknown);
            }
            if (m.containsKey("key")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("key")&&m.get("key")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("key")!=null) {
                v.key =m.get("key").toString();
            }
            if (m.containsKey("value")) {
                v.presentFields |= 2L;
            }
            if (m.containsKey("value")&&m.get("value")==null) {
                v.nullFields |= 2L;
            }
            if (m.get("value")!=null) {
                // longValue() truncates fractional counts and keeps only the low 64 bits of a
                // larger BigInteger.
                v.value =((Number)m.get("value")).longValue();
            }
            return v;
        }

        @Override
        public Object value() {
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                m.put("key",(nullFields & 1L)!=0 ? null : (key == null ? "" : key));
            }
            if ((presentFields & 2L)!=0) {
                m.put("value",(nullFields & 2L)!=0 ? null : value);
            }
            return m;
        }
    }
    /**
     * One element of PayloadDetail's reasons list, stored as text with its position.
     */
    @Entity(name = "ind_val_PayloadDetailReasons")
    @Immutable
    @Table(name = "ind_val_v_payload_detail_reasons")
    public static class PayloadDetailReasons extends StoredValues.Value {
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        StoredValues.PayloadDetail owner;
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value",length = Integer.MAX_VALUE)
        String value;

        /**
         * Unlike the other of() methods, a null input is not mapped to null; it yields a row whose
         * null bit is set. singletonMap accepts a null value, so the usual presence checks still
         * apply.
         */
        public static StoredValues.PayloadDetailReasons of(Object input) {
            StoredValues.PayloadDetailReasons v=new StoredValues.PayloadDetailReasons();
            var m=Collections.singletonMap("value", input);
            if (m.containsKey("value")) {
                v.presentFields |= 1L;
            }
            if (m.containsKey("value")&&m.get("value")==null) {
                v.nullFields |= 1L;
            }
            if (m.get("value")!=null) {
                // Non-string elements are stored as text, so the number 5 comes back as the String
                // "5".
                v.value =m.get("value").toString();
            }
            return v;
        }

        @Override
        public Object value() {
            var m=new LinkedHashMap<String, Object>();
            if ((presentFields & 1L)!=0) {
                m.put("value",(nullFields & 1L)!=0 ? null : (value == null ? "" : value));
            }
            // Returns the bare element (a String or null) rather than a map, so the parent's list
            // reads back as a list of scalars.
            return m.get("value");
        }
    }
    /**
     * A general value tree. Each node has a kind, at most one scalar column filled, and ordered
     * children for objects and arrays, so any JSON-like structure can be stored in a fixed set of
     * columns.
     */
    @Entity(name = "ind_val_AttributeValue")
    @Immutable
    @Table(name = "ind_val_v_attribute_value")
    public static class AttributeValue extends StoredValues.Value {
        /**
         * Points from a child to its parent node. Root nodes, which are referenced from Payload or
         * PayloadDetail, have no owner.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        StoredValues.AttributeValue owner;
        /**
         * Nullable Integer because root nodes are never given a position. Children get 0, 1, 2 and
         * so on within their parent.
         */
        @Column(name = "item_order")
        Integer itemOrder;
        /**
         * Companion row built by AttributeQuery.of for each node. It is mapped from
         * AttributeQuery's owner side and cascaded with this node.
         */
        @OneToOne(mappedBy = "owner",cascade = CascadeType.ALL,fetch = FetchType.LAZY,optional = false)
        AttributeQuery query;
        @Column(name = "v_kind",length = 1000)
        String kind;
        @Column(name = "v_name",length = Integer.MAX_VALUE)
        String name;
        @Column(name = "v_text_value",length = Integer.MAX_VALUE)
        String textValue;
        /**
         * Integers are stored as decimal text, so values beyond the range of long, such as a large
         * BigInteger, survive unchanged.
         */
        @Column(name = "v_integer_value",length = Integer.MAX_VALUE)
        String integerValue;
        @Column(name = "v_decimal_value",length = Integer.MAX_VALUE)
        String decimalValue;
        @Column(name = "v_boolean_value")
        Boolean booleanValue;
        /**
         * Children are loaded eagerly and sorted by itemOrder. For OBJECT nodes this keeps key
         * order, and for ARRAY nodes it keeps element order.
         */
        @OneToMany(mappedBy = "owner",cascade = CascadeType.ALL,fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<StoredValues.AttributeValue> children=new ArrayList<>();

        /**
         * Returns the value with trailing zeros stripped if it fits a column with the given scale
         * and 38 total digits, otherwise null. For example, 12.3400 with scale 18 becomes 12.34
         * (scale 2, 2 integer digits, which is at most 20).
         */
        static BigDecimal queryNumber(BigDecimal value,int scale) {
            var normalized=value.stripTrailingZeros();
            // For 1E+25 the precision is 1 and the scale is -25, giving 26 integer digits; 26 is
            // more than 38 minus 18, so null is returned. A value with 19 fractional digits also
            // fails when the scale is 18.
            return normalized.scale()<=scale&&normalized.precision() - normalized.scale()<=38 - scale ? normalized : null;
        }

        /**
         * Classifies the input by its runtime type, checked in order: null, Map, Collection,
         * Boolean, the integer types, any other Number, then everything else. Maps and collections
         * recurse, so the whole tree is built here.
         */
        public static StoredValues.AttributeValue of(Object input) {
            var v=new StoredValues.AttributeValue();
            // An explicit null becomes a NULL node, so null list elements and null map values keep
            // their places.
            if (input==null) {
                v.kind="NULL";
            }else if (input instanceof Map<?, ?> m) {
                v.kind="OBJECT";
                // Each map entry becomes a named child, in the map's iteration order. Keys are
                // turned into text, so two keys with the same toString() collide on read-back and
                // the later one wins.
                m.forEach((key, entryValue) -> {
                    var child=StoredValues.AttributeValue.of(entryValue);
                    child.name=key.toString();
                    // Rebuilds the child's query after its name is assigned, replacing the one
                    // made inside the recursive of() call before the name was known.
                    child.query=AttributeQuery.of(child);
                    child.owner=v;
                    child.itemOrder=v.children.size();
                    v.children.add(child);
                });
            }else if (input instanceof Collection<?> collection) {
                v.kind="ARRAY";
                // Array elements get a position but no name, so they keep the query built inside
                // their own of() call.
                for (var x:collection) {
                    var c=StoredValues.AttributeValue.of(x);
                    c.owner=v;
                    c.itemOrder=v.children.size();
                    v.children.add(c);
                }
            }else if (input instanceof Boolean flag) {
                v.kind="BOOLEAN";
                v.booleanValue =flag;
            }else if (input instanceof Byte || input instanceof Short || input instanceof Integer || input instanceof Long || input instanceof BigInteger) {
                v.kind="INTEGER";
                v.integerValue =input.toString();
            }else if(input instanceof Number number) {
                // NaN and the infinities have no BigDecimal form that value() could parse back, so
                // they are rejected before anything is stored.
                if (number instanceof Double d && !Double.isFinite(d) || number instanceof Float f && !Float.isFinite(f)) {
                    throw new IllegalArgumentException("Attribute numbers must be finite");
                }
                v.kind="DECIMAL";
                // Stores the number's own text. For example, the Double 1.0E10 is stored as
                // "1.0E10" and reads back as a BigDecimal with that value.
                v.decimalValue =number.toString();
            } else {
                v.kind="STRING";
                // Anything else, such as a String, a Character or an Instant, is stored as its
                // toString() text and reads back as a String.
                v.textValue =input.toString();
            }
            // Builds this node's companion query only after kind and the value columns are set, so
            // AttributeQuery.of sees the finished node.
            v.query=AttributeQuery.of(v);
            return v;
        }

        @Override
        public Object value() {
            Object o;
            // Switches on the stored kind string. A null kind throws NullPointerException from the
            // switch itself rather than reaching the default branch.
            switch (kind) {
                case "NULL" -> o=null;
                case "OBJECT" -> {
                    var m=new LinkedHashMap<String, Object>();
                    for (var c:this.children) {
                        // Rebuilds the object in child order, keyed by each child's name.
                        m.put(c.name,c.value());
                    }
                    o=m;
                }
                case "ARRAY" -> o=children.stream().map(Value::value).toList();
                case "BOOLEAN" -> o=booleanValue;
                case "INTEGER" -> {
                    var n=new BigInteger(this.integerValue);
                    // Picks the narrowest type. "2147483647" has bitLength 31 and gives Integer,
                    // "2147483648" has 32 and gives Long, and 2^63 has 64 and stays BigInteger. A
                    // Byte or Short input therefore comes back as Integer.
                    o=n.bitLength()<32 ? Integer.valueOf(n.intValue()) : n.bitLength()<64 ? Long.valueOf(n.longValue()) : n;
                }
                // Decimals always come back as BigDecimal, so a Double or Float input does not
                // return as its original type.
                case "DECIMAL" -> o=new BigDecimal(decimalValue);
                // A STRING node whose text column reads back as null yields "", as for the string
                // fields of the other entities.
                case "STRING" -> o=textValue==null ? "" : textValue;
                // Reached only for a stored kind outside the six values that of() writes.
                default -> throw new IllegalStateException("Unknown attribute type");
            }
            return o;
        }
    }
}
