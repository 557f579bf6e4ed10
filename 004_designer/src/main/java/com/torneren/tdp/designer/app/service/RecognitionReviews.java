/*
 * Records reviewers' verdicts on the recognition evidence an indexer has published for a column,
 * and turns accepted verdicts into inferred classifications. Published state is fetched from the
 * indexer outside any transaction. Review rows are read and written inside Spring transaction
 * templates, one of them read-only. A put checks the client's catalog revision, saves or reuses
 * the review row keyed by main type and scope key, recomputes the classification of each semantic
 * type the change touches, and checks the publication again before commit. Each returned State
 * lists why a saved review may be stale and how it relates to the column's classification.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.indexer.RecognitionEvidence;
import com.torneren.tdp.designer.app.store.DraftEntities;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.RecognitionReview;
import com.torneren.tdp.designer.app.store.RevisionEntity;
import com.torneren.tdp.designer.core.Ids;
import com.torneren.tdp.designer.core.recognition.RecognitionCandidate;

import jakarta.persistence.EntityManager;
import jakarta.persistence.OptimisticLockException;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class RecognitionReviews {
	/**
	 * Verdict sent by a client: revision is the published catalog revision the client saw, and
	 * expectedVersion is the row version it last read, or null when it expects no row yet.
	 */
	public record Input(UUID findingId, String subtype, String status, UUID semanticTypeId, String sensitivity,
			long revision, Long expectedVersion, String note) {
	}

	/**
	 * A review plus its staleness reason codes, the id of the finding now published for its main
	 * type (null if none), and a code for its effect on the column's classification.
	 */
	public record State(RecognitionReview review, List<String> reasons, UUID currentFindingId,
			String classificationEffect) {
	}

	/**
	 * One audited revision of a review row; operation is the Envers revision type name.
	 */
	public record History(long revision, String operation, RecognitionReview review) {
	}

	private final EditorRepositories.RecognitionReviews reviews;
	private final EditorRepositories.Classifications classifications;
	private final EditorRepositories.SemanticTypes types;
	private final IndexerClient indexer;
	private final Clock clock;
	private final EntityManager em;
	/**
	 * Both templates share one transaction manager, and only read is marked read-only.
	 */
	private final TransactionTemplate write, read;

	public RecognitionReviews(EditorRepositories.RecognitionReviews reviews,
			EditorRepositories.Classifications classifications, EditorRepositories.SemanticTypes types,
			IndexerClient indexer, Clock clock, EntityManager em, PlatformTransactionManager transactions) {
		this.reviews = reviews;
		this.classifications = classifications;
		this.types = types;
		this.indexer = indexer;
		this.clock = clock;
		this.em = em;
		write = new TransactionTemplate(transactions);
		read = new TransactionTemplate(transactions);
		read.setReadOnly(true);
	}

	/**
	 * The indexer is queried before the transaction opens, so every review in the list is checked
	 * against evidence from one published generation.
	 */
	public List<State> list(UUID columnId) {
		var source = indexer.sourceOfObject(columnId);
		var publication = indexer.publishedState(source);
		var current = indexer.publishedRecognition(source, columnId, publication.generation());
		return read.execute(status -> {
			var choices = classifications.findByColumnId(columnId);
			return reviews.findByColumnIdOrderByMainTypeAscScopeKeyAsc(columnId).stream()
					.map(review -> state(review, current, choices)).toList();
		});
	}

	/**
	 * A null list, one over 500 entries or one holding a null is refused before the repository
	 * runs; an empty list returns at once without a transaction.
	 */
	public List<RecognitionReview> receipts(List<UUID> columnIds) {
		if (columnIds == null || columnIds.size() > 500 || columnIds.stream().anyMatch(Objects::isNull))
			throw PlanEditor.invalid("At most 500 column IDs are allowed");
		if (columnIds.isEmpty()) return List.of();
		return read.execute(status -> reviews.findByColumnIdIn(columnIds));
	}

	/**
	 * Fails with STATUS_CONFLICT whenever the client's view of the catalog or of the review is out
	 * of date, so the client must reload and resend.
	 */
	public State put(UUID columnId, Input input, String actor) {
		validate(input);
		var source = indexer.sourceOfObject(columnId);
		var publication = indexer.publishedState(source);
		// Example: a client that loaded revision 7 while revision 8 is published is refused here,
		// before any database work.
		if (input.revision() != publication.revision()) throw conflict("The published catalog changed; reload");
		var current = indexer.publishedRecognition(source, columnId, publication.generation());
		var finding = current.byId(input.findingId());
		var candidate = finding == null ? null : select(finding, input.subtype());
		// An inactive column is refused even when its finding still resolves to a candidate.
		if (!current.active() || candidate == null) throw conflict("The selected evidence is no longer current; reload");
		try {
			// The conflict thrown inside the callback is unchecked, so the template rolls back the
			// saved review and classifications when the publication moved during the write.
			return write.execute(status -> {
				var saved = save(columnId, input, actor, candidate, current);
				var latest = indexer.publishedState(source);
				if (!publication.samePublication(latest))
					throw conflict("The published evidence changed; reload");
				return saved;
			});
		} catch (DataIntegrityViolationException | OptimisticLockingFailureException | ConstraintViolationException
				| OptimisticLockException e) {
			// Unique-key races and version clashes between concurrent saves reach the client as
			// the same reload conflict.
			throw conflict("The review could not be saved; reload");
		}
	}

	/**
	 * The flushes need an active transaction, so this runs only inside the write template.
	 */
	private State save(UUID columnId, Input input, String actor, RecognitionCandidate candidate,
			RecognitionEvidence.Current current) {
		// Only a semantic type that exists and has status ACTIVE can be named; a rejection may
		// name one too.
		if (input.semanticTypeId() != null) {
			var type = types.findById(input.semanticTypeId())
					.orElseThrow(() -> new DesignerException("NOT_FOUND", "Semantic type not found"));
			if (!type.getStatus().equals("ACTIVE")) throw PlanEditor.invalid("The semantic type is disabled");
		}
		// The review is matched on the selected candidate's main type and scope key, and findFirst
		// takes the first match in repository order.
		var row = reviews.findByColumnIdOrderByMainTypeAscScopeKeyAsc(columnId).stream()
				.filter(r -> r.getMainType().equals(candidate.mainType())
						&& r.getScopeKey().equals(candidate.scopeKey()))
				.findFirst().orElse(null);
		if (row != null) {
			// A client version newer than the stored one cannot come from a real read, so it is
			// refused even for an identical resend.
			if (input.expectedVersion() != null && input.expectedVersion() > row.getVersion())
				throw conflict("The review changed; reload");
			// An identical resend returns without writing, even with a stale expectedVersion:
			// expected 3 against stored 4 still succeeds when every field and the actor match.
			if (same(row, input, actor, candidate))
				return state(row, current, classifications.findByColumnId(columnId));
			// Otherwise the versions must be equal, so a null expectedVersion against an existing
			// row is a conflict.
			if (!Objects.equals(input.expectedVersion(), row.getVersion()))
				throw conflict("The review changed; reload");
		} else if (input.expectedVersion() != null) throw conflict("The review no longer exists; reload");
		// Collects the previous and the new semantic type, because both classifications may
		// change; a type kept unchanged appears once.
		var affected = new HashSet<UUID>();
		if (row == null) row = new RecognitionReview(Ids.uuidV7(), columnId, candidate);
		else if (row.getSemanticTypeId() != null) affected.add(row.getSemanticTypeId());
		if (input.semanticTypeId() != null) affected.add(input.semanticTypeId());
		row.set(candidate, input.status(), input.semanticTypeId(), input.sensitivity(), input.revision());
		row.decided(actor, clock.instant(), input.note());
		// Only a newly built row is persisted; an existing row is already managed and its changes
		// flush with it.
		if (row.getVersion() == 0 && !em.contains(row)) em.persist(row);
		// Flushing here lets the next query see the saved row and raises constraint or version
		// errors inside the try in put.
		em.flush();
		var all = reviews.findByColumnIdOrderByMainTypeAscScopeKeyAsc(columnId);
		var choices = classifications.findByColumnId(columnId);
		// Each type is decided from the refreshed list of all reviews, so a verdict on one scope
		// can hand the type to another accepted review.
		for (var typeId : affected) apply(columnId, typeId, row, all, choices, actor, input);
		// Writes the classification changes before they are read back for the returned state.
		em.flush();
		return state(row, current, classifications.findByColumnId(columnId));
	}

	/**
	 * Recomputes one semantic type's classification for the column from all of its reviews; action
	 * is the review just saved.
	 */
	private void apply(UUID columnId, UUID typeId, RecognitionReview action, List<RecognitionReview> all,
			List<DraftEntities.Classification> choices, String actor, Input input) {
		// Only the first classification for the type is considered.
		var existing = choices.stream().filter(c -> c.getSemanticTypeId().equals(typeId)).findFirst().orElse(null);
		// Manual classifications are never overridden by reviews.
		if (existing != null && existing.getOrigin().equals("MANUAL")) return;
		// The most recently accepted review for this type wins.
		var winner = all.stream()
				.filter(r -> typeId.equals(r.getSemanticTypeId()) && r.getStatus().equals(ACCEPTED))
				.max(Comparator.comparing((RecognitionReview r) -> r.getDecidedAt())
						.thenComparing(r -> r.getId().toString()))
				.orElse(null);
		// When the winning review is already linked with the same status, sensitivity and
		// revision, nothing is written, so repeat saves leave the classification untouched.
		if (winner != null) {
			if (existing != null && winner.getId().equals(existing.getCandidateReviewId())
					&& existing.getStatus().equals(ACCEPTED)
					&& existing.getSensitivity().equals(winner.getSensitivity())
					&& existing.getBasedOnRevision() == winner.getBasedOnRevision()) return;
			// A missing classification is created as INFERRED, and fromReview then sets the same
			// values along with the review link.
			if (existing == null)
				existing = new DraftEntities.Classification(Ids.uuidV7(), columnId, typeId,
						winner.getSensitivity(), "INFERRED", ACCEPTED, winner.getBasedOnRevision());
			existing.fromReview(winner.getId(), winner.getSensitivity(), ACCEPTED, winner.getBasedOnRevision());
			existing.decided(actor, clock.instant(), input.note());
			classifications.save(existing);
		} else if (existing != null && existing.getCandidateReviewId() != null) {
			// With no accepted review left, a classification that came from a review becomes
			// REJECTED. It stays linked to the saved review only if that review still names this
			// type. A classification never linked to a review is left alone.
			var owner = typeId.equals(action.getSemanticTypeId()) ? action.getId() : null;
			existing.fromReview(owner, existing.getSensitivity(), REJECTED, input.revision());
			existing.decided(actor, clock.instant(), input.note());
			classifications.save(existing);
		}
	}

	/**
	 * Compares a stored review with the currently published evidence and changes nothing.
	 */
	private State state(RecognitionReview row, RecognitionEvidence.Current current,
			List<DraftEntities.Classification> choices) {
		var reasons = new ArrayList<String>();
		var finding = current.byMain(row.getMainType());
		if (!current.active())
			reasons.add("COLUMN_UNAVAILABLE");
		// Checked against the column version of the current evidence even when no finding is
		// published for the main type.
		if (row.getColumnVersion() != current.columnVersion())
			reasons.add("COLUMN_VERSION_CHANGED");
		if (finding == null)
			reasons.add("CANDIDATE_UNAVAILABLE");
		else {
			// select throws INDEXER_UNAVAILABLE when the finding cannot resolve the stored
			// subtype.
			var candidate = select(finding, row.getSubtype());
			if (candidate == null) reasons.add("FORMAT_UNAVAILABLE");
			else if (!row.getFingerprint().equals(candidate.fingerprint())) reasons.add("EVIDENCE_CHANGED");
			if (!row.getDetectorVersion().equals(finding.detectorVersion()))
				reasons.add("DETECTOR_VERSION_CHANGED");
			if (!Objects.equals(row.getLibraryVersion(), finding.libraryVersion()))
				reasons.add("LIBRARY_VERSION_CHANGED");
		}
		// A row written under any other fingerprint scheme is flagged whatever the evidence says.
		if (!row.getFingerprintVersion().equals("tdp-recognition-evidence-v1"))
			reasons.add("FINGERPRINT_VERSION_CHANGED");
		var effect = "NONE";
		if (row.getSemanticTypeId() != null) {
			var choice = choices.stream()
					.filter(c -> c.getSemanticTypeId().equals(row.getSemanticTypeId()))
					.findFirst().orElse(null);
			// MANUAL origin takes precedence over links. Otherwise the effect is APPLIED when this
			// review is the linked one, OTHER_REVIEW_APPLIED when another review is linked, and
			// UNLINKED_CHOICE_KEPT when there is no link. A review without a type, or whose type
			// has no classification, stays NONE.
			if (choice != null) effect = choice.getOrigin().equals("MANUAL") ? "MANUAL_CHOICE_KEPT"
					: (row.getId().equals(choice.getCandidateReviewId()) ? "APPLIED"
							: (choice.getCandidateReviewId() != null ? "OTHER_REVIEW_APPLIED"
									: "UNLINKED_CHOICE_KEPT"));
		}
		return new State(row, List.copyOf(reasons), finding == null ? null : finding.id(), effect);
	}

	/**
	 * Returns the newest audited revisions of the column's reviews first, deleted rows included.
	 */
	public List<History> history(UUID columnId, int limit) {
		return read.execute(status -> {
		// With selectEntitiesOnly false, each result is an array of entity, revision entity and
		// revision type. The limit is clamped, so 0 yields one row and 1000 yields 200.
		@SuppressWarnings("unchecked")
		List<Object[]> rows = AuditReaderFactory.get(em).createQuery()
				.forRevisionsOfEntity(RecognitionReview.class, false, true)
				.add(AuditEntity.property("columnId").eq(columnId))
				.addOrder(AuditEntity.revisionNumber().desc())
				.setMaxResults(Math.clamp(limit, 1, 200)).getResultList();
		return rows.stream().map(r -> new History(((RevisionEntity) r[1]).getId(),
				((RevisionType) r[2]).name(), (RecognitionReview) r[0])).toList();
		});
	}

	/**
	 * Any runtime failure while resolving the subtype is reported as an indexer problem rather
	 * than as invalid client input.
	 */
	private static RecognitionCandidate select(RecognitionEvidence.Finding finding, String subtype) {
		try {
			return finding.select(subtype);
		} catch (RuntimeException e) {
			throw new DesignerException("INDEXER_UNAVAILABLE", "The current recognition response is invalid");
		}
	}

	/**
	 * True only when the stored row already records this exact candidate and verdict by the same
	 * actor; a different actor therefore causes a new write and version.
	 */
	private static boolean same(RecognitionReview row, Input input, String actor, RecognitionCandidate candidate) {
		return row.getFindingId().equals(candidate.findingId()) && row.getRunId().equals(candidate.runId())
				&& row.getFingerprintVersion().equals("tdp-recognition-evidence-v1")
				&& row.getFingerprint().equals(candidate.fingerprint())
				&& row.getColumnVersion() == candidate.columnVersion()
				&& row.getDetectorVersion().equals(candidate.detectorVersion())
				&& Objects.equals(row.getLibraryVersion(), candidate.libraryVersion())
				&& row.getStatus().equals(input.status())
				&& Objects.equals(row.getSemanticTypeId(), input.semanticTypeId())
				&& Objects.equals(row.getSensitivity(), input.sensitivity())
				&& row.getBasedOnRevision() == input.revision()
				&& Objects.equals(row.getNote(), input.note()) && row.getDecidedBy().equals(actor);
	}

	private static final String ACCEPTED = "ACCEPTED", REJECTED = "REJECTED";

	private static void validate(Input input) {
		// String.valueOf lets a null status fail the set test instead of throwing.
		if (input.findingId() == null || !Set.of(ACCEPTED, REJECTED).contains(String.valueOf(input.status())))
			throw PlanEditor.invalid("A finding and verdict are required");
		if (input.subtype() != null && (input.subtype().isBlank() || input.subtype().length() > 100))
			throw PlanEditor.invalid("Invalid format code");
		if (input.revision() < 0 || input.expectedVersion() != null && input.expectedVersion() < 0)
			throw PlanEditor.invalid("Versions must be 0 or more");
		if (input.note() != null && input.note().length() > 5000)
			throw PlanEditor.invalid("The note is too long");
		// A rejection may omit the semantic type.
		if (input.status().equals(ACCEPTED) && input.semanticTypeId() == null)
			throw PlanEditor.invalid("An accepted assignment needs a semantic type");
		// Sensitivity goes with a semantic type: it must be absent without one, and a listed
		// sensitivity with one.
		if (input.semanticTypeId() == null && input.sensitivity() != null
				|| input.semanticTypeId() != null
						&& !SharedDecisions.SENSITIVITIES.contains(String.valueOf(input.sensitivity())))
			throw PlanEditor.invalid("A semantic type needs a valid sensitivity");
	}

	/**
	 * All conflicts share the STATUS_CONFLICT code and differ only in their message.
	 */
	private static DesignerException conflict(String message) {
		return new DesignerException("STATUS_CONFLICT", message);
	}
}
