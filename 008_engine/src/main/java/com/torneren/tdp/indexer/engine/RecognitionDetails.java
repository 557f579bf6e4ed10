/*
 * Validates and holds the result of recognising one value type for a column: scores, sample
 * counts, per-subtype formats, recognizer definitions, embedded-value findings and optional row
 * associations across columns. Each nested record checks its own invariants in its compact
 * constructor. The outer constructor then checks the rules that cross records, such as ambiguity
 * staying within tested counts and each row group pointing back to a listed recognizer.
 */
package com.torneren.tdp.indexer.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public record RecognitionDetails(
    String libraryVersion,
    String mainType,
    BigDecimal metadataScore,
    BigDecimal wholeValueScore,
    BigDecimal meanValueScore,
    BigDecimal matchRate,
    Counts counts,
    long ambiguousValues,
    List<Format> formats,
    List<Recognizer> recognizers,
    Embedded embedded,
    RelatedRows relatedRows) {

  /**
   * Builds details without row associations; passing null for relatedRows makes the canonical
   * constructor skip every provenance check.
   */
  public RecognitionDetails(
      String libraryVersion,
      String mainType,
      BigDecimal metadataScore,
      BigDecimal wholeValueScore,
      BigDecimal meanValueScore,
      BigDecimal matchRate,
      Counts counts,
      long ambiguousValues,
      List<Format> formats,
      List<Recognizer> recognizers,
      Embedded embedded) {
    this(
        libraryVersion,
        mainType,
        metadataScore,
        wholeValueScore,
        meanValueScore,
        matchRate,
        counts,
        ambiguousValues,
        formats,
        recognizers,
        embedded,
        null);
  }

  public RecognitionDetails {
    Objects.requireNonNull(libraryVersion);
    Objects.requireNonNull(mainType);
    Objects.requireNonNull(counts);
    // Each score must lie in 0..1 inclusive, checked by the shared score helper.
    score(metadataScore);
    score(wholeValueScore);
    score(meanValueScore);
    score(matchRate);
    // Ambiguous values are a subset of tested values, so with 90 tested, 0..90 is accepted and 91
    // is rejected.
    if (ambiguousValues < 0 || ambiguousValues > counts.tested()) {
      throw new IllegalArgumentException("Invalid ambiguity count");
    }
    // List.copyOf rejects a null list or null element and stores an unmodifiable list, so later
    // changes to the caller's list do not reach this record.
    formats = List.copyOf(formats);
    recognizers = List.copyOf(recognizers);
    // Subtypes among formats and ids among recognizers must each be unique; this also ensures the
    // toMap below never meets a duplicate key, which would otherwise throw IllegalStateException.
    if (formats.stream().map(Format::subtype).distinct().count() != formats.size()
        || recognizers.stream().map(Recognizer::id).distinct().count() != recognizers.size()) {
      throw new IllegalArgumentException("Duplicate recognition alternatives");
    }
    if (relatedRows != null) {
      // Row groups are sized against the same sample as the column counts: each group's sampled
      // count must equal sampledRows, which here must equal counts.sampled.
      if (relatedRows.sampledRows() != counts.sampled()) {
        throw new IllegalArgumentException("Inconsistent row sample");
      }
      var definitions =
          recognizers.stream().collect(Collectors.toMap(Recognizer::id, r -> r));
      for (var group : relatedRows.groups()) {
        var rule = definitions.get(group.recognizerId());
        // A group must name a listed recognizer with the same version and subtype, and every
        // validator id it lists must also be a listed recognizer id.
        if (rule == null
            || !rule.version().equals(group.recognizerVersion())
            || !rule.subtype().equals(group.subtype())
            || !definitions.keySet().containsAll(group.validatorIds())) {
          throw new IllegalArgumentException("Missing row provenance");
        }
      }
    }
  }

  public record Counts(
      long sampled,
      long tested,
      long matched,
      long possible,
      long notMatched,
      long nulls,
      long blanks,
      long truncated,
      long unsupported) {
    public Counts {
      // Counts must be non-negative and add up at two levels, e.g. sampled 100 = tested 90 + nulls
      // 5 + blanks 3 + truncated 1 + unsupported 1, and tested 90 = matched 70 + possible 15 +
      // notMatched 5.
      if (sampled < 0
          || tested < 0
          || matched < 0
          || possible < 0
          || notMatched < 0
          || nulls < 0
          || blanks < 0
          || truncated < 0
          || unsupported < 0
          || tested != matched + possible + notMatched
          || sampled != tested + nulls + blanks + truncated + unsupported) {
        throw new IllegalArgumentException("Inconsistent recognition counts");
      }
    }
  }

  public record Format(
      String subtype,
      BigDecimal score,
      BigDecimal meanValueScore,
      BigDecimal matchRate,
      Counts counts,
      List<String> reasonsFor,
      List<String> reasonsAgainst,
      List<Profile> profiles) {

    public Format(
        String subtype,
        BigDecimal score,
        BigDecimal meanValueScore,
        BigDecimal matchRate,
        Counts counts,
        List<String> reasonsFor,
        List<String> reasonsAgainst) {
      this(
          subtype,
          score,
          meanValueScore,
          matchRate,
          counts,
          reasonsFor,
          reasonsAgainst,
          List.of());
    }

    public Format {
      Objects.requireNonNull(subtype);
      Objects.requireNonNull(counts);
      RecognitionDetails.score(score);
      RecognitionDetails.score(meanValueScore);
      RecognitionDetails.score(matchRate);
      reasonsFor = List.copyOf(reasonsFor);
      reasonsAgainst = List.copyOf(reasonsAgainst);
      profiles = List.copyOf(profiles);
      // Profile names must be distinct, and no profile may claim more matches than the format
      // matched in total.
      if (profiles.stream().map(Profile::profile).distinct().count() != profiles.size()
          || profiles.stream().anyMatch(p -> p.matched() > counts.matched())) {
        throw new IllegalArgumentException("Invalid profile counts");
      }
    }
  }

  public record Profile(String profile, long matched, long exclusive) {
    public Profile {
      Objects.requireNonNull(profile);
      // A profile name is two or three lowercase letters with an optional underscore, capital and
      // three lowercase letters, e.g. "en" or "sr_Latn"; matched is at least 1 and exclusive lies
      // in 0..matched.
      if (!profile.matches("[a-z]{2,3}(_[A-Z][a-z]{3})?")
          || matched < 1
          || exclusive < 0
          || exclusive > matched) {
        throw new IllegalArgumentException("Invalid profile count");
      }
    }
  }

  public record Recognizer(
      String id, String version, String subtype, boolean mainContributor, List<Source> sources) {
    public Recognizer {
      Objects.requireNonNull(id);
      Objects.requireNonNull(version);
      Objects.requireNonNull(subtype);
      sources = List.copyOf(sources);
    }
  }

  public record Source(String id, String url, String license, String revision) {
    public Source {
      Objects.requireNonNull(id);
      Objects.requireNonNull(url);
      Objects.requireNonNull(license);
      Objects.requireNonNull(revision);
    }
  }

  public record Embedded(
      long matchedRows,
      long testedRows,
      BigDecimal score,
      String detectorVersion,
      Long possibleRows,
      Long limitedRows,
      Long matchedOccurrences) {

    public Embedded(
        long matchedRows, long testedRows, BigDecimal score, String detectorVersion) {
      this(matchedRows, testedRows, score, detectorVersion, null, null, null);
    }

    public Embedded {
      if (matchedRows < 0 || testedRows < matchedRows) {
        throw new IllegalArgumentException("Invalid embedded counts");
      }
      // Span counts are either all absent or all present and consistent.
      if ((possibleRows != null
              || limitedRows != null
              || matchedOccurrences != null)
          && (possibleRows == null
              || limitedRows == null
              || matchedOccurrences == null
              || possibleRows < 0
              || possibleRows > testedRows - matchedRows
              || limitedRows < 0
              || limitedRows > testedRows
              || matchedOccurrences < matchedRows)) {
        throw new IllegalArgumentException("Invalid span counts");
      }
      RecognitionDetails.score(score);
      Objects.requireNonNull(detectorVersion);
    }
  }

  public record RelatedRows(
      String detectorVersion, long sampledRows, long limitedRows, List<RowGroup> groups) {
    public RelatedRows {
      Objects.requireNonNull(detectorVersion);
      groups = List.copyOf(groups);
      // Limited rows are a subset of the sample, and every group must report the same sampled
      // count as this container.
      if (sampledRows < 0
          || limitedRows < 0
          || limitedRows > sampledRows
          || groups.stream().anyMatch(g -> g.counts().sampled() != sampledRows)) {
        throw new IllegalArgumentException("Invalid related-row counts");
      }
      // A recognizer may appear in several groups only with different member lists; list equality
      // is order-sensitive, so the same members in another order count as distinct.
      if (groups.stream().map(g -> List.of(g.recognizerId(), g.members())).distinct().count()
          != groups.size()) {
        throw new IllegalArgumentException("Duplicate row associations");
      }
    }
  }

  public record RowGroup(
      String recognizerId,
      String recognizerVersion,
      String mainType,
      String subtype,
      BigDecimal score,
      BigDecimal meanValueScore,
      Counts counts,
      long ambiguousRows,
      List<RowMember> members,
      List<String> reasons,
      List<String> validatorIds) {
    public RowGroup {
      Objects.requireNonNull(recognizerId);
      Objects.requireNonNull(recognizerVersion);
      Objects.requireNonNull(mainType);
      Objects.requireNonNull(subtype);
      Objects.requireNonNull(counts);
      RecognitionDetails.score(score);
      RecognitionDetails.score(meanValueScore);
      members = List.copyOf(members);
      reasons = List.copyOf(reasons);
      validatorIds = List.copyOf(validatorIds);
      // Ambiguous rows come only from matched or possible rows; a group needs at least two
      // members, each with its own column id and role, and validator ids must not repeat.
      if (ambiguousRows < 0
          || ambiguousRows > counts.matched() + counts.possible()
          || members.size() < 2
          || members.stream().map(RowMember::columnId).distinct().count() != members.size()
          || members.stream().map(RowMember::role).distinct().count() != members.size()
          || validatorIds.stream().distinct().count() != validatorIds.size()) {
        throw new IllegalArgumentException("Invalid row association");
      }
    }
  }

  public record RowMember(UUID columnId, long columnVersion, String columnName, String role) {
    public RowMember {
      Objects.requireNonNull(columnId);
      Objects.requireNonNull(columnName);
      Objects.requireNonNull(role);
      // Column names must be non-blank and at most 512 characters; roles start with an uppercase
      // letter followed by up to 49 uppercase letters, digits or underscores, so 1 to 50
      // characters.
      if (columnVersion < 0
          || columnName.isBlank()
          || columnName.length() > 512
          || !role.matches("[A-Z][A-Z0-9_]{0,49}")) {
        throw new IllegalArgumentException("Invalid row member");
      }
    }
  }

  private static void score(BigDecimal value) {
    Objects.requireNonNull(value);
    // compareTo ignores scale, so 1.00 and 0 pass while 1.0001 and -0.01 are rejected.
    if (value.compareTo(BigDecimal.ZERO) < 0 || value.compareTo(BigDecimal.ONE) > 0) {
      throw new IllegalArgumentException("Score must be in 0..1");
    }
  }
}
