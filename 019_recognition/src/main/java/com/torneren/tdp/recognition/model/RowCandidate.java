/*
 * Assigns row field positions to roles, together with the evidence and validators behind the
 * assignment. A candidate needs at least two members with distinct positions and roles. Its
 * evidence outcome must be MATCH or POSSIBLE.
 */
package com.torneren.tdp.recognition.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** One row-role assignment of field positions. */
public record RowCandidate(List<Member> members,
    ValueEvidence evidence,
    List<RecognizerDefinition> validators) {
  /**
   * Role codes are upper-case identifiers of up to 50 characters, so codes beyond the predefined
   * Role names are accepted.
   */
  private static final Pattern ROLE_CODE = Pattern.compile("[A-Z][A-Z0-9_]{0,49}");

  /** Predefined row roles. */
  public enum Role {
    STREET_LINE,
    HOUSE_NUMBER,
    CITY,
    POSTAL_CODE,
    COUNTRY
  }

  /** Field position with its role code. */
  public record Member(int position, String role) {
    public Member(int position, Role role) {
      this(position, role.name());
    }

    public Member {
      if (position < 0 || role == null || !ROLE_CODE.matcher(role).matches()) {
        throw new IllegalArgumentException("Invalid row member");
      }
    }
  }

  public RowCandidate {
    // The first member keeps its place; the rest are ordered by role, then position.
    members = List.copyOf(members);
    if (!members.isEmpty()) {
      var ordered = new ArrayList<Member>();
      ordered.add(members.getFirst());
      // Sorting by role text, then position, makes candidates that list the same later members in
      // another order compare equal. [CITY@2, STREET_LINE@0, COUNTRY@4] and [CITY@2, COUNTRY@4,
      // STREET_LINE@0] both become [CITY@2, COUNTRY@4, STREET_LINE@0].
      members.stream().skip(1)
          .sorted(Comparator.comparing(Member::role).thenComparingInt(Member::position))
          .forEach(ordered::add);
      members = List.copyOf(ordered);
    }
    validators = List.copyOf(validators);
    Objects.requireNonNull(evidence);
    if (members.size() < 2
        || members.stream().map(Member::position).distinct().count() != members.size()
        || members.stream().map(Member::role).distinct().count() != members.size()
        || (evidence.outcome() != ValueEvidence.Outcome.MATCH
            && evidence.outcome() != ValueEvidence.Outcome.POSSIBLE)) {
      throw new IllegalArgumentException("Invalid row candidate");
    }
  }
}
