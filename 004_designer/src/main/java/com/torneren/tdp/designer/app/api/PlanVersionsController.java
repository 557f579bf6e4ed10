/*
 * Serves the plan-version GET by fetching the version through PlanVersionService and wrapping it
 * in the response view, taking routing and documentation from the interface.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.service.PlanVersionService;

import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class PlanVersionsController implements PlanVersionsApi {

    private final PlanVersionService versions;

    PlanVersionsController(PlanVersionService versions) {
        this.versions = versions;
    }

    @Override
    public Views.PlanVersion getPlanVersion(UUID planVersionId) {
        // No check is added here, so the outcome for an unknown ID is whatever get does.
        return Views.PlanVersion.of(versions.get(planVersionId));
    }
}
