package com.torneren.tdp.designer.core.release;

import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.designer.core.rules.RuleSpec;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Проект плана со всеми настройками.
 *
 * <ul>
 *   <li>{@code tables} — настройки таблиц.</li>
 *   <li>{@code edges} — настройки связей.</li>
 *   <li>{@code rules} — правила обработки по целям.</li>
 *   <li>{@code classifications} — классификации колонок.</li>
 *   <li>{@code types} — типы колонок.</li>
 *   <li>{@code verdicts} — вердикты по выведенным связям.</li>
 *   <li>{@code manualLinks} — ручные связи.</li>
 *   <li>{@code manualKeys} — ручные ключи.</li>
 *   <li>{@code openItems} — открытые пункты.</li>
 *   <li>{@code targetTypes} — типы цели.</li>
 *   <li>{@code copyPolicy} — способ копирования; {@code null} — по умолчанию.</li>
 * </ul>
 */
public record Draft(
        UUID planId,
        UUID sourceId,
        String unknownColumnAction,
        long rowBudget,
        Map<UUID, TableSetting> tables,
        Map<UUID, EdgeSetting> edges,
        List<Rule> rules,
        Map<UUID, List<Classification>> classifications,
        Map<UUID, Type> types,
        Map<UUID, String> verdicts,
        List<SourceFacts.Link> manualLinks,
        List<SourceFacts.Key> manualKeys,
        List<OpenItem> openItems,
        Map<UUID, TargetType> targetTypes,
        ColumnPolicy.Selection copyPolicy
) {
    /** Вид без типов цели и без способа копирования. */
    public Draft(UUID planId, UUID sourceId, String unknownColumnAction, long rowBudget,
                 Map<UUID, TableSetting> tables, Map<UUID, EdgeSetting> edges, List<Rule> rules,
                 Map<UUID, List<Classification>> classifications, Map<UUID, Type> types,
                 Map<UUID, String> verdicts, List<SourceFacts.Link> manualLinks,
                 List<SourceFacts.Key> manualKeys, List<OpenItem> openItems) {
        // Omitted target types become an empty map, and copyPolicy becomes null (the default).
        this(planId, sourceId, unknownColumnAction, rowBudget, tables, edges, rules,
                classifications, types, verdicts, manualLinks, manualKeys, openItems, Map.of());
    }

    /** Вид без способа копирования. */
    public Draft(UUID planId, UUID sourceId, String unknownColumnAction, long rowBudget,
                 Map<UUID, TableSetting> tables, Map<UUID, EdgeSetting> edges, List<Rule> rules,
                 Map<UUID, List<Classification>> classifications, Map<UUID, Type> types,
                 Map<UUID, String> verdicts, List<SourceFacts.Link> manualLinks,
                 List<SourceFacts.Key> manualKeys, List<OpenItem> openItems,
                 Map<UUID, TargetType> targetTypes) {
        this(planId, sourceId, unknownColumnAction, rowBudget, tables, edges, rules,
                classifications, types, verdicts, manualLinks, manualKeys, openItems, targetTypes, null);
    }

    /**
     * planId and sourceId are required. Every collection goes through copyOf, which rejects null
     * collections and null elements, keys or values. The copies are shallow: maps inside
     * TableSetting and EdgeSetting are not copied.
     */
    public Draft {
        Objects.requireNonNull(planId, "planId");
        Objects.requireNonNull(sourceId, "sourceId");
        tables = Map.copyOf(tables);
        edges = Map.copyOf(edges);
        rules = List.copyOf(rules);
        classifications = Map.copyOf(classifications);
        types = Map.copyOf(types);
        verdicts = Map.copyOf(verdicts);
        manualLinks = List.copyOf(manualLinks);
        manualKeys = List.copyOf(manualKeys);
        openItems = List.copyOf(openItems);
        targetTypes = Map.copyOf(targetTypes);
    }

    /** Копия проекта с заданным способом копирования. */
    public Draft withPolicy(ColumnPolicy.Selection newPolicy) {
        // Every other field is carried over unchanged, including the already-copied collections.
        return new Draft(planId, sourceId, unknownColumnAction, rowBudget, tables, edges,
                rules, classifications, types, verdicts, manualLinks, manualKeys, openItems,
                targetTypes, newPolicy);
    }

    /** Копия проекта с заменёнными правилами. */
    public Draft withRules(List<Rule> newRules) {
        return new Draft(planId, sourceId, unknownColumnAction, rowBudget, tables, edges,
                newRules, classifications, types, verdicts, manualLinks, manualKeys, openItems,
                targetTypes, copyPolicy);
    }

    /** Идентификаторы связей, не несущих родительских строк. */
    public Set<UUID> notForParentRows() {
        // Only edges whose skipsParentRows() holds are collected. The returned set is immutable.
        var out = new HashSet<UUID>();
        edges.forEach((id, e) -> {
            if (e.skipsParentRows()) {
                out.add(id);
            }
        });
        return Set.copyOf(out);
    }

    /** Настройка таблицы: режим, селектор и исключения. */
    public record TableSetting(String mode, Map<String, Object> selector, List<Object> exclusions) {
    }

    /**
     * Настройка ребра: режим дочерней таблицы, её селектор и фильтр;
     * {@code forParentRows} — несёт ли ребро родительские строки.
     */
    public record EdgeSetting(String childMode, Map<String, Object> childSelector,
                              Map<String, Object> childFilter, boolean forParentRows) {
        /** Ребро, несущее родительские строки. */
        public EdgeSetting(String childMode, Map<String, Object> childSelector,
                           Map<String, Object> childFilter) {
            // The three-argument form sets forParentRows to true, so such an edge never skips
            // parent rows.
            this(childMode, childSelector, childFilter, true);
        }

        /** Ребро не несёт родительских строк и его режим не NONE. */
        public boolean skipsParentRows() {
            // An edge in NONE mode is never reported, even when it carries no parent rows.
            return !forParentRows && !"NONE".equals(childMode);
        }
    }

    /** Правило обработки цели; {@code sourceColumn} — признак правила по колонке источника. */
    public record Rule(UUID planId, String targetKind, UUID targetId, RuleSpec spec, boolean sourceColumn) {
        public Rule(UUID planId, String targetKind, UUID targetId, RuleSpec spec) {
            // Rules built without the flag are not treated as source-column rules.
            this(planId, targetKind, targetId, spec, false);
        }
    }

    /** Классификация колонки: тип, уровень чувствительности и статус. */
    public record Classification(UUID semanticTypeId, String sensitivity, String status) {
        public boolean accepted() {
            // The comparison is exact and case-sensitive. A null status is not accepted.
            return "ACCEPTED".equals(status);
        }
    }

    /** Тип колонки: код, родитель, домен, уровень чувствительности и имя (по умолчанию — код). */
    public record Type(UUID id, String code, UUID parentId, String domainCode, String sensitivity,
                       String name) {
        public Type(UUID id, String code, UUID parentId, String domainCode, String sensitivity) {
            // When no name is given, the name falls back to the code.
            this(id, code, parentId, domainCode, sensitivity, code);
        }

        public Type(UUID id, String code, UUID parentId) {
            // This form leaves domainCode and sensitivity null, so such a type never adds a domain
            // in PrivacyCoverage.sensitiveDomains.
            this(id, code, parentId, null, null);
        }
    }

    /** Открытый пункт проекта. */
    public record OpenItem(UUID id, String severity, String reason, UUID objectId) {
    }
}
