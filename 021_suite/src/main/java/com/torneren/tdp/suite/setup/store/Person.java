package com.torneren.tdp.suite.setup.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/** A person known to the suite. */
@Entity
@Table(name = "tdp_person")
public class Person {

	/** The person's identity subject. */
	@Id
	@Column(name = "subject", length = 400, nullable = false)
	public String subject;

	/** Name shown for this person. */
	@Column(name = "display_name", length = 200, nullable = false)
	public String displayName;

	/** When this person was last seen. */
	@Column(name = "seen_at", nullable = false)
	public Instant seenAt;

}
