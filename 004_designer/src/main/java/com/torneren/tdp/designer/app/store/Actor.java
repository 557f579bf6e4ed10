package com.torneren.tdp.designer.app.store;

import com.torneren.tdp.designer.app.security.Roles;

import java.util.UUID;
import java.util.function.Supplier;

import org.hibernate.envers.RevisionListener;

/** The editor for the current thread, read by the revision listener. */
public final class Actor {

  private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
  /** The client application a write came through and its import batch. */
  private record Origin(String application, UUID batch) {
  }

  private static final ThreadLocal<Origin> ORIGIN = new ThreadLocal<>();

  /** Attribute the current thread's writes to an application and an import batch. */
  public static void origin(String application, UUID batch) {
    ORIGIN.set(new Origin(application, batch));
  }

  private Actor() {
  }

  /** Run the action as the given actor, then restore the previous actor and origin. */
  public static <T> T as(String actor, Supplier<T> action) {
    // Both the actor and the origin are restored even when the action throws. An origin set during
    // the action does not outlive it.
    var previous = CURRENT.get();
    var priorOrigin = ORIGIN.get();
    CURRENT.set(actor);
    try {
      return action.get();
    } finally {
      if (previous == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(previous);
      }
      if (priorOrigin == null) {
        ORIGIN.remove();
      } else {
        ORIGIN.set(priorOrigin);
      }
    }
  }

  public static String current() {
    var actor = CURRENT.get();
    // With no actor set, writes are attributed to "system".
    return actor == null ? "system" : actor;
  }

  /** Stamps every audited change with who made it. */
  public static class Listener implements RevisionListener {
    @Override
    public void newRevision(Object revision) {
      String actor = Actor.current();
      ((RevisionEntity) revision).setActor(actor, actor.equals("system") ? null : Roles.issuer());
      // A write may carry its origin application and import batch.
      var origin = Actor.ORIGIN.get();
      if (origin != null) {
        ((RevisionEntity) revision).setOrigin(origin.application(), origin.batch());
      }
    }
  }
}
