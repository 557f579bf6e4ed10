/*
 * Whether a column length counts characters or bytes.
 */
package com.torneren.tdp.indexer.spi.model;

public enum LengthSemantics { CHAR, BYTE }
