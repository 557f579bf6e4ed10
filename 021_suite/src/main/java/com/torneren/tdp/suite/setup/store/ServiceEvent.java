/*
 * JPA entity for one lifecycle log row, with a sequence-generated id and a timestamp set when the
 * object is built. The service, reason, exit code and attempt fields are optional per row.
 */
package com.torneren.tdp.suite.setup.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * One service-lifecycle event — a child came up, stopped, exited, restarted,
 * or the suite performed a clean or unclean stop. Each row carries the
 * {@code launcherId} it was recorded under.
 */
@Entity
@Table(name = "tdp_service_event")
public class ServiceEvent {

	/**
	 * Stored by name in a 24-character column; the longest, SUITE_UNCLEAN_STOP at 18 characters,
	 * fits, and renaming a constant breaks reading older rows.
	 */
	public enum Kind {
		SUITE_STARTED,
		SUITE_STOPPED,
		SUITE_UNCLEAN_STOP,
		CHILD_EXITED,
		CHILD_STOPPING,
		RESTART_ATTEMPT,
		CHILD_RECOVERED,
		RESTART_DELAYED,
		START_FAILED
	}

	/**
	 * With an allocation size of 1, each insert draws one value from tdp_service_event_seq, so ids
	 * grow as rows are created, and the repository orders newest-first by id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tdp_service_event")
	@SequenceGenerator(name = "tdp_service_event", sequenceName = "tdp_service_event_seq", allocationSize = 1)
	public Long id;

	@Column(name = "launcher_id", length = 36, nullable = false)
	public String launcherId;

	@Column(name = "event_kind", length = 24, nullable = false)
	@Enumerated(EnumType.STRING)
	public Kind kind;

	@Column(name = "occurred_at", nullable = false)
	public Instant occurredAt;

	@Column(name = "service_name", length = 24)
	public String service;

	@Column(name = "reason", length = 80)
	public String reason;

	/**
	 * Boxed types so that rows without an exit code or attempt number store null rather than zero.
	 */
	@Column(name = "exit_code")
	public Integer exitCode;

	@Column(name = "attempt")
	public Integer attempt;

	/**
	 * No-argument constructor JPA uses to build instances when loading rows.
	 */
	public ServiceEvent() {
	}

	public ServiceEvent(String launcherId, Kind kind, String service, String reason,
			Integer exitCode, Integer attempt) {
		this.launcherId = launcherId;
		this.kind = kind;
		// The time is taken when the object is constructed, not when it is saved.
		this.occurredAt = Instant.now();
		this.service = service;
		this.reason = reason;
		this.exitCode = exitCode;
		this.attempt = attempt;
	}

}
