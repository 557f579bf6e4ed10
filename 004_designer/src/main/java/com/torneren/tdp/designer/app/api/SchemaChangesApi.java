/*
 * Declares the HTTP contract for seeing how source schema changes reach plans and whether an
 * approved plan version is still current. Three read-only routes exist: impact across every plan
 * of a source, a paged list for one plan, and a freshness check for one version. Responses nest. A
 * PlanImpact carries its SchemaChange items and may carry the RunnableVersion of the plan's latest
 * approved version. The implementing controller only supplies method bodies, because the mappings
 * and OpenAPI metadata live on this interface.
 */
package com.torneren.tdp.designer.app.api;

/**
 * Spring MVC reads request mapping annotations from interface methods, so the paths and parameter
 * bindings declared here apply to any controller that implements this interface.
 */
@io.swagger.v3.oas.annotations.tags.Tag(name = "Schema changes",
	description = "Source changes, plan review and version freshness")
public interface SchemaChangesApi {

	/**
	 * throughRevision is a boxed Long, so leaving the query parameter out binds null instead of
	 * failing. A primitive long could not represent the missing value.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Read source impact on plans",
		description = "Viewer. Synchronizes every plan of the source from a complete catalog. Returns "
			+ "up to 50 changes per plan with totals.")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/sources/{sourceId}/impact")
	java.util.List<PlanImpact> sourceImpact(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID sourceId,
			@org.springframework.web.bind.annotation.RequestParam(required = false)
			Long throughRevision);

	/**
	 * When offset and limit are omitted they bind to 0 and 50, so a bare request reads the first
	 * 50 changes. These two parameters carry no bound annotations here.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Read schema changes of a plan",
		description = "Viewer. Includes open and completed reviews. Offset paging; at most 100 changes "
			+ "per response.")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/plans/{planId}/schema-changes")
	PlanImpact planChanges(@org.springframework.web.bind.annotation.PathVariable java.util.UUID planId,
			@org.springframework.web.bind.annotation.RequestParam(defaultValue = "0")
			int offset,
			@org.springframework.web.bind.annotation.RequestParam(defaultValue = "50")
			int limit);

	/**
	 * browse defaults to false, so a caller must pass browse=true explicitly to get the
	 * display-oriented reading.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Check version freshness",
		description = "Viewer. Changes to the approved scope and new sensitive findings on unchanged "
			+ "columns can require review. The provisioner also checks the live source. Set browse to use "
			+ "the last loaded publication for display.")
	@org.springframework.web.bind.annotation.GetMapping("/api/v1/plan-versions/{versionId}/runnable")
	RunnableVersion runnable(
			@org.springframework.web.bind.annotation.PathVariable java.util.UUID versionId,
			@org.springframework.web.bind.annotation.RequestParam(defaultValue = "false")
			boolean browse);

	/** One source change and its durable review receipt. */
	@io.swagger.v3.oas.annotations.media.Schema(
		description = "One source change and its durable review receipt")
	record SchemaChange(
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		EditorViews.ReviewItem review,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		String kind,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		String change,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		String path,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		java.util.List<String> changedFields,
		@io.swagger.v3.oas.annotations.media.Schema(nullable = true,
			description = "Structure before the change; never row values")
		String before,
		@io.swagger.v3.oas.annotations.media.Schema(nullable = true,
			description = "Structure after the change; never row values")
		String after,
		@io.swagger.v3.oas.annotations.media.Schema(nullable = true,
			description = "The source change this item follows from")
		java.util.UUID sourceChangeId,
		@io.swagger.v3.oas.annotations.media.Schema(nullable = true,
			description = "Scan number of the source change")
		Long scanSeq) {

	}

	/** Catalog and privacy freshness of an immutable version. */
	@io.swagger.v3.oas.annotations.media.Schema(
		description = "Catalog and privacy freshness of an immutable version")
	record RunnableVersion(
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		java.util.UUID versionId,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		boolean runnable,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		long revision,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		int changedObjects,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		String reason,
		@io.swagger.v3.oas.annotations.media.Schema(description =
			"Unchanged columns with new sensitive findings")
		java.util.List<java.util.UUID> privacyReviewColumns) {

		/**
		 * Convenience constructor for results that have no privacy findings. It delegates to the
		 * canonical constructor, so callers can omit the last component.
		 */
		public RunnableVersion(java.util.UUID versionId, boolean runnable, long revision, int changedObjects,
				String reason) {
			// List.of() gives an immutable empty list, so privacyReviewColumns is non-null on this
			// path but cannot be added to.
			this(versionId, runnable, revision, changedObjects, reason, java.util.List.of());
		}
	}

	/** Source changes affecting one plan. */
	@io.swagger.v3.oas.annotations.media.Schema(description = "Source changes affecting one plan")
	record PlanImpact(
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		java.util.UUID planId,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		String name,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		long revision,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		int openBlocking,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		int total,
		@io.swagger.v3.oas.annotations.media.Schema(requiredMode =
			io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
		java.util.List<SchemaChange> changes,
		@io.swagger.v3.oas.annotations.media.Schema(nullable = true)
		RunnableVersion latestApproved) {

	}
}
