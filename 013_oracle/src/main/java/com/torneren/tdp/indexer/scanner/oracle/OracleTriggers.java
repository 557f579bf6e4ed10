/*
 * Loads Oracle trigger definitions for chosen tables in one schema and turns them into Trigger
 * models. read pairs each definition with the columns the catalog says it writes and with its
 * object state. observe derives timing, events and row level from the catalog strings. It then
 * hands off to trigger, which merges the listed columns with those found by parsing the body.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleTriggerCatalog;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.trigger.TriggerBodies;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads Oracle trigger definitions with their written columns and turns them into trigger models. */
final class OracleTriggers {
    /**
     * Finds the first NEW AS name in the REFERENCING text, case-insensitively; \w does not match
     * $, # or quotes.
     */
    private static final Pattern NEW_ALIAS = Pattern.compile("\\bNEW\\s+AS\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * outColumns is a sorted set from the trigger-columns query, or an empty set when the query
     * listed nothing for the trigger.
     */
    record Read(OracleTriggerCatalog.Definition definition, Set<String> outColumns, OracleObjectIds.ObjectState object) {
    }

    private OracleTriggers() {
    }

    static List<Read> read(Connection connection, OracleCatalogReader reader, OracleObjectIds ids, String owner, Set<String> tables)
            throws SQLException {
        // An empty table set returns before any catalog access.
        if (tables.isEmpty()) {
            return List.of();
        }
        List<OracleTriggerCatalog.Definition> definitions = OracleTriggerCatalog
                .schema(connection, owner, reader.catalogLimits()).stream()
                .filter(d -> tables.contains(d.state().table().name()))
                .toList();
        if (definitions.isEmpty()) {
            return List.of();
        }
        HashMap<QualifiedName, Set<String>> written = new HashMap<>();
        // One query serves the whole owner: columns 1 and 2 give the trigger's qualified name and
        // column 3 a written column, with the set sorting and removing duplicates.
        reader.query("trigger-columns", List.of(owner), row -> written
                .computeIfAbsent(QualifiedName.of(row.getString(1), row.getString(2)), ignored -> new TreeSet<>())
                .add(row.getString(3)));
        return definitions.stream().map(definition -> {
            QualifiedName name = definition.state().trigger();
            return new Read(definition, written.getOrDefault(name, Set.of()),
                    ids.get("TRIGGER", name));
        }).toList();
    }

    static Trigger observe(Read read) {
        OracleTriggerCatalog.Definition definition = read.definition();
        OracleTriggerCatalog.State state = definition.state();
        String time = timing(definition.type());
        // Unrecognized timing or a BIN$ name gives null, which callers must handle.
        if (time == null || state.trigger().name().startsWith("BIN$")) {
            return null;
        }
        String owner = state.table().schema();
        String triggerOwner = state.trigger().schema();
        return trigger(owner, state.table().name(), triggerOwner, state.trigger().name(), time,
                events(definition.event()), rowLevel(definition.type(), definition.rowSection()), state.enabled(),
                read.outColumns(), definition.referencing(), definition.body(), read.object().id(),
                Extras.of("owner", owner.equals(triggerOwner) ? null : triggerOwner,
                        "status", "INVALID".equals(read.object().status()) ? "INVALID" : null,
                        "action_type", "CALL".equals(definition.actionType()) ? "CALL" : null));
    }

    static Trigger trigger(String schema, String table, String triggerOwner, String name, String timing,
                           List<String> events, boolean rowLevel, boolean enabled,
                           Set<String> outColumns, String referencing, String body, String nativeId,
                           Map<String, String> extras) {
        TriggerBodies.Result parsed = TriggerBodies.parse(body, TriggerBodies.Dialect.ORACLE, triggerOwner,
                alias(referencing));
        // Catalog and parsed columns are merged, sorted and made unique, then appended after the
        // table writes from the parser.
        TreeSet<String> columns = new TreeSet<>(outColumns);
        columns.addAll(parsed.newColumns());
        ArrayList<TriggerWrite> writes = new ArrayList<>(parsed.tables());
        for (String column : columns) {
            writes.add(TriggerWrite.column(schema, table, column));
        }
        return new Trigger(schema, table, name, timing, events, rowLevel, enabled, writes,
                parsed.complete(), nativeId, null, extras);
    }

    /**
     * Checks prefixes in a fixed order after strip and upper-casing, e.g. "BEFORE EACH ROW" gives
     * BEFORE; unrecognized text gives null.
     */
    static String timing(String triggerType) {
        if (triggerType == null) {
            return null;
        }
        String type = triggerType.strip().toUpperCase(Locale.ROOT);
        if (type.startsWith("INSTEAD OF")) {
            return "INSTEAD OF";
        } else if (type.startsWith("COMPOUND")) {
            return "COMPOUND";
        } else if (type.startsWith("BEFORE")) {
            return "BEFORE";
        } else if (type.startsWith("AFTER")) {
            return "AFTER";
        }
        return null;
    }

    /**
     * Compound triggers use the row-section flag; INSTEAD OF triggers always count as row level.
     */
    static boolean rowLevel(String triggerType, boolean compoundRowSection) {
        String type = triggerType == null ? "" : triggerType.toUpperCase(Locale.ROOT);
        if (type.startsWith("COMPOUND")) {
            return compoundRowSection;
        }
        return type.contains("EACH ROW") || type.startsWith("INSTEAD OF");
    }

    /**
     * "INSERT OR UPDATE" gives [INSERT, UPDATE]; parts absent from Trigger.EVENTS are dropped.
     */
    static List<String> events(String triggeringEvent) {
        if (triggeringEvent == null) {
            return List.of();
        }
        return Arrays.stream(triggeringEvent.toUpperCase(Locale.ROOT).split("\\s+OR\\s+"))
                .map(String::strip)
                .filter(Trigger.EVENTS::contains)
                .toList();
    }

    static String alias(String referencingNames) {
        if (referencingNames == null) return "NEW";
        Matcher m = NEW_ALIAS.matcher(referencingNames);
        return m.find() ? m.group(1) : "NEW";
    }
}
