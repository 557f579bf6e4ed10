/*
 * Implements the column policy endpoints by converting between the API records and the core policy
 * types, with all work delegated to one ColumnDecisions service. Requests pass through settings()
 * and scope(), which check the input and parse names into enums, turning any parse failure into an
 * INVALID_REQUEST DesignerException before the service is called. Answers go out through view()
 * and result(). Apply and remove run inside Actor.as for the caller and also pass the caller to
 * the service; reads do not.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.ColumnDecisions;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.ColumnReview;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class ColumnPolicyController implements ColumnPolicyApi {

    /**
     * The only collaborator, given through the constructor.
     */
    private final ColumnDecisions decisions;

    ColumnPolicyController(ColumnDecisions decisions) {
        this.decisions = decisions;
    }

    @Override
    public ColumnPolicyState columnPolicy(UUID sourceId) {
        // A null stored policy means the source has none, and the state then carries a null view.
        ColumnDecisions.StoredPolicy stored = decisions.policy(sourceId);
        return new ColumnPolicyState(stored == null ? null : new ColumnPolicyView(
                view(stored.settings()), stored.settings().custom(), stored.accepted(),
                stored.reason(), stored.decidedBy(), stored.decidedAt(), stored.batchId(),
                stored.applied(), stored.changedByHand()));
    }

    @Override
    public ColumnPolicyPreview previewColumnPolicy(UUID sourceId, ColumnPolicyRequest request) {
        // Both helpers validate first, so a bad request throws before the service computes
        // anything.
        ColumnDecisions.PolicyPreview result = decisions.previewPolicy(
                sourceId, settings(request), scope(request));
        // The per-kind lines and totals come from the policy part, and generation, the
        // comment-search flag and policyDecided come from the outer result.
        var preview = result.policy();
        return new ColumnPolicyPreview(
                preview.lines().stream().map(l -> new ColumnPolicyLine(
                        l.kind().name(), l.choice().name(),
                        l.allowed().stream().map(Enum::name).toList(),
                        l.columns(), l.treated(), l.toNull(), l.open(), l.example(),
                        l.types().stream().map(t -> new ColumnPolicyType(t.name(), t.columns()))
                                .toList(),
                        l.otherTypes())).toList(),
                preview.treated(), preview.toNull(), preview.open(), preview.keptSensitive(),
                preview.stays(), preview.engine(), preview.textKeys(), result.generation(),
                result.commentSearchLimited(), result.policyDecided());
    }

    @Override
    public ColumnReviewApi.ColumnDecisionResult applyColumnPolicy(UUID sourceId, ColumnPolicyRequest request) {
        ColumnPolicy.Settings settings = settings(request);
        ColumnDecisions.Scope scope = scope(request);
        // Null counts as true; for example, a request without accept accepts the columns at once.
        boolean accept = !Boolean.FALSE.equals(request.accept());
        // The caller is resolved twice, once for Actor.as and once as an argument to the service.
        ColumnDecisions.Applied applied = Actor.as(Roles.caller(), () -> decisions.applyPolicy(
                sourceId, settings, scope, request.generation(), accept, request.reason(),
                Roles.caller()));
        return result(applied);
    }

    @Override
    public ColumnReviewApi.ColumnDecisionResult removeColumnPolicy(UUID sourceId, boolean undo) {
        return result(Actor.as(Roles.caller(),
                () -> decisions.removePolicy(sourceId, undo, Roles.caller())));
    }

    /**
     * Skipped columns keep their id, code and message, and the fourth component is an empty map
     * for every policy result.
     */
    private static ColumnReviewApi.ColumnDecisionResult result(ColumnDecisions.Applied applied) {
        return new ColumnReviewApi.ColumnDecisionResult(applied.batchId(), applied.changed(),
                applied.skipped().stream()
                        .map(s -> new ColumnReviewApi.SkippedColumn(s.columnId(), s.code(), s.message()))
                        .toList(),
                Map.of());
    }

    /**
     * Counts the scopes given. For example, wholeSource true plus columnIds [a] gives 2 and is
     * refused, and columnIds [] alone gives 1 but is still refused for being empty.
     */
    private static ColumnDecisions.Scope scope(ColumnPolicyRequest r) {
        ColumnReviewApi.ColumnSelection m = r.matching();
        int scopes = (Boolean.TRUE.equals(r.wholeSource()) ? 1 : 0)
                + (r.columnIds() != null ? 1 : 0) + (m != null ? 1 : 0);
        if (scopes != 1 || (r.columnIds() != null && r.columnIds().isEmpty())) {
            throw invalid("Choose the whole source, matching columns, or a nonempty list of columns");
        }
        // The matching selection becomes a review query, with a null highCertaintyOnly read as
        // false. A null policyDecided is likewise read as false.
        return new ColumnDecisions.Scope(r.columnIds(), m == null ? null
                : new ColumnReview.Query(m.tab(), m.filter(), m.search(), m.groupBy(),
                        m.groupKey(), null, 1, 0, Boolean.TRUE.equals(m.highCertaintyOnly())),
                Boolean.TRUE.equals(r.policyDecided()));
    }

    private static ColumnPolicy.Settings settings(ColumnPolicyRequest r) {
        ColumnPolicySettings s = r.settings();
        // Missing settings or a missing preset fail here with their own message, before any name
        // is parsed.
        if (s == null || s.preset() == null) throw invalid("Give the policy settings");
        // The try covers every valueOf call, so an unknown name such as preset "MASK" becomes
        // INVALID_REQUEST carrying the enum's message.
        try {
            ColumnPolicy.Preset preset = ColumnPolicy.Preset.valueOf(s.preset());
            EnumMap<ColumnPolicy.Kind, ColumnPolicy.Choice> choices =
                    new EnumMap<>(ColumnPolicy.Kind.class);
            if (s.choices() != null) s.choices().forEach((kind, choice) -> {
                ColumnPolicy.Kind k = ColumnPolicy.Kind.valueOf(kind);
                // ENGINE is refused through the same catch, so it also reaches the client as
                // INVALID_REQUEST.
                if (k == ColumnPolicy.Kind.ENGINE) {
                    throw new IllegalArgumentException("The engine decides ENGINE columns");
                }
                choices.put(k, ColumnPolicy.Choice.valueOf(choice));
            });
            // A null misfit is passed on as null. A null keepTextKeys becomes true only for
            // KEEP_ALL; for example, MASK_ALL without it gives false.
            return new ColumnPolicy.Settings(preset, choices,
                    s.misfit() == null ? null : ColumnPolicy.Misfit.valueOf(s.misfit()),
                    s.keepTextKeys() == null
                            ? preset == ColumnPolicy.Preset.KEEP_ALL : s.keepTextKeys());
        } catch (IllegalArgumentException e) {
            throw invalid(e.getMessage());
        }
    }

    /**
     * The reverse of settings() for stored policies. Choices keep the order in which the settings
     * yield them, and preset and misfit must be non-null here.
     */
    private static ColumnPolicySettings view(ColumnPolicy.Settings s) {
        LinkedHashMap<String, String> choices = new LinkedHashMap<>();
        s.choices().forEach((kind, choice) -> choices.put(kind.name(), choice.name()));
        return new ColumnPolicySettings(s.preset().name(), choices, s.misfit().name(),
                s.keepTextKeys());
    }

    /**
     * One error code for every malformed request, with the message telling which part was wrong.
     */
    private static DesignerException invalid(String message) {
        return new DesignerException("INVALID_REQUEST", message);
    }
}
