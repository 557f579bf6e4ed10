/*
 * Tests the synthetic IBAN, BIC, e-mail and colour generators through BuiltInGenerators;
 * CatalogGeneratorsTest reuses the same helper. Each case configures a generator with parameter
 * values and a column capacity, then generates from entropy derived from a seed. The cases cover
 * format preservation, determinism, refusal on capacity, parameter validation, and how well a
 * generator fits a recognised source format.
 */
package com.torneren.tdp.data.generation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.data.formats.BankingFormats;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The synthetic generators, reached through BuiltInGenerators as the designer reaches them. */
class SyntheticGeneratorsTest {

  /**
   * Only the seed varies the entropy, because the other GenerationContext arguments stay fixed, so
   * equal seeds and sources give equal values.
   */
  static Generated generate(String typeCode, Map<String, ?> values, Capacity capacity, long seed, String source) {
    return BuiltInGenerators.generator(typeCode).orElseThrow().configure(values, capacity)
        .generate(new GenerationContext(seed, 7, "test").entropy(), source);
  }

  /**
   * Shorthand for no parameters, no limit and seed 1.
   */
  static String value(String typeCode, String source) {
    return generate(typeCode, Map.of(), Capacity.UNLIMITED, 1, source).value();
  }

  @Test
  void ibanKeepsTheSourceCountryWithValidCheckDigits() {
    for (long seed = 0; seed < 20; seed++) {
      // The source is lowercase and spaced. The result is compact and uppercase, keeps DE, and has
      // the German length of 22.
      var iban = generate("IBAN", Map.of(), Capacity.UNLIMITED, seed, "de89 3704 0044 0532 0130 00").value();
      assertThat(iban).startsWith("DE").hasSize(22).isNotEqualTo("DE89370400440532013000");
      assertThat(BankingFormats.isIban(iban)).as(iban).isTrue();
    }
    // A source that is not an IBAN gives an NL one of 18 characters.
    assertThat(value("IBAN", "no account")).startsWith("NL").hasSize(18);
  }

  @Test
  void bicKeepsCountryAndLength() {
    var bic = value("BIC", "DEUTDEFF500");
    // Four letters, the source country DE, then five characters, making eleven in all like the
    // source.
    assertThat(bic).matches("[A-Z]{4}DE[A-Z0-9]{5}");
    assertThat(BankingFormats.isBic(bic)).isTrue();
    // Parameters override the source: country fr comes out as FR, and length 8 leaves two
    // characters after the country.
    assertThat(generate("BIC", Map.of("country", "fr", "length", 8), Capacity.UNLIMITED, 1, "DEUTDEFF500").value())
        .matches("[A-Z]{4}FR[A-Z0-9]{2}");
  }

  @Test
  void emailUsesTheConfiguredDomain() {
    // Without a domain parameter, the default domain is used and the local part is ten lowercase
    // letters or digits.
    assertThat(value("EMAIL", "jane@corp.com")).matches("[a-z0-9]{10}@example\\.test");
    // A null source is accepted.
    assertThat(generate("EMAIL", Map.of("domain", "mail.test"), Capacity.UNLIMITED, 1, null).value())
        .matches("[a-z0-9]{10}@mail\\.test");
  }

  @Test
  void colourKeepsTheSourceNotation() {
    // Each notation is kept: short or long hex with its letter case, and rgb or rgba with the
    // source's digit counts and spacing.
    assertThat(value("COLOUR", "#FFF")).matches("#[0-9A-F]{3}").isNotEqualTo("#FFF");
    assertThat(value("COLOUR", "#00aa11")).matches("#[0-9a-f]{6}").isNotEqualTo("#00aa11");
    assertThat(value("COLOUR", "rgb(10, 200, 3)")).matches("rgb\\(\\d{2}, \\d{3}, \\d\\)");
    assertThat(value("COLOUR", "rgba(10,20,30,.5)")).matches("rgba\\(\\d{2},\\d{2},\\d{2},\\.\\d\\)");
    // A named colour comes out as six-digit lowercase hex.
    assertThat(value("COLOUR", "blue")).matches("#[0-9a-f]{6}");
  }

  @Test
  void sameEntropyAndSourceGiveTheSameValueAndAnotherKeyAnother() {
    for (var code : List.of("IBAN", "BIC", "EMAIL", "COLOUR")) {
      var first = generate(code, Map.of(), Capacity.UNLIMITED, 1, null).value();
      assertThat(generate(code, Map.of(), Capacity.UNLIMITED, 1, null).value()).isEqualTo(first);
      // For each type, seed 2 must give a value different from seed 1.
      assertThat(generate(code, Map.of(), Capacity.UNLIMITED, 2, null).value()).as(code).isNotEqualTo(first);
    }
  }

  @Test
  void valueThatCannotFitTheColumnIsRefusedWithItsCode() {
    var iban = BuiltInGenerators.generator("IBAN").orElseThrow();
    // 17 characters is below the 18 of the default NL IBAN, so validation reports CAPACITY and
    // configure refuses.
    assertThat(iban.validate(Map.of(), Capacity.characters(17L)))
        .extracting(GeneratorValidation.Problem::code).containsExactly(GeneratorValidation.Code.CAPACITY);
    assertThatThrownBy(() -> iban.configure(Map.of(), Capacity.characters(17L)))
        .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("does not fit");
    // A German source IBAN needs 22 characters, more than the 18 that the default country needs.
    assertThatThrownBy(() -> generate("IBAN", Map.of(), Capacity.characters(20L), 1, "DE89370400440532013000"))
        .isInstanceOf(IllegalArgumentException.class);
    // An e-mail domain counts with the ten-character token and the @ sign; bytes count in the
    // column's charset.
    var email = BuiltInGenerators.generator("EMAIL").orElseThrow();
    // utf8mb4 maps to UTF-8. Ten token characters, the @ and the seven-character domain make 18,
    // so 18 fits and 17 does not.
    assertThat(email.validate(Map.of("domain", "ex.test"), Capacity.ofColumn(18L, null, "CHAR", "utf8mb4"))).isEmpty();
    assertThat(email.validate(Map.of("domain", "ex.test"), Capacity.ofColumn(17L, null, "CHAR", "utf8mb4")))
        .extracting(GeneratorValidation.Problem::code).containsExactly(GeneratorValidation.Code.CAPACITY);
    // The domain with ü takes 12 bytes in UTF-8, so the address needs 23 bytes against a byte
    // limit of 22, although its 22 characters stay within 30.
    assertThat(email.validate(Map.of("domain", "bücher.test"), Capacity.ofColumn(30L, 22L, "BYTE", "AL32UTF8")))
        .extracting(GeneratorValidation.Problem::code).containsExactly(GeneratorValidation.Code.CAPACITY);
    // AL16UTF16 counts two bytes per character, so ten bytes hold five characters.
    assertThat(Capacity.ofColumn(null, 10L, "CHAR", "AL16UTF16").fits("abcde")).isTrue();
    assertThat(Capacity.ofColumn(null, 10L, "CHAR", "AL16UTF16").fits("abcdef")).isFalse();
    // latin1 cannot encode these characters, so the shortfall names the charset.
    assertThat(Capacity.ofColumn(20L, null, null, "latin1").shortfall("北京")).isPresent();
  }

  @Test
  void validationRejectsParametersOutsideTheirConstraints() {
    var bic = BuiltInGenerators.generator("BIC").orElseThrow();
    assertThat(bic.validate(Map.of("length", 8, "country", "de"), Capacity.UNLIMITED)).isEmpty();
    // containsExactly also fixes the order of the three messages.
    assertThat(bic.validate(Map.of("length", 9, "country", "QQ", "colour", "red"), Capacity.UNLIMITED))
        .extracting(GeneratorValidation.Problem::message)
        .containsExactly("unknown parameter colour", "country is not supported by this generator",
            "length is not supported by this generator");
    // nameLength 1 lies outside the parameter's constraints and is reported as a PARAMETER
    // problem.
    assertThat(BuiltInGenerators.generator("PERSON_FULL_NAME").orElseThrow()
            .validate(Map.of("nameLength", 1), Capacity.UNLIMITED))
        .extracting(GeneratorValidation.Problem::code).containsExactly(GeneratorValidation.Code.PARAMETER);
    // A value of the wrong type makes configure throw instead of returning problems.
    assertThatThrownBy(() -> bic.configure(Map.of("length", "eleven"), Capacity.UNLIMITED))
        .isInstanceOf(IllegalArgumentException.class).hasMessage("length must satisfy its type and numeric bounds");
  }

  @Test
  void sourceFitRatesAGeneratorAgainstARecognisedFormat() {
    var iban = BuiltInGenerators.generator("IBAN").orElseThrow();
    // An IBAN source format fits exactly, and the suggested settings set sourceFormat to AUTO.
    assertThat(iban.follow(new SourceFormat("bank_account", "IBAN")))
        .extracting(SourceFit::fit, SourceFit::settings).containsExactly(SourceFit.Fit.EXACT, Map.of("sourceFormat", "AUTO"));
    // BBAN has the same main type but still gets NONE.
    assertThat(iban.follow(new SourceFormat("bank_account", "BBAN")).fit()).isEqualTo(SourceFit.Fit.NONE);
    // A format of another main type gets a note that names that type.
    assertThat(iban.follow(new SourceFormat("colour", "HEX_RGB")).note()).contains("colour");
    assertThat(BuiltInGenerators.generator("COLOUR").orElseThrow().follow(new SourceFormat("colour", "CSS_RGBA")).settings())
        .isEqualTo(Map.of("format", "AUTO", "otherValues", "CSS_RGBA"));
    // A quoted local part is only the nearest fit for the e-mail generator.
    assertThat(BuiltInGenerators.generator("EMAIL").orElseThrow().follow(new SourceFormat("email_address", "QUOTED_LOCAL")).fit())
        .isEqualTo(SourceFit.Fit.NEAREST);
    // The profile shares of the source become fixed profiles and profile weights in the settings.
    var names = BuiltInGenerators.generator("PERSON_FULL_NAME").orElseThrow().follow(new SourceFormat("person_last_name", null,
        List.of(new SourceFormat.ProfileShare("de", 70, 0), new SourceFormat.ProfileShare("fr", 30, 0))));
    assertThat(names.settings()).isEqualTo(Map.of("mode", "FIXED", "profiles", "de;fr", "profileWeights", "de=70;fr=30"));
    // The registry reports the source main types that the generators declare.
    assertThat(BuiltInGenerators.registry().capabilities(GeneratorAlgorithm.class))
        .flatExtracting(GeneratorAlgorithm::sourceMainTypes).contains("bank_account", "street_address", "city");
    // Formats declared by a catalog algorithm: the subtype first, then the whole main type.
    var formats = List.of(new FormatFit("colour", "HEX_RGB", SourceFit.exact(Map.of(), "hex")),
        new FormatFit("colour", null, SourceFit.nearest(Map.of(), "any colour")));
    assertThat(FormatFit.lookup(formats, new SourceFormat("colour", "HEX_RGB")).note()).isEqualTo("hex");
    assertThat(FormatFit.lookup(formats, new SourceFormat("colour", "CSS_RGB")).note()).isEqualTo("any colour");
    // A main type with no declaration at all gives NONE.
    assertThat(FormatFit.lookup(formats, new SourceFormat("city", null)).fit()).isEqualTo(SourceFit.Fit.NONE);
  }
}
