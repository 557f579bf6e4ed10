/*
 * Turns exceptions raised while handling requests into JSON Error bodies, each with a stable code
 * and an HTTP status, and is registered only in a web application. A DesignerException's code is
 * mapped to a status by status. Request-binding failures become INVALID_REQUEST with 400, and
 * optimistic-lock failures become STATUS_CONFLICT with 409.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.service.DesignerException;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

@RestControllerAdvice
@ConditionalOnWebApplication
class ApiErrors {

    private static final Logger LOG = LoggerFactory.getLogger(ApiErrors.class);

    @Schema(description = "An error with a stable code")
    record Error(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Stable error code. FACTS_PREPARING and FACTS_MEMORY_BUSY return 409 "
                            + "and can be retried. FACTS_BUDGET_EXCEEDED returns 503 and requires "
                            + "a larger Designer facts budget.",
                    example = "NOT_FOUND")
            String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Short text without values or secrets")
            String message
    ) {}

    /**
     * Maps a code to a status, for example FACTS_PREPARING to 409 and CATALOG_UNAVAILABLE to 503.
     * Any code not listed, including a new one, falls through to 400. A null code makes the switch
     * throw a NullPointerException.
     */
    static HttpStatus status(String code) {
        return switch (code) {
            case "NOT_FOUND", "SOURCE_NOT_FOUND", "EVIDENCE_NOT_FOUND" -> HttpStatus.NOT_FOUND;
            case "STATUS_CONFLICT",
                    "STALE",
                    "OPEN_PROPOSALS",
                    "NEEDS_ANSWER",
                    "PERSON_REQUIRED",
                    "SAME_PERSON",
                    "NAME_TAKEN",
                    "NOT_READY",
                    "EXISTS",
                    "CATALOG_CHANGING",
                    "FACTS_PREPARING",
                    "FACTS_MEMORY_BUSY" -> HttpStatus.CONFLICT;
            case "FORBIDDEN", "NOT_ALLOWED" -> HttpStatus.FORBIDDEN;
            case "CATALOG_UNAVAILABLE",
                    "FACTS_BUDGET_EXCEEDED",
                    "JOB_CLIENT_UNAVAILABLE",
                    "OUT_OF_MEMORY" -> HttpStatus.SERVICE_UNAVAILABLE;
            case "INDEXER_UNAVAILABLE", "PROVISIONER_UNAVAILABLE", "EVIDENCE_INVALID" ->
                    HttpStatus.BAD_GATEWAY;
            case "INTERNAL_ERROR" -> HttpStatus.INTERNAL_SERVER_ERROR;
            default -> HttpStatus.BAD_REQUEST;
        };
    }

    /// Only a 5xx is logged, and then with its stable code alone.
    @ExceptionHandler(DesignerException.class)
    ResponseEntity<Error> designer(DesignerException e) {
        var status = status(e.code());
        // Only codes that status maps to 503, 502 or 500 are logged. The message starts with
        // event=, so LogEventCustomizer adds an event object whose action is "api_error".
        if (status.is5xxServerError()) {
            LOG.warn("event=api_error code={}", e.code());
        }
        // The client receives the exception's own message together with its code.
        return ResponseEntity.status(status).body(new Error(e.code(), e.getMessage()));
    }

    @ExceptionHandler({
            MethodArgumentTypeMismatchException.class,
            MissingServletRequestParameterException.class,
            HttpMessageNotReadableException.class
    })
    ResponseEntity<Error> invalid(Exception e) {
        // No exception detail is echoed: all three binding failures return the same fixed code and
        // text.
        return ResponseEntity.badRequest().body(new Error("INVALID_REQUEST", "The request is not valid"));
    }

    @ExceptionHandler({
            OptimisticLockingFailureException.class,
            OptimisticLockException.class
    })
    ResponseEntity<Error> concurrentDecision(Exception e) {
        // Both the Spring and the JPA optimistic-lock exceptions answer with STATUS_CONFLICT, the
        // same code that status maps to 409 for a DesignerException.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new Error("STATUS_CONFLICT", "The decision changed; reload"));
    }
}
