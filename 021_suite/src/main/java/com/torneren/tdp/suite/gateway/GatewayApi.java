/*
 * Declares the gateway's own REST contract as a Spring MVC interface. Its annotations carry the
 * path, the media type, the security schemes and the documented status codes into both request
 * mapping and OpenAPI, so an implementing controller supplies only the bodies. The records are the
 * JSON answers; fields not marked REQUIRED may be null. health declares an empty security
 * requirement list, while the other operations accept either a bearer token or a browser session.
 */
package com.torneren.tdp.suite.gateway;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import java.time.Instant;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The gateway's own endpoints besides login, setup and system status: its health, the caller's
 * session, the people seen by the suite and the optional demo target database.
 */
public interface GatewayApi {

    /** {@code mode} is {@code production} or {@code dev}. */
    @Schema(name = "GatewayStatus", description = "Gateway readiness, version and operating mode")
    record Status(@Schema(requiredMode = REQUIRED) String status, String version, String mode) {
    }

    /**
     * csrfHeader and csrfToken are null for a bearer-token caller, which needs no CSRF token.
     */
    @Schema(name = "BrowserSession", description = "The signed-in caller. Contains no access token.")
    record Session(@Schema(requiredMode = REQUIRED) String subject, String displayName,
                   @Schema(requiredMode = REQUIRED) List<String> roles,
                   String csrfHeader, String csrfToken) {
    }

    /**
     * Only subject and displayName are marked required; seenAt may be null.
     */
    @Schema(description = "A person who has signed in to the suite")
    record Person(@Schema(requiredMode = REQUIRED) String subject,
                  @Schema(requiredMode = REQUIRED) String displayName, Instant seenAt) {
    }

    /** url is the address the services use; hostUrl the one a client on the host uses. */
    @Schema(description = "The demo target database of a trial installation")
    record DemoTarget(@Schema(requiredMode = REQUIRED) String url, String hostUrl, String user,
                      String password) {
    }

    /**
     * The empty SecurityRequirements documents this operation as needing no credentials.
     */
    @GetMapping(value = "/api/v1/health", produces = MediaType.APPLICATION_JSON_VALUE)
    @SecurityRequirements
    @Operation(summary = "Read gateway readiness")
    @ApiResponse(responseCode = "200", description = "The gateway is up")
    Status health();

    /**
     * Reading the session also records the person's display name for {@link #people()}.
     */
    @GetMapping(value = "/api/v1/session", produces = MediaType.APPLICATION_JSON_VALUE)
    @SecurityRequirements(value = {@SecurityRequirement(name = "bearerAuth"), @SecurityRequirement(name = "browserSession")})
    @Operation(summary = "Read the signed-in caller and the CSRF token of the browser session")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The caller"),
        @ApiResponse(responseCode = "401", description = "No session or valid token")})
    Session session(@Parameter(hidden = true) CsrfToken csrf);

    /**
     * Lists the names that session reads have recorded, so it is empty until someone has read the
     * session.
     */
    @GetMapping(value = "/api/v1/people", produces = MediaType.APPLICATION_JSON_VALUE)
    @SecurityRequirements(value = {@SecurityRequirement(name = "bearerAuth"), @SecurityRequirement(name = "browserSession")})
    @Operation(summary = "List the people who have signed in, to show names for subjects")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Known people"),
        @ApiResponse(responseCode = "401", description = "No session or valid token")})
    List<Person> people();

    /**
     * Declares throws Exception so an implementation may read files directly. 403 and 404 are the
     * documented refusals; the 200 body carries the password.
     */
    @GetMapping(value = "/api/v1/demo-target", produces = MediaType.APPLICATION_JSON_VALUE)
    @SecurityRequirements(value = {@SecurityRequirement(name = "bearerAuth"), @SecurityRequirement(name = "browserSession")})
    @Operation(summary = "Read the connection of the demo target database",
        description = "Admins only. The answer holds the database password and is never cached.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "The demo target"),
        @ApiResponse(responseCode = "403", description = "Not an admin"),
        @ApiResponse(responseCode = "404", description = "This installation has no demo target")})
    DemoTarget demoTarget() throws Exception;
}
