/*
 * Lists an owner's tables, views and materialized views with one query and decodes every row into
 * a flat Definition. The query joins each object to its table, external-table, view and comment
 * rows. schema passes scanRelation to OracleReadOptions.list, so the result follows the query's
 * name order. The trigger and row-security flags are computed in SQL as Y or N and turned into
 * booleans while decoding.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Catalog query and row decoder for the tables, views and materialized views of one owner. */
public final class OracleRelations {

    private OracleRelations() {
    }

    /**
     * One relation. objectType is ALL_OBJECTS.OBJECT_TYPE; text is the view text up to 4000
     * bytes and textLength its full length (views only); temporary and external are Y or N,
     * partitioned YES or NO, iotType null or IOT (tables only).
     */
    public record Definition(String name, String objectType, String nativeId, String comment,
            String text, Long textLength, String temporary, String external, String partitioned,
            String iotType, boolean hasTriggers, boolean rowSecurity) {}

    /**
     * One row per relation of the owner bound as the only parameter. Secondary, recycle-bin,
     * nested, IOT overflow and mapping tables and the container tables of materialized views are
     * left out.
     */
    public static String scanSql() {
        // The joins to all_tables, all_external_tables and all_views are conditioned on
        // object_type. Only the matching kind gets those columns, and for the others they read
        // null. For the same reason, the nested and iot_type filters also accept null, so views
        // and materialized views pass them. coalesce takes the all_tab_comments comment first and
        // falls back to the materialized-view comment. external is Y whenever an
        // all_external_tables row matched. has_triggers counts only triggers whose base object is
        // a table.
        return """
            select o.object_name as table_name, o.object_type as object_type,
                   to_char(o.object_id) as native_id,
                   coalesce(tc.comments, mc.comments) as table_comment,
                   v.text_vc as view_text, v.text_length as text_length,
                   t.temporary as temporary, t.partitioned as partitioned, t.iot_type as iot_type,
                   case when x.table_name is not null then 'Y' else 'N' end as external,
                   case when exists (
                       select 1 from all_triggers tr
                       where tr.table_owner = o.owner and tr.table_name = o.object_name
                         and tr.base_object_type = 'TABLE'
                   ) then 'Y' else 'N' end as has_triggers,
                   case when exists (
                       select 1 from all_policies p
                       where p.object_owner = o.owner and p.object_name = o.object_name
                   ) then 'Y' else 'N' end as row_security
            from all_objects o
            left join all_tables t on t.owner = o.owner and t.table_name = o.object_name
                and o.object_type = 'TABLE'
            left join all_external_tables x on x.owner = o.owner and x.table_name = o.object_name
                and o.object_type = 'TABLE'
            left join all_views v on v.owner = o.owner and v.view_name = o.object_name
                and o.object_type = 'VIEW'
            left join all_tab_comments tc on tc.owner = o.owner and tc.table_name = o.object_name
            left join all_mview_comments mc on mc.owner = o.owner and mc.mview_name = o.object_name
                and o.object_type = 'MATERIALIZED VIEW'
            where o.owner = ? and o.object_type in ('TABLE', 'VIEW', 'MATERIALIZED VIEW')
              and o.secondary = 'N' and o.object_name not like 'BIN$%'
              and (t.nested is null or t.nested = 'NO')
              and (t.iot_type is null or t.iot_type = 'IOT')
              and not (o.object_type = 'TABLE' and exists (
                  select 1 from all_mviews m
                  where m.owner = o.owner and m.container_name = o.object_name))
            order by o.object_name
            """;
    }

    /**
     * Only has_triggers and row_security are converted to booleans. The other flag columns stay as
     * the Y/N or YES/NO strings the query returns.
     */
    public static Definition scanRelation(ResultSet row) throws SQLException {
        return new Definition(row.getString("table_name"), row.getString("object_type"),
            row.getString("native_id"), row.getString("table_comment"),
            row.getString("view_text"), Sql.longValue(row, "text_length"),
            row.getString("temporary"), row.getString("external"),
            row.getString("partitioned"), row.getString("iot_type"),
            "Y".equals(row.getString("has_triggers")), "Y".equals(row.getString("row_security")));
    }

    /** The relations of one owner, in name order. */
    public static List<Definition> schema(Connection connection, String owner,
            OracleReadOptions options) throws SQLException {
        // "relations" is the step name reported to the timing callback, and the owner fills the
        // query's single ? parameter.
        return options.list(connection, "relations", scanSql(), List.of(owner),
            OracleRelations::scanRelation);
    }
}
