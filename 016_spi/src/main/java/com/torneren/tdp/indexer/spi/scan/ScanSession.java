/*
 * Carries one scan's connection, statement timeout and fetch size, replacing missing or
 * non-positive limits with defaults. It also memoizes metadata objects per result class for as
 * long as the session lives.
 */
package com.torneren.tdp.indexer.spi.scan;

import java.sql.Connection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Per-operation execution limits and a cache of immutable server metadata. */
public final class ScanSession {
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);
    public static final int DEFAULT_FETCH_SIZE = 1_000;

    private final Connection connection;
    private final Duration statementTimeout;
    private final int fetchSize;
    private final Map<Class<?>, Object> metadata = new HashMap<>();

    public ScanSession(Connection connection, Duration statementTimeout, int fetchSize) {
        this.connection = Objects.requireNonNull(connection, "connection");
        // A null, zero or negative timeout falls back to five minutes, and a fetch size of 0 or
        // less becomes 1000.
        this.statementTimeout = statementTimeout == null || statementTimeout.isNegative()
                || statementTimeout.isZero() ? DEFAULT_TIMEOUT : statementTimeout;
        this.fetchSize = fetchSize <= 0 ? DEFAULT_FETCH_SIZE : fetchSize;
    }

    public Connection connection() {
        return connection;
    }

    public Duration statementTimeout() {
        return statementTimeout;
    }

    public int fetchSize() {
        return fetchSize;
    }

    /** Returns the value first read by {@code read}; later callers receive that cached result. */
    public <T> T metadata(Class<T> type, Supplier<T> read) {
        // The class is the cache key and the cast is checked; a supplier that returns null stores
        // nothing, so the next call reads again.
        return type.cast(metadata.computeIfAbsent(type, key -> read.get()));
    }

    public static ScanSession of(Connection connection) {
        return new ScanSession(connection, DEFAULT_TIMEOUT, DEFAULT_FETCH_SIZE);
    }
}
