/*
 * Removes one source and everything stored for it in a single transaction. It refuses while a scan
 * or an unexpired schema check is running, records the deletion in the audit log, then deletes
 * rows. Most deletions take the form "delete where column in (parent subquery)" keyed on the
 * source id, so statement order matters: a parent table emptied too early would leave its
 * children's subqueries matching nothing. Scan run ids are collected up front because the value
 * store still needs them after the ind_scan_run rows are gone.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.StoredValues;
import com.torneren.tdp.indexer.store.values.RelationalIO;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SourceDeletion {
    private static final String RUN_IDS = "select id from ind_scan_run where source_id = ?";
    private static final String OBJECT_IDS = "select id from ind_db_object where source_id = ?";
    private static final String HISTORICAL_IDS = "select id from ind_db_object_aud where source_id = ?";
    private static final String CHECK_IDS = "select id from ind_schema_check where source_id = ?";
    /**
     * Typed object tables, deleted in this order for each suffix, after the link tables that refer
     * to triggers, indexes and constraints.
     */
    private static final List<String> OBJECT_TYPES =
            List.of("trigger", "index", "constraint", "column", "sequence", "table", "schema");

    private final JdbcTemplate jdbc;
    private final CatalogDialect dialect;
    private final SourceWorkStamps stamps;
    private final ValueStore values;
    private final AuditStore audit;

    SourceDeletion(JdbcTemplate jdbc, CatalogDialect dialect, SourceWorkStamps stamps,
                   ValueStore values, AuditStore audit) {
        this.jdbc = jdbc;
        this.dialect = dialect;
        this.stamps = stamps;
        this.values = values;
        this.audit = audit;
    }

    @Transactional
    public void delete(UUID sourceId, String actor) {
        var source = stamps.lockSource(sourceId);
        // The dialect-converted id is the value bound to every statement below; sourceId itself
        // only goes to stamps and the audit entry.
        var id = dialect.id(sourceId);
        if (exists("select 1 from ind_scan_run where source_id = ? and status = 'RUNNING'", id)) {
            throw new StoreException("SCAN_ALREADY_RUNNING",
                    "Cancel the active scan before deleting this source.");
        }
        // A check whose lease_until has already passed does not block deletion, even if its status
        // still reads RUNNING.
        if (exists("select 1 from ind_schema_check where source_id = ? and status = 'RUNNING' and lease_until > current_timestamp", id)) {
            throw new StoreException("CHECK_ALREADY_RUNNING",
                    "Cancel the active schema check before deleting this source.");
        }
        // Run ids are read only when the value store or the Oracle measurement path needs them;
        // otherwise the empty list skips both uses.
        var runs = values.enabled() || dialect == CatalogDialect.ORACLE
                ? jdbc.query(RUN_IDS, (r, n) -> CatalogDialect.uuid(r, 1), id)
                : List.<UUID>of();
        audit.record(actor, AuditAction.SOURCE_DELETED, "SOURCE", sourceId, null,
                Map.of("name", source.getName()));
        // The first pass filters through current objects (OBJECT_IDS), the second through the _aud
        // tables (HISTORICAL_IDS); e.g. type column with suffix _aud gives delete from
        // ind_db_column_aud where id in (select id from ind_db_object_aud where source_id = ?).
        for (var suffix : List.of("", "_aud")) {
            var objects = suffix.isEmpty() ? OBJECT_IDS : HISTORICAL_IDS;
            deleteChildren("ind_db_trigger_write" + suffix, "trigger_id", objects, id);
            deleteChildren("ind_db_index_part" + suffix, "index_id", objects, id);
            deleteChildren("ind_db_constraint_column" + suffix, "constraint_id", objects, id);
            for (var type : OBJECT_TYPES) {
                deleteChildren("ind_db_" + type + suffix, "id", objects, id);
            }
        }
        if (dialect == CatalogDialect.ORACLE) {
            // On Oracle, measurements are deleted by explicit id lists built from the collected
            // runs, one statement per batch from CatalogDialect.chunks, instead of by subquery.
            for (var batch : CatalogDialect.chunks(runs)) {
                jdbc.update("delete from ind_measurement where "
                        + CatalogDialect.inList("run_id", batch.size()), dialect.ids(batch));
            }
        } else {
            deleteChildren("ind_measurement", "run_id", RUN_IDS, id);
        }
        deleteChildren("ind_finding", "run_id", RUN_IDS, id);
        // Object rows are removed only after every typed and link table above, because those
        // deletions select through them.
        jdbc.update("delete from ind_db_object where source_id = ?", id);
        jdbc.update("delete from ind_db_object_aud where source_id = ?", id);
        deleteChildren("ind_profile_publication", "run_id", RUN_IDS, id);
        deleteChildren("ind_scan_task", "run_id", RUN_IDS, id);
        deleteChildren("ind_schema_check_change_field", "change_id",
                "select id from ind_schema_check_change where check_id in (" + CHECK_IDS + ")", id);
        deleteChildren("ind_schema_check_change", "check_id", CHECK_IDS, id);
        deleteChildren("ind_schema_check_gap", "check_id", CHECK_IDS, id);
        jdbc.update("delete from ind_schema_check where source_id = ?", id);
        jdbc.update("delete from ind_facts_publication where source_id = ?", id);
        // Revisions survive the deletion; only their link to this source's runs is cleared.
        jdbc.update("update ind_revision set run_id = null where run_id in ("
                + RUN_IDS + ")", id);
        // Cleared before the scan runs go, so the source row no longer refers to one of them.
        jdbc.update("update ind_source set published_run_id = null where id = ?", id);
        // Scan runs are deleted after every table that was deleted through RUN_IDS.
        jdbc.update("delete from ind_scan_run where source_id = ?", id);
        jdbc.update("delete from ind_source_aud where id = ?", id);
        jdbc.update("delete from ind_source where id = ?", id);
        // Check deferred constraints before purging values no longer referenced.
        jdbc.execute("set constraints all immediate");
        // The callback receives the connection JdbcTemplate uses for this transaction, so the
        // purge sees the deletions above.
        jdbc.execute((ConnectionCallback<Void>) connection -> {
            var snapshots = new RelationalIO(connection);
            snapshots.purgeUnreferenced(snapshots.pruningPlan(StoredValues.class));
            return null;
        });
        // This runs last and uses the run ids captured before their rows were deleted.
        if (values.enabled() && !runs.isEmpty()) values.retain(runs, 0);
    }

    private boolean exists(String query, Object id) {
        // The fetch clause limits the read to at most one row; an empty result means no match.
        return !jdbc.queryForList(query + " fetch first 1 rows only", Integer.class, id).isEmpty();
    }

    /**
     * parents must be a select of ids with exactly one ? placeholder, which is bound to id; table
     * and column are concatenated into the SQL text.
     */
    private void deleteChildren(String table, String column, String parents, Object id) {
        jdbc.update("delete from " + table + " where " + column + " in (" + parents + ")", id);
    }
}
