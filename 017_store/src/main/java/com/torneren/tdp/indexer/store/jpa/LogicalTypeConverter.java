/*
 * Converts a LogicalType attribute to JSON text through the shared Json.MAPPER and parses it back
 * on read.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.indexer.store.Json;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/** Stores logical types as JSON text. */
@Converter
public class LogicalTypeConverter implements AttributeConverter<LogicalType, String> {

    /** {@inheritDoc} */
    @Override
    public String convertToDatabaseColumn(LogicalType type) {
        // A null attribute is stored as a null column without calling the mapper.
        return type == null ? null : Json.MAPPER.writeValueAsString(type);
    }

    /** {@inheritDoc} */
    @Override
    public LogicalType convertToEntityAttribute(String json) {
        // A null column yields a null attribute.
        return json == null ? null : Json.MAPPER.readValue(json, LogicalType.class);
    }
}
