package com.torneren.tdp.indexer.store;

/** Resolves the issuer of an already-prefixed audit actor. */
@FunctionalInterface
public interface ActorIssuers {

    /** Returns the issuer for the actor name, including its {@code user:} or {@code service:} prefix. */
    String issuer(String actor);

    /**
     * Fallback that reports no issuer for any actor.
     */
    ActorIssuers NONE = actor -> null;
}
