/*
 * Builds Spring Security converters that authenticate an OAuth2 client with a signed JWT
 * assertion, using an RSA key pair and certificate read from files. The certificate fingerprint
 * serves as both the key ID and the x5t#S256 header. Assertions are signed with PS256 and expire
 * two minutes after they are built. An optional issuer also sets the token type and the audience.
 */
package com.torneren.tdp.oauth2client;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.torneren.tdp.shared.security.ClientCertificate;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;

import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.endpoint.NimbusJwtClientAuthenticationParametersConverter;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;

public final class PrivateKeyJwt {

	private PrivateKeyJwt() {
	}

	public static <T extends AbstractOAuth2AuthorizationGrantRequest> NimbusJwtClientAuthenticationParametersConverter<T> converter(
			Path keyFile,
			Path certificateFile) {
		return converter(keyFile, certificateFile, null);
	}

	public static <T extends AbstractOAuth2AuthorizationGrantRequest> NimbusJwtClientAuthenticationParametersConverter<T> converter(
			Path keyFile,
			Path certificateFile,
			URI issuer) {
		// The key and certificate are read once, when the converter is built, so later changes to
		// the files are not picked up.
		var certificate = ClientCertificate.read(keyFile, certificateFile);
		var fingerprint = certificate.fingerprint();
		var key = new RSAKey.Builder(certificate.publicKey()).privateKey(certificate.privateKey()).keyID(fingerprint)
				.algorithm(JWSAlgorithm.PS256)
				.x509CertSHA256Thumbprint(new Base64URL(fingerprint)).build();
		// Returning null for any other authentication method makes the converter add no assertion
		// parameters to that request.
		var converter = new NimbusJwtClientAuthenticationParametersConverter<T>((
				r) -> ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(r.getClientAuthenticationMethod())
						? key
						: null);
		converter.setJwtClientAssertionCustomizer((context) -> {
			context.getHeaders().algorithm(SignatureAlgorithm.PS256).header("x5t#S256", fingerprint);
			context.getClaims().expiresAt(Instant.now().plusSeconds(120));
			// Without an issuer, the audience claim stays as the converter sets it.
			if (issuer != null) {
				context.getHeaders().type("client-authentication+jwt");
				context.getClaims().claim("aud", issuer.toString());
			}
		});
		return converter;
	}

	/**
	 * A missing property makes getRequiredProperty throw IllegalStateException. No issuer is
	 * passed, so neither the type header nor the audience is overridden.
	 */
	public static <T extends AbstractOAuth2AuthorizationGrantRequest> NimbusJwtClientAuthenticationParametersConverter<T> jobConverter(
			Environment environment) {
		return PrivateKeyJwt.converter(
				Path.of(environment.getRequiredProperty("tdp.jobs.private-key")),
				Path.of(environment.getRequiredProperty("tdp.jobs.certificate")));
	}

}
