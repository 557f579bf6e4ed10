package com.torneren.tdp.suite.gateway;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tells the SPA how to sign in (never the secrets) and starts a browser sign-in.
 *
 * <p>{@link #start} remembers the next path in the session and redirects the browser to the
 * gateway's OAuth2 authorization endpoint. Present only when a login issuer is configured.
 */
@RestController
@ConditionalOnProperty("tdp.login.issuer")
final class LoginController implements LoginApi {

    /**
     * Injected request and response objects resolve to the current request on each call, even
     * though this controller is a singleton.
     */
    private final SessionLogin login;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ObjectProvider<SetupController> setup;

    LoginController(SessionLogin login, HttpServletRequest request, HttpServletResponse response,
                    ObjectProvider<SetupController> setup) {
        this.login = login;
        this.request = request;
        this.response = response;
        this.setup = setup;
    }

    @Override
    public Settings settings() {
        // "/setup" is offered only when a SetupController exists and is not yet ready.
        SetupController installation = setup.getIfAvailable();
        return new Settings(Method.OAUTH, "/gateway/api/v1/login/start",
                installation != null && !installation.businessReady() ? "/setup" : null);
    }

    @Override
    public ResponseEntity<Void> start(String next) {
        // getSession() creates a session if there is none. The stored next path is read back after
        // the login provider returns.
        request.getSession().setAttribute(SessionLogin.NEXT, SessionLogin.safeNext(next));
        // The target path is handed to SessionLogin.external before it becomes the 302 Location.
        return ResponseEntity.status(302).location(URI.create(
            login.external("/gateway/oauth2/authorization/workbench"))).build();
    }

    @Override
    public Logout logout() {
        return new Logout(login.logout(request, response));
    }
}
