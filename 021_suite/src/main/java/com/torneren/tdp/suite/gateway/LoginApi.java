/*
 * Declares the browser login contract as Spring MVC mappings documented with OpenAPI annotations:
 * a public read of the login method, a sign-in start that answers with a redirect, and a logout
 * for the cookie session. LoginController answers with method OAUTH and, while setup is not
 * business-ready, a setup path. PendingSetup.Status reuses Settings to report SETUP while setup
 * waits. The logout result carries an optional provider URL that the browser opens itself.
 */
package com.torneren.tdp.suite.gateway;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Browser login contract exposed by the gateway at {@code /gateway/api/v1/login*}.
 */
public interface LoginApi {

    /**
     * OAUTH is returned by LoginController when a login issuer is configured; SETUP is returned by
     * PendingSetup while setup waits.
     */
    enum Method { OAUTH, SETUP }

    @Schema(name = "BrowserLoginSettings",
            description = "Public login method. Contains no secret.")
    record Settings(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) Method method,
                    @Schema(description = "Same-origin browser navigation endpoint") String signInUrl,
                    @Schema(description = "First-run guide path while setup is incomplete; OAUTH permits administrator verification")
                    String setupUrl) {

        /**
         * Leaves setupUrl null, meaning no first-run guide is offered.
         */
        public Settings(Method method, String signInUrl) {
            this(method, signInUrl, null);
        }
    }

    @Schema(name = "BrowserLogout", description = "Result of a browser sign-out")
    record Logout(@Schema(description = "Provider sign-out URL. The browser opens it to end its "
            + "provider session; absent when the provider has none") String logoutUrl) {
    }

    /**
     * The empty SecurityRequirements marks the call as needing no credentials, matching its
     * permitAll rule in both security chains.
     */
    @GetMapping(value = "/api/v1/login", produces = "application/json")
    @SecurityRequirements
    @Operation(summary = "Read the configured Workbench login method")
    @ApiResponse(responseCode = "200", description = "Public login settings")
    Settings settings();

    /**
     * A missing next becomes "/"; LoginController passes it through SessionLogin.safeNext before
     * storing it in the session.
     */
    @GetMapping("/api/v1/login/start")
    @SecurityRequirements
    @Operation(summary = "Start browser sign-in",
            description = "Starts the authorization code flow with PKCE at the login provider. "
                    + "The next path must stay in this Workbench. Tokens stay on the server.")
    @ApiResponse(responseCode = "302", description = "Continue to the login provider")
    ResponseEntity<Void> start(@RequestParam(defaultValue = "/") String next);

    /**
     * In the main chain only Bearer and setup-operator requests skip CSRF, so a cookie-session
     * logout must send the token.
     */
    @PostMapping(value = "/api/v1/session/logout", produces = "application/json")
    @SecurityRequirement(name = "browserSession")
    @Operation(summary = "End the browser session",
            description = "Revokes the refresh token at the provider and ends the session. "
                    + "Needs X-CSRF-TOKEN from GET /api/v1/session.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Session ended"),
            @ApiResponse(responseCode = "401", description = "No session"),
            @ApiResponse(responseCode = "403", description = "Missing or invalid CSRF token")
    })
    Logout logout();
}
