/*
 * Repository for service events, with two extra lookups that sort newest-first by descending id.
 */
package com.torneren.tdp.suite.setup.store;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceEvents extends JpaRepository<ServiceEvent, Long> {

	/**
	 * Returns the latest event whose kind is in the given set, or empty if none match.
	 */
	Optional<ServiceEvent> findFirstByKindInOrderByIdDesc(Collection<ServiceEvent.Kind> kinds);

	/** The 50 most recent events, newest first. */
	List<ServiceEvent> findTop50ByOrderByIdDesc();

}
