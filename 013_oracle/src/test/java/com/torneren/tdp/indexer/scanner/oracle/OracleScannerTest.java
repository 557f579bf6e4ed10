/*
 * Checks the Oracle scanner rules that run without a database: service registration and version
 * support, empty-schema reporting, sample SQL building, column read expressions, error-code
 * mapping, trigger text parsing and the column query variants. Failures are simulated with a
 * mocked Connection whose prepareStatement throws. Sample requests all come from one helper aimed
 * at a fixed table.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleColumns;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.Scanner;
import com.torneren.tdp.indexer.spi.model.Schema;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.RowCount;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.scan.Enumeration;
import com.torneren.tdp.indexer.spi.scan.EnumerationStatus;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The Oracle rules that need no server: registration, built SQL, error statuses, triggers. */
class OracleScannerTest {

    /**
     * Every request targets this table, so every expected SQL string contains "APP"."ORDERS".
     */
    private static final TableRef TABLE = new TableRef("APP", "ORDERS");

    private static SampleRequest request(Long estimatedRows, SampleColumn... columns) {
        // Only the row estimate and the columns vary between tests; all the other request
        // arguments are the same everywhere.
        return new SampleRequest(TABLE, List.of(columns), List.of(), estimatedRows, 1000, 4000,
            SampleRequest.DEFAULT_MAX_BYTES, Duration.ofSeconds(5), -1);
    }

    /** A session whose every statement fails with the given error. */
    private static ScanSession failing(SQLException error) throws SQLException {
        Connection connection = mock(Connection.class);
        // Any SQL string makes prepareStatement throw, so the code under test meets the error at
        // the first statement it prepares.
        when(connection.prepareStatement(anyString())).thenThrow(error);
        return new ScanSession(connection, Duration.ofSeconds(5), 10);
    }

    @Test
    void theScannerIsRegisteredForOracle19On() {
        // The scanner is found through ServiceLoader. orElseThrow fails the test with
        // NoSuchElementException when no OracleScanner provider is registered.
        var scanner = ServiceLoader.load(Scanner.class).stream().map(ServiceLoader.Provider::get)
            .filter(OracleScanner.class::isInstance).findFirst().orElseThrow();
        assertThat(scanner.engine()).isEqualTo("oracle");
        // Version 19 is accepted and 18 refused, so the cut lies between them. A null product name
        // is refused even for version 23.
        assertThat(scanner.supports("Oracle", 19)).isTrue();
        assertThat(scanner.supports("Oracle", 18)).isFalse();
        assertThat(scanner.supports(null, 23)).isFalse();
    }

    @Test
    void anEmptySchemaReportsEveryKindWithoutQuerying() {
        var enumerated = new ArrayList<Enumeration>();
        // No connection is passed, and the listener only records what it hears. The empty-schema
        // path must therefore answer without running any statement.
        new OracleScanner().scanEmptySchema(new Schema("APP", "7", null, null), new ScanListener() {
            @Override
            public void onEnumerated(Enumeration enumeration) {
                enumerated.add(enumeration);
            }
        });
        // 13 enumerations are expected: 11 COMPLETE with a count of 0 and 2 UNSUPPORTED. Adding or
        // removing a kind changes these numbers.
        assertThat(enumerated).hasSize(13);
        assertThat(enumerated).filteredOn(e -> e.status() == EnumerationStatus.COMPLETE).hasSize(11)
            .allMatch(e -> e.count() == 0);
        assertThat(enumerated).filteredOn(e -> e.status() == EnumerationStatus.UNSUPPORTED).hasSize(2);
    }

    @Test
    void sampleSqlPicksItsMethodBySizeAndKeepsTheSeedPositive() {
        var text = new SampleColumn("NAME", TypeFamily.STRING, "VARCHAR2(30 CHAR)");
        // With no estimate the method is FIRST_ROWS. An estimate of 100,000 still gets SAMPLE_ROWS
        // and 100,001 switches to SAMPLE_BLOCK, so the limit for row sampling includes 100,000.
        assertThat(OracleSampler.method(request(null, text))).isEqualTo(SampleMethod.FIRST_ROWS);
        assertThat(OracleSampler.method(request(100_000L, text))).isEqualTo(SampleMethod.SAMPLE_ROWS);
        assertThat(OracleSampler.method(request(100_001L, text))).isEqualTo(SampleMethod.SAMPLE_BLOCK);

        var large = request(1_000_000L, text);
        // The expected text fixes the block percentage and seed for an estimate of 1,000,000.
        // Ordering by ora_hash of the rowid and then by rowid gives a repeatable order inside the
        // sample before fetch first cuts it.
        assertThat(OracleSampler.sql(large, List.of("c.\"NAME\""), SampleMethod.SAMPLE_BLOCK)).isEqualTo(
            "select c.\"NAME\" from \"APP\".\"ORDERS\" sample block (0.120000) seed (4294967295) c"
                + " order by ora_hash(cast(c.rowid as varchar2(4000)), 4294967295, 4294967295), c.rowid"
                + " fetch first 1000 rows only");
        // FIRST_ROWS adds neither a sample clause nor an ordering, only the row limit, and the
        // select list is used exactly as given.
        assertThat(OracleSampler.sql(request(null, text), List.of("x"), SampleMethod.FIRST_ROWS))
            .isEqualTo("select x from \"APP\".\"ORDERS\" c fetch first 1000 rows only");
    }

    @Test
    void columnsAreReadAsTextOrLeftOutByType() {
        var sample = request(null,
            new SampleColumn("NOTE", TypeFamily.CLOB, "CLOB"),
            new SampleColumn("OLD", TypeFamily.CLOB, "LONG"),
            new SampleColumn("DOC", TypeFamily.XML, "SYS.XMLTYPE"));
        var builder = new com.torneren.tdp.indexer.spi.profile.TableSampleBuilder(sample);
        // A CLOB is cut with dbms_lob.substr. An XMLTYPE is first serialized to a CLOB and then
        // cut the same way. A LONG gets null, meaning the column is not read.
        assertThat(OracleSampler.expression(builder, 0)).isEqualTo("dbms_lob.substr(\"NOTE\", 1000, 1)");
        assertThat(OracleSampler.expression(builder, 1)).isNull();
        assertThat(OracleSampler.expression(builder, 2))
            .isEqualTo("dbms_lob.substr(xmlserialize(content c.\"DOC\" as clob no indent), 1000, 1)");

        // With no readable column the table is not queried at all.
        var unreadable = request(null, new SampleColumn("OLD", TypeFamily.CLOB, "LONG RAW"));
        // The only column is LONG RAW, so nothing is readable. The unstubbed mock connection shows
        // that UNSUPPORTED is decided before any statement is prepared.
        assertThat(OracleSampler.sample(ScanSession.of(mock(Connection.class)), unreadable).status())
            .isEqualTo(TableSample.Status.UNSUPPORTED);
    }

    @Test
    void checkQueriesGetOracleFragments() {
        var request = request(null, new SampleColumn("ID", TypeFamily.INTEGER, "NUMBER(10)"));
        // The check dialect aliases the key expressions k1, k2 in order and otherwise produces the
        // plain FIRST_ROWS form.
        assertThat(OracleChecks.DIALECT.sample(null, request, List.of("a", "b"), SampleMethod.FIRST_ROWS,
            Duration.ofSeconds(1))).isEqualTo("select a k1, b k2 from \"APP\".\"ORDERS\" c fetch first 1000 rows only");
        // Only trimmed text of an optional sign followed by 1 to 18 digits is converted. Anything
        // else falls through a case with no else and gives null.
        assertThat(OracleChecks.DIALECT.toInteger("k1"))
            .isEqualTo("case when regexp_like(trim(k1), '^[+-]?[0-9]{1,18}$') then to_number(trim(k1)) end");
        // The subquery skips one matching row and fetches the next, so it yields a row only when
        // at least two rows match.
        assertThat(OracleChecks.DIALECT.secondRow("t p", "p.id = c.id"))
            .isEqualTo("(select 1 from t p where p.id = c.id offset 1 rows fetch next 1 rows only)");
    }

    @Test
    void errorCodesBecomeStatuses() throws SQLException {
        // Vendor codes 942 and 1031 map to DENIED, and 1013 and any SQLTimeoutException map to
        // TIMEOUT. Code 900 has no mapping and gives null.
        assertThat(OracleSampler.DIALECT.status(new SQLException("missing", "42000", 942)))
            .isEqualTo(TableSample.Status.DENIED);
        assertThat(OracleSampler.DIALECT.status(new SQLException("privilege", "42000", 1031)))
            .isEqualTo(TableSample.Status.DENIED);
        assertThat(OracleSampler.DIALECT.status(new SQLException("cancelled", "72000", 1013)))
            .isEqualTo(TableSample.Status.TIMEOUT);
        assertThat(OracleSampler.DIALECT.status(new SQLTimeoutException("slow")))
            .isEqualTo(TableSample.Status.TIMEOUT);
        assertThat(OracleSampler.DIALECT.status(new SQLException("syntax", "42000", 900))).isNull();

        String table = "\"APP\".\"ORDERS\"";
        // Exact row counts use the same mapping. An unmapped code is not turned into a status; it
        // surfaces as ScannerException instead.
        assertThat(OracleRowCounts.exact(failing(new SQLException("x", "42000", 942)), table,
            Duration.ofSeconds(1)).status()).isEqualTo(RowCount.Status.DENIED);
        assertThat(OracleRowCounts.exact(failing(new SQLException("x", "72000", 1013)), table,
            Duration.ofSeconds(1)).status()).isEqualTo(RowCount.Status.TIMEOUT);
        assertThatThrownBy(() -> OracleRowCounts.exact(failing(new SQLException("x", "42000", 900)),
            table, Duration.ofSeconds(1))).isInstanceOf(ScannerException.class);
    }

    @Test
    void triggerTimingEventsAndRowLevelAreParsed() {
        // timing reads the leading keyword whatever its case. A type it does not know, such as
        // EVENT, gives null.
        assertThat(OracleTriggers.timing("BEFORE EACH ROW")).isEqualTo("BEFORE");
        assertThat(OracleTriggers.timing("after statement")).isEqualTo("AFTER");
        assertThat(OracleTriggers.timing("INSTEAD OF")).isEqualTo("INSTEAD OF");
        assertThat(OracleTriggers.timing("COMPOUND")).isEqualTo("COMPOUND");
        assertThat(OracleTriggers.timing("EVENT")).isNull();
        // events splits the text on OR. A DDL event such as CREATE yields an empty list.
        assertThat(OracleTriggers.events("INSERT OR UPDATE OR DELETE")).containsExactly("INSERT", "UPDATE", "DELETE");
        assertThat(OracleTriggers.events("CREATE")).isEmpty();
        // The row-section flag decides only for COMPOUND. INSTEAD OF is row-level even with false,
        // and AFTER STATEMENT is not row-level even with true.
        assertThat(OracleTriggers.rowLevel("AFTER STATEMENT", true)).isFalse();
        assertThat(OracleTriggers.rowLevel("COMPOUND", true)).isTrue();
        assertThat(OracleTriggers.rowLevel("INSTEAD OF", false)).isTrue();
        // alias takes the NEW name from a REFERENCING clause and falls back to NEW when there is
        // no clause.
        assertThat(OracleTriggers.alias("REFERENCING NEW AS N OLD AS O")).isEqualTo("N");
        assertThat(OracleTriggers.alias(null)).isEqualTo("NEW");
    }

    @Test
    void triggerSequenceWritesAreKeptOnlyWhenUnambiguous() {
        var s1 = new OracleTypes.SequenceRef("APP", "S1");
        var deps = Set.of(s1);
        // A direct assignment of S1.NEXTVAL to :NEW.ID maps column ID to that sequence. The
        // lowercase SELECT INTO through alias N is recognised the same way once its REFERENCING
        // clause is passed.
        assertThat(OracleTriggerSequences.assignments(":NEW.ID := S1.NEXTVAL;", "APP", null, deps))
            .containsOnlyKeys("ID").containsEntry("ID", Set.of(s1));
        assertThat(OracleTriggerSequences.assignments(
            "SELECT s1.nextval INTO :N.ID FROM DUAL;", "APP", "REFERENCING NEW AS N", deps))
            .containsEntry("ID", Set.of(s1));
        // Arithmetic on the value, a sequence the trigger does not depend on, or a loop leave it out.
        assertThat(OracleTriggerSequences.assignments(":NEW.ID := S1.NEXTVAL + 1;", "APP", null, deps)).isEmpty();
        assertThat(OracleTriggerSequences.assignments(":NEW.ID := S2.NEXTVAL;", "APP", null, deps)).isEmpty();
        assertThat(OracleTriggerSequences.assignments(
            "FOR r IN (SELECT 1 FROM DUAL) LOOP :NEW.ID := S1.NEXTVAL; END LOOP;", "APP", null, deps)).isEmpty();
    }

    @Test
    void typedColumnsCarryTheirTypeMetadataAndBuiltInColumnsNulls() {
        String builtIn = OracleColumns.schema(false, false);
        String typed = OracleColumns.schema(false, true);
        assertThat(builtIn).doesNotContain("/*").contains("null as coll_form").contains("data_type_owner is null");
        assertThat(typed).doesNotContain("/*").contains("as record_arity").contains("all_coll_types")
            .contains("data_type_owner is not null");
    }
}
