/*
 * Lists every index of a schema as one row per index part, and regroups those rows into whole
 * index definitions. The query sorts by table, index and position, and Collector depends on that
 * order. It starts a new Definition whenever the table or index name changes, and passes the
 * finished one to a sink. The caller must call finish after the last row, or the final index is
 * never delivered.
 */
package com.torneren.tdp.dbcatalog.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Catalog query for index parts, and a collector that assembles them into indexes. */
public final class PostgresIndexes {

    private PostgresIndexes() {
    }

    /** One index part: a column or, when column is null, an expression. */
    public record Part(String column, String expression, boolean descending, boolean included) {}

    /**
     * parts is the mutable list owned by the Collector. It keeps growing after the record is
     * built, until the next index starts.
     */
    public record Definition(PostgresRelations.Name table, String name, boolean unique,
            boolean valid, String method, String predicate, List<Part> parts,
            String backingConstraint, boolean nullsNotDistinct, String exclusionDefinition,
            String nativeId, String comment) {}

    /**
     * One row per index part, ordered by table, index and position; the schema is the first
     * parameter and {{table_filter}} narrows the tables (alias c). nulls-not-distinct is read
     * through JSON so that servers without the column read false.
     */
    public static String scanSql() {
        // Each indkey entry gives one row, with ord numbered from 1. Entries past indnkeyatts are
        // INCLUDE columns, and attnum 0 marks an expression, so the attribute join yields no name
        // and pg_get_indexdef supplies the text. indoption is indexed from zero, hence ord - 1,
        // and bit 1 is DESC. Included columns have no indoption entry, and the coalesce turns that
        // null into false. For example, child_note_lower yields lower(note) as a key part, then
        // parent_id marked as included.
        return """
            select n.nspname as table_schema, c.relname as table_name, ic.relname as index_name,
                   ic.oid::text as native_id, i.indisunique as is_unique, i.indisvalid as is_valid,
                   am.amname as method, pg_catalog.pg_get_expr(i.indpred, i.indrelid) as predicate,
                   coalesce((pg_catalog.to_jsonb(i) ->> 'indnullsnotdistinct')::boolean, false)
                       as nulls_not_distinct,
                   con.conname as backing_constraint,
                   case when con.contype = 'x' then pg_catalog.pg_get_constraintdef(con.oid) end
                       as exclusion_definition,
                   pg_catalog.obj_description(ic.oid, 'pg_class') as index_comment,
                   k.ord > i.indnkeyatts as included, a.attname as column_name,
                   case when k.attnum = 0
                        then pg_catalog.pg_get_indexdef(i.indexrelid, k.ord::int, true) end
                       as expression,
                   coalesce((i.indoption[k.ord - 1] & 1) = 1, false) as descending
            from pg_catalog.pg_index i
            join pg_catalog.pg_class ic on ic.oid = i.indexrelid
            join pg_catalog.pg_class c on c.oid = i.indrelid
            join pg_catalog.pg_namespace n on n.oid = c.relnamespace
            join pg_catalog.pg_am am on am.oid = ic.relam
            left join pg_catalog.pg_constraint con
              on con.conindid = i.indexrelid and con.conrelid = i.indrelid
                 and con.contype in ('p', 'u', 'x')
            cross join lateral unnest(i.indkey::int2[]) with ordinality k(attnum, ord)
            left join pg_catalog.pg_attribute a
              on a.attrelid = c.oid and a.attnum = k.attnum and k.attnum > 0
            where n.nspname = ? {{table_filter}}
            order by c.relname, ic.relname, k.ord
            """;
    }

    /** Gathers consecutive part rows of one index and hands each finished index on. */
    public static final class Collector {

        /**
         * The sink receives each index once, as soon as its last part row has gone by.
         */
        private final Consumer<Definition> sink;
        /**
         * current is the index being gathered and is null between indexes. parts is the same list
         * object that current holds.
         */
        private Definition current;
        private List<Part> parts;

        public Collector(Consumer<Definition> sink) {
            this.sink = sink;
        }

        /**
         * Only the table and index names are compared, not the schema, so this relies on the query
         * covering a single schema.
         */
        public void add(ResultSet row) throws SQLException {
            String table = row.getString("table_name");
            String name = row.getString("index_name");
            if (current == null || !current.table().name().equals(table)
                    || !current.name().equals(name)) {
                // finish flushes the previous index before the new one replaces it. A fresh list
                // is then needed, because the flushed Definition still holds the old one.
                finish();
                parts = new ArrayList<>();
                current = new Definition(
                    new PostgresRelations.Name(row.getString("table_schema"), table), name,
                    row.getBoolean("is_unique"), row.getBoolean("is_valid"),
                    row.getString("method"), row.getString("predicate"), parts,
                    row.getString("backing_constraint"), row.getBoolean("nulls_not_distinct"),
                    row.getString("exclusion_definition"), row.getString("native_id"),
                    row.getString("index_comment"));
            }
            // Appending here also extends current's parts, since the record holds this same list.
            parts.add(new Part(row.getString("column_name"), row.getString("expression"),
                row.getBoolean("descending"), row.getBoolean("included")));
        }

        /** Hands on the index still being gathered, if any. */
        public void finish() {
            // current is cleared, so a second call delivers nothing twice.
            if (current != null) sink.accept(current);
            current = null;
        }
    }
}
