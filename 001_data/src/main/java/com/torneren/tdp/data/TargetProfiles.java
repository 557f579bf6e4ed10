/*
 * Holds the fixed, ordered list of profile codes that the bundled catalog carries vocabulary for;
 * the class cannot be instantiated.
 */
package com.torneren.tdp.data;

import java.util.List;

/** Regional profiles that the bundled reference catalog carries vocabulary for, in a fixed order. */
public final class TargetProfiles {

    private TargetProfiles() {
    }

    /** Profile codes in the form the catalog files use, for example "de" or "sr_Latn". */
    public static final List<String> CODES = List.of("de", "en", "es", "fr", "it", "nl");
}
