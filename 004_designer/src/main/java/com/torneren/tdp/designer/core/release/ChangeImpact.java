/*
 * Sorts one source-version change into a severity (BLOCKING, REVIEW or INFO), a way to close it
 * and a list of reason codes. The inputs are the object kind, the change kind, the touched fields
 * and the plan's facts about that object. `of` is the main entry. It first settles unobserved
 * objects, schemas and info-only modifications, then sends removals to `removed` and everything
 * else to a branch for each kind, with `column` and `table` handling columns and tables. `forCopy`
 * puts copy-specific early exits in front of `of`. `field` turns snake_case field names into the
 * camelCase names that the field sets hold.
 */
package com.torneren.tdp.designer.core.release;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Оценка влияния изменения версии источника по виду изменения и использованию в плане: блокирует / ревью / только инфо. */
public final class ChangeImpact {

    private ChangeImpact() {
    }

    /**
     * Severity values are plain strings stored in Impact.severity, and Impact.info() compares
     * against INFO by equality.
     */
    public static final String BLOCKING = "BLOCKING";
    public static final String REVIEW = "REVIEW";
    public static final String INFO = "INFO";

    /** Поля колонки, влияющие на маскирование. */
    public static final Set<String> MASKING_FIELDS = Set.of("nativeType", "valueType", "typeFamily", "logicalType",
            "charLength", "byteLength", "lengthSemantics", "charset", "numericPrecision", "numericScale",
            "generatedExpr", "identity", "identityGeneration");
    /**
     * A MODIFIED change whose fields all fall in this set becomes INFO_ONLY in `of`, and
     * checkedWithRule also accepts these fields.
     */
    public static final Set<String> INFO_FIELDS = Set.of("comment", "ordinalPosition");

    /** Как закрывается плашка изменения. */
    public enum Closure { SYSTEM, ACCEPT_TREATMENT, CONFIRM, REMOVE_SETTINGS, CHOOSE_SUBSET_MODE }

    /** Само изменение (вид объекта, вид изменения) и затронутые поля. */
    public record Change(String kind, String change, Set<String> fields) {
        public Change {
            // Set.copyOf makes the field set immutable and throws NullPointerException on a null
            // set or a null element.
            fields = Set.copyOf(fields);
        }
    }

    /** Факты плана по объекту изменения. */
    public record Facts(boolean copied, boolean used, boolean decided, boolean acceptedTreatment,
                        boolean ruled, boolean condition, boolean ruleNoLongerFits,
                        boolean uniqueIndex, boolean hiddenSourcesChanged, boolean byRule) {
        /**
         * With every fact false, forCopy with no parent flags returns INFO NOT_USED, because the
         * object is neither copied nor used.
         */
        public static final Facts NONE = new Facts(false, false, false, false, false, false, false, false,
                false, false);
    }

    /** Итоги; {@code reasons} — коды плашек для UI. */
    public record Impact(String severity, Closure closesBy, List<String> reasons) {
        public Impact {
            reasons = List.copyOf(reasons);
        }

        public boolean info() {
            return INFO.equals(severity);
        }
    }

    /**
     * Влияние изменения с учётом копирования: обязательный родитель требует выбрать способ
     * подмножества, зависимость от родителя и неиспользуемый объект — только информация.
     */
    public static Impact forCopy(Change change, Facts facts, boolean requiredParent,
                                 boolean parentDependency) {
        // The order matters: a required parent wins even when parentDependency is also set.
        if (requiredParent) {
            return new Impact(BLOCKING, Closure.CHOOSE_SUBSET_MODE, List.of("REACHED"));
        }
        if (parentDependency) {
            return info("PARENT_DEPENDENCY");
        }
        if (!facts.copied() && !facts.used()) {
            return info("NOT_USED");
        }
        // изменения колонки, которые перепроверяет правило копирования, здесь только информация
        if (checkedWithRule(change) && !of(change, facts).info()) {
            return info("COPY_POLICY_RECHECK");
        }
        return of(change, facts);
    }

    /**
     * Изменение колонки, которое перепроверяется правилом: добавление, повторное добавление или
     * изменение только маскирующих, nullable и информационных полей.
     */
    public static boolean checkedWithRule(Change change) {
        if (!"COLUMN".equals(change.kind())) {
            return false;
        }
        // Because && binds tighter than ||, ADDED and READDED qualify whatever their fields are.
        // MODIFIED needs a non-empty field set drawn only from masking fields, "nullable" and info
        // fields: {nullable, comment} qualifies, while {name} or an empty set does not.
        return Set.of("ADDED", "READDED").contains(change.change())
                || "MODIFIED".equals(change.change()) && !change.fields().isEmpty()
                && change.fields().stream().allMatch(field -> MASKING_FIELDS.contains(field)
                || "nullable".equals(field) || INFO_FIELDS.contains(field));
    }

    /**
     * Приводит имя поля из snake_case к camelCase: префикс {@code is_} и суффикс {@code _state}
     * отбрасываются, {@code comment_text} становится {@code comment}.
     */
    public static String field(String name) {
        if (name == null) {
            return null;
        }
        var n = name;
        // A name without an underscore is returned exactly as given, case included. Only
        // underscored names are lowercased and converted.
        if (n.indexOf('_') < 0) {
            return n; // уже camelCase
        }
        n = n.toLowerCase(java.util.Locale.ROOT);
        if (n.startsWith("is_")) {
            n = n.substring(3);
        }
        if (n.endsWith("_state")) {
            // 6 is the length of "_state". For example, "is_nullable_state" loses "is_" and then
            // "_state", leaving "nullable".
            n = n.substring(0, n.length() - 6);
        }
        // This check runs after the prefix and suffix are stripped, so "is_comment_text" also
        // becomes "comment".
        if (n.equals("comment_text")) {
            n = "comment";
        }
        var out = new StringBuilder();
        var upper = false;
        // Each underscore is dropped and makes the next character uppercase. "numeric_precision"
        // becomes "numericPrecision", repeated underscores uppercase only once, and a trailing
        // underscore simply disappears.
        for (var c : n.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    /**
     * The checks run in a fixed order. NOT_OBSERVED and OUT_OF_SCOPE go to review for any kind.
     * SCHEMA is always INFO. Lifecycle-only and info-only modifications are INFO. Removals go to
     * `removed`, and only then does the kind switch run. The shared `reasons` list is filled by
     * the column and trigger branches. A null kind or change throws, because equals is called on
     * them.
     */
    public static Impact of(Change change, Facts facts) {
        var reasons = new ArrayList<String>();
        var kind = change.kind();
        var what = change.change();
        var fields = change.fields();
        // объект не наблюдался или вне охвата — на ревью
        if (what.equals("NOT_OBSERVED") || what.equals("OUT_OF_SCOPE")) {
            return new Impact(REVIEW, Closure.CONFIRM, List.of("NOT_SEEN"));
        }
        if (kind.equals("SCHEMA")) {
            return info("NOT_USED");
        }
        if (what.equals("MODIFIED") && fields.equals(Set.of("lifecycle"))) {
            return info("SEEN_AGAIN");
        }
        if (what.equals("MODIFIED") && !fields.isEmpty() && INFO_FIELDS.containsAll(fields)) {
            return info("INFO_ONLY");
        }
        if (what.equals("REMOVED")) {
            return removed(kind, facts);
        }
        return switch (kind) {
            case "COLUMN" -> column(what, fields, facts, reasons);
            case "TABLE" -> table(what, facts);
            // An index blocks only when it is unique and used. An unused unique index is INFO
            // NOT_USED, and a non-unique one is INFO NOT_UNIQUE whether or not it is used.
            case "INDEX" -> facts.uniqueIndex() && facts.used()
                    ? new Impact(BLOCKING, Closure.CONFIRM, List.of("USED"))
                    : info(facts.uniqueIndex() ? "NOT_USED" : "NOT_UNIQUE");
            case "TRIGGER" -> {
                if (facts.hiddenSourcesChanged()) {
                    reasons.add("HIDDEN_SOURCES_CHANGED");
                }
                if (facts.used()) {
                    reasons.add("USED");
                }
                // A trigger goes to review if its hidden sources changed or it is used. Both
                // reasons can appear, in that order.
                yield reasons.isEmpty() ? info("NOT_USED") : new Impact(REVIEW, Closure.CONFIRM, reasons);
            }
            // Any other kind blocks only when used.
            default -> facts.used()
                    ? new Impact(BLOCKING, Closure.CONFIRM, List.of("USED"))
                    : info("NOT_USED");
        };
    }

    /**
     * `reasons` starts with COPIED when the column is copied and then collects further codes
     * before being copied into the Impact.
     */
    private static Impact column(String what, Set<String> fields, Facts facts, List<String> reasons) {
        if (facts.copied()) {
            reasons.add("COPIED");
        }
        // колонку обрабатывает правило: блокирует добавленная скопированная колонка
        // или маскирующее изменение, остальное — ревью
        if (facts.byRule()) {
            // With a rule, a copied ADDED column gives BLOCKING [COPIED, BY_RULE], and a
            // non-copied MODIFIED {nullable} gives REVIEW [BY_RULE]. Masking is only tested for
            // non-added changes.
            reasons.add("BY_RULE");
            var added = what.equals("ADDED") || what.equals("READDED");
            var masking = !added && fields.stream().anyMatch(MASKING_FIELDS::contains);
            if (masking) {
                reasons.add("TYPE_CHANGED");
            }
            // This reads as (added && copied) || masking.
            return new Impact(added && facts.copied() || masking ? BLOCKING : REVIEW,
                    Closure.CONFIRM, reasons);
        }
        // повторно добавленная колонка с прежним решением требует заново принять обработку
        if (what.equals("READDED") && facts.decided()) {
            reasons.add("READDED");
            return new Impact(BLOCKING, Closure.ACCEPT_TREATMENT, reasons);
        }
        // новая колонка: скопированная блокирует до принятия обработки, иначе — ревью
        if (what.equals("ADDED") || what.equals("READDED")) {
            return new Impact(facts.copied() ? BLOCKING : REVIEW, Closure.ACCEPT_TREATMENT, reasons);
        }
        // The closure depends on acceptedTreatment only for the two blocking outcomes below. The
        // final REVIEW always closes by CONFIRM.
        var closes = facts.acceptedTreatment() ? Closure.ACCEPT_TREATMENT : Closure.CONFIRM;
        // изменение маскирующего поля блокирует
        if (fields.stream().anyMatch(MASKING_FIELDS::contains)) {
            reasons.add("TYPE_CHANGED");
            return new Impact(BLOCKING, closes, reasons);
        }
        // правило больше не подходит к колонке — блокирует
        if (facts.ruleNoLongerFits()) {
            reasons.add("RULE_NO_LONGER_FITS");
            return new Impact(BLOCKING, closes, reasons);
        }
        return new Impact(REVIEW, Closure.CONFIRM, reasons);
    }

    /**
     * An added or re-added table always goes to review with CHOOSE_SUBSET_MODE, marked REACHED if
     * copied and NOT_REACHED otherwise. Any other change goes to review only when the table is
     * used.
     */
    private static Impact table(String what, Facts facts) {
        if (what.equals("ADDED") || what.equals("READDED")) {
            return new Impact(REVIEW, Closure.CHOOSE_SUBSET_MODE, facts.copied()
                    ? List.of("REACHED") : List.of("NOT_REACHED"));
        }
        return facts.used() ? new Impact(REVIEW, Closure.CONFIRM, List.of("USED")) : info("NOT_USED");
    }

    private static Impact removed(String kind, Facts facts) {
        var reasons = new ArrayList<String>();
        // удалённая таблица/колонка с сохранёнными настройками блокирует, пока настройки не убраны
        if (kind.equals("COLUMN") || kind.equals("TABLE")) {
            // Each fact adds its own code. For example, decided plus copied gives BLOCKING
            // REMOVE_SETTINGS [HAS_DECISION, USED], and no facts gives INFO NOT_USED.
            if (facts.decided()) {
                reasons.add("HAS_DECISION");
            }
            if (facts.ruled()) {
                reasons.add("HAS_RULE");
            }
            if (facts.condition()) {
                reasons.add("USED_BY_CONDITION");
            }
            if (facts.copied() || facts.used()) {
                reasons.add("USED");
            }
            return reasons.isEmpty() ? info("NOT_USED") : new Impact(BLOCKING, Closure.REMOVE_SETTINGS, reasons);
        }
        // Removing a non-unique index is INFO even when it is used. A unique index falls through
        // to the used check at the end.
        if (kind.equals("INDEX") && !facts.uniqueIndex()) {
            return info("NOT_UNIQUE");
        }
        if (kind.equals("TRIGGER")) {
            if (facts.hiddenSourcesChanged()) {
                reasons.add("HIDDEN_SOURCES_CHANGED");
            }
            if (facts.used()) {
                reasons.add("USED");
            }
            return reasons.isEmpty() ? info("NOT_USED") : new Impact(REVIEW, Closure.CONFIRM, reasons);
        }
        return facts.used() ? new Impact(BLOCKING, Closure.CONFIRM, List.of("USED")) : info("NOT_USED");
    }

    /**
     * Every INFO result closes by SYSTEM and carries exactly one reason.
     */
    private static Impact info(String reason) {
        return new Impact(INFO, Closure.SYSTEM, List.of(reason));
    }
}
