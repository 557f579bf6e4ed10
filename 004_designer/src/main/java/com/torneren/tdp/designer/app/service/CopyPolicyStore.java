/*
 * Stores copy-column policies both as a plan's own row and as named, versioned templates, and
 * attaches the effective one to drafts. A plan's own row, whose id is the plan id, wins over the
 * source's accepted default. An inherited default never has a template. selection adds the
 * template's per-type rules and assigns a semantic type to a column when strong review findings
 * point to exactly one type. saveTemplate stores a selection together with the plan's
 * semantic-type rules as the next version of a name. select and newCopy write a plan's own row.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.ColumnPolicyEntity;
import com.torneren.tdp.designer.app.store.CopyPolicyEntity;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.ColumnReview;

import java.time.Clock;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/** Standing and named copy-column choices. */
@Service
public class CopyPolicyStore {
    /**
     * Holds plan-own rows, whose name is null, and named template rows in one table.
     */
    private final CopyPolicyEntity.Repository policies;
    private final CopyPolicyEntity.TypeRule.Repository typeRules;
    private final ColumnPolicyEntity.Repository sourcePolicies;
    private final EditorRepositories.Rules draftRules;
    private final Clock clock;

    public CopyPolicyStore(CopyPolicyEntity.Repository policies,
                           CopyPolicyEntity.TypeRule.Repository typeRules,
                           ColumnPolicyEntity.Repository sourcePolicies,
                           EditorRepositories.Rules draftRules, Clock clock) {
        this.policies = policies;
        this.typeRules = typeRules;
        this.sourcePolicies = sourcePolicies;
        this.draftRules = draftRules;
        this.clock = clock;
    }

    public boolean hasOwnPolicy(UUID planId) {
        return policies.existsById(planId);
    }

    /**
     * Null when the plan has no own row, even if a source default exists.
     */
    ColumnPolicy.Preset ownPreset(UUID planId) {
        return policies.findById(planId)
                .map(policy -> policy.settings().preset())
                .orElse(null);
    }

    public boolean hasPolicy(UUID planId, UUID sourceId) {
        // Also true when only an accepted source default exists.
        return hasOwnPolicy(planId) || sourceDefault(sourceId).isPresent();
    }

    public Draft withPolicy(Draft draft) {
        return withPolicy(draft, List.of());
    }

    public Draft withPolicy(
            Draft draft, List<ColumnReview.Finding> findings) {
        // A draft with neither an own nor an inherited policy comes back unchanged.
        return selected(draft.planId(), draft.sourceId())
                .map(selected -> draft.withPolicy(selection(draft, selected, findings)))
                .orElse(draft);
    }

    record Selected(
            ColumnPolicy.Settings settings,
            UUID templateId,
            boolean inherited) {
    }

    /**
     * An inherited selection has a null template, so selection gives it no type rules and no
     * template version.
     */
    Optional<Selected> selected(UUID planId, UUID sourceId) {
        return policies.findById(planId)
                .map(policy -> new Selected(
                        policy.settings(), policy.getTemplateId(), false))
                .or(() -> sourceDefault(sourceId)
                        .map(settings -> new Selected(settings, null, true)));
    }

    private Optional<ColumnPolicy.Settings> sourceDefault(UUID sourceId) {
        // A source policy that is not accepted counts as absent.
        return sourcePolicies.findById(sourceId)
                .filter(ColumnPolicyEntity::isAccepted)
                .map(ColumnPolicyEntity::settings)
                .map(settings -> {
                    if (settings.preset() != ColumnPolicy.Preset.MASK_ALL) return settings;
                    // Under MASK_ALL an inherited swap of code lists or other values becomes null.
                    var choices = new EnumMap<>(settings.choices());
                    for (var kind : List.of(
                            ColumnPolicy.Kind.CODE_LIST, ColumnPolicy.Kind.OTHER_VALUE)) {
                        if (choices.get(kind) == ColumnPolicy.Choice.SWAP)
                            choices.put(kind, ColumnPolicy.Choice.SET_NULL);
                    }
                    return new ColumnPolicy.Settings(
                            settings.preset(), choices,
                            settings.misfit(), settings.keepTextKeys());
                });
    }

    ColumnPolicy.Selection selection(Draft draft, Selected selected,
            List<ColumnReview.Finding> findings) {
        // Maps a template's rules by type id; two rules for the same type make Collectors.toMap
        // throw IllegalStateException.
        Map<UUID, RuleSpec> templates = selected.templateId() == null ? Map.of()
                : typeRules.findByTemplateId(selected.templateId()).stream().collect(
                        Collectors.toMap(CopyPolicyEntity.TypeRule::getTypeId,
                                CopyPolicyEntity.TypeRule::spec));
        var domains = new HashMap<String, List<UUID>>();
        // Types without a domain code can never be assigned from a finding.
        for (var type : draft.types().values()) {
            if (type.domainCode() != null) {
                domains.computeIfAbsent(type.domainCode(), ignored -> new ArrayList<>()).add(type.id());
            }
        }
        var candidates = new HashMap<UUID, Set<UUID>>();
        for (var finding : findings) {
            // Scores below 0.80 are ignored; exactly 0.80 counts.
            if (finding.score() < 0.80) continue;
            for (UUID type : domains.getOrDefault(finding.domainCode(), List.of())) {
                // A type is excluded for a column only by a REJECTED classification of that column
                // as that type; other statuses do not block it.
                boolean rejected = draft.classifications().getOrDefault(finding.columnId(), List.of())
                        .stream().anyMatch(c -> type.equals(c.semanticTypeId())
                                && "REJECTED".equals(c.status()));
                if (!rejected) {
                    candidates.computeIfAbsent(finding.columnId(), ignored -> new HashSet<>()).add(type);
                }
            }
        }
        // Only columns with a single unambiguous candidate type are assigned.
        var types = new HashMap<UUID, UUID>();
        // Example: two findings for column C in domain D, whose types are T1 and T2, give {T1,
        // T2}, and C stays unassigned. If C has rejected T2, C gets T1.
        candidates.forEach((column, options) -> {
            if (options.size() == 1) types.put(column, options.iterator().next());
        });
        // template throws NOT_FOUND if the selected template id no longer names a named row.
        Integer version = selected.templateId() == null ? null
                : template(selected.templateId()).getTemplateVersion();
        return new ColumnPolicy.Selection(
                selected.settings(), selected.templateId(), version, templates, types);
    }

    CopyPolicyEntity template(UUID id) {
        // Rows with a null name are plan-own policies and never count as templates.
        return policies.findById(id).filter(row -> row.getName() != null).orElseThrow(
                () -> new DesignerException("NOT_FOUND", "Copy policy version not found"));
    }

    List<CopyPolicyEntity> templates() {
        // Groups versions of the same name together, newest version first.
        return policies.findByNameIsNotNullOrderByNameAscTemplateVersionDesc();
    }

    CopyPolicyEntity saveTemplate(UUID planId, Selected selected, String name, String actor) {
        // Next version is the highest for the name plus one: the first save of a name gets 1, and
        // after versions 1 to 3 it gets 4.
        int version = policies.findFirstByNameOrderByTemplateVersionDesc(name)
                .map(CopyPolicyEntity::getTemplateVersion).orElse(0) + 1;
        var template = new CopyPolicyEntity(Ids.uuidV7(), null, name, version);
        // The new template refers to no other template itself.
        template.select(selected.settings(), null);
        template.decided(actor, clock.instant(), null);
        policies.save(template);

        // Starts from the selected template's rules; the plan's semantic-type rules then overwrite
        // the same type, so the draft's rule wins.
        var rules = new LinkedHashMap<UUID, RuleSpec>();
        if (selected.templateId() != null) {
            typeRules.findByTemplateId(selected.templateId()).forEach(
                    rule -> rules.put(rule.getTypeId(), rule.spec()));
        }
        draftRules.findByPlanId(planId).stream()
                .filter(rule -> "SEMANTIC_TYPE".equals(rule.getTargetKind()))
                .forEach(rule -> rules.put(
                        rule.getTargetId(),
                        new RuleSpec(rule.getAlgorithmCode(), Integer.parseInt(rule.getAlgorithmVersion()),
                                rule.getParameters(), rule.getConsistencyKey())));
        // Each rule becomes a new row under the new template id; the rows of the source template
        // stay as they were.
        rules.forEach((type, spec) -> typeRules.save(
                new CopyPolicyEntity.TypeRule(Ids.uuidV7(), template.getId(), type, spec)));
        return template;
    }

    void select(UUID planId, Selected selected, String actor) {
        // Upsert of the plan's own row, created with the plan id when missing.
        var row = policies.findById(planId)
                .orElseGet(() -> new CopyPolicyEntity(planId, planId, null, null));
        row.select(selected.settings(), selected.templateId());
        // Every select stamps the actor and the current clock time again.
        row.decided(actor, clock.instant(), null);
        policies.save(row);
    }

    void newCopy(UUID planId, UUID original, ColumnPolicy.Preset preset, String actor) {
        // An explicit preset wins over copying the original. With neither, or with an original
        // that has no own row, nothing is stored and the copy falls back to its source default.
        if (preset != null) {
            select(planId, new Selected(
                    ColumnPolicy.Settings.standing(preset, null, null, null), null, false), actor);
        } else if (original != null) {
            policies.findById(original).ifPresent(policy -> select(planId, new Selected(
                    policy.settings(), policy.getTemplateId(), false), actor));
        }
    }
}
