/*
 * Derives per-purpose secrets from one master key with HKDF-SHA256. Extraction uses a fixed salt,
 * and expansion uses an info string built from namespace and purpose. Each pair therefore yields a
 * distinct, reproducible 32-byte value, returned as unpadded URL-safe Base64.
 */
package com.torneren.tdp.suite;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.KDF;
import javax.crypto.spec.HKDFParameterSpec;

/** HKDF derives independent credentials from a high-entropy backend master key. */
public final class Credentials {
    private final byte[] key;

    public Credentials(byte[] key) {
        if (key.length < 32) throw new IllegalArgumentException("The master key needs at least 32 raw bytes");
        // Cloned so later changes to the caller's array cannot alter derived values.
        this.key = key.clone();
    }

    public String derive(String namespace, String purpose) {
        try {
            var info = ("torneren/v1/" + namespace + "/" + purpose).getBytes(StandardCharsets.UTF_8);
            var value = KDF.getInstance("HKDF-SHA256").deriveData(
                    HKDFParameterSpec.ofExtract().addIKM(key)
                            .addSalt("torneren-credentials-v1".getBytes(StandardCharsets.UTF_8))
                            .thenExpand(info, 32));
            // 32 bytes encode to 43 characters without padding, using only letters, digits, '-'
            // and '_'.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HKDF-SHA256 is unavailable", e);
        }
    }
}
