/*
 * Forwards authenticated requests sent to /{service}/... on to the loopback peer for that service.
 * The service prefix is removed and the caller's JWT is passed on as a bearer token. The upstream
 * status, headers and body are streamed back. Hop-by-hop and credential headers are dropped in
 * both directions. Designer source-change resolutions get a gateway request id and a timing log,
 * and release-check GETs get their own timeout. Connect failures and timeouts become JSON error
 * bodies, but only while the response is still uncommitted.
 */
package com.torneren.tdp.suite.gateway;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.json.JsonMapper;

@RestController
public final class ProxyController implements ProxyApi {
  private static final Logger LOG = LoggerFactory.getLogger(ProxyController.class);
  private static final JsonMapper JSON = new JsonMapper();

  /**
   * matches() needs the whole path, so /api/v1/plans/p1/release-check matches but a longer path
   * under it does not.
   */
  private static final Pattern RELEASE_CHECK =
      Pattern.compile("/api/v1/plans/[^/]+/release-check");

  private static final Pattern SOURCE_RESOLUTION =
      Pattern.compile("/api/v1/sources/[^/]+/changes/resolution");

  private static final String REQUEST_ID = "X-Request-ID";

  /**
   * Lower-case header names never copied either way. Authorization and cookies are dropped because
   * the gateway sets its own Authorization from the JWT. Lookups lower-case each name first.
   */
  private static final Set<String> HOP_HEADERS =
      Set.of(
          "connection",
          "keep-alive",
          "proxy-authenticate",
          "proxy-authorization",
          "te",
          "trailer",
          "transfer-encoding",
          "upgrade",
          "host",
          "content-length",
          "expect",
          "forwarded",
          "authorization",
          "x-csrf-token",
          "cookie",
          "set-cookie");
  private final GatewayApplication.Peers peers;
  /**
   * One client is shared by every request and closed in close(). Redirects are not followed, so
   * upstream Location headers reach the caller and are rewritten by publicLocation.
   */
  private final HttpClient client =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(3))
          .version(HttpClient.Version.HTTP_1_1)
          .followRedirects(HttpClient.Redirect.NEVER)
          .build();

  ProxyController(GatewayApplication.Peers peers) {
    this.peers = peers;
    for (GatewayApplication.Peer peer :
        List.of(peers.indexer(), peers.provisioner(), peers.designer())) {
      URI uri = URI.create(peer.url());
      if (!("http".equals(uri.getScheme())
          && "127.0.0.1".equals(uri.getHost())
          && uri.getRawQuery() == null
          && uri.getUserInfo() == null)) {
        throw new IllegalArgumentException("Gateway peers must use loopback HTTP URLs");
      }
    }
  }

  @Override
  public void forward(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String raw = request.getRequestURI();
    // For /designer/api/v1/x the second slash is at 9, giving service "designer". A URI with no
    // second slash, such as /designer, gives an empty service.
    int slash = raw.indexOf('/', 1);
    String service = slash < 0 ? "" : raw.substring(1, slash);
    GatewayApplication.Peer peer = peers.of(service);
    if (peer == null) {
      response.setStatus(404);
      return;
    }
    String prefix = "/" + service;
    // The path keeps its leading slash, so /designer/api/v1/x becomes /api/v1/x.
    String path = raw.substring(prefix.length());

    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // This check runs before the authentication check, so an unauthenticated call to a path
    // outside the API still gets 404 rather than 401.
    if (!(path.startsWith("/api/v1/") || path.equals("/openapi.yaml"))) {
      response.setStatus(404);
      return;
    }
    if (authentication instanceof JwtAuthenticationToken jwt) {
      String token = jwt.getToken().getTokenValue();
      String query = request.getQueryString();
      String method = request.getMethod();
      // Source change resolutions get a request id so they can be traced across the gateway.
      String requestId =
          service.equals("designer")
                  && method.equals("POST")
                  && SOURCE_RESOLUTION.matcher(path).matches()
              ? UUID.randomUUID().toString()
              : null;
      Duration timeout =
          service.equals("designer")
                  && method.equals("GET")
                  && RELEASE_CHECK.matcher(path).matches()
              ? peers.releaseCheckTimeout()
              : peers.responseTimeout();
      HttpRequest.Builder upstream =
          HttpRequest.newBuilder(URI.create(peer.url() + path + (query == null ? "" : "?" + query)))
              .timeout(timeout)
              .header("Authorization", "Bearer " + token);
      // A fresh mutable copy, so adding the request id does not change HOP_HEADERS.
      Set<String> skipped = skipped(request.getHeader("Connection"));
      // Any caller-supplied X-Request-ID is skipped, and the gateway's id replaces it upstream and
      // is echoed to the caller.
      if (requestId != null) {
        skipped.add(REQUEST_ID.toLowerCase(Locale.ROOT));
        upstream.setHeader(REQUEST_ID, requestId);
        response.setHeader(REQUEST_ID, requestId);
      }
      for (String name : Collections.list(request.getHeaderNames())) {
        if (skipped.contains(name.toLowerCase(Locale.ROOT))
            || name.toLowerCase(Locale.ROOT).startsWith("x-forwarded-")
            || name.toLowerCase(Locale.ROOT).startsWith("x-tdp-")) continue;
        for (String value : Collections.list(request.getHeaders(name))) {
          upstream.header(name, value);
        }
      }
      // The servlet input stream is opened only when the client sends the body. IOException is
      // wrapped because the supplier cannot throw checked exceptions.
      upstream.method(
          method,
          HttpRequest.BodyPublishers.ofInputStream(
              () -> {
                try {
                  return request.getInputStream();
                } catch (IOException e) {
                  throw new UncheckedIOException(e);
                }
              }));
      long started = System.nanoTime();
      String failure = null;
      try {
        HttpResponse<InputStream> result =
            client.send(upstream.build(), HttpResponse.BodyHandlers.ofInputStream());
        response.setStatus(result.statusCode());
        // Response headers are filtered against the upstream's own Connection list. The upstream
        // X-Request-ID is dropped when the gateway already set one at 132.
        Set<String> ignored =
            skipped(result.headers().firstValue("Connection").orElse(null));
        if (requestId != null) ignored.add(REQUEST_ID.toLowerCase(Locale.ROOT));
        result
            .headers()
            .map()
            .forEach(
                (name, values) -> {
                  if (ignored.contains(name.toLowerCase(Locale.ROOT))) return;
                  values.forEach(
                      value -> {
                        boolean location =
                            name.equalsIgnoreCase("Location")
                                || name.equalsIgnoreCase("Content-Location");
                        response.addHeader(
                            name,
                            location ? publicLocation(value, prefix, peer.url()) : value);
                      });
                });
        // The body is copied after the status and headers. Once bytes are flushed the response is
        // committed, and the catch blocks can no longer replace it with an error body.
        try (InputStream body = result.body()) {
          body.transferTo(response.getOutputStream());
        }
      } catch (HttpConnectTimeoutException e) {
        failure = "UPSTREAM_UNAVAILABLE";
        if (!response.isCommitted()) upstreamUnavailable(response, service, requestId);
      } catch (HttpTimeoutException e) {
        failure = "UPSTREAM_TIMEOUT";
        if (!response.isCommitted()) {
          upstreamError(
              response,
              504,
              new UpstreamError(
                  "UPSTREAM_TIMEOUT",
                  service,
                  service + " took too long to respond."),
              requestId);
        }
      } catch (IOException e) {
        // Also covers failures while copying the body, when the response is often already
        // committed.
        failure = "UPSTREAM_UNAVAILABLE";
        if (!response.isCommitted()) upstreamUnavailable(response, service, requestId);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so callers further up still see the interruption.
        failure = "INTERRUPTED";
        Thread.currentThread().interrupt();
        if (!response.isCommitted()) response.setStatus(503);
      } finally {
        if (requestId != null) {
          long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
          int status = response.getStatus();
          // Only slow, failed or error results are logged. For example, 1200 ms with status 200 is
          // logged, while 300 ms with 200 is not.
          if (elapsed >= 1000 || status >= 400 || failure != null) {
            LOG.info(
                "event=source_change_resolution_proxy request_id={} status={} reason={} elapsed_ms={}",
                requestId,
                status,
                failure,
                elapsed);
          }
        }
      }
      return;
    }
    // Reached when the authentication is not a JwtAuthenticationToken, including when there is
    // none.
    response.setStatus(401);
  }

  private static void upstreamUnavailable(
      HttpServletResponse response, String service, String requestId) throws IOException {
    upstreamError(
        response,
        502,
        new UpstreamError(
            "UPSTREAM_UNAVAILABLE", service, "The gateway could not reach " + service + "."),
        requestId);
  }

  private static void upstreamError(
      HttpServletResponse response, int status, UpstreamError error, String requestId)
      throws IOException {
    // reset clears any status and headers set earlier, including X-Request-ID, which is why that
    // header is set again. Callers check isCommitted first because reset fails on a committed
    // response.
    response.reset();
    if (requestId != null) response.setHeader(REQUEST_ID, requestId);
    response.setStatus(status);
    response.setContentType("application/json");
    response.setHeader("Cache-Control", "no-store");
    JSON.writeValue(response.getOutputStream(), error);
  }

  private record UpstreamError(String code, String service, String message) {}

  /**
   * For "keep-alive, X-Foo" the set gains "keep-alive" and "x-foo" besides HOP_HEADERS.
   */
  private static Set<String> skipped(String connection) {
    HashSet<String> result = new HashSet<>(HOP_HEADERS);
    if (connection != null) {
      for (String name : connection.split(",")) {
        result.add(name.strip().toLowerCase(Locale.ROOT));
      }
    }
    return result;
  }

  static String publicLocation(String value, String prefix, String peer) {
    if (value.startsWith("/") && !value.startsWith("//")) return prefix + value;
    if (value.startsWith(peer + "/")) return prefix + value.substring(peer.length());
    return value;
  }

  @PreDestroy
  public void close() {
    // Releases the shared client's resources when the bean is destroyed.
    client.close();
  }
}
