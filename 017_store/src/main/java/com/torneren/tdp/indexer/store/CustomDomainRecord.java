/*
 * Snapshot of one stored custom domain, copied field by field from the entity.
 */
package com.torneren.tdp.indexer.store;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** A configured custom domain. */
public record CustomDomainRecord(UUID id, String code, String name, String columnPattern,
		String tablePattern, String valuePattern, BigDecimal minMatchRate, String status,
		long version, Instant createdAt, Instant updatedAt, String updatedBy) {

	/** Whether the domain is active. */
	public boolean active() {
		// The constant-first equals returns false for a null status.
		return "ACTIVE".equals(status);
	}

}
