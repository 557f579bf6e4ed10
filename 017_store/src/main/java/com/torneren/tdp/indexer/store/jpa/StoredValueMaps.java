/*
 * Converts scan scopes and server info between their domain records and stored value objects,
 * whose payloads are trees of maps, lists and scalars that one shared JsonMapper turns into or out
 * of JSON text. The writers build maps under fixed keys, and the readers walk the same keys back
 * with casts, so both directions must agree on key names. A null input gives null, and a missing
 * list, flag or version gets an empty, false or zero default.
 */
package com.torneren.tdp.indexer.store.jpa;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.indexer.spi.scan.NameMatcher;
import com.torneren.tdp.indexer.spi.scan.NameRules;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScopeRule;
import com.torneren.tdp.indexer.spi.scan.ServerInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/** Converts between stored values and their map and JSON forms. */
public final class StoredValueMaps {
  /**
   * One mapper is shared by every call and built with default settings.
   */
  private static final JsonMapper JSON = JsonMapper.builder().build();
  private StoredValueMaps() {}

  /** Parses JSON text; {@code null} stays {@code null}. */
   public static Object parse(String text) {
    // Jackson reads JSON objects as maps and arrays as lists, the same shapes the readers below
    // cast to.
    return text == null ? null : JSON.readValue(text, Object.class);
  }

  public static String json(StoredValues.Value value) {
    return value == null ? null : JSON.writeValueAsString(value.value());
  }

  /**
   * The key and value types are unchecked. A payload that is not a map fails here with
   * ClassCastException, but wrong entry types fail only where the entries are read.
   */
  public static <T> Map<String, T> map(StoredValues.Value value) {
    return value == null ? null : (Map<String, T>) value.value();
  }

  /** Converts a scope to its stored map form. */
    public static Map<String, Object> scopeMap(ScanScope scope) {
    // Both keys are always written, as lists that may be empty. Map.of rejects null, so scope must
    // be non-null.
    return Map.of(
        "inclusions", scope.inclusions().stream().map(StoredValueMaps::ruleMap).toList(),
        "exclusions", scope.exclusions().stream().map(StoredValueMaps::ruleMap).toList());
  }

  /**
   * A null part of a rule is left out rather than stored as null. On reading, condition turns the
   * missing key back into null, so the rule round-trips.
   */
  private static Map<String, Object> ruleMap(ScopeRule rule) {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    if (rule.schema() != null) result.put("schema", conditionMap(rule.schema()));
    if (rule.table() != null) result.put("table", conditionMap(rule.table()));
    if (rule.column() != null) result.put("column", conditionMap(rule.column()));
    return result;
  }

  /**
   * Map.of rejects null values, so a matcher needs both a match type and a pattern to be stored.
   */
  private static Map<String, Object> conditionMap(NameMatcher m) {
    return Map.of("matchType", m.matchType().name(), "pattern", m.pattern());
  }

  @SuppressWarnings("unchecked")
  public static StoredValues.Scope scope(ScanScope input) {
    return input == null ? null : StoredValues.Scope.of(scopeMap(input));
  }

  @SuppressWarnings("unchecked")
  public static ScanScope scope(StoredValues.Scope input) {
    // A missing inclusions or exclusions key reads as an empty list. For example, a stored map
    // holding only inclusions gives a scope with no exclusions.
    if (input == null) return null;
        Map<String, Object> fields = map(input);
    return new ScanScope(rules(fields.get("inclusions")), rules(fields.get("exclusions")));
  }

    private static List<ScopeRule> rules(Object input) {
        if (input == null) return List.of();
        return ((List<?>) input).stream().map(x -> {
      Map<?, ?> m = (Map<?, ?>) x;
      return new ScopeRule(condition(m.get("schema")), condition(m.get("table")),
          condition(m.get("column")));
    }).toList();
  }

  private static NameMatcher condition(Object input) {
    if (input == null) return null;
    Map<?, ?> m = (Map<?, ?>) input;
    // valueOf throws IllegalArgumentException for a stored name the enum does not have.
    return new NameMatcher(NameMatcher.MatchType.valueOf((String) m.get("matchType")), (String) m.get("pattern"));
  }

  public static StoredValues.ServerInfo serverInfo(ServerInfo input) {
    if (input == null) return null;
    // A LinkedHashMap keeps the key order and accepts null fields, such as a missing product
    // version, which Map.of would reject.
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    m.put("engine", input.engine()); m.put("productName", input.productName());
    m.put("productVersion", input.productVersion()); m.put("majorVersion", input.majorVersion());
    m.put("minorVersion", input.minorVersion()); m.put("driverName", input.driverName());
    m.put("driverVersion", input.driverVersion()); m.put("connectedUser", input.connectedUser());
    m.put("databaseName", input.databaseName()); m.put("characterSet", input.characterSet());
    m.put("nameRules", Map.of("schemaNamesIgnoreCase", input.nameRules().schemaNamesIgnoreCase(),
        "tableNamesIgnoreCase", input.nameRules().tableNamesIgnoreCase(),
        "columnNamesIgnoreCase", input.nameRules().columnNamesIgnoreCase()));
    m.put("warnings", input.warnings()); m.put("extras", input.extras());
    m.put("databaseIdentity", input.databaseIdentity() == null ? null : Map.of(
        "value", input.databaseIdentity().value(), "exact", input.databaseIdentity().exact()));
    return StoredValues.ServerInfo.of(m);
  }

  @SuppressWarnings("unchecked")
  public static ServerInfo serverInfo(StoredValues.ServerInfo v) {
    if (v == null) return null;
    StoredValues.ServerInfoNameRules names = v.nameRules;
    // Absent name rules fall back to NameRules.EXACT, and an absent flag reads as false.
    NameRules rules = names == null ? NameRules.EXACT : new NameRules(
        Boolean.TRUE.equals(names.schemaNamesIgnoreCase),
        Boolean.TRUE.equals(names.tableNamesIgnoreCase),
        Boolean.TRUE.equals(names.columnNamesIgnoreCase));
    // A missing version reads as 0, while one outside the int range makes toIntExact throw
    // ArithmeticException. The identity takes its engine from the server info engine.
    return new ServerInfo(v.engine, v.productName, v.productVersion,
        v.majorVersion == null ? 0 : Math.toIntExact(v.majorVersion.longValue()),
        v.minorVersion == null ? 0 : Math.toIntExact(v.minorVersion.longValue()),
        v.driverName, v.driverVersion,
        v.connectedUser, v.databaseName, v.characterSet, rules,
        v.warnings.stream().map(x -> x.value).toList(), v.extras == null ? Map.of() : map(v.extras),
        v.databaseIdentity == null ? null : new DatabaseIdentity(v.engine, v.databaseIdentity.value,
            Boolean.TRUE.equals(v.databaseIdentity.exact)));
  }
}
