package com.torneren.tdp.indexer.app.cli;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.indexer.app.TestDatabase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The command line against the local PostgreSQL as catalog and source, in the order an operator uses it. The
 * catalog password comes from the secrets directory, as the suite hands it over.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CliTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path files;

    static String catalog = TestDatabase.schema("c_cli_");
    static String source = TestDatabase.schema("s_cli_");
    static Path sources;

    @BeforeAll
    static void prepare() throws IOException {
        Path secrets = Files.createDirectories(files.resolve("indexer"));
        Files.writeString(secrets.resolve("tdp.catalog.password"), "unused");
        sources = Files.createDirectories(files.resolve("sources"));
        Files.writeString(sources.resolve("source.password"), "unused\n");
        System.setProperty("TDP_SECRETS_DIR", secrets.toString());
        TestDatabase.source(source);
    }

    @AfterAll
    static void clean() {
        System.clearProperty("TDP_SECRETS_DIR");
        TestDatabase.drop(source, catalog);
    }

    record Result(int exit, String out, String err) {
        JsonNode json() {
            return JSON.readTree(out);
        }
    }

    static Result cli(String... args) {
        var out = new StringWriter();
        var err = new StringWriter();
        var cli = new Cli(Map.of(
                "TDP_CATALOG_URL", TestDatabase.URL,
                "TDP_CATALOG_USER", "postgres",
                "TDP_CATALOG_SCHEMA", catalog,
                "TDP_SOURCE_SECRETS_DIR", sources.toString()));
        int exit = Cli.run(cli, new PrintWriter(out), new PrintWriter(err), args);
        return new Result(exit, out.toString(), err.toString());
    }

    @Test
    @Order(1)
    void migrateCreatesTheCatalogSchema() {
        var result = cli("migrate");
        assertThat(result.exit()).as(result.err()).isZero();
        assertThat(result.json().get("schemaVersion").asString()).isNotBlank();
    }

    @Test
    @Order(2)
    void sourceAddKeepsThePasswordInItsFile() {
        var result = cli("source", "add", "--name", "shop", "--engine", "postgresql", "--url", TestDatabase.URL,
                "--user", "postgres", "--password-file", sources.resolve("source.password").toString(),
                "--schema", source);
        assertThat(result.exit()).as(result.err()).isZero();
        assertThat(result.json().get("secretRef").asString())
                .isEqualTo("file:" + sources.resolve("source.password"));

        var listed = cli("source", "list");
        assertThat(listed.json()).singleElement().satisfies(s -> assertThat(s.get("name").asString()).isEqualTo("shop"));
    }

    @Test
    @Order(3)
    void aPasswordFileOutsideTheSourceSecretsIsRefused() throws IOException {
        Path outside = Files.writeString(files.resolve("elsewhere.password"), "unused");
        var result = cli("source", "add", "--name", "other", "--engine", "postgresql", "--url", TestDatabase.URL,
                "--user", "postgres", "--password-file", outside.toString());
        assertThat(result.exit()).isEqualTo(1);
        assertThat(JSON.readTree(result.err()).get("code").asString()).isEqualTo("INVALID_SECRET_REF");
        assertThat(cli("source", "list").json()).hasSize(1);
    }

    @Test
    @Order(4)
    void fullScanPublishesWhatItFound() {
        var scan = cli("scan", "--source", "shop", "--kind", "FULL", "--exact-counts", "--sample-rows", "500",
                "--workers", "2");
        assertThat(scan.exit()).as(scan.out() + scan.err()).isZero();
        assertThat(scan.json().get("status").asString()).isEqualTo("PUBLISHED");

        var tables = cli("objects", "--source", "shop", "--kind", "TABLE").json();
        assertThat(names(tables)).containsExactlyInAnyOrder("customer", "orders", "payment");
        var links = cli("objects", "--source", "shop", "--kind", "FK").json();
        assertThat(links).isNotEmpty();

        var measurements = cli("measurements", "--source", "shop", "--metric", "ROW_COUNT").json();
        assertThat(measurements.toString()).contains("600", "900");

        var findings = cli("findings", "--source", "shop").json();
        assertThat(findings.toString()).contains("email_address", "iban");

        var inferred = cli("inferred", "--source", "shop");
        assertThat(inferred.exit()).as(inferred.err()).isZero();
        assertThat(inferred.json()).singleElement().satisfies(link ->
                assertThat(link.get("object").get("name").asString()).isEqualTo("FK(order_id)>orders(id)"));

        var runs = cli("runs", "--source", "shop").json();
        assertThat(runs).singleElement().satisfies(run -> assertThat(run.get("kind").asString()).isEqualTo("FULL"));

        var audit = cli("audit").json().toString();
        assertThat(audit).contains("SOURCE_REGISTERED", "SCAN_STARTED");
    }

    @Test
    @Order(5)
    void aRunThatFailedIsResumed() throws IOException {
        Path password = sources.resolve("source.password");
        Path aside = Files.move(password, files.resolve("aside"));
        var failed = cli("scan", "--source", "shop", "--kind", "STRUCTURE");
        assertThat(failed.exit()).isEqualTo(1);
        assertThat(JSON.readTree(failed.err()).get("code").asString()).isEqualTo("INVALID_SECRET_REF");
        JsonNode run = cli("runs", "--source", "shop", "--limit", "1").json().get(0);
        assertThat(run.get("status").asString()).isEqualTo("FAILED");

        Files.move(aside, password);
        var resumed = cli("resume", "--run", run.get("id").asString());
        assertThat(resumed.exit()).as(resumed.err()).isZero();
        assertThat(resumed.json().get("status").asString()).isEqualTo("PUBLISHED");
    }

    @Test
    @Order(6)
    void aScanThatWouldRemoveMostOfASchemaIsHeldUntilConfirmedOrCancelled() {
        TestDatabase.JDBC.execute("drop table " + source + ".payment");
        TestDatabase.JDBC.execute("drop table " + source + ".orders");
        var held = cli("scan", "--source", "shop", "--kind", "STRUCTURE");
        assertThat(held.exit()).as(held.out() + held.err()).isEqualTo(Cli.HELD);
        assertThat(held.json().get("status").asString()).isEqualTo("HELD");
        var cancelled = cli("cancel", "--run", held.json().get("id").asString());
        assertThat(cancelled.exit()).as(cancelled.err()).isZero();
        assertThat(cancelled.json().get("status").asString()).isEqualTo("CANCELLED");

        var again = cli("scan", "--source", "shop", "--kind", "STRUCTURE");
        assertThat(again.exit()).isEqualTo(Cli.HELD);
        var confirmed = cli("confirm", "--run", again.json().get("id").asString());
        assertThat(confirmed.exit()).as(confirmed.err()).isZero();
        assertThat(confirmed.json().get("status").asString()).isEqualTo("PUBLISHED");
        assertThat(names(cli("objects", "--source", "shop", "--kind", "TABLE").json())).containsExactly("customer");
    }

    @Test
    @Order(7)
    void historyAndMaintenanceCommandsAnswer() {
        var orders = cli("objects", "--source", "shop", "--kind", "TABLE", "--all").json().valueStream()
                .filter(o -> o.get("name").asString().equals("orders")).findFirst().orElseThrow();
        String id = orders.get("id").asString();
        assertThat(cli("object", "--id", id).json().get("object").get("lifecycle").asString()).isEqualTo("REMOVED");
        assertThat(cli("versions", "--id", id).json()).hasSizeGreaterThan(1);
        assertThat(cli("changes", "--source", "shop").json().get("changes")).isNotEmpty();
        assertThat(cli("sequences", "--source", "shop").exit()).isZero();
        assertThat(cli("domains").json().get("domains").toString()).contains("email_address");
        assertThat(cli("source", "set", "--name", "shop", "--store-values", "false").json()
                .get("storeValues").asBoolean()).isFalse();
        var retention = cli("retention");
        assertThat(retention.exit()).as(retention.err()).isZero();
        assertThat(cli("audit", "--action", "RETENTION_APPLIED").json()).hasSize(1);
    }

    @Test
    @Order(8)
    void errorsAndUsageHaveTheirExitCodes() {
        var unknown = cli("runs", "--source", "missing");
        assertThat(unknown.exit()).isEqualTo(1);
        assertThat(JSON.readTree(unknown.err()).get("code").asString()).isEqualTo("NOT_FOUND");
        assertThat(cli("scan").exit()).isEqualTo(2);
        assertThat(cli("audit", "--action", "NOTHING").err()).contains("INVALID_REQUEST");
    }

    private static List<String> names(JsonNode objects) {
        return objects.valueStream().map(o -> o.get("name").asString()).toList();
    }
}
