/*
 * Checks rules that need no database. Settings derives layout, port and account names from
 * environment values and refuses some combinations, HeapSizing splits memory among components, and
 * Supervisor.RestartWindow spaces restarts. Each case builds a plain map or passes explicit times,
 * so results depend only on the values given.
 */
package com.torneren.tdp.suite;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * A valid minimal setup: PostgreSQL on loopback with verify-full TLS and a user, which single
     * tests override.
     */
    private static final Map<String, String> BASE = Map.of(
            "TDP_DB_URL", "jdbc:postgresql://127.0.0.1:5432/tdp?sslmode=verify-full", "TDP_DB_USER", "dba");

    /**
     * Arguments come as key, value pairs laid over BASE, so a given key replaces its default.
     */
    private static Settings read(String... pairs) {
        var env = new HashMap<>(BASE);
        for (int i = 0; i < pairs.length; i += 2) env.put(pairs[i], pairs[i + 1]);
        return Settings.read(env);
    }

    @Test
    void settingsDeriveTheLayoutAndAccounts() {
        var postgres = read("TDP_DB_PREFIX", "acme", "TDP_IDENTITY_ENABLED", "true");
        // PostgreSQL gets the managed layout, port 8080 and accounts named prefix_component, and
        // identity is added when identity sign-in is on.
        assertThat(postgres.layout()).isEqualTo("managed");
        assertThat(postgres.port()).isEqualTo(8080);
        assertThat(postgres.account("suite")).isEqualTo("acme_suite");
        assertThat(postgres.accounts()).contains("identity");

        // An Oracle URL gives the single-schema layout, where every component uses TDP_DB_USER as
        // its account; the dictionary name is upper-cased, so Tdp_Owner becomes TDP_OWNER.
        var oracle = read("TDP_DB_URL", "jdbc:oracle:thin:@//db:1521/tdp", "TDP_DB_USER", "Tdp_Owner");
        assertThat(oracle.layout()).isEqualTo("single-schema");
        assertThat(oracle.account("designer")).isEqualTo("Tdp_Owner");
        assertThat(oracle.engine().dictionaryName(oracle.schema("designer"))).isEqualTo("TDP_OWNER");
    }

    @Test
    void settingsRefuseUnsafeOrConflictingValues() {
        // Each case breaks one rule, and the message names it: a missing verify-full, credentials
        // in the URL, an unsupported engine, two sign-in methods, an upper-case prefix,
        // single-schema without Oracle.
        assertThatThrownBy(() -> read("TDP_DB_URL", "jdbc:postgresql://127.0.0.1/tdp"))
                .hasMessageContaining("sslmode=verify-full");
        assertThatThrownBy(() -> read("TDP_DB_URL", "jdbc:postgresql://127.0.0.1/tdp?user=x&sslmode=verify-full"))
                .hasMessageContaining("credentials");
        assertThatThrownBy(() -> read("TDP_DB_URL", "jdbc:mysql://127.0.0.1/tdp"))
                .hasMessageContaining("PostgreSQL or an Oracle");
        assertThatThrownBy(() -> read("TDP_DEMO_IDENTITY_ENABLED", "true", "TDP_IDENTITY_ENABLED", "true"))
                .hasMessageContaining("either Java demo sign-in or Keycloak");
        assertThatThrownBy(() -> read("TDP_DB_PREFIX", "Acme")).hasMessageContaining("TDP_DB_PREFIX");
        assertThatThrownBy(() -> read("TDP_DB_LAYOUT", "single-schema")).hasMessageContaining("requires Oracle");
        // The main port may not take an internal service port such as 18093, TDP_HTTP_PORT set to
        // 8080 is refused, and a blank user counts as missing.
        assertThatThrownBy(() -> read("TDP_PORT", "18093")).hasMessageContaining("internal service port");
        assertThatThrownBy(() -> read("TDP_HTTP_PORT", "8080")).hasMessageContaining("TDP_HTTP_PORT");
        assertThatThrownBy(() -> read("TDP_DB_USER", " ")).hasMessageContaining("Missing TDP_DB_USER");
    }

    @Test
    void heapSizingSplitsTheBudgetAndChecksTheContainerLimit(@TempDir Path directory) throws Exception {
        // With no budget and no container limit the defaults apply: 192+512+1024+768 = 2496 MiB of
        // heap, with a reserve of 2560 MiB.
        var defaults = HeapSizing.read(Map.of("TDP_AI_ENABLED", "false"), 0);
        assertThat(defaults.heaps()).isEqualTo(
                Map.of("gateway", 192, "designer", 512, "indexer", 1024, "provisioner", 768));
        assertThat(defaults.reserveMiB()).isEqualTo(2560);

        // A 3000 MiB budget scales each of the three larger defaults by 2808/2304 = 1.21875, which
        // is 3000 less the gateway's 192 spread in the default proportions: 768 becomes 936, 512
        // becomes 624, and 1024 becomes 1248.
        var budget = HeapSizing.read(Map.of("TDP_AI_ENABLED", "false", "TDP_MEMORY_MIB", "3000"), 0);
        assertThat(budget.heaps()).containsEntry("provisioner", 936).containsEntry("designer", 624)
                .containsEntry("indexer", 1248);

        // A container limit of 8192 MiB leaves a budget of 8192 - 3072 = 5120 MiB, and enabling AI
        // adds a 256 MiB ai-integration heap.
        var limited = HeapSizing.read(Map.of("TDP_AI_ENABLED", "true"), 8192);
        assertThat(limited.budgetMiB()).isEqualTo(8192 - 3072);
        assertThat(limited.heaps()).containsEntry("ai-integration", 256);

        // Refused: a container limit below 4096 MiB, a heap that does not fit the limit, and a
        // budget of only 1000 MiB.
        assertThatThrownBy(() -> HeapSizing.read(Map.of("TDP_AI_ENABLED", "false"), 3000))
                .hasMessageContaining("at least 4096 MiB");
        assertThatThrownBy(() -> HeapSizing.read(
                Map.of("TDP_AI_ENABLED", "false", "TDP_INDEXER_HEAP_MIB", "9000"), 5000))
                .hasMessageContaining("need a container memory limit");
        assertThatThrownBy(() -> HeapSizing.read(Map.of("TDP_MEMORY_MIB", "1000"), 0))
                .hasMessageContaining("TDP_MEMORY_MIB");

        // A limit file reading max means no limit and gives 0, while 4294967296 bytes divided by
        // 1048576 gives 4096 MiB.
        assertThat(HeapSizing.containerLimitMiB(Files.writeString(directory.resolve("max"), "max\n"))).isZero();
        assertThat(HeapSizing.containerLimitMiB(Files.writeString(directory.resolve("limit"), "4294967296\n")))
                .isEqualTo(4096);
    }

    @Test
    void restartsBackOffAndWaitForTheWindowOnceFull() {
        // Times are passed in as nanoseconds, so the window can be tested without a clock.
        var window = new Supervisor.RestartWindow();
        long start = 0;
        long second = Duration.ofSeconds(1).toNanos();

        // The delay is 3 s times 2 to the number of attempts still in the window, so 3 s, then 6
        // s, then 12 s, and record returns that count.
        assertThat(window.delay(start)).isEqualTo(3 * second);
        window.record(start);
        assertThat(window.delay(60 * second)).isEqualTo(6 * second);
        window.record(60 * second);
        assertThat(window.delay(120 * second)).isEqualTo(12 * second);
        assertThat(window.record(120 * second)).isEqualTo(3);

        // With three attempts in the window it is exhausted, and the delay becomes the wait until
        // the oldest attempt leaves: at 150 s that is 300 - 150 = 150 s.
        assertThat(window.exhausted()).isTrue();
        assertThat(window.delay(150 * second)).isEqualTo(150 * second);
        // Five minutes after the first attempt it leaves the window.
        assertThat(window.delay(300 * second)).isEqualTo(12 * second);
        // At 300 s the attempt from 0 has gone and two remain, so the delay is 12 s again and the
        // window is open.
        assertThat(window.exhausted()).isFalse();
    }
}
