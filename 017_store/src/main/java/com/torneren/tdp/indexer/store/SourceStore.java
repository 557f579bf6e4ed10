/*
 * Registers, reads, lists and edits sources. Each write runs in a transaction opened by a
 * TransactionTemplate inside RevisionStamp.with, which receives the changing user and the issuer
 * from the audit store. The create and update overloads fill in defaults and delegate to the
 * widest form, which validates the secret reference, normalizes the schedule, applies the change
 * and records a SOURCE_REGISTERED or SOURCE_CHANGED audit entry in the same transaction. Reads
 * turn Source entities into SourceRecord through map. On every write path the requested
 * storeValues is combined with not-testDatabase, so a test database never keeps it on.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.store.jpa.RevisionStamp;
import com.torneren.tdp.indexer.store.jpa.Source;
import com.torneren.tdp.indexer.store.jpa.SourceRepository;
import com.torneren.tdp.indexer.store.jpa.StoredValueMaps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores sources, identified by a unique user-chosen name. Each write
 * operation runs in its own transaction via {@link TransactionTemplate},
 * and its audit entry commits with it.
 */
@Service
public class SourceStore {
    private final SourceRepository sources;
    private final AuditStore audit;
    /**
     * Built here from the transaction manager, so each write opens its transaction
     * programmatically rather than through an annotation.
     */
    private final TransactionTemplate tx;

    SourceStore(SourceRepository sources, AuditStore audit,
                PlatformTransactionManager transactions) {
        this.sources = sources;
        this.audit = audit;
        this.tx = new TransactionTemplate(transactions);
    }

    /** Creates a source; name must be unique. */
    public SourceRecord create(String name, String engine, String environment, String logicalKey,
                               String url, String user, String secretRef, ScanScope defaultScope,
                               String changedBy) {
        // Defaults storeValues to true.
        return create(name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, true, changedBy);
    }

    /** Creates a source with an explicit values-indexing choice. */
    public SourceRecord create(String name, String engine, String environment, String logicalKey,
                               String url, String user, String secretRef, ScanScope defaultScope,
                               boolean storeValues, String changedBy) {
        // Defaults the audit actor to system.
        return create(name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, storeValues, changedBy, "system");
    }

    public SourceRecord create(String name, String engine, String environment, String logicalKey,
                               String url, String user, String secretRef, ScanScope defaultScope,
                               boolean storeValues, String changedBy,
                               String actor) {
        // Defaults testDatabase to false.
        return create(name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, storeValues, false, changedBy, actor);
    }

    /** Creates a source that may be a test database; test databases never store values. */
    public SourceRecord create(String name, String engine, String environment, String logicalKey,
                               String url, String user, String secretRef, ScanScope defaultScope,
                               boolean storeValues, boolean testDatabase, String changedBy,
                               String actor) {
        // Defaults checkSchedule to null and scanOnDifference to false.
        return create(name, engine, environment, logicalKey, url, user, secretRef,
                defaultScope, storeValues, testDatabase, null, false, changedBy, actor);
    }

    /** Creates a source with its periodic-check policy. */
    public SourceRecord create(String name, String engine, String environment, String logicalKey,
                               String url, String user, String secretRef, ScanScope defaultScope,
                               boolean storeValues, boolean testDatabase, String checkSchedule,
                               boolean scanOnDifference, String changedBy, String actor) {
        // A null reference is allowed; any other value must start with file: or sealed:, and this
        // is checked before any transaction starts.
        if (secretRef != null && !secretRef.startsWith("file:") && !secretRef.startsWith("sealed:")) {
            throw new StoreException("INVALID_SECRET_REF",
                    "Secret references must start with file: or hold a sealed password");
        }
        // Normalized once and reused for both the entity and the audit details.
        var schedule = CheckSchedule.normalize(checkSchedule);
        // A null environment becomes DEV and a null scope becomes ScanScope.all(); Map.of rejects
        // null values, so url and user must be non-null here.
        var s = new Source(name, engine, environment == null ? "DEV" : environment, logicalKey,
                Map.of("url", url, "user", user), secretRef,
                defaultScope == null ? ScanScope.all() : defaultScope);
        // e.g. storeValues true with testDatabase true stores false.
        s.setStoreValues(storeValues && !testDatabase);
        s.setTestDatabase(testDatabase);
        s.setCheckSchedule(schedule);
        s.setScanOnDifference(scanOnDifference);
        try {
            // The name lookup and the insert share one transaction, and saveAndFlush sends the
            // insert to the database within it, so a rejected row fails inside this call.
            return RevisionStamp.with(null, changedBy, audit.issuer(changedBy), () -> tx.execute(status -> {
                // This lookup reports the ordinary duplicate; if the database rejects the row
                // anyway, the catch below reports the same error.
                if (sources.findByName(name).isPresent()) {
                    throw new StoreException("DUPLICATE_NAME", "A source with this name exists");
                }
                var created = sources.saveAndFlush(s);
                // LinkedHashMap keeps audit keys in insertion order; optional keys appear only
                // when set, and environment and scope are read back from the saved entity so that
                // defaults are recorded.
                var details = new LinkedHashMap<String, Object>();
                details.put("name", name);
                details.put("engine", engine);
                details.put("environment", created.getEnvironment());
                details.put("scope", StoredValueMaps.scopeMap(created.getDefaultScope()));
                details.put("storeValues", created.isStoreValues());
                if (testDatabase) details.put("testDatabase", true);
                if (schedule != null) details.put("checkSchedule", schedule);
                if (scanOnDifference) details.put("scanOnDifference", true);
                audit.record(actor, AuditAction.SOURCE_REGISTERED,
                        "SOURCE", created.getId(), null, details);
                return map(created);
            }));
        } catch (DataIntegrityViolationException duplicate) {
            // An integrity failure from the insert is reported as a duplicate name, with the
            // original exception kept as the cause.
            throw new StoreException("DUPLICATE_NAME",
                    "A source with this name exists", duplicate);
        }
    }

    /** Sets the values-indexing choice. */
    public SourceRecord setStoreValues(UUID sourceId, boolean storeValues, String changedBy) {
        return setStoreValues(sourceId, storeValues, changedBy, "system");
    }

    /**
     * Loads with findById rather than sources.lock; for a test database the stored value stays
     * false whatever is requested.
     */
    public SourceRecord setStoreValues(UUID sourceId, boolean storeValues,
                                       String changedBy, String actor) {
        return RevisionStamp.with(null, changedBy, audit.issuer(changedBy), () -> tx.execute(status -> {
            var source = sources.findById(sourceId)
                    .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
            boolean before = source.isStoreValues();
            source.setStoreValues(storeValues && !source.isTestDatabase());
            var details = new LinkedHashMap<String, Object>();
            details.put("name", source.getName());
            // The audit entry holds the requested value and whether it differs from the value
            // stored before.
            details.put("storeValues", storeValues);
            details.put("changed", before != storeValues);
            audit.record(actor, AuditAction.SOURCE_CHANGED, "SOURCE", sourceId, null, details);
            return map(sources.saveAndFlush(source));
        }));
    }

    @Transactional(readOnly = true)
    public Optional<SourceRecord> get(UUID sourceId) {
        // Returns empty rather than throwing when the id is unknown.
        return sources.findById(sourceId).map(SourceStore::map);
    }

    /** Partial update of mutable source settings. */
    public SourceRecord update(UUID sourceId, ScanScope defaultScope, Boolean storeValues,
                               String changedBy, String actor) {
        return update(sourceId, defaultScope, storeValues, null, null, null, changedBy, actor);
    }

    /** Partial update including the connection. */
    public SourceRecord update(UUID sourceId, ScanScope defaultScope, Boolean storeValues,
                               String url, String user, String secretRef,
                               String changedBy, String actor) {
        return update(sourceId, defaultScope, storeValues, url, user, secretRef,
                null, null, changedBy, actor);
    }

    /**
     * Each nullable argument means "leave unchanged"; e.g. passing only storeValues false rewrites
     * that flag, keeps scope, connection and schedule, and audits the resulting values.
     */
    public SourceRecord update(UUID sourceId, ScanScope defaultScope, Boolean storeValues,
                               String url, String user, String secretRef,
                               String checkSchedule, Boolean scanOnDifference,
                               String changedBy, String actor) {
        // Same prefix rule as create, applied only when a new reference is given.
        if (secretRef != null && !secretRef.startsWith("file:") && !secretRef.startsWith("sealed:")) {
            throw new StoreException("INVALID_SECRET_REF",
                    "Secret references must start with file: or hold a sealed password");
        }
        // Normalized only when a schedule is supplied, so a null argument is never passed to
        // normalize.
        var schedule = checkSchedule == null ? null : CheckSchedule.normalize(checkSchedule);
        return RevisionStamp.with(null, changedBy, audit.issuer(changedBy), () -> tx.execute(status -> {
            // Unlike setStoreValues, this loads the source through sources.lock.
            var source = sources.lock(sourceId)
                    .orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
            // The scope is replaced only when it differs from the stored one.
            if (defaultScope != null && !defaultScope.equals(source.getDefaultScope())) {
                source.setDefaultScope(defaultScope);
            }
            if (storeValues != null) source.setStoreValues(storeValues && !source.isTestDatabase());
            // Any one of url, user or secretRef triggers setConnection with all three arguments as
            // given.
            boolean connectionChanged = url != null || user != null || secretRef != null;
            if (connectionChanged) source.setConnection(url, user, secretRef);
            if (checkSchedule != null) source.setCheckSchedule(schedule);
            if (scanOnDifference != null) source.setScanOnDifference(scanOnDifference);
            var details = new LinkedHashMap<String, Object>();
            // The audit entry records only that the connection changed, not the url, user or
            // secret reference.
            if (connectionChanged) details.put("connectionChanged", true);
            details.put("name", source.getName());
            details.put("scope", StoredValueMaps.scopeMap(source.getDefaultScope()));
            details.put("storeValues", source.isStoreValues());
            // When either policy argument is supplied, both check-policy fields are audited, read
            // from the entity after the change.
            if (checkSchedule != null || scanOnDifference != null) {
                details.put("checkSchedule", source.getCheckSchedule());
                details.put("scanOnDifference", source.isScanOnDifference());
            }
            audit.record(actor, AuditAction.SOURCE_CHANGED, "SOURCE", sourceId, null, details);
            return map(sources.saveAndFlush(source));
        }));
    }

    @Transactional(readOnly = true)
    public Optional<SourceRecord> byName(String name) {
        return sources.findByName(name).map(SourceStore::map);
    }

    @Transactional(readOnly = true)
    public List<SourceRecord> list() {
        // Sorted by name, ascending.
        return sources.findAllByOrderByNameAsc().stream().map(SourceStore::map).toList();
    }

    /**
     * Static so the read methods can use it as a method reference; url and user come from the
     * connection settings map and are null when a key is absent.
     */
    static SourceRecord map(Source s) {
        Map<String, String> c = s.getConnectionSettings();
        return new SourceRecord(s.getId(), s.getName(), s.getEngine(), s.getEnvironment(),
                s.getLogicalKey(), c.get("url"), c.get("user"), s.getSecretRef(),
                s.getDefaultScope(), s.getPublishedRunId(), s.isStoreValues(),
                s.isTestDatabase(), s.getCheckSchedule(), s.isScanOnDifference());
    }
}
