/*
 * Computes each requested sequence's next value from one schema-wide query. A readable sequence
 * with a last value gets last plus increment, one without a last value gets its start value, and
 * an unreadable one is marked denied.
 */
package com.torneren.tdp.indexer.scanner.postgres;

import com.torneren.tdp.indexer.spi.jdbc.Sql;
import com.torneren.tdp.indexer.spi.profile.SequenceValue;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Next values of PostgreSQL sequences, derived from the last value and increment. */
final class PostgresSequences {

  private PostgresSequences() {}

  static Map<String, SequenceValue> values(
      ScanSession session,
      String schema,
      Collection<String> sequences) {
    var wanted = new HashSet<>(sequences);
    var result = new LinkedHashMap<String, SequenceValue>();
    // An empty request skips the query and returns an empty map.
    if (wanted.isEmpty()) return result;
    Sql.query(session, "sequence values", PostgresScanner.sql("sequence-values.sql"),
        List.of(schema), row -> {
      var name = row.getString("sequence_name");
      if (!wanted.contains(name)) return;
      if (!row.getBoolean("readable")) {
        result.put(name, SequenceValue.denied());
        return;
      }
      var last = row.getString("last_value");
      // Values are parsed as BigInteger, so the sum does not overflow at the bigint limit:
      // 9223372036854775807 plus 1 gives 9223372036854775808. A null last_value yields start_value
      // unchanged.
      var next = last == null
          ? new java.math.BigInteger(row.getString("start_value"))
          : new java.math.BigInteger(last)
              .add(new java.math.BigInteger(row.getString("increment")));
      result.put(name, SequenceValue.done(next, false));
    });
    return result;
  }
}
