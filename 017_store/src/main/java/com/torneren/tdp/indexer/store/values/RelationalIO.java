/*
 * Maps stored value objects to JDBC rows by reading JPA annotations through reflection, without an
 * ORM session. Typed values are written and read recursively: one-to-one targets are handled
 * before their referrer on insert, and one-to-many children after their owner. Attribute trees are
 * inserted in breadth-first batches and loaded with a single recursive query. Pruning plans are
 * built from foreign-key metadata and used to delete rows that nothing references. The Oracle
 * flag, set once from the connection, changes UUID encoding, text binding, the tree query and the
 * foreign-key lookup.
 */
package com.torneren.tdp.indexer.store.values;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Explicit JDBC mapping for the typed value roots. */
public final class RelationalIO implements AutoCloseable {
    private final Connection connection;
    private final boolean oracle;
    private final boolean reuseStatements;
    /**
     * Cache keyed by the exact SQL text; it is filled only when reuseStatements is true, and
     * close() releases its statements.
     */
    private final Map<String, PreparedStatement> statements = new HashMap<>();

    public RelationalIO(Connection connection) throws SQLException {
        this(connection, false);
    }

    public RelationalIO(Connection connection, boolean reuseStatements) throws SQLException {
        this.reuseStatements = reuseStatements;
        this.connection = connection;
        // Detection is a case-insensitive substring match on the product name, read once per
        // instance.
        oracle = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("oracle");
    }

    /**
     * With reuse off, each call prepares a fresh statement that the lease closes. With reuse on,
     * the cached statement is returned with its parameters cleared, so bindings from the previous
     * call cannot leak into this one. The lease then leaves it open.
     */
    private StatementLease statement(String sql) throws SQLException {
        if (!reuseStatements) return new StatementLease(connection.prepareStatement(sql), true);
        PreparedStatement statement = statements.get(sql);
        if (statement == null) {
            statement = connection.prepareStatement(sql);
            statements.put(sql, statement);
        }
        statement.clearParameters();
        return new StatementLease(statement, false);
    }

    /**
     * owned is true only for statements that are not in the cache, so closing a lease never closes
     * a cached statement.
     */
    private record StatementLease(PreparedStatement statement, boolean owned) implements AutoCloseable {
        @Override public void close() throws SQLException { if (owned) statement.close(); }
    }

    /**
     * Every cached statement gets a close attempt even if earlier ones fail. The first failure is
     * thrown and later ones are attached as suppressed. The connection itself stays open.
     */
    @Override public void close() throws SQLException {
        SQLException failure = null;
        for (PreparedStatement statement : statements.values()) {
            try { statement.close(); } catch (SQLException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
        }
        statements.clear();
        if (failure != null) throw failure;
    }

    /**
     * On Oracle a UUID becomes 16 big-endian bytes, the most significant long first. Other
     * databases receive the UUID object unchanged, and null passes through on both paths.
     */
    public Object uuid(UUID id) { return id == null || !oracle ? id : ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array(); }

    /**
     * Reverses uuid(): a byte array is read as two big-endian longs in the same order. Any other
     * non-UUID value is parsed from its string form, so a malformed string throws
     * IllegalArgumentException.
     */
    public static UUID id(Object value) {
        if (value == null) return null;
        if (value instanceof UUID id) return id;
        if (value instanceof byte[] bytes) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        }
        return UUID.fromString(value.toString());
    }

    // LOB values are expanded into plain strings before leaving this class.
    public static String text(Object value) throws SQLException {
        // JDBC LOB positions start at 1. A length above Integer.MAX_VALUE makes toIntExact throw
        // ArithmeticException instead of truncating.
        if (value instanceof Blob blob) return new String(blob.getBytes(1, Math.toIntExact(blob.length())), StandardCharsets.UTF_8);
        if (value instanceof Clob clob) return clob.getSubString(1, Math.toIntExact(clob.length()));
        return value == null ? null : value.toString();
    }
    /**
     * Shared by all instances and filled once per class, so every statement built for a class sees
     * the same column order.
     */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static List<Field> fields(Class<?> type) {
        return FIELD_CACHE.computeIfAbsent(type, RelationalIO::inspectFields);
    }

    /**
     * Recurses to the superclass first, so inherited fields come before declared ones, and stops
     * at Object. Static fields are dropped because they are not per-row state.
     */
    private static List<Field> inspectFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        if (type.getSuperclass() != Object.class) fields.addAll(inspectFields(type.getSuperclass()));
        fields.addAll(Arrays.stream(type.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toList());
        return fields;
    }
    /**
     * Callers pass only fields accepted by stored(); any other field would make the Column lookup
     * return null and throw.
     */
    private static String column(Field f) { return f.isAnnotationPresent(Id.class) ? "id" : f.isAnnotationPresent(JoinColumn.class) ? f.getAnnotation(JoinColumn.class).name() : f.getAnnotation(Column.class).name(); }
    private static String table(Class<?> type) { return type.getAnnotation(Table.class).name(); }
    private static boolean stored(Field f) { return f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(JoinColumn.class); }

    /**
     * Insertion order follows foreign keys. Targets of one-to-one join columns are written first
     * so this row's key can point at them. The row comes next, then one-to-many children, which
     * refer back to this row. Returns the caller-assigned id; null input writes nothing.
     */
    public UUID insert(StoredValues.Value value) throws SQLException {
        if (value == null) return null;
        if (value instanceof StoredValues.AttributeValue attributes) return insertAttributes(attributes);
        try {
            List<Field> fieldList = fields(value.getClass());
            // A null one-to-one target goes through insert(null), which writes nothing, and the
            // column is later bound as null.
            for (Field f : fieldList) if (f.isAnnotationPresent(OneToOne.class) && f.isAnnotationPresent(JoinColumn.class)) insert((StoredValues.Value) f.get(value));
            List<Field> columns = fieldList.stream().filter(RelationalIO::stored).toList();
            String sql = "insert into " + table(value.getClass()) + " ("
                    + String.join(",", columns.stream().map(RelationalIO::column).toList()) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
            try (StatementLease lease = statement(sql)) {
                PreparedStatement ps = lease.statement; int n = 1;
                for (Field f : columns) {
                    Object cell = f.get(value);
                    // A nested value is stored as its id, and that id then passes through the UUID
                    // conversion below.
                    if (cell instanceof StoredValues.Value nested) cell = nested.id;
                    if (cell instanceof UUID uuidValue) cell = uuid(uuidValue);
                    // Instants are bound as UTC OffsetDateTime values rather than left to
                    // driver-specific Instant handling.
                    if (cell instanceof Instant instant) cell = instant.atOffset(ZoneOffset.UTC);
                    // The first else belongs to the inner null check, so Boolean fields get a
                    // typed BOOLEAN null or setBoolean. Strings go through bindText with CLOB as
                    // the Oracle null type, and everything else goes to setObject.
                    if (f.getType() == Boolean.class) if (cell == null) ps.setNull(n++, Types.BOOLEAN); else ps.setBoolean(n++, (Boolean) cell);
                    else if (f.getType() == String.class) bindText(ps, n++, (String) cell, Types.CLOB);
                    else ps.setObject(n++, cell);
                }
                ps.executeUpdate();
            }
            // Each one-to-many list must be non-null; a null list throws NullPointerException
            // after the parent row is already inserted.
            for (Field f : fieldList) if (f.isAnnotationPresent(OneToMany.class)) for (Object child : (List<?>) f.get(value)) insert((StoredValues.Value) child);
            return value.id;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Invalid typed value mapping", e); }
    }

    /**
     * Builds the object with its no-arg constructor and fills stored columns from one select by
     * id; a missing row throws IllegalStateException. ManyToOne back-references are not selected,
     * so the owner field of a loaded child stays unset here.
     */
    @SuppressWarnings("unchecked") public <V extends StoredValues.Value> V read(Class<V> type, UUID key) throws SQLException {
        if (key == null) return null;
        if (type == StoredValues.AttributeValue.class) return (V) type.cast(readAttributes(key));
        try {
            V value = type.getDeclaredConstructor().newInstance();
            List<Field> fieldList = fields(type);
            List<Field> columns = fieldList.stream().filter(RelationalIO::stored).filter(field -> !field.isAnnotationPresent(ManyToOne.class)).toList();
            try (PreparedStatement ps = connection.prepareStatement("select " + String.join(",", columns.stream().map(RelationalIO::column).toList()) + " from " + table(type) + " where id=?")) {
                ps.setObject(1, uuid(key));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalStateException("Missing typed value row");
                    for (int i = 0; i < columns.size(); i++) {
                        Field f = columns.get(i); Object cell = rs.getObject(i + 1);
                        // A one-to-one column holds the target's key, which is loaded recursively;
                        // a null key yields a null field through id(null) and read(null).
                        if (f.isAnnotationPresent(OneToOne.class)) cell = read(f.getType().asSubclass(StoredValues.Value.class), id(cell));
                        else if (f.getType() == UUID.class) cell = id(cell);
                        else if (f.getType() == String.class) cell = text(cell);
                        else if (f.getType() == Long.class || f.getType() == long.class) cell = cell == null ? null : ((Number) cell).longValue();
                        else if (f.getType() == Integer.class) cell = cell == null ? null : ((Number) cell).intValue();
                        else if (f.getType() == int.class) cell = cell == null ? 0 : ((Number) cell).intValue();
                        else if (f.getType() == Boolean.class) cell = cell == null ? null : rs.getBoolean(i + 1);
                        else if (f.getType() == BigDecimal.class) cell = rs.getBigDecimal(i + 1);
                        else if (f.getType() == Instant.class) cell = cell == null ? null : rs.getTimestamp(i + 1).toInstant();
                        // Types without a branch above, such as enums or other wrappers, are set
                        // exactly as the driver returned them.
                        f.set(value, cell);
                    }
                }
            }
            // The child class comes from the list's generic argument, so the field must be
            // declared as a parameterized List. Children are found by owner_id in item_order and
            // then loaded one by one, which costs one select per child plus its own nested reads.
            for (Field f : fieldList) if (f.isAnnotationPresent(OneToMany.class)) {
                Class<?> child = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]; ArrayList<UUID> keys = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement("select id from " + table(child) + " where owner_id=? order by item_order")) { ps.setObject(1, uuid(key)); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) keys.add(id(rs.getObject(1))); } }
                ArrayList<StoredValues.Value> children = new ArrayList<>(); for (UUID childKey : keys) children.add(read(child.asSubclass(StoredValues.Value.class), childKey)); f.set(value, children);
            }
            return value;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Invalid typed value mapping", e); }
    }

    /**
     * Walks the tree breadth-first with a deque, so a parent's row is always added to the batch
     * before its children's. Example: a root with 3 children of 2 each queues 10 rows and flushes
     * once at the end.
     */
    private UUID insertAttributes(StoredValues.AttributeValue root) throws SQLException {
        List<Field> columns = fields(root.getClass()).stream().filter(RelationalIO::stored).toList();
        String sql = "insert into " + table(root.getClass()) + " (" + String.join(",", columns.stream().map(RelationalIO::column).toList()) + ") values (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        ArrayDeque<StoredValues.AttributeValue> pending = new ArrayDeque<>(); pending.add(root);
        ArrayList<AttributeQuery> queries = new ArrayList<>();
        try (StatementLease lease = statement(sql)) {
            PreparedStatement ps = lease.statement; int batch = 0;
            while (!pending.isEmpty()) {
                StoredValues.AttributeValue value = pending.removeFirst(); int n = 1;
                for (Field field : columns) {
                    // Unlike insert(), Instant fields are not converted here, and the String null
                    // type on Oracle is VARCHAR rather than CLOB.
                    Object cell = field.get(value); if (cell instanceof StoredValues.Value nested) cell = nested.id; if (cell instanceof UUID uuidValue) cell = uuid(uuidValue);
                    if (field.getType() == Boolean.class) if (cell == null) ps.setNull(n++, Types.BOOLEAN); else ps.setBoolean(n++, (Boolean) cell);
                    else if (field.getType() == String.class) bindText(ps, n++, (String) cell, Types.VARCHAR);
                    else ps.setObject(n++, cell);
                }
                ps.addBatch(); pending.addAll(value.children); if (value.query != null) queries.add(value.query);
                // Every 500 rows the batch is executed, then the query rows collected so far are
                // written and the list is reset.
                if (++batch == 500) { ps.executeBatch(); insertQueries(queries); queries.clear(); batch = 0; }
            }
            // Flushes the remainder; when the row count is an exact multiple of 500, nothing is
            // left and this step is skipped.
            if (batch > 0) { ps.executeBatch(); insertQueries(queries); }
            return root.id;
        } catch (IllegalAccessException e) { throw new IllegalStateException("Invalid attribute mapping", e); }
    }

    /**
     * Oracle strings are streamed through a Reader, and a null uses the caller's type, CLOB or
     * VARCHAR. Other databases always bind with setString and a VARCHAR null.
     */
    private void bindText(PreparedStatement ps, int index, String value, int nullType) throws SQLException {
        if (value == null) ps.setNull(index, oracle ? nullType : Types.VARCHAR);
        else if (oracle) ps.setCharacterStream(index, new StringReader(value));
        else ps.setString(index, value);
    }

    /**
     * The column list is fixed instead of derived from annotations. An empty list leases the
     * statement but never executes it. The name key uses setString directly, even on Oracle.
     */
    private void insertQueries(List<AttributeQuery> queries) throws SQLException {
        String sql = "insert into " + AttributeQuery.class.getAnnotation(Table.class).name() + " (id,v_name_key,v_integer_number,v_decimal_number) values (?,?,?,?)";
        try (StatementLease lease = statement(sql)) {
            PreparedStatement ps = lease.statement; for (AttributeQuery query : queries) { ps.setObject(1, uuid(query.id)); ps.setString(2, query.nameKey); ps.setBigDecimal(3, query.integerNumber); ps.setBigDecimal(4, query.decimalNumber); ps.addBatch(); }
            if (!queries.isEmpty()) ps.executeBatch();
        }
    }

    /**
     * Loads the whole subtree in one query: CONNECT BY with NOCYCLE on Oracle, a recursive CTE
     * that follows owner_id from parent to child elsewhere. The ManyToOne column is not assigned
     * directly but kept as a parent id for the linking pass. A missing root throws
     * IllegalStateException.
     */
    private StoredValues.AttributeValue readAttributes(UUID key) throws SQLException {
        Class<StoredValues.AttributeValue> type = StoredValues.AttributeValue.class; List<Field> columns = fields(type).stream().filter(RelationalIO::stored).toList();
        String names = String.join(",", columns.stream().map(RelationalIO::column).toList()), tn = table(type);
        String sql = oracle ? "select " + names + " from " + tn + " start with id=? connect by nocycle prior id=owner_id"
                : "with recursive value_tree as (select " + names + " from " + tn + " where id=? union all select " + String.join(",", columns.stream().map(field -> "child." + column(field)).toList()) + " from " + tn + " child join value_tree parent on child.owner_id=parent.id) select " + names + " from value_tree";
        LinkedHashMap<UUID, StoredValues.AttributeValue> values = new LinkedHashMap<>(); HashMap<UUID, UUID> parents = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setObject(1, uuid(key)); ps.setFetchSize(500); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) {
                StoredValues.AttributeValue value = new StoredValues.AttributeValue(); UUID parent = null;
                // Integer and int fields alike map SQL null to null here, and the set succeeds
                // only for the wrapper type.
                for (int i = 0; i < columns.size(); i++) { Field f = columns.get(i); Object cell = rs.getObject(i + 1); if (f.isAnnotationPresent(ManyToOne.class)) parent = id(cell); else { if (f.getType() == UUID.class) cell = id(cell); else if (f.getType() == String.class) cell = text(cell); else if (f.getType() == Long.class || f.getType() == long.class) cell = cell == null ? null : ((Number) cell).longValue(); else if (f.getType() == Integer.class || f.getType() == int.class) cell = cell == null ? null : ((Number) cell).intValue(); else if (f.getType() == Boolean.class) cell = cell == null ? null : rs.getBoolean(i + 1); f.set(value, cell); } }
                values.put(value.id, value); parents.put(value.id, parent);
            } }
        } catch (IllegalAccessException e) { throw new IllegalStateException("Invalid attribute mapping", e); }
        // Links each value to its parent when the parent is in the result. The root's parent is
        // not selected, so the root keeps no owner.
        for (StoredValues.AttributeValue value : values.values()) { StoredValues.AttributeValue owner = values.get(parents.get(value.id)); if (owner != null) { value.owner = owner; owner.children.add(value); } }
        // Query order is not guaranteed to follow item_order, so every child list is sorted after
        // linking.
        for (StoredValues.AttributeValue value : values.values()) value.children.sort(Comparator.comparing(v -> v.itemOrder));
        StoredValues.AttributeValue root = values.get(key); if (root == null) throw new IllegalStateException("Missing typed attribute row"); return root;
    }

    /**
     * Deletion SQL for the value tables declared in a container class.
     */
    public static final class PruningPlan {
        /**
         * Kept as an immutable copy so one plan can be reused across many prune or purge calls.
         */
        private final List<PruneTable> tables;

        private PruningPlan(List<PruneTable> tables) { this.tables = List.copyOf(tables); }
    }
    /**
     * select picks up to a bound number of candidate ids, deleteOne rechecks the same predicates
     * for a single id, and deleteAll removes every matching row at once.
     */
    private record PruneTable(String select, String deleteOne, String deleteAll) { }

    private record Reference(String schema, String table, String column) { }

    /** Builds reusable pruning statements from JPA and database metadata. */
    public PruningPlan pruningPlan(Class<?> container) throws SQLException {
        ArrayList<PruneTable> tables = new ArrayList<>(); String schema = connection.getSchema();
        // Oracle's references are fetched once for the whole schema and keyed by upper-case table
        // name. Other databases ask the driver's exported keys for each table.
        Map<String, List<Reference>> oracleReferences = oracle ? oracleReferences(schema) : Map.of();
        for (Class<?> candidate : container.getDeclaredClasses()) if (candidate.isAnnotationPresent(Table.class)) {
            String tn = table(candidate); ArrayList<String> predicates = new ArrayList<>();
            if (fields(candidate).stream().anyMatch(f -> f.isAnnotationPresent(ManyToOne.class))) predicates.add("v.owner_id is null");
            List<Reference> references = oracle ? oracleReferences.getOrDefault(tn.toUpperCase(Locale.ROOT), List.of())
                    : exportedKeys(schema, tn);
            int n = 0; for (Reference ref : references) {
                String alias = "r" + n++;
                predicates.add("not exists(select 1 from " + quoted(ref.schema()) + "." + quoted(ref.table()) + " " + alias
                        + " where " + alias + "." + quoted(ref.column()) + "=v.id)");
            }
            String unreferenced = String.join(" and ", predicates);
            // With no predicates, deleteAll empties the table and deleteOne deletes by id alone.
            String where = unreferenced.isEmpty() ? "" : " where " + unreferenced;
            String delete = "delete from " + tn + " v";
            tables.add(new PruneTable("select v.id from " + tn + " v" + where + " fetch first ? rows only",
                    delete + " where v.id=?" + (unreferenced.isEmpty() ? "" : " and " + unreferenced), delete + where));
        }
        return new PruningPlan(tables);
    }

    /**
     * Links through owner_id columns and ON DELETE CASCADE rules are skipped, so they never keep a
     * row alive. A composite key yields one Reference per column.
     */
    private List<Reference> exportedKeys(String schema, String table) throws SQLException {
        ArrayList<Reference> result = new ArrayList<>();
        try (ResultSet rows = connection.getMetaData().getExportedKeys(connection.getCatalog(), schema, table)) {
            while (rows.next()) {
                String fkColumn = rows.getString("FKCOLUMN_NAME");
                if (!fkColumn.equalsIgnoreCase("owner_id") && rows.getShort("DELETE_RULE") != DatabaseMetaData.importedKeyCascade) {
                    result.add(new Reference(rows.getString("FKTABLE_SCHEM"), rows.getString("FKTABLE_NAME"), fkColumn));
                }
            }
        }
        return result;
    }

    /**
     * Joins the schema's primary and unique constraints to the R constraints that reference them,
     * with the same owner_id and cascade exclusions as exportedKeys. Results are grouped by the
     * referenced table's name.
     */
    private Map<String, List<Reference>> oracleReferences(String schema) throws SQLException {
        HashMap<String, List<Reference>> result = new HashMap<>();
        try (PreparedStatement query = connection.prepareStatement("""
                select p.table_name, f.owner, f.table_name, c.column_name
                from all_constraints p
                join all_constraints f on f.r_owner = p.owner and f.r_constraint_name = p.constraint_name
                join all_cons_columns c on c.owner = f.owner and c.constraint_name = f.constraint_name
                where p.owner = ? and p.constraint_type in ('P', 'U')
                  and f.constraint_type = 'R' and f.delete_rule <> 'CASCADE'
                  and upper(c.column_name) <> 'OWNER_ID'
                order by p.table_name, f.owner, f.table_name, c.column_name
                """)) {
            query.setString(1, schema);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) result.computeIfAbsent(rows.getString(1), name -> new ArrayList<>())
                        .add(new Reference(rows.getString(2), rows.getString(3), rows.getString(4)));
            }
        }
        return result;
    }

    /** One atomic batch, committed here when auto-commit was on. Callers decide whether to repeat it. */
    public int pruneUnreferenced(Class<?> container, int limit) throws SQLException {
        return pruneUnreferenced(pruningPlan(container), limit);
    }

    /** One atomic batch using an already prepared plan. */
    public int pruneUnreferenced(PruningPlan plan, int limit) throws SQLException {
        // If auto-commit is on, this method takes over the transaction: it commits on success,
        // rolls back on failure, and always restores auto-commit. Otherwise all work stays in the
        // caller's transaction, uncommitted.
        boolean ownsTransaction = connection.getAutoCommit();
        if (ownsTransaction) connection.setAutoCommit(false);
        try {
            int removed = pruneBatch(plan, limit);
            if (ownsTransaction) connection.commit();
            return removed;
        } catch (SQLException | RuntimeException e) {
            if (ownsTransaction) connection.rollback();
            throw e;
        } finally {
            if (ownsTransaction) connection.setAutoCommit(true);
        }
    }

    /**
     * The limit applies to each table separately, so one call can remove up to limit times the
     * number of tables.
     */
    private int pruneBatch(PruningPlan plan, int limit) throws SQLException {
        int removed = 0;
        for (PruneTable table : plan.tables) removed += pruneBatch(table, limit);
        return removed;
    }

    /** Deletes unreferenced rows repeatedly until a full pass removes nothing. */
    public void purgeUnreferenced(PruningPlan plan) throws SQLException {
        boolean removed;
        do {
            removed = false;
            for (PruneTable table : plan.tables) removed |= purgeTable(table) > 0;
        } while (removed);
    }

    private int purgeTable(PruneTable table) throws SQLException {
        // The savepoint lets a failed bulk delete be undone without losing earlier work in the
        // same transaction.
        Savepoint mark = connection.setSavepoint("tdp_snapshot_prune");
        try (PreparedStatement delete = connection.prepareStatement(table.deleteAll())) {
            return delete.executeUpdate();
        } catch (SQLException e) {
            connection.rollback(mark);
            // Errors other than foreign-key violations are rethrown after rolling back to the
            // savepoint.
            if (!foreignKeyViolation(e)) throw e;
        } finally {
            // Release is skipped on Oracle and done on every other database.
            if (!oracle) connection.releaseSavepoint(mark);
        }
        // The bulk delete hit a foreign key; fall back to row-by-row deletion.
        return pruneBatch(table, 64);
    }

    /**
     * Candidate ids are read first, then each delete runs under its own savepoint, so a
     * foreign-key failure skips only that row. deleteOne repeats the predicates, so a row
     * referenced after selection is left and counts 0.
     */
    private int pruneBatch(PruneTable table, int limit) throws SQLException {
        ArrayList<UUID> ids = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(table.select())) {
            ps.setInt(1, limit);
            try (ResultSet rows = ps.executeQuery()) {
                while (rows.next()) ids.add(id(rows.getObject(1)));
            }
        }
        int removed = 0;
        for (UUID key : ids) {
            Savepoint mark = connection.setSavepoint("tdp_snapshot_prune");
            try (PreparedStatement ps = connection.prepareStatement(table.deleteOne())) {
                ps.setObject(1, uuid(key));
                removed += ps.executeUpdate();
            } catch (SQLException e) {
                connection.rollback(mark);
                if (!foreignKeyViolation(e)) throw e;
            } finally {
                if (!oracle) connection.releaseSavepoint(mark);
            }
        }
        return removed;
    }

    private static boolean foreignKeyViolation(SQLException e) {
        // Either SQLState 23503 or vendor error code 2292 counts as a foreign-key violation; any
        // other failure is real.
        return "23503".equals(e.getSQLState()) || e.getErrorCode() == 2292;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
     * Quoted names are case-sensitive, so metadata names are used exactly as reported.
     */
    private String quoted(String identifier) {
        String quote = String.valueOf('"');
        return quote + identifier.replace(quote, quote + quote) + quote;
    }

    /**
     * The opposite order to insert(): one-to-many children first, then the row, then one-to-one
     * targets this row referred to. For attribute values, only the row with the given id is
     * deleted here.
     */
    public void delete(StoredValues.Value value) throws SQLException {
        if (value == null) return;
        if (value instanceof StoredValues.AttributeValue) {
            try (PreparedStatement ps = connection.prepareStatement("delete from " + table(value.getClass()) + " where id=?")) {
                ps.setObject(1, uuid(value.id)); ps.executeUpdate();
            }
            return;
        }
        try {
            for (Field f : fields(value.getClass())) if (f.isAnnotationPresent(OneToMany.class)) for (Object child : (List<?>) f.get(value)) delete((StoredValues.Value) child);
            try (PreparedStatement ps = connection.prepareStatement("delete from " + table(value.getClass()) + " where id=?")) { ps.setObject(1, uuid(value.id)); ps.executeUpdate(); }
            for (Field f : fields(value.getClass())) if (f.isAnnotationPresent(OneToOne.class) && f.isAnnotationPresent(JoinColumn.class)) delete((StoredValues.Value) f.get(value));
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Invalid typed value mapping", e); }
    }
}
