/*
 * Parses the `tdp` command line with picocli and runs the chosen subcommand. The subcommands
 * provision and run the suite, write the database script, prepare the bundled identity provider,
 * call the gateway, print tokens, host the gateway, and offer hidden development helpers. Any
 * exception a command throws becomes exit status 1 with a short message, and the process exits
 * with picocli's result. The token and api commands reach a finished installation through
 * installedSettings, which rebuilds settings from the options saved in the setup store. The
 * development helpers pass through dev(), which refuses to run outside dev mode or inside an
 * image.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.devmode.DevModeBanner;
import com.torneren.tdp.devmode.DevModeGuard;
import com.torneren.tdp.devmode.TdpMode;
import com.torneren.tdp.suite.gateway.GatewayApplication;
import com.torneren.tdp.suite.setup.store.Installation;

import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.springframework.boot.SpringApplication;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command-line entry point of the suite.
 */
@Command(name = "tdp", mixinStandardHelpOptions = true,
        version = "TorneRen 0.3.0",
        subcommands = {Main.Run.class, Main.DbScript.class, Main.PrepareIdentity.class,
                Main.Api.class, Evidence.class, Main.DevRealm.class,
                Main.Token.class, Main.DevSecret.class, Main.Gateway.class})
public final class Main implements Runnable {

    // Runs when no subcommand is given and only prints the usage text to standard output.
    @Override
    public void run() { CommandLine.usage(this, System.out); }

    public static void main(String[] args) {
        // The api and token commands print their result, a response body or a token, on standard
        // output. For them the property tdp.console.target is set to System.err before any other
        // code runs.
        if (args.length > 0 && ("api".equals(args[0]) || "token".equals(args[0]))) {
            System.setProperty("tdp.console.target", "System.err");
        }
        var command = new CommandLine(new Main());
        // Only messages of IllegalArgumentException and IllegalStateException are
        // shown; any other failure prints a generic line naming the exception type.
        command.setExecutionExceptionHandler((ex, cmd, result) -> {
            cmd.getErr().println(ex instanceof IllegalArgumentException
                            || ex instanceof IllegalStateException
                    ? ex.getMessage()
                    : "Suite operation failed (" + ex.getClass().getSimpleName()
                    + "); check configuration and service logs");
            // Any handled failure, including validation errors, ends the process with status 1.
            return 1;
        });
        System.exit(command.execute(args));
    }

    /**
     * Loads the settings of the saved installation, falling back to the default
     * master key location when the configured key file is missing.
     */
    static Settings installedSettings() throws Exception {
        // The first settings come from the environment alone and serve only to open the setup
        // store.
        Settings seed = Settings.read(System.getenv());
        // A configured key file that does not exist is replaced by tdp.master.key in the security
        // directory, so the later store read uses that key location.
        if (!java.nio.file.Files.exists(seed.masterKey())) {
            seed = seed.withMasterKey(seed.securityDirectory().resolve("tdp.master.key"));
        }
        Credentials credentials = seed.credentials();
        try (SetupStore store = new SetupStore(seed, credentials)) {
            var installation = store.read();
            // The settings are rebuilt from the store's saved options, and withMasterKey restores
            // the key path chosen above, fallback included.
            return Settings.read(SetupStore.options(seed, installation))
                    .withMasterKey(seed.masterKey());
        }
    }

    @Command(name = "run", description = "Provision and run the suite")
    static final class Run implements Callable<Integer> {
        /**
         * The hidden check flags return before any provisioning. check-mode returns 0 once the dev
         * guard has passed, and check-mcp-enabled returns 0 or 1 from the MCP setting.
         */
        @Option(names = "--check-mode", hidden = true) boolean checkMode;
        @Option(names = "--check-mcp-enabled", hidden = true) boolean checkMcpEnabled;
        @Override
        public Integer call() throws Exception {
            var snapshot = LaunchConfiguration.read(System.getenv());
            boolean dev = TdpMode.parse(snapshot.get("TDP_MODE"))
                    == TdpMode.DEV;
            var guard = new HashMap<String, String>();
            guard.put("TDP_DB_URL", snapshot.get("TDP_DB_URL"));
            // In dev mode the guard sees only TDP_DB_URL from the launch configuration, so it runs
            // before either check flag is evaluated.
            if (dev) new DevModeGuard().check(java.util.Map.of(), guard);
            if (checkMcpEnabled) return Settings.mcpEnabled(snapshot) ? 0 : 1;
            if (checkMode) return 0;
            var suiteHome = Settings.suiteHome(snapshot);
            var release = Artifacts.Release.read(suiteHome);
            release.logStartup();
            // The container memory limit is read from the cgroup v2 file, and every later
            // Settings.read receives the same heap limit.
            long heapLimit = HeapSizing.containerLimitMiB(
                    java.nio.file.Path.of("/sys/fs/cgroup/memory.max"));
            // The master key is prepared before credentials are read, the database is
            // bootstrapped, or the store is opened, because all of these use
            // settings.credentials().
            Settings settings = InstallationKeys.prepareMaster(
                    Settings.read(snapshot, heapLimit));
            // Drops health state left behind by an earlier run.
            Supervisor.clearHealth(settings.run());
            var artifacts = new Artifacts(settings.home(), release);
            artifacts.requireServices(settings);
            var credentials = settings.credentials();
            InstallationKeys.checkEvidenceKeys(settings, credentials);
            var notice = new DevModeBanner("tdp-suite-launcher");
            // The dev banner runs only in dev mode. The finally block stops it whether the
            // bootstrap, store or supervisor fails.
            if (dev) notice.start();
            try (var bootstrap = new DatabaseBootstrap(settings, credentials)) {
                // The database is prepared before the setup store is opened, so the store reads a
                // prepared database.
                bootstrap.prepare(artifacts);
                Login login = null;
                Login.Endpoints endpoints = null;
                try (var store = new SetupStore(settings, credentials)) {
                    var installation = store.initialize(settings);
                    if (installation.provider == Installation.Provider.ENTRA) {
                        // Entra clients are prepared on every run with an Entra provider. The flag
                        // is true only while the installation is still NEW.
                        InstallationKeys.prepareClients(settings,
                                installation.phase == Installation.Phase.NEW);
                    }
                    if (installation.phase != Installation.Phase.ACTIVE)
                        InstallationKeys.operatorKey(settings);
                    // Settings are re-read from the options saved in the store. The master key
                    // path is kept, as in installedSettings.
                    settings = Settings.read(
                            SetupStore.options(settings, installation), heapLimit)
                            .withMasterKey(settings.masterKey());
                    // A NEW installation starts without login or endpoints. If discovery fails,
                    // both stay null and the supervisor still runs.
                    if (installation.phase != Installation.Phase.NEW) {
                        login = Login.read(settings);
                        try {
                            endpoints = login.discover();
                            // A RESTART_REQUIRED installation moves to VERIFY_SIGN_IN only after
                            // discovery succeeds. A failed discovery leaves the phase unchanged
                            // for the next start.
                            if (installation.phase == Installation.Phase.RESTART_REQUIRED)
                                store.update(saved -> {
                                    saved.phase = Installation.Phase.VERIFY_SIGN_IN;
                                    return saved;
                                });
                        } catch (Exception unavailable) {
                            System.err.println("Login provider is unavailable; the saved installation remains protected. "
                                    + "See the setup page and retry after correcting the provider connection.");
                            login = null;
                        }
                    }
                    // Try-with-resources closes the supervisor before the journal, so events the
                    // supervisor records while closing can still be queued.
                    try (var journal = new ServiceJournal(store);
                            var supervisor = new Supervisor(settings, credentials,
                                    artifacts, login, endpoints, journal)) {
                        supervisor.run(bootstrap);
                    }
                }
            } finally {
                notice.stop();
            }
            return 0;
        }
    }

    /** Writes the database preparation script to a new owner-only file. */
    @Command(name = "db-script", description = "Write the secret DBA preparation script to a new file")
    static final class DbScript implements Callable<Integer> {
        @Parameters(index = "0",
                description = "New output file; contains passwords")
        java.nio.file.Path output;

        @Override
        public Integer call() throws Exception {
            Settings settings = Settings.read(System.getenv());
            String script = DatabaseBootstrap.script(settings, settings.credentials());
            // Exclusive creation never follows a symbolic link or overwrites a file;
            // the POSIX owner-only mode is requested at creation.
            java.nio.file.Files.createFile(output,
                    java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                            java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
            // The file already has the owner-only mode from createFile, so the script with
            // passwords is written into it. An existing output file makes createFile throw, and
            // nothing is written.
            java.nio.file.Files.writeString(output, script);
            return 0;
        }
    }

    /** Prepares the bundled identity provider's database and configuration. */
    @Command(name = "prepare-identity",
            description = "Prepare the bundled provider schema and private configuration")
    static final class PrepareIdentity implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            // The master key must exist before credentials are derived for the bootstrap and
            // identity steps.
            Settings settings = InstallationKeys.prepareMaster(Settings.read(System.getenv()));
            if (!settings.identityEnabled()) {
                // IllegalArgumentException is used so that main prints this message as is.
                throw new IllegalArgumentException("Enable the bundled identity provider first");
            }
            var credentials = settings.credentials();
            var artifacts = new Artifacts(settings.home());
            artifacts.requireServices(settings);
            var directory = java.nio.file.Path.of(
                    Settings.required(settings.options(), "TDP_IDENTITY_DB_CONFIG_DIR"));
            // The database bootstrap runs only when the identity database is not yet ready.
            // Repeated runs skip it and only rewrite the configuration and initial identity.
            if (!IdentityDatabase.ready(settings, credentials)) {
                try (var bootstrap = new DatabaseBootstrap(settings, credentials)) {
                    bootstrap.prepare(artifacts);
                }
            }
            // The configuration directory comes from TDP_IDENTITY_DB_CONFIG_DIR, which
            // Settings.required demands.
            IdentityDatabase.write(settings, credentials, directory);
            InitialIdentity.prepare(settings, credentials);
            return 0;
        }
    }

    /** Calls a component service through the gateway. */
    @Command(name = "api", description =
            "Call the gateway with a token of the local administration client; prints no token")
    static final class Api implements Callable<Integer> {
        @Parameters(index = "0") String service;
        @Parameters(index = "1") String path;
        @Option(names = "--method", defaultValue = "GET") String method;
        @Option(names = "--body-file") java.nio.file.Path body;

        @Override
        public Integer call() throws Exception {
            try (var client = ServiceClient.installed()) {
                // A body file is streamed as given. Without one, the client sends no body. The
                // Accept header always allows any media type.
                var response = client.send(service, method, path,
                        body == null ? null : HttpRequest.BodyPublishers.ofFile(body), "*/*");
                // Only the response body is written; the token is never printed.
                try (var in = response.body()) { in.transferTo(System.out); }
                // The body is printed for any status, but the exit code is 0 only for a 2xx
                // response and 1 otherwise.
                return ServiceClient.ok(response) ? 0 : 1;
            }
        }
    }

    /** Development-only identity import generation from the operator CLI. */
    @Command(name = "dev-realm", hidden = true)
    static final class DevRealm implements Callable<Integer> {
        @Parameters(index = "0",
                description = "New realm import file; contains secrets")
        java.nio.file.Path output;
        @Option(names = "--user", defaultValue = "tdp-admin") String user;
        @Option(names = "--password-file", required = true) java.nio.file.Path password;

        @Override
        public Integer call() throws Exception {
            // The dev guard runs first, so the password file is never read outside dev mode.
            Settings settings = dev();
            // strip removes surrounding whitespace, including a trailing line ending, from the
            // password.
            String value = java.nio.file.Files.readString(password).strip();
            InitialIdentity.write(output, InitialIdentity.realm(
                    Login.read(settings), settings.credentials(), user, value, true));
            return 0;
        }
    }

    /** Issues and prints a short-lived access token of the local client. */
    @Command(name = "token", description =
            "Print a short-lived access token of the local administration client (Admin)")
    static final class Token implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            Settings settings = installedSettings();
            Login login = Login.read(settings);
            // The token goes to standard output. main has already set the console property for
            // this command.
            System.out.println(login.cliToken(login.discover(),
                    settings.credentials()));
            return 0;
        }
    }

    /** Development-only secret retrieval from the operator CLI. */
    @Command(name = "dev-secret", hidden = true)
    static final class DevSecret implements Callable<Integer> {
        @Parameters(index = "0",
                description = "workbench, designer-jobs, provisioner-jobs or cli")
        String client;

        @Override
        public Integer call() throws Exception {
            Settings settings = dev();
            // The client name is passed through to Login.secret unchecked.
            System.out.println(Login.read(settings).secret(client, settings.credentials()));
            return 0;
        }
    }

    /** The development commands run only in dev mode and outside images. */
    static Settings dev() {
        Settings settings = Settings.read(System.getenv());
        // The presence of /opt/tdp/RELEASE marks an image, so a dev-mode setting inside an image
        // is still refused.
        if (settings.mode() != TdpMode.DEV
                || java.nio.file.Files.exists(
                java.nio.file.Path.of("/opt/tdp/RELEASE"))) {
            throw new IllegalArgumentException("This command needs TDP_MODE=dev outside an image");
        }
        return settings;
    }

    /**
     * Hosts the gateway application and keeps the process alive until interrupted.
     */
    @Command(name = "gateway", hidden = true)
    static final class Gateway implements Callable<Integer> {
        @Override
        public Integer call() {
            // SpringApplication.run returns once the context has started, so the calling thread
            // must be kept busy here.
            SpringApplication.run(GatewayApplication.class);
            try {
                // Nothing counts this latch down, so await blocks until the thread is interrupted.
                new java.util.concurrent.CountDownLatch(1).await();
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored, and the command then returns 0.
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }
}
