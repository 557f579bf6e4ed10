/*
 * Reports a column as a record LogicalType when its type is a simple object type, using the
 * attribute count as arity. withMetadata swaps the collection metadata placeholder for a
 * record_arity subquery and writes the placeholder back after it. That keeps
 * OracleCollectionTypes.withMetadata usable on the same query afterwards, so this rewrite has to
 * be applied first. read then uses record_arity to decide.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.types.LogicalType;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Object types with ordered column attributes are record values. */
public final class OracleRecordTypes {

    private OracleRecordTypes() {
    }

    /**
     * The subquery yields a count only for a final, instantiable OBJECT type with at least one
     * attribute, owned by a user the database does not maintain. Every attribute must be a NUMBER,
     * VARCHAR2, NVARCHAR2 or RAW with no modifier or owner, and text attributes also need the
     * AL32UTF8 or AL16UTF16 character sets. Otherwise the value is NULL.
     */
    public static String withMetadata(String columns) {
        return columns.replace("/* collection metadata */", """
                (select t.attributes
                 from all_types t
                 join all_users u on u.username = t.owner and u.oracle_maintained = 'N'
                 where t.owner = c.data_type_owner and t.type_name = c.data_type
                   and c.data_type_mod is null and t.typecode = 'OBJECT'
                   and t.final = 'YES' and t.instantiable = 'YES'
                   and t.attributes > 0
                   and not exists (
                       select 1 from all_type_attrs a
                       where a.owner = t.owner and a.type_name = t.type_name
                         and (a.attr_type_mod is not null or a.attr_type_owner is not null
                              or a.attr_type_name not in ('NUMBER', 'VARCHAR2', 'NVARCHAR2', 'RAW')
                              or a.attr_type_name = 'VARCHAR2' and
                                 (select value from nls_database_parameters
                                  where parameter = 'NLS_CHARACTERSET') <> 'AL32UTF8'
                              or a.attr_type_name = 'NVARCHAR2' and
                                 (select value from nls_database_parameters
                                  where parameter = 'NLS_NCHAR_CHARACTERSET') <> 'AL16UTF16')
                   )) as record_arity,
                /* collection metadata */
                """.strip());
    }

    public static LogicalType read(ResultSet row) throws SQLException {
        int arity = row.getInt("record_arity");
        // A NULL arity means the type did not qualify; wasNull is needed because getInt reports it
        // as 0.
        if (row.wasNull()) return null;
        NameRules names = EngineModels.of("oracle").names();
        String owner = row.getString("data_type_owner");
        String type = row.getString("data_type");
        // Owner and type are each quoted only when the naming rules say they are not plain.
        return LogicalType.record(arity, (names.plain(owner) ? owner : names.quote(owner))
                + "." + (names.plain(type) ? type : names.quote(type)));
    }
}
