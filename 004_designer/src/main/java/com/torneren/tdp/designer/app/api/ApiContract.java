/*
 * Defines the designer's OpenAPI document. Class-level annotations give its title, version, server
 * and the bearer-JWT security requirement, and three OpenApiCustomizer beans post-process the
 * model springdoc generates. One sorts tags, one rewrites nullable $ref properties in selected
 * schemas as anyOf [ref, null], and one registers the Error schema, shared error responses and the
 * 401 and 403 references on each operation. All three change the same OpenAPI object, and none of
 * them declares an order.
 */
package com.torneren.tdp.designer.app.api;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@OpenAPIDefinition(
        info = @Info(
                title = "TorneRen designer",
                version = ApiContract.VERSION,
                description = "Holds human decisions about discovered data and freezes them as plan "
                        + "versions. The provisioner reads an approved plan version here and runs its content. "
                        + "The content follows plan content format 1, which the provisioner's contract "
                        + "describes as PlanContent. contentSha256 is SHA-256 over the canonical text of the "
                        + "content: object keys sorted by UTF-16 code units, no spaces, shortest string "
                        + "escapes, integers only, UTF-8, in lower-case hex. Every route except the contract "
                        + "and health needs a signed JWT bearer token. Roles: Viewer reads; Editor edits plans, "
                        + "rules, reviews and work, proposes versions and submits test requests; SqlAuthor also "
                        + "saves free SQL conditions; Approver approves or rejects versions and test requests "
                        + "and changes approval levels; Admin operates the service. Higher roles include lower ones."
        ),
        servers = @Server(url = "http://localhost:8094"),
        security = @SecurityRequirement(name = "bearerAuth")
)
@SecurityScheme(
        name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        bearerFormat = "JWT",
        description = "Signed JWT access token of the identity provider, audience tdp-api. Roles come from the roles claim."
)
public class ApiContract {

    /// Contract version.
    public static final String VERSION = "0.66.0";

    // These are keys under components.responses. The first three are package-visible so other
    // types in this package can use the same names, while 401 and 403 are attached to operations
    // only by sharedResponses.
    static final String BAD_REQUEST = "BadRequest";
    static final String NOT_FOUND = "NotFound";
    static final String CONFLICT = "Conflict";
    private static final String UNAUTHORIZED = "Unauthorized";
    private static final String FORBIDDEN = "Forbidden";

    /// Tags are listed alphabetically.
    @Bean
    OpenApiCustomizer sortedTags() {
        return openApi -> {
            if (openApi.getTags() != null) {
                // Sorts the existing list in place. A document without tags is left unchanged.
                openApi.getTags().sort(Comparator.comparing(Tag::getName));
            }
        };
    }

    /// Rewrites nullable references in the named schemas as anyOf [ref, null].
    @Bean
    OpenApiCustomizer nullableContractReferences() {
        return openApi -> {
            // There is nothing to rewrite until the components contain schemas.
            if (openApi.getComponents() == null || openApi.getComponents().getSchemas() == null) {
                return;
            }
            openApi.getComponents().getSchemas().forEach((name, schema) -> {
                // For ColumnRow only these three properties are rewritten, not the rest of the
                // schema.
                if (name.equals("ColumnRow")) {
                    for (var property : new String[] {
                            "sourceLogicalType",
                            "targetType",
                            "targetTypeFit"
                    }) {
                        nullableReferences((Schema) schema.getProperties().get(property));
                    }
                }
                // MetricRun, every schema whose name starts with Subset, and the five named
                // schemas are processed whole, recursing through their properties and items.
                if (name.equals("MetricRun")
                        || name.startsWith("Subset")
                        || Set.of("RootSelector", "ChildSelector", "Condition", "Rate", "SortKey")
                                .contains(name)) {
                    nullableReferences(schema);
                }
            });
        };
    }

    private static void nullableReferences(Schema<?> schema) {
        // A schema qualifies when it has a $ref and its type is null, whether given as the types
        // set {null} or as the single type string. For example, {$ref: Rate, types: [null]}
        // becomes {anyOf: [{$ref: Rate}, {types: [null]}]}.
        if (schema.get$ref() != null
                && (Set.of("null").equals(schema.getTypes()) || "null".equals(schema.getType()))) {
            var reference = new Schema().$ref(schema.get$ref());
            var nullValue = new Schema().types(Set.of("null"));
            // The ref and both type fields are cleared so that the anyOf alone describes the
            // value.
            schema.set$ref(null);
            schema.setType(null);
            schema.setTypes(null);
            schema.setAnyOf(List.of(reference, nullValue));
        }
        // Recursion into properties and array items runs whether or not this schema was rewritten,
        // so qualifying references are found at any depth. Branches inside anyOf are not visited.
        if (schema.getProperties() != null) {
            schema.getProperties().values().forEach(ApiContract::nullableReferences);
        }
        if (schema.getItems() != null) {
            nullableReferences(schema.getItems());
        }
    }

    /// The error body is referenced by each named response; its schema goes in with it. The
    /// common auth responses are added to every documented operation.
    @Bean
    OpenApiCustomizer sharedResponses() {
        return openApi -> {
            // If the document has no components yet, a new object is created here and set on the
            // document below.
            var components =
                    openApi.getComponents() == null ? new Components() : openApi.getComponents();
            // ModelConverters returns the Error schema and any schemas it references, each keyed
            // by name, so the "Error" reference built in error() resolves.
            ModelConverters.getInstance(true)
                    .read(ApiErrors.Error.class)
                    .forEach(components::addSchemas);
            // Bad request, not found and conflict carry the JSON Error body. The 401 and 403
            // responses have a description only.
            components.addResponses(
                    BAD_REQUEST,
                    error("Invalid request, for example an ID that is not a UUID"));
            components.addResponses(
                    UNAUTHORIZED,
                    new ApiResponse().description("Missing or invalid bearer token"));
            components.addResponses(
                    FORBIDDEN,
                    new ApiResponse().description("The token's role does not allow this"));
            components.addResponses(NOT_FOUND, error("Unknown ID"));
            components.addResponses(
                    CONFLICT,
                    error("The request conflicts with the current state, for example a status "
                            + "that does not allow it"));
            openApi.setComponents(components);
            // Without paths, the shared components are still registered but no operation is
            // touched.
            if (openApi.getPaths() == null) {
                return;
            }
            for (var path : openApi.getPaths().values()) {
                for (var operation : path.readOperations()) {
                    // These are put into each operation's response map by reference, replacing any
                    // 401 or 403 that was already declared there.
                    operation.getResponses().addApiResponse("401", new ApiResponse().$ref(UNAUTHORIZED));
                    operation.getResponses().addApiResponse("403", new ApiResponse().$ref(FORBIDDEN));
                }
            }
        };
    }

    private static ApiResponse error(String description) {
        // A bare name given to $ref is turned by the swagger model into a reference to
        // components/schemas/Error.
        var schema = new Schema().$ref("Error");
        return new ApiResponse()
                .description(description)
                .content(new Content().addMediaType("application/json",
                        new MediaType().schema(schema)));
    }
}
