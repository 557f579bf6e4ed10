package com.torneren.tdp.indexer.spi.scan;

/** A compound scope rule. Every populated component must match. */
public record ScopeRule(NameMatcher schema, NameMatcher table, NameMatcher column) {
    public ScopeRule {
        // At least one component must be present; absent components match anything.
        if (schema == null && table == null && column == null) {
            throw new IllegalArgumentException("A rule must contain a schema, table or column condition");
        }
    }

    public boolean excludes(String schemaName, String tableName, String columnName) {
        // Uses NameMatcher.excludes, so EXACT parts compare case-insensitively. A null name never
        // satisfies a populated component.
        return (schema == null || schema.excludes(schemaName))
                && (table == null || table.excludes(tableName))
                && (column == null || column.excludes(columnName));
    }

    /** A schema-only rule applies when the schema itself is the object under consideration. */
    public boolean matchesSchema(String name) { return table == null && column == null && schema.matches(name); }

    /** Matches a table when the rule has no column component and its schema and table components match. */
    public boolean matchesTable(String schemaName, String tableName) {
        // Rules with a column part never match a whole table.
        return column == null && acceptsTable(schemaName, tableName);
    }

    /** A complete column pattern requires schema and table components to match when present. */
    public boolean matchesColumn(String schemaName, String tableName, String columnName) {
        // A rule without a column part matches every column of the tables it accepts.
        return acceptsTable(schemaName, tableName) && (column == null || column.matches(columnName));
    }

    /**
     * Inclusion checks use matches(), so EXACT parts are case-sensitive here, unlike in excludes.
     */
    public boolean acceptsSchema(String name) { return schema == null || schema.matches(name); }

    public boolean acceptsTable(String schemaName, String tableName) {
        return acceptsSchema(schemaName) && (table == null || table.matches(tableName));
    }
}
