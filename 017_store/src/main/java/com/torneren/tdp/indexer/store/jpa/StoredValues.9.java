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

/*
 * Persistent value holders for run and task summaries, each with a factory that maps
 * an input structure onto the entity and a method that maps the entity back to a structure.
 */
public final class StoredValues {

    /**
     * Base for the stored summary values. Each subclass gives every mapped field one bit, in
     * declaration order, so a stored row can tell an absent key from an explicit null.
     */
    @MappedSuperclass
    public abstract static class Value {

        /**
         * The random id is set when the object is built, so child rows can point at an owner
         * before anything is flushed.
         */
        @Id
        UUID id = UUID.randomUUID();

        /**
         * A bit is set for each key that appeared in the input. value() emits only these keys, so
         * absent keys stay absent on the way back.
         */
        @Column(name = "present_fields", nullable = false)
        long presentFields;

        /**
         * A bit is set for each key whose input value was null. Only this mask decides a null
         * output, never the column alone.
         */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        public UUID id() {
            return id;
        }

        /** Rebuilds the structured value that was stored. */
        public abstract Object value();
    }

    /**
     * Read-only in Hibernate: changes to a loaded instance are not written back.
     */
    @Entity(name = "ind_RunSummaryWorkers")
	@Immutable
	@Table(name = "ind_v_run_summary_workers")
	public static class RunSummaryWorkers extends Value {
		@Column(name = "v_configured")
		Long configured;
		@Column(name = "v_used")
		Long used;
		@Column(name = "v_allowed")
		Long allowed;
		@Column(name = "v_timeouts")
		Long timeouts;

		/**
		 * Returns null for null input. The input must be a map with string keys, or the cast
		 * throws ClassCastException.
		 */
		public static RunSummaryWorkers of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryWorkers v = new RunSummaryWorkers();
			Map<String, ?> m = (Map<String, ?>) input;
			// Any key outside the four known names is rejected rather than dropped, so no input
			// data is lost silently. The sorted set keeps the error message stable.
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("configured", "used", "allowed", "timeouts"));
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			}
			if (m.containsKey("configured")) {
				v.presentFields |= 1L;
			}
			// Example: {"configured": 4, "used": null} gives presentFields 3 (1|2) and nullFields
			// 2, with only configured stored as 4.
			if (m.containsKey("configured") && m.get("configured") == null) {
				v.nullFields |= 1L;
			}
			// Values must be Numbers, or ClassCastException is thrown. longValue() truncates
			// fractions, so 2.7 is stored as 2.
			if (m.get("configured") != null) {
				v.configured = ((Number) m.get("configured")).longValue();
			}
			if (m.containsKey("used")) {
				v.presentFields |= 2L;
			}
			if (m.containsKey("used") && m.get("used") == null) {
				v.nullFields |= 2L;
			}
			if (m.get("used") != null) {
				v.used = ((Number) m.get("used")).longValue();
			}
			if (m.containsKey("allowed")) {
				v.presentFields |= 4L;
			}
			if (m.containsKey("allowed") && m.get("allowed") == null) {
				v.nullFields |= 4L;
			}
			if (m.get("allowed") != null) {
				v.allowed = ((Number) m.get("allowed")).longValue();
			}
			if (m.containsKey("timeouts")) {
				v.presentFields |= 8L;
			}
			if (m.containsKey("timeouts") && m.get("timeouts") == null) {
				v.nullFields |= 8L;
			}
			if (m.get("timeouts") != null) {
				v.timeouts = ((Number) m.get("timeouts")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			// Keys are rebuilt in a fixed field order, whatever order the input map had.
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("configured", (nullFields & 1L) != 0 ? null : configured);
			}
			if ((presentFields & 2L) != 0) {
				m.put("used", (nullFields & 2L) != 0 ? null : used);
			}
			if ((presentFields & 4L) != 0) {
				m.put("allowed", (nullFields & 4L) != 0 ? null : allowed);
			}
			if ((presentFields & 8L) != 0) {
				m.put("timeouts", (nullFields & 8L) != 0 ? null : timeouts);
			}
			return m;
		}
	}

	/**
	 * Stores an arbitrary map as ordered key/value child rows.
	 */
	@Entity(name = "ind_RunSummaryRetries")
	@Immutable
	@Table(name = "ind_v_run_summary_retries")
	public static class RunSummaryRetries extends Value {
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<RunSummaryRetriesEntries> entries = new ArrayList<>();

		/**
		 * Input must be a map. Its keys are stored through toString(), so a non-string key comes
		 * back as its string form.
		 */
		public static RunSummaryRetries of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryRetries v = new RunSummaryRetries();
			var entries = new ArrayList<Map<String, Object>>();
			((Map<?, ?>) input).forEach((k, entryValue) -> {
				var e = new LinkedHashMap<String, Object>();
				e.put("key", k.toString());
				e.put("value", entryValue);
				entries.add(e);
			});
			// The list is never null, so the entries bit is always set in presentFields and never
			// in nullFields. An empty input map stores no rows and reads back as an empty map.
			Map<String, ?> m = Map.of("entries", entries);
			if (m.containsKey("entries")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("entries") && m.get("entries") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("entries") != null) {
				for (Object x : (Collection<Object>) m.get("entries")) {
					var item = RunSummaryRetriesEntries.of(x);
					// owner and itemOrder must be set before the rows are persisted. itemOrder is
					// the position in the list (0, 1, 2, …), which keeps the input map's iteration
					// order.
					item.owner = v;
					item.itemOrder = v.entries.size();
					v.entries.add(item);
				}
			}
			return v;
		}

		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("entries", (nullFields & 1L) != 0 ? null : entries.stream().map(Value::value).toList());
			}
			var result = new LinkedHashMap<String, Object>();
			// Flattens the stored pairs back into a plain map. If two keys have the same string
			// form, the later entry wins.
			for (var entry : (List<Object>) m.getOrDefault("entries", List.of())) {
				var e = (Map<?, ?>) entry;
				result.put(e.get("key").toString(), e.get("value"));
			}
			return result;
		}
	}

	@Entity(name = "ind_RunSummaryRetriesEntries")
	@Immutable
	@Table(name = "ind_v_run_summary_retries_entries")
	public static class RunSummaryRetriesEntries extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummaryRetries owner;

		@Column(name = "item_order")
		int itemOrder;
		@Column(name = "v_key", length = Integer.MAX_VALUE)
		String key;
		@Column(name = "v_value")
		Long value;

		/**
		 * Same rules as the other factories: only "key" and "value" are accepted, and the value
		 * must be a Number.
		 */
		public static RunSummaryRetriesEntries of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryRetriesEntries v = new RunSummaryRetriesEntries();
			Map<String, ?> m = (Map<String, ?>) input;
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
				v.value = ((Number) m.get("value")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				// A key marked present and not null, but read back as a null column, is returned
				// as "".
				m.put("key", (nullFields & 1L) != 0 ? null : key == null ? "" : key);
			}
			if ((presentFields & 2L) != 0) {
				m.put("value", (nullFields & 2L) != 0 ? null : value);
			}
			return m;
		}
	}

	/**
	 * One warning string per row, ordered by itemOrder under a RunSummary owner.
	 */
	@Entity(name = "ind_RunSummaryWarnings")
	@Immutable
	@Table(name = "ind_v_run_summary_warnings")
	public static class RunSummaryWarnings extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummary owner;

		@Column(name = "item_order")
		int itemOrder;
		@Column(name = "v_value", length = Integer.MAX_VALUE)
		String value;

		/**
		 * Never returns null. A null input yields an instance with both masks set, and value()
		 * then gives null back.
		 */
		public static RunSummaryWarnings of(Object input) {
			RunSummaryWarnings v = new RunSummaryWarnings();
			// singletonMap accepts a null value, which Map.of would reject. This lets the shared
			// present/null logic handle a null warning.
			Map<String, ?> m = Collections.singletonMap("value", input);
			if (m.containsKey("value")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("value") && m.get("value") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("value") != null) {
				// Any non-null input is stored in its toString() form.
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
			// Returns the bare string, not a map, because the input was a single scalar.
			return m.get("value");
		}
	}

	@Entity(name = "ind_RunSummaryProgress")
	@Immutable
	@Table(name = "ind_v_run_summary_progress")
	public static class RunSummaryProgress extends Value {
		@Column(name = "v_tasks")
		Long tasks;
		@Column(name = "v_done")
		Long done;
		@Column(name = "v_running")
		Long running;
		@Column(name = "v_pending")
		Long pending;
		@Column(name = "v_held")
		Long held;
		@Column(name = "v_failed")
		Long failed;
		@Column(name = "v_cancelled")
		Long cancelled;

		/**
		 * Seven counters use bits 1 through 64. Example: {"tasks": 10, "failed": null} gives
		 * presentFields 33 and nullFields 32.
		 */
		public static RunSummaryProgress of(Object input) {
			if (input == null) {
				return null;
			}
			RunSummaryProgress v = new RunSummaryProgress();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("tasks", "done", "running", "pending", "held", "failed", "cancelled"));
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			}
			if (m.containsKey("tasks")) {
				v.presentFields |= 1L;
			}
			if (m.containsKey("tasks") && m.get("tasks") == null) {
				v.nullFields |= 1L;
			}
			if (m.get("tasks") != null) {
				v.tasks = ((Number) m.get("tasks")).longValue();
			}
			if (m.containsKey("done")) {
				v.presentFields |= 2L;
			}
			if (m.containsKey("done") && m.get("done") == null) {
				v.nullFields |= 2L;
			}
			if (m.get("done") != null) {
				v.done = ((Number) m.get("done")).longValue();
			}
			if (m.containsKey("running")) {
				v.presentFields |= 4L;
			}
			if (m.containsKey("running") && m.get("running") == null) {
				v.nullFields |= 4L;
			}
			if (m.get("running") != null) {
				v.running = ((Number) m.get("running")).longValue();
			}
			if (m.containsKey("pending")) {
				v.presentFields |= 8L;
			}
			if (m.containsKey("pending") && m.get("pending") == null) {
				v.nullFields |= 8L;
			}
			if (m.get("pending") != null) {
				v.pending = ((Number) m.get("pending")).longValue();
			}
			if (m.containsKey("held")) {
				v.presentFields |= 16L;
			}
			if (m.containsKey("held") && m.get("held") == null) {
				v.nullFields |= 16L;
			}
			if (m.get("held") != null) {
				v.held = ((Number) m.get("held")).longValue();
			}
			if (m.containsKey("failed")) {
				v.presentFields |= 32L;
			}
			if (m.containsKey("failed") && m.get("failed") == null) {
				v.nullFields |= 32L;
			}
			if (m.get("failed") != null) {
				v.failed = ((Number) m.get("failed")).longValue();
			}
			if (m.containsKey("cancelled")) {
				v.presentFields |= 64L;
			}
			if (m.containsKey("cancelled") && m.get("cancelled") == null) {
				v.nullFields |= 64L;
			}
			if (m.get("cancelled") != null) {
				v.cancelled = ((Number) m.get("cancelled")).longValue();
			}
			return v;
		}

		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 1L) != 0) {
				m.put("tasks", (nullFields & 1L) != 0 ? null : tasks);
			}
			if ((presentFields & 2L) != 0) {
				m.put("done", (nullFields & 2L) != 0 ? null : done);
			}
			if ((presentFields & 4L) != 0) {
				m.put("running", (nullFields & 4L) != 0 ? null : running);
			}
			if ((presentFields & 8L) != 0) {
				m.put("pending", (nullFields & 8L) != 0 ? null : pending);
			}
			if ((presentFields & 16L) != 0) {
				m.put("held", (nullFields & 16L) != 0 ? null : held);
			}
			if ((presentFields & 32L) != 0) {
				m.put("failed", (nullFields & 32L) != 0 ? null : failed);
			}
			if ((presentFields & 64L) != 0) {
				m.put("cancelled", (nullFields & 64L) != 0 ? null : cancelled);
			}
			return m;
		}
	}

	/**
	 * Read-only summary with scalar columns and nested values held in one-to-one child rows.
	 */
	@Entity(name = "ind_TaskSummary")
	@Immutable
	@Table(name = "ind_v_task_summary")
	public static class TaskSummary extends Value {
		@Column(name = "v_added")
		Long added;
		@Column(name = "v_modified")
		Long modified;
		@Column(name = "v_removed")
		Long removed;
		@Column(name = "v_not_observed")
		Long notObserved;
		@Column(name = "v_out_of_scope")
		Long outOfScope;
		@Column(name = "v_readded")
		Long readded;
		@Column(name = "v_unchanged")
		Long unchanged;
		@Column(name = "v_schema", length = 1000)
		String schema;
		@Column(name = "v_table", length = 1000)
		String table;
		@Column(name = "v_method", length = 1000)
		String method;
		@Column(name = "v_listed_flag")
		Boolean listedFlag;
		@Column(name = "v_listed_count")
		Long listedCount;
		@Column(name = "v_schemas")
		Long schemas;
		@Column(name = "v_observed")
		Long observed;
		@Column(name = "v_writes")
		Long writes;
		@Column(name = "v_live_before")
		Long liveBefore;
		/**
		 * Holds up to 20 integer digits and 18 fractional digits. Values with more fractional
		 * digits are rounded by the database.
		 */
		@Column(name = "v_removal_ratio", precision = 38, scale = 18)
		BigDecimal removalRatio;
		@Column(name = "v_held")
		Boolean held;
		@Column(name = "v_hold_reason", length = 1000)
		String holdReason;
		@Column(name = "v_ignored")
		Long ignored;
		@Column(name = "v_tables")
		Long tables;
		@Column(name = "v_measurements")
		Long measurements;
		/**
		 * Cascade ALL persists and removes the nested value together with this summary.
		 */
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "statuses_id")
		TaskSummaryStatuses statuses;
		@Column(name = "v_foreign_keys")
		Long foreignKeys;
		@Column(name = "v_sequences")
		Long sequences;
		@Column(name = "v_columns")
		Long columns;
		@Column(name = "v_values", length = 1000)
		String values;
		@Column(name = "v_value_rows")
		Long valueRows;
		@Column(name = "v_findings")
		Long findings;
		@Column(name = "v_stale_findings")
		Long staleFindings;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "sample_id")
		TaskSummarySample sample;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "skipped_id")
		AttributeValue skipped;
		@Column(name = "v_kind", length = 1000)
		String kind;
		@Column(name = "v_checked")
		Long checked;
		@Column(name = "v_rechecked")
		Long rechecked;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "verdicts_id")
		TaskSummaryVerdicts verdicts;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "reasons_id")
		TaskSummaryReasons reasons;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "checks_id")
		TaskSummaryChecks checks;
		@Column(name = "v_key_candidates")
		Long keyCandidates;
		@Column(name = "v_link_candidates")
		Long linkCandidates;
		@Column(name = "v_counters")
		Long counters;
		@Column(name = "v_linked")
		Long linked;
		@Column(name = "v_stats_columns")
		Long statsColumns;
		@Column(name = "v_range_columns")
		Long rangeColumns;
		@Column(name = "v_type_value_columns")
		Long typeValueColumns;
		@Column(name = "v_parent_keys")
		Long parentKeys;
		@Column(name = "v_comparisons")
		Long comparisons;
		@Column(name = "v_dropped_by_cap")
		Long droppedByCap;
		@Column(name = "v_active_inferred_keys")
		Long activeInferredKeys;
		@Column(name = "v_active_inferred_links")
		Long activeInferredLinks;
		@Column(name = "v_key_tables")
		Long keyTables;
		@Column(name = "v_link_tables")
		Long linkTables;
		@Column(name = "v_elapsed_ms")
		Long elapsedMs;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "coverage_id")
		TaskSummaryCoverage coverage;
	}

}
