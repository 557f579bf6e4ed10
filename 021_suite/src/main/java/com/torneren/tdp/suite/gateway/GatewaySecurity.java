package com.torneren.tdp.suite.gateway;

import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Inbound identity when a login issuer is configured.
 *
 * <ul>
 *   <li><b>MCP chain</b>: the optional AI add-on checks its own token. The gateway relays MCP
 *       requests without authenticating them and exposes no login redirect.</li>
 *   <li><b>Main chain</b>: the gateway's own session login ({@link SessionLogin}) plus an OAuth2
 *       resource server for bearer tokens, pinned to the configured issuer with a required
 *       audience. An unauthenticated call returns a bare 401, never a redirect.</li>
 * </ul>
 */
@Configuration
@ConditionalOnProperty("tdp.login.issuer")
public class GatewaySecurity {

    /**
     * Order 0 puts this chain ahead of the main chain. The main chain has no matcher and takes
     * every request, so without this order it would catch these three MCP paths and deny them.
     */
    @Bean
    @Order(0)
    SecurityFilterChain mcp(HttpSecurity http, ObjectProvider<SetupController> setup) throws Exception {
        // The optional add-on checks its own credentials; the gateway only relays them and does
        // not redirect, cache a session, or issue its own token.
        return http
                .securityMatcher("/mcp",
                        "/.well-known/oauth-protected-resource",
                        "/.well-known/oauth-protected-resource/mcp")
                .csrf(c -> c.disable())
                .requestCache(c -> c.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(a -> a.anyRequest().permitAll())
                .addFilterAfter(setupGate(setup), AuthorizationFilter.class)
                .build();
    }

    /**
     * This chain has no securityMatcher, so it handles every request the MCP chain does not match.
     * Any path not listed below is denied.
     */
    @Bean
    SecurityFilterChain security(HttpSecurity http, com.torneren.tdp.suite.gateway.SessionLogin login,
                                 JwtDecoder decoder, JwtIdentity identity, ObjectProvider<SetupController> setup) throws Exception {
        login.configure(http);
        // There are two 401 entry points. The resource server's one answers a bearer token that
        // fails decoding or validation. The exceptionHandling one answers a request with no
        // credentials at all.
        http
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED))
                // CSRF protects the browser cookie session. A request that carries a Bearer header
                // skips it, since a browser cannot add that header cross-site; so does an operator
                // request to the setup API.
                .csrf(c -> c.ignoringRequestMatchers(SessionLogin::bearer,
                        SetupController::operatorRequest))
                .requestCache(c -> c.disable())
                .authorizeHttpRequests(a -> a
                        .dispatcherTypeMatchers(jakarta.servlet.DispatcherType.ERROR).permitAll()
                        // Anonymous bootstrap surface only.
                        .requestMatchers("/api/v1/health", "/api/v1/login", "/api/v1/login/start",
                                "/api/v1/setup", "/api/v1/setup/**",
                                "/oauth2/authorization/workbench", "/login/oauth2/code/workbench").permitAll()
                        .requestMatchers("/api/v1/session", "/api/v1/session/logout", "/api/v1/people",
                                "/api/v1/system-status", "/api/v1/demo-target",
                                "/openapi.yaml", "/indexer/**", "/designer/**", "/provisioner/**")
                                .authenticated()
                        .anyRequest().denyAll())
                .oauth2ResourceServer(r -> r.jwt(j -> j.decoder(decoder)
                        .jwtAuthenticationConverter(identity))
                        .authenticationEntryPoint((req, resp, ex) -> resp.setStatus(401)))
                // Session-held tokens are applied after the bearer-token filter.
                .addFilterAfter(login.sessionTokens(),
                    org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter.class)
                .addFilterAfter(setupGate(setup), AuthorizationFilter.class)
                // An anonymous call gets a bare 401, never a redirect. 403 stays for an
                // authenticated-but-insufficient principal.
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, resp, ex) -> resp.setStatus(401))
                        .accessDeniedHandler((req, resp, ex) -> resp.setStatus(
                                org.springframework.security.core.context.SecurityContextHolder.getContext()
                                        .getAuthentication() instanceof org.springframework.security
                                        .authentication.AnonymousAuthenticationToken ? 401 : 403)));
        return http.build();
    }

    /**
     * Answers 503 for business paths (MCP and the service routes) while setup is present and
     * not yet ready; all other requests pass.
     */
    private static OncePerRequestFilter setupGate(ObjectProvider<SetupController> setup) {
        // A new filter is built for each chain. It sits after AuthorizationFilter, so a request
        // that authorization refuses gets 401 or 403, never this 503.
        return new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                            FilterChain chain) throws IOException, ServletException {
                // This is null when there is no SetupController bean, and then the gate never
                // blocks.
                SetupController installation = setup.getIfAvailable();
                String path = request.getRequestURI();
                // "/indexer" and "/indexer/x" count as business paths, but "/indexerx" does not.
                // The list must stay in step with ProxyApi and McpProxyApi.
                boolean business = path.equals("/mcp")
                        || path.matches("/(indexer|designer|provisioner)(/.*)?");
                // The 503 is written without calling the chain, so nothing downstream runs.
                if (business && installation != null && !installation.businessReady()) {
                    response.setStatus(503);
                    return;
                }
                chain.doFilter(request, response);
            }
        };
    }

    @Bean
    JwtDecoder jwtDecoder(Environment env, JwtIdentity identity) {
        // A missing jwk-set-uri fails startup here. The issuer is already required by the class
        // condition.
        String issuer = env.getRequiredProperty("tdp.login.issuer");
        String audience = env.getProperty("tdp.login.audience", "tdp-api");
        NimbusJwtDecoder decoder = NimbusJwtDecoder
                .withJwkSetUri(env.getRequiredProperty("tdp.login.jwk-set-uri")).build();
        // A token without an aud claim is rejected. With the default audience, aud
        // ["other","tdp-api"] passes and ["other"] fails.
        OAuth2TokenValidator<Jwt> audValidator = new JwtClaimValidator<Collection<String>>(
                "aud", aud -> aud != null && aud.contains(audience));
        // default issuer checks, a required audience, plus the identity's own validator
        decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(
                JwtValidators.createDefaultWithIssuer(issuer), audValidator, identity.validator()));
        return decoder;
    }

    @Bean
    JwtIdentity apiTokens(Environment env) {
        // Claim names default to "roles" and "sub". Job clients default to an empty string.
        return new JwtIdentity(env.getProperty("tdp.security.roles-claim", "roles"),
                env.getProperty("tdp.security.user-claim", "sub"),
                env.getProperty("tdp.security.job-clients", ""));
    }

    /** Role hierarchy from {@link TdpRoles}. */
    @Bean
    static RoleHierarchy roleHierarchy() {
        // A static bean method lets Spring build this infrastructure bean without first creating
        // the configuration class.
        return TdpRoles.hierarchy();
    }
}
