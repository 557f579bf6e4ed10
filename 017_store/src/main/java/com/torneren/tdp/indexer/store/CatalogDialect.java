/*
 * Picks one of the two supported catalog engines and supplies the SQL spellings and value
 * conversions that differ between them. The engine can be detected from a product name, from a
 * JDBC URL, or from the metadata of a DataSource connection. Instance methods return fragments to
 * splice into queries: the recursive keyword, the text type, binary ordering, the skip-locked
 * suffix and the measurement upsert. They also return the bind form of UUIDs. Static helpers turn
 * driver values back into UUID, String and Instant, and split IN lists at the Oracle ceiling. id
 * and uuid are inverse conversions.
 */
package com.torneren.tdp.indexer.store;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Isolates the small SQL spellings that are not portable between the two supported engines.
 */
public enum CatalogDialect {
    /**
     * UUIDs are bound and read as native UUID values.
     */
    POSTGRESQL,
    /**
     * UUIDs are bound as 16-byte arrays, yet every UUID is exposed to Java as an ordinary
     * {@link java.util.UUID}.
     */
    ORACLE;

    /** Oracle limits a non-tuple IN predicate to 1000 expressions. */
    public static final int MAX_IN_LIST = 1000;

    /**
     * Matches a substring after lower-casing, so "PostgreSQL" and "Oracle" are both accepted. A
     * null name becomes empty and is rejected like any other unknown product.
     */
    public static CatalogDialect of(String productName) {
        String name = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        if (name.contains("postgres")) {
            return POSTGRESQL;
        }
        if (name.contains("oracle")) {
            return ORACLE;
        }
        throw new StoreException("CATALOG_ENGINE_UNSUPPORTED",
                "The catalog database must be PostgreSQL or Oracle");
    }

    /**
     * Classifies a connection from its JDBC URL without communicating with the database.
     */
    public static CatalogDialect ofUrl(String url) {
        // The prefix check is case-sensitive. "jdbc:oracle:thin:..." gives ORACLE, while a null or
        // any other URL throws.
        if (url != null && url.startsWith("jdbc:oracle:")) {
            return ORACLE;
        }
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            return POSTGRESQL;
        }
        throw new StoreException("CATALOG_ENGINE_UNSUPPORTED",
                "The catalog database must be PostgreSQL or Oracle");
    }

    /**
     * Opens one connection only to read the product name, and try-with-resources closes it. An
     * unsupported product still throws the StoreException from of.
     */
    public static CatalogDialect of(DataSource dataSource) {
        try (Connection connection = dataSource.getConnection()) {
            return of(connection.getMetaData().getDatabaseProductName());
        } catch (SQLException error) {
            throw new IllegalStateException("Cannot read the catalog database product", error);
        }
    }

    /**
     * Ends with a space so it can be concatenated directly after "with ". On Oracle it is empty.
     */
    public String recursive() {
        return this == POSTGRESQL ? "recursive " : "";
    }

    public String textType() {
        return this == POSTGRESQL ? "text" : "varchar2(4000)";
    }

    /** Orders the expression by binary comparison instead of the database collation. */
    public String binaryOrder(String expression) {
        // binaryOrder("t.name") gives t.name collate "C" on PostgreSQL and nlssort(t.name,
        // 'NLS_SORT=BINARY') on Oracle.
        return this == POSTGRESQL ? expression + " collate \"C\""
                : "nlssort(" + expression + ", 'NLS_SORT=BINARY')";
    }

    /** Row-lock suffix of a lock-lease query that skips locked rows instead of waiting. */
    String lockLeaseWithoutWaiting() {
        // The leading space lets the suffix be appended to a finished query. PostgreSQL takes the
        // weaker no-key-update row lock.
        return this == POSTGRESQL ? " for no key update skip locked" : " for update skip locked";
    }

    /** A UUID as bound on this engine: unchanged on PostgreSQL, 16 big-endian bytes on Oracle. */
    public Object id(UUID value) {
        if (value == null || this == POSTGRESQL) {
            return value;
        }
        // Writes the most significant 64 bits and then the least, big-endian. uuid(Object) reads
        // them back in the same order.
        return ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits()).array();
    }

    /**
     * Converts each value with id in iteration order, ready to bind an IN list.
     */
    public Object[] ids(Collection<UUID> values) {
        return values.stream().map(this::id).toArray();
    }

    public static UUID uuid(Object value) {
        // Accepts only null, a UUID, or a byte array of exactly 16 bytes. A byte array of any
        // other length reaches default and throws.
        return switch (value) {
            case null -> null;
            case UUID uuid -> uuid;
            case byte[] bytes when bytes.length == 16 -> {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                yield new UUID(buffer.getLong(), buffer.getLong());
            }
            default -> throw new IllegalStateException(
                    "Unexpected UUID type " + value.getClass().getName());
        };
    }

    public static UUID uuid(ResultSet rs, String column) throws SQLException {
        return uuid(rs.getObject(column));
    }

    public static UUID uuid(ResultSet rs, int column) throws SQLException {
        return uuid(rs.getObject(column));
    }

    /** Text of either a PostgreSQL String or an Oracle CLOB projection. */
    public static String text(Object value) {
        // Drains the CLOB in chunks of 8192 characters until read returns 0 or less, and closes
        // the reader. A value that is not a CLOB is cast, so null stays null and any non-String
        // type throws ClassCastException.
        if (value instanceof Clob clob) {
            try (Reader reader = clob.getCharacterStream()) {
                StringBuilder out = new StringBuilder();
                char[] buffer = new char[8192];
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    out.append(buffer, 0, n);
                }
                return out.toString();
            } catch (SQLException error) {
                throw new IllegalStateException("Cannot read a text value", error);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        return (String) value;
    }

    /**
     * An instant stored as a timezone-carrying timestamp. Oracle's {@code oracle.sql.TIMESTAMPTZ}
     * is read reflectively so the driver is not linked at compile time.
     */
    public static Instant instant(Object value) {
        // Standard Java time types convert directly, and anything else is passed to oracleInstant.
        return switch (value) {
            case null -> null;
            case Instant instant -> instant;
            case OffsetDateTime offset -> offset.toInstant();
            case ZonedDateTime zoned -> zoned.toInstant();
            case Timestamp timestamp -> timestamp.toInstant();
            default -> oracleInstant(value);
        };
    }

    /**
     * Only the class named oracle.sql.TIMESTAMPTZ is accepted, and it is converted through its
     * offsetDateTimeValue method. Any other class throws.
     */
    private static Instant oracleInstant(Object value) {
        if (!value.getClass().getName().equals("oracle.sql.TIMESTAMPTZ")) {
            throw new IllegalStateException("Unexpected time type " + value.getClass().getName());
        }
        try {
            return ((OffsetDateTime) value.getClass().getMethod("offsetDateTimeValue")
                    .invoke(value)).toInstant();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot read an Oracle time", error);
        }
    }

    public static Instant instant(ResultSet rs, String column) throws SQLException {
        // Leaves the conversion to OffsetDateTime to the driver.
        OffsetDateTime value = rs.getObject(column, OffsetDateTime.class);
        return value == null ? null : value.toInstant();
    }

    /** An IN predicate within the Oracle expression-list ceiling, split so it is still exact. */
    public static String inList(String column, int count) {
        // With a count of 0 the result is a predicate that never matches. A count of 1 gives col
        // in (?). A count of 2500 gives (col in (1000 ?) or col in (1000 ?) or col in (500 ?)).
        // Binds must follow the order that chunks produces.
        if (count == 0) {
            return "1 = 0";
        }
        var parts = new ArrayList<String>();
        for (int from = 0; from < count; from += MAX_IN_LIST) {
            parts.add(column + " in (" + String.join(", ", Collections.nCopies(
                    Math.min(MAX_IN_LIST, count - from), "?")) + ")");
        }
        return parts.size() == 1 ? parts.getFirst() : "(" + String.join(" or ", parts) + ")";
    }

    /** Splits a bind list into chunks that each fit one IN list. */
    public static <T> List<List<T>> chunks(List<T> values) {
        // 2500 values give sublists of 1000, 1000 and 500, and an empty list gives no chunks. The
        // sublists are views of the input list.
        var result = new ArrayList<List<T>>();
        for (int from = 0; from < values.size(); from += MAX_IN_LIST) {
            result.add(values.subList(from, Math.min(values.size(), from + MAX_IN_LIST)));
        }
        return result;
    }

    /**
     * One measurement row, idempotent over run, object, metric and method.
     */
    public String measurementUpsert() {
        // Both statements take the same 13 positional parameters in the same order, so one binding
        // serves either engine. On PostgreSQL, on conflict needs a unique index or constraint on
        // run_id, object_id, metric and method.
        if (this == POSTGRESQL) {
            return "insert into ind_measurement (id, run_id, object_id, object_version, metric,"
                    + " method, status, value, denominator, unit, measured_at, stats_as_of,"
                    + " detail_value_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    + " on conflict (run_id, object_id, metric, method) do update set"
                    + " object_version = excluded.object_version, status = excluded.status,"
                    + " value = excluded.value, denominator = excluded.denominator,"
                    + " unit = excluded.unit, measured_at = excluded.measured_at,"
                    + " stats_as_of = excluded.stats_as_of, detail_value_id = excluded.detail_value_id";
        }
        // Oracle has no on conflict, so the row comes from dual and is merged on the four key
        // columns. s.id is used only on insert, so an updated row keeps its existing id.
        return "merge into ind_measurement t using (select ? as id, ? as run_id, ? as object_id,"
                + " ? as object_version, ? as metric, ? as method, ? as status, ? as value,"
                + " ? as denominator, ? as unit, ? as measured_at, ? as stats_as_of,"
                + " ? as detail_value_id from dual) s on"
                + " (t.run_id = s.run_id and t.object_id = s.object_id"
                + " and t.metric = s.metric and t.method = s.method)"
                + " when matched then update set t.object_version = s.object_version,"
                + " t.status = s.status, t.value = s.value, t.denominator = s.denominator,"
                + " t.unit = s.unit, t.measured_at = s.measured_at, t.stats_as_of = s.stats_as_of,"
                + " t.detail_value_id = s.detail_value_id"
                + " when not matched then insert (id, run_id, object_id, object_version, metric,"
                + " method, status, value, denominator, unit, measured_at, stats_as_of,"
                + " detail_value_id) values (s.id, s.run_id, s.object_id, s.object_version,"
                + " s.metric, s.method, s.status, s.value, s.denominator, s.unit, s.measured_at,"
                + " s.stats_as_of, s.detail_value_id)";
    }
}
