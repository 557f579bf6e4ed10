/*
 * Builds the identity provider's realm import for a first start and writes it as JSON. prepare
 * checks that the import directory holds nothing but the realm file and deletes any earlier realm
 * file. It stops there if any component database already has tables. Otherwise it takes the
 * initial admin password from a supplied secret file or from a derived value stored once in the
 * security directory, checks the password and passes it to realm. realm assembles realm settings,
 * two client scopes with token mappers, the API client roles, the clients, the initial admin and
 * one service-account user per job client, and write saves the map as an owner-only file.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.shared.security.TdpRoles;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.ObjectMapper;

final class InitialIdentity {
    static final List<String> ROLES = TdpRoles.ALL;
    /**
     * realm looks up the description of every role in ROLES here, and Map.of rejects null values,
     * so a role in ROLES without an entry makes realm throw a NullPointerException.
     */
    static final Map<String, String> ROLE_DESCRIPTIONS = Map.of(
            "Viewer", "Read metadata, findings, plans, runs and settings. No source values.",
            "ValueReader", "Viewer, and read stored source values and samples.",
            "Editor", "Viewer, and edit plans, subsets, rules and reviews; calculate subsets without free SQL; propose versions.",
            "SqlAuthor", "Editor and ValueReader, and write and check free SQL subset conditions; calculate subsets with free SQL.",
            "Approver", "Viewer, and approve or reject plan versions and test requests.",
            "Operator", "Viewer, and run scans and link tests; start, cancel and restore runs.",
            "Auditor", "Viewer, and read the audit logs of all services and all evidence packages. No source values; changes nothing.",
            "Admin", "All roles, and register sources, manage connections, secrets and masking keys.");
    /**
     * Written as the realm's accessTokenLifespan, so access tokens last five minutes.
     */
    static final int ACCESS_TOKEN_SECONDS = 300;

    /**
     * A name-based UUID of the fixed prefix plus the issuer: the same issuer always yields the
     * same admin id, and a different issuer yields a different one.
     */
    static String subject(String issuer) {
        return UUID.nameUUIDFromBytes(
                ("torneren/initial-admin/" + issuer)
                        .getBytes(StandardCharsets.UTF_8)).toString();
    }

    static Map<String, Object> realm(Login login, Credentials keys, String username,
                                      String password, boolean dev) throws IOException {
        // The first character must be a lowercase letter or digit, followed by up to 119 lowercase
        // letters, digits or one of "._@-", so 1 to 120 characters in all; a bad name fails before
        // any map is built.
        if (!username.matches("[a-z0-9][a-z0-9._@-]{0,119}")) {
            throw new IllegalArgumentException("Invalid initial provider administrator name");
        }
        String workbench = login.workbench();
        var realm = new LinkedHashMap<String, Object>();
        realm.put("realm", Login.REALM); realm.put("enabled", true); realm.put("registrationAllowed", false);
        realm.put("resetPasswordAllowed", false);
        // An https issuer requires TLS for all requests; any other scheme only for external ones.
        realm.put("sslRequired", URI.create(login.issuer()).getScheme().equals("https") ? "all" : "external");
        realm.put("bruteForceProtected", true);
        // The provider enforces 15 characters only outside dev mode; prepare always passes false
        // and also checks the same minimum itself.
        if (!dev) realm.put("passwordPolicy", "length(15)");
        realm.put("accessTokenLifespan", ACCESS_TOKEN_SECONDS);
        // With reuse 0 each refresh token works once, and the refresh replaces it.
        realm.put("revokeRefreshToken", true); realm.put("refreshTokenMaxReuse", 0);
        // 2592000 seconds keeps login events for 30 days.
        realm.put("eventsEnabled", true); realm.put("eventsExpiration", 2592000);
        realm.put("adminEventsEnabled", true); realm.put("adminEventsDetailsEnabled", false);
        realm.put("clientScopes", List.of(basicScope(), apiScope()));
        realm.put("defaultDefaultClientScopes", List.of("basic", "tdp-api"));
        realm.put("defaultOptionalClientScopes", List.of());
        // Roles are client roles of the tdp-api client, one per entry of ROLES in its order, and
        // not realm roles.
        realm.put("roles", Map.of("client", Map.of("tdp-api", ROLES.stream()
                .map(role -> Map.<String, Object>of("name", role, "description", ROLE_DESCRIPTIONS.get(role))).toList())));
        var clients = new ArrayList<Map<String, Object>>();
        // No secret, and bearer-only: this client only receives tokens and never logs anyone in.
        var api = client("tdp-api", null); api.put("bearerOnly", true); clients.add(api);
        // The confidential workbench client uses the code flow with S256 PKCE, returns to the
        // gateway callback under the workbench URL and goes back to the workbench root after
        // logout.
        var workbenchClient = client(login.clientId("workbench"), login.secret("workbench", keys));
        workbenchClient.put("standardFlowEnabled", true);
        workbenchClient.put("redirectUris", List.of(workbench + "/gateway/login/oauth2/code/workbench"));
        workbenchClient.put("attributes", Map.of("pkce.code.challenge.method", "S256",
                "post.logout.redirect.uris", workbench + "/")); clients.add(workbenchClient);
        // A public client without a secret, so S256 PKCE and the fixed loopback redirect URIs are
        // what bind its code flow.
        var ai = client("tdp-ai", null); ai.put("publicClient", true);
        ai.put("standardFlowEnabled", true);
        ai.put("redirectUris", List.of("http://localhost:33418/callback", "http://127.0.0.1:33418/callback",
                "http://127.0.0.1/*", "http://localhost/*"));
        ai.put("attributes", Map.of("pkce.code.challenge.method", "S256")); clients.add(ai);
        var users = new ArrayList<Map<String, Object>>();
        var admin = new LinkedHashMap<String, Object>();
        // The id comes from subject, so importing again for the same issuer keeps the same admin
        // id.
        admin.put("id", subject(login.issuer())); admin.put("username", username);
        admin.put("enabled", true); admin.put("firstName", "Initial"); admin.put("lastName", "Administrator");
        // A name containing "@" is used as the email as is; any other name gets a placeholder
        // domain appended.
        admin.put("email", username.contains("@") ? username : username + "@example.invalid");
        admin.put("emailVerified", true);
        // Outside dev mode the password is temporary, and the admin must change it and set up TOTP
        // at first login; in dev mode neither applies.
        admin.put("requiredActions", dev ? List.of() : List.of("UPDATE_PASSWORD", "CONFIGURE_TOTP"));
        admin.put("credentials", List.of(Map.of("type", "password", "value", password, "temporary", !dev)));
        // realm-admin manages the provider realm itself, while Admin grants the application role
        // through the roles mapper of the tdp-api scope.
        admin.put("clientRoles", Map.of("realm-management", List.of("realm-admin"), "tdp-api", List.of("Admin")));
        users.add(admin);
        // Each job gets a confidential client with only service accounts enabled, plus a matching
        // service-account user that carries the job's single API role.
        for (var job : List.of("designer-jobs", "provisioner-jobs", "cli")) {
            var client = client(login.clientId(job), login.secret(job, keys)); client.put("serviceAccountsEnabled", true);
            clients.add(client);
            users.add(Map.of("username", "service-account-" + login.clientId(job), "enabled", true,
                    "serviceAccountClientId", login.clientId(job), "clientRoles", Map.of("tdp-api", List.of(jobRole(job)))));
        }
        realm.put("clients", clients); realm.put("users", users);
        return realm;
    }

    /**
     * designer-jobs maps to Auditor and cli to Admin; provisioner-jobs and any other name fall to
     * Viewer.
     */
    static String jobRole(String job) {
        return switch (job) {
            case "designer-jobs" -> "Auditor";
            case "cli" -> "Admin";
            default -> "Viewer";
        };
    }

    /**
     * Every flow starts disabled and callers switch on what they need; put replaces earlier
     * values, as the AI client does with publicClient. The id must have 1 to 120 letters, digits,
     * dots, underscores or hyphens.
     */
    private static LinkedHashMap<String, Object> client(String id, String secret) {
        if (!id.matches("[a-zA-Z0-9._-]{1,120}")) {
            throw new IllegalArgumentException("Invalid local provider client ID");
        }
        var client = new LinkedHashMap<String, Object>();
        client.put("clientId", id); client.put("enabled", true); client.put("protocol", "openid-connect");
        client.put("publicClient", false);
        // A null secret leaves out both secret keys, as for the API and AI clients.
        if (secret != null) { client.put("clientAuthenticatorType", "client-secret"); client.put("secret", secret); }
        client.put("standardFlowEnabled", false); client.put("implicitFlowEnabled", false);
        client.put("directAccessGrantsEnabled", false); client.put("serviceAccountsEnabled", false);
        client.put("consentRequired", false); client.put("redirectUris", List.of());
        client.put("webOrigins", List.of()); client.put("defaultClientScopes", List.of("basic", "tdp-api"));
        client.put("optionalClientScopes", List.of());
        return client;
    }

    /**
     * Puts sub into access and introspection tokens, and auth_time, read from the session note as
     * a long, into ID, access and introspection tokens.
     */
    private static Map<String, Object> basicScope() {
        return scope("basic", List.of(
                mapper("sub", "oidc-sub-mapper", Map.of("access.token.claim", "true", "introspection.token.claim", "true")),
                mapper("auth_time", "oidc-usersessionmodel-note-mapper",
                        Map.of("user.session.note", "AUTH_TIME", "claim.name", "auth_time", "jsonType.label", "long",
                                "id.token.claim", "true", "access.token.claim", "true", "introspection.token.claim", "true"))));
    }

    /**
     * Adds tdp-api to the audience of access tokens, a multivalued roles claim with the user's
     * tdp-api client roles, and preferred_username from the username.
     */
    private static Map<String, Object> apiScope() {
        return scope("tdp-api", List.of(
                mapper("tdp-api audience", "oidc-audience-mapper",
                        Map.of("included.client.audience", "tdp-api", "access.token.claim", "true",
                                "id.token.claim", "false", "introspection.token.claim", "true")),
                mapper("roles", "oidc-usermodel-client-role-mapper",
                        Map.of("usermodel.clientRoleMapping.clientId", "tdp-api", "claim.name", "roles",
                                "multivalued", "true", "jsonType.label", "String", "access.token.claim", "true",
                                "id.token.claim", "false", "userinfo.token.claim", "false", "introspection.token.claim", "true")),
                mapper("username", "oidc-usermodel-attribute-mapper",
                        Map.of("user.attribute", "username", "claim.name", "preferred_username", "jsonType.label", "String",
                                "access.token.claim", "true", "id.token.claim", "true", "userinfo.token.claim", "true",
                                "introspection.token.claim", "true"))));
    }

    /**
     * The scope stays out of the token's scope string and off the consent screen; Map.of makes the
     * result immutable.
     */
    private static Map<String, Object> scope(String name, List<Map<String, Object>> mappers) {
        return Map.of("name", name, "protocol", "openid-connect",
                "attributes", Map.of("include.in.token.scope", "false", "display.on.consent.screen", "false"),
                "protocolMappers", mappers);
    }

    private static Map<String, Object> mapper(String name, String type, Map<String, String> config) {
        return Map.of("name", name, "protocol", "openid-connect", "protocolMapper", type, "config", config);
    }

    static void prepare(Settings settings, Credentials keys) throws Exception {
        // With the identity provider disabled nothing is created or deleted.
        if (!settings.identityEnabled()) return;
        var directory = Path.of(Settings.required(settings.options(), "TDP_IDENTITY_IMPORT_DIR"));
        // Checked before createDirectories, so an existing link is rejected rather than followed.
        if (Files.isSymbolicLink(directory)) {
            throw new IllegalArgumentException("Provider import output must be a private directory");
        }
        Files.createDirectories(directory);
        InstallationKeys.ownerOnly(directory);
        var file = directory.resolve("tdp-realm.json");
        // The import directory may hold nothing but the realm file itself
        try (var entries = Files.list(directory)) {
            // Any other entry, or a realm file that is itself a link, stops the run before
            // anything is deleted.
            if (entries.anyMatch(entry -> !entry.equals(file) || Files.isSymbolicLink(entry))) {
                throw new IllegalArgumentException("Unexpected provider import output");
            }
        }
        // Deleted before the initialization check, so an already initialized installation leaves
        // an empty directory and nothing is imported again.
        Files.deleteIfExists(file);
        if (applicationInitialized(settings, keys)) return;
        var username = settings.options().getOrDefault("TDP_IDENTITY_ADMIN_USERNAME", "initial-admin");
        var supplied = Path.of(settings.options().getOrDefault("TDP_INPUT_SECRETS_DIR", "/run/secrets/tdp"))
                .resolve("tdp.identity.initial-password");
        var generated = settings.securityDirectory().resolve("tdp.identity.initial-password");
        String password;
        // A supplied secret wins; otherwise the derived password is stored once and read back from
        // that file on later runs.
        if (Files.exists(supplied)) {
            password = settings.secrets().text(supplied);
        } else {
            InstallationKeys.privateDirectory(settings.securityDirectory());
            if (!Files.exists(generated)) {
                InstallationKeys.privateFile(generated,
                        keys.derive(settings.namespace(), "identity/initial-password").getBytes(StandardCharsets.UTF_8));
            }
            password = settings.secrets().text(generated);
        }
        // length() counts UTF-16 units: 14 characters fail and 15 pass; any ISO control code point
        // such as a newline or tab also fails.
        if (password.length() < 15 || password.length() > 255 ||
                password.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("The initial provider password needs 15 to 255 characters without controls");
        }
        // dev is always false here, so the password stays temporary and TOTP setup is required.
        write(file, realm(Login.read(settings), keys, username, password, false));
    }

    static void write(Path file, Map<String, Object> realm) throws IOException {
        // createFile throws if the file exists, which is why prepare deletes it first; rw-------
        // applies from creation, so the file never exists with wider rights.
        Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        // Written as one JSON line; the LinkedHashMap keeps the realm keys in the order they were
        // put.
        Files.writeString(file, new ObjectMapper().writeValueAsString(realm));
    }

    /**
     * Connects as each component's own account and lists tables in its schema; the first component
     * with any table returns true, and connection or metadata failures propagate.
     */
    private static boolean applicationInitialized(Settings settings, Credentials keys) throws Exception {
        for (var component : List.of("indexer", "designer", "provisioner")) {
            try (var connection = DatabaseBootstrap.connect(settings, settings.account(component),
                    settings.password(keys, component));
                    var tables = connection.getMetaData().getTables(null,
                            settings.engine().dictionaryName(settings.schema(component)), "%", new String[]{"TABLE"})) {
                if (tables.next()) return true;
            }
        }
        return false;
    }
}
