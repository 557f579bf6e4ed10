package com.torneren.tdp.suite;

/** Talks to a service of the running suite under the local client credential. */
final class ServiceClient implements AutoCloseable {
    /**
     * Only these service names can be addressed.
     */
    static final java.util.Set<String> SERVICES =
            java.util.Set.of("indexer", "designer", "provisioner");

    private final java.net.URI suite;
    private final java.util.concurrent.Callable<String> token;
    private final java.net.http.HttpClient http =
            java.net.http.HttpClient.newHttpClient();
    private String current;

    /**
     * @param token acquires the bearer token on first use; the result is
     *              cached for the lifetime of this client.
     */
    ServiceClient(java.net.URI suite,
                  java.util.concurrent.Callable<String> token) {
        this.suite = suite;
        this.token = token;
    }

    /** Connects to the local suite's gateway; the token is acquired on the first request. */
    static ServiceClient installed() throws Exception {
        Settings settings = Main.installedSettings();
        Login login = Login.read(settings);
        // Requests go to the gateway on loopback at the configured port.
        return new ServiceClient(java.net.URI.create("http://127.0.0.1:" + settings.port()),
                () -> login.cliToken(login.discover(), settings.credentials()));
    }

    /** Sends one service-versioned request. Arguments are never logged. */
    java.net.http.HttpResponse<java.io.InputStream> send(
            String service, String method, String path,
            java.net.http.HttpRequest.BodyPublisher body, String accept)
            throws Exception {
        if (!SERVICES.contains(service)) {
            throw new IllegalArgumentException("Unknown service");
        }
        // Only versioned component paths are sent: the one bearer credential is
        // never attached to an arbitrary, possibly externally-directed URI, and
        // dot segments cannot climb out of the chosen service.
        if (!path.startsWith("/api/v1/") || path.contains("..") || path.contains("#")) {
            throw new IllegalArgumentException("Use a component /api/v1/ path");
        }
        // The token is fetched on the first send and reused for every later request of this
        // client.
        if (current == null) {
            current = token.call();
        }
        var request = java.net.http.HttpRequest
                .newBuilder(suite.resolve("/" + service + path))
                .header("Authorization", "Bearer " + current)
                .header("Content-Type", "application/json")
                .header("Accept", accept)
                .timeout(java.time.Duration.ofSeconds(60))
                .method(method, body == null
                        ? java.net.http.HttpRequest.BodyPublishers.noBody() : body)
                .build();
        // The caller owns the response stream and must close it.
        return http.send(request,
                java.net.http.HttpResponse.BodyHandlers.ofInputStream());
    }

    /** True for any 2xx status. */
    static boolean ok(java.net.http.HttpResponse<?> response) {
        return response.statusCode() >= 200 && response.statusCode() < 300;
    }

    @Override
    public void close() {
        http.close();
    }
}
