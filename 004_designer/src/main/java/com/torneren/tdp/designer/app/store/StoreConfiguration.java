/*
 * Sets up the designer's JPA store. It scans this package for entities and for repositories,
 * including repositories nested inside other types, imports the designer schema configuration, and
 * builds the MetricRecords bean from the store's shared infrastructure.
 */
package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.schema.DesignerSchemaConfiguration;

import jakarta.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EntityScan(basePackageClasses = StoreConfiguration.class)
@EnableJpaRepositories(basePackageClasses = StoreConfiguration.class, considerNestedRepositories = true)
@Import(DesignerSchemaConfiguration.class)
public class StoreConfiguration {
    /**
     * The batch size is read from Hibernate's JDBC batch_size property and falls back to 50 when
     * that property is not set. It is passed to MetricRecords together with the entity manager,
     * the transaction manager and the run and step repositories.
     */
    @Bean
    MetricRecords metricRecords(EntityManager em, PlatformTransactionManager transactions,
                                Repositories.MetricRuns runs, Repositories.MetricSteps steps,
                                @Value("${spring.jpa.properties.hibernate.jdbc.batch_size:50}") int batchSize) {
        return new MetricRecords(em, transactions, runs, steps, batchSize);
    }
}
