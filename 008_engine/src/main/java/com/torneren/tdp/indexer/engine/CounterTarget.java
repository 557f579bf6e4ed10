package com.torneren.tdp.indexer.engine;

import com.torneren.tdp.indexer.spi.model.ObjectKind;

import java.util.UUID;

/** A sequence or identity column whose next value is read, at the version it was read. */
public record CounterTarget(UUID objectId, long version, ObjectKind kind, String name) {}
