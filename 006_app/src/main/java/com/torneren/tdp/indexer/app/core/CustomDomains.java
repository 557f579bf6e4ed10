/*
 * Validates and stores custom domain rules, serves the active rules from a snapshot reloaded after
 * 30 seconds, and dry-runs an unsaved rule against one source. create and change normalize fields
 * through check, write through the store and clear the snapshot, so the next rules call reloads.
 * test first matches column names in the tables the rule applies to. It can then read stored
 * sample rows for a bounded set of columns and match again, this time with values.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.classifier.CustomRules;
import com.torneren.tdp.indexer.store.CustomDomainRecord;
import com.torneren.tdp.indexer.store.CustomDomainStore;
import com.torneren.tdp.indexer.store.ProfileStore;
import com.torneren.tdp.indexer.store.ValueStore;
import com.torneren.tdp.recognition.model.SampleValue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** Manages custom domains and keeps a briefly cached snapshot of the active rules. */
@Component
public class CustomDomains {
	static final Duration REFRESH = Duration.ofSeconds(30);

	/**
	 * Most columns read from a source in one test; reaching it sets columnsLimited.
	 */
	public static final int TEST_COLUMNS = 20_000;

	/**
	 * Most columns whose sample values are read in one test.
	 */
	public static final int VALUE_COLUMNS = 500;

	/**
	 * Most matches listed in TestResult.columns; the counts still cover all matches.
	 */
	public static final int LISTED_COLUMNS = 100;

	public record TestResult(int columnsRead, boolean columnsLimited, int tableMatches, int columnNameMatches,
			boolean valuesTested, int valueColumnsTested, boolean valueColumnsLimited, int valueMatches,
			int suggested, int sensitive, List<TestColumn> columns) {
	}

	public record TestColumn(UUID columnId, String path, double score, Long matched, Long tested,
			List<String> reasonsFor, List<String> reasonsAgainst) {
	}

	private record Loaded(CustomRules rules, long at) {
	}

	private final CustomDomainStore store;
	private final ProfileStore profiles;
	private final ValueStore values;
	/**
	 * Volatile so that a reload or reset by one thread is seen by others; null forces a reload on
	 * the next rules call.
	 */
	private volatile Loaded loaded;

	public CustomDomains(CustomDomainStore store, ProfileStore profiles, ValueStore values) {
		this.store = store;
		this.profiles = profiles;
		this.values = values;
	}

	/** The latest immutable snapshot. A successful mutation refreshes on the next use. */
	public CustomRules rules() {
		var current = loaded;
		var now = System.nanoTime();
		// Ages are compared as nanoTime differences. Concurrent callers may each reload, and the
		// last assignment stays.
		if (current == null || now - current.at() > REFRESH.toNanos()) {
			current = new Loaded(CustomRules.of(store.active().stream().map(CustomDomains::rule).toList()), now);
			loaded = current;
		}
		return current.rules();
	}

	public List<CustomDomainRecord> list() {
		return store.list();
	}

	public List<CustomDomainRecord> active() {
		return store.active();
	}

	public CustomDomainRecord create(String code, CustomDomainStore.Fields fields, String actor) {
		var checked = check(code, fields);
		var created = store.create(code, checked, actor);
		loaded = null;
		return created;
	}

	public CustomDomainRecord change(UUID id, CustomDomainStore.Fields fields, long expectedVersion, String actor) {
		// An unknown id fails with NOT_FOUND. check receives the stored code, not one from the
		// request.
		var existing = store.list().stream().filter(d -> d.id().equals(id)).findFirst()
				.orElseThrow(() -> new IndexerException("NOT_FOUND", "Custom domain not found"));
		var changed = store.change(id, check(existing.code(), fields), expectedVersion, actor);
		loaded = null;
		return changed;
	}

	/** Tests an unsaved rule against the source's column names and stored sample values. */
	public TestResult test(UUID sourceId, String code, CustomDomainStore.Fields fields, boolean readValues) {
		// Without a code, the rule is checked and run under the placeholder x_test, with version
		// 0.
		var checked = check(code == null ? "x_test" : code, fields);
		var rule = rule(code == null ? "x_test" : code, checked, 0);
		var rules = CustomRules.of(List.of(rule));
		var columns = store.columns(sourceId, TEST_COLUMNS);
		var named = new ArrayList<CustomDomainStore.ColumnName>();
		var inTables = new ArrayList<CustomDomainStore.ColumnName>();
		var columnNames = 0;
		for (var column : columns) {
			// Only columns in tables the rule applies to take part; inTables also feeds the second
			// pass.
			if (!rules.applies(column.table()))
				continue;
			inTables.add(column);
			// First pass without samples: a column counts as a name match only when its top match
			// cites CUSTOM_COLUMN_NAME.
			var match = rules.recognize(column.table(), column.column(), List.of());
			if (!match.isEmpty() && match.getFirst().reasonsFor().contains("CUSTOM_COLUMN_NAME")) {
				columnNames++;
				named.add(column);
			}
		}
		// Values are read only when the caller asks, the rule has a value pattern and the value
		// store is enabled.
		var valuesTested = readValues && rule.valuePattern() != null && values.enabled();
		var samples = new HashMap<UUID, List<SampleValue>>();
		var candidates = new ArrayList<CustomDomainStore.ColumnName>();
		var pool = 0;
		if (valuesTested) {
			// Name-matched columns come first, so they win the VALUE_COLUMNS slots, and the set
			// drops duplicates when table columns are added.
			var ordered = new LinkedHashSet<CustomDomainStore.ColumnName>(named);
			if (rule.columnPattern() == null)
				ordered.addAll(inTables); // Without a column pattern any column in a matching table may match by value.
			// A pool larger than the candidates sets valueColumnsLimited: with 800 pooled columns,
			// only 500 are sampled.
			pool = ordered.size();
			candidates.addAll(ordered.stream().limit(VALUE_COLUMNS).toList());
			samples.putAll(samples(candidates));
		}
		var found = new ArrayList<TestColumn>();
		var valueMatches = 0;
		// Second pass over every in-table column; a column without samples is matched again on its
		// names alone.
		for (var column : inTables) {
			var sample = samples.getOrDefault(column.columnId(), List.of());
			var matches = rules.recognize(column.table(), column.column(), sample);
			if (matches.isEmpty())
				continue;
			var match = matches.getFirst();
			if (match.reasonsFor().contains("CUSTOM_VALUES"))
				valueMatches++;
			found.add(new TestColumn(column.columnId(), column.schema() + "." + column.table() + "."
					+ column.column(), match.score(), match.matched(), match.tested(), match.reasonsFor(),
					match.reasonsAgainst()));
		}
		// Highest score first, with ties broken by schema.table.column path.
		found.sort(Comparator.comparingDouble(TestColumn::score).reversed()
				.thenComparing(TestColumn::path));
		// columnsLimited is set once the read reaches TEST_COLUMNS. Columns scoring at least 0.8
		// count as sensitive.
		return new TestResult(columns.size(), columns.size() >= TEST_COLUMNS, inTables.size(),
				columnNames, valuesTested, candidates.size(), pool > candidates.size(), valueMatches,
				found.size(), (int) found.stream().filter(c -> c.score() >= 0.8).count(),
				List.copyOf(found.stream().limit(LISTED_COLUMNS).toList()));
	}

	private Map<UUID, List<SampleValue>> samples(List<CustomDomainStore.ColumnName> columns) {
		var result = new HashMap<UUID, List<SampleValue>>();
		var byTable = new LinkedHashMap<UUID, List<UUID>>();
		for (var column : columns)
			byTable.computeIfAbsent(column.tableId(), t -> new ArrayList<>()).add(column.columnId());
		for (var ids : byTable.values()) {
			// Per table, runs are tried in the order returned, up to keepRuns + 2 of them, and
			// only the first run holding SAMPLE_ROW values is used.
			for (var run : profiles.profiledRuns(ids, values.keepRuns() + 2)) {
				var stored = values.read(run, ids, List.of("SAMPLE_ROW"));
				if (stored.isEmpty())
					continue;
				for (var value : stored)
					result.computeIfAbsent(value.columnId(), c -> new ArrayList<>())
							.add(new SampleValue(value.text(), value.truncated()));
				break;
			}
		}
		return result;
	}

	private static CustomDomainStore.Fields check(String code, CustomDomainStore.Fields fields) {
		// A missing rate defaults to 0.8 and a missing status to ACTIVE.
		var rate = fields.minMatchRate() == null ? BigDecimal.valueOf(0.8) : fields.minMatchRate();
		var status = fields.status() == null ? "ACTIVE" : fields.status();
		if (!status.equals("ACTIVE") && !status.equals("DISABLED"))
			throw new IndexerException("INVALID_REQUEST", "The status is ACTIVE or DISABLED");
		// Scale counts decimals: 0.125 passes, 0.1255 fails.
		if (rate.scale() > 3)
			throw new IndexerException("INVALID_REQUEST", "The minimum match rate has at most three decimals");
		// The name is stripped, with null becoming empty, and blank patterns become null, so a
		// whitespace-only pattern means no pattern.
		var checked = new CustomDomainStore.Fields(fields.name() == null ? "" : fields.name().strip(),
				blank(fields.columnPattern()), blank(fields.tablePattern()), blank(fields.valuePattern()),
				rate, status);
		try {
			CustomRules.check(rule(code, checked, 1));
		} catch (CustomRules.InvalidRule e) {
			// Rule errors keep their own code when rethrown.
			throw new IndexerException(e.code(), e.getMessage());
		}
		return checked;
	}

	private static String blank(String text) {
		return text == null || text.isBlank() ? null : text;
	}

	private static CustomRules.Rule rule(String code, CustomDomainStore.Fields fields, long version) {
		return new CustomRules.Rule(code, fields.name(), version, fields.columnPattern(),
				fields.tablePattern(), fields.valuePattern(), fields.minMatchRate().doubleValue());
	}

	private static CustomRules.Rule rule(CustomDomainRecord d) {
		return new CustomRules.Rule(d.code(), d.name(), d.version(), d.columnPattern(), d.tablePattern(),
				d.valuePattern(), d.minMatchRate().doubleValue());
	}
}
