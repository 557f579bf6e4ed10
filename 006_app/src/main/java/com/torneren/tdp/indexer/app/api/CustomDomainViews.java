/*
 * Defines the JSON shapes of the custom-domain API and converts between them and the store and
 * core types. The incoming records (create, change and test) are checked by Bean Validation and
 * turned into CustomDomainStore.Fields by their fields() methods. The outgoing records are built
 * by static of() factories, from a CustomDomainRecord or from a CustomDomains.TestResult. The
 * shared description constants keep the OpenAPI text of the pattern and rate fields identical in
 * every record that carries them. No record here compiles a regular expression or applies a
 * default rate, and null values pass into Fields unchanged.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.CustomDomains;
import com.torneren.tdp.indexer.store.CustomDomainRecord;
import com.torneren.tdp.indexer.store.CustomDomainStore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** HTTP-spezifische Records der Custom-Domain-API. */
final class CustomDomainViews {

    /**
     * This text is shared by the stored view and the three input records, so one edit changes the
     * documented meaning of columnPattern everywhere. It is OpenAPI documentation only; these
     * records do no scoring.
     */
    private static final String COLUMN = "Regular expression for the whole column name, ignoring case. "
            + "A match is metadata evidence of 0.6: a suggestion that stays below 0.8 on its own.";
    /**
     * A null tablePattern is not replaced here and reaches Fields as null.
     */
    private static final String TABLE = "Regular expression for the whole table name, ignoring case. "
            + "The rule applies only to matching tables.";
    /**
     * By the formula in this text, name evidence 0.6 and value evidence 0.5 combine to 1 - 0.4 ×
     * 0.5 = 0.8. That is the score at which CustomDomainTestResult counts a column as sensitive.
     */
    private static final String VALUE = "Regular expression for the whole value without trailing blanks. "
            + "Null and cut values are not tested. The match rate is value evidence when it reaches `minMatchRate`; "
            + "evidence combines as 1 - (1 - name) * (1 - values).";
    private static final String RATE = "Share of tested values that must match, above 0 and at most 1; 0.8 by default";

    /**
     * The constructor is private, so the class serves only as a namespace for the package-private
     * records below.
     */
    private CustomDomainViews() {
    }

    /** Eine benutzerdefinierte Domäne. */
    @Schema(description = "A detection domain that a user defined")
    record CustomDomain(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "x_staff_no") String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "Staff number") String name,
            @Schema(description = COLUMN, example = "(emp|staff)_?(no|number)") String columnPattern,
            @Schema(description = TABLE) String tablePattern,
            @Schema(description = VALUE, example = "ST-\\d{6}") String valuePattern,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = RATE) BigDecimal minMatchRate,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"ACTIVE", "DISABLED"}) String status,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Grows with each change; findings record it as detector version custom-v<version>")
            long version,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant createdAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant updatedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String updatedBy) {

        // Copies the stored record into the response view, one component at a time.
        static CustomDomain of(final CustomDomainRecord stored) {
            // The arguments are positional and many are Strings. A reordering of components in
            // either record must be mirrored here, or fields such as columnPattern and
            // tablePattern could swap without a compile error.
            return new CustomDomain(stored.id(), stored.code(), stored.name(), stored.columnPattern(),
                    stored.tablePattern(), stored.valuePattern(), stored.minMatchRate(), stored.status(),
                    stored.version(), stored.createdAt(), stored.updatedAt(), stored.updatedBy());
        }
    }

    /** Eine neue Domäne. Ihr Code ist danach fest; Muster und Name lassen sich ändern. */
    @Schema(description = "A new detection domain. It needs a column pattern, a value pattern or both")
    record CustomDomainRequest(
            @NotBlank @Size(max = 64)
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Prefix x_, then lowercase letters, digits or _; it cannot change",
                    example = "x_staff_no") String code,
            @NotBlank @Size(max = 200)
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "Staff number") String name,
            @Size(max = 500) @Schema(description = COLUMN) String columnPattern,
            @Size(max = 500) @Schema(description = TABLE) String tablePattern,
            @Size(max = 500) @Schema(description = VALUE) String valuePattern,
            @DecimalMin(value = "0", inclusive = false) @DecimalMax("1")
            @Schema(description = RATE, defaultValue = "0.8") BigDecimal minMatchRate) {

        /**
         * Builds the store input for a new domain. The status is always "ACTIVE", so a domain
         * cannot be created disabled.
         */
        CustomDomainStore.Fields fields() {
            // The code is not carried in Fields. The name and all three patterns go in exactly as
            // received, including null patterns.
            return new CustomDomainStore.Fields(
                    name, columnPattern, tablePattern, valuePattern, minMatchRate, "ACTIVE");
        }
    }

    /** Der neue Stand einer Domäne. */
    @Schema(description = "The new state of a domain. All fields are set; a missing pattern is removed")
    record CustomDomainChange(
            @NotBlank @Size(max = 200)
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Size(max = 500) @Schema(description = COLUMN) String columnPattern,
            @Size(max = 500) @Schema(description = TABLE) String tablePattern,
            @Size(max = 500) @Schema(description = VALUE) String valuePattern,
            @DecimalMin(value = "0", inclusive = false) @DecimalMax("1")
            @Schema(description = RATE, defaultValue = "0.8") BigDecimal minMatchRate,
            @NotNull
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"ACTIVE", "DISABLED"},
                    description = "A disabled domain gives no new findings") String status,
            @NotNull
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The version that was read; another version answers 409")
            Long expectedVersion) {

        // Unlike the create path, the status here comes from the client. @NotNull guarantees that
        // it is present, and the schema lists ACTIVE and DISABLED as its values.
        CustomDomainStore.Fields fields() {
            // expectedVersion stays out of Fields, so the caller must pass it separately for the
            // version check that answers 409 on a mismatch.
            return new CustomDomainStore.Fields(
                    name, columnPattern, tablePattern, valuePattern, minMatchRate, status);
        }
    }

    /** Eine zu testende Regel, ohne dass sie gespeichert wird. */
    @Schema(description = "A rule to test on the catalog of a source before it is saved")
    record CustomDomainTest(
            @NotNull @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Size(max = 200) @Schema(description = "Name of the domain; optional for a test") String name,
            @Size(max = 500) @Schema(description = COLUMN) String columnPattern,
            @Size(max = 500) @Schema(description = TABLE) String tablePattern,
            @Size(max = 500) @Schema(description = VALUE) String valuePattern,
            @DecimalMin(value = "0", inclusive = false) @DecimalMax("1")
            @Schema(description = RATE, defaultValue = "0.8") BigDecimal minMatchRate) {

        /**
         * Gives an unsaved test rule the same Fields shape that a stored domain has.
         */
        CustomDomainStore.Fields fields() {
            // A null or blank name becomes "Test". For example, name "  " gives "Test", while name
            // "HR id" stays "HR id". The status is "ACTIVE", so the tested rule counts as enabled.
            // The sourceId is not part of Fields.
            return new CustomDomainStore.Fields(
                    name == null || name.isBlank() ? "Test" : name,
                    columnPattern, tablePattern, valuePattern, minMatchRate, "ACTIVE");
        }
    }

    /** Eine Spalte, die die getestete Regel vorschlagen würde. Nur Zähler und Pfade. */
    @Schema(description = "A column that the tested rule would propose; counts only")
    record CustomDomainTestColumn(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "hr.employee.staff_no") String path,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) double score,
            @Schema(description = "Matching values; null without value evidence") Long matched,
            @Schema(description = "Tested values; null without value evidence") Long tested,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> reasonsFor,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> reasonsAgainst) {
    }

    /** Wie viele Spalten die Regel fände — ohne Werte zurückzugeben. */
    @Schema(description = "What a rule would find on the catalog of a source. "
            + "Name patterns run on up to 20,000 columns. The value pattern runs on the stored samples "
            + "of up to 500 columns, name matches first, and only for callers with the ValueReader role. "
            + "The result lists at most 100 columns, best first, and never values.")
    record CustomDomainTestResult(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int columnsRead,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean columnsLimited,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Columns in tables the rule applies to") int tableMatches,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int columnNameMatches,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Whether stored samples were tested: needs a value pattern, stored values "
                            + "and the ValueReader role") boolean valuesTested,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int valueColumnsTested,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean valueColumnsLimited,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Columns whose values reached the rate") int valueMatches,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Columns the rule would propose") int suggested,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Proposed columns with a score of 0.8 or more") int sensitive,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<CustomDomainTestColumn> columns) {

        // Maps the core test result into the response. The counts are copied one to one, and each
        // core column becomes a CustomDomainTestColumn.
        static CustomDomainTestResult of(final CustomDomains.TestResult result) {
            // Stream.toList() returns an unmodifiable list in the order of result.columns(), so
            // the mapping keeps the best-first order. Null matched and tested values stay null,
            // because both sides use Long.
            return new CustomDomainTestResult(result.columnsRead(), result.columnsLimited(),
                    result.tableMatches(), result.columnNameMatches(),
                    result.valuesTested(), result.valueColumnsTested(), result.valueColumnsLimited(),
                    result.valueMatches(), result.suggested(), result.sensitive(),
                    result.columns().stream()
                            .map(column -> new CustomDomainTestColumn(column.columnId(), column.path(),
                                    column.score(), column.matched(), column.tested(),
                                    column.reasonsFor(), column.reasonsAgainst()))
                            .toList());
        }
    }
}
