/*
 * Opens a small non-web Spring context over a database to keep the first-run installation record,
 * known people and launcher service events. The constructor configures a datasource, JPA and
 * Liquibase through default properties, starts the context and takes three repositories and a
 * transaction manager from it. General changes run through one transaction template, and event
 * writes and reads run through a second template on the same manager with a five-second timeout.
 * `initialize` creates or verifies the single installation row, which `read` and `update` later
 * expect to exist. `close` is the only place the context is shut down, because no shutdown hook is
 * registered.
 */
package com.torneren.tdp.suite;

import com.torneren.tdp.suite.setup.store.Installation;
import com.torneren.tdp.suite.setup.store.Installations;
import com.torneren.tdp.suite.setup.store.People;
import com.torneren.tdp.suite.setup.store.Person;
import com.torneren.tdp.suite.setup.store.ServiceEvent;
import com.torneren.tdp.suite.setup.store.ServiceEvents;
import com.torneren.tdp.suite.setup.store.SetupPersistence;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/// Durable access to first-run setup state, people and service events.
public final class SetupStore implements AutoCloseable {
    /**
     * Owns the datasource and repositories below; they are only usable until `close`.
     */
    private final ConfigurableApplicationContext context;
    private final Installations records;

    private final People people;
    private final ServiceEvents serviceEvents;
    private final TransactionTemplate transactions;
    /**
     * Separate from `transactions` only so that its timeout applies to service-event work alone.
     */
    private final TransactionTemplate eventTransactions;

    /**
     * The "suite" component picks the account, the password (read from the file or derived) and
     * the schema name that the engine's dictionary form turns into the configured schema.
     */
    public SetupStore(Settings settings, Credentials keys) throws IOException {
        this(settings.url(), settings.account("suite"), settings.connectionPassword(keys, "suite"),
                settings.engine().dictionaryName(settings.schema("suite")));
    }

    public SetupStore(String url, String user, String password, String schema) {
        var application = new SpringApplication(SetupPersistence.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        // With the hook disabled, the context and its connection pool stay open until `close` is
        // called.
        application.setRegisterShutdownHook(false);
        application.setLogStartupInfo(false);
        application.setDefaultProperties(configuration(url, user, password, schema));
        // The context is started with the properties from `configuration`, and its beans are
        // looked up right after.
        context = application.run();
        records = context.getBean(Installations.class);
        people = context.getBean(People.class);
        serviceEvents = context.getBean(ServiceEvents.class);
        transactions = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
        eventTransactions = new TransactionTemplate(transactions.getTransactionManager());
        // Timeouts are in seconds, so each event transaction is limited to five seconds.
        eventTransactions.setTimeout(5);
    }

    /**
     * In one transaction this looks at the newest start or stop event. If it is a start, the
     * launcher that wrote it never recorded a stop, so an unclean-stop event carrying that
     * launcher's id is saved before the new start. If the newest is a stop, or there is none, only
     * the new start is saved.
     */
    void startLauncher(ServiceEvent started) {
        eventTransactions.executeWithoutResult(status -> {
            serviceEvents.findFirstByKindInOrderByIdDesc(
                    List.of(ServiceEvent.Kind.SUITE_STARTED, ServiceEvent.Kind.SUITE_STOPPED))
                    .filter(event -> event.kind == ServiceEvent.Kind.SUITE_STARTED)
                    .ifPresent(owner -> serviceEvents.save(new ServiceEvent(
                            owner.launcherId, ServiceEvent.Kind.SUITE_UNCLEAN_STOP, null, null, null, null)));
            serviceEvents.save(started);
        });
    }

    void saveServiceEvent(ServiceEvent event) {
        eventTransactions.executeWithoutResult(status -> serviceEvents.save(event));
    }

    /**
     * Returns at most 50 events, newest first by id.
     */
    public List<ServiceEvent> recentServiceEvents() {
        return eventTransactions.execute(status -> serviceEvents.findTop50ByOrderByIdDesc());
    }
    /**
     * The same schema goes to the connection pool, Hibernate's default schema and Liquibase, so
     * migrations, validation and queries all target one schema. The pool is capped at two
     * connections.
     */
    static Map<String, Object> configuration(String url, String user, String password, String schema) {
        var properties = new HashMap<String, Object>();
        properties.put("spring.config.name", "setup-store");
        properties.put("spring.main.banner-mode", "off");
        properties.put("spring.datasource.url", url);
        properties.put("spring.datasource.username", user);
        properties.put("spring.datasource.password", password);
        properties.put("spring.datasource.hikari.schema", schema);
        properties.put("spring.datasource.hikari.maximum-pool-size", "2");
        var engine = DatabaseEngine.of(url);
        // The property key comes from the engine, and the value "tdp" is the same for every
        // engine.
        properties.put("spring.datasource.hikari.data-source-properties["
                + engine.applicationNameProperty() + "]", "tdp");
        // Only Oracle URLs get these driver properties: server DN matching plus connect and read
        // timeouts.
        if (engine == DatabaseEngine.ORACLE) {
            properties.put("spring.datasource.hikari.data-source-properties[oracle.net.ssl_server_dn_match]",
                    "true");
            properties.put("spring.datasource.hikari.data-source-properties[oracle.net.CONNECT_TIMEOUT]",
                    "10000");
            properties.put("spring.datasource.hikari.data-source-properties[oracle.jdbc.ReadTimeout]",
                    "15000");
        }
        // Hibernate only checks the mapped tables against the schema and never alters them.
        properties.put("spring.jpa.hibernate.ddl-auto", "validate");
        properties.put("spring.jpa.open-in-view", "false");
        properties.put("spring.jpa.properties.hibernate.default_schema", schema);
        properties.put("spring.jpa.properties.hibernate.jdbc.batch_size", "25");
        properties.put("spring.liquibase.change-log", "classpath:db/changelog/tdp-suite.yaml");
        properties.put("spring.liquibase.default-schema", schema);
        // Custom changelog table names keep this store's migration history apart from other
        // Liquibase tables in the same schema.
        properties.put("spring.liquibase.database-change-log-table", "tdp_schema_changelog");
        properties.put("spring.liquibase.database-change-log-lock-table", "tdp_schema_changelog_lock");
        properties.put("logging.level.root", "WARN");
        return properties;
    }
    /// Verifies, or creates exactly once, the installation bound to this master key.
    public Installation initialize(Settings settings) throws Exception {
        // The fingerprint is taken from the master-key file outside the transaction. Demo sign-in
        // takes precedence over Keycloak, and with neither flag the provider is Entra.
        var fingerprint = InstallationKeys.fingerprint(settings.secrets().bytes(settings.masterKey()));
        var provider = settings.demoIdentity() ? Installation.Provider.DEMO
                : settings.identityEnabled() ? Installation.Provider.KEYCLOAK : Installation.Provider.ENTRA;
        return transactions.execute(status -> {
            // The installation is a single row with id "installation"; it is built and flushed
            // only when absent, so a second call finds the saved row.
            var record = records.findById("installation").orElseGet(() -> {
                var value = new Installation();
                value.provider = provider;
                value.singleSchema = settings.singleSchema();
                value.masterFingerprint = fingerprint;
                value.issuer = settings.options().get("TDP_LOGIN_ISSUER");
                value.workbench = settings.options().get("TDP_WORKBENCH_URL");
                value.initialAdminName = settings.demoIdentity()
                        ? "admin"
                        : settings.options().getOrDefault("TDP_IDENTITY_ADMIN_USERNAME", "initial-admin");
                // Only demo installations start in the restart-required phase; the others keep the
                // phase that `Installation` sets by default.
                if (provider == Installation.Provider.DEMO) {
                    value.phase = Installation.Phase.RESTART_REQUIRED;
                }
                value.createdAt = Instant.now();
                value.updatedAt = value.createdAt;
                return records.saveAndFlush(value);
            });
            // The checks below also run on a just-created row, where they pass because its values
            // came from the same settings.
            if (record.singleSchema != settings.singleSchema()) {
                throw new IllegalStateException("The database uses a different Suite storage layout");
            }
            if (record.provider != provider) {
                throw new IllegalStateException("The saved provider differs from the deployment; restore the installation's provider selection");
            }
            // Only demo installations must keep their saved issuer and Workbench addresses;
            // `Objects.equals` makes two absent values match.
            if (provider == Installation.Provider.DEMO
                    && (!Objects.equals(record.issuer, settings.options().get("TDP_LOGIN_ISSUER"))
                    || !Objects.equals(record.workbench, settings.options().get("TDP_WORKBENCH_URL")))) {
                throw new IllegalStateException("Restore the demo's original Workbench and issuer addresses");
            }
            // A different master key gives a different fingerprint, so the saved installation is
            // refused.
            if (!fingerprint.equals(record.masterFingerprint)) {
                throw new IllegalStateException("The saved installation requires its original master key");
            }
            return record;
        });
    }

    /**
     * Used outside `initialize`, so it throws if the row was never created.
     */
    public Installation read() {
        return records.findById("installation").orElseThrow(() ->
                new IllegalStateException("Installation state is missing; restore the application database"));
    }

    /// Applies one setup change inside a transaction.
    public Installation update(Function<Installation, Installation> change) {
        // The row is read inside the same transaction. The function may change and return the same
        // instance or another one, and whichever it returns gets the new timestamp and is saved.
        return transactions.execute(status -> {
            var value = change.apply(read());
            value.updatedAt = Instant.now();
            return records.saveAndFlush(value);
        });
    }

    /// Writes the display name only when it is new or has changed.
    public void rememberPerson(String subject, String displayName) {
        // If the stored name already equals the new one, nothing is written and `seenAt` is not
        // refreshed.
        transactions.executeWithoutResult(status -> {
            var person = people.findById(subject).orElse(null);
            if (person != null && person.displayName.equals(displayName)) {
                return;
            }
            if (person == null) {
                person = new Person();
                person.subject = subject;
            }
            person.displayName = displayName;
            person.seenAt = Instant.now();
            people.saveAndFlush(person);
        });
    }

    public List<Person> people() {
        return people.findAll();
    }

    /// Overlays the saved installation's login settings onto the launch options.
    public static Map<String, String> options(Settings settings, Installation record) {
        // Saved values override the launch options only when they are non-null; absent ones leave
        // the options unchanged.
        var result = new HashMap<>(settings.options());
        if (record.issuer != null) {
            result.put("TDP_LOGIN_ISSUER", record.issuer);
        }
        if (record.workbench != null) {
            result.put("TDP_WORKBENCH_URL", record.workbench);
        }
        if (record.initialAdminName != null) {
            result.put("TDP_IDENTITY_ADMIN_USERNAME", record.initialAdminName);
        }
        if (record.provider == Installation.Provider.ENTRA && record.applicationClientId != null) {
            var api = "api://" + record.applicationClientId + "/access_as_user";
            result.put("TDP_LOGIN_CLIENT_ID", record.applicationClientId);
            result.put("TDP_LOGIN_JOBS_CLIENT_ID", record.jobsClientId);
            result.put("TDP_LOGIN_AUDIENCE", record.applicationClientId);
            result.put("TDP_LOGIN_USER_CLAIM", "oid");
            result.put("TDP_LOGIN_ROLES_CLAIM", "roles");
            result.put("TDP_LOGIN_SCOPES", "openid profile offline_access " + api);
            result.put("TDP_LOGIN_JOB_SCOPE", "api://" + record.applicationClientId + "/.default");
        }
        return Map.copyOf(result);
    }

    @Override
    public void close() {
        // Closing the context ends its connection pool, so the repositories can't be used
        // afterwards.
        context.close();
    }

}
