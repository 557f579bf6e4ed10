package com.torneren.tdp.indexer.engine;

import java.util.UUID;

/** A relation to count, size or profile, at the version it was read. */
public record MeasureTarget(
    UUID objectId, long version, String name, String tableKind, boolean rowSecurity) {}
