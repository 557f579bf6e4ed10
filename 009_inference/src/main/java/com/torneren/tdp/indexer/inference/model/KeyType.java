package com.torneren.tdp.indexer.inference.model;

/**
 * Type of a declared key.
 */
public enum KeyType {

    /**
     * Primary Key.
     */
    PRIMARY,

    /**
     * A unique constraint, other than PK.
     */
    UNIQUE
}
