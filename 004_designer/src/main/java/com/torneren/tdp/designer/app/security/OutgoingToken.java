/*
 * Picks the bearer token for outgoing calls: the signed-in caller's own JWT when there is one,
 * otherwise a client-credentials access token for the tdp-jobs registration. The job manager is
 * built lazily, once, under double-checked locking on a volatile field, and then shared by all
 * later calls. If the registration repository or that registration is absent, nothing is built,
 * and the lookup is retried on the next call.
 */
package com.torneren.tdp.designer.app.security;

import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.oauth2client.PrivateKeyJwt;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.endpoint.RestClientClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/** The bearer token sent on outgoing calls. */
@Component
public class OutgoingToken {

    /**
     * Registration id used both for the existence check in jobs() and in every job authorize
     * request.
     */
    static final String JOB_CLIENT = "tdp-jobs";

    private final ObjectProvider<ClientRegistrationRepository> registrations;

    /**
     * Volatile so that a manager published under the lock is fully visible to threads that read it
     * without the lock.
     */
    private volatile OAuth2AuthorizedClientManager jobs;
    private Environment environment;

    public OutgoingToken(ObjectProvider<ClientRegistrationRepository> registrations) {
        this.registrations = registrations;
    }

    /**
     * With this constructor the Environment is set, so jobs() can add the private-key converter;
     * through the one-argument constructor it stays null and never is.
     */
    @Autowired
    public OutgoingToken(ObjectProvider<ClientRegistrationRepository> registrations, Environment environment) {
        this(registrations);
        this.environment = environment;
    }

    public String value() {
        // A JWT caller's token is passed on unchanged, so downstream services see that caller
        // rather than the job client.
        if (SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken caller) {
            return caller.getToken().getTokenValue();
        }
        // Without a signed-in caller, the configured job client's token is sent.
        OAuth2AuthorizedClientManager manager = jobs();
        if (manager == null) {
            return "";
        }
        try {
            // The principal is a fixed name, so all unauthenticated calls share one authorized
            // client in the in-memory service.
            OAuth2AuthorizedClient client = manager.authorize(
                    OAuth2AuthorizeRequest.withClientRegistrationId(JOB_CLIENT)
                            .principal("tdp-designer").build());
            if (client != null) {
                return client.getAccessToken().getTokenValue();
            }
        } catch (RuntimeException ignored) {
            // Fall through and fail clearly.
        }
        // Reached when authorize returns null or throws, so any token failure surfaces as this
        // error code rather than the underlying exception.
        throw new DesignerException("JOB_CLIENT_UNAVAILABLE", "The job client has no token");
    }

    private OAuth2AuthorizedClientManager jobs() {
        if (jobs != null) {
            return jobs;
        }
        ClientRegistrationRepository repository = registrations.getIfAvailable();
        // Checked before taking the lock, so a missing registration costs no locking and is looked
        // up again on the next call.
        if (repository == null || repository.findByRegistrationId(JOB_CLIENT) == null) {
            return null;
        }
        synchronized (this) {
            // Two threads can both pass the first null test; this second test inside the lock
            // keeps them from building two managers.
            if (jobs == null) {
                AuthorizedClientServiceOAuth2AuthorizedClientManager manager =
                        new AuthorizedClientServiceOAuth2AuthorizedClientManager(repository,
                                new InMemoryOAuth2AuthorizedClientService(repository));
                RestClientClientCredentialsTokenResponseClient tokens =
                        new RestClientClientCredentialsTokenResponseClient();
                if (environment != null && environment.containsProperty("tdp.jobs.private-key")) {
                    tokens.addParametersConverter(PrivateKeyJwt.jobConverter(environment));
                }
                manager.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder()
                        .clientCredentials(client -> client.accessTokenResponseClient(tokens))
                        .build());
                // Assigned only after the provider is set, so no thread sees a manager without its
                // client-credentials provider.
                jobs = manager;
            }
        }
        return jobs;
    }
}
