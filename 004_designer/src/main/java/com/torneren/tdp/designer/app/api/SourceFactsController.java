/*
 * Serves both source facts routes by delegating to SourceSnapshots, without Actor wrapping or any
 * caller argument.
 */
package com.torneren.tdp.designer.app.api;

@org.springframework.web.bind.annotation.RestController
class SourceFactsController implements SourceFactsApi {

	private final com.torneren.tdp.designer.app.service.SourceSnapshots snapshots;

	SourceFactsController(com.torneren.tdp.designer.app.service.SourceSnapshots snapshots) {
		this.snapshots = snapshots;
	}

	@Override
	public com.torneren.tdp.designer.app.service.SourceSnapshots.SourceFactsStatus factsStatus(
			java.util.UUID sourceId) {
		return snapshots.status(sourceId);
	}

	@Override
	public void reloadFacts(java.util.UUID sourceId) {
		// The method returns as soon as the service call does. The 202 status comes from the
		// interface's @ResponseStatus.
		snapshots.reload(sourceId);
	}
}
