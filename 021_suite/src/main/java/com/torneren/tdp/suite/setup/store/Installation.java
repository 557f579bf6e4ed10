/*
 * JPA entity holding one installation row for the whole database, keyed by a fixed id string. A
 * version column guards against concurrent overwrites. Other columns hold the provider, the setup
 * phase, issuer and client settings and timestamps.
 */
package com.torneren.tdp.suite.setup.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;

@Entity
@Table(name = "tdp_installation")
public class Installation {

	/** Singleton row — one installation per database. */
	@Id
	@Column(name = "installation_id", length = 32, nullable = false)
	public String id = "installation";

	/** Optimistic-concurrency guard. */
	@Version
	@Column(name = "revision", nullable = false)
	public long revision;

	/**
	 * Stored by constant name, so renaming a Provider constant breaks mapping of existing rows;
	 * the longest name, KEYCLOAK at 8 characters, fits the 16-character column.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "provider", length = 16, nullable = false)
	public Provider provider;

	/**
	 * New rows start in NEW; the phase is stored by name, and the longest, RESTART_REQUIRED at 16
	 * characters, fits the 24-character column.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "phase", length = 24, nullable = false)
	public Phase phase = Phase.NEW;

	@Column(name = "issuer_url", length = 1000)
	public String issuer;

	@Column(name = "workbench_url", length = 1000)
	public String workbench;

	@Column(name = "application_client_id", length = 200)
	public String applicationClientId;

	@Column(name = "jobs_client_id", length = 200)
	public String jobsClientId;

	@Column(name = "initial_admin_name", length = 200)
	public String initialAdminName;

	/**
	 * Declared non-null with at most 64 characters, unlike the optional URL and client-id columns
	 * above it.
	 */
	@Column(name = "master_fingerprint", length = 64, nullable = false)
	public String masterFingerprint;

	@Column(name = "single_schema", nullable = false)
	public boolean singleSchema;

	@Column(name = "created_at", nullable = false)
	public Instant createdAt;

	@Column(name = "updated_at", nullable = false)
	public Instant updatedAt;

	/** Who completed the setup. */
	@Column(name = "completed_by", length = 400)
	public String completedBy;

	public enum Provider {
		KEYCLOAK, ENTRA, DEMO
	}

	public enum Phase {
		NEW,
		RESTART_REQUIRED,
		VERIFY_SIGN_IN,
		ACTIVE
	}

}
