/*
 * Pages published detector findings for one source at a fixed audit revision and facts generation.
 * read first fetches a window of up to 16000 active column ids after the cursor. It then runs one
 * SQL query that takes each column's newest sampled null-count run, keeps that run's findings
 * whose column and row-group shapes still match the catalog, and filters them by score, main type
 * or digits reason. formats then loads subtypes and profiles in batches for findings with a main
 * type, and the page carries a column and domain keyset cursor for the next call.
 */
package com.torneren.tdp.indexer.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads the finding table and its outcomes as one published list page. */
@Service
@Transactional(readOnly = true)
public class PublishedFindings {
    /** Active columns looked at by one page query. */
    private static final int COLUMNS_PER_PAGE = 16000;

    /** Finding ids bound into one format query. */
    private static final int FORMAT_IDS_PER_QUERY = 500;

    /** Audit row condition for an active object visible at {@code :rev}; {@code %1$s} is the table alias. */
    private static final String ACTIVE_AT_REV = "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev"
            + " and (%1$s.revend > :rev or %1$s.revend is null)";

    /**
     * Named-parameter wrapper over the injected JdbcTemplate; read declares a local SQL string
     * with the same name, so its main query goes through this.sql.
     */
    private final NamedParameterJdbcTemplate sql;
    private final CatalogDialect dialect;

    PublishedFindings(JdbcTemplate sql, CatalogDialect dialect) {
        this.sql = new NamedParameterJdbcTemplate(sql);
        this.dialect = dialect;
    }

    public record Profile(String profile, long matched, long exclusive) {}
    /**
     * The compact constructor stores an unmodifiable copy of profiles, so later changes to a
     * builder's list do not reach a built Format.
     */
    public record Format(String subtype, double score, List<Profile> profiles) {
        public Format { profiles = List.copyOf(profiles); }
    }
    public record Finding(UUID id, UUID columnId, long columnVersion, UUID runId, String domainCode,
            String detectorVersion, double score, String mainType, boolean valuesWithoutDigits, List<Format> formats) {}
    /**
     * Both cursor fields null means no more pages; a column with a null domain means the next call
     * starts strictly after that column; both set means it resumes inside that column after that
     * domain.
     */
    public record FindingPage(List<Finding> findings, UUID nextColumnId, String nextDomainCode) {}
    private record FindingRow(
            UUID id, UUID columnId, long columnVersion, UUID runId, String domainCode, String detectorVersion,
            double score, String mainType, boolean valuesWithoutDigits) {
        Finding finding(List<Format> formats) {
            return new Finding(id, columnId, columnVersion, runId, domainCode, detectorVersion, score, mainType,
                    valuesWithoutDigits, formats);
        }
    }

    /**
     * Finds a page of findings decided from the latest row profile of each column.
     *
     * @param afterColumnId keyset cursor to the active column after the previous page
     * @param afterDomainCode together with {@code afterColumnId}, domain order cursor to the finding after the previous page
     * @param limit maximum finding rows
     * @return findings whose scans fit the published generation
     */
    public FindingPage read(UUID sourceId, SourceFactsPublications.Basis basis, UUID afterColumnId,
            String afterDomainCode, int limit) {
        // A domain cursor is only compared within its cursor column, so it cannot stand alone.
        if (afterColumnId == null && afterDomainCode != null) {
            throw new StoreException("INVALID_REQUEST", "A domain cursor needs a column");
        }
        if (basis.revision() == 0) return new FindingPage(List.of(), null, null);
        // limit is bound plus one so that an extra row shows another finding page exists, without
        // a count query.
        var parameters = new MapSqlParameterSource()
                .addValue("source", dialect.id(sourceId))
                .addValue("rev", basis.revision())
                .addValue("generation", basis.generation())
                .addValue("limit", limit + 1);
        // With a domain cursor the cursor column is read again (>=) because it may hold findings
        // past that domain; without one that column is finished, so only later ids qualify.
        String afterColumn = afterColumnId == null ? ""
                : afterDomainCode == null ? "and a.id > :afterColumn" : "and a.id >= :afterColumn";
        if (afterColumnId != null) parameters.addValue("afterColumn", dialect.id(afterColumnId));
        if (afterDomainCode != null) parameters.addValue("afterDomain", afterDomainCode);
        // Fetches one id more than COLUMNS_PER_PAGE; the surplus id only signals that active
        // columns remain beyond this window.
        List<UUID> window = sql.query("""
                select a.id from ind_db_object_aud a
                where a.source_id = :source and a.kind = 'COLUMN' and %s %s
                order by a.id fetch first :lookahead rows only
                """.formatted(ACTIVE_AT_REV.formatted("a"), afterColumn),
                parameters.addValue("lookahead", COLUMNS_PER_PAGE + 1),
                (row, i) -> CatalogDialect.uuid(row, "id"));
        if (window.isEmpty()) return new FindingPage(List.of(), null, null);
        // Upper bound of the window: with 16001 ids it is the 16000th, with 7 ids the seventh, so
        // the main query never scans more than COLUMNS_PER_PAGE columns.
        UUID lastColumn = window.get(Math.min(window.size(), COLUMNS_PER_PAGE) - 1);
        parameters.addValue("lastColumn", dialect.id(lastColumn));
        // For dialects other than PostgreSQL the reason value is read through dbms_lob.substr,
        // taking its first 32 characters, so it can be compared with a string literal.
        String digitsReason = dialect == CatalogDialect.POSTGRESQL
                ? "e.v_value" : "dbms_lob.substr(e.v_value, 32, 1)";
        // Per column, the query takes the newest SAMPLE NULL_COUNT run within the published
        // generation (facts generation, then run sequence). It keeps only that run's findings
        // whose column shape still matches, and whose row-group members all name active,
        // shape-matching columns with the same parent and name, the first member being the
        // finding's own column. A finding then stays if it scores at least 0.8, or at least 0.5
        // while ranking first in its column, or has a main type or a values-without-digits reason;
        // scores 0.7 and 0.6 on one column keep only the 0.7.
        String sql = """
                with active_columns as (
                    select a.id, a.rev, a.version, a.parent_id, a.name
                    from ind_db_object_aud a where a.source_id = :source and a.kind = 'COLUMN'
                    and %s %s and a.id <= :lastColumn
                ), latest_profile as (
                    select a.id as column_id, m.run_id,
                           row_number() over (partition by a.id order by r.facts_generation desc, r.run_seq desc) as rn
                    from active_columns a
                    join ind_measurement m on m.object_id = a.id
                    join ind_scan_run r on r.id = m.run_id
                    where m.metric = 'NULL_COUNT' and m.method = 'SAMPLE'
                    and r.facts_generation <= :generation
                ), eligible as (
                select f.id, f.column_id, f.column_version, f.run_id, f.domain_code,
                       f.detector_version, f.score, recognition.main_type,
                       case when f.domain_code in ('iban', 'phone_number', 'payment_card_number', 'national_id') and exists (
                           select 1 from ind_v_reasons_against e
                           where e.owner_id = f.reasons_value_id and %s = 'VALUES_WITHOUT_DIGITS'
                       ) then 1 else 0 end as values_without_digits
                from latest_profile p
                join ind_finding f on f.column_id = p.column_id and f.run_id = p.run_id
                join active_columns a on a.id = f.column_id and %s
                left join ind_finding_recognition recognition on recognition.id = f.id
                where p.rn = 1
                and not exists (
                    select 1 from ind_finding_row_group rg
                    join ind_finding_row_member rm on rm.group_id = rg.id
                    left join ind_db_object_aud rc on rc.id = rm.column_id
                      and rc.source_id = :source and rc.kind = 'COLUMN' and %s
                    where rg.finding_id = f.id and (
                        rc.id is null or case when %s then 0 else 1 end = 1 or rc.parent_id <> a.parent_id
                        or rc.name <> rm.column_name or (rm.item_order = 0 and rm.column_id <> f.column_id)
                    )
                )
                ), ranked as (
                    select eligible.*, row_number() over (
                        partition by column_id order by score desc, domain_code) as score_rank
                    from eligible
                )
                select * from ranked
                where (score >= 0.8 or (score >= 0.5 and score_rank = 1)
                    or main_type is not null or values_without_digits = 1) %s
                order by column_id, domain_code fetch first :limit rows only
                """.formatted(ACTIVE_AT_REV.formatted("a"), afterColumn, digitsReason,
                PublishedProfileShape.matches(dialect, "a", "f.column_version"),
                ACTIVE_AT_REV.formatted("rc"),
                PublishedProfileShape.matches(dialect, "rc", "rm.column_version"),
                afterDomainCode == null ? "" : "and (column_id > :afterColumn or domain_code > :afterDomain)");
        // Returns up to limit + 1 rows in column then domain order, matching the keyset cursor.
        List<FindingRow> rows = this.sql.query(sql, parameters,
                (row, i) -> new FindingRow(CatalogDialect.uuid(row, "id"), CatalogDialect.uuid(row, "column_id"),
                        row.getLong("column_version"), CatalogDialect.uuid(row, "run_id"), row.getString("domain_code"),
                        row.getString("detector_version"), row.getDouble("score"), row.getString("main_type"),
                        row.getInt("values_without_digits") == 1));
        var page = rows.subList(0, Math.min(rows.size(), limit));
        // Formats are queried only for rows with a main type; the other rows get an empty list
        // through getOrDefault.
        Map<UUID, List<Format>> formats = formats(
                page.stream().filter(row -> row.mainType() != null).toList());
        var findings = page.stream()
                .map(row -> row.finding(formats.getOrDefault(row.id(), List.of()))).toList();
        // With limit 50 and 51 rows, the 50th row becomes the cursor; 50 or fewer rows mean this
        // window has no further findings.
        FindingRow last = rows.size() <= limit ? null : page.getLast();
        // When findings ran out but the window held more than COLUMNS_PER_PAGE ids, the cursor
        // moves past lastColumn with no domain, so the next call reaches the next window even if
        // this page is empty.
        return new FindingPage(findings,
                last == null ? window.size() > COLUMNS_PER_PAGE ? lastColumn : null : last.columnId(),
                last == null ? null : last.domainCode());
    }

    private record FormatBuilder(String subtype, double score, List<Profile> profiles) {}

    private Map<UUID, List<Format>> formats(List<FindingRow> findings) {
        var result = new LinkedHashMap<UUID, List<Format>>();
        // Binds ids in chunks of FORMAT_IDS_PER_QUERY to bound each IN list; 1200 findings run
        // three queries of 500, 500 and 200 ids.
        for (int start = 0; start < findings.size(); start += FORMAT_IDS_PER_QUERY) {
            List<Object> ids = findings.subList(start, Math.min(findings.size(), start + FORMAT_IDS_PER_QUERY)).stream()
                    .map(FindingRow::id).map(dialect::id).toList();
            var byFinding = new LinkedHashMap<UUID, LinkedHashMap<UUID, FormatBuilder>>();
            // The left join yields one row per format and profile, or one row with null profile
            // columns for a format without profiles; the linked maps keep the query's order of
            // formats by score descending, then item order.
            sql.query("""
                    select f.finding_id, f.id as format_id, f.sub_type, f.score,
                           p.profile, p.matched_count, p.exclusive_count
                    from ind_finding_format f
                    left join ind_finding_format_profile p on p.format_id = f.id
                    where f.finding_id in (:ids)
                    order by f.finding_id, f.score desc, f.item_order, p.item_order
                    """, new MapSqlParameterSource("ids", ids), (RowCallbackHandler) row -> {
                UUID findingId = CatalogDialect.uuid(row, "finding_id");
                UUID formatId = CatalogDialect.uuid(row, "format_id");
                // Rows of one finding and format arrive together, so the first row of a format
                // creates its builder and later rows only append profiles.
                var formats = byFinding.computeIfAbsent(findingId, ignored -> new LinkedHashMap<>());
                FormatBuilder format = formats.get(formatId);
                if (format == null) {
                    format = new FormatBuilder(row.getString("sub_type"), row.getDouble("score"), new ArrayList<>());
                    formats.put(formatId, format);
                }
                String profile = row.getString("profile");
                if (profile != null) {
                    format.profiles().add(new Profile(profile, row.getLong("matched_count"),
                            row.getLong("exclusive_count")));
                }
            });
            byFinding.forEach((id, formats) -> result.put(id, formats.values().stream()
                    .map(format -> new Format(format.subtype(), format.score(), format.profiles())).toList()));
        }
        return result;
    }
}
