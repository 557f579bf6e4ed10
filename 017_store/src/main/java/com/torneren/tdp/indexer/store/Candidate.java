package com.torneren.tdp.indexer.store;

import java.util.UUID;

/** One search hit before its details are loaded. @param kind hit kind @param schema schema @param table owning table @param column complete column row @param object complete object row @param name name match @param comment comment match */
record Candidate(CatalogBrowseData.SearchKind kind, String schema, CatalogBrowseData.Table table,
    CatalogSnapshotReader.RawColumn column, CatalogSnapshotReader.RawObject object,
    boolean name, boolean comment) {
  /**
   * A hit without a table (a sequence feeding no active table) sorts by its own name; with neither
   * table nor object it sorts as empty.
   */
  String order() { return table != null ? table.name() : object == null ? "" : object.name(); }
  int position() { return column == null ? 0 : column.position(); }
  String label() { return column != null ? column.name() : object == null ? "" : object.name(); }
  /**
   * Column id comes first, then object id; a table hit carries only its table.
   */
  UUID id() { return column != null ? column.id() : object == null ? table.id() : object.id(); }
}
