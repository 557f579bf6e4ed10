/*
 * Parses per-subject allow-lists of resource UUIDs and answers whether a subject may use a
 * resource.
 */
package com.torneren.tdp.shared.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Subject-specific resource UUID allow-lists; when configured, unlisted resources are denied. */
public final class ResourceGrants {

  private final Map<String, Set<UUID>> grants;
  private final boolean restricted;

  /** Parses {@code subject=uuid,uuid;subject=uuid}; {@code -} explicitly denies all resources. */
  public ResourceGrants(String value) {
    // A null or blank value leaves grants unrestricted, and allows always returns true.
    this.restricted = value != null && !value.isBlank();
    Map<String, Set<UUID>> parsed = new HashMap<>();
    if (restricted && !"-".equals(value.strip())) {
      // The -1 limit keeps empty entries, so a trailing ";" produces an empty entry that fails the
      // check below.
      for (String entry : value.split(";", -1)) {
        String[] parts = entry.split("=", 2);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
          throw new IllegalArgumentException("Invalid resource grant");
        }
        String subject = parts[0].strip();
        // A repeated subject merges its ids: "a=u1;a=u2" grants a both.
        Set<UUID> ids = parsed.computeIfAbsent(subject, ignored -> new HashSet<>());
        for (String id : parts[1].split(",", -1)) {
          // fromString rejects malformed ids, including the empty one left by a trailing comma.
          ids.add(UUID.fromString(id.strip()));
        }
      }
    }
    this.grants = Map.copyOf(parsed);
  }

  public boolean restricted() {
    return restricted;
  }

  public boolean allows(String subject, UUID resourceId) {
    // A subject without an entry gets an empty set and is denied everything.
    return !restricted || grants.getOrDefault(subject, Set.of()).contains(resourceId);
  }
}
