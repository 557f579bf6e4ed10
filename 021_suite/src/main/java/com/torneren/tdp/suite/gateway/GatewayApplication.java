/*
 * Starts the gateway and adds two pieces of shared wiring. A Peers bean, built from environment
 * settings, tells forwarding code where each component listens and how long to wait for it. A
 * response advice turns a request attribute into a no-store header. A handler opts in by setting
 * that attribute before it returns; the advice reads it just before the body is serialized, so
 * only that response is marked.
 */
package com.torneren.tdp.suite.gateway;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.convert.DurationUnit;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * The gateway that {@code tdp gateway} hosts: the Workbench's only backend, which serves login,
 * setup and status itself and forwards the component APIs to their loopback peers.
 *
 * <p>The scan stays in this package. The setup store keeps its own persistence context
 * ({@code SetupPersistence}), opened by {@link SetupController}, so the gateway has no data source
 * of its own.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class GatewayApplication {

    /** A component service the gateway forwards to; {@code url} is its loopback base address. */
    public record Peer(String url) {
    }

    /**
     * The forwarded services and how long the gateway waits for their answer. A designer release
     * check may take longer than any other call, so it has its own limit.
     */
    public record Peers(Peer indexer, Peer designer, Peer provisioner,
                        Duration responseTimeout, Duration releaseCheckTimeout) {

        /** The peer serving the path prefix, or null for anything else. */
        public Peer of(String service) {
            // Maps a service name to its peer; an unknown name yields null, which the caller must
            // handle. A null name throws NullPointerException, as a switch on a null String does.
            return switch (service) {
                case "indexer" -> indexer;
                case "designer" -> designer;
                case "provisioner" -> provisioner;
                default -> null;
            };
        }
    }

    /**
     * The supervisor passes the peer addresses and the optional timeouts in the environment. A
     * timeout without a unit counts in seconds.
     */
    @Bean
    Peers peers(@Value("${TDP_INDEXER_URL:http://127.0.0.1:18092}") String indexer,
                @Value("${TDP_DESIGNER_URL:http://127.0.0.1:18094}") String designer,
                @Value("${TDP_PROVISIONER_URL:http://127.0.0.1:18093}") String provisioner,
                @Value("${TDP_GATEWAY_RESPONSE_TIMEOUT:60s}") @DurationUnit(ChronoUnit.SECONDS) Duration response,
                @Value("${TDP_GATEWAY_RELEASE_CHECK_TIMEOUT:5m}") @DurationUnit(ChronoUnit.SECONDS)
                Duration releaseCheck) {
        // The addresses are wrapped exactly as configured, without any check.
        return new Peers(new Peer(indexer), new Peer(designer), new Peer(provisioner), response, releaseCheck);
    }

    /**
     * Marks a JSON answer {@code no-store} when its handler set the {@code tdp.no-cache} request
     * attribute, before the body is written.
     */
    @ControllerAdvice
    static class NoCache implements ResponseBodyAdvice<Object> {
        /**
         * A handler must store Boolean.TRUE; any other value, including the string "true", leaves
         * caching as it is.
         */
        static final String ATTRIBUTE = "tdp.no-cache";

        @Override
        public boolean supports(MethodParameter returnType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
            // Applies to every handler and converter, so the attribute check runs for every body
            // this advice sees.
            return true;
        }

        @Override
        public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType,
                                      Class<? extends HttpMessageConverter<?>> converterType,
                                      ServerHttpRequest request, ServerHttpResponse response) {
            // Only servlet requests are inspected, so any other request type never gets the
            // header.
            if (request instanceof ServletServerHttpRequest servlet
                    && Boolean.TRUE.equals(servlet.getServletRequest().getAttribute(ATTRIBUTE))) {
                response.getHeaders().setCacheControl("no-store");
            }
            // The body passes through unchanged; only the headers can change.
            return body;
        }
    }
}
