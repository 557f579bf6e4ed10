/*
 * Turns exceptions raised while serving requests into JSON Error bodies that carry a code and a
 * message. Store and indexer exceptions bring their own code, and status maps that code to an HTTP
 * status, first by the SOURCE_ prefix and then by a fixed list. Framework parse and binding
 * failures and IllegalArgumentException all become INVALID_REQUEST. A rejected executor task
 * becomes BUSY, and an OutOfMemoryError becomes OUT_OF_MEMORY. Only out-of-memory and 5xx store
 * errors are logged, and only by code.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.IndexerException;
import com.torneren.tdp.indexer.store.StoreException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Error contract: every error carries a stable {@code code} and a short
 * message.
 */
@RestControllerAdvice
@ConditionalOnWebApplication
class ApiErrors {

    private static final Logger LOG = LoggerFactory.getLogger(ApiErrors.class);

    /** Error responses: a stable code for clients, a short message for humans. */
    @Schema(description = "An error with a stable code")
    record Error(
            @Schema(
                            requiredMode = Schema.RequiredMode.REQUIRED,
                            description = "Stable error code",
                            example = "SCAN_ALREADY_RUNNING")
                    String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                            description = "Short text without values or secrets")
                    String message) {}

    static ResponseEntity<Error> error(HttpStatus status, String code, String message) {
        return ResponseEntity.status(status).body(new Error(code, message));
    }

    /**
     * Maps stable core codes to response statuses.
     */
    static HttpStatus status(String code) {
        // The prefix is checked before the switch, so any code that starts with SOURCE_ answers
        // 503.
        if (code.startsWith("SOURCE_")) {
            // A source failure, not the client's fault
            return HttpStatus.SERVICE_UNAVAILABLE;
        }
        // The other codes must match exactly.
        return switch (code) {
            case "NOT_FOUND" -> HttpStatus.NOT_FOUND;
            // Current state conflicts (scan/check already running, stale
            // owner, not resumable/cancellable, retention running,
            // duplicates)
            case "SCAN_ALREADY_RUNNING", "CHECK_ALREADY_RUNNING", "CONTEXT_CHANGED",
                    "RUN_NOT_HELD", "RUN_NOT_RUNNING", "RUN_NOT_RESUMABLE",
                    "RUN_NOT_CANCELLABLE", "RUN_LEASED", "CHECK_NOT_CANCELLABLE",
                    "RETENTION_RUNNING", "DUPLICATE_NAME", "DUPLICATE_CODE", "TOO_MANY_DOMAINS",
                    // Optimistic-locking conflict
                    "VERSION_CONFLICT",
                    // Production value access is disabled
                    "VALUES_DISABLED",
                    // The view's samples cannot be served
                    "VIEW_SAMPLES_UNAVAILABLE" ->
                    HttpStatus.CONFLICT;
            // These are client input errors and answer 400.
            case "INVALID_REQUEST", "INVALID_PATTERN", "INVALID_SECRET_REF", "INVALID_CHECK_SCHEDULE",
                    "INVALID_PASSWORD", "SECRET_REQUIRED", "UNKNOWN_ENGINE" ->
                    HttpStatus.BAD_REQUEST;
            // OUT_OF_MEMORY is listed here too, so a core exception with that code gets the same
            // 503 as the handler below.
            case "VALUES_FAILED", "PASSWORD_KEY_MISSING", "OUT_OF_MEMORY" ->
                    HttpStatus.SERVICE_UNAVAILABLE;
            // Any unlisted code answers 500; the store handler then hides its message.
            default -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
    }

    /** A request that runs out of memory answers 503. */
    @ExceptionHandler(OutOfMemoryError.class)
    ResponseEntity<Error> outOfMemory() {
        // Only the code is logged, with no request detail.
        LOG.error("event=api_error code=OUT_OF_MEMORY");
        return error(HttpStatus.SERVICE_UNAVAILABLE, "OUT_OF_MEMORY",
                "The Indexer ran out of memory");
    }

    @ExceptionHandler(StoreException.class)
    ResponseEntity<Error> store(StoreException e) {
        // For example, RUN_LEASED gives 409 with its own message and no log line, while an unknown
        // code gives 500, is logged and answers "Catalog error".
        var status = status(e.code());
        if (status.is5xxServerError()) {
            LOG.error("event=api_error code={}", e.code());
        }
        // Internal errors hide the catalog's own message
        var message = status == HttpStatus.INTERNAL_SERVER_ERROR
                ? "Catalog error" : e.getMessage();
        return error(status, e.code(), message);
    }

    @ExceptionHandler(IndexerException.class)
    ResponseEntity<Error> indexer(IndexerException e) {
        // Unlike store errors, indexer errors keep their message even at 500 and are not logged.
        var status = status(e.code());
        return error(status, e.code(), e.getMessage());
    }

    /**
     * This handles failed bean validation of a bound argument.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    ResponseEntity<Error> invalidFields(MethodArgumentNotValidException e) {
        // Names of bad FIELDS only, never the submitted value
        var fields = e.getBindingResult().getFieldErrors().stream()
                .map(FieldError::getField).distinct().sorted().toList();
        // Field names are de-duplicated and sorted, so errors on name, code and name again answer
        // "Invalid fields: code, name".
        return error(HttpStatus.BAD_REQUEST, "INVALID_REQUEST",
                "Invalid fields: " + String.join(", ", fields));
    }

    @ExceptionHandler(RejectedExecutionException.class)
    ResponseEntity<Error> busy(RejectedExecutionException e) {
        // The exception's text is not used; the client always sees the fixed BUSY body.
        return error(HttpStatus.SERVICE_UNAVAILABLE, "BUSY", "The server is busy");
    }

    /**
     * All four kinds answer the same fixed text, so no detail from the parser or binder reaches
     * the client.
     */
    @ExceptionHandler({
            HttpMessageNotReadableException.class,
            MethodArgumentTypeMismatchException.class,
            MissingServletRequestParameterException.class,
            IllegalArgumentException.class
    })
    ResponseEntity<Error> invalid(Exception e) {
        return error(HttpStatus.BAD_REQUEST, "INVALID_REQUEST", "The request is not valid");
    }
}
