package com.torneren.tdp.indexer.app;

import com.torneren.tdp.indexer.app.cli.Cli;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    /**
     * {@code serve} starts the HTTP API and {@code health} probes it; every
     * other command goes to the CLI (see {@link Cli}).
     */
    public static void main(String[] args) {
        // With no arguments the command is empty, so the default branch hands an empty argument
        // list to the CLI.
        var command = args.length > 0 ? args[0] : "";
        // Only the serve command drops its own name; the CLI branch below receives the full
        // arguments, command included.
        var rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        switch (command) {
            case "serve" -> SpringApplication.run(Application.class, rest);
            case "health" -> System.exit(health());
            default -> {
                // CLI output goes to stdout; logs go to stderr.
                System.setProperty("TDP_LOG_TARGET", "System.err");
                System.exit(Cli.run(new Cli(), args));
            }
        }
    }

    /**
     * Healthcheck: a probe of the local actuator endpoint.
     * Exit 0 only when the endpoint answers UP.
     */
    static int health() {
        // The port falls back to 8092, the same port as the server URL in the API contract.
        var port = System.getenv().getOrDefault("SERVER_PORT", "8092");
        try (var http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3)).build()) {
            var request = HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + port + "/actuator/health"))
                    .timeout(Duration.ofSeconds(5)).build();
            var response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Both conditions are needed: status 200 and the quoted token "UP" in the body.
            // Anything else exits 1.
            return response.statusCode() == 200 && response.body().contains("\"UP\"") ? 0 : 1;
        } catch (Exception e) {
            // Connect failures, timeouts and interrupts also count as unhealthy.
            return 1;
        }
    }
}
