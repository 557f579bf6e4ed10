package com.torneren.tdp.shared.security;

import java.security.Principal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;

/** Converts a JWT to the API identity and validates its configured subject. */
public final class JwtIdentity implements Converter<Jwt, JwtAuthenticationToken> {

  private final String userClaim;
  private final Set<String> jobClients;
  private final JwtGrantedAuthoritiesConverter roles = new JwtGrantedAuthoritiesConverter();

  /** Parses a comma-separated client list. */
  public JwtIdentity(String rolesClaim, String userClaim, String jobClients) {
    // A null list string fails in clients().
    this(rolesClaim, userClaim, clients(jobClients));
  }

  /** Keeps trimmed non-empty client ids. */
  public JwtIdentity(String rolesClaim, String userClaim, Set<String> jobClients) {
    if (rolesClaim == null || rolesClaim.isBlank()
        || userClaim == null || userClaim.isBlank()) {
      throw new IllegalArgumentException("Role and user claim names are required");
    }
    this.userClaim = userClaim;
    // Strips and filters again, so sets passed in directly get the same treatment as parsed
    // strings.
    this.jobClients = jobClients.stream()
        .map(String::strip)
        .filter(client -> !client.isEmpty())
        .collect(Collectors.toUnmodifiableSet());
    roles.setAuthoritiesClaimName(rolesClaim);
    // The ROLE_ prefix lets these authorities match the TdpRoles hierarchy.
    roles.setAuthorityPrefix("ROLE_");
  }

  /** Parses comma-separated client ids and ignores blank entries. */
  public static Set<String> clients(String value) {
    return Arrays.stream(value.split(","))
        .map(String::strip)
        .filter(client -> !client.isEmpty())
        .collect(Collectors.toUnmodifiableSet());
  }

  /** Returns the {@code azp} claim, or {@code appid} when it is missing. */
  public static String client(Jwt jwt) {
    String id = jwt.getClaimAsString("azp");
    // A blank azp counts as missing. A blank appid also yields null.
    if (id == null || id.isBlank()) id = jwt.getClaimAsString("appid");
    return id == null || id.isBlank() ? null : id;
  }

  /** Returns the client only when it is a configured job client. */
  public String jobClient(Jwt jwt) {
    String id = client(jwt);
    return id == null || !jobClients.contains(id) ? null : id;
  }

  public static boolean isService(Principal principal, Set<String> jobClients) {
    // True only for an authenticated token whose name is "service:<client>", the form
    // authentication() builds. Names from providerAuthentication() use the bare id and do not
    // match.
    if (!(principal instanceof JwtAuthenticationToken auth) || !auth.isAuthenticated()) {
      return false;
    }
    String client = client(auth.getToken());
    return client != null && jobClients.contains(client)
        && ("service:" + client).equals(auth.getName());
  }

  /** Returns {@code user:<claim>} or, for a configured client, {@code service:<id>}. */
  public String identity(Jwt jwt) {
    // A configured job client needs no user claim. Any other token must pass user(), or
    // InvalidBearerTokenException is thrown.
    String client = jobClient(jwt);
    return client == null ? "user:" + user(jwt) : "service:" + client;
  }

  /** Builds all authorities represented in the access token. */
  public JwtAuthenticationToken authentication(Jwt jwt) {
    return new JwtAuthenticationToken(jwt, roles.convert(jwt), identity(jwt));
  }

  /** Names the authentication by the bare user claim or job client id. */
  public JwtAuthenticationToken providerAuthentication(Jwt jwt) {
    String client = jobClient(jwt);
    return new JwtAuthenticationToken(
        jwt, roles.convert(jwt), client == null ? user(jwt) : client);
  }

  @Override public JwtAuthenticationToken convert(Jwt jwt) {
    // The Spring converter names the principal by the bare user or client id.
    return providerAuthentication(jwt);
  }

  public OAuth2TokenValidator<Jwt> validator() {
    return jwt -> {
      try {
        // Called only for its exception. Tokens without a user claim, or oid tokens without the
        // scope, fail unless a job client issued them. Other exceptions are not caught here.
        identity(jwt);
        return OAuth2TokenValidatorResult.success();
      } catch (InvalidBearerTokenException failure) {
        return OAuth2TokenValidatorResult.failure(new OAuth2Error(
            "invalid_token", "The token has no valid API identity", null));
      }
    };
  }

  /** Reads the configured user claim; {@code oid} also requires the access_as_user scope. */
  private String user(Jwt jwt) {
    String value = jwt.getClaimAsString(userClaim);
    if (value == null || value.isBlank()) {
      throw new InvalidBearerTokenException("The token has no " + userClaim + " claim");
    }
    // With oid, the space-separated scp claim must contain access_as_user.
    if ("oid".equals(userClaim)) {
      String scopes = jwt.getClaimAsString("scp");
      boolean userToken = scopes != null && Arrays.stream(scopes.split("\\s+"))
          .anyMatch("access_as_user"::equals);
      if (!userToken) {
        throw new InvalidBearerTokenException("The token has no access_as_user scope");
      }
    }
    return value;
  }
}
