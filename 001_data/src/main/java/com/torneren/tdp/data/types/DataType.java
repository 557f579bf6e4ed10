/*
 * Holds a validated type code made of a lowercase main type and an uppercase subtype, with an
 * ordering and a lookup of its TypeGroup.
 */
package com.torneren.tdp.data.types;

import java.util.Objects;
import java.util.regex.Pattern;

public record DataType(
		String mainType,
		String subType
	) implements Comparable<DataType> {

	private static final Pattern MAINTYPE_FORMAT = Pattern.compile("[a-z][a-z0-9_]{0,99}");
	private static final Pattern SUBTYPE_FORMAT = Pattern.compile("[A-Z][A-Z0-9_]{0,99}");

	public DataType {
		Objects.requireNonNull(mainType, "mainType");
		Objects.requireNonNull(subType, "subType");

		if (!MAINTYPE_FORMAT.matcher(mainType).matches() || !SUBTYPE_FORMAT.matcher(subType).matches())
			throw new IllegalArgumentException("Invalid type code");
	}

	@Override
	public int compareTo(DataType other) {
		int main = mainType.compareTo(other.mainType);
		// Main type decides first, so (date, Z) sorts before (email, A); subtype only breaks ties.
		return main == 0 ? subType.compareTo(other.subType) : main;
	}

	public TypeGroup parentGroup() {
		return TypeGroup.forMainType(mainType);
	}
}
