/*
 * Parses JSON text into unmodifiable maps that keep key order, unmodifiable lists, strings,
 * BigInteger or BigDecimal numbers, Boolean and null, or, in checking mode, only decides whether
 * text is in canonical form. Both modes share one recursive descent: document calls value, which
 * dispatches on the first character to object, array, string, number or word, and all of them
 * advance the shared offset at through current, peek and expect. In checking mode nothing is
 * built, and the parser rejects whitespace outside strings, slash escapes, needless unicode
 * escapes, non-integers and unsorted or repeated keys. Input can also come from a Reader that is
 * read in blocks.
 */
package com.torneren.tdp.shared.json;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// The shared JSON reader. Duplicate object keys are rejected.
public final class JsonText {

	// A hostile document cannot drive the recursive reader into its stack.
	private static final int MAX_DEPTH = 256;
	/**
	 * Indexed by a digit's value, it gives the lowercase form that unicodeEscape compares each hex
	 * digit with; digit 10 yields 'a'.
	 */
	private static final String HEX = "0123456789abcdef";

	private final String text;
	private final boolean checkingCanonical;
	private final Reader reader;
	/**
	 * Holds the chars from offset bufferStart up to bufferStart + bufferSize; older chars are
	 * gone, so stream mode never looks back.
	 */
	private final char[] buffer;
	/**
	 * Reused for every decoded key in stream mode, where there is no text to cut substrings from;
	 * each string call clears it first.
	 */
	private final StringBuilder decodedKey;
	private int bufferStart;
	/**
	 * Count of chars in buffer, or -1 once the Reader has ended; starting at 0 with at also 0
	 * makes the first current call read.
	 */
	private int bufferSize;
	/**
	 * Offset of the next unread char from the start of the input in both modes; fail reports it.
	 */
	private int at;

	private JsonText(String text, boolean canonical) {
		this.text = text;
		checkingCanonical = canonical;
		reader = null;
		buffer = null;
		decodedKey = null;
	}

	/**
	 * Stream mode is always canonical, so string decodes into decodedKey and number returns before
	 * cutting text, the two places that would need the whole input.
	 */
	private JsonText(Reader input) {
		text = null;
		checkingCanonical = true;
		reader = input;
		buffer = new char[8192];
		decodedKey = new StringBuilder();
	}

	public static Object parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("JSON text is missing");
		}
		return new JsonText(text, false).document();
	}

	/// Checks the canonical form without building the decoded document.
	static boolean isCanonical(String text) {
		try {
			new JsonText(text, true).document();
			return true;
		} catch (IllegalArgumentException failed) {
			return false;
		}
	}

	/// Streaming form of the canonical check.
	static boolean isCanonical(Reader reader) throws IOException {
		try {
			new JsonText(reader).document();
			return true;
		} catch (IllegalArgumentException invalid) {
			return false;
		} catch (UncheckedIOException failure) {
			// current wraps read failures in UncheckedIOException, and unwrapping here hands
			// callers the IOException instead of a false result.
			throw failure.getCause();
		}
	}

	private Object document() {
		space();
		var value = value(0);
		space();
		if (current() != -1) {
			throw fail("Unexpected text after the JSON value");
		}
		return value;
	}

	public static Map<String, Object> object(String text) {
		if (parse(text) instanceof Map<?, ?> map) {
			return (Map<String, Object>)map;
		}
		throw new IllegalArgumentException("The JSON text is not an object");
	}

	private Object value(int depth) {
		// depth counts the containers around a value, so a value inside 256 nested arrays passes
		// and one inside 257 fails.
		if (depth > MAX_DEPTH) {
			throw fail("JSON nesting is too deep");
		}
		int c = current();
		if (c == -1) {
			throw fail("JSON ends early");
		}
		return switch (c) {
			case '{' -> object(depth);
			case '[' -> array(depth);
			case '"' -> string(!checkingCanonical);
			case 't' -> word("true", Boolean.TRUE);
			case 'f' -> word("false", Boolean.FALSE);
			case 'n' -> word("null", null);
			default -> {
				if (c != '-' && (c < '0' || c > '9')) {
					throw fail("Unexpected character");
				}
				yield number();
			}
		};
	}

	private Map<String, Object> object(int depth) {
		at++;
		// Canonicality has no document, so the verifier skips the tree it cannot receive.
		LinkedHashMap<String, Object> map = checkingCanonical ? null : new LinkedHashMap<>();
		String previous = null;
		space();
		if (peek('}')) {
			at++;
			return map == null ? null : Collections.unmodifiableMap(map);
		}
		while (true) {
			space();
			if (!peek('"')) {
				throw fail("An object key must be a string");
			}
			// Keys are decoded in both modes, because canonical order compares the decoded text.
			var key = string(true);
			space();
			expect(':');
			space();
			if (checkingCanonical) {
				// String.compareTo orders by UTF-16 code units, and >= also rejects equal keys, so
				// canonical mode catches duplicates without a map; "b" followed by "a" fails.
				if (previous != null && previous.compareTo(key) >= 0) {
					throw fail("Object keys are not in canonical order");
				}
				previous = key;
			} else if (map.containsKey(key)) {
				throw fail("Duplicate object key " + key);
			}
			var item = value(depth + 1);
			if (map != null) {
				map.put(key, item);
			}
			space();
			if (peek(',')) {
				at++;
			} else {
				expect('}');
				return map == null ? null : Collections.unmodifiableMap(map);
			}
		}
	}

	private List<Object> array(int depth) {
		at++;
		// Canonicality has no document, so the verifier skips the tree it cannot receive.
		ArrayList<Object> list = checkingCanonical ? null : new ArrayList<>();
		space();
		if (peek(']')) {
			at++;
			return list == null ? null : Collections.unmodifiableList(list);
		}
		while (true) {
			space();
			var item = value(depth + 1);
			if (list != null) {
				list.add(item);
			}
			space();
			if (peek(',')) {
				at++;
			} else {
				expect(']');
				return list == null ? null : Collections.unmodifiableList(list);
			}
		}
	}

	/// Without decoding, the string is scanned with the same rules and null is returned.
	private String string(boolean decode) {
		expect('"');
		var start = at;
		// Most keys have no escape, so a copy happens only when one appears.
		var decoded = decode ? decodedKey : null;
		if (decoded != null) {
			decoded.setLength(0);
		}
		while (true) {
			int current = current();
			if (current == -1) {
				throw fail("A string is not closed");
			}
			char c = (char)current;
			at++;
			if (c == '"') {
				if (!decode) {
					return null;
				}
				return decoded == null ? text.substring(start, at - 1) : decoded.toString();
			}
			if (c < 0x20) {
				throw fail("A string holds a control character");
			}
			if (c == '\\') {
				if (decode && decoded == null) {
					// The copy covers the text before the backslash: for ab\n, start is at 'a' and
					// at - 1 is the backslash, so "ab" is copied and the newline is appended next.
					decoded = new StringBuilder().append(text, start, at - 1);
				}
				c = escape();
			}
			if (decoded != null) {
				decoded.append(c);
			}
		}
	}

	private char escape() {
		int escape = current();
		if (escape == -1) {
			throw fail("A string ends in an escape");
		}
		at++;
		return switch (escape) {
			case '"' -> '"';
			case '\\' -> '\\';
			case '/' -> {
				if (checkingCanonical) {
					throw fail("Unnecessary slash escape");
				}
				yield '/';
			}
			case 'b' -> '\b';
			case 'f' -> '\f';
			case 'n' -> '\n';
			case 'r' -> '\r';
			case 't' -> '\t';
			case 'u' -> unicodeEscape();
			default -> throw fail("Unknown escape");
		};
	}

	private char unicodeEscape() {
		int value = 0;
		// Canonical escapes use lowercase hex digits.
		boolean lowercase = true;
		for (int i = 0; i < 4; i++) {
			int c = current();
			if (c == -1) {
				throw fail("A unicode escape is short");
			}
			int digit = Character.digit(c, 16);
			if (digit == -1) {
				throw fail("A unicode escape is invalid");
			}
			// Any digit that is not lowercase clears the flag: 'A' has value 10, but HEX gives
			// 'a'.
			lowercase &= c == HEX.charAt(digit);
			value = value * 16 + digit;
			at++;
		}
		char c = (char)value;
		// Only control characters without a short escape may use a unicode escape.
		if (checkingCanonical && (!lowercase || c >= 0x20
			|| c == '\b' || c == '\f' || c == '\n' || c == '\r' || c == '\t')) {
			throw fail("Unicode escape is not canonical");
		}
		return c;
	}

	private Object number() {
		var start = at;
		boolean negative = peek('-');
		if (negative) {
			at++;
		}
		// A leading 0 takes no further digits, so in 01 the 1 is left over and fails as unexpected
		// text or a missing separator.
		boolean zero = peek('0');
		if (zero) {
			at++;
		} else {
			digits();
		}
		boolean integer = true;
		if (peek('.')) {
			integer = false;
			at++;
			digits();
		}
		if (peek('e') || peek('E')) {
			integer = false;
			at++;
			if (peek('+') || peek('-')) {
				at++;
			}
			digits();
		}
		if (checkingCanonical) {
			// Canonical numbers are integers, and negative zero is not allowed.
			if (integer && (!negative || !zero)) {
				return null;
			}
			throw fail("Number is not a canonical integer");
		}
		var n = text.substring(start, at);
		// Without a fraction or exponent the number becomes an exact BigInteger, as for 12; 1.5e3
		// becomes a BigDecimal.
		return integer ? new BigInteger(n) : new BigDecimal(n);
	}

	private void digits() {
		var start = at;
		int c = current();
		while (c >= '0' && c <= '9') {
			at++;
			c = current();
		}
		if (at == start) {
			throw fail("A number needs a digit");
		}
	}

	private Object word(String word, Object value) {
		for (int i = 0; i < word.length(); i++) {
			if (!peek(word.charAt(i))) {
				throw fail("Unexpected word");
			}
			at++;
		}
		return value;
	}

	/// The four JSON whitespace characters are the only ones the format allows.
	private void space() {
		for (int c = current(); c != -1; c = current()) {
			if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
				return;
			}
			// Canonical text holds no whitespace outside strings, so even one space between tokens
			// fails.
			if (checkingCanonical) {
				throw fail("Whitespace is outside a string");
			}
			at++;
		}
	}

	private boolean peek(char c) {
		return current() == c;
	}

	private int current() {
		if (reader == null) {
			return at < text.length() ? text.charAt(at) : -1;
		}
		if (bufferSize < 0) {
			return -1;
		}
		// Every buffered char is used, so the block is refilled and bufferStart moves up to at,
		// making buffer index 0 equal offset at.
		if (at == bufferStart + bufferSize) {
			bufferStart = at;
			try {
				// Reading repeats while it returns 0, so a refill always ends with chars or -1.
				do {
					bufferSize = reader.read(buffer);
				} while (bufferSize == 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return bufferSize == -1 ? -1 : buffer[at - bufferStart];
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw fail("Expected '" + c + "'");
		}
		at++;
	}

	/**
	 * Returned rather than thrown, so callers write throw fail(...) and the compiler sees that the
	 * branch ends.
	 */
	private IllegalArgumentException fail(String message) {
		return new IllegalArgumentException(message + " at offset " + at);
	}
}
