/*
 * Serves the copy-policy API by handing every endpoint to CopyPolicies with its arguments
 * unchanged or repacked. Each write (apply, rule edit, rule reset, bulk apply, bulk undo and
 * template save) runs inside EditorController.asCaller and passes Roles.caller() to the service.
 * Reads and previews call the service directly without a caller, except bulk result recovery,
 * which passes the caller but does not wrap the call.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.CopyPolicies;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class CopyPolicyController implements CopyPolicyApi {

  private final CopyPolicies policies;

  CopyPolicyController(CopyPolicies policies) {
    this.policies = policies;
  }

  @Override
  public State copyPolicy(UUID planId) {
    return policies.state(planId);
  }

  @Override
  public Impact previewCopyPolicy(UUID planId, Selection request) {
    return policies.preview(planId, request);
  }

  @Override
  public Impact applyCopyPolicy(UUID planId, Selection request) {
    return EditorController.asCaller(() -> policies.apply(planId, request, Roles.caller()));
  }

  @Override
  public Outcomes copyPolicyOutcomes(UUID planId, UUID columnId, UUID semanticTypeId, String group,
      String search, int offset, int limit) {
    // Query parameters are packed into a filter; offset and limit have already been checked by the
    // interface constraints.
    return policies.outcomes(planId,
        new CopyPolicies.Filter(columnId, semanticTypeId, group, search, offset, limit));
  }

  @Override
  public Outcomes putCopyRule(UUID planId, EditRule request) {
    return EditorController.asCaller(() -> policies.edit(planId, request.scope(), request.targetId(),
        request.rule(), request.basis(), Roles.caller()));
  }

  @Override
  public Outcomes resetCopyRule(UUID planId, Scope scope, UUID targetId, String basis) {
    // Reset reuses the edit path with a null rule, which EditRule's validation would reject in a
    // PUT body.
    return EditorController.asCaller(() -> policies.edit(planId, scope, targetId, null, basis, Roles.caller()));
  }

  @Override
  public BulkResult previewCopyRules(UUID planId, BulkEdit request) {
    return policies.previewBulk(planId, request);
  }

  @Override
  public BulkResult applyCopyRules(UUID planId, BulkEdit request) {
    return EditorController.asCaller(() -> policies.applyBulk(planId, request, Roles.caller()));
  }

  @Override
  public BulkResult copyRulesResult(UUID planId, UUID operationId) {
    // The caller is passed so the service can look up the bulk result for that caller.
    return policies.bulkResult(planId, operationId, Roles.caller());
  }

  @Override
  public BulkResult undoCopyRules(UUID planId, UUID operationId) {
    return EditorController.asCaller(() -> policies.undoBulk(planId, operationId, Roles.caller()));
  }

  @Override
  public List<Template> copyPolicyTemplates() {
    return policies.templates();
  }

  @Override
  public Template saveCopyPolicyTemplate(UUID planId, SaveTemplate request) {
    return EditorController.asCaller(() -> policies.saveTemplate(planId, request, Roles.caller()));
  }
}
