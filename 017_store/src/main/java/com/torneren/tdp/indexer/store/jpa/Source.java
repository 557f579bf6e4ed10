package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.indexer.spi.scan.ScanScope;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.UuidGenerator;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * A database the indexer can connect to and scan.
 *
 * <p>Mirrors {@code ind_source}. The connection settings and the default scope are kept in separate
 * stored value rows; the password is not stored here, only a reference ({@code secret_ref}).
 * Changing the default scope advances the work generation.
 */
@Entity
@Table(name = "ind_source")
@Audited
@DynamicUpdate
public class Source {

    /**
     * Hibernate fills this with a version 7 UUID on persist, so it stays null on a new instance
     * until then.
     */
    @Id @GeneratedValue @UuidGenerator(style = UuidGenerator.Style.VERSION_7) private UUID id;

    /** The name shown for the source; unique. */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(nullable = false)
    private String engine;

    @Column(nullable = false)
    private String environment;

    /** The identity key of the database behind this source. */
    @Column(name = "logical_key")
    private String logicalKey;

    /**
     * Starts as an empty settings value, so an instance built by the protected constructor never
     * holds null here; the value row is persisted and merged with the source.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "connection_settings_value_id", nullable = false)
    private StoredValues.ConnectionSettings connectionSettings =
            StoredValues.ConnectionSettings.of(Map.of());

    /** A reference to the secret, never the secret itself. */
    @Column(name = "secret_ref")
    private String secretRef;

    /**
     * Held in its stored form; the getter and setter convert through StoredValueMaps on every
     * call.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "default_scope_value_id", nullable = false)
    private StoredValues.Scope defaultScope;

    /** The run whose facts are currently published. */
    @NotAudited
    @Column(name = "published_run_id")
    private UUID publishedRunId;

    /**
     * The generation of the queued scan work; advanced when the default scope or the value storage
     * mode changes.
     */
    @NotAudited
    @Column(name = "work_generation", nullable = false)
    private UUID workGeneration = UUID.randomUUID();

    /** Counter advanced by {@link #advanceFactsGeneration()}. */
    @NotAudited
    @Column(name = "facts_generation", nullable = false)
    private long factsGeneration;

    /** Whether values are stored. Changing it advances {@link #workGeneration}. */
    @Column(name = "store_values", nullable = false)
    private boolean storeValues = true;

    /** Whether the source is a test database; not updated once persisted. */
    @Column(name = "test_database", nullable = false, updatable = false)
    private boolean testDatabase;

    /** The recurring check schedule. */
    @Column(name = "check_schedule")
    private String checkSchedule;

    @Column(name = "scan_on_difference", nullable = false)
    private boolean scanOnDifference;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /**
     * For JPA only; it leaves defaultScope and the timestamps unset.
     */
    protected Source() {}

    public Source(String name, String engine, String environment, String logicalKey,
                  Map<String, String> connectionSettings, String secretRef, ScanScope defaultScope) {
        this.name = name;
        this.engine = engine;
        this.environment = environment;
        this.logicalKey = logicalKey;
        this.connectionSettings = StoredValues.ConnectionSettings.of(connectionSettings);
        this.secretRef = secretRef;
        this.defaultScope = StoredValueMaps.scope(defaultScope);
        // Both timestamps start equal; only the setters move updatedAt forward.
        this.createdAt = Instant.now();
        this.updatedAt = this.createdAt;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public String getEngine() { return engine; }
    public String getEnvironment() { return environment; }
    public String getLogicalKey() { return logicalKey; }
    public Map<String, String> getConnectionSettings() {
        return StoredValueMaps.map(connectionSettings);
    }
    public String getSecretRef() { return secretRef; }
    public ScanScope getDefaultScope() { return StoredValueMaps.scope(defaultScope); }
    public void setDefaultScope(ScanScope scope) {
        // A scope equal by ScanScope equality changes nothing, so queued work keeps its generation
        // and updatedAt stays put.
        if (getDefaultScope().equals(scope)) return;
        this.defaultScope = StoredValueMaps.scope(scope);
        // A fresh random generation sets queued work apart from the work built for the old scope.
        advanceWorkGeneration();
        this.updatedAt = Instant.now();
    }
    public UUID getPublishedRunId() { return publishedRunId; }
    public void setPublishedRunId(UUID publishedRunId) { this.publishedRunId = publishedRunId; }
    public long getFactsGeneration() { return factsGeneration; }
    /**
     * Pre-increment returns the new value; the first call on a new source returns 1.
     */
    public long advanceFactsGeneration() { return ++factsGeneration; }
    /**
     * Random rather than counted, so a new generation differs from earlier ones but has no order.
     */
    public void advanceWorkGeneration() { this.workGeneration = UUID.randomUUID(); }
    public boolean isTestDatabase() { return testDatabase; }
    /**
     * Takes effect in the row only before the first persist; after that, updatable = false leaves
     * the column as it was.
     */
    public void setTestDatabase(boolean testDatabase) { this.testDatabase = testDatabase; }
    public boolean isStoreValues() { return storeValues; }
    public String getCheckSchedule() { return checkSchedule; }

    public boolean isScanOnDifference() { return scanOnDifference; }

    /** Sets the recurring check schedule (no-op if unchanged). */
    public void setCheckSchedule(String checkSchedule) {
        // Objects.equals treats two nulls as equal, so clearing an already empty schedule is a
        // no-op.
        if (Objects.equals(this.checkSchedule, checkSchedule)) return;
        this.checkSchedule = checkSchedule;
        this.updatedAt = Instant.now();
    }

    public void setScanOnDifference(boolean scanOnDifference) {
        if (this.scanOnDifference == scanOnDifference) return;
        this.scanOnDifference = scanOnDifference;
        this.updatedAt = Instant.now();
    }

    /**
     * Updates the connection settings and the secret reference. A {@code null} argument keeps the
     * current value.
     */
    public void setConnection(String url, String user, String secretRef) {
        // Copying keeps every other key and its order; only url and user are replaced.
        LinkedHashMap<String, String> connection = new LinkedHashMap<>(getConnectionSettings());
        if (url != null) connection.put("url", url);
        if (user != null) connection.put("user", user);
        // Always a new value object, and unlike the other setters updatedAt moves even when
        // nothing changed.
        this.connectionSettings = StoredValues.ConnectionSettings.of(connection);
        // A null keeps the current reference, so it cannot be cleared through this method.
        if (secretRef != null) this.secretRef = secretRef;
        this.updatedAt = Instant.now();
    }

    public void setStoreValues(boolean storeValues) {
        if (this.storeValues == storeValues) return;
        this.storeValues = storeValues;
        // A change of storage mode also makes a new work generation.
        advanceWorkGeneration();
        this.updatedAt = Instant.now();
    }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getUpdatedAt() { return updatedAt; }
}
