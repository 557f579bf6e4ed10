/*
 * Declares the HTTP routes for decisions that apply to a whole source, grouped as semantic types,
 * rules, classifications, verdicts, manual links and manual keys. Every group follows the same
 * pattern: a GET lists, a POST creates with 201, a PUT replaces, a PATCH changes part of one item,
 * and a DELETE returns 204 with no body. Every DELETE needs a revision query parameter. Error
 * responses point at shared named OpenAPI responses, and request and response bodies are
 * EditorViews types. The interface is package-private, so only classes in this package can
 * implement it.
 */
package com.torneren.tdp.designer.app.api;

/**
 * The decisions that belong to the source: semantic types, classifications, verdicts, manual links
 * and keys, and global rules, the ones every plan on a source sees the same. Columns and objects are
 * identified by the indexer's IDs.
 */
@io.swagger.v3.oas.annotations.tags.Tag(name = "Shared decisions",
	description = "What people decide about a source once, for every plan: semantic types, "
		+ "classifications, verdicts on inferred links and keys, manual links and keys, and global rules")
interface SharedApi {

	// ------------------------------------------------------------------ semantic types

	@io.swagger.v3.oas.annotations.Operation(summary = "List semantic types",
		description = "Viewer. Built-in and company-managed types.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The types")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/semantic-types")
	java.util.List<EditorViews.SemanticType> listSemanticTypes();

	@io.swagger.v3.oas.annotations.Operation(summary = "Add a semantic type of your own",
		description = "Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The ref values name reusable response components of the OpenAPI document. These
		// annotations shape the published documentation only and do not change runtime behaviour.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "201", description = "The new type"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description = "The code exists",
			ref = "Conflict")
	})
	@org.springframework.web.bind.annotation.PostMapping("/api/v1/semantic-types")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.CREATED)
	EditorViews.SemanticType createSemanticType(
			@jakarta.validation.Valid @org.springframework.web.bind.annotation.RequestBody
			EditorViews.SemanticTypeRequest request);

	/**
	 * The route takes no source or type parameter, so it returns one list for all callers. For
	 * example, a finding in one of these domains scored 0.8 needs action, while the same finding
	 * scored 0.79 does not.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "List the domains whose findings count as sensitive",
		description = "Viewer. The built-in sensitive domains and the domains of types with a sensitivity "
			+ "other than NONE. A finding of such a domain with a score of 0.8 or more needs masking or a "
			+ "reason to keep it.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200",
		description = "The domain codes, sorted")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/sensitive-domains")
	java.util.List<String> listSensitiveDomains();

	/**
	 * PATCH addresses the type by its ID in the path and validates the body the same way creation
	 * does. The documented 409 covers a type that was changed by someone else after it was read.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Change a semantic type",
		description = "Editor. Changes its name, description, parent, suggesting domain, sensitivity and "
			+ "status. The code and origin stay.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// Success stays at the default 200 because no @ResponseStatus is declared on this method.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The changed type"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", description =
			"The type changed since it was read", ref = "Conflict")
	})
	@org.springframework.web.bind.annotation.PatchMapping("/api/v1/semantic-types/{typeId}")
	EditorViews.SemanticType updateSemanticType(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID typeId,
			@jakarta.validation.Valid @org.springframework.web.bind.annotation.RequestBody
			EditorViews.SemanticTypeChange change);

	// ------------------------------------------------------------------ rules

	@io.swagger.v3.oas.annotations.Operation(summary = "List global rules",
		description = "The rule of each semantic type for every plan, unless a plan has its own. Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The global rules")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/rules")
	java.util.List<EditorViews.Rule> listGlobalRules();

	/**
	 * PUT targets the collection path with no ID. The rule being replaced is identified from the
	 * body's plan, or from its global scope, together with its target. Sending the same request
	 * twice therefore leaves one rule, not two.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Store a rule",
		description = "Replaces the rule of the same plan, or global, and target. Editor. The algorithm code "
			+ "and version must exist in the current Provisioner catalog.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// No 409 is documented for this route, unlike the semantic-type change.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The stored rule"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
	})
	@org.springframework.web.bind.annotation.PutMapping("/api/v1/rules")
	EditorViews.Rule putRule(
			@jakarta.validation.Valid @org.springframework.web.bind.annotation.RequestBody
			EditorViews.RuleRequest request);

	@io.swagger.v3.oas.annotations.Operation(summary = "Remove a rule", description = "Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The 204 comes from @ResponseStatus, and the void return means the response has no body.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "Removed"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
	})
	@org.springframework.web.bind.annotation.DeleteMapping("/api/v1/rules/{ruleId}")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
	void deleteRule(@org.springframework.web.bind.annotation.PathVariable java.util.UUID ruleId,
			@org.springframework.web.bind.annotation.RequestParam Long revision);

	// ------------------------------------------------------------------ classifications

	@io.swagger.v3.oas.annotations.Operation(summary = "List classifications",
		description = "The decisions about the given columns, or about every column of a source. Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// Both filters are optional, so binding accepts a request that gives either, both or
		// neither. Spring splits a comma-separated value into the list, so columnIds=a,b yields
		// two UUIDs, and a value that is not a UUID fails conversion.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The classifications"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest")
	})
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/classifications")
	java.util.List<EditorViews.Classification> listClassifications(
			@io.swagger.v3.oas.annotations.Parameter(description =
				"Indexer source ID; the designer reads its columns from the indexer")
			@org.springframework.web.bind.annotation.RequestParam(required = false)
			java.util.UUID sourceId,
			@io.swagger.v3.oas.annotations.Parameter(description = "Indexer column IDs, comma separated")
			@org.springframework.web.bind.annotation.RequestParam(required = false)
			java.util.List<java.util.UUID> columnIds);

	@io.swagger.v3.oas.annotations.Operation(summary = "Store the types of a column",
		description = "Replaces every classification of the column. An empty list removes them. Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The 409 here signals a concurrent change to a related decision. The client is expected
		// to reload before retrying.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The stored classifications"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", ref = "Conflict",
			description = "A concurrent decision changed; reload")
	})
	@org.springframework.web.bind.annotation.PutMapping("/api/v1/classifications/{columnId}")
	java.util.List<EditorViews.Classification> putClassifications(
			@io.swagger.v3.oas.annotations.Parameter(description = "Indexer column ID")
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID columnId,
			@org.springframework.web.bind.annotation.RequestBody
			EditorViews.ClassificationRequest request);

	/**
	 * This PATCH differs from the PUT above: it touches only the named type. Other classifications
	 * keep their review metadata, whereas a PUT replaces them all.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Store one type of a column",
		description = "Adds or changes one semantic type without changing other classifications or their "
			+ "review metadata. Accept or reject through type.status. Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// This route documents a 404 that the full-replace PUT does not.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The stored classification"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "409", ref = "Conflict",
			description = "A concurrent decision changed; reload")
	})
	@org.springframework.web.bind.annotation.PatchMapping("/api/v1/classifications/{columnId}")
	EditorViews.Classification patchClassification(
			@io.swagger.v3.oas.annotations.Parameter(description = "Indexer column ID")
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID columnId,
			@org.springframework.web.bind.annotation.RequestBody
			EditorViews.ClassificationChoiceRequest request);

	// ------------------------------------------------------------------ decisions

	@io.swagger.v3.oas.annotations.Operation(summary = "List verdicts on inferred links and keys",
		description = "For the given indexer objects, or for every inferred link and key of a source. Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The verdicts")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/decisions")
	java.util.List<EditorViews.Decision> listDecisions(
			@org.springframework.web.bind.annotation.RequestParam(required = false)
			java.util.UUID sourceId,
			@io.swagger.v3.oas.annotations.Parameter(description = "Indexer object IDs, comma separated")
			@org.springframework.web.bind.annotation.RequestParam(required = false)
			java.util.List<java.util.UUID> objectIds);

	/**
	 * The IDs travel in the JSON request body as a plain array, not in the query string. A lookup
	 * near the 10000 limit therefore does not depend on URL length. The method still returns 200
	 * with a list.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Read verdicts for a catalog snapshot",
		description = "Read-only lookup for up to 10000 indexer object IDs. Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// A 400 is documented for this lookup, while the GET list above documents only 200.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The verdicts"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest")
	})
	@org.springframework.web.bind.annotation.PostMapping("/api/v1/decisions/lookup")
	java.util.List<EditorViews.Decision> lookupDecisions(
			@org.springframework.web.bind.annotation.RequestBody
			java.util.List<java.util.UUID> objectIds);

	@io.swagger.v3.oas.annotations.Operation(summary = "Store a verdict",
		description = "Accept or reject an inferred link or key. Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// Success is 200, not 201, even when no verdict existed before, because no @ResponseStatus
		// is declared.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description =
			"The stored verdict"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest")
	})
	@org.springframework.web.bind.annotation.PutMapping("/api/v1/decisions/{indexerObjectId}")
	EditorViews.Decision putDecision(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID indexerObjectId,
			@org.springframework.web.bind.annotation.RequestBody
			EditorViews.DecisionRequest request);

	/**
	 * Like every delete in this interface, it requires the revision query parameter. Omitting it
	 * fails binding with a 400.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Remove a verdict",
		description = "The inferred link or key is then not used. Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The 204 from @ResponseStatus means the response carries no body.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "Removed"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
	})
	@org.springframework.web.bind.annotation.DeleteMapping("/api/v1/decisions/{indexerObjectId}")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
	void deleteDecision(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID indexerObjectId,
			@org.springframework.web.bind.annotation.RequestParam Long revision);

	// ------------------------------------------------------------------ manual links

	@io.swagger.v3.oas.annotations.Operation(summary = "List manual links of a source", description = "Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The manual links")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/sources/{sourceId}/manual-links")
	java.util.List<EditorViews.ManualLink> listManualLinks(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID sourceId);

	@io.swagger.v3.oas.annotations.Operation(summary = "Add a manual link", description = "Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// Only a 400 is documented for creation, with no 404 for an unknown source.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "201", description = "The new link"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest")
	})
	@org.springframework.web.bind.annotation.PostMapping("/api/v1/sources/{sourceId}/manual-links")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.CREATED)
	EditorViews.ManualLink createManualLink(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID sourceId,
			@org.springframework.web.bind.annotation.RequestBody
			EditorViews.ManualLinkRequest request);

	/**
	 * The link is addressed by its own ID, not through its source, so the route needs no source
	 * ID.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Remove a manual link", description = "Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The documented 404 covers an unknown manual link ID.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "Removed"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
	})
	@org.springframework.web.bind.annotation.DeleteMapping("/api/v1/manual-links/{manualLinkId}")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
	void deleteManualLink(@org.springframework.web.bind.annotation.PathVariable java.util.UUID manualLinkId,
			@org.springframework.web.bind.annotation.RequestParam Long revision);

	// ------------------------------------------------------------------ manual keys

	@io.swagger.v3.oas.annotations.Operation(summary = "List manual keys of tables", description = "Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The manual keys")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/manual-keys")
	java.util.List<EditorViews.ManualKey> listManualKeys(
			@io.swagger.v3.oas.annotations.Parameter(description = "Indexer table IDs, comma separated")
			@org.springframework.web.bind.annotation.RequestParam java.util.List<java.util.UUID> tableIds);

	@io.swagger.v3.oas.annotations.Operation(summary = "Add a manual key",
		description = "Editor and Operator. Checks that the selected columns are unique and non-null "
			+ "in the source before saving.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// A key that fails the source check has only the documented 400 to map to, since no 409 is
		// listed.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "201", description = "The new key"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", ref = "BadRequest")
	})
	@org.springframework.web.bind.annotation.PostMapping("/api/v1/manual-keys")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.CREATED)
	EditorViews.ManualKey createManualKey(
			@org.springframework.web.bind.annotation.RequestBody
			EditorViews.ManualKeyRequest request);

	/**
	 * Addressed by the key's own ID and needs the revision query parameter, like the other
	 * deletes.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Remove a manual key", description = "Editor.")
	@io.swagger.v3.oas.annotations.responses.ApiResponses({
		// The response is a 204 with no body, from @ResponseStatus.
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "204", description = "Removed"),
		@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", ref = "NotFound")
	})
	@org.springframework.web.bind.annotation.DeleteMapping("/api/v1/manual-keys/{manualKeyId}")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
	void deleteManualKey(@org.springframework.web.bind.annotation.PathVariable java.util.UUID manualKeyId,
			@org.springframework.web.bind.annotation.RequestParam Long revision);
}
