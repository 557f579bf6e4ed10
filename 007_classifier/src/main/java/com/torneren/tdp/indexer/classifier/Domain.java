/*
 * Each constant ties together a lookup code, a human-readable description, the shortest plausible
 * value length and the column type families that may hold the domain. The constructor freezes the
 * families into an unmodifiable EnumSet, so allows() is a set membership test and
 * allowedFamilies() hands out a read-only view. byCode maps a stored code back to its constant by
 * scanning values() in declaration order.
 */
package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.dbmodel.types.TypeFamily;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import static com.torneren.tdp.dbmodel.types.TypeFamily.*;

/** The data domains a column can be classified as. */
public enum Domain {

    EMAIL_ADDRESS("email_address", "Email address", 6,
            STRING, CLOB),
    /**
     * The 7 matches the fewest digits PhoneNumbers.test accepts before it tries any region.
     */
    PHONE_NUMBER("phone_number", "Phone or fax number", 7,
            STRING, INTEGER, DECIMAL),
    PERSON_FIRST_NAME("person_first_name", "First or given name of a person", 2,
            STRING),
    PERSON_LAST_NAME("person_last_name", "Last or family name of a person", 2,
            STRING),
    PERSON_FULL_NAME("person_full_name", "Full name of a person", 3,
            STRING),
    BIRTH_DATE("birth_date", "Date of birth", 6,
            DATE, TIMESTAMP, TIMESTAMP_TZ, STRING, INTEGER),
    STREET_ADDRESS("street_address", "Street, house number or address line", 4,
            STRING, CLOB),
    POSTAL_CODE("postal_code", "Postal or ZIP code", 3,
            STRING, INTEGER),
    CITY("city", "City, town or municipality", 2,
            STRING),
    COUNTRY_CODE("country_code", "ISO 3166 country code", 2,
            STRING, ENUM),
    /** 4 + 11 is the shortest real IBAN structure. */
    IBAN("iban", "International bank account number (IBAN)", 15,
            STRING),
    /**
     * A BIC is 8 or 11 characters long, so 8 is its shorter form.
     */
    BIC("bic", "Bank identifier code (BIC or SWIFT)", 8,
            STRING),
    PAYMENT_CARD_NUMBER("payment_card_number", "Payment card number", 13,
            STRING, INTEGER, DECIMAL),
    NATIONAL_ID("national_id", "National or tax identifier for a person or entity", 8,
            STRING, INTEGER, DECIMAL),
    VAT_NUMBER("vat_number", "VAT or GST registration number", 9,
            STRING),
    BUSINESS_IDENTIFIER("business_identifier", "Business or entity identification number", 9,
            STRING, INTEGER, DECIMAL),
    /**
     * 7 is the length of the shortest dotted IPv4 text, such as 1.1.1.1.
     */
    IP_ADDRESS("ip_address", "IPv4 or IPv6 address", 7,
            STRING, OTHER),
    URL("url", "Web address (URL)", 8,
            STRING, CLOB),
    /**
     * 32 is the count of a UUID's hex digits once the hyphens are left out.
     */
    UUID_VALUE("uuid", "Universally unique identifier", 32,
            UUID, STRING, BINARY),
    GENDER("gender", "Gender or sex", 1,
            STRING, ENUM, INTEGER),
    USERNAME("username", "User or login name", 3,
            STRING),
    ORGANIZATION_NAME("organization_name", "Name of a company or organization", 3,
            STRING),
    FREE_TEXT("free_text", "Free text written by people, such as comments or notes", 20,
            STRING, CLOB),
    DATE_VALUE("date", "Calendar date stored as text or number", 6,
            STRING, INTEGER),
    /**
     * 10 is the digit count of an epoch-seconds value, the shorter of the two forms
     * DateValues.epoch accepts.
     */
    TIMESTAMP_VALUE("timestamp", "Date and time stored as text or number", 10,
            STRING, INTEGER),
    MONETARY_AMOUNT("monetary_amount", "Amount of money", 1,
            DECIMAL, INTEGER, FLOAT, STRING),
    GEO_COORDINATE("geo_coordinate", "Geographic latitude, longitude or point", 1,
            DECIMAL, FLOAT, STRING, SPATIAL),
    SECRET("secret", "Password, password hash, key or access token", 4,
            STRING, BINARY, CLOB);

    /** Code for lookup with {@link #byCode(String)}. */
    private final String code;
    private final String description;
    /** Shortest plausible value length. */
    private final int minLength;
    private final Set<TypeFamily> allowedFamilies;

    Domain(String code, String description, int minLength, TypeFamily... allowedFamilies) {
        this.code = code;
        this.description = description;
        this.minLength = minLength;
        // EnumSet.copyOf cannot take an empty list, so every constant must name at least one
        // family. A family listed twice collapses into one entry.
        this.allowedFamilies = Collections.unmodifiableSet(EnumSet.copyOf(Arrays.asList(allowedFamilies)));
    }

    public String code() {
        return code;
    }

    public String description() {
        return description;
    }

    public int minLength() {
        return minLength;
    }

    /**
     * The returned set cannot be modified, so a caller that needs a changed set must make its own
     * copy.
     */
    public Set<TypeFamily> allowedFamilies() {
        return allowedFamilies;
    }

    /** Whether a column of the given type family can hold this domain. */
    public boolean allows(TypeFamily family) {
        return allowedFamilies.contains(family);
    }

    /**
     * Each constant's code is compared with equals, so a null, unknown or differently cased code
     * gives empty rather than an exception.
     */
    public static Optional<Domain> byCode(String code) {
        for (Domain domain : values()) {
            if (domain.code.equals(code)) {
                return Optional.of(domain);
            }
        }
        return Optional.empty();
    }
}
