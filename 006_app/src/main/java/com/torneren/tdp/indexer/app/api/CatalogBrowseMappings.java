/*
 * Converts store-layer catalog browse records into API view records. Each static method takes a
 * store result (overview totals, table pages, search results, link pages or a neighborhood),
 * copies its revision, last-change and paging fields next to the caller's source id, and maps each
 * item. String codes from the store become view enums through valueOf, so an unrecognised code
 * throws IllegalArgumentException instead of passing through. The metric helper is reused for row
 * and byte totals at catalog and schema level, and search hands each hit to the private hit
 * method. No state is kept between calls.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.store.CatalogBrowseData;

import java.util.UUID;

final class CatalogBrowseMappings {
    private CatalogBrowseMappings() {
    }

    /**
     * Copies the known, unknown, partial, estimated and zero table counts unchanged, then turns
     * each status entry's method and status strings into view enums by exact constant name.
     */
    static CatalogBrowseViews.MetricSummary metric(CatalogBrowseData.Metric m) {
        return new CatalogBrowseViews.MetricSummary(m.knownValue(), m.knownTables(), m.unknownTables(),
                m.partialTables(), m.estimatedTables(), m.zeroTables(), m.statuses().stream()
                .map(s -> new CatalogBrowseViews.MetricStatus(s.metric(), Views.MeasurementMethod.valueOf(s.method()),
                        Views.MeasurementStatus.valueOf(s.status()), s.tables()))
                .toList());
    }

    /**
     * The catalog-wide totals and every schema's totals go through the same metric mapping, so
     * rows and bytes have one view shape at both levels.
     */
    static CatalogBrowseViews.Overview overview(UUID source, CatalogBrowseData.Overview value) {
        CatalogBrowseData.Totals totals = value.totals();
        return new CatalogBrowseViews.Overview(source, value.revision(), value.lastChange(), totals.tables(),
                totals.declaredLinks(), totals.inferredLinks(), metric(totals.rows()), metric(totals.bytes()),
                value.schemas().stream()
                        .map(s -> new CatalogBrowseViews.SchemaOverview(s.schema().id(), s.schema().name(),
                                s.totals().tables(), s.totals().declaredLinks(), s.totals().inferredLinks(),
                                metric(s.totals().rows()), metric(s.totals().bytes())))
                        .toList());
    }

    /**
     * Each table item keeps its comment together with the truncation flag, so a client can tell a
     * cut-off comment from a complete one.
     */
    static CatalogBrowseViews.TablePage tables(UUID source, CatalogBrowseData.Page<CatalogBrowseData.TableItem> page) {
        return new CatalogBrowseViews.TablePage(source, page.revision(), page.lastChange(), page.total(),
                page.nextOffset(), page.items().stream()
                .map(item -> {
                    CatalogBrowseData.Table t = item.table();
                    return new CatalogBrowseViews.TableHeader(t.id(), t.schemaId(), t.schema(), t.name(),
                            Views.ObjectKind.valueOf(t.kind()), t.version(), item.columnCount(), item.comment(),
                            item.commentTruncated(), item.measurements().stream()
                            .map(m -> new CatalogBrowseViews.TableMeasurement(m.metric(),
                                    Views.MeasurementMethod.valueOf(m.method()),
                                    Views.MeasurementStatus.valueOf(m.status()), m.value(), m.measuredAt(),
                                    m.statsAsOf()))
                            .toList());
                })
                .toList());
    }

    /**
     * One SearchCount is produced per entry of the counts map, in the map's iteration order. The
     * kind is converted through its enum name, so the store and view SearchKind types must declare
     * the same constant names.
     */
    static CatalogBrowseViews.SearchPage search(UUID source, CatalogBrowseData.SearchResult result) {
        CatalogBrowseData.Page<CatalogBrowseData.SearchHit> page = result.page();
        return new CatalogBrowseViews.SearchPage(source, page.revision(), page.lastChange(), page.total(),
                page.nextOffset(), result.counts().entrySet().stream()
                .map(e -> new CatalogBrowseViews.SearchCount(
                        CatalogBrowseViews.SearchKind.valueOf(e.getKey().name()), e.getValue()))
                .toList(), page.items().stream().map(CatalogBrowseMappings::hit).toList());
    }

    /**
     * A hit may come without a table, a column or a matched object, and every view field from a
     * missing part is left null.
     */
    private static CatalogBrowseViews.SearchHit hit(CatalogBrowseData.SearchHit h) {
        CatalogBrowseData.Table t = h.table();
        CatalogBrowseData.Column c = h.column();
        CatalogBrowseData.SearchObject o = h.object();
        // Only primary and unique keys expose their constraint type
        boolean key = o != null && (o.type().equals("PK") || o.type().equals("UK"));
        // The version comes from the most specific part present: the object, else the column, else
        // the table. A column hit with no object therefore reports the column's version.
        long version = o != null ? o.version() : (c != null ? c.version() : t.version());
        return new CatalogBrowseViews.SearchHit(CatalogBrowseViews.SearchKind.valueOf(h.kind().name()),
                t == null ? null : t.id(), h.schema(), t == null ? null : t.name(),
                t == null ? null : Views.ObjectKind.valueOf(t.kind()), c == null ? null : c.id(),
                c == null ? null : c.name(), c == null ? null : c.position(),
                c == null ? null : c.nativeType(),
                c == null ? null : TypeFamily.valueOf(c.typeFamily()),
                c == null ? null : StructureViews.Nullability.valueOf(c.nullable()),
                o == null ? null : o.id(),
                o == null ? null : o.name(), key ? o.type() : null,
                o == null ? null : o.origin(), o == null ? null : o.unique(), o == null ? null : o.columns(),
                o == null ? null : o.referencedSchema(), o == null ? null : o.referencedTable(),
                o == null ? null : o.expression(), h.comment(), h.commentTruncated(), h.nameMatched(),
                h.commentMatched(), version);
    }

    /**
     * Each link's origin string is mapped to a Views.Origin constant; ids, name and version are
     * copied unchanged.
     */
    static CatalogBrowseViews.LinkPage links(UUID source, CatalogBrowseData.Page<CatalogBrowseData.Link> page) {
        return new CatalogBrowseViews.LinkPage(source, page.revision(), page.lastChange(), page.total(),
                page.nextOffset(), page.items().stream()
                .map(l -> new CatalogBrowseViews.LinkHeader(l.id(), l.name(), l.childTableId(), l.parentTableId(),
                        Views.Origin.valueOf(l.origin()), l.version()))
                .toList());
    }

    /**
     * Root, direction and depth are echoed from the arguments, not read from the store result. The
     * truncation flag is true when the store's total exceeds the tables returned, for example a
     * total of 12 with 10 tables listed.
     */
    static CatalogBrowseViews.Neighborhood neighbors(UUID source, UUID root, CatalogBrowseViews.Direction direction,
                                                    int depth, CatalogBrowseData.Neighborhood value) {
        return new CatalogBrowseViews.Neighborhood(source, value.revision(), value.lastChange(), root, direction,
                depth, value.total(), value.total() > value.tables().size(), value.tables().stream()
                .map(t -> new CatalogBrowseViews.Neighbor(t.tableId(), t.distance()))
                .toList());
    }
}
