package com.torneren.tdp.indexer.spi.scan;

/** Timing and result-size information for one server-side statement. */
public record StatementTiming(String step, long nanos, int rows) {}
