/*
 * Carried by key and link check results; null there when no check ran.
 */
package com.torneren.tdp.indexer.inference.check;

/** How the checked rows were chosen: all of them, or a sample. */
public enum CheckMethod {
    EXACT,
    SAMPLE
}
