/*
 * Fills two placeholders in catalogue SQL with filters built from one shared EXISTS template. The
 * constraint filter refers to alias c and the index filter to alias i, so the surrounding queries
 * must use those aliases.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

/** Excludes unique keys and indexes that exist only for nested-table or object-table storage. */
public final class OracleStorageKeys {

    private OracleStorageKeys() {
    }

    /**
     * Only unique constraints and unique indexes are filtered. Each side passes its own test for a
     * system-generated name: 'GENERATED NAME' for constraints and 'Y' for indexes.
     */
    public static String excludeFrom(String sql) {
        return sql.replace("/* exclude storage keys */", """
                and not (c.constraint_type = 'U' and %s)
                """.strip().formatted(storageIndex("c.owner", "c.table_name", "c.index_owner",
                        "c.index_name", "c.generated = 'GENERATED NAME'")))
                .replace("/* exclude storage indexes */", """
                        and not (i.uniqueness = 'UNIQUE' and %s)
                        """.strip().formatted(storageIndex("i.table_owner", "i.table_name",
                        "i.owner", "i.index_name", "i.generated = 'Y'")));
    }

    /**
     * The five arguments are SQL expressions pasted verbatim, in order. An index column qualifies
     * if it has a generated name and is a nested table's parent column, or if it is SYS_NC_OID$ on
     * a table whose table_type is set.
     */
    private static String storageIndex(String owner, String table, String indexOwner,
            String index, String generated) {
        return """
                exists (
                    select 1 from all_ind_columns nc
                    where nc.table_owner = %s and nc.table_name = %s
                        and nc.index_owner = %s and nc.index_name = %s
                        and ((%s and exists (
                            select 1 from all_nested_tables nt
                            where nt.owner = nc.table_owner and nt.parent_table_name = nc.table_name
                                and nt.parent_table_column = nc.column_name
                        )) or (nc.column_name = 'SYS_NC_OID$' and exists (
                            select 1 from all_all_tables ot
                            where ot.owner = nc.table_owner and ot.table_name = nc.table_name
                                and ot.table_type is not null
                        )))
                )
                """.strip().formatted(owner, table, indexOwner, index, generated);
    }
}
