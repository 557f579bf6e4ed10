package com.torneren.tdp.indexer.inference;

/** Why a key is interesting — as a primary candidate, or addressable alongside an existing primary. */
public enum KeyRole { PRIMARY, ALTERNATIVE }
