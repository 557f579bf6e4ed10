/*
 * Copies a RecognitionDetails snapshot into a root row and ordered child rows, and rebuilds the
 * same value from them. The static of factories do the writing: each child row gets its owner and
 * an itemOrder taken from the parent list's size at the moment it is added. The collections are
 * read back sorted by that itemOrder, so every list keeps its order over a round trip. The
 * optional embedded and related-row sections are flattened into nullable columns on the root row,
 * and value() decides from a single column each whether to rebuild them. All child collections
 * cascade from the root and are fetched eagerly by subselect.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.indexer.engine.RecognitionDetails;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/** JPA representation of a finding's recognition result. */
@Entity(name = "ind_FindingRecognition")
@Table(name = "ind_finding_recognition")
public class FindingRecognition {

    /**
     * Primary key is the owning finding's identifier, assigned in of from findingId with no
     * generator, so at most one recognition row exists per finding.
     */
    @Id
    UUID id;

    @Column(name = "library_version", nullable = false, length = 50)
    String libraryVersion;

    @Column(name = "main_type", nullable = false, length = 100)
    String mainType;

    @Column(name = "metadata_score", nullable = false)
    BigDecimal metadataScore;

    @Column(name = "whole_value_score", nullable = false)
    BigDecimal wholeValueScore;

    /**
     * The seven embedded* columns are all set together from value.embedded(), or all left null
     * when it is absent; value() looks only at embeddedMatchedRows to decide whether the section
     * exists.
     */
    @Column(name = "embedded_matched_rows")
    Long embeddedMatchedRows;

    @Column(name = "embedded_tested_rows")
    Long embeddedTestedRows;

    @Column(name = "embedded_score")
    BigDecimal embeddedScore;

    @Column(name = "embedded_detector_version", length = 50)
    String embeddedDetectorVersion;

    @Column(name = "embedded_possible_rows")
    Long embeddedPossibleRows;

    @Column(name = "embedded_limited_rows")
    Long embeddedLimitedRows;

    @Column(name = "embedded_matched_occurrences")
    Long embeddedMatchedOccurrences;

    /**
     * The three row* columns are filled only when the snapshot has related rows; value() treats a
     * null rowDetectorVersion as "no related rows" and then ignores relatedGroups.
     */
    @Column(name = "row_detector_version", length = 50)
    String rowDetectorVersion;

    @Column(name = "row_sampled_rows")
    Long rowSampledRows;

    @Column(name = "row_limited_rows")
    Long rowLimitedRows;

    @Column(name = "mean_value_score", nullable = false)
    BigDecimal meanValueScore;

    @Column(name = "match_rate", nullable = false)
    BigDecimal matchRate;

    @Column(name = "ambiguous_values", nullable = false)
    long ambiguousValues;

    /**
     * The nine counts are stored as extra columns of this same table, not in a child table.
     */
    @Embedded
    Counts counts;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<Format> formats = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<Recognizer> recognizers = new ArrayList<>();

    /**
     * Groups point at recognizer rows of this same recognition (their rule and validators), so
     * they depend on the recognizers list being persisted alongside.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<FindingRowGroup> relatedGroups = new ArrayList<>();

    /** Required by JPA. */
    protected FindingRecognition() {}

    /** Returns the owning finding identifier. */
    public UUID id() {
        return id;
    }

    /**
     * Creates JPA rows from a recognition snapshot.
     *
     * @param findingId owning finding identifier.
     * @param value complete recognition snapshot.
     * @return normalized JPA snapshot rows.
     */
    public static FindingRecognition of(UUID findingId, RecognitionDetails value) {
        var row = new FindingRecognition();
        row.id = findingId;
        row.libraryVersion = value.libraryVersion();
        row.mainType = value.mainType();
        row.metadataScore = value.metadataScore();
        row.wholeValueScore = value.wholeValueScore();
        row.meanValueScore = value.meanValueScore();
        row.matchRate = value.matchRate();
        // With no embedded section the embedded columns stay null, which value() later reads back
        // as a null embedded part.
        if (value.embedded() != null) {
            row.embeddedMatchedRows = value.embedded().matchedRows();
            row.embeddedTestedRows = value.embedded().testedRows();
            row.embeddedScore = value.embedded().score();
            row.embeddedDetectorVersion = value.embedded().detectorVersion();
            row.embeddedPossibleRows = value.embedded().possibleRows();
            row.embeddedLimitedRows = value.embedded().limitedRows();
            row.embeddedMatchedOccurrences = value.embedded().matchedOccurrences();
        }
        row.ambiguousValues = value.ambiguousValues();
        // Counts.of dereferences its argument, so a snapshot with null counts fails here with
        // NullPointerException.
        row.counts = Counts.of(value.counts());
        for (var format : value.formats()) {
            // Using the current list size as the order numbers the items 0, 1, 2 in snapshot
            // order; for three formats the rows get itemOrder 0, 1 and 2.
            row.formats.add(Format.of(row, row.formats.size(), format));
        }
        // Recognizers must be built before the row groups below, because the groups resolve their
        // rule and validators from this list.
        for (var recognizer : value.recognizers()) {
            row.recognizers.add(Recognizer.of(row, row.recognizers.size(), recognizer));
        }
        // Without related rows the three row* columns stay null and no groups are built, so
        // value() later returns null for that part.
        if (value.relatedRows() != null) {
            row.rowDetectorVersion = value.relatedRows().detectorVersion();
            row.rowSampledRows = value.relatedRows().sampledRows();
            row.rowLimitedRows = value.relatedRows().limitedRows();
            // Keys recognizers by their stored code (the snapshot's recognizer id);
            // Collectors.toMap throws IllegalStateException if two recognizers share a code.
            Map<String, Recognizer> definitions = row.recognizers.stream().collect(
                    Collectors.toMap(r -> r.code, r -> r));
            for (var group : value.relatedRows().groups()) {
                // Each group looks up its rule and validator recognizers in definitions, so a
                // group naming an id absent from the recognizers fails there.
                row.relatedGroups.add(FindingRowGroup.of(row, row.relatedGroups.size(), group, definitions));
            }
        }
        return row;
    }

    /** Re-materializes the API value from normalized relational rows. */
    public RecognitionDetails value() {
        // The child lists come back in itemOrder order; embedded is rebuilt only when
        // embeddedMatchedRows is non-null and related rows only when rowDetectorVersion is
        // non-null.
        return new RecognitionDetails(
                libraryVersion,
                mainType,
                metadataScore,
                wholeValueScore,
                meanValueScore,
                matchRate,
                counts.value(),
                ambiguousValues,
                formats.stream().map(Format::value).toList(),
                recognizers.stream().map(Recognizer::value).toList(),
                embeddedMatchedRows == null ? null : new RecognitionDetails.Embedded(
                        embeddedMatchedRows, embeddedTestedRows,
                        embeddedScore, embeddedDetectorVersion, embeddedPossibleRows,
                        embeddedLimitedRows, embeddedMatchedOccurrences),
                rowDetectorVersion == null ? null : new RecognitionDetails.RelatedRows(
                        rowDetectorVersion, rowSampledRows, rowLimitedRows, relatedGroups.stream()
                                .map(FindingRowGroup::value).toList()));
    }

    /** Value counts embedded in a finding, format or row group. */
    @Embeddable
    public static class Counts {

        /**
         * All counts are primitive longs in not-null columns; the same column names are reused
         * wherever Counts is embedded, which works because the root, Format and FindingRowGroup
         * each map to their own table.
         */
        @Column(name = "sampled_count", nullable = false)
        long sampled;

        @Column(name = "tested_count", nullable = false)
        long tested;

        @Column(name = "matched_count", nullable = false)
        long matched;

        @Column(name = "possible_count", nullable = false)
        long possible;

        @Column(name = "not_matched_count", nullable = false)
        long notMatched;

        @Column(name = "null_count", nullable = false)
        long nulls;

        @Column(name = "blank_count", nullable = false)
        long blanks;

        @Column(name = "truncated_count", nullable = false)
        long truncated;

        @Column(name = "unsupported_count", nullable = false)
        long unsupported;

        /** Required by JPA. */
        protected Counts() {}

        /**
         * Plain field-by-field copy; a null argument throws NullPointerException.
         */
        static Counts of(RecognitionDetails.Counts c) {
            var row = new Counts();
            row.sampled = c.sampled();
            row.tested = c.tested();
            row.matched = c.matched();
            row.possible = c.possible();
            row.notMatched = c.notMatched();
            row.nulls = c.nulls();
            row.blanks = c.blanks();
            row.truncated = c.truncated();
            row.unsupported = c.unsupported();
            return row;
        }

        RecognitionDetails.Counts value() {
            // Arguments are positional, so this order must match the RecognitionDetails.Counts
            // constructor.
            return new RecognitionDetails.Counts(
                    sampled, tested, matched, possible, notMatched, nulls, blanks, truncated,
                    unsupported);
        }
    }

    /** Detected subtype and its ordered reasoning. */
    @Entity(name = "ind_FindingFormat")
    @Table(name = "ind_finding_format")
    public static class Format {

        /**
         * The id is generated when the object is created rather than by the database; when JPA
         * loads a row, the stored id replaces it.
         */
        @Id
        UUID id = UUID.randomUUID();

        /**
         * Owning side of the formats relation: finding_id is written from this field, so of must
         * set it for the row to be linked.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "finding_id", nullable = false)
        FindingRecognition owner;

        /**
         * Position in the parent's formats list, counted from 0 in of.
         */
        @Column(name = "item_order", nullable = false)
        int itemOrder;

        @Column(name = "sub_type", nullable = false, length = 100)
        String subtype;

        @Column(nullable = false)
        BigDecimal score;

        @Column(name = "mean_value_score", nullable = false)
        BigDecimal meanValueScore;

        @Column(name = "match_rate", nullable = false)
        BigDecimal matchRate;

        @Embedded
        Counts counts;

        /**
         * Supporting and opposing reason codes share one table and one itemOrder sequence, told
         * apart by Reason.supports.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<Reason> reasons = new ArrayList<>();

        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<Profile> profiles = new ArrayList<>();

        /** Required by JPA. */
        protected Format() {}

        static Format of(FindingRecognition owner, int order, RecognitionDetails.Format value) {
            var row = new Format();
            row.owner = owner;
            row.itemOrder = order;
            row.subtype = value.subtype();
            row.score = value.score();
            row.meanValueScore = value.meanValueScore();
            row.matchRate = value.matchRate();
            row.counts = Counts.of(value.counts());
            // Supporting codes are added first, then opposing ones, continuing the same counter:
            // with two "for" codes and one "against", itemOrder is 0 and 1 with supports true,
            // then 2 with supports false.
            for (var code : value.reasonsFor()) {
                row.reasons.add(Reason.of(row, row.reasons.size(), true, code));
            }
            for (var code : value.reasonsAgainst()) {
                row.reasons.add(Reason.of(row, row.reasons.size(), false, code));
            }
            for (var profile : value.profiles()) {
                // Profiles are numbered independently of reasons, starting again at 0.
                row.profiles.add(Profile.of(row, row.profiles.size(), profile));
            }
            return row;
        }

        RecognitionDetails.Format value() {
            // Splits the single reasons list back into the for and against lists by supports, each
            // keeping its original relative order.
            return new RecognitionDetails.Format(subtype, score, meanValueScore, matchRate,
                    counts.value(),
                    reasons.stream().filter(r -> r.supports).map(r -> r.code).toList(),
                    reasons.stream().filter(r -> !r.supports).map(r -> r.code).toList(),
                    profiles.stream().map(Profile::value).toList());
        }
    }

    /** One profile component of a format score. */
    @Entity(name = "ind_FindingFormatProfile")
    @Table(name = "ind_finding_format_profile")
    public static class Profile {

        @Id
        UUID id = UUID.randomUUID();

        /**
         * Owning side of Format.profiles; format_id comes from this field.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "format_id", nullable = false)
        Format owner;

        @Column(name = "item_order", nullable = false)
        int itemOrder;

        /**
         * The profile name column holds at most 20 characters.
         */
        @Column(nullable = false, length = 20)
        String profile;

        @Column(name = "matched_count", nullable = false)
        long matched;

        @Column(name = "exclusive_count", nullable = false)
        long exclusive;

        /** Required by JPA. */
        protected Profile() {}

        static Profile of(Format owner, int order, RecognitionDetails.Profile value) {
            // Copies one profile into a row positioned at order in its format.
            var row = new Profile();
            row.owner = owner;
            row.itemOrder = order;
            row.profile = value.profile();
            row.matched = value.matched();
            row.exclusive = value.exclusive();
            return row;
        }

        RecognitionDetails.Profile value() {
            return new RecognitionDetails.Profile(profile, matched, exclusive);
        }
    }

    /** One supporting or discounting reason. */
    @Entity(name = "ind_FindingFormatReason")
    @Table(name = "ind_finding_format_reason")
    public static class Reason {

        @Id
        UUID id = UUID.randomUUID();

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "format_id", nullable = false)
        Format owner;

        @Column(name = "item_order", nullable = false)
        int itemOrder;

        /**
         * True for codes from reasonsFor, false for codes from reasonsAgainst.
         */
        @Column(nullable = false)
        boolean supports;

        @Column(nullable = false, length = 100)
        String code;

        /** Required by JPA. */
        protected Reason() {}

        /**
         * Reason has no value(); Format.value reads code and supports directly.
         */
        static Reason of(Format owner, int order, boolean supports, String code) {
            var row = new Reason();
            row.owner = owner;
            row.itemOrder = order;
            row.supports = supports;
            row.code = code;
            return row;
        }
    }

    /** Contributing recognizer and its sources. */
    @Entity(name = "ind_FindingRecognizer")
    @Table(name = "ind_finding_recognizer")
    public static class Recognizer {

        @Id
        UUID id = UUID.randomUUID();

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "finding_id", nullable = false)
        FindingRecognition owner;

        @Column(name = "item_order", nullable = false)
        int itemOrder;

        /**
         * Holds the snapshot's recognizer id; FindingRecognition.of keys its definitions map by
         * this field.
         */
        @Column(nullable = false, length = 100)
        String code;

        @Column(nullable = false, length = 50)
        String version;

        @Column(name = "sub_type", nullable = false, length = 100)
        String subtype;

        @Column(name = "main_contributor", nullable = false)
        boolean mainContributor;

        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<Source> sources = new ArrayList<>();

        /** Required by JPA. */
        protected Recognizer() {}

        /** Returns the recognizer code. */
        public String code() {
            // Used by FindingRowGroup.value to turn rule and validator references back into
            // recognizer ids.
            return code;
        }

        /** Returns the recognizer version. */
        public String definitionVersion() {
            // Returns the stored version column; FindingRowGroup.value uses it as the group's
            // recognizer version.
            return version;
        }

        static Recognizer of(FindingRecognition owner, int order,
                RecognitionDetails.Recognizer value) {
            var row = new Recognizer();
            row.owner = owner;
            row.itemOrder = order;
            // The snapshot's id is stored under the column name code.
            row.code = value.id();
            row.version = value.version();
            row.subtype = value.subtype();
            row.mainContributor = value.mainContributor();
            // Sources are numbered from 0 within each recognizer.
            for (var source : value.sources()) {
                row.sources.add(Source.of(row, row.sources.size(), source));
            }
            return row;
        }

        RecognitionDetails.Recognizer value() {
            return new RecognitionDetails.Recognizer(code, version, subtype, mainContributor,
                    sources.stream().map(Source::value).toList());
        }
    }

    /** Source, license and revision for one contributor. */
    @Entity(name = "ind_FindingRecognizerSource")
    @Table(name = "ind_finding_rec_source")
    public static class Source {

        @Id
        UUID id = UUID.randomUUID();

        /**
         * Owning side of Recognizer.sources; recognizer_id comes from this field.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "recognizer_id", nullable = false)
        Recognizer owner;

        @Column(name = "item_order", nullable = false)
        int itemOrder;

        @Column(nullable = false, length = 100)
        String code;

        /**
         * The url column is capped at 2000 characters, while license and revision are declared
         * with Integer.MAX_VALUE length.
         */
        @Column(nullable = false, length = 2000)
        String url;

        @Column(nullable = false, length = Integer.MAX_VALUE)
        String license;

        @Column(nullable = false, length = Integer.MAX_VALUE)
        String revision;

        /** Required by JPA. */
        protected Source() {}

        static Source of(Recognizer owner, int order, RecognitionDetails.Source value) {
            var row = new Source();
            row.owner = owner;
            row.itemOrder = order;
            // The snapshot's source id is stored as code and returned as the id in value().
            row.code = value.id();
            row.url = value.url();
            row.license = value.license();
            row.revision = value.revision();
            return row;
        }

        RecognitionDetails.Source value() {
            return new RecognitionDetails.Source(code, url, license, revision);
        }
    }

}
