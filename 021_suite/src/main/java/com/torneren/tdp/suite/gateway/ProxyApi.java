/*
 * Maps the service path prefixes to one forwarding method and hides them from the OpenAPI
 * contract.
 */
package com.torneren.tdp.suite.gateway;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/** Declares the raw routes while the gateway controller forwards each authorized request. */
@Hidden
public interface ProxyApi {
    /**
     * These prefixes need authentication in the main chain, and the setup gate answers 503 for
     * them until setup is business-ready.
     */
    @RequestMapping(value = { "/indexer/**", "/designer/**", "/provisioner/**" },
                    method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT,
               RequestMethod.PATCH, RequestMethod.DELETE })
    void forward(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
