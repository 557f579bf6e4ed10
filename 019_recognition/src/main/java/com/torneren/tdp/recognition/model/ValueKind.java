package com.torneren.tdp.recognition.model;

/// Value family expected by recognition destinations when it differs from the data type.
public enum ValueKind {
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
    /**
     * OTHER covers any value family without a dedicated constant here.
     */
    OTHER
}
