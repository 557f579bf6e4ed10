/*
 * Lists the triggers a user defined on the tables of one schema, along with each trigger
 * function's qualified name, language and source text. scanTrigger decodes one row into a
 * Definition, with the raw tgtype bits and the function facts kept together in ScanDetails.
 * Turning tgtype into timing and events is left to the caller.
 */
package com.torneren.tdp.dbcatalog.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Catalog query and row decoder for the user triggers of one schema's tables. */
public final class PostgresTriggerCatalog {

    private PostgresTriggerCatalog() {
    }

    /** tgtype bits, the trigger function and its body. */
    public record ScanDetails(int type, String function, String language, String source,
            String nativeId, String comment) {}

    /** firingMode is pg_trigger.tgenabled. */
    public record Definition(String name, String firingMode, boolean constraintTrigger,
            ScanDetails details) {}

    /**
     * One row per trigger; the schema is the first parameter and {{table_filter}} narrows the
     * tables (alias c).
     */
    public static String scanSql() {
        // not tgisinternal leaves out the triggers the server creates for itself, such as those
        // behind foreign keys. A nonzero tgconstraint marks a constraint trigger. quote_ident adds
        // quotes to each part of the function name only where its spelling requires them. tgtype
        // is cast to int so that getInt reads it directly.
        return """
            select c.relname as table_name, t.tgname as trigger_name, t.oid::text as native_id,
                   t.tgtype::int as trigger_type, t.tgenabled::text as firing_mode,
                   t.tgconstraint <> 0 as constraint_trigger,
                   pg_catalog.quote_ident(fn.nspname) || '.' || pg_catalog.quote_ident(p.proname)
                       as function_name,
                   l.lanname as language, p.prosrc as source,
                   pg_catalog.obj_description(t.oid, 'pg_trigger') as trigger_comment
            from pg_catalog.pg_trigger t
            join pg_catalog.pg_class c on c.oid = t.tgrelid
            join pg_catalog.pg_namespace n on n.oid = c.relnamespace
            join pg_catalog.pg_proc p on p.oid = t.tgfoid
            join pg_catalog.pg_namespace fn on fn.oid = p.pronamespace
            join pg_catalog.pg_language l on l.oid = p.prolang
            where n.nspname = ? and not t.tgisinternal {{table_filter}}
            order by c.relname, t.tgname
            """;
    }

    public static Definition scanTrigger(ResultSet row) throws SQLException {
        // table_name is selected for ordering and filtering but is not kept in the Definition.
        return new Definition(row.getString("trigger_name"), row.getString("firing_mode"),
            row.getBoolean("constraint_trigger"),
            new ScanDetails(row.getInt("trigger_type"), row.getString("function_name"),
                row.getString("language"), row.getString("source"), row.getString("native_id"),
                row.getString("trigger_comment")));
    }
}
