/*
 * Starts a fixed set of local service processes, supervises them and reports their health through
 * files in the run directory. Each service gets its configuration as owner-only property files
 * plus an allowlisted environment. run starts the services one at a time, waiting for each to
 * answer its HTTP probe. It then polls every child every three seconds. monitor drives a per-child
 * phase machine (STARTING, RUNNING, STOPPING, KILLING, BACKOFF) and restarts dead or unhealthy
 * children, with delays bounded by a five-minute RestartWindow. The volatile stopping flag,
 * together with the synchronized launch, publishHealth and close, keeps a shutdown hook and the
 * polling thread from starting processes or writing markers after shutdown begins.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.devmode.TdpMode;
import com.torneren.tdp.suite.setup.store.ServiceEvent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Instances are single-use: once close sets stopping, launch refuses new processes, publishHealth
 * writes nothing and the HTTP client is closed.
 */
public final class Supervisor implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(Supervisor.class);
    /**
     * Deadline for a freshly launched child to pass its readiness probe, used by both startInitial
     * and the STARTING phase of monitor.
     */
    private static final Duration START_TIMEOUT = Duration.ofMinutes(3);
    /**
     * Liveness probes may keep failing for this long, counted from the first failure, before the
     * child is stopped; at the three-second poll that is roughly ten failed polls.
     */
    private static final Duration LIVENESS_TOLERANCE = Duration.ofSeconds(30);
    /**
     * Grace period after a normal destroy before the process is forcibly killed, and again after
     * the forced kill before monitor gives up; close uses its whole seconds as the wait.
     */
    private static final Duration STOP_TIMEOUT = Duration.ofSeconds(35);
    private final Settings settings;
    private final Credentials keys;
    private final Artifacts artifacts;
    private final Login login;
    private final Login.Endpoints endpoints;
    private final ServiceJournal journal;
    /**
     * Insertion order equals start order, which close reverses; a restarted component keeps its
     * original Child entry.
     */
    private final Map<String, Child> children = new LinkedHashMap<>();
    /**
     * Shared by the blocking probes in health and the asynchronous login probe; connection
     * attempts give up after two seconds.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    /**
     * Volatile because close may run on the shutdown-hook thread while the run loop reads the flag
     * without holding the lock.
     */
    private volatile boolean stopping;
    /**
     * Future of the most recent login-provider probe; loginCheckedAt holds the System.nanoTime at
     * which it was started.
     */
    private CompletableFuture<RuntimeStatus.State> loginCheck;
    private long loginCheckedAt;
    /**
     * Set while status writes keep failing, so only the first failure of a streak is logged.
     */
    private boolean statusWriteFailed;
    /**
     * Start order for the full suite; because startInitial blocks until each service is ready, the
     * gateway starts only after the three back ends answer.
     */
    static final List<String> SERVICES = List.of("indexer", "designer", "provisioner", "gateway");

    /**
     * Without a login configuration only the gateway runs. Example: with login, AI enabled and
     * TDP_HTTP_PORT set, the list is indexer, designer, provisioner, gateway, ai-integration,
     * workbench.
     */
    private List<String> services() {
        var result = new ArrayList<>(login == null ? List.<String>of("gateway") : SERVICES);
        if (mcpEnabled()) result.add("ai-integration");
        if (settings.options().containsKey("TDP_HTTP_PORT")) result.add("workbench");
        return List.copyOf(result);
    }

    private boolean mcpEnabled() {
        return login != null && settings.aiEnabled();
    }

    /**
     * Builds a supervisor without a journal, so service events are only logged.
     */
    public Supervisor(Settings settings, Credentials keys, Artifacts artifacts, Login login,
            Login.Endpoints endpoints) {
        this(settings, keys, artifacts, login, endpoints, null);
    }

    Supervisor(Settings settings, Credentials keys, Artifacts artifacts, Login login,
            Login.Endpoints endpoints, ServiceJournal journal) {
        this.settings = settings;
        this.keys = keys;
        this.artifacts = artifacts;
        this.login = login;
        this.endpoints = endpoints;
        this.journal = journal;
    }

    /**
     * Blocks until stopping is set or an exception escapes; any exception, including from
     * checkLock or a restart limit, reaches the finally block that stops every child.
     */
    public void run(DatabaseBootstrap database) throws Exception {
        Files.createDirectories(settings.run());
        InstallationKeys.ownerOnly(settings.run());
        // Removes markers left by an earlier run, so nothing reports healthy before the new
        // children have been probed.
        clearHealth(settings.run());
        // The hook calls close(true), so a stop requested from outside can be journaled as clean;
        // if run has already closed, stopping makes the hook a no-op.
        var hook = new Thread(() -> close(true), "tdp-suite-shutdown");
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            LOG.info("event=suite_memory budget_mib={} reserve_mib={} required_mib={}",
                    settings.memory().budgetMiB(), settings.memory().reserveMiB(), settings.memory().requiredMiB());
            var indexerHeap = settings.memory().heaps().get("indexer");
            // A small indexer heap only produces a warning; the suite still starts.
            if (indexerHeap < 512) {
                LOG.warn("event=memory_small indexer_heap_mb={} Large sources can fail", indexerHeap);
            }
            var services = services();
            // Each startInitial waits for that service to be ready or throws, so one service that
            // never comes up aborts the whole start.
            for (var component : services) {
                database.checkLock();
                startInitial(component);
            }
            var initial = true;
            // monitor never blocks for long except on probes, so each pass takes about three
            // seconds plus probe time.
            while (!stopping) {
                database.checkLock();
                var allReady = true;
                var webReady = true;
                var status = new ArrayList<RuntimeStatus.Service>();
                for (var component : services) {
                    var child = children.get(component);
                    var ready = monitor(component, child);
                    allReady &= ready;
                    // Only gateway and workbench decide the ready marker, while every service,
                    // workbench included, decides the healthy marker.
                    if (servesTraffic(component)) webReady &= ready;
                    status.add(new RuntimeStatus.Service(component, child.state(ready)));
                }
                // The login provider appears in the status snapshot but never affects the markers.
                if (endpoints != null) {
                    status.add(new RuntimeStatus.Service("login-provider", loginStatus()));
                }
                publishHealth(webReady, allReady, status);
                // suite_ready is logged only on the first pass where every service is ready; later
                // recoveries do not repeat it.
                if (initial && allReady) {
                    LOG.info("event=suite_ready");
                    initial = false;
                }
                Thread.sleep(3000);
            }
        } finally {
            // close() passes clean=false, so a run that ends by itself always finishes the journal
            // as not clean; only the shutdown hook can report clean.
            close();
            // Removing a hook while the JVM is already shutting down throws IllegalStateException,
            // which is expected when the hook triggered the exit.
            try { Runtime.getRuntime().removeShutdownHook(hook); } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Deletes the three marker files and the status snapshot; used both at start and during close.
     */
    static void clearHealth(Path directory) throws IOException {
        for (var marker : List.of("healthy", "ready", "live")) Files.deleteIfExists(directory.resolve(marker));
        RuntimeStatus.clear(directory);
    }

    /**
     * Synchronized with close, and the stopping check prevents markers from being recreated after
     * close has cleared them.
     */
    private synchronized void publishHealth(boolean webReady, boolean allReady,
            List<RuntimeStatus.Service> services) throws IOException {
        if (stopping) return;
        healthMarker("healthy", allReady);
        healthMarker("ready", webReady);
        // live is written on every pass, so its presence only says the polling loop is still
        // running.
        healthMarker("live", true);
        // A failed status write is not fatal; the markers above have already been updated.
        try {
            RuntimeStatus.write(settings.run(), new RuntimeStatus.Snapshot(Instant.now(), services));
            statusWriteFailed = false;
        } catch (IOException | JacksonException e) {
            if (!statusWriteFailed) {
                LOG.warn("event=service_status_write_failed type={}", e.getClass().getSimpleName());
            }
            statusWriteFailed = true;
        }
    }

    /**
     * Never blocks: getNow yields UNKNOWN while a probe is pending. Example: the first call starts
     * a probe and returns UNKNOWN; later calls return its outcome until 30 seconds have passed,
     * when a new probe starts.
     */
    private RuntimeStatus.State loginStatus() {
        var now = System.nanoTime();
        var last = loginCheck == null ? RuntimeStatus.State.UNKNOWN
                : loginCheck.getNow(RuntimeStatus.State.UNKNOWN);
        // The login provider is probed asynchronously; the previous result is reported meanwhile.
        if (loginCheck == null || now - loginCheckedAt >= Duration.ofSeconds(30).toNanos()) {
            // Comparing nanoTime differences, rather than values, keeps the 30-second check
            // correct if the counter wraps.
            loginCheckedAt = now;
            var request = HttpRequest.newBuilder(URI.create(endpoints.jwks()))
                    .timeout(Duration.ofSeconds(3)).build();
            // handle turns every failure, including the three-second request timeout, into
            // UNAVAILABLE, so the future never completes exceptionally.
            loginCheck = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .handle((response, error) -> {
                        if (error != null) {
                            return RuntimeStatus.State.UNAVAILABLE;
                        }
                        // The body is opened only to be closed; the status code alone decides, and
                        // only 200 counts as AVAILABLE.
                        try (var body = response.body()) {
                            return response.statusCode() == 200
                                    ? RuntimeStatus.State.AVAILABLE : RuntimeStatus.State.UNAVAILABLE;
                        } catch (IOException ignored) {
                            return RuntimeStatus.State.UNAVAILABLE;
                        }
                    });
        }
        return last;
    }

    /**
     * A marker's existence is the signal; its content is just a newline.
     */
    private void healthMarker(String name, boolean healthy) throws IOException {
        var path = settings.run().resolve(name);
        if (healthy) {
            Files.writeString(path, "\n");
        } else {
            Files.deleteIfExists(path);
        }
    }

    /**
     * A traffic-serving component that hits its restart limit ends run instead of retrying.
     */
    private static boolean servesTraffic(String component) {
        return component.equals("gateway") || component.equals("workbench");
    }

    /**
     * Records the last exit of each component in service-exits/<component> as an instant and an
     * exit code. The temp file and atomic move mean a reader sees either the old or the new
     * content, never a partial write.
     */
    private void recordExit(String component, int code) {
        LOG.warn("event=service_exited service={} code={}", component, code);
        event(ServiceEvent.Kind.CHILD_EXITED, component, null, code, null);
        try {
            var directory = Files.createDirectories(settings.run().resolve("service-exits"));
            var temporary = Files.createTempFile(directory, component, ".tmp");
            try {
                Files.writeString(temporary, Instant.now() + " " + code + "\n");
                Files.move(temporary, directory.resolve(component), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp file no longer exists, so this only cleans up
                // after a failed write or move.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException e) {
            LOG.warn("event=service_exit_status_failed service={} type={}", component, e.getClass().getSimpleName());
        }
    }

    /**
     * Without a journal, events are dropped here; the callers' log lines still record them.
     */
    private void event(ServiceEvent.Kind kind, String service, String reason, Integer code, Integer attempt) {
        if (journal != null) journal.record(kind, service, reason, code, attempt);
    }

    /**
     * Returns true only when the child is serving: ready in STARTING, or live in RUNNING.
     * Otherwise it advances the phase by comparing nanoTime against child.deadline.
     */
    private boolean monitor(String component, Child child) throws Exception {
        if (stopping) return false;
        var now = System.nanoTime();
        // In BACKOFF there is no process to inspect; once the deadline passes, a new attempt
        // starts.
        if (child.phase == Phase.BACKOFF) {
            if (now - child.deadline >= 0) restart(component, child, now);
            return false;
        }
        var process = child.process;
        // An exit in STARTING counts as a failed start. An exit in STOPPING or KILLING is the
        // requested stop completing, and it also leads to a restart.
        if (!process.isAlive()) {
            if (child.phase == Phase.STARTING) child.failedStarts++;
            recordExit(component, process.exitValue());
            scheduleRestart(component, child, now);
            return false;
        }
        if (child.phase == Phase.STOPPING) {
            // Normal termination was requested STOP_TIMEOUT ago; the process is forced and gets
            // another STOP_TIMEOUT to disappear.
            if (now - child.deadline >= 0) {
                process.destroyForcibly();
                child.moveTo(Phase.KILLING, now + STOP_TIMEOUT.toNanos());
            }
            return false;
        }
        if (child.phase == Phase.KILLING) {
            // A process still alive after a forced kill plus the grace period ends run, which then
            // tries close once more.
            if (now - child.deadline >= 0) {
                throw new IllegalStateException("Service process could not be stopped: " + component);
            }
            return false;
        }
        if (child.phase == Phase.STARTING) {
            // Readiness success clears the failed-start count, so the three-start limit applies
            // only to consecutive failures.
            if (health(component, "readiness").healthy()) {
                child.failedStarts = 0;
                child.moveTo(Phase.RUNNING, 0);
                LOG.info("event=service_recovered service={}", component);
                event(ServiceEvent.Kind.CHILD_RECOVERED, component, null, null, null);
                return true;
            }
            if (now - child.deadline >= 0) {
                // Counted here and not again on exit, because the exit is then seen in STOPPING
                // rather than STARTING.
                child.failedStarts++;
                stopChild(component, child, "startup timed out");
            }
            return false;
        }
        var probe = health(component, "liveness");
        // Re-read after the probe, which can take several seconds, so the tolerance is measured
        // from the probe's end.
        now = System.nanoTime();
        if (probe.healthy()) {
            child.failedSince = null;
            return true;
        }
        // One failure only starts the streak; the child is stopped only if failures persist for
        // LIVENESS_TOLERANCE, and any success in between resets it.
        if (child.failedSince == null) {
            child.failedSince = now;
            LOG.warn("event=service_liveness_failed service={} reason={}", component, probe.detail());
        } else if (now - child.failedSince >= LIVENESS_TOLERANCE.toNanos()) {
            stopChild(component, child, probe.detail());
        }
        return false;
    }

    /**
     * Sends a normal destroy and leaves escalation to the STOPPING branch of monitor.
     */
    private void stopChild(String component, Child child, String reason) {
        LOG.warn("event=service_stopping service={} reason={}", component, reason);
        event(ServiceEvent.Kind.CHILD_STOPPING, component, reason, null, null);
        child.process.destroy();
        child.moveTo(Phase.STOPPING, System.nanoTime() + STOP_TIMEOUT.toNanos());
    }

    /**
     * The delay is computed first, so an exhausted window already yields the longer wait. Back-end
     * services keep retrying at that pace, while gateway or workbench throw.
     */
    private void scheduleRestart(String component, Child child, long now) {
        var delay = child.restarts.delay(now);
        if (child.restarts.exhausted() || child.failedStarts >= 3) {
            var reason = child.failedStarts >= 3 ? "startup_failure_limit" : "retry_window_full";
            event(ServiceEvent.Kind.RESTART_DELAYED, component, reason, null, null);
            if (servesTraffic(component)) {
                throw new IllegalStateException("Service restart limit reached: " + component);
            }
            LOG.warn("event=service_restart_delayed service={} reason=retry_window_full", component);
        }
        child.moveTo(Phase.BACKOFF, now + delay);
    }

    private void restart(String component, Child child, long now) throws Exception {
        // The attempt is recorded before launching, so failed launches also fill the window; the
        // returned count is the attempt number logged.
        var attempt = child.restarts.record(now);
        LOG.warn("event=service_restart service={} attempt={}", component, attempt);
        event(ServiceEvent.Kind.RESTART_ATTEMPT, component, null, null, attempt);
        try {
            start(component, child);
        } catch (IOException e) {
            child.failedStarts++;
            LOG.warn("event=service_start_failed service={} type={}", component, e.getClass().getSimpleName());
            event(ServiceEvent.Kind.START_FAILED, component, e.getClass().getSimpleName(), null, attempt);
            scheduleRestart(component, child, System.nanoTime());
        }
    }

    /**
     * Probes the aggregate health endpoint once a second until START_TIMEOUT. No restart is
     * attempted here, and a stop request also ends in the exception.
     */
    private void startInitial(String component) throws Exception {
        var child = new Child();
        start(component, child);
        while (child.process.isAlive() && System.nanoTime() - child.deadline < 0 && !stopping) {
            if (health(component, "").healthy()) {
                child.moveTo(Phase.RUNNING, 0);
                return;
            }
            Thread.sleep(1000);
        }
        // launch has already registered the child, so close still stops it after this exception.
        if (!child.process.isAlive()) recordExit(component, child.process.exitValue());
        throw new IllegalStateException("Service did not become ready: " + component);
    }

    private void start(String component, Child child) throws Exception {
        // The workbench is a separate executable with a minimal environment; it gets no
        // configuration directory and none of the JVM options.
        if (component.equals("workbench")) {
            var builder = new ProcessBuilder("/usr/local/bin/tdp-workbench").inheritIO();
            builder.environment().clear();
            builder.environment().put("PATH", "/usr/bin:/bin");
            builder.environment().put("TDP_GATEWAY_URL", "http://127.0.0.1:" + settings.port());
            builder.environment().put("TDP_HTTP_PORT", Integer.toString(settings.httpPort()));
            launch(component, child, builder);
            return;
        }
        // Per-component configuration directory; a symbolic link is rejected before it could
        // redirect the chmod or the secret files.
        var secrets = settings.run().resolve(component);
        if (Files.isSymbolicLink(secrets)) {
            throw new IllegalArgumentException("A service configuration directory must not be a symbolic link");
        }
        Files.createDirectories(secrets);
        Files.setPosixFilePermissions(secrets, PosixFilePermissions.fromString("rwx------"));
        // Only previously generated property files may be present; they are removed before rewriting.
        try (var files = Files.list(secrets)) {
            // Every entry is validated before anything is deleted, so an unexpected file leaves
            // the directory untouched.
            var paths = files.toList();
            for (var file : paths) {
                var name = file.getFileName().toString();
                if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)
                        || (!name.startsWith("tdp.") && !name.startsWith("spring.") && !name.startsWith("server."))) {
                    throw new IllegalArgumentException("Unexpected file in a service configuration directory");
                }
            }
            for (var file : paths) Files.delete(file);
        }
        // Copied into a mutable map because childOptions entries are added later and override any
        // matching names.
        var env = new LinkedHashMap<>(environment(component));
        for (var property : properties(component).entrySet()) {
            // Each property becomes a file named by its key, holding the value; the child finds
            // them through TDP_SECRETS_DIR.
            secret(secrets, property.getKey(), property.getValue());
        }
        // The gateway runs from the suite's own jar with the gateway argument; ai-integration gets
        // no argument and the others get serve.
        var jar = component.equals("gateway") ? settings.home().resolve("suite.jar") : artifacts.jar(component);
        List<String> args = switch (component) {
            case "gateway" -> List.of("gateway");
            case "ai-integration" -> List.of();
            default -> List.of("serve");
        };
        // Example: a planned heap of 512 gives -Xmx512m alongside a fixed 64 MiB initial heap.
        var heap = settings.memory().heaps().get(component);
        LOG.info("event=memory service={} heap_max_mb={}", component, heap);
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xms64m", "-Xmx" + heap + "m", "-XX:ActiveProcessorCount=2", "-XX:+UseG1GC",
                "-XX:G1PeriodicGCInterval=60000", "-Duser.timezone=UTC", "-jar", jar.toString()));
        command.addAll(args);
        if (settings.engine() == DatabaseEngine.ORACLE) {
            // Inserted at index 1, right after the java executable, so it is read as a JVM option
            // rather than an argument to the jar.
            command.add(1, "-Doracle.net.ssl_server_dn_match=true");
        }
        var builder = new ProcessBuilder(command).inheritIO();
        // Cleared first so only PATH, LANG, TZ, the computed environment and the allowlisted
        // options reach the child.
        builder.environment().clear();
        for (var name : List.of("PATH", "LANG", "TZ")) {
            if (System.getenv(name) != null) builder.environment().put(name, System.getenv(name));
        }
        env.putAll(childOptions(component, settings.options()));
        builder.environment().putAll(env);
        launch(component, child, builder);
    }

    /**
     * Synchronized with close: either close sees this child in children and stops it, or launch
     * sees stopping and refuses to start.
     */
    private synchronized void launch(String component, Child child, ProcessBuilder builder) throws IOException {
        if (stopping) throw new IllegalStateException("Suite is stopping");
        child.process = builder.start();
        child.moveTo(Phase.STARTING, System.nanoTime() + START_TIMEOUT.toNanos());
        // putIfAbsent leaves the existing entry on restarts, which pass the same Child object
        // anyway.
        children.putIfAbsent(component, child);
    }

    /**
     * Builds the child environment. login is dereferenced only for non-gateway components, which
     * services() includes only when login is set; the workbench never reaches this method.
     */
    Map<String, String> environment(String component) {
        var env = new LinkedHashMap<String, String>();
        var dev = settings.mode() == TdpMode.DEV;
        env.put("SERVER_ADDRESS", component.equals("gateway") && !dev
                && !settings.options().containsKey("TDP_HTTP_PORT")
                ? settings.options().getOrDefault("TDP_SUITE_ADDRESS", "0.0.0.0") : "127.0.0.1");
        env.put("SERVER_PORT", Integer.toString(port(component)));
        env.put("TDP_SECRETS_DIR", settings.run().resolve(component).toString());
        env.put("TDP_LOG_DIR", settings.options().getOrDefault("TDP_LOG_DIR", "/var/log/tdp") + "/" + component);
        if (dev) env.put("TDP_MODE", TdpMode.DEV.value);
        env.put("TDP_SERVICE_NAME", "tdp-suite-" + component);
        if (!component.equals("gateway")) {
            var logback = settings.home().resolve("logback.xml");
            if (Files.isRegularFile(logback)) env.put("LOGGING_CONFIG", logback.toUri().toString());
            env.putAll(login.resourceServer(endpoints));
            env.put("MANAGEMENT_ENDPOINT_HEALTH_PROBES_ENABLED", "true");
        }
        // Peers reach each other over loopback on the ports fixed by port().
        switch (component) {
            case "gateway" -> {
                env.put("TDP_SYSTEM_STATUS_DIRECTORY", settings.run().toString());
                for (var peer : List.of("indexer", "designer", "provisioner")) {
                    env.put("TDP_" + peer.toUpperCase(Locale.ROOT) + "_URL", "http://127.0.0.1:" + port(peer));
                }
                env.put("TDP_AI_ENABLED", Boolean.toString(mcpEnabled()));
            }
            case "indexer" -> {
                env.put("TDP_SOURCE_SECRETS_DIR", settings.options().getOrDefault(
                        "TDP_SOURCE_SECRETS_DIR", "/run/secrets/tdp-sources"));
                // The indexer reads input secrets from the directory that holds the master key.
                env.put("TDP_INPUT_SECRETS_DIR", settings.masterKey().getParent().toString());
                env.put("TDP_RUN_DIR", settings.run().toString());
                env.put("TDP_CATALOG_URL", settings.url());
                env.put("TDP_CATALOG_USER", settings.account(component));
                env.put("TDP_CATALOG_SCHEMA", settings.schema(component));
                env.put("TDP_VALUES_URL", settings.url());
                env.put("TDP_VALUES_USER", settings.account("values"));
                env.put("TDP_VALUES_SCHEMA", settings.schema("values"));
            }
            case "designer" -> {
                env.put("SPRING_DATASOURCE_URL", settings.url());
                env.put("SPRING_DATASOURCE_USERNAME", settings.account(component));
                env.put("TDP_DESIGNER_SCHEMA", settings.schema(component));
                env.put("TDP_INDEXER_URL", "http://127.0.0.1:" + port("indexer"));
                env.put("TDP_PROVISIONER_URL", "http://127.0.0.1:" + port("provisioner"));
                env.putAll(login.jobEnvironment("designer-jobs", endpoints));
            }
            case "ai-integration" -> {
                var workbench = login.workbench();
                env.put("TDP_AI_ENABLED", "true");
                env.put("TDP_WORKBENCH_URL", workbench);
                env.put("TDP_AI_RESOURCE_URI", settings.options().getOrDefault(
                        "TDP_AI_RESOURCE_URI", workbench + "/mcp"));
                if (settings.options().containsKey("TDP_LOGIN_SCOPES")) {
                    env.put("TDP_LOGIN_SCOPES", settings.options().get("TDP_LOGIN_SCOPES"));
                }
                for (var owner : List.of("indexer", "designer", "provisioner")) {
                    env.put("TDP_AI_" + owner.toUpperCase(Locale.ROOT) + "_URL",
                            "http://127.0.0.1:" + port(owner));
                }
                if (settings.options().containsKey("TDP_AI_ALLOWED_ORIGINS")) {
                    env.put("TDP_AI_ALLOWED_ORIGINS", settings.options().get("TDP_AI_ALLOWED_ORIGINS"));
                }
            }
            case "provisioner" -> {
                env.put("TDP_PROVISIONER_DB_URL", settings.url());
                env.put("TDP_PROVISIONER_DB_USER", settings.account(component));
                env.put("TDP_PROVISIONER_DB_SCHEMA", settings.schema(component));
                env.put("TDP_INDEXER_URL", "http://127.0.0.1:" + port("indexer"));
                env.put("TDP_DESIGNER_URL", "http://127.0.0.1:" + port("designer"));
                env.put("TDP_SECRET_FILES_DIR", settings.options().getOrDefault(
                        "TDP_SOURCE_SECRETS_DIR", "/run/secrets/tdp-sources"));
                env.putAll(login.jobEnvironment("provisioner-jobs", endpoints));
            }
            default -> {
            }
        }
        return env;
    }

    /**
     * Values here are written as owner-only files by secret, not passed in the environment. The
     * workbench never reaches this method, so the default branch fires only for a name outside the
     * known services.
     */
    Map<String, String> properties(String component) throws Exception {
        var values = new LinkedHashMap<String, String>();
        if (!component.equals("gateway")) values.putAll(login.claims());
        switch (component) {
            case "gateway" -> {
                values.put("tdp.setup.database-url", settings.url());
                values.put("tdp.setup.database-user", settings.account("suite"));
                values.put("tdp.setup.database-password", settings.connectionPassword(keys, "suite"));
                values.put("tdp.setup.database-schema", settings.engine().dictionaryName(settings.schema("suite")));
                values.put("tdp.setup.security-directory", settings.securityDirectory().toString());
                values.put("tdp.setup.input-directory", settings.options().getOrDefault(
                        "TDP_INPUT_SECRETS_DIR", "/run/secrets/tdp"));
                // With no login the gateway starts in waiting mode and gets no login settings.
                if (login == null) values.put("tdp.setup.waiting", "true");
                else values.putAll(login.gateway(endpoints, keys));
            }
            case "indexer" -> {
                values.put("tdp.catalog.password", settings.connectionPassword(keys, component));
                values.put("tdp.values.password", settings.connectionPassword(keys, "values"));
                values.put("tdp.source-secrets.password-key",
                        keys.derive(settings.namespace(), "connection-passwords/indexer"));
            }
            case "designer" -> {
                values.put("spring.datasource.password", settings.connectionPassword(keys, component));
                values.put("tdp.evidence.signing-key", InstallationKeys.evidenceKey(settings, keys, component));
                values.putAll(login.jobClient("designer-jobs", endpoints, keys));
            }
            case "provisioner" -> {
                values.put("tdp.provisioner.db.password", settings.connectionPassword(keys, component));
                values.put("tdp.masking.default-key", keys.derive(settings.namespace(), "masking/default"));
                values.put("tdp.secrets.password-key",
                        keys.derive(settings.namespace(), "connection-passwords/provisioner"));
                values.put("tdp.evidence.signing-key", InstallationKeys.evidenceKey(settings, keys, component));
                values.putAll(login.jobClient("provisioner-jobs", endpoints, keys));
            }
            case "ai-integration" -> {
            }
            default -> throw new IllegalArgumentException("Unknown service");
        }
        return values;
    }

    /**
     * Copies only allowlisted variables from the parent options; absent names are skipped.
     * Example: for the indexer, TDP_SCAN_THREADS is copied but TDP_RUN_THREADS is not.
     */
    static Map<String, String> childOptions(String component, Map<String, String> parent) {
        List<String> names = switch (component) {
            case "gateway" -> List.of("TDP_DEMO_TARGET_URL", "TDP_DEMO_TARGET_HOST_URL", "TDP_DEMO_TARGET_USER",
                    "TDP_DEMO_TARGET_PASSWORD_FILE", "TDP_GATEWAY_RESPONSE_TIMEOUT",
                    "TDP_GATEWAY_RELEASE_CHECK_TIMEOUT", "TDP_WORKBENCH_URL",
                    "TDP_LOGIN_COOKIE_SECURE", "TDP_LOGIN_SESSION_TIMEOUT", "TDP_LOGIN_MAX_AGE");
            case "indexer" -> List.of("TDP_ACCESS_SOURCE_VALUES", "TDP_SCAN_THREADS", "TDP_SCAN_WORKERS",
                    "TDP_METRICS_ENABLED", "TDP_SCAN_ORACLEHARVESTWORKERS", "TDP_SCAN_GLOBALWORKERS",
                    "TDP_CATALOG_POOL");
            case "designer" -> List.of("TDP_METRICS_ENABLED", "TDP_EVIDENCE_WEBHOOK_URL",
                    "TDP_EVIDENCE_PERIOD_SCHEDULE", "TDP_EVIDENCE_CONTROL_MAPPING",
                    "TDP_EVIDENCE_REVIEW_PERIOD", "TDP_EVIDENCE_OVERDUE_REVIEW");
            case "provisioner" -> List.of("TDP_METRICS_ENABLED", "TDP_ACCESS_SOURCE_VALUES",
                    "TDP_ACCESS_TARGET_OPERATORS", "TDP_ACCESS_TARGET_PLANS", "TDP_ACCESS_MAX_APPROVAL_AGE",
                    "TDP_SELECTION_DIRECTORY", "TDP_SELECTION_MEMORY_IDENTITIES",
                    "TDP_RUN_THREADS", "TDP_RUN_QUEUE", "TDP_RUN_FETCH_SIZE",
                    "TDP_RUN_KEY_BATCH", "TDP_RUN_WRITE_BATCH", "TDP_RUN_STORE_LIMIT",
                    "TDP_RUN_WORKERS", "TDP_RUN_ALLOW_SOURCE_READ_LOCK", "TDP_SWAP_DIRECTORY",
                    "TDP_EVIDENCE_MARK_TARGET");
            default -> List.of();
        };
        var options = new LinkedHashMap<String, String>();
        for (var name : names) {
            var value = parent.get(name);
            if (value != null) options.put(name, value);
        }
        // For the provisioner, the masking-check JSON is passed under SPRING_APPLICATION_JSON
        // rather than under its own name.
        if (component.equals("provisioner") && parent.containsKey("TDP_MASKING_CHECKS_JSON")) {
            options.put("SPRING_APPLICATION_JSON", parent.get("TDP_MASKING_CHECKS_JSON"));
        }
        return options;
    }

    private enum Phase { STARTING, RUNNING, STOPPING, KILLING, BACKOFF }

    /**
     * One instance per component for the whole run; a restart replaces process but keeps restarts
     * and failedStarts.
     */
    private static final class Child {
        final RestartWindow restarts = new RestartWindow();
        Process process;
        Phase phase;
        /**
         * System.nanoTime value compared by subtraction; RUNNING stores 0 because it has no
         * deadline.
         */
        long deadline;
        /**
         * Boxed so that null means no liveness failure streak is open.
         */
        Long failedSince;
        int failedStarts;

        /**
         * Example: any phase with three consecutive failed starts reports UNAVAILABLE; STARTING,
         * STOPPING and KILLING report RESTARTING.
         */
        RuntimeStatus.State state(boolean ready) {
            if (ready) return RuntimeStatus.State.AVAILABLE;
            if (failedStarts >= 3) return RuntimeStatus.State.UNAVAILABLE;
            return switch (phase) {
                case RUNNING -> RuntimeStatus.State.UNAVAILABLE;
                case BACKOFF -> restarts.exhausted() ? RuntimeStatus.State.UNAVAILABLE
                        : RuntimeStatus.State.RESTARTING;
                default -> RuntimeStatus.State.RESTARTING;
            };
        }

        /**
         * Clearing failedSince keeps a liveness streak from carrying over into a new phase.
         */
        void moveTo(Phase phase, long deadline) {
            this.phase = phase;
            this.deadline = deadline;
            this.failedSince = null;
        }
    }

    /**
     * Restart timestamps from the last five minutes, at most three counted as the limit. Attempts
     * are appended with nondecreasing times, so the oldest is always first.
     */
    static final class RestartWindow {
        private static final long WINDOW = Duration.ofMinutes(5).toNanos();
        private static final int LIMIT = 3;
        private final Deque<Long> attempts = new ArrayDeque<>();

        private void expire(long now) {
            while (!attempts.isEmpty() && now - attempts.getFirst() >= WINDOW) attempts.removeFirst();
        }

        // Exponential backoff; once the window is full, wait until the oldest attempt leaves it.
        long delay(long now) {
            expire(now);
            // Example: with two attempts still in the window the backoff is 3 << 2 = 12 seconds.
            var backoff = Duration.ofSeconds(3L << attempts.size()).toNanos();
            // Example: attempts at 0, 60 and 120 seconds with now at 150 give max(24 s, 300 − 150
            // s) = 150 seconds.
            return exhausted() ? Math.max(backoff, WINDOW - (now - attempts.getFirst())) : backoff;
        }

        boolean exhausted() {
            return attempts.size() >= LIMIT;
        }

        /**
         * Returns the number of attempts in the window including this one.
         */
        int record(long now) {
            expire(now);
            attempts.addLast(now);
            return attempts.size();
        }
    }

    private record Probe(boolean healthy, String detail) {
    }

    /**
     * The gateway and workbench expose their own paths; other services use Spring actuator groups,
     * an empty group meaning the aggregate endpoint. Only HTTP 200 counts as healthy, and
     * connection errors or timeouts yield an unhealthy probe named after the exception.
     */
    private Probe health(String component, String group) throws InterruptedException {
        var path = switch (component) {
            case "gateway" -> "/api/v1/health";
            case "workbench" -> "/";
            default -> group.isEmpty() ? "/actuator/health" : "/actuator/health/" + group;
        };
        try {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(component) + path))
                    .timeout(Duration.ofSeconds(3)).build();
            var status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            return new Probe(status == 200, "HTTP " + status);
        } catch (IOException error) {
            return new Probe(false, error.getClass().getSimpleName());
        }
    }

    /**
     * Back ends use fixed loopback ports; the workbench uses the configured HTTP port, and the
     * gateway falls through to the suite port.
     */
    private int port(String component) {
        return switch (component) {
            case "indexer" -> 18092;
            case "provisioner" -> 18093;
            case "designer" -> 18094;
            case "ai-integration" -> 18095;
            case "workbench" -> settings.httpPort();
            default -> settings.port();
        };
    }

    /**
     * The owner-only mode is set at creation and again afterwards, because the creation attribute
     * does not apply to an existing file, which TRUNCATE_EXISTING rewrites in place.
     */
    private static void secret(Path directory, String name, String value) throws Exception {
        var path = directory.resolve(name);
        if (Files.isSymbolicLink(path)) {
            throw new IllegalArgumentException("Generated configuration cannot be a symbolic link");
        }
        try (var channel = Files.newByteChannel(path, Set.of(StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
            channel.write(StandardCharsets.UTF_8.encode(value));
        }
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
    }

    @Override
    public void close() {
        close(false);
    }

    /**
     * Idempotent through stopping. Children are stopped in reverse start order, so the gateway and
     * workbench go before the back ends. clean becomes false if any child has to be forced or the
     * wait is interrupted.
     */
    private synchronized void close(boolean clean) {
        if (stopping) return;
        stopping = true;
        try {
            clearHealth(settings.run());
        } catch (IOException ignored) {
        }
        for (var child : new ArrayList<>(children.values()).reversed()) {
            var process = child.process;
            if (!process.isAlive()) continue;
            process.destroy();
            try {
                // Example: a child that exits 10 seconds after destroy costs 10 seconds; one that
                // ignores it costs 35 seconds and is then forced without a further wait.
                if (!process.waitFor(STOP_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                    clean = false;
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                clean = false;
                process.destroyForcibly();
                // The interrupt flag is restored, so any later wait in this loop fails immediately
                // and those children are forced straight away.
                Thread.currentThread().interrupt();
            }
        }
        if (journal != null) journal.finish(clean);
        client.close();
    }
}
