/*
 * Indexes a fixed list of capabilities by exact data type, by main type and by id/version pair,
 * all built once in the constructor and unmodifiable afterwards. Lookups filter one index down to
 * a requested contract class, keep registration order, and return empty lists when nothing
 * matches.
 */
package com.torneren.tdp.data.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class TypeRegistry {

	private final List<TypeCapability> capabilities;
	private final Map<DataType, List<TypeCapability>> byType;
	private final Map<String, List<TypeCapability>> byMainType;
	// keyed by [id, version]
	private final Map<List<String>, TypeCapability> byIdentity;

	/**
	 * Throws IllegalArgumentException on a malformed id or version, a repeated id/version pair, or
	 * an empty type set.
	 */
	public TypeRegistry(List<? extends TypeCapability> capabilities) {
		this.capabilities = List.copyOf(capabilities);
		LinkedHashMap<List<String>, TypeCapability> identities = new LinkedHashMap<>();
		LinkedHashMap<DataType, List<TypeCapability>> index = new LinkedHashMap<>();
		LinkedHashMap<String, List<TypeCapability>> mainIndex = new LinkedHashMap<>();
		for (TypeCapability capability : this.capabilities) {
			String id = Objects.requireNonNull(capability.id(), "capability id");
			String version = Objects.requireNonNull(capability.version(), "capability version");
			if (!id.matches("[a-z][a-z0-9_.-]{0,99}") || !version.matches("[A-Za-z0-9_.-]{1,50}"))
				throw new IllegalArgumentException("Invalid capability identity");
			// putIfAbsent returns the earlier entry for a repeated pair, so the second capability
			// with that identity fails here.
			if (identities.putIfAbsent(List.of(id, version), capability) != null)
				throw new IllegalArgumentException("Duplicate capability: " + id + "/" + version);
			// Set.copyOf throws NullPointerException if the supported types contain null.
			Set<DataType> types = Set.copyOf(capability.supportedTypes());
			if (types.isEmpty())
				throw new IllegalArgumentException("Capability has no types");
			// Sorting only fixes the order in which new type keys enter the linked map; each list
			// still holds capabilities in registration order.
			for (DataType type : new TreeSet<>(types))
				index.computeIfAbsent(type, ignored -> new ArrayList<>()).add(capability);
			// Collapses types to distinct main types, so a capability supporting (date, ISO) and
			// (date, US) is listed once under date.
			for (String main : types.stream().map(DataType::mainType).distinct().sorted().toList())
				mainIndex.computeIfAbsent(main, ignored -> new ArrayList<>()).add(capability);
		}

		// Freezes each list before wrapping the map, so callers can change neither the map nor its
		// lists.
		index.replaceAll((ignored, values) -> List.copyOf(values));
		this.byType = Collections.unmodifiableMap(index);
		mainIndex.replaceAll((ignored, values) -> List.copyOf(values));
		this.byMainType = Collections.unmodifiableMap(mainIndex);
		this.byIdentity = Collections.unmodifiableMap(identities);
	}

	public List<TypeCapability> capabilities() {
		return capabilities;
	}

	public Optional<TypeCapability> capability(String id, String version) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(version, "version");
		return Optional.ofNullable(byIdentity.get(List.of(id, version)));
	}

	public Set<DataType> types() {
		// Copies the keys into a TreeSet so types come back in DataType order, not insertion
		// order.
		return Collections.unmodifiableSet(new TreeSet<>(byType.keySet()));
	}

	public <C extends TypeCapability> List<C> capabilities(Class<C> contract) {
		Objects.requireNonNull(contract, "contract");
		return capabilities.stream()
			.filter(contract::isInstance)
			.map(contract::cast)
			.toList();
	}

	public <C extends TypeCapability> List<C> capabilities(DataType type, Class<C> contract) {
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(contract, "contract");
		return byType.getOrDefault(type, List.of()).stream()
			.filter(contract::isInstance)
			.map(contract::cast)
			.toList();
	}

	/**
	 * Matches on the main type alone, covering every subtype; an unknown main type yields an empty
	 * list.
	 */
	public <C extends TypeCapability> List<C> capabilities(String mainType, Class<C> contract) {
		Objects.requireNonNull(mainType, "mainType");
		Objects.requireNonNull(contract, "contract");
		return byMainType.getOrDefault(mainType, List.of()).stream()
			.filter(contract::isInstance)
			.map(contract::cast)
			.toList();
	}

}
