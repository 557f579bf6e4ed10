package com.torneren.tdp.stubs.provisioner;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Reads from the indexer and the designer with a client-credentials token of the {@code tdp-jobs} registration. */
@Component
class Peers {

  static final String JOB_CLIENT = "tdp-jobs";
  static final JsonMapper JSON = JsonMapper.builder().build();

  /** A peer's answer: its status, and its JSON body when the status is 200. */
  record Reply(int status, JsonNode body) {
    boolean ok() {
      return status == 200;
    }
  }

  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
  private final ObjectProvider<ClientRegistrationRepository> registrations;
  private final String indexer;
  private final String designer;
  private volatile OAuth2AuthorizedClientManager jobs;

  Peers(ObjectProvider<ClientRegistrationRepository> registrations,
      @Value("${tdp.indexer.url}") String indexer, @Value("${tdp.designer.url}") String designer) {
    this.registrations = registrations;
    this.indexer = indexer.replaceAll("/+$", "");
    this.designer = designer.replaceAll("/+$", "");
  }

  Reply indexer(String path) {
    return get("INDEXER", indexer + path);
  }

  Reply designer(String path) {
    return get("DESIGNER", designer + path);
  }

  private Reply get(String peer, String url) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
        .header("Accept", "application/json");
    String token = token();
    if (!token.isEmpty()) {
      request.header("Authorization", "Bearer " + token);
    }
    try {
      HttpResponse<String> response = http.send(request.GET().build(), HttpResponse.BodyHandlers.ofString());
      return new Reply(response.statusCode(), response.statusCode() == 200 ? JSON.readTree(response.body()) : null);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw unavailable(peer);
    } catch (IOException | JacksonException failed) {
      throw unavailable(peer);
    }
  }

  static ProvisionerException unavailable(String peer) {
    return new ProvisionerException(HttpStatus.SERVICE_UNAVAILABLE, peer + "_UNAVAILABLE",
        "The " + peer.toLowerCase(java.util.Locale.ROOT) + " could not be read");
  }

  /** The job client's token; empty when no job client is registered (a bare start). */
  private String token() {
    OAuth2AuthorizedClientManager manager = jobs();
    if (manager == null) {
      return "";
    }
    try {
      OAuth2AuthorizedClient client = manager.authorize(
          OAuth2AuthorizeRequest.withClientRegistrationId(JOB_CLIENT).principal("tdp-provisioner").build());
      if (client != null) {
        return client.getAccessToken().getTokenValue();
      }
    } catch (RuntimeException refused) {
      // Reported below.
    }
    throw new ProvisionerException(HttpStatus.SERVICE_UNAVAILABLE, "JOB_CLIENT_UNAVAILABLE",
        "The job client has no token");
  }

  private OAuth2AuthorizedClientManager jobs() {
    if (jobs != null) {
      return jobs;
    }
    ClientRegistrationRepository repository = registrations.getIfAvailable();
    if (repository == null || repository.findByRegistrationId(JOB_CLIENT) == null) {
      return null;
    }
    synchronized (this) {
      if (jobs == null) {
        // The default provider of this manager is client credentials.
        jobs = new AuthorizedClientServiceOAuth2AuthorizedClientManager(repository,
            new InMemoryOAuth2AuthorizedClientService(repository));
      }
    }
    return jobs;
  }
}
