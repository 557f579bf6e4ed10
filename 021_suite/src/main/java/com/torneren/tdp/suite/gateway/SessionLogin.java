/*
 * Signs browsers in through an OpenID Connect authorization-code flow with PKCE against a single
 * client registration, then keeps each signed-in session's provider access token current. The
 * constructor validates the login properties and builds the registration, the token clients and an
 * authorized-client manager. `configure` plugs these into Spring Security's `oauth2Login`. The
 * filter from `sessionTokens` runs on non-public browser requests: it enforces absolute and idle
 * deadlines kept in session attributes, refreshes the token through the manager, decodes it, and
 * swaps the security context for the identity derived from it. `logout` can revoke the refresh
 * token and build the provider's end-session URL before `end` clears the session, the context and
 * the cookie.
 */
package com.torneren.tdp.suite.gateway;

import com.torneren.tdp.oauth2client.PrivateKeyJwt;
import com.torneren.tdp.shared.security.JwtIdentity;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.RestClientRefreshTokenTokenResponseClient;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.web.HttpSessionOAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestCustomizers;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

@Component
@ConditionalOnProperty("tdp.login.issuer")
final class SessionLogin {

    /**
     * Registration id. It is used for client lookups and is built into the public authorization
     * and callback paths.
     */
    static final String CLIENT = "workbench";
    /**
     * Session attribute holding the path to return to after sign-in. The success handler reads it,
     * passes it through `safeNext`, and removes it.
     */
    static final String NEXT = SessionLogin.class.getName() + ".next";
    /**
     * Session attribute holding the absolute deadline in epoch milliseconds. It is set once at
     * sign-in to now plus `maxAge` and is never extended by activity.
     */
    static final String EXPIRES = SessionLogin.class.getName() + ".expires";
    /**
     * Session attribute holding the epoch milliseconds of the last request that was not a
     * background poll. The idle check compares against it.
     */
    static final String LAST_ACTIVITY = SessionLogin.class.getName() + ".lastActivity";
    /**
     * Request attribute that keeps the original login token after the filter replaces the security
     * context with the JWT identity. `logout` needs it to find the stored client and the ID token.
     */
    static final String LOGIN = SessionLogin.class.getName() + ".login";
    private static final Logger LOG = LoggerFactory.getLogger(SessionLogin.class);
    /**
     * Matched exactly against the path within the application, so a trailing slash or a deeper
     * path under one of these is still filtered.
     */
    private static final Set<String> PUBLIC = Set.of(
        "/api/v1/health", "/api/v1/login", "/api/v1/login/start",
        "/oauth2/authorization/" + CLIENT, "/login/oauth2/code/" + CLIENT);

    /**
     * Origin with trailing slashes stripped. It prefixes every redirect and the registered
     * callback URI.
     */
    private final String workbench;
    private final Duration maxAge;
    /**
     * Must agree with the Workbench URL scheme. It is applied to the cleared session cookie in
     * `end`.
     */
    private final boolean secure;
    private final String endSession;
    private final String revocation;
    /**
     * Non-null only when `private_key_jwt` is selected and a revocation URI is configured. When it
     * is null, `revoke` falls back to basic authentication with the client secret.
     */
    private final Converter<AbstractOAuth2AuthorizationGrantRequest, MultiValueMap<String, String>> revocationAssertion;
    private final ClientRegistration registration;
    private final RestClientAuthorizationCodeTokenResponseClient codeTokens;
    private final InMemoryClientRegistrationRepository clients;
    /**
     * Keeps authorized clients in the HTTP session. Sign-in, the manager and `logout` share this
     * one instance, so tokens stored at sign-in are found on later requests.
     */
    private final HttpSessionOAuth2AuthorizedClientRepository authorized =
        new HttpSessionOAuth2AuthorizedClientRepository();
    private final DefaultOAuth2AuthorizedClientManager manager;
    private final JwtDecoder decoder;
    private final JwtIdentity identity;
    private final RestClient rest = RestClient.create();

    SessionLogin(Environment env, JwtDecoder decoder, JwtIdentity identity) {
        this.decoder = decoder;
        this.identity = identity;
        // `origin` throws for anything that is not a bare http or https origin.
        workbench = origin(env.getRequiredProperty("tdp.login.workbench-url"));
        secure = env.getProperty("server.servlet.session.cookie.secure", Boolean.class, true);
        // The cookie flag defaults to true, so an http Workbench URL only starts if the property
        // is explicitly false.
        if (secure != workbench.startsWith("https://")) {
            throw new IllegalArgumentException("Login cookie security must match the Workbench URL");
        }
        maxAge = env.getProperty("tdp.login.max-age", Duration.class, Duration.ofHours(8));
        // Defaults to eight hours. For example, PT8H passes while PT9H or PT0S throws.
        if (maxAge.isNegative() || maxAge.isZero() || maxAge.compareTo(Duration.ofHours(8)) > 0) {
            throw new IllegalArgumentException("Login maximum age must be positive and at most eight hours");
        }
        endSession = env.getProperty("tdp.login.end-session-uri", "");
        revocation = env.getProperty("tdp.login.revocation-uri", "");
        // Only the exact value `private_key_jwt` selects certificate authentication. A missing or
        // different value selects client secret basic, which then makes `client-secret` required.
        boolean certificate = "private_key_jwt".equals(
            env.getProperty("tdp.login.authentication-method"));
        registration = ClientRegistration.withRegistrationId(CLIENT)
            .clientId(env.getRequiredProperty("tdp.login.client-id"))
            .clientSecret(certificate ? null
                : env.getRequiredProperty("tdp.login.client-secret"))
            .clientAuthenticationMethod(certificate
                ? ClientAuthenticationMethod.PRIVATE_KEY_JWT
                : ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .redirectUri(workbench + "/gateway/login/oauth2/code/" + CLIENT)
            .scope(Arrays.stream(env.getProperty("tdp.login.scopes", "openid").split(","))
                .map(String::strip).filter(scope -> !scope.isEmpty()).toList())
            .issuerUri(env.getRequiredProperty("tdp.login.issuer"))
            .authorizationUri(env.getRequiredProperty("tdp.login.authorization-uri"))
            .tokenUri(env.getRequiredProperty("tdp.login.token-uri"))
            .jwkSetUri(env.getRequiredProperty("tdp.login.jwk-set-uri"))
            .userNameAttributeName("sub")
            .build();
        // Scopes are split on commas, stripped, and blanks dropped, so "openid, profile," yields
        // openid and profile. Without openid the login would not yield an OidcUser, which `logout`
        // relies on for `id_token_hint`.
        if (!registration.getScopes().contains("openid")) {
            throw new IllegalArgumentException("Login scopes must include openid");
        }
        // The manager shares `authorized` with login, so a refresh it performs replaces the stored
        // client in the session.
        clients = new InMemoryClientRegistrationRepository(registration);
        manager = new DefaultOAuth2AuthorizedClientManager(clients, authorized);
        codeTokens = new RestClientAuthorizationCodeTokenResponseClient();
        var refreshTokens = new RestClientRefreshTokenTokenResponseClient();
        if (certificate) {
            var key = Path.of(env.getRequiredProperty("tdp.login.private-key"));
            var cert = Path.of(env.getRequiredProperty("tdp.login.certificate"));
            // The code exchange and the refresh both add a client assertion built from the same
            // key and certificate files.
            codeTokens.addParametersConverter(PrivateKeyJwt.converter(key, cert));
            refreshTokens.addParametersConverter(PrivateKeyJwt.converter(key, cert));
            // The issuer URI is passed as an extra argument here only. The converter is built only
            // when revocation is configured.
            revocationAssertion = revocation.isBlank() ? null : PrivateKeyJwt.converter(
                key, cert, URI.create(registration.getProviderDetails().getIssuerUri()));
        } else {
            revocationAssertion = null;
        }
        // With a 30-second clock skew, a token is refreshed once it is within 30 seconds of
        // expiry. The authorization-code provider only returns an already stored client.
        manager.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder()
            .authorizationCode()
            .refreshToken(refresh -> refresh.clockSkew(Duration.ofSeconds(30))
                .accessTokenResponseClient(refreshTokens))
            .build());
    }

    /**
     * Case-insensitive match on the seven characters "Bearer ". For example, "bearer x" matches
     * but "Bearer" alone does not. Such requests bypass the session-token handling.
     */
    static boolean bearer(HttpServletRequest request) {
        var value = request.getHeader(HttpHeaders.AUTHORIZATION);
        return value != null && value.regionMatches(true, 0, "Bearer ", 0, 7);
    }

    /**
     * 36 characters of hex digits or dashes, the length of a textual UUID.
     */
    private static final Pattern FACTS_POLL = Pattern.compile(
        "/designer/api/v1/sources/[0-9a-fA-F-]{36}/facts");

    /**
     * Matches `system-status` for any method, but the facts path only for GET. Matching requests
     * do not refresh `LAST_ACTIVITY`.
     */
    private static boolean backgroundPoll(HttpServletRequest request) {
        String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        return "/api/v1/system-status".equals(path)
            || "GET".equals(request.getMethod()) && FACTS_POLL.matcher(path).matches();
    }

    /**
     * PKCE is added to each authorization request. Userinfo is never fetched, so the OidcUser is
     * built from ID token claims alone.
     */
    void configure(HttpSecurity http) throws Exception {
        var requests = new DefaultOAuth2AuthorizationRequestResolver(clients, "/oauth2/authorization");
        requests.setAuthorizationRequestCustomizer(OAuth2AuthorizationRequestCustomizers.withPkce());
        var users = new OidcUserService();
        users.setRetrieveUserInfo(request -> false);
        http.oauth2Login(login -> login
            .clientRegistrationRepository(clients)
            .authorizedClientRepository(authorized)
            .authorizationEndpoint(endpoint -> endpoint.authorizationRequestResolver(requests))
            .userInfoEndpoint(info -> info.oidcUserService(users))
            .tokenEndpoint(token -> token.accessTokenResponseClient(codeTokens))
            .successHandler((request, response, authentication) -> {
                // `getSession()` creates a session if none exists, so the deadlines below always
                // have a place to live.
                var session = request.getSession();
                // Falls back to "/" when no path was stored or the stored one is rejected.
                var next = safeNext((String) session.getAttribute(NEXT));
                session.removeAttribute(NEXT);
                session.setAttribute(LAST_ACTIVITY, System.currentTimeMillis());
                // Stamps both deadlines together. `EXPIRES` is fixed here, while `LAST_ACTIVITY`
                // moves with later requests.
                session.setAttribute(EXPIRES, Instant.now().plus(maxAge).toEpochMilli());
                response.sendRedirect(workbench + next);
            })
            .failureHandler((request, response, failure) -> {
                // Logs no failure detail and returns the browser to the Workbench sign-in page
                // with a fixed error code.
                LOG.warn("event=browser_signin_denied");
                response.sendRedirect(workbench + "/sign-in?loginError=signin_failed");
            }));
        // Spring's logout handling is disabled. Sign-out goes through this class's `logout` method
        // instead.
        http.logout(logout -> logout.disable());
    }

    OncePerRequestFilter sessionTokens() {
        return new OncePerRequestFilter() {
            @Override
            protected boolean shouldNotFilter(final HttpServletRequest request) {
                return PUBLIC.contains(UrlPathHelper.defaultInstance.getPathWithinApplication(request));
            }

            @Override
            protected void doFilterInternal(final HttpServletRequest request,
                    final HttpServletResponse response, final FilterChain chain)
                    throws ServletException, IOException {
                var context = SecurityContextHolder.getContext();
                // Only browser logins without a bearer header are handled. Bearer requests and
                // anonymous requests pass straight to the chain.
                if (!bearer(request) && context.getAuthentication() instanceof OAuth2AuthenticationToken login) {
                    var session = request.getSession(false);
                    if (session == null) {
                        // A login in the context without a session is dropped, so the request
                        // continues unauthenticated.
                        SecurityContextHolder.clearContext();
                    } else {
                        // Serializes the requests of one session, so two concurrent requests
                        // cannot both refresh the same token or race on the deadlines.
                        synchronized (WebUtils.getSessionMutex(session)) {
                            try {
                                var now = System.currentTimeMillis();
                                // A missing or non-Long `EXPIRES` counts as already expired.
                                if (!(session.getAttribute(EXPIRES) instanceof Long until) || until <= now) {
                                    throw new BadJwtException("Session reached its maximum age");
                                }
                                int idleSeconds = session.getMaxInactiveInterval();
                                // A non-positive interval disables the idle check, and so does a
                                // missing `LAST_ACTIVITY`. For example, with 1800 seconds and a
                                // last activity 1,800,000 ms ago, the difference reaches the limit
                                // and the session ends.
                                if (idleSeconds > 0 && session.getAttribute(LAST_ACTIVITY) instanceof Long last
                                        && now - last >= idleSeconds * 1000L) {
                                    throw new BadJwtException("Session reached its inactivity limit");
                                }
                                // Background polling must not keep a forgotten session alive.
                                if (!backgroundPoll(request)) {
                                    session.setAttribute(LAST_ACTIVITY, now);
                                }
                                // Returns the stored client, refreshed if near expiry. It throws
                                // `BadJwtException` when nothing is stored.
                                var client = authorize(login, request, response);
                                // `BadJwtException` is caught before the broader `JwtException`. A
                                // rejected token therefore ends the session, while an unreachable
                                // key set answers 503.
                                var jwt = decoder.decode(client.getAccessToken().getTokenValue());
                                var current = SecurityContextHolder.createEmptyContext();
                                current.setAuthentication(identity.convert(jwt));
                                SecurityContextHolder.setContext(current);
                                // Stored after the context swap, so only requests that passed all
                                // checks expose the login to `logout`.
                                request.setAttribute(LOGIN, login);
                            } catch (OAuth2AuthorizationException failure) {
                                // An unusable token response answers 503 and keeps the session.
                                // Any other authorization error, such as a rejected refresh token,
                                // ends the session and still lets the request continue
                                // unauthenticated.
                                if ("invalid_token_response".equals(failure.getError().getErrorCode())) {
                                    response.setStatus(503);
                                    return;
                                }
                                end(request, response);
                            } catch (BadJwtException invalid) {
                                end(request, response);
                            } catch (JwtException | RestClientException unavailable) {
                                // Stops the chain without touching the session, so a later request
                                // can retry once the provider is reachable.
                                response.setStatus(503);
                                return;
                            }
                        }
                    }
                }
                // Also reached after `end`, with an empty context.
                chain.doFilter(request, response);
            }
        };
    }

    private OAuth2AuthorizedClient authorize(OAuth2AuthenticationToken login,
            HttpServletRequest request, HttpServletResponse response) {
        // The request and response attributes let the session-backed repository load and save the
        // client for this browser.
        var client = manager.authorize(OAuth2AuthorizeRequest.withClientRegistrationId(CLIENT)
            .principal(login)
            .attribute(HttpServletRequest.class.getName(), request)
            .attribute(HttpServletResponse.class.getName(), response)
            .build());
        if (client == null) throw new BadJwtException("The session has no access token");
        return client;
    }

    /**
     * Returns the provider end-session URL, or null when no end-session URI is configured or the
     * filter did not record a login for this request. The local session is ended in every case.
     */
    String logout(HttpServletRequest request, HttpServletResponse response) {
        String url = null;
        if (request.getAttribute(LOGIN) instanceof OAuth2AuthenticationToken login) {
            var client = authorized.loadAuthorizedClient(CLIENT, login, request);
            // Revocation is attempted only when a refresh token exists and a revocation URI is
            // set. Its failure is logged and does not stop the logout.
            if (client != null && client.getRefreshToken() != null && !revocation.isBlank()) {
                revoke(client.getRefreshToken().getTokenValue());
            }
            if (!endSession.isBlank()) {
                var builder = UriComponentsBuilder.fromUriString(endSession)
                    .queryParam("client_id", registration.getClientId())
                    .queryParam("post_logout_redirect_uri", workbench + "/");
                // The hint is added only when the principal is an OidcUser.
                if (login.getPrincipal() instanceof OidcUser user) {
                    builder.queryParam("id_token_hint", user.getIdToken().getTokenValue());
                }
                // `encode()` percent-encodes the query values, including the ID token and the
                // redirect URI.
                url = builder.encode().build().toUriString();
            }
        }
        // Runs after the client was read from the session, because `end` invalidates that session.
        end(request, response);
        return url;
    }

    private void revoke(String token) {
        var form = new LinkedMultiValueMap<String, String>();
        form.add("token", token);
        form.add("token_type_hint", "refresh_token");
        try {
            // The anonymous grant request only carries the registration to the assertion
            // converter. `set` replaces any `client_id` the converter added, leaving a single
            // value.
            if (revocationAssertion != null) {
                var grant = new AbstractOAuth2AuthorizationGrantRequest(
                    registration.getAuthorizationGrantType(), registration) { };
                form.addAll(Objects.requireNonNull(revocationAssertion.convert(grant)));
                form.set("client_id", registration.getClientId());
            }
            rest.post().uri(URI.create(revocation))
                .headers(headers -> {
                    // The ID and secret are URL-encoded before being joined into the Basic header.
                    if (revocationAssertion == null) {
                        headers.setBasicAuth(
                            URLEncoder.encode(registration.getClientId(), StandardCharsets.UTF_8),
                            URLEncoder.encode(registration.getClientSecret(), StandardCharsets.UTF_8));
                    }
                })
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(form)
                .retrieve()
                .toBodilessEntity();
        } catch (RestClientException | OAuth2AuthorizationException failure) {
            // Logs neither the token nor the cause, so secrets stay out of the log.
            LOG.warn("event=refresh_token_revocation_failed");
        }
    }

    private void end(HttpServletRequest request, HttpServletResponse response) {
        var session = request.getSession(false);
        if (session != null) session.invalidate();
        SecurityContextHolder.clearContext();
        // An empty value with max age 0 tells the browser to delete the cookie. Path and Secure
        // must match the cookie as issued for the deletion to apply.
        var cookie = new Cookie("tdp_suite_session", "");
        cookie.setPath("/gateway");
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    String external(String path) { return workbench + path; }

    /**
     * Trailing slashes are stripped first, so an origin followed by "/" passes. Any path, query,
     * fragment or user info throws. A missing scheme becomes "null", which is rejected.
     */
    static String origin(String value) {
        var uri = URI.create(value.replaceAll("/+$", ""));
        if (!Set.of("http", "https").contains(String.valueOf(uri.getScheme()))
                || uri.getHost() == null || !uri.getRawPath().isEmpty()
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("The Workbench URL must be an origin");
        }
        return uri.toString();
    }

    static String safeNext(String next) {
        // Rejects values longer than 2048 characters, values not starting with "/", and
        // protocol-relative, gateway, sign-in, backslash or control-character paths. For example,
        // "//host" and "/gateway/x" both become "/".
        if (next == null || next.length() > 2048 || !next.startsWith("/")
            || next.startsWith("//") || next.startsWith("/gateway") || next.startsWith("/sign-in")
            || next.contains("\\") || next.chars().anyMatch(Character::isISOControl)) return "/";
        try {
            var uri = URI.create(next);
            // Also rejects values that change under normalization. For example, "/a/../b" becomes
            // "/", while "/projects?id=1" is kept.
            return uri.isAbsolute() || uri.getRawAuthority() != null || uri.getFragment() != null
                || !uri.normalize().equals(uri) ? "/" : next;
        } catch (IllegalArgumentException invalid) {
            return "/";
        }
    }
}
