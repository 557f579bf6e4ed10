/*
 * Decides the status of each sensitive column of a reachable table: masked, kept with a stated
 * reason, kept without one, or without any rule. `evaluate` first narrows the source-fact columns
 * to tables that the resolver's walk reached. It then marks a column sensitive on a finding in the
 * domain set with a high enough score, or on an accepted classification whose sensitivity is not
 * NONE. Finally, each sensitive column is matched to the resolver's rule for that column. Whether
 * a rule keeps real values comes from keepsRealValue, or from ColumnPolicy.retainsOriginals when
 * standingPolicy is set. The shorter overloads supply the built-in domain set and standingPolicy
 * false.
 */
package com.torneren.tdp.designer.core.release;

import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Покрытие чувствительных колонок правилами; учитываются только колонки достижимых таблиц. */
public final class PrivacyCoverage {

    private PrivacyCoverage() {
    }

    private static final Set<String> SENSITIVE_DOMAINS = Set.of("email_address", "phone_number",
            "person_first_name", "person_last_name", "person_full_name", "birth_date", "street_address",
            "postal_code", "city", "country_code", "iban", "bank_account", "payment_card_number",
            "national_id", "ip_address", "gender", "username", "free_text", "geo_coordinate", "secret");

    /** Домен входит во встроенный набор чувствительных. */
    public static boolean sensitiveDomain(String domainCode) {
        return SENSITIVE_DOMAINS.contains(domainCode);
    }

    /** Встроенные чувствительные домены плюс домены типов с уровнем, отличным от NONE. */
    public static Set<String> sensitiveDomains(Collection<Draft.Type> types) {
        // The TreeSet keeps the domains sorted. Types with a null domain, a null sensitivity or
        // the sensitivity NONE add nothing.
        var domains = new TreeSet<>(SENSITIVE_DOMAINS);
        for (var t : types) {
            if (t.domainCode() != null && t.sensitivity() != null && !"NONE".equals(t.sensitivity())) {
                domains.add(t.domainCode());
            }
        }
        return Collections.unmodifiableSet(domains);
    }

    /** Находка классификатора по колонке: домен, оценка и необязательные сведения о прогоне. */
    public record Finding(UUID columnId, String domainCode, double score, UUID id, UUID runId,
                          long columnVersion, String detectorVersion) {
        /** Находка без идентификатора и прогона. */
        public Finding(UUID columnId, String domainCode, double score) {
            // The id, run and detector version are set to null, and the column version is set to
            // -1.
            this(columnId, domainCode, score, null, null, -1, null);
        }

        /** Находка без версии детектора. */
        public Finding(UUID columnId, String domainCode, double score, UUID id, UUID runId,
                       long columnVersion) {
            this(columnId, domainCode, score, id, runId, columnVersion, null);
        }
    }

    /** Состояние чувствительной колонки в плане. */
    public record Column(UUID columnId, String status, List<String> domains, String reason) {
    }

    /** Находка чувствительна: встроенный домен и оценка не ниже 0.8. */
    public static boolean sensitiveFinding(Finding finding) {
        return sensitiveFinding(finding, SENSITIVE_DOMAINS);
    }

    /** Находка чувствительна: домен из набора и оценка не ниже 0.8. */
    public static boolean sensitiveFinding(Finding finding, Set<String> sensitiveDomains) {
        // The threshold is inclusive: a score of 0.8 counts and 0.79 does not.
        return finding.score() >= 0.8 && sensitiveDomains.contains(finding.domainCode());
    }

    /** Оценка покрытия по встроенному набору чувствительных доменов. */
    public static List<Column> evaluate(Resolver.Result resolved, List<Finding> findings,
                                        Map<UUID, List<Draft.Classification>> classifications,
                                        Map<UUID, String> reasons, SourceFacts facts) {
        return evaluate(resolved, findings, classifications, reasons, facts, SENSITIVE_DOMAINS);
    }

    /** Оценка покрытия по заданному набору чувствительных доменов. */
    public static List<Column> evaluate(Resolver.Result resolved, List<Finding> findings,
                                        Map<UUID, List<Draft.Classification>> classifications,
                                        Map<UUID, String> reasons, SourceFacts facts,
                                        Set<String> sensitiveDomains) {
        return evaluate(resolved, findings, classifications, reasons, facts, sensitiveDomains, false);
    }

    /**
     * Оценка покрытия: чувствительные колонки достижимых таблиц и их правила; при
     * {@code standingPolicy} сохранность значений определяет политика копирования.
     */
    public static List<Column> evaluate(Resolver.Result resolved, List<Finding> findings,
                                        Map<UUID, List<Draft.Classification>> classifications,
                                        Map<UUID, String> reasons, SourceFacts facts,
                                        Set<String> sensitiveDomains,
                                        boolean standingPolicy) {
        var reached = new HashSet<UUID>();
        resolved.walk().reached().forEach(t -> reached.add(t.tableId()));
        var activeColumns = new HashSet<UUID>();
        // Findings and classifications on columns outside reached tables are ignored from here on.
        facts.columns().stream().filter(c -> reached.contains(c.tableId())).forEach(c -> activeColumns.add(c.id()));

        // чувствительная колонка: чувствительная находка или принятая классификация с уровнем != NONE
        var sensitive = new TreeMap<UUID, Set<String>>();
        for (var f : findings) {
            if (activeColumns.contains(f.columnId()) && sensitiveFinding(f, sensitiveDomains)) {
                // Domains are gathered per column in sorted order, and the TreeMap makes the
                // output ordered by column id.
                sensitive.computeIfAbsent(f.columnId(), ignored -> new TreeSet<>()).add(f.domainCode());
            }
        }
        classifications.forEach((column, choices) -> {
            if (activeColumns.contains(column) && choices.stream()
                    .anyMatch(c -> "ACCEPTED".equals(c.status()) && !"NONE".equals(c.sensitivity()))) {
                // A classification alone adds the column with an empty domain set. computeIfAbsent
                // leaves any domains already found by the findings loop untouched.
                sensitive.computeIfAbsent(column, ignored -> new TreeSet<>());
            }
        });

        var rules = new HashMap<UUID, Resolver.ResolvedColumn>();
        // If the resolver lists one column id twice, the later entry wins.
        resolved.columns().forEach(c -> rules.put(c.columnId(), c));
        var result = new ArrayList<Column>();
        sensitive.forEach((id, domains) -> {
            var rule = rules.get(id);
            var reason = reasons.get(id);
            String status;
            // Status precedence runs as follows. No rule gives WITHOUT_RULE. A rule that does not
            // keep originals gives MASKED. A rule that keeps them with a null or blank reason
            // gives UNCOVERED, and otherwise KEPT_WITH_REASON. The reason text is carried only for
            // KEPT_WITH_REASON.
            if (rule == null) {
                status = "WITHOUT_RULE";
            } else if (standingPolicy ? !ColumnPolicy.retainsOriginals(rule.spec())
                    : !keepsRealValue(rule.spec())) {
                status = "MASKED";
            } else if (reason == null || reason.isBlank()) {
                status = "UNCOVERED";
            } else {
                status = "KEPT_WITH_REASON";
            }
            result.add(new Column(id, status, List.copyOf(domains),
                    "KEPT_WITH_REASON".equals(status) ? reason : null));
        });
        return List.copyOf(result);
    }

    /** Правило оставляет реальные значения: KEEP или перестановка, сохраняющая одиночные значения. */
    public static boolean keepsRealValue(RuleSpec spec) {
        if ("KEEP".equals(spec.code())) {
            return true;
        }
        // перестановка с singleton=KEEP оставляет одиночное значение реальным
        var swap = spec.code().equals("RANDOM_SWAP") || spec.code().equals("HASH_CIRCLE");
        // RANDOM_SWAP or HASH_CIRCLE with singleton=KEEP returns true. The same codes with another
        // singleton value or with no parameters return false, as does any other code except KEEP.
        return swap && spec.parameters() != null
                && "KEEP".equals(spec.parameters().get("singleton"));
    }
}
