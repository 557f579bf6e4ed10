/*
 * Spring component that gathers the catalog services into one object with public final fields.
 * Callers reach scanners, stores, queries, scans, schema checks, link tests, retention and audit
 * through it. The catalog schema stays private and is exposed only through schemaVersion.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.store.AuditStore;
import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.CatalogSchema;
import com.torneren.tdp.indexer.store.CatalogStore;
import com.torneren.tdp.indexer.store.RunStore;
import com.torneren.tdp.indexer.store.SchemaCheckStore;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.StructureQueries;

import org.springframework.stereotype.Component;

/** Single access point to the catalog services. */
@Component
public final class Indexer {
	public final Scanners scanners;
	public final SourceStore sources;
	public final RunStore runs;
	public final CatalogStore catalog;
	public final CatalogQueries queries;
	public final StructureQueries structure;
	public final ScanService scans;
	public final SchemaChecks schemaChecks;
	public final SchemaCheckStore schemaCheckStore;
	public final LinkTests linkTests;
	public final Retention retention;
	public final AuditStore audit;
	private final CatalogSchema schema;

	/**
	 * Package-private; Spring injects every service here, and each field is assigned exactly once.
	 */
	Indexer(Scanners scanners, SourceStore sources, RunStore runs, CatalogStore catalog,
			CatalogQueries queries, StructureQueries structure, ScanService scans,
			SchemaChecks schemaChecks, SchemaCheckStore schemaCheckStore, LinkTests linkTests,
			Retention retention, AuditStore audit, CatalogSchema schema) {
		this.scanners = scanners;
		this.sources = sources;
		this.runs = runs;
		this.catalog = catalog;
		this.queries = queries;
		this.structure = structure;
		this.scans = scans;
		this.schemaChecks = schemaChecks;
		this.schemaCheckStore = schemaCheckStore;
		this.linkTests = linkTests;
		this.retention = retention;
		this.audit = audit;
		this.schema = schema;
	}

	/** Version of the local catalog schema. */
	public String schemaVersion() { return schema.version(); }
}
