/*
 * Persists one source's column-defaults policy as a single row keyed by the source id. It flattens
 * a ColumnPolicy.Settings into enum-name strings plus one boolean. set() writes the settings and
 * the review decision together, and settings() rebuilds a Settings from the stored strings. Both
 * methods must map the same nine kinds to the same columns, or a kind is lost on the round trip.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.EnumMap;
import java.util.UUID;

import org.hibernate.envers.Audited;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A source's column-defaults policy: the defaults (preset plus the per-kind
 * and misfit choices) and the review decision - accepted flag, reason and the
 * batch it was recorded in. Stored as flat columns.
 */
@Entity
@Table(name = "dsg_column_policy")
@Audited
public class ColumnPolicyEntity extends DraftEntities.VersionedDecided {

    /**
     * The source id itself is the primary key, so each source has at most one policy row and no id
     * is generated.
     */
    @Id
    @Column(name = "source_id") private UUID sourceId;

    /**
     * Holds Preset.name(), which settings() parses back with valueOf; every stored enum name must
     * fit in 16 characters.
     */
    @Column(nullable = false, length = 16) private String preset;
    /**
     * One column per Kind. Adding a Kind needs a new column here and matching lines in both set()
     * and settings().
     */
    @Column(name = "choice_found_rule", nullable = false, length = 16) private String choiceFoundRule;
    @Column(name = "choice_found_other", nullable = false, length = 16) private String choiceFoundOther;
    @Column(name = "choice_text", nullable = false, length = 16) private String choiceText;
    @Column(name = "choice_code_list", nullable = false, length = 16) private String choiceCodeList;
    @Column(name = "choice_number", nullable = false, length = 16) private String choiceNumber;
    @Column(name = "choice_date", nullable = false, length = 16) private String choiceDate;
    @Column(name = "choice_other_value", nullable = false, length = 16) private String choiceOtherValue;
    @Column(name = "choice_document", nullable = false, length = 16) private String choiceDocument;
    @Column(name = "choice_checked", nullable = false, length = 16) private String choiceChecked;

    @Column(nullable = false, length = 16) private String misfit;

    /** Whether dictionary-text keys are kept as text. */
    @Column(name = "keep_text_keys", nullable = false) private boolean keepTextKeys;

    /**
     * The decision fields are written only through set(). reason has no length limit, and batchId
     * may be null.
     */
    @Column(nullable = false) private boolean accepted;
    @Column(length = Integer.MAX_VALUE) private String reason;
    @Column(name = "batch_id") private UUID batchId;

    /**
     * No-argument constructor for JPA only.
     */
    protected ColumnPolicyEntity() {
    }

    public ColumnPolicyEntity(UUID sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Overwrites every stored field in one call, so the defaults and the decision are always
     * replaced together. A null preset, choice or misfit throws NullPointerException on name().
     */
    public void set(ColumnPolicy.Settings settings, boolean accepted, String reason, UUID batchId) {
        preset = settings.preset().name();
        choiceFoundRule = settings.choice(ColumnPolicy.Kind.FOUND_RULE).name();
        choiceFoundOther = settings.choice(ColumnPolicy.Kind.FOUND_OTHER).name();
        choiceText = settings.choice(ColumnPolicy.Kind.TEXT).name();
        choiceCodeList = settings.choice(ColumnPolicy.Kind.CODE_LIST).name();
        choiceNumber = settings.choice(ColumnPolicy.Kind.NUMBER).name();
        choiceDate = settings.choice(ColumnPolicy.Kind.DATE).name();
        choiceOtherValue = settings.choice(ColumnPolicy.Kind.OTHER_VALUE).name();
        choiceDocument = settings.choice(ColumnPolicy.Kind.DOCUMENT).name();
        choiceChecked = settings.choice(ColumnPolicy.Kind.CHECKED).name();
        misfit = settings.misfit().name();
        keepTextKeys = settings.keepTextKeys();
        this.accepted = accepted;
        this.reason = reason;
        this.batchId = batchId;
    }

    public ColumnPolicy.Settings settings() {
        // EnumMap keeps Kind declaration order, and all nine stored kinds are put back.
        var choices = new EnumMap<ColumnPolicy.Kind, ColumnPolicy.Choice>(ColumnPolicy.Kind.class);
        choices.put(ColumnPolicy.Kind.FOUND_RULE, ColumnPolicy.Choice.valueOf(choiceFoundRule));
        choices.put(ColumnPolicy.Kind.FOUND_OTHER, ColumnPolicy.Choice.valueOf(choiceFoundOther));
        choices.put(ColumnPolicy.Kind.TEXT, ColumnPolicy.Choice.valueOf(choiceText));
        choices.put(ColumnPolicy.Kind.CODE_LIST, ColumnPolicy.Choice.valueOf(choiceCodeList));
        choices.put(ColumnPolicy.Kind.NUMBER, ColumnPolicy.Choice.valueOf(choiceNumber));
        choices.put(ColumnPolicy.Kind.DATE, ColumnPolicy.Choice.valueOf(choiceDate));
        choices.put(ColumnPolicy.Kind.OTHER_VALUE, ColumnPolicy.Choice.valueOf(choiceOtherValue));
        choices.put(ColumnPolicy.Kind.DOCUMENT, ColumnPolicy.Choice.valueOf(choiceDocument));
        choices.put(ColumnPolicy.Kind.CHECKED, ColumnPolicy.Choice.valueOf(choiceChecked));
        // Each valueOf throws IllegalArgumentException if a stored name no longer matches an enum
        // constant, for example after a rename.
        return new ColumnPolicy.Settings(ColumnPolicy.Preset.valueOf(preset), choices,
                ColumnPolicy.Misfit.valueOf(misfit), keepTextKeys);
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getReason() {
        return reason;
    }

    public UUID getBatchId() {
        return batchId;
    }

    /**
     * Keyed by UUID to match the source-id primary key above.
     */
    public interface Repository extends JpaRepository<ColumnPolicyEntity, UUID> {
    }
}
