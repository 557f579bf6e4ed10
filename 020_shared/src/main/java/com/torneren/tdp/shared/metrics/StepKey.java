/*
 * Every StepKey variant is built through the compact constructor, so each passes its checks. of
 * starts from a domain and a step, and part, schema, table, link, object and withoutObject each
 * copy the key with one aspect replaced. Codes must pass MetricCodes, a part must pass the part
 * pattern, and an object name must be non-empty, free of control characters and at most 512 code
 * points long.
 */
package com.torneren.tdp.shared.metrics;

import java.util.UUID;

/// Identifies a step; an object step carries the object's kind with its ID,
/// its name, or both.
public record StepKey(
	String domain,
	String step,
	String part,
	ObjectKind objectKind,
	UUID objectId,
	String objectName) {

	public StepKey {
		MetricCodes.requireCode(domain);
		MetricCodes.requireCode(step);
		if (part != null && !MetricCodes.validPart(part)) {
			throw new IllegalArgumentException("Invalid metric part");
		}
		// Kind must be present exactly when an ID or a name is: a TABLE kind with neither fails,
		// and so does an ID without a kind.
		if ((objectKind != null) != (objectId != null || objectName != null)) {
			throw new IllegalArgumentException("A metric object requires a kind and an ID or name");
		}
		// Code points are counted, not chars, so a name of 512 characters outside the BMP passes
		// even though its length is 1024.
		if (objectName != null && (objectName.isEmpty()
			|| objectName.codePointCount(0, objectName.length()) > 512
			|| objectName.codePoints().anyMatch(Character::isISOControl))) {
			throw new IllegalArgumentException("Invalid metric object name");
		}
	}

	public static StepKey of(String domain, String step) {
		return new StepKey(domain, step, null, null, null, null);
	}

	public StepKey part(String code) {
		return new StepKey(domain, step, code, objectKind, objectId, objectName);
	}

	/**
	 * With no UUID, a schema key depends on the name, so schema(null) fails in the constructor.
	 */
	public StepKey schema(String name) {
		return object(ObjectKind.SCHEMA, null, name);
	}

	public StepKey table(UUID id, String name) {
		return object(ObjectKind.TABLE, id, name);
	}

	public StepKey link(UUID id, String name) {
		return object(ObjectKind.LINK, id, name);
	}

	public StepKey object(ObjectKind kind, UUID id, String name) {
		return new StepKey(domain, step, part, kind, id, name);
	}

	public StepKey withoutObject() {
		return new StepKey(domain, step, part, null, null, null);
	}
}
