/*
 * Process entry point with two modes chosen by the first argument. `serve` boots the Spring
 * context with the remaining arguments. `health` makes one local HTTP probe and exits with its
 * result. A missing or unknown first argument prints usage and exits with status 2, which keeps it
 * apart from the probe's failure status of 1.
 */
package com.torneren.tdp.designer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/** The designer service: {@code serve} starts the HTTP API and {@code health} probes it. */
@SpringBootApplication
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        var command = args.length > 0 ? args[0] : "";
        // Drops the command word so Spring never sees it; with no arguments at all, the empty
        // array is passed on as it is.
        var rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        switch (command) {
            case "serve" -> SpringApplication.run(Application.class, rest);
            case "health" -> System.exit(health());
            default -> {
                System.err.println("Usage: serve | health");
                System.exit(2);
            }
        }
    }

    /** The time source of every service. */
    @Bean
    Clock clock() {
        // UTC system time, so injected times do not depend on the host's zone.
        return Clock.systemUTC();
    }

    /** Exit 0 only when the local actuator health endpoint answers UP. */
    static int health() {
        // Falls back to port 8094 when SERVER_PORT is not set in the environment.
        var port = System.getenv().getOrDefault("SERVER_PORT", "8094");
        try (var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()) {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health"))
                    .timeout(Duration.ofSeconds(5)).build();
            var response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Success needs both status 200 and the quoted token UP in the body. A refused
            // connection, a timeout or any other failure lands in the catch and returns 1.
            return response.statusCode() == 200 && response.body().contains("\"UP\"") ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }
}
