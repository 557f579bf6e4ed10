/*
 * Holds the state of one scan of a source in ind_scan_run, from creation with status RUNNING
 * through leasing, probing, publishing and confirmation. Scope, server info and summary live in
 * separate StoredValues rows, linked one-to-one and cascaded on persist and merge. Accessors
 * convert through StoredValueMaps, so callers see a ScanScope, a ServerInfo and a summary string.
 * Status and kind are plain strings that the ScanRunRepository queries match by literal value.
 * DynamicUpdate makes Hibernate write only the changed columns on each update.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.UuidGenerator;

/** A scan: one root for every change made during it. */
@Entity
@Table(name = "ind_scan_run")
@DynamicUpdate
public class ScanRun {

    /**
     * Version-7 UUIDs begin with a millisecond timestamp, so ids are time-ordered. The id stays
     * null until the entity is persisted.
     */
    @Id
    @GeneratedValue
    @UuidGenerator(style = UuidGenerator.Style.VERSION_7)
    private UUID id;

    @Column(name = "source_id", nullable = false, updatable = false)
    private UUID sourceId;

    /**
     * The seq numbers runs within one source. ScanRunRepository.maxSeq returns 0 for a source with
     * no runs, and the newest-first lookups order by this column.
     */
    @Column(name = "run_seq", nullable = false, updatable = false)
    private long seq;

    @Column(name = "previous_run_id")
    private UUID previousRunId;

    @Column(nullable = false)
    private String kind;

    /**
     * The repository queries compare this with the literals 'RUNNING' and 'PUBLISHED', so values
     * written here must use exactly those spellings.
     */
    @Column(nullable = false)
    private String status;

    /** The facts generation this run published; {@code null} until then. */
    @Column(name = "facts_generation")
    private Long factsGeneration;

    /**
     * The not-null join means a scope must exist before the first flush. The public constructor
     * always sets one, and the cascade saves it together with the run.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "scope_value_id", nullable = false)
    private StoredValues.Scope scope;

    @Column(name = "scope_hash", nullable = false)
    private String scopeHash;

    /**
     * A length of Integer.MAX_VALUE asks Hibernate to map this column to its largest text type.
     */
    @Column(name = "server_version", length = 2147483647)
    private String serverVersion;

    @Column(name = "driver_version")
    private String driverVersion;

    @Column(name = "connected_user")
    private String connectedUser;

    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "server_info_value_id")
    private StoredValues.ServerInfo serverInfo;

    @Column(name = "indexer_version", nullable = false)
    private String indexerVersion;

    @Column(name = "ruleset_version")
    private Integer rulesetVersion;

    /**
     * Starting with an empty summary keeps the not-null join satisfied for a run that never calls
     * setSummary. The initializer also runs in the JPA constructor, and Hibernate then overwrites
     * the field on load.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "summary_value_id", nullable = false)
    private StoredValues.RunSummary summary = StoredValues.RunSummary.of(Map.of());

    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "confirmed_by")
    private String confirmedBy;

    @Column(name = "confirmed_by_issuer")
    private String confirmedByIssuer;

    @Column(name = "confirmed_at")
    private Instant confirmedAt;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;

    @Column(name = "worker_id")
    private String workerId;

    @Column(name = "lease_until")
    private Instant leaseUntil;

    @Column(name = "last_heartbeat_at")
    private Instant lastHeartbeatAt;

    @Column(name = "resumed_at")
    private Instant resumedAt;

    /**
     * A primitive boolean defaults to false. There is no setter here, and only
     * ScanRunRepository.memoryLow sets it to true.
     */
    @Column(name = "memory_low", nullable = false)
    private boolean memoryLow;

    @Column(name = "retained_at")
    private Instant retainedAt;

    protected ScanRun() {
    }

    public Long getFactsGeneration() {
        return factsGeneration;
    }

    /** Records the published facts generation; a run publishes only once. */
    public void publishFacts(long generation) {
        // A second call throws even when it passes the same generation, so a caller that may
        // repeat a publish has to check getFactsGeneration first.
        if (factsGeneration != null) {
            throw new IllegalStateException("Scan already published");
        }
        factsGeneration = generation;
    }

    public ScanRun(UUID sourceId, long seq, UUID previousRunId, String kind, ScanScope scope,
                   String scopeHash, String indexerVersion) {
        this.sourceId = sourceId;
        this.seq = seq;
        this.previousRunId = previousRunId;
        this.kind = kind;
        // A new run always starts as RUNNING, with startedAt taken from the clock at construction.
        // Worker, lease and finish fields stay null until later calls set them.
        this.status = "RUNNING";
        // StoredValueMaps.scope is called in both directions: here it wraps the ScanScope into its
        // stored row, and getScope maps that row back.
        this.scope = StoredValueMaps.scope(scope);
        this.scopeHash = scopeHash;
        this.indexerVersion = indexerVersion;
        this.startedAt = Instant.now();
    }

    public UUID getId() {
        return id;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public long getSeq() {
        return seq;
    }

    public UUID getPreviousRunId() {
        return previousRunId;
    }

    public String getKind() {
        return kind;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ScanScope getScope() {
        return StoredValueMaps.scope(scope);
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getConnectedUser() {
        return connectedUser;
    }

    public ServerInfo getServerInfo() {
        return StoredValueMaps.serverInfo(serverInfo);
    }

    /** Records both the raw columns and the structured snapshot, so reads of either stay consistent. */
    public void probed(ServerInfo info) {
        // The three scalar columns are read from info before the structured copy is built.
        serverVersion = info.productVersion();
        driverVersion = info.driverVersion();
        connectedUser = info.connectedUser();
        serverInfo = StoredValueMaps.serverInfo(info);
    }

    public String getIndexerVersion() {
        return indexerVersion;
    }

    public String getScopeHash() {
        return scopeHash;
    }

    public Integer getRulesetVersion() {
        return rulesetVersion;
    }

    public void setRulesetVersion(Integer rulesetVersion) {
        this.rulesetVersion = rulesetVersion;
    }

    public String getSummary() {
        // The summary is exposed only as JSON text built from the stored map.
        return StoredValueMaps.json(summary);
    }

    public void setSummary(String summary) {
        // This parses the text and assigns a new RunSummary instead of editing the linked one; the
        // cascade persists the new row.
        this.summary = StoredValues.RunSummary.of(StoredValueMaps.parse(summary));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getConfirmedBy() {
        return confirmedBy;
    }

    public Instant getConfirmedAt() {
        return confirmedAt;
    }

    public String getConfirmedByIssuer() {
        return confirmedByIssuer;
    }

    public void confirmed(String user, String issuer) {
        this.confirmedBy = user;
        this.confirmedByIssuer = issuer;
        // The time is stamped from the clock here, while restoreConfirmation takes it as an
        // argument.
        this.confirmedAt = Instant.now();
    }

    /** Sets a confirmation recorded earlier, keeping its original time. */
    public void restoreConfirmation(String user, String issuer, Instant at) {
        this.confirmedBy = user;
        this.confirmedByIssuer = issuer;
        this.confirmedAt = at;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Instant finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getWorkerId() {
        return workerId;
    }

    public Instant getLeaseUntil() {
        return leaseUntil;
    }

    public void lease(String workerId, Instant leaseUntil) {
        this.workerId = workerId;
        this.leaseUntil = leaseUntil;
        // A null leaseUntil clears the lease without touching lastHeartbeatAt; a non-null lease
        // also records a heartbeat now. ScanRunRepository.expired treats a null lease as expired,
        // and renew extends only a non-null lease held by the same worker.
        if (leaseUntil != null) {
            this.lastHeartbeatAt = Instant.now();
        }
    }

    public Instant getLastHeartbeatAt() {
        return lastHeartbeatAt;
    }

    public Instant getResumedAt() {
        return resumedAt;
    }

    public void setResumedAt(Instant resumedAt) {
        // This only sets the field: status, worker and lease are not changed here.
        this.resumedAt = resumedAt;
    }

    public boolean isMemoryLow() {
        return memoryLow;
    }

    public Instant getRetainedAt() {
        return retainedAt;
    }
}
