package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.RuleCheck;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

/**
 * Checks draft rules with the provisioner. If the provisioner is unavailable, the result is
 * marked unavailable and is never cached.
 *
 * <p>Recent verdicts are held briefly in a small cache, keyed by source state, caller, algorithm
 * set and rules.
 */
@Service
public final class RunRuleCheck {

  private final ProvisionerClient provisioner;

  public RunRuleCheck(ProvisionerClient provisioner) {
    this.provisioner = provisioner;
  }

  public record Result(Map<UUID, RuleCheck.Problem> problems, boolean serviceUnavailable) {}

  public Result check(SourceSnapshot snapshot, Map<UUID, RuleSpec> rules) {
    try {
      return new Result(problems(snapshot, rules), false);
    } catch (DesignerException e) {
      // Only a provisioner outage becomes a result; any other designer error propagates to the
      // caller.
      if (!"PROVISIONER_UNAVAILABLE".equals(e.code())) {
        throw e;
      }
      return new Result(Map.of(), true);
    }
  }

  /**
   * Uses the cache only when the algorithm set is given, the rule count is within bounds, some
   * rule is not KEEP and the caller is authenticated with a JWT; anything else goes straight to
   * {@link #check(SourceSnapshot, Map)}. Only settled verdicts are kept: a provisioner outage is
   * rechecked next time, not remembered.
   */
  public Result check(
      SourceSnapshot snapshot,
      Map<UUID, RuleSpec> rules,
      List<Algorithm> algorithms) {
    // An empty rule map also takes this path, because allMatch is true on no elements. A KEEP-only
    // set asks the provisioner nothing, so there is nothing worth caching.
    if (algorithms == null
        || rules.size() > MAX_CACHED_RULES
        || rules.values().stream().allMatch(r -> "KEEP".equals(r.code()))) {
      return check(snapshot, rules);
    }
    // Callers without a JWT have no key to separate their verdicts, so they are always checked
    // directly.
    if (!(SecurityContextHolder.getContext().getAuthentication()
        instanceof JwtAuthenticationToken token)) {
      return check(snapshot, rules);
    }
    var input =
        new Input(
            snapshot.facts().sourceId(),
            snapshot.state().generation(),
            snapshot.facts().revision(),
            CanonicalJson.sha256(token.getToken().getTokenValue()),
            List.copyOf(algorithms),
            Map.copyOf(rules));
    var saved = cached(input);
    if (saved != null) {
      return saved;
    }
    var result = check(snapshot, rules);
    if (!result.serviceUnavailable()) {
      remember(new Binding(input, result, System.nanoTime()));
    }
    return result;
  }

  /** What a verdict is a verdict for: never reused across catalogs, callers, or rule bodies. */
  private record Input(
      UUID source,
      long generation,
      long revision,
      String caller,
      List<Algorithm> algorithms,
      Map<UUID, RuleSpec> rules) {}

  /** One remembered verdict with the time it was earned, for the freshness bound. */
  private record Binding(Input input, Result result, long checkedAt) {}

  /** Number of verdicts kept; entries are soft-held so they can be collected earlier. */
  private static final int MAX_CACHED_CHECKS = 2;

  /** Largest rule set that is cached. */
  private static final int MAX_CACHED_RULES = 50_000;

  private static final long CACHE_NANOS = Duration.ofSeconds(30).toNanos();

  private final ArrayDeque<SoftReference<Binding>> recent = new ArrayDeque<>();

  private synchronized Result cached(Input input) {
    // Collected or expired verdicts are dropped while searching.
    var now = System.nanoTime();
    var entries = recent.iterator();
    while (entries.hasNext()) {
      var binding = entries.next().get();
      // Comparing the nanoTime difference, rather than the absolute times, stays correct across
      // counter wraparound. An entry is dead at exactly 30 seconds.
      if (binding == null || now - binding.checkedAt() >= CACHE_NANOS) {
        entries.remove();
        continue;
      }
      if (binding.input().equals(input)) {
        return binding.result();
      }
    }
    return null;
  }

  private synchronized void remember(Binding binding) {
    // Newest first, so a search finds the latest verdict. With a limit of 2, the third remember
    // drops the oldest entry.
    recent.addFirst(new SoftReference<>(binding));
    while (recent.size() > MAX_CACHED_CHECKS) {
      recent.removeLast();
    }
  }

  /**
   * Asks the provisioner about every rule that is not KEEP and returns the first finding for
   * each failing rule.
   */
  public Map<UUID, RuleCheck.Problem> problems(SourceSnapshot snapshot, Map<UUID, RuleSpec> rules) {
    var asked =
        rules.entrySet().stream()
            .filter(e -> !e.getValue().code().equals("KEEP"))
            .map(
                e ->
                    new ProvisionerClient.RuleToCheck(
                        e.getKey().toString(), e.getKey(), e.getValue()))
            .toList();
    var result = new HashMap<UUID, RuleCheck.Problem>();
    // Nothing left to ask, so the provisioner is not called.
    if (asked.isEmpty()) {
      return Map.of();
    }
    provisioner
        .ruleChecks(
            snapshot.facts().sourceId(),
            asked,
            snapshot.state().generation(),
            snapshot.facts().revision())
        .forEach(
            (id, findings) -> {
              // Every id the provisioner returns must carry at least one finding; get(0) throws on
              // an empty list.
              var first = findings.get(0);
              // The rule's UUID string was sent as the check id, so it parses back to the rule
              // key.
              result.put(UUID.fromString(id), new RuleCheck.Problem(first.code(), first.message()));
            });
    return Map.copyOf(result);
  }
}
