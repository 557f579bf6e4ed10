/*
 * Turns one column's catalog statistics into profile measurements and into stored value rows.
 * measurements emits a SOURCE_STATISTICS marker followed by one measurement per metric, all
 * sharing one status and one detail map. values emits a JSON snapshot row at position 1, then
 * value rows grouped by kind, ranked and with texts cut to the store limit. Both return an empty
 * list for null statistics.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.engine.ProfileColumn;
import com.torneren.tdp.indexer.engine.ValueLimits;
import com.torneren.tdp.indexer.engine.ValueRow;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.store.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts catalog statistics into measurements, a JSON snapshot row and value rows. */
final class CatalogStatistics {
	private CatalogStatistics() {
	}

	static List<Measurement> measurements(ProfileColumn column, ColumnStatistics statistics) {
		if (statistics == null)
			return List.of();
		// Statuses other than DONE, PARTIAL, DENIED and TIMEOUT map to UNSUPPORTED.
		var status = switch (statistics.status()) {
			case DONE -> Measurement.Status.DONE;
			case PARTIAL -> Measurement.Status.PARTIAL;
			case DENIED -> Measurement.Status.DENIED;
			case TIMEOUT -> Measurement.Status.TIMEOUT;
			default -> Measurement.Status.UNSUPPORTED;
		};
		// A copy, so adding statisticsStatus leaves the statistics' own map untouched; every
		// measurement returned shares this one copy.
		var detail = new LinkedHashMap<String, Object>(statistics.detail());
		detail.put("statisticsStatus", statistics.status().name());
		var result = new ArrayList<Measurement>();
		// The marker holds 1 when the mapped status carries a value, otherwise null.
		result.add(new Measurement(column.id(), column.version(), "SOURCE_STATISTICS",
				Measurement.Method.CATALOG_ESTIMATE, status, status.hasValue()
						? BigDecimal.ONE : null, null, "VALUE", statistics.measuredAt(), statistics.statsAsOf(),
				detail));
		// AVG_BYTE_LENGTH is the only metric recorded in BYTES; all others use VALUE.
		statistics.metrics().forEach((metric, value) -> result.add(new Measurement(column.id(), column.version(),
				metric, Measurement.Method.CATALOG_ESTIMATE, status, value, null,
				metric.equals("AVG_BYTE_LENGTH") ? "BYTES" : "VALUE", statistics.measuredAt(),
				statistics.statsAsOf(), detail)));
		return result;
	}

	static List<ValueRow> values(ProfileColumn column, ColumnStatistics statistics, ValueLimits limits) {
		// LOB columns and any status other than DONE or PARTIAL yield no rows.
		if (statistics == null || column.lob()
				|| statistics.status() != ColumnStatistics.Status.DONE
						&& statistics.status() != ColumnStatistics.Status.PARTIAL)
			return List.of();
		var snapshot = new LinkedHashMap<String, Object>(statistics.snapshot());
		// Raw native JSON is parsed into a structured native entry; if parsing throws, the raw
		// string is put back under nativeJson.
		if (snapshot.get("nativeJson") instanceof String json) {
			snapshot.remove("nativeJson");
			try {
				snapshot.put("native", Json.precise(json));
			} catch (RuntimeException e) {
				snapshot.put("nativeJson", json);
			}
		}
		snapshot.put("formatVersion", 1);
		snapshot.put("status", statistics.status().name());
		snapshot.put("measuredAt", statistics.measuredAt().toString());
		if (statistics.detail().get("reason") != null)
			snapshot.put("reason", statistics.detail().get("reason"));
		var complete = statistics.status() == ColumnStatistics.Status.DONE;
		snapshot.put("complete", complete);
		// A snapshot whose serialized text exceeds 1,048,576 characters is replaced by a small
		// PARTIAL marker with reason SNAPSHOT_TOO_LARGE, dropping every other key.
		if (Json.write(snapshot).length() > 1_048_576)
			snapshot = new LinkedHashMap<>(Map.of("formatVersion", 1, "complete", false,
					"status", "PARTIAL", "reason", "SNAPSHOT_TOO_LARGE", "measuredAt",
					statistics.measuredAt().toString()));
		var result = new ArrayList<ValueRow>();
		result.add(new ValueRow(column.id(), ValueRow.Kind.SOURCE_STATISTICS, 1, null, false,
				null, ValueRow.Origin.CATALOG_STATISTICS, null, null, statistics.statsAsOf(),
				snapshot));
		var byKind = new EnumMap<ColumnStatistics.Kind, List<ColumnStatistics.Value>>(
				ColumnStatistics.Kind.class);
		for (var value : statistics.values())
			byKind.computeIfAbsent(value.kind(), k -> new ArrayList<>()).add(value);
		byKind.forEach((kind, entries) -> {
			// TOP values are ranked by frequency descending, with null frequencies last and ties
			// broken by text.
			if (kind == ColumnStatistics.Kind.TOP)
				entries.sort(Comparator.comparing(ColumnStatistics.Value::frequency,
						Comparator.nullsLast(
								Comparator.reverseOrder()))
						.thenComparing(ColumnStatistics.Value::text));
			// MIN and MAX keep only their first entry, other kinds up to 4096, positioned from 1.
			var cap = kind == ColumnStatistics.Kind.MIN || kind == ColumnStatistics.Kind.MAX
					? 1 : 4096;
			for (var i = 0; i < Math.min(entries.size(), cap); i++) {
				var value = entries.get(i);
				// Length is counted in code points, so surrogate pairs stay whole: with storeChars
				// 3, a five-code-point text keeps its first three and is flagged as cut.
				var cut = value.text().codePointCount(0, value.text().length()) > limits.storeChars();
				var text = cut ? value.text().substring(0,
						value.text().offsetByCodePoints(0, limits.storeChars())) : value.text();
				result.add(new ValueRow(column.id(), ValueRow.Kind.valueOf(kind.name()), i + 1,
						text, cut, null, ValueRow.Origin.CATALOG_STATISTICS, value.frequency(),
						value.frequencyBasis() == null ? null : value.frequencyBasis().name(),
						statistics.statsAsOf(), value.detail()));
			}
		});
		return result;
	}

}
