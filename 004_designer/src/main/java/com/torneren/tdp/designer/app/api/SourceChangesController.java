/*
 * Implements the SourceChangesApi routes. Listing, paging and rename go to SourceChanges, while
 * resolution and subset mode go to SourceChangeReviews. Most calls run inside Actor.as with the
 * identity from Roles.caller(). readResolution instead passes the caller as an argument. The
 * resolve route also reads, and echoes back, an X-Request-ID header through the injected servlet
 * request and response.
 */
package com.torneren.tdp.designer.app.api;

@org.springframework.web.bind.annotation.RestController
@org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
class SourceChangesController implements SourceChangesApi {

	/**
	 * Accepts only lowercase hex in 8-4-4-4-12 groups, and matches() requires the whole header to
	 * fit. So "123e4567-e89b-12d3-a456-426614174000" is reused, while an uppercase or padded value
	 * is not.
	 */
	private static final java.util.regex.Pattern REQUEST_ID = java.util.regex.Pattern.compile(
		"[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");

	private final com.torneren.tdp.designer.app.service.SourceChanges changes;
	private final com.torneren.tdp.designer.app.service.SourceChangeReviews reviews;
	/**
	 * The servlet request and response are injected into this singleton. Spring supplies proxies
	 * that resolve to the objects of the request being handled.
	 */
	private final jakarta.servlet.http.HttpServletRequest http;
	private final jakarta.servlet.http.HttpServletResponse response;

	SourceChangesController(com.torneren.tdp.designer.app.service.SourceChanges changes,
			com.torneren.tdp.designer.app.service.SourceChangeReviews reviews, jakarta.servlet.http.HttpServletRequest http,
			jakarta.servlet.http.HttpServletResponse response) {
		this.changes = changes;
		this.reviews = reviews;
		this.http = http;
		this.response = response;
	}

	@Override
	public java.util.List<ChangeSet> changeSets(java.util.UUID sourceId) {
		return com.torneren.tdp.designer.app.store.Actor
			.as(com.torneren.tdp.designer.app.security.Roles.caller(), () -> changes.changeSets(sourceId));
	}

	@Override
	public SourceChangePage listChanges(java.util.UUID sourceId, String status, Long scanSeq, String kind,
			String change, String severity, java.util.UUID tableId, int offset, int limit) {
		// Each filter parameter goes into SourceChanges.Filter as given, so an absent query
		// parameter reaches the service as null.
		return com.torneren.tdp.designer.app.store.Actor
			.as(com.torneren.tdp.designer.app.security.Roles.caller(),
				() -> changes.page(sourceId, new com.torneren.tdp.designer.app.service.SourceChanges.Filter(
					status, scanSeq, kind, change, severity, tableId), offset, limit));
	}

	@Override
	public ResolutionResult resolveChanges(java.util.UUID sourceId, ResolutionRequest request) {
		// Reuse the caller's request ID only when it is a well-formed UUID
		String id = http.getHeader("X-Request-ID");
		// Worked case: no header, or the value "abc", leads to UUID.randomUUID(). A matching
		// lowercase UUID is parsed and reused.
		java.util.UUID requestId = id != null && REQUEST_ID.matcher(id).matches()
			? java.util.UUID.fromString(id) : java.util.UUID.randomUUID();
		// The caller is read once, so Actor.as and the resolve call see the same identity.
		String actor = com.torneren.tdp.designer.app.security.Roles.caller();
		// The header is set before the service runs, so the client gets back the ID that was
		// passed on as requestId.
		response.setHeader("X-Request-ID", requestId.toString());
		return com.torneren.tdp.designer.app.store.Actor
			.as(actor, () -> reviews.resolve(sourceId, request, actor, requestId));
	}

	@Override
	public ResolutionResult readResolution(java.util.UUID sourceId, java.util.UUID operationId) {
		// Not wrapped in Actor.as. The caller goes to the service only as an argument.
		return reviews.readResolution(sourceId, operationId,
			com.torneren.tdp.designer.app.security.Roles.caller());
	}

	@Override
	public SourceChange setSubsetMode(java.util.UUID changeId, SubsetModeRequest request) {
		// Roles.caller() is evaluated twice: once for Actor.as and once inside the lambda for the
		// service argument.
		return com.torneren.tdp.designer.app.store.Actor
			.as(com.torneren.tdp.designer.app.security.Roles.caller(),
				() -> reviews.subsetMode(changeId, request,
					com.torneren.tdp.designer.app.security.Roles.caller()));
	}

	@Override
	public RenameResult rename(java.util.UUID changeId, RenameRequest request) {
		// The rename runs under Actor.as and also receives the caller as an explicit argument.
		return com.torneren.tdp.designer.app.store.Actor.as(com.torneren.tdp.designer.app.security.Roles.caller(),
			() -> changes.rename(changeId, request, com.torneren.tdp.designer.app.security.Roles.caller()));
	}
}
