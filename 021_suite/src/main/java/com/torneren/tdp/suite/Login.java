/*
 * Validates an installation's sign-on settings and turns them into the settings each component
 * needs to check tokens or to sign on through an OpenID Connect provider. The constructor checks
 * the issuer, provider, Workbench address and claim names once. discover then polls the provider's
 * discovery document and yields an Endpoints record, which the map builders and cliToken take as
 * input. Client ids and secrets come from fixed defaults and derived keys for a bundled provider,
 * from the demo secret directory in demo mode, and otherwise from overridable settings and secret
 * files. The job and Workbench clients use key files instead when TDP_LOGIN_CLIENT_ID is set.
 */
package com.torneren.tdp.suite;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Checks the login provider and maps components to its clients. */
final class Login {
    /**
     * A bundled provider's issuer path must be exactly /realms/ followed by this name.
     */
    static final String REALM = "tdp";
    /**
     * The only names clientId accepts; jobClients and the setting names derived in clientId depend
     * on this list.
     */
    static final List<String> CLIENTS = List.of(
            "workbench", "designer-jobs", "provisioner-jobs", "cli");
    private final Settings settings;
    private final String issuer;
    private final String provider;
    private final String audience;
    private final String rolesClaim;
    private final String userClaim;
    private final String workbench;

    /**
     * Authorization and end-session addresses are kept as the provider published them, while the
     * token, key-set and revocation addresses are rebased onto the provider URL by internal;
     * endSession and revocation are empty when the provider omits them.
     */
    record Endpoints(String authorization, String token, String jwks,
                     String endSession, String revocation) {
    }

    /**
     * Order matters: the issuer is read first because the provider URL defaults to it, and
     * bundled() needs settings assigned before the final check. Only the issuer and the Workbench
     * URL must be HTTPS or loopback HTTP; the provider URL may use plain HTTP on any host.
     */
    private Login(Settings settings) {
        this.settings = settings;
        Map<String, String> options = settings.options();
        this.issuer = url(Settings.required(options, "TDP_LOGIN_ISSUER"), "TDP_LOGIN_ISSUER", true);
        this.provider = url(options.getOrDefault("TDP_LOGIN_PROVIDER_URL", issuer),
                "TDP_LOGIN_PROVIDER_URL", false);
        this.workbench = url(options.getOrDefault("TDP_WORKBENCH_URL",
                "http://127.0.0.1:" + settings.httpPort()), "TDP_WORKBENCH_URL", true);
        // Since url strips trailing slashes, only an address with no path segment reaches here
        // with an empty path; one with a path such as /app fails.
        if (!List.of("", "/").contains(URI.create(workbench).getPath())) {
            throw new IllegalArgumentException(
                    "TDP_WORKBENCH_URL must be an origin without a path");
        }
        // The audience defaults to tdp-demo-api in demo mode and tdp-api otherwise; the claim
        // names default to roles and sub.
        this.audience = word(options.getOrDefault("TDP_LOGIN_AUDIENCE",
                settings.demoIdentity() ? "tdp-demo-api" : "tdp-api"), "TDP_LOGIN_AUDIENCE");
        this.rolesClaim = word(options.getOrDefault("TDP_LOGIN_ROLES_CLAIM", "roles"),
                "TDP_LOGIN_ROLES_CLAIM");
        this.userClaim = word(options.getOrDefault("TDP_LOGIN_USER_CLAIM", "sub"),
                "TDP_LOGIN_USER_CLAIM");
        if (bundled() && !URI.create(issuer).getPath().equals("/realms/" + REALM)) {
            throw new IllegalArgumentException(
                    "The bundled provider issuer must end with /realms/" + REALM);
        }
    }

    static Login read(Settings settings) {
        return new Login(settings);
    }

    /** Reports whether the provider starts inside this installation. */
    boolean bundled() {
        return settings.identityEnabled();
    }

    String issuer() {
        return issuer;
    }

    String workbench() {
        return workbench.replaceAll("/+$", "");
    }

    /**
     * For an external provider the id resolves in this order: the default tdp-<client>, then the
     * shared TDP_LOGIN_CLIENT_ID for the Workbench or TDP_LOGIN_JOBS_CLIENT_ID for both job
     * clients, then the client's own setting, which wins. Example: provisioner-jobs with only
     * TDP_LOGIN_JOBS_CLIENT_ID=batch yields batch, and adding
     * TDP_LOGIN_PROVISIONER_JOBS_CLIENT_ID=prov yields prov.
     */
    String clientId(String client) {
        if (!CLIENTS.contains(client)) {
            throw new IllegalArgumentException("Unknown login client");
        }
        String fallback = "tdp-" + client;
        // Bundled and demo providers ignore every client id setting and use the default.
        if (bundled() || settings.demoIdentity()) {
            return fallback;
        }
        if (client.equals("workbench")) {
            fallback = settings.options().getOrDefault("TDP_LOGIN_CLIENT_ID", fallback);
        }
        if (client.equals("designer-jobs") || client.equals("provisioner-jobs")) {
            fallback = settings.options().getOrDefault("TDP_LOGIN_JOBS_CLIENT_ID", fallback);
        }
        String name = "TDP_LOGIN_" + client.toUpperCase(Locale.ROOT).replace('-', '_') + "_CLIENT_ID";
        return word(settings.options().getOrDefault(name, fallback), name);
    }

    /**
     * A bundled provider gets a secret derived from the installation credentials under the
     * namespace and the client id, so no file is read; other providers read
     * tdp.login.<client>.client-secret from the chosen directory.
     */
    String secret(String client, Credentials keys) throws IOException {
        if (bundled()) {
            return keys.derive(settings.namespace(), "identity/client/" + clientId(client));
        }
        Path source = settings.demoIdentity()
                ? Path.of("/run/secrets/tdp-demo")
                : Path.of(settings.options().getOrDefault(
                        "TDP_INPUT_SECRETS_DIR", "/run/secrets/tdp"));
        Path file = source.resolve("tdp.login." + client + ".client-secret");
        if (!Files.exists(file)) {
            throw new IllegalArgumentException(
                    "Missing secret file tdp.login." + client + ".client-secret");
        }
        String secret = settings.secrets().text(file);
        // Rejects an empty or whitespace-only secret and any secret longer than 4000 characters.
        if (secret.isBlank() || secret.length() > 4000) {
            throw new IllegalArgumentException(
                    "Invalid secret file tdp.login." + client + ".client-secret");
        }
        return secret;
    }

    /** Waits for the provider and reads its sign-on addresses. */
    Endpoints discover() throws Exception {
        // A non-numeric value fails with NumberFormatException, itself an
        // IllegalArgumentException; the default allows 300 seconds.
        long seconds = Long.parseLong(settings.options().getOrDefault(
                "TDP_STARTUP_TIMEOUT_SECONDS", "300"));
        if (seconds < 10 || seconds > 1800) {
            throw new IllegalArgumentException("Startup timeout must be 10 to 1800 seconds");
        }
        long deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        URI metadata = URI.create(provider + "/.well-known/openid-configuration");
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3)).build()) {
            while (true) {
                try {
                    HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(metadata)
                                    .timeout(Duration.ofSeconds(5)).build(),
                            HttpResponse.BodyHandlers.ofByteArray());
                    // A non-200 answer or a body above 256 KiB is not an error here; it falls
                    // through to the deadline check and is retried.
                    if (response.statusCode() == 200 && response.body().length <= 262144) {
                        // Connection and parse failures are retried, but a wrong issuer or
                        // incomplete metadata reported by endpoints ends the wait at once.
                        return endpoints(new JsonMapper().readTree(response.body()));
                    }
                } catch (IOException | JacksonException ignored) {
                    // The server may still be starting.
                }
                // Checked after each attempt, so at least one request is made, and the wait can
                // run past the deadline by roughly one pause and one request.
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException(
                            "The login provider did not answer before the startup timeout");
                }
                Thread.sleep(1000L);
            }
        }
    }

    Endpoints endpoints(JsonNode metadata) {
        // The reported issuer must match the configured one exactly, and the configured value has
        // already had its trailing slashes stripped.
        if (!issuer.equals(metadata.path("issuer").asString())) {
            throw new IllegalStateException(
                    "The login provider reports another issuer");
        }
        String authorization = metadata.path("authorization_endpoint").asString("");
        String token = metadata.path("token_endpoint").asString("");
        String jwks = metadata.path("jwks_uri").asString("");
        if (authorization.isBlank() || token.isBlank() || jwks.isBlank()) {
            throw new IllegalStateException(
                    "The login provider metadata is incomplete");
        }
        String endSession = metadata.path("end_session_endpoint").asString("");
        String revocation = metadata.path("revocation_endpoint").asString("");
        return new Endpoints(authorization, internal(token), internal(jwks), endSession,
                revocation.isBlank() ? "" : internal(revocation));
    }

    private String internal(String endpoint) {
        return endpoint.startsWith(issuer + "/")
                ? provider + endpoint.substring(issuer.length())
                : endpoint;
    }

    /**
     * The ids of the three non-Workbench clients in CLIENTS order, comma-separated, as published
     * to resource servers and in claims.
     */
    String jobClients() {
        return String.join(",", clientId("designer-jobs"),
                clientId("provisioner-jobs"), clientId("cli"));
    }

    Map<String, String> resourceServer(Endpoints endpoints) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("SPRING_SECURITY_OAUTH2_RESOURCESERVER_JWT_ISSUER_URI", issuer);
        values.put("SPRING_SECURITY_OAUTH2_RESOURCESERVER_JWT_JWK_SET_URI", endpoints.jwks());
        values.put("SPRING_SECURITY_OAUTH2_RESOURCESERVER_JWT_AUDIENCES", audience);
        values.put("TDP_LOGIN_ISSUER", issuer);
        values.put("TDP_LOGIN_JWKS_URI", endpoints.jwks());
        values.put("TDP_LOGIN_AUDIENCE", audience);
        values.put("TDP_LOGIN_ROLES_CLAIM", rolesClaim);
        values.put("TDP_LOGIN_USER_CLAIM", userClaim);
        values.put("TDP_LOGIN_JOB_CLIENTS", jobClients());
        // The metrics peers are the two job clients only; the command-line client is left out.
        values.put("TDP_METRICS_PEER_CLIENTS", String.join(",",
                clientId("designer-jobs"), clientId("provisioner-jobs")));
        return values;
    }

    Map<String, String> claims() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("tdp.security.roles-claim", rolesClaim);
        values.put("tdp.security.user-claim", userClaim);
        values.put("tdp.security.job-clients", jobClients());
        return values;
    }

    /**
     * Builds the Spring client registration tdp-jobs for a client_credentials grant. With
     * certificateLogin it gets the jobs key and certificate paths and private_key_jwt; otherwise
     * it gets the client secret and client_secret_basic.
     */
    Map<String, String> jobClient(String client, Endpoints endpoints, Credentials keys)
            throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String registration = "spring.security.oauth2.client.registration.tdp-jobs.";
        values.put(registration + "client-id", clientId(client));
        if (certificateLogin()) {
            values.put("tdp.jobs.private-key",
                    InstallationKeys.clientFile(settings, "jobs", true).toString());
            values.put("tdp.jobs.certificate",
                    InstallationKeys.clientFile(settings, "jobs", false).toString());
        } else {
            values.put(registration + "client-secret", secret(client, keys));
        }
        values.put(registration + "authorization-grant-type", "client_credentials");
        values.put(registration + "client-authentication-method",
                certificateLogin() ? "private_key_jwt" : "client_secret_basic");
        String scope = settings.options().getOrDefault("TDP_LOGIN_JOB_SCOPE", "");
        if (!scope.isBlank()) {
            values.put(registration + "scope", word(scope, "TDP_LOGIN_JOB_SCOPE"));
        }
        values.put("spring.security.oauth2.client.provider.tdp-jobs.token-uri", endpoints.token());
        return values;
    }

    Map<String, String> jobEnvironment(String client, Endpoints endpoints) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("TDP_JOBS_CLIENT_ID", clientId(client));
        values.put("TDP_JOBS_TOKEN_URI", endpoints.token());
        String scope = settings.options().getOrDefault("TDP_LOGIN_JOB_SCOPE", "");
        if (!scope.isBlank()) {
            values.put("TDP_JOBS_SCOPE", word(scope, "TDP_LOGIN_JOB_SCOPE"));
        }
        return values;
    }

    /** Builds the Workbench sign-on settings. */
    Map<String, String> gateway(Endpoints endpoints, Credentials keys) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("tdp.login.issuer", issuer);
        values.put("tdp.login.workbench-url", workbench());
        values.put("tdp.login.client-id", clientId("workbench"));
        if (certificateLogin()) {
            values.put("tdp.login.private-key",
                    InstallationKeys.clientFile(settings, "application", true).toString());
            values.put("tdp.login.certificate",
                    InstallationKeys.clientFile(settings, "application", false).toString());
            values.put("tdp.login.authentication-method", "private_key_jwt");
        } else {
            values.put("tdp.login.client-secret", secret("workbench", keys));
        }
        // openid always comes first; the LinkedHashSet drops repeats and keeps the order of first
        // appearance. Example: TDP_LOGIN_SCOPES set to "profile, email openid" gives
        // openid,profile,email.
        LinkedHashSet<String> scopes = new LinkedHashSet<>();
        scopes.add("openid");
        // Splitting an empty value or one that starts with a separator yields blank pieces, which
        // the blank check skips.
        for (String scope : settings.options().getOrDefault(
                "TDP_LOGIN_SCOPES", "").split("[\\s,]+")) {
            if (!scope.isBlank()) {
                scopes.add(word(scope, "TDP_LOGIN_SCOPES"));
            }
        }
        values.put("tdp.login.scopes", String.join(",", scopes));
        values.put("tdp.login.authorization-uri", endpoints.authorization());
        values.put("tdp.login.token-uri", endpoints.token());
        values.put("tdp.login.jwk-set-uri", endpoints.jwks());
        values.put("tdp.login.end-session-uri", endpoints.endSession());
        values.put("tdp.login.revocation-uri", endpoints.revocation());
        values.put("tdp.login.audience", audience);
        values.putAll(claims());
        return values;
    }

    /**
     * True only for an external provider, neither bundled nor demo, when TDP_LOGIN_CLIENT_ID is
     * present; cliToken does not consult it and always sends a secret.
     */
    private boolean certificateLogin() {
        return !bundled() && !settings.demoIdentity()
                && settings.options().containsKey("TDP_LOGIN_CLIENT_ID");
    }

    /**
     * Obtains an access token for the administration client.
     *
     * @param endpoints the provider addresses read during discovery
     * @param keys the credentials used to derive bundled client secrets
     * @return the access token
     * @throws Exception when the provider refuses the client or fails
     */
    String cliToken(Endpoints endpoints, Credentials keys) throws Exception {
        String id = clientId("cli");
        // The id and the secret are form-encoded before Base64, so a colon in either cannot split
        // the pair at the wrong place.
        String basic = Base64.getEncoder().encodeToString(
                (URLEncoder.encode(id, StandardCharsets.UTF_8) + ":"
                + URLEncoder.encode(secret("cli", keys), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8));
        String form = "grant_type=client_credentials";
        // Unlike jobClient, the scope here is URL-encoded but not passed through word.
        String scope = settings.options().getOrDefault("TDP_LOGIN_JOB_SCOPE", "");
        if (!scope.isBlank()) {
            form += "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
        }
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(
                            URI.create(endpoints.token()))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Basic " + basic)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Any non-200 status fails at once with no retry, and the response body is not put in
            // the message.
            if (response.statusCode() != 200) {
                throw new IllegalStateException(
                        "The login provider refused the administration client (HTTP "
                        + response.statusCode() + ")");
            }
            String token = new JsonMapper().readTree(response.body())
                    .path("access_token").asString("");
            if (token.isBlank()) {
                throw new IllegalStateException(
                        "The login provider returned no access token");
            }
            return token;
        }
    }

    private static String url(String value, String name, boolean publicUrl) {
        URI uri;
        try {
            uri = URI.create(value.replaceAll("/+$", ""));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(name + " must be an absolute URL");
        }
        // String.valueOf turns a missing host into the text null, which is not in the list, and
        // getHost returns an IPv6 literal with its brackets, hence [::1].
        boolean loopback = List.of("127.0.0.1", "localhost", "[::1]")
                .contains(String.valueOf(uri.getHost()));
        if (uri.getHost() == null || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (!"https".equals(uri.getScheme())
                && (!"http".equals(uri.getScheme()) || (!loopback && publicUrl)))) {
            throw new IllegalArgumentException(
                    name + " must use HTTPS, or HTTP on a loopback address");
        }
        return uri.toString();
    }

    /**
     * Accepts 1 to 400 characters drawn from letters, digits, dot, underscore, colon, slash, space
     * and hyphen; a value of only spaces fails the blank check.
     */
    private static String word(String value, String name) {
        if (value.isBlank() || value.length() > 400
                || !value.matches("[A-Za-z0-9._:/ -]+")) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value;
    }

    /**
     * Shows only the issuer and the bundled flag.
     */
    @Override
    public String toString() {
        return "Login[issuer=" + issuer + ", bundled=" + bundled() + "]";
    }
}
