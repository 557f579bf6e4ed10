/*
 * Holds the JSON request and response shapes of the indexer's HTTP API as records and enums nested
 * in one holder class that cannot be instantiated. The OpenAPI @Schema annotations carry the
 * published contract text, and Jakarta Bean Validation constraints guard the request types.
 * Requests flow inward: Jackson binds Scope, ScopeRule, SourceRequest, SourceUpdate and
 * ScanRequest and refuses unknown scope keys, and Scope.toScanScope turns the rules into the scan
 * layer's ScanScope. Responses flow outward: most views have a static of factory that copies a
 * store, query, core or engine record field by field. These factories convert stored text to enums
 * with valueOf and pass absent nested parts through as null. No view holds shared mutable state;
 * the only shared pieces are the string constants reused in annotation descriptions.
 */
package com.torneren.tdp.indexer.app.api;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.app.core.IndexerException;
import com.torneren.tdp.indexer.app.core.Retention;
import com.torneren.tdp.indexer.app.core.ValueReads;
import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.classifier.ColumnRecognizer;
import com.torneren.tdp.indexer.engine.RecognitionDetails;
import com.torneren.tdp.indexer.spi.scan.NameMatcher;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.store.AuditRecord;
import com.torneren.tdp.indexer.store.CatalogQueries;
import com.torneren.tdp.indexer.store.CustomDomainRecord;
import com.torneren.tdp.indexer.store.IdentityRecord;
import com.torneren.tdp.indexer.store.Json;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.jdbc.PasswordSeal;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts only as a namespace. Every view is a nested type, implicitly static, and package-private,
 * so code in this package names them as Views.Source, Views.ScanRun and so on.
 */
final class Views {

    /**
     * Never called; no instance of the holder can be made, since all its members are static nested
     * types and constants.
     */
    private Views() {
    }

    @Schema(description = "Typed inclusion and exclusion rules. Conditions within a rule use AND; rules use OR. "
            + "Empty inclusions select all visible non-system schemas. Exclusions win, including excluded "
            + "ancestors. Column rules restrict data inspection while retaining structural metadata. "
            + "Source exclusions also apply to scan requests.")
    record Scope(
        @Valid @Size(max = 200) List<@NotNull ScopeRule> inclusions,
        @Valid @Size(max = 200) List<@NotNull ScopeRule> exclusions) {

        /**
         * Jackson calls this any-setter for each JSON property that matches no component. Throwing
         * aborts binding of the whole request, so a misspelt key such as "include" fails the
         * request. Ignoring it instead would leave inclusions null, and therefore empty.
         */
        @JsonAnySetter
        public void unknown(String name, Object value) {
            // Unknown fields are refused rather than ignored.
            throw new IllegalArgumentException("Unknown scope field: " + name);
        }

        /**
         * Builds a scope from plain lists of schema names and include and exclude patterns.
         * ScanScope parses them, and the parsed rules are then converted back into view rules; how
         * each string becomes a rule is decided by ScanScope, not here.
         */
        Scope(List<String> schemas, List<String> include, List<String> exclude) {
            // A record's extra constructor must call another constructor as its first statement.
            // So the parsed scope is converted inside the argument by the static of call, and the
            // private constructor below unpacks it into the canonical one.
            this(of(new ScanScope(schemas, include, exclude)));
        }

        /**
         * Private, so only this record's own constructors reach it. It passes the given scope's
         * list references on without copying them.
         */
        private Scope(Scope scope) {
            this(scope.inclusions(), scope.exclusions());
        }

        /**
         * Converts the scan layer's scope into its view form, rule by rule, keeping the order.
         * Stream.toList returns unmodifiable lists, so the result's lists can't be altered. The
         * input's inclusions and exclusions must not be null, because they are streamed directly.
         */
        static Scope of(ScanScope s) {
            return new Scope(
                s.inclusions().stream().map(ScopeRule::of).toList(),
                s.exclusions().stream().map(ScopeRule::of).toList());
        }

        /**
         * Turns a bound request scope into the scan layer's scope. A null list, from a field
         * absent in the JSON, becomes an empty list. For example, the body {"exclusions": []}
         * yields no inclusions and no exclusions, which by the scope rules selects every visible
         * non-system schema.
         */
        ScanScope toScanScope() {
            // The try covers building every matcher and rule as well as the ScanScope itself. An
            // IllegalArgumentException from any of these steps therefore reaches the catch, and
            // the client gets the exception's own message.
            try {
                return new ScanScope(
                    inclusions == null ? List.of() : inclusions.stream().map(ScopeRule::toRule).toList(),
                    exclusions == null ? List.of() : exclusions.stream().map(ScopeRule::toRule).toList());
            } catch (IllegalArgumentException e) {
                // It is an API input error, not an unexpected server failure.
                throw new IndexerException("INVALID_REQUEST", e.getMessage());
            }
        }
    }

    @Schema(description = "Whole-name matching. EXACT preserves case for inclusions and ignores case for "
            + "exclusions. REGEX preserves case unless the pattern opts out. GLOB ignores case and uses "
            + "* for any text and ? for one character.")
    record NameCondition(@NotNull NameMatcher.MatchType matchType,
                         @NotBlank @Size(max = 512) String pattern) {

        /**
         * Returns null for a null matcher, so an absent schema, table or column condition of a
         * rule stays absent in the view and does not become an empty condition.
         */
        static NameCondition of(NameMatcher m) {
            return m == null ? null : new NameCondition(m.matchType(), m.pattern());
        }

        /**
         * Hands the type and pattern to NameMatcher unchanged; any further check of the pattern
         * happens in that constructor. When called from toScanScope, an IllegalArgumentException
         * raised here becomes an INVALID_REQUEST error.
         */
        NameMatcher toMatcher() {
            return new NameMatcher(matchType, pattern);
        }
    }

    @Schema(description = "At least one condition is required. All supplied conditions must match. "
            + "The deepest condition determines the target: schema, then table/view, then column. "
            + "Omitted parent conditions impose no restriction.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record ScopeRule(@Valid NameCondition schema, @Valid NameCondition table, @Valid NameCondition column) {

        /**
         * Applies the same refusal as Scope one level down: an unknown key inside a rule, such as
         * "tables", aborts binding of the whole request.
         */
        @JsonAnySetter
        public void unknown(String name, Object value) {
            throw new IllegalArgumentException("Unknown rule field: " + name);
        }

        /**
         * The parameter and return types are written with full package names because this nested
         * record has the same simple name, ScopeRule, as the scan layer's type and would otherwise
         * shadow it. Each condition is converted separately, and an absent one stays null.
         */
        static ScopeRule of(com.torneren.tdp.indexer.spi.scan.ScopeRule r) {
            return new ScopeRule(
                NameCondition.of(r.schema()), NameCondition.of(r.table()), NameCondition.of(r.column()));
        }

        /**
         * Inverse of of: a null condition stays null and the others become NameMatcher instances.
         * A rule taken through of and then toRule keeps exactly the levels that were constrained.
         */
        com.torneren.tdp.indexer.spi.scan.ScopeRule toRule() {
            return new com.torneren.tdp.indexer.spi.scan.ScopeRule(
                schema == null ? null : schema.toMatcher(),
                table == null ? null : table.toMatcher(),
                column == null ? null : column.toMatcher());
        }
    }

    /**
     * Response of a scope preview. It carries int counts of included and excluded schemas, tables
     * and columns, plus one RuleMatch per rule with its own long match count.
     */
    @Schema(description = "Preview against known non-removed objects; no source database reads. Schema and "
            + "table counts include parent containers needed for column rules.")
    record ScopePreview(
        int schemasInScope, int tablesInScope, int columnsInScope,
        int excludedSchemas, int excludedTables, int excludedColumns,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<RuleMatch> rules) {}

    /**
     * Per-rule result of a preview. The rule is echoed in view form, and examples carries object
     * paths as plain strings.
     */
    @Schema(description = "Matches for one inclusion or exclusion; examples contain at most twenty object paths")
    record RuleMatch(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String direction,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ScopeRule rule,
        long matchedObjects,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> examples) {}

    @Schema(description = "A source database to register")
    record SourceRequest(
        @NotBlank @Size(min = 1, max = 200) @Schema(example = "shop-uat") String name,
        @NotBlank @Schema(allowableValues = {"postgresql", "oracle", "mariadb", "mysql", "sqlserver"},
            example = "postgresql") String engine,
        @Pattern(regexp = "^(PROD|UAT|TEST|DEV)$") @Schema(allowableValues = {"PROD", "UAT", "TEST", "DEV"},
            defaultValue = "DEV", example = "UAT") String environment,
        @Schema(description = "Same application database across environments") String logicalKey,
        @NotBlank @Schema(description = "JDBC URL passed to the driver. Supply credentials separately.",
            example = "jdbc:postgresql://db.example.test:5432/shop") String url,
        @NotBlank @Schema(example = "tdp_scanner") String user,
        @Schema(nullable = true, pattern = "^file:/",
            maxLength = 1000,
            description = "Password file inside the configured source-secret mount; application and "
                + "identity secrets are refused. Give it or password.",
            example = "file:/run/secrets/tdp-sources/shop-uat") String secretRef,
        @Size(max = 512) @Schema(nullable = true,
            accessMode = Schema.AccessMode.WRITE_ONLY, format = "password",
            description = "The database password, typed by a person. It is stored encrypted with the "
                + "indexer's password key and never returned. Give it or secretRef.") String password,
        @Valid Scope scope,
        @Schema(defaultValue = "true", description = "Whether profiling may store sampled values of this "
            + "source in the values schema. Without a values user, nothing is stored anyway.") Boolean storeValues,
        @Schema(defaultValue = "false", description = "A test database that the provisioner loads, scanned "
            + "only to compare it with its source. It is not listed among the sources and is never the "
            + "source of a plan. Fixed at registration. A test database never stores values.") Boolean testDatabase,
        @Schema(nullable = true, maxLength = 200,
            description = Views.CHECK_SCHEDULE, example = "0 6 * * 1-5") String checkSchedule,
        @Schema(defaultValue = "false", description = Views.SCAN_ON_DIFFERENCE) Boolean scanOnDifference) {}

    /**
     * Partial update body: every component is nullable, and null means the setting stays as it is.
     * That is why the flags are boxed Boolean rather than boolean. user is limited to 255
     * characters and the typed password to 512.
     */
    @Schema(description = "Settings of a source to change. Fields that are absent stay as they are.")
    record SourceUpdate(
        @Schema(description = "Whether profiling may store sampled values of this source. When it is "
            + "false, the next profiling run of the source deletes its stored values.") Boolean storeValues,
        @Valid @Schema(description = "Replacement default selection and exclusions. Applies to new scans; "
            + "existing run snapshots stay unchanged. An empty scope clears the settings.") Scope scope,
        @Schema(nullable = true, description = "New JDBC URL of the same database") String url,
        @Size(max = 255) @Schema(nullable = true, description = "New user") String user,
        @Schema(nullable = true, maxLength = 1000,
            description = "New password file reference, instead of password") String secretRef,
        @Size(max = 512) @Schema(nullable = true,
            accessMode = Schema.AccessMode.WRITE_ONLY, format = "password",
            description = "New typed password, stored encrypted and never returned") String password,
        @Schema(nullable = true, maxLength = 200,
            description = Views.CHECK_SCHEDULE + " An empty text turns the schedule off.")
            String checkSchedule,
        @Schema(nullable = true, description = Views.SCAN_ON_DIFFERENCE) Boolean scanOnDifference) {

        /**
         * Shortcut for an update that only touches storeValues; the other seven components are
         * null and therefore unchanged.
         */
        SourceUpdate(Boolean storeValues) {
            this(storeValues, null, null, null, null, null, null, null);
        }

        /**
         * Shortcut that sets storeValues and the scope together and leaves the six connection and
         * schedule components null. Passing null for either argument leaves that setting alone,
         * like any absent field.
         */
        SourceUpdate(Boolean storeValues, Scope scope) {
            this(storeValues, scope, null, null, null, null, null, null);
        }
    }

    @Schema(description = "Options of a scan. Without a scope, the source's default scope is used. "
            + "Every kind scans the structure and then stores the source's row estimates and table sizes "
            + "of each schema. Exact row counts run only when exactCounts is true.")
    record ScanRequest(@Valid Scope scope,
        @Pattern(regexp = "^(STRUCTURE|PROFILE|RELATIONSHIP|FULL)$")
        @Schema(allowableValues = {"STRUCTURE", "PROFILE", "RELATIONSHIP", "FULL"}, defaultValue = "PROFILE",
            description = "Defaults to PROFILE: bounded samples and existing column statistics, with "
                + "histogram or common-value evidence when available. PROFILE and FULL store column "
                + "measurements, findings and, where allowed, values. RELATIONSHIP and FULL infer keys "
                + "and links from the newest profiles and check them in the data; accepted ones become "
                + "INFERRED constraints. RELATIONSHIP does not profile.") String kind,
        @Schema(defaultValue = "false", description = "Count the rows of every table exactly, one "
            + "bounded query per table") Boolean exactCounts,
        @Min(1L) @Max(86400L)
        @Schema(minimum = "1", maximum = "86400",
            description = "Timeout of one exact count in seconds. A count that takes longer is stored "
                + "with status TIMEOUT and no value. The default is tdp.scan.count-timeout, 10 minutes.")
        Integer countTimeoutSeconds,
        @Min(1L) @Max(100000L)
        @Schema(minimum = "1", maximum = "100000",
            description = "Rows sampled per table by PROFILE and FULL. The default is tdp.profile.sample-rows, 1000.")
        Integer sampleRows,
        @Min(1L) @Max(86400L)
        @Schema(minimum = "1", maximum = "86400",
            description = "Timeout of one table sample in seconds. A sample that takes longer keeps "
                + "the rows read so far (PARTIAL) or has none (TIMEOUT). The default is "
                + "tdp.profile.sample-timeout, 60 seconds.")
        Integer sampleTimeoutSeconds,
        @Min(1L) @Schema(minimum = "1",
            description = "Maximum parallel source workers for Oracle schema reads, exact counts, "
                + "profiles and relationship checks. Defaults to the deployment setting (normally 5). "
                + "The source detail gives the default and maximum. Workers share the server's "
                + "connection budget.") Integer workers) {}

    /**
     * Identity of a database as read by a scan's probe, with whether it is exact, the run that
     * read it and that run's start time.
     */
    @Schema(description = "The identity of a database as the database itself reports it, not its host or "
            + "URL: PostgreSQL <system identifier>/<database name>, Oracle <DBID>/<CON_DBID>, MySQL "
            + "@@server_uuid and MariaDB @@server_uid. These are the formats of the provisioner's "
            + "connectors. Two connections of one engine with the same value reach the same database; on "
            + "MySQL and MariaDB, the same server.")
    record DatabaseIdentity(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "7568123456789012345/shop")
        String value,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "False when the scanner's user "
            + "could not read the real ID and the value is a weaker stand-in: oid:<database OID>/<database "
            + "name> on PostgreSQL without the right to call pg_control_system(), name:<DB_UNIQUE_NAME>/"
            + "<CON_DBID> on Oracle without a DBID. Two databases can then report the same value, and the "
            + "same database another value to a user with more rights.") boolean exact,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Run whose probe read it")
        UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Start of that run")
        Instant observedAt) {

        /**
         * Null in, null out. A source for which no identity has been read yet therefore shows null
         * rather than an empty identity object.
         */
        static DatabaseIdentity of(IdentityRecord r) {
            return r == null ? null
                : new DatabaseIdentity(r.value(), r.exact(), r.runId(), r.observedAt());
        }
    }

    static final String CHANGED_FIELDS = "What differs from the version before, sorted: attribute names "
        + "as in ObjectDetail, and name, lifecycle or members. Empty for ADDED.";
    static final String RUN_SEQ = "Scan number of runId within its source (ScanRun.seq); null for a "
        + "change outside a scan";
    static final String TEST_DATABASE = "A test database that the provisioner loads, scanned only to "
        + "compare it with its source. It is not listed among the sources and is never the source of a plan.";
    static final String SECRET_REF = "Password file reference; null when the password was typed";
    static final String STORED_PASSWORD = "Whether the password was typed and is stored encrypted. It is "
        + "never returned.";
    /**
     * Used by SourceRequest, SourceUpdate, Source and SourceDetail. SourceUpdate appends a
     * sentence to it with +, and a concatenation of constants is still a constant expression, so
     * it remains valid in an annotation.
     */
    static final String CHECK_SCHEDULE = "When to check the live schema of the source against "
        + "the catalog: a cron expression with five fields (minute, hour, day of month, month, day of "
        + "week), six fields with seconds first, or a macro such as @daily, in the server's "
        + "tdp.schema-check.zone (default UTC). Null or empty means off, the default. A check starts at "
        + "most once per tdp.schema-check.interval and never while a check or scan of the source runs. "
        + "An invalid expression gives 400 INVALID_CHECK_SCHEDULE.";
    /**
     * Shared by the request, the update and both source responses, so the four descriptions of
     * this flag use one text.
     */
    static final String SCAN_ON_DIFFERENCE = "Whether a scheduled check that finds differences "
        + "starts a STRUCTURE scan. The removal guard still holds mass removals for a person. Default "
        + "false.";
    static final String LATEST_SCHEMA_CHECK = "The newest schema check of the source, scheduled or "
        + "started by a person; null before the first check";
    /**
     * Describes the flag that CheckState carries into Source and SourceDetail; the views copy it
     * and do not derive it.
     */
    static final String SCHEMA_CHANGED = "The newest schema check compared the schema, found "
        + "differences (latestSchemaCheck.differs), and no scan has written the catalog of the source "
        + "since it started: the schema changed and a scan is needed.";
    /**
     * Used for the databaseIdentity component of Source and SourceDetail, where
     * DatabaseIdentity.of yields null when no identity record is passed in.
     */
    static final String SOURCE_IDENTITY = "The newest database identity that a probe of the source read; "
        + "null before the first scan. A provisioner refuses a target with this identity.";

    /**
     * The newest schema check of a source and whether the catalog lags it.
     */
    record CheckState(SchemaCheckViews.SchemaCheck latest, boolean schemaChanged) {

        /** A source without any check. */
        static final CheckState NONE = new CheckState(null, false);
    }

    /**
     * Response view of a registered source. secretRef and storedPassword are both derived from the
     * stored secretRef, as of below shows, and the password itself is not a component.
     */
    @Schema(description = "A registered source database")
    record Source(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"postgresql", "oracle", "mariadb", "mysql", "sqlserver"}) String engine,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String environment,
        @Schema(nullable = true) String logicalKey,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
        @Schema(nullable = true, description = "Password file reference; null when the password was typed")
        String secretRef,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether the password was typed "
            + "and is stored encrypted. It is never returned.") boolean storedPassword,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Scope scope,
        @Schema(nullable = true, description = "Last run that finished") UUID publishedRunId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether profiling may store sampled values")
        boolean storeValues,
        @Schema(nullable = true, description = SOURCE_IDENTITY) DatabaseIdentity databaseIdentity,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "A test database that the "
            + "provisioner loads, scanned only to compare it with its source. It is not listed among "
            + "the sources and is never the source of a plan.") boolean testDatabase,
        @Schema(nullable = true, description = CHECK_SCHEDULE) String checkSchedule,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = SCAN_ON_DIFFERENCE)
        boolean scanOnDifference,
        @Schema(nullable = true, description = LATEST_SCHEMA_CHECK) SchemaCheckViews.SchemaCheck latestSchemaCheck,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = SCHEMA_CHANGED) boolean schemaChanged) {

        // Builds the view from the stored source, its newest identity, which may be null, and its
        // check state. When PasswordSeal.isSealed reports the stored secretRef as a sealed
        // password, the view gets null as secretRef and true as storedPassword, so the sealed text
        // is never copied out. Otherwise the reference is shown and storedPassword is false. check
        // must not be null, because latest and schemaChanged are read from it; CheckState.NONE
        // gives null and false for a source without checks.
        static Source of(SourceRecord s, IdentityRecord identity, CheckState check) {
            // The stored default scope becomes the view's scope through Scope.of, so responses use
            // the same rule shape as requests.
            return new Source(s.id(), s.name(), s.engine(), s.environment(), s.logicalKey(), s.url(), s.user(),
                PasswordSeal.isSealed(s.secretRef()) ? null : s.secretRef(),
                PasswordSeal.isSealed(s.secretRef()), Scope.of(s.defaultScope()), s.publishedRunId(), s.storeValues(),
                DatabaseIdentity.of(identity), s.testDatabase(), s.checkSchedule(), s.scanOnDifference(),
                check.latest(), check.schemaChanged());
        }
    }

    /**
     * Same data as Source plus liveObjects and scanConcurrency, but with a different component
     * order. When a field is added to one of the two views, both of methods need matching changes.
     */
    @Schema(description = "A registered source database with its live object counts")
    record SourceDetail(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"postgresql", "oracle", "mariadb", "mysql", "sqlserver"}) String engine,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String environment,
        @Schema(nullable = true) String logicalKey,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
        @Schema(nullable = true, description = "Password file reference; null when the password was typed")
        String secretRef,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether the password was typed "
            + "and is stored encrypted. It is never returned.") boolean storedPassword,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Scope scope,
        @Schema(nullable = true, description = "Last run that finished") UUID publishedRunId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether profiling may store sampled values")
        boolean storeValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Permitted active and not observed "
            + "objects per kind; hidden descendants are not counted") Map<String, Long> liveObjects,
        @Schema(nullable = true, description = Views.SOURCE_IDENTITY) DatabaseIdentity databaseIdentity,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "A test database that the "
            + "provisioner loads, scanned only to compare it with its source. It is not listed among "
            + "the sources and is never the source of a plan.") boolean testDatabase,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ScanConcurrency scanConcurrency,
        @Schema(nullable = true, description = CHECK_SCHEDULE) String checkSchedule,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = SCAN_ON_DIFFERENCE)
        boolean scanOnDifference,
        @Schema(nullable = true, description = LATEST_SCHEMA_CHECK) SchemaCheckViews.SchemaCheck latestSchemaCheck,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = SCHEMA_CHANGED) boolean schemaChanged) {

        // Fills the view like Source.of and hides a sealed secretRef the same way. The counts map
        // and the concurrency limits pass through unchanged; the map is not copied, so the view
        // holds the caller's map. check must not be null here either.
        static SourceDetail of(SourceRecord s, Map<String, Long> counts, IdentityRecord identity,
            ScanConcurrency scanConcurrency, CheckState check) {
            return new SourceDetail(s.id(), s.name(), s.engine(), s.environment(), s.logicalKey(), s.url(),
                s.user(), PasswordSeal.isSealed(s.secretRef()) ? null : s.secretRef(),
                PasswordSeal.isSealed(s.secretRef()), Scope.of(s.defaultScope()), s.publishedRunId(),
                s.storeValues(), counts, DatabaseIdentity.of(identity), s.testDatabase(), scanConcurrency,
                s.checkSchedule(), s.scanOnDifference(), check.latest(), check.schemaChanged());
        }
    }

    /**
     * Deployment limits shown with a source: the default and the maximum number of workers per
     * scan, both documented as at least 1.
     */
    @Schema(description = "Deployment limits for parallel workers in one scan")
    record ScanConcurrency(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "1",
            description = "Default workers per scan") int defaultWorkers,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, minimum = "1",
            description = "Maximum workers per scan when the shared budget is available") int maxWorkers) {}

    /**
     * Response view of one scan run. summary is a free-form map parsed from stored JSON, while
     * progress and databaseIdentity are built from separate parts of the run record.
     */
    @Schema(description = "A scan run with its status and summary")
    record ScanRun(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Run number within the source")
        long seq,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"STRUCTURE", "PROFILE", "RELATIONSHIP", "FULL"})
        String kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"RUNNING", "HELD", "PUBLISHED", "FAILED", "CANCELLED"})
        String status,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Scope scope,
        @Schema(nullable = true) UUID previousRunId,
        @Schema(nullable = true) String serverVersion,
        @Schema(nullable = true) String driverVersion,
        @Schema(nullable = true) String connectedUser,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String indexerVersion,
        @Schema(nullable = true) String errorCode,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The run's options and counts: "
            + "options (exactCounts, countTimeoutSeconds, and sampleRows, sampleTimeoutSeconds and "
            + "sampleSeed of a profiling run), totals (the objects the run added, modified, removed, "
            + "readded and left unchanged, and those it marked notObserved or outOfScope), schemas "
            + "scanned, held schemas with their reason, failed tasks, coverageGaps (kinds that were "
            + "denied or failed per schema), the number of stored measurements per status, profiles "
            + "of a profiling run (tables, samples per status, findings, values per state, valueRows "
            + "and valueRetention), relationships of a RELATIONSHIP or FULL run (options, "
            + "candidates of keys and links, and per kind the checks, verdicts, reasons per verdict "
            + "of the rejected and undecided candidates, skipped candidates, and added, readded, "
            + "modified and unchanged inferred rows), workers (configured, used and allowed after "
            + "timeouts, and the number of timeouts), retries (attempts after the first, per task "
            + "type), progress "
            + "of an old run whose tasks retention removed, and probe warnings. Never values.")
        Map<String, Object> summary,
        @Schema(nullable = true) String confirmedBy,
        @Schema(nullable = true, description = "Validated token issuer of confirmedBy") String confirmedByIssuer,
        @Schema(nullable = true) Instant confirmedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant startedAt,
        @Schema(nullable = true) Instant finishedAt,
        @Schema(nullable = true) Instant lastHeartbeatAt,
        @Schema(nullable = true) Instant resumedAt,
        boolean memoryLow,
        @Schema(nullable = true, description = "Highest catalog revision that the run wrote, or null. The catalog state of a "
            + "published run is the state at this revision; the change feed reaches it.") Long lastRevision,
        @Schema(nullable = true, description = "Classifier rule set of a profiling run, or null")
        Integer rulesetVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Tasks of the run by status")
        RunProgress progress,
        @Schema(nullable = true, description = "The database identity that the run's probe read; null "
            + "before the probe and for runs of indexer releases before 0.9.0")
        DatabaseIdentity databaseIdentity) {

        // Copies the run record field by field and converts four parts. summaryJson is parsed with
        // Json.map and the run's scope goes through Scope.of. progress goes through
        // RunProgress.of, which substitutes the store's NONE when progress is null. The identity
        // goes through IdentityRecord.of and DatabaseIdentity.of, the latter giving null when the
        // former returns null.
        static ScanRun of(RunRecord r) {
            return new ScanRun(r.id(), r.sourceId(), r.seq(), r.kind(), r.status(), Scope.of(r.scope()),
                r.previousRunId(), r.serverVersion(), r.driverVersion(), r.connectedUser(), r.indexerVersion(),
                r.errorCode(), Json.map(r.summaryJson()), r.confirmedBy(), r.confirmedByIssuer(), r.confirmedAt(),
                r.startedAt(), r.finishedAt(), r.lastHeartbeatAt(), r.resumedAt(), r.memoryLow(), r.lastRevision(),
                r.rulesetVersion(), RunProgress.of(r.progress()), DatabaseIdentity.of(IdentityRecord.of(r)));
        }
    }

    /**
     * Live activity of a run: per-step task counts, the running tasks, heartbeat and resume times,
     * the low-memory flag and the tables whose sampling was denied. This view copies the lists it
     * is given and does not trim them.
     */
    @Schema(description = "Task counts by step, up to 16 active tasks and up to 16 tables whose samples were denied")
    record ScanActivity(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ScanStep> steps,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ScanActiveTask> active,
        @Schema(nullable = true) Instant lastFinishedAt, @Schema(nullable = true) String failedStep,
        long heartbeatIntervalMs, @Schema(nullable = true) Instant lastHeartbeatAt,
        @Schema(nullable = true) Instant resumedAt, boolean memoryLow,
        @Schema(description = "Tables whose sampling was denied, while task details are retained")
        List<ScanSampleAccessDenied> sampleAccessDenied) {

        /**
         * Maps the store's activity into views and adds the heartbeat interval, which the caller
         * passes separately because the store record lacks it. Each step's counts go through
         * RunProgress.of, so a step without counts gets the NONE counts instead of failing. Active
         * tasks and denied tables are copied field by field in their given order.
         */
        static ScanActivity of(com.torneren.tdp.indexer.store.ScanActivity activity, long heartbeatIntervalMs) {
            return new ScanActivity(activity.steps().stream()
                    .map(step -> new ScanStep(step.type(), RunProgress.of(step.counts()), step.summary()))
                    .toList(),
                activity.active().stream()
                    .map(task -> new ScanActiveTask(task.id(), task.type(), task.schema(), task.table(),
                        task.startedAt(), task.stage(), task.progressDone(), task.progressTotal()))
                    .toList(),
                activity.lastFinishedAt(), activity.failedStep(), heartbeatIntervalMs,
                activity.lastHeartbeatAt(), activity.resumedAt(), activity.memoryLow(),
                activity.sampleAccessDenied().stream()
                    .map(t -> new ScanSampleAccessDenied(t.schema(), t.table())).toList());
        }
    }

    /**
     * Schema and table name of one table whose sample read was denied.
     */
    record ScanSampleAccessDenied(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String schema,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String table) {}

    /**
     * One step of a run with its task counts and an optional free-form summary.
     */
    record ScanStep(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) String type,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RunProgress counts,
        @Schema(nullable = true) Map<String, Object> summary) {}

    /**
     * One running task. schema, table, stage and both progress numbers may be null, so a consumer
     * should only compute a fraction when both progress values are present and progressTotal is
     * above 0.
     */
    record ScanActiveTask(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String type, @Schema(nullable = true) String schema,
        @Schema(nullable = true) String table, @Schema(nullable = true) Instant startedAt,
        @Schema(nullable = true, description = "Current stage of the task") String stage,
        @Schema(nullable = true, description = "Objects, rows or tables read or processed") Long progressDone,
        @Schema(nullable = true, description = "Total tables when known") Long progressTotal) {}

    /**
     * Task counts of a run by status, copied from the store's progress.
     */
    @Schema(description = "Tasks of a run by status: the schema list, each schema, the link step, each "
        + "schema's estimates, and each exact count, table profile and table check. After retention "
        + "dropped the task rows of an old run, the counts come from its summary.")
    record RunProgress(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long tasks,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long done,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long running,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long pending,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Schemas waiting for a confirmation")
        long held,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long failed,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long cancelled) {

        /**
         * Before copying, a null store progress is replaced by the store's NONE constant. Callers
         * may therefore pass the progress of a run or step that has none without a null check.
         */
        static RunProgress of(com.torneren.tdp.indexer.store.RunProgress p) {
            com.torneren.tdp.indexer.store.RunProgress progress = p == null
                ? com.torneren.tdp.indexer.store.RunProgress.NONE : p;
            return new RunProgress(progress.tasks(), progress.done(), progress.running(),
                progress.pending(), progress.held(), progress.failed(), progress.cancelled());
        }
    }

    /**
     * Names of audited actions. AuditEvent.of converts stored action text with valueOf, so each
     * stored action must match a constant exactly, case included. Renaming a constant makes events
     * already stored under the old name fail to load.
     */
    @Schema(enumAsRef = true, description = "An action that the audit log records")
    enum AuditAction {
        SOURCE_REGISTERED, SOURCE_CHANGED, SOURCE_DELETED, SCAN_STARTED, RUN_CONFIRMED, RUN_RESUMED,
        RUN_CANCELLED, SCHEMA_CHECK_STARTED, SCHEMA_CHECK_CANCELLED, LINK_TESTED, RUN_PUBLISHED,
        RETENTION_APPLIED, VALUES_READ, CUSTOM_DOMAIN_CREATED, CUSTOM_DOMAIN_CHANGED, ACCESS_DENIED, DEV_MODE
    }

    /**
     * One audit log entry. details is copied as stored and not filtered by this view.
     */
    @Schema(description = "One audit event")
    record AuditEvent(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "UUIDv7 of the event") UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant occurredAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "system, user:<user ID> from the "
            + "token or the command line, or service:<client ID> of a configured job client",
            example = "user:3f6c2a90-4b1e-4c8a-9d2f-0a1b2c3d4e5f") String actor,
        @Schema(nullable = true, description = "Validated token issuer of the actor; null for system and the "
            + "command line", example = "https://login.example.com/realms/tdp") String actorIssuer,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) AuditAction action,
        @Schema(nullable = true, description = "SOURCE, RUN, TABLE, COLUMN or REQUEST, or null") String objectType,
        @Schema(nullable = true) UUID objectId,
        @Schema(nullable = true) UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Sanitized codes, names and counts, "
            + "for example the method, path and reason of a denied request. Never secrets, tokens or values.")
        Map<String, Object> details) {

        /**
         * Builds the view from a stored audit record. AuditAction.valueOf throws
         * IllegalArgumentException for text that names no constant and NullPointerException for
         * null. A record with an unknown action therefore fails the whole conversion and is not
         * listed with a placeholder.
         */
        static AuditEvent of(AuditRecord r) {
            return new AuditEvent(r.id(), r.occurredAt(), r.actor(), r.actorIssuer(),
                AuditAction.valueOf(r.action()), r.objectType(), r.objectId(), r.runId(), r.details());
        }
    }

    /**
     * Counts from one retention pass, taken from Retention.Result; values is one of DONE, DISABLED
     * or FAILED.
     */
    @Schema(description = "Counts of one retention pass")
    record RetentionResult(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant startedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant finishedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "False when the pass stopped at its time limit; the next pass continues") boolean complete,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Days in which every run keeps all its rows") int fullDays,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Old runs that were thinned") int runs,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Runs whose month is over and that later passes skip") int retainedRuns,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Deleted measurements") long measurements,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Deleted findings") long findings,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Deleted task rows of old runs")
        long taskRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"DONE", "DISABLED", "FAILED"},
            description = "Retention of stored values: DISABLED without a values user") String values,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Runs whose stored values were deleted")
        long valueRuns,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Deleted stored values") long valueRows) {

        // Copies the twelve fields of the core result one to one and in the same order; no count
        // is recomputed or converted.
        static RetentionResult of(Retention.Result r) {
            return new RetentionResult(r.startedAt(), r.finishedAt(), r.complete(), r.fullDays(), r.runs(),
                r.retainedRuns(), r.measurements(), r.findings(), r.taskRows(), r.values(), r.valueRuns(),
                r.valueRows());
        }
    }

    /**
     * Kinds of catalog objects. Several views convert stored kind text with ObjectKind.valueOf, so
     * stored kinds must be spelt exactly like these constants.
     */
    @Schema(enumAsRef = true, description = "Kind of a catalog object")
    enum ObjectKind {
        SCHEMA, TABLE, VIEW, MVIEW, COLUMN, PK, UK, FK, CHECK, INDEX, SEQUENCE, TRIGGER
    }

    /**
     * Origin of a key, link or check. CatalogObject exposes origin as plain text, not as this
     * enum.
     */
    @Schema(enumAsRef = true, description = "Where a key or link comes from: DECLARED by the source, "
        + "or INFERRED from the data by a relationship run. An inferred key is a UK and an inferred "
        + "link an FK; neither is enforced.")
    enum Origin {
        DECLARED, INFERRED
    }

    /**
     * Identity modes as the API names them, derived from the catalog's Generation through from
     * below.
     */
    @Schema(enumAsRef = true, description = "When an identity or auto-increment column takes its "
        + "counter. ALWAYS refuses a value that a statement gives; PostgreSQL accepts it with "
        + "OVERRIDING SYSTEM VALUE. BY_DEFAULT uses the counter when a statement gives no value. "
        + "BY_DEFAULT_ON_NULL also uses it for an explicit null: Oracle's BY DEFAULT ON NULL and "
        + "AUTO_INCREMENT on MariaDB and MySQL.")
    enum IdentityGeneration {
        ALWAYS, BY_DEFAULT, BY_DEFAULT_ON_NULL;

        /** Null for null; a generation that is not an identity mode is refused. */
        static IdentityGeneration from(Generation g) {
            if (g == null) {
                return null;
            }
            // The switch expression has no default branch, so it must name every Generation
            // constant; a constant added to Generation stops this code from compiling until it is
            // mapped here. For example, IDENTITY_BY_DEFAULT_ON_NULL becomes BY_DEFAULT_ON_NULL.
            return switch (g) {
                case IDENTITY_ALWAYS -> ALWAYS;
                case IDENTITY_BY_DEFAULT -> BY_DEFAULT;
                case IDENTITY_BY_DEFAULT_ON_NULL -> BY_DEFAULT_ON_NULL;
                // COMPUTED and NONE throw IllegalArgumentException rather than mapping to null, so
                // a caller holding a non-identity column must pass null, not NONE.
                case COMPUTED, NONE -> throw new IllegalArgumentException(
                    "An identity mode is required");
            };
        }
    }

    /**
     * Selects which inferred objects to list: KEY for keys and LINK for links.
     */
    @Schema(enumAsRef = true, description = "KEY lists inferred keys, LINK inferred links")
    enum InferredKind {
        KEY, LINK
    }

    /**
     * Stored lifecycle text is converted with Lifecycle.valueOf in several of methods, so these
     * constants must match the stored names exactly.
     */
    @Schema(enumAsRef = true, description = "NOT_OBSERVED means the object is in scope but could not be "
        + "read in the last scan, for example after a privilege change. OUT_OF_SCOPE means the last "
        + "scan's scope did not include the object's schema; the object becomes ACTIVE again with the "
        + "same ID when a later scope includes it. Neither is a removal.")
    enum Lifecycle {
        ACTIVE, NOT_OBSERVED, OUT_OF_SCOPE, REMOVED
    }

    /**
     * Converted from stored change text with valueOf in ObjectVersion.of and ObjectChange.of; a
     * stored name missing here makes those conversions throw.
     */
    @Schema(enumAsRef = true, description = "What a new version of an object means. READDED is an "
        + "object that came back with the same natural key and got its old ID again. OUT_OF_SCOPE is "
        + "an object whose schema left the scan's scope; when it comes back, the change is MODIFIED "
        + "with the changed field lifecycle.")
    enum ChangeKind {
        ADDED, MODIFIED, REMOVED, NOT_OBSERVED, OUT_OF_SCOPE, READDED
    }

    /**
     * Measurement.of converts the stored method text with valueOf, so a stored method must equal
     * one of these three names.
     */
    @Schema(enumAsRef = true, description = "How a number was measured. CATALOG_ESTIMATE is the source's "
        + "own estimate from its catalog or statistics; EXACT is an exact query.")
    enum MeasurementMethod {
        CATALOG_ESTIMATE, SAMPLE, EXACT
    }

    /**
     * Measurement.of converts stored status text with valueOf, and a status this enum lacks makes
     * the conversion throw.
     */
    @Schema(enumAsRef = true, description = "Whether a measurement worked. Only DONE and PARTIAL have a "
        + "value; unknown is never 0. STALE: the object changed or disappeared during the run. TIMEOUT: "
        + "the query took longer than its timeout. DENIED: the scanner's user lacks a privilege. "
        + "UNSUPPORTED: the source does not report it, for example statistics that were never collected.")
    enum MeasurementStatus {
        DONE, PARTIAL, STALE, TIMEOUT, DENIED, UNSUPPORTED
    }

    /**
     * Current state of one catalog object. origin stays a string, so objects of kinds without an
     * origin simply carry null.
     */
    @Schema(description = "A discovered object in its current state")
    record CatalogObject(@Schema(requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Stable UUIDv7; never reused") UUID id,
        @Schema(nullable = true, description = "Null for a schema") UUID parentId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ObjectKind kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Exact names joined by dots, starting with the schema") String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Exact name in the source")
        String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identity within the parent") String naturalKey,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Lifecycle lifecycle,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Grows when the object's own "
            + "attributes, members or lifecycle change. Store it with a decision and compare it later.")
        long version,
        @Schema(nullable = true, description = "DECLARED or INFERRED for a key, link or check; "
            + "null for other kinds") String origin) {

        /**
         * Converts kind and lifecycle text with valueOf, which throws IllegalArgumentException for
         * an unknown name and NullPointerException for null; the other fields are copied
         * unchanged. Each view below that embeds a CatalogObject builds it through this method.
         */
        static CatalogObject of(CatalogQueries.ObjectView o) {
            return new CatalogObject(o.id(), o.parentId(), ObjectKind.valueOf(o.kind()), o.path(), o.name(),
                o.naturalKey(), Lifecycle.valueOf(o.lifecycle()), o.version(), o.origin());
        }
    }

    /**
     * An inferred key or link with its members, the parent table of a link and the evidence of its
     * newest check.
     */
    @Schema(description = "An inferred key or link with the evidence of the newest run that checked it")
    record InferredObject(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) CatalogObject object,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The key columns, or the child columns of a link with their parent columns by position")
        List<Member> members,
        @Schema(nullable = true, description = "Schema of the parent table of a link") String referencedSchema,
        @Schema(nullable = true, description = "Parent table of a link") String referencedTable,
        @Schema(nullable = true, description = "The parent's declared or inferred key, when known")
        UUID referencedKeyId,
        @Schema(nullable = true, description = "Run that checked it last") UUID runId,
        @Schema(nullable = true) Instant checkedAt,
        @Schema(nullable = true, description = "Verdict of the last check: ACCEPT, REJECT or UNDECIDED. An "
            + "inferred row stays ACTIVE while its columns exist, also when a later check is weaker; a "
            + "person decides in the designer.") String verdict,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Reason codes of the verdict, never values") List<String> reasons,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Measurements of the last check: "
            + "MATCHED_KEYS, UNMATCHED_KEYS, NULL_KEYS and CHILDREN_PER_PARENT of a link, DUPLICATE_KEYS "
            + "and NULL_KEYS of a key") List<Measurement> measurements) {

        // Wraps the object view, converts members through Member.of and each measurement through
        // Measurement.of, and keeps list order. verdict stays text and reasons are copied as
        // given; members and measurements must be non-null because they are streamed.
        static InferredObject of(CatalogQueries.InferredView v) {
            return new InferredObject(CatalogObject.of(v.object()), Member.of(v.members()),
                v.referencedSchema(), v.referencedTable(), v.referencedKeyId(), v.runId(), v.checkedAt(),
                v.verdict(), v.reasons(), v.measurements().stream().map(Measurement::of).toList());
        }
    }

    /**
     * A sequence or an auto-increment column with its numeric settings, the columns it feeds and
     * its newest next value. The numbers are BigDecimal, so values beyond the long range are
     * carried without loss.
     */
    @Schema(description = "A sequence, or an auto-increment column without a sequence, with what a "
        + "provisioner needs to set it in a target")
    record SequenceInfo(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "A SEQUENCE, or an auto-increment COLUMN") CatalogObject object,
        @Schema(nullable = true, description = "Type name of the engine, for example bigint or NUMBER")
        String dataType,
        @Schema(nullable = true, description = "Empty when the engine does not keep it, as Oracle")
        BigDecimal startValue,
        @Schema(nullable = true, description = "Empty for an auto-increment column") BigDecimal incrementBy,
        @Schema(nullable = true) BigDecimal minValue,
        @Schema(nullable = true) BigDecimal maxValue,
        @Schema(nullable = true) Boolean cycle,
        @Schema(nullable = true, description = "Values the engine reserves at once; 0 or 1 is no cache")
        Long cacheSize,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The present columns it feeds, ordered by path; for an auto-increment column, "
                + "the column itself. A column whose sequence is not in the catalog is not listed.")
        List<SequenceColumn> columns,
        @Schema(nullable = true, description = "The newest NEXT_VALUE: the source's next value when it "
            + "was measured, or the end of its cache. Read the source again at load time; masked keys "
            + "can also be higher.") Measurement nextValue) {

        // nextValue is the only optional nested part: it goes through Measurement.of when present
        // and stays null otherwise. The columns list must be present because it is streamed.
        static SequenceInfo of(CatalogQueries.SequenceView v) {
            return new SequenceInfo(CatalogObject.of(v.object()), v.dataType(), v.startValue(),
                v.incrementBy(), v.minValue(), v.maxValue(), v.cycle(), v.cacheSize(),
                v.columns().stream().map(SequenceColumn::of).toList(),
                v.nextValue() == null ? null : Measurement.of(v.nextValue()));
        }
    }

    /**
     * A column fed by a sequence or counter, with its lifecycle and identity mode.
     */
    @Schema(description = "A column that a sequence or an auto-increment counter feeds")
    record SequenceColumn(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Exact names joined by dots, starting with the schema") String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Lifecycle lifecycle,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "An identity or "
            + "auto-increment column") boolean identity,
        @Schema(nullable = true, description = "Only for an identity or auto-increment column")
        IdentityGeneration identityGeneration) {

        /**
         * lifecycle is converted with valueOf, and the generation goes through
         * IdentityGeneration.from, which returns null for null and throws for COMPUTED or NONE. A
         * non-identity column must therefore reach this method with a null generation.
         */
        static SequenceColumn of(CatalogQueries.SequenceColumnView c) {
            return new SequenceColumn(c.columnId(), c.path(), Lifecycle.valueOf(c.lifecycle()), c.identity(),
                IdentityGeneration.from(c.identityGeneration()));
        }
    }

    /**
     * One position in a constraint or index part list. Every part except position is nullable, so
     * one type can describe a plain column, a referenced column pair, an expression or an index
     * part with sort order, prefix length or included flag.
     */
    @Schema(description = "A constraint column or an index part")
    record Member(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) int position,
        @Schema(nullable = true) UUID columnId, @Schema(nullable = true) String columnName,
        @Schema(nullable = true) UUID referencedColumnId, @Schema(nullable = true) String referencedColumnName,
        @Schema(nullable = true) String expression,
        @Schema(nullable = true, description = "ASC or DESC for an index part") String sortOrder,
        @Schema(nullable = true) Integer prefixLength, @Schema(nullable = true) Boolean included) {

        /**
         * Copies one member view field by field without any conversion.
         */
        static Member of(CatalogQueries.MemberView m) {
            return new Member(m.position(), m.columnId(), m.columnName(), m.referencedColumnId(),
                m.referencedColumnName(), m.expression(), m.sortOrder(), m.prefixLength(), m.included());
        }

        /**
         * List form used by every view that carries members. It keeps order, and the list from
         * Stream.toList can't be altered; the input list must not be null.
         */
        static List<Member> of(List<CatalogQueries.MemberView> members) {
            return members.stream().map(Member::of).toList();
        }
    }

    /**
     * One object with its current attributes as a free-form map and its members.
     */
    @Schema(description = "One object with its current attributes and members")
    record ObjectDetail(@Schema(requiredMode = Schema.RequiredMode.REQUIRED,
        description = "The owning source ID") UUID sourceId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) CatalogObject object,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Current attributes with snake_case names as in the catalog. comment and extras are there "
            + "for every kind; the others depend on the kind, for example native_type, nullable_state "
            + "and sequence_id for a column, or increment_by and max_value for a sequence.")
        Map<String, Object> attributes,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Member> members) {

        /**
         * attributes is passed through as the query built it; only the object and the members are
         * converted.
         */
        static ObjectDetail of(CatalogQueries.ObjectDetail d) {
            return new ObjectDetail(d.sourceId(), CatalogObject.of(d.object()), d.attributes(),
                Member.of(d.members()));
        }
    }

    /**
     * The full state of an object at one version: the revision and run that wrote it, what changed
     * and the attributes and members at that point.
     */
    @Schema(description = "The full state of an object at one version")
    record ObjectVersion(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Catalog revision that wrote it")
        long revision,
        @Schema(nullable = true, description = "Scan run that caused it") UUID runId,
        @Schema(nullable = true, format = "int64", description = "Scan number of runId within its source "
            + "(ScanRun.seq); null for a change outside a scan") Long runSeq,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant changedAt,
        @Schema(nullable = true, description = "User for changes outside a scan") String changedBy,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ChangeKind change,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "What differs from the version before, sorted: attribute names as in ObjectDetail, and name, "
            + "lifecycle or members. Empty for ADDED.") List<String> changedFields,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Lifecycle lifecycle,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Attributes at this version, as in ObjectDetail") Map<String, Object> attributes,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Member> members) {

        /**
         * change and lifecycle go through valueOf. runSeq stays a nullable Long, so a change
         * outside a scan keeps null rather than 0.
         */
        static ObjectVersion of(CatalogQueries.VersionView v) {
            return new ObjectVersion(v.version(), v.revision(), v.runId(), v.runSeq(), v.changedAt(),
                v.changedBy(), ChangeKind.valueOf(v.change()), v.changedFields(), v.name(),
                Lifecycle.valueOf(v.lifecycle()), v.attributes(), Member.of(v.members()));
        }
    }

    /**
     * One change-feed entry: a new version of one object with its revision, its path and what
     * changed.
     */
    @Schema(description = "One new version of one object in the change feed")
    record ObjectChange(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
        @Schema(nullable = true) UUID runId,
        @Schema(nullable = true, format = "int64", description = "Scan number of runId within its source "
            + "(ScanRun.seq); null for a change outside a scan") Long runSeq,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant changedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID objectId,
        @Schema(nullable = true) UUID parentId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ObjectKind kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long version,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ChangeKind change,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "What differs from the version before, sorted: attribute names as in ObjectDetail, and name, "
            + "lifecycle or members. Empty for ADDED.") List<String> changedFields,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "For MODIFIED: one entry per changed field, in the order of changedFields, with the "
            + "structure value before and after. Empty for other changes.")
        List<FieldChange> changedValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Lifecycle lifecycle) {

        // Converts kind, change and lifecycle with valueOf and maps each field change in order, so
        // changedValues keeps the order in which the query delivered it. changedValues must be
        // non-null because it is streamed; changedFields is copied as given.
        static ObjectChange of(CatalogQueries.ChangeView c) {
            return new ObjectChange(c.revision(), c.runId(), c.runSeq(), c.changedAt(), c.objectId(),
                c.parentId(), ObjectKind.valueOf(c.kind()), c.path(), c.name(), c.version(),
                ChangeKind.valueOf(c.change()), c.changedFields(),
                c.changedValues().stream().map(FieldChange::of).toList(), Lifecycle.valueOf(c.lifecycle()));
        }
    }

    /**
     * A changed field of a MODIFIED change with its values before and after, as text.
     */
    @Schema(description = "A changed field of a MODIFIED change with its structure value before and "
        + "after, as text. Never a row value of the source.")
    record FieldChange(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Attribute name as in "
            + "ObjectDetail, or name, lifecycle or members") String field,
        @Schema(nullable = true, description = "Value before the change: an attribute value as text, a "
            + "map or list as JSON, members as their column names in position order; null when the "
            + "field had no value") String before,
        @Schema(nullable = true, description = "Value after the change, written like before") String after) {

        /**
         * Copies field, before and after unchanged; a null before or after stands for a field that
         * had no value on that side.
         */
        static FieldChange of(CatalogQueries.FieldChange f) {
            return new FieldChange(f.field(), f.before(), f.after());
        }
    }

    /**
     * One page of the change feed with the revision from which the next page continues.
     */
    @Schema(description = "One page of the change feed")
    record ChangePage(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ObjectChange> changes,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Highest revision in this page, or sinceRevision when the page is empty") long lastRevision) {

        /**
         * Maps each change in page order and copies lastRevision from the query page. For example,
         * a page whose last change has revision 42 reports 42, and an empty page requested since
         * revision 40 reports 40, so a poller that resumes from lastRevision does not move
         * backwards.
         */
        static ChangePage of(CatalogQueries.ChangePage p) {
            return new ChangePage(p.changes().stream().map(ObjectChange::of).toList(), p.lastRevision());
        }
    }

    /**
     * One number about one object in one run, with the method and status of the measurement and a
     * free-form detail map.
     */
    @Schema(description = "One number about one object in one run")
    record Measurement(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Run that measured it")
        UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID objectId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ObjectKind objectKind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Current path of the object") String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Version of the object that was measured") long objectVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "ROW_COUNT",
            description = "ROW_COUNT, TABLE_BYTES, INDEX_BYTES, LOB_BYTES or AVG_ROW_DATA_BYTES of a "
                + "table; allocated storage is separate from the profiled UTF-8 text and raw binary "
                + "row-data estimate; NEXT_VALUE of a sequence or of an auto-increment column without "
                + "a sequence; NULL_COUNT, DISTINCT_COUNT, MIN_LENGTH, MAX_LENGTH, AVG_LENGTH, "
                + "LENGTH_BUCKETS or SHAPE_BUCKETS of a column; MATCHED_KEYS, UNMATCHED_KEYS, NULL_KEYS "
                + "or CHILDREN_PER_PARENT of a declared or inferred link; DUPLICATE_KEYS or NULL_KEYS "
                + "of an inferred key; later versions add more")
        String metric,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MeasurementMethod method,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) MeasurementStatus status,
        @Schema(nullable = true, description =
            "Empty unless the status is DONE or PARTIAL. An empty table has 0.") BigDecimal value,
        @Schema(nullable = true, description =
            "Number of rows or keys tested; for a sample, the inspected rows") Long denominator,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "ROWS",
            description = "ROWS, BYTES, CHARS, KEYS or VALUE") String unit,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant measuredAt,
        @Schema(nullable = true, description = "When the source collected the statistics") Instant statsAsOf,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Bounded codes and counts, never values: rowSecurity (the count saw only the "
                + "rows visible to the scanner's user), statsStale, or a reason such as NO_STATISTICS or "
                + "PARTITIONED. NEXT_VALUE has cached when the source answered from a statistics cache, "
                + "as MySQL does; such a value can be lower than the counter. A sampled measurement has "
                + "sampleMethod, sampleSeed, sampleEnd (BYTES or TIMEOUT for a PARTIAL sample) and "
                + "cutValues (values longer than the inspection limit); DISTINCT_COUNT has "
                + "uniqueInSample; LENGTH_BUCKETS and SHAPE_BUCKETS have buckets with counts, "
                + "SHAPE_BUCKETS also other and numeric. MATCHED_KEYS of a link and DUPLICATE_KEYS of "
                + "a key have the verdict, its reasons and ratios; CHILDREN_PER_PARENT describes "
                + "children per matched parent key in the inspected child rows, with median, p95 and "
                + "max. parentsWithoutChildren is present only when the complete child and parent were "
                + "counted. These statistics do not make a filtered subset estimate exact.")
        Map<String, Object> detail) {

        // Converts objectKind, method and status with valueOf and copies everything else. value
        // stays a nullable BigDecimal, so a TIMEOUT or DENIED measurement keeps null instead of 0.
        static Measurement of(CatalogQueries.MeasurementView m) {
            return new Measurement(m.id(), m.runId(), m.objectId(), ObjectKind.valueOf(m.objectKind()),
                m.path(), m.objectVersion(), m.metric(), MeasurementMethod.valueOf(m.method()),
                MeasurementStatus.valueOf(m.status()), m.value(), m.denominator(), m.unit(), m.measuredAt(),
                m.statsAsOf(), m.detail());
        }
    }

    /**
     * A detector's proposal for one column, with its score, counts, reasons and optional
     * recognition details.
     */
    @Schema(description = "A detector's proposal that a column holds a kind of data")
    record Finding(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Run that found it") UUID runId,
        @Schema(nullable = true, description = "Rule set of that run") Integer rulesetVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Current path of the column") String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Version of the column that was tested") long columnVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "email_address",
            description = "Domain code; see /api/v1/domains") String domainCode,
        @Schema(nullable = true, example = "CH_AHV",
            description = "Matched format where a domain has several") String variant,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "1.0.0") String detectorVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "0.963",
            description = "Ranks findings between 0 and 1 within one rule set. Not a probability.")
        BigDecimal score,
        @Schema(nullable = true, description = "Matching values; empty for a finding from metadata alone")
        Long matchedCount,
        @Schema(nullable = true, description = "Tested values; empty for a finding from metadata alone")
        Long testedCount,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Reason codes for the finding, never values") List<String> reasonsFor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Reason codes against the finding, never values") List<String> reasonsAgainst,
        @Schema(nullable = true, description =
            "Full-sample value evidence and all format alternatives; absent on legacy findings")
        Recognition recognition) {

        // recognition goes through Recognition.of, which returns null for a finding stored without
        // recognition details; every other field is copied as it is.
        static Finding of(CatalogQueries.FindingView f) {
            return new Finding(f.id(), f.runId(), f.rulesetVersion(), f.columnId(), f.path(), f.columnVersion(),
                f.domainCode(), f.variant(), f.detectorVersion(), f.score(), f.matchedCount(), f.testedCount(),
                f.reasonsFor(), f.reasonsAgainst(), Recognition.of(f.recognition()));
        }
    }

    /**
     * Full recognition evidence for one finding: scores, counts, formats, recognizers and optional
     * embedded and related-row evidence.
     */
    @Schema(description = "Value recognition from a complete bounded sample. Scores rank evidence, not probability.")
    record Recognition(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String libraryVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String mainType,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Metadata contribution, kept separate from value evidence") BigDecimal metadataScore,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Library score for complete values, before any embedded-value contribution")
        BigDecimal wholeValueScore,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Mean across every tested value, including non-matches") BigDecimal meanValueScore,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal matchRate,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RecognitionCounts counts,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Values matching several formats of this main type") long ambiguousValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "All returned formats, including rare formats below the standalone display threshold")
        List<RecognitionFormat> formats,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<RecognitionRecognizer> recognizers,
        @Schema(nullable = true, description = "Contained-value evidence with independent row counts")
        EmbeddedRecognition embedded,
        @Schema(nullable = true, description = "Associations from original source rows, separate from "
            + "complete values and fragments; null when not recorded") RelatedRowRecognition relatedRows) {

        // Null in gives null out. Otherwise counts, formats and recognizers are converted and must
        // be present. The embedded evidence is built inline only when present, and relatedRows
        // goes through RelatedRowRecognition.of, which also accepts null.
        static Recognition of(RecognitionDetails value) {
            return value == null ? null : new Recognition(value.libraryVersion(), value.mainType(),
                value.metadataScore(), value.wholeValueScore(), value.meanValueScore(), value.matchRate(),
                RecognitionCounts.of(value.counts()), value.ambiguousValues(),
                value.formats().stream().map(RecognitionFormat::of).toList(),
                value.recognizers().stream().map(RecognitionRecognizer::of).toList(),
                value.embedded() == null ? null : new EmbeddedRecognition(value.embedded().matchedRows(),
                value.embedded().testedRows(), value.embedded().score(), value.embedded().detectorVersion(),
                value.embedded().possibleRows(), value.embedded().limitedRows(),
                value.embedded().matchedOccurrences()), RelatedRowRecognition.of(value.relatedRows()));
        }
    }

    /**
     * Evidence from related fields in the same sampled rows, with the rows examined, the rows that
     * hit a limit and the scored groups.
     */
    @Schema(description = "Related-field search in the original table sample. Limits apply to all sampled rows, including omitted groups.")
    record RelatedRowRecognition(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String detectorVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long sampledRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Rows where a role, combination, proposal or group limit was reached")
        long limitedRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<RowAssociation> groups) {

        /**
         * Null in gives null out; otherwise each group is converted by RowAssociation.of in order,
         * so groups must not be null.
         */
        static RelatedRowRecognition of(RecognitionDetails.RelatedRows value) {
            return value == null ? null : new RelatedRowRecognition(value.detectorVersion(), value.sampledRows(),
                value.limitedRows(), value.groups().stream().map(RowAssociation::of).toList());
        }
    }

    /**
     * One scored association of several columns; members carry column metadata only.
     */
    @Schema(description = "One scored field association. The first member is the anchor column. This is "
        + "evidence, not proof that the fields form an issued or deliverable address.")
    record RowAssociation(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String recognizerId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String recognizerVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String mainType,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String subtype,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal score,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Mean across all tested original rows, including zero evidence for nonmatches")
        BigDecimal meanValueScore,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RecognitionCounts counts,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Matched/possible rows with competing field-role assignments") long ambiguousRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<RowAssociationMember> members,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> reasons,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "IDs in the parent recognition's recognizer definitions, including counterevidence")
        List<String> validatorIds) {

        /**
         * Copies the scores, ambiguity count, reasons and validator IDs, converts the counts, and
         * builds one RowAssociationMember per member inline in the given order.
         */
        static RowAssociation of(RecognitionDetails.RowGroup value) {
            return new RowAssociation(value.recognizerId(), value.recognizerVersion(), value.mainType(),
                value.subtype(), value.score(), value.meanValueScore(), RecognitionCounts.of(value.counts()),
                value.ambiguousRows(), value.members().stream()
                .map(m -> new RowAssociationMember(m.columnId(), m.columnVersion(), m.columnName(), m.role()))
                .toList(), value.reasons(), value.validatorIds());
        }
    }

    /**
     * Column ID, version, name and role of one field in an association.
     */
    @Schema(description = "Metadata snapshot of a contributing field; never contains presented sample values.")
    record RowAssociationMember(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long columnVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Column name at the reviewed version") String columnName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 50,
            description = "Role code, such as STREET_LINE, HOUSE_NUMBER, CITY, POSTAL_CODE or COUNTRY")
        String role) {}

    /**
     * Evidence of values contained inside longer text. possibleRows, limitedRows and
     * matchedOccurrences are boxed Longs, so details from earlier detectors keep null instead of a
     * misleading 0.
     */
    @Schema(description = "Contained-fragment evidence. Row counts are separate from complete-value recognition.")
    record EmbeddedRecognition(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long matchedRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long testedRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal score,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String detectorVersion,
        @Schema(nullable = true, description =
            "Rows with only plausible or weak fragments of this main type; null for earlier detectors")
        Long possibleRows,
        @Schema(nullable = true, description = "Tested rows where a text-search limit was reached; "
            + "null for earlier detectors") Long limitedRows,
        @Schema(nullable = true, description = "Distinct validated spans, deduplicated across subtypes; "
            + "null for earlier detectors") Long matchedOccurrences) {}

    /**
     * Row counts of one recognition, reused by the main recognition, each format and each row
     * association.
     */
    @Schema(description = "Counts partition all sampled rows. Tested excludes null, blank, truncated and unsupported values.")
    record RecognitionCounts(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long sampled,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long tested,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long matched,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Plausible values that fail validation") long possible,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long notMatched,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long nulls,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long blanks,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long truncated,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long unsupported) {

        /**
         * Copies all nine counts. c must not be null, since every count is read from it.
         */
        static RecognitionCounts of(RecognitionDetails.Counts c) {
            return new RecognitionCounts(c.sampled(), c.tested(), c.matched(), c.possible(), c.notMatched(),
                c.nulls(), c.blanks(), c.truncated(), c.unsupported());
        }
    }

    /**
     * One format candidate with its scores, counts, reasons and regional profile matches.
     */
    @Schema(description = "A format candidate. The finding ID and subtype identify it for review.")
    record RecognitionFormat(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String subtype,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal score,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal meanValueScore,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal matchRate,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RecognitionCounts counts,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> reasonsFor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> reasonsAgainst,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Matched values per regional vocabulary profile, most first. Empty for formats without "
                + "vocabulary and on older findings.")
        List<RecognitionProfile> profiles) {

        /**
         * Copies the scores and reasons, converts the counts and builds one RecognitionProfile per
         * vocabulary profile inline, keeping the given order, which is most matches first.
         */
        static RecognitionFormat of(RecognitionDetails.Format f) {
            return new RecognitionFormat(f.subtype(), f.score(), f.meanValueScore(), f.matchRate(),
                RecognitionCounts.of(f.counts()), f.reasonsFor(), f.reasonsAgainst(), f.profiles().stream()
                .map(p -> new RecognitionProfile(p.profile(), p.matched(), p.exclusive()))
                .toList());
        }
    }

    /**
     * matched counts may overlap between profiles while exclusive counts do not, so only exclusive
     * counts of different profiles can be added together.
     */
    @Schema(description = "Values of a format that matched one regional vocabulary profile of the "
        + "reference catalog. A profile does not establish a person's language or nationality.")
    record RecognitionProfile(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "fr") String profile,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Matching values, also those that matched other profiles") long matched,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Matching values that matched no other profile") long exclusive) {}

    /**
     * A recognizer definition with the sources it draws on and whether it was a main contributor.
     */
    @Schema(description = "Recognizer definition associated with the evidence. The counts distinguish "
        + "positive evidence from checks without matches.")
    record RecognitionRecognizer(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String version,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String subtype,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean mainContributor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<RecognitionSource> sources) {

        /**
         * Copies the recognizer and maps each of its sources to a RecognitionSource, keeping their
         * order.
         */
        static RecognitionRecognizer of(RecognitionDetails.Recognizer r) {
            return new RecognitionRecognizer(r.id(), r.version(), r.subtype(), r.mainContributor(),
                r.sources().stream()
                    .map((s) -> new RecognitionSource(s.id(), s.url(), s.license(), s.revision()))
                    .toList());
        }
    }

    /**
     * Identifier, location, license and revision of one format or vocabulary source, copied as
     * four strings.
     */
    @Schema(description = "Format or vocabulary source. Validation does not establish issuance, ownership or sensitivity.")
    record RecognitionSource(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String license,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String revision) {}

    /**
     * One domain of the vocabulary as returned by the domain listing.
     */
    @Schema(description = "One domain of the classifier vocabulary")
    record DomainInfo(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "email_address") String code,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Canonical main type; legacy domain aliases remain in code") String mainType,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Common presentation parent; country formats remain children of their main type",
            example = "business_identifiers") String parentGroupCode,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "Business identifiers")
        String parentGroupName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String description,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Type families the domain is proposed for") List<String> typeFamilies) {}

    /**
     * The whole vocabulary with the rule set and detector versions that runs and findings record.
     */
    @Schema(description = "The classifier vocabulary of this indexer release")
    record DomainList(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Rule set version that runs record") int rulesetVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Detector version that findings record") String detectorVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<DomainInfo> domains) {

        static DomainList current(List<CustomDomainRecord> custom) {
            // Built-in domains come first, in the order ColumnRecognizer.domains returns them.
            // They are copied into an ArrayList because the stream's toList result can't take the
            // custom entries added below.
            ArrayList<DomainInfo> domains = new ArrayList<>(
                ColumnRecognizer.domains().stream()
                    .map(domain -> new DomainInfo(domain.code(), domain.mainType(),
                        domain.parentGroup().code(), domain.parentGroup().name(), domain.description(),
                        domain.typeFamilies()))
                    .toList());
            // Custom domains are offered for every type family: the names of all TypeFamily
            // constants in declaration order.
            List<String> families = Arrays.stream(TypeFamily.values()).map(Enum::name).toList();
            for (CustomDomainRecord d : custom) {
                // Each custom domain uses its code as its main type, the fixed parent group
                // custom/Custom, and its name as its description. A custom code equal to a
                // built-in code is listed twice, since nothing here merges entries. Example: two
                // custom records after 40 built-ins give 42 entries.
                domains.add(new DomainInfo(d.code(), d.code(), "custom", "Custom", d.name(), families));
            }
            // List.copyOf makes the result unmodifiable and throws NullPointerException on a null
            // element. The rule set and detector versions are the classifier's.
            return new DomainList(Classifier.RULESET_VERSION, Classifier.DETECTOR_VERSION, List.copyOf(domains));
        }
    }

    /**
     * One stored value as text with a flag telling whether it was cut at the size limit.
     */
    @Schema(description = "A stored value: the text cut at the size limit")
    record StoredValue(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "The value as text in the source's format") String value,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Whether the text was cut at the size limit") boolean truncated) {

        /**
         * A null cell gives a null value, which keeps SQL NULL and values that are not stored
         * apart from an empty string.
         */
        static StoredValue of(ValueReads.Cell cell) {
            return cell == null ? null : new StoredValue(cell.value(), cell.truncated());
        }
    }

    /**
     * A column of a table sample; stored is false for columns whose values are not kept.
     */
    @Schema(description = "A column of a table sample")
    record SampleColumn(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "False for LOBs, whose values are never stored") boolean stored) {}

    @Schema(description = "One sampled row: one cell per column, null for a null or a value that is not stored")
    record SampleRow(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Row number in the table sample") int position,
        @ArraySchema(arraySchema = @Schema(
                requiredMode = Schema.RequiredMode.REQUIRED),
            schema = @Schema(implementation = StoredValue.class, nullable = true)) List<StoredValue> cells) {}

    /**
     * Stored sample rows of one table with its columns and how the sample was taken.
     */
    @Schema(description = "Stored sample rows of a table, from its newest profile with stored values")
    record TableSample(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String path,
        @Schema(nullable = true, description = "Run whose values these are; null when none are stored")
        UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SampleColumn> columns,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<SampleRow> rows,
        @Schema(nullable = true, allowableValues = {"RANDOM", "FIRST_ROWS"}) String samplingMethod,
        @Schema(nullable = true, description = "Concrete database row selector") String sampleSelector,
        @Schema(nullable = true, description =
            "EMPTY_TABLE when the scan could read no rows from the table") String sampleReason) {

        // Maps columns and rows in order, converting each cell through StoredValue.of. A null cell
        // stays null in its position, so cells keep lining up with columns by index; Stream.toList
        // accepts null elements, which List.copyOf would reject.
        static TableSample of(ValueReads.SampleRows s) {
            return new TableSample(s.tableId(), s.path(), s.runId(),
                s.columns().stream().map((c) -> new SampleColumn(c.columnId(), c.name(), c.stored())).toList(),
                s.rows().stream()
                    .map((r) -> new SampleRow(r.position(),
                        r.cells().stream().map(StoredValue::of).toList())).toList(),
                s.samplingMethod(), s.sampleSelector(), s.sampleReason());
        }
    }

    /**
     * A value with its rank and the number of sampled rows holding it.
     */
    @Schema(description = "A frequent value with the number of sampled rows that hold it")
    record TopValue(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Rank, 1 for the most frequent") int position,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String value,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long frequency) {}

    /**
     * One distinct inspected value. A null value means SQL NULL, and frequency counts rows of this
     * collection only.
     */
    @Schema(description = "One distinct inspected value. Counts are limited to its collection, not the full "
        + "source column. Truncated prefixes may describe different source values")
    record ValueGroup(@Schema(requiredMode = Schema.RequiredMode.REQUIRED) int position,
        @Schema(nullable = true, description = "Null is SQL NULL; an empty string is a separate value")
        String value, @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Observed rows in this collection only") long frequency) {

        /**
         * Replaces the record's generated toString, which would print every component, with one
         * that prints only position and frequency. The value text therefore stays out of logs or
         * messages that format the object.
         */
        @Override public String toString() {
            return "ValueGroup[" + position + ", frequency=" + frequency + "]";
        }
    }

    /**
     * A value taken from the source's own statistics. frequency means something only together with
     * frequencyBasis: 0.25 with FRACTION is a quarter of the counted population, while 250 with
     * COUNT is a plain count.
     */
    @Schema(description = "A value derived from source catalog statistics, separate from sampled rows")
    record CatalogValue(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"TOP", "MIN", "MAX", "BOUNDARY"})
        String kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "CATALOG_STATISTICS") String origin,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {
            "HISTOGRAM", "MOST_COMMON_VALUES", "COLUMN_STATISTICS"}) String method,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int position,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String value,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
        @Schema(nullable = true, description = "Source frequency; interpreted only with frequencyBasis")
        BigDecimal frequency,
        @Schema(nullable = true, allowableValues = {"COUNT", "FRACTION", "CUMULATIVE_FRACTION"})
        String frequencyBasis,
        @Schema(nullable = true, description = "When the source collected these statistics") Instant statsAsOf,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Counting population, histogram kind and source scope") Map<String, Object> detail) {

        // Prints only kind and position, leaving value, frequency and detail out of the string
        // form.
        @Override public String toString() {
            return "CatalogValue[" + kind + ", " + position + "]";
        }
    }

    /**
     * A source statistics snapshot as a free-form map with the version of its format.
     */
    @Schema(description = "A bounded source statistics snapshot with status and completeness. "
        + "Contains protected application values")
    record SourceStatistics(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Snapshot payload format version") int formatVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Map<String, Object> snapshot) {

        /**
         * Prints only the format version, never the snapshot map, whose content the schema marks
         * as protected.
         */
        @Override public String toString() {
            return "SourceStatistics[" + formatVersion + "]";
        }
    }

    /**
     * Every value evidence of one column and run: frequent values, bounds, catalog values, the raw
     * statistics snapshot and three groups of distinct values with their statuses.
     */
    @Schema(description = "Sampled values and source statistics attached to a column and scan. "
        + "Collection counts overlap and must not be added")
    record ColumnValues(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String path,
        @Schema(nullable = true, description = "Run whose values these are; null when none are stored")
        UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Values that occur at least twice, most frequent first") List<TopValue> top,
        @Schema(nullable = true, description = "Smallest value; the smallest number when every sampled "
            + "value is a number, also in a text column") StoredValue min,
        @Schema(nullable = true, description = "Largest value, in the same order as min") StoredValue max,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Values derived from source statistics, never sampled rows")
        List<CatalogValue> catalogValues,
        @Schema(nullable = true, description =
            "Original source information for later interpretation") SourceStatistics sourceStatistics,
        @Schema(nullable = true, allowableValues = {"RANDOM", "FIRST_ROWS"},
            description = "How sampled value evidence was collected") String samplingMethod,
        @Schema(nullable = true, description = "Concrete database row selector, such as SAMPLE_BLOCK")
        String sampleSelector,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "All distinct values from the full bounded profiling sample, with exact observed counts. "
            + "Empty for older scans") List<ValueGroup> sampleValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Distinct values in the stored sample rows, normally up to 100 rows; collection method is "
            + "samplingMethod") List<ValueGroup> sampleRows,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description =
            "Distinct values in a separate bounded first-row read, normally up to 100 rows. Database "
            + "order is not chronological") List<ValueGroup> firstRows,
        @Schema(nullable = true, description =
            "Status of the profiling sample; null for older scans") String sampleStatus,
        @Schema(nullable = true) String sampleReason,
        @Schema(nullable = true, description =
            "Status of the separate first-row read; null for older scans") String firstRowsStatus,
        @Schema(nullable = true) String firstRowsReason) {

        // Copies the column's value evidence and converts each part. For a catalog value, the
        // method comes from the payload's "method" key when present: a payload with "HISTOGRAM"
        // gives HISTOGRAM, and a payload without the key gives COLUMN_STATISTICS. The cast throws
        // ClassCastException if that key holds a non-string, and the whole payload also becomes
        // detail. A non-null statistics map is wrapped with format version 1, and null stays null.
        static ColumnValues of(ValueReads.ColumnValues v) {
            return new ColumnValues(v.columnId(), v.path(), v.runId(),
                v.top().stream()
                    .map((t) -> new TopValue(t.position(), t.value(), t.truncated(), t.frequency())).toList(),
                StoredValue.of(v.min()), StoredValue.of(v.max()),
                v.catalogValues().stream()
                    .map((c) -> new CatalogValue(c.kind(), c.origin(),
                        (String) c.payload().getOrDefault("method", "COLUMN_STATISTICS"), c.position(), c.text(),
                        c.truncated(), c.frequencyValue(), c.frequencyBasis(), c.statsAsOf(), c.payload()))
                    .toList(),
                v.sourceStatistics() == null ? null : new SourceStatistics(1, v.sourceStatistics()),
                v.samplingMethod(), v.sampleSelector(), groups(v.sampleValues()), groups(v.sampleRows()),
                groups(v.firstRows()), v.sampleStatus(), v.sampleReason(), v.firstRowsStatus(),
                v.firstRowsReason());
        }

        // Copies each grouped value in order. A null value stays null, which keeps SQL NULL apart
        // from an empty string, and the input list must not be null.
        private static List<ValueGroup> groups(List<ValueReads.GroupedValue> values) {
            return values.stream().map((v) -> new ValueGroup(v.position(), v.value(), v.truncated(),
                v.frequency())).toList();
        }
    }

}
