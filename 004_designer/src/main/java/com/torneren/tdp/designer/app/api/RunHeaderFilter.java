/*
 * Times API requests that peer services make under a run and adds each one to that run's metrics.
 * The filter parses the TDP-Run header, checks the principal against the peer clients, and asks
 * Metrics for the run, passing through unmeasured if it is not recording. Measured calls run
 * inside a MetricScope for the run. Each is keyed by HTTP method and matched route pattern, so
 * calls to one endpoint with different ids share a key.
 */
package com.torneren.tdp.designer.app.api;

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
 * Records each /api/v1 call made by a peer service under the run named in the TDP-Run header.
 * Runs after the security filter.
 */
final class RunHeaderFilter extends OncePerRequestFilter {
    private final Metrics metrics;
    private final Set<String> peerClients;

    RunHeaderFilter(final Metrics metrics, final Set<String> peerClients) {
        this.metrics = metrics;
        this.peerClients = peerClients;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        final var root = RunRef.parse(request.getHeader("TDP-Run"));
        // A header that parses to empty, or a caller outside the peer clients, leaves the request
        // unmeasured.
        if (root.isEmpty() || !JwtIdentity.isService(request.getUserPrincipal(), peerClients)) {
            chain.doFilter(request, response);
            return;
        }
        // orElseThrow cannot throw here, because the empty case already returned above.
        final var run = metrics.serve(root.orElseThrow());
        if (!run.recording()) {
            chain.doFilter(request, response);
            return;
        }
        final var started = Instant.now();
        final var nanos = System.nanoTime();
        // failed starts as true so that an exception from the chain, which skips the status read,
        // is still recorded as a failure; after a normal return only a 5xx status counts.
        var failed = true;
        // Try-with-resources closes the scope before the finally block runs, so the scope covers
        // only the downstream chain.
        try (var ignored = MetricScope.enter(run)) {
            chain.doFilter(request, response);
            failed = response.getStatus() >= 500;
        } finally {
            // Counted only for a call that reached a handler.
            final var pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            if (pattern != null) {
                record(run, request.getMethod(), pattern.toString(), started, System.nanoTime() - nanos, failed);
            }
        }
    }

    private static void record(final MetricRun run, final String method, final String pattern,
                               final Instant at, final long nanos, final boolean failed) {
        // The pattern comes from the handler mapping rather than the filter's URL mapping, so a
        // matched pattern outside /api/v1/ is dropped here.
        if (!pattern.startsWith("/api/v1/")) {
            return;
        }
        final StepKey key;
        // The key part looks like "GET /api/v1/plans/{planId}/versions"; if StepKey rejects it,
        // the measure is dropped instead of failing the request.
        try {
            key = StepKey.of("API", "REQUEST").part(method + " " + pattern);
        } catch (final IllegalArgumentException invalidPattern) {
            return;
        }
        run.record(key, new Measure(at, nanos, null, null, failed));
    }

    /**
     * Registers the filter for /api/v1 paths, just after the security filter.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class Registration {
        /**
         * Metrics is injected lazily, so building the filter does not create the metrics bean up
         * front. Order security+1 places the filter right after the security filter, and the
         * default peer clients apply when the property is unset.
         */
        @Bean
        FilterRegistrationBean<RunHeaderFilter> runHeaderFilter(
                @Lazy final Metrics metrics, final SecurityFilterProperties security,
                @Value("${tdp.metrics.peer-clients:tdp-designer-jobs,tdp-provisioner-jobs}")
                final String peerClients) {
            final var bean = new FilterRegistrationBean<>(
                    new RunHeaderFilter(metrics, JwtIdentity.clients(peerClients)));
            bean.setOrder(security.getOrder() + 1);
            bean.addUrlPatterns("/api/v1/*");
            return bean;
        }
    }
}
