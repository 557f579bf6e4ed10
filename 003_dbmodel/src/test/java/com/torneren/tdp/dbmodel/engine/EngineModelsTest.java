/*
 * Checks the per-engine models from EngineModels. The tests cover type declarations parsed into
 * canonical text and logical types, PostgreSQL catalog columns read into type facts, identifier
 * quoting and case folding, recognition of engine-generated names, and parsing of column defaults.
 * Each test looks up a model by engine key and feeds it edge inputs such as odd spacing, escaped
 * quotes, version limits and clipped names.
 */
package com.torneren.tdp.dbmodel.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.dbmodel.engine.NameRules.ObjectKind;
import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import java.util.List;
import org.junit.jupiter.api.Test;

class EngineModelsTest {

    /**
     * orElseThrow fails the calling test when a declaration is not recognised.
     */
    private static TypeFacts parse(String engine, String declaration) {
        return EngineModels.of(engine).types().parse(declaration).orElseThrow();
    }

    @Test
    void unknownEngineIsRefused() {
        // The mixed-case key finds nothing, although lowercase mysql is known below. of names the
        // unknown key in its message.
        assertThat(EngineModels.find("MySQL")).isEmpty();
        assertThatThrownBy(() -> EngineModels.of("db2")).hasMessageContaining("db2");
    }

    @Test
    void postgresMapsNativeTypesAndBack() {
        var types = EngineModels.of("postgresql").types();
        // Aliases and loose spelling come back in canonical form: int4 as integer, and VARCHAR
        // (20) with its space as character varying(20).
        var integer = parse("postgresql", "int4");
        assertThat(integer.declared()).isEqualTo("integer");
        assertThat(integer.logical()).isEqualTo(LogicalType.integer(32, false, "integer"));
        var text = parse("postgresql", "VARCHAR (20)");
        assertThat(text.declared()).isEqualTo("character varying(20)");
        assertThat(text.logical().size()).isEqualTo(20);
        assertThat(text.length()).isEqualTo(20);
        var stamp = parse("postgresql", "timestamptz(3)");
        assertThat(stamp.declared()).isEqualTo("timestamp(3) with time zone");
        assertThat(stamp.valueType()).isEqualTo(ValueType.TIMESTAMP_TZ);
        assertThat(stamp.logical().offset()).isFalse();
        // A negative scale widens the precision: 5 digits with scale -2 report precision 5 + 2 =
        // 7.
        assertThat(parse("postgresql", "numeric(5,-2)").logical().precision()).isEqualTo(7);
        assertThat(parse("postgresql", "integer[]").logical().arrayElement()).isEqualTo(ArrayElement.INT32);
        assertThat(parse("postgresql", "point").logical().geometrySpec().shape())
            .isEqualTo(GeometryValue.Shape.PLANAR_POINT);
        assertThat(parse("postgresql", "interval year to month").logical().intervalLimits().monthsOnly()).isTrue();
        assertThat(parse("postgresql", "tstzmultirange").logical().rangeSpec())
            .isEqualTo(new RangeSpec(RangeSpec.Element.TIMESTAMP_TZ, true, false));
        // Every canonical declaration parses back to the same facts.
        for (var declared : List.of("integer", "character varying(20)", "timestamp(3) with time zone",
                "numeric(10,2)", "interval day to second(3)", "bit varying(5)", "\"char\"", "tsvector")) {
            assertThat(types.canonicalDeclaration(declared)).contains(declared);
        }
        // The model refuses these declarations: a zero length, a time zone on char, and a varchar
        // array.
        assertThat(types.parse("varchar(0)")).isEmpty();
        assertThat(types.parse("char(5) with time zone")).isEmpty();
        assertThat(types.parse("varchar[]")).isEmpty();
        // The second argument gates multirange types: they are refused at 13 and accepted at 14.
        assertThat(types.parse("int4multirange", 13)).isEmpty();
        assertThat(types.parse("int4multirange", 14)).isPresent();
    }

    @Test
    void postgresReadsCatalogColumns() {
        var types = EngineModels.of("postgresql").types();
        var mood = types.read(new RawColumn("mood", null, "mood", null, null, null, null, null, null,
            null, List.of("sad", "ok"), false, null, "e", "E", 0, -1));
        assertThat(mood.family()).isEqualTo(TypeFamily.ENUM);
        assertThat(mood.logical().labels()).containsExactly("sad", "ok");
        var custom = new RangeSpec(RangeSpec.Element.NUMERIC, false, true);
        // The range column passes its RangeSpec as an extra trailing argument, and read keeps it
        // unchanged.
        var range = types.read(new RawColumn("floatrange", null, "floatrange", null, null, null, null,
            null, null, null, null, false, null, "r", "R", 0, -1, custom));
        assertThat(range.logical().rangeSpec()).isEqualTo(custom);
        // A column with the und-x-icu collation reads as not exact.
        var name = types.read(new RawColumn("varchar", null, "character varying(5)", null, null, null,
            null, null, "und-x-icu", null, null, false, false, "b", "S", 0, 9));
        assertThat(name.logical().exact()).isFalse();
        // A type the model does not know still reads, as an UNSUPPORTED kind rather than a
        // failure.
        var unknown = types.read(new RawColumn("geometry", null, "geometry", null, null, null, null,
            null, null, null, null, false, null, "b", "U", 0, -1));
        assertThat(unknown.logical().kind()).isEqualTo(LogicalType.Kind.UNSUPPORTED);

        assertThat(PostgresNativeTypes.family("integer[]", "b", "A", 1)).isEqualTo(TypeFamily.ARRAY);
        assertThat(PostgresNativeTypes.family("mood", "e", "E", 0)).isEqualTo(TypeFamily.ENUM);
        assertThat(PostgresNativeTypes.family("citext", "b", "S", 0)).isEqualTo(TypeFamily.STRING);
        // The catalog length carries four extra bytes, so 14 means varchar(10), and -1 means no
        // limit.
        assertThat(PostgresNativeTypes.length("varchar", 14)).isEqualTo(10);
        assertThat(PostgresNativeTypes.length("text", -1)).isNull();
        // numeric(10,2) and numeric(5,-2) as the catalog stores them.
        assertThat(PostgresNativeTypes.catalogPrecision("numeric", (10 << 16 | 2) + 4)).isEqualTo(10);
        assertThat(PostgresNativeTypes.catalogScale("numeric", (10 << 16 | 2) + 4)).isEqualTo(2);
        // 0x7FE is 2046, which the scale field reads as -2 in 11-bit two's complement.
        assertThat(PostgresNativeTypes.catalogScale("numeric", (5 << 16 | 0x7FE) + 4)).isEqualTo(-2);
        assertThat(PostgresNativeTypes.catalogPrecision("numeric", -1)).isNull();
    }

    @Test
    void otherEnginesMapNativeTypes() {
        // Oracle's character-length varchar2 keeps its declaration, in upper case.
        assertThat(parse("oracle", "varchar2(10 char)").logical())
            .isEqualTo(LogicalType.text(10, false, false, false, null, "VARCHAR2(10 CHAR)"));
        // NUMBER with a precision and no scale maps to INTEGER.
        assertThat(parse("oracle", "NUMBER(10)").valueType()).isEqualTo(ValueType.INTEGER);
        // MySQL's tinyint(1) reads as boolean.
        assertThat(parse("mysql", "tinyint(1)").logical().kind()).isEqualTo(LogicalType.Kind.BOOLEAN);
        // The canonical form drops the int display width but keeps unsigned.
        assertThat(EngineModels.of("mysql").types().canonicalDeclaration("int(11) unsigned"))
            .contains("int unsigned");
        // uuid exists for MariaDB but not for MySQL.
        assertThat(parse("mariadb", "uuid").logical().kind()).isEqualTo(LogicalType.Kind.UUID);
        assertThat(EngineModels.of("mysql").types().parse("uuid")).isEmpty();
        assertThat(parse("sqlserver", "nvarchar(50)").logical().size()).isEqualTo(50);
    }

    @Test
    void quotingPerEngine() {
        // Each engine doubles its own closing quote inside a name: the double quote for
        // PostgreSQL, the backtick for MySQL and the closing bracket for SQL Server.
        assertThat(EngineModels.of("postgresql").names().quote("a\"b")).isEqualTo("\"a\"\"b\"");
        assertThat(EngineModels.of("oracle").names().quote("Mixed")).isEqualTo("\"Mixed\"");
        assertThat(EngineModels.of("mysql").names().quote("a`b")).isEqualTo("`a``b`");
        assertThat(EngineModels.of("mariadb").names().quote("t")).isEqualTo("`t`");
        assertThat(EngineModels.of("sqlserver").names().quote("a]b")).isEqualTo("[a]]b]");

        var postgres = EngineModels.of("postgresql").names();
        var oracle = EngineModels.of("oracle").names();
        // plain holds only for names already in the engine's folded case: lower case for
        // PostgreSQL and upper case for Oracle.
        assertThat(postgres.plain("orders")).isTrue();
        assertThat(postgres.plain("Orders")).isFalse();
        assertThat(oracle.plain("ORDERS")).isTrue();
        assertThat(oracle.plain("orders")).isFalse();
        // An unquoted reference folds case the same way, while MySQL keeps the name as given.
        assertThat(postgres.unquotedReference("Orders")).isEqualTo("orders");
        assertThat(oracle.unquotedReference("Orders")).isEqualTo("ORDERS");
        assertThat(EngineModels.of("mysql").names().unquotedReference("Orders")).isEqualTo("Orders");
    }

    @Test
    void postgresGeneratedNames() {
        var names = EngineModels.of("postgresql").names();
        // PostgreSQL's table_pkey and table_column_fkey forms count as generated, even with a
        // numeric suffix, but a name with another table's prefix does not.
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, "orders", "orders_pkey", null)).isTrue();
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, "orders", "orders_customer_id_fkey1", null)).isTrue();
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, "orders", "pk_orders", null)).isFalse();
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, "orders", "order_lines_pkey", null)).isFalse();
        assertThat(names.generatedName(ObjectKind.INDEX, "orders", "orders_name_idx", null)).isTrue();
        // The kind matters: an fkey-shaped name is not a generated index name.
        assertThat(names.generatedName(ObjectKind.INDEX, "orders", "orders_customer_id_fkey", null)).isFalse();
        assertThat(names.generatedCheck("orders", "orders_total_check", true)).isTrue();
        // A name at the 63-byte limit carries a clipped table name.
        var table = "a_very_long_table_name_that_goes_on_and_on_and_on_forever_more";
        var clipped = "a_very_long_table_name_that_goes_on_and_on_a_some_column_fkey";
        assertThat(clipped).hasSizeGreaterThanOrEqualTo(60);
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, table, clipped, null)).isTrue();
        // A clipped table prefix is accepted only in a name near the limit, so the short
        // a_very_fkey is refused.
        assertThat(names.generatedName(ObjectKind.CONSTRAINT, table, "a_very_fkey", null)).isFalse();
    }

    @Test
    void otherEnginesGeneratedNames() {
        var oracle = EngineModels.of("oracle").names();
        // Oracle's SYS_C constraint names and SYS_IL index names count as generated. A PK_ name
        // does not.
        assertThat(oracle.generatedName(ObjectKind.CONSTRAINT, "T", "SYS_C0012345", null)).isTrue();
        assertThat(oracle.generatedName(ObjectKind.CONSTRAINT, "T", "PK_T", null)).isFalse();
        assertThat(oracle.generatedName(ObjectKind.INDEX, "T", "SYS_IL0000012345C00002$$", null)).isTrue();

        var mysql = EngineModels.of("mysql").names();
        assertThat(mysql.generatedName(ObjectKind.FOREIGN_KEY, "orders", "orders_ibfk_1", null)).isTrue();
        assertThat(mysql.generatedName(ObjectKind.FOREIGN_KEY, "orders", "fk_orders", null)).isFalse();
        // An index named after its column matches regardless of case. Duplicate suffixes start at
        // _2, so _1 is refused.
        assertThat(mysql.generatedName(ObjectKind.INDEX, null, "Customer_Id", "customer_id")).isTrue();
        assertThat(mysql.generatedName(ObjectKind.INDEX, null, "customer_id_2", "customer_id")).isTrue();
        assertThat(mysql.generatedName(ObjectKind.INDEX, null, "customer_id_1", "customer_id")).isFalse();
        assertThat(mysql.generatedName(ObjectKind.INDEX, null, "ix_customer", "customer_id")).isFalse();
        // CONSTRAINT_1 counts as generated for MariaDB but not for MySQL, whose checks are named
        // table_chk_n.
        assertThat(mysql.generatedCheck("orders", "orders_chk_1", false)).isTrue();
        assertThat(mysql.generatedCheck("orders", "CONSTRAINT_1", false)).isFalse();

        var mariadb = EngineModels.of("mariadb").names();
        assertThat(mariadb.generatedCheck("orders", "CONSTRAINT_1", false)).isTrue();
        assertThat(mariadb.generatedCheck("orders", "total", true)).isTrue();
        assertThat(mariadb.generatedCheck("orders", "positive_total", false)).isFalse();
        // SQL Server's PK__table__hex names are not treated as generated.
        assertThat(EngineModels.of("sqlserver").names()
            .generatedName(ObjectKind.CONSTRAINT, "t", "PK__t__3213E83F", null)).isFalse();
    }

    @Test
    void defaultsParseLiteralsSequencesAndExpressions() {
        var postgres = EngineModels.of("postgresql").defaults();
        // The trailing cast is dropped and the literal is kept as TEXT.
        assertThat(postgres.parse("'abc'::character varying", null, "public"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.TEXT, "abc"));
        // A quoted, mixed-case sequence keeps its case and its explicit schema rather than the
        // default public.
        assertThat(postgres.parse("nextval('sales.\"Order_id_seq\"'::regclass)", null, "public"))
            .isEqualTo(DefaultValue.next(QualifiedName.of("sales", "Order_id_seq")));
        assertThat(postgres.parse("(price * 2)", null, "public").kind()).isEqualTo(DefaultValue.Kind.OTHER);

        var oracle = EngineModels.of("oracle").defaults();
        // Oracle trims trailing whitespace and undoubles the embedded quote.
        assertThat(oracle.parse("'it''s' \n", null, "APP"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.TEXT, "it's"));
        assertThat(oracle.parse("(+5)", null, "APP")).isEqualTo(DefaultValue.of(DefaultValue.Kind.NUMBER, "5"));
        // An unqualified sequence takes the given schema APP and is folded to upper case.
        assertThat(oracle.parse("order_seq.nextval", null, "APP"))
            .isEqualTo(DefaultValue.next(QualifiedName.of("APP", "ORDER_SEQ")));
        assertThat(oracle.parse("'a' || 'b'", null, "APP").kind()).isEqualTo(DefaultValue.Kind.OTHER);
        assertThat(oracle.parse("NULL ", null, "APP")).isNull();

        var sqlServer = EngineModels.of("sqlserver").defaults();
        // SQL Server's doubled parentheses are unwrapped, and for a bit column the 1 becomes
        // BOOLEAN true.
        assertThat(sqlServer.parse("((1))", LogicalType.bool("bit"), "dbo"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.BOOLEAN, "true"));
        assertThat(sqlServer.parse("(N'x''y')", null, "dbo"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.TEXT, "x'y"));
        // Inside brackets a doubled ]] stands for one ], so the sequence name is order]s.
        assertThat(sqlServer.parse("(NEXT VALUE FOR [sales].[order]]s])", null, "dbo"))
            .isEqualTo(DefaultValue.next(QualifiedName.of("sales", "order]s")));
        assertThat(sqlServer.parse("(getdate())", null, "dbo").kind())
            .isEqualTo(DefaultValue.Kind.CURRENT_TIMESTAMP);
        // An expression that cannot be reduced stays OTHER and keeps its text, parentheses
        // included.
        assertThat(sqlServer.parse("((1)+(2))", null, "dbo"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.OTHER, "((1)+(2))"));

        var mysql = EngineModels.of("mysql").defaults();
        var mariadb = EngineModels.of("mariadb").defaults();
        // A MySQL 0 default on a tinyint(1) boolean becomes BOOLEAN false.
        assertThat(mysql.parse("0", LogicalType.bool("tinyint(1)"), "app"))
            .isEqualTo(DefaultValue.of(DefaultValue.Kind.BOOLEAN, "false"));
        // nextval counts as a sequence call only for MariaDB, which takes the explicit schema app
        // over the default other.
        assertThat(mysql.parse("nextval(`s`)", null, "app").kind()).isEqualTo(DefaultValue.Kind.OTHER);
        assertThat(mariadb.parse("nextval(`app`.`s`)", null, "other"))
            .isEqualTo(DefaultValue.next(QualifiedName.of("app", "s")));
    }
}
