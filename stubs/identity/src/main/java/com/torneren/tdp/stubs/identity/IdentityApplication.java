package com.torneren.tdp.stubs.identity;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.http.MediaType;

/**
 * Stand-in for the suite's sign-in provider ("Java demo sign-in"), for one installation on loopback. It is not part
 * of the product: OpenID discovery, JWKS, tokens, revocation and end-session come from Spring Authorization Server.
 * The clients are the suite's four, with the secrets the suite reads from the demo secrets directory; the job
 * clients carry the roles the suite's realm import gives them, the user carries Admin and the second user, the
 * approver of the two-person rules, Approver.
 */
@SpringBootApplication
public class IdentityApplication {

  /** The roles of the job clients, as the suite's realm import gives them. */
  static final Map<String, String> CLIENT_ROLES =
      Map.of("tdp-designer-jobs", "Auditor", "tdp-provisioner-jobs", "Viewer", "tdp-cli", "Admin");

  public static void main(String[] args) {
    SpringApplication.run(IdentityApplication.class, args);
  }

  @Bean
  @Order(1)
  SecurityFilterChain authorizationServer(HttpSecurity http) throws Exception {
    http.oauth2AuthorizationServer(server -> {
      http.securityMatcher(server.getEndpointsMatcher());
      server.oidc(Customizer.withDefaults());
    });
    http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated());
    http.exceptionHandling(exceptions -> exceptions.defaultAuthenticationEntryPointFor(
        new LoginUrlAuthenticationEntryPoint("/login"), new MediaTypeRequestMatcher(MediaType.TEXT_HTML)));
    return http.build();
  }

  @Bean
  @Order(2)
  SecurityFilterChain signIn(HttpSecurity http) throws Exception {
    http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated());
    http.formLogin(Customizer.withDefaults());
    return http.build();
  }

  @Bean
  AuthorizationServerSettings authorizationServerSettings(@Value("${tdp.identity.issuer}") String issuer) {
    return AuthorizationServerSettings.builder().issuer(issuer).build();
  }

  @Bean
  RegisteredClientRepository clients(@Value("${tdp.identity.secrets-directory}") Path secrets,
      @Value("${tdp.identity.workbench-url}") String workbench) throws IOException {
    PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
    List<RegisteredClient> clients = new ArrayList<>();
    for (String name : List.of("designer-jobs", "provisioner-jobs", "cli")) {
      clients.add(RegisteredClient.withId(UUID.randomUUID().toString())
          .clientId("tdp-" + name)
          .clientSecret(encoder.encode(secret(secrets, name)))
          .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
          .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
          .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
          .tokenSettings(TokenSettings.builder().accessTokenTimeToLive(Duration.ofMinutes(10)).build())
          .build());
    }
    clients.add(RegisteredClient.withId(UUID.randomUUID().toString())
        .clientId("tdp-workbench")
        .clientSecret(encoder.encode(secret(secrets, "workbench")))
        .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
        .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
        .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
        .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
        .redirectUri(workbench.replaceAll("/+$", "") + "/gateway/login/oauth2/code/workbench")
        .postLogoutRedirectUri(workbench.replaceAll("/+$", "") + "/")
        .scope(OidcScopes.OPENID).scope(OidcScopes.PROFILE).scope(OidcScopes.EMAIL)
        .clientSettings(ClientSettings.builder().requireProofKey(true).requireAuthorizationConsent(false).build())
        .build());
    return new InMemoryRegisteredClientRepository(clients);
  }

  /** The user with Admin and, when its password file is there, the second person, approver, with Approver
   * only (the role that approves plan versions and test requests). */
  @Bean
  UserDetailsService users(@Value("${tdp.identity.user}") String user,
      @Value("${tdp.identity.user-password-file}") Path passwordFile,
      @Value("${tdp.identity.approver-password-file}") Path approverPasswordFile) throws IOException {
    PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
    var users = new org.springframework.security.provisioning.InMemoryUserDetailsManager(User.withUsername(user)
        .password(encoder.encode(Files.readString(passwordFile).strip())).roles("Admin").build());
    if (Files.exists(approverPasswordFile)) {
      users.createUser(User.withUsername("approver")
          .password(encoder.encode(Files.readString(approverPasswordFile).strip())).roles("Approver").build());
    }
    return users;
  }

  /** Access tokens: the API audience, the client as azp, the roles claim, and the user's name. */
  @Bean
  OAuth2TokenCustomizer<JwtEncodingContext> tokens(@Value("${tdp.identity.audience}") String audience) {
    return context -> {
      if (!OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
        return;
      }
      String client = context.getRegisteredClient().getClientId();
      context.getClaims().audience(List.of(audience)).claim("azp", client);
      if (AuthorizationGrantType.CLIENT_CREDENTIALS.equals(context.getAuthorizationGrantType())) {
        context.getClaims().claim("roles", List.of(CLIENT_ROLES.get(client)));
      } else {
        context.getClaims().claim("preferred_username", context.getPrincipal().getName())
            .claim("roles", context.getPrincipal().getAuthorities().stream().map(GrantedAuthority::getAuthority)
                .filter(role -> role.startsWith("ROLE_")).map(role -> role.substring(5)).toList());
      }
    };
  }

  @Bean
  JWKSource<SecurityContext> keys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    var pair = generator.generateKeyPair();
    RSAKey key = new RSAKey.Builder((RSAPublicKey) pair.getPublic()).privateKey((RSAPrivateKey) pair.getPrivate())
        .keyID(UUID.randomUUID().toString()).build();
    return new ImmutableJWKSet<>(new JWKSet(key));
  }

  private static String secret(Path directory, String client) throws IOException {
    return Files.readString(directory.resolve("tdp.login." + client + ".client-secret")).strip();
  }
}
