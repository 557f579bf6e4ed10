/*
 * Spring REST controller that implements the source-settings contract by forwarding each call to
 * PlanEditor and wrapping the approval string it returns in a SourceSettings record.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.PlanEditor;
import com.torneren.tdp.designer.app.store.Actor;

import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class SourceSettingsController implements SourceSettingsApi {

    private final PlanEditor editor;

    SourceSettingsController(PlanEditor editor) {
        this.editor = editor;
    }

    @Override
    public SourceSettings getSourceSettings(UUID sourceId) {
        // Reads only the approval string; any default for a source nobody set comes from the
        // editor.
        return new SourceSettings(editor.sourceApproval(sourceId));
    }

    @Override
    public SourceSettings putSourceSettings(UUID sourceId, SourceSettings s) {
        // Runs the change inside Actor.as for the calling identity and also hands that identity to
        // setSourceApproval. The string Actor.as returns becomes the new response body.
        return new SourceSettings(Actor.as(Roles.caller(),
                () -> editor.setSourceApproval(sourceId, s.approval(), Roles.caller())));
    }
}
