/*
 * Lists the triggers on one owner's tables and decodes each row into a Definition. The Definition
 * pairs the trigger's identity and enabled state with its raw type, event, REFERENCING clause,
 * action type and body text. schema passes scanTrigger to OracleReadOptions.list, so the statement
 * is closed before the list is returned and the rows keep the query's order.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Catalog query and row decoder for the triggers on one owner's tables. */
public final class OracleTriggerCatalog {

    private OracleTriggerCatalog() {
    }

    /** The trigger and its table, each with its owner, and whether the trigger is enabled. */
    public record State(QualifiedName trigger, QualifiedName table, boolean enabled) {}

    /**
     * One trigger. type is ALL_TRIGGERS.TRIGGER_TYPE (BEFORE EACH ROW, COMPOUND, ...), event the
     * triggering event (INSERT OR UPDATE, ...), rowSection whether a compound trigger has a row
     * section, referencing the REFERENCING clause and actionType PL/SQL or CALL.
     */
    public record Definition(State state, String type, String event, boolean rowSection,
            String referencing, String actionType, String body) {}

    /**
     * One row per trigger on a table of the owner bound as the only parameter. The body is LONG,
     * so it is selected last.
     */
    public static String scanSql() {
        // row_section is Y when any of the three row-level columns is YES. The filter is on
        // table_owner, not on the trigger's owner. Triggers owned by another schema on this
        // owner's tables are therefore included, and ordering by t.owner next groups them within
        // each table.
        return """
            select t.owner as trigger_owner, t.trigger_name as trigger_name,
                   t.table_owner as table_owner, t.table_name as table_name,
                   t.trigger_type as trigger_type, t.triggering_event as triggering_event,
                   case when t.before_row = 'YES' or t.after_row = 'YES' or t.instead_of_row = 'YES'
                        then 'Y' else 'N' end as row_section,
                   t.referencing_names as referencing_names, t.status as status,
                   t.action_type as action_type, t.trigger_body as trigger_body
            from all_triggers t
            where t.table_owner = ? and t.base_object_type = 'TABLE'
            order by t.table_name, t.owner, t.trigger_name
            """;
    }

    public static Definition scanTrigger(ResultSet row) throws SQLException {
        // enabled is true only for the status ENABLED. Any other status, including null, makes it
        // false.
        var state = new State(QualifiedName.of(row.getString("trigger_owner"), row.getString("trigger_name")),
            QualifiedName.of(row.getString("table_owner"), row.getString("table_name")),
            "ENABLED".equals(row.getString("status")));
        // rowSection compares against the Y the query computes. The type, event, referencing and
        // body columns are kept as their raw strings.
        return new Definition(state, row.getString("trigger_type"), row.getString("triggering_event"),
            "Y".equals(row.getString("row_section")), row.getString("referencing_names"),
            row.getString("action_type"), row.getString("trigger_body"));
    }

    public static List<Definition> schema(Connection connection, String owner,
            OracleReadOptions options) throws SQLException {
        // "triggers" is the step name the timing callback receives, and the owner fills the
        // query's single ? parameter.
        return options.list(connection, "triggers", scanSql(), List.of(owner),
            OracleTriggerCatalog::scanTrigger);
    }
}
