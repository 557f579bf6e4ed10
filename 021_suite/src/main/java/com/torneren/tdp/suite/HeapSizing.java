/*
 * Works out the JVM heap sizes of the Suite services from the option map and a container memory
 * limit. containerLimitMiB turns a limit file given in bytes into MiB, with 0 for no limit. read
 * chooses a budget from TDP_MEMORY_MIB, from the limit minus a reserve for the JVMs and optional
 * embedded Postgres, or from fixed defaults. It then splits the part left after the gateway and AI
 * heaps 3:2:4 among provisioner, designer and indexer, applies per-service overrides, and rejects
 * a total that exceeds a known limit.
 */
package com.torneren.tdp.suite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/// Heap sizes of the Suite services and the memory reserved beside them.
record HeapSizing(int budgetMiB, Map<String, Integer> heaps, int reserveMiB) {

    private static final String BUDGET = "TDP_MEMORY_MIB";
    private static final int MIN_BUDGET = 1536;
    private static final int GATEWAY_HEAP = 192;
    private static final int AI_HEAP = 256;
    private static final int INDEXER_HEAP = 1024;
    private static final int PROVISIONER_HEAP = 768;
    private static final int DESIGNER_HEAP = 512;
    private static final int MIB = 1024 * 1024;
    private static final int JAVA_RESERVE = 512;
    private static final int BASE_RESERVE = 512;
    private static final int POSTGRES_RESERVE = 300;

    static long containerLimitMiB(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return 0;
        var limit = Files.readString(file).strip();
        // A missing file or max means no limit and gives 0; bytes are floored to MiB but never
        // below 1, e.g. 4294967296 gives 4096; other text throws NumberFormatException.
        return limit.equals("max") ? 0 : Math.max(1, Long.parseLong(limit) / MIB);
    }

    static HeapSizing read(Map<String, String> options, long limitMiB) {
        var ai = Settings.mcpEnabled(options);
        var postgres = Boolean.parseBoolean(options.get("TDP_EMBEDDED_POSTGRES"));
        // Base 512 MiB plus 512 for each JVM, four or five with AI, plus 300 for embedded
        // Postgres, e.g. 512 + 4 × 512 + 300 = 2860 without AI.
        var reserve = BASE_RESERVE + JAVA_RESERVE * (ai ? 5 : 4)
                + (postgres ? POSTGRES_RESERVE : 0);
        // Fixed defaults apply only when there is neither an explicit budget nor a known limit:
        // 192 + 1024 + 768 + 512 = 2496 MiB, or 2752 with AI.
        var defaultHeaps = !options.containsKey(BUDGET) && limitMiB == 0;
        var fixed = GATEWAY_HEAP + (ai ? AI_HEAP : 0);
        var requested = options.containsKey(BUDGET) ? size(options, BUDGET, MIN_BUDGET)
                : defaultHeaps ? fixed + INDEXER_HEAP + PROVISIONER_HEAP + DESIGNER_HEAP
                : limitMiB - reserve;
        // E.g. a limit of 4096 with a reserve of 2860 leaves 1236, and the message asks for 1536 +
        // 2860 = 4396 MiB.
        if (requested < MIN_BUDGET) {
            throw new IllegalArgumentException(
                    "The Suite needs a container memory limit of at least "
                            + (MIN_BUDGET + reserve) + " MiB for automatic sizing");
        }
        var budget = (int) Math.min(Integer.MAX_VALUE, requested);
        // The split uses the constant gateway and AI heaps, not their overrides; with the default
        // budget of 2496 and no AI, shared is 2304, giving provisioner 768, designer 512 and
        // indexer 1024, the remainder taking any rounding loss.
        var shared = budget - fixed;
        var provisioner = (int) (3L * shared / 9);
        var designer = (int) (2L * shared / 9);
        var indexer = shared - provisioner - designer;
        var heaps = new LinkedHashMap<String, Integer>();
        heaps.put("gateway", GATEWAY_HEAP);
        heaps.put("designer", override(options, "TDP_DESIGNER_HEAP_MIB", designer));
        heaps.put("indexer", override(options, "TDP_INDEXER_HEAP_MIB", indexer));
        heaps.put("provisioner", override(options, "TDP_PROVISIONER_HEAP_MIB", provisioner));
        if (ai) heaps.put("ai-integration", override(options, "TDP_AI_HEAP_MIB", AI_HEAP));
        var sizing = new HeapSizing(budget, Map.copyOf(heaps), reserve);
        // After overrides, reserve plus all heaps must still fit, but only when a limit is known.
        if (limitMiB > 0 && sizing.requiredMiB() > limitMiB) {
            throw new IllegalArgumentException(
                    "The configured Suite heaps need a container memory limit of at least "
                            + sizing.requiredMiB() + " MiB");
        }
        return sizing;
    }

    long requiredMiB() {
        return reserveMiB + heaps.values().stream().mapToLong(Integer::longValue).sum();
    }

    private static int override(Map<String, String> options, String name, int fallback) {
        // Overrides must be at least 64 MiB.
        return options.containsKey(name) ? size(options, name, 64) : fallback;
    }

    private static int size(Map<String, String> options, String name, int minimum) {
        try {
            var value = Integer.parseInt(options.get(name));
            if (value >= minimum) return value;
        } catch (NumberFormatException ignored) {
            // Use the stable validation error below.
        }
        throw new IllegalArgumentException(name + " must be an integer of at least " + minimum
                + " MiB");
    }
}
