/*
 * Shapes the generated OpenAPI document. The annotations give the title, server, description and a
 * bearer JWT scheme that is the default security requirement. The one customizer bean edits the
 * model springdoc builds: it adds the Error schema and shared named responses, makes the
 * LogicalType fields required or nullable, and rewrites nullable references as anyOf with null.
 * Last, it attaches 401 and 403 references to every operation. The first four response keys are
 * package-visible so other classes can refer to the same shared responses.
 */
package com.torneren.tdp.indexer.app.api;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * API contract: Bearer auth per operation, the global roles and shared
 * error responses.
 */
@Configuration(proxyBeanMethods = false)
@OpenAPIDefinition(
        info = @Info(
                title = "TorneRen database indexer",
                version = "0.78.0",
                description = "Registers source databases, runs structure, profiling and "
                        + "relationship scans and serves the catalog: the current state of "
                        + "every discovered object with its version and history, its "
                        + "measurements, the findings of the classifier and the keys and "
                        + "links inferred from the data. Each run records the database "
                        + "identity that the source reports, so a provisioner can refuse a "
                        + "source as its target. A scan runs in the background: starting one returns 202 with a status URL. "
                        + "The catalog runs close to production; responses contain metadata "
                        + "and object names, never secrets. Only the Values operations "
                        + "return production values. A run can be resumed after a failure "
                        + "or a stop and cancelled; it reports its progress. Every request "
                        + "needs a signed JWT access token. Roles are global: Viewer reads "
                        + "metadata, ValueReader also reads stored values, Operator also runs "
                        + "scans, schema checks and link tests, Auditor also reads the audit log and "
                        + "the evidence of a source, Admin may do everything, also register sources "
                        + "and apply retention."),
        servers = @Server(url = "http://localhost:8092"),
        security = @SecurityRequirement(name = "bearerAuth"))
@SecurityScheme(
        name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        bearerFormat = "JWT",
        description = "Signed JWT access token of the configured provider, with the roles claim")
class ApiContract {

    // These strings are the keys under components/responses; a $ref to one of them resolves to
    // #/components/responses/NAME.
    static final String BAD_REQUEST = "BadRequest";
    static final String NOT_FOUND = "NotFound";
    static final String CONFLICT = "Conflict";
    static final String BUSY = "Busy";
    // Unauthorized and Forbidden stay private because the customizer itself attaches them to every
    // operation.
    private static final String UNAUTHORIZED = "Unauthorized";
    private static final String FORBIDDEN = "Forbidden";

    @Bean
    OpenApiCustomizer sharedResponses() {
        return openApi -> {
            // Existing components are kept, and a fresh set is created when springdoc produced
            // none; setComponents below stores it either way.
            var components = openApi.getComponents() == null
                    ? new Components() : openApi.getComponents();
            // The 3.1-mode converters read the Error record into named schemas, including any
            // types it references, and each is added as a component.
            ModelConverters.getInstance(true).read(ApiErrors.Error.class)
                    .forEach(components::addSchemas);
            components.addResponses(BAD_REQUEST, error("Invalid request"));
            // 401 and 403 carry only a description, with no body schema.
            components.addResponses(UNAUTHORIZED,
                    new ApiResponse().description("Missing or invalid bearer token"));
            components.addResponses(FORBIDDEN,
                    new ApiResponse().description("The token's roles do not allow this"));
            components.addResponses(NOT_FOUND, error("Unknown ID"));
            components.addResponses(CONFLICT, error(
                    "The request conflicts with the current state, for example a scan is already "
                            + "running, the run is not held, resumable or cancellable, retention is "
                            + "running, or value storage is not configured."));
            components.addResponses(BUSY, error("The server is busy. Retry later."));
            // This runs before the nullable walk, so the anyOf wrappers it creates are walked as
            // well.
            describePortableType(components);
            openApi.setComponents(components);
            // Nullable references become anyOf [$ref, null]; the identity set
            // keeps recursive schemas from being visited twice.
            var seen = Collections.newSetFromMap(new IdentityHashMap<Schema<?>, Boolean>());
            // Each component schema is walked in turn, and anything reachable from it is rewritten
            // in place.
            components.getSchemas().values().forEach(schema -> nullableReferences(schema, seen));
            // Without paths there are no operations to attach 401 and 403 to, but the component
            // changes above are already stored.
            if (openApi.getPaths() == null) {
                return;
            }
            for (PathItem path : openApi.getPaths().values()) {
                for (Operation operation : path.readOperations()) {
                    // addApiResponse puts by status key, so any 401 or 403 the operation already
                    // declared is replaced by the shared reference.
                    operation.getResponses().addApiResponse("401", new ApiResponse().$ref(UNAUTHORIZED));
                    operation.getResponses().addApiResponse("403", new ApiResponse().$ref(FORBIDDEN));
                }
            }
        };
    }

    /** Marks the always-present fields of LogicalType as required and the others as nullable. */
    private static void describePortableType(Components components) {
        // When no LogicalType schema was generated, nothing is changed.
        Schema<?> schema = components.getSchemas().get("LogicalType");
        if (schema == null) {
            return;
        }
        // This replaces any required list that was generated, so only these seven names are
        // required.
        schema.setRequired(List.of(
                "kind", "unsigned", "fixed", "large", "bytes", "offset", "labels"));
        for (var name : List.of(
                "size", "precision", "scale", "exact", "nativeType",
                "maxAbsSeconds", "intervalLimits", "xmlScope", "ipStorage")) {
            Schema property = schema.getProperties().get(name);
            // Each listed property is wrapped in place: for example "precision" becomes anyOf [its
            // generated schema, {type: null}].
            schema.addProperty(name, new Schema<>().anyOf(List.of(
                    property, new Schema<>().types(Set.of("null")))));
        }
    }

    // Walks a schema tree depth-first and rewrites every nullable reference it finds into anyOf
    // form.
    private static void nullableReferences(Schema<?> schema, Set<Schema<?>> seen) {
        // The set compares by identity, so a schema object is visited at most once; this also ends
        // cycles in recursive schemas.
        if (schema == null || !seen.add(schema)) {
            return;
        }
        // A reference marked nullable becomes anyOf [$ref, null].
        if (schema.get$ref() != null && schema.getTypes() != null && schema.getTypes().contains("null")) {
            var reference = schema.get$ref();
            // $ref, type, types and nullable are cleared so that only the anyOf carries the
            // meaning.
            schema.set$ref(null);
            schema.setType(null);
            schema.setTypes(null);
            schema.setNullable(null);
            // The new $ref child has no "null" type, so visiting it through the anyOf loop below
            // leaves it unchanged.
            schema.setAnyOf(List.of(
                    new Schema<>().$ref(reference), new Schema<>().types(Set.of("null"))));
        }
        if (schema.getProperties() != null) {
            schema.getProperties().values().forEach(property -> nullableReferences(property, seen));
        }
        nullableReferences(schema.getItems(), seen);
        // additionalProperties may also be a Boolean, and only a Schema is walked.
        if (schema.getAdditionalProperties() instanceof Schema<?> additional) {
            nullableReferences(additional, seen);
        }
        // Arrays.asList accepts null elements, whereas List.of would throw when a schema lacks any
        // of the three lists.
        for (var alternatives : Arrays.asList(schema.getAnyOf(), schema.getOneOf(), schema.getAllOf())) {
            if (alternatives != null) {
                alternatives.forEach(child -> nullableReferences(child, seen));
            }
        }
        nullableReferences(schema.getNot(), seen);
    }

    // Builds a shared JSON error response whose body is the Error component.
    private static ApiResponse error(String description) {
        // A bare name given to $ref is expanded by swagger to #/components/schemas/Error.
        var schema = new Schema<>().$ref("Error");
        return new ApiResponse().description(description)
                .content(new Content().addMediaType("application/json",
                        new MediaType().schema(schema)));
    }
}
