/*
 * Drives the sign-in setup flow. An operator proves they hold the code stored in the security
 * directory, reads status and certificates, and submits the identity-provider configuration; an
 * admin with a matching token then marks the installation active. All persistent state lives in
 * the SetupStore record, which is read on each call and written only through store.update, where
 * the phase and revision are checked again. Configuring sets RESTART_REQUIRED. complete accepts
 * only VERIFY_SIGN_IN or ACTIVE, sets ACTIVE, deletes the access code file and sets businessReady,
 * after which every operator-gated endpoint answers 403.
 */
package com.torneren.tdp.suite.gateway;

import com.torneren.tdp.suite.InstallationKeys;
import com.torneren.tdp.suite.SetupStore;
import com.torneren.tdp.suite.setup.store.Installation;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Registered only when tdp.setup.database-url is set, so the bean may be absent;
 * SystemStatusController therefore reaches it through an ObjectProvider.
 */
@RestController
@ConditionalOnProperty(name = "tdp.setup.database-url")
public final class SetupController implements SetupApi {
    private final SetupStore store;
    private final Environment env;
    /**
     * Spring injects a proxy that resolves to the request being handled, so this singleton can
     * read headers and set attributes per call.
     */
    private final HttpServletRequest request;
    /**
     * Holds the access code file tdp.setup.access and the fallback certificate and
     * initial-password files.
     */
    private final Path security;
    /**
     * Preferred location for certificates and the initial password; a file here wins over its
     * counterpart in the security directory.
     */
    private final Path inputs;
    /**
     * Volatile because complete() sets it on a request thread while businessReady() may be read
     * from other threads; it starts true when the stored phase is already ACTIVE.
     */
    private volatile boolean businessReady;

    /**
     * Every setting uses getRequiredProperty, so a missing one aborts bean creation; the store
     * built here is closed by close() at shutdown.
     */
    public SetupController(Environment environment, HttpServletRequest httpRequest) {
        env = environment;
        request = httpRequest;
        security = Path.of(environment.getRequiredProperty("tdp.setup.security-directory"));
        inputs = Path.of(environment.getRequiredProperty("tdp.setup.input-directory"));
        store = new SetupStore(
            environment.getRequiredProperty("tdp.setup.database-url"),
            environment.getRequiredProperty("tdp.setup.database-user"),
            environment.getRequiredProperty("tdp.setup.database-password"),
            environment.getRequiredProperty("tdp.setup.database-schema")
        );
        businessReady = store.read().phase == Installation.Phase.ACTIVE;
    }

    boolean businessReady() { return businessReady; }

    /**
     * Matches calls to the three operator endpoints that carry the setup code header; it checks
     * only that the header is present, while operator() verifies the code.
     */
    public static boolean operatorRequest(HttpServletRequest value) {
        return List.of("/api/v1/setup/access", "/api/v1/setup/configuration", "/api/v1/setup/local-account")
            .contains(value.getRequestURI()) && value.getHeader("X-TDP-Setup-Code") != null;
    }

    /**
     * Answers 403 once the stored phase is ACTIVE, when the header is missing or longer than 200
     * characters, when the code file is absent, or when the stripped header and stripped file
     * contents differ byte for byte.
     */
    private void operator() throws Exception {
        if (store.read().phase == Installation.Phase.ACTIVE) throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        String supplied = request.getHeader("X-TDP-Setup-Code");
        Path file = security.resolve("tdp.setup.access");
        if (supplied == null || supplied.length() > 200 || !Files.isRegularFile(file)
            || !MessageDigest.isEqual(supplied.strip().getBytes(StandardCharsets.UTF_8),
                Files.readString(file, StandardCharsets.UTF_8).strip().getBytes(StandardCharsets.UTF_8)))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }

    @Override
    public ResponseEntity<Void> checkAccess() throws Exception {
        // Returns 204 only when the setup code is accepted, so a client can test the code on its
        // own.
        operator();
        return ResponseEntity.noContent().build();
    }

    @Override
    public Status status() throws Exception {
        // Flags the response for the gateway's no-cache handling, because phase and revision
        // change between calls.
        request.setAttribute(GatewayApplication.NoCache.ATTRIBUTE, true);
        Installation state = store.read();
        var certificates = new ArrayList<CertificateInfo>();
        // Certificates are listed only for ENTRA; a usage without a file is skipped, so the list
        // holds zero, one or two entries.
        if (state.provider == Installation.Provider.ENTRA)
            for (String usage : List.of("application", "jobs")) {
                Path file = certificatePath(usage);
                if (!Files.isRegularFile(file)) continue;
                byte[] der = Files.readAllBytes(file);
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
                // Each entry carries the fingerprint of the encoded certificate, its expiry as an
                // ISO-8601 instant and the download path served by certificate().
                certificates.add(new CertificateInfo(usage, InstallationKeys.fingerprint(certificate.getEncoded()),
                    certificate.getNotAfter().toInstant().toString(), "/gateway/api/v1/setup/certificates/" + usage));
            }
        // Reflects whether tdp.login.issuer is set in the running environment, independent of the
        // issuer held in the store.
        boolean ready = env.containsProperty("tdp.login.issuer");
        return new Status(state.provider.name(), state.phase.name(), state.revision, state.issuer, state.workbench,
            state.applicationClientId, state.jobsClientId, state.initialAdminName, ready,
            state.phase == Installation.Phase.RESTART_REQUIRED, security.resolve("tdp.setup.access").toString(),
            List.copyOf(certificates));
    }

    @Override
    public Status configure(Configuration command) throws Exception {
        operator();
        // The issuer may carry a path, but the Workbench address must be a bare origin; both lose
        // trailing slashes.
        String issuer = url(command.issuer(), false);
        String browser = url(command.workbenchUrl(), true);
        Installation initial = store.read();
        // Validation depends on the provider already recorded in the store; this method never
        // changes the provider.
        if (initial.provider == Installation.Provider.ENTRA) {
            // The path must be a slash, 36 hex digits or dashes, then /v2.0, as in
            // /<tenant-uuid>/v2.0.
            if (!URI.create(issuer).getPath().matches("/[0-9a-fA-F-]{36}/v2\\.0"))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Use the fixed tenant UUID and v2 issuer");
            // Both IDs must be canonical UUIDs; a null ID also fails here, so the equals check
            // below never sees null.
            uuid(command.applicationClientId());
            uuid(command.jobsClientId());
            if (command.applicationClientId().equals(command.jobsClientId()))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Application and jobs registrations must be separate");
        } else {
            // KEYCLOAK needs the path /realms/tdp exactly; for all non-ENTRA providers an issuer
            // or Workbench address already stored cannot be changed.
            if (initial.provider == Installation.Provider.KEYCLOAK && !URI.create(issuer).getPath()
                .equals("/realms/tdp")) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Use the tdp realm issuer");
            if (initial.issuer != null && !initial.issuer.equals(issuer))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Use the deployed sign-in address");
            if (initial.workbench != null && !initial.workbench.equals(browser))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Use the deployed Workbench address");
            // DEMO refuses any client ID, so both IDs are stored as null below.
            if (initial.provider == Installation.Provider.DEMO
                && (command.applicationClientId() != null || command.jobsClientId() != null))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demo login uses its configured clients");
        }
        // The earlier read only guides validation: inside the update the phase is checked again,
        // and a submitted revision that differs from the stored one gets 409.
        store.update(value -> {
            if (value.phase == Installation.Phase.ACTIVE) throw new ResponseStatusException(HttpStatus.FORBIDDEN);
            if (value.revision != command.revision()) throw new ResponseStatusException(HttpStatus.CONFLICT);
            value.issuer = issuer;
            value.workbench = browser;
            value.applicationClientId = command.applicationClientId();
            value.jobsClientId = command.jobsClientId();
            // A saved configuration always reports restartRequired true in the returned status.
            value.phase = Installation.Phase.RESTART_REQUIRED;
            return value;
        });
        return status();
    }

    @Override
    public ResponseEntity<byte[]> certificate(String usage) throws Exception {
        // certificatePath refuses any usage other than application or jobs with 404 before a path
        // is built, which also limits the download filename to tdp-application.cer or
        // tdp-jobs.cer.
        Path file = certificatePath(usage);
        if (!Files.isRegularFile(file)) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        return ResponseEntity.ok()
            .header("Cache-Control", "no-store")
            .header("Content-Disposition", "attachment; filename=tdp-" + usage + ".cer")
            .header("Content-Type", "application/pkix-cert")
            .body(Files.readAllBytes(file));
    }

    /**
     * Example: jobs resolves to inputs/tdp.login.jobs.cer if that path exists, otherwise to
     * security/jobs/public.cer.
     */
    private Path certificatePath(String usage) {
        if (!List.of("application", "jobs").contains(usage)) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        Path origin = inputs.resolve("tdp.login." + usage + ".cer");
        return Files.exists(origin) ? origin : security.resolve(usage).resolve("public.cer");
    }

    @Override
    public LocalAccount localAccount() throws Exception {
        operator();
        Installation state = store.read();
        // Only KEYCLOAK has a local initial account; other providers get 404.
        if (state.provider != Installation.Provider.KEYCLOAK) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        // Same precedence as for certificates; 409 when the chosen path is not a regular file.
        Path origin = inputs.resolve("tdp.identity.initial-password");
        Path file = Files.exists(origin) ? origin : security.resolve("tdp.identity.initial-password");
        if (!Files.isRegularFile(file)) throw new ResponseStatusException(HttpStatus.CONFLICT,
            "The initial credential has not been prepared");
        String value = Files.readString(file);
        // Removes a single trailing line ending: secret\n and secret\r\n both become secret, while
        // secret\n\n keeps one newline.
        if (value.endsWith("\n")) {
            value = value.substring(0, value.length() - 1);
            if (value.endsWith("\r")) value = value.substring(0, value.length() - 1);
        }
        return new LocalAccount(state.initialAdminName, value);
    }

    @Override
    public Status complete() throws Exception {
        // Requires a JWT carrying ROLE_Admin; any other authentication is refused with 403 before
        // the token is read.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (!(authentication instanceof JwtAuthenticationToken jwt)
            || authentication.getAuthorities().stream().noneMatch(authority -> authority.getAuthority().equals("ROLE_Admin")))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        // The calling client comes from azp, falling back to appid when azp is absent.
        String client = jwt.getToken().getClaimAsString("azp");
        if (client == null) client = jwt.getToken().getClaimAsString("appid");
        Installation state = store.read();
        // The expected client is the stored application client ID for ENTRA and tdp-workbench for
        // the other providers.
        String expected = state.provider == Installation.Provider.ENTRA ? state.applicationClientId : "tdp-workbench";
        String scopes = jwt.getToken().getClaimAsString("scp");
        // Because && binds tighter than ||, this refuses a client mismatch, a DEMO token whose
        // subject is not admin, or an ENTRA token whose space-separated scp lacks access_as_user.
        if (!Objects.equals(expected, client) || state.provider == Installation.Provider.DEMO
            && !"admin".equals(jwt.getToken().getSubject()) || state.provider == Installation.Provider.ENTRA
            && (scopes == null || !List.of(scopes.split(" ")).contains("access_as_user")))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        store.update(value -> {
            // ACTIVE is accepted so a repeated call succeeds and records completedBy again; any
            // other phase gives 409.
            if (value.phase != Installation.Phase.VERIFY_SIGN_IN && value.phase != Installation.Phase.ACTIVE)
                throw new ResponseStatusException(HttpStatus.CONFLICT);
            value.phase = Installation.Phase.ACTIVE;
            value.completedBy = jwt.getName();
            return value;
        });
        // With the code file gone, operator() rejects every later code in addition to the ACTIVE
        // check; deleteIfExists tolerates a file already removed by an earlier call.
        Files.deleteIfExists(security.resolve("tdp.setup.access"));
        // Reached only after the store write succeeds; a failed update throws first and leaves the
        // flag unchanged.
        businessReady = true;
        return status();
    }

    private static String url(String value, boolean origin) {
        try {
            URI uri = URI.create(value == null ? "" : value.replaceAll("/+$", ""));
            boolean loopback = List.of("127.0.0.1", "localhost", "[::1]").contains(String.valueOf(uri.getHost()));
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !"https".equals(uri.getScheme())
                    && (!loopback || !"http".equals(uri.getScheme())) || origin && !uri.getPath().isEmpty())
                throw new IllegalArgumentException();
            return uri.toString();
        } catch (IllegalArgumentException failure) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Use an HTTPS address, without credentials or query parameters");
        }
    }

    /**
     * Accepts only the lowercase canonical form, because the value must survive a parse-and-print
     * round trip, so an uppercase ID is refused; null or malformed input throws a RuntimeException
     * that becomes the same 400.
     */
    private static void uuid(String value) {
        try {
            if (!UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException();
        } catch (RuntimeException failure) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Copy the Application (client) ID from Entra");
        }
    }

    /**
     * Lets SystemStatusController read service events from the same store.
     */
    SetupStore store() { return store; }

    @PreDestroy
    public void close() { store.close(); }
}
