/*
 * Turns a primitive value tree into one fixed JSON text and hashes that text. text and sha256
 * collect the output of write in a StringWriter. textJson and sha256Json first parse with JsonText
 * and then take the same path. write dispatches on the runtime type and recurses through object
 * and array, which call back into write for every member, so a nested tree is written depth first
 * into one Writer. The isCanonical checks go to JsonText unchanged.
 */
package com.torneren.tdp.shared.json;

import com.torneren.tdp.shared.evidence.Sha256;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/// Canonical JSON: object keys sorted by UTF-16 code units, no whitespace, the shortest string
/// escapes, integers only, UTF-8. Equal content always gives the same text, so its SHA-256
/// identifies the content.
///
/// Values are the primitive tree: null, String, Boolean, integers (Byte, Short, Integer, Long,
/// BigInteger), Map with String keys and Collection. Anything else, decimals included, is
/// rejected with an IllegalArgumentException.
public final class CanonicalJson {

	private static final String HEX = "0123456789abcdef";

	private CanonicalJson() {
	}

	/// The canonical text of a value.
	public static String text(Object value) {
		var out = new StringWriter();
		try {
			write(out, value);
		} catch (IOException impossible) {
			// A StringWriter does not throw.
			throw new UncheckedIOException(impossible);
		}
		return out.toString();
	}

	/// The canonical text of a JSON document; duplicate keys and decimals are rejected.
	public static String textJson(String json) {
		return text(JsonText.parse(json));
	}

	public static boolean isCanonical(String json) {
		return JsonText.isCanonical(json);
	}

	public static boolean isCanonical(Reader json) throws IOException {
		return JsonText.isCanonical(json);
	}

	/// Lowercase hex SHA-256 of the UTF-8 canonical text.
	public static String sha256(Object value) {
		return Sha256.hex(text(value));
	}

	/// Lowercase hex SHA-256 of the canonical text of a JSON document.
	public static String sha256Json(String json) {
		return Sha256.hex(textJson(json));
	}

	/// Streams the canonical text of a value.
	public static void write(Writer out, Object value) throws IOException {
		// Booleans and integers print through toString, which gives no plus sign, no leading zeros
		// and no exponent. Float, Double and BigDecimal match no case, so they reach default and
		// throw. An earlier sibling may already have been written to out by then.
		switch (value) {
			case null -> out.write("null");
			case String text -> string(out, text);
			case Boolean bool -> out.write(bool.toString());
			case Integer number -> out.write(number.toString());
			case Long number -> out.write(number.toString());
			case Short number -> out.write(number.toString());
			case Byte number -> out.write(number.toString());
			case BigInteger number -> out.write(number.toString());
			case Map<?, ?> map -> object(out, map);
			case Collection<?> list -> array(out, list);
			default -> throw new IllegalArgumentException(
				"Canonical JSON holds no " + value.getClass().getSimpleName() + " value; integers only");
		}
	}

	private static void object(Writer out, Map<?, ?> map) throws IOException {
		// Keys are copied out and sorted so the caller's map is left untouched. A non-string key
		// throws before the opening brace is written.
		List<String> keys = new ArrayList<>(map.size());
		for (Object key : map.keySet()) {
			if (!(key instanceof String text)) {
				throw new IllegalArgumentException("An object key must be a string");
			}
			keys.add(text);
		}
		// String.compareTo compares UTF-16 code units, the order the contract names.
		keys.sort(null);
		out.write('{');
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				out.write(',');
			}
			string(out, keys.get(i));
			out.write(':');
			// Each value goes back through write, so nested maps get their keys sorted too.
			write(out, map.get(keys.get(i)));
		}
		out.write('}');
	}

	private static void array(Writer out, Collection<?> list) throws IOException {
		out.write('[');
		// A Collection has no index, so this flag places the commas. An empty collection writes
		// [].
		boolean first = true;
		for (Object item : list) {
			if (!first) {
				out.write(',');
			}
			first = false;
			write(out, item);
		}
		out.write(']');
	}

	/// Only the quote, the backslash and control characters are escaped, each in its shortest form.
	private static void string(Writer out, String text) throws IOException {
		out.write('"');
		// start is the first character not yet written, so runs of plain characters are copied
		// with one write call.
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String escape = switch (c) {
				case '"' -> "\\\"";
				case '\\' -> "\\\\";
				case '\b' -> "\\b";
				case '\f' -> "\\f";
				case '\n' -> "\\n";
				case '\r' -> "\\r";
				case '\t' -> "\\t";
				default -> c < 0x20 ? "\\u00" + HEX.charAt(c >> 4) + HEX.charAt(c & 0xf) : null;
			};
			if (escape != null) {
				out.write(text, start, i - start);
				out.write(escape);
				start = i + 1;
			}
		}
		// Writes the rest after the last escape; for a string with no escapes this is the whole
		// text.
		out.write(text, start, text.length() - start);
		out.write('"');
	}
}
