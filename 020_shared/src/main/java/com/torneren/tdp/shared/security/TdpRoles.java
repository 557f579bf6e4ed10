/*
 * Names the application roles and builds one Spring Security RoleHierarchy over their
 * ROLE_-prefixed authorities. effectiveRoles and has both resolve granted authorities through that
 * shared hierarchy.
 */
package com.torneren.tdp.shared.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/** Application roles and their hierarchy. */
public final class TdpRoles {
  public static final String VIEWER = "Viewer";
  public static final String VALUE_READER = "ValueReader";
  public static final String EDITOR = "Editor";
  public static final String SQL_AUTHOR = "SqlAuthor";
  public static final String APPROVER = "Approver";
  public static final String OPERATOR = "Operator";
  public static final String ADMIN = "Admin";
  public static final String AUDITOR = "Auditor";

  /** All application roles. */
  public static final List<String> ALL = List.of(
      VIEWER, VALUE_READER, EDITOR, SQL_AUTHOR, APPROVER, OPERATOR, AUDITOR, ADMIN);

  /**
   * Implications are transitive. Admin reaches Editor and Viewer through SqlAuthor, so Admin
   * reaches all eight roles.
   */
  private static final RoleHierarchy HIERARCHY =
      RoleHierarchyImpl.withDefaultRolePrefix()
          .role(ADMIN).implies(OPERATOR, APPROVER, SQL_AUTHOR, VALUE_READER, AUDITOR)
          .role(SQL_AUTHOR).implies(EDITOR, VALUE_READER)
          .role(EDITOR).implies(VIEWER)
          .role(OPERATOR).implies(VIEWER)
          .role(APPROVER).implies(VIEWER)
          .role(VALUE_READER).implies(VIEWER)
          .role(AUDITOR).implies(VIEWER)
          .build();

  private TdpRoles() { }

  public static RoleHierarchy hierarchy() {
    return HIERARCHY;
  }

  /** Returns the transitive application-role closure without the {@code ROLE_} prefix. */
  public static List<String> effectiveRoles(
      Collection<? extends GrantedAuthority> authorities) {
    // The reachable set includes the granted authorities themselves. Authorities without the ROLE_
    // prefix are dropped, and the prefix's five characters are cut off. Granting ROLE_SqlAuthor
    // yields Editor, SqlAuthor, ValueReader, Viewer.
    return HIERARCHY.getReachableGrantedAuthorities(authorities).stream()
        .map(GrantedAuthority::getAuthority)
        .filter(authority -> authority != null && authority.startsWith("ROLE_"))
        .map(authority -> authority.substring(5))
        .distinct()
        .sorted()
        .toList();
  }

  /**
   * The role is given without its prefix, and a null authentication has no role. An Editor has
   * Viewer, because the hierarchy reaches it.
   */
  public static boolean has(Authentication authentication, String role) {
    return authentication != null
        && HIERARCHY.getReachableGrantedAuthorities(authentication.getAuthorities())
            .stream()
            .anyMatch(authority -> ("ROLE_" + role).equals(authority.getAuthority()));
  }
}
