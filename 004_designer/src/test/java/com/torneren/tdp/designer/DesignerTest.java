/*
 * Serves as the base for integration tests that boot the designer application on a random port
 * against a local PostgreSQL, in a schema named freshly for each run and dropped after the class's
 * tests. Before the context starts, properties starts the StandIns servers and points the
 * datasource, schema and indexer and provisioner URLs at them. Tokens swaps in a JWT decoder keyed
 * with the same HMAC secret that token and issuedToken sign with, so tests can mint their own
 * bearer tokens. call then sends a request to the running server and returns its status, raw bytes
 * and parsed JSON body.
 */
package com.torneren.tdp.designer;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;

/**
 * The designer started by its own application class on the local PostgreSQL, in a schema of its
 * own, against the indexer and provisioner stand-ins; requests carry signed test tokens.
 */
@SpringBootTest(classes = {Application.class, DesignerTest.Tokens.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"tdp.maps.worker-enabled=false", "tdp.evidence.worker-enabled=false",
                "tdp.review.poll-ms=3600000", "tdp.metrics.enabled=false"})
abstract class DesignerTest {
    static final String DATABASE = "jdbc:postgresql://127.0.0.1:5432/test";
    // The name is "dsg_t" plus the first 12 lowercase hex characters of a random UUID with its
    // dashes removed. It is therefore a plain identifier, which matters because it is concatenated
    // unquoted into the drop statement.
    static final String SCHEMA = "dsg_t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    // HS256 through Nimbus's MACSigner needs a secret of at least 256 bits, so these bytes must
    // stay 32 or longer. The same array feeds both the signer and the decoder.
    private static final byte[] SECRET = "designer-test-secret-of-at-least-32-bytes!".getBytes();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // StandIns must be running before the URL suppliers are read, because indexerUrl and
        // provisionerUrl dereference the started servers.
        StandIns.start();
        registry.add("spring.datasource.url", () -> DATABASE);
        registry.add("spring.datasource.username", () -> "postgres");
        registry.add("tdp.designer.schema", () -> SCHEMA);
        registry.add("tdp.indexer.url", StandIns::indexerUrl);
        registry.add("tdp.provisioner.url", StandIns::provisionerUrl);
    }

    @AfterAll
    static void dropSchema() throws Exception {
        try (var connection = DriverManager.getConnection(DATABASE, "postgres", null);
             var statement = connection.createStatement()) {
            // cascade removes every table the designer created in the schema. The password is
            // null, as in the datasource settings, which pass only a user name.
            statement.execute("drop schema if exists " + SCHEMA + " cascade");
        }
    }

    @TestConfiguration
    static class Tokens {
        @Bean
        JwtDecoder jwtDecoder() {
            return NimbusJwtDecoder.withSecretKey(new SecretKeySpec(SECRET, "HmacSHA256")).build();
        }
    }

    // raw always holds the response bytes; body stays null unless the reply is non-empty JSON.
    record Reply(int status, JsonNode body, byte[] raw) {
    }

    /** A signed token of {@code user} with the given roles. */
    static String token(String user, String... roles) {
        return issuedToken("https://login.test", user, roles);
    }

    /** A signed token of {@code user} from {@code issuer} with the given roles. */
    static String issuedToken(String issuer, String user, String... roles) {
        try {
            // roles is written as a list claim, and the token expires one hour after issue.
            var claims = new JWTClaimsSet.Builder().subject(user).issuer(issuer)
                    .claim("roles", List.of(roles)).issueTime(new Date())
                    .expirationTime(Date.from(Instant.now().plusSeconds(3600))).build();
            var jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
            jwt.sign(new MACSigner(SECRET));
            return jwt.serialize();
        } catch (Exception e) {
            // Signing throws checked exceptions; they are rethrown unchecked so tests can call
            // this inline.
            throw new IllegalStateException(e);
        }
    }

    Reply call(String token, String method, String path, String json) {
        try {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .header("Accept", "application/json, application/zip")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(json));
            if (json != null) request.header("Content-Type", "application/json");
            // A null token sends no Authorization header, for calls made unauthenticated.
            if (token != null) request.header("Authorization", "Bearer " + token);
            var response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            byte[] raw = response.body();
            JsonNode body = null;
            // The body is parsed only when Content-Type contains "json" and bytes arrived. A zip
            // download, for example, keeps body null and leaves its bytes in raw.
            if (response.headers().firstValue("Content-Type").orElse("").contains("json") && raw.length > 0)
                body = StandIns.JSON.readTree(raw);
            return new Reply(response.statusCode(), body, raw);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
