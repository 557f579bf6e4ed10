package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.check.CheckSample;
import com.torneren.tdp.indexer.spi.check.CheckStatus;
import com.torneren.tdp.indexer.spi.check.Conversion;
import com.torneren.tdp.indexer.spi.check.KeyCheckRequest;
import com.torneren.tdp.indexer.spi.check.LinkCheckRequest;
import com.torneren.tdp.indexer.spi.model.Check;
import com.torneren.tdp.indexer.spi.model.Column;
import com.torneren.tdp.indexer.spi.model.DbObject;
import com.torneren.tdp.indexer.spi.model.ForeignKey;
import com.torneren.tdp.indexer.spi.model.Index;
import com.torneren.tdp.indexer.spi.model.Key;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.model.Table;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.model.Trigger;
import com.torneren.tdp.indexer.spi.model.TriggerWrite;
import com.torneren.tdp.indexer.spi.profile.ColumnStatistics;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSize;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.NameMatcher;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.ScopeRule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Scans a schema of the local PostgreSQL, in a database of its own. */
class PostgresScannerTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Twelve lowercase hex characters keep the database and role names unique per run, and valid
     * unquoted identifiers.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String DATABASE = "tdp_pg_" + SUFFIX;
    private static final String ROLE = "tdp_denied_" + SUFFIX;
    /**
     * The single limit used for every timed scanner call: exact counts, samples and key and link
     * checks.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Shared across all tests, so no test may change fixture data that another test's numbers
     * depend on.
     */
    private static Connection connection;
    private static ScanSession session;
    private final PostgresScanner scanner = new PostgresScanner();

    @BeforeAll
    static void createDatabase() throws SQLException {
        // create database cannot run inside a transaction, so it is issued from a separate
        // autocommit connection to the postgres maintenance database.
        admin("create database " + DATABASE, "create role " + ROLE + " login");
        connection = DriverManager.getConnection(URL + DATABASE, "postgres", "");
        try (var statement = connection.createStatement()) {
            // Data is chosen so the expected numbers follow directly. child.note is null for the
            // 50 values of g divisible by 4, a fraction of 0.25, and otherwise one of three texts
            // from g % 3. child.parent_id is g % 50 + 1, so every key matches a parent. loose.k
            // holds 1, 1, 2, null and 3, which is one null and one duplicate. orphan has 999 and a
            // null next to two real parents. One nextval leaves ticket_seq at 100, and analyze
            // fills reltuples and pg_stats for the estimate and statistics tests.
            statement.execute("""
                create schema shop;
                create type shop.price_band as range (subtype = numeric);
                create table shop.parent(
                    id int generated always as identity primary key,
                    code varchar(20) not null unique,
                    amount numeric(10,2) constraint amount_positive check (amount >= 0),
                    updated_at timestamptz, band shop.price_band);
                create sequence shop.ticket_seq start 100 increment 5;
                create table shop.child(
                    id bigint primary key,
                    parent_id int references shop.parent(id) on delete cascade,
                    note text);
                create index child_note_lower on shop.child (lower(note)) include (parent_id);
                create function shop.touch() returns trigger language plpgsql as
                    $$ begin new.updated_at := now(); return new; end $$;
                create trigger parent_touch before insert or update on shop.parent
                    for each row execute function shop.touch();
                create view shop.child_view as select id, note from shop.child;
                create table shop.loose(k int, v text);
                create table shop.orphan(parent_id int);
                insert into shop.parent(code, amount) select 'p' || g, g from generate_series(1, 50) g;
                insert into shop.child select g, g % 50 + 1,
                    case when g % 4 = 0 then null else 'note ' || g % 3 end
                    from generate_series(1, 200) g;
                insert into shop.loose values (1, 'a'), (1, 'b'), (2, 'c'), (null, 'd'), (3, 'e');
                insert into shop.orphan values (1), (2), (999), (null);
                select nextval('shop.ticket_seq');
                analyze;
                """ + "grant usage on schema shop to " + ROLE);
        }
        session = ScanSession.of(connection);
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        if (connection != null) connection.close();
        // The role is dropped after the database, because its usage grant lives in that database
        // and would otherwise block the drop. with (force) ends any sessions still open on the
        // database.
        admin("drop database if exists " + DATABASE + " with (force)", "drop role if exists " + ROLE);
    }

    private static void admin(String... statements) throws SQLException {
        try (var admin = DriverManager.getConnection(URL + "postgres", "postgres", "");
             var statement = admin.createStatement()) {
            // Each statement commits on its own, since a fresh connection is in autocommit mode.
            for (String sql : statements) statement.execute(sql);
        }
    }

    /** Records what the scan hands on, as the engine's collector receives it. */
    private static final class Recorder implements ScanListener {
        final List<DbObject> objects = new ArrayList<>();
        final List<Enumeration> enumerations = new ArrayList<>();

        @Override public void onObject(DbObject object) { objects.add(object); }
        @Override public void onEnumerated(Enumeration enumeration) { enumerations.add(enumeration); }

        <T extends DbObject> T one(Class<T> type, String name) {
            // Columns are matched as "table.column" and every other type by its bare name. The
            // type filter comes first, so the key and the index both named parent_pkey can each be
            // found. With no match, an AssertionError names what was missing.
            return objects.stream().filter(type::isInstance).map(type::cast)
                .filter(o -> name.equals(o instanceof Column c ? c.table() + "." + c.name() : nameOf(o)))
                .findFirst().orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " " + name));
        }

        private static String nameOf(DbObject object) {
            // Types not listed map to null, and name.equals(null) is false, so they can never be
            // found by one.
            return switch (object) {
                case Table t -> t.name();
                case Key k -> k.name();
                case ForeignKey f -> f.name();
                case Check c -> c.name();
                case Index i -> i.name();
                case Sequence s -> s.name();
                case Trigger t -> t.name();
                default -> null;
            };
        }

        long count(ObjectKind kind) {
            // Takes the first COMPLETE enumeration of the kind. If none exists, orElseThrow fails
            // the test with NoSuchElementException rather than reading a count of zero.
            return enumerations.stream().filter(e -> e.kind() == kind)
                .filter(e -> e.status() == EnumerationStatus.COMPLETE)
                .findFirst().orElseThrow().count();
        }
    }

    @Test
    void scanHandsEachObjectOnWithItsFacts() {
        var recorder = new Recorder();
        var schema = scanner.listSchemas(session, ScanScope.exactly("shop")).getFirst();
        scanner.scanSchema(session, schema, ScanScope.exactly("shop"), recorder);

        // The schema object must come before everything found inside it.
        assertThat(recorder.objects.getFirst()).isInstanceOf(Schema.class);
        assertThat(recorder.one(Table.class, "parent").hasTriggers()).isTrue();
        var view = recorder.one(Table.class, "child_view");
        assertThat(view.kind()).isEqualTo(ObjectKind.VIEW);
        assertThat(view.viewDefinition()).contains("FROM shop.child");

        Column id = recorder.one(Column.class, "parent.id");
        assertThat(id.identityGeneration()).isEqualTo(Generation.IDENTITY_ALWAYS);
        // The identity's implicit sequence gets the server's default table_column_seq name.
        assertThat(id.sequenceName()).isEqualTo("parent_id_seq");
        Column code = recorder.one(Column.class, "parent.code");
        assertThat(code.charLength()).isEqualTo(20L);
        assertThat(code.typeFamily()).isEqualTo(TypeFamily.STRING);
        Column amount = recorder.one(Column.class, "parent.amount");
        assertThat(amount.precision()).isEqualTo(10);
        assertThat(amount.scale()).isEqualTo(2);
        // band uses the custom range type over numeric, which is why both range extras appear.
        assertThat(recorder.one(Column.class, "parent.band").extras())
            .containsEntry("range_subtype", "NUMERIC").containsEntry("range_custom", "true");

        assertThat(recorder.one(Key.class, "parent_pkey").kind()).isEqualTo(ObjectKind.PK);
        Key unique = recorder.one(Key.class, "parent_code_key");
        assertThat(unique.kind()).isEqualTo(ObjectKind.UK);
        assertThat(unique.columns()).containsExactly("code");
        assertThat(unique.indexName()).isEqualTo("parent_code_key");
        // The foreign key had no name in the DDL, so the server generated one and systemNamed is
        // true. amount_positive was named explicitly, so systemNamed is false.
        ForeignKey link = recorder.one(ForeignKey.class, "child_parent_id_fkey");
        assertThat(link.referencedTable()).isEqualTo("parent");
        assertThat(link.referencedColumns()).containsExactly("id");
        assertThat(link.onDelete()).isEqualTo("CASCADE");
        assertThat(link.systemNamed()).isTrue();
        Check check = recorder.one(Check.class, "amount_positive");
        assertThat(check.expression()).contains("amount >=");
        assertThat(check.systemNamed()).isFalse();

        Index index = recorder.one(Index.class, "child_note_lower");
        // Only the key part counts here, and the INCLUDE column appears in includeColumns instead.
        assertThat(index.parts()).hasSize(1);
        assertThat(index.parts().getFirst().expression()).isEqualTo("lower(note)");
        assertThat(index.includeColumns()).containsExactly("parent_id");
        assertThat(recorder.one(Index.class, "parent_pkey").backingConstraint()).isEqualTo("parent_pkey");

        Sequence sequence = recorder.one(Sequence.class, "ticket_seq");
        assertThat(sequence.startValue()).isEqualTo(BigInteger.valueOf(100));
        assertThat(sequence.increment()).isEqualTo(BigInteger.valueOf(5));

        Trigger trigger = recorder.one(Trigger.class, "parent_touch");
        assertThat(trigger.timing()).isEqualTo("BEFORE");
        assertThat(trigger.events()).containsExactly("INSERT", "UPDATE");
        assertThat(trigger.writes()).contains(TriggerWrite.column("shop", "parent", "updated_at"));

        // Four tables: parent, child, loose and orphan. The view is counted separately as VIEW.
        // The only foreign key is child's.
        assertThat(recorder.count(ObjectKind.TABLE)).isEqualTo(4);
        assertThat(recorder.count(ObjectKind.VIEW)).isEqualTo(1);
        assertThat(recorder.count(ObjectKind.FK)).isEqualTo(1);
        // Partitions are reported as an UNSUPPORTED enumeration rather than left out silently.
        assertThat(recorder.enumerations).anyMatch(e -> e.kind() == ObjectKind.PARTITION
            && e.status() == EnumerationStatus.UNSUPPORTED);
    }

    @Test
    void scopeExcludingATableLeavesItsObjectsOut() {
        var recorder = new Recorder();
        var shop = new NameMatcher(NameMatcher.MatchType.EXACT, "shop");
        // The include rule takes the whole shop schema, and the exclude rule removes only table
        // child from it.
        var scope = new ScanScope(List.of(new ScopeRule(shop, null, null)),
            List.of(new ScopeRule(shop, new NameMatcher(NameMatcher.MatchType.EXACT, "child"), null)));
        // The Schema is built by hand here, not taken from listSchemas.
        scanner.scanSchema(session, new Schema("shop", null, null, null), scope, recorder);

        assertThat(recorder.objects).noneMatch(o -> o instanceof Table t && t.name().equals("child"));
        assertThat(recorder.objects).noneMatch(o -> o instanceof Column c && c.table().equals("child"));
        assertThat(recorder.objects).anyMatch(o -> o instanceof Column c && c.table().equals("parent"));
        // The only foreign key lives on child, so the FK enumeration still completes but counts
        // zero.
        assertThat(recorder.count(ObjectKind.FK)).isZero();
    }

    @Test
    void probeAndServiceLoaderFindTheScanner() {
        assertThat(ServiceLoader.load(Scanner.class).stream().map(ServiceLoader.Provider::type))
            .contains(PostgresScanner.class);
        var info = scanner.probe(session);
        assertThat(info.majorVersion()).isGreaterThanOrEqualTo(13);
        assertThat(info.databaseName()).isEqualTo(DATABASE);
        // The identity value ends in /database name, and this check depends only on that suffix.
        assertThat(info.databaseIdentity().value()).endsWith("/" + DATABASE);
        assertThat(scanner.supports(info.productName(), info.majorVersion())).isTrue();
    }

    @Test
    void countsEstimatesAndSizes() {
        var parent = new TableRef("shop", "parent");
        // The estimate is the reltuples that analyze recorded for parent's 50 rows.
        assertThat(scanner.estimatedRowCount(session, parent).rows()).isEqualTo(50L);
        // In the bulk form, an unknown table is simply left out of the map. The single-table form
        // raises NOT_FOUND instead.
        assertThat(scanner.estimatedRowCounts(session, "shop", List.of("child", "nothing")))
            .containsOnlyKeys("child")
            .hasEntrySatisfying("child", count -> assertThat(count.rows()).isEqualTo(200L));
        assertThatThrownBy(() -> scanner.estimatedRowCount(session, new TableRef("shop", "nothing")))
            .isInstanceOfSatisfying(ScannerException.class, e -> assertThat(e.code()).isEqualTo("NOT_FOUND"));

        RowCount exact = scanner.exactRowCount(session, new TableRef("shop", "child"), TIMEOUT);
        assertThat(exact.status()).isEqualTo(RowCount.Status.DONE);
        assertThat(exact.rows()).isEqualTo(200L);

        TableSize size = scanner.tableSizes(session, "shop", List.of("parent")).get("parent");
        assertThat(size.status()).isEqualTo(TableSize.Status.DONE);
        assertThat(size.tableBytes()).isPositive();
        // parent has two indexes, its primary key and the unique code key, so the index bytes are
        // above zero.
        assertThat(size.indexBytes()).isPositive();
    }

    @Test
    void sequenceValuesFollowTheLastValue() {
        var values = scanner.sequenceValues(session, "shop", List.of("ticket_seq", "parent_id_seq"));
        // ticket_seq last returned 100 with increment 5, so 105 comes next. parent_id_seq handed
        // out 1 to 50 during the insert, so 51 comes next.
        assertThat(values.get("ticket_seq").nextValue()).isEqualTo(BigInteger.valueOf(105));
        assertThat(values.get("parent_id_seq").nextValue()).isEqualTo(BigInteger.valueOf(51));
    }

    @Test
    void sampleHonoursRowAndByteCaps() {
        var columns = List.of(new SampleColumn("id", TypeFamily.INTEGER, "bigint"),
            new SampleColumn("note", TypeFamily.STRING, "text"));
        var table = new TableRef("shop", "child");
        // The first request caps rows at 7 under a byte budget far too large to matter, so it
        // finishes DONE with exactly 7 rows.
        TableSample rows = scanner.sample(session,
            new SampleRequest(table, columns, List.of(), 200L, 7, 100, 1_000_000, TIMEOUT, 1));
        assertThat(rows.status()).isEqualTo(TableSample.Status.DONE);
        assertThat(rows.rows()).hasSize(7);

        TableSample bytes = scanner.sample(session,
            new SampleRequest(table, columns, List.of(), 200L, 100, 100, 40, TIMEOUT, 1));
        assertThat(bytes.status()).isEqualTo(TableSample.Status.PARTIAL);
        assertThat(bytes.reason()).isEqualTo("BYTES");
        assertThat(bytes.rows().size()).isBetween(1, 3);
    }

    @Test
    void columnStatisticsComeFromPgStats() {
        var request = SampleRequest.of(new TableRef("shop", "child"),
            List.of(new SampleColumn("note", TypeFamily.STRING, "text")), 1);
        ColumnStatistics note = scanner.columnStatistics(session, request).get("note");
        assertThat(note.status()).isEqualTo(ColumnStatistics.Status.DONE);
        // 50 of 200 notes are null, which gives 0.25. The remaining notes take only the values
        // "note 0", "note 1" and "note 2", so three are distinct.
        assertThat(note.metrics().get("NULL_FRACTION")).isEqualByComparingTo("0.25");
        assertThat(note.metrics().get("DISTINCT_COUNT")).isEqualByComparingTo("3");
        assertThat(note.values()).anyMatch(v -> v.kind() == ColumnStatistics.Kind.TOP
            && v.text().equals("note 1") && v.frequencyBasis() == ColumnStatistics.FrequencyBasis.FRACTION);
    }

    @Test
    void keyAndLinkChecksFindDuplicatesNullsAndOrphans() {
        var k = new SampleColumn("k", TypeFamily.INTEGER, "integer");
        // All 5 loose rows are tested. k has one null, and the value 1 appears twice, which makes
        // one duplicate key.
        var key = scanner.checkKey(session, new KeyCheckRequest(
            new CheckSample(new TableRef("shop", "loose"), null, 5L, 100, 1), List.of(k), TIMEOUT));
        assertThat(key.status()).isEqualTo(CheckStatus.DONE);
        assertThat(key.testedRows()).isEqualTo(5);
        assertThat(key.nullKeys()).isEqualTo(1);
        assertThat(key.duplicateKeys()).isEqualTo(1);

        // The null row in orphan counts as a null key and is not tested, which leaves 3 keys. Of
        // those, 1 and 2 exist among parent ids 1 to 50 and 999 does not, so 2 match.
        var link = scanner.checkLink(session, new LinkCheckRequest(
            new CheckSample(new TableRef("shop", "orphan"), null, 4L, 100, 1),
            List.of(new SampleColumn("parent_id", TypeFamily.INTEGER, "integer")),
            new TableRef("shop", "parent"), List.of(new SampleColumn("id", TypeFamily.INTEGER, "integer")),
            List.of(Conversion.NONE), TIMEOUT));
        assertThat(link.status()).isEqualTo(CheckStatus.DONE);
        assertThat(link.testedKeys()).isEqualTo(3);
        assertThat(link.matchedKeys()).isEqualTo(2);
        assertThat(link.nullKeys()).isEqualTo(1);
        assertThat(link.parentRows()).isEqualTo(50L);
    }

    @Test
    void deniedObjectsAreReportedAsDenied() throws SQLException {
        // This role can use the schema but has no rights on its tables or sequences, so each call
        // reports DENIED rather than throwing.
        try (var denied = DriverManager.getConnection(URL + DATABASE, ROLE, "")) {
            var limited = ScanSession.of(denied);
            var parent = new TableRef("shop", "parent");
            assertThat(scanner.exactRowCount(limited, parent, TIMEOUT).status())
                .isEqualTo(RowCount.Status.DENIED);
            assertThat(scanner.sequenceValues(limited, "shop", List.of("ticket_seq")).get("ticket_seq").status())
                .isEqualTo(SequenceValue.Status.DENIED);
            var sample = scanner.sample(limited, SampleRequest.of(parent,
                List.of(new SampleColumn("code", TypeFamily.STRING, "varchar")), 1));
            assertThat(sample.status()).isEqualTo(TableSample.Status.DENIED);
            // A role without pg_read_all_stats still probes, with a warning.
            assertThat(scanner.probe(limited).warnings()).anyMatch(w -> w.contains("pg_read_all_stats"));
        }
    }
}
