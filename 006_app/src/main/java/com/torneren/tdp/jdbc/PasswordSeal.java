package com.torneren.tdp.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Seals stored passwords with AES-GCM under a key handed in by the suite; a sealed value starts with {@link #PREFIX}. */
public final class PasswordSeal {

  public static final String PREFIX = "sealed:v1:";

  private static final int NONCE_BYTES = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKeySpec key;

  public PasswordSeal(String key) {
    try {
      this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
          .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public static boolean isSealed(String value) {
    return value != null && value.startsWith(PREFIX);
  }

  public String seal(String password) {
    byte[] nonce = new byte[NONCE_BYTES];
    RANDOM.nextBytes(nonce);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, password.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
    System.arraycopy(sealed, 0, out, NONCE_BYTES, sealed.length);
    return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  /** The password; throws IllegalArgumentException when the value is not sealed under this key. */
  public String open(String sealed) {
    if (!isSealed(sealed)) {
      throw new IllegalArgumentException("Not a sealed password");
    }
    byte[] in = Base64.getUrlDecoder().decode(sealed.substring(PREFIX.length()));
    if (in.length <= NONCE_BYTES) {
      throw new IllegalArgumentException("Not a sealed password");
    }
    return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, NONCE_BYTES),
        Arrays.copyOfRange(in, NONCE_BYTES, in.length)), StandardCharsets.UTF_8);
  }

  private byte[] cipher(int mode, byte[] nonce, byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, new GCMParameterSpec(128, nonce));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("The sealed password does not open with this key", e);
    }
  }
}
