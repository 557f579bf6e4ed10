/*
 * Runs MariaDbScanner against a real local MariaDB. The database is built once, before all tests,
 * and it is dropped after them. Every test shares one connection and one ScanSession, so they read
 * the same fixture data and must not change it. Each assertion's expected number follows from the
 * fixed inserts in createDatabase.
 */
package com.torneren.tdp.indexer.scanner.mariadb;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;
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
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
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

/// Scans a database of the local MariaDB, made for this test and dropped after it.
class MariaDbScannerTest
{
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * A random 12-character suffix keeps concurrent or leftover runs from colliding on one
     * database name.
     */
    private static final String DATABASE = "tdp_m_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static Connection connection;
    private static ScanSession session;
    private final MariaDbScanner scanner = new MariaDbScanner();

    @BeforeAll
    static void createDatabase() throws SQLException
    {
        // allowMultiQueries is needed because the whole fixture is sent as one execute call
        // containing many statements.
        connection = DriverManager.getConnection(URL + "?allowMultiQueries=true", "root", "");
        try (var statement = connection.createStatement())
        {
            // seq_1_to_N is MariaDB's sequence-engine table of the numbers 1..N. Parent ids are
            // 1..50, so the next auto-increment value is 51. Of the 200 child rows, every fourth
            // note is null (50 rows), and the rest are 'note 0', 'note 1' or 'note 2'. The trigger
            // is created before the child insert, so notes are stored upper-cased. nextval
            // consumes 100, the sequence's first value. The persistent analyze with JSON_HB
            // histograms gives columnStatistics data to read.
            statement.execute("create database " + DATABASE + "; use " + DATABASE + ";"
                    + """
                    create table parent(id int auto_increment primary key, code varchar(20) not null,
                        amount decimal(10,2), doc json,
                        constraint uk_code unique (code), constraint amount_positive check (amount >= 0));
                    create table child(id int primary key, parent_id int, note varchar(50),
                        constraint fk_parent foreign key (parent_id) references parent(id) on delete cascade);
                    create index ix_note on child(note);
                    create sequence ticket_seq start with 100 increment by 5 nocache;
                    create view child_view as select id, note from child;
                    create trigger child_note before insert on child for each row set new.note = upper(new.note);
                    create table loose(k int, v varchar(5));
                    create table orphan(parent_id int);
                    insert into parent(id, code, amount) select seq, concat('p', seq), seq from seq_1_to_50;
                    insert into child select seq, seq % 50 + 1,
                        case when seq % 4 = 0 then null else concat('note ', seq % 3) end from seq_1_to_200;
                    insert into loose values (1, 'a'), (1, 'b'), (2, 'c'), (null, 'd'), (3, 'e');
                    insert into orphan values (1), (2), (999), (null);
                    select nextval(ticket_seq);
                    set session histogram_type = 'JSON_HB';
                    analyze table child persistent for all;
                    """);
        }
        // The session is built only after the fixture exists, and every test reuses it.
        session = ScanSession.of(connection);
    }

    @AfterAll
    static void dropDatabase() throws SQLException
    {
        // The connection is null when createDatabase failed before connecting, so there is nothing
        // to drop.
        if (connection == null)
            return;
        try (var statement = connection.createStatement())
        {
            statement.execute("drop database if exists " + DATABASE);
        }
        connection.close();
    }

    /// Records what the scan hands on, as the engine's collector receives it.
    private static final class Recorder implements ScanListener
    {
        final List<DbObject> objects = new ArrayList<>();
        final List<Enumeration> enumerations = new ArrayList<>();

        @Override public void onObject(DbObject object) { objects.add(object); }
        @Override public void onEnumerated(Enumeration enumeration) { enumerations.add(enumeration); }

        <T extends DbObject> T one(Class<T> type, String name)
        {
            return objects.stream().filter(type::isInstance).map(type::cast)
                    .filter(o -> name.equals(switch (o)
                    {
                        case Column c -> c.table() + "." + c.name();
                        case Table t -> t.name();
                        case Key k -> k.table() + "." + k.name();
                        case ForeignKey f -> f.name();
                        case Check c -> c.name();
                        case Index i -> i.table() + "." + i.name();
                        case Sequence s -> s.name();
                        case Trigger t -> t.name();
                        default -> null;
                    })).findFirst().orElseThrow(() -> new AssertionError("no " + name));
        }

        long count(ObjectKind kind)
        {
            // Uses the first enumeration reported for the kind. It throws when the scan reported
            // none.
            return enumerations.stream().filter(e -> e.kind() == kind).findFirst().orElseThrow().count();
        }
    }

    @Test
    void scanHandsEachObjectOnWithItsFacts()
    {
        var recorder = new Recorder();
        var scope = ScanScope.exactly(DATABASE);
        // An exact scope over the fixture database is expected to list one schema, and getFirst
        // takes it.
        var schema = scanner.listSchemas(session, scope).getFirst();
        scanner.scanSchema(session, schema, scope, recorder);

        assertThat(recorder.one(Table.class, "child").hasTriggers()).isTrue();
        var view = recorder.one(Table.class, "child_view");
        assertThat(view.kind()).isEqualTo(ObjectKind.VIEW);
        assertThat(view.viewDefinition()).contains("`child`");
        // The sequence is reported as a Sequence, not as a plain Table.
        assertThat(recorder.objects).noneMatch(o -> o instanceof Table t && t.name().equals("ticket_seq"));

        Column id = recorder.one(Column.class, "parent.id");
        // An auto_increment column reads as an identity generated by default on null.
        assertThat(id.identityGeneration()).isEqualTo(Generation.IDENTITY_BY_DEFAULT_ON_NULL);
        Column code = recorder.one(Column.class, "parent.code");
        assertThat(code.charLength()).isEqualTo(20L);
        assertThat(code.typeFamily()).isEqualTo(TypeFamily.STRING);
        // MariaDB stores JSON as longtext with a validity check; the column reads as JSON and the
        // check is not reported.
        assertThat(recorder.one(Column.class, "parent.doc").valueType()).isEqualTo(ValueType.JSON);
        // No check named doc is reported, so the hidden JSON check leaves no trace.
        assertThat(recorder.objects).noneMatch(o -> o instanceof Check c && c.name().equals("doc"));
        Column amount = recorder.one(Column.class, "parent.amount");
        assertThat(amount.precision()).isEqualTo(10);
        assertThat(amount.scale()).isEqualTo(2);

        assertThat(recorder.one(Key.class, "parent.PRIMARY").kind()).isEqualTo(ObjectKind.PK);
        Key unique = recorder.one(Key.class, "parent.uk_code");
        assertThat(unique.kind()).isEqualTo(ObjectKind.UK);
        assertThat(unique.columns()).containsExactly("code");
        ForeignKey link = recorder.one(ForeignKey.class, "fk_parent");
        assertThat(link.referencedTable()).isEqualTo("parent");
        assertThat(link.referencedColumns()).containsExactly("id");
        assertThat(link.onDelete()).isEqualTo("CASCADE");
        assertThat(recorder.one(Check.class, "amount_positive").expression()).contains("`amount` >= 0");

        Index index = recorder.one(Index.class, "child.ix_note");
        assertThat(index.parts().getFirst().column()).isEqualTo("note");
        assertThat(index.unique()).isFalse();
        // The unique constraint's index reports the constraint it backs.
        assertThat(recorder.one(Index.class, "parent.uk_code").backingConstraint()).isEqualTo("uk_code");

        Sequence sequence = recorder.one(Sequence.class, "ticket_seq");
        assertThat(sequence.startValue()).isEqualTo(BigInteger.valueOf(100));
        assertThat(sequence.increment()).isEqualTo(BigInteger.valueOf(5));

        Trigger trigger = recorder.one(Trigger.class, "child_note");
        assertThat(trigger.timing()).isEqualTo("BEFORE");
        assertThat(trigger.events()).containsExactly("INSERT");
        assertThat(trigger.writes()).contains(TriggerWrite.column(DATABASE, "child", "note"));

        // The four tables are parent, child, loose and orphan. The view and the sequence are
        // counted under their own kinds. The only CHECK is amount_positive, because the JSON
        // validity check is not counted.
        assertThat(recorder.count(ObjectKind.TABLE)).isEqualTo(4);
        assertThat(recorder.count(ObjectKind.VIEW)).isEqualTo(1);
        assertThat(recorder.count(ObjectKind.SEQUENCE)).isEqualTo(1);
        assertThat(recorder.count(ObjectKind.CHECK)).isEqualTo(1);
    }

    @Test
    void probeAndServiceLoaderFindTheScanner()
    {
        assertThat(ServiceLoader.load(Scanner.class).stream().map(ServiceLoader.Provider::type))
                .contains(MariaDbScanner.class);
        var info = scanner.probe(session);
        assertThat(info.productVersion()).contains("MariaDB");
        assertThat(info.databaseIdentity()).isNotNull();
        assertThat(info.nameRules().columnNamesIgnoreCase()).isTrue();
        // The product name and major version that probe reports must be accepted by the same
        // scanner's supports.
        assertThat(scanner.supports(info.productName(), info.majorVersion())).isTrue();
    }

    @Test
    void countsSizesAndAutoIncrementValues()
    {
        var parent = new TableRef(DATABASE, "parent");
        assertThat(scanner.estimatedRowCount(session, parent).status()).isEqualTo(RowCount.Status.DONE);
        // In the batch form, a missing table is just absent from the map. The single-table form
        // throws NOT_FOUND instead.
        assertThat(scanner.estimatedRowCounts(session, DATABASE, List.of("child", "nothing"))).containsOnlyKeys("child");
        assertThatThrownBy(() -> scanner.estimatedRowCount(session, new TableRef(DATABASE, "nothing")))
                .isInstanceOfSatisfying(ScannerException.class, e -> assertThat(e.code()).isEqualTo("NOT_FOUND"));
        RowCount exact = scanner.exactRowCount(session, new TableRef(DATABASE, "child"), TIMEOUT);
        assertThat(exact.rows()).isEqualTo(200L);

        TableSize size = scanner.tableSizes(session, DATABASE, List.of("child")).get("child");
        assertThat(size.status()).isEqualTo(TableSize.Status.DONE);
        assertThat(size.tableBytes()).isPositive();

        var counters = scanner.autoIncrementValues(session, DATABASE, List.of("parent", "child"));
        // Counters follow the fixture data. Parent holds ids 1..50, so the next value is 51.
        // Child's id has no auto_increment, so it is UNSUPPORTED. ticket_seq already gave out 100
        // with increment 5, so its next value is 105.
        assertThat(counters.get("parent").nextValue()).isEqualTo(BigInteger.valueOf(51));
        assertThat(counters.get("child").status()).isEqualTo(SequenceValue.Status.UNSUPPORTED);
        assertThat(scanner.sequenceValues(session, DATABASE, List.of("ticket_seq")).get("ticket_seq").nextValue())
                .isEqualTo(BigInteger.valueOf(105));
    }

    @Test
    void sampleHonoursRowAndByteCaps()
    {
        var columns = List.of(new SampleColumn("id", TypeFamily.INTEGER, "int"),
                new SampleColumn("note", TypeFamily.STRING, "varchar(50)"));
        var table = new TableRef(DATABASE, "child");
        TableSample rows = scanner.sample(session,
                new SampleRequest(table, columns, List.of(), 200L, 7, 100, 1_000_000, TIMEOUT, 1));
        assertThat(rows.status()).isEqualTo(TableSample.Status.DONE);
        assertThat(rows.rows()).hasSize(7);

        TableSample bytes = scanner.sample(session,
                new SampleRequest(table, columns, List.of(), 200L, 100, 100, 40, TIMEOUT, 1));
        // A 40-byte cap runs out before 100 rows are read, so the sample comes back PARTIAL with
        // the reason BYTES.
        assertThat(bytes.status()).isEqualTo(TableSample.Status.PARTIAL);
        assertThat(bytes.reason()).isEqualTo("BYTES");

        // A large table with an integer key is read in key ranges.
        TableSample ranges = scanner.sample(session,
                new SampleRequest(table, columns, List.of("id"), 10_000L, 20, 100, 1_000_000, TIMEOUT, 7));
        // This request differs from the first only in naming id as its key and in claiming 10,000
        // rows, although the table holds 200.
        assertThat(ranges.method()).isEqualTo(com.torneren.tdp.indexer.spi.profile.SampleMethod.KEY_RANGES);
        assertThat(ranges.rows()).hasSize(20);
    }

    @Test
    void columnStatisticsAfterPersistentAnalyze()
    {
        var request = SampleRequest.of(new TableRef(DATABASE, "child"),
                List.of(new SampleColumn("note", TypeFamily.STRING, "varchar(50)")), 1);
        ColumnStatistics note = scanner.columnStatistics(session, request).get("note");
        assertThat(note.status()).isEqualTo(ColumnStatistics.Status.DONE);
        // The expected figures come from the fixture. The 50 null notes out of 200 give 0.25. The
        // three distinct values are the upper-cased 'NOTE 0'..'NOTE 2', which also give the min
        // and the max.
        assertThat(note.metrics().get("NULL_FRACTION")).isEqualByComparingTo("0.25");
        assertThat(note.metrics().get("DISTINCT_COUNT")).isEqualByComparingTo("3");
        assertThat(note.values()).anyMatch(v -> v.kind() == ColumnStatistics.Kind.MIN && v.text().equals("NOTE 0"));
        assertThat(note.values()).anyMatch(v -> v.kind() == ColumnStatistics.Kind.MAX && v.text().equals("NOTE 2"));
    }

    @Test
    void keyAndLinkChecksFindDuplicatesNullsAndOrphans()
    {
        var key = scanner.checkKey(session, new KeyCheckRequest(
                new CheckSample(new TableRef(DATABASE, "loose"), null, 5L, 100, 1),
                List.of(new SampleColumn("k", TypeFamily.INTEGER, "int")), TIMEOUT));
        assertThat(key.status()).isEqualTo(CheckStatus.DONE);
        // loose holds k = 1, 1, 2, null, 3. That is 5 tested rows, one null key, and the value 1
        // counted once as a duplicate key.
        assertThat(key.testedRows()).isEqualTo(5);
        assertThat(key.nullKeys()).isEqualTo(1);
        assertThat(key.duplicateKeys()).isEqualTo(1);

        var link = scanner.checkLink(session, new LinkCheckRequest(
                new CheckSample(new TableRef(DATABASE, "orphan"), null, 4L, 100, 1),
                List.of(new SampleColumn("parent_id", TypeFamily.INTEGER, "int")),
                new TableRef(DATABASE, "parent"), List.of(new SampleColumn("id", TypeFamily.INTEGER, "int")),
                List.of(Conversion.NONE), TIMEOUT));
        assertThat(link.status()).isEqualTo(CheckStatus.DONE);
        // orphan holds 1, 2, 999 and null. The three non-null keys are tested; 1 and 2 exist among
        // parent ids, 999 does not, and the null is counted apart.
        assertThat(link.testedKeys()).isEqualTo(3);
        assertThat(link.matchedKeys()).isEqualTo(2);
        assertThat(link.nullKeys()).isEqualTo(1);
    }
}
