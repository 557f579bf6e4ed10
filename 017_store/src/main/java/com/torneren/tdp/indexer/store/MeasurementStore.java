/*
 * Reads the measurement targets of an active schema and stores measurements. Targets are active
 * tables, sequences and identity columns. write opens a transaction and gets the source id from
 * stamps.advanceForRun, then hands off to writeForSource. writeForSource checks each measurement's
 * object version against the catalog and swaps mismatches for stale copies. It then persists and
 * flushes one detail entity per measurement, so the JDBC upsert can reference detail ids, and
 * reports how many rows were stale. Reads run in a separate read-only TransactionTemplate on the
 * same transaction manager.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.engine.CounterTarget;
import com.torneren.tdp.indexer.engine.IdGenerator;
import com.torneren.tdp.indexer.engine.Lifecycle;
import com.torneren.tdp.indexer.engine.MeasureTarget;
import com.torneren.tdp.indexer.engine.Measurement;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.store.jpa.DbColumn;
import com.torneren.tdp.indexer.store.jpa.DbSequence;
import com.torneren.tdp.indexer.store.jpa.DbTable;
import com.torneren.tdp.indexer.store.jpa.StoredValues;

import jakarta.persistence.EntityManager;

import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/// Stores measurements, marking those whose target object version has changed as stale.
@Service
public class MeasurementStore {
    /**
     * Maximum number of ids bound to one IN list in checkVersions.
     */
    private static final int CHUNK = 1000;
    private final EntityManager em;
    private final JdbcTemplate jdbc; private final TransactionTemplate tx; private final TransactionTemplate readTx;
    /**
     * Supplies a fresh id for every upserted measurement row.
     */
    private final CatalogDialect dialect; private final IdGenerator ids = IdGenerator.uuidV7();
    private final SourceWorkStamps stamps;

    MeasurementStore(EntityManager em, JdbcTemplate jdbc, PlatformTransactionManager transactions, CatalogDialect dialect,
                     SourceWorkStamps stamps) {
        this.stamps=stamps;
        this.em=em; this.jdbc=jdbc; this.dialect=dialect;
        tx=new TransactionTemplate(transactions); readTx=new TransactionTemplate(transactions); readTx.setReadOnly(true);
    }

    /**
     * Returns active tables whose parent is the active schema with the given natural key, ordered
     * by name. The read-only hint stops Hibernate from dirty-checking the loaded entities.
     */
    public List<MeasureTarget> targets(UUID sourceId, String schemaKey) {
        return readTx.execute(s -> em.createQuery("""
            select t from DbTable t where t.sourceId=:source and t.lifecycle=:active
              and t.parentId in (select x.id from DbSchema x where x.sourceId=:source and x.naturalKey=:schema and x.lifecycle=:active)
            order by t.name""", DbTable.class)
            .setParameter("source", sourceId).setParameter("schema", schemaKey).setParameter("active", Lifecycle.ACTIVE)
            .setHint("org.hibernate.readOnly", true).getResultStream()
            .map(t -> new MeasureTarget(t.getId(), t.getVersion(), t.getName(), t.getTableKind(), t.isRowSecurity())).toList());
    }

    /**
     * When no inclusion or exclusion rule names a column, every target is inspectable without
     * touching the database.
     */
    public Set<UUID> inspectableTables(List<MeasureTarget> targets, String schema, ScanScope scope) {
        if (scope.inclusions().stream().noneMatch(r -> r.column() != null) && scope.exclusions().stream().noneMatch(r -> r.column() != null)) {
            return targets.stream().map(MeasureTarget::objectId).collect(Collectors.toSet());
        }
        // With column rules, a table is inspectable when any of its active columns is in scope.
        return readTx.execute(s -> {
            // Collectors.toMap throws on a repeated key, so targets must carry distinct object
            // ids.
            Map<UUID, String> names = targets.stream().collect(Collectors.toMap(MeasureTarget::objectId, MeasureTarget::name));
            List<UUID> ids = new ArrayList<>(names.keySet());
            Set<UUID> result = new HashSet<>();
            // Table ids go into the IN query 500 at a time; for example, 1,203 ids run as batches
            // of 500, 500 and 203.
            for (int i = 0; i < ids.size(); i += 500) {
                List<UUID> batch = ids.subList(i, Math.min(ids.size(), i + 500));
                for (Object[] row : em.createQuery("""
                        select c.parentId, c.name from DbColumn c
                        where c.parentId in :tables and c.lifecycle=:active""", Object[].class)
                        .setParameter("tables", batch).setParameter("active", Lifecycle.ACTIVE).getResultList()) {
                    UUID table = (UUID) row[0];
                    // A table already accepted is not tested again for its remaining columns.
                    if (!result.contains(table) && scope.includesColumn(schema, names.get(table), (String) row[1]))
                        result.add(table);
                }
            }
            return result;
        });
    }

    /**
     * Uses a predicate that admits every identity column.
     */
    public List<CounterTarget> counterTargets(UUID sourceId, String schemaKey) {
        return counterTargets(sourceId, schemaKey, (table, column) -> true);
    }

    /**
     * The predicate receives the table name and then the column name. Sequences come first in the
     * result, ordered by name, and identity columns follow, ordered by table and column.
     */
    public List<CounterTarget> counterTargets(UUID sourceId, String schemaKey, BiPredicate<String,String> includesColumn) {
        return readTx.execute(s -> {
            // The schema subquery is pasted into both queries, so each must bind source, schema
            // and active.
            String schema = "(select s.id from DbSchema s where s.sourceId=:source and s.naturalKey=:schema and s.lifecycle=:active)";
            List<CounterTarget> result = new ArrayList<>();
            // All active sequences of the schema, then identity columns that have no named sequence.
            em.createQuery("select q from DbSequence q where q.sourceId=:source and q.lifecycle=:active and q.parentId in " + schema +
                    " order by q.name", DbSequence.class).setParameter("source", sourceId).setParameter("schema", schemaKey)
                    .setParameter("active", Lifecycle.ACTIVE).setHint("org.hibernate.readOnly", true)
                    .getResultStream().forEach(q -> result.add(new CounterTarget(q.getId(), q.getVersion(), ObjectKind.SEQUENCE, q.getName())));
            // Only identity columns with no sequence name and on non-view tables are counted,
            // since the query above already covers named sequences.
            em.createQuery("select c, t.name from DbColumn c, DbTable t where c.parentId=t.id and c.sourceId=:source and " +
                        "c.lifecycle=:active and c.identity=true and c.sequenceName is null and t.lifecycle=:active " +
                        "and t.tableKind <> 'VIEW' and t.parentId in " + schema + " order by t.name, c.name", Object[].class)
                    .setParameter("source", sourceId).setParameter("schema", schemaKey).setParameter("active", Lifecycle.ACTIVE)
                    .setHint("org.hibernate.readOnly", true).getResultStream()
                    .forEach(row -> {
                        DbColumn c = (DbColumn) row[0];
                        if (!includesColumn.test((String) row[1], c.getName())) return;
                        // The target's name is the table name, not the column name.
                        result.add(new CounterTarget(c.getId(), c.getVersion(), ObjectKind.COLUMN, (String) row[1]));
                    });
            return result;
        });
    }

    /**
     * Ordering puts EXACT rows last, so their put overwrites any other method's value for the same
     * object. For example, an estimate of 990 followed by an exact 1000 leaves 1000. longValue
     * drops any fraction.
     */
    public Map<UUID,Long> rowCounts(UUID runId) {
        Map<UUID,Long> result=new HashMap<>();
        jdbc.query("select object_id,value from ind_measurement where run_id=? and metric='ROW_COUNT' and status='DONE' and value is not null order by case method when 'EXACT' then 1 else 0 end",
            (RowCallbackHandler)row->result.put(CatalogDialect.uuid(row,1),row.getBigDecimal(2).longValue()),dialect.id(runId));
        return result;
    }

    /**
     * TransactionTemplate rolls back on a runtime exception, so a failing callback or a
     * PLAN_INVALID error undoes the whole write.
     */
    public Written write(UUID runId, List<Measurement> measurements, Consumer<List<Measurement>> alsoInTransaction) {
        return tx.execute(s -> {
            UUID source=stamps.advanceForRun(runId); return writeForSource(runId,source,measurements,alsoInTransaction); });
    }

    /// Writes the measurements of a source inside the current transaction and reports how many were stale.
    Written writeForSource(UUID runId, UUID source, List<Measurement> measurements, Consumer<List<Measurement>> alsoInTransaction) {
        // verified has the same size and order as measurements; the stale count below depends on
        // that alignment.
        List<Measurement> verified=checkVersions(measurements,source);
        IdentityHashMap<Measurement,StoredValues.Detail> details=new IdentityHashMap<>();
        // Keying by identity gives equal measurement records their own detail entity.
        for(Measurement m:verified){ StoredValues.Detail d=StoredValues.Detail.of(m.detail()); em.persist(d); details.put(m,d); }
        // The flush writes the detail rows before the JDBC upsert, which bypasses the persistence
        // context but references their ids in parameter 13.
        em.flush();
        // Parameter positions 1 to 13 must match the placeholders of dialect.measurementUpsert;
        // rows are sent in batches of 500.
        jdbc.batchUpdate(dialect.measurementUpsert(),verified,500,(ps,m)->{
            ps.setObject(1,dialect.id(ids.next()));ps.setObject(2,dialect.id(runId));ps.setObject(3,dialect.id(m.objectId()));
            ps.setLong(4,m.objectVersion());ps.setString(5,m.metric());ps.setString(6,m.method().name());ps.setString(7,m.status().name());
            if(m.value()==null)ps.setNull(8,Types.NUMERIC);else ps.setBigDecimal(8,m.value());
            if(m.denominator()==null)ps.setNull(9,Types.BIGINT);else ps.setLong(9,m.denominator());
            ps.setString(10,m.unit());ps.setObject(11,utc(m.measuredAt()));
            if(m.statsAsOf()==null)ps.setNull(12,Types.TIMESTAMP_WITH_TIMEZONE);else ps.setObject(12,utc(m.statsAsOf()));
            ps.setObject(13,dialect.id(details.get(m).id()));});
        // The callback sees the version-checked measurements inside the same transaction.
        if(alsoInTransaction!=null) alsoInTransaction.accept(verified);
        // checkVersions returns the original instance unless it swapped in m.stale(), so reference
        // inequality counts replacements. For example, three measurements with one version
        // mismatch give Written(3, 1).
        int stale=0; for(int i=0;i<verified.size();i++) if(verified.get(i)!=measurements.get(i)) stale++;
        return new Written(verified.size(),stale);
    }

    /**
     * Loads current versions in chunks of CHUNK ids. Any measured object missing from the source's
     * catalog aborts the call with PLAN_INVALID.
     */
    private List<Measurement> checkVersions(List<Measurement> measurements, UUID sourceId) {
        Map<UUID,Long> current=new HashMap<>();
        List<UUID> ids=measurements.stream().map(Measurement::objectId).distinct().toList();
        for(int i=0;i<ids.size();i+=CHUNK)
            for(Object[] row:em.createQuery("select o.id, o.version from DbObject o where o.sourceId=:source and o.id in :ids",Object[].class)
                .setParameter("source",sourceId).setParameter("ids",ids.subList(i,Math.min(ids.size(),i+CHUNK))).getResultList())
                current.put((UUID)row[0],(Long)row[1]);
        List<Measurement> result=new ArrayList<>();
        for(Measurement m:measurements){
            Long now=current.get(m.objectId()); if(now==null) throw new StoreException("PLAN_INVALID","A measured object is not in the catalog");
            // A measurement already STALE is kept as is and is not counted again.
            boolean changed=now.longValue()!=m.objectVersion()&&m.status()!=Measurement.Status.STALE;
            result.add(changed?m.stale():m);
        }
        return result;
    }

    private static OffsetDateTime utc(Instant i){ return i.atOffset(ZoneOffset.UTC); }
    /**
     * rows is the number of measurements written; stale is how many of them were replaced by stale
     * copies.
     */
    public record Written(int rows,int stale){}
}
