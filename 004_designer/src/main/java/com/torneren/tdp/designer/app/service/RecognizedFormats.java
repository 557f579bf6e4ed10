/*
 * Chooses, for each recognized column type, the source format that data generators should follow,
 * combining the indexer's ranked formats with reviewers' format verdicts. Findings are first
 * narrowed to domains that a built-in generator or a catalog algorithm can consume. Reviews for
 * the remaining columns are read in one read-only transaction and applied to the snapshot's source
 * facts. Rejected subtypes are removed, and an accepted subtype takes precedence over the
 * indexer's ordering.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.indexer.RecognitionEvidence;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.app.store.IdBatches;
import com.torneren.tdp.designer.app.store.RecognitionReview;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.Algorithm;
import com.torneren.tdp.designer.core.rules.SourceFollowing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class RecognizedFormats {
	/**
	 * FORMAT_SCOPE is the scope-key prefix of reviews that judge a format subtype rather than a
	 * main type.
	 */
	private static final String ACCEPTED = "ACCEPTED", REJECTED = "REJECTED", FORMAT_SCOPE = "FORMAT:";
	private final EditorRepositories.RecognitionReviews reviews;
	private final TransactionTemplate read;

	public RecognizedFormats(EditorRepositories.RecognitionReviews reviews,
			PlatformTransactionManager transactions) {
		this.reviews = reviews;
		read = new TransactionTemplate(transactions);
		read.setReadOnly(true);
	}

	/**
	 * Domain codes derived from the source main types of the built-in generator algorithms.
	 */
	static Set<String> domains() {
		return BuiltInGenerators.registry().capabilities(GeneratorAlgorithm.class).stream()
				.flatMap(generator -> ((GeneratorAlgorithm<?, ?>) generator).sourceMainTypes().stream())
				.map(RecognitionEvidence::domainCode)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Sorted union with the main types named by catalog algorithm formats; a format without a main
	 * type adds nothing.
	 */
	static Set<String> domains(Collection<Algorithm> catalog) {
		TreeSet<String> out = new TreeSet<>(domains());
		for (var algorithm : catalog)
			for (var fit : algorithm.formats())
				if (fit.mainType() != null) out.add(RecognitionEvidence.domainCode(fit.mainType()));
		return out;
	}

	/**
	 * Findings whose domain no generator or algorithm handles are dropped before reviews apply.
	 */
	SourceFacts load(SourceSnapshot snapshot, Collection<Algorithm> catalog) {
		var domains = domains(catalog);
		var types = snapshot.recognizedFindings().stream()
				.filter(finding -> domains.contains(finding.domainCode()))
				.map(SourceSnapshot.RecognizedFinding::type).toList();
		return applyReviews(snapshot.facts(), types);
	}

	private SourceFacts applyReviews(SourceFacts facts, List<IndexerClient.RecognizedType> types) {
		// With no findings left, the facts come back unchanged and no transaction is opened.
		if (types.isEmpty()) return facts;
		var columns = types.stream().map(IndexerClient.RecognizedType::columnId)
				.collect(Collectors.toSet());
		// A null result from the template is treated as no reviews.
		var decided = read.execute(status -> IdBatches.read(
				columns, reviews::findByColumnIdIn));
		return facts.withRecognized(recognized(types, decided == null ? List.of() : decided));
	}

	static Map<UUID, List<SourceFollowing.Recognized>> recognized(List<IndexerClient.RecognizedType> types,
			List<RecognitionReview> decided) {
		// Only format-scope reviews that carry a subtype count; main-type reviews are ignored.
		var reviewsByColumn = decided.stream()
				.filter(r -> r.getScopeKey().startsWith(FORMAT_SCOPE) && r.getSubtype() != null)
				.collect(Collectors.groupingBy(RecognitionReview::getColumnId));
		var out = new HashMap<UUID, List<SourceFollowing.Recognized>>();
		for (var type : types) {
			var accepted = new ArrayList<String>();
			var rejected = new HashSet<String>();
			// Sorting by scope key fixes the order of accepted subtypes, which decides the
			// fallback choice below.
			reviewsByColumn.getOrDefault(type.columnId(), List.of()).stream()
					.filter(r -> r.getMainType().equals(type.mainType()))
					.sorted(Comparator.comparing(RecognitionReview::getScopeKey))
					.forEach(review -> {
						if (ACCEPTED.equals(review.getStatus())) accepted.add(review.getSubtype());
						else if (REJECTED.equals(review.getStatus())) rejected.add(review.getSubtype());
					});
			// Rejected formats are dropped; an accepted one is preferred over the indexer's first choice.
			var usable = type.formats().stream().filter(format -> !rejected.contains(format.subtype())).toList();
			// Example: formats [A, B, C] with A rejected and C accepted give usable [B, C] and
			// subtype C. With only D accepted, D is chosen although the indexer did not offer it.
			// With no verdicts A is chosen, and with every format rejected and none accepted the
			// subtype is null.
			var subtype = usable.stream().map(IndexerClient.RecognizedFormat::subtype)
					.filter(accepted::contains).findFirst().orElse(accepted.isEmpty()
							? (usable.isEmpty() ? null : usable.getFirst().subtype())
							: accepted.getFirst());
			// Profiles come from the chosen format if it has any, else from the first usable
			// format with profiles, else empty; in the D example they come from the first of B and
			// C that has profiles.
			var profiles = usable.stream().filter(format -> format.subtype().equals(subtype))
					.map(IndexerClient.RecognizedFormat::profiles).filter(found -> !found.isEmpty())
					.findFirst().orElseGet(() -> usable.stream()
							.map(IndexerClient.RecognizedFormat::profiles)
							.filter(found -> !found.isEmpty()).findFirst().orElse(List.of()));
			// A column may collect several entries, one for each recognized main type, and each
			// keeps the indexer's score.
			out.computeIfAbsent(type.columnId(), ignored -> new ArrayList<>())
					.add(new SourceFollowing.Recognized(new SourceFormat(type.mainType(), subtype, profiles),
							type.score()));
		}
		return out;
	}

}
