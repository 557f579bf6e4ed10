/*
 * Builds a small parent and child catalog as indexer JSON and reads it through
 * IndexerClient.facts. It then checks the designer's rule code against that catalog: the blocking
 * codes Resolver reports for a draft, which tables Walk reaches, the kinds and choices
 * ColumnPolicy gives, the per-column check counts and publication identity. The helpers table,
 * column and link assemble the JSON around the static UUIDs, so every test shares one set of ids,
 * and draft fills only the table and edge modes. The last test runs against the StandIns servers
 * instead, and compares a digest fed by a series of IndexerClient reads with the digest the
 * StandIns indexer serves.
 */
package com.torneren.tdp.designer;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.release.Walk;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;
import com.torneren.tdp.designer.core.treatment.FormatProposal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: release problems, subset edges, copy-policy choices, facts from the indexer. */
class DesignerRulesTest {
    /**
     * The ids are random on each run; the tests only compare them with each other, never with
     * fixed values.
     */
    static final UUID SOURCE = UUID.randomUUID();
    static final UUID PARENT = UUID.randomUUID();
    static final UUID CHILD = UUID.randomUUID();
    /**
     * PARENT_ID is the parent's key column, CHILD_PARENT is the child column the link starts from,
     * and STATUS is the child column the checks name.
     */
    static final UUID PARENT_ID = UUID.randomUUID();
    static final UUID CHILD_ID = UUID.randomUUID();
    static final UUID CHILD_PARENT = UUID.randomUUID();
    static final UUID STATUS = UUID.randomUUID();
    static final UUID LINK = UUID.randomUUID();

    /** A parent and a child table as the indexer writes them, with the given link and checks. */
    static SourceFacts facts(String link, String checks) {
        // All four columns are built alike: integer, not nullable, at ordinal position 1, with
        // only their table and name differing.
        String columns = String.join(",", column(PARENT_ID, PARENT, "id"), column(CHILD_ID, CHILD, "id"),
                column(CHILD_PARENT, CHILD, "parent_id"), column(STATUS, CHILD, "status"));
        // Only parent.id gets a declared PK, so child has no key. The link and checks strings are
        // spliced verbatim into their arrays, so callers pass zero or more ready JSON objects
        // separated by commas.
        return IndexerClient.facts(SOURCE, StandIns.JSON.readTree("""
                {"revision":3,"engine":"postgresql","tables":[%s,%s],"columns":[%s],
                 "keys":[{"id":"%s","tableId":"%s","kind":"PK","origin":"DECLARED","columnIds":["%s"],"version":1}],
                 "links":[%s],"checks":[%s]}""".formatted(table(PARENT, "parent"), table(CHILD, "child"), columns,
                UUID.randomUUID(), PARENT, PARENT_ID, link, checks)));
    }

    static String table(UUID id, String name) {
        return "{\"id\":\"%s\",\"schema\":\"app\",\"name\":\"%s\",\"kind\":\"TABLE\",\"version\":1}".formatted(id, name);
    }

    /**
     * ordinalPosition is always 1, even for the second and third column of child; the tests here
     * do not depend on column order.
     */
    static String column(UUID id, UUID table, String name) {
        return ("{\"id\":\"%s\",\"tableId\":\"%s\",\"name\":\"%s\",\"ordinalPosition\":1,\"nativeType\":\"integer\","
                + "\"typeFamily\":\"OTHER\",\"valueType\":\"INTEGER\",\"nullable\":\"NO\",\"version\":1}")
                .formatted(id, table, name);
    }

    static String link(boolean resolved) {
        // When resolved is false, String.formatted renders the two null arguments as the JSON
        // literal null. The link then keeps only referencedSchema "app" and referencedTable
        // "parent", which is what the unresolved test reads back as "app.parent".
        return ("{\"id\":\"%s\",\"tableId\":\"%s\",\"name\":\"child_parent_fk\",\"origin\":\"DECLARED\","
                + "\"columns\":[{\"position\":1,\"columnId\":\"%s\",\"referencedColumnId\":%s}],"
                + "\"referencedTableId\":%s,\"referencedSchema\":\"app\",\"referencedTable\":\"parent\",\"version\":1}")
                .formatted(LINK, CHILD, CHILD_PARENT, resolved ? "\"" + PARENT_ID + "\"" : null,
                        resolved ? "\"" + PARENT + "\"" : null);
    }

    /**
     * Each mode becomes a setting whose other two fields are null. Every other Draft argument is a
     * fixed value or an empty collection, so the outcome depends only on the modes passed in.
     */
    static Draft draft(Map<UUID, String> modes, Map<UUID, String> edges) {
        var tables = new HashMap<UUID, Draft.TableSetting>();
        modes.forEach((id, mode) -> tables.put(id, new Draft.TableSetting(mode, null, null)));
        var links = new HashMap<UUID, Draft.EdgeSetting>();
        edges.forEach((id, mode) -> links.put(id, new Draft.EdgeSetting(mode, null, null)));
        return new Draft(UUID.randomUUID(), SOURCE, "BLOCK", 1_000_000, tables, links, List.of(), Map.of(), Map.of(),
                Map.of(), List.of(), List.of(), List.of());
    }

    /**
     * Only BLOCKING problems are kept, mapped to their codes, so a doesNotContain assertion says
     * nothing about problems of other severities.
     */
    static List<String> problems(SourceFacts facts, Draft draft) {
        return Resolver.resolve(facts, draft).problems().stream()
                .filter(p -> p.severity().equals("BLOCKING")).map(Resolver.Problem::code).toList();
    }

    @Test
    void releaseProblems() {
        SourceFacts resolved = facts(link(true), "");
        // An empty draft marks no table at all, and that alone yields NO_START_TABLE.
        assertThat(problems(resolved, draft(Map.of(), Map.of()))).contains("NO_START_TABLE");
        // The child is started while the parent it links to is excluded, which must block with
        // REQUIRED_PARENT_EXCLUDED.
        assertThat(problems(resolved, draft(Map.of(CHILD, "ROOT", PARENT, "EXCLUDE"), Map.of())))
                .contains("REQUIRED_PARENT_EXCLUDED");
        assertThat(problems(resolved, draft(Map.of(CHILD, "ROOT"), Map.of())))
                .doesNotContain("NO_START_TABLE", "REQUIRED_PARENT_EXCLUDED", "REQUIRED_PARENT_UNRESOLVED");
        // A link whose parent is missing from the catalog blocks only once its child gets rows.
        SourceFacts unresolved = facts(link(false), "");
        // A link whose referenced ids are null does not land in links(). It is kept in
        // unresolvedLinks() instead, with its parent named as schema.table.
        assertThat(unresolved.links()).isEmpty();
        assertThat(unresolved.unresolvedLinks()).singleElement()
                .satisfies(l -> assertThat(l.parentName()).isEqualTo("app.parent"));
        assertThat(problems(unresolved, draft(Map.of(CHILD, "ROOT"), Map.of()))).contains("REQUIRED_PARENT_UNRESOLVED");
        // Only the parent is started here, and with the link unresolved nothing leads down to
        // child, so no blocking code about the missing parent appears.
        assertThat(problems(unresolved, draft(Map.of(PARENT, "ROOT"), Map.of())))
                .doesNotContain("REQUIRED_PARENT_UNRESOLVED");
    }

    @Test
    void subsetEdges() {
        SourceFacts facts = facts(link(true), "");
        // Down from a start table only over a followed link; up to the parents of every reached table.
        assertThat(Walk.of(Map.of(PARENT, "ROOT"), Map.of(LINK, "ALL"), facts.links(), facts.keys()).reaches(CHILD)).isTrue();
        // With the link set to NONE, the downward step from parent to child is not taken.
        assertThat(Walk.of(Map.of(PARENT, "ROOT"), Map.of(LINK, "NONE"), facts.links(), facts.keys()).reaches(CHILD)).isFalse();
        // The link mode is still NONE, yet parent is reached from the child root: the upward step
        // to parents ignores the edge mode.
        assertThat(Walk.of(Map.of(CHILD, "ROOT"), Map.of(LINK, "NONE"), facts.links(), facts.keys()).reaches(PARENT)).isTrue();
        // A parent marked EMPTY that a reached child needs is reported once in blockedParents,
        // carrying the mode that blocked it.
        assertThat(Walk.of(Map.of(CHILD, "ROOT", PARENT, "EMPTY"), Map.of(), facts.links(), facts.keys()).blockedParents())
                .singleElement().satisfies(b -> assertThat(b.mode()).isEqualTo("EMPTY"));
    }

    @Test
    void copyPolicyChoices() {
        assertThat(ColumnPolicy.defaults(ColumnPolicy.Preset.MASK_ALL).get(ColumnPolicy.Kind.TEXT))
                .isEqualTo(ColumnPolicy.Choice.ENCRYPT_TEXT);
        assertThat(ColumnPolicy.defaults(ColumnPolicy.Preset.KEEP_ALL).get(ColumnPolicy.Kind.NUMBER))
                .isEqualTo(ColumnPolicy.Choice.KEEP);
        // The CHECKED kind must not allow ENCRYPT_NUMBER.
        assertThat(ColumnPolicy.allowed(ColumnPolicy.Kind.CHECKED)).doesNotContain(ColumnPolicy.Choice.ENCRYPT_NUMBER);
        // STATUS as a child column at ordinal 3 with a 32-bit integer logical type; it is the
        // input to the three kind() calls below.
        var column = new SourceFacts.Column(STATUS, CHILD, "status", 3, ValueType.INTEGER, false, false, null, 1,
                "integer", null, null, null, null, null, null, com.torneren.tdp.dbmodel.types.TypeFamily.OTHER, null,
                LogicalType.integer(32, false, "integer"));
        FormatProposal.Stats none = FormatProposal.Stats.NONE;
        // A column used by two checks is CHECKED, by one still by its type, and found beats both.
        assertThat(ColumnPolicy.kind(column, false, null, null, none, true, false, 2)).isEqualTo(ColumnPolicy.Kind.CHECKED);
        assertThat(ColumnPolicy.kind(column, false, null, null, none, true, false, 1)).isEqualTo(ColumnPolicy.Kind.NUMBER);
        // Passing true and "RULE" as the second and third arguments yields FOUND_RULE even with a
        // check count of 2, which would otherwise give CHECKED.
        assertThat(ColumnPolicy.kind(column, true, "RULE", null, none, true, false, 2)).isEqualTo(ColumnPolicy.Kind.FOUND_RULE);
    }

    @Test
    void checksCountPerColumnNamedInTheirExpression() {
        // The expected counts trace as follows: c1 names status, and c2 names both "status" in
        // quotes and parent_id, so STATUS counts 2 and CHILD_PARENT counts 1. c3 has a null
        // expression and adds nothing, and child.id appears in no expression at all.
        SourceFacts facts = facts(link(true), """
                {"id":"%s","tableId":"%s","name":"c1","expression":"(status IN (1, 2))"},
                {"id":"%s","tableId":"%s","name":"c2","expression":"(\\"status\\" <> parent_id)"},
                {"id":"%s","tableId":"%s","name":"c3","expression":null}"""
                .formatted(UUID.randomUUID(), CHILD, UUID.randomUUID(), CHILD, UUID.randomUUID(), CHILD));
        assertThat(facts.checked()).containsOnly(Map.entry(STATUS, 2), Map.entry(CHILD_PARENT, 1));
    }

    @Test
    void samePublicationComparesIdentityNotScanState() {
        UUID publication = UUID.randomUUID();
        var state = new IndexerClient.PublishedState(SOURCE, 2, 7, null, false, false, publication, false);
        // Only the three booleans differ, and the test name treats them as scan state; these
        // differences must not break identity.
        assertThat(state.samePublication(new IndexerClient.PublishedState(SOURCE, 2, 7, null, true, true, publication, true)))
                .isTrue();
        // A different second argument (2 against 3) with the same publication id is a different
        // publication.
        assertThat(state.samePublication(new IndexerClient.PublishedState(SOURCE, 3, 7, null, false, false, publication, false)))
                .isFalse();
        // A null publication id never matches, even when every other field is equal.
        assertThat(state.samePublication(new IndexerClient.PublishedState(SOURCE, 2, 7, null, false, false, null, false)))
                .isFalse();
    }

    @Test
    void capturedFactsDigestMatchesTheIndexers() throws Exception {
        StandIns.start();
        // The OutgoingToken gets its provider from an empty StaticListableBeanFactory, so no
        // ClientRegistrationRepository is available to it.
        var indexer = new IndexerClient(StandIns.indexerUrl(), new com.torneren.tdp.designer.app.security.OutgoingToken(
                new org.springframework.beans.factory.support.StaticListableBeanFactory()
                        .getBeanProvider(org.springframework.security.oauth2.client.registration.ClientRegistrationRepository.class)));
        var state = indexer.publishedState(StandIns.SOURCE);
        var digest = IndexerClient.newFactsDigest();
        // These four reads run inside the capture in the same order StandIns hashes its pages:
        // structure, findings, then measurement pages. StandIns serves readings only for
        // ROW_COUNT, two of them.
        IndexerClient.captureFactsDigest(digest, () -> {
            var facts = indexer.publishedStructure(StandIns.SOURCE, state);
            indexer.publishedFindings(StandIns.SOURCE, state.generation(), null, null);
            assertThat(indexer.subsetMeasurements(facts, state.generation())).hasSize(2);
            indexer.publishedColumnStats(facts, state.generation());
        });
        // Both sides format with HexFormat.of(), which writes lowercase hex, so the strings can be
        // compared directly.
        assertThat(java.util.HexFormat.of().formatHex(digest.digest()))
                .isEqualTo(indexer.publishedDigest(StandIns.SOURCE, state.generation()));
    }
}
