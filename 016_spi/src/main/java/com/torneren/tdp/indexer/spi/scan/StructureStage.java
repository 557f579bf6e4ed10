package com.torneren.tdp.indexer.spi.scan;

/** Progress phases for table/view/sequence structure reading. */
public enum StructureStage {
    /**
     * Declaration order fixes ordinal() and values(); reordering changes both.
     */
    READING_RELATIONS, READING_COLUMNS, READING_CONSTRAINTS, READING_INDEXES,
    READING_SEQUENCES, READING_TRIGGERS, UPDATING_CATALOG
}
