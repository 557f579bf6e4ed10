/*
 * Checks the designer the way it runs outside tests: a separate JVM on the test classpath running
 * Application's serve command, configured only through environment variables, including a secrets
 * directory. It first asserts that a health run fails before the server is up, then polls health
 * once a second until it exits 0, the serve process dies, or 120 seconds pass. The serve process's
 * output goes to a log file that becomes the failure message, and the schema is dropped after the
 * process stops.
 */
package com.torneren.tdp.designer;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The designer as the suite runs it: {@code serve} in its own process, probed by {@code health}. */
class ServeTest {

    @Test
    void serveStartsAndHealthAnswersUp() throws Exception {
        StandIns.start();
        // The prefix "dsg_s" keeps this schema apart from the "dsg_t" schemas of the in-process
        // tests.
        String schema = "dsg_s" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        int port;
        // Binding port 0 lets the operating system pick a free port, which is released at once so
        // the child process can bind it.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path secrets = Files.createTempDirectory("designer-secrets");
        // Writes one file into the directory passed as TDP_SECRETS_DIR; its name is the property
        // key and its content is "false".
        Files.writeString(secrets.resolve("tdp.evidence.worker-enabled"), "false");
        Path log = Files.createTempFile("designer-serve", ".log");
        Map<String, String> env = Map.of("SERVER_PORT", Integer.toString(port),
                "SPRING_DATASOURCE_URL", DesignerTest.DATABASE, "SPRING_DATASOURCE_USERNAME", "postgres",
                "TDP_DESIGNER_SCHEMA", schema, "TDP_INDEXER_URL", StandIns.indexerUrl(),
                "TDP_PROVISIONER_URL", StandIns.provisionerUrl(), "TDP_SECRETS_DIR", secrets.toString(),
                "SPRING_SECURITY_OAUTH2_RESOURCESERVER_JWT_JWK_SET_URI", "http://127.0.0.1:1/jwks");
        Process serve = start(env, "serve").redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // This runs straight after launch, so the assertion expects health to exit 1 while
            // nothing is listening yet.
            assertThat(run(env, "health")).as("nothing answers before the start").isEqualTo(1);
            int health = 1;
            // The loop also stops if serve has exited, so a crash fails fast instead of waiting
            // out the deadline.
            for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
                 health != 0 && serve.isAlive() && System.nanoTime() < deadline; ) {
                Thread.sleep(1000);
                health = run(env, "health");
            }
            assertThat(health).as(Files.readString(log)).isZero();
        } finally {
            serve.destroy();
            // The test waits up to 30 seconds for the process to stop before the schema is
            // dropped.
            serve.waitFor(30, TimeUnit.SECONDS);
            try (var connection = DriverManager.getConnection(DesignerTest.DATABASE, "postgres", null);
                 var statement = connection.createStatement()) {
                statement.execute("drop schema if exists " + schema + " cascade");
            }
        }
    }

    private static ProcessBuilder start(Map<String, String> env, String command) {
        // The child uses the same java binary and classpath as the test JVM, with Application as
        // its main class and the command as its only argument.
        var builder = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Application.class.getName(), command));
        builder.environment().putAll(env);
        return builder;
    }

    private static int run(Map<String, String> env, String command) throws Exception {
        Process process = start(env, command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A run that has not exited within 30 seconds counts as -1, which the callers treat as not
        // healthy.
        return process.waitFor(30, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }
}
