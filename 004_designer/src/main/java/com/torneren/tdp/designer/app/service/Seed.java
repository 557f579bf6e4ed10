/*
 * Runs once at application startup. Under the seed actor and inside one transaction, it stores
 * each built-in semantic type whose code is missing, together with its built-in rule if it has
 * one. It marks both as decided by the seed, then logs how many types were added.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.store.Actor;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.rules.BuiltInRules;

import java.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes the built-in semantic types, with their rules, that are not stored yet. Types whose
 * code already exists are left alone.
 */
@Component
class Seed implements ApplicationRunner {
  private static final Logger LOG = LoggerFactory.getLogger(Seed.class);

  /** Built-ins carry this decider, so history can tell them from an admin's own choices. */
  static final String ACTOR = "system:seed";

  private final EditorRepositories.SemanticTypes types;
  private final EditorRepositories.Rules rules;
  private final TransactionTemplate transactions;
  private final Clock clock;

  /** The row is a built-in rule that was last decided by the seed. */
  static boolean isSystemDefault(DraftEntities.Rule rule) {
    // Both conditions must hold. A built-in rule that someone else has decided since then is no
    // longer a system default.
    return "BUILT_IN".equals(rule.getOrigin()) && ACTOR.equals(rule.getDecidedBy());
  }

  Seed(
      EditorRepositories.SemanticTypes types,
      EditorRepositories.Rules rules,
      TransactionTemplate transactions,
      Clock clock) {
    this.types = types;
    this.rules = rules;
    this.transactions = transactions;
    this.clock = clock;
  }

  @Override
  public void run(ApplicationArguments args) {
    // The seed writes are attributed to the system actor.
    int added =
        Actor.as(
            ACTOR,
            () ->
                transactions.execute(
                    status -> {
                      var count = 0;
                      for (var builtIn : BuiltInRules.types()) {
                        // The check is by code alone. A stored type with that code is not updated,
                        // and no rule is added for it.
                        if (types.findByCode(builtIn.code()).isPresent()) {
                          continue;
                        }
                        var type =
                            new DraftEntities.SemanticType(
                                Ids.uuidV7(),
                                builtIn.code(),
                                builtIn.name(),
                                null,
                                builtIn.domainCode(),
                                "BUILT_IN");
                        type.decided(ACTOR, clock.instant(), null);
                        types.save(type);
                        if (builtIn.rule() != null) {
                          // The rule is attached to the new type through the SEMANTIC_TYPE target
                          // and the type's id. Its version is stored as a string.
                          var rule =
                              new DraftEntities.Rule(Ids.uuidV7(), null, "SEMANTIC_TYPE", type.getId(), "BUILT_IN");
                          rule.set(
                              builtIn.rule().code(),
                              String.valueOf(builtIn.rule().version()),
                              builtIn.rule().parameters(),
                              builtIn.rule().consistencyKey(),
                              null);
                          // The type and the rule each read the clock separately, so their
                          // decision instants can differ slightly.
                          rule.decided(ACTOR, clock.instant(), null);
                          rules.save(rule);
                        }
                        // Only types are counted, not rules.
                        count++;
                      }
                      return count;
                    }));
    // Nothing is logged when every built-in type is already stored.
    if (added > 0) {
      LOG.info("event=seed_written types={}", added);
    }
  }
}
