/*
 * Estimates how many bytes a snapshot's schema structure takes by adding a fixed base to a
 * per-element cost for each table, column, key, link and unresolved link; each cost is a constant
 * plus text and list terms.
 */
package com.torneren.tdp.designer.core.release;

/** Rough estimate of what a snapshot stores as schema structure: fixed row overhead plus
 *  the text that varies (comments, link pairs). Deliberately not byte-exact. */
public final class SourceStructureSize {
    public static final long BASE_BYTES = 32_768;

    private SourceStructureSize() { }

    public static long bytes(SourceFacts facts) {
        long total = BASE_BYTES;
        for (var table : facts.tables()) total += bytes(table);
        for (var column : facts.columns()) total += bytes(column);
        for (var key : facts.keys()) total += bytes(key);
        for (var link : facts.links()) total += bytes(link);
        for (var unresolved : facts.unresolvedLinks()) total += bytes(unresolved);
        return total;
    }

    public static long bytes(SourceFacts.Table table) {
        return 320 + commentBytes(table.comment());
    }

    public static long bytes(SourceFacts.Column column) {
        // A column with a 10-character comment and two hidden sources costs 440 + 68 + 144 = 652.
        return 440 + commentBytes(column.comment()) + 72L * column.hiddenSources().size();
    }

    public static long bytes(SourceFacts.Key key) {
        return 208 + 32L * key.columnIds().size();
    }

    public static long bytes(SourceFacts.Link link) {
        return 280 + 64L * link.pairs().size();
    }

    public static long bytes(SourceFacts.UnresolvedLink unresolved) {
        return 128 + commentBytes(unresolved.name()) + commentBytes(unresolved.parentName());
    }

    private static long commentBytes(String comment) {
        // Null text adds nothing; otherwise it costs 48 plus two per character, so a
        // three-character comment adds 54.
        return comment == null ? 0 : 48 + 2L * comment.length();
    }
}
