/*
 * Loads an X.509 certificate and a PKCS#8 RSA private key from files. It checks that the
 * certificate is within its validity period and that the key pairs with it, then keeps both with a
 * fingerprint of the certificate. read is the only way to build an instance, and it rethrows every
 * failure as IllegalStateException carrying the cause.
 */
package com.torneren.tdp.shared.security;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** X.509 client certificate with its RSA private key. */
public final class ClientCertificate {

  private final X509Certificate certificate;
  private final RSAPrivateKey privateKey;
  private final String fingerprint;

  private ClientCertificate(
      X509Certificate certificate, RSAPrivateKey privateKey, String fingerprint) {
    this.certificate = certificate;
    this.privateKey = privateKey;
    this.fingerprint = fingerprint;
  }

  /** Reads a currently valid certificate and its PKCS#8 private key. */
  public static ClientCertificate read(Path privateKeyFile, Path certificateFile) {
    try (InputStream input = Files.newInputStream(certificateFile)) {
      X509Certificate certificate = (X509Certificate) CertificateFactory
          .getInstance("X.509").generateCertificate(input);
      // Validity is checked against the current time once, at reading; it is not rechecked later.
      certificate.checkValidity();
      // PKCS8EncodedKeySpec expects raw DER bytes, so a PEM-armoured key file fails here.
      RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile)));
      // A certificate with a non-RSA key fails this cast, and the catch below wraps that failure.
      RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
      // A key and a certificate belong together when their RSA moduli are equal.
      if (!privateKey.getModulus().equals(publicKey.getModulus())) {
        throw new IllegalArgumentException(
            "The client certificate does not match its private key");
      }
      // The digest covers the DER encoding. 32 bytes encode to 43 unpadded base64url characters.
      String fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
      return new ClientCertificate(certificate, privateKey, fingerprint);
    } catch (Exception failure) {
      throw new IllegalStateException(
          "Cannot read the client certificate and private key", failure);
    }
  }

  /** RSA public key of the certificate. */
  public RSAPublicKey publicKey() {
    return (RSAPublicKey) certificate.getPublicKey();
  }

  /** RSA private key matching the certificate. */
  public RSAPrivateKey privateKey() {
    return privateKey;
  }

  /** SHA-256 certificate fingerprint encoded as unpadded base64url. */
  public String fingerprint() {
    return fingerprint;
  }
}
