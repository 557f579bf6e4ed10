/*
 * Documents the MCP relay paths for the OpenAPI contract, leaving authentication to the add-on.
 */
package com.torneren.tdp.suite.gateway;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/** Declares the optional MCP paths that the gateway relays to the AI add-on. */
public interface McpProxyApi {

    /**
     * These three paths are exactly the Order(0) security chain's matcher, which permits every
     * request on them without authenticating it.
     */
    @Operation(summary = "Optional MCP endpoint",
            description = "The optional AI integration checks the bearer token itself. "
                    + "The gateway passes the request unchanged.")
    @RequestMapping(value = {"/mcp",
            "/.well-known/oauth-protected-resource",
            "/.well-known/oauth-protected-resource/mcp"},
            method = {RequestMethod.GET, RequestMethod.POST})
    void mcp(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
