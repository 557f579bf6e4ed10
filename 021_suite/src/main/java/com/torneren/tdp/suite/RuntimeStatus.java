/*
 * Keeps the supervisor's latest per-service status in service-status.json in a given directory.
 * Writers replace the file through an atomic move, so readers see either the old snapshot or the
 * new one. Readers accept a snapshot only if it is complete and was checked less than 30 seconds
 * ago. Anything else, including a missing directory, reads as an empty snapshot.
 */
package com.torneren.tdp.suite;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/** Reads and writes the supervisor's service status snapshot. */
public final class RuntimeStatus {
    private static final String NAME = "service-status.json";
    private static final JsonMapper JSON = new JsonMapper();

    private RuntimeStatus() {
    }

    /**
     * UNKNOWN is one of the four states a service entry can carry.
     */
    public enum State { AVAILABLE, RESTARTING, UNAVAILABLE, UNKNOWN }

    public record Service(
            @io.swagger.v3.oas.annotations.media.Schema(
                    requiredMode =
                            io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
            String name,
            @io.swagger.v3.oas.annotations.media.Schema(
                    requiredMode =
                            io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
            State state) {
    }

    /**
     * An empty snapshot, as returned by read, has a null checkedAt and no services.
     */
    public record Snapshot(Instant checkedAt, List<Service> services) {
    }

    static void write(java.nio.file.Path directory, Snapshot status) throws IOException {
        // The temporary file is created in the target directory, so the move stays within one file
        // system and can be atomic.
        var temporary = java.nio.file.Files.createTempFile(directory, "service-status-", ".tmp");
        try {
            JSON.writeValue(temporary.toFile(), status);
            java.nio.file.Files.move(temporary, directory.resolve(NAME),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move, the temporary path no longer exists and this does nothing.
            // After a failure, it removes the partial file.
            java.nio.file.Files.deleteIfExists(temporary);
        }
    }

    static void clear(java.nio.file.Path directory) throws IOException {
        java.nio.file.Files.deleteIfExists(directory.resolve(NAME));
    }

    /**
     * @return the saved snapshot if it was checked within the last 30 seconds;
     *         otherwise an empty snapshot.
     */
    public static Snapshot read(java.nio.file.Path directory) {
        if (directory != null) {
            try {
                var status = JSON.readValue(
                        directory.resolve(NAME).toFile(), Snapshot.class);
                // A snapshot is fresh only while checkedAt plus 30 seconds is still after now. For
                // example, one checked at 12:00:00 is accepted at 12:00:29 and rejected at
                // 12:00:31.
                if (status != null && status.checkedAt() != null && status.services() != null
                        && status.checkedAt().plus(java.time.Duration.ofSeconds(30))
                        .isAfter(Instant.now())) {
                    return status;
                }
            } catch (JacksonException ignored) {
                // An absent or unreadable snapshot counts as no snapshot.
            }
        }
        // Callers get a non-null snapshot in every case, never null.
        return new Snapshot(null, List.of());
    }
}
