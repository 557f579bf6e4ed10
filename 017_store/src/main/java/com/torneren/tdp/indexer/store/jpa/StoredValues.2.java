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
 * Holds the persistent entity types; each converts a plain map into rows via of() and back again
 * via value().
 */
public final class StoredValues {

	// Base class for stored value rows, converting between plain maps and persistent entities.
	@MappedSuperclass
	public static abstract class Value {
		@Id
		UUID id = UUID.randomUUID();

		// One bit per field: whether the field was present in the input, and whether it was explicitly null.
		@Column(name="present_fields", nullable = false) long presentFields;
		@Column(name="null_fields", nullable = false) long nullFields;

		public UUID id() {
			return this.id;
		}
		/**
		 * Returns the plain form accepted by the matching of(); absent fields are left out rather
		 * than mapped to null.
		 */
		public abstract Object value();
	}

	@Entity(name="ind_ServerInfo")
	@Immutable
	@Table(name = "ind_v_server_info")
	public static class ServerInfo extends Value {
		@Column(name="v_engine", length = 1000)
		String engine;
		@Column(name="v_product_name", length = 2147483647)
		String productName;
		@Column(name="v_product_version", length = 2147483647)
		String productVersion;
		@Column(name="v_major_version")
		Long majorVersion;
		@Column(name="v_minor_version")
		Long minorVersion;
		@Column(name="v_driver_name", length = 2147483647)
		String driverName;
		@Column(name="v_driver_version", length = 1000)
		String driverVersion;
		@Column(name="v_connected_user", length = 1000)
		String connectedUser;
		@Column(name="v_database_name", length = 2147483647)
		String databaseName;
		@Column(name="v_character_set", length = 2147483647)
		String characterSet;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="name_rules_id")
		ServerInfoNameRules nameRules;
		/**
		 * Loading several ServerInfo rows fetches all their warnings in one extra subselect query;
		 * itemOrder restores the input order.
		 */
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<ServerInfoWarnings> warnings = new ArrayList<>();
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="extras_id")
		ServerInfoExtras extras;
		@OneToOne(cascade = CascadeType.ALL)
		@JoinColumn(name="database_identity_id")
		ServerInfoDatabaseIdentity databaseIdentity;

		/**
		 * Each field has three states: key absent (no bits), key mapped to null (both bits), key
		 * with a value (present bit only). Input that is not a map throws ClassCastException.
		 */
		public static ServerInfo of(Object input) {
			if (input == null) return null;
			ServerInfo v = new ServerInfo();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			// Set.of throws IllegalArgumentException on duplicate elements, so each name must
			// appear once, and this list must match the fields mapped below.
			unknown.removeAll(Set.of(new String[] { "engine", "productName", "productVersion", "majorVersion", "minorVersion", "driverName", "driverVersion", "connectedUser", "databaseName", "characterSet", "nameRules", "warnings", "extras", "databaseIdentity" }));
			// The check runs before any field is read, so a single stray key rejects the whole
			// input. The TreeSet sorts the names in the message.
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("engine")) v.presentFields |= 0x1L;
			if (m.containsKey("engine") && m.get("engine") == null) v.nullFields |= 0x1L;
			// Any non-null value is stored via toString(), so the number 5 comes back as the
			// string "5".
			if (m.get("engine") != null) v.engine = (java.lang.String) m.get("engine").toString();
			if (m.containsKey("productName")) v.presentFields |= 0x2L;
			if (m.containsKey("productName") && m.get("productName") == null) v.nullFields |= 0x2L;
			if (m.get("productName") != null) v.productName = (java.lang.String) m.get("productName").toString();
			if (m.containsKey("productVersion")) v.presentFields |= 0x4L;
			if (m.containsKey("productVersion") && m.get("productVersion") == null) v.nullFields |= 0x4L;
			if (m.get("productVersion") != null) v.productVersion = (java.lang.String) m.get("productVersion").toString();
			if (m.containsKey("majorVersion")) v.presentFields |= 0x8L;
			if (m.containsKey("majorVersion") && m.get("majorVersion") == null) v.nullFields |= 0x8L;
			// Any Number is accepted and narrowed with longValue(), so 3.7 is stored as 3. A
			// non-Number throws ClassCastException.
			if (m.get("majorVersion") != null) v.majorVersion = ((Number) m.get("majorVersion")).longValue();
			if (m.containsKey("minorVersion")) v.presentFields |= 0x10L;
			if (m.containsKey("minorVersion") && m.get("minorVersion") == null) v.nullFields |= 0x10L;
			if (m.get("minorVersion") != null) v.minorVersion = ((Number) m.get("minorVersion")).longValue();
			if (m.containsKey("driverName")) v.presentFields |= 0x20L;
			if (m.containsKey("driverName") && m.get("driverName") == null) v.nullFields |= 0x20L;
			if (m.get("driverName") != null) v.driverName = (java.lang.String) m.get("driverName").toString();
			if (m.containsKey("driverVersion")) v.presentFields |= 0x40L;
			if (m.containsKey("driverVersion") && m.get("driverVersion") == null) v.nullFields |= 0x40L;
			if (m.get("driverVersion") != null) v.driverVersion = (java.lang.String) m.get("driverVersion").toString();
			if (m.containsKey("connectedUser")) v.presentFields |= 0x80L;
			if (m.containsKey("connectedUser") && m.get("connectedUser") == null) v.nullFields |= 0x80L;
			if (m.get("connectedUser") != null) v.connectedUser = (java.lang.String) m.get("connectedUser").toString();
			if (m.containsKey("databaseName")) v.presentFields |= 0x100L;
			if (m.containsKey("databaseName") && m.get("databaseName") == null) v.nullFields |= 0x100L;
			if (m.get("databaseName") != null) v.databaseName = (java.lang.String) m.get("databaseName").toString();
			if (m.containsKey("characterSet")) v.presentFields |= 0x200L;
			if (m.containsKey("characterSet") && m.get("characterSet") == null) v.nullFields |= 0x200L;
			if (m.get("characterSet") != null) v.characterSet = (java.lang.String) m.get("characterSet").toString();
			if (m.containsKey("nameRules")) v.presentFields |= 0x400L;
			if (m.containsKey("nameRules") && m.get("nameRules") == null) v.nullFields |= 0x400L;
			if (m.get("nameRules") != null) v.nameRules = ServerInfoNameRules.of(m.get("nameRules"));
			if (m.containsKey("warnings")) v.presentFields |= 0x800L;
			if (m.containsKey("warnings") && m.get("warnings") == null) v.nullFields |= 0x800L;
			// itemOrder is the list size before add, giving 0, 1, 2 for three items, which
			// @OrderBy uses to restore the input order on load.
			if (m.get("warnings") != null) {
				for (var element : (Collection<Object>) m.get("warnings")) {
					var item = ServerInfoWarnings.of(element);
					item.owner = v;
					item.itemOrder = v.warnings.size();
					v.warnings.add(item);
				}
			}
			if (m.containsKey("extras")) v.presentFields |= 0x1000L;
			if (m.containsKey("extras") && m.get("extras") == null) v.nullFields |= 0x1000L;
			if (m.get("extras") != null) v.extras = ServerInfoExtras.of(m.get("extras"));
			if (m.containsKey("databaseIdentity")) v.presentFields |= 0x2000L;
			if (m.containsKey("databaseIdentity") && m.get("databaseIdentity") == null) v.nullFields |= 0x2000L;
			if (m.get("databaseIdentity") != null) v.databaseIdentity = ServerInfoDatabaseIdentity.of(m.get("databaseIdentity"));

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			// A present, non-null string whose column reads back null comes back as "" rather than
			// null. Nested objects in the same situation stay null.
			if ((presentFields & 0x1L) != 0) m.put("engine", (nullFields & 0x1L) != 0 ? null : engine == null ? "" : engine);
			if ((presentFields & 0x2L) != 0) m.put("productName", (nullFields & 0x2L) != 0 ? null : productName == null ? "" : productName);
			if ((presentFields & 0x4L) != 0) m.put("productVersion", (nullFields & 0x4L) != 0 ? null : productVersion == null ? "" : productVersion);
			if ((presentFields & 0x8L) != 0) m.put("majorVersion", (nullFields & 0x8L) != 0 ? null : majorVersion);
			if ((presentFields & 0x10L) != 0) m.put("minorVersion", (nullFields & 0x10L) != 0 ? null : minorVersion);
			if ((presentFields & 0x20L) != 0) m.put("driverName", (nullFields & 0x20L) != 0 ? null : driverName == null ? "" : driverName);
			if ((presentFields & 0x40L) != 0) m.put("driverVersion", (nullFields & 0x40L) != 0 ? null : driverVersion == null ? "" : driverVersion);
			if ((presentFields & 0x80L) != 0) m.put("connectedUser", (nullFields & 0x80L) != 0 ? null : connectedUser == null ? "" : connectedUser);
			if ((presentFields & 0x100L) != 0) m.put("databaseName", (nullFields & 0x100L) != 0 ? null : databaseName == null ? "" : databaseName);
			if ((presentFields & 0x200L) != 0) m.put("characterSet", (nullFields & 0x200L) != 0 ? null : characterSet == null ? "" : characterSet);
			if ((presentFields & 0x400L) != 0) m.put("nameRules", (nullFields & 0x400L) != 0 ? null : nameRules == null ? null : nameRules.value());
			// Each warning yields its bare string, not a map.
			if ((presentFields & 0x800L) != 0) m.put("warnings", (nullFields & 0x800L) != 0 ? null : warnings.stream().map(Value::value).toList());
			if ((presentFields & 0x1000L) != 0) m.put("extras", (nullFields & 0x1000L) != 0 ? null : extras == null ? null : extras.value());
			if ((presentFields & 0x2000L) != 0) m.put("databaseIdentity", (nullFields & 0x2000L) != 0 ? null : databaseIdentity == null ? null : databaseIdentity.value());
			return m;
		}
	}
	@Entity(name="ind_ServerInfoNameRules")
	@Immutable
	@Table(name = "ind_v_server_info_name_rules")
	public static class ServerInfoNameRules extends Value {
		@Column(name="v_schema_names_ignore_case")
		Boolean schemaNamesIgnoreCase;
		@Column(name="v_table_names_ignore_case")
		Boolean tableNamesIgnoreCase;
		@Column(name="v_column_names_ignore_case")
		Boolean columnNamesIgnoreCase;

		public static ServerInfoNameRules of(Object input) {
			if (input == null) return null;
			ServerInfoNameRules v = new ServerInfoNameRules();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "schemaNamesIgnoreCase", "tableNamesIgnoreCase", "columnNamesIgnoreCase" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("schemaNamesIgnoreCase")) v.presentFields |= 0x1L;
			if (m.containsKey("schemaNamesIgnoreCase") && m.get("schemaNamesIgnoreCase") == null) v.nullFields |= 0x1L;
			// A non-Boolean value throws ClassCastException; strings such as "true" are not
			// parsed.
			if (m.get("schemaNamesIgnoreCase") != null) v.schemaNamesIgnoreCase = (java.lang.Boolean) m.get("schemaNamesIgnoreCase");
			if (m.containsKey("tableNamesIgnoreCase")) v.presentFields |= 0x2L;
			if (m.containsKey("tableNamesIgnoreCase") && m.get("tableNamesIgnoreCase") == null) v.nullFields |= 0x2L;
			if (m.get("tableNamesIgnoreCase") != null) v.tableNamesIgnoreCase = (java.lang.Boolean) m.get("tableNamesIgnoreCase");
			if (m.containsKey("columnNamesIgnoreCase")) v.presentFields |= 0x4L;
			if (m.containsKey("columnNamesIgnoreCase") && m.get("columnNamesIgnoreCase") == null) v.nullFields |= 0x4L;
			if (m.get("columnNamesIgnoreCase") != null) v.columnNamesIgnoreCase = (java.lang.Boolean) m.get("columnNamesIgnoreCase");

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("schemaNamesIgnoreCase", (nullFields & 0x1L) != 0 ? null : schemaNamesIgnoreCase);
			if ((presentFields & 0x2L) != 0) m.put("tableNamesIgnoreCase", (nullFields & 0x2L) != 0 ? null : tableNamesIgnoreCase);
			if ((presentFields & 0x4L) != 0) m.put("columnNamesIgnoreCase", (nullFields & 0x4L) != 0 ? null : columnNamesIgnoreCase);
			return m;
		}
	}

	@Entity(name="ind_ServerInfoWarnings")
	@Immutable
	@Table(name = "ind_v_server_info_warnings")
	public static class ServerInfoWarnings extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name="owner_id")
		ServerInfo owner;

		@Column(name="item_order")
		int itemOrder;
		@Column(name="v_value", length = 2147483647)
		String value;

		/**
		 * Unlike the other of() methods there is no null check: a null item is kept as a row with
		 * both bits set and reads back as null.
		 */
		public static ServerInfoWarnings of(Object input) {
			ServerInfoWarnings v = new ServerInfoWarnings();
			// A list item is stored as a single "value" field.
			Map<String, ?> m = Collections.singletonMap("value", input);

			if (m.containsKey("value")) v.presentFields |= 0x1L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x1L;
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("value", (nullFields & 0x1L) != 0 ? null : value == null ? "" : value);
			// Returns the bare element rather than the map, so warnings read back as a plain list
			// of strings.
			return m.get("value");
		}
	}

	@Entity(name="ind_ServerInfoExtras")
	@Immutable
	@Table(name = "ind_v_server_info_extras")
	public static class ServerInfoExtras extends Value {
		@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
		@Fetch(FetchMode.SUBSELECT)
		@OrderBy("itemOrder ASC")
		List<ServerInfoExtrasEntries> entries = new ArrayList<>();

		public static ServerInfoExtras of(Object input) {
			if (input == null) return null;
			ServerInfoExtras v = new ServerInfoExtras();

			// The map is stored as a list of key/value entries.
			var entries = new ArrayList<Map<String, Object>>();
			((Map<?, ?>) input).forEach((key, value) -> {
				// Entries follow the input map's iteration order, which becomes itemOrder. Keys
				// are stringified, so 1 and "1" both become "1".
				var e = new LinkedHashMap<String, Object>();
				e.put("key", key.toString());
				e.put("value", value);
				entries.add(e);
			});
			// The entries list is never null, so the present bit is always set and the null bit
			// never is, even for an empty map.
			Map<String, ?> m = Map.of("entries", (Object) entries);

			if (m.containsKey("entries")) v.presentFields |= 0x1L;
			if (m.containsKey("entries") && m.get("entries") == null) v.nullFields |= 0x1L;
			if (m.get("entries") != null) {
				for (var element : (Collection<Object>) m.get("entries")) {
					var item = ServerInfoExtrasEntries.of(element);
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
			if ((presentFields & 0x1L) != 0) m.put("entries", (nullFields & 0x1L) != 0 ? null : entries.stream().map(Value::value).toList());

			var result = new LinkedHashMap<String, Object>();
			// Rebuilds the map in itemOrder; if two entries share a key, the later one wins.
			// Values come back as strings, or null where the input value was null.
			for (var entry : (List<Map<?, ?>>) m.getOrDefault("entries", List.of())) {
				result.put(entry.get("key").toString(), entry.get("value"));
			}
			return result;
		}
	}
	@Entity(name="ind_ServerInfoExtrasEntries")
	@Immutable
	@Table(name = "ind_v_server_info_extras_entries")
	public static class ServerInfoExtrasEntries extends Value {
		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name="owner_id")
		ServerInfoExtras owner;

		@Column(name="item_order")
		int itemOrder;
		@Column(name="v_key", length = 2147483647)
		String key;
		@Column(name="v_value", length = 2147483647)
		String value;

		public static ServerInfoExtrasEntries of(Object input) {
			if (input == null) return null;
			ServerInfoExtrasEntries v = new ServerInfoExtrasEntries();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "key", "value" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("key")) v.presentFields |= 0x1L;
			if (m.containsKey("key") && m.get("key") == null) v.nullFields |= 0x1L;
			// Keys and values are stored via toString(), so non-string values lose their type on
			// the way back.
			if (m.get("key") != null) v.key = (java.lang.String) m.get("key").toString();
			if (m.containsKey("value")) v.presentFields |= 0x2L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x2L;
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("key", (nullFields & 0x1L) != 0 ? null : key == null ? "" : key);
			if ((presentFields & 0x2L) != 0) m.put("value", (nullFields & 0x2L) != 0 ? null : value == null ? "" : value);
			return m;
		}
	}

	@Entity(name="ind_ServerInfoDatabaseIdentity")
	@Immutable
	@Table(name = "ind_v_server_info_database_identity")
	public static class ServerInfoDatabaseIdentity extends Value {
		@Column(name="v_value", length = 2147483647)
		String value;
		@Column(name="v_exact")
		Boolean exact;

		public static ServerInfoDatabaseIdentity of(Object input) {
			if (input == null) return null;
			ServerInfoDatabaseIdentity v = new ServerInfoDatabaseIdentity();
			Map<String, ?> m = (Map<String, ?>) input;

			// Reject fields that have no mapping.
			TreeSet<String> unknown = new TreeSet<>(m.keySet());
			unknown.removeAll(Set.of(new String[] { "value", "exact" }));
			if (!unknown.isEmpty()) throw new IllegalArgumentException("Unmapped structured fields: " + unknown);

			if (m.containsKey("value")) v.presentFields |= 0x1L;
			if (m.containsKey("value") && m.get("value") == null) v.nullFields |= 0x1L;
			if (m.get("value") != null) v.value = (java.lang.String) m.get("value").toString();
			if (m.containsKey("exact")) v.presentFields |= 0x2L;
			if (m.containsKey("exact") && m.get("exact") == null) v.nullFields |= 0x2L;
			// A non-Boolean value throws ClassCastException.
			if (m.get("exact") != null) v.exact = (java.lang.Boolean) m.get("exact");

			return v;
		}
		@Override
		public Object value() {
			var m = new LinkedHashMap<String, Object>();
			if ((presentFields & 0x1L) != 0) m.put("value", (nullFields & 0x1L) != 0 ? null : value == null ? "" : value);
			if ((presentFields & 0x2L) != 0) m.put("exact", (nullFields & 0x2L) != 0 ? null : exact);
			return m;
		}
	}
}
