/*
 * Holds API response records built from store entities. PlanVersion.of copies a PlanVersionEntity
 * field by field, turns the status enum into its constant name and turns each stored privacy keep
 * into a PrivacyApi.PrivacyKeep, so the JSON shape does not depend on the entity class.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.store.PlanVersionEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Holds only static members and nested records, and the private constructor stops instances from
 * being made.
 */
final class Views {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private Views() {
    }

    /**
     * Content is kept as a JsonNode and described to OpenAPI as a free-form object, so it is
     * returned without being mapped to fixed classes. The hash pattern follows from SHA-256: 256
     * bits at 4 bits per hex digit gives exactly 64 characters.
     */
    @Schema(description = "A frozen plan version")
    record PlanVersion(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Number of the version within its plan, from 1", example = "7") int number,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"PROPOSED", "APPROVED", "REJECTED", "RETIRED"},
                    description = "Only APPROVED versions may run") String status,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, implementation = Object.class,
                    types = "object", additionalProperties = Schema.AdditionalPropertiesValue.TRUE,
                    description = "Plan content format 1, as the provisioner's contract describes it "
                            + "under PlanContent. It is returned as it was frozen.") JsonNode content,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, pattern = "^[0-9a-f]{64}$",
                    description = "Lower-case hex SHA-256 of the canonical content") String contentSha256,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The indexer revision the content was resolved for; the same as "
                            + "content.indexerRevision") long indexerRevision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The person who proposed the version") String createdBy,
            @Schema(nullable = true, description = "The person who approved the version") String approvedBy,
            @Schema(nullable = true) Instant approvedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Reasons for keeping sensitive columns, frozen with this version")
            List<PrivacyApi.PrivacyKeep> privacyKeeps,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "This version needs an approver other than the person who proposed it")
            boolean needsSecondPerson) {

        // Status uses name(), so a version in the approved state is sent as APPROVED, and renaming
        // an enum constant changes the API. Privacy keeps stay in the entity's order in an
        // unmodifiable list, and needsSecondPerson comes from the entity's own method.
        static PlanVersion of(PlanVersionEntity v) {
            return new PlanVersion(v.getId(), v.getPlanId(), v.getNumber(), v.getStatus().name(),
                    v.getContent(), v.getContentSha256(), v.getIndexerRevision(),
                    v.getCreatedBy(), v.getApprovedBy(), v.getApprovedAt(),
                    v.getPrivacyKeeps().stream()
                            .map(k -> new PrivacyApi.PrivacyKeep(k.getColumnId(), k.getReason(),
                                    k.getBasedOnRevision(), k.getDecidedBy(), k.getDecidedAt()))
                            .toList(),
                    v.needsSecondPerson());
        }
    }
}
