/*
 * Implements the SchemaChangesApi routes by handing each one to the SchemaChanges service. The
 * source and plan reads run inside Actor.as with the identity from Roles.caller(). The freshness
 * check calls the service directly. The bean is registered only in a web application context.
 */
package com.torneren.tdp.designer.app.api;

@org.springframework.web.bind.annotation.RestController
@org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
class SchemaChangesController implements SchemaChangesApi {

	private final com.torneren.tdp.designer.app.service.SchemaChanges changes;

	SchemaChangesController(com.torneren.tdp.designer.app.service.SchemaChanges changes) {
		this.changes = changes;
	}

	@Override
	public java.util.List<PlanImpact> sourceImpact(java.util.UUID sourceId, Long throughRevision) {
		// The service call is passed as a lambda so that Actor.as can run it under the caller
		// identity and return its result unchanged.
		return com.torneren.tdp.designer.app.store.Actor
			.as(com.torneren.tdp.designer.app.security.Roles.caller(),
				() -> changes.impact(sourceId, throughRevision));
	}

	@Override
	public PlanImpact planChanges(java.util.UUID planId, int offset, int limit) {
		return com.torneren.tdp.designer.app.store.Actor
			.as(com.torneren.tdp.designer.app.security.Roles.caller(),
				() -> changes.plan(planId, offset, limit));
	}

	@Override
	public RunnableVersion runnable(java.util.UUID versionId, boolean browse) {
		// Unlike the two reads above, this route is not wrapped in Actor.as, and the caller
		// identity is not passed to the service.
		return changes.runnable(versionId, browse);
	}
}
