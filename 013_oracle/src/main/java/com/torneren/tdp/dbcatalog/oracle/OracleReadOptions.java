/*
 * Carries the statement settings for one scan and runs every catalog query of the Oracle readers.
 * query binds text parameters, applies the timeout and fetch size, streams rows to a handler and
 * then reports timing. list builds on query to collect decoded rows. Both close the statement and
 * result set before they return.
 */
package com.torneren.tdp.dbcatalog.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Limits for the catalog statements of one scan: the query timeout in whole seconds, the fetch
 * size, and a callback that is told each statement's step, elapsed time and row count (may be
 * null).
 */
public record OracleReadOptions(int timeoutSeconds, int fetchSize, Timing timing) {

    /** Receives the elapsed time and row count of one finished catalog statement. */
    @FunctionalInterface
    public interface Timing {
        /**
         * step is the label the caller passed, such as "indexes". elapsedNanos covers the time
         * from before preparing until after the resources close.
         */
        void statement(String step, long elapsedNanos, int rows);
    }

    /** Handles one result row. */
    @FunctionalInterface
    public interface RowHandler {
        void row(ResultSet row) throws SQLException;
    }

    /** Decodes one result row into a value. */
    @FunctionalInterface
    interface Decoder<T> {
        T decode(ResultSet row) throws SQLException;
    }

    /**
     * Runs one statement with the parameters bound in order as text and streams its rows to the
     * handler; the timing callback hears of it only when every row was handled.
     */
    public void query(Connection connection, String step, String sql, List<String> parameters,
            RowHandler handler) throws SQLException {
        // The clock starts before prepareStatement, so the reported time includes preparing,
        // binding and fetching.
        long started = System.nanoTime();
        int rows = 0;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(timeoutSeconds);
            statement.setFetchSize(fetchSize);
            for (int i = 0; i < parameters.size(); i++) {
                // JDBC parameter indexes start at 1, hence i + 1. Every parameter is bound as text
                // with setString.
                statement.setString(i + 1, parameters.get(i));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    handler.row(result);
                    // The count rises only after the handler returns. If the handler throws, the
                    // exception leaves the method and timing is never called.
                    rows++;
                }
            }
        }
        // Timing runs after both resources are closed, and a null timing skips reporting. A
        // statement that fails never reaches this line.
        if (timing != null) {
            timing.statement(step, System.nanoTime() - started, rows);
        }
    }

    /** Runs one statement and decodes every row, in result order. */
    <T> List<T> list(Connection connection, String step, String sql, List<String> parameters,
            Decoder<T> decoder) throws SQLException {
        var result = new ArrayList<T>();
        // The handler appends each decoded row, so the list keeps the order given by the SQL's
        // order by.
        query(connection, step, sql, parameters, row -> result.add(decoder.decode(row)));
        return result;
    }
}
