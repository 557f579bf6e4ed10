/*
 * Records who made each Envers audit revision and where it came from. Envers creates one row per
 * revision and hands it to the listener named in the annotation. That listener fills the actor
 * through setActor and the origin through setOrigin. Both setters are package-private, so only
 * code in this package can change a revision's attribution.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

@Entity(name="RevisionEntity")
@Table(name="dsg_revision")
@org.hibernate.envers.RevisionEntity(Actor.Listener.class)
public class RevisionEntity {
    /**
     * The id doubles as the Envers revision number. With an allocation size of 50, Hibernate
     * reserves ids in blocks, so revision numbers rise but can skip values.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="dsg_revision")
    @SequenceGenerator(name="dsg_revision", sequenceName="dsg_revision_seq",
            allocationSize=50)
    @RevisionNumber
    private Long id;

    /**
     * Envers sets this when the revision is created. A long field receives epoch milliseconds.
     */
    @RevisionTimestamp
    @Column(name="happened_at", nullable=false)
    private long happenedAt;

    /**
     * Because the column is non-null, setActor must supply a non-null actor before the revision
     * row is flushed.
     */
    @Column(nullable=false, length=255)
    private String actor;

    @Column(name="actor_issuer", length=500)
    private String actorIssuer;

    @Column(length=200)
    private String application;

    @Column(name="proposal_batch_id")
    private UUID proposalBatchId;

    /**
     * Application and batch may both stay null when a revision has no known origin.
     */
    void setOrigin(String application, UUID batch) {
        this.application = application;
        this.proposalBatchId = batch;
    }

    public Long getId() { return id; }
    public long getHappenedAt() { return happenedAt; }
    public String getActor() { return actor; }
    public String getApplication() { return application; }
    public UUID getProposalBatchId() { return proposalBatchId; }
    void setActor(String actor, String issuer) {
        this.actor = actor; this.actorIssuer = issuer;
    }
    public String getActorIssuer() { return actorIssuer; }
}
