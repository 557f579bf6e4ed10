package com.torneren.tdp.indexer.engine;

import java.util.UUID;

/** Source of new object identifiers. */
public interface IdGenerator {

  UUID next();

  /** A new monotonic UUID version 7 generator. */
  static IdGenerator uuidV7() {
    return new UuidV7Generator();
  }
}
