/*
 * Builds one check specification per key or link candidate. Each spec copies the candidate's ids
 * and columns and adds this planner's sample spec and every metric constant. Key checks use the
 * key sample. Link checks use the child sample, the parent's table and columns, the candidate's
 * conversions and a full-table parent lookup. The two sample specs are set once in the constructor
 * and shared by every spec built. The list methods keep input order.
 */
package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.indexer.inference.check.KeyCheckSpec;
import com.torneren.tdp.indexer.inference.check.KeyMetric;
import com.torneren.tdp.indexer.inference.check.LinkCheckSpec;
import com.torneren.tdp.indexer.inference.check.LinkMetric;
import com.torneren.tdp.indexer.inference.check.ParentLookup;
import com.torneren.tdp.indexer.inference.check.SampleMethod;
import com.torneren.tdp.indexer.inference.check.SampleSpec;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Turns candidates into check specifications.
 */
public final class CheckPlanner {

    /**
     * Key and child defaults hold the same values but are separate constants, so the constructor
     * can replace either one alone.
     */
    public static final SampleSpec DEFAULT_KEY_SAMPLE =
            new SampleSpec(SampleMethod.ENGINE_SAMPLE, 10_000L, Duration.ofSeconds(60L));
    public static final SampleSpec DEFAULT_CHILD_SAMPLE =
            new SampleSpec(SampleMethod.ENGINE_SAMPLE, 10_000L, Duration.ofSeconds(60L));

    /**
     * Built from every enum constant, so a constant added to KeyMetric or LinkMetric is requested
     * by every planned check.
     */
    private static final List<KeyMetric> KEY_METRICS = List.of(KeyMetric.values());
    private static final List<LinkMetric> LINK_METRICS = List.of(LinkMetric.values());

    private final SampleSpec keySample;
    private final SampleSpec childSample;

    /**
     * Rejects a null sample here, so the spec builders below never pass a null sample on.
     */
    public CheckPlanner(SampleSpec keySample, SampleSpec childSample) {
        this.keySample = Objects.requireNonNull(keySample, "keySample");
        this.childSample = Objects.requireNonNull(childSample, "childSample");
    }

    public static CheckPlanner defaults() {
        return new CheckPlanner(DEFAULT_KEY_SAMPLE, DEFAULT_CHILD_SAMPLE);
    }

    /**
     * The candidate is dereferenced at once, so null throws NullPointerException; the spec reuses
     * the candidate's id, which ties a check to its candidate.
     */
    public KeyCheckSpec keyCheck(KeyCandidate candidate) {
        return new KeyCheckSpec(candidate.id(), candidate.tableId(), candidate.columnIds(),
                keySample, KEY_METRICS);
    }

    /**
     * The parent is read twice, for its table and its columns, so a candidate without a parent
     * fails here with NullPointerException.
     */
    public LinkCheckSpec linkCheck(LinkCandidate candidate) {
        return new LinkCheckSpec(candidate.id(), candidate.childTableId(), candidate.childColumnIds(),
                candidate.parent().tableId(), candidate.parent().columnIds(),
                candidate.conversions(), childSample, ParentLookup.FULL_TABLE, LINK_METRICS);
    }

    /**
     * Maps in order, so result index i belongs to candidates.get(i); an empty list gives an empty,
     * unmodifiable list.
     */
    public List<KeyCheckSpec> keyChecks(List<KeyCandidate> candidates) {
        return candidates.stream().map(this::keyCheck).toList();
    }

    public List<LinkCheckSpec> linkChecks(List<LinkCandidate> candidates) {
        return candidates.stream().map(this::linkCheck).toList();
    }
}
