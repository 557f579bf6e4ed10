/*
 * Builds the information_schema.COLUMNS query for one schema and decodes each row into a Column
 * record, evening out what MySQL and MariaDB report differently. decode lower-cases data_type and
 * reads EXTRA to tell stored, virtual and auto-increment columns apart. It derives an SQL default
 * expression through defaultExpression, which follows each server's way of showing defaults.
 * Column.type later turns the stored declaration into TypeFacts through the engine's
 * InnoDbNativeTypes. For that call the caller supplies the JSON flag, octets, collation, charset
 * and labels, which may differ from the row.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/// Catalog query and row decoder for the columns of one MySQL or MariaDB schema.
public final class InnoDbColumns {

    /// Types whose MySQL default is shown as a bare number rather than as text.
    private static final Set<String> NUMERIC = Set.of("tinyint", "smallint", "mediumint", "int",
            "integer", "bigint", "decimal", "numeric", "float", "double", "real", "year");

    private InnoDbColumns() {
    }

    /// One column row. rawDefault is COLUMN_DEFAULT as the server shows it, defaultExpression
    /// the default as an SQL expression; extra is EXTRA, never null.
    public record Column(boolean mysql, String name, int position, String dataType,
            String columnType, Long length, Long octets, Integer precision, Integer scale,
            Integer datetimePrecision, String charset, String collation, boolean nullable,
            String rawDefault, String defaultExpression, String generatedExpression,
            String generatedMode, boolean identity, String extra, String comment, String srid) {

        /// The type facts of the column; a MariaDB JSON column is a longtext with its validity
        /// check, and reads as json. Without labels they come from the declaration.
        public TypeFacts type(boolean json, Long octets, String collation, String charset,
                List<String> labels) {
            // The mysql flag stored on the row picks the type reader, so a Column is always read
            // with the dialect it was scanned under.
            InnoDbNativeTypes types = mysql ? InnoDbNativeTypes.MYSQL : InnoDbNativeTypes.MARIADB;
            // When json is true, both the data type and the column type become json and the
            // longtext declaration is ignored. The octets, collation and charset parameters shadow
            // the record fields of the same names, so the record's own values are not used here.
            // length, precision and scale still come from the record.
            return types.read(new RawColumn(json ? "json" : dataType, null,
                    json ? "json" : columnType, length, octets, null, precision, scale, collation,
                    charset, labels, false, null));
        }
    }

    /// One row per column of the schema bound as the only parameter, in table and position
    /// order. Only MySQL reports a spatial reference id.
    public static String scanSql(boolean mysql) {
        // The srs_id slot holds the real column on MySQL and a null literal on MariaDB, so decode
        // can always read srs_id and gets null on MariaDB.
        return """
            select table_name as table_name, column_name as column_name,
                   ordinal_position as ordinal_position, column_default as column_default,
                   is_nullable as is_nullable, data_type as data_type, column_type as column_type,
                   character_maximum_length as character_maximum_length,
                   character_octet_length as character_octet_length,
                   numeric_precision as numeric_precision, numeric_scale as numeric_scale,
                   datetime_precision as datetime_precision,
                   character_set_name as character_set_name, collation_name as collation_name,
                   extra as extra, column_comment as column_comment,
                   generation_expression as generation_expression, %s as srs_id
            from information_schema.COLUMNS
            where table_schema = ?
            order by table_name, ordinal_position
            """.formatted(mysql ? "srs_id" : "null");
    }

    public static Column decode(ResultSet row, boolean mysql) throws SQLException {
        // data_type is lower-cased so the NUMERIC and bit lookups in defaultExpression match
        // however the server spells it. data_type must not be null here.
        String dataType = row.getString("data_type").toLowerCase(Locale.ROOT);
        String extra = row.getString("extra");
        // EXTRA is turned into an empty string when null, so the contains tests below and the
        // record's extra field never see null.
        extra = extra == null ? "" : extra;
        String lower = extra.toLowerCase(Locale.ROOT);
        String raw = row.getString("column_default");
        // STORED GENERATED and PERSISTENT GENERATED both map to STORED, and VIRTUAL GENERATED maps
        // to VIRTUAL. Any other EXTRA leaves the column not generated.
        String generated = lower.contains("stored generated") || lower.contains("persistent generated")
                ? "STORED" : lower.contains("virtual generated") ? "VIRTUAL" : null;
        // A generated column gets a null default expression and keeps only its
        // generation_expression. auto_increment anywhere in EXTRA sets the identity flag.
        return new Column(mysql, row.getString("column_name"), row.getInt("ordinal_position"),
                dataType, row.getString("column_type"),
                Sql.longValue(row, "character_maximum_length"),
                Sql.longValue(row, "character_octet_length"),
                Sql.integer(row, "numeric_precision"), Sql.integer(row, "numeric_scale"),
                Sql.integer(row, "datetime_precision"), row.getString("character_set_name"),
                row.getString("collation_name"), "YES".equalsIgnoreCase(row.getString("is_nullable")),
                raw, generated != null ? null : defaultExpression(raw, dataType, lower, mysql),
                row.getString("generation_expression"), generated,
                lower.contains("auto_increment"), extra, row.getString("column_comment"),
                row.getString("srs_id"));
    }

    /// MariaDB shows a default as an expression, with NULL for none. MySQL shows the bare value,
    /// marking an expression DEFAULT_GENERATED; a text value is quoted here.
    static String defaultExpression(String raw, String dataType, String extra, boolean mysql) {
        // A null raw default gives null on both engines.
        if (raw == null) return null;
        // On MariaDB the literal NULL in any case means no default. Any other text is already an
        // expression and passes through unchanged.
        if (!mysql) return "NULL".equalsIgnoreCase(raw) ? null : raw;
        // extra arrives lower-cased from decode, so default_generated matches the server's
        // DEFAULT_GENERATED. Expression defaults, numeric types and bit are returned bare.
        if (extra.contains("default_generated") || NUMERIC.contains(dataType)
                || "bit".equals(dataType)) return raw;
        // Anything else is taken as a text value. Backslashes are doubled first, then single
        // quotes, and the result is wrapped in quotes: it's becomes 'it''s' and a\b becomes
        // 'a\\b'.
        return "'" + raw.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
