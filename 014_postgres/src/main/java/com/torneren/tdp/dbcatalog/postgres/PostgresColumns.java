package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresCompositeTypes;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.indexer.spi.jdbc.Sql;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.List;

/** Catalog query and row decoder for the columns of one schema's relations. */
public final class PostgresColumns {

    private static final EngineModel MODEL = EngineModels.of("postgresql");

    private PostgresColumns() {
    }

    /** A sequence named by schema and name. */
    public record SequenceName(String schema, String name) {}

    /**
     * One decoded column. baseType is the type name under any domain, typeModifier its
     * modifier, and moneyScale the server's money scale for money columns.
     */
    public record Observation(ColumnModel column, String nativeId, TypeFacts type, String baseType,
            int typeModifier, Integer moneyScale, String domainName, String generatedMode,
            String enumLabelsHash, SequenceName sequence) {}

    /**
     * One row per column in table and position order; the schema is the first parameter and
     * {{table_filter}} narrows the tables (alias c). A domain's base type is bt, the declared
     * type t.
     */
    public static String scanSql() {
        return PostgresCompositeTypes.withMetadata("""
            select n.nspname as table_schema, c.relname as table_name, a.attname as column_name, a.attnum::int as position,
                   c.oid::text || '.' || a.attnum::text as native_id, a.attnotnull as not_null,
                   a.attgenerated::text as generated, a.attidentity::text as identity,
                   pg_catalog.pg_get_expr(ad.adbin, ad.adrelid) as expression,
                   coalesce(bt.typname, t.typname) as base_type,
                   coalesce(btn.nspname, tn.nspname) as type_schema,
                   pg_catalog.format_type(coalesce(bt.oid, t.oid),
                       case when t.typtype = 'd' then t.typtypmod else a.atttypmod end)
                       as declared_type,
                   case when t.typtype = 'd' then t.typtypmod else a.atttypmod end
                       as type_modifier,
                   case when t.typtype = 'd' then t.typname end as domain_name,
                   coalesce(bt.typtype, t.typtype)::text as type_kind,
                   coalesce(bt.typcategory, t.typcategory)::text as type_category,
                   case when coalesce(bt.typcategory, t.typcategory) = 'A'
                        then greatest(a.attndims, 1) else 0 end as dimensions,
                   case when coalesce(bt.typname, t.typname) = 'money'
                        then pg_catalog.scale(cast(cast(0 as money) as numeric)) end as money_scale,
                   array(select e.enumlabel::text from pg_catalog.pg_enum e
                         where e.enumtypid = coalesce(bt.oid, t.oid)
                         order by e.enumsortorder)::text[] as enum_labels,
                   (select st.typname from pg_catalog.pg_range r
                    join pg_catalog.pg_type st on st.oid = r.rngsubtype
                    where r.rngtypid = coalesce(bt.oid, t.oid)
                       or (pg_catalog.to_jsonb(r) ->> 'rngmultitypid')::oid = coalesce(bt.oid, t.oid))
                       as range_subtype,
                   co.collname as collation_name, co.collisdeterministic as deterministic,
                   /* record fields */
                   pg_catalog.col_description(c.oid, a.attnum) as column_comment,
                   seq.sequence_schema, seq.sequence_name
            from pg_catalog.pg_attribute a
            join pg_catalog.pg_class c on c.oid = a.attrelid
            join pg_catalog.pg_namespace n on n.oid = c.relnamespace
            join pg_catalog.pg_type t on t.oid = a.atttypid
            join pg_catalog.pg_namespace tn on tn.oid = t.typnamespace
            left join pg_catalog.pg_type bt on bt.oid = t.typbasetype and t.typtype = 'd'
            left join pg_catalog.pg_namespace btn on btn.oid = bt.typnamespace
            left join pg_catalog.pg_attrdef ad on ad.adrelid = a.attrelid and ad.adnum = a.attnum
            left join pg_catalog.pg_collation co on co.oid = a.attcollation
            left join lateral (
                select sn.nspname as sequence_schema, s.relname as sequence_name
                from pg_catalog.pg_depend d
                join pg_catalog.pg_class s on s.oid = d.objid and s.relkind = 'S'
                join pg_catalog.pg_namespace sn on sn.oid = s.relnamespace
                where d.classid = 'pg_catalog.pg_class'::pg_catalog.regclass
                  and d.refclassid = 'pg_catalog.pg_class'::pg_catalog.regclass
                  and d.refobjid = c.oid and d.refobjsubid = a.attnum and d.deptype in ('a', 'i')
                limit 1) seq on true
            where n.nspname = ? and c.relkind in ('r', 'p', 'f', 'v', 'm')
              and not c.relispartition and a.attnum > 0 and not a.attisdropped {{table_filter}}
            order by c.relname, a.attnum
            """);
    }

    public static Observation scanColumn(ResultSet row) throws SQLException {
        String schema = row.getString("type_schema");
        String baseType = row.getString("base_type");
        int typeModifier = row.getInt("type_modifier");
        String domain = row.getString("domain_name");
        List<String> labels = PostgresConstraints.names(row.getArray("enum_labels"));
        Object deterministic = row.getObject("deterministic");
        String typeKind = row.getString("type_kind");
        TypeFacts facts = MODEL.types().read(new RawColumn(baseType, schema,
            row.getString("declared_type"), null, null, null, null, null,
            row.getString("collation_name"), null, labels, domain != null,
            deterministic == null ? null : (Boolean) deterministic,
            typeKind, row.getString("type_category"),
            row.getInt("dimensions"), typeModifier,
            range(row.getString("range_subtype"), "m".equals(typeKind), schema)));
        facts = PostgresCompositeTypes.apply(facts, row.getString("record_fields"));

        String generated = row.getString("generated");
        String identity = row.getString("identity");
        String expression = row.getString("expression");
        boolean computed = generated != null && !generated.isEmpty();
        Generation generation = switch (identity == null ? "" : identity) {
            case "a" -> Generation.IDENTITY_ALWAYS;
            case "d" -> Generation.IDENTITY_BY_DEFAULT;
            default -> computed ? Generation.COMPUTED : Generation.NONE;
        };
        ColumnModel column = ColumnModel.builder(row.getString("column_name"), facts.logical())
            .position(row.getInt("position"))
            .nativeType(facts.declared())
            .family(facts.family())
            .valueType(facts.valueType())
            .nullability(row.getBoolean("not_null") ? Nullability.NO : Nullability.YES)
            .generation(generation)
            .expressions(computed ? null : expression, computed ? expression : null)
            .collation(row.getString("collation_name"))
            .domain(domain != null)
            .builtIn("pg_catalog".equals(schema))
            .comment(row.getString("column_comment"))
            .build();

        String sequenceName = row.getString("sequence_name");
        SequenceName sequence = sequenceName != null
            ? new SequenceName(row.getString("sequence_schema"), sequenceName) : null;
        if (sequence == null && !computed && expression != null) {
            var named = MODEL.defaults().nextvalSequence(expression, row.getString("table_schema"));
            if (named != null) sequence = new SequenceName(named.schema(), named.name());
        }
        return new Observation(column, row.getString("native_id"), facts, baseType, typeModifier,
            Sql.integer(row, "money_scale"),
            domain, switch (computed ? generated : "") {
                case "s" -> "STORED";
                case "v" -> "VIRTUAL";
                default -> null;
            }, labels.isEmpty() ? null : hash(labels), sequence);
    }

    /**
     * The range a range or multirange type spans, from its subtype; null for other types and for
     * subtypes without a bound family. A range outside pg_catalog is custom.
     */
    private static RangeSpec range(String subtype, boolean multiple, String schema) {
        RangeSpec.Element element = switch (subtype == null ? "" : subtype) {
            case "int4" -> RangeSpec.Element.INT32;
            case "int8" -> RangeSpec.Element.INT64;
            case "numeric" -> RangeSpec.Element.NUMERIC;
            case "date" -> RangeSpec.Element.DATE;
            case "timestamp" -> RangeSpec.Element.TIMESTAMP;
            case "timestamptz" -> RangeSpec.Element.TIMESTAMP_TZ;
            default -> null;
        };
        return element == null ? null
            : new RangeSpec(element, multiple, !"pg_catalog".equals(schema));
    }

    /** SHA-256 of the labels in sort order, in hex, so that the labels themselves stay out. */
    private static String hash(List<String> labels) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(
                digest.digest(String.join("\u0000", labels).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
