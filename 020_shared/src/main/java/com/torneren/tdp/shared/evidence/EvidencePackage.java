package com.torneren.tdp.shared.evidence;

import com.torneren.tdp.shared.json.CanonicalJson;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A signed evidence package: a ZIP holding the product's reference evidence,
 * further files, a manifest with the hash of every file and the position in
 * the installation's ledger, and one raw Ed25519 signature of the manifest.
 * The ZIP is deterministic: fixed entry order and fixed timestamps, so the
 * same input yields the same bytes.
 *
 * <p>The ledger link ties the packages of one installation into one order:
 * each manifest names the sequence and the SHA-256 of the previous package.</p>
 */
public final class EvidencePackage {

    /**
     * readme() writes "format version 1" as literal text that does not come from this constant.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * These names also appear literally in the README text and in its shell commands.
     */
    public static final String EVIDENCE = "evidence.json";
    public static final String MANIFEST = "manifest.json";
    public static final String SIGNATURE = "manifest.sig";
    public static final String PUBLIC_KEY = "public-key.pem";
    public static final String README = "README.txt";
    public static final String FILE_LIST = "files.sha256";

    /** Bounds a corrupted or hostile ZIP. */
    public static final int MAX_ENTRIES = 512;

    /** 1 GiB of uncompressed content. */
    public static final long MAX_BYTES = 1024L * 1024L * 1024L;

    /**
     * One or two segments, each starting with a letter or digit. "evidence.json" and
     * "html/report.html" pass. "a/b/c", "../x", "/x", "a/.hidden" and backslash paths fail.
     */
    private static final Pattern PATH =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*(/[A-Za-z0-9][A-Za-z0-9._-]*)?");

    /** A fixed timestamp (1980-01-02, just after the ZIP epoch) makes the ZIP bytes deterministic. */
    private static final long ZIP_TIME = 315_619_200_000L;

    private EvidencePackage() { }

    public enum Kind { VERSION, RUN, PERIOD }

    /**
     * label may be null, but type and id may not.
     */
    public record Subject(String type, String id, String label) {
        public Subject {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(id, "id");
        }
    }

    /** Writes the text of a file inside the package. */
    @FunctionalInterface
    public interface TextWriter {
        void write(Writer writer) throws IOException;
    }

    /** A file whose bytes are streamed straight into the ZIP entry. */
    @FunctionalInterface
    public interface EntryWriter {
        void write(OutputStream output) throws IOException;
    }

    /** A file inside the package, in addition to the standard files. */
    public record File(String path, EntryWriter body) {
        public static File bytes(String path, byte[] bytes) {
            // The array is not copied here. It is written when the entry is streamed, so changes
            // made to it before write() show up in the package.
            return new File(path, output -> output.write(bytes));
        }

        public static File text(String path, TextWriter text) {
            return new File(path, output -> {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(output, StandardCharsets.UTF_8));
                text.write(writer);
                // Flush, do not close. The last buffered characters must reach the entry before it
                // closes, and closing would close the whole ZIP stream.
                writer.flush();
            });
        }
    }

    public record LedgerPosition(long sequence, String previousSha256) {
        public LedgerPosition {
            if (sequence < 1) {
                throw new IllegalArgumentException("A ledger sequence starts at 1");
            }
            // Only exactly 64 lowercase hex digits are accepted, so an uppercase hash is rejected.
            if (previousSha256 != null && !previousSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("previousSha256 must be a SHA-256");
            }
            // Sequence 1 must have no previous hash, and every later sequence must have one. (1,
            // null) and (2, 64 hex digits) pass, while (2, null) fails.
            if ((sequence == 1) != (previousSha256 == null)) {
                throw new IllegalArgumentException(
                        sequence == 1 ? "The first package has no previous hash" : "A later package needs the previous hash");
            }
        }
    }

    /**
     * Another signed document carried verbatim inside the package. Its
     * signature and key travel with the package so it verifies offline.
     */
    public record Embedded(
            String file, byte[] content, String signatureFile, byte[] signature,
            String keyFile, String publicKeyPem, String keyId) { }

    /** Everything that goes into one package. */
    public record Content(
            UUID packageId,
            Kind kind,
            Subject subject,
            Instant createdAt,
            String createdBy,
            Map<String, String> products,
            LedgerPosition ledger,
            Map<String, Object> evidence,
            List<File> files,
            List<Embedded> embedded) { }

    /** A built package: the bytes to store or download, and the SHA-256 of its manifest. */
    public record Built(UUID packageId, byte[] zip, String sha256, Map<String, Object> manifest) { }

    /** The manifest and its SHA-256 of a package whose bytes were streamed rather than kept. */
    public record Written(String sha256, Map<String, Object> manifest) { }

    public static Built build(Content content, EvidenceKey key) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            Written written = write(content, key, buffer);
            // Call toByteArray only after write() returns, because the central directory is
            // written when write() closes the ZIP stream.
            return new Built(content.packageId(), buffer.toByteArray(), written.sha256(), written.manifest());
        } catch (IOException exception) {
            // A ByteArrayOutputStream does not throw, so any IOException here comes from a file
            // body.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Streams the package into {@code output}: every entry is copied to the
     * ZIP as it is written and its SHA-256 accumulates on the way. The
     * manifest covers all files, so it reaches the ZIP last; signing means
     * collecting its canonical bytes once.
     */
    public static Written write(Content content, EvidenceKey key, OutputStream output) throws IOException {
        // These are checked before the ZIP stream exists, so a missing field writes no bytes.
        Objects.requireNonNull(content.packageId(), "packageId");
        Objects.requireNonNull(content.kind(), "kind");
        Objects.requireNonNull(content.createdAt(), "createdAt");
        Objects.requireNonNull(content.ledger(), "ledger");

        // Closing the ZIP writes its central directory and also closes output, whether write()
        // returns or throws.
        try (ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            // Insertion order is entry order. It fixes the order of files.sha256 and of the
            // manifest's file list.
            Map<String, FileHash> files = new LinkedHashMap<>();
            // evidence.json is always the first entry, so the manifest's evidenceSha256 lookup
            // always finds it.
            FileEntry evidence = startFile(zip, files, EVIDENCE);
            writeText(evidence.output(), writer -> CanonicalJson.write(writer, content.evidence()));
            evidence.finish();

            for (File customFile : content.files()) {
                FileEntry entry = startFile(zip, files, customFile.path());
                customFile.body().write(entry.output());
                entry.finish();
            }

            List<Map<String, Object>> signatures = new ArrayList<>();
            // Each embedded document adds three hashed and listed files. Its signature map only
            // names them.
            for (Embedded embedded : content.embedded()) {
                writeFile(zip, files, embedded.file(), embedded.content());
                writeFile(zip, files, embedded.signatureFile(), embedded.signature());
                writeFile(zip, files, embedded.keyFile(), embedded.publicKeyPem().getBytes(StandardCharsets.UTF_8));
                Map<String, Object> signature = new LinkedHashMap<>();
                signature.put("file", embedded.file());
                signature.put("signature", embedded.signatureFile());
                signature.put("publicKey", embedded.keyFile());
                signature.put("keyId", embedded.keyId());
                signatures.add(signature);
            }

            // If a custom or embedded file already took README.txt, public-key.pem or
            // files.sha256, the standard write fails here or below as a duplicate.
            writeFile(zip, files, README, readme(content.kind()).getBytes(StandardCharsets.UTF_8));
            writeFile(zip, files, PUBLIC_KEY, key.publicKeyPem().getBytes(StandardCharsets.UTF_8));

            // The list covers every file written so far but not itself. It is then written as a
            // file of its own, so the manifest hashes it.
            StringBuilder list = new StringBuilder();
            // Two spaces between hash and path is the sha256sum text format, e.g. "<64 hex>
            // evidence.json".
            files.forEach((path, hash) -> list.append(hash.sha256()).append("  ").append(path).append('\n'));
            writeFile(zip, files, FILE_LIST, list.toString().getBytes(StandardCharsets.UTF_8));

            Map<String, Object> manifest = manifest(content, key, files, signatures);
            // The same byte array is written, signed and hashed. Serializing the manifest again
            // could yield other bytes and break the signature.
            byte[] manifestBytes = CanonicalJson.text(manifest).getBytes(StandardCharsets.UTF_8);
            // The manifest and signature bypass startFile, so they stay out of the hashed file
            // list. The signature cannot cover itself.
            entry(zip, MANIFEST, manifestBytes);
            entry(zip, SIGNATURE, key.sign(manifestBytes));

            // This is the hash of the manifest bytes, not of the ZIP.
            return new Written(Sha256.hex(manifestBytes), manifest);
        }
    }

    /**
     * Same rule as File.text: flush so all characters reach the entry, and never close, which
     * would close the ZIP.
     */
    private static void writeText(OutputStream output, TextWriter text) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        text.write(writer);
        writer.flush();
    }

    private static Map<String, Object> manifest(Content content, EvidenceKey key,
                                                Map<String, FileHash> files, List<Map<String, Object>> signatures) {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("format", "tdp-evidence-manifest");
        manifest.put("formatVersion", FORMAT_VERSION);
        manifest.put("packageId", content.packageId().toString());
        manifest.put("kind", content.kind().name());
        manifest.put("subject", EvidenceTree.of(content.subject()));
        manifest.put("createdAt", content.createdAt().toString());
        manifest.put("createdBy", content.createdBy());
        // The copy keeps the caller's iteration order. A null products map throws here.
        manifest.put("products", new LinkedHashMap<>(content.products()));
        List<Map<String, Object>> fileList = new ArrayList<>();
        files.forEach((path, hash) -> {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("path", path);
            file.put("sha256", hash.sha256());
            file.put("size", hash.size());
            fileList.add(file);
        });
        manifest.put("files", fileList);
        manifest.put("evidenceSha256", files.get(EVIDENCE).sha256());
        Map<String, Object> ledger = new LinkedHashMap<>();
        ledger.put("sequence", content.ledger().sequence());
        // This is null for sequence 1 and is written as null.
        ledger.put("previousSha256", content.ledger().previousSha256());
        manifest.put("ledger", ledger);
        manifest.put("keyId", key.keyId());
        manifest.put("signatures", signatures);
        // The tree turns Integer and Long into BigInteger and keeps nulls. of() on a Map always
        // returns a Map, so the cast holds.
        return (Map<String, Object>) EvidenceTree.of(manifest);
    }

    /**
     * Reads and bounds a ZIP package. Rejects unsafe paths, duplicates (they
     * could shadow signed files) and packages that are too large or too
     * complex to process.
     */
    public static Map<String, byte[]> read(byte[] zip) {
        return read(new ByteArrayInputStream(zip));
    }

    /** As {@link #read(byte[])}, but from a stream. */
    public static Map<String, byte[]> read(InputStream zip) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Every entry is captured, but hashing and the canonical check are skipped.
        scan(zip, name -> true, false, false).forEach((name, entry) -> files.put(name, entry.content()));
        return files;
    }

    /** A ZIP entry as it was found: its size plus, on request, its digest and content. */
    record ReadFile(long size, String sha256, byte[] content, boolean canonical) {

        /** Without the canonical check. */
        ReadFile(long size, String sha256, byte[] content) {
            this(size, sha256, content, false);
        }
    }

    /**
     * Every file of a package with its size, its SHA-256 if {@code hash} is
     * set, and the content of the entries that {@code capture} accepts.
     */
    static Map<String, ReadFile> scan(byte[] zip, Predicate<String> capture, boolean hash) {
        return scan(new ByteArrayInputStream(zip), capture, hash, false);
    }

    /**
     * As {@link #scan(byte[], Predicate, boolean)} with hashes, and it also
     * checks whether the evidence is canonical JSON.
     */
    static Map<String, ReadFile> scanForVerification(byte[] zip, Predicate<String> capture) {
        return scan(new ByteArrayInputStream(zip), capture, true, true);
    }

    private static Map<String, ReadFile> scan(
            InputStream zip, Predicate<String> capture, boolean hash, boolean verification) {
        Map<String, ReadFile> files = new LinkedHashMap<>();
        // This is the sum of the sizes of the entries already read. Each entry may use only what
        // is left of MAX_BYTES.
        long uncompressed = 0;
        try (ZipInputStream input = new ZipInputStream(zip, StandardCharsets.UTF_8)) {
            // The buffer is reused for every entry. Kept bytes come from EntryInput, not from
            // here.
            byte[] buffer = new byte[64 * 1_024];
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Directory entries are skipped and do not count toward MAX_ENTRIES.
                if (entry.isDirectory()) {
                    continue;
                }
                // The check runs before adding, so at most 512 files pass and the 513th throws.
                if (files.size() >= MAX_ENTRIES) {
                    throw new IllegalArgumentException("The package holds too many files");
                }
                if (!PATH.matcher(entry.getName()).matches()) {
                    throw new IllegalArgumentException("The package holds an unexpected path");
                }
                if (files.containsKey(entry.getName())) {
                    throw new IllegalArgumentException("The package holds a file twice");
                }
                // Example: after 1 GiB minus 10 bytes in earlier entries, this entry may hold at
                // most 10 bytes.
                EntryInput source = new EntryInput(input,
                        MAX_BYTES - uncompressed, capture.test(entry.getName()), hash);
                boolean canonical = false;
                // This runs only for evidence.json and only when verifying. The reader pulls
                // through source, so these bytes are counted, hashed and captured too.
                if (verification && EVIDENCE.equals(entry.getName())) {
                    try {
                        canonical = CanonicalJson.isCanonical(
                                new InputStreamReader(source, StandardCharsets.UTF_8.newDecoder()));
                    } catch (CharacterCodingException exception) {
                        // Evidence that is not valid UTF-8 is not canonical.
                    }
                }
                // The size limit is enforced while streaming, so the declared
                // size in the ZIP header never decides or allocates.
                while (source.read(buffer) != -1) {
                    // The content and digest are collected by the stream itself.
                }
                // The drain above makes size and digest cover the whole entry, even when the
                // canonical check stopped reading early.
                ReadFile file = source.file(canonical);
                uncompressed += file.size();
                files.put(entry.getName(), file);
            }
        } catch (IOException exception) {
            // Only IOException is mapped here. The IllegalArgumentExceptions for size, path, count
            // and duplicates pass through with their own messages.
            throw new IllegalArgumentException("The file is not a readable ZIP package", exception);
        }
        // A ZIP holding only directories, or bytes with no ZIP entry at all, ends here.
        if (files.isEmpty()) {
            throw new IllegalArgumentException("The file is not a ZIP package");
        }
        return files;
    }

    /**
     * One ZIP entry streamed back: the uncompressed size is enforced against
     * the overall limit while reading, and the SHA-256 accumulates on the way.
     * Content is buffered only on request.
     */
    private static final class EntryInput extends InputStream {

        private final ZipInputStream zip;

        /**
         * These are the bytes left for this entry within MAX_BYTES. The value is never negative,
         * since earlier entries stayed within the limit.
         */
        private final long maximum;

        private final MessageDigest digest;

        private final ByteArrayOutputStream capture;

        private long size;

        EntryInput(ZipInputStream zip, long maximum, boolean capture, boolean hash) {
            this.zip = zip;
            this.maximum = maximum;
            this.digest = hash ? Sha256.digest() : null;
            this.capture = capture ? new ByteArrayOutputStream() : null;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Unsigned, so a 0xFF byte reads as 255 rather than -1, which would mean end of entry.
            return read(one, 0, 1) == -1 ? -1 : Byte.toUnsignedInt(one[0]);
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            if (size > maximum) {
                throw new IllegalArgumentException("The package is too large");
            }
            // -1 marks the end of the current entry, not of the archive.
            int read = zip.read(target, offset, length);
            if (read > 0) {
                size += read;
                // A size equal to maximum is still accepted, and one byte more throws.
                if (size > maximum) {
                    throw new IllegalArgumentException("The package is too large");
                }
                if (digest != null) {
                    digest.update(target, offset, read);
                }
                if (capture != null) {
                    capture.write(target, offset, read);
                }
            }
            return read;
        }

        /**
         * Call this once, after the entry is drained. digest() resets the digest, so a second call
         * would give the hash of no bytes.
         */
        ReadFile file(boolean canonical) {
            return new ReadFile(size, digest == null ? null : HexFormat.of().formatHex(digest.digest()),
                    capture == null ? null : capture.toByteArray(), canonical);
        }
    }

    private record FileHash(String sha256, long size) { }

    /** A ZIP entry in progress: bytes written to it are hashed on the way. */
    private record FileEntry(ZipOutputStream zip, Map<String, FileHash> files, ZipEntry entry,
                             DigestOutputStream output) {

        void finish() throws IOException {
            // closeEntry must come first. For a DEFLATED entry it sets the uncompressed size,
            // which getSize() reports as -1 before that.
            zip.closeEntry();
            // This is the hash of the uncompressed bytes, so it matches sha256sum on the extracted
            // file.
            String sha256 = HexFormat.of().formatHex(output.getMessageDigest().digest());
            files.put(entry.getName(), new FileHash(sha256, entry.getSize()));
        }
    }

    private static FileEntry startFile(ZipOutputStream zip, Map<String, FileHash> files, String path)
            throws IOException {
        // manifest.json and manifest.sig are written outside this map, so no other entry may take
        // their names.
        if (!PATH.matcher(path).matches() || path.equals(MANIFEST) || path.equals(SIGNATURE)) {
            throw new IllegalArgumentException("Invalid package path " + path);
        }
        if (files.containsKey(path)) {
            throw new IllegalArgumentException("Duplicate package path " + path);
        }
        ZipEntry entry = startEntry(zip, path);
        // Writes pass through to the ZIP and update the digest. This stream is never closed, since
        // that would close the ZIP.
        return new FileEntry(zip, files, entry, new DigestOutputStream(zip, Sha256.digest()));
    }

    private static void writeFile(ZipOutputStream zip, Map<String, FileHash> files, String path, byte[] bytes)
            throws IOException {
        FileEntry file = startFile(zip, files, path);
        file.output().write(bytes);
        file.finish();
    }

    private static void entry(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        startEntry(zip, path);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static ZipEntry startEntry(ZipOutputStream zip, String path) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        // DOS time is stored as local time. A full day past the start of 1980 keeps every time
        // zone within the DOS range.
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry); // the default is DEFLATED, deterministic for equal input
        return entry;
    }

    /** The text explains the verification without TorneRen (OpenSSL 3). */
    public static String readme(Kind kind) {
        // The text goes through formatted(), so a literal percent sign must be written as %%. The
        // \\ yields one backslash for the shell line continuation.
        return """
                TorneRen evidence package (%s)

                evidence.json is the reference content: canonical JSON, format version 1.
                The HTML and CSV files show the same content for people and spreadsheets.
                manifest.json lists every file with its SHA-256 and the position of this
                package in the installation's evidence ledger. manifest.sig is the raw
                Ed25519 signature of manifest.json (64 bytes). public-key.pem is the
                signing key; compare its key ID with the keys the installation publishes.

                Check the files and the signature without TorneRen (OpenSSL 3):

                  sha256sum -c files.sha256
                  openssl pkeyutl -verify -pubin -inkey public-key.pem -rawin \\
                    -in manifest.json -sigfile manifest.sig

                Check that manifest.json lists files.sha256 with its SHA-256, so the list
                itself is signed. Documents of other services (for example the run
                evidence of the Provisioner) carry their own signature and key; the
                manifest names them under "signatures" and they are checked the same way.

                With TorneRen:  tdp evidence verify <package.zip> [--ledger <export>]

                What this package does not prove:
                %s
                """.formatted(kind.name(),
                limits().stream().map(limit -> "- " + limit).collect(java.util.stream.Collectors.joining("\n")));
    }

    /** What a package does not prove. */
    public static List<String> limits() {
        // The order here is the order of the bullet list in README.txt.
        return List.of(
                "It records what TorneRen decided, did and measured. It does not prove that a column without a finding holds no personal data.",
                "A text column masked as one value is covered. Personal data inside a kept text column is not found by the run.",
                "Identities come from the identity provider. The package cannot prove who used an account.",
                "The signature proves that the installation's key signed the content. It does not prove that the content is right.",
                "Changes made to the test database after the load are not covered.");
    }
}
