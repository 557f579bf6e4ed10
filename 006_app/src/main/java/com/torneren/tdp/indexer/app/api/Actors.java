package com.torneren.tdp.indexer.app.api;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

final class Actors {

    private Actors() {
    }

    /** The acting user's name from the JWT, or "system" without one. */
    static String current() {
        // Any other authentication type, or none, yields "system", the actor the startup dev-mode
        // audit also records.
        return SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken jwt ? jwt.getName() : "system";
    }
}
