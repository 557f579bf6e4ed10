package com.torneren.tdp.stubs.ai;

import com.torneren.tdp.shared.security.JwtIdentity;

import jakarta.servlet.DispatcherType;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.SupplierJwtDecoder;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.StringUtils;

/**
 * Stand-in for the suite's AI integration, which is not in this tree; it is not part of the product. It is the
 * MCP server the gateway relays {@code /mcp} and {@code /.well-known/oauth-protected-resource[/mcp]} to: the
 * protected-resource metadata (the resource {@code TDP_AI_RESOURCE_URI}, the login issuer as its authorization
 * server), and {@code /mcp} for a valid bearer token of that issuer, answering JSON-RPC {@code initialize},
 * {@code ping} and {@code tools/list} with no tools. A call without a valid token gets 401 with a
 * {@code WWW-Authenticate} that points at the metadata. Started by the suite as {@code java -jar <jar>}; its health
 * is {@code /actuator/health}.
 */
@SpringBootApplication
public class AiIntegrationApplication {

  private static final String JWT = "spring.security.oauth2.resourceserver.jwt.";

  public static void main(String[] args) {
    SpringApplication.run(AiIntegrationApplication.class, args);
  }

  /** Stateless bearer-token security; the metadata and health are open, {@code /mcp} needs a valid token. */
  @Bean
  SecurityFilterChain api(HttpSecurity http,
      @Value("${tdp.ai.resource-uri}") String resource,
      @Value("${tdp.login.issuer}") String issuer,
      @Value("${tdp.login.scopes}") String scopes,
      @Value("${tdp.security.roles-claim:roles}") String rolesClaim,
      @Value("${tdp.security.user-claim:sub}") String userClaim,
      @Value("${tdp.security.job-clients:}") Set<String> jobClients) throws Exception {
    JwtIdentity identity = new JwtIdentity(rolesClaim, userClaim, jobClients);
    // RFC 9728: the metadata of https://host/mcp is at https://host/.well-known/oauth-protected-resource/mcp.
    URI uri = URI.create(resource);
    String metadata = uri.resolve("/.well-known/oauth-protected-resource" + uri.getRawPath()).toString();
    BearerTokenAuthenticationEntryPoint entryPoint = new BearerTokenAuthenticationEntryPoint();
    entryPoint.setResourceMetadataParameterResolver(request -> metadata);
    // The scopes the Workbench sign-in asks for: openid first, then TDP_LOGIN_SCOPES.
    Set<String> scopeList = new LinkedHashSet<>(List.of("openid"));
    scopeList.addAll(List.of(scopes.strip().split("[\\s,]+")));
    scopeList.remove("");
    return http
        .csrf(csrf -> csrf.disable())
        .requestCache(cache -> cache.disable())
        .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .authorizeHttpRequests(requests -> requests
            .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
            .requestMatchers("/actuator/health", "/actuator/health/**").permitAll()
            .requestMatchers("/mcp").authenticated()
            .anyRequest().denyAll())
        .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(entryPoint))
        .oauth2ResourceServer(server -> server
            .authenticationEntryPoint(entryPoint)
            .jwt(jwt -> jwt.jwtAuthenticationConverter(identity::authentication))
            .protectedResourceMetadata(configurer -> configurer.protectedResourceMetadataCustomizer(builder -> {
              // The tokens are bearer tokens, not bound to a client certificate.
              builder.resource(resource).tlsClientCertificateBoundAccessTokens(false);
              if (!issuer.isBlank()) builder.authorizationServer(issuer);
              builder.scopes(list -> list.addAll(scopeList));
            })))
        .build();
  }

  /**
   * The issuer's keys, its issuer and one of the configured audiences or the resource itself; without an issuer
   * every token is refused.
   */
  @Bean
  JwtDecoder jwtDecoder(Environment environment, @Value("${tdp.ai.resource-uri}") String resource) {
    String issuer = environment.getProperty(JWT + "issuer-uri", "");
    if (issuer.isBlank()) {
      return token -> {
        throw new BadJwtException("No token issuer is set: TDP_LOGIN_ISSUER");
      };
    }
    List<String> audiences = new ArrayList<>(Binder.get(environment)
        .bind(JWT + "audiences", Bindable.listOf(String.class))
        .orElse(List.of()).stream().filter(StringUtils::hasText).toList());
    if (audiences.isEmpty()) {
      throw new IllegalStateException("Set the token audience: TDP_LOGIN_AUDIENCE");
    }
    audiences.add(resource);
    OAuth2TokenValidator<Jwt> validator = new DelegatingOAuth2TokenValidator<>(
        JwtValidators.createDefaultWithIssuer(issuer),
        new JwtClaimValidator<java.util.Collection<String>>(
            "aud", aud -> aud != null && aud.stream().anyMatch(audiences::contains)));
    String keys = environment.getProperty(JWT + "jwk-set-uri", "");
    return new SupplierJwtDecoder(() -> {
      NimbusJwtDecoder decoder = keys.isBlank()
          ? NimbusJwtDecoder.withIssuerLocation(issuer).build()
          : NimbusJwtDecoder.withJwkSetUri(keys).build();
      decoder.setJwtValidator(validator);
      return decoder;
    });
  }
}
