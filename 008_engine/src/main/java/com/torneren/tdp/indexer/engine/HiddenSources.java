package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.TriggerWrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Ways values reach a column that its data does not show: a trigger on its table that sets it, a
 * trigger on another table that writes rows into its table, or a default that records the
 * database session.
 */
public final class HiddenSources {

  /**
   * Defaults that read the session's user, role, host or a session setting, in the spellings of
   * the supported databases.
   */
  private static final Pattern SESSION = Pattern.compile(
      "(?i)\\b(current_user|session_user|system_user|current_role|user|suser_s?name|suser_id"
          + "|original_login|host_name|host_id|sys_context|userenv|current_setting"
          + "|inet_client_addr|inet_client_port|connection_id|current_schema|app_name"
          + "|context_info|session_context)\\b");

  private HiddenSources() {}

  public enum Kind {
    TRIGGER_SET,
    TRIGGER_COPY,
    SESSION_DEFAULT
  }

  public record TableRef(UUID id, String schema, String name) {}

  public record ColumnRef(
      UUID id, UUID tableId, String name, String defaultExpression, boolean hasSequence) {}

  public record TriggerRef(
      UUID id, UUID tableId, String name, boolean enabled, List<TriggerWrite> writes) {}

  /** One hidden source of a column; trigger fields are null for a default. */
  public record Source(
      Kind kind, UUID triggerId, String trigger, UUID triggerTableId, boolean enabled) {}

  /**
   * Hidden sources by column id. Written tables and columns are matched by exact name first, then
   * ignoring case. Columns without a hidden source are left out.
   */
  public static Map<UUID, List<Source>> of(
      List<TableRef> tables, List<ColumnRef> columns, List<TriggerRef> triggers) {
    Map<UUID, List<ColumnRef>> byTable = new HashMap<>();
    for (ColumnRef column : columns) {
      byTable.computeIfAbsent(column.tableId(), k -> new ArrayList<>()).add(column);
    }
    Map<UUID, List<Source>> result = new LinkedHashMap<>();
    for (TriggerRef trigger : triggers) {
      for (TriggerWrite write : trigger.writes()) {
        TableRef table = find(tables, write.schema(), write.table());
        if (table == null) {
          continue;
        }
        List<ColumnRef> written = byTable.getOrDefault(table.id(), List.of());
        if (write.column() != null) {
          // A column of the new row that the trigger sets.
          ColumnRef column = column(written, write.column());
          if (column != null) {
            add(result, column.id(), new Source(Kind.TRIGGER_SET, trigger.id(), trigger.name(),
                trigger.tableId(), trigger.enabled()));
          }
        } else if (!table.id().equals(trigger.tableId())) {
          // Rows written into another table reach every column of it.
          for (ColumnRef column : written) {
            add(result, column.id(), new Source(Kind.TRIGGER_COPY, trigger.id(), trigger.name(),
                trigger.tableId(), trigger.enabled()));
          }
        }
      }
    }
    for (ColumnRef column : columns) {
      // A sequence-backed default counts values; it records nothing about the session. Quoted
      // literals are blanked first, so a default text such as 'user' is no session default.
      if (!column.hasSequence() && column.defaultExpression() != null
          && SESSION.matcher(column.defaultExpression().replaceAll("'[^']*'", "''")).find()) {
        add(result, column.id(), new Source(Kind.SESSION_DEFAULT, null, null, null, true));
      }
    }
    return result;
  }

  private static void add(Map<UUID, List<Source>> result, UUID column, Source source) {
    List<Source> sources = result.computeIfAbsent(column, k -> new ArrayList<>());
    if (!sources.contains(source)) {
      sources.add(source);
    }
  }

  private static TableRef find(List<TableRef> tables, String schema, String name) {
    for (TableRef table : tables) {
      if (table.schema().equals(schema) && table.name().equals(name)) {
        return table;
      }
    }
    for (TableRef table : tables) {
      if (table.schema().equalsIgnoreCase(schema) && table.name().equalsIgnoreCase(name)) {
        return table;
      }
    }
    return null;
  }

  private static ColumnRef column(List<ColumnRef> columns, String name) {
    ColumnRef folded = null;
    for (ColumnRef column : columns) {
      if (column.name().equals(name)) {
        return column;
      }
      if (folded == null && column.name().toLowerCase(Locale.ROOT)
          .equals(name.toLowerCase(Locale.ROOT))) {
        folded = column;
      }
    }
    return folded;
  }
}
