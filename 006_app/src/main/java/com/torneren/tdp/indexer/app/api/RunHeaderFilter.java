package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.security.JwtIdentity;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.security.autoconfigure.web.servlet.SecurityFilterProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Records each API request of a peer service in the run carried by the TDP-Run header. The
 * service identity keeps other traffic out. A request that fails still counts.
 */
final class RunHeaderFilter extends OncePerRequestFilter {
  private final Metrics metrics;
  private final Set<String> peerClients;

  RunHeaderFilter(Metrics metrics, Set<String> peerClients) {
    this.metrics = metrics;
    this.peerClients = peerClients;
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    var root = RunRef.parse(request.getHeader("TDP-Run"));
    if (root.isEmpty() || !JwtIdentity.isService(request.getUserPrincipal(), peerClients)) {
      chain.doFilter(request, response);
      return;
    }
    MetricRun run = metrics.serve(root.orElseThrow());
    if (!run.recording()) {
      chain.doFilter(request, response);
      return;
    }
    Instant started = Instant.now();
    long nanos = System.nanoTime();
    // Starts as true so that an exception thrown by the chain, which skips the status check, still
    // records the request as failed.
    boolean failed = true;
    try (var scope = MetricScope.enter(run)) {
      chain.doFilter(request, response);
      // Only a 5xx status counts as failure, so 4xx responses are recorded as successful.
      failed = response.getStatus() >= 500;
    } finally {
      // Read in finally, after the chain, because Spring MVC sets this attribute during handler
      // mapping. A request that never matched a handler has none and is not recorded.
      Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
      if (pattern != null) {
        record(run, request.getMethod(), pattern.toString(), started, System.nanoTime() - nanos, failed);
      }
    }
  }

  private static void record(
      MetricRun run, String method, String pattern, Instant at, long nanos, boolean failed) {
    // Keys use the route template rather than the raw path. A GET on /api/v1/scans/{runId} becomes
    // the part "GET /api/v1/scans/{runId}", so every run id shares one step key.
    if (!pattern.startsWith("/api/v1/")) {
      return;
    }
    StepKey key;
    try {
      key = StepKey.of("API", "REQUEST").part(method + " " + pattern);
    } catch (IllegalArgumentException invalidPattern) {
      return;
    }
    run.record(key, new Measure(at, nanos, null, null, failed));
  }

  @Configuration(proxyBeanMethods = false)
  @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
  static class Registration {
    @Bean
    FilterRegistrationBean<RunHeaderFilter> runHeaderFilter(
        @Lazy Metrics metrics,
        SecurityFilterProperties security,
        @Value("${tdp.metrics.peer-clients:tdp-designer-jobs,tdp-provisioner-jobs}") String peerClients) {
      var registration = new FilterRegistrationBean<>(
          new RunHeaderFilter(metrics, JwtIdentity.clients(peerClients)));
      // One after the security filter's order, so the user principal is already set when the
      // identity check runs.
      registration.setOrder(security.getOrder() + 1);
      registration.addUrlPatterns("/api/v1/*");
      return registration;
    }
  }
}
