/*
 * Spring Data repositories for column treatments and their undo batches. The query methods are
 * derived from their names, filtering by source and by a set of column ids.
 */
package com.torneren.tdp.designer.app.store;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ColumnTreatments extends JpaRepository<ColumnTreatment, UUID> {

    List<ColumnTreatment> findBySourceId(UUID sourceId);

    /** Loads the treatments of the given columns of one source. */
    List<ColumnTreatment> findBySourceIdAndColumnIdIn(UUID sourceId, Collection<UUID> columnIds);

    interface Batches extends JpaRepository<ColumnTreatment.Batch, UUID> {
    }
}
