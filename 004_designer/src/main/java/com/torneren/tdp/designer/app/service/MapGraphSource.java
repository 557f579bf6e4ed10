/*
 * Builds a source's map graph from an indexer snapshot. Declared links are always kept. Inferred
 * links are kept only with an ACCEPTED LINK decision. Manual relationships are added when both of
 * their tables are in the snapshot. Tables pass through unchanged, and all lookups share one
 * read-only transaction.
 */
package com.torneren.tdp.designer.app.service;

import com.torneren.tdp.designer.app.indexer.CatalogMapClient;
import com.torneren.tdp.designer.app.store.EditorRepositories;
import com.torneren.tdp.designer.core.map.MapGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Builds the map graph from declared links, accepted inferred links and manual relationships. */
@Service
public class MapGraphSource {
    private final EditorRepositories.Decisions decisions;
    private final EditorRepositories.ManualRelationships manual;

    public MapGraphSource(
            EditorRepositories.Decisions decisions,
            EditorRepositories.ManualRelationships manual) {
        this.decisions = decisions;
        this.manual = manual;
    }

    @Transactional(readOnly = true)
    public MapGraph graph(UUID source, CatalogMapClient.Snapshot snapshot) {
        var accepted = new HashSet<UUID>();
        // Ids of inferred links; an inferred link with no decision, or a decision that is not
        // accepted, is left out of the graph.
        var inferred = snapshot.links().stream()
                .filter(l -> l.origin().equals("INFERRED"))
                .map(CatalogMapClient.Link::id).toList();
        // Decisions are looked up in chunks of 500 ids.
        for (int at = 0; at < inferred.size(); at += 500) {
            // Each IN query gets at most 500 ids; 1200 ids, for example, are queried as 0–500,
            // 500–1000 and 1000–1200.
            decisions.findByIndexerObjectIdIn(
                    inferred.subList(at, Math.min(at + 500, inferred.size()))).stream()
                    .filter(d -> d.getKind().equals("LINK")
                            && d.getStatus().equals("ACCEPTED"))
                    .forEach(d -> accepted.add(d.getIndexerObjectId()));
        }
        // A mutable copy, because manual links are appended below.
        var links = new ArrayList<MapGraph.Link>(snapshot.links().stream()
                .filter(l -> l.origin().equals("DECLARED") || accepted.contains(l.id()))
                .map(l -> new MapGraph.Link(l.id(), l.child(), l.parent())).toList());
        // A manual relationship to a table missing from this snapshot is skipped rather than left
        // dangling.
        var present = new HashSet<>(snapshot.tables().stream()
                .map(MapGraph.Table::id).toList());
        manual.findBySourceId(source).stream()
                .filter(l -> present.contains(l.getChildTableId())
                        && present.contains(l.getParentTableId()))
                .forEach(l -> links.add(new MapGraph.Link(
                        l.getId(), l.getChildTableId(), l.getParentTableId())));
        return new MapGraph(snapshot.tables(), links);
    }
}
