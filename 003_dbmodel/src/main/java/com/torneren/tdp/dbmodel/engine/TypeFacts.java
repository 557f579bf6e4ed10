/*
 * Result of a dialect reading or parsing a type: the declaration text, its classifications and
 * nullable size numbers.
 */
package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.dbmodel.types.ValueType;

public record TypeFacts(String declared, TypeFamily family, ValueType valueType,
    LogicalType logical, Integer length, Integer precision, Integer scale) {}
