/*
 * Exposes PrivacyService through the PrivacyApi endpoints and turns stored decisions into the API
 * record. Both writes run inside Actor.as with the calling user, while the listing does not.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.PrivacyService;
import com.torneren.tdp.designer.app.store.Actor;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class PrivacyController implements PrivacyApi {
    private final PrivacyService privacy;

    PrivacyController(PrivacyService privacy) { this.privacy = privacy; }

    @Override
    public List<PrivacyKeep> listPrivacyKeeps(UUID planId) {
        return privacy.list(planId).stream().map(PrivacyController::view).toList();
    }

    @Override
    public PrivacyKeep putPrivacyKeep(UUID planId, UUID columnId, KeepRequest request) {
        // The caller is passed twice, once as the actor for Actor.as and once as the decider
        // argument.
        return view(Actor.as(Roles.caller(), () ->
                privacy.put(planId, columnId, request.reason(), request.basedOnRevision(), Roles.caller())));
    }

    @Override
    public void deletePrivacyKeep(UUID planId, UUID columnId) {
        // The block returns null only because Actor.as takes a value-returning callback; the
        // result is dropped.
        Actor.as(Roles.caller(), () -> { privacy.delete(planId, columnId); return null; });
    }

    /**
     * The store type is written in full because inside this class the simple name PrivacyKeep
     * means the record inherited from PrivacyApi.
     */
    private static PrivacyKeep view(com.torneren.tdp.designer.app.store.PrivacyKeep keep) {
        return new PrivacyKeep(keep.getColumnId(), keep.getReason(), keep.getBasedOnRevision(),
                keep.getDecidedBy(), keep.getDecidedAt());
    }
}
