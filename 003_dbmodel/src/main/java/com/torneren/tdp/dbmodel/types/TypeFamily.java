/*
 * Names twenty value families, with no fields or methods, for grouping types apart from any one
 * database.
 */
package com.torneren.tdp.dbmodel.types;

/** Database-independent value families. */
public enum TypeFamily {
    STRING,
    INTEGER,
    DECIMAL,
    FLOAT,
    DATE,
    TIME,
    TIMESTAMP,
    TIMESTAMP_TZ,
    BOOLEAN,
    CLOB,
    BLOB,
    JSON,
    XML,
    UUID,
    BINARY,
    INTERVAL,
    SPATIAL,
    ARRAY,
    ENUM,
    OTHER
}
