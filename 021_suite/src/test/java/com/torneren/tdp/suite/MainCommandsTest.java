/*
 * Runs the tdp command line against a temporary directory and judges the db-script, run check and
 * evidence verify commands by exit code, output and written files. db-script and run go through
 * Tdp.run with settings for the postgres database and prefix tdp. evidence verify runs in-process
 * through picocli, on a package built with a freshly generated key.
 */
package com.torneren.tdp.suite;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.EvidencePackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class MainCommandsTest {
    @TempDir Path directory;

    @Test
    void dbScriptWritesAnOwnerOnlyScriptOnceAndNeverOverwrites() throws Exception {
        // With prefix tdp, every role and schema in the script is named tdp_ plus the component.
        var env = Tdp.settings(directory, "postgres", "tdp");
        var script = directory.resolve("prepare.sql");

        var first = Tdp.run(env, directory.resolve("first"), "db-script", script.toString());

        assertThat(first.code()).as(first.err()).isZero();
        // rw------- means only the owner can read the script, which holds password verifiers.
        assertThat(Files.getPosixFilePermissions(script)).isEqualTo(PosixFilePermissions.fromString("rw-------"));
        var text = Files.readString(script);
        for (var component : DatabaseBootstrap.ACCOUNTS) {
            assertThat(text).contains("create role tdp_" + component + " login nosuperuser")
                    .contains("create schema tdp_" + component + " authorization tdp_" + component + ";");
        }
        // Only SCRAM verifiers reach the file, never a derived password.
        assertThat(text).contains("SCRAM-SHA-256$");

        // A second run onto an existing file exits 1 and leaves the first script exactly as it
        // was.
        var second = Tdp.run(env, directory.resolve("second"), "db-script", script.toString());

        assertThat(second.code()).isEqualTo(1);
        assertThat(Files.readString(script)).isEqualTo(text);
    }

    @Test
    void checkModeAcceptsLoopbackAndRefusesARemoteDatabaseInDevMode() throws Exception {
        var env = new HashMap<>(Tdp.settings(directory, "postgres", "tdp"));
        env.put("TDP_MODE", "dev");

        assertThat(Tdp.run(env, directory.resolve("good"), "run", "--check-mode").code()).isZero();
        // MCP is not enabled in these settings, so that check exits 1.
        assertThat(Tdp.run(env, directory.resolve("mcp"), "run", "--check-mcp-enabled").code()).isEqualTo(1);

        // Dev mode accepts only a loopback database, so a remote host makes the check exit 1 with
        // the host named in the error.
        env.put("TDP_DB_URL", "jdbc:postgresql://db.example.com:5432/tdp");
        var remote = Tdp.run(env, directory.resolve("remote"), "run", "--check-mode");

        assertThat(remote.code()).isEqualTo(1);
        assertThat(remote.err()).contains("TDP_MODE=dev refused").contains("db.example.com");
    }

    @Test
    void evidenceVerifyAcceptsASignedPackageAndRejectsAChangedOne() throws Exception {
        // A run package for subject r-1 that claims 42 rows, the value changeEvidence later
        // rewrites.
        var built = EvidencePackage.build(new EvidencePackage.Content(UUID.randomUUID(),
                EvidencePackage.Kind.RUN, new EvidencePackage.Subject("run", "r-1", null), Instant.now(), "tester",
                Map.of("suite", "0.3.0"), new EvidencePackage.LedgerPosition(1, null),
                Map.of("rows", 42), List.of(), List.of()), EvidenceKey.generate());
        var valid = Files.write(directory.resolve("valid.zip"), built.zip());
        var changed = Files.write(directory.resolve("changed.zip"), changeEvidence(built.zip()));

        // Exit codes: 0 for a verified package, 1 for a changed one, 2 for a file that does not
        // exist.
        assertThat(verify(valid)).isEqualTo(0);
        assertThat(verify(changed)).isEqualTo(1);
        assertThat(verify(directory.resolve("missing.zip"))).isEqualTo(2);
    }

    private static int verify(Path file) {
        return new CommandLine(new Main()).execute("evidence", "verify", file.toString());
    }

    /** The same archive with one more row claimed in evidence.json. */
    private static byte[] changeEvidence(byte[] zip) throws Exception {
        var out = new ByteArrayOutputStream();
        // Copies every entry in order and rewrites only the evidence entry; all other entries,
        // including any signature, pass through unchanged and so no longer match the changed
        // content.
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip)); var copy = new ZipOutputStream(out)) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                var bytes = in.readAllBytes();
                if (entry.getName().equals(EvidencePackage.EVIDENCE)) {
                    // Every 42 in the text becomes 43, so the claimed rows change from 42 to 43.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("42", "43")
                            .getBytes(StandardCharsets.UTF_8);
                }
                copy.putNextEntry(new ZipEntry(entry.getName()));
                copy.write(bytes);
                copy.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
