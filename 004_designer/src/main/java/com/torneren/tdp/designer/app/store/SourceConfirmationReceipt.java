/*
 * Stores the result of one confirmation operation so a repeated request can be recognised and
 * answered from storage. belongsTo checks source and caller hash, and matches checks the request
 * hash. Outcomes live in a separate item table keyed by operation_id, with position_no keeping
 * their order. getOutcomes hands out an unmodifiable copy.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

@Entity @Table(name = "dsg_confirmation_result")
public class SourceConfirmationReceipt {
    /**
     * belongsTo calls equals on sourceId, so a stored receipt needs a non-null source.
     */
    @Id private UUID id; private UUID sourceId;
    /**
     * Both hashes are compared as exact strings, so callers must hash the same way each time.
     */
    @Column(length = 64, nullable = false) private String callerHash, requestHash;
    private long sourceRevision; private int stillOpen;
    @ElementCollection @CollectionTable(name = "dsg_confirmation_item",
            joinColumns = @JoinColumn(name = "operation_id"))
    @OrderColumn(name = "position_no") private List<Outcome> outcomes = new ArrayList<>();
    protected SourceConfirmationReceipt() { }
    public SourceConfirmationReceipt(UUID id, UUID sourceId, String callerHash,
            String requestHash, long sourceRevision, int stillOpen, List<Outcome> outcomes) {
        this.id = id; this.sourceId = sourceId; this.callerHash = callerHash;
        this.requestHash = requestHash; this.sourceRevision = sourceRevision;
        // Copying the elements keeps later changes to the caller's list out of the receipt.
        this.stillOpen = stillOpen; this.outcomes.addAll(outcomes);
    }
    public boolean belongsTo(UUID source, String caller) {
        return sourceId.equals(source) && callerHash.equals(caller);
    }
    public boolean matches(String hash) { return requestHash.equals(hash); }
    public UUID getId() { return id; } public long getSourceRevision() { return sourceRevision; }
    public int getStillOpen() { return stillOpen; }
    public List<Outcome> getOutcomes() { return List.copyOf(outcomes); }
    /**
     * Holds each change's status, code and message, plus optional problem details describing a
     * plan, an object and an action.
     */
    @Embeddable public record Outcome(UUID changeId,
            @Column(length = 20) String status, @Column(length = 100) String code,
            @Column(length = Integer.MAX_VALUE) String message,
            @Column(length = Integer.MAX_VALUE) String objectPath,
            @Column(length = 100) String problemCode,
            @Column(length = Integer.MAX_VALUE) String problemMessage,
            UUID problemPlanId, UUID problemObjectId,
            @Column(length = Integer.MAX_VALUE) String problemAction) { }
    /**
     * Looks receipts up by operation id.
     */
    public interface Repository extends JpaRepository<SourceConfirmationReceipt, UUID> { }
}
