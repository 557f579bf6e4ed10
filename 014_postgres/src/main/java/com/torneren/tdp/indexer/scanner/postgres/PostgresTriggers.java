/*
 * Turns raw pg_trigger catalog values into the scanner's Trigger model. timing, events and
 * rowLevel decode the tgtype bitmask, and enabled and firing decode tgenabled. trigger combines
 * them with TriggerBodies' parse of the function source into one Trigger with its write targets
 * and extras.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.indexer.spi.model.Extras;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.trigger.TriggerBodies;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The Postgres-only vocabulary of trigger introspection. */
final class PostgresTriggers {

    // pg_trigger.tgtype bit flags.
    private static final int ROW = 1 << 0;
    private static final int BEFORE = 1 << 1;
    private static final int INSERT = 1 << 2;
    private static final int DELETE = 1 << 3;
    private static final int UPDATE = 1 << 4;
    private static final int TRUNCATE = 1 << 5;
    private static final int INSTEAD = 1 << 6;

    /**
     * Only function source in these languages is passed to the parser; any other language gives
     * parse a null source.
     */
    private static final Set<String> READABLE = Set.of("plpgsql", "sql");

    private PostgresTriggers() {
    }

    static String timing(int tgtype) {
        // INSTEAD is checked first, so it wins even when the BEFORE bit is also set; with neither
        // bit set the timing is AFTER.
        if ((tgtype & INSTEAD) != 0) {
            return "INSTEAD OF";
        }
        return (tgtype & BEFORE) != 0 ? "BEFORE" : "AFTER";
    }

    /**
     * Events come out in fixed order whatever the bit positions; for example tgtype 23
     * (ROW+BEFORE+INSERT+UPDATE) yields [INSERT, UPDATE].
     */
    static List<String> events(int tgtype) {
        var out = new ArrayList<String>();
        if ((tgtype & INSERT) != 0) {
            out.add("INSERT");
        }
        if ((tgtype & UPDATE) != 0) {
            out.add("UPDATE");
        }
        if ((tgtype & DELETE) != 0) {
            out.add("DELETE");
        }
        if ((tgtype & TRUNCATE) != 0) {
            out.add("TRUNCATE");
        }
        return out;
    }

    static boolean rowLevel(int tgtype) {
        return (tgtype & ROW) != 0;
    }

    /** 'O' origin, 'D' disabled, 'R' replica, 'A' always. */
    static boolean enabled(String tgenabled) {
        // Any value except "D", including null, counts as enabled.
        return !"D".equals(tgenabled);
    }

    static String firing(String tgenabled) {
        // Null is mapped to "" because a switch on a null String throws NullPointerException; 'O',
        // 'D' and unknown codes give null.
        return switch (tgenabled == null ? "" : tgenabled) {
            case "R" -> "REPLICA";
            case "A" -> "ALWAYS";
            default -> null;
        };
    }

    static Trigger trigger(String schema, String table, String name, int tgtype, String tgenabled,
            boolean constraintTrigger, String function, String language, String source,
            String nativeId, String comment) {
        boolean readable = language != null && READABLE.contains(language) && source != null;
        TriggerBodies.Result body = TriggerBodies.parse(readable ? source : null,
                TriggerBodies.Dialect.POSTGRES, schema, "NEW");
        // A copy, so the column writes appended below don't change the parser's list.
        var writes = new ArrayList<TriggerWrite>(body.tables());
        // Only row-level BEFORE triggers change the stored row through assignments to NEW, so only
        // then do NEW columns count as writes to the trigger's own table.
        if (rowLevel(tgtype) && "BEFORE".equals(timing(tgtype))) {
            for (String col : body.newColumns()) {
                writes.add(TriggerWrite.column(schema, table, col));
            }
        }
        return new Trigger(schema, table, name, timing(tgtype), events(tgtype), rowLevel(tgtype),
                enabled(tgenabled), writes, body.complete(), nativeId, comment,
                Extras.of("function", function,
                        "language", language,
                        "firing", firing(tgenabled),
                        "constraint_trigger", constraintTrigger ? "true" : null));
    }
}
