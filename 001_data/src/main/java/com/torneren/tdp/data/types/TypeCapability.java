/*
 * Describes a versioned component and the data types it supports.
 */
package com.torneren.tdp.data.types;

import java.util.Set;

public interface TypeCapability {

	String id();
	String version();

	Set<DataType> supportedTypes();
}
