/*
 * Stores the designer's human decisions: the semantic-type vocabulary, algorithm rules for plans
 * or as globals, the semantic types chosen for columns, verdicts on inferred keys and links, and
 * keys and links added by hand. Most writes check their input and then take the DraftWriteGuard
 * before they change rows. Writes tied to a source follow a fixed order: load a fresh
 * SourceSnapshot, check that the caller reviewed the current published revision or structure,
 * save, and finally call snapshots.requireCurrent on that same snapshot. Version conflicts are
 * caught either by comparing an expected version argument or through ExpectedVersion.check.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.dbmodel.types.LinkTypes;
import com.torneren.tdp.designer.app.indexer.CatalogMapClient;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.PrivacyCoverage;
import com.torneren.tdp.designer.core.release.SourceFacts;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Shared semantic types, rules and source-scoped human decisions. */
@Service
public class SharedDecisions {

    /**
     * The only sensitivity codes accepted. A semantic type may leave sensitivity null, but a
     * column's TypeChoice must name one of these four.
     */
    static final Set<String> SENSITIVITIES = Set.of("DIRECT_ID", "QUASI_ID", "SENSITIVE", "NONE");

    /**
     * Used only by editCopyColumns, which persists and removes rule rows directly instead of going
     * through the rule repository.
     */
    @PersistenceContext private EntityManager entityManager;

    private final EditorRepositories.SemanticTypes types;
    private final EditorRepositories.Classifications classifications;
    private final EditorRepositories.Decisions decisions;
    private final EditorRepositories.ManualRelationships manualLinks;
    private final EditorRepositories.ManualRelationshipPairs pairs;
    private final EditorRepositories.ManualKeys manualKeys;
    private final EditorRepositories.ManualKeyColumns keyColumns;
    private final EditorRepositories.Rules rules;
    private final EditorRepositories.PlanQueries plans;
    private final IndexerClient indexer;
    private final CatalogMapClient catalog;
    private final SourceSnapshots snapshots;
    private final java.time.Clock clock;
    /**
     * Taken before rows change; lockNowait is used for types and rules, lock for source-bound
     * decisions, manual links and keys.
     */
    private final DraftWriteGuard writeGuard;

    public SharedDecisions(
            EditorRepositories.SemanticTypes types,
            EditorRepositories.Classifications classifications,
            EditorRepositories.Decisions decisions,
            EditorRepositories.ManualRelationships manualLinks,
            EditorRepositories.ManualRelationshipPairs pairs,
            EditorRepositories.ManualKeys manualKeys,
            EditorRepositories.ManualKeyColumns keyColumns,
            EditorRepositories.Rules rules,
            EditorRepositories.PlanQueries plans,
            IndexerClient indexer,
            CatalogMapClient catalog,
            SourceSnapshots snapshots,
            java.time.Clock clock,
            DraftWriteGuard writeGuard) {
        this.types = types;
        this.classifications = classifications;
        this.decisions = decisions;
        this.manualLinks = manualLinks;
        this.pairs = pairs;
        this.manualKeys = manualKeys;
        this.keyColumns = keyColumns;
        this.rules = rules;
        this.plans = plans;
        this.indexer = indexer;
        this.catalog = catalog;
        this.snapshots = snapshots;
        this.clock = clock;
        this.writeGuard = writeGuard;
    }

    // ---------- Semantic types ----------

    @Transactional(readOnly = true)
    public List<DraftEntities.SemanticType> types() {
        // Sorts by code with String.compareTo, so the order is case-sensitive; user-created codes
        // are upper case anyway.
        return types.findAll().stream()
                .sorted((a, b) -> a.getCode().compareTo(b.getCode()))
                .toList();
    }

    /** Personal-data domains decided by the current semantic-type vocabulary. */
    @Transactional(readOnly = true)
    public Set<String> sensitiveDomains() {
        // Maps every stored type, disabled ones included, into Draft.Type records and leaves the
        // choice of domains to PrivacyCoverage.
        return PrivacyCoverage.sensitiveDomains(types.findAll().stream()
                .map(t -> new Draft.Type(t.getId(), t.getCode(), t.getParentId(), t.getDomainCode(),
                        t.getSensitivity()))
                .toList());
    }

    @Transactional
    public DraftEntities.SemanticType createType(String code, String name, UUID parentId,
                                                 String domainCode, String description,
                                                 String sensitivity, String actor) {
        // The domain is checked before the guard is taken, because the check may call the indexer.
        String domain = checkDomain(null, domainCode);
        writeGuard.lockNowait();
        // One upper-case letter followed by up to 99 letters, digits or underscores, so 1 to 100
        // characters: PERSON_NAME passes, while 1ABC or person fail.
        if (code == null || !code.matches("^[A-Z][A-Z0-9_]{0,99}$")) {
            throw PlanEditor.invalid("code must be upper case letters, digits and _");
        }
        if (types.findByCode(code).isPresent()) {
            throw new DesignerException("EXISTS", "A type with this code exists");
        }
        DraftEntities.SemanticType type = new DraftEntities.SemanticType(
                Ids.uuidV7(), code, checkName(name), null, null, "USER");
        type.change(type.getName(), checkDescription(description),
                checkParent(null, parentId), domain, checkSensitivity(sensitivity), "ACTIVE");
        type.decided(actor, clock.instant(), null);
        return types.save(type);
    }

    @Transactional
    public DraftEntities.SemanticType updateType(UUID id, String name, String description,
                                                 UUID parentId, String domainCode,
                                                 String sensitivity, String status,
                                                 long expectedVersion, String actor) {
        // The first read exists only to get the stored domain, so an unchanged domain skips the
        // indexer lookup before the guard is taken.
        var known = types.findById(id).orElseThrow(() ->
                new DesignerException("NOT_FOUND", "Semantic type not found"));
        String domain = checkDomain(known.getDomainCode(), domainCode);
        writeGuard.lockNowait();
        // The row is read again after the guard is taken, so the version comparison uses the row
        // as it stands under the guard.
        DraftEntities.SemanticType type = types.findById(id).orElseThrow();
        if (type.getVersion() != expectedVersion) {
            throw new DesignerException("STATUS_CONFLICT", "The type changed; read it again and retry");
        }
        // String.valueOf turns a null status into "null", which is not in the set, so a status is
        // required on every update.
        if (!Set.of("ACTIVE", "DISABLED").contains(String.valueOf(status))) {
            throw PlanEditor.invalid("status must be ACTIVE or DISABLED");
        }
        type.change(checkName(name), checkDescription(description), checkParent(id, parentId), domain,
                checkSensitivity(sensitivity), status);
        type.decided(actor, clock.instant(), null);
        return types.save(type);
    }

    private static String checkName(String name) {
        // Length is measured after stripping, so "  Pay grade  " counts as 9 characters and is
        // stored as "Pay grade".
        if (name == null || name.isBlank() || name.strip().length() > 200) {
            throw PlanEditor.invalid("A name of up to 200 characters is required");
        }
        return name.strip();
    }

    private static String checkDescription(String description) {
        // A missing or blank description is stored as null, which clears any earlier description.
        if (description == null || description.isBlank()) return null;
        if (description.strip().length() > 1000) {
            throw PlanEditor.invalid("A description has at most 1,000 characters");
        }
        return description.strip();
    }

    private static String checkSensitivity(String sensitivity) {
        // Null passes through and leaves the type without a sensitivity.
        if (sensitivity != null && !SENSITIVITIES.contains(sensitivity)) {
            throw PlanEditor.invalid("sensitivity must be DIRECT_ID, QUASI_ID, SENSITIVE or NONE");
        }
        return sensitivity;
    }

    /** A parent exists and cannot create a cycle through this type. */
    private UUID checkParent(UUID self, UUID parentId) {
        // For a new type self is null, so the walk only proves that every ancestor exists.
        if (parentId == null) return null;
        var seen = new java.util.HashSet<UUID>();
        // Walks up the chain from the proposed parent. Example: updating A with parent B, where
        // B's parent is A, visits B and then A, which equals self, so the call is refused.
        for (UUID current = parentId; current != null;) {
            if (current.equals(self)) {
                throw PlanEditor.invalid("A type cannot be its own parent or ancestor");
            }
            // Stops on a loop that does not pass through self, so an existing cycle among other
            // types ends the walk instead of running forever.
            if (!seen.add(current)) break;
            var parent = types.findById(current);
            if (parent.isEmpty()) throw new DesignerException("NOT_FOUND", "Parent type not found");
            current = parent.get().getParentId();
        }
        return parentId;
    }

    /** A blank value clears the domain; any other value must be known to the indexer. */
    private String checkDomain(String current, String domainCode) {
        // A blank code clears the domain rather than failing.
        if (domainCode == null || domainCode.isBlank()) return null;
        String code = domainCode.strip();
        if (code.length() > 100) {
            throw PlanEditor.invalid("A domain code has at most 100 characters");
        }
        // An unchanged domain, compared after stripping, is kept without asking the indexer, so a
        // stored " HR " request against stored HR makes no remote call.
        if (code.equals(current)) return code;
        if (!indexer.domainCodes().contains(code)) {
            throw new DesignerException("NOT_FOUND", "The indexer has no domain " + code);
        }
        return code;
    }

    // ---------- Rules ----------

    @Transactional(readOnly = true)
    public List<DraftEntities.Rule> planRules(UUID planId) {
        // Checks that the plan exists so an unknown plan gives NOT_FOUND rather than an empty
        // list.
        if (!plans.existsById(planId)) throw new DesignerException("NOT_FOUND", "Plan not found");
        return rules.findByPlanId(planId);
    }

    @Transactional(readOnly = true)
    public List<DraftEntities.Rule> globalRules() {
        return rules.findGlobal();
    }

    /** Creates or edits the rule for one target. */
    @Transactional
    public DraftEntities.Rule putRule(UUID planId, String targetKind, UUID targetId, String code,
                                      String version, Map<String, Object> parameters,
                                      String consistencyKey, String note, String actor) {
        writeGuard.lockNowait();
        // String.valueOf makes a null kind fail here instead of raising NullPointerException later
        // on targetKind.equals.
        if (!Set.of("SEMANTIC_TYPE", "TABLE", "COLUMN").contains(String.valueOf(targetKind))) {
            throw PlanEditor.invalid("targetKind must be SEMANTIC_TYPE, TABLE or COLUMN");
        }
        if (targetId == null) throw PlanEditor.invalid("A target is required");
        if (code == null || code.isBlank() || version == null || version.isBlank()) {
            throw PlanEditor.invalid("An algorithm code and version are required");
        }
        // One to nine digits, so the value fits an int: "12" passes, "v2" or "1.0" fail.
        if (!version.matches("^[0-9]{1,9}$")) {
            throw PlanEditor.invalid("The algorithm version must be a number");
        }
        // A null plan means a global rule, and only a semantic type can be the target of a global
        // rule.
        if (planId == null) {
            if (!targetKind.equals("SEMANTIC_TYPE")) {
                throw PlanEditor.invalid("A global rule targets a semantic type");
            }
        } else if (!plans.existsById(planId)) {
            throw new DesignerException("NOT_FOUND", "Plan not found");
        }
        // Only semantic-type targets are looked up here; TABLE and COLUMN targets are stored as
        // given.
        if (targetKind.equals("SEMANTIC_TYPE") && !types.existsById(targetId)) {
            throw new DesignerException("NOT_FOUND", "Semantic type not found");
        }

        // At most one rule is kept per plan and target, or per target among globals, so a second
        // put edits the first rule in place.
        var existing = planId == null
                ? rules.findGlobal(targetKind, targetId)
                : rules.findForPlan(planId, targetKind, targetId);
        DraftEntities.Rule rule = existing.orElseGet(() -> new DraftEntities.Rule(
                Ids.uuidV7(), planId, targetKind, targetId, "USER"));
        // A rule not yet stored is checked as version -1, a stored one with its current version.
        ExpectedVersion.check(existing.isEmpty() ? -1L : rule.getVersion());
        // The code is stripped and a blank consistency key is stored as null; the version needs no
        // strip because the pattern allows only digits.
        assignRule(rule, code.strip(), version, parameters,
                consistencyKey == null || consistencyKey.isBlank() ? null : consistencyKey.strip());
        rule.decided(actor, clock.instant(), note);
        return rules.save(rule);
    }

    /** Removes a rule by its ID. */
    @Transactional
    public void deleteRule(UUID ruleId) {
        writeGuard.lockNowait();
        var rule = rules.findById(ruleId).orElseThrow(() ->
                new DesignerException("NOT_FOUND", "Rule not found"));
        // Deleting also goes through the version check, so a rule changed since the caller read it
        // is not removed.
        ExpectedVersion.check(rule.getVersion());
        rules.delete(rule);
    }

    /**
     * Writes several column rules of a plan in one step.
     *
     * <p>A null value removes the column's rule; a column not in the map keeps its stored rule.
     */
    void editCopyColumns(UUID plan, Map<UUID, com.torneren.tdp.designer.core.rules.RuleSpec> edits,
                         String actor) {
        // An empty map returns before querying, so the IN query never gets an empty ID list.
        if (edits.isEmpty()) return;
        // One query loads all stored column rules for the edited columns, indexed by column ID for
        // the loop below.
        var existing = new java.util.HashMap<UUID, DraftEntities.Rule>();
        for (var row : rules.findByPlanIdAndTargetKindAndTargetIdIn(plan, "COLUMN", edits.keySet())) {
            existing.put(row.getTargetId(), row);
        }
        var at = clock.instant();
        for (var edit : edits.entrySet()) {
            UUID column = edit.getKey();
            var rule = edit.getValue();
            var row = existing.get(column);
            // A null spec deletes a stored rule; if nothing is stored the entry is skipped.
            if (rule == null) {
                if (row != null) entityManager.remove(row);
                continue;
            }
            // Rows that already exist are managed entities and are changed in place, so only new
            // rows need persist.
            boolean insert = row == null;
            if (insert) {
                row = new DraftEntities.Rule(Ids.uuidV7(), plan, "COLUMN", column, "USER");
            }
            assignRule(row, rule.code(), Integer.toString(rule.version()), rule.parameters(),
                    rule.consistencyKey());
            // Every row touched in this call gets the same decision time.
            row.decided(actor, at, /* note= */ null);
            if (insert) entityManager.persist(row);
        }
    }

    private static void assignRule(DraftEntities.Rule rule, String code, String version,
                                   Map<String, Object> parameters, String consistencyKey) {
        // Conversion errors on the parameters raised by rule.set become an invalid-input error
        // with one fixed message.
        try {
            rule.set(code, version, parameters, consistencyKey, null);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw PlanEditor.invalid("Parameters must be strings, integers or booleans");
        }
    }

    // ---------- Classifications ----------

    /** One type chosen for a column. */
    public record TypeChoice(UUID semanticTypeId, String sensitivity, String origin, String status) {}

    @Transactional(readOnly = true)
    public List<DraftEntities.Classification> classifications(UUID sourceId, List<UUID> columnIds) {
        // Explicit column IDs take precedence; the source ID is used only when no columns are
        // given.
        if (columnIds != null && !columnIds.isEmpty()) {
            return classifications.findByColumnIdIn(columnIds);
        }
        if (sourceId == null) {
            throw PlanEditor.invalid("Give a source or column IDs");
        }
        // browse reads the source's published columns, and all classifications for those column
        // IDs are returned.
        SourceSnapshot snapshot = snapshots.browse(sourceId);
        return classifications.findByColumnIdIn(snapshot.columnsById().keySet());
    }

    /**
     * Replaces a column's full stored set of types in one step.
     *
     * <p>An empty list clears the column's stored types.
     */
    @Transactional
    public List<DraftEntities.Classification> putClassifications(
            UUID columnId, List<TypeChoice> choices, long basedOnRevision, String basedOnPublication,
            String basedOnBasis,
            String note, String actor) {
        // A null list is refused, but an empty list is allowed and deletes every stored type of
        // the column.
        if (choices == null) throw PlanEditor.invalid("types is required");
        if (basedOnRevision < 0) throw PlanEditor.invalid("basedOnRevision must be 0 or more");
        // The source is found from the column through the indexer, then a fresh snapshot of that
        // source is loaded.
        SourceSnapshot snapshot = snapshots.fresh(indexer.sourceOfObject(columnId));
        requireReviewedColumn(snapshot, columnId, basedOnRevision, basedOnPublication, basedOnBasis);
        requireColumn(snapshot, columnId);
        // New and updated rows record the snapshot's published revision, not the revision the
        // caller sent.
        long revision = snapshot.facts().revision();
        // Validation of the choices runs after the guard, since it reads semantic types from the
        // store.
        writeGuard.lock();
        var seen = new java.util.HashSet<UUID>();
        for (TypeChoice c : choices) {
            // A null or repeated type ID is refused before any row changes; for example two
            // choices for the same type fail here.
            if (c.semanticTypeId() == null || !seen.add(c.semanticTypeId())) {
                throw PlanEditor.invalid("Each type once, with an ID");
            }
            validateChoice(c);
        }
        // A disabled type cannot be added, but re-submitting one already stored passes through.
        var existing = classifications.findByColumnId(columnId);
        for (TypeChoice c : choices) {
            requireActiveForNew(c.semanticTypeId(), existing);
        }

        var now = clock.instant();
        // Collects the saved rows in request order, which is the order returned to the caller.
        var kept = new ArrayList<DraftEntities.Classification>();
        // A stored type absent from the request is dropped.
        for (var row : existing) {
            if (choices.stream().noneMatch(c -> c.semanticTypeId().equals(row.getSemanticTypeId()))) {
                classifications.delete(row);
            }
        }
        for (TypeChoice c : choices) {
            // A choice without a status is saved as ACCEPTED.
            String status = c.status() == null ? "ACCEPTED" : c.status();
            // An already stored row for this type is updated; otherwise a new one is built.
            // Example: stored {A, B}, request {B, C} deletes A, updates B and inserts C.
            DraftEntities.Classification row = existing.stream()
                    .filter(e -> e.getSemanticTypeId().equals(c.semanticTypeId()))
                    .findFirst().orElseGet(() -> new DraftEntities.Classification(
                            Ids.uuidV7(), columnId, c.semanticTypeId(),
                            c.sensitivity(), c.origin(), status, revision));
            row.set(c.sensitivity(), c.origin(), status, revision);
            row.decided(actor, now, note);
            kept.add(classifications.save(row));
        }
        // Checked after all saves, so a publication that changed during the write makes the whole
        // call fail.
        snapshots.requireCurrent(snapshot);
        return kept;
    }

    @Transactional
    public DraftEntities.Classification patchClassification(
            UUID columnId, TypeChoice choice, long basedOnRevision, String basedOnPublication,
            String basedOnBasis,
            String note, String actor) {
        if (basedOnRevision < 0) throw PlanEditor.invalid("basedOnRevision must be 0 or more");
        // Same order as putClassifications: fresh snapshot, review check, write, then
        // requireCurrent on the same snapshot.
        SourceSnapshot snapshot = snapshots.fresh(indexer.sourceOfObject(columnId));
        requireReviewedColumn(snapshot, columnId, basedOnRevision, basedOnPublication, basedOnBasis);
        // Calls the package-level overload, which only validates and saves one choice against the
        // given snapshot.
        var saved = patchClassification(columnId, choice, note, actor, snapshot);
        snapshots.requireCurrent(snapshot);
        return saved;
    }

    private static void requireReviewedColumn(SourceSnapshot snapshot, UUID columnId,
            long reviewedRevision, String reviewedPublication, String reviewedBasis) {
        if (reviewedPublication == null || reviewedPublication.isBlank()) {
            throw PlanEditor.invalid("basedOnPublication is required");
        }
        // Without a basis, the caller must have reviewed exactly the published revision and
        // publication: with revision 7 published, basedOnRevision 7 and the same publication pass.
        boolean publicationMatches =
                reviewedRevision == snapshot.facts().revision()
                        && reviewedPublication.equals(snapshot.reviewedPublication());
        // With a basis, an older revision passes as long as the column's classification basis is unchanged.
        if (reviewedBasis != null) {
            // With a basis, the publication string is not compared: revision 5 against published 7
            // passes if the column's basis is unchanged, while revision 8 fails.
            publicationMatches = reviewedRevision <= snapshot.facts().revision()
                    && reviewedBasis.equals(
                            snapshot.classificationBases(java.util.List.of(columnId)).get(columnId));
        }
        if (!publicationMatches) {
            throw new DesignerException("STATUS_CONFLICT",
                    "The published column changed. Review it again.");
        }
    }

    /**
     * Accepts the published revision, or a newer reviewed revision whose last catalog change is
     * the published one.
     */
    private void requireReviewedStructure(SourceSnapshot snapshot, long reviewedRevision) {
        // Example with revision 7 published: reviewed 7 passes at once; reviewed 9 passes if the
        // catalog says its last change was 7; reviewed 5 fails.
        long published = snapshot.facts().revision();
        if (reviewedRevision == published) return;
        // An older reviewed revision never passes; only a newer one is looked up in the catalog.
        if (reviewedRevision > published) {
            CatalogMapClient.Overview reviewed;
            reviewed = catalog.overview(snapshot.facts().sourceId(), reviewedRevision);
            // A newer revision with no recorded change is accepted only when the published
            // revision is 0.
            if (Objects.equals(reviewed.lastChange(), published)
                    || (reviewed.lastChange() == null && published == 0)) return;
        }
        throw new DesignerException("STATUS_CONFLICT", "The source catalog changed. Review it again.");
    }

    DraftEntities.Classification patchClassification(UUID columnId, TypeChoice choice,
            String note, String actor, SourceSnapshot snapshot) {
        requireColumn(snapshot, columnId);
        // The stored revision comes from the snapshot, not from what the caller reviewed.
        long basedOnRevision = snapshot.facts().revision();
        writeGuard.lock();
        validateChoice(choice);
        // Missing status defaults to ACCEPTED, as in putClassifications.
        String status = choice.status() == null ? "ACCEPTED" : choice.status();
        List<DraftEntities.Classification> existing = classifications.findByColumnId(columnId);
        requireActiveForNew(choice.semanticTypeId(), existing);
        DraftEntities.Classification row = existing.stream()
                .filter(c -> c.getSemanticTypeId().equals(choice.semanticTypeId()))
                .findFirst().orElseGet(() -> new DraftEntities.Classification(
                        Ids.uuidV7(), columnId, choice.semanticTypeId(),
                        choice.sensitivity(), choice.origin(), status, basedOnRevision));
        // Upserts a single type and leaves the column's other stored types untouched, unlike
        // putClassifications.
        row.set(choice.sensitivity(), choice.origin(), status, basedOnRevision);
        row.decided(actor, clock.instant(), note);
        return classifications.save(row);
    }

    private static void requireColumn(SourceSnapshot snapshot, UUID columnId) {
        if (!snapshot.columnsById().containsKey(columnId)) {
            throw new DesignerException("NOT_FOUND", "Column not found in the published source");
        }
    }

    /** Refuses to add a new disabled type; re-saving an already stored one is allowed. */
    void requireActiveForNew(UUID typeId, List<DraftEntities.Classification> existing) {
        // A type already stored on the column may be saved again even when disabled.
        if (existing.stream().anyMatch(e -> e.getSemanticTypeId().equals(typeId))) return;
        var stored = types.findById(typeId);
        // An unknown type is not refused here; validateChoice reports it as NOT_FOUND.
        if (stored.map(t -> !t.active()).orElse(false)) {
            throw new DesignerException("TYPE_DISABLED", "This type is disabled");
        }
    }

    private void validateChoice(TypeChoice choice) {
        if (choice == null || choice.semanticTypeId() == null) {
            throw PlanEditor.invalid("A type with an ID is required");
        }
        if (!types.existsById(choice.semanticTypeId())) {
            throw new DesignerException("NOT_FOUND", "Semantic type not found");
        }
        // String.valueOf turns a null sensitivity or origin into "null", so both must be given,
        // unlike the nullable sensitivity of a semantic type.
        if (!SENSITIVITIES.contains(String.valueOf(choice.sensitivity()))) {
            throw PlanEditor.invalid("sensitivity must be DIRECT_ID, QUASI_ID, SENSITIVE or NONE");
        }
        if (!Set.of("INFERRED", "MANUAL").contains(String.valueOf(choice.origin()))) {
            throw PlanEditor.invalid("origin must be INFERRED or MANUAL");
        }
        // Status may be null and is then defaulted by the caller.
        if (choice.status() != null && !Set.of("ACCEPTED", "REJECTED").contains(choice.status())) {
            throw PlanEditor.invalid("status must be ACCEPTED or REJECTED");
        }
    }

    // ---------- Decisions on inferred keys and links ----------

    /** Lists verdicts for the given objects, or for the source's INFERRED keys and links. */
    @Transactional(readOnly = true)
    public List<DraftEntities.Decision> decisions(UUID sourceId, List<UUID> objectIds) {
        if (objectIds != null && !objectIds.isEmpty()) {
            return decisions.findByIndexerObjectIdIn(objectIds);
        }
        if (sourceId == null) {
            throw PlanEditor.invalid("Give a source or object IDs");
        }
        SourceFacts facts = snapshots.browse(sourceId).facts();
        var ids = new ArrayList<UUID>();
        // Only INFERRED links and keys are gathered; verdicts on other origins are not listed this
        // way.
        facts.links().stream().filter(l -> l.origin().equals("INFERRED"))
                .forEach(l -> ids.add(l.id()));
        facts.keys().stream().filter(k -> k.origin().equals("INFERRED"))
                .forEach(k -> ids.add(k.id()));
        // No query is made when the source has no inferred objects.
        return ids.isEmpty() ? List.of() : decisions.findByIndexerObjectIdIn(ids);
    }

    @Transactional(readOnly = true)
    public List<DraftEntities.Decision> lookupDecisions(List<UUID> objectIds) {
        // Up to 10000 IDs and no nulls; repeated IDs are allowed and count toward the limit.
        if (objectIds.size() > 10000 || objectIds.stream().anyMatch(Objects::isNull)) {
            throw PlanEditor.invalid("Give at most 10000 indexer object IDs");
        }
        // Duplicates are dropped so the same verdict is not returned twice across batches.
        List<UUID> ids = objectIds.stream().distinct().toList();
        var found = new ArrayList<DraftEntities.Decision>();
        // Queries in slices of 500: 1200 distinct IDs become three queries covering 0 to 500, 500
        // to 1000 and 1000 to 1200.
        for (int at = 0; at < ids.size(); at += 500) {
            found.addAll(decisions.findByIndexerObjectIdIn(
                    ids.subList(at, Math.min(at + 500, ids.size()))));
        }
        return found;
    }

    @Transactional
    public DraftEntities.Decision putDecision(UUID objectId, String kind, String status,
                                              long basedOnRevision, String note, String actor) {
        if (!Set.of("LINK", "KEY").contains(String.valueOf(kind))) {
            throw PlanEditor.invalid("kind must be LINK or KEY");
        }
        if (!Set.of("ACCEPTED", "REJECTED").contains(String.valueOf(status))) {
            throw PlanEditor.invalid("status must be ACCEPTED or REJECTED");
        }
        if (basedOnRevision < 0) {
            throw PlanEditor.invalid("basedOnRevision must be 0 or more");
        }
        SourceSnapshot snapshot = snapshots.fresh(indexer.sourceOfObject(objectId));
        requireReviewedStructure(snapshot, basedOnRevision);
        // Links are found through the snapshot's link map; keys need a scan of the published key
        // list.
        boolean exists = kind.equals("LINK")
                ? snapshot.linksById().containsKey(objectId)
                : snapshot.facts().keys().stream().anyMatch(key -> key.id().equals(objectId));
        if (!exists) {
            throw new DesignerException("NOT_FOUND", "Key or link not found in the published source");
        }
        long revision = snapshot.facts().revision();
        writeGuard.lock();
        // Verdicts are keyed by the indexer object ID, so there is at most one per key or link.
        var existing = decisions.findById(objectId);
        DraftEntities.Decision row = existing
                .orElseGet(() -> new DraftEntities.Decision(objectId, kind, status, revision));
        // A first verdict is checked as version -1; a later put is checked against the stored
        // version.
        ExpectedVersion.check(existing.isEmpty() ? -1L : row.getVersion());
        row.set(kind, status, revision);
        row.decided(actor, clock.instant(), note);
        DraftEntities.Decision saved = decisions.save(row);
        snapshots.requireCurrent(snapshot);
        return saved;
    }

    @Transactional
    public void deleteDecision(UUID objectId) {
        writeGuard.lock();
        // The existence check gives NOT_FOUND before the version check and delete run.
        if (!decisions.existsById(objectId)) {
            throw new DesignerException("NOT_FOUND", "No verdict for this object");
        }
        // Checks the version of the stored verdict before it is deleted.
        decisions.findById(objectId).ifPresent(row -> ExpectedVersion.check(row.getVersion()));
        decisions.deleteById(objectId);
    }

    // ---------- Manual relationships and keys ----------

    /** A user-added link with its column pairs. */
    public record ManualLinkView(DraftEntities.ManualRelationship link,
                                 List<DraftEntities.ManualRelationshipPair> pairs) {}

    /** A user-added key with its ordered columns. */
    public record ManualKeyView(DraftEntities.ManualKey key,
                                List<DraftEntities.ManualKeyColumn> columns) {}

    @Transactional(readOnly = true)
    public List<ManualLinkView> manualLinks(UUID sourceId) {
        List<DraftEntities.ManualRelationship> links = manualLinks.findBySourceId(sourceId);
        // One query for all pairs of the source's links, already ordered by position.
        List<DraftEntities.ManualRelationshipPair> all = pairs.findByManualRelationshipIdInOrderByPosition(
                links.stream().map(DraftEntities.ManualRelationship::getId).toList());
        // Pairs are matched to their link in memory; filtering keeps the position order from the
        // query.
        return links.stream().map(l -> new ManualLinkView(l, all.stream()
                .filter(p -> p.getManualRelationshipId().equals(l.getId())).toList())).toList();
    }

    /** Manual links of a source as `SourceFacts.Link`s for review. */
    @Transactional(readOnly = true)
    public List<SourceFacts.Link> manualReviewLinks(UUID sourceId) {
        // LinkedHashMap keeps the rows grouped by link ID in the order the query returned them.
        var grouped = new LinkedHashMap<UUID, List<EditorRepositories.ReviewLinkPair>>();
        for (var pair : pairs.reviewPairs(sourceId)) {
            grouped.computeIfAbsent(pair.getLinkId(), ignored -> new ArrayList<>()).add(pair);
        }
        return grouped.values().stream().map(rows -> {
            var link = rows.getFirst();
            // Table IDs are taken from the first row of each group; the rows give the column pairs
            // in their returned order.
            return new SourceFacts.Link(link.getLinkId(), "manual", link.getChildTableId(),
                    link.getParentTableId(), rows.stream()
                    .map(pair -> new SourceFacts.Pair(pair.getChildColumnId(), pair.getParentColumnId()))
                    .toList(), "MANUAL", false);
        }).sorted(java.util.Comparator.comparing(SourceFacts.Link::id)).toList();
    }

    @Transactional
    public ManualLinkView createManualLink(UUID sourceId, UUID child, UUID parent,
                                           List<UUID[]> columnPairs, long basedOnRevision,
                                           String note, String actor) {
        // A link needs both tables and at least one column pair.
        if (child == null || parent == null || columnPairs == null || columnPairs.isEmpty()) {
            throw PlanEditor.invalid("Tables and at least one column pair are required");
        }
        if (basedOnRevision < 0) {
            throw PlanEditor.invalid("basedOnRevision must be 0 or more");
        }
        // Tables and columns are checked against the published columns of this snapshot, not
        // against the current catalog.
        SourceSnapshot snapshot = snapshots.fresh(sourceId);
        requireReviewedStructure(snapshot, basedOnRevision);
        var columns = snapshot.columnsById();
        writeGuard.lock();
        DraftEntities.ManualRelationship link = new DraftEntities.ManualRelationship(
                Ids.uuidV7(), sourceId, child, parent, snapshot.facts().revision());
        link.decided(actor, clock.instant(), note);
        manualLinks.save(link);
        var saved = new ArrayList<DraftEntities.ManualRelationshipPair>();
        var childSeen = new java.util.HashSet<UUID>();
        var parentSeen = new java.util.HashSet<UUID>();
        for (int i = 0; i < columnPairs.size(); i++) {
            UUID[] p = columnPairs.get(i);
            // A child or parent column may appear in only one pair: [[c1,p1],[c1,p2]] fails
            // because c1 repeats.
            if (p[0] == null || p[1] == null || !childSeen.add(p[0]) || !parentSeen.add(p[1])) {
                throw PlanEditor.invalid("Each column once per link");
            }
            var childColumn = columns.get(p[0]);
            var parentColumn = columns.get(p[1]);
            if (childColumn == null || parentColumn == null
                    || !child.equals(childColumn.tableId())
                    || !parent.equals(parentColumn.tableId())) {
                throw PlanEditor.invalid("Each link column must belong to its specified table");
            }
            // Value types are compared per pair, so one incompatible pair refuses the whole link.
            if (!LinkTypes.compatible(childColumn.valueType(), parentColumn.valueType())) {
                throw new DesignerException("LINK_TYPE_MISMATCH",
                        "Manual link columns need compatible value types");
            }
            // Positions start at 1 and follow the order of the request's pairs.
            saved.add(pairs.save(new DraftEntities.ManualRelationshipPair(
                    link.getId(), i + 1, p[0], p[1])));
        }
        snapshots.requireCurrent(snapshot);
        return new ManualLinkView(link, saved);
    }

    @Transactional
    public void deleteManualLink(UUID id) {
        writeGuard.lock();
        if (!manualLinks.existsById(id)) {
            throw new DesignerException("NOT_FOUND", "Manual link not found");
        }
        manualLinks.findById(id).ifPresent(row -> ExpectedVersion.check(row.getVersion()));
        // Pairs are deleted before their link.
        pairs.deleteByManualRelationshipId(id);
        manualLinks.deleteById(id);
    }

    /** Whether any manual key is stored. */
    @Transactional(readOnly = true)
    public boolean hasManualKeys() {
        return manualKeys.existsByIdIsNotNull();
    }

    /** Checks the table IDs in batches of 500. */
    public boolean hasManualKeys(List<UUID> tableIds) {
        // Empty input returns false without a query; the loop stops at the first slice of 500 that
        // finds a key.
        for (int at = 0; at < tableIds.size(); at += 500) {
            if (manualKeys.existsByTableIdIn(tableIds.subList(at, Math.min(at + 500, tableIds.size())))) {
                return true;
            }
        }
        return false;
    }

    @Transactional(readOnly = true)
    public List<ManualKeyView> manualKeys(List<UUID> tableIds) {
        // Loads keys, then all their columns in one query, and matches them in memory in position
        // order.
        List<DraftEntities.ManualKey> keys = manualKeys.findByTableIdIn(tableIds);
        List<DraftEntities.ManualKeyColumn> all = keyColumns.findByManualKeyIdInOrderByPosition(
                keys.stream().map(DraftEntities.ManualKey::getId).toList());
        return keys.stream().map(k -> new ManualKeyView(k, all.stream()
                .filter(c -> c.getManualKeyId().equals(k.getId())).toList())).toList();
    }

    @Transactional
    public ManualKeyView createManualKey(UUID sourceId, UUID tableId, List<UUID> columnIds,
                                         long basedOnRevision, String note, String actor) {
        if (sourceId == null || tableId == null || columnIds == null || columnIds.isEmpty()) {
            throw PlanEditor.invalid("A source, table and at least one column are required");
        }
        if (basedOnRevision < 0) {
            throw PlanEditor.invalid("basedOnRevision must be 0 or more");
        }
        if (columnIds.stream().anyMatch(Objects::isNull)) {
            throw PlanEditor.invalid("Each column needs an ID");
        }
        // A set smaller than the list means a repeated column ID.
        if (new java.util.HashSet<>(columnIds).size() != columnIds.size()) {
            throw PlanEditor.invalid("Each column once per key");
        }
        SourceSnapshot snapshot = snapshots.fresh(sourceId);
        requireReviewedStructure(snapshot, basedOnRevision);
        // Every column must be a published column of the given table.
        for (UUID columnId : columnIds) {
            var column = snapshot.columnsById().get(columnId);
            if (column == null || !tableId.equals(column.tableId())) {
                throw PlanEditor.invalid("Each key column must belong to the published table");
            }
        }
        // The source verifies uniqueness and empty values across every stored row.
        var evidence = indexer.checkManualKey(sourceId, tableId, columnIds);
        // A uniqueness of KEY means a declared key already covers these columns, so the manual key
        // is refused.
        if ("KEY".equals(evidence.path("uniqueness").asString())) {
            throw PlanEditor.invalid("A declared key already covers these columns.");
        }
        // Missing counts are read as 0 here, so only reported repeats or empty values fail this
        // test.
        if (evidence.path("duplicateKeys").asLong(0) > 0
                || evidence.path("emptyKeys").asLong(0) > 0) {
            throw PlanEditor.invalid("The proposed key has repeated or empty values.");
        }
        // Missing emptyKeys is read as -1 here: with UNIQUE_IN_ALL_ROWS, 0 duplicates and no
        // emptyKeys field, the check above passes but this one fails.
        if (!"UNIQUE_IN_ALL_ROWS".equals(evidence.path("uniqueness").asString())
                || evidence.path("emptyKeys").asLong(-1) != 0) {
            throw PlanEditor.invalid("The source could not verify this key across all rows.");
        }
        writeGuard.lock();
        // The guard is taken only after the indexer check, and the key records the published
        // revision.
        DraftEntities.ManualKey key = new DraftEntities.ManualKey(
                Ids.uuidV7(), tableId, snapshot.facts().revision());
        key.decided(actor, clock.instant(), note);
        manualKeys.save(key);
        var saved = new ArrayList<DraftEntities.ManualKeyColumn>();
        // Column positions start at 1 in the order given, so the key's column order is kept.
        for (int i = 0; i < columnIds.size(); i++) {
            saved.add(keyColumns.save(new DraftEntities.ManualKeyColumn(
                    key.getId(), i + 1, columnIds.get(i))));
        }
        snapshots.requireCurrent(snapshot);
        return new ManualKeyView(key, saved);
    }

    @Transactional
    public void deleteManualKey(UUID id) {
        writeGuard.lock();
        if (!manualKeys.existsById(id)) {
            throw new DesignerException("NOT_FOUND", "Manual key not found");
        }
        manualKeys.findById(id).ifPresent(row -> ExpectedVersion.check(row.getVersion()));
        // Key columns are deleted before the key row.
        keyColumns.deleteByManualKeyId(id);
        manualKeys.deleteById(id);
    }
}
