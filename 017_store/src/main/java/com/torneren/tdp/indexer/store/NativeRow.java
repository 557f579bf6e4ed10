package com.torneren.tdp.indexer.store;

import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One row from a native query, keyed by the lower-cased alias.
 *
 * <p>Engines may return aliases in different case; lower-casing the key lets callers write the
 * alias once. Values are read through the {@link CatalogDialect} accessors.
 */
record NativeRow(Map<String, Object> values) {
  /**
   * Every element must be a Tuple. Aliases that differ only in case fall onto one key, and the
   * later one wins.
   */
  static List<NativeRow> of(List<?> tuples) {
    final List<NativeRow> rows = new ArrayList<>(tuples.size());
    for (Tuple tuple : (List<Tuple>) tuples) {
      final Map<String, Object> columns = new HashMap<>();
      for (TupleElement<?> element : tuple.getElements()) {
        columns.put(element.getAlias().toLowerCase(Locale.ROOT), tuple.get(element));
      }
      rows.add(new NativeRow(columns));
    }
    return rows;
  }

  Object get(String alias) {
    final String key = alias.toLowerCase(Locale.ROOT);
    // This keeps a missing alias, which throws, apart from a column that holds SQL null, which
    // returns null.
    if (!values.containsKey(key)) {
      throw new IllegalArgumentException("No column " + alias);
    }
    return values.get(key);
  }

  String str(String alias) {
    return CatalogDialect.text(get(alias));
  }

  UUID uuid(String alias) {
    return CatalogDialect.uuid(get(alias));
  }

  Number num(String alias) {
    return (Number) get(alias);
  }

  /**
   * A null value throws here; read nullable columns through num.
   */
  long lng(String alias) {
    return num(alias).longValue();
  }

  Instant instant(String alias) {
    return CatalogDialect.instant(get(alias));
  }

  Boolean bool(String alias) {
    final Object v = get(alias);
    return switch (v) {
      case null -> null;
      case Boolean b -> b;
      // For engines that return booleans as numbers, any nonzero value counts as true.
      case Number n -> n.intValue() != 0;
      default -> throw new IllegalStateException("Unexpected boolean type for " + alias);
    };
  }
}
