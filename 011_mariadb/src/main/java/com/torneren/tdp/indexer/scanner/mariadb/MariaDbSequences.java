/*
 * Lists a schema's sequences from the catalog, then reads each sequence's parameters by querying
 * the sequence table itself. Up to BATCH sequences go into one union-all query. When a batch fails
 * with error code ACCESS_DENIED, the sequences are read one at a time to find which are denied.
 * Any other failure propagates. values narrows the requested names to those listed and maps each
 * to its next_not_cached value, or to denied when no row was read.
 */
package com.torneren.tdp.indexer.scanner.mariadb;

import com.torneren.tdp.indexer.scanner.innodb.InnoDbCatalogReader;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbScanner;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.scan.ScanSession;
import com.torneren.tdp.indexer.spi.scan.ScannerException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// MariaDB sequences. They are listed from the catalog, and each sequence's parameters
/// are read from its own table, in batches; sequences that cannot be read for lack of
/// privileges are reported as denied.
final class MariaDbSequences
{
    /**
     * Maximum sequence tables per union query; 250 names run as batches of 100, 100 and 50.
     */
    static final int BATCH = 100;

    /**
     * Error code compared against SQLException.getErrorCode() to classify a failure as denied.
     */
    private static final int ACCESS_DENIED = 1142;

    private MariaDbSequences() {}

    record Listed(String name, String comment, String dataType) {}

    /**
     * Parameters of one sequence table; values uses only nextNotCached, while the catalog reader
     * uses the rest.
     */
    record Row(BigInteger minValue, BigInteger maxValue, BigInteger startValue,
               BigInteger increment, long cacheSize, boolean cycle, BigInteger nextNotCached)
    {

    }

    static List<Listed> list(ScanSession session, String schema)
    {
        ArrayList<Listed> result = new ArrayList<>();
        Sql.query(session, "sequences", MariaDbScanner.sql("sequences.sql"), List.of(schema), row ->
        {
            String dataType = row.getString("data_type");
            String columnType = row.getString("column_type");
            // The data type gains an "unsigned" suffix when the column type says so, and falls
            // back to "bigint" when the catalog gives none.
            if (dataType != null && columnType != null && columnType.toLowerCase(Locale.ROOT).contains("unsigned"))
                dataType = dataType + " unsigned";
            result.add(new Listed(row.getString("sequence_name"),
                    InnoDbCatalogReader.blankToNull(row.getString("table_comment")),
                    dataType == null ? "bigint" : dataType));
        });
        return result;
    }

    static Map<String, Row> rows(ScanSession session, String schema, List<String> names, Set<String> denied)
    {
        LinkedHashMap<String, Row> result = new LinkedHashMap<>();
        for (int from = 0; from < names.size(); from += BATCH)
        {
            // subList views the caller's list; Math.min keeps the last batch in bounds.
            List<String> batch = names.subList(from, Math.min(names.size(), from + BATCH));
            try
            {
                read(session, schema, batch, result);
            }
            catch (ScannerException batchFailure)
            {
                // Only an access-denied failure leads to the per-sequence retry; every other error
                // aborts the whole read.
                if (!denied(batchFailure))
                    throw batchFailure;
                // Retry one by one to find the sequences that are denied.
                for (String name : batch)
                {
                    try
                    {
                        read(session, schema, List.of(name), result);
                    }
                    catch (ScannerException objectFailure)
                    {
                        // Only access-denied failures are recorded in denied; any other failure
                        // aborts the read.
                        if (!denied(objectFailure))
                            throw objectFailure;
                        denied.add(name);
                    }
                }
            }
        }
        return result;
    }

    static Map<String, SequenceValue> values(ScanSession session, String schema, Collection<String> sequences)
    {
        HashSet<String> wanted = new HashSet<>(sequences);
        ArrayList<String> names = new ArrayList<>();
        // An empty request skips the catalog query entirely. Requested names missing from the
        // listing are dropped, and the result follows listing order.
        if (!wanted.isEmpty())
            for (Listed listed : list(session, schema))
                if (wanted.contains(listed.name()))
                    names.add(listed.name());
        HashSet<String> denied = new HashSet<>();
        Map<String, Row> rows = rows(session, schema, names, denied);
        LinkedHashMap<String, SequenceValue> result = new LinkedHashMap<>();
        // A name without a row is reported as denied, whether or not it was recorded in the denied
        // set.
        for (String name : names)
            result.put(name, rows.containsKey(name) ? SequenceValue.done(rows.get(name).nextNotCached(), false)
                    : SequenceValue.denied());
        return result;
    }

    private static void read(ScanSession session, String schema, List<String> names, Map<String, Row> result)
    {
        // One SELECT per sequence table, joined by UNION ALL. Each branch binds the sequence name
        // as a parameter so that result rows can be matched back to their sequence. Schema and
        // table identifiers are quoted with quoteName rather than bound.
        StringBuilder query = new StringBuilder();
        for (String name : names)
        {
            if (!query.isEmpty())
                query.append(" union all ");
            query.append("select ? as sequence_name, minimum_value, maximum_value, start_value, increment,")
                    .append(" cache_size, cycle_option, next_not_cached_value from ")
                    .append(InnoDbScanner.quoteName(schema)).append('.').append(InnoDbScanner.quoteName(name));
        }
        // The names list supplies the parameters in the same order as the placeholders in the
        // query.
        Sql.query(session, "sequence rows", query.toString(), names, row -> result.put(row.getString("sequence_name"),
                new Row(integer(row, "minimum_value"), integer(row, "maximum_value"),
                        integer(row, "start_value"), integer(row, "increment"),
                        row.getLong("cache_size"), row.getInt("cycle_option") != 0,
                        integer(row, "next_not_cached_value"))));
    }

    private static BigInteger integer(ResultSet row, String column) throws SQLException
    {
        BigDecimal value = row.getBigDecimal(column);
        // toBigIntegerExact throws ArithmeticException if the value has a nonzero fractional part.
        return value == null ? null : value.toBigIntegerExact();
    }

    private static boolean denied(ScannerException error)
    {
        // A failure counts as denied only when its cause is an SQLException carrying the
        // ACCESS_DENIED code.
        return error.getCause() instanceof SQLException sql && sql.getErrorCode() == ACCESS_DENIED;
    }
}
