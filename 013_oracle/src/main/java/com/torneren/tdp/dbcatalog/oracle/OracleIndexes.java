/*
 * Lists the indexes on one owner's tables and decodes each row into a Definition. Its key parts
 * come from an OracleIndexColumns loaded beforehand, and its object id comes from a
 * caller-supplied lookup. The query text passes through OracleStorageKeys.excludeFrom before it
 * runs. Indexes without visible parts are dropped, and ids are fetched only for the kept ones,
 * after the row loop has finished and the statement is closed.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleStorageKeys;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

/** Catalog query and row decoder for the indexes on one owner's tables. */
public final class OracleIndexes {

    private OracleIndexes() {
    }

    /** One key part: a column, or for a function-based part its expression text as well. */
    public record Part(String column, String expression, boolean descending) {}

    /**
     * One index. method is btree, bitmap or domain (with _reverse for reverse-key indexes);
     * valid is false for unusable indexes and disabled function-based ones.
     */
    public record Definition(QualifiedName table, QualifiedName index, boolean unique, boolean valid,
            String method, boolean generatedName, String nativeId, List<Part> parts) {}

    /**
     * One row per index on the tables of the owner bound as the only parameter. LOB and cluster
     * indexes, recycle-bin indexes, and unique indexes kept only for nested-table or object-table
     * storage are left out.
     */
    public static String scanSql() {
        return OracleStorageKeys.excludeFrom("""
            select i.owner as index_owner, i.index_name as index_name,
                   i.table_owner as table_owner, i.table_name as table_name,
                   i.uniqueness as uniqueness, i.status as status, i.index_type as index_type,
                   i.funcidx_status as funcidx_status, i.generated as generated
            from all_indexes i
            where i.table_owner = ? and i.table_type = 'TABLE' and i.dropped = 'NO'
              and i.index_type not in ('LOB', 'CLUSTER')
              /* exclude storage indexes */
            order by i.table_name, i.index_name
            """);
    }

    /** Maps ALL_INDEXES.INDEX_TYPE to the index method. */
    static String method(String indexType) {
        // A null index type becomes "", which matches nothing and ends up as btree with no suffix.
        String type = indexType == null ? "" : indexType;
        // BITMAP is tested before DOMAIN, so a type containing both becomes bitmap. For example,
        // "FUNCTION-BASED NORMAL" contains neither and becomes btree.
        String method = type.contains("BITMAP") ? "bitmap" : type.contains("DOMAIN") ? "domain" : "btree";
        // Worked cases: "NORMAL/REV" gives btree_reverse, "BITMAP" gives bitmap, and "DOMAIN"
        // gives domain.
        return type.endsWith("/REV") ? method + "_reverse" : method;
    }

    /**
     * The indexes of one owner's tables whose parts are visible, each with its parts from
     * indexColumns and its object id from ids.
     */
    public static List<Definition> schema(Connection connection, String owner,
            OracleReadOptions options, OracleIndexColumns indexColumns,
            Function<QualifiedName, String> ids) throws SQLException {
        // Each row's parts come from indexColumns.parts, so an index whose parts were not loaded
        // gets an empty list. It is filtered out after the query. Every kept Definition is rebuilt
        // with ids.apply(index) in place of the null nativeId. ids is therefore called once per
        // kept index and never for a dropped one.
        List<Definition> all = options.list(connection, "indexes", scanSql(), List.of(owner), row -> {
            var index = QualifiedName.of(row.getString("index_owner"), row.getString("index_name"));
            String status = row.getString("status");
            // valid is false when status is UNUSABLE or funcidx_status is DISABLED. A null
            // funcidx_status leaves it true.
            return new Definition(QualifiedName.of(row.getString("table_owner"), row.getString("table_name")),
                index, "UNIQUE".equals(row.getString("uniqueness")),
                !"UNUSABLE".equals(status) && !"DISABLED".equals(row.getString("funcidx_status")),
                method(row.getString("index_type")), "Y".equals(row.getString("generated")), null,
                indexColumns.parts(index));
        });
        // Object ids are looked up after the statement is closed, since the lookup may query.
        return all.stream().filter(definition -> !definition.parts().isEmpty())
            .map(d -> new Definition(d.table(), d.index(), d.unique(), d.valid(), d.method(),
                d.generatedName(), ids.apply(d.index()), d.parts()))
            .toList();
    }
}
