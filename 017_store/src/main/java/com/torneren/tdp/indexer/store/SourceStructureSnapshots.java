/*
 * Reads a structural projection of a source and, when no fixed revision is requested, verifies
 * that the source did not change during the read. The three public methods suspend any surrounding
 * transaction and pass their StructureQueries call as a supplier to one private read. There the
 * projection and the two stamp lookups run as separate queries, and the work stamp taken before
 * the read is compared with the one taken after.
 */
package com.torneren.tdp.indexer.store;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Reads one structural query against one source revision. */
@Service
public class SourceStructureSnapshots {
    private final StructureQueries structures;
    private final SourceWorkStamps stamps;

    public record Snapshot(StructureQueries.Structure structure, String sourceFingerprint) {}

    public SourceStructureSnapshots(StructureQueries structures, SourceWorkStamps stamps) {
        this.structures = structures;
        this.stamps = stamps;
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Snapshot read(UUID sourceId, Long revision, List<String> schemas) {
        return read(sourceId, revision, () -> structures.structure(sourceId, revision, schemas));
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Snapshot review(UUID sourceId) {
        return read(sourceId, null, () -> structures.review(sourceId));
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Snapshot reviewColumns(UUID sourceId, Set<UUID> columns) {
        return read(sourceId, null, () -> structures.reviewColumns(sourceId, columns));
    }

    /**
     * With a revision given, no stamp is taken and the snapshot's fingerprint is null. Otherwise
     * the read fails with CONTEXT_CHANGED if the fingerprint moved or the stamp's revision is
     * ahead of the structure read; e.g. stamp revision 7 with structure revision 6 fails, while 7
     * with 7 passes.
     */
    private Snapshot read(UUID sourceId, Long revision,
                          Supplier<StructureQueries.Structure> projection) {
        var before = revision == null ? stamps.current(sourceId) : null;
        var structure = projection.get();
        if (before != null && (!before.fingerprint()
                .equals(stamps.current(sourceId).fingerprint())
                || before.revision() > structure.revision())) {
            throw new StoreException("CONTEXT_CHANGED", "The source changed; read again");
        }
        return new Snapshot(structure, before == null ? null : before.fingerprint());
    }
}
