/*
 * Adapts the test request endpoints to the TestRequests service. Each handler reads the caller and
 * role flags from Roles, passes them to the service, and turns the returned TestRequest into the
 * API record through view. The four writing handlers run the service call inside Actor.as with the
 * caller, while the two reads call the service directly.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.TestRequests;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.TestRequest;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class TestRequestsController implements TestRequestsApi {

    private final TestRequests requests;

    TestRequestsController(TestRequests requests) {
        this.requests = requests;
    }

    @Override
    public TestDatabaseRequest createTestRequest(NewTestRequest input) {
        // A null or whitespace-only condition skips the SqlAuthor check. The raw value, blanks
        // included, is still passed on to the service.
        if (input.condition() != null && !input.condition().isBlank()) {
            SqlConditions.requireAuthor();
        }
        return Actor.as(Roles.caller(), () -> view(requests.create(new TestRequests.Input(input.title(),
                input.sourceId(), input.tableId(), input.rowLimit(), input.condition(), input.linkIds(),
                input.targetConnectionId(), input.purpose()), Roles.caller())));
    }

    @Override
    public List<TestDatabaseRequest> testRequests() {
        // The Editor flag goes to the service, which decides whether the caller sees only their
        // own requests or all of them.
        return requests.list(Roles.caller(), Roles.has("Editor")).stream().map(this::view).toList();
    }

    @Override
    public TestDatabaseRequest testRequest(UUID id) {
        return view(requests.get(id, Roles.caller(), Roles.has("Editor"), Roles.has("Approver")));
    }

    @Override
    public TestDatabaseRequest requestPlan(UUID id, RequestPlan plan) {
        return Actor.as(Roles.caller(), () -> view(requests.prepare(id, plan.planId(), Roles.caller())));
    }

    @Override
    public TestDatabaseRequest approveTestRequest(UUID id, RequestApproval approval) {
        return Actor.as(Roles.caller(), () -> view(requests.approve(id, approval.planVersionId(),
                approval.sourceConnectionId(), Roles.caller())));
    }

    @Override
    public TestDatabaseRequest rejectTestRequest(UUID id, RequestRejection rejection) {
        return Actor.as(Roles.caller(), () -> view(requests.reject(id, rejection.reason(), Roles.caller())));
    }

    /**
     * Link IDs are not read from the entity but fetched through requests.links for each request,
     * so listing N requests makes N extra service calls.
     */
    private TestDatabaseRequest view(TestRequest r) {
        return new TestDatabaseRequest(r.getId(), r.getTitle(), r.getSourceId(), r.getTableId(),
                r.getRowLimit(), r.getCondition(), requests.links(r.getId()), r.getTargetConnectionId(),
                r.getPurpose(), r.getRequestedBy(), r.getRequestedAt(), r.getStatus(), r.getPlanId(),
                r.getPlanVersionId(), r.getSourceConnectionId(), r.getRunId(), r.getDecidedBy(),
                r.getDecidedAt(), r.getNote());
    }
}
