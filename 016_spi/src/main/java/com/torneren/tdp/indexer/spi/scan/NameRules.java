/*
 * Turns an identifier into a comparison key by lower-casing it with the root locale, but only when
 * the flag for its object family is set; EXACT keeps every name as given.
 */
package com.torneren.tdp.indexer.spi.scan;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.Locale;

/** Normalized identifier comparison rules for the current engine and object families. */
public record NameRules(boolean schemaNamesIgnoreCase, boolean tableNamesIgnoreCase,
                        boolean columnNamesIgnoreCase) {
    public static final NameRules EXACT = new NameRules(false, false, false);

    public String key(ObjectKind kind, String name) {
        boolean fold = switch (kind) {
            case SCHEMA -> schemaNamesIgnoreCase;
            case TABLE, VIEW, MVIEW, PARTITION, SEQUENCE, SYNONYM -> tableNamesIgnoreCase;
            case COLUMN -> columnNamesIgnoreCase;
            default -> false;
        };
        // With tableNamesIgnoreCase set, key(VIEW, Orders) gives orders; kinds not listed above
        // are never folded.
        return fold ? name.toLowerCase(Locale.ROOT) : name;
    }
}
