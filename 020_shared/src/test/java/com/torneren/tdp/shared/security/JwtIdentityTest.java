/*
 * Checks how JwtIdentity turns token claims into names and authorities, and how TdpRoles expands
 * roles. The shared identity takes roles from "roles" and users from "oid". Its job client list
 * carries spaces and a blank entry, and job-b is still matched. Tokens are built with alg none and
 * are never signature-checked, because only their claims are used.
 */
package com.torneren.tdp.shared.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class JwtIdentityTest {

  private final JwtIdentity identity = new JwtIdentity("roles", "oid", " job-a, ,job-b ");

  /**
   * Adds the given claims on top of a fixed header and a one-minute lifetime.
   */
  private static Jwt jwt(Map<String, Object> claims) {
    var builder = Jwt.withTokenValue("t").header("alg", "none")
        .issuedAt(Instant.now()).expiresAt(Instant.now().plusSeconds(60));
    claims.forEach(builder::claim);
    return builder.build();
  }

  @Test
  void namesJobClientsAsServicesAndUsersByTheirClaim() {
    // Blank azp, appid job-b: the authentication name is service:job-b, matching the list entry
    // "job-b " despite its spaces.
    var job = jwt(Map.of("azp", " ", "appid", "job-b", "roles", List.of("Operator")));
    var auth = identity.authentication(job);
    assertThat(auth.getName()).isEqualTo("service:job-b");
    assertThat(identity.providerAuthentication(job).getName()).isEqualTo("job-b");
    assertThat(JwtIdentity.isService(auth, JwtIdentity.clients("job-b"))).isTrue();
    // isService accepts the result of authentication for job-b but not the result of convert for
    // the same token.
    assertThat(JwtIdentity.isService(identity.convert(job), JwtIdentity.clients("job-b"))).isFalse();
    assertThat(auth.getAuthorities()).extracting("authority").containsExactly("ROLE_Operator");

    // A user token whose scp holds access_as_user is named user: plus its oid and passes the
    // validator.
    var user = jwt(Map.of("azp", "web", "oid", "u1", "scp", "read access_as_user"));
    assertThat(identity.identity(user)).isEqualTo("user:u1");
    assertThat(identity.jobClient(user)).isNull();
    assertThat(identity.validator().validate(user).hasErrors()).isFalse();
  }

  @Test
  void refusesTokensWithoutAUserIdentity() {
    // Both tokens must fail identity: one has a scope without access_as_user, the other an
    // unlisted azp and no oid.
    var noScope = jwt(Map.of("azp", "web", "oid", "u1", "scp", "read"));
    var noUser = jwt(Map.of("azp", "job-c"));
    assertThatThrownBy(() -> identity.identity(noScope)).isInstanceOf(InvalidBearerTokenException.class);
    assertThatThrownBy(() -> identity.identity(noUser)).isInstanceOf(InvalidBearerTokenException.class);
    assertThat(identity.validator().validate(noUser).hasErrors()).isTrue();
    // Other user claims need no scope.
    assertThat(new JwtIdentity("roles", "sub", "").identity(jwt(Map.of("sub", "s1")))).isEqualTo("user:s1");
  }

  @Test
  void higherRolesIncludeLowerOnes() {
    // SqlAuthor expands to itself plus Editor, ValueReader and Viewer, in sorted order; SCOPE_x
    // adds nothing.
    assertThat(TdpRoles.effectiveRoles(AuthorityUtils.createAuthorityList("ROLE_SqlAuthor", "SCOPE_x")))
        .containsExactly("Editor", "SqlAuthor", "ValueReader", "Viewer");
    var admin = new JwtAuthenticationToken(jwt(Map.of("sub", "a")),
        AuthorityUtils.createAuthorityList("ROLE_Admin"), "a");
    assertThat(TdpRoles.ALL).allMatch(role -> TdpRoles.has(admin, role));
    var approver = new JwtAuthenticationToken(jwt(Map.of("sub", "a")),
        AuthorityUtils.createAuthorityList("ROLE_Approver"), "a");
    assertThat(TdpRoles.has(approver, TdpRoles.VIEWER)).isTrue();
    assertThat(TdpRoles.has(approver, TdpRoles.EDITOR)).isFalse();
    // A null authentication has no role.
    assertThat(TdpRoles.has(null, TdpRoles.VIEWER)).isFalse();
  }
}
