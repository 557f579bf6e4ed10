package com.torneren.tdp.indexer.store;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads the version of the stored catalog schema. */
@Service
@Transactional(readOnly = true)
public class CatalogSchema {

	private final EntityManager em;

	CatalogSchema(EntityManager em) {
		this.em = em;
	}

	/**
	 * Identifier of the newest recorded schema change; {@code null} when no change is recorded.
	 */
	public String version() {
		// Sorting by orderexecuted descending with one result keeps only the newest change.
		List<?> rows = em
			.createNativeQuery("select id from ind_schema_changelog order by orderexecuted desc",
					String.class)
			.setMaxResults(1)
			.getResultList();
		// An empty changelog gives null.
		return rows.isEmpty() ? null : (String) rows.getFirst();
	}

}
