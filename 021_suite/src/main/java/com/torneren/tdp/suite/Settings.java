/*
 * Reads the startup environment into an immutable settings record and derives database account,
 * schema and password values from it. `read` first passes the raw map through
 * `LaunchConfiguration.read` and then checks each value, failing with `IllegalArgumentException`
 * at the first bad one. The URL's engine chooses the default layout, and the layout decides
 * whether a user is required and how account, schema and connection password are derived. A copy
 * of the processed map is kept as `options`, so later lookups such as `httpPort`,
 * `securityDirectory` and `demoIdentity` read that copy and not the live environment.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.devmode.TdpMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// TDP lifecycle settings resolved from the startup environment.
public record Settings(String url, String user, Path password, Path masterKey, String namespace, String layout,
        Path home, Path run, HeapSizing memory, int port, String tablespace, TdpMode mode, boolean identityEnabled,
        boolean aiEnabled, Map<String, String> options) {

    /// Parses the startup environment.
    public static Settings read(Map<String, String> env) {
        return read(env, 0L);
    }

    static Settings read(Map<String, String> env, long limitMiB) {
        // The raw map is replaced here, so every lookup below and the stored `options` see the
        // processed map.
        env = LaunchConfiguration.read(env);
        var url = required(env, "TDP_DB_URL");
        // `parseBoolean` treats a missing key as false, so only a map that enables both flags is
        // rejected.
        if (demoIdentity(env) && Boolean.parseBoolean(env.get("TDP_IDENTITY_ENABLED"))) {
            throw new IllegalArgumentException("Select either Java demo sign-in or Keycloak");
        }
        var engine = DatabaseEngine.of(url);
        engine.validateUrl(url, Boolean.parseBoolean(env.getOrDefault("TDP_ALLOW_INSECURE_DB", "false")));
        var namespace = env.getOrDefault("TDP_DB_PREFIX", "tdp");
        // The name must start with a lower-case letter and have at most 32 characters: "tdp" and
        // "tdp_2" pass, while "Tdp" and "2tdp" fail.
        if (!namespace.matches("[a-z][a-z0-9_]{0,31}")) {
            throw new IllegalArgumentException("TDP_DB_PREFIX must be 1 to 32 lower-case letters, digits or underscores");
        }
        var identityEnabled = Boolean.parseBoolean(env.get("TDP_IDENTITY_ENABLED"));
        // Oracle without Keycloak identity defaults to single-schema, and every other combination
        // defaults to managed; an explicit TDP_DB_LAYOUT overrides this and is checked below.
        var layout = env.getOrDefault("TDP_DB_LAYOUT",
                engine == DatabaseEngine.ORACLE && !identityEnabled ? "single-schema" : "managed");
        var singleSchema = layout.equals("single-schema");
        if (!layout.equals("managed") && !layout.equals("prepared") && !singleSchema) {
            throw new IllegalArgumentException("TDP_DB_LAYOUT must be managed, prepared or single-schema");
        }
        if (singleSchema && engine != DatabaseEngine.ORACLE) {
            throw new IllegalArgumentException("TDP_DB_LAYOUT=single-schema requires Oracle");
        }
        if (singleSchema && identityEnabled) {
            throw new IllegalArgumentException("TDP_DB_LAYOUT=single-schema uses Java demo sign-in or an external provider");
        }
        // Only the prepared layout skips TDP_DB_USER and leaves the user empty.
        var user = layout.equals("prepared") ? "" : required(env, "TDP_DB_USER");
        // A single-schema user must be an unquoted identifier of at most 63 characters, because it
        // doubles as the schema name.
        if (singleSchema && !user.matches("[A-Za-z][A-Za-z0-9_]{0,62}")) {
            throw new IllegalArgumentException("TDP_DB_USER must be an unquoted Oracle schema name in single-schema layout");
        }
        // A non-numeric value fails here with `NumberFormatException`, not with the range message
        // below.
        var port = Integer.parseInt(env.getOrDefault("TDP_PORT", "8080"));
        if (port < 1024 || port > 65535 || port == 18092 || port == 18093
                || port == 18094 || port == 18095) {
            throw new IllegalArgumentException("TDP_PORT must be 1024 to 65535 and must not use an internal service port");
        }
        // The HTTP port is only checked when it is set; otherwise `httpPort` falls back to the
        // main port.
        if (env.containsKey("TDP_HTTP_PORT")) {
            var http = Integer.parseInt(env.get("TDP_HTTP_PORT"));
            if (http < 1024 || http > 65535 || http == port || (http >= 18092 && http <= 18095)) {
                throw new IllegalArgumentException("TDP_HTTP_PORT must be an unused port from 1024 to 65535");
            }
        }
        // Only paths are built from this directory here; the password and master-key files are
        // read later through `secrets()`.
        var secrets = Path.of(env.getOrDefault("TDP_INPUT_SECRETS_DIR", "/run/secrets/tdp"));
        var memory = HeapSizing.read(env, limitMiB);
        var tablespace = env.getOrDefault("TDP_DB_TABLESPACE", "USERS");
        if (!tablespace.matches("[A-Za-z][A-Za-z0-9_]{0,62}")) {
            throw new IllegalArgumentException("TDP_DB_TABLESPACE must be an unquoted identifier");
        }
        // The stored options are an unmodifiable copy, so later changes to `env` do not reach this
        // record.
        return new Settings(url, user, secrets.resolve("tdp.db.password"), secrets.resolve("tdp.master.key"),
                namespace, layout, suiteHome(env), Path.of(env.getOrDefault("TDP_RUN_DIR", "/run/tdp")),
                memory, port, tablespace, TdpMode.parse(env.get("TDP_MODE")), identityEnabled, mcpEnabled(env),
                Map.copyOf(env));
    }

    static Path suiteHome(Map<String, String> options) {
        return Path.of(options.getOrDefault("TDP_SUITE_HOME", "/opt/tdp"));
    }

    static boolean mcpEnabled(Map<String, String> options) {
        return Boolean.parseBoolean(options.getOrDefault("TDP_AI_ENABLED", "true"));
    }

    SecretFiles secrets() {
        return new SecretFiles();
    }

    /**
     * With TDP_PORT=8443 and no TDP_HTTP_PORT this returns 8443.
     */
    int httpPort() {
        return Integer.parseInt(options.getOrDefault("TDP_HTTP_PORT", Integer.toString(port)));
    }

    Credentials credentials() throws IOException {
        return new Credentials(secrets().bytes(masterKey));
    }

    public Path securityDirectory() {
        return Path.of(options.getOrDefault("TDP_SECURITY_DIR", "/var/lib/tdp/security"));
    }

    /**
     * Every other component is carried over unchanged, so only the master-key path differs from
     * this record.
     */
    public Settings withMasterKey(Path key) {
        return new Settings(url, user, password, key, namespace, layout, home, run, memory,
                port, tablespace, mode, identityEnabled, aiEnabled, options);
    }

    /**
     * Only layout, namespace and mode are printed; URL, user, paths and options are left out.
     */
    @Override
    public String toString() {
        return "Settings[layout=" + layout + ", namespace=" + namespace + ", mode=" + mode + "]";
    }

    /**
     * The base list is copied before "identity" is appended, and the result is returned
     * unmodifiable.
     */
    public List<String> accounts() {
        var accounts = new ArrayList<>(DatabaseBootstrap.ACCOUNTS);
        if (identityEnabled) {
            accounts.add("identity");
        }
        return List.copyOf(accounts);
    }

    boolean demoIdentity() {
        return demoIdentity(options);
    }

    private static boolean demoIdentity(Map<String, String> env) {
        return Boolean.parseBoolean(env.get("TDP_DEMO_IDENTITY_ENABLED"));
    }

    boolean singleSchema() {
        return layout.equals("single-schema");
    }

    /**
     * Managed and prepared layouts join namespace and component, e.g. "tdp" and "suite" give
     * "tdp_suite"; single-schema uses the one configured user for every component.
     */
    public String account(String component) {
        return singleSchema() ? user : namespace + "_" + component;
    }

    public DatabaseEngine engine() {
        return DatabaseEngine.of(url);
    }

    /**
     * In single-schema layout the user is lower-cased with `Locale.ROOT`, so the result does not
     * depend on the default locale.
     */
    public String schema(String component) {
        return singleSchema() ? user.toLowerCase(Locale.ROOT) : account(component);
    }

    /**
     * In single-schema layout the password file's text is used as is; other layouts derive a
     * password for each component from the master-key credentials.
     */
    String connectionPassword(Credentials keys, String component) throws IOException {
        return singleSchema() ? secrets().text(password)
                : password(keys, component);
    }

    /**
     * Oracle derivations use the "db/oracle/" label and keep the first 30 characters, so
     * `substring` throws if a derived value is shorter than 30; other engines use the full "db/"
     * derivation.
     */
    public String password(Credentials keys, String component) {
        return engine() == DatabaseEngine.ORACLE
                ? keys.derive(namespace, "db/oracle/" + component).substring(0, 30)
                : keys.derive(namespace, "db/" + component);
    }

    /**
     * A present but blank value counts as missing, e.g. "  " fails with "Missing TDP_DB_URL".
     */
    static String required(Map<String, String> env, String name) {
        var value = env.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }
}
