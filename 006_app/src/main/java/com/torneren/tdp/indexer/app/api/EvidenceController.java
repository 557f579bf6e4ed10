/*
 * Resolves the optional from and to texts into a half-open interval of instants and rejects empty
 * or reversed intervals. It then hands the interval to EvidenceStore and wraps the result,
 * together with the resolved bounds, in the view.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.store.EvidenceStore;
import com.torneren.tdp.indexer.store.StoreException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class EvidenceController implements EvidenceApi {
    private final EvidenceStore evidence;

    EvidenceController(EvidenceStore evidence) {
        this.evidence = evidence;
    }

    @Override
    public EvidenceViews.SourceEvidence sourceEvidence(UUID sourceId, String from, String to) {
        // Missing bounds default to the epoch and the current instant, so a from later than now
        // with no to fails the check below.
        Instant start = bound(from, Instant.EPOCH);
        Instant end = bound(to, Instant.now());
        if (!start.isBefore(end)) {
            throw new StoreException("INVALID_REQUEST", "from must be before to");
        }
        return EvidenceViews.SourceEvidence.of(evidence.evidence(sourceId, start, end), start, end);
    }

    /** A bound is an instant or a date; a date names the start of that day, in UTC. */
    static Instant bound(String text, Instant missing) {
        if (text == null || text.isBlank()) {
            return missing;
        }
        try {
            // The choice rests only on length: ten characters, as in YYYY-MM-DD, are read as a
            // calendar date, so a ten-character text that is not a date also ends in
            // INVALID_REQUEST.
            return text.length() == 10
                ? LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()
                : Instant.parse(text);
        } catch (DateTimeParseException e) {
            throw new StoreException("INVALID_REQUEST", "from and to must be ISO 8601 dates or instants");
        }
    }
}
