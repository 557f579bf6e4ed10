/*
 * Supplies the SQL that lists one owner's columns from ALL_TAB_COLS, and the decoder for each row
 * it returns. The caller runs schema twice, once with typed and once without. One query returns
 * columns of owner-qualified types with extra record and collection metadata; the other returns
 * built-in-type columns with null placeholders for those columns. observe turns each row into a
 * RawColumn declaration, then reads the type facts from that declaration together with the same
 * row.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.oracle.OracleCollectionTypes;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.engine.oracle.OracleRecordTypes;
import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Catalog query and row decoder for the columns of one owner's relations. */
public final class OracleColumns {

    /** Stands in for the record and collection metadata where no column has a typed owner. */
    private static final String NO_METADATA = """
            null as record_arity, null as coll_form, null as coll_limit, null as coll_element,
            null as coll_precision, null as coll_scale, null as coll_length,
            null as coll_char_used, null as coll_charset,
            """.strip();

    private OracleColumns() {
    }

    /** One decoded column: its declaration as the dictionary gives it, and its type facts. */
    public record Observation(RawColumn declaration, TypeFacts type) {}

    /**
     * One row per user column of the owner bound as the only parameter. With typed, only columns
     * of owner-qualified types (object, collection, REF, XMLTYPE and the like), with their record
     * and collection metadata; otherwise only columns of built-in types. Defaults are not read
     * here, in any release, since ALL_TAB_COLS carries them as LONG before release 23: the
     * caller's defaultText switch applies to {@link OracleDefaults} alone.
     */
    public static String schema(boolean defaultText, boolean typed) {
        // The first %s fills the custom_uri_subtypes expression. The second %s makes the
        // data_type_owner test select typed or built-in columns, so the two variants never return
        // the same column. user_generated = 'YES' drops system-generated hidden columns. Ordering
        // by internal_column_id keeps each table's columns in dictionary order.
        String sql = """
            select c.table_name as table_name, c.column_name as column_name,
                   c.data_type as data_type, c.data_type_mod as data_type_mod,
                   c.data_type_owner as data_type_owner, c.data_length as data_length,
                   c.data_precision as data_precision, c.data_scale as data_scale,
                   c.char_length as char_length, c.char_used as char_used,
                   c.nullable as nullable, c.column_id as column_id,
                   c.internal_column_id as internal_column_id, c.hidden_column as hidden_column,
                   c.virtual_column as virtual_column, c.identity_column as identity_column,
                   c.default_on_null as default_on_null,
                   c.character_set_name as character_set_name, c.collation as collation,
                   /* collection metadata */
                   %s as custom_uri_subtypes
            from all_tab_cols c
            /* collection join */
            where c.owner = ? and c.user_generated = 'YES' and c.data_type_owner is %s
            order by c.table_name, c.internal_column_id
            """.formatted(OracleNativeTypes.customUriSubtypesSql(), typed ? "not null" : "null");
        // Both branches deal with the two marker comments. The typed branch hands the SQL, markers
        // intact, to the record helper and then the collection helper. The untyped branch replaces
        // the metadata marker with NO_METADATA, whose trailing comma keeps the select list valid
        // before custom_uri_subtypes, and removes the join marker.
        return typed
            ? OracleCollectionTypes.withMetadata(OracleRecordTypes.withMetadata(sql))
            : sql.replace("/* collection metadata */", NO_METADATA).replace("/* collection join */", "");
    }

    /** Decodes one column row; charset is the resolved character set name, or null. */
    public static Observation observe(ResultSet row, String charset) throws SQLException {
        // A char_length of 0, as on non-character columns, is stored as null, the same as a
        // missing value.
        Long charLength = Sql.longValue(row, "char_length");
        RawColumn declaration = new RawColumn(row.getString("data_type"),
            row.getString("data_type_owner"), null, charLength == null || charLength == 0 ? null : charLength,
            Sql.longValue(row, "data_length"), row.getString("char_used"),
            Sql.integer(row, "data_precision"), Sql.integer(row, "data_scale"),
            row.getString("collation"), charset, null, false, null);
        // The type reader gets the row as well as the declaration, so it can use query columns
        // that RawColumn does not carry.
        return new Observation(declaration, OracleNativeTypes.INSTANCE.read(declaration, row));
    }
}
