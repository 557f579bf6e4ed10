package com.torneren.tdp.shared.metrics;

import java.util.regex.Pattern;

/// Allowlists for the codes that steps, facts and errors carry.
public final class MetricCodes {

	/**
	 * 1 to 40 chars: an uppercase letter, then uppercase letters, digits or underscores.
	 */
	private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_]{0,39}");
	/**
	 * The same shape as a code, but up to 60 chars.
	 */
	private static final Pattern ERROR = Pattern.compile("[A-Z][A-Z0-9_]{0,59}");
	private static final Pattern PART = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 _./{}:*-]{0,119}");

	private MetricCodes() {
	}

	static boolean valid(String value) {
		return value != null && CODE.matcher(value).matches();
	}

	public static String requireCode(String value) {
		if (!valid(value)) {
			throw new IllegalArgumentException("Invalid metric code");
		}
		return value;
	}

	static boolean validPart(String value) {
		// Parts may carry punctuation such as dots, slashes and braces.
		return PART.matcher(value).matches();
	}

	/// An error code outside the allowlist is dropped.
	public static String errorCode(String value) {
		return value == null || !ERROR.matcher(value).matches() ? null : value;
	}

	/// Free text is cut to 200 code points; control characters are replaced
	/// by spaces rather than rejected.
	public static String factCode(String value) {
		// An empty value yields null, not an empty code.
		if (value == null || value.isEmpty()) {
			return null;
		}
		var clean = new StringBuilder();
		// The limit counts code points, so a surrogate pair is never split.
		value.codePoints().limit(200)
			.map(c -> Character.isISOControl(c) ? ' ' : c)
			.forEach(clean::appendCodePoint);
		return clean.toString();
	}
}
