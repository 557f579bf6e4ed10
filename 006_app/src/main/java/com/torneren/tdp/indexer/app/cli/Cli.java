/*
 * Turns the process arguments into calls on the indexer's services and prints each result to the
 * command's output stream as pretty-printed JSON. The root command is built by run(), which
 * picocli uses to create the subcommand objects; each subcommand reaches the root through its
 * parent field and calls indexer(). That call starts one shared Spring context on first use, and
 * run() closes it when the command returns. Failures thrown while a command executes go to the
 * error stream as a code/message JSON object with exit 1. The scan, confirm and resume commands
 * map the final run status to exit 0, 3 or 4.
 */
package com.torneren.tdp.indexer.app.cli;

import com.torneren.tdp.indexer.app.Application;
import com.torneren.tdp.indexer.app.core.Indexer;
import com.torneren.tdp.indexer.app.core.IndexerException;
import com.torneren.tdp.indexer.app.core.SourceSecrets;
import com.torneren.tdp.indexer.classifier.Classifier;
import com.torneren.tdp.indexer.classifier.Domain;
import com.torneren.tdp.indexer.engine.ScanOptions;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScannerException;
import com.torneren.tdp.indexer.spi.scan.ScopeRule;
import com.torneren.tdp.indexer.store.AuditAction;
import com.torneren.tdp.indexer.store.AuditDetails;
import com.torneren.tdp.indexer.store.IdentityRecord;
import com.torneren.tdp.indexer.store.Json;
import com.torneren.tdp.indexer.store.RunRecord;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.StoreException;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.PlaceholderResolutionException;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

/**
 * The command line. The catalog connection comes from the environment and from
 * {@code tdp.catalog.password} inside {@code TDP_SECRETS_DIR}. Results go to standard output as
 * JSON, errors to standard error.
 */
@Command(
        name = "tdp-database-indexer",
        mixinStandardHelpOptions = true,
        versionProvider = Cli.Version.class,
        description = "Catalog source databases. The catalog connection comes from "
                + "TDP_CATALOG_URL, TDP_CATALOG_USER and the file tdp.catalog.password in "
                + "TDP_SECRETS_DIR. Use 'serve' to start the API.",
        subcommands = {
                Cli.Migrate.class, Cli.SourceCommand.class, Cli.Scan.class, Cli.Confirm.class,
                Cli.Resume.class, Cli.Cancel.class, Cli.RetentionCommand.class, Cli.Audit.class,
                Cli.Runs.class, Cli.ListObjects.class, Cli.ObjectCommand.class, Cli.Versions.class,
                Cli.Changes.class, Cli.Measurements.class, Cli.Findings.class, Cli.Inferred.class,
                Cli.Sequences.class, Cli.Domains.class})
public final class Cli implements Callable<Integer> {

    /** Exit 3: the run is held. */
    static final int HELD = 3;

    /** Exit 4: the run ended without publishing. */
    static final int NOT_FINISHED = 4;

    /** Spring properties taken over into the command environment. */
    private final Map<String, Object> properties;
    // The one Spring context behind every subcommand of this command line. It stays null until
    // indexer() first needs it, so help, version and domains never start Spring; close() releases
    // it and sets it back to null.
    private ConfigurableApplicationContext context;

    // Reads the Implementation-Version of this class's package, which comes from the jar manifest.
    // When there is none, as when running from plain class directories, it prints
    // "tdp-database-indexer development".
    static final class Version implements IVersionProvider {
        @Override
        public String[] getVersion() {
            String version = Cli.class.getPackage().getImplementationVersion();
            return new String[]{"tdp-database-indexer " + (version == null ? "development" : version)};
        }
    }

    // Map.copyOf keeps a fixed snapshot and throws on null keys or values. indexer() later puts
    // these entries in front of every other Spring property source, so a test can override, for
    // example, the catalog URL without touching the environment.
    public Cli(Map<String, ?> properties) {
        this.properties = Map.copyOf(properties);
    }

    // With the empty map, indexer() adds no property source, and settings come only from Spring's
    // usual sources.
    public Cli() {
        this(Map.of());
    }

    /** Runs the command line with picocli's standard output and error streams. */
    public static int run(Cli cli, String... args) {
        // Null streams tell the other overload to keep picocli's default output and error writers.
        return run(cli, null, null, args);
    }

    /** Runs the command line; failures are written to the error stream as JSON with exit 1. */
    public static int run(Cli cli, PrintWriter out, PrintWriter err, String... args) {
        // Each call builds a fresh picocli model around the given Cli. The subcommand objects are
        // created by picocli and reach this Cli through their parent field.
        CommandLine line = new CommandLine(cli);
        if (out != null) {
            line.setOut(out);
        }
        if (err != null) {
            line.setErr(err);
        }
        // This handler sees only exceptions thrown while a command executes. It reports the
        // innermost useful cause and makes execute return 1 instead of a stack trace.
        line.setExecutionExceptionHandler((e, commandLine, parseResult) -> {
            Throwable known = known(e);
            // Only the three catalog exception types carry a code of their own. For example, a
            // missing source gives {"code":"NOT_FOUND","message":"Source not found: x"}, and
            // anything else becomes INTERNAL.
            String code = switch (known) {
                case StoreException s -> s.code();
                case ScannerException s -> s.code();
                case IndexerException s -> s.code();
                default -> "INTERNAL";
            };
            // For INTERNAL only the exception's simple class name is printed. The
            // IllegalArgumentException thrown by "source set" without options therefore shows the
            // message "IllegalArgumentException", not its text.
            String message = code.equals("INTERNAL") ? known.getClass().getSimpleName()
                    : known.getMessage();
            commandLine.getErr().println(Json.write(
                    Map.of("code", code, "message", message)));
            commandLine.getErr().flush();
            return 1;
        });
        // The finally block closes the Spring context whether execute returns normally or throws.
        // A Cli used for several run calls then starts a new context each time.
        try {
            return line.execute(args);
        } finally {
            cli.close();
        }
    }

    /** The error a user can act on, hidden inside Spring's bean errors. */
    private static Throwable known(Throwable e) {
        // Walks the cause chain from the outermost exception inward, and the first match wins. A
        // catalog exception wrapped in a BeanCreationException for some other bean is therefore
        // unwrapped. A failed placeholder, or a failed bean named dataSource, becomes a
        // CONFIGURATION error that names the settings to provide. When nothing matches, the
        // original exception comes back, and the handler reports it as INTERNAL.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof StoreException || cause instanceof ScannerException
                    || cause instanceof IndexerException) {
                return cause;
            }
            if ((cause instanceof PlaceholderResolutionException)
                    || (cause instanceof BeanCreationException b
                    && "dataSource".equals(b.getBeanName()))) {
                return new IndexerException("CONFIGURATION",
                        "Set TDP_CATALOG_URL, TDP_CATALOG_USER and the secret tdp.catalog.password");
            }
        }
        return e;
    }

    @Override
    public Integer call() {
        // Runs when no subcommand is given. It prints usage to System.out rather than to the
        // writer set in run(), and exits 0.
        new CommandLine(this).usage(System.out);
        return 0;
    }

    Indexer indexer() {
        // The context is built only once per Cli; later calls reuse it. It runs without a web
        // server, and the banner and startup log lines are turned off, so they do not mix into the
        // command output.
        if (context == null) {
            var builder = new SpringApplicationBuilder(Application.class)
                    .web(WebApplicationType.NONE)
                    .bannerMode(Banner.Mode.OFF)
                    .logStartupInfo(false);
            // The initializer runs before the context refreshes, so the "tdp-cli" source is
            // already first when beans read their settings. Its values win over environment
            // variables and property files.
            if (!properties.isEmpty()) {
                builder.initializers(c ->
                        c.getEnvironment().getPropertySources()
                                .addFirst(new MapPropertySource("tdp-cli", properties)));
            }
            context = builder.run();
        }
        // Each subcommand asks for the Indexer here, and all of them get the bean from the same
        // context.
        return context.getBean(Indexer.class);
    }

    // Safe to call twice, and it is a no-op when no command ever needed the indexer. Resetting the
    // field lets a later indexer() call start a fresh context.
    void close() {
        if (context != null) {
            context.close();
        }
        context = null;
    }

    // Writes to the command's own output writer, which run() may have replaced. It flushes after
    // every value, so callers that pass a PrintWriter see the JSON as soon as the command prints
    // it.
    static void print(CommandSpec spec, Object value) {
        PrintWriter out = spec.commandLine().getOut();
        out.println(Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value));
        out.flush();
    }

    // Resolves a source name to its record. When no source has that name, the NOT_FOUND
    // StoreException reaches the handler and the command exits 1.
    static SourceRecord source(Indexer indexer, String name) {
        return indexer.sources.byName(name).orElseThrow(() ->
                new StoreException("NOT_FOUND", "Source not found: " + name));
    }

    // Uses the operating-system account from the user.name system property, and falls back to
    // "cli" when that property is not set.
    static String user() {
        return System.getProperty("user.name", "cli");
    }

    // The audit actor string that AuditDetails.user builds from the local user name, passed to
    // every command that changes catalog state.
    static String actor() {
        return AuditDetails.user(user());
    }

    // Maps a finished run to the process exit code. For example, PUBLISHED gives 0, HELD gives 3,
    // and any other status string gives 4. Only scan, confirm and resume use this; cancel always
    // exits 0.
    static int exit(RunRecord run) {
        return switch (run.status()) {
            case "PUBLISHED" -> 0;
            case "HELD" -> HELD;
            default -> NOT_FINISHED;
        };
    }

    // Prints {"schemaVersion": ...} with the value the Indexer reports once the Spring context has
    // started.
    @Command(name = "migrate", description = "Create or update the catalog schema and show its version.")
    static final class Migrate implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;

        @Override
        public Integer call() {
            print(spec, Map.of("schemaVersion", cli.indexer().schemaVersion()));
            return 0;
        }
    }

    // A grouping command with no work of its own. Called bare, it prints its usage to System.out
    // and exits 2, unlike the root command, which exits 0.
    @Command(name = "source", description = "Register, change and list sources.",
            subcommands = {SourceCommand.Add.class, SourceCommand.Change.class,
                    SourceCommand.ListSources.class})
    static final class SourceCommand implements Callable<Integer> {
        @ParentCommand Cli cli;

        @Override
        public Integer call() {
            new CommandLine(this).usage(System.out);
            return 2;
        }

        // Registers a source without storing its password. Only a "file:" reference to the
        // password file goes into the catalog.
        @Command(name = "add", description = "Register a source. The password stays in its file.")
        static final class Add implements Callable<Integer> {
            @ParentCommand SourceCommand parent;
            @Spec CommandSpec spec;
            @Option(names = "--name", required = true) String name;
            @Option(names = "--engine", required = true,
                    description = "postgresql, oracle, mariadb or mysql") String engine;
            @Option(names = "--url", required = true, description = "JDBC URL without credentials") String url;
            @Option(names = "--user", required = true) String user;
            @Option(names = "--password-file", required = true) Path passwordFile;
            @Option(names = "--environment", defaultValue = "DEV",
                    description = "PROD, UAT, TEST, DEV") String environment;
            @Option(names = "--logical-key") String logicalKey;
            @Option(names = "--no-values", description = "Never store sampled values of this source") boolean noValues;
            /**
             * When picocli leaves this field null, the source gets ScanScope.all(). When the empty
             * object remains, the scope is built from empty lists instead.
             */
            @ArgGroup(exclusive = false) ScopeOptions scope = new ScopeOptions();

            @Override
            public Integer call() {
                Indexer indexer = parent.cli.indexer();
                // The engine lookup comes first, then the secret check, then create. If either of
                // the first two calls throws, create is never reached and no source is saved.
                indexer.scanners.forEngine(engine); // the engine must exist before it is saved
                // The reference is the absolute path, resolved against the current working
                // directory, and the same string is stored by create. For example,
                // "--password-file pw" run in /srv becomes "file:/srv/pw".
                parent.cli.context.getBean(SourceSecrets.class)
                        .check("file:" + passwordFile.toAbsolutePath());
                // noValues is inverted because create expects the permission to store sampled
                // values. The local user and the audit actor are passed separately.
                print(spec, indexer.sources.create(name, engine, environment, logicalKey, url, user,
                        "file:" + passwordFile.toAbsolutePath(),
                        scope == null ? ScanScope.all() : scope.scope(), !noValues,
                        user(), actor()));
                return 0;
            }
        }

        // Changes only what is given. storeValues is a Boolean so that null means "leave as is",
        // and arity 1 makes the flag take an explicit true or false. A scope file replaces the
        // whole stored scope.
        @Command(name = "set", description = "Change the settings of a source.")
        static final class Change implements Callable<Integer> {
            @ParentCommand SourceCommand parent;
            @Spec CommandSpec spec;
            @Option(names = "--name", required = true) String name;
            @Option(names = "--store-values", arity = "1",
                    description = "true or false: whether profiling may store sampled values") Boolean storeValues;
            @Option(names = "--scope-file",
                    description = "JSON scope with schema selection and typed exclusions; replaces the source settings")
            Path scopeFile;

            @Override
            public Integer call() {
                // At least one change must be requested; otherwise the call fails before any
                // context is started.
                if (storeValues == null && scopeFile == null) {
                    throw new IllegalArgumentException("Set --store-values or --scope-file");
                }
                // Stays null when no scope file is given, which tells update to keep the current
                // scope.
                ScanScope updatedScope = null;
                if (scopeFile != null) {
                    try {
                        updatedScope = Json.read(Files.readString(scopeFile), ScanScope.class);
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Cannot read the scope file", e);
                    }
                    // A file whose content Json.read turns into null would otherwise pass null to
                    // update and be read as "no change", so it is rejected.
                    if (updatedScope == null) {
                        throw new IllegalArgumentException("The scope file must contain an object");
                    }
                }
                Indexer indexer = parent.cli.indexer();
                // The name is resolved to the source id first, so an unknown name fails with
                // NOT_FOUND before update runs.
                print(spec, indexer.sources.update(source(indexer, name).id(), updatedScope,
                        storeValues, user(), actor()));
                return 0;
            }
        }

        // Lists every source with its last known database identity added under "databaseIdentity".
        @Command(name = "list", description = "List sources.")
        static final class ListSources implements Callable<Integer> {
            @ParentCommand SourceCommand parent;
            @Spec CommandSpec spec;

            @Override
            public Integer call() {
                Indexer indexer = parent.cli.indexer();
                // Each record is written to JSON and read back into a map so that the extra key
                // can be added. A source with no identity gets a JSON null there.
                print(spec, indexer.sources.list().stream().map(s -> {
                    var map = Json.map(Json.write(s));
                    map.put("databaseIdentity",
                            identity(indexer.runs.identity(s.id()).orElse(null)));
                    return map;
                }).toList());
                return 0;
            }
        }
    }

    // Runs the whole scan in this process and waits for it. The steps are: resolve the source,
    // build the options, start a run record, execute it, print the final run, and exit with the
    // status code.
    @Command(name = "scan", description = "Run a scan and publish it schema by schema. " +
            "Row estimates and table sizes are stored for each schema; exact counts only with " +
            "--exact-counts. PROFILE and FULL also sample every table.")
    static final class Scan implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true, description = "Source name") String source;
        @ArgGroup(exclusive = false) ScopeOptions scope;
        @Option(names = "--kind", defaultValue = "PROFILE",
                description = "STRUCTURE, PROFILE (default), RELATIONSHIP or FULL") String kind;
        @Option(names = "--exact-counts", description = "Count the rows of every table exactly")
        boolean exactCounts;
        @Option(names = "--count-timeout",
                description = "Timeout of one exact count in seconds") Long countTimeout;
        @Option(names = "--sample-rows",
                description = "Rows sampled per table by PROFILE and FULL") Integer sampleRows;
        @Option(names = "--sample-timeout",
                description = "Timeout of one table sample in seconds") Long sampleTimeout;
        @Option(names = "--workers",
                description = "Maximum parallel source workers for this scan") Integer workers;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            SourceRecord record = source(indexer, source);
            // The kind is upper-cased, so "full" works. Timeouts given in seconds become
            // Durations, and every option that is not given is passed as null so the scan service
            // can apply its own defaults.
            ScanOptions options = indexer.scans.options(kind.toUpperCase(Locale.ROOT), exactCounts,
                    countTimeout == null ? null : Duration.ofSeconds(countTimeout),
                    sampleRows,
                    sampleTimeout == null ? null : Duration.ofSeconds(sampleTimeout));
            // scanScope returns null when no scope option was given, so start receives null rather
            // than the source's default scope.
            RunRecord run = indexer.scans.start(record.id(), scanScope(record.defaultScope()),
                    options, workers, actor());
            // execute blocks until the run reaches its final status, and that status decides the
            // exit code.
            RunRecord result = indexer.scans.execute(run.id());
            print(spec, run(result));
            return exit(result);
        }

        /**
         * Chooses between three cases. With no scope options it returns null. With only --exclude
         * or --exclusions-file, the source's default inclusions are kept and the requested
         * exclusions are added. Otherwise the requested scope is used. In the last two cases the
         * result is restricted by the defaults. For example, with defaults including A and B,
         * "--exclude tmp*" keeps A and B and excludes tmp*, while "--schema C" asks for C
         * restricted by those defaults.
         */
        private ScanScope scanScope(ScanScope defaults) {
            if (scope == null || scope.empty()) {
                return null;
            }
            ScanScope requested = scope.scope();
            return scope.scopeFile == null && scope.inclusionsFile == null
                    && scope.schemas.isEmpty() && scope.include.isEmpty()
                    ? new ScanScope(defaults.inclusions(), requested.exclusions())
                            .restrictedBy(defaults)
                    : requested.restrictedBy(defaults);
        }
    }

    // The scope options shared by "source add" and "scan". Either --scope-file is used alone, or
    // schema names, patterns and rule files are combined.
    static final class ScopeOptions {
        @Option(names = "--schema",
                description = "Exact schema name; repeat as needed")
        List<String> schemas = new ArrayList<>();
        @Option(names = "--include",
                description = "Schema pattern with * and ?; repeat as needed")
        List<String> include = new ArrayList<>();
        @Option(names = "--exclude",
                description = "Schema pattern to leave out; repeat as needed")
        List<String> exclude = new ArrayList<>();
        @Option(names = "--exclusions-file",
                description = "JSON array of typed schema/table/column exclusion rules")
        Path exclusionsFile;
        @Option(names = "--inclusions-file",
                description = "JSON array of typed schema/table/column inclusion rules")
        Path inclusionsFile;
        @Option(names = "--scope-file",
                description = "JSON object with inclusions and exclusions")
        Path scopeFile;

        /**
         * A null file yields no rules. Otherwise the file must hold a JSON array of rule objects,
         * which is wrapped in an unmodifiable list.
         */
        private List<ScopeRule> readRules(Path file)
                throws IOException {
            return file == null ? List.of() : List.of(Json.read(
                    Files.readString(file),
                    ScopeRule[].class));
        }

        /**
         * Builds the requested scope. A scope file must stand alone, or the call fails with
         * IllegalArgumentException. Otherwise the name options become rules through the three-list
         * ScanScope constructor, and the rules read from files are appended after them. For
         * example, "--schema sales" plus an inclusions file with two rules gives the rules from
         * sales followed by those two. Read failures become IllegalArgumentException.
         */
        ScanScope scope() {
            try {
                if (scopeFile != null) {
                    if (!schemas.isEmpty() || !include.isEmpty() || !exclude.isEmpty()
                            || inclusionsFile != null || exclusionsFile != null) {
                        throw new IllegalArgumentException(
                                "Use --scope-file without other scope options");
                    }
                    return Json.read(Files.readString(scopeFile), ScanScope.class);
                }
                var names = new ScanScope(schemas, include, exclude);
                var inclusions = new ArrayList<>(names.inclusions());
                inclusions.addAll(readRules(inclusionsFile));
                var exclusions = new ArrayList<>(names.exclusions());
                exclusions.addAll(readRules(exclusionsFile));
                return new ScanScope(inclusions, exclusions);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the scope rules file", e);
            }
        }

        /**
         * True only when none of the six scope options was given. Scan treats that as "no
         * requested scope".
         */
        boolean empty() {
            return schemas.isEmpty() && include.isEmpty() && exclude.isEmpty()
                    && exclusionsFile == null && inclusionsFile == null && scopeFile == null;
        }
    }

    // Re-runs the held schemas of a held run. The local user and the audit actor are passed to
    // confirm, and the final status sets the exit code.
    @Command(name = "confirm",
            description = "Scan the held schemas of a held run again without the removal guard.")
    static final class Confirm implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            RunRecord result = cli.indexer().scans.confirm(run, user(), actor());
            print(spec, run(result));
            return exit(result);
        }
    }

    // Blocks until the resumed run ends, then prints it and exits with the code for its status.
    @Command(name = "resume",
            description = "Continue a failed run, or a running run whose process stopped and whose lease " +
                    "expired. Done tasks stay; the others run again. Waits for the end.")
    static final class Resume implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            RunRecord result = cli.indexer().scans.resume(run, actor());
            print(spec, run(result));
            return exit(result);
        }
    }

    // Prints the run that cancel returns and always exits 0, whatever status that run has.
    @Command(name = "cancel",
            description = "Cancel a running or held run. Its running source statements stop; a server " +
                    "that runs it stops them at its next heartbeat.")
    static final class Cancel implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            print(spec, run(cli.indexer().scans.cancel(run, actor())));
            return 0;
        }
    }

    // Applies retention once, in this process, and prints whatever apply returns, with the audit
    // actor recorded.
    @Command(name = "retention", description = "Apply retention now: thin old measurements and findings, " +
            "drop the task rows of old runs and keep the stored values of the newest runs per source.")
    static final class RetentionCommand implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;

        @Override
        public Integer call() {
            print(spec, cli.indexer().retention.apply(actor()));
            return 0;
        }
    }

    // Lists audit events filtered by time and action. Null filters are passed as "no filter", and
    // the limit defaults to 100.
    @Command(name = "audit", description = "List audit events, newest first.")
    static final class Audit implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--since",
                description = "Only events at or after this time, for example 2026-10-27T00:00:00Z")
        Instant since;
        @Option(names = "--action",
                description = "Only this action, for example RUN_CANCELLED") String action;
        @Option(names = "--limit", defaultValue = "100") int limit;

        @Override
        public Integer call() {
            // The action name is upper-cased before the enum lookup, so "run_cancelled" matches
            // RUN_CANCELLED. An unknown name becomes an INVALID_REQUEST error instead of the
            // enum's IllegalArgumentException.
            AuditAction filter;
            try {
                filter = action == null ? null : AuditAction.valueOf(action.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IndexerException("INVALID_REQUEST", "Unknown audit action");
            }
            print(spec, cli.indexer().audit.list(since, filter, limit));
            return 0;
        }
    }

    // Prints up to limit runs of the source, ten by default, each in the same shape as the scan
    // output.
    @Command(name = "runs", description = "List the newest runs of a source.")
    static final class Runs implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true) String source;
        @Option(names = "--limit", defaultValue = "10") int limit;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            print(spec, indexer.runs.list(source(indexer, source).id(), limit).stream()
                    .map(Cli::run).toList());
            return 0;
        }
    }

    // Kind and origin are upper-cased when given, and null means no filter. Limit and offset are
    // passed unchanged, unlike the commands further down, which clamp them.
    @Command(name = "objects", description = "List catalog objects of a source.")
    static final class ListObjects implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true) String source;
        @Option(names = "--kind",
                description = "SCHEMA, TABLE, VIEW, MVIEW, COLUMN, PK, UK, FK, CHECK, INDEX, " +
                        "SEQUENCE or TRIGGER") String kind;
        @Option(names = "--parent", description = "ID of the parent object") UUID parent;
        @Option(names = "--origin",
                description = "Only keys, links and checks of this origin: DECLARED or INFERRED")
        String origin;
        @Option(names = "--all", description = "Include removed objects") boolean all;
        @Option(names = "--limit", defaultValue = "1000") int limit;
        @Option(names = "--offset", defaultValue = "0") int offset;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            print(spec, indexer.queries.objects(source(indexer, source).id(),
                    kind == null ? null : kind.toUpperCase(Locale.ROOT), parent,
                    origin == null ? null : origin.toUpperCase(Locale.ROOT),
                    all, limit, offset));
            return 0;
        }
    }

    // An unknown id becomes a NOT_FOUND StoreException, which the handler prints with exit 1.
    @Command(name = "object", description = "Show one object with its current attributes and members.")
    static final class ObjectCommand implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--id", required = true) UUID id;

        @Override
        public Integer call() {
            print(spec, cli.indexer().queries.object(id).orElseThrow(() ->
                    new StoreException("NOT_FOUND", "Object not found")));
            return 0;
        }
    }

    // Same lookup contract as "object": an empty result becomes NOT_FOUND with exit 1.
    @Command(name = "versions", description = "List all versions of one object, newest first.")
    static final class Versions implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--id", required = true) UUID id;

        @Override
        public Integer call() {
            print(spec, cli.indexer().queries.versions(id).orElseThrow(() ->
                    new StoreException("NOT_FOUND", "Object not found")));
            return 0;
        }
    }

    // Meant for incremental reading: pass the last revision already read to get later changes.
    // since is raised to at least 0 and limit to at least 1, so "--since -5 --limit 0" asks for
    // since 0 and limit 1.
    @Command(name = "changes", description = "List object changes of a source after a revision.")
    static final class Changes implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true) String source;
        @Option(names = "--since", defaultValue = "0", description = "Last revision already read")
        long since;
        @Option(names = "--kind",
                description = "SCHEMA, TABLE, VIEW, MVIEW, COLUMN, PK, UK, FK, CHECK, INDEX, " +
                        "SEQUENCE or TRIGGER") String kind;
        @Option(names = "--limit", defaultValue = "500") int limit;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            print(spec, indexer.queries.changes(source(indexer, source).id(),
                    Math.max(0L, since), kind == null ? null : kind.toUpperCase(Locale.ROOT),
                    Math.max(1, limit)));
            return 0;
        }
    }

    // Exactly one of --source or --id is required by the argument group. By id, it lists that
    // object's measurements; by source, it lists the newest per object, metric and method unless
    // --all is given.
    @Command(name = "measurements",
            description = "List measurements: of one object, newest first, or of a source, the " +
                    "newest per object, metric and method.")
    static final class Measurements implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @ArgGroup(multiplicity = "1") Target target;
        @Option(names = "--metric",
                description = "ROW_COUNT, TABLE_BYTES, INDEX_BYTES, LOB_BYTES or NEXT_VALUE")
        String metric;
        @Option(names = "--all",
                description = "With --source: every measurement, newest first") boolean all;
        @Option(names = "--limit", defaultValue = "500") int limit;
        @Option(names = "--offset", defaultValue = "0") int offset;

        static final class Target {
            @Option(names = "--source", description = "Source name") String source;
            @Option(names = "--id", description = "Object ID") UUID id;
        }

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            // The metric name is upper-cased, and limit and offset are clamped, so "--limit 0
            // --offset -1" becomes limit 1 and offset 0.
            String filter = metric == null ? null : metric.toUpperCase(Locale.ROOT);
            int max = Math.max(1, limit);
            int from = Math.max(0, offset);
            // The id branch turns an empty result into NOT_FOUND. The source branch passes !all as
            // the "newest only" switch.
            if (target.id != null) {
                print(spec, indexer.queries.measurements(target.id, filter, max, from).orElseThrow(() ->
                        new StoreException("NOT_FOUND", "Object not found")));
            } else {
                print(spec, indexer.queries.sourceMeasurements(
                        source(indexer, target.source).id(), filter, !all, max, from));
            }
            return 0;
        }
    }

    // Exactly one of --source or --id is required. The id branch passes only the column id, so
    // --domain, --min-score, --limit and --offset take effect only with --source.
    @Command(name = "findings",
            description = "List findings: of one column, newest run first, or of a source, the " +
                    "latest per column, highest score first.")
    static final class Findings implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @ArgGroup(multiplicity = "1") Target target;
        @Option(names = "--domain",
                description = "Only this domain code, for example email_address") String domain;
        @Option(names = "--min-score",
                description = "Only findings with at least this score") BigDecimal minScore;
        @Option(names = "--limit", defaultValue = "500") int limit;
        @Option(names = "--offset", defaultValue = "0") int offset;

        static final class Target {
            @Option(names = "--source", description = "Source name") String source;
            @Option(names = "--id", description = "Column ID") UUID id;
        }

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            if (target.id != null) {
                print(spec, indexer.queries.findings(target.id).orElseThrow(() ->
                        new StoreException("NOT_FOUND", "Object not found")));
            } else {
                print(spec, indexer.queries.sourceFindings(
                        source(indexer, target.source).id(), domain, minScore,
                        Math.max(1, limit), Math.max(0, offset)));
            }
            return 0;
        }
    }

    // Lists inferred keys and links of one source. Limit and offset are clamped the same way as in
    // the other listing commands.
    @Command(name = "inferred",
            description = "List the inferred keys and links of a source with the verdict and " +
                    "measurements of their last check.")
    static final class Inferred implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true, description = "Source name") String source;
        @Option(names = "--kind", description = "KEY or LINK; both when absent") String kind;
        @Option(names = "--all", description = "Include removed ones") boolean all;
        @Option(names = "--limit", defaultValue = "500") int limit;
        @Option(names = "--offset", defaultValue = "0") int offset;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            // Maps the user's words to the object kinds that the query expects: "key" gives UK and
            // "link" gives FK. Any other value fails as a parameter error naming the allowed
            // choices.
            String type = kind == null ? null : switch (kind.toUpperCase(Locale.ROOT)) {
                case "KEY" -> "UK";
                case "LINK" -> "FK";
                default -> throw new CommandLine.ParameterException(spec.commandLine(),
                        "--kind must be KEY or LINK");
            };
            print(spec, indexer.queries.inferred(
                    source(indexer, source).id(), type, all,
                    Math.max(1, limit), Math.max(0, offset)));
            return 0;
        }
    }

    // Lists sequences and auto-increment columns. --all includes removed ones, and limit and
    // offset are clamped to at least 1 and 0.
    @Command(name = "sequences",
            description = "List the sequences and auto-increment columns of a source with the " +
                    "columns they feed and their newest next value.")
    static final class Sequences implements Callable<Integer> {
        @ParentCommand Cli cli;
        @Spec CommandSpec spec;
        @Option(names = "--source", required = true, description = "Source name") String source;
        @Option(names = "--all", description = "Include removed ones") boolean all;
        @Option(names = "--limit", defaultValue = "500") int limit;
        @Option(names = "--offset", defaultValue = "0") int offset;

        @Override
        public Integer call() {
            Indexer indexer = cli.indexer();
            print(spec, indexer.queries.sequences(
                    source(indexer, source).id(), all,
                    Math.max(1, limit), Math.max(0, offset)));
            return 0;
        }
    }

    // Has no parent field and never calls indexer(), so it runs without starting Spring or
    // touching the catalog.
    @Command(name = "domains",
            description = "List the classifier domains with the rule set and detector version.")
    static final class Domains implements Callable<Integer> {
        @Spec CommandSpec spec;

        @Override
        public Integer call() {
            // Domains keep the order of Domain.values(). Each domain's type families are given as
            // sorted enum names, and LinkedHashMap keeps the keys in the order they are put.
            var domains = new ArrayList<Map<String, Object>>();
            for (var domain : Domain.values()) {
                var entry = new LinkedHashMap<String, Object>();
                entry.put("code", domain.code());
                entry.put("description", domain.description());
                entry.put("typeFamilies", domain.allowedFamilies().stream()
                        .map(Enum::name).sorted().toList());
                domains.add(entry);
            }
            var result = new LinkedHashMap<String, Object>();
            // These versions are the classifier's; nothing here reads them from Domain.
            result.put("rulesetVersion", Classifier.RULESET_VERSION);
            result.put("detectorVersion", Classifier.DETECTOR_VERSION);
            result.put("domains", domains);
            print(spec, result);
            return 0;
        }
    }

    // Builds the JSON form of a run shared by scan, confirm, resume, cancel and runs.
    // LinkedHashMap keeps the key order and accepts null values, such as finishedAt on a run that
    // has not ended.
    static Map<String, Object> run(RunRecord run) {
        var map = new LinkedHashMap<String, Object>();
        map.put("id", run.id());
        map.put("seq", run.seq());
        map.put("kind", run.kind());
        map.put("status", run.status());
        map.put("scope", run.scope());
        map.put("serverVersion", run.serverVersion());
        map.put("errorCode", run.errorCode());
        map.put("confirmedBy", run.confirmedBy());
        map.put("startedAt", run.startedAt());
        map.put("finishedAt", run.finishedAt());
        map.put("lastRevision", run.lastRevision());
        map.put("progress", run.progress());
        map.put("databaseIdentity", identity(IdentityRecord.of(run)));
        // The stored summary JSON text is parsed into a map so that it prints as a nested object
        // rather than as a quoted string.
        map.put("summary", Json.map(run.summaryJson()));
        return map;
    }

    // Returns null for a missing identity, which prints as JSON null, and otherwise a map with
    // exactly the keys value and exact.
    static Map<String, Object> identity(IdentityRecord identity) {
        if (identity == null) {
            return null;
        }
        var map = new LinkedHashMap<String, Object>();
        map.put("value", identity.value());
        map.put("exact", identity.exact());
        return map;
    }
}
