/*
 * Finds ids of catalog columns whose own comment or whose table's comment contains the search
 * text, as of a given catalog revision. Both the column row and its table row must be visible at
 * that revision, and the results are paged by column id.
 */
package com.torneren.tdp.indexer.store;

import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Searches column and table comments as of a catalog revision.  A column and
 * its table are matched only when both are active in the requested revision,
 * and only comments longer than 250 characters are searched.
 */
@Service
@Transactional(readOnly = true)
public class PublishedComments {
    private final NamedParameterJdbcTemplate sql;
    private final CatalogDialect dialect;

    PublishedComments(JdbcTemplate jdbc, CatalogDialect dialect) {
        sql = new NamedParameterJdbcTemplate(jdbc);
        this.dialect = dialect;
    }

    public List<UUID> matches(UUID source, long revision, String text, int limit, int offset) {
        // Blank text or revision 0 returns an empty list without running a query.
        if (text.isBlank() || revision == 0) {
            return List.of();
        }
        // A row is visible when it is active, its revtype is not 2, it started at or before the
        // revision and ends after it or never; at revision 7, rows with rev 5 and revend 9 match,
        // but rows with revend 7 do not.
        String retained = "%1$s.lifecycle = 'ACTIVE' and %1$s.revtype <> 2 and %1$s.rev <= :rev and (%1$s.revend > :rev or %1$s.revend is null)";
        return sql.query("""
                select c.id from ind_db_object_aud c
                join ind_db_object_aud t on t.id = c.parent_id and t.source_id = c.source_id
                where c.source_id = :source and c.kind = 'COLUMN' and t.kind = 'TABLE'
                  and %s and %s
                  and (%s or %s)
                order by c.id offset :offset rows fetch next :limit rows only
                """.formatted(retained.formatted("c"), retained.formatted("t"),
                        contains("c.comment_text"), contains("t.comment_text")),
                new MapSqlParameterSource().addValue("source", dialect.id(source))
                        .addValue("rev", revision).addValue("text", text)
                        .addValue("offset", offset).addValue("limit", limit),
                (row, n) -> CatalogDialect.uuid(row, "id"));
    }

    private String contains(String column) {
        // Case-insensitive substring search: position() on PostgreSQL, dbms_lob.instr otherwise.
        String match = dialect == CatalogDialect.POSTGRESQL
                ? "position(lower(:text) in lower(" + column + "))"
                : "dbms_lob.instr(lower(" + column + "), lower(:text))";
        // The length guard restricts matching to comments longer than 250 characters.
        return "(length(" + column + ") > 250 and " + match + " > 0)";
    }
}
