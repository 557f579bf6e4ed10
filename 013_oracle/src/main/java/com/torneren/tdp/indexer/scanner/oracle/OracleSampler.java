/*
 * Builds and runs one sampling query per table, turning each column into a bounded text expression
 * and a size-estimate expression. Columns with no expression are marked unsupported on the builder
 * and left out of the query. The query uses FIRST_ROWS, SAMPLE or SAMPLE BLOCK, depending on the
 * estimated row count. SampleQueries.single runs it against one deadline, through a dialect that
 * maps Oracle errors to statuses and reads ANYDATASET columns separately through the selected
 * rowid. A DENIED result is checked against all_objects, so a table that does not exist reports
 * NOT_FOUND.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.spi.jdbc.SampleQueries;
import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.model.TableRef;
import com.torneren.tdp.indexer.spi.profile.SampleColumn;
import com.torneren.tdp.indexer.spi.profile.SampleMethod;
import com.torneren.tdp.indexer.spi.profile.SampleRequest;
import com.torneren.tdp.indexer.spi.profile.TableSample;
import com.torneren.tdp.indexer.spi.profile.TableSampleBuilder;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.torneren.tdp.indexer.scanner.oracle.OracleScanner.quoteName;

/**
 * Reads a bounded sample of a table's columns as text, using Oracle's
 * SAMPLE clause for large tables and the first rows otherwise.
 */
final class OracleSampler {
    /** character limit for LOB and serialized values */
    static final int LOB_CHARS = 999;
    /** hex character limit for BLOB values */
    static final int LOB_HEX = 1998;
    /** sample escalation threshold: blocks are used once rows/maxRows exceeds this */
    static final long BLOCK_FACTOR = 100;
    /**
     * SQLTimeoutException and ORA-01013 (user requested cancel) become TIMEOUT. ORA-00942 (table
     * or view does not exist) and ORA-01031 (insufficient privileges) both become DENIED. Any
     * other error code yields null.
     */
    static final SampleQueries.Dialect DIALECT = e ->
            e instanceof SQLTimeoutException ? TableSample.Status.TIMEOUT
                    : switch (e.getErrorCode()) {
                        case 942, 1031 -> TableSample.Status.DENIED;
                        case 1013 -> TableSample.Status.TIMEOUT;
                        default -> null;
                    };

    private OracleSampler() {
    }

    static TableSample sample(ScanSession session, SampleRequest request) {
        var builder = new TableSampleBuilder(request);
        var selects = new ArrayList<String>();
        var sizes = new ArrayList<String>();
        var supportedPositions = new ArrayList<Integer>();
        // sizes gets one entry for every column, supported or not. selects and supportedPositions
        // grow together, so each select's index maps back to its request column index through
        // supportedPositions.
        for (int i = 0; i < request.columns().size(); i++) {
            sizes.add(dataSize(request.columns().get(i)));
            var select = expression(builder, i);
            if (select == null) {
                builder.unsupported(i);
                continue;
            }
            selects.add(select);
            supportedPositions.add(i);
        }
        // When no column has an expression, no query is sent at all.
        if (builder.nothingSupported()) {
            return TableSample.unsupported(request, "NO_READABLE_COLUMN");
        }
        var method = method(request);
        // The deadline is computed once and shared by the main query and every ANYDATASET read, so
        // the dataset reads count against the same request timeout.
        var deadline = Instant.now().plus(request.timeout());
        var dialect = new SampleQueries.Dialect() {
            @Override
            public TableSample.Status status(SQLException failure) {
                return DIALECT.status(failure);
            }

            public String read(ResultSet rows, int position, SampleColumn column, int maxChars)
                    throws SQLException {
                // For ANYDATASET the query selected the rowid, not the value (see expression), so
                // the fetched string is the rowid used to read the dataset.
                if (baseType(column.nativeType()).equals("ANYDATASET")) {
                    return OracleDatasetSamples.read(session.connection(), request.table(), column.name(),
                            rows.getString(position), maxChars, deadline);
                }
                return rows.getString(position);
            }
        };
        var result = SampleQueries.single(session, builder, method,
                sql(request, SampleQueries.withDataSize(builder, selects, sizes), method),
                supportedPositions.stream().mapToInt(Integer::intValue).toArray(), deadline, dialect);
        // DENIED covers both a missing table and a missing privilege, so only that status triggers
        // the dictionary lookup. A visible table keeps DENIED, and an absent one becomes
        // NOT_FOUND.
        if (result.status() != TableSample.Status.DENIED || exists(session, request.table())) {
            return result;
        }
        return TableSample.without(request, TableSample.Status.NOT_FOUND, method, "NOT_FOUND");
    }

    static SampleMethod method(SampleRequest request) {
        // Tables that are not large always read their first rows. For large ones, block sampling
        // is chosen once the estimate exceeds 100 times maxRows. With maxRows 1000, an estimate of
        // 150000 gives SAMPLE_BLOCK and one of 80000 gives SAMPLE_ROWS.
        if (!request.large()) {
            return SampleMethod.FIRST_ROWS;
        }
        return request.estimatedRows() > BLOCK_FACTOR * request.maxRows() ? SampleMethod.SAMPLE_BLOCK : SampleMethod.SAMPLE_ROWS;
    }

    /**
     * Select expression that reads the column as text, or null when the
     * column cannot be sampled.
     */
    static String expression(TableSampleBuilder builder, int position) {
        var column = builder.request().columns().get(position);
        var quoted = quoteName(column.name());
        // Upper-casing once lets the family checks below compare against fixed upper-case prefixes
        // such as "REF ", "BLOB" and "LONG".
        var nativeType = column.nativeType().toUpperCase(Locale.ROOT);
        // The c alias matches the alias that sql appends after the table name.
        var reference = "c." + quoted;
        var base = baseType(nativeType);
        return switch (base) {
            // Rowids are cast to text and cut to the column's read length.
            case "ROWID", "UROWID" -> "substr(cast(" + reference + " as varchar2(4000)), 1, "
                    + builder.readChars(position) + ")";
            // The rowid is selected; the dataset itself is read separately by OracleDatasetSamples.
            case "ANYDATASET" -> {
                // limit is applied before the select is built. The rowid is selected so the read
                // callback in sample can look the dataset up.
                builder.limit(position, LOB_CHARS);
                yield "cast(c.rowid as varchar2(4000))";
            }
            // The null check keeps a null value null instead of running it through xmltype and
            // xmlserialize.
            case "ANYDATA" -> "case when " + reference + " is null then null else "
                    + lobPrefix(builder, position, "xmlserialize(content xmltype(" + reference
                            + ") as clob)") + " end";
            // URI types are read through getURL().
            case "URITYPE" -> {
                builder.limit(position, LOB_CHARS);
                yield "substr(" + reference + ".getURL(), 1, " + builder.readChars(position) + ")";
            }
            case "VECTOR" -> lobPrefix(builder, position, "vector_serialize(" + reference + " returning clob)");
            default -> {
                // Other type names ending in URITYPE are read the same way as URITYPE itself.
                if (base.endsWith("URITYPE")) {
                    builder.limit(position, LOB_CHARS);
                    yield "substr(" + reference + ".getURL(), 1, " + builder.readChars(position) + ")";
                }
                if (column.family() == TypeFamily.XML) {
                    yield lobPrefix(builder, position, "xmlserialize(content " + reference + " as clob no indent)");
                }
                // Serialize JSON to text before taking the prefix.
                if (column.family() == TypeFamily.JSON) {
                    yield lobPrefix(builder, position, "json_serialize(" + reference + " returning clob)");
                }
                // A dot in the native type marks a schema-qualified object type. Wrapping it in
                // json_object under the key 'value' and extracting '$.value' yields the object's
                // JSON form alone.
                if (column.family() == TypeFamily.SPATIAL || nativeType.contains(".")) {
                    // Object and spatial values are read as JSON; REF columns are dereferenced first.
                    var source = nativeType.startsWith("REF ") ? "deref(" + reference + ")" : reference;
                    yield "case when " + reference + " is null then null else "
                            + lobPrefix(builder, position, "json_query(json_object("
                                    + "'value' value " + source
                                    + " returning clob), '$.value' returning clob)") + " end";
                }
                yield switch (column.family()) {
                    case BINARY -> "substr(rawtohex(" + quoted + "), 1, " + builder.readChars(position) + ")";
                    // Booleans are rendered as the literals 'true' and 'false', and null stays
                    // null.
                    case BOOLEAN -> "case when " + quoted + " is null then null when " + quoted + " then 'true' else 'false' end";
                    case BLOB -> {
                        // BLOB-family columns whose native type does not start with BLOB get no
                        // expression and are reported unsupported.
                        if (!nativeType.startsWith("BLOB")) {
                            yield null;
                        }
                        builder.limit(position, LOB_HEX);
                        // Each byte becomes two hex characters, so (readChars + 1) / 2 bytes are
                        // read. With readChars 1998 this reads 999 bytes, giving 1998 hex
                        // characters. With readChars 7 it reads 4 bytes, giving 8.
                        yield "rawtohex(dbms_lob.substr(" + quoted + ", "
                                + ((builder.readChars(position) + 1) / 2) + ", 1))";
                    }
                    // These values are selected as they are and converted to text on read through
                    // getString.
                    case INTEGER, DECIMAL, FLOAT, DATE, TIME, TIMESTAMP, TIMESTAMP_TZ, INTERVAL -> quoted;
                    case STRING, ENUM -> "substr(" + quoted + ", 1, " + builder.readChars(position) + ")";
                    case CLOB -> {
                        // LONG types in the CLOB family are excluded from the dbms_lob read and
                        // reported unsupported.
                        if (nativeType.startsWith("LONG")) {
                            yield null;
                        }
                        builder.limit(position, LOB_CHARS);
                        yield "dbms_lob.substr(" + quoted + ", " + builder.readChars(position) + ", 1)";
                    }
                    default -> null;
                };
            }
        };
    }

    static String baseType(String nativeType) {
        // Everything from the first parenthesis on is removed, and then any schema qualifier.
        // "NUMBER(10,2)" gives "NUMBER", "SYS.XMLTYPE" gives "XMLTYPE", and "TIMESTAMP(6) WITH
        // TIME ZONE" gives "TIMESTAMP".
        var withoutLength = nativeType.toUpperCase(Locale.ROOT).replaceFirst("\\(.*", "");
        return withoutLength.substring(withoutLength.lastIndexOf('.') + 1);
    }

    /** Expression estimating the value's size in UTF-8 bytes, or null when it is not measured. */
    static String dataSize(SampleColumn column) {
        var raw = "c." + quoteName(column.name());
        var base = baseType(column.nativeType());
        // LONG and ANYDATASET values are not measured, so their size entry is null.
        if (base.equals("LONG") || base.equals("ANYDATASET")) {
            return null;
        }
        return switch (column.family()) {
            default -> null;
            case BINARY -> "vsize(" + raw + ")";
            // A real BLOB is measured by its byte length. Other BLOB-family types are not
            // measured.
            case BLOB -> base.equals("BLOB") ? "dbms_lob.getlength(" + raw + ")" : null;
            case CLOB -> textSize(raw, true);
            case BOOLEAN -> textSize("case when " + raw + " is null then null when " + raw
                    + " then 'true' else 'false' end", false);
            case DATE -> textSize("to_char(" + raw + ", 'YYYY-MM-DD HH24:MI:SS')", false);
            case TIME, INTERVAL -> textSize("to_char(" + raw + ")", false);
            case TIMESTAMP -> textSize("to_char(" + raw + ", 'YYYY-MM-DD HH24:MI:SS.FF9')", false);
            case TIMESTAMP_TZ -> textSize("to_char(" + raw + ", 'YYYY-MM-DD HH24:MI:SS.FF9 TZH:TZM')", false);
            // TM9 with an explicit '.' decimal separator keeps the measured text the same whatever
            // the session's NLS settings.
            case INTEGER, DECIMAL, FLOAT -> textSize("to_char(" + raw
                    + ", 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')", false);
            case STRING, ENUM, UUID -> textSize(raw, false);
            case XML -> textSize("xmlserialize(content " + raw + " as clob no indent)", true);
            case JSON -> textSize("json_serialize(" + raw + " returning clob)", true);
        };
    }

    private static String textSize(String value, boolean lob) {
        // Scales the character length by the UTF-8 bytes per character of the first 499 characters.
        var sourcePrefix = lob ? "dbms_lob.substr(" + value + ", 499, 1)" : "substr(" + value + ", 1, 499)";
        var sourceLength = lob ? "dbms_lob.getlength(" + value + ")" : "length2(" + value + ")";
        // nullif turns an empty prefix into a null divisor, so the estimate is null rather than a
        // division by zero.
        return sourceLength + " * lengthb(convert(" + sourcePrefix
                + ", 'AL32UTF8')) / nullif(length2(" + sourcePrefix + "), 0)";
    }

    private static String lobPrefix(TableSampleBuilder builder, int position, String lob) {
        // The LOB cap is set before readChars is read for the dbms_lob.substr length.
        builder.limit(position, LOB_CHARS);
        return "dbms_lob.substr(" + lob + ", " + builder.readChars(position) + ", 1)";
    }

    static String sql(SampleRequest request, List<String> selects, SampleMethod method) {
        // floorMod folds the seed into 0 to 4294967295, so a seed of -1 becomes 4294967295.
        long seed = Math.floorMod(request.seed(), 1L << 32);
        var builder = new StringBuilder("select ")
                .append(String.join(", ", selects))
                .append(" from ").append(quoteName(request.table().schema()))
                .append('.').append(quoteName(request.table().name()));
        switch (method) {
            case FIRST_ROWS -> {
            }
            // Oracle's SAMPLE clause must come between the table name and its alias, which is why
            // the alias c is appended afterwards.
            case SAMPLE_ROWS, SAMPLE_BLOCK -> builder.append(method == SampleMethod.SAMPLE_BLOCK ? " sample block (" : " sample (")
                    .append(percent(request)).append(") seed (").append(seed).append(')');
            default -> throw new IllegalArgumentException("Unsupported method " + method);
        }
        builder.append(" c");
        if (method != SampleMethod.FIRST_ROWS) {
            // deterministic tiebreak on rowid so the sample does not depend on physical row order
            builder.append(" order by ora_hash(cast(c.rowid as varchar2(4000)), 4294967295, ").append(seed)
                    .append("), c.rowid");
        }
        return builder.append(" fetch first ").append(request.maxRows()).append(" rows only").toString();
    }

    static String percent(SampleRequest request) {
        // The percent is clamped to 0.000001 through 99.999999 and written with six decimals in
        // plain notation. 0.5 gives "0.500000", 150 gives "99.999999", and 1e-9 gives "0.000001"
        // rather than exponent form.
        double value = Math.clamp(request.percent(), 0.000001, 99.999999);
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }

    /** Distinguishes a missing table or materialized view from a denied one. */
    static boolean exists(ScanSession session, TableRef table) {
        // A one-element array lets the row callback record a hit, since a lambda cannot assign a
        // local variable.
        var found = new boolean[]{false};
        // Only tables and materialized views of that owner and name match. Any other object type
        // yields false.
        Sql.query(session, "sample-exists",
                "select 1 from all_objects where owner = ? and object_name = ? "
                        + "and object_type in ('TABLE', 'MATERIALIZED VIEW')",
                List.of(table.schema(), table.name()), row -> found[0] = true);
        return found[0];
    }

}
