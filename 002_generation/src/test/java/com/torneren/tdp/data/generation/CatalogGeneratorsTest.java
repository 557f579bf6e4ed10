/*
 * Runs the catalog-backed generators end to end through SyntheticGeneratorsTest.generate and
 * checks the generated names and street lines against the bundled catalog. It covers determinism,
 * letter case and length handling, and keeping the number's position in address lines. It also
 * checks the codes raised when no catalog value fits, when the version is not pinned, or when a
 * source is unknown.
 */
package com.torneren.tdp.data.generation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.generation.reference.PersonNameGenerator;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The reference generators over 001's bundled catalog, reached through BuiltInGenerators. */
class CatalogGeneratorsTest {
  /**
   * Loaded once and shared by every test and by known.
   */
  private static final ReferenceCatalog CATALOG = ReferenceCatalog.bundled();

  private static Generated generate(String typeCode, Map<String, ?> values, Capacity capacity, long seed, String source) {
    return SyntheticGeneratorsTest.generate(typeCode, values, capacity, seed, source);
  }

  private static boolean known(DataCategory category, String value) {
    // True when the catalog holds at least one entry for the value in that category.
    return !CATALOG.lookup(category, value).isEmpty();
  }

  @Test
  void personNameComesFromOneCatalogProfile() {
    for (long seed = 0; seed < 10; seed++) {
      // The cast gives access to the profile and the name parts of the result.
      var name = (PersonNameGenerator.PersonName) generate("PERSON_FULL_NAME", Map.of(), Capacity.UNLIMITED, seed, "Jane Doe");
      // Both name parts must come from the one profile, compared in CatalogKeys.key form.
      assertThat(CATALOG.values(name.profile(), DataCategory.FIRST_NAME)).contains(CatalogKeys.key(name.firstName()));
      assertThat(CATALOG.values(name.profile(), DataCategory.LAST_NAME)).contains(CatalogKeys.key(name.lastName()));
      assertThat(name.value()).contains(name.firstName()).contains(name.lastName()).hasSizeLessThanOrEqualTo(100);
      assertThat(name.catalogVersion()).isEqualTo(CATALOG.version());
    }
    // An uppercase source yields an uppercase name, and nameLength 12 caps its length.
    var upper = generate("PERSON_FULL_NAME", Map.of("nameLength", 12), Capacity.UNLIMITED, 3, "JANE DOE").value();
    assertThat(upper).isUpperCase().hasSizeLessThanOrEqualTo(12);
    // Two runs with the same seed and source give the same name.
    assertThat(generate("PERSON_FULL_NAME", Map.of(), Capacity.UNLIMITED, 3, "Jane Doe").value())
        .isEqualTo(generate("PERSON_FULL_NAME", Map.of(), Capacity.UNLIMITED, 3, "Jane Doe").value());
  }

  @Test
  void streetAddressKeepsTheLineShapeWithACatalogStreet() {
    // The number comes before the street, joined by a comma and a space, as in the source.
    var numberFirst = (GeneratedValue) generate("STREET_ADDRESS", Map.of(), Capacity.UNLIMITED, 1, "12, Baker Street");
    assertThat(numberFirst.value()).matches("\\d{1,3}, .+");
    // The street name starts two characters after the comma.
    assertThat(known(DataCategory.STREET, numberFirst.value().substring(numberFirst.value().indexOf(", ") + 2))).isTrue();
    var numberLast = generate("STREET_ADDRESS", Map.of(), Capacity.characters(40L), 2, "Hauptstraße 5a").value();
    assertThat(numberLast).matches(".+ \\d{1,3}").hasSizeLessThanOrEqualTo(40);
    // The street is everything before the last space, and the number stays at the end as in the
    // source.
    assertThat(known(DataCategory.STREET, numberLast.substring(0, numberLast.lastIndexOf(' ')))).isTrue();
    var name = generate("STREET_ADDRESS", Map.of(), Capacity.UNLIMITED, 3, "Baker Street").value();
    assertThat(known(DataCategory.STREET, name)).isTrue();
    // The replacement differs from the source even in catalog key form.
    assertThat(CatalogKeys.key(name)).isNotEqualTo(CatalogKeys.key("Baker Street"));
  }

  @Test
  void catalogValueThatCannotFitOrMatchIsRefusedWithItsCode() {
    // Six characters leave one for the street name after room for ", 199".
    assertThatThrownBy(() -> generate("STREET_ADDRESS", Map.of(), Capacity.characters(6L), 1, "1 Main St"))
        .isInstanceOfSatisfying(GenerationException.class,
            e -> assertThat(e.code()).isEqualTo(GenerationException.Code.NO_CANDIDATES));
    // The version other is not the version of the loaded catalog.
    assertThatThrownBy(() -> generate("CITY", Map.of("catalogVersion", "other"), Capacity.UNLIMITED, 1, "Paris"))
        .isInstanceOfSatisfying(GenerationException.class,
            e -> assertThat(e.code()).isEqualTo(GenerationException.Code.CATALOG_VERSION));
    // The source surname is not in the catalog, and PRESERVE mode does not fall back.
    assertThatThrownBy(() -> generate("PERSON_LAST_NAME",
            Map.of("mode", "PRESERVE"), Capacity.UNLIMITED, 1, "Zzqxv"))
        .isInstanceOfSatisfying(GenerationException.class,
            e -> assertThat(e.code()).isEqualTo(GenerationException.Code.UNKNOWN_GROUP));
  }
}
