/*
 * Persists a template's copy-out column policy as a JPA entity audited by Hibernate Envers, and
 * converts it to and from `ColumnPolicy.Settings`. Each choice and option is stored as its enum
 * constant name. `select` writes those names, and `settings()` rebuilds the enums with `valueOf`,
 * so a name round-trips only while that constant exists. The nested `TypeRule` entity stores one
 * `RuleSpec` per data type, with its parameters in a separate row saved through cascade. Spring
 * Data repositories look up policies by name and rules by template.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.hibernate.envers.Audited;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The copy-out handling of a template: a named choice per column kind, a misfit option,
 * a keep-text-keys toggle and per-type rules.
 */
@Entity
@Table(name = "dsg_copy_policy")
@Audited
public class CopyPolicyEntity extends DraftEntities.VersionedDecided {

    /**
     * The id is not generated, so the caller supplies it in the constructor.
     */
    @Id private UUID id;
    private UUID planId;
    private UUID templateId;
    /** The template name. */
    @Column(length = 200) private String name;
    private Integer templateVersion;
    /**
     * These non-null policy columns stay unset after construction, so `select` must run before the
     * entity is saved, and `settings()` needs them filled because `Enum.valueOf` throws on a null
     * name.
     */
    @Column(nullable = false, length = 16) private String preset;
    @Column(nullable = false, length = 16) private String misfit;
    /**
     * A primitive, so it defaults to false until `select` copies the setting.
     */
    private boolean keepTextKeys;
    @Column(nullable = false, length = 16) private String foundRule;
    @Column(nullable = false, length = 16) private String foundOther;
    @Column(nullable = false, length = 16) private String textChoice;
    @Column(nullable = false, length = 16) private String codeList;
    @Column(nullable = false, length = 16) private String numberChoice;
    @Column(nullable = false, length = 16) private String dateChoice;
    @Column(nullable = false, length = 16) private String otherValue;
    @Column(nullable = false, length = 16) private String document;
    @Column(nullable = false, length = 16) private String checked;

    protected CopyPolicyEntity() {}

    /**
     * Only identity, plan, name and version are set here; `templateId` and every policy column
     * wait for `select`.
     */
    public CopyPolicyEntity(UUID id, UUID planId, String name, Integer templateVersion) {
        this.id = id;
        this.planId = planId;
        this.name = name;
        this.templateVersion = templateVersion;
    }

    /**
     * Copies the preset, the misfit option, the toggle and one choice for each of nine kinds as
     * enum names, overwriting any earlier selection. Each name must fit the 16-character columns.
     */
    public void select(ColumnPolicy.Settings settings, UUID templateId) {
        this.templateId = templateId;
        this.preset = settings.preset().name();
        this.misfit = settings.misfit().name();
        this.keepTextKeys = settings.keepTextKeys();
        this.foundRule = settings.choice(ColumnPolicy.Kind.FOUND_RULE).name();
        this.foundOther = settings.choice(ColumnPolicy.Kind.FOUND_OTHER).name();
        this.textChoice = settings.choice(ColumnPolicy.Kind.TEXT).name();
        this.codeList = settings.choice(ColumnPolicy.Kind.CODE_LIST).name();
        this.numberChoice = settings.choice(ColumnPolicy.Kind.NUMBER).name();
        this.dateChoice = settings.choice(ColumnPolicy.Kind.DATE).name();
        this.otherValue = settings.choice(ColumnPolicy.Kind.OTHER_VALUE).name();
        this.document = settings.choice(ColumnPolicy.Kind.DOCUMENT).name();
        this.checked = settings.choice(ColumnPolicy.Kind.CHECKED).name();
    }

    /** The stored settings. */
    public ColumnPolicy.Settings settings() {
        // Rebuilds the per-kind map in the same order that `select` reads it. `valueOf` throws
        // `IllegalArgumentException` if a stored name matches no current constant.
        var choices = new EnumMap<ColumnPolicy.Kind, ColumnPolicy.Choice>(ColumnPolicy.Kind.class);
        choices.put(ColumnPolicy.Kind.FOUND_RULE, ColumnPolicy.Choice.valueOf(foundRule));
        choices.put(ColumnPolicy.Kind.FOUND_OTHER, ColumnPolicy.Choice.valueOf(foundOther));
        choices.put(ColumnPolicy.Kind.TEXT, ColumnPolicy.Choice.valueOf(textChoice));
        choices.put(ColumnPolicy.Kind.CODE_LIST, ColumnPolicy.Choice.valueOf(codeList));
        choices.put(ColumnPolicy.Kind.NUMBER, ColumnPolicy.Choice.valueOf(numberChoice));
        choices.put(ColumnPolicy.Kind.DATE, ColumnPolicy.Choice.valueOf(dateChoice));
        choices.put(ColumnPolicy.Kind.OTHER_VALUE, ColumnPolicy.Choice.valueOf(otherValue));
        choices.put(ColumnPolicy.Kind.DOCUMENT, ColumnPolicy.Choice.valueOf(document));
        choices.put(ColumnPolicy.Kind.CHECKED, ColumnPolicy.Choice.valueOf(checked));
        return new ColumnPolicy.Settings(ColumnPolicy.Preset.valueOf(preset), choices,
                ColumnPolicy.Misfit.valueOf(misfit), keepTextKeys);
    }

    public UUID getId() {
        return id;
    }

    public UUID getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public Integer getTemplateVersion() {
        return templateVersion;
    }

    /** The copy-out rule for a data type. */
    @Entity(name = "CopyPolicyTypeRule")
    @Table(name = "dsg_copy_policy_type")
    public static class TypeRule {

        /**
         * Assigned by the caller, like the outer entity's id.
         */
        @Id private UUID id;
        private UUID templateId;
        private UUID typeId;
        /**
         * Code and version are copied from the `RuleSpec` and later handed back unchanged by
         * `spec()`.
         */
        @Column(nullable = false, length = 100) private String algorithmCode;
        private int algorithmVersion;
        @Column(length = 100) private String consistencyKey;

        /**
         * Cascade ALL makes saving or removing a rule also save or remove its parameters row, so
         * the caller never stores it separately.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "parameters_value_id")
        private StoredValues.Parameters parameters;

        protected TypeRule() {}

        public TypeRule(UUID id, UUID templateId, UUID typeId, RuleSpec spec) {
            this.id = id;
            this.templateId = templateId;
            this.typeId = typeId;
            this.algorithmCode = spec.code();
            this.algorithmVersion = spec.version();
            this.consistencyKey = spec.consistencyKey();
            // The parameter map is wrapped into its own stored row here and read back through
            // `value()` in `spec()`.
            this.parameters = StoredValues.Parameters.of(spec.parameters());
        }

        public UUID getTypeId() {
            return typeId;
        }

        /**
         * Reassembles the spec from the stored columns; the raw `Map` cast passes the parameters'
         * value on without a type check.
         */
        public RuleSpec spec() {
            return new RuleSpec(algorithmCode, algorithmVersion,
                    (Map) parameters.value(), consistencyKey);
        }

        public interface Repository extends JpaRepository<TypeRule, UUID> {
            /**
             * Derived query returning every rule stored for the template, or an empty list when
             * none exist.
             */
            List<TypeRule> findByTemplateId(UUID templateId);
        }
    }

    /**
     * Derived queries on the policy table; the field names in each method name drive the filter
     * and ordering.
     */
    public interface Repository extends JpaRepository<CopyPolicyEntity, UUID> {
        /** The named policies, by name and newest template version first. */
        List<CopyPolicyEntity> findByNameIsNotNullOrderByNameAscTemplateVersionDesc();

        /** The newest recorded policy of a template name. */
        Optional<CopyPolicyEntity> findFirstByNameOrderByTemplateVersionDesc(String name);
    }
}
