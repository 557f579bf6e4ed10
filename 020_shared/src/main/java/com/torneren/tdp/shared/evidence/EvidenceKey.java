package com.torneren.tdp.shared.evidence;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * The Ed25519 key that signs evidence, with the JDK's own implementation.
 * A key is given as its 32-byte seed in URL-safe Base64 (43 characters);
 * the public key travels as PEM and is named by its key ID: the first
 * 40 hex digits of the SHA-256 of the 32 raw public key bytes.
 */
public final class EvidenceKey {

    private static final String ALGORITHM = "Ed25519";
    private static final String BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String END = "-----END PUBLIC KEY-----";
    private static final int SEED_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PrivateKey privateKey;
    private final String publicKeyPem;
    private final String keyId;

    private EvidenceKey(KeyPair pair) {
        this.privateKey = pair.getPrivate();
        byte[] encoded = pair.getPublic().getEncoded();
        this.publicKeyPem = BEGIN + "\n" + Base64.getEncoder().encodeToString(encoded) + "\n" + END + "\n";
        this.keyId = keyId(raw(encoded));
    }

    /** A new random key; it lives only as long as this object. */
    public static EvidenceKey generate() {
        byte[] seed = new byte[SEED_BYTES];
        RANDOM.nextBytes(seed);
        return fromSeed(seed);
    }

    /** The key whose 32-byte seed is given as URL-safe Base64, with or without padding. */
    public static EvidenceKey fromText(String text) {
        byte[] seed;
        try {
            seed = Base64.getUrlDecoder().decode(text.strip());
        } catch (IllegalArgumentException notBase64) {
            seed = new byte[0];
        }
        if (seed.length != SEED_BYTES) {
            throw new IllegalArgumentException("The evidence signing key must be the Base64 text of 32 bytes");
        }
        return fromSeed(seed);
    }

    /**
     * The JDK derives the Ed25519 key pair from the 32 bytes its random
     * source yields, so a source that yields the seed gives the key pair of
     * that seed.
     */
    private static EvidenceKey fromSeed(byte[] seed) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
                @Override
                public void nextBytes(byte[] bytes) {
                    System.arraycopy(seed, 0, bytes, 0, Math.min(seed.length, bytes.length));
                }
            });
            return new EvidenceKey(generator.generateKeyPair());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Ed25519 is not available", exception);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** The 32 raw bytes of an Ed25519 public key in PEM; anything else is rejected. */
    public static byte[] fromPem(String pem) {
        return raw(publicKey(pem).getEncoded());
    }

    /** 40 lowercase hex digits: the start of the SHA-256 of the raw public key. */
    public static String keyId(byte[] publicKey) {
        return Sha256.hex(publicKey).substring(0, 40);
    }

    /** Whether the signature over the data was made by the key in the PEM. */
    public static boolean verify(String pem, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey(pem));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException invalid) {
            return false;
        }
    }

    public String keyId() {
        return keyId;
    }

    public String publicKeyPem() {
        return publicKeyPem;
    }

    /** The raw Ed25519 signature, 64 bytes. */
    public byte[] sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance(ALGORITHM);
            signer.initSign(privateKey);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Cannot sign with the evidence key", exception);
        }
    }

    private static PublicKey publicKey(String pem) {
        String text = pem == null ? "" : pem.strip();
        if (!text.startsWith(BEGIN) || !text.endsWith(END)) {
            throw new IllegalArgumentException("Not a PEM public key");
        }
        try {
            byte[] der = Base64.getDecoder().decode(
                    text.substring(BEGIN.length(), text.length() - END.length()).replaceAll("\\s", ""));
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException | StringIndexOutOfBoundsException invalid) {
            throw new IllegalArgumentException("Not an Ed25519 public key", invalid);
        }
    }

    /** An Ed25519 SubjectPublicKeyInfo ends in the 32 key bytes. */
    private static byte[] raw(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }
}
