/*
 * Builds a Trigger from one MySQL-family trigger catalog row. The body text is parsed once, and
 * its result supplies both the tables the trigger writes and, for BEFORE row triggers, the NEW
 * columns it assigns. Every call yields exactly one event, and the parser's completeness flag is
 * carried onto the Trigger.
 */
package com.torneren.tdp.indexer.scanner.innodb;

import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.trigger.TriggerBodies;

import java.util.ArrayList;
import java.util.List;

/// The InnoDB-family vocabulary of trigger introspection: one event per trigger, row level.
final class InnoDbTriggers {

    private InnoDbTriggers() {
    }

    /// Builds a trigger from its catalog row. Unqualified tables in the body belong to the
    /// trigger's own schema; NEW assignments in a BEFORE row trigger write the table's row.
    static Trigger trigger(String schema, String table, String triggerSchema, String name,
            String timing, String event, String orientation, Long order, String statement) {
        // Two schemas take part. The body is resolved against triggerSchema, while the table
        // owning the trigger is schema. "NEW" names the row pseudo-record, and columns assigned
        // through it come back in newColumns.
        TriggerBodies.Result body = TriggerBodies.parse(statement, TriggerBodies.Dialect.MYSQL,
                triggerSchema, "NEW");
        boolean rowLevel = "ROW".equalsIgnoreCase(orientation);
        var writes = new ArrayList<TriggerWrite>(body.tables());
        // Example: a BEFORE INSERT row trigger whose body is set new.note = upper(new.note) gets a
        // column write for note in its own table. An AFTER trigger never gets these column writes.
        // Timing and orientation match in any letter case.
        if (rowLevel && "BEFORE".equalsIgnoreCase(timing)) {
            for (String column : body.newColumns()) {
                writes.add(TriggerWrite.column(schema, table, column));
            }
        }
        // The event is wrapped as a one-element list. A null order passes null to Extras rather
        // than failing on toString.
        return new Trigger(schema, table, name, timing, List.of(event), rowLevel, true, writes,
                body.complete(), null, null,
                Extras.of("action_order", order == null ? null : order.toString()));
    }
}
