/*
 * Extends an Oracle column catalogue query with collection-type columns, turns each result row
 * into a collection LogicalType, and round-trips a CollectionSpec through a string map.
 * withMetadata must rewrite the query before read runs, since read expects its coll_* columns as
 * well as data_type_owner and data_type. extras writes exactly the keys that readExtras reads
 * back.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.LogicalType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OracleCollectionTypes {

    private OracleCollectionTypes() {
    }

    /**
     * The inserted select list ends with a comma, so another column must follow the placeholder.
     * The join matches only collections whose column and element types have no modifier and whose
     * element has no owner; other rows get a null coll_form. The case expression turns the
     * element's charset category into the database's actual character set name.
     */
    public static String withMetadata(String columns) {
        return columns.replace("/* collection metadata */", """
                ct.coll_type as coll_form,
                ct.upper_bound as coll_limit,
                ct.elem_type_name as coll_element,
                ct.precision as coll_precision,
                ct.scale as coll_scale,
                ct.length as coll_length,
                ct.char_used as coll_char_used,
                case ct.character_set_name
                    when 'CHAR_CS' then
                        (select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET')
                    when 'NCHAR_CS' then
                        (select value from nls_database_parameters where parameter = 'NLS_NCHAR_CHARACTERSET')
                end as coll_charset,
                """.strip()).replace("/* collection join */", """
                left join all_coll_types ct
                    on ct.owner = c.data_type_owner and ct.type_name = c.data_type
                    and c.data_type_mod is null and ct.elem_type_mod is null
                    and ct.elem_type_owner is null
                """.strip());
    }

    public static LogicalType read(ResultSet column) throws SQLException {
        // The case null branch is needed because a switch on a null string would otherwise throw;
        // unknown or missing forms yield null.
        CollectionSpec.Form form = switch (column.getString("coll_form")) {
            case "VARYING ARRAY" -> CollectionSpec.Form.ORDERED;
            case "TABLE" -> CollectionSpec.Form.MULTISET;
            case null, default -> null;
        };
        if (form == null) return null;
        Integer limit = number(column, "coll_limit");
        // A varying array without an upper bound is rejected, while a nested table may have a null
        // limit.
        if (form == CollectionSpec.Form.ORDERED && limit == null) return null;
        String element = column.getString("coll_element");
        final CollectionSpec spec;
        // NUMBER elements carry precision and scale; text elements carry a length and unit
        // instead.
        if ("NUMBER".equals(element)) {
            spec = new CollectionSpec(form, CollectionSpec.Element.DECIMAL, limit,
                    number(column, "coll_precision"), number(column, "coll_scale"), null, null);
        } else {
            String charset = column.getString("coll_charset");
            // Only VARCHAR2 under AL32UTF8 and NVARCHAR2 under AL16UTF16 are accepted; char_used
            // 'C' means the length counts characters, so it maps to code points, and anything else
            // means bytes.
            CollectionSpec.LengthUnit unit = switch (element) {
                case String name when name.equals("VARCHAR2") && "AL32UTF8".equals(charset) ->
                        "C".equals(column.getString("coll_char_used"))
                                ? CollectionSpec.LengthUnit.CODE_POINTS : CollectionSpec.LengthUnit.UTF8_BYTES;
                case String name when name.equals("NVARCHAR2") && "AL16UTF16".equals(charset) ->
                        CollectionSpec.LengthUnit.UTF16_UNITS;
                case null, default -> null;
            };
            Integer length = number(column, "coll_length");
            // An unsupported element type or a missing length makes the column not a collection.
            if (unit == null || length == null) return null;
            spec = new CollectionSpec(form, CollectionSpec.Element.TEXT, limit,
                    null, null, length, unit);
        }
        // The type name is owner.type, each part quoted only when the Oracle naming rules say it
        // is not plain.
        NameRules names = EngineModels.of("oracle").names();
        String owner = column.getString("data_type_owner");
        String type = column.getString("data_type");
        return LogicalType.collection(spec, (names.plain(owner) ? owner : names.quote(owner))
                + "." + (names.plain(type) ? type : names.quote(type)));
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells an absent value from a real zero.
     */
    private static Integer number(ResultSet row, String column) throws SQLException {
        int value = row.getInt(column);
        return row.wasNull() ? null : value;
    }

    /**
     * A null spec gives an empty map; null fields are left out and enums are stored by name.
     */
    public static Map<String, String> extras(CollectionSpec spec) {
        if (spec == null) return Map.of();
        LinkedHashMap<String, String> extras = new LinkedHashMap<>();
        extras.put("collection_form", spec.form().name());
        extras.put("collection_element", spec.element().name());
        if (spec.maxElements() != null) extras.put("collection_limit", spec.maxElements().toString());
        if (spec.precision() != null) extras.put("collection_precision", spec.precision().toString());
        if (spec.scale() != null) extras.put("collection_scale", spec.scale().toString());
        if (spec.textLength() != null) extras.put("collection_length", spec.textLength().toString());
        if (spec.lengthUnit() != null) extras.put("collection_length_unit", spec.lengthUnit().name());
        return Map.copyOf(extras);
    }

    /**
     * When a form is present, collection_element must be too, or valueOf(null) throws; unknown
     * enum names or non-numeric values also throw.
     */
    public static CollectionSpec readExtras(Map<String, String> extras) {
        String form = extras.get("collection_form");
        if (form == null) return null;
        return new CollectionSpec(CollectionSpec.Form.valueOf(form),
                CollectionSpec.Element.valueOf(extras.get("collection_element")),
                number(extras, "collection_limit"), number(extras, "collection_precision"),
                number(extras, "collection_scale"), number(extras, "collection_length"),
                extras.containsKey("collection_length_unit")
                        ? CollectionSpec.LengthUnit.valueOf(extras.get("collection_length_unit")) : null);
    }

    private static Integer number(Map<String, String> extras, String key) {
        return extras.containsKey(key) ? Integer.valueOf(extras.get(key)) : null;
    }
}
