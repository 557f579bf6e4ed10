/*
 * Writes a ledger export as canonical JSON text, reads that text back, and hands the export's keys
 * and entries to the verifier as trust. text puts the format name and version next to the export's
 * fields and lets EvidenceTree and CanonicalJson render the result. parse checks the format and
 * version before anything else, then rebuilds each entry and key through the small field readers
 * below, which turn a missing or wrongly typed field into an IllegalArgumentException. trust only
 * copies fields and drops what the verifier does not take: the subject, key ID and creation time
 * of an entry, and the service of a key.
 */
package com.torneren.tdp.shared.evidence;

import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.json.JsonText;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The export of the central evidence ledger: every package position with
 * its hashes and every signing key, old ones included. It is canonical JSON
 * in format tdp-evidence-ledger, version 1, and gives the trust a package is
 * verified against.
 */
public final class EvidenceLedger {

    private static final String FORMAT = "tdp-evidence-ledger";
    private static final int FORMAT_VERSION = 1;

    private EvidenceLedger() { }

    public record Export(Instant exportedAt, List<Entry> entries, List<Key> keys) { }

    /** One package in the ledger; previousSha256 is null for sequence 1. */
    public record Entry(long sequence, String packageId, String kind, String subjectType, String subjectId,
                        String sha256, String previousSha256, String keyId, Instant createdAt) { }

    /** A signing key; retiredAt is null while it is current. */
    public record Key(String keyId, String service, String publicKey, Instant validFrom, Instant retiredAt) { }

    /** The canonical text of an export. */
    public static String text(Export export) {
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("format", FORMAT);
        tree.put("formatVersion", FORMAT_VERSION);
        tree.put("exportedAt", export.exportedAt());
        tree.put("entries", export.entries());
        tree.put("keys", export.keys());
        // CanonicalJson sorts object keys itself, as its test shows, so the order of the puts
        // above does not change the text.
        return CanonicalJson.text(EvidenceTree.of(tree));
    }

    /** Reads an export; any other document is rejected with an IllegalArgumentException. */
    public static Export parse(String text) {
        Map<String, Object> tree = JsonText.object(text);
        // The format is checked first, so a document of another kind fails with this one message
        // rather than on some missing field. The version may be read as any Number type, so it is
        // compared through intValue.
        if (!FORMAT.equals(tree.get("format"))
                || !(tree.get("formatVersion") instanceof Number version) || version.intValue() != FORMAT_VERSION) {
            throw new IllegalArgumentException("The text is not a ledger export of format version 1");
        }
        List<Entry> entries = new ArrayList<>();
        for (Map<?, ?> e : objects(tree.get("entries"))) {
            // The sequence is the only number in an entry. It must be present, and it is taken as
            // a long.
            if (!(e.get("sequence") instanceof Number sequence)) {
                throw new IllegalArgumentException("A ledger entry has no sequence");
            }
            // Only packageId, kind and sha256 are required. The other fields may be null, as
            // previousSha256 is for sequence 1.
            entries.add(new Entry(sequence.longValue(), required(e, "packageId"), required(e, "kind"),
                    text(e, "subjectType"), text(e, "subjectId"), required(e, "sha256"),
                    text(e, "previousSha256"), text(e, "keyId"), instant(e, "createdAt")));
        }
        List<Key> keys = new ArrayList<>();
        for (Map<?, ?> k : objects(tree.get("keys"))) {
            keys.add(new Key(required(k, "keyId"), text(k, "service"), required(k, "publicKey"),
                    instant(k, "validFrom"), instant(k, "retiredAt")));
        }
        // List.copyOf makes the lists of the returned export unmodifiable.
        return new Export(instant(tree, "exportedAt"), List.copyOf(entries), List.copyOf(keys));
    }

    /** The keys and package positions of the export, as the verifier takes them. */
    public static EvidenceVerifier.Trust trust(Export export) {
        return new EvidenceVerifier.Trust(
                export.keys().stream().map(k -> new EvidenceVerifier.TrustedKey(
                        k.keyId(), k.publicKey(), k.validFrom(), k.retiredAt())).toList(),
                export.entries().stream().map(e -> new EvidenceVerifier.LedgerEntry(
                        e.sequence(), e.packageId(), e.kind(), e.sha256(), e.previousSha256())).toList());
    }

    private static List<Map<?, ?>> objects(Object value) {
        // A missing "entries" or "keys" gives null here, which is not a List, so it is rejected.
        // An empty list yields no objects.
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("The ledger export misses a list");
        }
        List<Map<?, ?>> objects = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> object)) {
                throw new IllegalArgumentException("The ledger export holds a list item that is not an object");
            }
            objects.add(object);
        }
        return objects;
    }

    private static String required(Map<?, ?> object, String name) {
        String value = text(object, name);
        if (value == null) {
            throw new IllegalArgumentException("The ledger export misses " + name);
        }
        return value;
    }

    private static String text(Map<?, ?> object, String name) {
        Object value = object.get(name);
        // A field that holds a number, such as 5, is refused rather than turned into text. Only an
        // absent or null value gives null.
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException("The ledger export field " + name + " is not text");
        }
        return (String) value;
    }

    /** An ISO-8601 instant or null. */
    private static Instant instant(Map<?, ?> object, String name) {
        // An absent field gives null, which lets retiredAt mark a current key. Text that
        // Instant.parse rejects becomes an IllegalArgumentException with the parse error as its
        // cause.
        String value = text(object, name);
        try {
            return value == null ? null : Instant.parse(value);
        } catch (DateTimeParseException invalid) {
            throw new IllegalArgumentException("The ledger export field " + name + " is not a time", invalid);
        }
    }
}
