/*
 * Names one trigger on a table and records whether it is enabled.
 */
package com.torneren.tdp.dbmodel.schema;

public record TriggerModel(String name, boolean enabled) {}
