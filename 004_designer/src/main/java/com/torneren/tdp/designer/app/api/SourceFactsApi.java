/*
 * Declares the routes for the Designer's in-memory source facts: one reads the loading state and
 * one queues a full reload. The class-level @RequestMapping supplies the shared path prefix, so
 * both method mappings are relative to one source.
 */
package com.torneren.tdp.designer.app.api;

@io.swagger.v3.oas.annotations.tags.Tag(name = "Source facts",
	description = "Freshness of the Designer's in-memory source facts")
@org.springframework.web.bind.annotation.RequestMapping("/api/v1/sources/{sourceId}/facts")
interface SourceFactsApi {

	@io.swagger.v3.oas.annotations.Operation(summary = "Read the current facts loading state",
		description = "Includes the loaded generation, scan activity, pending confirmation and the stage "
			+ "of a pending load. Viewer.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "The facts state")
	@org.springframework.web.bind.annotation.GetMapping
	com.torneren.tdp.designer.app.service.SourceSnapshots.SourceFactsStatus factsStatus(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID sourceId);

	/**
	 * Answers 202 because the reload is only queued. The facts may still be the old ones when the
	 * response arrives.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Drop and reload a source snapshot",
		description = "Queues a full reload from the current Indexer generation. Admin.")
	@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "202", description = "Reload queued")
	@org.springframework.web.bind.annotation.PostMapping("/reload")
	@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.ACCEPTED)
	void reloadFacts(@org.springframework.web.bind.annotation.PathVariable java.util.UUID sourceId);
}
