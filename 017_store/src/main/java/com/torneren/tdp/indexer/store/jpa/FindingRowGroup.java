/*
 * Stores one related-row group of a recognition as a row with ordered child rows for its column
 * members, reason codes and validators. The group does not store its recognizer codes again; rule
 * and each Validator refer to recognizer rows of the same FindingRecognition. Those rows are found
 * by code in the map that FindingRecognition.of builds. value() turns the references back into
 * ids, and takes the rule's version through code() and definitionVersion(). Child rows receive
 * itemOrder from the list size when added and are loaded eagerly in that order.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.indexer.engine.RecognitionDetails;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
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
import java.util.Objects;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/** One row-correlated recognition group of a finding. */
@Entity(name = "ind_FindingRowGroup")
@Table(name = "ind_finding_row_group")
public class FindingRowGroup {

    /**
     * Generated at object creation; a loaded row's stored id replaces it.
     */
    @Id
    UUID id = UUID.randomUUID();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "finding_id", nullable = false)
    FindingRecognition owner;

    @Column(name = "item_order", nullable = false)
    int itemOrder;

    /**
     * Links to a recognizer row rather than copying its code, so the referenced Recognizer must be
     * persisted with the same recognition.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rule_id", nullable = false)
    FindingRecognition.Recognizer rule;

    @Column(name = "main_type", nullable = false, length = 100)
    String mainType;

    @Column(name = "sub_type", nullable = false, length = 100)
    String subtype;

    @Column(nullable = false)
    BigDecimal score;

    @Column(name = "mean_value_score", nullable = false)
    BigDecimal meanValueScore;

    /**
     * Primitive, so stored as a not-null number.
     */
    @Column(name = "ambiguous_rows", nullable = false)
    long ambiguousRows;

    /**
     * Same column names as the root's counts, stored in this group's own table.
     */
    @Embedded
    FindingRecognition.Counts counts;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<Member> members = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<Reason> reasons = new ArrayList<>();

    /**
     * Each validator row points at a recognizer of the owning recognition, like rule does.
     */
    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @OrderBy("itemOrder ASC")
    List<Validator> validators = new ArrayList<>();

    /** Required by JPA. */
    protected FindingRowGroup() {}

    static FindingRowGroup of(FindingRecognition owner, int order, RecognitionDetails.RowGroup v,
            Map<String, FindingRecognition.Recognizer> definitions) {
        var row = new FindingRowGroup();
        row.owner = owner;
        row.itemOrder = order;
        // A recognizer id missing from definitions throws NullPointerException here, so a group
        // cannot be saved without a rule.
        row.rule = Objects.requireNonNull(definitions.get(v.recognizerId()));
        row.mainType = v.mainType();
        row.subtype = v.subtype();
        row.score = v.score();
        row.meanValueScore = v.meanValueScore();
        row.counts = FindingRecognition.Counts.of(v.counts());
        row.ambiguousRows = v.ambiguousRows();
        // Members and reasons are each numbered from 0 in snapshot order.
        for (var m : v.members()) { row.members.add(Member.of(row, row.members.size(), m)); }
        for (var c : v.reasons()) { row.reasons.add(Reason.of(row, row.reasons.size(), c)); }
        for (var c : v.validatorIds()) {
            // Every validator id must also name a recognizer; an id listed twice gives two
            // Validator rows pointing at the same recognizer.
            row.validators.add(Validator.of(row, row.validators.size(), Objects.requireNonNull(definitions.get(c))));
        }
        return row;
    }

    RecognitionDetails.RowGroup value() {
        // Recognizer id and version come from the referenced rule row; validator ids are read back
        // from each referenced recognizer's code.
        return new RecognitionDetails.RowGroup(rule.code(), rule.definitionVersion(), mainType,
                subtype, score, meanValueScore, counts.value(), ambiguousRows,
                members.stream().map(Member::value).toList(),
                reasons.stream().map(r -> r.code).toList(),
                validators.stream().map(v -> v.definition.code()).toList());
    }

    /** One column member of a row group. */
    @Entity(name = "ind_FindingRowMember")
    @Table(name = "ind_finding_row_member")
    public static class Member {
        @Id UUID id = UUID.randomUUID();
        /**
         * Owning side of FindingRowGroup.members through group_id.
         */
        @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "group_id", nullable = false) FindingRowGroup owner;
        @Column(name = "item_order", nullable = false) int itemOrder;
        /**
         * Identifies the column together with columnVersion; the column name is stored alongside,
         * up to 512 characters.
         */
        @Column(name = "column_id", nullable = false) UUID columnId;
        @Column(name = "column_version", nullable = false) long columnVersion;
        @Column(name = "column_name", nullable = false, length = 512) String columnName;
        @Column(name = "role_code", nullable = false, length = 50) String role;

        /** Required by JPA. */
        protected Member() {}

        static Member of(FindingRowGroup owner, int order, RecognitionDetails.RowMember v) {
            // Copies one member into a row at position order within its group.
            var row = new Member(); row.owner = owner; row.itemOrder = order;
            row.columnId = v.columnId(); row.columnVersion = v.columnVersion();
            row.columnName = v.columnName(); row.role = v.role(); return row;
        }
        RecognitionDetails.RowMember value() {
            return new RecognitionDetails.RowMember(columnId, columnVersion, columnName, role);
        }
    }

    /** One reason of a row group. */
    @Entity(name = "ind_FindingRowReason")
    @Table(name = "ind_finding_row_reason")
    public static class Reason {
        @Id UUID id = UUID.randomUUID();
        @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "group_id", nullable = false) FindingRowGroup owner;
        @Column(name = "item_order", nullable = false) int itemOrder;
        /**
         * Reason code only; FindingRowGroup.value reads it directly, so there is no value() here.
         */
        @Column(nullable = false, length = 100) String code;

        /** Required by JPA. */
        protected Reason() {}
        static Reason of(FindingRowGroup owner, int order, String code) {
            var row = new Reason(); row.owner = owner; row.itemOrder = order; row.code = code; return row;
        }
    }

    /** One validator recognizer of a row group. */
    @Entity(name = "ind_FindingRowValidator")
    @Table(name = "ind_finding_row_validator")
    public static class Validator {
        @Id UUID id = UUID.randomUUID();
        @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "group_id", nullable = false) FindingRowGroup owner;
        @Column(name = "item_order", nullable = false) int itemOrder;
        /**
         * References a recognizer row of the owning recognition through validator_id.
         */
        @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "validator_id", nullable = false)
        FindingRecognition.Recognizer definition;

        /** Required by JPA. */
        protected Validator() {}
        static Validator of(FindingRowGroup owner, int order, FindingRecognition.Recognizer definition) {
            // The definition passed in has already been resolved and checked for null by
            // FindingRowGroup.of.
            var row = new Validator(); row.owner = owner; row.itemOrder = order; row.definition = definition; return row;
        }
    }

}
