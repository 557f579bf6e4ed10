/*
 * Serves the work API by passing each endpoint's arguments to WorkService and returning its result
 * unchanged. The read endpoints (list, resolve, applied history, get, table headers, context read)
 * call the service directly. The four that change work (start, submit, review, transition) run
 * their service call inside Actor.as with Roles.caller(), and also pass the caller and
 * Roles.application() to the service. The controller keeps no state other than the service
 * reference.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.WorkService;
import com.torneren.tdp.designer.app.store.Actor;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class WorkController implements WorkApi {

  private final WorkService work;

  public WorkController(WorkService work) {
    this.work = work;
  }

  @Override
  public List<WorkViews.Item> listWork(UUID planId, boolean compact) {
    return work.list(planId, compact);
  }

  @Override
  public WorkViews.Item resolveWork(String reference) {
    return work.resolve(reference);
  }

  @Override
  public List<WorkViews.AppliedChange> appliedWorkHistory(UUID planId, int offset) {
    return work.appliedHistory(planId, offset);
  }

  @Override
  public WorkViews.Item startWork(WorkViews.Start request) {
    // The caller is used twice: once to set up Actor.as, and once as an argument to the service
    // together with the application.
    return Actor.as(Roles.caller(), () -> work.start(request, Roles.caller(), Roles.application()));
  }

  @Override
  public WorkViews.Item getWork(UUID id, String section, int offset, UUID after) {
    return work.get(id, section, offset, after);
  }

  @Override
  public WorkViews.WorkTablePage workTables(UUID id, Long indexerRevision, int limit, int offset) {
    // indexerRevision is a boxed Long, so a request without it reaches the service as null.
    return work.tableHeaders(id, indexerRevision, limit, offset);
  }

  @Override
  public WorkViews.Context readWork(
      UUID id, List<UUID> tables, String cursor, int limit, boolean includeStatistics) {
    // tables and cursor are passed through as received; the service decides what an absent cursor
    // or an empty table list means.
    return work.read(id, tables, cursor, limit, includeStatistics);
  }

  @Override
  public WorkViews.Batch submitWork(UUID id, WorkViews.Submit request) {
    return Actor.as(
        Roles.caller(), () -> work.submit(id, request, Roles.caller(), Roles.application()));
  }

  @Override
  public WorkViews.Item reviewWork(UUID id, WorkViews.Review request) {
    return Actor.as(
        Roles.caller(), () -> work.review(id, request, Roles.caller(), Roles.application()));
  }

  @Override
  public WorkViews.Item transitionWork(UUID id, WorkViews.Transition request) {
    return Actor.as(
        Roles.caller(), () -> work.transition(id, request, Roles.caller(), Roles.application()));
  }
}
