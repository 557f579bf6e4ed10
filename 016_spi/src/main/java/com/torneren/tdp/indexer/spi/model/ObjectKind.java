/*
 * Kinds of database objects, with helpers that group the relation kinds and the constraint kinds.
 */
package com.torneren.tdp.indexer.spi.model;

public enum ObjectKind {
    DATABASE, SCHEMA, TABLE, VIEW, MVIEW, COLUMN, PK, UK, FK, CHECK,
    INDEX, PARTITION, SEQUENCE, TRIGGER, SYNONYM;

    public boolean isRelation() {
        return this == TABLE || this == VIEW || this == MVIEW;
    }

    public boolean isConstraint() {
        return this == PK || this == UK || this == FK || this == CHECK;
    }
}
