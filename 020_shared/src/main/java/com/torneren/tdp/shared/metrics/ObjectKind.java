/*
 * The kinds of object a StepKey can name; each has its own StepKey method.
 */
package com.torneren.tdp.shared.metrics;

public enum ObjectKind {
	SCHEMA, TABLE, LINK
}
