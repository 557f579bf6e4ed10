/*
 * Serves read-only views of an indexed database catalog by building native SQL over the object
 * tables, their audit tables, measurements and findings, then mapping each result tuple into an
 * immutable record. Object paths come from recursive queries: tree() walks down from a source's
 * root objects and paths() walks up from given ids. History views rebuild one state per revision
 * from the object audit row, the kind's audit extension row and the member audit rows, then diff
 * neighbouring states into changed fields and values. Long id lists are queried in chunks. Stored
 * JSON values such as extras, measurement details and finding reasons are loaded by id through the
 * entity manager and folded into the views.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.indexer.engine.RecognitionDetails;
import com.torneren.tdp.indexer.store.jpa.FindingRecognition;
import com.torneren.tdp.indexer.store.jpa.StoredValues;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.type.TypeReference;

/**
 * The class-level read-only transaction wraps each public call, so the several queries and entity
 * lookups made by one call run inside a single transaction.
 */
@Service
@Transactional(readOnly = true)
public class CatalogQueries {

    /**
     * Target type for json(): reading into a LinkedHashMap keeps the key order that attributes()
     * produced when it wrote the map as text.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP =
            new TypeReference<>() { };

    /**
     * Oracle accepts at most 1000 expressions in an IN list, so id lists
     * are queried in chunks of this size.
     */
    private static final int PATH_CHUNK = 1000;

    /**
     * Excludes findings whose row-group members no longer match an active
     * column of the same table with the recorded version and name.
     */
    static final String CURRENT_ROW_MEMBERS =
            " and not exists (select 1 from ind_finding_row_group rg"
                    + " join ind_finding_row_member rm on rm.group_id = rg.id"
                    + " left join ind_db_object rc on rc.id = rm.column_id"
                    + " where rg.finding_id = f.id and (rc.id is null"
                    + " or rc.kind <> 'COLUMN'"
                    + " or rc.lifecycle <> 'ACTIVE'"
                    + " or rc.version <> rm.column_version"
                    + " or rc.parent_id <> a.parent_id"
                    + " or rc.name <> rm.column_name"
                    + " or (rm.item_order = 0"
                    + " and rm.column_id <> f.column_id)))";

    /**
     * SQL template for the API kind: %1$s is the object alias, %2$s the table extension alias and
     * %3$s the constraint extension alias, so each caller must left join both extension tables
     * under the aliases it passes. A TABLE row with table_kind MVIEW yields MVIEW, one with any
     * other table_kind yields TABLE, and a CONSTRAINT row yields its constraint_type, such as the
     * UK or FK that inferred() filters on. Every other kind passes through unchanged.
     */
    private static final String KIND =
            "case when %1$s.kind = 'TABLE' then case when %2$s.table_kind in"
                    + " ('VIEW', 'MVIEW') then %2$s.table_kind else 'TABLE'"
                    + " end when %1$s.kind = 'CONSTRAINT' then %3$s.constraint_type"
                    + " else %1$s.kind end";
    /**
     * Maps a base kind to its extension table. History queries append "_aud" to the table name to
     * reach the matching audit table, so each name here must also exist with that suffix.
     */
    private static final Map<String, String> KIND_TABLES = Map.of(
            "SCHEMA", "ind_db_schema", "TABLE", "ind_db_table",
            "COLUMN", "ind_db_column", "CONSTRAINT", "ind_db_constraint",
            "INDEX", "ind_db_index", "SEQUENCE", "ind_db_sequence",
            "TRIGGER", "ind_db_trigger");
    /**
     * Orders keys by UTF-8 byte length first and by plain String order second. For example, "name"
     * (4 bytes) comes before "extras" (6), which comes before "comment" (7), and "is_valid" comes
     * before "on_insert".
     */
    private static final Comparator<String> JSONB_KEYS =
            Comparator.comparingInt((String key) ->
                            key.getBytes(StandardCharsets.UTF_8).length)
                    .thenComparing(Function.identity());
    /**
     * Kind-row columns that attributes() turns from numeric 0/1 into booleans; values that already
     * arrive as Boolean, or as any other type, pass through unchanged.
     */
    private static final Set<String> BOOLEAN_ATTRIBUTES = Set.of(
            "has_triggers", "row_security", "is_identity", "is_hidden",
            "system_named", "enforced", "validated", "is_deferrable",
            "check_expr_complete", "is_unique", "is_valid", "is_cycle",
            "on_insert", "on_update", "on_delete", "on_truncate",
            "row_level", "is_enabled", "writes_complete");

    /**
     * Most queries are native SQL; stored values are fetched with em.find, and recognitions and
     * reasons with JPQL queries.
     */
    private final EntityManager em;
    /**
     * Supplies dialect-specific SQL fragments: the recursive-CTE keyword, the text type used in
     * casts, and an expression that orders paths by their binary value.
     */
    private final CatalogDialect d;
    /**
     * Offset pagination suffix; it must follow an order by clause, and every query that appends it
     * must bind :offset and :limit.
     */
    private static final String PAGE = " offset :offset rows fetch next :limit rows only";

    /**
     * Package-private constructor used for injection; both collaborators are held for the life of
     * the service.
     */
    CatalogQueries(EntityManager em, CatalogDialect dialect) {
        this.em = em;
        this.d = dialect;
    }

    /**
     * Recursive CTE over one source: the seed takes root objects (no parent) and each step appends
     * "." plus the child's name. A schema sales holding table orders with column id therefore gets
     * the path "sales.orders.id". The seed casts name to the dialect's text type so that both
     * branches of the union share that column type. Callers must bind :source.
     */
    private String tree() {
        return "with " + d.recursive() + "tree (id, path) as ("
                + " select id, cast(name as " + d.textType()
                + ") from ind_db_object where source_id = :source"
                + " and parent_id is null"
                + " union all"
                + " select o.id, t.path || '.' || o.name from ind_db_object o"
                + " join tree t on o.parent_id = t.id)";
    }

    /**
     * Flattens the optional kind row (without its id and rev) together with
     * the object's comment and extras into one attribute map. Keys are
     * ordered like jsonb keys: shorter UTF-8 keys first, then by text.
     */
    private static Map<String, Object> attributes(NativeRow kindRow,
                                                  String comment,
                                                  String extras) {
        // Kind columns are put first, so a kind column named comment or extras would be
        // overwritten by the object's own values below.
        TreeMap<String, Object> map = new TreeMap<>(JSONB_KEYS);
        // kindRow is null when the object has no extension row, or no audit extension row at that
        // revision; the map then holds only comment and extras.
        if (kindRow != null) {
            for (Map.Entry<String, Object> e : kindRow.values().entrySet()) {
                // id and rev identify the row rather than describe the object. Leaving them out
                // keeps changedFields() from reporting a difference on every revision only because
                // rev changed.
                if (e.getKey().equals("id") || e.getKey().equals("rev")) {
                    continue;
                }
                // Normalises UUIDs, binary ids and CLOBs to strings before the JSON round trip.
                Object value = jsonValue(e.getValue());
                // Boolean attributes may arrive as 0/1 numerics; report
                // them as booleans.
                if (value instanceof Number n && BOOLEAN_ATTRIBUTES.contains(e.getKey())) {
                    // For example, is_unique arriving as BigDecimal 1 becomes true, and 0 becomes
                    // false.
                    value = n.intValue() != 0;
                }
                map.put(e.getKey(), value);
            }
        }
        // The comment and extras keys are set for every object; extras arrives as JSON text and
        // Json.map turns it into a nested map.
        map.put("comment", comment);
        map.put("extras", Json.map(extras));
        // Round-trip through JSON so the values take their serialized shape.
        return json(Json.write(map));
    }

    /**
     * Converts database values into JSON-friendly ones: UUIDs and byte arrays, the latter read as
     * binary UUIDs through CatalogDialect, become their string form, and CLOBs become their text.
     * Every other value is returned as it is.
     */
    private static Object jsonValue(Object value) {
        return switch (value) {
            case null -> null;
            case UUID u -> u.toString();
            case byte[] b -> CatalogDialect.uuid(b).toString();
            case Clob c -> CatalogDialect.text(c);
            default -> value;
        };
    }

    /**
     * Flat view of one catalog object. kind is the API kind from KIND, path is the dotted name
     * path, and origin is the constraint origin, which is null for objects that have no constraint
     * row.
     */
    public record ObjectView(UUID id, UUID parentId, String kind, String path,
                             String name, String naturalKey, String lifecycle,
                             long version, String origin) {
    }

    /**
     * Shared shape for constraint columns and index parts. Constraint members fill the referenced
     * column fields, while index members fill expression, sortOrder, prefixLength and included;
     * the fields a member type doesn't use stay null. Column names are filled in later by
     * withNames().
     */
    public record MemberView(int position, UUID columnId, String columnName,
                             UUID referencedColumnId,
                             String referencedColumnName,
                             String expression, String sortOrder,
                             Integer prefixLength, Boolean included) {
    }

    /**
     * Current state of one object, with its flattened attribute map and its ordered members (empty
     * for kinds other than constraint and index).
     */
    public record ObjectDetail(UUID sourceId, ObjectView object,
                               Map<String, Object> attributes,
                               List<MemberView> members) {
    }

    /**
     * One catalog object version in the version timeline.
     */
    public record VersionView(long version, long revision, UUID runId, Long runSeq,
                              Instant changedAt, String changedBy, String change,
                              List<String> changedFields,
                              String name, String lifecycle,
                              Map<String, Object> attributes,
                              List<MemberView> members) {
    }

    /**
     * One audited object row. changedValues is filled only for MODIFIED changes; changedFields is
     * empty for additions and for rows with no earlier state.
     */
    public record ChangeView(long revision, UUID runId, Long runSeq,
                             Instant changedAt, UUID objectId,
                             UUID parentId, String kind, String path,
                             String name, long version, String change,
                             List<String> changedFields,
                             List<FieldChange> changedValues, String lifecycle) {
    }

    /**
     * One historical catalog state.
     */
    record State(String name, String lifecycle, Map<String, Object> attributes,
                 List<MemberView> members) {
    }

    /**
     * One changed field with its before and after values as display text.
     */
    public record FieldChange(String field, String before, String after) {
    }

    /** Display text for a changed value; absent values and empty maps are null. */
    private static String text(Object value) {
        // Maps are written as JSON unless they are empty, collections are written as JSON even
        // when empty, and any other value uses toString().
        return switch (value) {
            case null -> null;
            case Map<?, ?> m -> m.isEmpty() ? null : Json.write(m);
            case Collection<?> c -> Json.write(c);
            default -> value.toString();
        };
    }

    /**
     * Renders members for display, separated by ", ". An index part on column code with prefix
     * length 10 and DESC order reads "code(10) DESC", and an FK member customer_id referencing id
     * reads "customer_id -> id". An expression is used only when the part has no column name. An
     * empty list gives null, so a change from no members shows null as its before value.
     */
    private static String members(List<MemberView> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        ArrayList<String> formatted = new ArrayList<>();
        for (MemberView p : parts) {
            StringBuilder s = new StringBuilder(
                    p.columnName() != null ? p.columnName() : "");
            if (p.columnName() == null && p.expression() != null) {
                s.append(p.expression());
            }
            if (p.prefixLength() != null) {
                s.append('(').append(p.prefixLength()).append(')');
            }
            if ("DESC".equalsIgnoreCase(p.sortOrder())) {
                s.append(" DESC");
            }
            if (Boolean.TRUE.equals(p.included())) {
                s.append(" INCLUDE");
            }
            if (p.referencedColumnName() != null) {
                s.append(" -> ").append(p.referencedColumnName());
            }
            formatted.add(s.toString());
        }
        return String.join(", ", formatted);
    }

    /**
     * Identifies one object at one revision; record equality lets it serve as a hash key in
     * states() and changes().
     */
    private record StateKey(UUID id, long rev) {
    }

    /**
     * A page of changes together with the revision cursor the caller should pass as sinceRevision
     * on the next call.
     */
    public record ChangePage(List<ChangeView> changes, long lastRevision) {
    }

    /**
     * kind and path are supplied by the caller rather than read from the measurement row; detail
     * is the stored detail value, or an empty map when there is none.
     */
    public record MeasurementView(UUID id, UUID runId, UUID objectId,
                                  String objectKind, String path,
                                  long objectVersion, String metric,
                                  String method, String status,
                                  BigDecimal value, Long denominator,
                                  String unit, Instant measuredAt,
                                  Instant statsAsOf, Map<String, Object> detail) {
    }

    /**
     * path is supplied by the caller. reasonsFor and reasonsAgainst come from the stored reasons
     * value, and recognition is null when the finding has no recognition row.
     */
    public record FindingView(UUID id, UUID runId, Integer rulesetVersion,
                              UUID columnId, String path,
                              long columnVersion, String domainCode,
                              String variant, String detectorVersion,
                              BigDecimal score,
                              Long matchedCount,
                              Long testedCount, List<String> reasonsFor,
                              List<String> reasonsAgainst,
                              RecognitionDetails recognition) {
    }

    /**
     * Same as the overload below, but without an origin filter.
     */
    public List<ObjectView> objects(UUID sourceId, String kind,
                                    UUID parentId, boolean includeRemoved,
                                    int limit, int offset) {
        return objects(sourceId, kind, parentId, null, includeRemoved,
                limit, offset);
    }

    /** Pages the source's objects in path order, optionally filtered by
     * kind, parent and constraint origin. */
    public List<ObjectView> objects(UUID sourceId, String kind,
                                    UUID parentId, String origin,
                                    boolean includeRemoved, int limit, int offset) {
        // Delegates with an empty referenced-table list, which adds no reference filter.
        return objects(sourceId, kind, parentId, origin, includeRemoved,
                limit, offset, List.of());
    }

    /**
     * Base-column filters go inside the subquery. The kind filter sits outside it because api_kind
     * is a select alias, which SQL does not let the WHERE clause of the same select refer to. The
     * order is binary path, then api_kind, then natural_key, so objects sharing a path still come
     * back in a fixed order and offsets stay stable.
     */
    private List<ObjectView> objects(UUID sourceId, String kind,
                                     UUID parentId, String origin,
                                     boolean includeRemoved, int limit, int offset,
                                     Collection<UUID> referencedTables) {
        StringBuilder sql = new StringBuilder(tree()).append(
                " select * from (select o.id, o.parent_id, ").append(
                KIND.formatted("o", "tb", "c")).append(
                " as api_kind, t.path, o.name, o.natural_key,"
                        + " o.lifecycle, o.version, c.origin"
                        + " from ind_db_object o join tree t on t.id = o.id"
                        + " left join ind_db_table tb on tb.id = o.id"
                        + " left join ind_db_constraint c on c.id = o.id"
                        + " where o.source_id = :source");
        if (parentId != null) {
            sql.append(" and o.parent_id = :parent");
        }
        if (origin != null) {
            sql.append(" and c.origin = :origin");
        }
        // Keeps only constraints whose referenced key belongs to one of the given tables; the key
        // object's parent is compared with the list.
        if (!referencedTables.isEmpty()) {
            sql.append(" and exists (select 1 from ind_db_object k"
                    + " where k.id = c.referenced_key_id and k.parent_id in"
                    + " (:referencedTables))");
        }
        // Removed objects are dropped unless the caller asks for them; NOT_OBSERVED and other
        // lifecycles stay in.
        if (!includeRemoved) {
            sql.append(" and o.lifecycle <> 'REMOVED'");
        }
        sql.append(") x");
        if (kind != null) {
            sql.append(" where x.api_kind = :kind");
        }
        sql.append(" order by ").append(d.binaryOrder("x.path"))
                .append(", x.api_kind, x.natural_key").append(PAGE);
        // Each optional parameter is bound under the same condition that appended its clause; if a
        // clause is added or removed, its binding must change with it.
        Query query = em.createNativeQuery(sql.toString(), Tuple.class)
                .setParameter("source", sourceId)
                .setParameter("limit", limit)
                .setParameter("offset", offset);
        if (parentId != null) {
            query.setParameter("parent", parentId);
        }
        if (origin != null) {
            query.setParameter("origin", origin);
        }
        if (!referencedTables.isEmpty()) {
            query.setParameter("referencedTables", referencedTables);
        }
        if (kind != null) {
            query.setParameter("kind", kind);
        }
        // The path comes from the tree CTE column, so no separate paths() lookup is needed here.
        return tuples(query.getResultList()).stream()
                .map(r -> view(r, str(r, "path"))).toList();
    }

    /**
     * The path is passed in separately because callers get it in different ways: from the tree
     * CTE, from paths(), or built inline in sequences().
     */
    private static ObjectView view(NativeRow r, String path) {
        return new ObjectView(uuid(r, "id"), uuid(r, "parent_id"),
                str(r, "api_kind"), path, str(r, "name"),
                str(r, "natural_key"), str(r, "lifecycle"),
                lng(r, "version"), str(r, "origin"));
    }

    /**
     * Runs three lookups: the object row with its API kind, the kind's extension row, and the
     * comment and extras. An unknown id gives an empty Optional before any other query runs. The
     * path is resolved by paths() walking up to the root, and members are read only for
     * constraints and indexes.
     */
    public Optional<ObjectDetail> object(UUID id) {
        List<NativeRow> rows = tuples(em.createNativeQuery(
                        "select o.id, o.source_id, o.parent_id, o.kind, "
                                + KIND.formatted("o", "tb", "c")
                                + " as api_kind, o.name, o.natural_key,"
                                + " o.lifecycle, o.version,"
                                + " c.origin from ind_db_object o"
                                + " left join ind_db_table tb on tb.id = o.id"
                                + " left join ind_db_constraint c on c.id = o.id"
                                + " where o.id = :id", Tuple.class)
                .setParameter("id", id).getResultList());
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        NativeRow row = rows.getFirst();
        // Only the kind's own extension table is read.
        String table = KIND_TABLES.get(str(row, "kind"));
        List<NativeRow> kindRows = tuples(em.createNativeQuery(
                        "select x.* from " + table + " x where x.id = :id",
                        Tuple.class).setParameter("id", id).getResultList());
        // This second read of the same object row takes comment_text and the extras value id
        // separately; the row exists because the first query found it.
        NativeRow base = tuples(em.createNativeQuery(
                        "select o.comment_text as object_comment, o.extras_value_id as extras from ind_db_object o where o.id = :id",
                        Tuple.class).setParameter("id", id).getResultList())
                .getFirst();
        // An object without an extension row contributes null here, so its attributes hold only
        // comment and extras.
        Map<String, Object> attributes = attributes(kindRows.isEmpty()
                        ? null : kindRows.getFirst(), str(base, "object_comment"),
                valueJson(StoredValues.Extras.class, base, "extras"));
        // The base kind, not the API kind, decides whether members exist; an FK constraint is
        // still kind CONSTRAINT here.
        List<MemberView> members = currentMembers(str(row, "kind"), id);
        return Optional.of(new ObjectDetail(uuid(row, "source_id"),
                view(row, paths(List.of(id)).get(id)), attributes, members));
    }

    /**
     * Reads the current members in position order and resolves their column names in one batch
     * through withNames(). Any kind other than CONSTRAINT or INDEX has no members and gets an
     * empty list.
     */
    private List<MemberView> currentMembers(String kind, UUID id) {
        if (kind.equals("CONSTRAINT")) {
            return withNames(tuples(em.createNativeQuery(
                            "select position, column_id, "
                                    + "referenced_column_id, referenced_column_name from"
                                    + " ind_db_constraint_column where constraint_id ="
                                    + " :id order by position", Tuple.class)
                    .setParameter("id", id).getResultList()).stream()
                    .map(CatalogQueries::constraintMember).toList());
        }
        if (kind.equals("INDEX")) {
            return withNames(tuples(em.createNativeQuery(
                            "select position, column_id, expression, sort_order,"
                                    + " prefix_length, is_included from"
                                    + " ind_db_index_part where index_id = :id"
                                    + " order by position", Tuple.class)
                    .setParameter("id", id).getResultList()).stream()
                    .map(CatalogQueries::indexMember).toList());
        }
        return List.of();
    }

    /**
     * Builds a constraint member with its column name still null; withNames() fills it. The
     * referenced column name is taken as stored and may be null.
     */
    private static MemberView constraintMember(NativeRow r) {
        return new MemberView(num(r, "position").intValue(),
                uuid(r, "column_id"), null,
                uuid(r, "referenced_column_id"),
                str(r, "referenced_column_name"),
                null, null, null, null);
    }

    /**
     * prefix_length may be SQL null and then stays null rather than becoming 0; is_included is
     * read through NativeRow.bool.
     */
    private static MemberView indexMember(NativeRow r) {
        Number prefix = num(r, "prefix_length");
        return new MemberView(num(r, "position").intValue(),
                uuid(r, "column_id"),
                null, null, null, str(r, "expression"), str(r, "sort_order"),
                prefix == null ? null : prefix.intValue(), r.bool("is_included"));
    }

    /**
     * Collects the column and referenced-column ids into one set and resolves them with a single
     * names() call. Each column name is always taken from that lookup, and is null when the id has
     * no object row. A stored referenced column name takes precedence, and the lookup only fills
     * it in when it is missing. Member order and every other field are kept as they were.
     */
    private List<MemberView> withNames(List<MemberView> members) {
        HashSet<UUID> ids = new HashSet<>();
        for (MemberView member : members) {
            if (member.columnId() != null) {
                ids.add(member.columnId());
            }
            if (member.referencedColumnId() != null) {
                ids.add(member.referencedColumnId());
            }
        }
        Map<UUID, String> names = names(ids);
        return members.stream().map(member -> new MemberView(member.position(),
                member.columnId(),
                member.columnId() == null ? null : names.get(member.columnId()),
                member.referencedColumnId(),
                member.referencedColumnName() == null
                        && member.referencedColumnId() != null
                        ? names.get(member.referencedColumnId())
                        : member.referencedColumnName(), member.expression(),
                member.sortOrder(), member.prefixLength(),
                member.included())).toList();
    }

    /**
     * Looks up current object names in PATH_CHUNK-sized batches. Ids without an object row are
     * simply absent from the map, and an empty input runs no query at all.
     */
    private Map<UUID, String> names(Collection<UUID> ids) {
        HashMap<UUID, String> result = new HashMap<>();
        ArrayList<UUID> list = new ArrayList<>(ids);
        for (int from = 0; from < list.size(); from += PATH_CHUNK) {
            for (NativeRow r : tuples(em.createNativeQuery(
                            "select id, name from ind_db_object where id in (:ids)",
                            Tuple.class).setParameter("ids",
                            list.subList(from, Math.min(list.size(), from + PATH_CHUNK)))
                    .getResultList())) {
                result.put(uuid(r, "id"), str(r, "name"));
            }
        }
        return result;
    }

    /**
     * Walks upward from each requested id. The seed holds the object's own name and its parent,
     * and each step prepends the parent's name and moves to the grandparent. The row whose
     * parent_id is null carries the full path. For column id in table orders of schema sales, the
     * steps are ("id", orders), then ("orders.id", sales), then ("sales.orders.id", null), and
     * only the last is returned. Paths use current names, and ids with no row get no entry.
     */
    private Map<UUID, String> paths(Collection<UUID> ids) {
        HashMap<UUID, String> result = new HashMap<>();
        ArrayList<UUID> list = new ArrayList<>(ids);
        for (int from = 0; from < list.size(); from += PATH_CHUNK) {
            for (NativeRow r : tuples(em.createNativeQuery("with " + d.recursive() + "up (object_id, parent_id, path) as ("
                            + " select id, parent_id, cast(name as " + d.textType() + ") from ind_db_object where id in (:ids)"
                            + " union all select u.object_id, p.parent_id, p.name || '.' || u.path"
                            + " from up u join ind_db_object p on p.id = u.parent_id)"
                            + " select object_id, path from up where parent_id is null",
                            Tuple.class).setParameter("ids",
                            list.subList(from, Math.min(list.size(), from + PATH_CHUNK))).getResultList())) {
                result.put(uuid(r, "object_id"), str(r, "path"));
            }
        }
        return result;
    }

    /**
     * Counts active and not-observed objects per API kind. The GROUP BY repeats the whole KIND
     * expression instead of using the alias, and the TreeMap returns the kinds in alphabetical
     * order; kinds with no objects are absent.
     */
    public Map<String, Long> counts(UUID sourceId) {
        TreeMap<String, Long> result = new TreeMap<>();
        for (NativeRow r : tuples(em.createNativeQuery(
                        "select " + KIND.formatted("o", "tb", "c")
                                + " as api_kind, count(*) as n from ind_db_object o"
                                + " left join ind_db_table tb on tb.id = o.id"
                                + " left join ind_db_constraint c on c.id = o.id"
                                + " where o.source_id = :source and o.lifecycle in ('ACTIVE', 'NOT_OBSERVED') group by "
                                + KIND.formatted("o", "tb", "c"), Tuple.class)
                .setParameter("source", sourceId).getResultList())) {
            result.put(str(r, "api_kind"), lng(r, "n"));
        }
        return result;
    }

    /**
     * Newest-first version timeline from object history. Only the kind's
     * own history extension table is read. An existing object without
     * history returns an empty list, distinct from a missing object
     * (empty Optional).
     */
    public Optional<List<VersionView>> versions(UUID id) {
        // This first query both checks that the object exists and gives its base kind, which
        // selects the audit extension table.
        List<?> kinds = em.createNativeQuery(
                        "select kind from ind_db_object where id = :id")
                .setParameter("id", id).getResultList();
        if (kinds.isEmpty()) {
            return Optional.empty();
        }
        // A single-column native query returns bare values rather than tuples, so the kind is
        // converted with CatalogDialect.text.
        String kind = CatalogDialect.text(kinds.getFirst());
        // Audit rows come in ascending revision order so that each state can be compared with the
        // one before it; the list is reversed at the end.
        List<NativeRow> rows = tuples(em.createNativeQuery(
                        "select a.rev, a.revtype, a.version, a.name, a.lifecycle,"
                                + " r.run_id, sr.run_seq, r.created_at, r.changed_by,"
                                + " a.comment_text as object_comment, a.extras_value_id as extras"
                                + " from ind_db_object_aud a join ind_revision r on r.id = a.rev"
                                + " left join ind_scan_run sr on sr.id = r.run_id"
                                + " where a.id = :id order by a.rev", Tuple.class)
                .setParameter("id", id).getResultList());
        // Extension audit rows keyed by revision; a revision without one produces attributes
        // holding only comment and extras.
        HashMap<Long, NativeRow> kindRows = new HashMap<>();
        for (NativeRow k : tuples(em.createNativeQuery(
                        "select s.* from " + KIND_TABLES.get(kind)
                                + "_aud s where s.id = :id", Tuple.class)
                .setParameter("id", id).getResultList())) {
            kindRows.put(k.lng("rev"), k);
        }
        // The member history is loaded once here, and membersAt() replays it up to each revision.
        List<MemberRow> history = memberHistories(kind, List.of(id))
                .getOrDefault(id, List.of());
        ArrayList<VersionView> versions = new ArrayList<>();
        // previous stays null for the first audit row, so that row is reported as ADDED with no
        // changed fields.
        State previous = null;
        for (NativeRow r : rows) {
            long rev = lng(r, "rev");
            int revtype = num(r, "revtype").intValue();
            Map<String, Object> attributes = attributes(kindRows.get(rev),
                    str(r, "object_comment"),
                    valueJson(StoredValues.Extras.class, r, "extras"));
            State state = new State(str(r, "name"), str(r, "lifecycle"),
                    attributes, membersAt(history, rev));
            // revtype 0 marks an addition, so additions and the first row get empty changedFields;
            // every other row is diffed against the state before it.
            versions.add(new VersionView(lng(r, "version"), rev, uuid(r, "run_id"),
                    nullableLong(r, "run_seq"), r.instant("created_at"),
                    str(r, "changed_by"),
                    change(revtype, state.lifecycle(), previous == null ? null : previous.lifecycle()),
                    revtype == 0 || previous == null
                            ? List.of() : changedFields(previous, state),
                    state.name(), state.lifecycle(), state.attributes(),
                    state.members()));
            previous = state;
        }
        // Reversed so that the newest version comes first.
        Collections.reverse(versions);
        return Optional.of(versions);
    }

    /**
     * Fields whose values differ between two historical states of one
     * object; identical attribute values add no change.
     */
    static List<String> changedFields(State before, State after) {
        TreeSet<String> fields = new TreeSet<>();
        if (!Objects.equals(before.name(), after.name())) {
            fields.add("name");
        }
        if (!Objects.equals(before.lifecycle(), after.lifecycle())) {
            fields.add("lifecycle");
        }
        // HashSet deduplicates; TreeSet fixes a deterministic order.
        HashSet<String> keys = new HashSet<>(before.attributes().keySet());
        keys.addAll(after.attributes().keySet());
        for (String key : keys) {
            if (!Objects.equals(before.attributes().get(key),
                    after.attributes().get(key))) {
                fields.add(key);
            }
        }
        if (!before.members().equals(after.members())) {
            fields.add("members");
        }
        return List.copyOf(fields);
    }

    /**
     * Produces one FieldChange per changed field, in the same sorted order as changedFields().
     * Members are shown through members() and attributes through text(). A lifecycle moving from
     * ACTIVE to REMOVED gives ("lifecycle", "ACTIVE", "REMOVED").
     */
    static List<FieldChange> changedValues(State before, State after) {
        ArrayList<FieldChange> result = new ArrayList<>();
        for (String field : changedFields(before, after)) {
            result.add(switch (field) {
                case "name" -> new FieldChange(field, before.name(), after.name());
                case "lifecycle" -> new FieldChange(
                        field, before.lifecycle(), after.lifecycle());
                case "members" -> new FieldChange(field,
                        members(before.members()), members(after.members()));
                default -> new FieldChange(field,
                        text(before.attributes().get(field)),
                        text(after.attributes().get(field)));
            });
        }
        return List.copyOf(result);
    }

    /**
     * Rebuilds the states for many (object, revision) keys in batches. Keys are grouped by base
     * kind so that each group reads a single audit extension table. For each group, one revision
     * range from the lowest to the highest wanted revision is queried and then filtered back to
     * the wanted keys. For keys (A,5), (A,9) and (B,7), the range 5 to 9 is read and a row such as
     * (A,7) is dropped. Keys whose object audit row is missing get no entry in the result.
     */
    private Map<StateKey, State> states(Collection<StateKey> keys,
                                        Map<UUID, String> kinds) {
        HashMap<StateKey, State> result = new HashMap<>();
        HashMap<String, List<StateKey>> byKind = new HashMap<>();
        for (StateKey key : keys) {
            byKind.computeIfAbsent(kinds.get(key.id()),
                    ignored -> new ArrayList<>()).add(key);
        }
        for (var entry : byKind.entrySet()) {
            String stateKind = entry.getKey();
            HashSet<StateKey> wanted = new HashSet<>(entry.getValue());
            List<UUID> ids = wanted.stream().map(StateKey::id).distinct().toList();
            long minRev = wanted.stream().mapToLong(StateKey::rev).min()
                    .orElse(0);
            long maxRev = wanted.stream().mapToLong(StateKey::rev).max()
                    .orElse(0);
            Map<UUID, List<MemberRow>> histories = memberHistories(stateKind, ids);
            // Object ids are chunked to stay within the IN-list limit; the revision range is the
            // same for every chunk.
            for (int from = 0; from < ids.size(); from += PATH_CHUNK) {
                List<UUID> chunk = ids.subList(from,
                        Math.min(ids.size(), from + PATH_CHUNK));
                // Extension audit rows for this chunk, keyed by object and revision so each state
                // picks up the row of its own revision.
                HashMap<StateKey, NativeRow> kindRows = new HashMap<>();
                for (NativeRow k : tuples(em.createNativeQuery(
                                "select s.* from " + KIND_TABLES.get(stateKind)
                                        + "_aud s where s.id in (:ids) and s.rev"
                                        + " between :min and :max", Tuple.class)
                        .setParameter("ids", chunk)
                        .setParameter("min", minRev)
                        .setParameter("max", maxRev).getResultList())) {
                    kindRows.put(new StateKey(k.uuid("id"), k.lng("rev")), k);
                }
                for (NativeRow r : tuples(em.createNativeQuery(
                                "select a.id, a.rev, a.name, a.lifecycle,"
                                        + " a.comment_text as object_comment, a.extras_value_id as extras"
                                        + " from ind_db_object_aud a where a.id"
                                        + " in (:ids) and a.rev between :min"
                                        + " and :max", Tuple.class)
                        .setParameter("ids", chunk)
                        .setParameter("min", minRev)
                        .setParameter("max", maxRev).getResultList())) {
                    StateKey key = new StateKey(uuid(r, "id"), lng(r, "rev"));
                    // Rows inside the revision range that nobody asked for are skipped.
                    if (!wanted.contains(key)) {
                        continue;
                    }
                    List<MemberRow> history =
                            histories.getOrDefault(key.id(), List.of());
                    result.put(key, new State(str(r, "name"),
                            str(r, "lifecycle"), attributes(kindRows.get(key),
                            str(r, "object_comment"),
                            valueJson(StoredValues.Extras.class, r, "extras")),
                            membersAt(history, key.rev())));
                }
            }
        }
        return result;
    }

    /**
     * One member audit row: its revision, its revtype (2 marks a delete) and the resolved member.
     */
    private record MemberRow(long rev, int revtype, MemberView member) {
    }

    /**
     * Loads the member audit rows of many constraints or indexes, in PATH_CHUNK batches, and
     * groups them by owner. Kinds other than CONSTRAINT and INDEX, and an empty id list, give an
     * empty map without a query. membersAt() compares revisions itself, so it does not depend on
     * the order of the lists.
     */
    private Map<UUID, List<MemberRow>> memberHistories(String kind,
                                                       Collection<UUID> ids) {
        if ((!kind.equals("CONSTRAINT") && !kind.equals("INDEX"))
                || ids.isEmpty()) {
            return Map.of();
        }
        boolean constraint = kind.equals("CONSTRAINT");
        String sql = constraint
                ? "select constraint_id as owner_id, rev, revtype, position,"
                + " column_id, referenced_column_id, referenced_column_name"
                + " from ind_db_constraint_column_aud where constraint_id"
                + " in (:ids) order by rev"
                : "select index_id as owner_id, rev, revtype, position,"
                + " column_id, expression, sort_order, prefix_length,"
                + " is_included from ind_db_index_part_aud where index_id"
                + " in (:ids) order by rev";
        ArrayList<UUID> list = new ArrayList<>(ids);
        ArrayList<NativeRow> rows = new ArrayList<>();
        for (int from = 0; from < list.size(); from += PATH_CHUNK) {
            rows.addAll(tuples(em.createNativeQuery(sql, Tuple.class)
                    .setParameter("ids", list.subList(from,
                            Math.min(list.size(), from + PATH_CHUNK)))
                    .getResultList()));
        }
        // Resolve the column names of all member rows in one pass.
        List<MemberView> members = withNames(rows.stream()
                .map(r -> constraint ? constraintMember(r) : indexMember(r))
                .toList());
        // members has the same length and order as rows because withNames() maps element by
        // element, so index i pairs each audit row with its resolved member.
        HashMap<UUID, List<MemberRow>> result = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            result.computeIfAbsent(uuid(rows.get(i), "owner_id"),
                    ignored -> new ArrayList<>())
                    .add(new MemberRow(lng(rows.get(i), "rev"),
                            num(rows.get(i), "revtype").intValue(),
                            members.get(i)));
        }
        return result;
    }

    /**
     * Replays a member history up to and including rev. For each position it keeps the latest row,
     * drops positions whose winning row is a delete, and returns the members in position order. If
     * position 1 is added at revision 3 and deleted at revision 8, asking for revision 5 gives the
     * revision-3 member, and asking for revision 9 drops position 1.
     */
    private static List<MemberView> membersAt(List<MemberRow> history, long rev) {
        TreeMap<Integer, MemberRow> current = new TreeMap<>();
        for (MemberRow row : history) {
            if (row.rev() > rev) {
                continue;
            }
            MemberRow seen = current.get(row.member().position());
            // A later revision replaces an earlier one; within one revision
            // a non-delete row replaces a delete.
            if (seen == null || row.rev() > seen.rev()
                    || (row.rev() == seen.rev() && seen.revtype() == 2
                    && row.revtype() != 2)) {
                current.put(row.member().position(), row);
            }
        }
        return current.values().stream()
                .filter(row -> row.revtype() != 2).map(MemberRow::member).toList();
    }

    /**
     * Chooses the change label in this order. revtype 0 or no previous state gives ADDED. A
     * lifecycle that moved to REMOVED, NOT_OBSERVED or OUT_OF_SCOPE is named after the new
     * lifecycle, and moving away from REMOVED gives READDED. Everything else gives MODIFIED,
     * including an unchanged lifecycle and NOT_OBSERVED to ACTIVE. lifecycle must not be null once
     * previous is set.
     */
    static String change(int revtype, String lifecycle, String previous) {
        if (revtype == 0 || previous == null) {
            return "ADDED";
        }
        if (!lifecycle.equals(previous)) {
            if (lifecycle.equals("REMOVED")) {
                return "REMOVED";
            }
            if (lifecycle.equals("NOT_OBSERVED")) {
                return "NOT_OBSERVED";
            }
            if (lifecycle.equals("OUT_OF_SCOPE")) {
                return "OUT_OF_SCOPE";
            }
            if (previous.equals("REMOVED")) {
                return "READDED";
            }
        }
        return "MODIFIED";
    }

    /**
     * One page of changes after `sinceRevision`. A revision is never split
     * across pages: a trailing partial revision is left for the next page,
     * and a revision larger than the page is returned whole. `lastRevision`
     * is the cursor to persist — unchanged when the page is empty.
     */
    public ChangePage changes(UUID sourceId, long sinceRevision,
                              String kind, int limit) {
        // Same as the overload below, but without a run filter.
        return changes(sourceId, sinceRevision, kind, null, limit);
    }

    /**
     * Fetches limit + 1 rows so it can tell whether the last revision was cut off. With limit 3
     * and revisions 10, 10, 11, 11, the cut is at 11 and only the two rows of revision 10 are
     * kept. With 10, 10, 10, 10, the cut equals the first revision, so every row of revision 10 is
     * fetched again. When limit or fewer rows come back, all of them are kept.
     */
    public ChangePage changes(UUID sourceId, long sinceRevision,
                              String kind, UUID runId, int limit) {
        List<NativeRow> rows = changeRows(sourceId, sinceRevision, null, kind, runId, limit + 1);
        if (rows.size() > limit) {
            long cut = lng(rows.get(limit), "rev");
            if (cut == lng(rows.getFirst(), "rev")) {
                // One revision exceeds the page size: keep it whole.
                rows = changeRows(sourceId, sinceRevision, cut, kind, runId, null);
            } else {
                rows = rows.stream().filter(r -> lng(r, "rev") < cut).toList();
            }
        }
        // Paths are resolved from the current object rows, so they show present names, and an
        // object with no current row gets a null path.
        Map<UUID, String> paths = paths(rows.stream()
                .map(r -> uuid(r, "id")).distinct().toList());
        HashMap<UUID, String> kinds = new HashMap<>();
        ArrayList<StateKey> keys = new ArrayList<>();
        for (NativeRow r : rows) {
            // Additions and rows without a predecessor have no state to
            // compare against.
            if (num(r, "revtype").intValue() == 0
                    || r.get("previous_rev") == null) {
                continue;
            }
            // The base kind is recorded because states() chooses its audit extension table by base
            // kind, not by API kind.
            kinds.put(uuid(r, "id"), str(r, "base_kind"));
            keys.add(new StateKey(uuid(r, "id"), lng(r, "rev")));
            keys.add(new StateKey(uuid(r, "id"), lng(r, "previous_rev")));
        }
        // Both the current and the previous state of every diffable row are loaded in one batched
        // call.
        Map<StateKey, State> states = states(keys, kinds);
        ArrayList<ChangeView> changes = new ArrayList<>();
        for (NativeRow r : rows) {
            String lifecycle = str(r, "lifecycle");
            // The previous lifecycle comes from the lateral join in changeRows(), so the label
            // needs no further query.
            String change = change(num(r, "revtype").intValue(),
                    lifecycle, str(r, "previous"));
            List<String> changedFields = List.of();
            List<FieldChange> changedValues = List.of();
            if (num(r, "revtype").intValue() != 0 && r.get("previous_rev") != null) {
                State before = states.get(new StateKey(uuid(r, "id"), lng(r, "previous_rev")));
                State after = states.get(new StateKey(uuid(r, "id"), lng(r, "rev")));
                // changedFields and changedValues stay empty when either state could not be
                // rebuilt.
                if (before != null && after != null) {
                    changedFields = changedFields(before, after);
                    // Lifecycle-type changes such as REMOVED carry only field names; before and
                    // after values are added only for MODIFIED.
                    if (change.equals("MODIFIED")) {
                        changedValues = changedValues(before, after);
                    }
                }
            }
            changes.add(new ChangeView(lng(r, "rev"), uuid(r, "run_id"),
                    nullableLong(r, "run_seq"), r.instant("created_at"),
                    uuid(r, "id"), uuid(r, "parent_id"), str(r, "api_kind"),
                    paths.get(uuid(r, "id")), str(r, "name"), lng(r, "version"),
                    change, changedFields, changedValues, lifecycle));
        }
        // With an empty page the cursor stays at sinceRevision; otherwise it is the revision of
        // the last row, which is never a partial revision.
        long last = changes.isEmpty() ? sinceRevision : changes.getLast().revision();
        return new ChangePage(changes, last);
    }

    /**
     * Reads object audit rows after since, in revision then id order. The lateral subquery takes
     * the object's nearest earlier audit row, which gives previous and previous_rev, both null for
     * the first row. The extension audit rows are joined at the same revision, so the API kind
     * reflects that revision. exactly restricts the result to one revision, and a null limit
     * leaves the result unbounded. The kind filter is outside the subquery because it uses the
     * api_kind alias.
     */
    private List<NativeRow> changeRows(UUID sourceId, long since, Long exactly,
                                       String kind, UUID runId, Integer limit) {
        StringBuilder sql = new StringBuilder(
                "select * from (select a.rev, a.revtype, a.id, a.parent_id, a.kind as base_kind,"
                        + " a.name, a.version, a.lifecycle, r.run_id, sr.run_seq,"
                        + " r.created_at, ").append(KIND.formatted("a", "tb", "c")).append(
                " as api_kind, p.lifecycle as previous, p.rev as previous_rev"
                        + " from ind_db_object_aud a join ind_revision r on r.id = a.rev"
                        + " left join ind_scan_run sr on sr.id = r.run_id"
                        + " left join lateral (select v.rev, v.lifecycle from ind_db_object_aud v"
                        + " where v.id = a.id and v.rev < a.rev order by v.rev desc"
                        + " fetch first 1 row only) p on 1 = 1"
                        + " left join ind_db_table_aud tb on tb.id = a.id and tb.rev = a.rev"
                        + " left join ind_db_constraint_aud c on c.id = a.id and c.rev = a.rev"
                        + " where a.source_id = :source and a.rev > :since");
        if (exactly != null) {
            sql.append(" and a.rev = :exactly");
        }
        if (runId != null) {
            sql.append(" and r.run_id = :run");
        }
        sql.append(") x");
        if (kind != null) {
            sql.append(" where x.api_kind = :kind");
        }
        sql.append(" order by x.rev, x.id");
        if (limit != null) {
            sql.append(" fetch first :limit rows only");
        }
        Query query = em.createNativeQuery(sql.toString(), Tuple.class)
                .setParameter("source", sourceId)
                .setParameter("since", since);
        if (exactly != null) {
            query.setParameter("exactly", exactly);
        }
        if (runId != null) {
            query.setParameter("run", runId);
        }
        if (kind != null) {
            query.setParameter("kind", kind);
        }
        if (limit != null) {
            query.setParameter("limit", limit);
        }
        return tuples(query.getResultList());
    }

    /**
     * Column list with the detail value id included.
     */
    private String measurementColumns() {
        return measurementColumns(true);
    }

    /**
     * With detail false, a null takes the place of the detail value id, so measurement() returns
     * an empty detail map without an entity lookup per row. Callers must alias the measurement
     * table as m.
     */
    private String measurementColumns(boolean detail) {
        return "m.id, m.run_id, m.object_id, m.object_version, m.metric, m.method,"
                + " m.status, m.value, m.denominator, m.unit, m.measured_at,"
                + " m.stats_as_of, " + (detail ? "m.detail_value_id" : "null") + " as detail";
    }

    /**
     * Uses object() to check that the object exists and to get its kind and path, which every
     * returned measurement shares. An unknown object gives an empty Optional. Rows come newest
     * first, then by metric and method.
     */
    public Optional<List<MeasurementView>> measurements(UUID objectId,
                                                        String metric, int limit, int offset) {
        Optional<ObjectDetail> detail = object(objectId);
        if (detail.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder sql = new StringBuilder(
                "select ").append(measurementColumns()).append(
                " from ind_measurement m where m.object_id = :object");
        if (metric != null) {
            sql.append(" and m.metric = :metric");
        }
        sql.append(" order by m.measured_at desc, m.metric, m.method")
                .append(PAGE);
        Query query = em.createNativeQuery(sql.toString(), Tuple.class)
                .setParameter("object", objectId).setParameter("limit", limit)
                .setParameter("offset", offset);
        if (metric != null) {
            query.setParameter("metric", metric);
        }
        ObjectView object = detail.get().object();
        return Optional.of(tuples(query.getResultList()).stream()
                .map(r -> measurement(r, object.kind(), object.path())).toList());
    }

    /**
     * Unscoped and with details.
     */
    public List<MeasurementView> sourceMeasurements(UUID sourceId, String metric,
                                                    boolean latest, int limit, int offset) {
        return sourceMeasurements(sourceId, metric, latest, null, limit, offset);
    }

    /**
     * Scoped by tables and with details.
     */
    public List<MeasurementView> sourceMeasurements(UUID sourceId, String metric,
                                                    boolean latest, Collection<UUID> tables,
                                                    int limit, int offset) {
        return sourceMeasurements(sourceId, metric, latest, tables, true, limit, offset);
    }

    /**
     * A non-empty table list matches those tables and their direct children. In latest mode, the
     * window keeps the newest measurement per object, metric and method (ties broken by the higher
     * id), skips removed objects, and sorts by metric and then by value descending with nulls
     * last. Otherwise every measurement is returned newest first, including those of removed
     * objects. The API kind is taken from the current object rows.
     */
    public List<MeasurementView> sourceMeasurements(UUID sourceId, String metric,
                                                    boolean latest, Collection<UUID> tables,
                                                    boolean detail, int limit, int offset) {
        boolean scoped = tables != null && !tables.isEmpty();
        StringBuilder filter = new StringBuilder(" where o.source_id = :source");
        if (metric != null) {
            filter.append(" and m.metric = :metric");
        }
        if (scoped) {
            filter.append(" and (o.id in (:tables) or o.parent_id in (:tables))");
        }
        String sql;
        if (latest) {
            sql = "select x.*, " + KIND.formatted("o", "tb", "c")
                    + " as api_kind from (select " + measurementColumns(detail) + ","
                    + " row_number() over (partition by m.object_id, m.metric, m.method"
                    + " order by m.measured_at desc, m.id desc) as rn"
                    + " from ind_measurement m join ind_db_object o on o.id = m.object_id"
                    + filter + " and o.lifecycle <> 'REMOVED') x"
                    + " join ind_db_object o on o.id = x.object_id"
                    + " left join ind_db_table tb on tb.id = o.id"
                    + " left join ind_db_constraint c on c.id = o.id"
                    + " where x.rn = 1 order by x.metric, x.value desc nulls last,"
                    + " x.object_id, x.method" + PAGE;
        } else {
            sql = "select " + measurementColumns(detail) + ", "
                    + KIND.formatted("o", "tb", "c") + " as api_kind"
                    + " from ind_measurement m join ind_db_object o on o.id = m.object_id"
                    + " left join ind_db_table tb on tb.id = o.id"
                    + " left join ind_db_constraint c on c.id = o.id"
                    + filter + " order by m.measured_at desc, m.object_id, m.metric, m.method" + PAGE;
        }
        Query query = em.createNativeQuery(sql, Tuple.class)
                .setParameter("source", sourceId).setParameter("limit", limit)
                .setParameter("offset", offset);
        if (metric != null) {
            query.setParameter("metric", metric);
        }
        if (scoped) {
            query.setParameter("tables", tables);
        }
        List<NativeRow> rows = tuples(query.getResultList());
        // Paths for the page's distinct objects are resolved in one chunked pass.
        Map<UUID, String> paths = paths(rows.stream().map(r -> uuid(r, "object_id"))
                .distinct().toList());
        return rows.stream().map(r -> measurement(r, str(r, "api_kind"),
                paths.get(uuid(r, "object_id")))).toList();
    }

    /**
     * An inferred key or foreign key with its members, reference target, latest-run measurements,
     * and the verdict and reasons taken from its evidence measurement.
     */
    public record InferredView(ObjectView object, List<MemberView> members,
                               String referencedSchema, String referencedTable,
                               UUID referencedKeyId,
                               UUID runId, Instant checkedAt, String verdict,
                               List<String> reasons,
                               List<MeasurementView> measurements) {
    }

    /**
     * Delegates with no referenced-table filter.
     */
    public List<InferredView> inferred(UUID sourceId, String kind,
                                       boolean includeRemoved, int limit, int offset) {
        return inferred(sourceId, kind, includeRemoved, limit, offset, List.of());
    }

    /**
     * Pages INFERRED constraints through objects() and then keeps only UK and FK kinds, so a page
     * can hold fewer than limit entries. Reference data, members and measurements are each loaded
     * for all the page ids in chunked queries and joined in memory by id.
     */
    public List<InferredView> inferred(UUID sourceId, String kind,
                                       boolean includeRemoved, int limit, int offset,
                                       Collection<UUID> referencedTables) {
        List<ObjectView> objects = objects(sourceId, kind, null, "INFERRED",
                includeRemoved, limit, offset, referencedTables).stream()
                .filter(object -> object.kind().equals("UK") || object.kind().equals("FK"))
                .toList();
        if (objects.isEmpty()) {
            return List.of();
        }
        HashMap<UUID, ObjectView> byId = new HashMap<>();
        objects.forEach(object -> byId.put(object.id(), object));
        List<UUID> ids = objects.stream().map(ObjectView::id).toList();
        HashMap<UUID, NativeRow> references = new HashMap<>();
        // Reference target per constraint; a missing row makes the three reference fields null
        // through the null-tolerant accessors.
        for (NativeRow row : inChunks(
                "select id, referenced_schema, referenced_table,"
                        + " referenced_key_id from ind_db_constraint where id in (:ids)", ids)) {
            references.put(uuid(row, "id"), row);
        }
        HashMap<UUID, List<MemberView>> members = new HashMap<>();
        // Rows are ordered by position, so each constraint's list is in member order before
        // withNames() resolves its names.
        for (NativeRow row : inChunks(
                "select constraint_id, position, column_id, referenced_column_id,"
                        + " referenced_column_name from ind_db_constraint_column"
                        + " where constraint_id in (:ids) order by constraint_id, position", ids)) {
            members.computeIfAbsent(uuid(row, "constraint_id"),
                    ignored -> new ArrayList<>()).add(constraintMember(row));
        }
        HashMap<UUID, List<MeasurementView>> measured = new HashMap<>();
        // Keeps only the measurements from the run of each object's newest measurement (newest
        // measured_at, then highest id), ordered by metric and method.
        for (NativeRow row : inChunks("select " + measurementColumns()
                + " from ind_measurement m where m.object_id in (:ids)"
                + " and m.run_id = (select n.run_id from ind_measurement n"
                + " where n.object_id = m.object_id order by n.measured_at desc, n.id desc"
                + " fetch first 1 row only) order by m.object_id, m.metric, m.method", ids)) {
            UUID object = uuid(row, "object_id");
            // byId has every object whose id was queried, so view is found for each row.
            ObjectView view = byId.get(object);
            measured.computeIfAbsent(object, ignored -> new ArrayList<>())
                    .add(measurement(row, view.kind(), view.path()));
        }
        ArrayList<InferredView> result = new ArrayList<>();
        for (ObjectView object : objects) {
            NativeRow reference = references.get(object.id());
            List<MeasurementView> rows = measured.getOrDefault(object.id(), List.of());
            // The evidence metric is MATCHED_KEYS for an FK and DUPLICATE_KEYS for a UK. Its first
            // row, which has the lowest method because of the query order, supplies checkedAt, and
            // its detail supplies the verdict and the reasons. Reasons that are not a list become
            // an empty list.
            String primary = object.kind().equals("FK") ? "MATCHED_KEYS" : "DUPLICATE_KEYS";
            Optional<MeasurementView> evidence = rows.stream()
                    .filter(row -> row.metric().equals(primary)).findFirst();
            result.add(new InferredView(object, withNames(
                    members.getOrDefault(object.id(), List.of())),
                    str(reference, "referenced_schema"), str(reference, "referenced_table"),
                    uuid(reference, "referenced_key_id"),
                    rows.isEmpty() ? null : rows.getFirst().runId(),
                    evidence.map(MeasurementView::measuredAt).orElse(null),
                    evidence.map(row -> (String) row.detail().get("verdict")).orElse(null),
                    evidence.map(row -> row.detail().get("reasons") instanceof List<?>
                            values ? (List<String>) values : List.<String>of()).orElse(List.of()),
                    rows));
        }
        return result;
    }

    /**
     * A counter with its definition, the columns it feeds, and its latest NEXT_VALUE measurement.
     * For identity columns without a named sequence, the definition fields are null.
     */
    public record SequenceView(ObjectView object, String dataType,
                               BigDecimal startValue, BigDecimal incrementBy,
                               BigDecimal minValue, BigDecimal maxValue,
                               Boolean cycle, Long cacheSize,
                               List<SequenceColumnView> columns,
                               MeasurementView nextValue) {
    }

    /**
     * A null identity_generation stays null; any other text must be the exact name of a Generation
     * constant, or valueOf throws.
     */
    private static Generation generation(NativeRow row) {
        String raw = str(row, "identity_generation");
        return raw == null ? null : Generation.valueOf(raw);
    }

    /**
     * A column fed by a counter: either a column that uses a sequence, or an identity column
     * counting for itself.
     */
    public record SequenceColumnView(UUID columnId, String path,
                                     String lifecycle, boolean identity,
                                     Generation identityGeneration) {
    }

    /**
     * Pages counters as a union of two branches. Sequence objects have the path schema.sequence.
     * Identity columns without a sequence name have the path schema.table.column, and their
     * api_kind is COLUMN. The binary path order with api_kind as tie-breaker keeps paging stable.
     * Definitions, fed columns, column paths and next values are then loaded for the page in
     * chunked queries.
     */
    public List<SequenceView> sequences(UUID sourceId, boolean includeRemoved,
                                        int limit, int offset) {
        String present = includeRemoved ? "" : " and o.lifecycle <> 'REMOVED'";
        List<NativeRow> rows = tuples(em.createNativeQuery(
                        "select * from (select o.id, o.parent_id,"
                                + " o.kind as api_kind, s.name || '.' || o.name as path,"
                                + " o.name, o.natural_key, o.lifecycle, o.version,"
                                + " cast(null as " + d.textType() + ") as origin from ind_db_object o"
                                + " join ind_db_object s on s.id = o.parent_id"
                                + " where o.source_id = :source and o.kind = 'SEQUENCE'"
                                + present + " union all select o.id, o.parent_id, o.kind,"
                                + " s.name || '.' || t.name || '.' || o.name, o.name,"
                                + " o.natural_key, o.lifecycle, o.version,"
                                + " cast(null as " + d.textType() + ") from ind_db_object o"
                                + " join ind_db_column c on c.id = o.id"
                                + " join ind_db_object t on t.id = o.parent_id"
                                + " join ind_db_object s on s.id = t.parent_id"
                                + " where o.source_id = :source and c.is_identity = :identity"
                                + " and c.sequence_name is null" + present + ") x"
                                + " order by " + d.binaryOrder("x.path") + ", x.api_kind" + PAGE,
                        Tuple.class).setParameter("source", sourceId)
                .setParameter("identity", true)
                .setParameter("limit", limit).setParameter("offset", offset)
                .getResultList());
        if (rows.isEmpty()) {
            return List.of();
        }
        List<ObjectView> objects = rows.stream()
                .map(row -> view(row, str(row, "path"))).toList();
        List<UUID> ids = objects.stream().map(ObjectView::id).toList();
        // Only sequences have rows in ind_db_sequence, so identity columns find no definition
        // here.
        HashMap<UUID, NativeRow> definitions = new HashMap<>();
        for (NativeRow row : inChunks(
                "select id, data_type, start_value, increment_by, min_value,"
                        + " max_value, is_cycle, cache_size from ind_db_sequence"
                        + " where id in (:ids)", ids)) {
            definitions.put(uuid(row, "id"), row);
        }
        // Groups fed columns by counter id: a column with a sequence_id falls under that sequence,
        // and any other column under its own id, which is how an identity column lists itself.
        // Removed columns are left out.
        HashMap<UUID, List<NativeRow>> fed = new HashMap<>();
        for (NativeRow row : inChunks(
                "select c.id, coalesce(c.sequence_id, c.id) as counter_id,"
                        + " o.lifecycle, c.is_identity, c.identity_generation"
                        + " from ind_db_column c join ind_db_object o on o.id = c.id"
                        + " where (c.sequence_id in (:ids) or c.id in (:ids))"
                        + " and o.lifecycle <> 'REMOVED'", ids)) {
            fed.computeIfAbsent(uuid(row, "counter_id"),
                    ignored -> new ArrayList<>()).add(row);
        }
        Map<UUID, String> columnPaths = paths(fed.values().stream()
                .flatMap(List::stream).map(row -> uuid(row, "id")).distinct().toList());
        // The newest NEXT_VALUE measurement per counter, chosen by measured_at and then by the
        // highest id.
        HashMap<UUID, NativeRow> nextValues = new HashMap<>();
        for (NativeRow row : inChunks("select x.* from ("
                + "select " + measurementColumns() + ", row_number() over"
                + " (partition by m.object_id order by m.measured_at desc, m.id desc) as rn"
                + " from ind_measurement m where m.object_id in (:ids)"
                + " and m.metric = 'NEXT_VALUE') x where x.rn = 1", ids)) {
            nextValues.put(uuid(row, "object_id"), row);
        }
        ArrayList<SequenceView> result = new ArrayList<>();
        for (ObjectView object : objects) {
            NativeRow def = definitions.get(object.id());
            List<SequenceColumnView> columns = fed
                    .getOrDefault(object.id(), List.of()).stream()
                    .map(row -> new SequenceColumnView(uuid(row, "id"),
                            columnPaths.get(uuid(row, "id")), str(row, "lifecycle"),
                            Boolean.TRUE.equals(row.bool("is_identity")),
                            generation(row)))
                    .sorted(Comparator.comparing(SequenceColumnView::path)).toList();
            NativeRow next = nextValues.get(object.id());
            // Without a definition row every definition field is null; cache_size also stays null
            // when the column itself is null.
            result.add(new SequenceView(object, def == null ? null : str(def, "data_type"),
                    def == null ? null : decimal(def.get("start_value")),
                    def == null ? null : decimal(def.get("increment_by")),
                    def == null ? null : decimal(def.get("min_value")),
                    def == null ? null : decimal(def.get("max_value")),
                    def == null ? null : def.bool("is_cycle"),
                    def == null || num(def, "cache_size") == null
                            ? null : num(def, "cache_size").longValue(), columns,
                    next == null ? null : measurement(next, object.kind(), object.path())));
        }
        return result;
    }

    /**
     * The projection expects the finding aliased f and its scan run aliased r; the reasons value
     * id is exposed as reasons.
     */
    private String findingColumns() {
        return "f.id, f.run_id, r.ruleset_version, f.column_id,"
                + " f.column_version, f.domain_code, f.variant,"
                + " f.detector_version, f.score, f.matched_count,"
                + " f.tested_count, f.reasons_value_id as reasons";
    }

    /**
     * Returns all findings of the column, not only the latest.
     */
    public Optional<List<FindingView>> findings(UUID columnId) {
        return findings(columnId, false);
    }

    /** With latest, returns only findings of the active column's current
     * version from its latest sampled run whose row-group members still
     * match; otherwise all findings of the column. */
    public Optional<List<FindingView>> findings(UUID columnId, boolean latest) {
        // An unknown column gives an empty Optional, while an existing but inactive column gives
        // an empty list in latest mode, so callers can tell the two apart.
        Optional<ObjectDetail> detail = object(columnId);
        if (detail.isEmpty()) {
            return Optional.empty();
        }
        if (latest && !detail.get().object().lifecycle().equals("ACTIVE")) {
            return Optional.of(List.of());
        }
        // The column is joined as a because CURRENT_ROW_MEMBERS refers to the aliases a and f.
        String sql = "select " + findingColumns() + " from ind_finding f"
                + " join ind_scan_run r on r.id = f.run_id"
                + " join ind_db_object a on a.id = f.column_id"
                + " where f.column_id = :column";
        if (latest) {
            // The latest run is the one with the highest run_seq among runs that have a SAMPLE
            // NULL_COUNT measurement for this column, and the findings must be for the column's
            // current version.
            sql += " and f.column_version = :version"
                    + " and f.run_id = (select m.run_id from ind_measurement m"
                    + " join ind_scan_run mr on mr.id = m.run_id"
                    + " where m.object_id = :column and m.metric = 'NULL_COUNT'"
                    + " and m.method = 'SAMPLE'"
                    + " order by mr.run_seq desc fetch first 1 rows only)"
                    + CURRENT_ROW_MEMBERS;
        }
        // Newest run first, then the highest score, then domain code.
        sql += " order by r.run_seq desc, f.score desc, f.domain_code";
        Query query = em.createNativeQuery(sql, Tuple.class)
                .setParameter("column", columnId);
        if (latest) {
            query.setParameter("version", detail.get().object().version());
        }
        List<NativeRow> rows = tuples(query.getResultList());
        String path = detail.get().object().path();
        return Optional.of(findingViews(rows, Collections.singletonMap(columnId, path)));
    }

    /**
     * A column's published state at a basis: its version (0 when it did not exist), whether it was
     * active, and its findings.
     */
    public record PublishedRecognition(long columnVersion, boolean active,
                                       List<FindingView> findings) {
    }

    /** The column as published at the basis revision, with the findings of
     * its latest sampled run up to the basis generation whose row-group
     * members still match at that revision. */
    public PublishedRecognition publishedRecognition(UUID source,
                                                     SourceFactsPublications.Basis basis,
                                                     UUID column) {
        // Reads the column, its table and its schema as they stood at the basis revision. An audit
        // row counts when it is not a deletion, its rev is at or before the basis, and its revend
        // is after the basis or open. A row with rev 5 and revend 9 is valid for bases 5 to 8. A
        // column not found at that revision gives version 0, inactive and no findings; an inactive
        // one keeps its version but gets no findings.
        List<NativeRow> columnRows = tuples(em.createNativeQuery(
                        """
                        select a.version, a.lifecycle, a.name, t.name as table_name,
                               s.name as schema_name
                        from ind_db_object_aud a
                        left join ind_db_object_aud t on t.id = a.parent_id
                            and t.revtype <> 2 and t.rev <= :rev
                            and (t.revend > :rev or t.revend is null)
                        left join ind_db_object_aud s on s.id = t.parent_id
                            and s.revtype <> 2 and s.rev <= :rev
                            and (s.revend > :rev or s.revend is null)
                        where a.source_id = :source and a.id = :column and a.kind = 'COLUMN'
                            and a.revtype <> 2 and a.rev <= :rev
                            and (a.revend > :rev or a.revend is null)
                        """, Tuple.class)
                .setParameter("source", source).setParameter("column", column)
                .setParameter("rev", basis.revision()).getResultList());
        if (columnRows.isEmpty()) {
            return new PublishedRecognition(0, false, List.of());
        }
        NativeRow row = columnRows.getFirst();
        long version = num(row, "version").longValue();
        if (!"ACTIVE".equals(str(row, "lifecycle"))) {
            return new PublishedRecognition(version, false, List.of());
        }
        // Same selection as findings() in latest mode, but evaluated at the basis. The column and
        // the row-group member columns are checked against audit rows valid at the revision rather
        // than against current rows. The run is chosen by the highest facts_generation at or below
        // the basis generation, and then by run_seq.
        String sql = """
                select %s
                from ind_finding f
                join ind_scan_run r on r.id = f.run_id
                join ind_db_object_aud a on a.id = f.column_id and %s
                where f.column_id = :column and f.column_version = a.version
                and f.run_id = (
                    select m.run_id from ind_measurement m join ind_scan_run mr on mr.id = m.run_id
                    where m.object_id = :column and m.metric = 'NULL_COUNT' and m.method = 'SAMPLE'
                        and mr.facts_generation <= :generation
                    order by mr.facts_generation desc, mr.run_seq desc fetch first 1 rows only
                )
                and not exists (
                    select 1 from ind_finding_row_group rg
                    join ind_finding_row_member rm on rm.group_id = rg.id
                    left join ind_db_object_aud rc on rc.id = rm.column_id
                      and rc.source_id = :source and rc.kind = 'COLUMN' and %s
                    where rg.finding_id = f.id and (rc.id is null or rc.version <> rm.column_version
                        or rc.parent_id <> a.parent_id or rc.name <> rm.column_name
                        or (rm.item_order = 0 and rm.column_id <> f.column_id))
                )
                order by f.score desc, f.domain_code
                """.formatted(findingColumns(),
                ("%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev"
                        + " and (%1$s.revend > :rev or %1$s.revend is null)").formatted("a"),
                ("%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev"
                        + " and (%1$s.revend > :rev or %1$s.revend is null)").formatted("rc"));
        // Both :rev and :generation come from the same basis, so the findings and the column state
        // refer to one publication.
        List<NativeRow> findings = tuples(em.createNativeQuery(sql, Tuple.class)
                .setParameter("source", source).setParameter("column", column)
                .setParameter("rev", basis.revision())
                .setParameter("generation", basis.generation()).getResultList());
        // The path is built from the historical schema, table and column names.
        String path = String.join(".", str(row, "schema_name"), str(row, "table_name"),
                str(row, "name"));
        return new PublishedRecognition(version, true,
                findingViews(findings, Map.of(column, path)));
    }

    /**
     * Same as the overload below, but without a table scope.
     */
    public List<FindingView> sourceFindings(UUID sourceId, String domain,
                                            BigDecimal minScore, int limit, int offset) {
        return sourceFindings(sourceId, domain, minScore, null, limit, offset);
    }

    /**
     * Fetches the current review findings for the source and resolves paths only for the page's
     * distinct columns.
     */
    public List<FindingView> sourceFindings(UUID sourceId, String domain,
                                            BigDecimal minScore, Collection<UUID> tables,
                                            int limit, int offset) {
        List<NativeRow> rows = sourceFindingRows(sourceId, domain, minScore, tables,
                limit, offset, findingColumns());
        Map<UUID, String> paths = paths(rows.stream().map(r -> uuid(r, "column_id"))
                .distinct().toList());
        return findingViews(rows, paths);
    }

    /**
     * Batch-loads recognitions by finding id and stored reasons by their value id, then builds the
     * views in row order. A column missing from paths gets a null path.
     */
    private List<FindingView> findingViews(List<NativeRow> rows,
                                           Map<UUID, String> paths) {
        Map<UUID, RecognitionDetails> recognition = recognitions(rows);
        Map<UUID, StoredValues.Reasons> reasons = findingReasons(rows);
        return rows.stream().map(r -> finding(r, paths.get(uuid(r, "column_id")),
                recognition.get(uuid(r, "id")), reasons.get(uuid(r, "reasons")))).toList();
    }

    /**
     * The minimal finding shape used in review pages and summaries.
     */
    public record FindingSummary(UUID columnId, String domainCode, BigDecimal score) {
    }

    public record ReviewColumnStatistics(UUID columnId, long columnVersion,
                                         long distinctCount, Long denominator) {
    }

    /**
     * nextColumnId and nextDomainCode form the keyset cursor for the following call.
     */
    public record ReviewFindingPage(List<FindingSummary> findings,
                                    List<ReviewColumnStatistics> statistics,
                                    UUID nextColumnId, String nextDomainCode) {
    }

    /** Lowest of the latest DISTINCT_COUNT measurements per method for the
     * page's current column versions. */
    private static final String REVIEW_STATISTICS =
            (", ranked_counts as (\n"
            + "    select m.object_id, m.object_version, m.value as distinct_count,"
            + " m.denominator,\n           m.method, m.status, %s as recency\n"
            + "    from page a join ind_measurement m on m.object_id = a.id\n"
            + "    where m.metric = 'DISTINCT_COUNT'\n"
            + "), column_counts as (\n"
            + "    select c.object_id, c.distinct_count, c.denominator, row_number() over (\n"
            + "        partition by c.object_id order by c.distinct_count, c.method desc) as preferred\n"
            + "    from ranked_counts c join page a on a.id = c.object_id\n"
            + "    where c.recency = 1 and c.object_version = a.version\n"
            + "      and c.status in ('DONE', 'PARTIAL') and c.distinct_count is not null\n"
            + ")\n").formatted("row_number() over (partition by m.object_id, m.metric, m.method"
                    + " order by m.measured_at desc, m.id desc)");

    /**
     * Same as the overload below, over every active column of the source.
     */
    public ReviewFindingPage sourceReviewFindings(UUID sourceId, BigDecimal minScore,
                                                  BigDecimal includeAllFrom,
                                                  UUID afterColumnId, String afterDomainCode,
                                                  boolean includeStatistics, int limit) {
        return sourceReviewFindings(sourceId, minScore, includeAllFrom, afterColumnId,
                afterDomainCode, includeStatistics, limit, null);
    }

    /** One keyset page of active columns with their current review findings,
     * optionally restricted to the given columns. */
    public ReviewFindingPage sourceReviewFindings(UUID sourceId, BigDecimal minScore,
                                                  BigDecimal includeAllFrom,
                                                  UUID afterColumnId, String afterDomainCode,
                                                  boolean includeStatistics, int limit,
                                                  List<UUID> columns) {
        // With only afterColumnId set, the previous page ended on a complete column, so the page
        // starts strictly after it. With afterDomainCode also set, that column is included again,
        // and findingCursor keeps only its rows with a higher domain code.
        String columnCursor = afterColumnId == null ? ""
                : afterDomainCode == null ? "and o.id > :after" : "and o.id >= :after";
        String findingCursor = afterDomainCode == null ? ""
                : "where a.id > :after or f.domain_code > :domain";
        // When statistics are requested, REVIEW_STATISTICS adds CTEs that pick, per page column,
        // the lowest of the latest DONE or PARTIAL DISTINCT_COUNT per method for the column's
        // current version; ties go to the method that sorts last.
        String statisticsFields = includeStatistics
                ? ", a.version as column_version, c.distinct_count, c.denominator" : "";
        String statisticsJoin = includeStatistics
                ? "left join column_counts c on c.object_id = a.id and c.preferred = 1" : "";
        // page takes up to limit active columns in id order. latest takes each column's newest
        // sampled run by run_seq. ranked takes that run's findings for the current version at or
        // above minScore whose row members still match, ranked by score. The left join keeps
        // columns with no finding as rows with a null score. Apart from each column's top finding,
        // only findings at or above includeAllFrom are kept. With minScore 0.5 and includeAllFrom
        // 0.9, scores 0.95, 0.92 and 0.7 keep the first two.
        String sql = ("""
                with page as (
                    select o.id, o.parent_id, o.version from ind_db_object o
                    where o.source_id = :source and o.kind = 'COLUMN' and o.lifecycle = 'ACTIVE'
                      %s %s
                    order by o.id fetch first :limit rows only
                ), latest as (
                    select m.object_id, m.run_id, row_number() over (
                        partition by m.object_id order by r.run_seq desc) as rn
                    from page a
                    join ind_measurement m on m.object_id = a.id
                    join ind_scan_run r on r.id = m.run_id
                    where m.metric = 'NULL_COUNT' and m.method = 'SAMPLE'
                ), ranked as (
                    select f.column_id, f.domain_code, f.score, row_number() over (
                        partition by f.column_id order by f.score desc, f.domain_code) as rn
                    from page a
                    join latest l on l.object_id = a.id and l.rn = 1
                    join ind_finding f on f.column_id = a.id and f.run_id = l.run_id
                    where f.column_version = a.version and f.score >= :minScore
                """ + CURRENT_ROW_MEMBERS + """
                ) %s
                select a.id as column_id, f.domain_code, f.score %s
                from page a
                left join ranked f on f.column_id = a.id and (f.rn = 1 or f.score >= :includeAllFrom)
                %s
                %s
                order by a.id, f.domain_code fetch first :rows rows only
                """).formatted(columnCursor, columns == null ? "" : "and o.id in (:columns)",
                includeStatistics ? REVIEW_STATISTICS : "", statisticsFields, statisticsJoin,
                findingCursor);
        // :rows is one more than the 5000-row cap, so that an extra row shows the result was cut
        // off.
        Query query = em.createNativeQuery(sql, Tuple.class).setParameter("source", sourceId)
                .setParameter("minScore", minScore)
                .setParameter("includeAllFrom", includeAllFrom)
                .setParameter("limit", limit).setParameter("rows", 5001);
        if (afterColumnId != null) {
            query.setParameter("after", afterColumnId);
        }
        if (afterDomainCode != null) {
            query.setParameter("domain", afterDomainCode);
        }
        if (columns != null) {
            query.setParameter("columns", columns);
        }
        List<NativeRow> rows = tuples(query.getResultList());
        // Without rows the cursor is null, and statistics are an empty list when they were
        // requested and null when they were not.
        if (rows.isEmpty()) {
            return new ReviewFindingPage(List.of(),
                    includeStatistics ? List.of() : null, null, null);
        }
        // A truncated page keeps 5000 rows and returns the last domain code, so the next call
        // resumes inside the last column. Otherwise nextDomainCode is null and the next call
        // starts after the last column.
        boolean truncated = rows.size() > 5000;
        if (truncated) {
            rows = rows.subList(0, 5000);
        }
        // Placeholder rows of columns without findings carry a null score and are left out here,
        // though they still move the cursor.
        List<FindingSummary> findings = rows.stream()
                .filter(row -> row.get("score") != null).map(CatalogQueries::findingSummary).toList();
        NativeRow last = rows.getLast();
        return new ReviewFindingPage(findings,
                includeStatistics ? reviewStatistics(rows) : null,
                uuid(last, "column_id"), truncated ? str(last, "domain_code") : null);
    }

    /**
     * Rows are ordered by column id, and every row of a column carries the same joined statistics,
     * so only the first row of each column is read. Columns without a distinct count are skipped.
     */
    private static List<ReviewColumnStatistics> reviewStatistics(List<NativeRow> rows) {
        ArrayList<ReviewColumnStatistics> statistics = new ArrayList<>();
        UUID previous = null;
        for (NativeRow row : rows) {
            UUID id = uuid(row, "column_id");
            if (id.equals(previous)) {
                continue;
            }
            previous = id;
            Number count = num(row, "distinct_count");
            if (count == null) {
                continue;
            }
            Number denominator = num(row, "denominator");
            statistics.add(new ReviewColumnStatistics(id, lng(row, "column_version"),
                    count.longValue(), denominator == null ? null : denominator.longValue()));
        }
        return List.copyOf(statistics);
    }

    /**
     * Identifies the evidence behind one finding: its run, its column version, its detector
     * version and its score.
     */
    public record FindingBasis(UUID id, UUID runId, UUID columnId,
                               long columnVersion, String domainCode,
                               String detectorVersion, BigDecimal score) {
    }

    /**
     * Uses the same selection as sourceFindings() with a narrower projection and no domain filter.
     * The score goes through toString() so that any numeric type converts to an exact BigDecimal.
     */
    public List<FindingBasis> sourceFindingBasis(UUID sourceId,
                                                 BigDecimal minScore,
                                                 Collection<UUID> tables,
                                                 int limit, int offset) {
        return sourceFindingRows(sourceId, null, minScore, tables, limit, offset,
                "f.id, f.run_id, f.column_id, f.column_version, f.domain_code,"
                        + " f.detector_version, f.score").stream()
                .map(r -> new FindingBasis(uuid(r, "id"), uuid(r, "run_id"),
                        uuid(r, "column_id"), r.lng("column_version"),
                        str(r, "domain_code"), str(r, "detector_version"),
                        new BigDecimal(r.get("score").toString()))).toList();
    }

    /**
     * Summaries of every current finding in the source, with no filters.
     */
    public List<FindingSummary> sourceFindingSummaries(UUID sourceId,
                                                       int limit, int offset) {
        return sourceFindingRows(sourceId, null, null, null, limit, offset,
                "f.column_id, f.domain_code, f.score").stream()
                .map(CatalogQueries::findingSummary).toList();
    }

    /**
     * Requires a non-null score; review pages filter out null-score rows before calling this.
     */
    private static FindingSummary findingSummary(NativeRow r) {
        return new FindingSummary(uuid(r, "column_id"), str(r, "domain_code"),
                new BigDecimal(r.get("score").toString()));
    }

    /**
     * The latest CTE picks, for each non-removed column (optionally inside the given tables), its
     * newest run by run_seq that has a SAMPLE NULL_COUNT measurement. Findings must come from that
     * run, belong to the active column's current version and still have matching row members.
     * Ordering by score, then column, then domain keeps offset paging stable. The projection may
     * use the aliases f, r and a.
     */
    private List<NativeRow> sourceFindingRows(
            UUID sourceId, String domain, BigDecimal minScore,
            Collection<UUID> tables, int limit, int offset, String projection) {
        boolean scoped = tables != null && !tables.isEmpty();
        StringBuilder sql = new StringBuilder(
                "with latest as (select x.column_id, x.run_id from ("
                + "select m.object_id as column_id, m.run_id,"
                + " row_number() over (partition by m.object_id order by r.run_seq desc) as rn"
                + " from ind_measurement m join ind_scan_run r on r.id = m.run_id"
                + " join ind_db_object o on o.id = m.object_id"
                + " where o.source_id = :source and o.kind = 'COLUMN'"
                + " and o.lifecycle <> 'REMOVED' and m.metric = 'NULL_COUNT'"
                + " and m.method = 'SAMPLE'"
                + (scoped ? " and o.parent_id in (:tables)" : "")
                + ") x where x.rn = 1)"
                + " select ").append(projection).append(
                " from ind_finding f join latest l on l.column_id = f.column_id"
                        + " and l.run_id = f.run_id join ind_scan_run r on r.id = f.run_id"
                        + " join ind_db_object a on a.id = f.column_id"
                        + " where a.lifecycle = 'ACTIVE' and a.version = f.column_version")
                .append(CURRENT_ROW_MEMBERS);
        if (domain != null) {
            sql.append(" and f.domain_code = :domain");
        }
        if (minScore != null) {
            sql.append(" and f.score >= :minScore");
        }
        sql.append(" order by f.score desc, f.column_id, f.domain_code")
                .append(PAGE);
        Query query = em.createNativeQuery(sql.toString(), Tuple.class)
                .setParameter("source", sourceId)
                .setParameter("limit", limit).setParameter("offset", offset);
        if (domain != null) {
            query.setParameter("domain", domain);
        }
        if (minScore != null) {
            query.setParameter("minScore", minScore);
        }
        if (scoped) {
            query.setParameter("tables", tables);
        }
        return tuples(query.getResultList());
    }

    /**
     * Loads recognition entities by finding id through JPQL in batches of 500; findings without a
     * recognition row have no entry.
     */
    private Map<UUID, RecognitionDetails> recognitions(List<NativeRow> rows) {
        if (rows.isEmpty()) {
            return Map.of();
        }
        List<UUID> ids = rows.stream().map(r -> uuid(r, "id")).toList();
        HashMap<UUID, RecognitionDetails> result = new HashMap<>();
        for (int first = 0; first < ids.size(); first += 500) {
            for (FindingRecognition row : em.createQuery(
                            "select r from ind_FindingRecognition r where r.id in :ids",
                            FindingRecognition.class)
                    .setParameter("ids", ids.subList(first, Math.min(ids.size(), first + 500)))
                    .getResultList()) {
                result.put(row.id(), row.value());
            }
        }
        return result;
    }

    /**
     * Collects the distinct non-null reasons value ids and loads them in batches of 500; several
     * findings can share one stored value.
     */
    private Map<UUID, StoredValues.Reasons> findingReasons(List<NativeRow> rows) {
        List<UUID> ids = rows.stream().map(row -> uuid(row, "reasons"))
                .filter(Objects::nonNull).distinct().toList();
        HashMap<UUID, StoredValues.Reasons> result = new HashMap<>();
        for (int first = 0; first < ids.size(); first += 500) {
            int end = Math.min(ids.size(), first + 500);
            for (StoredValues.Reasons reason : em.createQuery(
                            "select r from ind_Reasons r where r.id in :ids",
                            StoredValues.Reasons.class)
                    .setParameter("ids", ids.subList(first, end)).getResultList()) {
                result.put(reason.id(), reason);
            }
        }
        return result;
    }

    /**
     * Reads the "for" and "against" lists from the stored reasons map; a missing value or a
     * non-list entry gives an empty list. The score must be non-null, while counts and the ruleset
     * version may be null.
     */
    private FindingView finding(NativeRow r, String path, RecognitionDetails recognition,
                                StoredValues.Reasons storedReasons) {
        Map<?, ?> reasons = storedReasons == null ? Map.of() : (Map<?, ?>) storedReasons.value();
        Object score = r.get("score");
        Number matched = num(r, "matched_count");
        Number tested = num(r, "tested_count");
        Number ruleset = num(r, "ruleset_version");
        return new FindingView(uuid(r, "id"), uuid(r, "run_id"),
                ruleset == null ? null : ruleset.intValue(),
                uuid(r, "column_id"),
                path, lng(r, "column_version"), str(r, "domain_code"),
                str(r, "variant"), str(r, "detector_version"), new BigDecimal(score.toString()),
                matched == null ? null : matched.longValue(),
                tested == null ? null : tested.longValue(),
                reasons.get("for") instanceof List<?> ours
                        ? (List<String>) ours : List.of(),
                reasons.get("against") instanceof List<?> theirs
                        ? (List<String>) theirs : List.of(),
                recognition);
    }

    /**
     * Numeric values are converted through toString() into a BigDecimal, keeping the decimal as
     * the driver prints it, and SQL nulls stay null. The detail map is loaded by its value id.
     */
    private MeasurementView measurement(NativeRow r, String kind, String path) {
        Object value = r.get("value");
        Number denominator = num(r, "denominator");
        return new MeasurementView(uuid(r, "id"), uuid(r, "run_id"),
                uuid(r, "object_id"), kind, path,
                lng(r, "object_version"), str(r, "metric"), str(r, "method"),
                str(r, "status"), value == null ? null : new BigDecimal(value.toString()),
                denominator == null ? null : denominator.longValue(),
                str(r, "unit"), r.instant("measured_at"), r.instant("stats_as_of"),
                valueMap(StoredValues.Detail.class, r, "detail"));
    }

    /**
     * A null value id gives an empty map; otherwise the stored value is loaded with em.find and
     * its value is used as a map.
     */
    private Map<String, Object> valueMap(Class<? extends StoredValues.Value> type, NativeRow row,
                                         String column) {
        UUID key = uuid(row, column);
        return key == null ? Map.of() : ((Map<String, Object>) em.find(type, key).value());
    }

    /**
     * Writes the stored map as JSON text so that attributes() can nest it through Json.map.
     */
    private String valueJson(Class<? extends StoredValues.Value> type, NativeRow row,
                             String column) {
        return Json.write(valueMap(type, row, column));
    }

    /**
     * Wraps raw tuples in NativeRow for alias-based access.
     */
    private static List<NativeRow> tuples(List<?> rows) {
        return NativeRow.of(rows);
    }

    /**
     * Runs the query once per chunk from CatalogDialect.chunks and concatenates the rows in chunk
     * order. Every occurrence of :ids in the SQL receives the same chunk, which the fed-column
     * query in sequences() relies on.
     */
    private List<NativeRow> inChunks(String sql, List<UUID> ids) {
        ArrayList<NativeRow> result = new ArrayList<>();
        for (List<UUID> chunk : CatalogDialect.chunks(ids)) {
            result.addAll(tuples(em.createNativeQuery(sql, Tuple.class)
                    .setParameter("ids", chunk).getResultList()));
        }
        return result;
    }

    /**
     * Null text gives an empty map; otherwise the text is parsed into an ordered map.
     */
    private static Map<String, Object> json(String text) {
        return text == null ? Map.of()
                : Json.MAPPER.readValue(text, MAP);
    }

    /**
     * A null row gives null, which lets lookups in maps that may miss, such as the reference rows
     * in inferred(), fall through to null fields.
     */
    private static String str(NativeRow r, String alias) {
        return r == null ? null : r.str(alias);
    }

    /**
     * Null-tolerant like str().
     */
    private static UUID uuid(NativeRow r, String alias) {
        return r == null ? null : r.uuid(alias);
    }

    /**
     * Unlike str() and uuid(), this needs a non-null row.
     */
    private static Number num(NativeRow r, String alias) {
        return r.num(alias);
    }

    /**
     * Needs a non-null row and a non-null value.
     */
    private static long lng(NativeRow r, String alias) {
        return r.lng(alias);
    }

    /**
     * Gives null for a SQL null, such as run_seq from an outer-joined scan run.
     */
    private static Long nullableLong(NativeRow r, String alias) {
        return r.get(alias) == null ? null : r.lng(alias);
    }

    /**
     * Converts any numeric value to an exact BigDecimal through its text form; null stays null.
     */
    private static BigDecimal decimal(Object value) {
        return value == null ? null : new BigDecimal(value.toString());
    }
}
