/*
 * Checks the SQL Server scanner without a live server: provider registration and version support,
 * how SqlServerStructure turns mocked SqlServerCatalog rows into model objects and enumeration
 * counts under a ScanScope, the SQL text that SqlServerSamples.DIALECT and SqlServerStatistics
 * build, and how driver errors and durations map to sample statuses and second-based timeouts. The
 * structure tests feed a mocked catalog into SqlServerStructure.read and inspect what a Recorder
 * listener collected. The SQL tests compare built strings or capture the statement handed to a
 * mocked Connection.
 */
package com.torneren.tdp.indexer.scanner.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerNativeTypes;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.IndexPart;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.LengthSemantics;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.SortOrder;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.NameMatcher;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScopeRule;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/** The SQL Server rules that need no server: registration, structure, built SQL, statuses. */
class SqlServerScannerTest {

    private static final QualifiedName ORDERS = QualifiedName.of("app", "orders");
    /**
     * Excluded by the scope in the structure test, so every row that names this table must vanish
     * from the output, including the foreign key it owns.
     */
    private static final QualifiedName SKIPPED = QualifiedName.of("app", "skipped");

    /** Records every object and enumeration the structure read emits. */
    private static final class Recorder implements ScanListener {
        /**
         * Kept in emission order, so the index positions used in the assertions depend on the
         * order in which read emits objects.
         */
        final List<DbObject> objects = new ArrayList<>();
        final List<Enumeration> enumerations = new ArrayList<>();

        @Override
        public void onObject(DbObject object) {
            objects.add(object);
        }

        @Override
        public void onEnumerated(Enumeration enumeration) {
            enumerations.add(enumeration);
        }

        <T> List<T> of(Class<T> type) {
            // Narrows the mixed object list to one model type while keeping emission order.
            return objects.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /**
     * Builds a catalog column row the way the catalog would. SqlServerNativeTypes parses the
     * declared text, and its logical type, native text, family and value type feed the
     * ColumnModel. byteLength passes through unchanged, so -1 stands for a max type.
     */
    private static SqlServerCatalog.Column column(QualifiedName table, String name, int position,
            String declared, long byteLength) {
        // orElseThrow fails the test during setup if a declared type does not parse.
        var type = SqlServerNativeTypes.INSTANCE.parse(declared).orElseThrow();
        var model = ColumnModel.builder(name, type.logical()).position(position).nativeType(type.declared())
            .family(type.family()).valueType(type.valueType()).nullability(Nullability.NO).build();
        return new SqlServerCatalog.Column(table, model, type, byteLength, false, null, null, null);
    }

    @Test
    void theScannerIsRegisteredForSqlServer16On() {
        // Finds the scanner through ServiceLoader, so this fails when the provider is not
        // registered on the test class path.
        var scanner = ServiceLoader.load(Scanner.class).stream().map(ServiceLoader.Provider::get)
            .filter(SqlServerScanner.class::isInstance).findFirst().orElseThrow();
        assertThat(scanner.engine()).isEqualTo("sqlserver");
        // Version 16 is accepted and version 15 is refused.
        assertThat(scanner.supports("microsoft sql server", 16)).isTrue();
        assertThat(scanner.supports("Microsoft SQL Server", 15)).isFalse();
    }

    @Test
    void aSchemaIsBuiltFromTheCatalogRowsInScope() throws SQLException {
        var catalog = mock(SqlServerCatalog.class);
        // Two user tables with object ids 11 and 12; only ORDERS survives the scope.
        when(catalog.relations("app")).thenReturn(List.of(
            new SqlServerCatalog.Relation(ORDERS, 11, "U", "Orders", null, false, true, false, 0),
            new SqlServerCatalog.Relation(SKIPPED, 12, "U", null, null, false, false, false, 0)));
        // nvarchar(50) with 100 bytes gives 50 characters at two bytes each. varchar(max) carries
        // -1, which the read turns into a null byte length and the CLOB family.
        when(catalog.columns("app")).thenReturn(List.of(
            column(ORDERS, "id", 1, "int", 4), column(ORDERS, "name", 2, "nvarchar(50)", 100),
            column(ORDERS, "note", 3, "varchar(max)", -1), column(SKIPPED, "id", 1, "int", 4)));
        // pk_orders backs the primary key and is emitted both as an index and as a PK key that
        // names it. ix_name has name as a descending key column and note, with key ordinal 0, as
        // an included column.
        when(catalog.indexes("app")).thenReturn(List.of(
            new SqlServerCatalog.Index(ORDERS, "pk_orders", 1, true, true, "pk_orders", 21, null, false,
                true, "CLUSTERED", true, false, null, null,
                List.of(new SqlServerCatalog.IndexColumn("id", 1, false, false))),
            new SqlServerCatalog.Index(ORDERS, "ix_name", 2, false, false, null, 0, null, false,
                true, "NONCLUSTERED", true, false, null, null,
                List.of(new SqlServerCatalog.IndexColumn("name", 1, true, false),
                    new SqlServerCatalog.IndexColumn("note", 0, false, true)))));
        // The only foreign key belongs to SKIPPED, so it is dropped and the FK enumeration still
        // reports COMPLETE with a count of 0.
        when(catalog.foreignKeys("app")).thenReturn(List.of(
            new SqlServerCatalog.ForeignKey(SKIPPED, "fk_skipped", 31, List.of("id"), ORDERS, List.of("id"),
                "CASCADE", "NO ACTION", false, true, true, true, null)));
        // A check with a null definition, which yields an empty expression marked incomplete.
        when(catalog.checks("app")).thenReturn(List.of(
            new SqlServerCatalog.Check(ORDERS, "ck_name", 41, null, true, true, false, false, null)));
        // The assertions below expect this row to give AFTER timing and the INSERT and UPDATE
        // events.
        when(catalog.triggers("app")).thenReturn(List.of(
            new SqlServerCatalog.Trigger(ORDERS, "tr_orders", 51, false, List.of("INSERT", "UPDATE"), true, true,
                "create trigger tr_orders on app.orders after insert, update as begin update app.audit set n = 1 end")));
        when(catalog.sequences("app")).thenReturn(List.of(new SqlServerCatalog.Sequence(
            QualifiedName.of("app", "seq"), 61, "bigint", BigInteger.ONE, BigInteger.ONE, BigInteger.ONE,
            BigInteger.TEN, false, null, BigInteger.TWO)));
        // No inclusion rules and one exclusion: schema app, table skipped, any column.
        var scope = new ScanScope(List.of(), List.of(new ScopeRule(new NameMatcher(NameMatcher.MatchType.EXACT, "app"),
            new NameMatcher(NameMatcher.MatchType.EXACT, "skipped"), null)));
        var recorder = new Recorder();

        // read pulls the catalog lists for the schema and pushes objects and enumerations to the
        // recorder.
        new SqlServerStructure(catalog, "app", scope, recorder).read();

        assertThat(recorder.of(Table.class)).extracting(Table::name, Table::tableKind, Table::hasTriggers)
            .containsExactly(org.assertj.core.groups.Tuple.tuple("orders", "TABLE", true));
        // Objects of the out-of-scope table are dropped, whatever kind they are.
        assertThat(recorder.of(Column.class)).extracting(Column::name).containsExactly("id", "name", "note");
        assertThat(recorder.of(ForeignKey.class)).isEmpty();
        // Index 1 is name because columns come out in the order of the catalog rows, which here is
        // also position order.
        var name = recorder.of(Column.class).get(1);
        assertThat(name.charLength()).isEqualTo(50L);
        assertThat(name.byteLength()).isEqualTo(100L);
        assertThat(name.lengthSemantics()).isEqualTo(LengthSemantics.CHAR);
        var note = recorder.of(Column.class).get(2);
        assertThat(note.typeFamily()).isEqualTo(TypeFamily.CLOB);
        assertThat(note.byteLength()).isNull();
        assertThat(recorder.of(Key.class)).singleElement().satisfies(key -> {
            assertThat(key.kind()).isEqualTo(ObjectKind.PK);
            assertThat(key.columns()).containsExactly("id");
            assertThat(key.indexName()).isEqualTo("pk_orders");
        });
        // Index 1 is ix_name, the second index row; index 0 is the primary key's index.
        var secondary = recorder.of(Index.class).get(1);
        assertThat(secondary.method()).isEqualTo("btree");
        assertThat(secondary.parts()).containsExactly(IndexPart.column("name", SortOrder.DESC));
        assertThat(secondary.includeColumns()).containsExactly("note");
        assertThat(recorder.of(com.torneren.tdp.indexer.spi.model.Check.class)).singleElement().satisfies(check -> {
            assertThat(check.expression()).isEmpty();
            assertThat(check.expressionComplete()).isFalse();
        });
        assertThat(recorder.of(Trigger.class)).singleElement().satisfies(trigger -> {
            assertThat(trigger.timing()).isEqualTo("AFTER");
            assertThat(trigger.events()).containsExactly("INSERT", "UPDATE");
        });
        // contains rather than containsExactly, so other kinds may also report COMPLETE. Counts
        // are taken after the scope filter, which is why COLUMN is 3 of 4 rows.
        assertThat(recorder.enumerations).filteredOn(e -> e.status() == EnumerationStatus.COMPLETE)
            .extracting(Enumeration::kind, Enumeration::count).contains(
                org.assertj.core.groups.Tuple.tuple(ObjectKind.TABLE, 1L),
                org.assertj.core.groups.Tuple.tuple(ObjectKind.COLUMN, 3L),
                org.assertj.core.groups.Tuple.tuple(ObjectKind.INDEX, 2L),
                org.assertj.core.groups.Tuple.tuple(ObjectKind.FK, 0L),
                org.assertj.core.groups.Tuple.tuple(ObjectKind.SEQUENCE, 1L));
        // Exactly three kinds report UNSUPPORTED, whichever they are.
        assertThat(recorder.enumerations).filteredOn(e -> e.status() == EnumerationStatus.UNSUPPORTED).hasSize(3);
    }

    @Test
    void withNoRelationInScopeOnlySequencesAreRead() throws SQLException {
        var catalog = mock(SqlServerCatalog.class);
        when(catalog.relations("app")).thenReturn(List.of());
        when(catalog.sequences("app")).thenReturn(List.of());
        new SqlServerStructure(catalog, "app", ScanScope.all(), new Recorder()).read();
        verify(catalog).relations("app");
        verify(catalog).sequences("app");
        verifyNoMoreInteractions(catalog);
    }

    @Test
    void sampleAndCheckSqlUseTopAndTablesample() {
        // The table name holds a closing bracket to prove that quoting doubles it. 1,000,000
        // estimated rows and a 1000-row cap select TABLESAMPLE, and the seed is -1.
        var request = new SampleRequest(new TableRef("app", "or]ders"),
            List.of(new SampleColumn("id", TypeFamily.INTEGER, "int")), List.of(), 1_000_000L, 1000, 4000,
            SampleRequest.DEFAULT_MAX_BYTES, Duration.ofSeconds(5), -1);
        assertThat(SqlServerSamples.DIALECT.method(request)).isEqualTo(SampleMethod.TABLESAMPLE_SYSTEM);
        // 0.12 percent is 1000 over 1,000,000 rows times 100, scaled by 1.2, the same sizing that
        // gives 24 percent in TableSampleBuilderTest. The bracket becomes ]] inside [or]]ders],
        // and the negative seed still ends as a positive REPEATABLE value.
        assertThat(SqlServerSamples.DIALECT.sample(null, request, List.of("a", "b"), SampleMethod.TABLESAMPLE_SYSTEM,
            Duration.ofSeconds(1))).isEqualTo("select top (1000) a as k1, b as k2 from [app].[or]]ders] c"
                + " tablesample system (0.120000 percent) repeatable (2147483646)");
        // The default seed 0 becomes 1, since the server takes only seeds above zero.
        var seedZero = new SampleRequest(request.table(), request.columns(), List.of(), 1_000_000L, 1000, 4000,
            SampleRequest.DEFAULT_MAX_BYTES, Duration.ofSeconds(5), 0);
        assertThat(SqlServerSamples.DIALECT.sample(null, seedZero, List.of("a"), SampleMethod.TABLESAMPLE_SYSTEM,
            Duration.ofSeconds(1))).endsWith(" repeatable (1)");
        // Blank or whitespace text becomes NULL through trim and nullif, and try_convert returns
        // NULL instead of failing on non-numeric text.
        assertThat(SqlServerSamples.DIALECT.toInteger("k1")).isEqualTo("try_convert(bigint, nullif(trim(k1), N''))");
        // Selects the second matching row. T-SQL requires ORDER BY for OFFSET and FETCH, and order
        // by (select null) satisfies that without imposing a real order.
        assertThat(SqlServerSamples.DIALECT.secondRow("t p", "p.id = c.id"))
            .isEqualTo("(select 1 from t p where p.id = c.id order by (select null) offset 1 rows fetch next 1 rows only)");

        // A request whose only column is geometry, with no row estimate.
        var spatial = new SampleRequest(new TableRef("app", "places"),
            List.of(new SampleColumn("shape", TypeFamily.SPATIAL, "geometry")), List.of(), null, 10, 4000,
            SampleRequest.DEFAULT_MAX_BYTES, Duration.ofSeconds(5), 1);
        // The result is UNSUPPORTED even though the connection is a bare mock with nothing
        // stubbed.
        assertThat(SqlServerSamples.sample(ScanSession.of(mock(Connection.class)), spatial).status())
            .isEqualTo(TableSample.Status.UNSUPPORTED);
    }

    @Test
    void theStatisticsQueryFitsTheScopingDerivedTable() throws SQLException {
        var connection = mock(Connection.class);
        var statement = mock(PreparedStatement.class);
        // Every prepared statement returns a mock ResultSet whose next() is false by Mockito
        // default, so read sees an empty result.
        when(connection.prepareStatement(anyString())).thenReturn(statement);
        when(statement.executeQuery()).thenReturn(mock(ResultSet.class));
        var request = new SampleRequest(new TableRef("app", "orders"),
            List.of(new SampleColumn("id", TypeFamily.INTEGER, "int")), List.of(), null, 10, 4000,
            SampleRequest.DEFAULT_MAX_BYTES, Duration.ofSeconds(5), 1);

        // Only the built SQL matters here; the result is ignored.
        SqlServerStatistics.read(ScanSession.of(connection), request);

        var captured = org.mockito.ArgumentCaptor.forClass(String.class);
        // verify without a count checks that exactly one statement was prepared.
        verify(connection).prepareStatement(captured.capture());
        // Lower-cased with Locale.ROOT so the keyword checks depend neither on case nor on the
        // default locale.
        var sql = captured.getValue().toLowerCase(java.util.Locale.ROOT);
        // T-SQL takes no WITH and, without TOP or OFFSET, no ORDER BY inside a derived table; the
        // statistics query sits at depth 1, so only ORDER BY in nested parentheses may appear.
        assertThat(sql).startsWith("select * from (select ");
        // Tracks parenthesis depth; depth 1 is the body of the derived table that follows select *
        // from.
        var depth = 0;
        for (var i = 0; i < sql.length(); i++) {
            depth += sql.charAt(i) == '(' ? 1 : sql.charAt(i) == ')' ? -1 : 0;
            assertThat(depth == 1 && sql.startsWith("order by", i)).as("order by at %d", i).isFalse();
        }
        // Schema and table, then the one requested column.
        assertThat(sql.chars().filter(c -> c == '?').count()).isEqualTo(3);
    }

    @Test
    void errorsBecomeStatusesAndTimeoutsRoundUp() {
        var dialect = SqlServerSamples.DIALECT;
        // HYT00 is the JDBC query-timeout state and 1222 is SQL Server's lock-request timeout;
        // both count as TIMEOUT.
        assertThat(dialect.status(new SQLException("slow", "HYT00", 0))).isEqualTo(TableSample.Status.TIMEOUT);
        assertThat(dialect.status(new SQLException("lock", "S0001", 1222))).isEqualTo(TableSample.Status.TIMEOUT);
        // Error 229 is a permission error and 208 an invalid object name.
        assertThat(dialect.status(new SQLException("denied", "S0001", 229))).isEqualTo(TableSample.Status.DENIED);
        assertThat(dialect.status(new SQLException("gone", "S0002", 208))).isEqualTo(TableSample.Status.NOT_FOUND);
        // An unmapped error such as syntax error 102 returns null rather than a status.
        assertThat(dialect.status(new SQLException("syntax", "S0001", 102))).isNull();
        // 1200 ms rounds up to 2 seconds, and zero becomes 1 rather than 0.
        assertThat(SqlServerScanner.timeout(Duration.ofMillis(1200))).isEqualTo(2);
        assertThat(SqlServerScanner.timeout(Duration.ZERO)).isEqualTo(1);
    }
}
