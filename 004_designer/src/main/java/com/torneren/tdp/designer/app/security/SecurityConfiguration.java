/*
 * Configures the designer's HTTP security as a stateless OAuth2 resource server. Bearer JWTs are
 * turned into authentications by a JwtIdentity built from three configurable settings. Each
 * request is then matched against an ordered rule list by dispatcher type, method and path. Most
 * rules use hasRole against the role hierarchy bean; the manual-keys rule instead checks two roles
 * itself through TdpRoles.has.
 */
package com.torneren.tdp.designer.app.security;

import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.DispatcherType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.SecurityFilterChain;

/** Stateless, role-checked JWT security for the designer API. */
@Configuration(proxyBeanMethods = false)
@EnableWebSecurity
@ConditionalOnWebApplication
class SecurityConfiguration {

    /**
     * Published as a bean so the request-authorization configuration picks it up for its hasRole
     * checks.
     */
    @Bean
    RoleHierarchy roleHierarchy() {
        return TdpRoles.hierarchy();
    }

    /**
     * The claim names default to roles and sub, and job-clients defaults to an empty property when
     * unset.
     */
    @Bean
    SecurityFilterChain api(HttpSecurity http,
                            @Value("${tdp.security.roles-claim:roles}") String rolesClaim,
                            @Value("${tdp.security.user-claim:sub}") String userClaim,
                            @Value("${tdp.security.job-clients:}") Set<String> jobClients)
            throws Exception {
        // Built once here and shared by every request that the filter chain authenticates.
        Converter<Jwt, AbstractAuthenticationToken> converter = converter(rolesClaim, userClaim, jobClients);
        // No sessions, saved requests or CSRF tokens are kept, because each request authenticates
        // by its own bearer token rather than by a cookie.
        return http
                .csrf(c -> c.disable())
                .requestCache(c -> c.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(SecurityConfiguration::rules)
                .oauth2ResourceServer(server -> server.jwt(jwt ->
                        jwt.jwtAuthenticationConverter(converter)))
                .build();
    }

    static Converter<Jwt, AbstractAuthenticationToken> converter(String rolesClaim, String userClaim,
                                                                 Set<String> jobClients) {
        JwtIdentity identity = new JwtIdentity(rolesClaim, userClaim, jobClients);
        // Every JWT is converted by the same JwtIdentity instance, configured with these three
        // settings.
        return identity::authentication;
    }

    /**
     * Rules are matched in order. {@code anyRequest().denyAll()} is the backstop:
     * a request without a rule is denied.
     */
    static void rules(AuthorizeHttpRequestsConfigurer<HttpSecurity>
                              .AuthorizationManagerRequestMatcherRegistry registry) {
        // The first matching rule wins, so narrow rules must stay above the broad ones. For
        // example, GET /api/v1/evidence-ledger meets the Auditor rule before the GET Viewer
        // catch-all. POST /api/v1/decisions/lookup gets Viewer because it sits above the final
        // Editor rule, and PUT /api/v1/sources/x/settings needs Approver for the same reason. A
        // DELETE under /api/v1 falls through to Editor, and a path outside every matcher, such as
        // /other, is denied. Moving a rule below a broader matcher silently changes its required
        // role.
        registry
                // Error dispatches are not checked again.
                .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                // The contract and health checks are open.
                .requestMatchers("/openapi.yaml", "/actuator/health", "/actuator/health/**")
                .permitAll()
                .requestMatchers("/actuator/**").hasRole("Admin")
                // The evidence keys are public.
                .requestMatchers(HttpMethod.GET, "/api/v1/evidence-keys").permitAll()
                // Evidence packages and the evidence ledger are Auditor work.
                .requestMatchers(HttpMethod.GET, "/api/v1/evidence-packages/*/file",
                        "/api/v1/evidence-ledger")
                .hasRole("Auditor")
                .requestMatchers(HttpMethod.POST, "/api/v1/evidence-packages").hasRole("Auditor")
                .requestMatchers(HttpMethod.POST, "/api/v1/sources/*/evidence/reviews")
                .hasRole("Approver")
                .requestMatchers(HttpMethod.POST, "/api/v1/sources/*/facts/reload")
                .hasRole("Admin")
                // Every other read needs Viewer.
                .requestMatchers(HttpMethod.GET, "/api/v1/**").hasRole("Viewer")
                // These POST endpoints are treated as reads and need Viewer only.
                .requestMatchers(HttpMethod.POST, "/api/v1/plans/*/subset/analysis",
                        "/api/v1/plans/*/copy-policy/preview",
                        "/api/v1/plans/*/copy-policy/bulk/preview",
                        "/api/v1/sources/*/column-policy/preview",
                        "/api/v1/decisions/lookup",
                        "/api/v1/recognition-reviews/receipts").hasRole("Viewer")
                // Manual keys need both Operator and Editor.
                .requestMatchers(HttpMethod.POST, "/api/v1/manual-keys").access(
                        (authentication, request) -> new AuthorizationDecision(
                                TdpRoles.has(authentication.get(), "Operator")
                                        && TdpRoles.has(authentication.get(), "Editor")))
                .requestMatchers(HttpMethod.POST, "/api/v1/plan-versions/*/approval",
                        "/api/v1/plan-versions/*/rejection", "/api/v1/plan-versions/*/retirement",
                        "/api/v1/test-requests/*/approval", "/api/v1/test-requests/*/rejection")
                .hasRole("Approver")
                .requestMatchers(HttpMethod.PUT, "/api/v1/sources/*/settings").hasRole("Approver")
                .requestMatchers("/api/v1/**").hasRole("Editor")
                .anyRequest().denyAll();
    }
}
