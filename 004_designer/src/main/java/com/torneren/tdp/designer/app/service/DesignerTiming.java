/*
 * Opens metric runs nested under the current root run and times named steps inside them. Each run
 * is tagged with the database engine, derived once from the datasource URL.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;

import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Records designer work without touching the domain or HTTP boundary. */
@Component
final class DesignerTiming {
    private final Metrics metrics;
    private final String store;

    DesignerTiming(Metrics metrics, @Value("${spring.datasource.url:}") String url) {
        this.metrics = metrics;
        // Only the oracle and postgresql JDBC prefixes are recognised; any other URL, the empty
        // default included, gives null.
        store = url.startsWith("jdbc:oracle:") ? "oracle"
            : url.startsWith("jdbc:postgresql:") ? "postgresql" : null;
    }

    /** Opens a metric run under the current root run, tagged with the store engine. */
    MetricRun open(String kind, UUID subject, UUID source) {
        // Without a current scope, or a scope with no root, the run opens with no parent.
        RunRef root = MetricScope.current().flatMap(MetricRun::root).orElse(null);
        MetricRun run = metrics.open(new MetricRunStart(kind, subject, source, root, null));
        run.fact(MetricFact.STORE_ENGINE, store);
        return run;
    }

    static <T> T step(MetricRun run, String domain, String code,
                      Supplier<T> work) {
        return run.step(StepKey.of(domain, code)).measure(timer -> work.get());
    }

    static void step(MetricRun run, String domain, String code, Runnable work) {
        // Adapts a Runnable to the Supplier overload, returning null.
        step(run, domain, code, () -> {
            work.run();
            return null;
        });
    }

    static String failureCode(Throwable failure) {
        // Any throwable that is not a DesignerException, runtime errors included, is reported as
        // INTERNAL_ERROR.
        return failure instanceof DesignerException known ? known.code() : "INTERNAL_ERROR";
    }
}
