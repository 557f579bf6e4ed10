package com.torneren.tdp.suite.setup.store;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Configuration for the JPA entities and repositories of this package.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EntityScan(basePackageClasses = Installation.class)
@EnableJpaRepositories(basePackageClasses = Installations.class)
public class SetupPersistence {}
