/*
 * Builds signed evidence packages and checks them with EvidenceVerifier. build makes a RUN package
 * from fixed content, a ledger position and one report file, signed with this instance's generated
 * key. verify checks a zip or its entry map against a Trust. The tests tamper with entries, change
 * the trusted keys, derive keys from seed text and export ledgers, then assert on the problem
 * codes from verify and ledgerProblems. JUnit creates a new instance per test, so each test signs
 * with a different key.
 */
package com.torneren.tdp.shared.evidence;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EvidencePackageTest {

    /**
     * A fixed creation time lets a rebuild with the same package id give the same bytes. Trusted
     * keys and ledger keys are dated one second before it.
     */
    private static final Instant CREATED = Instant.parse("2026-01-02T03:04:05Z");

    private final EvidenceKey key = EvidenceKey.generate();

    /**
     * The evidence is inserted in unsorted order and wrapped by EvidenceTree.of. The package id is
     * random, so two build calls never give equal packages.
     */
    private EvidencePackage.Built build(long sequence, String previous) {
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("run", Map.of("rows", 12, "status", "DONE"));
        evidence.put("columns", List.of(Map.of("name", "email", "masked", true)));
        return EvidencePackage.build(new EvidencePackage.Content(UUID.randomUUID(), EvidencePackage.Kind.RUN,
                new EvidencePackage.Subject("run", "r1", null), CREATED, "user:a", Map.of("designer", "1.0"),
                new EvidencePackage.LedgerPosition(sequence, previous),
                (Map<String, Object>) EvidenceTree.of(evidence),
                List.of(EvidencePackage.File.bytes("report.html", "<p>r</p>".getBytes(StandardCharsets.UTF_8))),
                List.of()), key);
    }

    /**
     * A Trust with exactly this one key and an empty second list.
     */
    private EvidenceVerifier.Trust trust(EvidenceKey trusted) {
        return new EvidenceVerifier.Trust(List.of(new EvidenceVerifier.TrustedKey(
                trusted.keyId(), trusted.publicKeyPem(), CREATED.minusSeconds(1), null)), List.of());
    }

    /**
     * Keeps only the codes of ERROR-level problems, so lower-level problems do not break an
     * emptiness check.
     */
    private static List<String> errors(EvidenceVerifier.Result result) {
        return result.problems().stream().filter(p -> p.level() == EvidenceVerifier.Level.ERROR)
                .map(EvidenceVerifier.Problem::code).toList();
    }

    @Test
    void aBuiltPackageVerifiesAndFailsOnceAByteChanges() {
        var built = build(1, null);
        var result = EvidenceVerifier.verify(built.zip(), trust(key));
        assertThat(errors(result)).isEmpty();
        assertThat(result.valid()).isTrue();
        assertThat(result.sha256()).isEqualTo(built.sha256());
        assertThat(result.keyId()).isEqualTo(key.keyId()).hasSize(40);
        assertThat(result.checked()).contains("manifest", "signature", "files", "evidence", "keys");
        // The same content gives the same bytes.
        assertThat(EvidencePackage.build(new EvidencePackage.Content(built.packageId(), EvidencePackage.Kind.RUN,
                new EvidencePackage.Subject("run", "r1", null), CREATED, "user:a", Map.of("designer", "1.0"),
                new EvidencePackage.LedgerPosition(1, null), (Map<String, Object>) EvidenceTree.of(
                        Map.of("columns", List.of(Map.of("masked", true, "name", "email")),
                                "run", Map.of("status", "DONE", "rows", 12))),
                List.of(EvidencePackage.File.bytes("report.html", "<p>r</p>".getBytes(StandardCharsets.UTF_8))),
                List.of()), key).zip()).isEqualTo(built.zip());

        // Works on a fresh copy of the entries for each file and flips the lowest bit of its
        // middle byte. Each failure is therefore caused by that one change alone.
        for (String file : List.of("evidence.json", "report.html", "manifest.json", "manifest.sig")) {
            Map<String, byte[]> entries = new LinkedHashMap<>(EvidencePackage.read(built.zip()));
            byte[] changed = entries.get(file).clone();
            changed[changed.length / 2] ^= 1;
            entries.put(file, changed);
            assertThat(EvidenceVerifier.verify(entries, trust(key)).valid()).as(file).isFalse();
        }
        // byte[].clone left the built zip untouched, so its unmodified entries still verify.
        assertThat(EvidenceVerifier.verify(EvidencePackage.read(built.zip()), trust(key)).valid()).isTrue();
    }

    @Test
    void aPackageOfAnUntrustedKeyIsNotValid() {
        var built = build(1, null);
        // Under a different trusted key, KEY_UNKNOWN is the only error.
        assertThat(errors(EvidenceVerifier.verify(built.zip(), trust(EvidenceKey.generate()))))
                .containsExactly("KEY_UNKNOWN");
        // Without published keys the signature is only checked against the package's own key.
        var alone = EvidenceVerifier.verify(built.zip(), EvidenceVerifier.Trust.none());
        assertThat(alone.valid()).isTrue();
        assertThat(alone.problems()).extracting(EvidenceVerifier.Problem::code)
                .containsExactly("KEY_NOT_CONFIRMED", "LEDGER_NOT_CHECKED");
    }

    @Test
    void aDamagedPackageKeyIsReportedAsAMismatch() {
        Map<String, byte[]> entries = new LinkedHashMap<>(EvidencePackage.read(build(1, null).zip()));
        // Replacing the embedded public key with bytes that are not PEM must give KEY_MISMATCH
        // among the errors.
        entries.put("public-key.pem", "damaged".getBytes(StandardCharsets.UTF_8));
        assertThat(errors(EvidenceVerifier.verify(entries, trust(key)))).contains("KEY_MISMATCH");
    }

    @Test
    void aKeyFromItsSeedTextSignsAsTheSameKey() {
        // A fixed 32-byte seed written as unpadded URL-safe base64. The copy with a trailing line
        // end must give the same key, and a signature is 64 bytes long.
        byte[] seed = new byte[32];
        seed[0] = 7;
        String text = Base64.getUrlEncoder().withoutPadding().encodeToString(seed);
        var first = EvidenceKey.fromText(text);
        var second = EvidenceKey.fromText(text + "\n");
        assertThat(second.keyId()).isEqualTo(first.keyId());
        assertThat(second.publicKeyPem()).isEqualTo(first.publicKeyPem());
        byte[] data = "manifest".getBytes(StandardCharsets.UTF_8);
        byte[] signature = first.sign(data);
        assertThat(signature).hasSize(64);
        assertThat(EvidenceKey.verify(second.publicKeyPem(), data, signature)).isTrue();
        assertThat(EvidenceKey.verify(EvidenceKey.generate().publicKeyPem(), data, signature)).isFalse();
        assertThat(EvidenceKey.verify(first.publicKeyPem(), "other".getBytes(StandardCharsets.UTF_8), signature))
                .isFalse();
        // fromPem gives the 32 raw key bytes, and keyId over them reproduces the key's id.
        assertThat(EvidenceKey.keyId(EvidenceKey.fromPem(first.publicKeyPem()))).isEqualTo(first.keyId());
        assertThat(EvidenceKey.fromPem(first.publicKeyPem())).hasSize(32);
        // Text one character short and text that is not base64 must both throw
        // IllegalArgumentException.
        for (String bad : List.of(text.substring(1), "not base64!")) {
            org.assertj.core.api.Assertions.assertThatThrownBy(() -> EvidenceKey.fromText(bad))
                    .isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void theLedgerExportCarriesTheChainAndItsGapsAndBreaks() {
        // Chains two packages: both the second package and its ledger entry name the first
        // package's SHA-256 as previous.
        var first = build(1, null);
        var second = build(2, first.sha256());
        var keyEntry = new EvidenceLedger.Key(key.keyId(), "designer", key.publicKeyPem(), CREATED.minusSeconds(1), null);
        var entry1 = entry(1, first, null);
        var entry2 = entry(2, second, first.sha256());
        var text = EvidenceLedger.text(new EvidenceLedger.Export(CREATED, List.of(entry1, entry2), List.of(keyEntry)));
        assertThat(EvidenceVerifier.verify(second.zip(), EvidenceLedger.trust(EvidenceLedger.parse(text))).problems())
                .isEmpty();
        assertThat(EvidenceLedger.parse(text).entries()).containsExactly(entry1, entry2);

        // An export that starts at sequence 2 has no entry 1, which gives LEDGER_GAP.
        var gap = EvidenceLedger.trust(new EvidenceLedger.Export(CREATED, List.of(entry2), List.of(keyEntry)));
        assertThat(EvidenceVerifier.ledgerProblems(gap.ledger())).extracting(EvidenceVerifier.Problem::code)
                .containsExactly("LEDGER_GAP");
        // Entry 2 names a previous hash that is not entry 1's, which gives LEDGER_BROKEN. Such a
        // ledger makes verify fail even for an otherwise intact package.
        var broken = EvidenceLedger.trust(new EvidenceLedger.Export(CREATED,
                List.of(entry1, entry(2, second, "0".repeat(64))), List.of(keyEntry)));
        assertThat(EvidenceVerifier.ledgerProblems(broken.ledger())).extracting(EvidenceVerifier.Problem::code)
                .containsExactly("LEDGER_BROKEN");
        assertThat(EvidenceVerifier.verify(second.zip(), broken).valid()).isFalse();
        // A ledger text whose format field is not the expected one is refused on parse.
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> EvidenceLedger.parse("{\"format\":\"other\"}"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * A ledger entry for subject run r1, under this test's key id and dated at CREATED.
     */
    private EvidenceLedger.Entry entry(long sequence, EvidencePackage.Built built, String previous) {
        return new EvidenceLedger.Entry(sequence, built.packageId().toString(), "RUN", "run", "r1",
                built.sha256(), previous, key.keyId(), CREATED);
    }
}
