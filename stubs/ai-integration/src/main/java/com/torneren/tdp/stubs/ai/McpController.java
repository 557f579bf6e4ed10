package com.torneren.tdp.stubs.ai;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The MCP endpoint over Streamable HTTP without sessions: one JSON-RPC message a POST, answered as JSON;
 * notifications and responses are accepted with 202; there is no server-sent event stream, so GET is 405. A request
 * with an {@code Origin} outside {@code TDP_AI_ALLOWED_ORIGINS} (default: the Workbench address) is refused with 403.
 */
@RestController
class McpController {

  /** The protocol versions this server speaks, newest first. */
  private static final List<String> VERSIONS = List.of("2025-11-25", "2025-06-18", "2025-03-26");

  private final JsonMapper json = JsonMapper.builder().build();
  private final List<String> allowedOrigins;

  McpController(@Value("${tdp.ai.allowed-origins}") String allowedOrigins) {
    this.allowedOrigins = Arrays.stream(allowedOrigins.split(",")).map(String::strip)
        .map(origin -> origin.replaceAll("/+$", "")).filter(origin -> !origin.isEmpty()).toList();
  }

  @GetMapping("/mcp")
  ResponseEntity<Void> stream() {
    return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).allow(HttpMethod.POST).build();
  }

  @PostMapping("/mcp")
  ResponseEntity<Object> message(@RequestBody(required = false) String body,
      @RequestHeader(value = "Origin", required = false) String origin,
      @RequestHeader(value = "MCP-Protocol-Version", required = false) String version) {
    // A browser page of another origin must not reach the server (DNS rebinding).
    if (origin != null && !allowedOrigins.contains(origin.replaceAll("/+$", ""))) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }
    if (version != null && !VERSIONS.contains(version)) {
      return error(HttpStatus.BAD_REQUEST, null, -32600, "Unsupported MCP-Protocol-Version " + version);
    }
    JsonNode message;
    try {
      message = json.readTree(body == null ? "" : body);
    } catch (JacksonException unreadable) {
      return error(HttpStatus.BAD_REQUEST, null, -32700, "Parse error");
    }
    if (message == null || !message.isObject() || !"2.0".equals(message.path("jsonrpc").asString(""))) {
      return error(HttpStatus.BAD_REQUEST, null, -32600, "Invalid request");
    }
    JsonNode id = message.get("id");
    // A notification (no id) or a response to the server (no method) needs no answer.
    if (id == null || !message.hasNonNull("method")) {
      return ResponseEntity.accepted().build();
    }
    String method = message.path("method").asString("");
    Object result = switch (method) {
      case "initialize" -> initialize(message.path("params").path("protocolVersion").asString(""));
      case "ping" -> Map.of();
      case "tools/list" -> Map.of("tools", List.of());
      default -> null;
    };
    if (result == null) {
      return error(HttpStatus.OK, id, -32601, "Method not found: " + method);
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("jsonrpc", "2.0");
    answer.put("id", id);
    answer.put("result", result);
    return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(answer);
  }

  /** Answers with the client's version when this server speaks it, otherwise with its newest. */
  private static Map<String, Object> initialize(String requested) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("protocolVersion", VERSIONS.contains(requested) ? requested : VERSIONS.getFirst());
    result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
    result.put("serverInfo", Map.of("name", "tdp-ai-integration", "version", "1.0.0-SNAPSHOT"));
    return result;
  }

  private static ResponseEntity<Object> error(HttpStatus status, JsonNode id, int code, String text) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("jsonrpc", "2.0");
    answer.put("id", id);
    answer.put("error", Map.of("code", code, "message", text));
    return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(answer);
  }
}
