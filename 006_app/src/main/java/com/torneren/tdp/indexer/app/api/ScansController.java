/*
 * Implements the scan endpoints by delegating to Indexer's runs and scans services, to ScanJobs
 * for background work and to CatalogBrowseQueries for the scope-dependency page. Most operations
 * first load the run and throw NOT_FOUND when it is missing. The two background operations change
 * the run's state before queueing work. When the queue refuses the job, confirm writes the held
 * run back, while resume marks the run FAILED with code BUSY.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.app.core.ScanSettings;
import com.torneren.tdp.indexer.store.CatalogBrowseQueries;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.StoreException;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class ScansController implements ScansApi {
  private final Indexer indexer;
  private final ScanJobs jobs;
  private final ScanSettings settings;
  private final CatalogBrowseQueries catalog;

  ScansController(
      Indexer indexer,
      ScanJobs jobs,
      ScanSettings settings,
      CatalogBrowseQueries catalog) {
    this.indexer = indexer;
    this.jobs = jobs;
    this.settings = settings;
    this.catalog = catalog;
  }

  @Override
  public Views.ScanActivity getProgress(UUID runId) {
    // The activity is paired with the configured heartbeat interval, converted to milliseconds.
    return Views.ScanActivity.of(
        indexer.runs.activity(runId), settings.heartbeat().toMillis());
  }

  @Override
  public Views.ScanRun getScan(UUID runId) {
    return Views.ScanRun.of(
        indexer.runs.get(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found")));
  }

  @Override
  public ScanScopeDependencies scopeDependencies(UUID runId, int limit, int offset) {
    // Swagger @Schema bounds do not validate input, so the range is enforced here.
    if (limit < 1 || limit > 100 || offset < 0) {
      throw new StoreException("INVALID_REQUEST", "Page limit or offset is outside the allowed range");
    }
    var run = indexer.runs.get(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    // A non-published run returns an empty page, matching the documented "no results".
    if (!run.status().equals("PUBLISHED")) {
      return new ScanScopeDependencies(0, null, List.of());
    }
    // The page is read at the catalog revision resolved for this run, using the run's own scope.
    var page = catalog.scopeDependencies(
        run.sourceId(), indexer.runs.catalogRevision(run), run.scope(), limit, offset);
    return new ScanScopeDependencies(
        page.total(),
        page.nextOffset(),
        page.items().stream()
            .map(item -> new ScanScopeDependency(
                item.foreignKeyId(),
                item.foreignKey(),
                item.childSchema(),
                item.childTable(),
                item.parentSchema(),
                item.parentTable()))
            .toList());
  }

  @Override
  public ResponseEntity<Views.ScanRun> confirmScan(UUID runId) {
    // Read before markConfirmed so the held record can be written back if the job cannot be
    // queued.
    RunRecord held = indexer.runs.get(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    RunRecord run = indexer.scans.markConfirmed(runId, Actors.current(), Actors.current());
    try {
      jobs.submit(runId, () -> indexer.scans.executeConfirmed(runId));
    } catch (RejectedExecutionException e) {
      // Only a refused queue is undone. ScanJobs has already released any queue claim before the
      // exception reaches this point.
      indexer.runs.restoreHeld(held);
      throw e;
    }
    return accepted(run);
  }

  @Override
  public ResponseEntity<Views.ScanRun> resumeScan(UUID runId) {
    // The lookup exists only so that a missing run fails with NOT_FOUND before resume touches the
    // queue.
    indexer.runs.get(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    try {
      return accepted(jobs.resume(runId, Actors.current()));
    } catch (RejectedExecutionException e) {
      // A run already queued raises StoreException inside resume instead, so it is not marked
      // failed here.
      indexer.runs.failed(runId, "BUSY", null);
      throw e;
    }
  }

  @Override
  public Views.ScanRun cancelScan(UUID runId) {
    indexer.runs.get(runId).orElseThrow(() -> new StoreException("NOT_FOUND", "Run not found"));
    // Cancellation finishes within the request, so the body is the updated run rather than a 202.
    return Views.ScanRun.of(indexer.scans.cancel(runId, Actors.current()));
  }

  private static ResponseEntity<Views.ScanRun> accepted(RunRecord run) {
    // Location points at the getScan URL of the run, for polling the background work.
    return ResponseEntity.status(HttpStatus.ACCEPTED)
        .location(URI.create("/api/v1/scans/" + run.id()))
        .body(Views.ScanRun.of(run));
  }
}
