/*
 * Secures the REST surface as a stateless OAuth2 resource server. Bearer JWTs are decoded with a
 * validator that requires the configured issuer and at least one configured audience, and startup
 * fails if either is unset. A converter built from the roles claim, the user claim and the
 * job-client list turns each token into an authentication. The rules method maps routes to roles
 * in order and denies anything unmatched. Unauthenticated requests are logged with a reason, and
 * refused requests are logged and, when an AuditStore bean exists, audited as ACCESS_DENIED.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.ActorIssuers;
import com.torneren.tdp.indexer.store.AuditAction;
import com.torneren.tdp.indexer.store.AuditStore;
import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.SupplierJwtDecoder;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationEntryPoint;
import org.springframework.security.oauth2.server.resource.web.access.BearerTokenAccessDeniedHandler;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.util.StringUtils;

/**
 * Bearer-token security for the Indexer REST surface. Callers present a JWT
 * whose issuer and audience are both required; roles map onto per-route rules,
 * everything unlisted is denied, and access denials are logged and audited.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication
class SecurityConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityConfiguration.class);

    /**
     * Common property prefix for the JWT resource-server settings read below.
     */
    private static final String JWT = "spring.security.oauth2.resourceserver.jwt.";

    @Bean
    ActorIssuers actorIssuers() {
        // Yields the token's iss claim only when the current authentication is a JWT token whose
        // name equals the given actor; any other authentication, or a different actor, yields
        // null.
        return actor -> {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return authentication instanceof JwtAuthenticationToken jwt
                    && jwt.getName().equals(actor)
                    ? jwt.getToken().getClaimAsString("iss")
                    : null;
        };
    }

    @Bean
    static RoleHierarchy roleHierarchy() {
        return TdpRoles.hierarchy();
    }

    @Bean
    SecurityFilterChain filterChain(
            HttpSecurity http,
            ObjectProvider<AuditStore> audit,
            Environment environment) throws Exception {
        // Claim names default to roles and sub when the tdp.security properties are absent.
        Converter<Jwt, AbstractAuthenticationToken> converter = converter(
                environment.getProperty("tdp.security.roles-claim", "roles"),
                environment.getProperty("tdp.security.user-claim", "sub"),
                jobClients(environment));
        BearerTokenAuthenticationEntryPoint challenge = new BearerTokenAuthenticationEntryPoint();
        // Logs whether the token was missing or invalid, then delegates to the standard bearer
        // challenge for the 401 response.
        AuthenticationEntryPoint unauthorized = (request, response, ex) -> {
            LOG.warn("event=access_denied method={} reason={}", request.getMethod(), reason(ex));
            challenge.commence(request, response, ex);
        };
        BearerTokenAccessDeniedHandler refusal = new BearerTokenAccessDeniedHandler();
        // Role refusals are logged and audited with reason role before the standard bearer 403
        // response is written.
        AccessDeniedHandler forbidden = (request, response, ex) -> {
            denied(audit, request, "role", Actors.current());
            refusal.handle(request, response, ex);
        };
        // The same entry point and denial handler are set on the resource server and on exception
        // handling, so failures reach them on either path.
        http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(SecurityConfiguration::rules)
            .oauth2ResourceServer(resourceServer -> resourceServer
                    .jwt(jwt -> jwt.jwtAuthenticationConverter(converter))
                    .authenticationEntryPoint(unauthorized)
                    .accessDeniedHandler(forbidden))
            .exceptionHandling(ex -> ex
                    .authenticationEntryPoint(unauthorized)
                    .accessDeniedHandler(forbidden));
        return http.build();
    }

    /**
     * A missing property binds to an empty set. Entries are stripped and blank ones dropped, so a
     * bound list [" batch", "", "sync "] becomes {batch, sync}.
     */
    static Set<String> jobClients(Environment environment) {
        return Binder.get(environment)
                .bind("tdp.security.job-clients", Bindable.listOf(String.class))
                .orElse(List.of())
                .stream()
                .map(String::strip)
                .filter(StringUtils::hasText)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static String reason(AuthenticationException ex) {
        // Only an InvalidBearerTokenException counts as invalid_token; every other authentication
        // failure is logged as missing_token.
        return ex instanceof InvalidBearerTokenException ? "invalid_token" : "missing_token";
    }

    private static void denied(
            ObjectProvider<AuditStore> audit, HttpServletRequest request, String reason, String actor) {
        // The log line is written even when no audit store is available.
        LOG.warn("event=access_denied method={} path={} reason={} actor={}",
                request.getMethod(), request.getRequestURI(), reason, actor);
        AuditStore store = audit.getIfAvailable();
        if (store == null) {
            return;
        }
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        details.put("method", request.getMethod());
        details.put("path", request.getRequestURI());
        details.put("reason", reason);
        try {
            // Audit failures are caught and only logged, so the refusal response is still sent.
            store.record(actor, AuditAction.ACCESS_DENIED, "REQUEST", null, null, details);
        } catch (RuntimeException ex) {
            LOG.warn("event=audit_failed action=ACCESS_DENIED type={}", ex.getClass().getName());
        }
    }

    @Bean
    JwtDecoder jwtDecoder(Environment environment) {
        // Missing or blank issuer fails bean creation, which stops the application at startup.
        String issuer = environment.getProperty(JWT + "issuer-uri");
        if (!StringUtils.hasText(issuer)) {
            throw new IllegalStateException("Set the token issuer: TDP_LOGIN_ISSUER");
        }
        String keys = environment.getProperty(JWT + "jwk-set-uri");
        // Blank audience entries are dropped; if none remain, startup fails just as for the
        // issuer.
        List<String> audiences = Binder.get(environment)
                .bind(JWT + "audiences", Bindable.listOf(String.class))
                .orElse(List.of())
                .stream()
                .filter(StringUtils::hasText)
                .toList();
        if (audiences.isEmpty()) {
            throw new IllegalStateException("Set the token audience: TDP_LOGIN_AUDIENCE");
        }
        // The default validators check token time and issuer; the extra aud check passes only when
        // the claim is present and shares at least one value with the configured audiences.
        OAuth2TokenValidator<Jwt> validator = new DelegatingOAuth2TokenValidator<>(
                JwtValidators.createDefaultWithIssuer(issuer),
                new JwtClaimValidator<java.util.Collection<String>>(
                        "aud", aud -> aud != null && aud.stream().anyMatch(audiences::contains)));
        // An explicit key-set URI is used as given, with no issuer discovery.
        if (StringUtils.hasText(keys)) {
            NimbusJwtDecoder decoder = NimbusJwtDecoder.withJwkSetUri(keys).build();
            decoder.setJwtValidator(validator);
            return decoder;
        }
        // Without a configured key set, keys are discovered from the issuer on first use.
        return new SupplierJwtDecoder(() -> {
            // The supplier defers building this decoder, and the issuer lookup it needs, until a
            // token must be decoded.
            NimbusJwtDecoder decoder = NimbusJwtDecoder.withIssuerLocation(issuer).build();
            decoder.setJwtValidator(validator);
            return decoder;
        });
    }

    static String identity(Jwt jwt, String userClaim, Set<String> jobClients) {
        // Builds a JwtIdentity with the roles claim name fixed to roles and returns what it
        // resolves as the token's identity.
        return new JwtIdentity("roles", userClaim, jobClients).identity(jwt);
    }

    static Converter<Jwt, AbstractAuthenticationToken> converter(
            String rolesClaim, String userClaim, Set<String> jobClients) {
        JwtIdentity identity = new JwtIdentity(rolesClaim, userClaim, jobClients);
        // One JwtIdentity is built and shared by every conversion through this method reference.
        return identity::authentication;
    }

    static void rules(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry requests) {
        // Matchers are tried in the order listed and the first match decides, so a narrow rule
        // must come before any broader pattern covering the same route.
        requests
            // Error dispatches pass without a second authorization check.
            .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
            // Public documentation and health routes.
            .requestMatchers("/openapi.yaml", "/actuator/health", "/actuator/health/**")
                .permitAll()
            // Reading sampled values needs its own role.
            .requestMatchers(HttpMethod.GET, "/api/v1/objects/*/sample", "/api/v1/objects/*/values")
                .hasRole("ValueReader")
            // A Viewer may propose a scan, an Operator confirms it.
            .requestMatchers(HttpMethod.POST, "/api/v1/sources/*/scans").hasRole("Viewer")
            .requestMatchers(HttpMethod.POST,
                    "/api/v1/scans/*/confirmation",
                    "/api/v1/scans/*/resume",
                    "/api/v1/scans/*/cancel",
                    "/api/v1/sources/*/schema-checks",
                    "/api/v1/schema-checks/*/cancel",
                    "/api/v1/sources/*/link-tests").hasRole("Operator")
            // Custom domain changes are Editor actions.
            .requestMatchers(HttpMethod.POST,
                    "/api/v1/custom-domains",
                    "/api/v1/custom-domains/test").hasRole("Editor")
            .requestMatchers(HttpMethod.PATCH, "/api/v1/custom-domains/*").hasRole("Editor")
            // Evidence and the audit query belong to the Auditor.
            .requestMatchers(HttpMethod.GET,
                    "/api/v1/audit",
                    "/api/v1/sources/*/evidence").hasRole("Auditor")
            // Admin-only mutations: retention, source registration, edits and deletion.
            .requestMatchers(HttpMethod.POST,
                    "/api/v1/retention",
                    "/api/v1/sources").hasRole("Admin")
            .requestMatchers(HttpMethod.PATCH, "/api/v1/sources/*").hasRole("Admin")
            .requestMatchers(HttpMethod.DELETE, "/api/v1/sources/*").hasRole("Admin")
            .requestMatchers(HttpMethod.POST, "/api/v1/sources/*/scope-preview").hasRole("Viewer")
            // The published-fact digest admits Admins and Viewer service clients.
            // Listed before the general Viewer rule so that rule cannot shadow it.
            .requestMatchers(HttpMethod.GET, "/api/v1/sources/*/catalog/published-facts/digest")
                .access((authentication, context) -> {
                    // The supplier gives the caller's authentication. A Viewer named
                    // service:reporter is admitted, a Viewer named alice is refused, and an Admin
                    // is admitted whatever the name.
                    Authentication caller = authentication.get();
                    return new AuthorizationDecision(
                            TdpRoles.has(caller, "Admin") || (TdpRoles.has(caller, "Viewer")
                                    && caller.getName().startsWith("service:")));
                })
            // All other API reads need Viewer.
            .requestMatchers(HttpMethod.GET, "/api/v1/**").hasRole("Viewer")
            // Operational endpoints are Admin-only.
            .requestMatchers("/actuator/**").hasRole("Admin")
            .anyRequest()
                .denyAll();
    }
}
