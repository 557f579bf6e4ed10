package com.torneren.tdp.indexer.engine;

/** Whether an object was declared in the database or inferred. */
public enum Origin {
  DECLARED,
  INFERRED
}
