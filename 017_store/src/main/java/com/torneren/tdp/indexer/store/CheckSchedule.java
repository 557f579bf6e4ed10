package com.torneren.tdp.indexer.store;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Set;

import org.springframework.scheduling.support.CronExpression;

/** Cron handling for schema check schedules. */
public final class CheckSchedule {

	/** Longest schedule accepted for storage. */
	public static final int MAX_LENGTH = 200;

	/**
	 * Statuses of checks that compared the schema against the catalog.
	 */
	private static final Set<String> COMPARED = Set.of("DONE", "PARTIAL");

	private CheckSchedule() {
	}

	/**
	 * Trimmed form for storage, or null for "no schedule".
	 * @throws StoreException INVALID_CHECK_SCHEDULE when the form is not a cron
	 */
	public static String normalize(String schedule) {
		if (schedule == null || schedule.isBlank()) {
			return null;
		}
		var trimmed = schedule.trim();
		// The length is checked after trimming, so surrounding whitespace does not count.
		if (trimmed.length() > MAX_LENGTH) {
			throw invalid();
		}
		parse(trimmed); // validates
		return trimmed;
	}

	/**
	 * Any five- or six-field cron expression or an @-macro; five fields means standard 5-field
	 * cron (seconds forced to 0).
	 * @throws StoreException INVALID_CHECK_SCHEDULE
	 */
	public static CronExpression parse(String schedule) {
		if (schedule == null || schedule.isBlank()) {
			throw invalid();
		}
		String trimmed = schedule.trim();
		String expression = trimmed.startsWith("@")
				|| trimmed.split("\\s+").length != 5 ? trimmed : "0 " + trimmed;
		try {
			return CronExpression.parse(expression);
		}
		catch (IllegalArgumentException e) {
			throw invalid();
		}
	}

	/**
	 * True when the schedule has a fire time in {@code (from, now]}. A schedule that fails to
	 * parse is never due.
	 */
	public static boolean due(String schedule, Instant from, Instant now, ZoneId zone) {
		// An empty window (now not after from) is never due.
		if (schedule == null || schedule.isBlank() || !now.isAfter(from)) {
			return false;
		}
		CronExpression cron;
		try {
			cron = parse(schedule);
		}
		catch (StoreException e) {
			return false;
		}
		// next() returns a time strictly after from, so a fire exactly at from is excluded and one
		// at now is included.
		ZonedDateTime next = cron.next(from.atZone(zone));
		return next != null && !next.toInstant().isAfter(now);
	}

	/**
	 * True when a compared check (DONE or PARTIAL) found differences against the given catalog
	 * revision.
	 */
	public static boolean scanNeeded(SchemaCheckRecord check, Long lastChange) {
		// Differences count only when the check ran against this revision. Two nulls count as
		// equal.
		return check != null && COMPARED.contains(check.status()) && check.differs()
				&& Objects.equals(check.catalogRevision(), lastChange);
	}

	private static StoreException invalid() {
		return new StoreException("INVALID_CHECK_SCHEDULE",
				"The check schedule must be a cron expression with five or six fields");
	}
}
