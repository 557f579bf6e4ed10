/*
 * Outcome of one enumeration; only COMPLETE and UNSUPPORTED have Enumeration factories.
 */
package com.torneren.tdp.indexer.spi.scan;

public enum EnumerationStatus {
    COMPLETE, DENIED, FAILED, UNSUPPORTED
}
