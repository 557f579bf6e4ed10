/*
 * Spring Boot binds the tdp.relationship properties into the check row count and check timeout.
 */
package com.torneren.tdp.indexer.app.core;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("tdp.relationship")
public record RelationshipSettings(
        int checkRows,
        Duration checkTimeout) {
}
