package com.torneren.tdp.stubs.provisioner;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

/**
 * The algorithm catalog: every built-in generator of the generation part, under the code the designer's rules name,
 * and the rule checks that run the generators' own parameter validation.
 */
@Component
class Catalog {

  /** The designer's algorithm code for each generator type code. */
  static final Map<String, String> CODES = Map.of(
      "COLOUR", "FAKE_COLOUR", "EMAIL", "FAKE_EMAIL", "IBAN", "FAKE_IBAN", "BIC", "FAKE_BIC",
      "PERSON_FULL_NAME", "DATA_FULL_NAME", "PERSON_FIRST_NAME", "DATA_FIRST_NAME",
      "PERSON_LAST_NAME", "DATA_LAST_NAME", "CITY", "DATA_CITY", "STREET_NAME", "DATA_STREET",
      "STREET_ADDRESS", "DATA_STREET_ADDRESS");

  /** One offered algorithm. */
  record Entry(String code, int version, GeneratorAlgorithm<?, ?> generator) { }

  private final List<Entry> entries = new ArrayList<>();

  Catalog() {
    for (var capability : BuiltInGenerators.registry().capabilities()) {
      if (capability instanceof GeneratorAlgorithm<?, ?> generator
          && CODES.containsKey(generator.definition().typeCode())) {
        entries.add(new Entry(CODES.get(generator.definition().typeCode()),
            Integer.parseInt(generator.version()), generator));
      }
    }
  }

  /** The catalog in the shape the designer's provisioner client parses. */
  List<Map<String, Object>> algorithms() {
    return entries.stream().map(Catalog::algorithm).toList();
  }

  private static Map<String, Object> algorithm(Entry entry) {
    GeneratorAlgorithm<?, ?> generator = entry.generator();
    GenerationDefinition definition = generator.definition();
    var formats = new ArrayList<Map<String, Object>>();
    for (DataType type : new TreeSet<>(generator.supportedTypes())) {
      SourceFit fit = generator.follow(new SourceFormat(type.mainType(), type.subType()));
      var format = new LinkedHashMap<String, Object>();
      format.put("mainType", type.mainType());
      format.put("subtype", type.subType());
      format.put("fit", fit.fit().name());
      format.put("settings", fit.settings());
      format.put("note", fit.note());
      formats.add(format);
    }
    var protection = new LinkedHashMap<String, Object>();
    // A generator writes a new value; the original only selects it under the consistency key.
    protection.put("protectionClass", "REPLACED");
    protection.put("usesOriginal", "WITH_KEY");
    protection.put("repeatable", "WITH_SAME_KEY");
    protection.put("reversibleWithKey", false);
    protection.put("realValuesRemain", false);
    var out = new LinkedHashMap<String, Object>();
    out.put("code", entry.code());
    out.put("version", entry.version());
    out.put("types", List.of(ValueType.TEXT.name()));
    // Every generator draws from keyed entropy, and none promises distinct values.
    out.put("keyed", true);
    out.put("unique", false);
    out.put("description", (definition.guarantee() + " " + definition.limitations()).strip());
    out.put("formatPreserving", formats.stream().anyMatch(f -> SourceFit.Fit.EXACT.name().equals(f.get("fit"))));
    out.put("parameters", generator.parameters());
    out.put("generation", Map.of("typeCode", definition.typeCode(), "minimumLength", definition.minimumLength()));
    out.put("formats", formats);
    out.put("protection", protection);
    return out;
  }

  /** The findings of one rule against a column's capacity; empty when the rule is sound. */
  List<Map<String, String>> check(String code, int version, Map<String, Object> parameters, Capacity capacity) {
    Optional<Entry> entry = entries.stream().filter(e -> e.code().equals(code)).findFirst();
    if (entry.isEmpty()) {
      return List.of(finding("UNKNOWN_ALGORITHM", code + " is not an algorithm of this provisioner"));
    }
    if (entry.get().version() != version) {
      return List.of(finding("UNKNOWN_ALGORITHM",
          code + " version " + version + " is not offered; the current version is " + entry.get().version()));
    }
    GeneratorAlgorithm<?, ?> generator = entry.get().generator();
    var findings = new ArrayList<Map<String, String>>();
    for (GeneratorValidation.Problem problem : generator.validate(parameters, capacity)) {
      findings.add(finding(problem.code() == GeneratorValidation.Code.CAPACITY
          ? "GENERATOR_LENGTH" : "GENERATOR_PARAMETER", problem.message()));
    }
    if (findings.isEmpty()) {
      // The generator's own settings checks, such as a valid email domain.
      try {
        generator.config(new GeneratorSettings(generator.parameters(), parameters));
      } catch (IllegalArgumentException invalid) {
        findings.add(finding("GENERATOR_PARAMETER", String.valueOf(invalid.getMessage())));
      }
    }
    return findings;
  }

  private static Map<String, String> finding(String code, String message) {
    return Map.of("code", code, "message", message);
  }
}
