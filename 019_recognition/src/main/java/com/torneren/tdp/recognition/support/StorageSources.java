/*
 * Holds constant input kinds and source references for storage-family recognizers, and has no
 * behaviour of its own.
 */
package com.torneren.tdp.recognition.support;

import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueKind;

import java.net.URI;
import java.util.Set;

/** Shared source metadata for storage-family recognition rules. */
public final class StorageSources {
    /**
     * Wider than FormatDefinitions.TEXT_OR_NUMBER because it also accepts FLOAT inputs.
     */
    public static final Set<ValueKind> NUMERIC_INPUTS = Set.of(
        ValueKind.STRING, ValueKind.CLOB, ValueKind.INTEGER, ValueKind.DECIMAL,
        ValueKind.FLOAT, ValueKind.ENUM);
    /**
     * These four references are built through FormatDefinitions.specification, so they share its
     * fixed descriptive strings and differ only in id and URI.
     */
    public static final SourceReference DATES = FormatDefinitions.specification("jdk25-datetime",
        "https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/time/format/DateTimeFormatter.html");
    public static final SourceReference CLDR_DATES = FormatDefinitions.specification("cldr-dates",
        "https://www.unicode.org/reports/tr35/tr35-79/tr35-dates.html");
    public static final SourceReference NUMBERS = FormatDefinitions.specification("cldr-numbers",
        "https://www.unicode.org/reports/tr35/tr35-79/tr35-numbers.html");
    public static final SourceReference CURRENCIES = FormatDefinitions.specification("jdk25-currencies",
        "https://docs.oracle.com/en/java/javase/25/docs/api/java.base/java/util/Currency.html");
    /**
     * Built directly, not through specification, so it carries its own descriptive strings and an
     * internal URN instead of a web address.
     */
    public static final SourceReference CURRENCY_MARKERS = new SourceReference(
        "tdp-currency-markers", URI.create("urn:tdp:recognition:common-currency-markers"),
        "original-curated", "2026-10-28; common notation, not frequency-ranked");

    private StorageSources() {}
}
