package com.torneren.tdp.designer.core.rules;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The rules that are offered when a column is mapped to a built-in type.
 */
public final class BuiltInRules {

    /** The ruleset form key. */
    public static final String FORMAT_KEY = "FORMAT";

    /**
     * Static registry only; never instantiated.
     */
    private BuiltInRules() { }

    /**
     * A preselectable built-in type.
     *
     * @param code           the type code
     * @param name           the display name
     * @param domainCode     the catalogued data domain
     * @param rule           the default rule, or {@code null} when there is none
     * @param textKeyRule    the default key rule for a TEXT key column, or
     *                       {@code null} to fall back to {@code rule} when it is
     *                       an FF1 rule, else the standard FF1 text key rule
     */
    public record BuiltInType(
            String code, String name, String domainCode, RuleSpec rule, RuleSpec textKeyRule) {

        /**
         * Rule and textKeyRule may be null; keyRule and defaultFor handle both cases.
         */
        public BuiltInType {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(domainCode, "domainCode");
        }
    }

    /**
     * Must stay above the static block, because static initializers run in text order and type()
     * writes into this map. A LinkedHashMap keeps types() in registration order.
     */
    private static final Map<String, BuiltInType> TYPES = new LinkedHashMap<>();

    // The FF1 text rule with the FORMAT ruleset form and the full Unicode alphabet.
    public static final RuleSpec TEXT_KEY = new RuleSpec(
            "FF1_TEXT", 1, Map.of("alphabet", "UNICODE"), FORMAT_KEY);

    static {
        // EMAIL has its own TEXT key rule. Its default FAKE_EMAIL rule is not an FF1 rule, so
        // without it a TEXT key would fall back to the plain FF1_TEXT rule.
        type("EMAIL", "Email address", "email_address",
             new RuleSpec("FAKE_EMAIL", 2, Map.of(), "EMAIL"),
             keyed("FF1_TEXT", "EMAIL", Map.of("alphabet", "UNICODE", "keepFrom", "@")));
        // The default rule is an FF1 rule, so keyRule reuses it for a TEXT key column.
        type("PHONE_NUMBER", "Phone or fax number", "phone_number",
             keyed("FF1_DIGITS", "PHONE_NUMBER", Map.of("keepCallingCode", Boolean.TRUE)), null);
        type("PERSON_FIRST_NAME", "First name", "person_first_name",
             keyed("DATA_FIRST_NAME", "PERSON_FIRST_NAME"), null);
        type("PERSON_LAST_NAME", "Last name", "person_last_name",
             keyed("DATA_LAST_NAME", "PERSON_LAST_NAME"), null);
        type("PERSON_FULL_NAME", "Full name", "person_full_name",
             keyed("DATA_FULL_NAME", "PERSON_FULL_NAME"), null);
        type("BIRTH_DATE", "Date of birth", "birth_date",
             keyed("DATE_SHIFT", "BIRTH_DATE", Map.of("maxDays", 30)), null);
        type("STREET_ADDRESS", "Street address", "street_address",
             keyed("DATA_STREET_ADDRESS", "STREET_ADDRESS"), null);
        // A null rule makes defaultFor return empty for ordinary columns; key columns still get a
        // key rule.
        type("POSTAL_CODE", "Postal code", "postal_code", null, null);
        type("CITY", "City", "city", keyed("DATA_CITY", "CITY"), null);
        type("COUNTRY_CODE", "Country code", "country_code", null, null);
        type("IBAN", "IBAN", "iban", keyed("FAKE_IBAN", "IBAN"), null);
        type("BIC", "BIC", "bic", keyed("FAKE_BIC", "BIC"), null);
        type("PAYMENT_CARD_NUMBER", "Payment card number", "payment_card_number",
             keyed("FF1_DIGITS", "PAYMENT_CARD_NUMBER",
                   Map.of("keepLeading", 6, "checkDigit", "LUHN")), null);
        type("NATIONAL_ID", "National person identifier", "national_id",
             keyed("FF1_DIGITS", "NATIONAL_ID"), null);
        type("VAT_NUMBER", "VAT number", "vat_number", null, null);
        type("IP_ADDRESS", "IP address", "ip_address", null, null);
        type("URL", "Web address", "url", null, null);
        type("UUID", "UUID", "uuid", null, null);
        type("GENDER", "Gender", "gender", null, null);
        type("USERNAME", "User name", "username",
             keyed("FF1_TEXT", "USERNAME", Map.of("alphabet", "UNICODE")), null);
        type("ORGANIZATION_NAME", "Organization name", "organization_name", null, null);
        // Free text is redacted by default.
        type("FREE_TEXT", "Free text", "free_text",
             new RuleSpec("REDACT", 2, Map.of(), null), null);
        type("COLOUR", "Colour", "colour",
             new RuleSpec("FAKE_COLOUR", 2, Map.of(), "COLOUR"), null);
        type("DATE_TEXT", "Date as text or number", "date", null, null);
        type("TIMESTAMP_TEXT", "Date and time as text or number", "timestamp", null, null);
        type("MONETARY_AMOUNT", "Amount of money", "monetary_amount", null, null);
        type("GEO_COORDINATE", "Geographic coordinate", "geo_coordinate", null, null);
        // Secrets are replaced by a hash.
        type("SECRET", "Password, key or token", "secret",
             keyed("HASH", "SECRET", Map.of("length", 64)), null);
    }

    /** Every built-in type offered for preselection. */
    public static List<BuiltInType> types() {
        // Returns a copy, so callers cannot change the registry.
        return List.copyOf(TYPES.values());
    }

    /**
     * Empty for an unknown code.
     */
    public static Optional<BuiltInType> type(String code) {
        return Optional.ofNullable(TYPES.get(code));
    }

    /**
     * The default rule for a column mapped to a built-in type.
     *
     * <p>Computed columns and technical keys keep their values, known keys get
     * the key rule for their value type, and other columns get the type's rule
     * fitted to the column's capacity.</p>
     */
    public static Optional<RuleSpec> defaultFor(BuiltInType type, ColumnFacts column) {
        // Computed and technical-key columns are checked first, so they always get KEEP whatever
        // their type.
        if (column.computed() || column.key() == ColumnFacts.KeyRole.TECHNICAL) {
            return Optional.of(RuleSpec.keep());
        }
        // Known keys skip fitted(), so a HASH or name length is never shortened for them.
        if (column.key() == ColumnFacts.KeyRole.KNOWN) {
            // The key rule adapts to the column's value type and is returned unfitted.
            return keyRule(type, column.valueType());
        }
        // Empty when the type has no default rule.
        return Optional.ofNullable(fitted(type.rule(), column));
    }

    /**
     * Name rules are shortened below this length when the column is shorter;
     * the length never goes below the minimum.
     */
    private static final int DEFAULT_NAME_LENGTH = 100;
    private static final int MIN_NAME_LENGTH = 2;
    /** Lowest HASH length tried when fitting a column. */
    private static final int MIN_HASH_LENGTH = 8;
    /**
     * Only these rules get a nameLength parameter when fitted.
     */
    private static final Set<String> NAME_RULES =
            Set.of("DATA_FIRST_NAME", "DATA_LAST_NAME", "DATA_FULL_NAME");

    /**
     * Returns null for a null rule. HASH rules get a shorter length, name rules get a nameLength,
     * and every other rule is returned unchanged.
     */
    static RuleSpec fitted(RuleSpec rule, ColumnFacts column) {
        if (rule == null) {
            return null;
        }
        if (rule.code().equals("HASH")) {
            return fittedHash(rule, column);
        }
        if (!NAME_RULES.contains(rule.code())) {
            return rule;
        }
        // The limit is the smaller of the character and byte limits. For example, 50 characters
        // and 40 bytes give 40; no limits leaves the rule unchanged.
        Capacity capacity = column.capacity();
        Long limit = capacity.characters();
        if (capacity.bytes() != null) {
            limit = limit == null
                    ? capacity.bytes()
                    : Math.min(limit, capacity.bytes());
        }
        // A limit of 40 gives nameLength 40, and a limit of 1 gives 2. The cast is exact because
        // the limit is below 100 here.
        if (limit != null && limit < DEFAULT_NAME_LENGTH) {
            return withLength(rule, "nameLength",
                    (int) Math.max(MIN_NAME_LENGTH, limit));
        }
        return rule;
    }

    /**
     * Shrinks the requested digest length to the longest one that fits the
     * column, down to the minimum length.
     */
    private static RuleSpec fittedHash(RuleSpec rule, ColumnFacts column) {
        // The rule must carry a numeric "length". A missing one throws NullPointerException, and a
        // non-number throws ClassCastException.
        int requested = ((Number) rule.parameters().get("length")).intValue();
        // Tries lengths from the requested one down to 8. For example, a request of 64 on a column
        // that fits at most 40 yields 40.
        for (int length = requested; length >= MIN_HASH_LENGTH; length--) {
            if (column.capacity().fits(length, "")) {
                // The same instance is returned when the requested length already fits.
                return length == requested ? rule : withLength(rule, "length", length);
            }
        }
        return rule; // no workable length fits; the requested length stands
    }

    /**
     * Copies the parameters and sets one entry; code, version and consistency key are kept.
     * RuleSpec sorts the map again.
     */
    private static RuleSpec withLength(RuleSpec rule, String key, int length) {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>(rule.parameters());
        parameters.put(key, length);
        return new RuleSpec(rule.code(), rule.version(), parameters, rule.consistencyKey());
    }

    /**
     * The rule that keeps the consistency of a key according to its value
     * type. Empty when no key rule exists for the value type.
     */
    static Optional<RuleSpec> keyRule(BuiltInType type, ValueType valueType) {
        // For a TEXT key, the type's own text key rule wins. Next comes the type's FF1 rule, and
        // otherwise FF1_TEXT with the Unicode alphabet, keyed by the type code.
        return switch (valueType) {
            case TEXT -> Optional.of(type.textKeyRule() != null ? type.textKeyRule()
                    // An FF1 domain rule already keeps keys.
                    : type.rule() != null && type.rule().code().startsWith("FF1_")
                    ? type.rule()
                    : keyed("FF1_TEXT", type.code(), Map.of("alphabet", "UNICODE")));
            // Numeric keys always get FF1_INTEGER in RANGE mode, whatever the built-in type.
            case INTEGER, DECIMAL -> Optional.of(
                    keyed("FF1_INTEGER", type.code(), Map.of("mode", "RANGE")));
            // Other value types have no key rule, so defaultFor returns empty for such known keys.
            default -> Optional.empty();
        };
    }

    /**
     * Called only from the static block.
     */
    private static void type(String code, String name, String domainCode,
                             RuleSpec rule, RuleSpec textKeyRule) {
        // A duplicate code throws during class initialization, so the class fails to load.
        if (TYPES.put(code, new BuiltInType(code, name, domainCode, rule, textKeyRule)) != null) {
            throw new IllegalStateException("Duplicate built-in type " + code);
        }
    }

    /**
     * Version 1 with no parameters.
     */
    private static RuleSpec keyed(String code, String consistencyKey) {
        return keyed(code, consistencyKey, Map.of());
    }

    /**
     * Always version 1; the consistency key is the given code, which is the type code in every
     * registration.
     */
    private static RuleSpec keyed(
            String code, String consistencyKey, Map<String, Object> parameters) {
        return new RuleSpec(code, 1, parameters, consistencyKey);
    }
}
