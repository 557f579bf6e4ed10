/*
 * Relays GET and POST calls on the MCP paths to a loopback service on port 18095 when
 * tdp.ai.enabled is true. It caps the body, copies a fixed set of headers each way, and streams
 * the upstream body back.
 */
package com.torneren.tdp.suite.gateway;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RestController;

/** Relays MCP requests to the local AI add-on and streams its response back. */
@RestController
public class McpProxyController implements McpProxyApi {

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long MAX_REQUEST_BYTES = 1024 * 1024L;
    private final Environment env;
    /**
     * Redirects are not followed, so an upstream 3xx status reaches the client as is.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    public McpProxyController(Environment env) {
        this.env = env;
    }

    @Override
    public void mcp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unset defaults to false, so the paths answer 404 unless the add-on is enabled.
        if (!env.getProperty("tdp.ai.enabled", Boolean.class, false)) {
            response.setStatus(404);
            return;
        }
        // A body that declares its size is rejected early; an unknown length (-1) passes to the
        // read check below.
        if (request.getContentLengthLong() > MAX_REQUEST_BYTES) {
            response.setStatus(413);
            return;
        }
        // Reading limit + 1 bytes detects oversize without Content-Length: exactly 1,048,576 bytes
        // passes, 1,048,577 gets 413.
        byte[] body = request.getInputStream().readNBytes((int) MAX_REQUEST_BYTES + 1);
        if (body.length > MAX_REQUEST_BYTES) {
            response.setStatus(413);
            return;
        }
        // getRequestURI excludes the query string, so only the path is forwarded.
        HttpRequest.Builder upstream = HttpRequest
                .newBuilder(URI.create("http://127.0.0.1:18095" + request.getRequestURI()))
                .timeout(Duration.ofSeconds(90));
        // Only these five headers go upstream; cookies and all others are dropped.
        for (String h : List.of("Authorization", "Accept", "Content-Type",
                "MCP-Protocol-Version", "Origin")) {
            String value = request.getHeader(h);
            if (value != null) {
                upstream.header(h, value);
            }
        }
        HttpResponse<InputStream> result = http.send(upstream
            .method(request.getMethod(), HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        // The try closes the upstream stream after copying.
        try (InputStream input = result.body()) {
            response.setStatus(result.statusCode());
            // Only these three headers return to the client.
            for (String h : List.of("Content-Type", "WWW-Authenticate", "Allow")) {
                result.headers().firstValue(h).ifPresent(v -> response.setHeader(h, v));
            }
            input.transferTo(response.getOutputStream());
        }
    }
}
