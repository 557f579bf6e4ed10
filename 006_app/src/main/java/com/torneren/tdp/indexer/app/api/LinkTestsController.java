/*
 * Serves the link-test endpoint by handing the path and body fields to the indexer's link tests
 * and converting the result with LinkTest.of.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.Indexer;

import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/**
 * Created only when the application runs as a web application.
 */
@RestController
@ConditionalOnWebApplication
class LinkTestsController implements LinkTestsApi {

    private final Indexer indexer;

    LinkTestsController(Indexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public LinkTestViews.LinkTest testLink(UUID sourceId, LinkTestViews.LinkTestRequest request) {
        // Null sampleRows or timeoutSeconds pass through unchanged, and the caller comes from
        // Actors.current().
        return LinkTestViews.LinkTest.of(indexer.linkTests.test(sourceId, request.childTableId(),
                request.childColumnIds(), request.parentTableId(), request.parentColumnIds(),
                request.sampleRows(), request.timeoutSeconds(), Actors.current()));
    }
}
