package com.torneren.tdp.indexer.classifier;

/** Evidence for or against a finding. */
public enum Reason {

    NAME_EXACT,
    NAME_TERM,
    NAME_ABBREVIATION,
    NAME_COMPOUND,
    COMMENT_TERM,
    TABLE_CONTEXT,
    SIBLING_CONTEXT,
    NATIVE_TYPE,
    VALUE_PATTERN,
    VALUE_CHECKSUM,
    VALUE_DICTIONARY,
    VALUE_SHAPE,
    /** A known value embedded in longer text. */
    VALUE_EMBEDDED,
    NAME_QUALIFIER,
    LENGTH_TOO_SHORT,
    VALUES_LOW_MATCH,
    VALUES_CHECKSUM_FAILED,
    VALUES_UNFORMATTED,
    VALUES_CONSTANT,
    VALUES_SMALL_INTEGER_SEQUENCE,
    VALUES_BOOLEAN_LIKE,
    VALUES_SPARSE,
    VALUES_TRUNCATED,
    NO_VALUES
}
