/*
 * Serves the subset-analysis endpoints by checking each request, handing it to the SubsetAnalyses
 * service and translating the service's model into view records. Start-table suggestions and the
 * calculation content are single calls followed by mapping. The analysis endpoint turns the
 * request basket into domain changes, runs one analysis and then cuts its tree, table, link and
 * issue lists into pages. Each page cursor and tree path it returns is bound to that analysis's
 * fingerprint by Tokens, so a later request has to send that fingerprint back. The decision
 * endpoint checks a whole batch, saves it in one service call and pairs the returned versions with
 * the items by position.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.service.SubsetAnalyses;
import com.torneren.tdp.designer.core.release.Walk;
import com.torneren.tdp.designer.core.subset.SubsetAnalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.web.bind.annotation.RestController;

/**
 * REST-Endpunkte der Teilmengenanalyse: Startkandidaten, Auswertung und
 * Speichern von Entscheidungen.
 */
@RestController
class SubsetAnalysisController implements SubsetAnalysisApi {

  /** Standardseitengröße der Impact-Seiten. */
  private static final int DEFAULT_LIMIT = 100;
  /** Obergrenze einer Seite. */
  private static final int MAX_LIMIT = 500;

  /**
   * Service that every endpoint delegates to; the controller keeps no other state between
   * requests.
   */
  private final SubsetAnalyses analyses;

  SubsetAnalysisController(SubsetAnalyses analyses) {
    this.analyses = analyses;
  }

  /* ── Startkandidaten ──────────────────────────────────────────────────── */

  @Override
  public StartTableViews.StartTableSuggestions suggestStartTables(UUID planId, long revision,
      String purpose) {
    // The service result echoes plan, source, revision and purpose, and these values are copied
    // into the response unchanged.
    var out = analyses.suggestStarts(planId, revision, purpose);
    // Each candidate identity is marked as sampleable, and each root selector is a fixed rate of 1
    // in 100. Reasons and warnings are converted by enum name, so a name the view enum lacks makes
    // valueOf throw IllegalArgumentException.
    var suggestions = out.result().suggestions().stream()
        .map(candidate -> new StartTableViews.StartTableSuggestion(
            new SubsetAnalysisViews.SubsetTableIdentity(candidate.table().id(),
                candidate.table().schema(), candidate.table().name(), candidate.table().comment(),
                true),
            new EditorViews.RootSelector(null, null, null, new EditorViews.Rate(1, 100)),
            candidate.children(), candidate.details(), candidate.parents(),
            candidate.reasons().stream().map(StartTableViews.StartTableReason::valueOf)
                .toList(),
            candidate.warnings().stream().map(StartTableViews.StartTableWarning::valueOf)
                .toList(),
            candidate.estimate().reachedTables(), Mapper.quantity(candidate.estimate().totalRows()),
            Mapper.quantity(candidate.estimate().totalBytes()), candidate.estimate().undecidedLinks()))
        .toList();
    // Besides the suggestions, the response carries the number of candidate tables and the number
    // of compared tables reported by the service.
    return new StartTableViews.StartTableSuggestions(out.planId(), out.sourceId(),
        out.revision(), out.purpose(), 1, out.result().candidateTables(),
        out.result().comparedTables(), suggestions);
  }

  /* ── Berechnungsinhalt ────────────────────────────────────────────────── */

  @Override
  public SubsetAnalysisViews.SubsetCalculationContent calculationContent(UUID planId) {
    // The service's calculation content is wrapped as it is, without further mapping.
    return new SubsetAnalysisViews.SubsetCalculationContent(analyses.calculationContent(planId));
  }

  /* ── Analyse ──────────────────────────────────────────────────────────── */

  @Override
  public SubsetAnalysisViews.SubsetAnalysisResult analyzeSubset(UUID planId,
      SubsetAnalysisViews.SubsetAnalysisRequest request) {
    // A missing body is read as a request whose ten fields are all null. Defaults then apply: no
    // basket, proposals used, first pages and a limit of 100 each.
    var in = request == null ? new SubsetAnalysisViews.SubsetAnalysisRequest(null, null,
        null, null, null, null, null, null, null, null) : request;
    // Likewise, a missing tree query reads the tree from offset 0 with the default limit and no
    // parent path.
    var tree = in.tree() == null ? new SubsetAnalysisViews.SubsetTreeQuery(null, null, null)
        : in.tree();
    // Eine Folgeseite oder ein Pfad gehört genau zu der Auswertung, aus der sie
    // stammt – dafür braucht es den Fingerprint.
    boolean paged = tree.parentPath() != null || tree.after() != null || after(in.tables())
        || after(in.links()) || after(in.issues()) || in.branchLinksOf() != null;
    // Any tree cursor, parent path, page cursor or branch path counts as a follow-up. Only a first
    // request carrying none of these may omit the fingerprint.
    if (paged && in.expectedFingerprint() == null) {
      throw invalid("expectedFingerprint is required with a cursor or a path");
    }
    // A SHA-256 digest in hex is 64 characters long. Upper-case hex is rejected, and so is any
    // other length.
    if (in.expectedFingerprint() != null && !in.expectedFingerprint().matches("[0-9a-f]{64}")) {
      throw invalid("expectedFingerprint must be a lower-case SHA-256");
    }
    // The basket is converted before the service is called, so a malformed change fails with
    // INVALID_REQUEST before any analysis runs.
    var input = changes(in.changes());
    // Proposals are used unless useProposals is explicitly false; null counts as true.
    var a = analyses.analyze(planId, input, !Boolean.FALSE.equals(in.useProposals()),
        in.expectedFingerprint(), in.filterChecks());
    var analysis = a.analysis();
    // Tokens are bound to the fingerprint the service returns. Every path and cursor built below
    // therefore carries its first 16 characters.
    var tokens = new Tokens(a.fingerprint());
    var map = new Mapper(a, tokens);

    // The tree cursor is decoded under the section "tree". A cursor taken from the tables, links
    // or issues page fails the section check.
    int treeOffset = tokens.offset("tree", tree.after());
    int treeLimit = limit(tree.limit());
    SubsetAnalysis.TreeLevel treeLevel;
    try {
      // The parent path token is stripped of its prefix before use. An InvalidPath from the
      // analysis is turned into INVALID_REQUEST.
      treeLevel = analysis.tree(tokens.path(tree.parentPath()), treeOffset, treeLimit);
    } catch (SubsetAnalysis.InvalidPath _) {
      throw invalid("parentPath is not a path of this analysis");
    }

    // The three list pages are independent of each other. A missing page query means offset 0 and
    // a limit of 100, and a cursor for one section is refused by the others.
    int tableOffset = offset(tokens, "tables", in.tables());
    int tableLimit = pageLimit(in.tables());
    int linkOffset = offset(tokens, "links", in.links());
    int linkLimit = pageLimit(in.links());
    int issueOffset = offset(tokens, "issues", in.issues());
    int issueLimit = pageLimit(in.issues());
    // Issues arrive as one whole list and are paged here with skip and limit. Tables and links are
    // paged by the analysis itself.
    var allIssues = analysis.issues();

    SubsetAnalysisViews.SubsetPathPage pathsTo = null;
    // The paths view is optional. Its limit follows the same 1 to 500 rule, and each returned path
    // is wrapped as a token so it can be sent back as parentPath or branchLinksOf.
    if (in.pathsTo() != null) {
      if (in.pathsTo().tableId() == null) {
        throw invalid("pathsTo needs a tableId");
      }
      var paths = analysis.pathsTo(in.pathsTo().tableId(), limit(in.pathsTo().limit()));
      pathsTo = new SubsetAnalysisViews.SubsetPathPage(paths.items().stream()
          .map(p -> new SubsetAnalysisViews.SubsetPath(tokens.wrap(p.path()), p.startTableId(),
              p.steps().stream().map(Mapper::step).toList()))
          .toList(), paths.complete());
    }
    SubsetAnalysisViews.SubsetBranchLinks branch = null;
    // A token carrying the wrong prefix is rejected before the analysis is asked. A path with the
    // right prefix that the analysis does not know is rejected afterwards.
    if (in.branchLinksOf() != null) {
      try {
        branch = new SubsetAnalysisViews.SubsetBranchLinks(
            analysis.linksBelow(tokens.path(in.branchLinksOf())));
      } catch (SubsetAnalysis.InvalidPath _) {
        throw invalid("branchLinksOf is not a path of this analysis");
      }
    }

    // Each of the four pages reports its total and a next cursor computed from its own offset and
    // limit. The paths and branch parts stay null when they were not requested.
    return new SubsetAnalysisViews.SubsetAnalysisResult(
        new SubsetAnalysisViews.SubsetAnalysisBasis(a.planId(), a.sourceId(), a.indexerRevision(),
            a.fingerprint(), a.overlay(), a.proposalsCounted(), a.analyzedAt()),
        summary(analysis.summary()), map.whatIf(),
        new SubsetAnalysisViews.SubsetTreePage(
            treeLevel.rows().stream().map(map::treeRow).toList(), treeLevel.total(),
            tokens.next("tree", treeOffset, treeLimit, treeLevel.total())),
        new SubsetAnalysisViews.SubsetTableEstimatePage(
            analysis.tablesPage(tableOffset, tableLimit).stream().map(map::tableRow).toList(),
            analysis.tableCount(),
            tokens.next("tables", tableOffset, tableLimit, analysis.tableCount())),
        new SubsetAnalysisViews.SubsetLinkImpactPage(
            analysis.linksPage(linkOffset, linkLimit).stream().map(map::linkRow).toList(),
            analysis.linkCount(),
            tokens.next("links", linkOffset, linkLimit, analysis.linkCount())),
        new SubsetAnalysisViews.SubsetIssuePage(
            allIssues.stream().skip(issueOffset).limit(issueLimit).map(map::issue).toList(),
            allIssues.size(),
            tokens.next("issues", issueOffset, issueLimit, allIssues.size())),
        pathsTo, branch);
  }

  /* ── Korb speichern ───────────────────────────────────────────────────── */

  @Override
  public SubsetAnalysisViews.SubsetDecisionBatchResult confirmSubsetDecisions(UUID planId,
      SubsetAnalysisViews.SubsetDecisionBatchRequest request) {
    // Alle Einträge werden geprüft, bevor etwas gespeichert wird.
    if (request == null || request.expectedFingerprint() == null || request.decisions() == null) {
      throw invalid("expectedFingerprint and decisions are required");
    }
    // The batch size is checked before any item is looked at. For example, 5001 decisions are
    // rejected as a whole, and so is an empty list.
    if (request.decisions().isEmpty() || request.decisions().size() > 5000) {
      throw invalid("Send 1 to 5000 decisions");
    }
    var decisions = new ArrayList<SubsetAnalyses.Decision>();
    // Items are converted in request order. Any null item, missing decision or failing condition
    // check aborts the batch before the service is called.
    for (var d : request.decisions()) {
      if (d == null || d.decision() == null) {
        throw invalid("Each item needs a decision");
      }
      // Prüft die SQL-Bedingungen der Entscheidung.
      SqlConditions.check(d.decision());
      // The selector and the filter go through EditorMapping; the link id, mode, parent-row
      // setting, note and expected version are copied as they are.
      decisions.add(new SubsetAnalyses.Decision(d.linkId(), d.decision().childMode(),
          EditorMapping.map(d.decision().childSelector()),
          EditorMapping.map(d.decision().childFilter()), d.decision().forParentRows(),
          d.decision().note(), d.decision().expectedVersion()));
    }
    // The save runs through EditorController.asCaller with the caller's role and the expected
    // fingerprint. The loop below reads the versions by index, so it expects exactly one version
    // per decision, in the same order.
    var versions = EditorController.asCaller(() -> analyses.confirm(planId,
        request.expectedFingerprint(), decisions, Roles.caller(), request.filterChecks()));
    var receipts = new ArrayList<SubsetAnalysisViews.SubsetDecisionReceipt>();
    for (int i = 0; i < decisions.size(); i++) {
      // The domain decision holds the mode as a name, and valueOf turns it back into the view enum
      // for the receipt.
      receipts.add(new SubsetAnalysisViews.SubsetDecisionReceipt(decisions.get(i).linkId(),
          SubsetAnalysisViews.SubsetChildMode.valueOf(decisions.get(i).mode()),
          versions.get(i)));
    }
    // List.copyOf returns the receipts as an unmodifiable list.
    return new SubsetAnalysisViews.SubsetDecisionBatchResult(planId, List.copyOf(receipts));
  }

  /* ── Opake Paginierung ────────────────────────────────────────────────── */

  private static boolean after(SubsetAnalysisViews.SubsetPageQuery query) {
    // A page query only counts as paged when it carries a cursor. A limit given on its own does
    // not require a fingerprint.
    return query != null && query.after() != null;
  }

  private static int offset(Tokens tokens, String section,
      SubsetAnalysisViews.SubsetPageQuery query) {
    // A missing query or a missing cursor both give offset 0.
    return tokens.offset(section, query == null ? null : query.after());
  }

  private static int pageLimit(SubsetAnalysisViews.SubsetPageQuery query) {
    // A missing query falls back to the default limit through limit.
    return limit(query == null ? null : query.limit());
  }

  /**
   * A null limit gives 100, and values from 1 to 500 pass unchanged. For example, 250 gives 250,
   * while 0, a negative number or 501 fail with INVALID_REQUEST.
   */
  private static int limit(Integer requested) {
    if (requested == null) {
      return DEFAULT_LIMIT;
    }
    if (requested < 1 || requested > MAX_LIMIT) {
      throw invalid("limit must be 1 to " + MAX_LIMIT);
    }
    return requested;
  }

  /** Setzt den Korb der Anfrage in die Domänenform. */
  private static SubsetAnalyses.Changes changes(SubsetAnalysisViews.SubsetAnalysisChanges wire) {
    // Without a basket, the analysis gets no row budget and empty table and link change lists.
    if (wire == null) {
      return new SubsetAnalyses.Changes(null, List.of(), List.of());
    }
    var tables = new ArrayList<SubsetAnalyses.TableChange>();
    // Null lists count as empty, but a null entry or one without an operation rejects the request.
    // REMOVE sets the removal flag, any other operation leaves it false, and a mode is passed by
    // enum name or as null.
    for (var t : wire.tables() == null ? List.<SubsetAnalysisViews.SubsetTableChange>of()
        : wire.tables()) {
      if (t == null || t.operation() == null) {
        throw invalid("A change needs an operation");
      }
      tables.add(new SubsetAnalyses.TableChange(t.tableId(),
          t.operation() == SubsetAnalysisViews.SubsetChangeOperation.REMOVE,
          t.mode() == null ? null : t.mode().name(), EditorMapping.map(t.selector()),
          EditorMapping.list(t.rowExclusions())));
    }
    var links = new ArrayList<SubsetAnalyses.LinkChange>();
    for (var l : wire.links() == null ? List.<SubsetAnalysisViews.SubsetLinkChange>of()
        : wire.links()) {
      if (l == null || l.operation() == null) {
        throw invalid("A change needs an operation");
      }
      links.add(new SubsetAnalyses.LinkChange(l.linkId(),
          l.operation() == SubsetAnalysisViews.SubsetChangeOperation.REMOVE,
          l.childMode() == null ? null : l.childMode().name(),
          EditorMapping.map(l.childSelector()), EditorMapping.map(l.childFilter()),
          l.forParentRows()));
    }
    // Both lists are copied into unmodifiable lists; their entries are never null, because null
    // items were rejected above.
    return new SubsetAnalyses.Changes(wire.rowBudget(), List.copyOf(tables),
        List.copyOf(links));
  }

  /**
   * The exception is returned, not thrown, so callers write throw invalid(...) and the compiler
   * sees that the branch ends. Every validation error shares the code INVALID_REQUEST.
   */
  private static DesignerException invalid(String message) {
    return new DesignerException("INVALID_REQUEST", message);
  }

  /**
   * Verpackt Pfade und Seitencursor mit dem Fingerprint-Präfix der Auswertung,
   * damit Token einer anderen Auswertung abgewiesen werden.
   */
  private record Tokens(String fingerprint) {

    /** Die ersten 16 Zeichen des Fingerprints. */
    String prefix() {
      // The fingerprint needs at least 16 characters, or substring throws. A 64-character SHA-256
      // hex string gives its first quarter.
      return fingerprint.substring(0, 16);
    }

    /**
     * A path p becomes the prefix, a dot, then p. Null stays null, so a row without a path also
     * gets no token.
     */
    String wrap(String path) {
      return path == null ? null : prefix() + "." + path;
    }

    /**
     * This reverses wrap: the prefix and the dot, 17 characters in all, are removed. A null token
     * gives a null path, and a token from another fingerprint is rejected.
     */
    String path(String token) {
      if (token == null) {
        return null;
      }
      if (!token.startsWith(prefix() + ".")) {
        throw invalid("The path does not belong to this analysis");
      }
      return token.substring(prefix().length() + 1);
    }

    /** {@code null} auf der letzten Seite. */
    String next(String section, int offset, int limit, int total) {
      // The page is the last one once offset plus limit reaches the total. For example, offset 0
      // and limit 100 give null for a total of 100. A total of 250 instead gives a cursor encoding
      // prefix, "tree" and 100, in URL-safe Base64 without padding.
      if (offset + limit >= total) {
        return null;
      }
      // Der Abschnitt verhindert, dass ein Cursor für eine andere Seite gilt.
      String raw = prefix() + ":" + section + ":" + (offset + limit);
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(raw.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A null cursor gives offset 0. The decoded text must split on colons into exactly three
     * parts: the prefix, the expected section and a non-negative integer. Bad Base64 or a
     * non-number raises IllegalArgumentException, which becomes "The cursor is not valid". An
     * offset beyond the total is not refused here.
     */
    int offset(String section, String after) {
      if (after == null) {
        return 0;
      }
      try {
        String decoded = new String(Base64.getUrlDecoder().decode(after),
            StandardCharsets.US_ASCII);
        String[] parts = decoded.split(":");
        if (parts.length != 3 || !parts[0].equals(prefix()) || !parts[1].equals(section)) {
          throw invalid("The cursor does not belong to this page");
        }
        int offset = Integer.parseInt(parts[2]);
        if (offset < 0) {
          throw invalid("The cursor is not valid");
        }
        return offset;
      } catch (IllegalArgumentException _) {
        throw invalid("The cursor is not valid");
      }
    }
  }

  /* ── Rückreichung: Modell → Ansicht ───────────────────────────────────── */

  static SubsetAnalysisViews.SubsetAnalysisSummary summary(SubsetAnalysis.Summary summary) {
    // Counts are passed through as they are. Overlap and budget status are converted by enum name,
    // totals become quantities, and known rows and bytes are rounded up to whole numbers.
    return new SubsetAnalysisViews.SubsetAnalysisSummary(summary.startTables(),
        summary.reachedTables(), summary.reachableLinks(), summary.sharedTables(),
        summary.sharedLinks(),
        SubsetAnalysisViews.SubsetRowOverlap.valueOf(summary.rowOverlap()),
        summary.undecidedLinks(), summary.blockingIssues(), summary.subsetReady(),
        summary.rowBudget(),
        SubsetAnalysisViews.SubsetBudgetStatus.valueOf(summary.budgetStatus()),
        Mapper.quantity(summary.totalRows()), Mapper.quantity(summary.totalBytes()),
        Mapper.whole(summary.knownRows()), Mapper.whole(summary.knownBytes()),
        summary.unknownRowTables(), summary.unknownSizeTables(), summary.unreachedTables());
  }

  /**
   * Übersetzt das Analysemodell in die Ansichten und verpackt dabei Pfade als
   * Token.
   */
  private record Mapper(SubsetAnalyses.Analyzed analyzed, Tokens tokens) {

    /**
     * The stored state before the basket is compared with the analysis that includes the basket,
     * once for rows and once for bytes.
     */
    SubsetAnalysisViews.SubsetWhatIfResult whatIf() {
      var analysis = analyzed.analysis();
      var before = analyzed.before();
      // The selection comparison is made once and used for both differences, so rows and bytes
      // never disagree about being unchanged.
      boolean same = analysis.sameSelection(before);
      return new SubsetAnalysisViews.SubsetWhatIfResult(
          quantity(before.totalRows()), quantity(before.totalBytes()),
          quantity(analysis.totalRows()), quantity(analysis.totalBytes()),
          change(before.totalRows(), analysis.totalRows(), same),
          change(before.totalBytes(), analysis.totalBytes(), same));
    }

    /**
     * Differenz zwischen Bestand und Vorschlag. Ändert der Korb die Selektion
     * nicht, ist die Differenz exakt null.
     */
    private static SubsetAnalysisViews.SubsetQuantityChange change(SubsetAnalysis.Amount before,
        SubsetAnalysis.Amount after, boolean same) {
      // When the selection is unchanged, the difference is reported as exactly zero, whatever the
      // two amounts say.
      if (same) {
        return new SubsetAnalysisViews.SubsetQuantityChange(SubsetAnalysisViews.SubsetEstimateKind.EXACT,
            BigDecimal.ZERO,
            List.of(basis(SubsetAnalysisViews.SubsetEstimateBasisCode.UNCHANGED_SELECTION)));
      }
      // If either side is unknown, there is no amount and no basis.
      if (!before.known() || !after.known()) {
        return new SubsetAnalysisViews.SubsetQuantityChange(SubsetAnalysisViews.SubsetEstimateKind.UNKNOWN, null,
            List.of());
      }
      // Beide Seiten exakt heißt Differenz exakt; ist eine Seite eine
      // Obergrenze, wird die Differenz markiert.
      boolean upperBound = before.kind().equals("UPPER_BOUND") || after.kind().equals("UPPER_BOUND");
      boolean exact = before.kind().equals("EXACT") && after.kind().equals("EXACT");
      // For example, EXACT 1000 rows before and EXACT 1200 after give EXACT +200. ESTIMATE 1000.4
      // before and EXACT 900 after give ESTIMATE, with -100.4 rounded up to -100.
      return new SubsetAnalysisViews.SubsetQuantityChange(exact ? SubsetAnalysisViews.SubsetEstimateKind.EXACT
          : SubsetAnalysisViews.SubsetEstimateKind.ESTIMATE,
          whole(after.amount() - before.amount()),
          upperBound ? List.of(basis(SubsetAnalysisViews.SubsetEstimateBasisCode.UPPER_LIMIT_DIFFERENCE))
              : List.of());
    }

    /**
     * The basis carries only the code, with empty table, link and measurement id lists.
     */
    private static SubsetAnalysisViews.SubsetEstimateBasis basis(SubsetAnalysisViews.SubsetEstimateBasisCode code) {
      return new SubsetAnalysisViews.SubsetEstimateBasis(code, List.of(), List.of(), List.of());
    }

    private static BigDecimal whole(double value) {
      // CEILING rounds towards positive infinity, so 12.1 becomes 13 and -3.7 becomes -3.
      return BigDecimal.valueOf(value).setScale(0, RoundingMode.CEILING);
    }

    /**
     * The kind is converted by enum name, and a known amount is rounded up to a whole number.
     */
    private static SubsetAnalysisViews.SubsetQuantity quantity(SubsetAnalysis.Amount amount) {
      return new SubsetAnalysisViews.SubsetQuantity(
          SubsetAnalysisViews.SubsetEstimateKind.valueOf(amount.kind()),
          // Unbekannte Mengen bekommen keinen Betrag.
          amount.known() ? whole(amount.amount()) : null, basis(amount.basis()));
    }

    private static List<SubsetAnalysisViews.SubsetEstimateBasis> basis(List<SubsetAnalysis.Basis> basis) {
      // Each basis code is converted by name; its table, link and measurement ids are passed
      // through as they are.
      return basis.stream().map(b -> new SubsetAnalysisViews.SubsetEstimateBasis(SubsetAnalysisViews.SubsetEstimateBasisCode.valueOf(b.code()),
          b.tableIds(), b.linkIds(), b.measurementIds())).toList();
    }

    /**
     * Shares are measured against the totals of the analysis that includes the basket, not against
     * the state before it.
     */
    private SubsetAnalysisViews.SubsetExportEstimate estimate(SubsetAnalysis.Estimate estimate) {
      var analysis = analyzed.analysis();
      return new SubsetAnalysisViews.SubsetExportEstimate(quantity(estimate.rows()),
          quantity(estimate.bytes()),
          share(SubsetAnalysis.share(estimate.rows(), analysis.totalRows())),
          share(SubsetAnalysis.share(estimate.bytes(), analysis.totalBytes())),
          SubsetAnalysisViews.SubsetRowOverlap.valueOf(estimate.rowOverlap()));
    }

    private static SubsetAnalysisViews.SubsetExportShare share(SubsetAnalysis.Share share) {
      // The percent is rounded half up to two places, so 12.345 becomes 12.35. A null percent
      // stays null, and the basis list is empty.
      return new SubsetAnalysisViews.SubsetExportShare(SubsetAnalysisViews.SubsetEstimateKind.valueOf(share.kind()),
          share.percent() == null ? null
              : BigDecimal.valueOf(share.percent().doubleValue()).setScale(2, RoundingMode.HALF_UP),
          List.of());
    }

    /**
     * Unlike the start suggestions, which are always marked sampleable, the sampling flag here
     * comes from the analysis.
     */
    private static SubsetAnalysisViews.SubsetTableIdentity table(SubsetAnalysis.TableIdentity table) {
      return new SubsetAnalysisViews.SubsetTableIdentity(table.id(), table.schema(), table.name(),
          table.comment(), table.canSample());
    }

    private static SubsetAnalysisViews.SubsetLinkIdentity link(SubsetAnalysis.LinkIdentity link) {
      return new SubsetAnalysisViews.SubsetLinkIdentity(link.id(), link.parentTableId(),
          link.childTableId(), SubsetAnalysisViews.SubsetLinkOrigin.valueOf(link.origin()),
          link.enforced(), link.nullable(), link.deferrable());
    }

    private SubsetAnalysisViews.SubsetCurrentDecision decision(UUID linkId,
        SubsetAnalysis.Decision value) {
      // The saved version may be absent. An inherited decision or an undecided link (null mode)
      // reports it as it is, with both selector and filter flags false. An explicit decision is
      // OVERLAY when the basket changed that link and SAVED otherwise; a missing version then
      // becomes -1.
      Long version = analyzed.savedVersions().get(linkId);
      if (value.inherited()) {
        return new SubsetAnalysisViews.SubsetCurrentDecision(SubsetAnalysisViews.SubsetDecisionOrigin.INHERITED,
            SubsetAnalysisViews.SubsetChildMode.valueOf(value.mode()), version, false, false);
      }
      if (value.mode() == null) {
        return new SubsetAnalysisViews.SubsetCurrentDecision(SubsetAnalysisViews.SubsetDecisionOrigin.UNDECIDED, null,
            version, false, false);
      }
      return new SubsetAnalysisViews.SubsetCurrentDecision(
          analyzed.changedLinks().contains(linkId) ? SubsetAnalysisViews.SubsetDecisionOrigin.OVERLAY
              : SubsetAnalysisViews.SubsetDecisionOrigin.SAVED,
          SubsetAnalysisViews.SubsetChildMode.valueOf(value.mode()), version == null ? -1L : version,
          value.hasSelector(), value.hasFilter());
    }

    /**
     * An empty mode becomes null, and the reason is converted through the name of its code.
     */
    private static SubsetAnalysisViews.SubsetProposal proposal(Walk.Proposal proposal) {
      return new SubsetAnalysisViews.SubsetProposal(
          proposal.mode().map(SubsetAnalysisViews.SubsetChildMode::valueOf).orElse(null),
          SubsetAnalysisViews.SubsetProposalReason.valueOf(proposal.code().name()));
    }

    SubsetAnalysisViews.SubsetTreeRow treeRow(SubsetAnalysis.TreeRow row) {
      // A row without a link gets no link id, link view or lookup of its saved version. Its path,
      // parent path and first path are wrapped as tokens so they can be sent back in a later
      // request.
      UUID linkId = row.link() == null ? null : row.link().id();
      return new SubsetAnalysisViews.SubsetTreeRow(table(row.table()), tokens.wrap(row.path()),
          tokens.wrap(row.parentPath()), row.startTableId(), row.depth(),
          SubsetAnalysisViews.SubsetDirection.valueOf(row.direction()),
          row.link() == null ? null : link(row.link()),
          SubsetAnalysisViews.SubsetTableMode.valueOf(row.tableMode()), row.reached(),
          row.decision() == null ? null : decision(linkId, row.decision()),
          row.proposal() == null ? null : proposal(row.proposal()),
          row.parentSelection() == null ? null
              : SubsetAnalysisViews.SubsetParentSelection.valueOf(row.parentSelection()),
          SubsetAnalysisViews.SubsetRowStop.valueOf(row.stop()), estimate(row.tableEstimate()),
          estimate(row.branchEstimate()), row.expandable(),
          map(row.issueCodes(), SubsetAnalysisViews.SubsetIssueCode::valueOf),
          row.linkStartTableIds(), tokens.wrap(row.firstPath()),
          averageRowDataBytes(row.table().id()));
    }

    /**
     * Here the row's own mode and estimate are mapped, with the same identity and average-byte
     * lookup that tree rows use.
     */
    SubsetAnalysisViews.SubsetTableEstimate tableRow(SubsetAnalysis.TableRow row) {
      return new SubsetAnalysisViews.SubsetTableEstimate(table(row.table()),
          SubsetAnalysisViews.SubsetTableMode.valueOf(row.mode()), row.reached(),
          row.referenceOnly(), row.startTableIds(), estimate(row.estimate()),
          averageRowDataBytes(row.table().id()));
    }

    /** Durchschnittliche Datenbytes je Zeile; {@code null}, wenn unbekannt. */
    private BigDecimal averageRowDataBytes(UUID tableId) {
      // A missing average stays null. Otherwise the double is converted through BigDecimal.valueOf
      // without rounding, unlike the amounts in quantities.
      Double average = analyzed.analysis().averageRowDataBytes(tableId);
      return average == null ? null : BigDecimal.valueOf(average);
    }

    SubsetAnalysisViews.SubsetLinkImpact linkRow(SubsetAnalysis.LinkRow row) {
      // Unlike tree rows, the decision and the proposal are mapped without null checks, so every
      // link row is expected to carry both.
      return new SubsetAnalysisViews.SubsetLinkImpact(link(row.link()),
          row.reachable(), row.startTableIds(), decision(row.link().id(), row.decision()),
          proposal(row.proposal()));
    }

    static SubsetAnalysisViews.SubsetPathStep step(SubsetAnalysis.PathStep step) {
      // The direction is converted by enum name; the table and link ids are passed through.
      return new SubsetAnalysisViews.SubsetPathStep(step.tableId(), step.linkId(),
          SubsetAnalysisViews.SubsetDirection.valueOf(step.direction()));
    }

    SubsetAnalysisViews.SubsetAnalysisIssue issue(SubsetAnalysis.Issue issue) {
      // Code, severity, scope and actions are converted by name, and the issue path is wrapped as
      // a token. Cycle advice and row amounts are optional and stay null when absent.
      return new SubsetAnalysisViews.SubsetAnalysisIssue(issue.id(),
          SubsetAnalysisViews.SubsetIssueCode.valueOf(issue.code()),
          SubsetAnalysisViews.SubsetIssueSeverity.valueOf(issue.severity()),
          SubsetAnalysisViews.SubsetIssueScope.valueOf(issue.scope()),
          issue.tableIds(), issue.links().stream().map(Mapper::link).toList(),
          map(issue.actions(), SubsetAnalysisViews.SubsetIssueAction::valueOf), basis(issue.basis()),
          issue.witness().stream().map(Mapper::step).toList(), tokens.wrap(issue.path()),
          issue.cycle() == null ? null : cycle(issue.cycle()),
          issue.rows() == null ? null : quantity(issue.rows()));
    }

    private static SubsetAnalysisViews.SubsetCycleAdvice cycle(SubsetAnalysis.CycleAdvice advice) {
      // The status, the overall strategy and each link's candidate strategies are all converted by
      // enum name.
      return new SubsetAnalysisViews.SubsetCycleAdvice(SubsetAnalysisViews.SubsetStrategyStatus.valueOf(advice.status()),
          SubsetAnalysisViews.SubsetLoadStrategy.valueOf(advice.strategy()),
          advice.links().stream()
              .map(link -> new SubsetAnalysisViews.SubsetCycleLinkAdvice(link.linkId(),
                  map(link.candidates(), SubsetAnalysisViews.SubsetLoadStrategy::valueOf)))
              .toList());
    }

    /**
     * Names are parsed in order. A name the target enum lacks makes the whole mapping fail with
     * the parser's exception.
     */
    private static <T> List<T> map(List<String> names, Function<String, T> parse) {
      return names.stream().map(parse).toList();
    }
  }
}
