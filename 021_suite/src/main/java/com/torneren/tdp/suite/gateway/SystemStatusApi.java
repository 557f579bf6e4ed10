/*
 * Declares the system status endpoint and its response shapes: a snapshot of service checks plus
 * an optional list of recent lifecycle and recovery events. Implementations supply systemStatus,
 * and the Schema annotations mark which fields are always present.
 */
package com.torneren.tdp.suite.gateway;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.suite.RuntimeStatus;
import com.torneren.tdp.suite.setup.store.ServiceEvent;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import java.time.Instant;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

public interface SystemStatusApi {
    String PATH = "/api/v1/system-status";

    @Operation(summary = "Read service status",
        description = "Signed-in users see service status. Admins can also request the 50 most recent Suite lifecycle and recovery events.")
    @SecurityRequirements(value = {@SecurityRequirement(name = "bearerAuth"), @SecurityRequirement(name = "browserSession")})
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Latest service checks and requested history"),
        @ApiResponse(responseCode = "401", description = "No session or valid token")})
    @GetMapping(value = PATH, produces = MediaType.APPLICATION_JSON_VALUE)
    SystemStatus systemStatus(@RequestParam(defaultValue = "false") boolean history);

    /**
     * Only id, kind and occurredAt are marked required; service, reason, exit code and attempt may
     * be null.
     */
    record Event(@Schema(requiredMode = REQUIRED) String id,
                 @Schema(requiredMode = REQUIRED) ServiceEvent.Kind kind,
                 @Schema(requiredMode = REQUIRED) Instant occurredAt,
                 String service, String reason, Integer exitCode, Integer attempt) {}

    /**
     * historyAvailable says whether events were read, so an empty list with false means history
     * was not returned, not that no events occurred; checkedAt is not marked required.
     */
    record SystemStatus(Instant checkedAt,
                        @Schema(requiredMode = REQUIRED) List<RuntimeStatus.Service> services,
                        @Schema(requiredMode = REQUIRED) boolean historyAvailable,
                        @Schema(requiredMode = REQUIRED) List<Event> events) {}
}
