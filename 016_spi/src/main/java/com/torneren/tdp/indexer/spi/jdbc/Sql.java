package com.torneren.tdp.indexer.spi.jdbc;

import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Small SQL resource and iteration helpers shared by the JDBC scanners. */
public final class Sql {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private Sql() {}

    /** Loads a classpath SQL file once and caches its stripped text. */
    public static String load(Class<?> owner, String path) {
        // The cache is keyed by owner class and path, since a relative path resolves against the
        // owner's package. A failed load is not cached, so the next call tries again.
        return CACHE.computeIfAbsent(owner.getName() + "/" + path, key -> {
            try (InputStream in = owner.getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalStateException("Missing SQL resource " + path);
                }
                // strip drops leading and trailing whitespace such as a final newline.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Runs a statement bounded by the session's statement timeout
     * and streams its rows to the handler.
     */
    public static void query(ScanSession session, String operation, String sql,
            List<?> parameters, RowHandler handler) {
        try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
            // toSeconds truncates, unlike the rounding-up helpers: 1.9 s gives 1, and anything
            // under 1 s also gives 1.
            statement.setQueryTimeout((int) Math.max(1, session.statementTimeout().toSeconds()));
            statement.setFetchSize(session.fetchSize());
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    handler.row(rows);
                }
            }
        } catch (SQLException e) {
            // SQLExceptions thrown by the handler are wrapped the same way.
            throw ScannerException.sql(operation, e);
        }
    }

    /** Reads a nullable integer column by name. */
    public static Integer integer(ResultSet rows, String column) throws SQLException {
        long value = rows.getLong(column);
        // wasNull must follow getLong. toIntExact throws ArithmeticException outside the int
        // range.
        return rows.wasNull() ? null : Math.toIntExact(value);
    }

    /** Reads a nullable long column by name. */
    public static Long longValue(ResultSet rows, String column) throws SQLException {
        long value = rows.getLong(column);
        return rows.wasNull() ? null : value;
    }

    @FunctionalInterface
    public interface RowHandler {
        void row(ResultSet rows) throws SQLException;
    }
}
