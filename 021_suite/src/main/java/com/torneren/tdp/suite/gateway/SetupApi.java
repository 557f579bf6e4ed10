/*
 * Declares the HTTP contract for first-run installation, with OpenAPI annotations describing each
 * operation and its responses. It covers reading progress and certificates, checking the access
 * code, saving provider settings, downloading a public certificate, reading the bundled local
 * first-user credential, and completing setup. The nested records are the request and response
 * bodies. `StartupStatus` groups the health and login reads served while setup is pending.
 */
package com.torneren.tdp.suite.gateway;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Tag(name = "Installation", description = "Suite-guided manual provider setup. Public responses contain no secrets.")
public interface SetupApi {

    /**
     * The same `Status` shape is also returned by `configure` and `complete`, so clients can read
     * progress from any of them.
     */
    @GetMapping("/api/v1/setup")
    @Operation(summary = "Read setup progress and the public certificate inventory")
    @ApiResponse(responseCode = "200", description = "Current non-secret state")
    Status status() throws Exception;

    /**
     * Returns no body. The documented answer is 204 on success and 403 otherwise.
     */
    @PostMapping("/api/v1/setup/access")
    @Operation(summary = "Check the installation access code",
        description = "Requires the installation access code in X-TDP-Setup-Code. Surrounding "
            + "spaces and line breaks are ignored. Changes nothing.")
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "The code is accepted"),
        @ApiResponse(responseCode = "403",
            description = "Wrong or missing code, or setup already complete")})
    ResponseEntity<Void> checkAccess() throws Exception;

    /**
     * Takes a `Configuration` body and answers with the resulting `Status`. Per the description,
     * the saved settings take effect only after a workload restart.
     */
    @PutMapping("/api/v1/setup/configuration")
    @Operation(summary = "Save manual provider settings",
        description = "Requires the installation access code in X-TDP-Setup-Code. Closed after the "
            + "first verified administrator sign-in. Restart the workload after saving.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Settings saved; restart required"),
        @ApiResponse(responseCode = "403",
            description = "Missing operator authority or setup already complete")})
    Status configure(@RequestBody Configuration configuration) throws Exception;

    /**
     * `name` selects one certificate. The declared media type is `application/pkix-cert` with a
     * raw DER byte body.
     */
    @GetMapping(value = "/api/v1/setup/certificates/{name}",
        produces = "application/pkix-cert")
    @Operation(summary = "Download a public client certificate")
    @ApiResponse(responseCode = "200", description = "DER-encoded public X.509 certificate")
    ResponseEntity<byte[]> certificate(@PathVariable("name") final String name) throws Exception;

    /**
     * Declared as POST even though it only reads a credential. It is gated by the setup code and
     * the bundled Keycloak state.
     */
    @PostMapping("/api/v1/setup/local-account")
    @Operation(summary = "Read the bundled Keycloak temporary first-user credential",
        description = "Requires X-TDP-Setup-Code and an incomplete bundled Keycloak installation. "
            + "Never returns a database password or private key.")
    @ApiResponse(responseCode = "200", description = "Named initial account and temporary password")
    LocalAccount localAccount() throws Exception;

    /**
     * Per the description, a token from a job client cannot complete setup. A human provider token
     * with Admin is required.
     */
    @PostMapping("/api/v1/setup/complete")
    @Operation(summary = "Complete installation as the signed-in administrator",
        description = "Requires a human provider token with Admin and the normal browser CSRF "
            + "protection. A job client cannot complete setup.")
    @ApiResponse(responseCode = "200", description = "Setup is complete")
    Status complete() throws Exception;

    /**
     * Reuses response types from `GatewayApi` and `LoginApi` for the two reads available before
     * setup is complete.
     */
    interface StartupStatus {
        @GetMapping("/api/v1/health")
        @Operation(summary = "Read gateway readiness while setup is pending")
        GatewayApi.Status health();

        @GetMapping("/api/v1/login")
        @Operation(summary = "Read the first-run guide location")
        LoginApi.Settings login();
    }

    /**
     * `revision` also appears in `Configuration`. `certificates` lists only public descriptions.
     */
    @Schema(description = "Non-secret installation state and derived provider instructions")
    record Status(String provider, String phase, long revision, String issuer,
                  String workbenchUrl, String applicationClientId, String jobsClientId,
                  String initialAdminName, boolean signInReady, boolean restartRequired,
                  String operatorCodePath, List<CertificateInfo> certificates) {
    }

    /**
     * `downloadUrl` points a client at the certificate download operation. The record carries no
     * key material.
     */
    @Schema(description = "Public certificate description. The matching private key is never returned.")
    record CertificateInfo(String name, String fingerprint, String expiresAt, String downloadUrl) {
    }

    /**
     * Holds no provider field, since the deployment fixes the provider.
     */
    @Schema(description = "Manual setup choices. Provider selection is fixed by the deployment.")
    record Configuration(long revision, String issuer, String workbenchUrl,
                         String applicationClientId, String jobsClientId) {
    }

    /**
     * Holds only the username and temporary password, with no database password or private key.
     */
    @Schema(description = "Temporary local first-user password, available only to the installation operator before completion")
    record LocalAccount(String username, String temporaryPassword) {
    }
}
