/*
 * Answers read-only catalog-browser queries against stored revisions. Most public methods resolve
 * the requested revision through the snapshot reader, check paging with page(), load rows through
 * the snapshot, metric, structure or overview readers, and build a Page whose next offset comes
 * from next(). Search first gathers every matching candidate across the asked kinds and sorts them
 * into a fixed order. Only then does it load comments and details, and only for the requested
 * slice. Neighbor lookups build a table-link graph and keep up to four of them in a shared
 * access-ordered cache keyed by source and last change.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.store.jpa.DbConstraint;
import com.torneren.tdp.indexer.store.jpa.DbIndex;
import com.torneren.tdp.indexer.store.jpa.DbSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Stored-revision reads for the catalog browser. */
@Service
@Transactional(readOnly = true)
public class CatalogBrowseQueries {
  private final CatalogSnapshotReader snapshots;
  private final CatalogMetricQueries metrics;
  private final StructureQueries structures;
  private final CatalogOverviewQueries overview;
  /**
   * Cache key for built graphs: graphs are shared by every revision of a source that resolves to
   * the same last change.
   */
  private record GraphKey(UUID source, Long lastChange) {}
  /**
   * Access-ordered (third constructor argument true), so reads refresh an entry; wrapped in a
   * synchronized map because the service instance is shared between callers.
   */
  private final Map<GraphKey, CatalogNeighbors.Graph> graphs = Collections.synchronizedMap(new LinkedHashMap<GraphKey, CatalogNeighbors.Graph>(4, 0.75f, true) {
    // Evicts the least recently used graph once a fifth entry is added, keeping at most four.
    @Override protected boolean removeEldestEntry(Map.Entry<GraphKey, CatalogNeighbors.Graph> eldest) { return size() > 4; }
  });
  CatalogBrowseQueries(CatalogSnapshotReader snapshots, CatalogMetricQueries metrics, StructureQueries structures,
      CatalogOverviewQueries overview) {
    this.snapshots = snapshots; this.metrics = metrics; this.structures = structures; this.overview = overview;
  }

  /**
   * Resolves the revision first so the overview reader gets a concrete revision number and its
   * matching last-change value.
   */
  public CatalogBrowseData.Overview overview(UUID source, Long revision) {
    Revisions at = revisions(source, revision); return overview.read(source, at.revision(), at.lastChange());
  }

  public record Revisions(long revision, Long lastChange) {}
  /**
   * Turns a nullable requested revision into a concrete one, then looks up the source's last
   * change at that revision.
   */
  public Revisions revisions(UUID source, Long revision) {
    long at = snapshots.revision(revision); return new Revisions(at, snapshots.lastChange(source, at));
  }

  public record ScopeDependency(UUID foreignKeyId, String foreignKey, String childSchema, String childTable,
      String parentSchema, String parentTable) {}
  /**
   * Lists declared foreign keys whose child table is inside the scan scope but whose parent table
   * is outside it. These are the dependencies a scoped scan would leave dangling.
   */
  public CatalogBrowseData.Page<ScopeDependency> scopeDependencies(UUID source, long revision, ScanScope scope,
      int limit, int offset) {
    page(limit, offset, 100);
    // Revision 0 means nothing is stored yet, and a scope with no inclusions or exclusions covers
    // every table. Both give an empty page with total 0.
    if (revision == 0 || (scope.inclusions().isEmpty() && scope.exclusions().isEmpty()))
      return new CatalogBrowseData.Page<>(revision, null, 0, null, List.of());
    // Keeps only DECLARED links that name a parent schema and table, where that parent falls
    // outside the scope.
    var links = snapshots.links(source, revision).stream()
        .filter(link -> "DECLARED".equals(link.origin()) && link.schema() != null && link.table() != null
            && !scope.includesTable(link.schema(), link.table())).toList();
    var childIds = new HashSet<UUID>(); links.forEach(link -> childIds.add(link.child()));
    var children = new HashMap<UUID, CatalogBrowseData.Table>();
    // Child tables are loaded in one batch and kept only when they are inside the scope; links
    // whose child was dropped are filtered out below.
    for (var child : snapshots.tablesForLinks(source, revision, childIds))
      if (scope.includesTable(child.schema(), child.name())) children.put(child.id(), child);
    // Sorted by child schema, child table, key name and then id, so offset paging is stable
    // between calls.
    var matches = links.stream().filter(link -> children.containsKey(link.child())).map(link -> {
      var childTable = children.get(link.child());
      return new ScopeDependency(link.id(), link.name(), childTable.schema(), childTable.name(), link.schema(),
          link.table());
    }).sorted(Comparator.comparing(ScopeDependency::childSchema).thenComparing(ScopeDependency::childTable)
        .thenComparing(ScopeDependency::foreignKey).thenComparing(ScopeDependency::foreignKeyId)).toList();
    // Clamps the slice. For 7 matches, offset 5 and limit 10: start 5, end 5 + min(10, 2) = 7, so
    // next(5, 2, 7) is null. Offset 20 gives start = end = 7, an empty page.
    int start = Math.min(offset, matches.size());
    int end = start + Math.min(limit, matches.size() - start);
    return new CatalogBrowseData.Page<>(revision, null, matches.size(), next(start, end - start, matches.size()),
        matches.subList(start, end));
  }

  /** Table header read model. */
  public record TableHeader(UUID id, String schema, String name, int columns) {}
  /**
   * Limit may be at most 100; the tables come from tablePage restricted to the given ids.
   */
  public CatalogBrowseData.Page<TableHeader> tableHeaders(UUID source, Long revision,
      Collection<UUID> tableIds, int limit, int offset) {
    page(limit, offset, 100); long at = snapshots.revision(revision);
    var page = snapshots.tablePage(source, at, null, null, limit, offset, tableIds, false);
    var tables = page.items().stream().map(CatalogSnapshotReader.TableHeader::table).toList();
    // Column counts are fetched for the page's tables only; a table with no entry is shown with 0
    // columns.
    var counts = snapshots.columnCounts(source, at, tables.stream().map(CatalogBrowseData.Table::id).toList());
    var items = tables.stream().map(table -> new TableHeader(table.id(), table.schema(), table.name(),
        counts.getOrDefault(table.id(), 0))).toList();
    return new CatalogBrowseData.Page<>(at, null, page.total(), next(offset, items.size(), page.total()), items);
  }

  public CatalogBrowseData.Page<CatalogBrowseData.TableItem> tables(UUID source, Long revision, String schema,
      String query, int limit, int offset) {
    return tables(source, revision, schema, query, limit, offset, CatalogBrowseData.TableSort.SCHEMA,
        CatalogBrowseData.SortDirection.ASC);
  }

  /**
   * Limit may be at most 200, and the query is capped at 200 code points, not chars, so surrogate
   * pairs count once. The single-sort overload above defaults to schema order ascending.
   */
  public CatalogBrowseData.Page<CatalogBrowseData.TableItem> tables(UUID source, Long revision, String schema,
      String query, int limit, int offset, CatalogBrowseData.TableSort sort, CatalogBrowseData.SortDirection direction) {
    page(limit, offset, 200);
    if (query != null && query.codePointCount(0, query.length()) > 200)
      throw new StoreException("INVALID_REQUEST", "The table search is limited to 200 characters");
    long at = snapshots.revision(revision);
    var page = snapshots.tablePage(source, at, schema, query, limit, offset, List.of(), true, sort, direction); var selected = page.items();
    var ids = selected.stream().map(header -> header.table().id()).toList();
    var columns = snapshots.columnCounts(source, at, ids);
    var measurement = metrics.read(source, at, ids);
    var byTable = new HashMap<UUID, List<CatalogBrowseData.Measurement>>();
    // Measurements are sorted by metric then method before grouping, so each table's list keeps
    // that order.
    measurement.stream().sorted(Comparator.comparing(CatalogBrowseData.Measurement::metric)
        .thenComparing(CatalogBrowseData.Measurement::method))
        .forEach(m -> byTable.computeIfAbsent(m.tableId(), k -> new ArrayList<>()).add(m));
    // A long table comment is trimmed to COMMENT_LIMIT code points, and the cut flag tells the
    // caller it was trimmed.
    var items = selected.stream().map(header -> { var t = header.table();
      return new CatalogBrowseData.TableItem(t, excerpt(header.comment()), cut(header.comment()), columns.getOrDefault(t.id(), 0),
          List.copyOf(byTable.getOrDefault(t.id(), List.of()))); }).toList();
    return new CatalogBrowseData.Page<>(at, snapshots.lastChange(source, at), page.total(), next(offset, items.size(), page.total()), items);
  }

  /**
   * Kinds searched when the caller asks for none.
   */
  static final Set<CatalogBrowseData.SearchKind> DEFAULT_KINDS = EnumSet.of(
      CatalogBrowseData.SearchKind.TABLE, CatalogBrowseData.SearchKind.COLUMN);
  /**
   * Code-point caps: 300 for shown index predicates, check expressions and index expressions, 4000
   * for comments.
   */
  private static final int EXPRESSION_LIMIT = 300, COMMENT_LIMIT = 4000;

  /** Search catalog objects by name or comment on one stored revision. */
  public CatalogBrowseData.SearchResult search(UUID source, Long revision, String schema,
      Collection<UUID> tableIds, String query, CatalogBrowseData.SearchField field,
      Collection<CatalogBrowseData.SearchKind> kinds, int limit, int offset) {
    // Limit may be up to 500, the query at most 200 code points, and the table filter at most 100
    // ids. A blank query matches everything in the selected kinds.
    page(limit, offset, 500);
    if (query != null && query.codePointCount(0, query.length()) > 200)
      throw new StoreException("INVALID_REQUEST", "The search is limited to 200 characters");
    if (tableIds != null && tableIds.size() > 100)
      throw new StoreException("INVALID_REQUEST", "The search takes at most 100 tables");
    // An empty or null kind list falls back to DEFAULT_KINDS; EnumSet.copyOf would reject an empty
    // plain collection.
    Set<CatalogBrowseData.SearchKind> asked = kinds == null || kinds.isEmpty()
        ? DEFAULT_KINDS : EnumSet.copyOf(kinds);
    // An empty id list means no table filter (null), not "match no table".
    Set<UUID> wanted = tableIds == null || tableIds.isEmpty() ? null : Set.copyOf(tableIds);
    // Lowercased once with Locale.ROOT; contains() lowercases the searched text the same way,
    // giving case-insensitive matching.
    String needle = query == null || query.isBlank() ? null : query.toLowerCase(Locale.ROOT);
    CatalogBrowseData.SearchField where = field == null ? CatalogBrowseData.SearchField.NAME : field;
    boolean tablesOnly = asked.equals(Set.of(CatalogBrowseData.SearchKind.TABLE));
    // Fast path: a table-only search with no id filter that matches names (or lists all tables) is
    // answered by one paged table query. The original query text is passed and the per-kind count
    // is the page total.
    if (tablesOnly && wanted == null && (needle == null || where == CatalogBrowseData.SearchField.NAME))
      return searchTableNames(source, revision, schema, needle == null ? null : query, limit, offset);
    // A table-only listing of chosen ids loads just those tables. That snapshot has no schemas,
    // which is fine because the sequence branch cannot run when only TABLE is asked.
    var base = tablesOnly && wanted != null && needle == null
        ? tableSelection(source, revision, wanted) : base(source, revision);
    var tables = new LinkedHashMap<UUID, CatalogBrowseData.Table>();
    for (var t : base.tables()) if ((schema == null || t.schema().equals(schema))
        && (wanted == null || wanted.contains(t.id()))) tables.put(t.id(), t);
    // Checked against the unfiltered base tables, so an id in another schema passes this test but
    // is then dropped by the schema filter above.
    if (wanted != null && !base.tables().stream().map(CatalogBrowseData.Table::id).toList().containsAll(wanted))
      throw new StoreException("NOT_FOUND", "Active table not found in this source at the revision");
    // Names are matched unless the field is COMMENT; comments are searched only with a query and a
    // field other than NAME.
    boolean names = needle == null || where != CatalogBrowseData.SearchField.COMMENT;
    boolean notes = needle != null && where != CatalogBrowseData.SearchField.NAME;
    // Null tells the snapshot reader not to narrow column and comment queries; otherwise they are
    // limited to the filtered table ids.
    Set<UUID> scope = wanted == null && schema == null ? null : tables.keySet();
    var fedNames = new HashMap<UUID, String>();
    var found = new ArrayList<Candidate>();
    if (asked.contains(CatalogBrowseData.SearchKind.TABLE)) {
      var commented = notes ? snapshots.commentsContaining("TABLE", source, base.revision(), needle, null) : Map.<UUID,String>of();
      // With no query every table is a hit with both match flags false; with a query a table needs
      // a name or comment match.
      for (var t : tables.values()) { boolean name = needle != null && names && contains(t.path(), needle);
        boolean comment = notes && contains(commented.get(t.id()), needle); if (needle == null || name || comment)
          found.add(new Candidate(CatalogBrowseData.SearchKind.TABLE, t.schema(), t, null, null, name, comment)); } }
    // Column, constraint and index branches skip work when the filters left no tables, and drop
    // rows whose owning table was filtered out.
    if (asked.contains(CatalogBrowseData.SearchKind.COLUMN) && !tables.isEmpty()) {
      var commented = notes ? snapshots.commentsContaining("COLUMN", source, base.revision(), needle, scope) : Map.<UUID,String>of();
      for (var c : snapshots.columns(source, base.revision(), scope)) {
        var t = tables.get(c.table()); if (t == null) continue;
        boolean name = needle != null && names && contains(c.name(), needle); boolean comment = notes && contains(commented.get(c.id()), needle);
        if (needle == null || name || comment) found.add(new Candidate(CatalogBrowseData.SearchKind.COLUMN, t.schema(), t, c, null, name, comment)); } }
    var constraintKinds = EnumSet.of(CatalogBrowseData.SearchKind.KEY, CatalogBrowseData.SearchKind.LINK, CatalogBrowseData.SearchKind.CHECK);
    constraintKinds.retainAll(asked);
    if (!constraintKinds.isEmpty() && !tables.isEmpty()) {
      var commented = notes ? snapshots.commentsContaining("CONSTRAINT", source, base.revision(), needle, scope) : Map.<UUID,String>of();
      for (var obj : snapshots.constraints(source, base.revision())) {
        // PK and UK map to KEY, FK to LINK, CHECK to CHECK; any other constraint type gets null
        // and is skipped.
        CatalogBrowseData.SearchKind kind = switch (obj.type()) { case "PK","UK" -> CatalogBrowseData.SearchKind.KEY; case "FK" -> CatalogBrowseData.SearchKind.LINK; case "CHECK" -> CatalogBrowseData.SearchKind.CHECK; default -> null; };
        var t = tables.get(obj.parent()); if (kind == null || t == null || !constraintKinds.contains(kind)) continue;
        boolean name = needle != null && names && contains(obj.name(), needle); boolean comment = notes && contains(commented.get(obj.id()), needle);
        if (needle == null || name || comment) found.add(new Candidate(kind, t.schema(), t, null, obj, name, comment)); } }
    if (asked.contains(CatalogBrowseData.SearchKind.INDEX) && !tables.isEmpty()) {
      var commented = notes ? snapshots.commentsContaining("INDEX", source, base.revision(), needle, scope) : Map.<UUID,String>of();
      for (var obj : snapshots.indexes(source, base.revision())) { var t = tables.get(obj.parent()); if (t == null) continue;
        boolean name = needle != null && names && contains(obj.name(), needle); boolean comment = notes && contains(commented.get(obj.id()), needle);
        if (needle == null || name || comment) found.add(new Candidate(CatalogBrowseData.SearchKind.INDEX, t.schema(), t, null, obj, name, comment)); } }
    if (asked.contains(CatalogBrowseData.SearchKind.SEQUENCE)) {
      var schemas = new HashMap<UUID, String>(); base.schemas().forEach(s -> schemas.put(s.id(), s.name()));
      var fed = new HashMap<UUID, CatalogSnapshotReader.FedColumn>(); var active = new HashMap<UUID, CatalogBrowseData.Table>();
      base.tables().forEach(table -> active.put(table.id(), table));
      // For each sequence, keeps the feeding column of active tables that sorts first by table
      // path then column position. putIfAbsent means the first one in this order wins.
      snapshots.fedColumns(source, base.revision()).stream()
          .filter(fc -> active.containsKey(fc.table()))
          .sorted(Comparator.comparing((CatalogSnapshotReader.FedColumn fc) -> active.get(fc.table()).path())
              .thenComparingInt(CatalogSnapshotReader.FedColumn::position))
          .forEach(fc -> fed.putIfAbsent(fc.sequence(), fc));
      var commented = notes ? snapshots.commentsContaining("SEQUENCE", source, base.revision(), needle, null) : Map.<UUID,String>of();
      for (var obj : snapshots.sequences(source, base.revision())) {
        // A sequence's table is the table of its chosen feeding column, or null when no active
        // column uses it.
        String schemaName = schemas.get(obj.parent()); var feeds = fed.get(obj.id()); var t = feeds == null ? null : active.get(feeds.table());
        if (feeds != null) fedNames.put(obj.id(), feeds.name());
        // Skips sequences whose schema is not among the snapshot's schemas, or that miss the
        // schema filter. With an id filter, also skips sequences not fed from one of the chosen
        // tables.
        if (schemaName == null || (wanted != null && (t == null || !tables.containsKey(t.id())))
            || (schema != null && !schemaName.equals(schema))) continue;
        boolean name = needle != null && names && contains(obj.name(), needle); boolean comment = notes && contains(commented.get(obj.id()), needle);
        if (needle == null || name || comment) found.add(new Candidate(CatalogBrowseData.SearchKind.SEQUENCE, schemaName, t, null, obj, name, comment)); } }
    // Total order: schema, table or object name, table id, kind, column position, label, then id.
    // Equal rows cannot swap between pages.
    found.sort(Comparator.comparing(Candidate::schema).thenComparing(Candidate::order)
        .thenComparing(h -> h.table() == null ? "" : h.table().id().toString()).thenComparing(Candidate::kind)
        .thenComparingInt(Candidate::position).thenComparing(Candidate::label).thenComparing(h -> h.id().toString()));
    var counts = new EnumMap<CatalogBrowseData.SearchKind, Integer>(CatalogBrowseData.SearchKind.class);
    // Every asked kind starts at 0, so a kind without hits is still reported. Counts cover all
    // hits, not just the page.
    asked.forEach(k -> counts.put(k, 0)); found.forEach(h -> counts.merge(h.kind(), 1, Integer::sum));
    // The end is computed in long so offset + limit cannot overflow int. For 12 hits, offset 10
    // and limit 5, the slice is 10 to 12.
    var selected = found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + limit, found.size()));
    // Comments, column details and object details are loaded only for the sliced hits, keeping
    // these lookups small for broad searches.
    var tableComments = snapshots.comments(source, base.revision(), selected.stream()
        .filter(h -> h.kind() == CatalogBrowseData.SearchKind.TABLE).map(h -> h.table().id()).toList());
    var details = snapshots.columnDetails(source, base.revision(), selected.stream()
        .filter(h -> h.column() != null).map(h -> h.column().id()).toList());
    var objects = objectDetails(source, base.revision(), selected.stream().map(Candidate::object).filter(Objects::nonNull).toList(), fedNames);
    // Each hit is built from whichever detail map matches its kind: table hits carry the table
    // comment, column hits rebuild the column from its raw row plus details, and all others use
    // objectDetails.
    var items = selected.stream().map(h -> {
      if (h.kind() == CatalogBrowseData.SearchKind.TABLE) return tableHit(h.table(), tableComments.get(h.table().id()), h.name(), h.comment());
      if (h.column() != null) {
        var raw = h.column(); var d = details.get(raw.id()); return new CatalogBrowseData.SearchHit(h.kind(), h.schema(), h.table(),
            new CatalogBrowseData.Column(raw.id(), raw.name(), raw.position(), d.nativeType(), d.typeFamily(), d.nullable(), d.version()), null,
            excerpt(d.comment()), cut(d.comment()), h.name(), h.comment()); }
      var d = objects.get(h.object().id()); return new CatalogBrowseData.SearchHit(h.kind(), h.schema(), h.table(), null, d.object(),
          excerpt(d.comment()), cut(d.comment()), h.name(), h.comment());
    }).toList();
    return new CatalogBrowseData.SearchResult(new CatalogBrowseData.Page<>(base.revision(), base.lastChange(),
        found.size(), next(offset, items.size(), found.size()), items), Collections.unmodifiableMap(counts));
  }

  /**
   * Here the name flag means only that a query was given; comment matches are never reported on
   * this path.
   */
  private CatalogBrowseData.SearchResult searchTableNames(UUID source, Long revision, String schema,
      String query, int limit, int offset) {
    long at = snapshots.revision(revision);
    var page = snapshots.tablePage(source, at, schema, query, limit, offset);
    var hits = page.items().stream().map(header -> tableHit(header.table(), header.comment(), query != null, false)).toList();
    return new CatalogBrowseData.SearchResult(new CatalogBrowseData.Page<>(at, snapshots.lastChange(source, at),
        page.total(), next(offset, hits.size(), page.total()), hits), Map.of(CatalogBrowseData.SearchKind.TABLE, page.total()));
  }

  /**
   * Comment trimming for table hits follows the same excerpt and cut rules as other hits.
   */
  private static CatalogBrowseData.SearchHit tableHit(CatalogBrowseData.Table table, String comment, boolean name, boolean note) {
    return new CatalogBrowseData.SearchHit(CatalogBrowseData.SearchKind.TABLE, table.schema(), table, null, null, excerpt(comment), cut(comment), name, note);
  }

  private record ObjectDetail(CatalogBrowseData.SearchObject object, String comment) {}
  /**
   * Builds display details for constraints, indexes and sequences in batch lookups, keyed by
   * object id.
   */
  private Map<UUID, ObjectDetail> objectDetails(UUID source, long revision, List<CatalogSnapshotReader.RawObject> raw, Map<UUID, String> fedNames) {
    // Every type other than INDEX and SEQUENCE is treated as a constraint, so its member columns
    // are loaded through the structure reader.
    var constraints = raw.stream().filter(o -> !o.type().equals("INDEX") && !o.type().equals("SEQUENCE")).map(CatalogSnapshotReader.RawObject::id).toList();
    var indexes = raw.stream().filter(o -> o.type().equals("INDEX")).map(CatalogSnapshotReader.RawObject::id).toList();
    var sequences = raw.stream().filter(o -> o.type().equals("SEQUENCE")).map(CatalogSnapshotReader.RawObject::id).toList();
    var members = structures.constraintMembers(constraints, revision); var parts = structures.indexParts(indexes, revision);
    var columnIds = new HashSet<UUID>(); members.values().forEach(l -> l.forEach(m -> columnIds.add(m.columnId())));
    parts.values().forEach(l -> l.forEach(p -> { if (p.columnId() != null) columnIds.add(p.columnId()); }));
    // Member and part lists may carry null column ids, so null is removed before the name lookup.
    columnIds.remove(null); var names = snapshots.columnNames(source, revision, columnIds);
    var checks = snapshots.checkExpressions(source, revision, raw.stream().filter(o -> o.type().equals("CHECK"))
        .map(CatalogSnapshotReader.RawObject::id).toList());
    var predicates = snapshots.indexPredicates(source, revision, indexes);
    var comments = new HashMap<UUID, String>();
    comments.putAll(snapshots.comments(DbConstraint.class, source, revision, constraints));
    comments.putAll(snapshots.comments(DbIndex.class, source, revision, indexes));
    comments.putAll(snapshots.comments(DbSequence.class, source, revision, sequences));
    var result = new HashMap<UUID, ObjectDetail>();
    for (var o : raw) {
      // Index columns skip included parts and show the trimmed expression when a part has no
      // column. A sequence shows its feeding column, if any. Constraints list their members, and
      // an unresolved column name becomes "unknown column".
      var columns = o.type().equals("INDEX")
          ? parts.getOrDefault(o.id(), List.of()).stream().filter(p -> !p.included())
              .map(p -> p.columnId() == null ? limit(p.expression()) : names.getOrDefault(p.columnId(), "unknown column")).toList()
          : o.type().equals("SEQUENCE") ? fedNames.containsKey(o.id()) ? List.of(fedNames.get(o.id())) : List.<String>of()
          : members.getOrDefault(o.id(), List.of()).stream()
          .map(m -> names.getOrDefault(m.columnId(), "unknown column")).toList();
      // The expression field is the index predicate for indexes and the check expression
      // otherwise. Types with neither get null, which limit() returns unchanged.
      result.put(o.id(), new ObjectDetail(new CatalogBrowseData.SearchObject(o.id(), o.name(), o.type(), o.origin(),
          o.unique(), columns, o.referencedSchema(), o.referencedTable(), limit(o.type().equals("INDEX") ? predicates.get(o.id()) : checks.get(o.id())), o.version()),
          comments.get(o.id())));
    } return result;
  }
  /**
   * Trims to 299 code points plus an ellipsis, so the result is exactly 300 code points. A
   * 450-code-point predicate becomes 299 code points followed by the ellipsis. offsetByCodePoints
   * keeps surrogate pairs whole.
   */
  private static String limit(String text) { return text != null && text.codePointCount(0, text.length()) > EXPRESSION_LIMIT
      ? text.substring(0, text.offsetByCodePoints(0, EXPRESSION_LIMIT - 1)) + '\u2026' : text; }
  /**
   * Expects an already lowercased needle; null text never matches.
   */
  private static boolean contains(String text, String needle) { return text != null && text.toLowerCase(Locale.ROOT).contains(needle); }
  /**
   * Unlike limit(), no ellipsis is added: a 4500-code-point comment is cut to its first 4000 code
   * points, and cut() reports true.
   */
  private static String excerpt(String comment) { return cut(comment) ? comment.substring(0, comment.offsetByCodePoints(0, COMMENT_LIMIT)) : comment; }
  private static boolean cut(String comment) { return comment != null && comment.codePointCount(0, comment.length()) > COMMENT_LIMIT; }

  /**
   * Link pages allow a limit of up to 1000 and are read straight from the snapshot reader.
   */
  public CatalogBrowseData.Page<CatalogBrowseData.Link> links(UUID source, Long revision, boolean inferred,
      int limit, int offset) { page(limit, offset, 1000); return snapshots.linkPage(source, snapshots.revision(revision), inferred, limit, offset); }
  public CatalogBrowseData.Neighborhood neighbors(UUID source, Long revision, UUID root,
      CatalogBrowseData.Direction direction, int depth, boolean inferred, int limit) {
    CatalogNeighbors.validate(depth, limit); Revisions at = revisions(source, revision);
    // Graphs are looked up by last change, so two revisions with no change between them reuse one
    // graph.
    GraphKey key = new GraphKey(source, at.lastChange()); var graph = graphs.get(key);
    if (graph == null) { var snapshot = graph(source, at.revision()); graph = CatalogNeighbors.index(snapshot);
      // Caches only graphs of at most 30,000 tables plus links (summed as long). It also requires
      // that the snapshot's last change still equals the one resolved before building. Otherwise
      // the graph is used once and not kept.
      if (snapshot.tables().size() + (long) snapshot.links().size() <= 30_000
          && Objects.equals(at.lastChange(), snapshot.lastChange())) graphs.put(key, graph); }
    return CatalogNeighbors.find(graph, at.revision(), at.lastChange(), root, direction, depth, inferred, limit);
  }
  /**
   * Tables are read for the loaded schemas; the snapshot has no links.
   */
  private CatalogBrowseData.Snapshot base(UUID source, Long revision) {
    long at = snapshots.revision(revision); var schemas = snapshots.schemas(source, at);
    return new CatalogBrowseData.Snapshot(at, snapshots.lastChange(source, at), schemas, snapshots.tables(source, at, schemas), List.of()); }
  private CatalogBrowseData.Snapshot tableSelection(UUID source, Long revision, Set<UUID> wanted) {
    long at = snapshots.revision(revision); var tables = snapshots.tablesById(source, at, wanted);
    return new CatalogBrowseData.Snapshot(at, snapshots.lastChange(source, at), List.of(), tables, List.of());
  }
  /**
   * Builds the neighbor graph: links whose child is an active table, each with a resolved parent
   * table.
   */
  private CatalogBrowseData.Snapshot graph(UUID source, Long revision) {
    var base = base(source, revision); var raw = snapshots.links(source, base.revision());
    var ids = new HashSet<UUID>(base.tables().stream().map(CatalogBrowseData.Table::id).toList());
    // Fallback lookup by schema and table name, used when no referenced column of a link resolves
    // to an owning table.
    var byName = new HashMap<Name, UUID>(); base.tables().forEach(t -> byName.put(new Name(t.schema(), t.name()), t.id()));
    var members = structures.constraintMembers(raw.stream().map(CatalogSnapshotReader.RawLink::id).toList(), base.revision());
    var referenced = new HashSet<UUID>();
    members.values().forEach(list -> list.forEach(m -> { if (m.referencedColumnId() != null) referenced.add(m.referencedColumnId()); }));
    var owners = snapshots.columnOwners(source, base.revision(), referenced);
    var links = raw.stream().filter(l -> ids.contains(l.child())).map(l -> {
      // Prefers the owner of the first referenced column that has a known owner; otherwise matches
      // the link's named parent table.
      UUID parent = members.getOrDefault(l.id(), List.of()).stream().map(StructureQueries.ConstraintMember::referencedColumnId)
          .map(owners::get).filter(Objects::nonNull).findFirst().orElse(byName.get(new Name(l.schema(), l.table())));
      // A parent that is not an active table at this revision is stored as null. Links are sorted
      // by child, name and id.
      return new CatalogBrowseData.Link(l.id(), l.name(), l.child(), ids.contains(parent) ? parent : null, l.origin(), l.version()); })
        .sorted(Comparator.comparing(CatalogBrowseData.Link::childTableId).thenComparing(CatalogBrowseData.Link::name)
            .thenComparing(CatalogBrowseData.Link::id)).toList();
    return new CatalogBrowseData.Snapshot(base.revision(), base.lastChange(), base.schemas(), base.tables(), links);
  }
  /**
   * Rejects a limit below 1 or above the caller's maximum, and any negative offset.
   */
  private static void page(int limit, int offset, int max) {
    if (limit < 1 || limit > max || offset < 0) throw new StoreException("INVALID_REQUEST", "Page limit or offset is outside the allowed range"); }
  /**
   * Summed in long to avoid overflow. Offset 100 with 50 items and total 160 gives 150; with total
   * 150 it gives null, meaning no further page.
   */
  private static Integer next(int offset, int count, int total) { return (long) offset + count < total ? offset + count : null; }
}
