/*
 * Implements the recognition review endpoints by delegating to the RecognitionReviews service and
 * turning its store entities and states into the view records. Every response passes through the
 * saved mapping, whose flag decides whether the review version is exposed: it is shown for
 * receipts and column reads and left out of history entries. Only the write runs inside Actor.as
 * with the calling role.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.RecognitionReviews;
import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.RecognitionReview;
import com.torneren.tdp.designer.core.recognition.RecognitionCandidate;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
class RecognitionReviewsController implements RecognitionReviewsApi {
    /**
     * The service that does the validation, storage and freshness work; this class only maps data
     * in and out.
     */
    private final RecognitionReviews reviews;

    RecognitionReviewsController(RecognitionReviews reviews) { this.reviews = reviews; }

    @Override
    public List<RecognitionReviewViews.Saved> recognitionReceipts(RecognitionReviewViews.Columns request) {
        // Passes true so each receipt carries its current version.
        return reviews.receipts(request.columnIds()).stream().map(r -> saved(r, true)).toList();
    }

    @Override
    public List<RecognitionReviewViews.State> recognitionReviews(UUID columnId) {
        return reviews.list(columnId).stream().map(RecognitionReviewsController::state).toList();
    }

    @Override
    public RecognitionReviewViews.State reviewRecognition(UUID columnId, RecognitionReviewViews.Request request) {
        // Roles.caller() is used twice: once as the Actor.as context and once as the explicit
        // caller argument to put. The request fields are copied positionally into Input.
        return state(Actor.as(Roles.caller(), () -> reviews.put(columnId,
                new RecognitionReviews.Input(request.findingId(), request.subtype(), request.status(),
                        request.semanticTypeId(), request.sensitivity(), request.basedOnRevision(),
                        request.expectedVersion(), request.note()), Roles.caller())));
    }

    @Override
    public List<RecognitionReviewViews.History> recognitionReviewHistory(UUID columnId, int limit) {
        // Passes false so historical snapshots carry no version, while the revision and operation
        // are copied through as given.
        return reviews.history(columnId, limit).stream()
                .map(r -> new RecognitionReviewViews.History(
                        r.revision(), r.operation(), saved(r.review(), false))).toList();
    }

    private static RecognitionReviewViews.State state(RecognitionReviews.State s) {
        // Derives needsReview from the reasons list, so an empty list gives false and one reason
        // such as a changed column version gives true. This relies on reasons being non-null.
        return new RecognitionReviewViews.State(saved(s.review(), true), !s.reasons().isEmpty(),
                s.reasons(), s.currentFindingId(), s.classificationEffect());
    }

    /**
     * current controls only whether the version is exposed; every other field is copied the same
     * way in both cases.
     */
    private static RecognitionReviewViews.Saved saved(RecognitionReview r, boolean current) {
        RecognitionCandidate.Counts c = r.getCounts();
        // A review without counts stays null rather than becoming a Counts whose fields are all
        // null.
        RecognitionReviewViews.Counts counts = c == null ? null : new RecognitionReviewViews.Counts(
                c.sampled(), c.tested(), c.matched(), c.possible(), c.notMatched(), c.nulls(),
                c.blanks(), c.truncated(), c.unsupported());
        // Arguments must follow the Saved component order exactly, because several neighbouring
        // components share a type, such as UUID, String, BigDecimal or long, so a swap would still
        // compile.
        return new RecognitionReviewViews.Saved(
                r.getId(), current ? Long.valueOf(r.getVersion()) : null, r.getColumnId(), r.getMainType(),
                r.getSubtype(), r.getDomainCode(), r.getFindingId(), r.getRunId(),
                r.getColumnVersion(), r.getDetectorVersion(), r.getLibraryVersion(),
                r.getFingerprintVersion(), r.getFingerprint(), r.getScore(), r.getMeanValueScore(),
                r.getMatchRate(), r.getCountsBasis(), counts,
                r.getStatus(), r.getSemanticTypeId(), r.getSensitivity(),
                r.getBasedOnRevision(), r.getDecidedBy(), r.getDecidedAt(), r.getNote());
    }
}
