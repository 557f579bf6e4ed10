/*
 * Bundles facts about the connected engine and driver with the NameRules used to compare its
 * identifiers.
 */
package com.torneren.tdp.indexer.spi.scan;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.indexer.spi.model.Extras;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Normalized engine and JDBC facts, including identifier case behavior. */
public record ServerInfo(
        String engine, String productName, String productVersion,
        int majorVersion, int minorVersion,
        String driverName, String driverVersion,
        String connectedUser, String databaseName, String characterSet,
        NameRules nameRules, List<String> warnings, Map<String, String> extras,
        DatabaseIdentity databaseIdentity) {

    public ServerInfo {
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(nameRules, "nameRules");
        // Only engine and nameRules are required; null warnings become an empty list, and any
        // given list is copied into an immutable one.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        extras = Extras.copyOf(extras);
    }
}
