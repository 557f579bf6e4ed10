/*
 * Serves the catalog browse endpoints declared in CatalogBrowseApi. Each handler except revisions
 * first confirms through SourceStore that the source exists, which raises a NOT_FOUND
 * StoreException otherwise. It then makes one store query and copies the store's records into view
 * records, either inline or through CatalogBrowseMappings. View enums and store enums are
 * converted by constant name in both directions, so their names must stay aligned.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.store.CatalogBrowseData;
import com.torneren.tdp.indexer.store.CatalogBrowseQueries;
import com.torneren.tdp.indexer.store.CatalogColumnFacts;
import com.torneren.tdp.indexer.store.CatalogColumnTypes;
import com.torneren.tdp.indexer.store.SourceRecord;
import com.torneren.tdp.indexer.store.SourceStore;
import com.torneren.tdp.indexer.store.SourceWorkStamps;
import com.torneren.tdp.indexer.store.StoreException;
import com.torneren.tdp.indexer.store.StructureQueries;

import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class CatalogBrowseController implements CatalogBrowseApi {
    /**
     * The browse collaborator serves headers, revisions, overview, tables, search, links and
     * neighbors. Structures, columnTypes and columnFacts each back one endpoint family. Stamps
     * supplies the current revision and fingerprint.
     */
    private final SourceStore sources;
    private final CatalogBrowseQueries browse;
    private final StructureQueries structures;
    private final CatalogColumnTypes columnTypes;
    private final CatalogColumnFacts columnFacts;
    private final SourceWorkStamps stamps;

    CatalogBrowseController(SourceStore sources, CatalogBrowseQueries browse, StructureQueries structures,
            CatalogColumnTypes columnTypes, CatalogColumnFacts columnFacts, SourceWorkStamps stamps) {
        this.sources = sources;
        this.browse = browse;
        this.structures = structures;
        this.columnTypes = columnTypes;
        this.columnFacts = columnFacts;
        this.stamps = stamps;
    }

    /**
     * The null check means ApiTables.checked can yield null, for example when no IDs were sent.
     * The store then always receives a non-null list, which is empty when no table IDs were given.
     */
    @Override
    public CatalogBrowseViews.TableHeaderPage tableHeaders(UUID sourceId, Long revision, List<UUID> tableId,
            int limit, int offset) {
        source(sourceId);
        var ids = ApiTables.checked(tableId);
        var page = browse.tableHeaders(sourceId, revision, ids == null ? List.of() : ids, limit, offset);
        return new CatalogBrowseViews.TableHeaderPage(sourceId, page.revision(), page.total(), page.nextOffset(),
                page.items().stream().map(table -> new CatalogBrowseViews.CatalogTableHeader(table.id(),
                table.schema(), table.name(), table.columns())).toList());
    }

    @Override
    public CatalogBrowseViews.ColumnFactPage columnFacts(UUID sourceId, Long revision, List<UUID> tableId,
            int limit, int offset) {
        source(sourceId);
        return columnFactPage(sourceId, columnFacts.read(sourceId, revision, tableId, limit, offset));
    }

    @Override
    public CatalogBrowseViews.ColumnFactPage columnFactsById(
            UUID sourceId, Long revision, List<UUID> columnId) {
        source(sourceId);
        return columnFactPage(sourceId, columnFacts.selected(sourceId, revision, columnId));
    }

    /**
     * Both column-fact handlers share this mapping, so the paged read and the by-ID read produce
     * identical shapes. The revision and next offset pass through as the store returned them.
     */
    private static CatalogBrowseViews.ColumnFactPage columnFactPage(
            UUID sourceId, CatalogColumnFacts.Page page) {
        return new CatalogBrowseViews.ColumnFactPage(sourceId, page.revision(), page.nextOffset(),
                page.columns().stream().map(CatalogBrowseController::columnFact).toList());
    }

    /**
     * The type family and nullability arrive as strings and become enums through valueOf. A stored
     * name with no matching constant throws IllegalArgumentException and fails the request. Each
     * finding keeps only its domain code and score, and findingsTruncated is copied as is.
     */
    private static CatalogBrowseViews.CatalogColumnFact columnFact(CatalogColumnFacts.Column column) {
        return new CatalogBrowseViews.CatalogColumnFact(column.tableId(), column.schema(), column.table(),
                column.id(), column.name(), TypeFamily.valueOf(column.typeFamily()),
                StructureViews.Nullability.valueOf(column.nullable()), column.charLength(), column.precision(),
                column.scale(), column.nullCount(), column.distinctCount(), column.findings().stream()
                .map(finding -> new CatalogBrowseViews.CatalogFinding(finding.domainCode(), finding.score()))
                .toList(), column.findingsTruncated());
    }

    @Override
    public CatalogBrowseViews.ColumnTypeContext columnTypes(
            UUID sourceId, Long revision, List<UUID> columnId, boolean foreignKeys) {
        source(sourceId);
        var context = columnTypes.read(sourceId, revision, columnId, foreignKeys);
        return new CatalogBrowseViews.ColumnTypeContext(sourceId, context.revision(),
                context.columns().stream().map(column -> new CatalogBrowseViews.CatalogColumnType(
                column.id(), column.name(), column.nativeType(), column.logicalType())).toList(),
                context.foreignKeys().stream().map(pair -> new CatalogBrowseViews.CatalogColumnPair(
                pair.childColumnId(), pair.parentColumnId())).toList());
    }

    /**
     * Handlers call this before any catalog query, so an unknown source fails fast with code
     * NOT_FOUND instead of reaching the store queries.
     */
    private SourceRecord source(UUID id) {
        return sources.get(id).orElseThrow(() -> new StoreException("NOT_FOUND", "Source not found"));
    }

    /**
     * The current stamp is read once, and its revision is used both for the browse.revisions
     * lookup and in the response. The last change and fingerprint therefore refer to the same
     * stamp.
     */
    @Override
    public CatalogBrowseViews.CatalogRevisions revisions(UUID sourceId) {
        var stamp = stamps.current(sourceId);
        var revisions = browse.revisions(sourceId, stamp.revision());
        return new CatalogBrowseViews.CatalogRevisions(sourceId, stamp.revision(), revisions.lastChange(),
                stamp.fingerprint());
    }

    @Override
    public CatalogBrowseViews.Overview overview(UUID sourceId, Long revision) {
        source(sourceId);
        return CatalogBrowseMappings.overview(sourceId, browse.overview(sourceId, revision));
    }

    @Override
    public CatalogBrowseViews.TablePage tables(UUID sourceId, Long revision, String schema, String q,
            int limit, int offset, CatalogBrowseData.TableSort sort, CatalogBrowseData.SortDirection direction) {
        source(sourceId);
        return CatalogBrowseMappings.tables(sourceId, browse.tables(sourceId, revision, schema, q, limit, offset,
                sort, direction));
    }

    /**
     * Checked is called only for a non-empty list. Its result is not kept, and the list as
     * received, possibly null, is what the store gets. A null kind stays null; otherwise each kind
     * is mapped by name.
     */
    @Override
    public CatalogBrowseViews.SearchPage search(UUID sourceId, Long revision, String schema,
            List<UUID> tableId, String q, CatalogBrowseViews.SearchField field,
            List<CatalogBrowseViews.SearchKind> kind, int limit, int offset) {
        source(sourceId);
        if (tableId != null && !tableId.isEmpty())
            ApiTables.checked(tableId);
        return CatalogBrowseMappings.search(sourceId, browse.search(sourceId, revision, schema, tableId, q,
                CatalogBrowseData.SearchField.valueOf(field.name()), kind == null ? null : kind.stream()
                .map(k -> CatalogBrowseData.SearchKind.valueOf(k.name())).toList(), limit, offset));
    }

    @Override
    public CatalogBrowseViews.LinkPage links(UUID sourceId, Long revision, boolean inferred, int limit,
            int offset) {
        source(sourceId);
        return CatalogBrowseMappings.links(sourceId, browse.links(sourceId, revision, inferred, limit, offset));
    }

    /**
     * The root ID, direction and depth go both to the store query and to the mapping, so the
     * response can echo the request next to the tables that were found.
     */
    @Override
    public CatalogBrowseViews.Neighborhood neighbors(UUID sourceId, Long revision, UUID tableId,
            CatalogBrowseViews.Direction direction, int depth, boolean inferred, int limit) {
        source(sourceId);
        return CatalogBrowseMappings.neighbors(sourceId, tableId, direction, depth, browse.neighbors(
                sourceId, revision, tableId, CatalogBrowseData.Direction.valueOf(direction.name()),
                depth, inferred, limit));
    }

    /**
     * The source record is kept here, unlike in the other handlers, because its engine is part of
     * the SourceStructure response.
     */
    @Override
    public StructureViews.SourceStructure structure(UUID sourceId, Long revision, List<UUID> tableId) {
        var source = source(sourceId);
        return StructureViews.SourceStructure.of(sourceId, source.engine(),
                structures.tables(sourceId, revision, tableId));
    }
}
