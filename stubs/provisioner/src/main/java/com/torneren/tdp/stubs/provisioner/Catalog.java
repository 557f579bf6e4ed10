package com.torneren.tdp.stubs.provisioner;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * The algorithm catalog: the treatments the designer's rules, proposals and copy policies name (keep, clear, constant,
 * redact, hash, swaps, date shift and format-preserving encryption) and every built-in generator of the generation
 * part, under the code the designer's rules name; and the rule checks that validate the parameters and the column's
 * capacity with the generation part's parameter validation.
 */
@Component
class Catalog {

  /** The designer's algorithm code for each generator type code. */
  static final Map<String, String> CODES = Map.of(
      "COLOUR", "FAKE_COLOUR", "EMAIL", "FAKE_EMAIL", "IBAN", "FAKE_IBAN", "BIC", "FAKE_BIC",
      "PERSON_FULL_NAME", "DATA_FULL_NAME", "PERSON_FIRST_NAME", "DATA_FIRST_NAME",
      "PERSON_LAST_NAME", "DATA_LAST_NAME", "CITY", "DATA_CITY", "STREET_NAME", "DATA_STREET",
      "STREET_ADDRESS", "DATA_STREET_ADDRESS");

  /** One offered generator. */
  record Entry(String code, int version, GeneratorAlgorithm<?, ?> generator) { }

  /** A treatment of the value itself: it creates no synthetic value, so it has no generator. */
  record Treatment(String code, int version, Set<ValueType> types, boolean keyed, boolean unique,
      boolean formatPreserving, String description, List<GeneratorParameter> parameters,
      Map<String, Object> protection) { }

  /** The value types the designer swaps between rows. */
  private static final Set<ValueType> SWAPPABLE = EnumSet.of(ValueType.TEXT, ValueType.INTEGER, ValueType.DECIMAL,
      ValueType.FLOAT, ValueType.BOOLEAN, ValueType.DATE, ValueType.TIME, ValueType.TIME_TZ, ValueType.TIMESTAMP,
      ValueType.TIMESTAMP_TZ, ValueType.UUID, ValueType.DURATION, ValueType.INTERVAL);
  private static final Set<ValueType> TEXT = EnumSet.of(ValueType.TEXT);

  private static final List<GeneratorParameter> SWAP = List.of(
      choice("singleton", "NULL", "A value without another row to swap with: NULL clears it, KEEP leaves it",
          "NULL", "KEEP"),
      GeneratorParameter.string("group", null, "Columns of one table in the same group move together"));

  /** The treatments, at the versions the designer's rules ask for. */
  private static final List<Treatment> TREATMENTS = List.of(
      new Treatment("KEEP", 1, EnumSet.allOf(ValueType.class), false, true, true, "Copies the value unchanged.",
          List.of(), protection("NONE", "YES", "ALWAYS", false, true)),
      new Treatment("NULL", 1, EnumSet.allOf(ValueType.class), false, false, false, "Writes NULL.",
          List.of(), protection("REMOVED", "NO", "ALWAYS", false, false)),
      new Treatment("CONSTANT", 1, TEXT, false, false, false, "Writes the same text in every row.",
          List.of(new GeneratorParameter("value", GeneratorParameter.Type.STRING, true, null, "The text to write",
              new GeneratorParameter.Constraints(List.of(), null, null, false, false, 0, null))),
          protection("REPLACED", "NO", "ALWAYS", false, false)),
      new Treatment("REDACT", 2, TEXT, false, false, false,
          "Replaces every character of the text with a mask character; the length stays.",
          List.of(), protection("REMOVED", "NO", "ALWAYS", false, false)),
      new Treatment("HASH", 1, TEXT, true, false, false, "A keyed hexadecimal digest of the value, cut to its length.",
          List.of(number("length", "64", "Characters of the digest", 8, 64, true)),
          protection("HASHED", "WITH_KEY", "WITH_SAME_KEY", false, false)),
      new Treatment("HASH_CIRCLE", 1, SWAPPABLE, true, false, true,
          "Moves each value on to the next row in an order keyed by the values; the column keeps its values.",
          SWAP, protection("SHUFFLED", "YES", "WITH_SAME_KEY", false, true)),
      new Treatment("RANDOM_SWAP", 1, SWAPPABLE, true, false, true,
          "Exchanges the values between rows in an order drawn from the key and the seed; the column keeps its values.",
          Stream.concat(SWAP.stream(), Stream.of(number("seed", "0", "Another seed gives another order", null,
              null, false))).toList(),
          protection("SHUFFLED", "YES", "WITH_SAME_KEY", false, true)),
      new Treatment("DATE_SHIFT", 1, EnumSet.of(ValueType.DATE, ValueType.TIMESTAMP, ValueType.TIMESTAMP_TZ), true,
          false, true, "Moves the date by up to the given days, the same way for the same value under one key.",
          List.of(number("maxDays", "30", "The largest shift in days, earlier or later", 1, null, false)),
          protection("SHIFTED", "WITH_KEY", "WITH_SAME_KEY", true, false)),
      new Treatment("FF1_TEXT", 1, TEXT, true, true, true,
          "Format-preserving encryption (FF1) of the characters of the text; length and character classes stay.",
          List.of(choice("alphabet", "UNICODE", "The characters that are encrypted", "UNICODE"),
              GeneratorParameter.string("keepFrom", null,
                  "The text from the first occurrence of this text on stays, such as @ for an email domain"),
              GeneratorParameter.string("keepFromLast", null,
                  "The text from the last occurrence of this text on stays, such as . for a file extension")),
          protection("ENCRYPTED", "WITH_KEY", "WITH_SAME_KEY", true, false)),
      new Treatment("FF1_DIGITS", 1, TEXT, true, true, true,
          "Format-preserving encryption (FF1) of the digits; every other character stays.",
          List.of(number("keepLeading", "0", "Leading digits that stay, such as 6 for a card issuer", 0, null, false),
              choice("checkDigit", "NONE", "The check digit computed again over the new digits", "NONE", "LUHN"),
              GeneratorParameter.bool("keepCallingCode", false, "Keeps the calling code of a phone number")),
          protection("ENCRYPTED", "WITH_KEY", "WITH_SAME_KEY", true, false)),
      new Treatment("FF1_INTEGER", 1, EnumSet.of(ValueType.INTEGER, ValueType.DECIMAL), true, true, true,
          "Format-preserving encryption (FF1) of a whole number: RANGE stays within a value range, SHAPE keeps sign "
              + "and digit count.",
          List.of(choice("mode", null, "RANGE or SHAPE; without one the designer picks RANGE for keys", "RANGE",
                  "SHAPE"),
              number("lowerPercent", null, "The lower end of the RANGE mode, in percent", 0, 100, false)),
          protection("ENCRYPTED", "WITH_KEY", "WITH_SAME_KEY", true, false)));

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
    return Stream.concat(TREATMENTS.stream().map(Catalog::algorithm), entries.stream().map(Catalog::algorithm))
        .toList();
  }

  private static Map<String, Object> algorithm(Treatment treatment) {
    var out = new LinkedHashMap<String, Object>();
    out.put("code", treatment.code());
    out.put("version", treatment.version());
    out.put("types", treatment.types().stream().map(ValueType::name).sorted().toList());
    out.put("keyed", treatment.keyed());
    out.put("unique", treatment.unique());
    out.put("description", treatment.description());
    out.put("formatPreserving", treatment.formatPreserving());
    out.put("parameters", treatment.parameters());
    out.put("formats", List.of());
    out.put("protection", treatment.protection());
    return out;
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
    // A generator writes a new value; the original only selects it under the consistency key.
    out.put("protection", protection("REPLACED", "WITH_KEY", "WITH_SAME_KEY", false, false));
    return out;
  }

  private static Map<String, Object> protection(String protectionClass, String usesOriginal, String repeatable,
      boolean reversibleWithKey, boolean realValuesRemain) {
    var protection = new LinkedHashMap<String, Object>();
    protection.put("protectionClass", protectionClass);
    protection.put("usesOriginal", usesOriginal);
    protection.put("repeatable", repeatable);
    protection.put("reversibleWithKey", reversibleWithKey);
    protection.put("realValuesRemain", realValuesRemain);
    return protection;
  }

  private static GeneratorParameter choice(String name, String defaultValue, String description, String... values) {
    return GeneratorParameter.string(name, defaultValue, description).constrained(new GeneratorParameter.Constraints(
        Stream.of(values).map(value -> new GeneratorParameter.Choice(value, 0)).toList(), null, null, false, false));
  }

  private static GeneratorParameter number(String name, String defaultValue, String description, Integer minimum,
      Integer maximum, boolean outputLength) {
    return new GeneratorParameter(name, GeneratorParameter.Type.INTEGER, false, defaultValue, description,
        new GeneratorParameter.Constraints(List.of(), minimum, maximum, outputLength, false));
  }

  /** The findings of one rule against a column's capacity; empty when the rule is sound. */
  List<Map<String, String>> check(String code, int version, Map<String, Object> parameters, Capacity capacity) {
    Optional<Treatment> treatment = TREATMENTS.stream().filter(t -> t.code().equals(code)).findFirst();
    Optional<Entry> entry = entries.stream().filter(e -> e.code().equals(code)).findFirst();
    if (treatment.isEmpty() && entry.isEmpty()) {
      return List.of(finding("UNKNOWN_ALGORITHM", code + " is not an algorithm of this provisioner"));
    }
    int current = treatment.map(Treatment::version).orElseGet(() -> entry.get().version());
    if (current != version) {
      return List.of(finding("UNKNOWN_ALGORITHM",
          code + " version " + version + " is not offered; the current version is " + current));
    }
    if (treatment.isPresent()) {
      // A treatment writes no synthetic value, so only its parameters take room in the column.
      return findings(GeneratorValidation.problems(treatment.get().parameters(), 0, capacity, parameters));
    }
    GeneratorAlgorithm<?, ?> generator = entry.get().generator();
    var findings = findings(generator.validate(parameters, capacity));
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

  private static List<Map<String, String>> findings(List<GeneratorValidation.Problem> problems) {
    var findings = new ArrayList<Map<String, String>>();
    for (GeneratorValidation.Problem problem : problems) {
      findings.add(finding(problem.code() == GeneratorValidation.Code.CAPACITY
          ? "GENERATOR_LENGTH" : "GENERATOR_PARAMETER", problem.message()));
    }
    return findings;
  }

  private static Map<String, String> finding(String code, String message) {
    return Map.of("code", code, "message", message);
  }
}
