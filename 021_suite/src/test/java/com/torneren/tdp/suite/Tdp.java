/*
 * Launches Main in a fresh JVM with the test's own class path and a cleared environment, waits up
 * to a minute, and returns the exit code together with the stdout and stderr captured in files. A
 * test first picks names with unique, prepares its database through sql, builds the launch
 * environment with settings, and then calls run.
 */
package com.torneren.tdp.suite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the tdp command in its own JVM as a user starts it, and gives a test its own database. */
final class Tdp {
    static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    record Result(int code, String out, String err) {
    }

    private Tdp() {
    }

    static ProcessBuilder command(Map<String, String> env, Path logs, String... args) throws Exception {
        // The child uses the test JVM's own java binary and class path, so it runs the classes
        // under test. JIT stops at the C1 tier.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:TieredStopAtLevel=1", "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                Main.class.getName()));
        command.addAll(List.of(args));
        var builder = new ProcessBuilder(command);
        // Clearing the environment means the child sees only PATH plus the given entries. An entry
        // for PATH in env overrides the inherited one.
        builder.environment().clear();
        builder.environment().put("PATH", System.getenv("PATH"));
        builder.environment().putAll(env);
        Files.createDirectories(logs);
        // Each launch truncates the out and err files, so run reads only the latest call's output.
        return builder.redirectOutput(logs.resolve("out").toFile()).redirectError(logs.resolve("err").toFile());
    }

    static Result run(Map<String, String> env, Path logs, String... args) throws Exception {
        var process = command(env, logs, args).start();
        // After 60 seconds the child is killed and the call fails, naming the first argument.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("tdp " + args[0] + " did not finish");
        }
        return new Result(process.exitValue(), Files.readString(logs.resolve("out")),
                Files.readString(logs.resolve("err")));
    }

    /** A name no other test run uses, for a database, a schema or an account prefix. */
    static String unique(String prefix) {
        // Four random bytes give eight lowercase hex digits after the prefix.
        var bytes = new byte[4];
        new SecureRandom().nextBytes(bytes);
        return prefix + HexFormat.of().formatHex(bytes);
    }

    static void sql(String database, String statement) throws Exception {
        try (var connection = DriverManager.getConnection(SERVER + database, "postgres", "");
                var query = connection.createStatement()) {
            query.execute(statement);
        }
    }

    /** The launch settings of a managed PostgreSQL installation in {@code database}, with its key files. */
    static Map<String, String> settings(Path directory, String database, String prefix) throws Exception {
        // Every call writes a new random 32-byte master key, replacing any earlier one in the same
        // directory.
        var secrets = Files.createDirectories(directory.resolve("secrets"));
        var key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(secrets.resolve("tdp.master.key"), key);
        Files.writeString(secrets.resolve("tdp.db.password"), "postgres\n");
        var env = new HashMap<String, String>();
        env.put("TDP_DB_URL", SERVER + database);
        env.put("TDP_DB_USER", "postgres");
        env.put("TDP_DB_PREFIX", prefix);
        env.put("TDP_ALLOW_INSECURE_DB", "true");
        env.put("TDP_INPUT_SECRETS_DIR", secrets.toString());
        // The security, run and home paths all lie under directory, so each test keeps its files
        // apart.
        env.put("TDP_SECURITY_DIR", directory.resolve("security").toString());
        env.put("TDP_RUN_DIR", directory.resolve("run").toString());
        env.put("TDP_SUITE_HOME", directory.toString());
        env.put("TDP_AI_ENABLED", "false");
        return env;
    }
}
