/*
 * Prepares Keycloak's database access for the identity schema. ready reports whether the identity
 * account can log in and owns its schema, and treats a database error as not ready. write renders
 * keycloak.conf with the engine, URL, account, password and schema from Settings and Credentials.
 * It refuses symbolic links, keeps the directory owner-only and replaces the file through a
 * temporary file.
 */
package com.torneren.tdp.suite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.SQLException;

/// Keycloak's JDBC configuration for the identity schema.
final class IdentityDatabase {

    /// Reports whether the identity account can connect and owns its schema.
    static boolean ready(Settings settings, Credentials keys) throws Exception {
        // Only SQLException means not ready; any other failure propagates to the caller.
        try (var c = DatabaseBootstrap.connect(settings, settings.account("identity"),
                settings.password(keys, "identity"))) {
            return settings.engine().schemaOwnedBy(c, settings.schema("identity"),
                    settings.account("identity"));
        } catch (SQLException unavailable) {
            return false;
        }
    }

    /// Replaces the generated file atomically with an owner-only file.
    static void write(Settings settings, Credentials keys, Path directory) throws Exception {
        // Both the directory and the target file are refused when they are symbolic links.
        if (Files.isSymbolicLink(directory)) {
            throw new IllegalArgumentException("Identity configuration cannot be a symbolic link");
        }
        Files.createDirectories(directory);
        InstallationKeys.ownerOnly(directory);
        var target = directory.resolve("keycloak.conf");
        if (Files.isSymbolicLink(target)) {
            throw new IllegalArgumentException("Identity configuration cannot be a symbolic link");
        }
        // The temporary file is created owner-only in the target directory, so the password is
        // never readable by others and the move stays on one file system.
        var pending = Files.createTempFile(directory, "keycloak-", ".conf",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        try {
            Files.writeString(pending, configuration(settings, keys));
            Files.move(pending, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move nothing is left to delete; after a failure the temporary
            // file is removed.
            Files.deleteIfExists(pending);
        }
    }

    private static String configuration(Settings settings, Credentials keys) {
        // Any engine other than PostgreSQL is written as oracle.
        var engine = settings.engine() == DatabaseEngine.POSTGRESQL ? "postgres" : "oracle";
        // The password is written in plain text; only the file permissions protect it, and the
        // schema name goes through the engine's dictionaryName.
        return "db=" + engine + "\n"
                + "db-url=" + settings.url() + "\n"
                + "db-username=" + settings.account("identity") + "\n"
                + "db-password=" + settings.password(keys, "identity") + "\n"
                + "db-schema=" + settings.engine().dictionaryName(settings.schema("identity"))
                + "\n";
    }
}
