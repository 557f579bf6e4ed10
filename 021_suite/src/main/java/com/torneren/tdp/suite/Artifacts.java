/*
 * Loads the release manifest, verifies each listed component file against its SHA-256 checksum,
 * and records the Liquibase changesets each component ships. The constructor does all of this up
 * front, so an instance exists only for a release whose files sit in the suite home and match
 * their checksums. The resulting inventory maps a component name to its changesets. checkSchemas
 * reads each deployed changelog table against that map and rejects any applied changeset the
 * release does not contain. jar and requireServices look up component files by name from the same
 * manifest.
 */
package com.torneren.tdp.suite;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * Versioned component catalog: verifies the release artifacts and checks deployed schemas against
 * their Liquibase migration inventory.
 */
public final class Artifacts {
    /**
     * One changeset, identified by id, author and changelog file. Record equality over all three
     * fields, nulls included, is how checkSchemas matches a database row to the inventory.
     */
    public record Change(String id, String author, String file) {}
    /**
     * sha256 must be lowercase hex, because the constructor compares it with the output of
     * HexFormat.of(), which formats in lowercase.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Artifact(String version, String file, String sha256, String changelog) {}
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Release(String suiteVersion, String companyRelease, String sourceRevision,
            Map<String, Artifact> components) {
        /**
         * Reads release.json directly under the suite home. Properties absent from the record are
         * ignored thanks to the annotation.
         */
        static Release read(Path home) throws IOException {
            return new JsonMapper().readValue(Files.readString(home.resolve("release.json")), Release.class);
        }

        void logStartup() {
            var versions = new StringJoiner(",");
            // Copying into a TreeMap sorts entries by component name, so the log line is stable;
            // indexer 1.2 and designer 1.3 log as "designer=1.3,indexer=1.2".
            new TreeMap<>(components).forEach((name, artifact) -> versions.add(name + "=" + artifact.version()));
            LoggerFactory.getLogger(Artifacts.class).info(
                    "event=suite_version release={} suite={} source_revision={} components={}",
                    companyRelease == null ? suiteVersion : companyRelease, suiteVersion,
                    sourceRevision == null ? "unrecorded" : sourceRevision, versions);
        }
    }

    private final Release release;
    private final Path home;
    /**
     * Filled only by the constructor. It holds one entry per component except ai-integration, plus
     * a "values" entry taken from the indexer jar.
     */
    private final Map<String, List<Change>> inventory = new HashMap<>();

    public Artifacts(Path home) throws Exception { this(home, Release.read(home)); }
    /**
     * The home directory is resolved to its real path first, so the containment check below
     * compares symlink-free paths.
     */
    Artifacts(Path home, Release release) throws Exception {
        this.home = home.toRealPath();
        this.release = release;
        // The component names must include indexer, designer and provisioner and may add only
        // ai-integration. A manifest with those four passes; any extra name, or a missing required
        // one, is rejected.
        if (!release.components().keySet().containsAll(Set.of("indexer", "designer", "provisioner"))
                || !Set.of("indexer", "designer", "provisioner", "ai-integration").containsAll(release.components().keySet()))
            throw new IllegalArgumentException("The release must contain indexer, designer and provisioner artifacts");
        for (var entry : release.components().entrySet()) {
            var artifact = entry.getValue();
            var file = home.resolve(artifact.file()).normalize();
            // The file's real parent must equal the real home. This means a file in a
            // subdirectory, or a symlink pointing elsewhere, is rejected, and a missing file fails
            // inside toRealPath.
            if (!file.toRealPath().getParent().equals(this.home))
                throw new IllegalArgumentException("Artifact is outside suite home");
            var digest = MessageDigest.getInstance("SHA-256");
            // The stream is drained into a null sink only so the digest sees every byte.
            try (var in = new DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            if (!HexFormat.of().formatHex(digest.digest()).equals(artifact.sha256()))
                throw new IllegalArgumentException("Component checksum mismatch");
            // ai-integration is checksummed but has no migrations to inventory.
            if (entry.getKey().equals("ai-integration")) continue;
            // Without an explicit changelog, the path is derived from the component name; indexer
            // maps to db/changelog/tdp-catalog.yaml and designer to
            // db/changelog/tdp-designer.yaml.
            var root = artifact.changelog() != null ? artifact.changelog()
                    : "db/changelog/tdp-" + (entry.getKey().equals("indexer") ? "catalog" : entry.getKey()) + ".yaml";
            var changes = MigrationInventory.read(file, root);
            if (changes.isEmpty()) throw new IllegalArgumentException("The component changelog has no migrations");
            inventory.put(entry.getKey(), changes);
            // The values inventory comes from the indexer jar and, unlike the others, is not
            // required to be non-empty.
            if (entry.getKey().equals("indexer"))
                inventory.put("values", MigrationInventory.read(file, "db/changelog/tdp-values.yaml"));
        }
    }

    /**
     * Resolves against the real home, using the same file name the constructor checked.
     */
    public Path jar(String component) {
        if (!release.components().containsKey(component))
            throw new IllegalArgumentException("The release has no " + component + " artifact");
        return home.resolve(release.components().get(component).file());
    }
    public String version() { return release.suiteVersion(); }
    /**
     * Calls jar only for its check, so an AI-enabled configuration fails when the release lacks
     * the ai-integration artifact.
     */
    public void requireServices(Settings settings) { if (settings.aiEnabled()) jar("ai-integration"); }

    /**
     * existing limits the check to components whose accounts can be reached. Each one is read
     * through its own account, and the method fails on the first applied changeset that is missing
     * from the inventory.
     */
    public void checkSchemas(Settings settings, Credentials keys, List<String> existing) throws Exception {
        for (var component : settings.accounts()) {
            // identity and suite have no changelog inventory here.
            if (component.equals("identity") || component.equals("suite") || !existing.contains(component)) continue;
            var changelog = switch (component) {
                case "indexer" -> "ind_schema_changelog";
                case "values" -> "ind_values_changelog";
                case "designer" -> "dsg_schema_changelog";
                default -> "prv_schema_changelog";
            };
            var table = settings.schema(component) + "." + changelog;
            try (var connection = DatabaseBootstrap.connect(settings, settings.account(component),
                    settings.connectionPassword(keys, component))) {
                // A schema without a changelog table has no applied migrations, so there is
                // nothing to compare.
                if (!settings.engine().tableExists(connection, settings.schema(component), changelog)) continue;
                try (var query = connection.createStatement();
                        var rows = query.executeQuery("select id, author, filename from " + table)) {
                    while (rows.next()) {
                        var actual = new Change(rows.getString(1), rows.getString(2), rows.getString(3));
                        if (!inventory.get(component).contains(actual))
                            throw new IllegalStateException("The " + component + " schema contains migrations "
                                    + "absent from this release; restore a compatible release and database");
                    }
                }
            }
        }
    }
}
