/*
 * Checks PrivateKeyJwt's converter end to end with a throwaway RSA key and a self-signed
 * certificate written to a temporary directory. For a client registered with private_key_jwt, the
 * converter reads both files and produces token request parameters, and the client assertion among
 * them is verified here against the certificate. A registration with another authentication method
 * must yield null, leaving the request without an assertion.
 */
package com.torneren.tdp.oauth2client;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

class PrivateKeyJwtTest {

	@TempDir
	Path dir;

	@Test
	void theClientAssertionIsAPs256JwtOfTheCertificate() throws Exception {
		var generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A new 2048-bit pair is generated on every run, so no key material is kept with the test.
		var pair = generator.generateKeyPair();
		var now = Instant.now();
		var name = new X500Name("CN=tdp-job");
		// The certificate is self-signed: the same name is both issuer and subject, the serial is
		// 1, validity runs from one day before now to one day after, and it is signed
		// SHA256withRSA with the private key.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
			new JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(now.minus(1, ChronoUnit.DAYS)),
				Date.from(now.plus(1, ChronoUnit.DAYS)), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		// The converter is given raw DER files: getEncoded yields PKCS#8 bytes for the RSA private
		// key and the DER encoding for the certificate.
		var key = Files.write(dir.resolve("job.key"), pair.getPrivate().getEncoded());
		var cer = Files.write(dir.resolve("job.cer"), certificate.getEncoded());
		var issuer = URI.create("https://login.example/tenant");

		// The type argument fixes the grant request type, and the issuer URI becomes the
		// assertion's audience, as asserted below.
		var converter = PrivateKeyJwt.<OAuth2ClientCredentialsGrantRequest>converter(key, cer, issuer);
		var parameters = converter.convert(new OAuth2ClientCredentialsGrantRequest(registration(
			ClientAuthenticationMethod.PRIVATE_KEY_JWT)));

		var jwt = SignedJWT.parse(parameters.getFirst("client_assertion"));
		// The expected thumbprint is SHA-256 over the certificate's DER encoding, base64url
		// without padding; the same value must appear as both the x5t#S256 header and the key id.
		var thumbprint = Base64.getUrlEncoder().withoutPadding()
			.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
		assertThat(jwt.getHeader().getAlgorithm()).isEqualTo(JWSAlgorithm.PS256);
		assertThat(jwt.getHeader().getX509CertSHA256Thumbprint()).hasToString(thumbprint);
		assertThat(jwt.getHeader().getKeyID()).isEqualTo(thumbprint);
		assertThat(jwt.getHeader().getType()).hasToString("client-authentication+jwt");
		// Verifying with the certificate's public key proves that the assertion was signed with
		// the matching private key.
		assertThat(jwt.verify(new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey()))).isTrue();
		assertThat(jwt.getJWTClaimsSet().getAudience()).containsExactly(issuer.toString());
		// The subject is the client id "job" taken from the registration.
		assertThat(jwt.getJWTClaimsSet().getSubject()).isEqualTo("job");
		// The expiry must be less than 121 seconds after now.
		assertThat(jwt.getJWTClaimsSet().getExpirationTime().toInstant()).isBefore(Instant.now().plusSeconds(121));
		assertThat(parameters.getFirst("client_assertion_type"))
			.isEqualTo("urn:ietf:params:oauth:client-assertion-type:jwt-bearer");

		// Other authentication methods get no assertion.
		assertThat(converter.convert(new OAuth2ClientCredentialsGrantRequest(registration(
			ClientAuthenticationMethod.CLIENT_SECRET_BASIC)))).isNull();
	}

	/**
	 * Both cases share this registration, so only the authentication method differs between them.
	 */
	private static ClientRegistration registration(ClientAuthenticationMethod method) {
		return ClientRegistration.withRegistrationId("jobs").clientId("job").clientSecret("s")
			.clientAuthenticationMethod(method)
			.authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
			.tokenUri("https://login.example/tenant/token").build();
	}
}
