/*
 * Stores a compact receipt for one bulk copy action on a plan. It records a caller hash, a request
 * hash, the basis, and the source and draft revisions it ran at. It also holds one ordered Item
 * per column, with that column's outcome and the rule spec it replaced. belongsTo and matches let
 * a caller test a stored receipt against a plan, caller and request. undone() later records the
 * undo basis and revision, which isUndone reads.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.rules.RuleSpec;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

@Entity
@Table(name = "dsg_copy_bulk_result")
/** Compact bulk outcome; it is not a full execution log. */
public class CopyBulkReceipt {
    /**
     * The id is supplied by the constructor caller, not generated.
     */
    @Id private UUID id;
    private UUID planId;
    @Column(length = 64, nullable = false) private String callerHash;
    @Column(length = 64, nullable = false) private String requestHash;
    @Column(length = 64, nullable = false) private String basis;
    private long sourceRevision;
    private long draftRevision;
    @Column(length = 64) private String undoBasis;
    /**
     * Null until undone() runs, and it is the only field isUndone checks.
     */
    private Long undoRevision;
    @ElementCollection @CollectionTable(name = "dsg_copy_bulk_item", joinColumns = @JoinColumn(name = "operation_id"))
    @OrderColumn(name = "position_no") private List<Item> items = new ArrayList<>();

    protected CopyBulkReceipt() {}
    public CopyBulkReceipt(UUID id, UUID planId, String callerHash, String requestHash, String basis,
                           long sourceRevision, long draftRevision, List<Item> items) {
        this.id = id; this.planId = planId; this.callerHash = callerHash; this.requestHash = requestHash;
        this.basis = basis; this.sourceRevision = sourceRevision; this.draftRevision = draftRevision;
        // Items are copied into the receipt's own list, so later changes to the passed list do not
        // reach it. A null list throws NullPointerException.
        this.items.addAll(items);
    }

    /**
     * Both the plan and the caller hash must be equal; a null argument gives false.
     */
    public boolean belongsTo(UUID plan, String caller) { return planId.equals(plan) && callerHash.equals(caller); }
    public boolean matches(String hash) { return requestHash.equals(hash); }
    public UUID getPlanId() { return planId; }
    public String getBasis() { return basis; }
    public long getSourceRevision() { return sourceRevision; }
    public long getDraftRevision() { return draftRevision; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the stored items.
     */
    public List<Item> getItems() { return List.copyOf(items); }

    public void undone(String undoBasis, long revision) {
        this.undoBasis = undoBasis;
        undoRevision = revision;
    }
    public boolean isUndone() { return undoRevision != null; }
    /**
     * Unboxes undoRevision, so it throws NullPointerException before undone() has run. Check
     * isUndone first.
     */
    public long getUndoRevision() { return undoRevision; }
    public String getUndoBasis() { return undoBasis; }

    @Embeddable
    public record Item(UUID columnId,
                       @Column(name = "item_status", length = 16) String status,
                       @Column(length = 100) String code,
                       @Column(length = Integer.MAX_VALUE) String message,
                       @Column(length = 100) String previousCode,
                       Integer previousVersion,
                       @Column(length = 100) String previousKey,
                       @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
                       @JoinColumn(name = "previous_parameters_id") StoredValues.Parameters previousParameters) {
        // With no previous spec, all four previous fields are null. Otherwise its code, version,
        // consistency key and parameters are kept, with the parameters wrapped as
        // StoredValues.Parameters.
        public static Item of(UUID column, String status, String code, String message, RuleSpec previous) {
            return new Item(column, status, code, message,
                    previous == null ? null : previous.code(), previous == null ? null : previous.version(),
                    previous == null ? null : previous.consistencyKey(),
                    previous == null ? null : StoredValues.Parameters.of(previous.parameters()));
        }
        // A null previousCode means nothing was replaced, and the result is null. Otherwise the
        // RuleSpec is rebuilt from the stored fields.
        public RuleSpec previous() {
            return previousCode == null ? null : new RuleSpec(previousCode, previousVersion, (Map) previousParameters.value(), previousKey);
        }
    }

    public interface Repository extends JpaRepository<CopyBulkReceipt, UUID> {
    }
}
