package com.torneren.tdp.designer.app.security;

import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import java.util.Set;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/** Access to the signed-in caller's token and roles. */
public final class Roles {

    private Roles() {}

    /**
     * The roles claim is fixed to "roles" here, whatever tdp.security.roles-claim is set to.
     */
    static String identity(Jwt jwt, String userClaim, Set<String> jobClients) {
        return new JwtIdentity("roles", userClaim, jobClients).identity(jwt);
    }

    /** The stable identifier of the signed-in caller. */
    public static String caller() {
        // Throws IllegalStateException when no JWT caller is signed in.
        return token().getName();
    }

    /** The signed-in caller's token issuer: the raw {@code iss} claim, which need not be a URL. */
    public static String issuer() {
        // Unlike caller(), this returns null instead of throwing when no JWT caller is signed in.
        if (SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken token) {
            return token.getToken().getClaimAsString("iss");
        }
        return null;
    }

    /** The calling client application, or {@code "api"} when the token names none. */
    public static String application() {
        String client = JwtIdentity.client(token().getToken());
        return client == null ? "api" : client;
    }

    public static boolean has(String role) {
        return TdpRoles.has(SecurityContextHolder.getContext().getAuthentication(), role);
    }

    /**
     * Only JWT authentication counts. Any other kind, or none, throws.
     */
    private static JwtAuthenticationToken token() {
        if (SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken token) {
            return token;
        }
        throw new IllegalStateException("No signed-in caller");
    }
}
