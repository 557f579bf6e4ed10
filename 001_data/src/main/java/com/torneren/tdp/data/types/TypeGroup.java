/*
 * Names a group of main types; each main type gets its own group except two that share a fixed
 * business group.
 */
package com.torneren.tdp.data.types;

import java.util.Objects;

public record TypeGroup(
	String code,
	String name
) {

	private static final TypeGroup BUSINESS = new TypeGroup("business_identifiers", "Business identifiers");

	public TypeGroup {
		Objects.requireNonNull(code, "code");
		Objects.requireNonNull(name, "name");

		if (!code.matches("[a-z][a-z0-9_]{0,99}") || name.isBlank())
			throw new IllegalArgumentException("Invalid type group");
	}

	public static TypeGroup forMainType(String mainType) {
		if (mainType.equals("business_identifier") || mainType.equals("vat_number"))
			return BUSINESS;

		String name = mainType.replace('_', ' ');
		// Turns underscores into spaces and capitalises the first letter, so tax_code gives a
		// group named Tax code.
		return new TypeGroup(mainType, Character.toUpperCase(name.charAt(0)) + name.substring(1));
	}
}
