/*
 * Registers, only in a web application, a callback that runs once all singletons exist and turns
 * on scheduling for that context. The callback records a dev-mode audit entry when tdp.mode parses
 * to DEV, starts watching interrupted runs, and then logs the heap limit and the catalog's schema
 * version and engines as event=NAME lines.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.devmode.TdpMode;
import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.store.AuditAction;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Web-layer wiring: scheduling and startup reporting.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication
@EnableScheduling
class ApiConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(ApiConfiguration.class);

    /**
     * Audits dev mode, watches interrupted runs and reports memory and catalog state.
     */
    @Bean
    SmartInitializingSingleton prepareApi(Indexer indexer, InterruptedRuns interrupted, Environment environment) {
        // SmartInitializingSingleton runs this after every singleton has been created, so the
        // indexer, its audit and scanners and the watcher are ready here.
        return () -> {
            if (TdpMode.parse(environment.getProperty("tdp.mode")) == TdpMode.DEV) {
                indexer.audit.record("system", AuditAction.DEV_MODE,
                        null, null, null, Map.of("mode", TdpMode.DEV.value));
            }
            // The watch starts before the readiness lines below are logged.
            interrupted.watch();
            // The division truncates to whole MiB: a 4294967296-byte max heap logs
            // heap_max_mb=4096.
            LOG.info("event=memory heap_max_mb={}",
                    java.lang.Runtime.getRuntime().maxMemory() / (1024 * 1024));
            LOG.info("event=catalog_ready schema_version={} engines={}",
                    indexer.schemaVersion(), indexer.scanners.engines());
        };
    }
}
