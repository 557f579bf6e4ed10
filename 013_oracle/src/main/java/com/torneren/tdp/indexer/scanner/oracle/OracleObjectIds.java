/*
 * Looks up an object's id and status by type and qualified name. All objects of an owner are
 * loaded with one catalog query the first time that owner is asked for, and they are kept for the
 * life of this instance.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Object ids and statuses, read and cached once per owner.
final class OracleObjectIds {
    record ObjectState(String id, String status) {
    }

    private record ObjectKey(String type, String name) {
    }

    private final OracleCatalogReader reader;
    private final Map<String, Map<ObjectKey, ObjectState>> owners = new HashMap<>();

    OracleObjectIds(OracleCatalogReader reader) {
        this.reader = reader;
    }

    ObjectState get(String type, QualifiedName name) {
        // An unknown object gives an ObjectState with both fields null. An owner with no rows is
        // still cached, so it is not queried again.
        return owners.computeIfAbsent(name.schema(), this::read)
                .getOrDefault(new ObjectKey(type, name.name()), new ObjectState(null, null));
    }

    private Map<ObjectKey, ObjectState> read(String owner) {
        Map<ObjectKey, ObjectState> objects = new HashMap<>();
        // Columns 1 to 4 are type, name, id and status, and a repeated key keeps the last row.
        reader.query("structure-object-ids", List.of(owner), row -> objects.put(
                new ObjectKey(row.getString(1), row.getString(2)),
                new ObjectState(row.getString(3), row.getString(4))));
        return objects;
    }
}
