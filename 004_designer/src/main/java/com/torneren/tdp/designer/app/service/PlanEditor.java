/*
 * Creates, copies and updates subset plans, and records each plan's per-table modes and per-link
 * child decisions along with the source columns that their SQL conditions name. Writes take the
 * draft write guard first and pass the stored row version to ExpectedVersion.check before changing
 * a row. Whole-database creation and the public putTable and putEdge read a fresh source snapshot
 * outside any transaction. They then write inside the TransactionTemplate and call requireCurrent
 * on that snapshot last, so an unchecked exception there makes the template roll the writes back.
 * Every approval change goes through approvalLevel.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.PlanEntity;
import com.torneren.tdp.designer.app.store.SourceChangeEntities;
import com.torneren.tdp.designer.app.store.SourceSetting;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.release.ConditionColumns;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.shared.sql.SqlPredicate;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class PlanEditor {

    private static final Logger LOG = LoggerFactory.getLogger(PlanEditor.class);

    /**
     * Allowed table modes. checkTable further limits a selector to ROOT, and non-empty row
     * exclusions to ROOT, REACHED and ALL_ROWS.
     */
    static final Set<String> TABLE_MODES = Set.of("ROOT", "REACHED", "ALL_ROWS", "EMPTY", "EXCLUDE");
    /**
     * Allowed child modes for a link. SUBSET must have a child selector, ALL and NONE must not,
     * and NONE also takes no child filter.
     */
    static final Set<String> CHILD_MODES = Set.of("ALL", "SUBSET", "NONE");
    private final EditorRepositories.PlanQueries plans;
    private final EditorRepositories.SourceSettings sourceSettings;
    private final EditorRepositories.SubsetTables tables;
    private final EditorRepositories.SubsetEdges edges;
    private final EditorRepositories.Rules rules;
    private final Clock clock;
    private final DraftWriteGuard writeGuard;
    private final SourceSnapshots snapshots;
    private final IndexerClient indexer;
    private final SourceChangeEntities.ConditionColumns conditionColumns;
    private final EditorRepositories.ManualRelationships manualLinks;
    private final TransactionTemplate tx;
    private final CopyPolicyStore copyPolicies;

    public PlanEditor(EditorRepositories.PlanQueries plans,
            EditorRepositories.SourceSettings sourceSettings,
            EditorRepositories.SubsetTables tables, EditorRepositories.SubsetEdges edges,
            EditorRepositories.Rules rules, Clock clock, SourceSnapshots snapshots,
            IndexerClient indexer, DraftWriteGuard writeGuard,
            SourceChangeEntities.ConditionColumns conditionColumns,
            EditorRepositories.ManualRelationships manualLinks, TransactionTemplate tx,
            CopyPolicyStore copyPolicies) {
        // A fresh template over the injected template's transaction manager, so it has default
        // settings: it joins a transaction already open on the thread and otherwise starts its
        // own.
        this.tx = new TransactionTemplate(tx.getTransactionManager());
        this.conditionColumns = conditionColumns;
        this.manualLinks = manualLinks;
        this.plans = plans;
        this.sourceSettings = sourceSettings;
        this.tables = tables;
        this.edges = edges;
        this.rules = rules;
        this.clock = clock;
        this.writeGuard = writeGuard;
        this.snapshots = snapshots;
        this.indexer = indexer;
        this.copyPolicies = copyPolicies;
    }

    /**
     * Null fields mean "use the default or the copied value" in create and "keep the current
     * value" in update.
     */
    public record Settings(String name, String purpose, String unknownColumnAction,
            String approval, Long rowBudget) {}

    // --- plans ---

    @Transactional(readOnly = true)
    public List<PlanEntity> list(UUID sourceId) {
        // A null source lists plans of every source; both queries order by decision time, newest
        // first.
        return sourceId == null ? plans.findAllByOrderByDecidedAtDesc()
                : plans.findBySourceIdOrderByDecidedAtDesc(sourceId);
    }

    @Transactional(readOnly = true)
    public PlanEntity get(UUID planId) {
        // Several methods call this only to turn an unknown plan id into NOT_FOUND before reading
        // or writing its rows.
        return plans.findById(planId)
                .orElseThrow(() -> new DesignerException("NOT_FOUND", "Plan not found"));
    }

    @Transactional(readOnly = true)
    public ColumnPolicy.Preset copyPolicyPreset(UUID planId) {
        return copyPolicies.ownPreset(planId);
    }

    @Transactional
    public PlanEntity create(UUID sourceId, Settings s, UUID copyFrom, String actor,
            long revision, boolean approver) {
        // Shorter overloads fill the missing preset and copyRowsFrom with null.
        return create(sourceId, s, copyFrom, actor, revision, approver, null);
    }

    @Transactional
    public PlanEntity create(UUID sourceId, Settings s, UUID copyFrom, String actor,
            long revision, boolean approver, ColumnPolicy.Preset preset) {
        return create(sourceId, s, copyFrom, actor, revision, approver, preset, null);
    }

    @Transactional
    public PlanEntity create(UUID sourceId, Settings s, UUID copyFrom, String actor,
            long revision, boolean approver, ColumnPolicy.Preset preset,
            UUID copyRowsFrom) {
        // The guard is taken before any validation, as in the other writes here.
        writeGuard.lockNowait();
        if (sourceId == null) {
            throw invalid("A source is required");
        }
        // copyFrom copies tables, edges, condition columns and rules. copyRowsFrom copies the same
        // rows without rules and also reuses the row budget. Both at once is rejected.
        if (copyFrom != null && copyRowsFrom != null) {
            throw invalid("Choose either to copy the plan or reuse its row selection");
        }
        // Only an explicit approval that differs from the source default is checked here, against
        // that default as the current level.
        var defaultApproval = sourceApproval(sourceId);
        if (s.approval() != null && !s.approval().equals(defaultApproval)) {
            approvalLevel(defaultApproval, s.approval(), approver);
        }
        var originalId = copyRowsFrom == null ? copyFrom : copyRowsFrom;
        var original = originalId == null ? null : get(originalId);
        // An explicit approval wins. Otherwise a TWO_PERSONS original passes its level on, and
        // anything else falls back to the source default. Example: copying a TWO_PERSONS plan with
        // no approval given yields TWO_PERSONS.
        var requestedApproval = s.approval() == null
                ? original != null && "TWO_PERSONS".equals(original.getApproval())
                        ? original.getApproval()
                        : defaultApproval
                : s.approval();
        // Lowering below a TWO_PERSONS original is checked with the original as the current level,
        // so it needs Admin even when the request matches the source default.
        if (original != null && "TWO_PERSONS".equals(original.getApproval())
                && !"TWO_PERSONS".equals(requestedApproval)) {
            approvalLevel(original.getApproval(), requestedApproval, approver);
        }
        // The name is stripped first, and its uniqueness is checked across all plans, not only
        // those of this source.
        var name = name(s.name());
        if (plans.existsByName(name)) {
            throw new DesignerException("NAME_TAKEN", "A plan with this name exists");
        }
        // BLOCK is the only accepted unknownColumnAction. The row budget is the given one, else
        // the original's when reusing rows, else 1,000,000. A plain copyFrom therefore does not
        // inherit the budget.
        var plan = new PlanEntity(Ids.uuidV7(), name, sourceId, s.purpose(),
                oneOf(s.unknownColumnAction(), "BLOCK", Set.of("BLOCK"),
                        "unknownColumnAction"),
                oneOf(requestedApproval, defaultApproval, PlanEntity.APPROVALS, "approval"),
                budget(s.rowBudget() != null ? s.rowBudget()
                        : copyRowsFrom != null ? original.getRowBudget()
                                : 1000000L),
                actor, clock.instant());
        // Stores the caller's revision on the plan; createWholeDatabase passes the snapshot's
        // revision.
        plan.reviewedThrough(revision);
        // The plan is saved before copying, so the copied rows refer to a plan already persisted
        // in this transaction.
        plans.save(plan);
        if (original != null) {
            // Rules are copied only for copyFrom, not when only the row selection is reused.
            copy(original, plan, actor, copyFrom != null);
        }
        // Only copyFrom reaches the copy-policy store; reusing rows via copyRowsFrom starts the
        // policy without a source plan.
        copyPolicies.newCopy(plan.getId(), copyFrom, preset, actor);
        LOG.info("event=plan_created plan={} source={} copied_from={}", plan.getId(),
                sourceId, originalId);
        return plan;
    }

    /**
     * Not annotated: the snapshot is read before the transaction begins, and the writes run inside
     * tx.execute. An empty table list means the source has not been scanned yet.
     */
    public PlanEntity createWholeDatabase(UUID sourceId, Settings settings, UUID copyFrom,
            String actor, boolean approver, ColumnPolicy.Preset preset) {
        if (copyFrom != null) {
            throw invalid("Choose either the whole database or an existing copy");
        }
        var snapshot = snapshots.fresh(sourceId);
        var source = snapshot.facts();
        if (source.tables().isEmpty()) {
            throw invalid("Scan the source before selecting the whole database");
        }
        return tx.execute(status -> {
            // This call stays inside the class, so create's @Transactional proxy is bypassed; the
            // transaction comes from tx.
            var plan = create(sourceId, settings, null, actor, source.revision(), approver,
                    preset);
            var now = clock.instant();
            var selected = source.tables().stream()
                    .map(table -> {
                        var row = new DraftEntities.SubsetTable(plan.getId(), table.id());
                        // Every scanned table gets ALL_ROWS with no selector or exclusions, all
                        // stamped with the same instant.
                        row.set("ALL_ROWS", null, null);
                        row.decided(actor, now, null);
                        return row;
                    })
                    .toList();
            tables.saveAll(selected);
            // Checked after the writes, so if the source changed since the snapshot and this
            // throws, the template rolls back the plan and its tables.
            snapshots.requireCurrent(snapshot);
            return plan;
        });
    }

    @Transactional(readOnly = true)
    public String sourceApproval(UUID sourceId) {
        // Without a stored setting row the source uses SECOND_PERSON_FOR_EXCEPTIONS.
        return sourceSettings.findById(sourceId).map(SourceSetting::getApproval)
                .orElse("SECOND_PERSON_FOR_EXCEPTIONS");
    }

    @Transactional
    public String setSourceApproval(UUID sourceId, String approval, String actor) {
        // Null is rejected explicitly because oneOf would return its null fallback instead.
        if (approval == null) {
            throw invalid("approval is required");
        }
        var value = oneOf(approval, null, PlanEntity.APPROVALS, "approval");
        // A null name from the indexer is taken to mean the source does not exist.
        if (indexer.sourceName(sourceId) == null) {
            throw new DesignerException("NOT_FOUND", "Source not found");
        }
        // Uses lock, not lockNowait as the other writes do.
        writeGuard.lock();
        var now = clock.instant();
        var setting = sourceSettings.findById(sourceId)
                .orElseGet(() -> new SourceSetting(sourceId));
        var sourcePlans = plans.findBySourceIdOrderByDecidedAtDesc(sourceId);
        // If the source setting or any of its plans is TWO_PERSONS, the approver flag is passed as
        // true. So only the Admin rule for lowering applies here, and raising or keeping the level
        // passes.
        if ("TWO_PERSONS".equals(setting.getApproval())
                || sourcePlans.stream().anyMatch(sourcePlan -> "TWO_PERSONS"
                        .equals(sourcePlan.getApproval()))) {
            approvalLevel("TWO_PERSONS", value, true);
        }
        setting.set(value);
        setting.decided(actor, now, null);
        sourceSettings.save(setting);
        // Every plan of the source takes the new level with its other fields unchanged. As in
        // update, the changed plans are not saved explicitly.
        for (var plan : sourcePlans) {
            plan.update(plan.getName(), plan.getPurpose(), plan.getUnknownColumnAction(),
                    value, plan.getRowBudget(), actor, now);
        }
        LOG.info("event=source_approval_set source={} approval={}", sourceId, value);
        return value;
    }

    /**
     * Copies keep each row's mode, selector, exclusions and note, but are re-stamped with the new
     * actor and one shared timestamp.
     */
    private void copy(PlanEntity from, PlanEntity to, String actor, boolean withRules) {
        if (!from.getSourceId().equals(to.getSourceId())) {
            throw invalid("A plan can only be copied within its source");
        }
        var now = clock.instant();
        for (var t : tables.findByPlanId(from.getId())) {
            var copy = new DraftEntities.SubsetTable(to.getId(), t.getTableId());
            copy.set(t.getTableMode(), t.getSelector(), t.getRowExclusions());
            copy.decided(actor, now, t.getNote());
            tables.save(copy);
        }
        for (var e : edges.findByPlanId(from.getId())) {
            var copy = new DraftEntities.SubsetEdge(to.getId(), e.getLinkId());
            copy.set(e.getChildMode(), e.getChildSelector(), e.getChildFilter(),
                    e.getForParentRows());
            copy.decided(actor, now, e.getNote());
            edges.save(copy);
        }
        // Condition columns are copied as stored, only re-keyed to the new plan, so no SQL has to
        // be parsed again.
        for (var c : conditionColumns.findByPlanIdIn(List.of(from.getId()))) {
            conditionColumns.save(new SourceChangeEntities.ConditionColumn(to.getId(),
                    c.getOwnerKind(), c.getOwnerId(), c.getColumnId(), c.getTableId(),
                    c.getColumnName()));
        }
        // False when create was called with copyRowsFrom.
        if (!withRules) {
            return;
        }
        for (var r : rules.findByPlanId(from.getId())) {
            // Copied rules get fresh ids and the "USER" kind, keep their consistency key, and pass
            // null as the last value to set.
            var copy = new DraftEntities.Rule(Ids.uuidV7(), to.getId(), r.getTargetKind(),
                    r.getTargetId(), "USER");
            copy.set(r.getAlgorithmCode(), r.getAlgorithmVersion(), r.getParameters(),
                    r.getConsistencyKey(), null);
            copy.decided(actor, now, r.getNote());
            rules.save(copy);
        }
    }

    @Transactional
    public PlanEntity update(UUID planId, Settings s, String actor, boolean approver) {
        writeGuard.lockNowait();
        var plan = get(planId);
        // The version is checked before any field is validated or changed.
        ExpectedVersion.check(plan.getVersion());
        if (s.approval() != null && !s.approval().equals(plan.getApproval())) {
            approvalLevel(plan.getApproval(), s.approval(), approver);
        }
        var name = s.name() == null ? plan.getName() : name(s.name());
        // Uniqueness is checked only when the name changes, and excludes this plan itself.
        if (!name.equals(plan.getName()) && plans.existsByNameAndIdNot(name, planId)) {
            throw new DesignerException("NAME_TAKEN", "A plan with this name exists");
        }
        // Each null field keeps the plan's current value; the approval was already checked above.
        plan.update(name,
                s.purpose() == null ? plan.getPurpose() : s.purpose(),
                oneOf(s.unknownColumnAction(), plan.getUnknownColumnAction(),
                        Set.of("BLOCK"), "unknownColumnAction"),
                oneOf(s.approval(), plan.getApproval(), PlanEntity.APPROVALS, "approval"),
                s.rowBudget() == null ? plan.getRowBudget() : budget(s.rowBudget()), actor,
                clock.instant());
        return plan;
    }

    // --- per-table editing ---

    @Transactional(readOnly = true)
    public List<DraftEntities.SubsetTable> subsetTables(UUID planId) {
        get(planId);
        return tables.findByPlanId(planId);
    }

    @Transactional(readOnly = true)
    public List<DraftEntities.SubsetEdge> subsetEdges(UUID planId) {
        get(planId);
        return edges.findByPlanId(planId);
    }

    /**
     * The public entry point reads a fresh snapshot of the plan's source and verifies it after
     * writing.
     */
    public DraftEntities.SubsetTable putTable(UUID planId, UUID tableId, String mode,
            Map<String, Object> selector, List<Object> exclusions, String note, String actor) {
        var snapshot = snapshots.fresh(get(planId).getSourceId());
        return putTable(planId, tableId, mode, selector, exclusions, note, actor, snapshot,
                true);
    }

    /**
     * This variant lets a caller share one snapshot across several edits and skip the final check
     * with verify false.
     */
    DraftEntities.SubsetTable putTable(UUID planId, UUID tableId, String mode,
            Map<String, Object> selector, List<Object> exclusions, String note, String actor,
            SourceSnapshot facts, boolean verify) {
        // Collects the SQL texts of the selector's condition and of each exclusion, so their
        // column references can be recorded.
        var sql = new ArrayList<String>();
        if (selector != null) {
            sqlOf(selector.get("condition"), sql);
        }
        if (exclusions != null) {
            exclusions.forEach(e -> sqlOf(e, sql));
        }
        // The table must appear in the snapshot, not merely exist somewhere.
        if (facts.facts().tables().stream().noneMatch(table -> table.id().equals(tableId))) {
            throw new DesignerException("NOT_FOUND", "Table not found in this source");
        }
        // Column references are resolved before the transaction opens, from snapshot data only.
        var named = named(facts, tableId, sql);
        return tx.execute(s -> {
            var row = writeTable(planId, tableId, mode, selector, exclusions, note, actor,
                    named);
            if (verify) {
                snapshots.requireCurrent(facts);
            }
            return row;
        });
    }

    /**
     * Sets only a mode. The empty column map makes writeConditions clear this table's recorded
     * condition columns, and no snapshot is read or checked.
     */
    DraftEntities.SubsetTable tableMode(UUID planId, UUID tableId, String mode, String note,
            String actor) {
        return writeTable(planId, tableId, mode, null, null, note, actor, Map.of());
    }

    private DraftEntities.SubsetTable writeTable(UUID planId, UUID tableId, String mode,
            Map<String, Object> selector, List<Object> exclusions, String note, String actor,
            Map<UUID, String> named) {
        writeGuard.lockNowait();
        get(planId);
        // Mode, selector and exclusion rules are checked before the row is read or changed.
        checkTable(mode, selector, exclusions);
        // A limit without an order could return different rows on each run.
        if (selector != null && selector.get("limit") != null && selector.get("order") == null) {
            throw invalid("A limit needs an order, so the same rows come back");
        }
        var existing = tables.findById(new DraftEntities.SubsetTableId(planId, tableId));
        var row = existing.orElseGet(() -> new DraftEntities.SubsetTable(planId, tableId));
        // Passes -1 when the plan has no row for this table yet, otherwise the stored version.
        ExpectedVersion.check(existing.isEmpty() ? -1 : row.getVersion());
        try {
            // An empty exclusion list is stored as null. Shape errors that set throws become
            // INVALID_REQUEST.
            row.set(mode, selector, exclusions == null || exclusions.isEmpty() ? null : exclusions);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw invalid("The selector or the exclusions do not have the shape of plan content format 1");
        }
        row.decided(actor, clock.instant(), note);
        var saved = tables.save(row);
        // Recorded condition columns for this table are replaced after the row is saved, with the
        // table id as both owner and table.
        writeConditions(planId, "TABLE", tableId, tableId, named);
        return saved;
    }

    @Transactional
    public void deleteTable(UUID planId, UUID tableId) {
        writeGuard.lockNowait();
        var id = new DraftEntities.SubsetTableId(planId, tableId);
        // A missing setting is NOT_FOUND rather than a silent no-op.
        if (!tables.existsById(id)) {
            throw new DesignerException("NOT_FOUND", "The table has no setting in this plan");
        }
        tables.findById(id).ifPresent(row -> ExpectedVersion.check(row.getVersion()));
        // The row and its recorded condition columns are removed together.
        tables.deleteById(id);
        conditionColumns.deleteOwner(planId, "TABLE", tableId);
    }

    // --- per-edge editing ---

    public DraftEntities.SubsetEdge putEdge(UUID planId, UUID linkId, String mode,
            Map<String, Object> childSelector, Map<String, Object> childFilter,
            Boolean forParentRows, String note, String actor) {
        var snapshot = snapshots.fresh(get(planId).getSourceId());
        return putEdge(planId, linkId, mode, childSelector, childFilter, forParentRows, note,
                actor, snapshot, true);
    }

    DraftEntities.SubsetEdge putEdge(UUID planId, UUID linkId, String mode,
            Map<String, Object> childSelector, Map<String, Object> childFilter,
            Boolean forParentRows, String note, String actor, SourceSnapshot snapshot,
            boolean verify) {
        var sql = new ArrayList<String>();
        // Only the child filter's SQL is collected. Unlike a table selector, the filter map is
        // itself the condition.
        sqlOf(childFilter, sql);
        var declared = snapshot.linksById().get(linkId);
        var source = snapshot.facts().sourceId();
        // a link the scan did not declare may be a manual relationship of the same source
        var childTable = declared == null
                ? manualLinks.findById(linkId).filter(link -> source.equals(link.getSourceId()))
                        .map(link -> link.getChildTableId()).orElse(null)
                : declared.childTableId();
        if (childTable == null) {
            throw new DesignerException("NOT_FOUND", "Link not found in this source");
        }
        // Column names resolve against the child table, because the filter applies to child rows.
        var named = named(snapshot, childTable, sql);
        return tx.execute(s -> {
            var saved = writeEdge(planId, linkId, mode, childSelector, childFilter,
                    forParentRows, note, actor);
            // Conditions are written in the same transaction as the edge and before the snapshot
            // check, so a failed check also rolls them back.
            writeConditions(planId, "LINK", linkId, childTable, named);
            if (verify) {
                snapshots.requireCurrent(snapshot);
            }
            return saved;
        });
    }

    private DraftEntities.SubsetEdge writeEdge(UUID planId, UUID linkId, String mode,
            Map<String, Object> childSelector, Map<String, Object> childFilter,
            Boolean forParentRows, String note, String actor) {
        writeGuard.lockNowait();
        get(planId);
        checkEdge(mode, childSelector, childFilter);
        var existing = edges.findById(new DraftEntities.SubsetEdgeId(planId, linkId));
        var row = existing.orElseGet(() -> new DraftEntities.SubsetEdge(planId, linkId));
        // Passes -1 when the link has no decision yet, otherwise the stored version.
        ExpectedVersion.check(existing.isEmpty() ? -1 : row.getVersion());
        try {
            row.set(mode, childSelector, childFilter, forParentRows);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw invalid("The child selector or filter does not have the shape of plan content format 1");
        }
        row.decided(actor, clock.instant(), note);
        return edges.save(row);
    }

    @Transactional
    public void deleteEdge(UUID planId, UUID linkId) {
        writeGuard.lockNowait();
        var id = new DraftEntities.SubsetEdgeId(planId, linkId);
        // A missing decision is NOT_FOUND. The edge and its recorded condition columns are then
        // removed together.
        if (!edges.existsById(id)) {
            throw new DesignerException("NOT_FOUND", "The link has no decision in this plan");
        }
        edges.findById(id).ifPresent(row -> ExpectedVersion.check(row.getVersion()));
        edges.deleteById(id);
        conditionColumns.deleteOwner(planId, "LINK", linkId);
    }

    private static void sqlOf(Object condition, List<String> sql) {
        // Only a map with kind "SQL" and a string sql counts. Example: {"kind":"SQL","sql":"status
        // = 'A'"} adds "status = 'A'", and other shapes are ignored.
        if (condition instanceof Map<?, ?> c && "SQL".equals(c.get("kind"))
                && c.get("sql") instanceof String text) {
            sql.add(text);
        }
    }

    private Map<UUID, String> named(SourceSnapshot snapshot, UUID tableId,
            List<String> sql) {
        // With no SQL, the table's columns are not read at all.
        if (sql.isEmpty()) {
            return Map.of();
        }
        var columns = new LinkedHashMap<UUID, String>();
        // Maps column ids to names for the table; a table missing from the snapshot gives an empty
        // map.
        for (var column : snapshot.columnsByTable().getOrDefault(tableId, List.of())) {
            columns.put(column.id(), column.name());
        }
        var named = new LinkedHashMap<UUID, String>();
        for (var text : sql) {
            // A column named by several texts is kept once, in first-seen order.
            for (var column : ConditionColumns.named(text, columns)) {
                named.put(column, columns.get(column));
            }
        }
        return named;
    }

    private void writeConditions(UUID planId, String kind, UUID owner, UUID tableId,
            Map<UUID, String> named) {
        // Delete then insert, so the stored set always mirrors the latest SQL; an empty map just
        // clears the owner.
        conditionColumns.deleteOwner(planId, kind, owner);
        named.forEach((column, name) -> conditionColumns.save(
                new SourceChangeEntities.ConditionColumn(planId, kind, owner, column, tableId,
                        name)));
    }

    // --- validation ---

    private static void approvalLevel(String current, String requested, boolean approver) {
        // Any approval change needs the approver flag. Lowering from TWO_PERSONS also needs the
        // Admin role, while raising to TWO_PERSONS needs only the flag.
        if (!approver) {
            throw new DesignerException("FORBIDDEN", "Changing the approval level needs Approver");
        }
        if ("TWO_PERSONS".equals(current)
                && !"TWO_PERSONS".equals(requested)
                && !Roles.has("Admin")) {
            throw new DesignerException("FORBIDDEN", "Lowering two-person approval needs Admin");
        }
    }

    private static String name(String name) {
        // The length limit is measured after stripping. Example: 10 spaces plus 195 characters
        // passes and stores the 195.
        if (name == null || name.isBlank()) {
            throw invalid("A name is required");
        }
        if (name.strip().length() > 200) {
            throw invalid("The name has more than 200 characters");
        }
        return name.strip();
    }

    private static long budget(long rowBudget) {
        // Zero and negative budgets are rejected.
        if (rowBudget <= 0) {
            throw invalid("The row budget must be greater than 0");
        }
        return rowBudget;
    }

    static String oneOf(String value, String fallback, Set<String> allowed, String field) {
        // A null value returns the fallback unchecked. The error lists the allowed values sorted,
        // so the message does not depend on set order.
        if (value == null) {
            return fallback;
        }
        if (!allowed.contains(value)) {
            throw invalid(field + " must be one of "
                    + String.join(", ", allowed.stream().sorted().toList()));
        }
        return value;
    }

    static void checkTable(String mode, Map<String, Object> selector,
            List<Object> exclusions) {
        if (mode == null || !TABLE_MODES.contains(mode)) {
            throw invalid("mode must be ROOT, REACHED, ALL_ROWS, EMPTY or EXCLUDE");
        }
        // Only a ROOT table may have a selector.
        if (selector != null && !mode.equals("ROOT")) {
            throw invalid("Only a ROOT table has a selector");
        }
        if (selector != null) {
            checkSql(selector.get("condition"));
        }
        if (exclusions != null) {
            exclusions.forEach(PlanEditor::checkSql);
        }
        // A non-empty exclusion list is rejected for EMPTY and EXCLUDE; an empty list is allowed
        // for any mode.
        if (exclusions != null && !exclusions.isEmpty()
                && !Set.of("ROOT", "REACHED", "ALL_ROWS").contains(mode)) {
            throw invalid("Row exclusions need a table that gets rows");
        }
    }

    static void checkEdge(String mode, Map<String, Object> childSelector,
            Map<String, Object> childFilter) {
        if (mode == null || !CHILD_MODES.contains(mode)) {
            throw invalid("childMode must be ALL, SUBSET or NONE");
        }
        // SUBSET exactly when a selector is present. Example: ALL with a selector gives false !=
        // true and is rejected.
        if (mode.equals("SUBSET") != (childSelector != null)) {
            throw invalid("SUBSET needs a child selector; ALL and NONE have none");
        }
        if (mode.equals("NONE") && childFilter != null) {
            throw invalid("NONE takes no children, so it has no child filter");
        }
        // A null filter passes, because checkSql ignores anything that is not a map.
        checkSql(childFilter);
    }

    private static void checkSql(Object condition) {
        // Unlike sqlOf, this validates any map with a string sql whatever its kind.
        if (condition instanceof Map<?, ?> m && m.get("sql") instanceof String sql
                && !SqlPredicate.valid(sql)) {
            throw invalid("A SQL condition must be one expression without comments or statements");
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw invalid(...).
     */
    static DesignerException invalid(String message) {
        return new DesignerException("INVALID_REQUEST", message);
    }
}
