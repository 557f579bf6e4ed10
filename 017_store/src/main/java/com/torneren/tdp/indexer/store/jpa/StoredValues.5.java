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
import java.util.ArrayList;
import java.util.Collection;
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
 * Each entity maps one structured input map to a row and back. of() followed by value() gives back
 * the same keys, including explicit nulls, with numbers returned as Long.
 */
public final class StoredValues {

	@MappedSuperclass
	public static abstract class Value {

		@Id
		UUID id = UUID.randomUUID();

		/**
		 * Bit i stands for the i-th mapped field of the subclass, in the order its of() checks
		 * them. The masks are stored, so renumbering or reordering bits changes how existing rows
		 * read back. One long holds at most 64 fields per type.
		 */
		@Column(name = "present_fields", nullable = false)
		long presentFields;

		/**
		 * A field with its present bit set and its null bit clear holds a real value. Both bits
		 * set means the input had an explicit null. A clear present bit means the key was absent,
		 * and value() then leaves the key out.
		 */
		@Column(name = "null_fields", nullable = false)
		long nullFields;

		public UUID id() {
			return id;
		}

		public abstract Object value();

	}

	@Entity(name = "ind_RunSummaryProfilesValues")
	@Table(name = "ind_v_run_summary_profiles_values")
	@Immutable
	public static class RunSummaryProfilesValues extends Value {

		/**
		 * SUBSELECT loads the entries of every parent fetched by one query with a single extra
		 * query. Cascade ALL persists and removes entries together with their owner.
		 */
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<RunSummaryProfilesValuesEntries> entries = new ArrayList<>();

		@SuppressWarnings("unchecked")
		public static RunSummaryProfilesValues of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValues v = new RunSummaryProfilesValues();
			Map<String, ?> m;
			// The map is stored as a list of key/value entries
			ArrayList<Map<String, Object>> entries = new ArrayList<>();
			((Map<?, ?>) input).forEach((k, x) -> {
				LinkedHashMap<String, Object> e = new LinkedHashMap<>();
				// A null key in the input map throws NullPointerException here.
				e.put("key", k.toString());
				e.put("value", x);
				entries.add(e);
			});
			m = Map.of("entries", entries);
			// The entries list built above is never null, so the present bit is always set here
			// and the null bit never is.
			if (m.containsKey("entries"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("entries") && m.get("entries") == null)
				v.nullFields |= 1L << 0;
			if (m.get("entries") != null)
				for (Object x : (Collection<?>) m.get("entries")) {
					RunSummaryProfilesValuesEntries item = RunSummaryProfilesValuesEntries.of(x);
					item.owner = v;
					// The size is read before the add, so orders run 0, 1, 2 in the input map's
					// iteration order. @OrderBy on the collection restores that order on load.
					item.itemOrder = v.entries.size();
					v.entries.add(item);
				}
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			LinkedHashMap<String, Object> result;
			if ((presentFields & (1L << 0)) != 0)
				m.put("entries", (nullFields & (1L << 0)) != 0 ? null : entries.stream().map(Value::value).toList());
			result = new LinkedHashMap<>();
			// An absent entries bit yields an empty map here rather than no map.
			for (Object entry : ((List<?>) m.getOrDefault("entries", List.of()))) {
				Map<?, ?> e = (Map<?, ?>) entry;
				// Entries rebuild the map in itemOrder. Two input keys with equal toString(), such
				// as 1 and "1", collapse into one, and the later entry wins.
				result.put(e.get("key").toString(), e.get("value"));
			}
			return result;
		}

	}

	@Entity(name = "ind_RunSummaryProfilesValuesEntries")
	@Table(name = "ind_v_run_summary_profiles_values_entries")
	@Immutable
	public static class RunSummaryProfilesValuesEntries extends Value {

		/**
		 * This is the owning side of the entries relation. of() on the parent sets it, so an entry
		 * built alone has no owner.
		 */
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "owner_id")
		RunSummaryProfilesValues owner;

		@Column(name = "item_order")
		int itemOrder;

		@Column(name = "v_key", length = Integer.MAX_VALUE)
		String key;

		@Column(name = "v_value")
		Long value;

		/**
		 * Each entry must be a map with only "key" and "value". The value must be numeric or null.
		 */
		public static RunSummaryProfilesValuesEntries of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValuesEntries v = new RunSummaryProfilesValuesEntries();
			Map<String, ?> m = (Map<String, ?>) input;
			// The TreeSet sorts the unknown keys so the error lists them in a stable order. This
			// requires the keys to be mutually comparable.
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("key", "value"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("key"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("key") && m.get("key") == null)
				v.nullFields |= 1L << 0;
			if (m.get("key") != null)
				v.key = m.get("key").toString();
			if (m.containsKey("value"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("value") && m.get("value") == null)
				v.nullFields |= 1L << 1;
			if (m.get("value") != null)
				v.value = ((Number) m.get("value")).longValue();
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("key", (nullFields & (1L << 0)) != 0 ? null : key == null ? "" : key);
			if ((presentFields & (1L << 1)) != 0)
				m.put("value", (nullFields & (1L << 1)) != 0 ? null : value);
			return m;
		}

	}

	@Entity(name = "ind_RunSummaryProfilesValueRetention")
	@Table(name = "ind_v_run_summary_profiles_value_retention")
	@Immutable
	public static class RunSummaryProfilesValueRetention extends Value {

		@Column(name = "v_keep_runs")
		Long keepRuns;

		@Column(name = "v_kept_runs")
		Long keptRuns;

		@Column(name = "v_deleted_runs")
		Long deletedRuns;

		@Column(name = "v_deleted_rows")
		Long deletedRows;

		public static RunSummaryProfilesValueRetention of(Object input) {
			if (input == null)
				return null;
			RunSummaryProfilesValueRetention v = new RunSummaryProfilesValueRetention();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			// The four counts share one row. Each is narrowed to long, and each keeps its own
			// present and null bits.
			unknown.removeAll(Set.of("keepRuns", "keptRuns", "deletedRuns", "deletedRows"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("keepRuns"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("keepRuns") && m.get("keepRuns") == null)
				v.nullFields |= 1L << 0;
			if (m.get("keepRuns") != null)
				v.keepRuns = ((Number) m.get("keepRuns")).longValue();
			if (m.containsKey("keptRuns"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("keptRuns") && m.get("keptRuns") == null)
				v.nullFields |= 1L << 1;
			if (m.get("keptRuns") != null)
				v.keptRuns = ((Number) m.get("keptRuns")).longValue();
			if (m.containsKey("deletedRuns"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("deletedRuns") && m.get("deletedRuns") == null)
				v.nullFields |= 1L << 2;
			if (m.get("deletedRuns") != null)
				v.deletedRuns = ((Number) m.get("deletedRuns")).longValue();
			if (m.containsKey("deletedRows"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("deletedRows") && m.get("deletedRows") == null)
				v.nullFields |= 1L << 3;
			if (m.get("deletedRows") != null)
				v.deletedRows = ((Number) m.get("deletedRows")).longValue();
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("keepRuns", (nullFields & (1L << 0)) != 0 ? null : keepRuns);
			if ((presentFields & (1L << 1)) != 0)
				m.put("keptRuns", (nullFields & (1L << 1)) != 0 ? null : keptRuns);
			if ((presentFields & (1L << 2)) != 0)
				m.put("deletedRuns", (nullFields & (1L << 2)) != 0 ? null : deletedRuns);
			if ((presentFields & (1L << 3)) != 0)
				m.put("deletedRows", (nullFields & (1L << 3)) != 0 ? null : deletedRows);
			return m;
		}

	}

	@Entity(name = "ind_RunSummaryRelationships")
	@Table(name = "ind_v_run_summary_relationships")
	@Immutable
	public static class RunSummaryRelationships extends Value {

		/**
		 * Cascade ALL persists each nested value with this row, and each nested value gets its own
		 * row and id.
		 */
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "options_id")
		RunSummaryRelationshipsOptions options;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "candidates_id")
		RunSummaryRelationshipsCandidates candidates;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "keys_id")
		RunSummaryRelationshipsKeys keys;

		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name = "links_id")
		RunSummaryRelationshipsLinks links;

		public static RunSummaryRelationships of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationships v = new RunSummaryRelationships();
			@SuppressWarnings("unchecked")
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			// Unknown top-level keys are rejected before any field is read, so no partial value is
			// built.
			unknown.removeAll(Set.of("options", "candidates", "keys", "links"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("options"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("options") && m.get("options") == null)
				v.nullFields |= 1L << 0;
			if (m.get("options") != null)
				v.options = RunSummaryRelationshipsOptions.of(m.get("options"));
			if (m.containsKey("candidates"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("candidates") && m.get("candidates") == null)
				v.nullFields |= 1L << 1;
			if (m.get("candidates") != null)
				v.candidates = RunSummaryRelationshipsCandidates.of(m.get("candidates"));
			if (m.containsKey("keys"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("keys") && m.get("keys") == null)
				v.nullFields |= 1L << 2;
			if (m.get("keys") != null)
				v.keys = RunSummaryRelationshipsKeys.of(m.get("keys"));
			if (m.containsKey("links"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("links") && m.get("links") == null)
				v.nullFields |= 1L << 3;
			if (m.get("links") != null)
				v.links = RunSummaryRelationshipsLinks.of(m.get("links"));
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("options", (nullFields & (1L << 0)) != 0 ? null : options == null ? null : options.value());
			if ((presentFields & (1L << 1)) != 0)
				m.put("candidates",
						(nullFields & (1L << 1)) != 0 ? null : candidates == null ? null : candidates.value());
			if ((presentFields & (1L << 2)) != 0)
				m.put("keys", (nullFields & (1L << 2)) != 0 ? null : keys == null ? null : keys.value());
			if ((presentFields & (1L << 3)) != 0)
				m.put("links", (nullFields & (1L << 3)) != 0 ? null : links == null ? null : links.value());
			return m;
		}

	}

	@Entity(name = "ind_RunSummaryRelationshipsOptions")
	@Table(name = "ind_v_run_summary_relationships_options")
	@Immutable
	public static class RunSummaryRelationshipsOptions extends Value {

		@Column(name = "v_exact_counts")
		Boolean exactCounts;

		@Column(name = "v_count_timeout_seconds")
		Long countTimeoutSeconds;

		@Column(name = "v_sample_rows")
		Long sampleRows;

		@Column(name = "v_sample_timeout_seconds")
		Long sampleTimeoutSeconds;

		@Column(name = "v_sample_seed")
		Long sampleSeed;

		@Column(name = "v_check_rows")
		Long checkRows;

		@Column(name = "v_check_timeout_seconds")
		Long checkTimeoutSeconds;

		public static RunSummaryRelationshipsOptions of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationshipsOptions v = new RunSummaryRelationshipsOptions();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			// Any key outside these seven names rejects the whole options map, and the exception
			// propagates out of RunSummaryRelationships.of.
			unknown.removeAll(Set.of("exactCounts", "countTimeoutSeconds", "sampleRows", "sampleTimeoutSeconds",
					"sampleSeed", "checkRows", "checkTimeoutSeconds"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("exactCounts"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("exactCounts") && m.get("exactCounts") == null)
				v.nullFields |= 1L << 0;
			if (m.get("exactCounts") != null)
				v.exactCounts = (Boolean) m.get("exactCounts");
			if (m.containsKey("countTimeoutSeconds"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("countTimeoutSeconds") && m.get("countTimeoutSeconds") == null)
				v.nullFields |= 1L << 1;
			if (m.get("countTimeoutSeconds") != null)
				v.countTimeoutSeconds = ((Number) m.get("countTimeoutSeconds")).longValue();
			if (m.containsKey("sampleRows"))
				v.presentFields |= 1L << 2;
			if (m.containsKey("sampleRows") && m.get("sampleRows") == null)
				v.nullFields |= 1L << 2;
			if (m.get("sampleRows") != null)
				v.sampleRows = ((Number) m.get("sampleRows")).longValue();
			if (m.containsKey("sampleTimeoutSeconds"))
				v.presentFields |= 1L << 3;
			if (m.containsKey("sampleTimeoutSeconds") && m.get("sampleTimeoutSeconds") == null)
				v.nullFields |= 1L << 3;
			if (m.get("sampleTimeoutSeconds") != null)
				v.sampleTimeoutSeconds = ((Number) m.get("sampleTimeoutSeconds")).longValue();
			if (m.containsKey("sampleSeed"))
				v.presentFields |= 1L << 4;
			if (m.containsKey("sampleSeed") && m.get("sampleSeed") == null)
				v.nullFields |= 1L << 4;
			if (m.get("sampleSeed") != null)
				v.sampleSeed = ((Number) m.get("sampleSeed")).longValue();
			if (m.containsKey("checkRows"))
				v.presentFields |= 1L << 5;
			if (m.containsKey("checkRows") && m.get("checkRows") == null)
				v.nullFields |= 1L << 5;
			if (m.get("checkRows") != null)
				v.checkRows = ((Number) m.get("checkRows")).longValue();
			if (m.containsKey("checkTimeoutSeconds"))
				v.presentFields |= 1L << 6;
			if (m.containsKey("checkTimeoutSeconds") && m.get("checkTimeoutSeconds") == null)
				v.nullFields |= 1L << 6;
			if (m.get("checkTimeoutSeconds") != null)
				v.checkTimeoutSeconds = ((Number) m.get("checkTimeoutSeconds")).longValue();
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("exactCounts", (nullFields & (1L << 0)) != 0 ? null : exactCounts);
			if ((presentFields & (1L << 1)) != 0)
				m.put("countTimeoutSeconds", (nullFields & (1L << 1)) != 0 ? null : countTimeoutSeconds);
			if ((presentFields & (1L << 2)) != 0)
				m.put("sampleRows", (nullFields & (1L << 2)) != 0 ? null : sampleRows);
			if ((presentFields & (1L << 3)) != 0)
				m.put("sampleTimeoutSeconds", (nullFields & (1L << 3)) != 0 ? null : sampleTimeoutSeconds);
			if ((presentFields & (1L << 4)) != 0)
				m.put("sampleSeed", (nullFields & (1L << 4)) != 0 ? null : sampleSeed);
			if ((presentFields & (1L << 5)) != 0)
				m.put("checkRows", (nullFields & (1L << 5)) != 0 ? null : checkRows);
			if ((presentFields & (1L << 6)) != 0)
				m.put("checkTimeoutSeconds", (nullFields & (1L << 6)) != 0 ? null : checkTimeoutSeconds);
			return m;
		}

	}

	@Entity(name = "ind_RunSummaryRelationshipsCandidates")
	@Table(name = "ind_v_run_summary_relationships_candidates")
	@Immutable
	public static class RunSummaryRelationshipsCandidates extends Value {

		@Column(name = "v_keys")
		Long keys;

		@Column(name = "v_links")
		Long links;

		/**
		 * Both counts are narrowed to long. Bit 0 is keys and bit 1 is links.
		 */
		public static RunSummaryRelationshipsCandidates of(Object input) {
			if (input == null)
				return null;
			RunSummaryRelationshipsCandidates v = new RunSummaryRelationshipsCandidates();
			Map<String, ?> m = (Map<String, ?>) input;
			var unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of("keys", "links"));
			if (!unknown.isEmpty())
				throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
			if (m.containsKey("keys"))
				v.presentFields |= 1L << 0;
			if (m.containsKey("keys") && m.get("keys") == null)
				v.nullFields |= 1L << 0;
			if (m.get("keys") != null)
				v.keys = ((Number) m.get("keys")).longValue();
			if (m.containsKey("links"))
				v.presentFields |= 1L << 1;
			if (m.containsKey("links") && m.get("links") == null)
				v.nullFields |= 1L << 1;
			if (m.get("links") != null)
				v.links = ((Number) m.get("links")).longValue();
			return v;
		}

		@Override
		public Object value() {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			if ((presentFields & (1L << 0)) != 0)
				m.put("keys", (nullFields & (1L << 0)) != 0 ? null : keys);
			if ((presentFields & (1L << 1)) != 0)
				m.put("links", (nullFields & (1L << 1)) != 0 ? null : links);
			return m;
		}

	}

}
