/*
 * Spring configuration for the indexer store: scans this package and the entity package, binds
 * ValueSettings and RetentionSettings, and declares the dialect, value store and metric beans. A
 * static post-processor catches the SpringLiquibase bean before it initializes and creates its
 * schemas on a pooled connection. It stops startup when that connection works in a schema other
 * than the default one. Hibernate batching and Envers audit settings reach JPA through a
 * properties customizer.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.DbObject;
import com.torneren.tdp.indexer.store.jpa.MetricRunRepository;
import com.torneren.tdp.indexer.store.jpa.MetricStepRepository;

import jakarta.persistence.EntityManager;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/** Wires the indexer store: its Liquibase schema and Hibernate setup. */
@Configuration(proxyBeanMethods = false)
@ComponentScan(basePackageClasses = StoreConfiguration.class)
@EnableConfigurationProperties({ValueSettings.class, RetentionSettings.class})
@EntityScan(basePackageClasses = DbObject.class)
@EnableJpaRepositories(basePackageClasses = DbObject.class)
public class StoreConfiguration {

  // Used both as the JDBC batch size and as Hibernate's default batch fetch size in
  // HIBERNATE_SETTINGS.
  public static final int BATCH_SIZE = 500;

  public static final String CATALOG_SCHEMA = "tdp.catalog.schema";

  /** Hibernate batching and Envers audit settings of the store. */
  public static final Map<String, Object> HIBERNATE_SETTINGS = Map.ofEntries(
      Map.entry("hibernate.jdbc.batch_size", BATCH_SIZE),
      Map.entry("hibernate.order_inserts", true),
      Map.entry("hibernate.order_updates", true),
      Map.entry("hibernate.default_batch_fetch_size", BATCH_SIZE),
      Map.entry("org.hibernate.envers.audit_table_suffix", "_aud"),
      Map.entry("org.hibernate.envers.revision_field_name", "rev"),
      Map.entry("org.hibernate.envers.revision_type_field_name", "revtype"),
      Map.entry("org.hibernate.envers.audit_strategy",
          "org.hibernate.envers.strategy.internal.ValidityAuditStrategy"),
      Map.entry("org.hibernate.envers.audit_strategy_validity_end_rev_field_name", "revend"),
      Map.entry("org.hibernate.envers.do_not_audit_optimistic_locking_field", false));

  // Declared static so Spring can create the post-processor early, before this configuration
  // instance exists, and apply it to the Liquibase bean.
  @Bean
  static BeanPostProcessor tdpCatalogSchemaCreator() {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessBeforeInitialization(Object bean, String name) {
        // Runs before SpringLiquibase's initialization, which applies the changelog, so the
        // schemas exist before any migration. Every other bean is returned untouched.
        if (bean instanceof SpringLiquibase liquibase) {
          prepareSchemas(liquibase);
        }
        return bean;
      }
    };
  }

  /** The one configured identifier shape shared by every catalog schema setting. */
  static String schemaName(String setting, String name) {
    // Delegates to StoreDialect.identifier. A name passes only if it matches
    // [a-z_][a-z0-9_]{0,62}: "tdp_values" passes, while "TDP" or null throws
    // IllegalArgumentException naming the setting.
    return StoreDialect.identifier(setting, name);
  }

  private static void prepareSchemas(SpringLiquibase liquibase) {
    // The default schema is required, since a null value fails the identifier check and aborts
    // startup.
    var schema = schemaName("spring.liquibase.default-schema", liquibase.getDefaultSchema());
    // The ordered set drops the Liquibase schema when it equals the default one and prepares the
    // default schema first.
    var schemas = new LinkedHashSet<String>();
    schemas.add(schema);
    if (liquibase.getLiquibaseSchema() != null) {
      schemas.add(schemaName("spring.liquibase.liquibase-schema", liquibase.getLiquibaseSchema()));
    }
    try (var connection = liquibase.getDataSource().getConnection()) {
      // Chosen from the JDBC product name; anything other than PostgreSQL or Oracle throws
      // IllegalStateException.
      var dialect = StoreDialect.of(connection);
      for (var name : schemas) {
        dialect.prepareSchema(connection, name);
      }
      // The comparison uses the dictionary spelling on both sides, because currentSchema reports
      // the name as the database dictionary spells it.
      var current = dialect.currentSchema(connection);
      // Refuse a connection that works in another schema than the catalog schema just prepared.
      if (!dialect.dictionaryName(schema).equals(current)) {
        throw new IllegalStateException("The catalog connection works in schema "
            + current + ", not in " + schema
            + ": set spring.datasource.hikari.schema to the catalog schema");
      }
    } catch (SQLException e) {
      // Wrapping the SQLException in an unchecked exception makes the context fail to start.
      throw new IllegalStateException("Cannot prepare the catalog schema", e);
    }
  }

  @Bean
  StoreDialect storeDialect(DataSource dataSource) {
    // Opens one pooled connection at bean creation to read the product name.
    return StoreDialect.of(dataSource);
  }

  @Bean
  CatalogDialect catalogDialect(DataSource dataSource) {
    return CatalogDialect.of(dataSource);
  }

  @Bean(destroyMethod = "close")
  ValueStore valueStore(ValueSettings settings, JdbcTemplate catalog, CatalogDialect dialect) {
    // Spring calls ValueStore.close when the context shuts down, as named in destroyMethod.
    return new ValueStore(settings, catalog, dialect);
  }

  @Bean
  MetricRecords metricRecords(
      EntityManager em,
      PlatformTransactionManager transactions,
      MetricRunRepository runs,
      MetricStepRepository steps) {
    return new MetricRecords(em, transactions, runs, steps);
  }

  @Bean
  HibernatePropertiesCustomizer tdpStoreHibernateSettings() {
    // putAll replaces any same-named entries already in the Hibernate property map when this
    // customizer runs.
    return properties -> properties.putAll(HIBERNATE_SETTINGS);
  }

}
