package com.torneren.tdp.stubs.provisioner;

import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.DispatcherType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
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
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.StringUtils;

/**
 * Stand-in for the suite's provisioner service, which is not in this tree; it is not part of the product. It serves
 * only what the designer's provisioner client and its callers read: the catalog of the treatments the designer's
 * rules name and of the built-in generators, rule checks with the generation part's parameter validation, the suite
 * default masking key, connections (the indexer's registered sources), and runs of approved plan versions with their
 * signed evidence. Runs are kept in memory, and this stand-in copies no rows: a run that passes its checks ends as
 * {@code FAILED} with {@code COPY_NOT_AVAILABLE}, a dry run as {@code SUCCEEDED}. Started by the suite as
 * {@code java -jar <jar> serve}; {@code health} probes it.
 */
@SpringBootApplication
public class ProvisionerApplication {

  private static final String JWT = "spring.security.oauth2.resourceserver.jwt.";

  public static void main(String[] args) {
    String command = args.length > 0 ? args[0] : "";
    switch (command) {
      case "serve" -> SpringApplication.run(ProvisionerApplication.class, Arrays.copyOfRange(args, 1, args.length));
      case "health" -> System.exit(health());
      default -> {
        System.err.println("Usage: java -jar tdp-stub-provisioner.jar serve|health");
        System.exit(2);
      }
    }
  }

  /** Probes the local actuator health endpoint; 0 only when it answers UP. */
  static int health() {
    String port = System.getenv().getOrDefault("SERVER_PORT", "8093");
    try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()) {
      HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health"))
          .timeout(Duration.ofSeconds(5)).build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      return response.statusCode() == 200 && response.body().contains("\"UP\"") ? 0 : 1;
    } catch (Exception unreachable) {
      return 1;
    }
  }

  @Bean
  RoleHierarchy roleHierarchy() {
    return TdpRoles.hierarchy();
  }

  /** Stateless bearer-token security with the roles the designer's callers hold. */
  @Bean
  SecurityFilterChain api(HttpSecurity http,
      @Value("${tdp.security.roles-claim:roles}") String rolesClaim,
      @Value("${tdp.security.user-claim:sub}") String userClaim,
      @Value("${tdp.security.job-clients:}") Set<String> jobClients) throws Exception {
    JwtIdentity identity = new JwtIdentity(rolesClaim, userClaim, jobClients);
    return http
        .csrf(csrf -> csrf.disable())
        .requestCache(cache -> cache.disable())
        .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .authorizeHttpRequests(requests -> requests
            .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
            .requestMatchers("/actuator/health", "/actuator/health/**").permitAll()
            .requestMatchers(HttpMethod.GET, "/api/v1/evidence-keys").permitAll()
            .requestMatchers(HttpMethod.GET, "/api/v1/runs/*/evidence", "/api/v1/value-reads").hasRole("Auditor")
            .requestMatchers(HttpMethod.GET, "/api/v1/**").hasRole("Viewer")
            .requestMatchers(HttpMethod.POST, "/api/v1/rule-checks").hasRole("Viewer")
            // The designer starts a run with the token of the person approving the test request.
            .requestMatchers(HttpMethod.POST, "/api/v1/runs").hasRole("Approver")
            .anyRequest().denyAll())
        .oauth2ResourceServer(server -> server.jwt(jwt -> jwt.jwtAuthenticationConverter(identity::authentication)))
        .build();
  }

  /** The issuer's keys, its issuer and one of the configured audiences; without an issuer every token is refused. */
  @Bean
  JwtDecoder jwtDecoder(Environment environment) {
    String issuer = environment.getProperty(JWT + "issuer-uri", "");
    if (issuer.isBlank()) {
      return token -> {
        throw new BadJwtException("No token issuer is set: TDP_LOGIN_ISSUER");
      };
    }
    List<String> audiences = Binder.get(environment).bind(JWT + "audiences", Bindable.listOf(String.class))
        .orElse(List.of()).stream().filter(StringUtils::hasText).toList();
    if (audiences.isEmpty()) {
      throw new IllegalStateException("Set the token audience: TDP_LOGIN_AUDIENCE");
    }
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
