/*
 * Provides the evidence command and its three subcommands, each returning VALID, INVALID or USAGE
 * as its result. verify reads a package zip, builds an EvidenceVerifier.Trust from an optional
 * ledger export and any --key files, and prints the verifier's result as text lines or canonical
 * JSON. create posts a package request to the Designer, checks the returned ID and streams the zip
 * into a new file. ledger downloads the export, rejects it unless it parses, saves it and reports
 * the problems found in its entries. The shared helpers cap input sizes, refuse to overwrite
 * output files and turn a refused HTTP request into one error line.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.EvidenceLedger;
import com.torneren.tdp.shared.evidence.EvidenceTree;
import com.torneren.tdp.shared.evidence.EvidenceVerifier;
import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.json.JsonText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/// Creates packages in the Designer, downloads them and verifies them offline.
@Command(name = "evidence", subcommands = {
        Evidence.Verify.class, Evidence.Create.class, Evidence.Ledger.class},
        description = "Create, download and verify signed evidence packages",
        mixinStandardHelpOptions = true)
final class Evidence implements Runnable {

    // Result codes of the subcommands: VALID on success, INVALID for a failed check, a refused
    // request or an unusable answer, and USAGE for bad arguments or input files that cannot be
    // read.
    static final int VALID = 0;
    static final int INVALID = 1;
    static final int USAGE = 2;

    // The whole ID must match, so it is 1 to 64 characters, starts with a letter or digit and has
    // no slash or dot, before it goes into the download path and the default file name.
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9-]{0,63}");

    @Spec CommandSpec spec;

    @Override
    public void run() {
        // Without a subcommand the group only prints its usage to the command's output writer.
        spec.commandLine().usage(spec.commandLine().getOut());
    }

    /// The kinds that @c evidence @c create accepts.
    enum Kind {VERSION, RUN, PERIOD}

    @Command(name = "verify",
            description = "Check a package offline: file hashes, canonical content, signatures and, "
                    + "with --ledger or --key, the published keys and the ledger")
    static final class Verify implements Callable<Integer> {

        @Spec CommandSpec spec;

        @Parameters(index = "0", paramLabel = "<package.zip>") Path file;

        @Option(names = "--ledger", paramLabel = "<ledger.json>", description = "Ledger export")
        Path ledger;

        @Option(names = "--key", paramLabel = "<public-key.pem>",
                description = "A trusted public key; repeat for several")
        List<Path> keys = new ArrayList<>();

        @Option(names = "--json", description = "Print the result as JSON") boolean json;

        @Override
        public Integer call() {
            var out = spec.commandLine().getOut();
            var err = spec.commandLine().getErr();
            final byte[] zip;
            final EvidenceVerifier.Trust trust;
            try {
                // The file size is checked against 1 GiB before any byte is read.
                zip = Evidence.read(file, 1024L * 1024L * 1024L);
                trust = Evidence.Verify.trust(ledger, keys);
            } catch (IllegalArgumentException | IOException e) {
                err.println(Evidence.message(e));
                return Evidence.USAGE;
            }
            // With neither --ledger nor --key the trust holds two empty lists.
            var result = EvidenceVerifier.verify(zip, trust);
            if (json) {
                // Insertion order of the fields is kept by the LinkedHashMap before the tree is
                // serialised by CanonicalJson.text.
                var tree = new LinkedHashMap<String, Object>();
                tree.put("valid", result.valid());
                tree.put("packageId", result.packageId());
                tree.put("kind", result.kind());
                tree.put("sha256", result.sha256());
                tree.put("sequence", result.sequence());
                tree.put("keyId", result.keyId());
                tree.put("checked", result.checked());
                tree.put("problems", result.problems());
                out.println(CanonicalJson.text(EvidenceTree.of(tree)));
            } else {
                out.println("package " + result.packageId() + " kind " + result.kind()
                        + " sequence " + result.sequence() + " key " + result.keyId()
                        + " sha256 " + result.sha256());
                for (var check : result.checked()) out.println("checked " + check);
                for (var problem : result.problems()) out.println(Evidence.line(problem));
                // The last line always agrees with the returned code.
                out.println(result.valid() ? "VALID" : "INVALID");
            }
            // Flushed so all output is written before the result code is returned.
            out.flush();
            return result.valid() ? Evidence.VALID : Evidence.INVALID;
        }

        /// Builds the trust from the optional ledger export and the repeatable explicit keys.
        static EvidenceVerifier.Trust trust(Path ledger, List<Path> keys) throws IOException {
            var trusted = new ArrayList<EvidenceVerifier.TrustedKey>();
            var entries = new ArrayList<EvidenceVerifier.LedgerEntry>();
            // A ledger export contributes both its published keys and its ledger entries; any
            // parse or trust failure becomes an IllegalArgumentException naming the file, so call
            // reports it as a usage error.
            if (ledger != null) {
                var export = Evidence.text(ledger);
                final EvidenceVerifier.Trust fromLedger;
                try {
                    fromLedger = EvidenceLedger.trust(EvidenceLedger.parse(export));
                } catch (RuntimeException rejected) {
                    throw new IllegalArgumentException(
                            "The ledger export is not valid: " + ledger, rejected);
                }
                trusted.addAll(fromLedger.keys());
                entries.addAll(fromLedger.ledger());
            }
            // Each --key file must parse as a PEM key whose ID can be derived; its last two
            // TrustedKey fields stay null, and a key given both here and in the ledger is added
            // twice.
            for (var key : keys) {
                var pem = Evidence.text(key);
                final String keyId;
                try {
                    keyId = EvidenceKey.keyId(EvidenceKey.fromPem(pem));
                } catch (RuntimeException rejected) {
                    throw new IllegalArgumentException(
                            "The file is not an Ed25519 public key: " + key, rejected);
                }
                trusted.add(new EvidenceVerifier.TrustedKey(keyId, pem, null, null));
            }
            // The trust gets unmodifiable copies of both lists.
            return new EvidenceVerifier.Trust(List.copyOf(trusted), List.copyOf(entries));
        }
    }

    @Command(name = "create", description = "Create a package in the Designer and download it")
    static final class Create implements Callable<Integer> {

        @Spec CommandSpec spec;

        /**
         * When null, call opens ServiceClient.installed() and closes it afterwards; a client set
         * here is used and not closed.
         */
        ServiceClient client;

        @Option(names = "--kind", required = true, description = "VERSION, RUN or PERIOD")
        Kind kind;

        @Option(names = "--subject", description = "Plan version ID or run ID") String subject;

        @Option(names = "--source", description = "Source ID of a PERIOD package") String source;

        @Option(names = "--from", description = "First day of a period (ISO date)")
        LocalDate from;

        @Option(names = "--to", description = "Day after the period (ISO date, exclusive)")
        LocalDate to;

        @Option(names = "--output", paramLabel = "<file.zip>", description = "New output file")
        Path output;

        @Override
        public Integer call() throws Exception {
            var out = spec.commandLine().getOut();
            var err = spec.commandLine().getErr();
            // VERSION and RUN packages need --subject; a PERIOD package may omit it.
            if (kind != Kind.PERIOD && subject == null) {
                err.println("A " + kind + " package needs --subject");
                return Evidence.USAGE;
            }
            // Checked only when both dates are given; the same day for both is rejected because
            // --to is exclusive, so the period would be empty.
            if (from != null && to != null && !from.isBefore(to)) {
                err.println("--from must be before --to");
                return Evidence.USAGE;
            }
            // Only the options given go into the request; dates are sent as ISO strings from
            // LocalDate.toString.
            var request = new LinkedHashMap<String, Object>();
            request.put("kind", kind.name());
            if (subject != null) request.put("subjectId", subject);
            if (source != null) request.put("sourceId", source);
            if (from != null) request.put("from", from.toString());
            if (to != null) request.put("to", to.toString());
            // A null resource is allowed in try-with-resources and is simply not closed.
            try (var suite = client == null ? ServiceClient.installed() : null) {
                var designer = suite != null ? suite : client;
                var created = designer.send("designer", "POST", "/api/v1/evidence-packages",
                        HttpRequest.BodyPublishers.ofString(CanonicalJson.text(request)),
                        "application/json");
                // The body is read before the status check so that a refusal can report the
                // Designer's error code.
                var answer = Evidence.body(created);
                if (!ServiceClient.ok(created)) return Evidence.failed(err, created, answer);
                var id = JsonText.object(answer).get("id");
                if (!(id instanceof String packageId) || !Evidence.ID.matcher(packageId).matches()) {
                    err.println("The Designer answered without a package ID");
                    return Evidence.INVALID;
                }
                // Without --output the file goes to the working directory, e.g. kind RUN and ID
                // abc-1 give tdp-evidence-run-abc-1.zip.
                var target = output != null ? output : Path.of(
                        "tdp-evidence-" + kind.name().toLowerCase(Locale.ROOT) + "-" + packageId + ".zip");
                // The zip stream is copied by save directly instead of going through body.
                var file = designer.send("designer", "GET",
                        "/api/v1/evidence-packages/" + packageId + "/file", null,
                        "application/zip");
                if (!ServiceClient.ok(file)) return Evidence.failed(err, file, Evidence.body(file));
                // If the target exists, the package has already been created in the Designer but
                // nothing is written locally.
                if (!Evidence.save(err, file.body(), target)) return Evidence.INVALID;
                out.println("Created " + kind + " package " + packageId + ": " + target);
                return Evidence.VALID;
            }
        }
    }

    @Command(name = "ledger",
            description = "Download the ledger export from the Designer and check it for gaps")
    static final class Ledger implements Callable<Integer> {

        @Spec CommandSpec spec;

        ServiceClient client;

        /**
         * The default path is relative to the working directory.
         */
        @Option(names = "--output", paramLabel = "<ledger.json>",
                defaultValue = "tdp-evidence-ledger.json",
                description = "New output file (default: ${DEFAULT-VALUE})")
        Path output;

        @Override
        public Integer call() throws Exception {
            var out = spec.commandLine().getOut();
            var err = spec.commandLine().getErr();
            try (var suite = client == null ? ServiceClient.installed() : null) {
                var designer = suite != null ? suite : client;
                var response = designer.send("designer", "GET", "/api/v1/evidence-ledger",
                        null, "application/json");
                var text = Evidence.body(response);
                if (!ServiceClient.ok(response)) return Evidence.failed(err, response, text);
                final EvidenceLedger.Export export;
                try {
                    // Parsing first means an answer that is not a ledger export is never written
                    // to disk.
                    export = EvidenceLedger.parse(text);
                } catch (RuntimeException invalid) {
                    err.println("The Designer answered without a valid ledger export");
                    return Evidence.INVALID;
                }
                // The file holds the received text, decoded and re-encoded as UTF-8.
                var bytes = text.getBytes(StandardCharsets.UTF_8);
                if (!Evidence.save(err, new ByteArrayInputStream(bytes), output)) {
                    return Evidence.INVALID;
                }
                // Gaps are checked only after saving, so an export with problems is still kept
                // while the command returns INVALID.
                var problems = EvidenceVerifier.ledgerProblems(
                        EvidenceLedger.trust(export).ledger());
                out.println("Saved the ledger with " + export.entries().size() + " packages and "
                        + export.keys().size() + " keys: " + output);
                for (var problem : problems) out.println(Evidence.line(problem));
                out.println(problems.isEmpty() ? "No gaps" : problems.size() + " problems");
                return problems.isEmpty() ? Evidence.VALID : Evidence.INVALID;
            }
        }
    }

    /// One output line for a problem, with its file if it names one.
    static String line(EvidenceVerifier.Problem problem) {
        // Level, code, the file if present, then the message after a colon.
        return problem.level() + " " + problem.code()
                + (problem.file() == null ? "" : " " + problem.file())
                + ": " + problem.message();
    }

    // Prints the HTTP status with the optional string code field of a JSON error body; a body that
    // does not parse or has no string code adds nothing, and the result is always INVALID.
    private static int failed(PrintWriter err, HttpResponse<?> response, String body) {
        String code = null;
        try {
            if (JsonText.object(body).get("code") instanceof String error) code = error;
        } catch (RuntimeException invalid) {
            // Treat it as no code.
        }
        err.println("The Designer refused the request: HTTP " + response.statusCode()
                + (code == null ? "" : " " + code));
        return Evidence.INVALID;
    }

    /// Reads an answer fully; an answer above 64 MiB is rejected instead of read without limit.
    private static String body(HttpResponse<InputStream> response) throws IOException {
        try (var in = response.body()) {
            // Reading one byte beyond 64 MiB separates an answer of exactly 64 MiB, which is
            // accepted, from a longer one; the IllegalStateException is not caught by the callers
            // and leaves call.
            var bytes = in.readNBytes(64 * 1024 * 1024 + 1);
            if (bytes.length > 64 * 1024 * 1024) {
                throw new IllegalStateException("The Designer answer exceeds 64 MiB");
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /// Saves a file to a new path and removes a partial file on a read or write failure; an
    /// existing output path is never overwritten.
    private static boolean save(PrintWriter err, InputStream in, Path target) throws IOException {
        // Files.copy without options fails with FileAlreadyExistsException before writing, so an
        // existing file stays untouched; that catch comes first because it is also an IOException.
        try (in) {
            Files.copy(in, target);
        } catch (FileAlreadyExistsException exists) {
            err.println("The output file exists: " + target);
            return false;
        } catch (IOException shortAnswer) {
            Files.deleteIfExists(target);
            throw shortAnswer;
        }
        return true;
    }

    private static byte[] read(Path file, long limit) throws IOException {
        try {
            // A missing file, whether found by the size check or by the read, becomes an
            // IllegalArgumentException with a readable message.
            if (Files.size(file) > limit) {
                throw new IllegalArgumentException("The file is too large: " + file);
            }
            return Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            throw new IllegalArgumentException("No such file: " + file);
        }
    }

    private static String text(Path file) throws IOException {
        // Ledger exports and key files are capped at 64 MiB and decoded as UTF-8.
        return new String(read(file, 64L * 1024L * 1024L), StandardCharsets.UTF_8);
    }

    private static String message(Exception failure) {
        // IllegalArgumentException messages are printed as written; other failures name only their
        // class, e.g. Cannot read the input (AccessDeniedException).
        return failure instanceof IllegalArgumentException
                ? failure.getMessage()
                : "Cannot read the input (" + failure.getClass().getSimpleName() + ")";
    }
}
