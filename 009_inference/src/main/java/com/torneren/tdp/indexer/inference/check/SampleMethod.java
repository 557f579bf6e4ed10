package com.torneren.tdp.indexer.inference.check;

/** How a check samples the rows it tests. */
public enum SampleMethod {
    /** The engine's own sampling, bounded by the spec's row limit. */
    ENGINE_SAMPLE
}
