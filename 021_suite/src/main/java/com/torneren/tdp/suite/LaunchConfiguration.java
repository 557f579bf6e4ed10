/*
 * Builds the installation settings map from an optional properties file named by TDP_CONFIG_FILE
 * and from the supplied environment. Where both give the same key, the environment value replaces
 * the file value. The file may only hold names from the allowed setting list and may not repeat a
 * name, while the environment may carry any name. Every value of a listed setting is then checked
 * to fit on one line, and the merged result is returned as an unmodifiable map.
 */
package com.torneren.tdp.suite;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Reads the installation settings from an optional file and the environment. */
final class LaunchConfiguration {
    /**
     * The names accepted in the settings file; the same list decides which values are checked for
     * line breaks, so a new setting must be added here before it can be written in the file.
     */
    private static final Set<String> SETTINGS = Set.of(
            "TDP_MODE", "TDP_DB_URL", "TDP_DB_USER", "TDP_DB_PREFIX",
            "TDP_DB_LAYOUT", "TDP_DB_TABLESPACE", "TDP_ALLOW_INSECURE_DB",
            "TDP_INPUT_SECRETS_DIR", "TDP_SECURITY_DIR", "TDP_SOURCE_SECRETS_DIR",
            "TDP_SCAN_THREADS", "TDP_SCAN_WORKERS", "TDP_METRICS_ENABLED",
            "TDP_SCAN_ORACLEHARVESTWORKERS", "TDP_SCAN_GLOBALWORKERS",
            "TDP_CATALOG_POOL", "TDP_SUITE_HOME", "TDP_RUN_DIR",
            "TDP_MEMORY_MIB", "TDP_INDEXER_HEAP_MIB",
            "TDP_PROVISIONER_HEAP_MIB", "TDP_DESIGNER_HEAP_MIB",
            "TDP_AI_HEAP_MIB", "TDP_PORT", "TDP_HTTP_PORT", "TDP_SUITE_ADDRESS",
            "TDP_LOG_DIR", "TDP_AI_ENABLED", "TDP_AI_RESOURCE_URI",
            "TDP_AI_ALLOWED_ORIGINS", "TDP_WORKBENCH_URL",
            "TDP_LOGIN_ISSUER", "TDP_LOGIN_CLIENT_ID", "TDP_LOGIN_JOBS_CLIENT_ID",
            "TDP_LOGIN_PROVIDER_URL", "TDP_LOGIN_AUDIENCE",
            "TDP_LOGIN_ROLES_CLAIM", "TDP_LOGIN_USER_CLAIM", "TDP_LOGIN_SCOPES",
            "TDP_LOGIN_JOB_SCOPE", "TDP_LOGIN_WORKBENCH_CLIENT_ID",
            "TDP_LOGIN_DESIGNER_JOBS_CLIENT_ID",
            "TDP_LOGIN_PROVISIONER_JOBS_CLIENT_ID",
            "TDP_LOGIN_CLI_CLIENT_ID", "TDP_LOGIN_COOKIE_SECURE",
            "TDP_LOGIN_SESSION_TIMEOUT", "TDP_LOGIN_MAX_AGE",
            "TDP_GATEWAY_RESPONSE_TIMEOUT", "TDP_GATEWAY_RELEASE_CHECK_TIMEOUT",
            "TDP_IDENTITY_ENABLED", "TDP_DEMO_IDENTITY_ENABLED",
            "TDP_IDENTITY_DB_CONFIG_DIR", "TDP_IDENTITY_IMPORT_DIR",
            "TDP_IDENTITY_ADMIN_USERNAME", "TDP_STARTUP_TIMEOUT_SECONDS",
            "TDP_SELECTION_DIRECTORY", "TDP_SELECTION_MEMORY_IDENTITIES",
            "TDP_RUN_THREADS", "TDP_RUN_QUEUE", "TDP_RUN_FETCH_SIZE",
            "TDP_RUN_KEY_BATCH", "TDP_RUN_WRITE_BATCH", "TDP_RUN_STORE_LIMIT",
            "TDP_RUN_WORKERS", "TDP_RUN_ALLOW_SOURCE_READ_LOCK",
            "TDP_SWAP_DIRECTORY", "TDP_EVIDENCE_WEBHOOK_URL",
            "TDP_EVIDENCE_PERIOD_SCHEDULE", "TDP_EVIDENCE_CONTROL_MAPPING",
            "TDP_EVIDENCE_REVIEW_PERIOD", "TDP_EVIDENCE_OVERDUE_REVIEW",
            "TDP_EVIDENCE_MARK_TARGET");

    /**
     * Throws IllegalArgumentException for an unreadable file, a repeated or unknown key in the
     * file, or a multi-line listed value. Example: TDP_PORT=8080 in the file and TDP_PORT=9090 in
     * the environment yields 9090.
     */
    static Map<String, String> read(Map<String, String> environment) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String file = environment.get("TDP_CONFIG_FILE");
        if (file != null && !file.isBlank()) {
            // Properties normally lets a later line overwrite an earlier one; this put refuses a
            // key that is already stored, so a setting written twice in the file fails instead.
            Properties properties = new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    if (containsKey(key)) {
                        throw new IllegalArgumentException(
                                "Duplicate installation setting: " + key);
                    }
                    return super.put(key, value);
                }
            };
            // The file is decoded as UTF-8, and any read failure, including a missing file,
            // becomes an IllegalArgumentException that carries neither the path nor the cause.
            try (BufferedReader reader = Files.newBufferedReader(
                    Path.of(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException failure) {
                throw new IllegalArgumentException("Cannot read TDP_CONFIG_FILE");
            }
            // Only keys from the file are checked against SETTINGS; the casts hold because load
            // stores String keys and values.
            properties.forEach((key, propertyValue) -> {
                if (!SETTINGS.contains(key)) {
                    throw new IllegalArgumentException(
                            "Unknown installation setting: " + key);
                }
                values.put((String) key, (String) propertyValue);
            });
        }
        // Applied after the file so that each environment variable overrides the file entry of the
        // same name; unlisted environment variables are kept as well.
        values.putAll(environment);
        // The file path is not itself a setting and is dropped, so callers never see it.
        values.remove("TDP_CONFIG_FILE");
        // Only listed settings are checked; a line feed, carriage return or NUL in any of their
        // values fails the whole read.
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (SETTINGS.contains(value.getKey())
                    && (value.getValue().contains("\n")
                    || value.getValue().contains("\r")
                    || value.getValue().contains("\0"))) {
                throw new IllegalArgumentException(
                        "Installation settings must use one line: " + value.getKey());
            }
        }
        return Map.copyOf(values);
    }
}
