/*
 * Runs the real gateway as a child process and drives it over HTTP through the setup phases, from
 * a new installation to forwarding signed calls. One in-process HttpServer plays both the login
 * provider (discovery document, signing keys, token endpoint) and every component the gateway
 * forwards to, and it records the last forwarded request. The main test prepares the database and
 * setup store, then starts the gateway with a Supervisor that has no sign-in and saves the
 * configuration with the operator code. It then restarts the gateway with the discovered login and
 * completes setup as an administrator. Tokens are minted locally with the provider's RSA key,
 * which lets the test check that the gateway rejects other keys and audiences.
 */
package com.torneren.tdp.suite;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torneren.tdp.suite.setup.store.Installation;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The gateway as the supervisor starts it (its environment and property files), first waiting for
 * setup, then with sign-in, against a login provider and a component peer served by this test.
 */
class GatewayTest {
    private static final JsonMapper JSON = new JsonMapper();
    @TempDir Path directory;
    private final String database = Tdp.unique("tdp_test_");
    private final String prefix = Tdp.unique("t");
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * The provider's signing key: its public half is served from the certs endpoint, and every
     * token the gateway should accept is signed with it.
     */
    private final RSAKey key = generate("provider");
    private HttpServer server;
    private String issuer;
    private String peer;
    /**
     * Written on the HttpServer's handler thread and read on the test thread, hence volatile.
     */
    private volatile String peerRequest;
    private volatile String peerAuthorization;
    private Process gateway;
    /**
     * The gateway's port, picked in start before any gateway process exists.
     */
    private int port;

    @BeforeEach
    void start() throws Exception {
        Tdp.sql("postgres", "create database " + database);
        // Port 0 lets the system pick a free port, so the peer and issuer addresses can only be
        // built after the server is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer = "http://127.0.0.1:" + server.getAddress().getPort();
        issuer = peer + "/realms/tdp";
        // Discovery places the authorization, token and key endpoints under the issuer, and this
        // same server serves all of them.
        server.createContext("/realms/tdp/.well-known/openid-configuration", exchange -> answer(exchange,
                "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + issuer + "/auth\","
                        + "\"token_endpoint\":\"" + issuer + "/token\",\"jwks_uri\":\"" + issuer + "/certs\"}"));
        server.createContext("/realms/tdp/certs", exchange -> answer(exchange,
                new JWKSet(key.toPublicJWK()).toString()));
        // Always returns a fresh CLI token with the Admin role, which is what tdp api fetches at
        // the end of the test; a signing failure becomes a 500 with no body.
        server.createContext("/realms/tdp/token", exchange -> {
            try {
                answer(exchange, "{\"access_token\":\"" + token(key, "tdp-api", "tdp-cli", "cli", "Admin") + "\"}");
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        // Stands in for every component, because the gateway is pointed here for indexer, designer
        // and provisioner, so the recorded path is the one left after the gateway removes the
        // component prefix.
        server.createContext("/api/v1/", exchange -> {
            peerRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            peerAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            try {
                // The 100 ms pause makes the forwarded call fail if the gateway read its response
                // timeout of 5 as milliseconds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, "{\"sources\":[]}");
        });
        server.start();
        // Binds port 0 to learn a free port, then closes the socket again so the gateway process
        // can bind that port.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() throws Exception {
        // A test that failed midway can leave the gateway running; it is stopped before the
        // database it uses is dropped.
        if (gateway != null) stopGateway();
        server.stop(0);
        http.close();
        Tdp.sql("postgres", "drop database if exists " + database + " with (force)");
        for (var component : List.of("suite", "indexer", "values", "designer", "provisioner", "identity")) {
            Tdp.sql("postgres", "drop role if exists " + prefix + "_" + component);
        }
    }

    @Test
    void takesTheSetupThroughItsPhasesAndThenForwardsAuthenticatedCalls() throws Exception {
        var env = new HashMap<>(Tdp.settings(directory, database, prefix));
        env.put("TDP_MODE", "dev");
        env.put("TDP_PORT", Integer.toString(port));
        env.put("TDP_IDENTITY_ENABLED", "true");
        env.put("TDP_LOGIN_ISSUER", issuer);
        env.put("TDP_WORKBENCH_URL", "http://127.0.0.1:" + port);
        env.put("TDP_LOGIN_COOKIE_SECURE", "false");
        env.put("TDP_LOG_DIR", directory.resolve("log").toString());
        env.put("TDP_DEMO_TARGET_URL", "jdbc:postgresql://127.0.0.1:5432/demo");
        env.put("TDP_DEMO_TARGET_USER", "demo");
        env.put("TDP_DEMO_TARGET_PASSWORD_FILE",
                Files.writeString(directory.resolve("demo.password"), "demo-secret\n").toString());
        DatabaseBootstrapTest.release(directory);
        // From here on, the test uses the settings returned by prepareMaster, and the credentials
        // are derived from them.
        var settings = InstallationKeys.prepareMaster(Settings.read(env));
        var keys = settings.credentials();
        var artifacts = new Artifacts(directory);
        try (var bootstrap = new DatabaseBootstrap(settings, keys)) {
            bootstrap.prepare(artifacts);
        }
        try (var store = new SetupStore(settings, keys)) {
            store.initialize(settings);
            // The operator key file holds the setup code that the configuration call must send in
            // X-TDP-Setup-Code.
            var code = Files.readString(InstallationKeys.operatorKey(settings)).strip();

            // A new installation has no sign-in: the gateway only serves health, login and setup.
            startGateway(new Supervisor(settings, keys, artifacts, null, null));
            assertThat(json(get("/api/v1/health", null)).path("status").asString()).isEqualTo("UP");
            assertThat(json(get("/api/v1/login", null)).path("method").asString()).isEqualTo("SETUP");
            // Component routes answer 503 while there is no sign-in.
            assertThat(get("/indexer/api/v1/sources", null).statusCode()).isEqualTo(503);
            var status = get("/api/v1/setup", null);
            assertThat(json(status).path("phase").asString()).isEqualTo("NEW");
            assertThat(status.headers().firstValue("Cache-Control")).hasValue("no-store");
            InstallationKeys.prepareClients(settings);
            assertThat(get("/api/v1/setup/certificates/jobs", null).statusCode()).isEqualTo(200);
            // Revision 0, the issuer served by this test, and the gateway's own address as
            // workbench URL.
            var configuration = "{\"revision\":0,\"issuer\":\"" + issuer + "\",\"workbenchUrl\":\"http://127.0.0.1:"
                    + port + "\"}";
            // A wrong setup code gets 403; the correct one saves the configuration and moves the
            // phase to RESTART_REQUIRED.
            assertThat(configure(configuration, "wrong").statusCode()).isEqualTo(403);
            var saved = configure(configuration, code);
            assertThat(json(saved).path("phase").asString()).as(saved.body()).isEqualTo("RESTART_REQUIRED");
            stopGateway();

            // The restart, as tdp run does it: the saved sign-in is discovered, then verified.
            settings = Settings.read(SetupStore.options(settings, store.read())).withMasterKey(settings.masterKey());
            var login = Login.read(settings);
            var endpoints = login.discover();
            // Sets the stored phase to VERIFY_SIGN_IN by hand, between discovery and the second
            // gateway start.
            store.update(value -> {
                value.phase = Installation.Phase.VERIFY_SIGN_IN;
                return value;
            });
            startGateway(new Supervisor(settings, keys, artifacts, login, endpoints));

            var admin = token(key, "tdp-api", "tdp-workbench", "admin-subject", "Admin");
            // No token, a token signed by a key missing from the served key set, and a token for
            // another audience are all answered with 401.
            assertThat(get("/indexer/api/v1/sources", null).statusCode()).isEqualTo(401);
            assertThat(get("/indexer/api/v1/sources", token(generate("other"), "tdp-api", "tdp-workbench",
                    "admin-subject", "Admin")).statusCode()).isEqualTo(401);
            assertThat(get("/indexer/api/v1/sources", token(key, "other-api", "tdp-workbench",
                    "admin-subject", "Admin")).statusCode()).isEqualTo(401);
            // A valid admin token still gets 503 because setup is not complete yet.
            assertThat(get("/indexer/api/v1/sources", admin).statusCode()).isEqualTo(503);
            // The CLI client's token also carries Admin, yet it may not complete setup; only the
            // workbench client's token succeeds below.
            assertThat(post("/api/v1/setup/complete", token(key, "tdp-api", "tdp-cli", "cli", "Admin"))
                    .statusCode()).isEqualTo(403);
            var complete = post("/api/v1/setup/complete", admin);
            assertThat(json(complete).path("phase").asString()).as(complete.body()).isEqualTo("ACTIVE");
            // completedBy holds the subject of the token that completed setup.
            assertThat(store.read().completedBy).isEqualTo("admin-subject");

            // Once ACTIVE, the gateway removes the /indexer prefix, keeps the query string and
            // passes the caller's bearer token to the peer unchanged.
            var forwarded = get("/indexer/api/v1/sources?limit=5", admin);
            assertThat(forwarded.statusCode()).isEqualTo(200);
            assertThat(forwarded.body()).isEqualTo("{\"sources\":[]}");
            assertThat(peerRequest).isEqualTo("GET /api/v1/sources?limit=5");
            assertThat(peerAuthorization).isEqualTo("Bearer " + admin);
            // warehouse is not routed to the peer here and is answered with 403.
            assertThat(get("/warehouse/api/v1/sources", admin).statusCode()).isEqualTo(403);

            // Writes a snapshot into the run directory naming indexer as available, which the
            // system-status endpoint then reports.
            RuntimeStatus.write(settings.run(), new RuntimeStatus.Snapshot(Instant.now(),
                    List.of(new RuntimeStatus.Service("indexer", RuntimeStatus.State.AVAILABLE))));
            var system = json(get("/api/v1/system-status?history=true", admin));
            assertThat(system.path("services").get(0).path("name").asString()).isEqualTo("indexer");
            assertThat(system.path("historyAvailable").asBoolean()).isTrue();

            var session = json(get("/api/v1/session", admin));
            assertThat(session.path("subject").asString()).isEqualTo("admin-subject");
            // The session reports the Admin role together with Viewer.
            assertThat(session.path("roles").toString()).contains("\"Admin\"", "\"Viewer\"");
            var people = json(get("/api/v1/people", token(key, "tdp-api", "tdp-workbench", "viewer", "Viewer")));
            // A Viewer may list people, and display names come from preferred_username, which
            // token sets to subject plus -name.
            assertThat(people.get(0).path("displayName").asString()).isEqualTo("admin-subject-name");

            // Only Admin may read the demo target, whose password is the content of demo.password
            // without its trailing newline.
            assertThat(get("/api/v1/demo-target", token(key, "tdp-api", "tdp-workbench", "viewer", "Viewer"))
                    .statusCode()).isEqualTo(403);
            var demo = get("/api/v1/demo-target", admin);
            assertThat(json(demo).path("password").asString()).isEqualTo("demo-secret");
            assertThat(demo.headers().firstValue("Cache-Control")).hasValue("no-store");
            assertThat(get("/openapi.yaml", admin).body()).contains("/api/v1/health", "/api/v1/setup/complete");

            // tdp api takes the local client's token and prints the answer alone.
            var api = Tdp.run(env, directory.resolve("api"), "api", "indexer", "/api/v1/sources");
            assertThat(api.code()).as(api.err()).isZero();
            assertThat(api.out()).isEqualTo("{\"sources\":[]}");
        }
        // The gateway wrote its log under TDP_LOG_DIR, which the test set to the log folder of the
        // temporary directory.
        assertThat(directory.resolve("log/gateway/tdp-suite-gateway.log")).isNotEmptyFile();
    }

    /** Writes the property files and starts {@code tdp gateway} with the supervisor's environment. */
    private void startGateway(Supervisor supervisor) throws Exception {
        // Copied into a mutable map because the test lays its own values and peer addresses on
        // top.
        var env = new HashMap<>(supervisor.environment("gateway"));
        // A timeout without a unit counts in seconds; as milliseconds the forwarded call would time out.
        env.putAll(Supervisor.childOptions("gateway", Map.of("TDP_LOGIN_COOKIE_SECURE", "false",
                "TDP_GATEWAY_RESPONSE_TIMEOUT", "5",
                "TDP_DEMO_TARGET_URL", "jdbc:postgresql://127.0.0.1:5432/demo", "TDP_DEMO_TARGET_USER", "demo",
                "TDP_DEMO_TARGET_PASSWORD_FILE", directory.resolve("demo.password").toString())));
        // Every component address points at this test's server.
        for (var name : List.of("TDP_INDEXER_URL", "TDP_DESIGNER_URL", "TDP_PROVISIONER_URL")) env.put(name, peer);
        var secrets = Files.createDirectories(Path.of(env.get("TDP_SECRETS_DIR")));
        // Removes the files from an earlier start, so a restarted gateway sees only the current
        // supervisor's properties.
        try (var old = Files.list(secrets)) {
            for (var file : old.toList()) Files.delete(file);
        }
        for (var property : supervisor.properties("gateway").entrySet()) {
            Files.writeString(secrets.resolve(property.getKey()), property.getValue());
        }
        // Each start gets its own working directory, named by nanoTime, so the two starts never
        // share one.
        gateway = Tdp.command(env, directory.resolve("gateway-" + System.nanoTime()), "gateway").start();
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        // Polls health until it answers 200, giving up after 60 seconds or as soon as the process
        // exits; a connection failure means the gateway is not listening yet, so the loop waits
        // 200 ms.
        while (System.nanoTime() < deadline && gateway.isAlive()) {
            try {
                if (get("/api/v1/health", null).statusCode() == 200) return;
            } catch (java.io.IOException starting) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("The gateway did not start");
    }

    private void stopGateway() throws Exception {
        gateway.destroy();
        // A normal stop gets 20 seconds before the process is killed; clearing the field tells
        // stop that nothing is left to end.
        if (!gateway.waitFor(20, TimeUnit.SECONDS)) gateway.destroyForcibly().waitFor();
        gateway = null;
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)), token);
    }

    private HttpResponse<String> post(String path, String token) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.noBody()), token);
    }

    private HttpResponse<String> configure(String body, String code) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/setup/configuration"))
                .header("X-TDP-Setup-Code", code).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body)), null);
    }

    /**
     * Every request gets a 10 second timeout, well above the peer's 100 ms pause.
     */
    private HttpResponse<String> send(HttpRequest.Builder request, String token) throws Exception {
        if (token != null) request.header("Authorization", "Bearer " + token);
        return http.send(request.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts 200 first, with the body as the failure message, so a wrong status shows what the
     * gateway answered.
     */
    private static JsonNode json(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body());
    }

    /**
     * The kid header lets the gateway find the signing key in the served set, and the token
     * expires 300 seconds from now. A key other than key yields a signature that the served set
     * cannot verify.
     */
    private String token(RSAKey signer, String audience, String client, String subject, String role)
            throws Exception {
        var claims = new JWTClaimsSet.Builder().issuer(issuer).audience(audience).subject(subject)
                .claim("azp", client).claim("roles", List.of(role))
                .claim("preferred_username", subject + "-name")
                .issueTime(new Date()).expirationTime(Date.from(Instant.now().plusSeconds(300))).build();
        var jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signer.getKeyID())
                .type(JOSEObjectType.JWT).build(), claims);
        jwt.sign(new RSASSASigner(signer));
        return jwt.serialize();
    }

    private static RSAKey generate(String id) {
        try {
            // A 2048-bit RSA key with the given id; the checked exception is rethrown unchecked so
            // the method can initialize a field.
            return new RSAKeyGenerator(2048).keyID(id).generate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte length is sent as the Content-Length before the body is written.
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
