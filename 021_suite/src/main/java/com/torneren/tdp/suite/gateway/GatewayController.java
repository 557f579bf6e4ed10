/*
 * Answers the GatewayApi endpoints from the security context, the Spring environment and, when
 * present, the setup store. session and people share that store: session records the caller's
 * display name and people reads the names back. Both skip the store while no SetupController bean
 * exists. demoTarget builds the demo database connection from environment settings and marks its
 * answer uncacheable through the NoCache attribute.
 */
package com.torneren.tdp.suite.gateway;

import com.torneren.tdp.devmode.TdpMode;
import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Present once a login issuer is configured; while setup is waiting, {@link PendingSetup} answers
 * the health check instead.
 */
@RestController
@ConditionalOnProperty("tdp.login.issuer")
final class GatewayController implements GatewayApi {
    private final Environment env;
    /**
     * Spring injects a proxy that resolves to the current request, so this singleton can use it on
     * every call.
     */
    private final HttpServletRequest request;
    private final JwtIdentity identity;
    /**
     * Looked up on each call; getIfAvailable returns null while no SetupController bean exists.
     */
    private final ObjectProvider<SetupController> setup;

    GatewayController(Environment env, HttpServletRequest request, JwtIdentity identity,
                      ObjectProvider<SetupController> setup) {
        this.env = env;
        this.request = request;
        this.identity = identity;
        this.setup = setup;
    }

    @Override
    public Status health() {
        // The version is a fixed literal; the mode is whatever TdpMode parses from its property.
        return new Status("UP", "0.3.0", TdpMode.parse(env.getProperty(TdpMode.PROPERTY)).value);
    }

    /**
     * Both bearer and session callers arrive here as a JWT authentication. A person, but never a
     * job client, is remembered under the display name from preferred_username, else name.
     */
    @Override
    public Session session(CsrfToken csrf) {
        // Any other authentication type in the context makes this cast throw ClassCastException.
        var authentication = (JwtAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();
        var jwt = authentication.getToken();
        String name = jwt.getClaimAsString("preferred_username");
        if (name == null || name.isBlank()) name = jwt.getClaimAsString("name");
        // The last fallback is the authentication name, so the display name is never null or blank
        // unless that name is.
        if (name == null || name.isBlank()) name = authentication.getName();
        SetupController installation = setup.getIfAvailable();
        // A token that jobClient maps to a job client is never stored as a person.
        if (installation != null && identity.jobClient(jwt) == null) {
            installation.store().rememberPerson(authentication.getName(), name);
        }
        // A bearer caller gets no token, so asking never creates a session for it.
        boolean browser = csrf != null && !SessionLogin.bearer(request);
        return new Session(authentication.getName(), name,
            TdpRoles.effectiveRoles(authentication.getAuthorities()),
            browser ? csrf.getHeaderName() : null, browser ? csrf.getToken() : null);
    }

    @Override
    public List<Person> people() {
        SetupController installation = setup.getIfAvailable();
        // Without setup there is no store, and the answer is an empty list rather than an error.
        if (installation == null) return List.of();
        return installation.store().people().stream()
            .map(person -> new Person(person.subject, person.displayName, person.seenAt)).toList();
    }

    /**
     * The password is read from TDP_DEMO_TARGET_PASSWORD_FILE on every call, without its line end.
     */
    @Override
    public DemoTarget demoTarget() throws Exception {
        // The role check runs first, so a non-admin gets 403 even where no demo target is
        // configured.
        if (!TdpRoles.has(SecurityContextHolder.getContext().getAuthentication(), TdpRoles.ADMIN))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        String url = env.getProperty("TDP_DEMO_TARGET_URL", "");
        if (url.isBlank()) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        String file = env.getProperty("TDP_DEMO_TARGET_PASSWORD_FILE", "");
        // Set only once a target exists, so a 404 answer is never marked.
        request.setAttribute(GatewayApplication.NoCache.ATTRIBUTE, true);
        // The file is read on every call, and strip removes the whitespace around the password,
        // including its line end. A blank path gives a null password, and unset host URL or user
        // settings come back as null.
        return new DemoTarget(url, env.getProperty("TDP_DEMO_TARGET_HOST_URL"),
            env.getProperty("TDP_DEMO_TARGET_USER"),
            file.isBlank() ? null : Files.readString(Path.of(file)).strip());
    }
}
