package com.torneren.tdp.shared.evidence;

import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.json.JsonText;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Verifies evidence packages offline. The checks run in this order:
 *
 * <ol>
 *   <li>the manifest: readable, canonical and covered by the signature,</li>
 *   <li>the signature, against the public key inside the package,</li>
 *   <li>each file against the hashes in the manifest,</li>
 *   <li>files.sha256 against the file list of the manifest,</li>
 *   <li>evidence.json against its hash,</li>
 *   <li>each embedded document the manifest lists, against its own signature,</li>
 *   <li>optionally, the key against the published keys of the environment,</li>
 *   <li>optionally, the position in the central ledger export.</li>
 * </ol>
 *
 * Two properties of the verifier are load-bearing. A missing file is not ok:
 * everything a test says comes from files that must be there. And a file
 * without an entry in the manifest is not ok either: a complete package lists
 * every file it carries, so a file nobody listed cannot be hidden in it.
 */
public final class EvidenceVerifier {

    /** The package files that only serve the verification. */
    private static final Set<String> VERIFICATION_FILES =
            Set.of("manifest.json", "manifest.sig", "public-key.pem", "files.sha256");

    private EvidenceVerifier() {}

    /**
     * Everything that does not come out of the package itself. None of it is
     * required: an empty trust turns into warnings, because a valid signature
     * and consistent hashes are still proof of more than nothing.
     *
     * @param keys    the keys the environment currently publishes
     * @param ledger  the package entries of the central ledger export
     */
    public record Trust(List<TrustedKey> keys, List<LedgerEntry> ledger) {

        /**
         * A result verified with no trust always carries both the key and the ledger warnings.
         */
        public static Trust none() {
            return new Trust(List.of(), List.of());
        }
    }

    /** A key the installation publishes, with its validity. */
    public record TrustedKey(String keyId, String publicKeyPem,
                             Instant validFrom, Instant retiredAt) {
    }

    /**
     * A package entry of the ledger export.
     *
     * @param sequence       position in the chain
     * @param packageId      the package named there
     * @param kind           the kind of the package
     * @param sha256         hash of the manifest
     * @param previousSha256 hash of the manifest of the entry before it
     */
    public record LedgerEntry(long sequence, String packageId, String kind,
                              String sha256, String previousSha256) {
    }

    public enum Level { ERROR, WARNING }

    public record Problem(Level level, String code, String file, String message) {
    }

    /**
     * @param problems everything that was not ok; warnings included
     */
    public record Result(String packageId, String kind, String sha256, Long sequence,
                         String keyId, List<String> checked, List<Problem> problems) {

        /**
         * Warnings never make a result invalid; only ERROR problems do.
         */
        public boolean valid() {
            return problems.stream().noneMatch(p -> p.level() == Level.ERROR);
        }
    }

    /** Verifies a zipped package; only the files the checks need are loaded. */
    public static Result verify(byte[] zip, Trust trust) {
        Map<String, EvidencePackage.ReadFile> files;
        try {
            // Content is kept only for the four verification files; the other entries carry size
            // and hash, and their bytes are loaded later only when a check needs them.
            files = EvidencePackage.scanForVerification(zip, VERIFICATION_FILES::contains);
        } catch (IllegalArgumentException e) {
            // The archive itself cannot be read, so no further check can run.
            return new Result(null, null, null, null, null, List.of(),
                    List.of(new Problem(Level.ERROR, "PACKAGE_UNREADABLE", null, e.getMessage())));
        }
        return verify(files, zip, trust);
    }

    /** Verifies a package that is in memory. */
    public static Result verify(Map<String, byte[]> entries, Trust trust) {
        var files = new LinkedHashMap<String, EvidencePackage.ReadFile>();
        // A null content keeps its path as a key with a null value: it counts as missing for every
        // content check, yet still takes part in the unlisted-file check.
        entries.forEach((path, content) -> files.put(path, content == null
                ? null
                : new EvidencePackage.ReadFile(content.length, Sha256.hex(content), content)));
        return verify(files, null, trust);
    }

    private static Result verify(Map<String, EvidencePackage.ReadFile> files, byte[] zip, Trust trust) {
        List<Problem> problems = new ArrayList<>();
        List<String> checked = new ArrayList<>();

        // --- The manifest: without it, nothing else in the package is relevant. ---
        byte[] manifestBytes = content(files, "manifest.json");
        if (manifestBytes == null) {
            return new Result(null, null, null, null, null, checked,
                    List.of(error("MANIFEST_MISSING", "manifest.json", "The package has no manifest")));
        }
        // The text form serves the canonical comparison; the signature and the hash are always
        // taken over the raw bytes.
        String manifestText = new String(manifestBytes, StandardCharsets.UTF_8);
        Map<String, Object> manifest;
        try {
            manifest = JsonText.object(manifestText);
        } catch (IllegalArgumentException e) {
            return new Result(null, null, null, null, null, checked,
                    List.of(error("MANIFEST_INVALID", "manifest.json", e.getMessage())));
        }
        // Hash of the raw manifest bytes, the value the ledger entry must name.
        String sha256 = Sha256.hex(manifestBytes);
        String packageId = text(manifest.get("packageId"));
        String kind = text(manifest.get("kind"));
        String keyId = text(manifest.get("keyId"));
        Long ledgerSequence = null;
        if (manifest.get("ledger") instanceof Map<?, ?> l
                && l.get("sequence") instanceof Number n) {
            ledgerSequence = n.longValue();
        }

        // A format error is recorded but does not stop the other checks.
        if (!"tdp-evidence-manifest".equals(manifest.get("format"))
                || !(manifest.get("formatVersion") instanceof Number v) || v.intValue() != EvidencePackage.FORMAT_VERSION) {
            problems.add(error("FORMAT_UNSUPPORTED", "manifest.json",
                    "The manifest format is not version 1"));
        }
        // Re-serialising the parsed manifest must reproduce its exact text, so the signed bytes
        // and the values read from them cannot describe different content.
        if (!CanonicalJson.text(manifest).equals(manifestText)) {
            problems.add(error("MANIFEST_NOT_CANONICAL", "manifest.json",
                    "The manifest is not canonical JSON"));
        }
        checked.add("manifest");

        // --- The signature over the manifest, against the key of the package. ---
        String pem = string(content(files, "public-key.pem"));
        byte[] signature = content(files, "manifest.sig");
        if (pem == null || signature == null) {
            problems.add(error("SIGNATURE_MISSING", "manifest.sig",
                    "The signature or the public key is missing"));
        } else {
            String pemKeyId = keyIdOf(pem);
            // The key ID is derived from the PEM itself; on a mismatch the signature is not
            // checked, since it would prove nothing about the manifest's key.
            if (pemKeyId == null || !pemKeyId.equals(keyId)) {
                problems.add(error("KEY_MISMATCH", "public-key.pem",
                        "The public key does not match the manifest key ID"));
            } else if (!EvidenceKey.verify(pem, manifestBytes, signature)) {
                problems.add(error("SIGNATURE_INVALID", "manifest.sig",
                        "The manifest signature is not valid"));
            }
            // Recorded as checked whether or not the signature held; the outcome is in the
            // problems.
            checked.add("signature");
        }

        // --- Each listed file against its hash and size. ---
        // Each of these checks guards a different integrity claim, so none of
        // them should fall silent because another one already failed.
        Map<String, String> listed = new TreeMap<>();
        if (manifest.get("files") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> f)) continue;
                String path = text(f.get("path"));
                String hash = text(f.get("sha256"));
                if (path == null) {
                    problems.add(error("MANIFEST_INVALID", "manifest.json", "A listed file has no path"));
                    continue;
                }
                listed.put(path, hash);
                EvidencePackage.ReadFile entry = files.get(path);
                if (entry == null) {
                    problems.add(error("FILE_MISSING", path, "A listed file is missing"));
                    continue;
                }
                // A size that is absent or not a number counts as a changed file.
                if (!entry.sha256().equals(hash)
                        || !(f.get("size") instanceof Number size)
                        || size.longValue() != entry.size()) {
                    problems.add(error("FILE_CHANGED", path, "A file does not match its SHA-256"));
                }
            }
        }
        // A file that nobody listed in the manifest is unsigned. It would not
        // weaken the checks above, but a verifier that ignored it would vouch
        // for a package containing data that was never signed over.
        for (String path : files.keySet()) {
            // Only manifest.json and manifest.sig may be unlisted: the manifest cannot carry its
            // own hash, and the signature is over the manifest. public-key.pem and files.sha256
            // must be listed like any other file.
            if (!listed.containsKey(path)
                    && !path.equals("manifest.json") && !path.equals("manifest.sig")) {
                problems.add(error("FILE_UNLISTED", path, "The manifest does not list this file"));
            }
        }
        checked.add("files");

        String fileList = string(content(files, "files.sha256"));
        if (fileList != null) {
            StringBuilder expected = new StringBuilder();
            for (String e : manifestOrder(manifest)) {
                // Rebuilt in the manifest's file order, one line per listed file as hash, two
                // spaces, path and a newline, e.g. "<64 hex>  evidence.json\n". files.sha256 is
                // left out because it cannot hold its own hash.
                if (!e.equals("files.sha256")) expected.append(listed.get(e)).append("  ").append(e).append('\n');
            }
            if (!expected.toString().equals(fileList)) {
                problems.add(error("FILE_LIST_MISMATCH", "files.sha256",
                        "files.sha256 differs from the manifest"));
            }
        }

        // --- evidence.json, which contains the actual test run. ---
        EvidencePackage.ReadFile evidenceFile = files.get("evidence.json");
        // Load the bytes the remaining checks need but the first scan did not keep.
        if (zip != null) {
            // Only a zipped package needs this second pass; in-memory entries already hold all
            // bytes. evidence.json is read again only when the scan did not find it canonical.
            loadReferencedBytes(files, zip, manifest.get("signatures"), evidenceFile != null && !evidenceFile.canonical());
        }
        if (evidenceFile == null) {
            problems.add(error("EVIDENCE_MISSING", "evidence.json", "The package has no evidence.json"));
        } else if (evidenceFile.canonical()) {
            // An archive containing the file as canonical JSON stores exactly
            // the hashed bytes, so nothing needs to be read: loading it again
            // would be wasted memory.
            if (!evidenceFile.sha256().equals(manifest.get("evidenceSha256"))) {
                problems.add(error("EVIDENCE_HASH_MISMATCH", "evidence.json",
                        "The canonical hash of evidence.json differs from the manifest"));
            }
            checked.add("evidence");
        } else {
            try {
                String evidence = string(content(files, "evidence.json"));
                // The isCanonical shortcut avoids re-serialising a file that is already canonical;
                // textJson throws IllegalArgumentException on invalid JSON, which ends in
                // EVIDENCE_INVALID.
                String canonical = CanonicalJson.isCanonical(evidence)
                        ? evidence : CanonicalJson.textJson(evidence);
                if (!canonical.equals(evidence)) {
                    problems.add(error("EVIDENCE_NOT_CANONICAL", "evidence.json",
                            "evidence.json is not canonical JSON"));
                }
                // The hash is taken over the canonical form, so a non-canonical file with the same
                // content still matches the hash and only reports EVIDENCE_NOT_CANONICAL.
                if (!Sha256.hex(canonical).equals(manifest.get("evidenceSha256"))) {
                    problems.add(error("EVIDENCE_HASH_MISMATCH", "evidence.json",
                            "The canonical hash of evidence.json differs from the manifest"));
                }
                checked.add("evidence");
            } catch (IllegalArgumentException e) {
                problems.add(error("EVIDENCE_INVALID", "evidence.json", e.getMessage()));
            }
        }

        // --- The embedded documents and their own signatures. ---
        Map<String, String> embeddedKeys = new LinkedHashMap<>();
        if (manifest.get("signatures") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> s)) continue;
                String file = text(s.get("file"));
                byte[] doc = content(files, file);
                byte[] sig = content(files, text(s.get("signature")));
                String key = string(content(files, text(s.get("publicKey"))));
                String id = text(s.get("keyId"));
                if (doc == null || sig == null || key == null) {
                    problems.add(error("EMBEDDED_MISSING", file,
                            "A signed document, its signature or its key is missing"));
                } else if (id == null || !id.equals(keyIdOf(key)) || !EvidenceKey.verify(key, doc, sig)) {
                    problems.add(error("EMBEDDED_SIGNATURE_INVALID", file,
                            "The signature of an embedded document is not valid"));
                } else {
                    embeddedKeys.put(file, id);
                }
            }
        }
        // Listed as checked only when at least one embedded signature verified.
        if (!embeddedKeys.isEmpty()) checked.add("embedded signatures");

        // --- Optional: the published keys of the environment. ---
        Instant created = instant(manifest.get("createdAt"));
        // Without published keys the package is still checked against its own key, which gives a
        // warning, not an error.
        if (trust.keys().isEmpty()) {
            problems.add(new Problem(Level.WARNING, "KEY_NOT_CONFIRMED", "public-key.pem",
                    "No published keys were given; the signature is only checked against the key in the package"));
        } else {
            trustKey(trust, keyId, pem, created, "public-key.pem", problems);
            // Embedded keys are looked up without a PEM, so only their existence and validity
            // window are checked, and only for documents whose signature already verified.
            embeddedKeys.forEach((file, id) -> trustKey(trust, id, null, created, file, problems));
            checked.add("keys");
        }

        // --- Optional: the position in the central ledger. ---
        if (trust.ledger().isEmpty()) {
            problems.add(new Problem(Level.WARNING, "LEDGER_NOT_CHECKED", null,
                    "No ledger export was given; a removed or replaced package is not detected"));
        } else {
            // The whole ledger is checked, so a fault in another package's entry also makes this
            // result invalid.
            problems.addAll(ledgerProblems(trust.ledger()));
            Long position = ledgerSequence;
            Optional<LedgerEntry> entry = trust.ledger().stream()
                    .filter(e -> position != null && e.sequence() == position)
                    .findFirst();
            String previous = manifest.get("ledger") instanceof Map<?, ?> l
                    ? text(l.get("previousSha256")) : null;
            if (entry.isEmpty()) {
                problems.add(error("LEDGER_ENTRY_MISSING", null,
                        "The ledger has no entry for this package"));
            } else if (!entry.get().sha256().equals(sha256)
                    || !String.valueOf(entry.get().previousSha256()).equals(String.valueOf(previous))
                    || !entry.get().packageId().equals(packageId)) {
                problems.add(error("LEDGER_MISMATCH", null,
                        "The ledger entry names another package"));
            }
            checked.add("ledger");
        }

        return new Result(packageId, kind, sha256, ledgerSequence, keyId, List.copyOf(checked), List.copyOf(problems));
    }

    private static byte[] content(Map<String, EvidencePackage.ReadFile> files, String path) {
        EvidencePackage.ReadFile file = files.get(path);
        return file == null ? null : file.content();
    }

    /**
     * Reads, in one pass over the archive, the bytes the verification still
     * needs: evidence.json when asked for, and the files named by the embedded
     * signatures whose content is not loaded yet. Size and hash stay as scanned.
     */
    private static void loadReferencedBytes(Map<String, EvidencePackage.ReadFile> files,
                                            byte[] zip, Object signatures, boolean readEvidence) {
        Set<String> paths = new HashSet<>();
        if (readEvidence) paths.add("evidence.json");
        if (signatures instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> s)) continue;
                for (String field : List.of("file", "signature", "publicKey")) {
                    String path = text(s.get(field));
                    EvidencePackage.ReadFile entry = files.get(path);
                    // Paths already holding bytes, or not in the archive at all, are not read
                    // again.
                    if (entry != null && entry.content() == null) paths.add(path);
                }
            }
        }
        // Skips the second pass over the archive when nothing is left to read.
        if (paths.isEmpty()) return;
        Map<String, EvidencePackage.ReadFile> embedded = EvidencePackage.scan(zip, paths::contains, false);
        for (String path : paths) {
            EvidencePackage.ReadFile entry = files.get(path);
            // Only the bytes are added; size and hash stay those of the first scan, which the file
            // checks above already compared against the manifest.
            files.put(path, new EvidencePackage.ReadFile(
                    entry.size(), entry.sha256(), embedded.get(path).content(), entry.canonical()));
        }
    }

    /**
     * Checks the central ledger on itself: every sequence number at most once,
     * without gaps, and each entry names the document before it.
     */
    public static List<Problem> ledgerProblems(List<LedgerEntry> ledger) {
        List<Problem> problems = new ArrayList<>();
        List<LedgerEntry> sorted = new ArrayList<>(ledger);
        // The export may come in any order; the chain is checked by sequence.
        sorted.sort((a, b) -> Long.compare(a.sequence(), b.sequence()));
        Set<Long> seen = new HashSet<>();
        // After a gap the entry before is unknown, so the link of the next entry is not checked.
        String previous = null;
        // A valid chain starts at sequence 1.
        long expected = 1;
        for (LedgerEntry e : sorted) {
            // Sorting puts duplicates next to each other; the first one stays the link for the
            // next sequence and the repeat is skipped.
            if (!seen.add(e.sequence())) {
                problems.add(error("LEDGER_DUPLICATE", null,
                        "The ledger holds sequence " + e.sequence() + " twice"));
                continue;
            }
            // After a gap the count resumes at the sequence found: for 1, 2, 5, 6 the error names
            // 3, then 5 is taken as expected, its link is not checked, and 6 is checked against 5.
            if (e.sequence() != expected) {
                problems.add(error("LEDGER_GAP", null, "The ledger misses sequence " + expected));
                expected = e.sequence();
                previous = null;
            } else if (expected > 1 && previous != null && !previous.equals(e.previousSha256())) {
                problems.add(error("LEDGER_BROKEN", null,
                        "Sequence " + e.sequence() + " does not name the package before it"));
            }
            previous = e.sha256();
            expected += 1;
        }
        return problems;
    }

    /**
     * A key has to be known, it has to be the key that is in the package, and
     * the document has to be signed within its validity - always read against
     * the timestamp under which it was signed.
     */
    private static void trustKey(Trust trust, String keyId, String pem, Instant created,
                                 String file, List<Problem> problems) {
        Optional<TrustedKey> key = trust.keys().stream()
                .filter(k -> k.keyId().equals(keyId)).findFirst();
        if (key.isEmpty()) {
            problems.add(error("KEY_UNKNOWN", file,
                    "The installation does not publish key " + keyId));
            return;
        }
        // A PEM file is compared by the key bytes it holds, not by its characters.
        boolean samePem;
        try {
            samePem = pem == null || Arrays.equals(EvidenceKey.fromPem(pem), EvidenceKey.fromPem(key.get().publicKeyPem()));
        } catch (IllegalArgumentException e) {
            samePem = false;
        }
        if (!samePem) {
            problems.add(error("KEY_MISMATCH", file, "The published key differs from the key in the package"));
        }
        boolean windowed = key.get().retiredAt() != null || key.get().validFrom() != null;
        // Without a parseable createdAt, only a key without any validity window can pass.
        if (created == null && windowed) {
            problems.add(error("KEY_RETIRED", file,
                    "The signing time of the package cannot be placed in the validity of key " + keyId));
        } else if (created != null && ((key.get().retiredAt() != null && !created.isBefore(key.get().retiredAt()))
                || (key.get().validFrom() != null && created.isBefore(key.get().validFrom())))) {
            problems.add(error("KEY_RETIRED", file,
                    "The package was signed outside the validity of key " + keyId));
        }
    }

    private static List<String> manifestOrder(Map<String, Object> manifest) {
        List<String> order = new ArrayList<>();
        if (manifest.get("files") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> f && f.get("path") != null) order.add(text(f.get("path")));
            }
        }
        return order;
    }

    private static String keyIdOf(String pem) {
        try {
            return EvidenceKey.keyId(EvidenceKey.fromPem(pem));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses an ISO-8601 instant. Anything else gives null, and a key with a
     * validity window is then not accepted.
     */
    private static Instant instant(Object value) {
        try {
            // Only a string in ISO-8601 instant form parses; any other value gives null.
            return value instanceof String s ? Instant.parse(s) : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    private static String string(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static Problem error(String code, String file, String message) {
        return new Problem(Level.ERROR, code, file, message);
    }
}
