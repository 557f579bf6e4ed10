/*
 * Unchecked scanner failure whose code gives a machine-readable reason alongside the message and
 * cause.
 */
package com.torneren.tdp.indexer.spi.scan;

import java.sql.SQLException;

/** Concrete scanner failure carrying a stable, code-oriented reason. */
public final class ScannerException extends RuntimeException {
    private final String code;

    public ScannerException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static ScannerException sql(String step, SQLException e) {
        String state = e.getSQLState() == null ? "unknown" : e.getSQLState();
        // For SQL state S1 and vendor code 17 the code is SQL_S1_17; a missing state reads
        // unknown.
        return new ScannerException("SQL_" + state + "_" + e.getErrorCode(),
                step + " failed with SQL state " + state, e);
    }
}
