/*
 * Lists the Liquibase change sets that a Spring Boot component jar declares, without a database.
 * Changelog resources from the jar's own classes and from nested tdp-*.jar libraries are copied
 * into one temporary directory tree. The named changelog is parsed from that tree, and each change
 * set becomes an id, author and file path. The temporary tree is deleted afterwards, whether
 * parsing succeeds or fails.
 */
package com.torneren.tdp.suite;

import java.util.List;
import java.util.jar.JarFile;

import liquibase.changelog.ChangeLogParameters;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;

/** Reads the declared Liquibase inventory from component jars. */
public final class MigrationInventory {
    // Silences Liquibase custom-change logging below SEVERE.
    private static final java.util.logging.Logger CUSTOM_CHANGES =
            java.util.logging.Logger.getLogger("liquibase.change");
    static {
        // The level is set once in the static initializer, before any parse runs.
        CUSTOM_CHANGES.setLevel(java.util.logging.Level.SEVERE);
    }

    private MigrationInventory() {
    }

    /**
     * Parses the changelog from the Liquibase resources packaged in the jar,
     * without opening a database connection.
     */
    public static List<Artifacts.Change> read(java.nio.file.Path jar,
                                              String changelog) throws Exception {
        var root = java.nio.file.Files.createTempDirectory("tdp-migrations-");
        try {
            try (var archive = new JarFile(jar.toFile())) {
                var entries = archive.entries();
                while (entries.hasMoreElements()) {
                    var entry = entries.nextElement();
                    if (entry.isDirectory()) continue;
                    // Removing the BOOT-INF/classes/ prefix puts the jar's own resources under the
                    // same db/changelog/ paths as those from nested jars. For example,
                    // BOOT-INF/classes/db/changelog/a.xml becomes db/changelog/a.xml.
                    var name = entry.getName().replaceFirst("^BOOT-INF/classes/", "");
                    if (name.startsWith("db/changelog/")) {
                        write(root, name, archive.getInputStream(entry).readAllBytes());
                    } else if (name.startsWith("BOOT-INF/lib/tdp-") && name.endsWith(".jar")) {
                        // Nested jars are read as streams from the outer archive, without being
                        // extracted to disk.
                        try (var nested = new java.util.zip.ZipInputStream(
                                archive.getInputStream(entry))) {
                            for (var member = nested.getNextEntry(); member != null;
                                 member = nested.getNextEntry()) {
                                if (!member.isDirectory() && member.getName()
                                        .startsWith("db/changelog/")) {
                                    write(root, member.getName(), nested.readAllBytes());
                                }
                            }
                        }
                    }
                }
            }
            var parameters = new ChangeLogParameters();
            // Changelogs that refer to the values_schema parameter resolve it to tdp_values during
            // parsing.
            parameters.set("values_schema", "tdp_values");
            try (var resources = new DirectoryResourceAccessor(root)) {
                var parsed = ChangeLogParserFactory.getInstance()
                        .getParser(changelog, resources)
                        .parse(changelog, parameters, resources);
                return parsed.getChangeSets().stream()
                        .map(change -> new Artifacts.Change(change.getId(),
                                change.getAuthor(), change.getFilePath()))
                        .toList();
            }
        } finally {
            try (var paths = java.nio.file.Files.walk(root)) {
                // Reverse ordering deletes children before their parent directories. For example,
                // root/db/changelog/a.xml comes before root/db/changelog, which comes before root.
                for (var path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) {
                    java.nio.file.Files.deleteIfExists(path);
                }
            }
        }
    }

    private static void write(java.nio.file.Path root, String name, byte[] content) throws Exception {
        // Normalizing before the prefix check rejects entry names that use dot segments to point
        // outside the temporary root, such as db/changelog/../../x.
        var target = root.resolve(name).normalize();
        if (!target.startsWith(root)) throw new IllegalArgumentException("Migration resource is outside its archive");
        java.nio.file.Files.createDirectories(target.getParent());
        // The same resource may appear in several jars only with identical bytes. Any difference
        // stops the read instead of letting one copy silently win.
        if (java.nio.file.Files.exists(target)
                && !java.util.Arrays.equals(java.nio.file.Files.readAllBytes(target), content)) {
            throw new IllegalArgumentException("Conflicting migration resource in component jar");
        }
        java.nio.file.Files.write(target, content);
    }
}
