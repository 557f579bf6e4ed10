/*
 * Lists the triggers on one schema's tables and maps each row to a Definition made of the trigger
 * name and its Details. The filter is on event_object_schema, the schema of the triggered table.
 * Details keeps trigger_schema as its own field, and the table name is exposed under the alias
 * table_name for callers to group by.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/// Catalog query and row decoder for the triggers on one schema's tables.
public final class InnoDbTriggerCatalog {

    private InnoDbTriggerCatalog() {
    }

    /// schema is the trigger's own schema; order its ACTION_ORDER among same-event triggers.
    public record Details(String schema, String timing, String event, String orientation,
            Long order, String statement) {}

    public record Definition(String name, Details details) {}

    /// One row per trigger on a table of the schema bound as the only parameter.
    public static String scanSql() {
        // Rows are sorted by table, then timing, event and action_order. Triggers on the same
        // event of a table therefore arrive in action_order.
        return """
            select event_object_table as table_name, trigger_schema as trigger_schema,
                   trigger_name as trigger_name, action_timing as action_timing,
                   event_manipulation as event_manipulation,
                   action_orientation as action_orientation, action_order as action_order,
                   action_statement as action_statement
            from information_schema.TRIGGERS
            where event_object_schema = ?
            order by event_object_table, action_timing, event_manipulation, action_order
            """;
    }

    /**
     * action_order goes through Sql.longValue, whose result may be null, which is why order is a
     * Long.
     */
    public static Definition scanTrigger(ResultSet row) throws SQLException {
        return new Definition(row.getString("trigger_name"), new Details(
                row.getString("trigger_schema"), row.getString("action_timing"),
                row.getString("event_manipulation"), row.getString("action_orientation"),
                Sql.longValue(row, "action_order"), row.getString("action_statement")));
    }
}
