/*
 * An embeddable value that names one write target of a trigger, compared by value across all three
 * fields.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;

/** A table, and optionally a column, that a trigger writes to; one row of ind_db_trigger_write. */
@Embeddable
public class TriggerWritePart {

    @Column(name = "write_schema", nullable = false)
    private String schema;

    @Column(name = "write_table", nullable = false)
    private String table;

    /** Null when the trigger writes the table as a whole. */
    @Column(name = "write_column")
    private String column;

    /** Required no-arg constructor for JPA. */
    protected TriggerWritePart() {}

    public TriggerWritePart(String schema, String table, String column) {
        this.schema = schema;
        this.table = table;
        this.column = column;
    }

    public String getSchema() { return schema; }

    public String getTable() { return table; }

    public String getColumn() { return column; }

    @Override
    public boolean equals(Object o) {
        // Objects.equals copes with the null column of a whole-table write. Two whole-table writes
        // to the same table are equal, while a whole-table write and a column write to that table
        // are not.
        return o instanceof TriggerWritePart other
                && Objects.equals(schema, other.schema)
                && Objects.equals(table, other.table)
                && Objects.equals(column, other.column);
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, so equal parts always share a
        // hash code.
        return Objects.hash(schema, table, column);
    }
}
