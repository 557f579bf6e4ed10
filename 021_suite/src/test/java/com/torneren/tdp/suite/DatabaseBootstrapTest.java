/*
 * Runs the database bootstrap against a fresh PostgreSQL database for each test, using a fake
 * release that release writes into the temporary directory. Each test builds release.json with
 * matching component jars and reads Settings from the test environment. It runs
 * DatabaseBootstrap.prepare inside try-with-resources, so the bootstrap is closed before
 * SetupStore opens the same database with the same credentials. Cleanup drops the database and one
 * role per DatabaseBootstrap.ACCOUNTS entry under this test's prefix, so those names must match
 * what the bootstrap creates.
 */
package com.torneren.tdp.suite;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseBootstrapTest {
    @TempDir Path directory;
    /**
     * Both names are unique per test instance, so repeated or parallel runs never share a database
     * or roles, and cleanup drops only this test's objects.
     */
    private final String database = Tdp.unique("tdp_test_");
    private final String prefix = Tdp.unique("t");

    @BeforeEach
    void createDatabase() throws Exception {
        Tdp.sql("postgres", "create database " + database);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        Tdp.sql("postgres", "drop database if exists " + database + " with (force)");
        // Roles live outside the database, so dropping the database leaves them behind; each one
        // is named prefix, underscore, component.
        for (var component : DatabaseBootstrap.ACCOUNTS) Tdp.sql("postgres", "drop role if exists " + prefix + "_" + component);
    }

    @Test
    void aDemoInstallationWithoutAWorkbenchAddressStartsAgain() throws Exception {
        release(directory);
        // Copied into a mutable map so demo sign-in and an issuer can be added while no workbench
        // address is set.
        var env = new java.util.HashMap<>(Tdp.settings(directory, database, prefix));
        env.put("TDP_DEMO_IDENTITY_ENABLED", "true");
        env.put("TDP_LOGIN_ISSUER", "http://127.0.0.1:8180");
        var settings = Settings.read(env);
        var keys = settings.credentials();
        try (var bootstrap = new DatabaseBootstrap(settings, keys)) {
            bootstrap.prepare(new Artifacts(directory));
        }
        // The second start compares the saved addresses with the settings again.
        for (int start = 0; start < 2; start++) {
            // Each pass opens and closes its own store, so the second pass starts from what the
            // first pass left in the database.
            try (var store = new SetupStore(settings, keys)) {
                assertThat(store.initialize(settings).phase).isEqualTo(
                        com.torneren.tdp.suite.setup.store.Installation.Phase.RESTART_REQUIRED);
            }
        }
    }

    @Test
    void provisionsAccountsAndSchemasOnceAndRefusesAForeignHistory() throws Exception {
        release(directory);
        var settings = Settings.read(Tdp.settings(directory, database, prefix));
        var keys = settings.credentials();
        var artifacts = new Artifacts(directory);

        try (var bootstrap = new DatabaseBootstrap(settings, keys)) {
            // The first prepare creates the component accounts and schemas; the loop then logs in
            // as each account with its derived password and checks that it owns its schema.
            bootstrap.prepare(artifacts);
        }
        for (var component : DatabaseBootstrap.ACCOUNTS) {
            try (var connection = DatabaseBootstrap.connect(settings, settings.account(component),
                    settings.password(keys, component))) {
                assertThat(settings.engine().schemaOwnedBy(connection, settings.schema(component),
                        settings.account(component))).as(component).isTrue();
            }
        }
        // A second run finds every account and schema ready.
        try (var bootstrap = new DatabaseBootstrap(settings, keys)) {
            bootstrap.prepare(artifacts);
        }

        // The setup store migrates its schema and Hibernate validates the mapping against it.
        try (var store = new SetupStore(settings, keys)) {
            assertThat(store.initialize(settings).phase).isEqualTo(
                    com.torneren.tdp.suite.setup.store.Installation.Phase.NEW);
        }

        // Creates the designer changelog table by hand and adds a row whose id matches none of the
        // release's changeSets, which are named after their changelog file plus -1. This imitates
        // a schema already migrated by a newer release.
        try (var connection = DatabaseBootstrap.connect(settings, settings.account("designer"),
                settings.password(keys, "designer"));
                var create = connection.createStatement();
                var insert = connection.prepareStatement(
                        "insert into " + settings.schema("designer") + ".dsg_schema_changelog values (?, ?, ?)")) {
            create.execute("create table " + settings.schema("designer")
                    + ".dsg_schema_changelog (id varchar(255), author varchar(255), filename varchar(255))");
            insert.setString(1, "from-a-later-release");
            insert.setString(2, "tdp");
            insert.setString(3, "db/changelog/tdp-designer.yaml");
            insert.executeUpdate();
        }
        try (var bootstrap = new DatabaseBootstrap(settings, keys)) {
            // With the foreign row present, prepare must fail instead of treating the schema as
            // ready.
            assertThatThrownBy(() -> bootstrap.prepare(artifacts))
                    .hasMessageContaining("designer schema contains migrations absent from this release");
        }
    }

    @Test
    void onlyOneSuiteHoldsTheDatabaseLock() throws Exception {
        var settings = Settings.read(Tdp.settings(directory, database, prefix));
        // While the first bootstrap is open, a second one with the same settings already fails in
        // its constructor, not in prepare.
        try (var first = new DatabaseBootstrap(settings, settings.credentials())) {
            assertThatThrownBy(() -> new DatabaseBootstrap(settings, settings.credentials()))
                    .hasMessageContaining("Another suite is running");
        }
    }

    /** A release.json with component jars that carry one migration each. */
    static void release(Path home) throws Exception {
        var components = new StringBuilder();
        for (var component : new String[] {"indexer", "designer", "provisioner"}) {
            var jar = home.resolve(component + ".jar");
            try (var out = new JarOutputStream(Files.newOutputStream(jar))) {
                // The indexer jar carries two changelogs, catalog and values, and every other
                // component carries one named after itself; each holds a single changeSet with id
                // file name plus -1 that runs select 1.
                for (var changelog : component.equals("indexer")
                        ? new String[] {"tdp-catalog", "tdp-values"} : new String[] {"tdp-" + component}) {
                    out.putNextEntry(new ZipEntry("BOOT-INF/classes/db/changelog/" + changelog + ".yaml"));
                    out.write(("databaseChangeLog:\n  - changeSet:\n      id: " + changelog + "-1\n"
                            + "      author: tdp\n      changes:\n        - sql:\n            sql: select 1\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            // The digest is taken after the try block has closed the jar, so it covers the
            // finished archive; release.json records it next to each component's file name and
            // version.
            var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
            // Only the first component gets no leading comma, so the entries join into one JSON
            // object keyed by component name.
            components.append(components.isEmpty() ? "" : ",").append('"').append(component)
                    .append("\":{\"version\":\"1.0.0\",\"file\":\"").append(component)
                    .append(".jar\",\"sha256\":\"").append(sha).append("\"}");
        }
        Files.writeString(home.resolve("release.json"),
                "{\"suiteVersion\":\"1.0.0\",\"components\":{" + components + "}}");
    }
}
