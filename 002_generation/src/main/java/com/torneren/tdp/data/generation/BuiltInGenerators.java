/*
 * Lists one instance of each built-in generator and offers them in two ways: as a type registry
 * built from the list, and as a lookup by type code. Both views come from the same immutable list,
 * which is built once when the class is initialised.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.generation.banking.BicGenerator;
import com.torneren.tdp.data.generation.banking.IbanGenerator;
import com.torneren.tdp.data.generation.colour.ColourGenerator;
import com.torneren.tdp.data.generation.contact.EmailGenerator;
import com.torneren.tdp.data.generation.reference.PersonNameGenerator;
import com.torneren.tdp.data.generation.reference.ReferenceGenerator;
import com.torneren.tdp.data.generation.reference.StreetAddressGenerator;
import com.torneren.tdp.data.types.TypeRegistry;

import java.util.List;
import java.util.Optional;

/**
 * The current version of every generator of this part. Reference generators use the bundled
 * catalog, which is loaded only when one is configured.
 */
public final class BuiltInGenerators {
  private BuiltInGenerators() {}

  /**
   * Order matters, because generator returns the first definition whose type code matches.
   */
  private static final List<GeneratorAlgorithm<?, ?>> GENERATORS = List.of(
      new ColourGenerator(),
      new EmailGenerator(),
      new IbanGenerator(),
      new BicGenerator(),
      new PersonNameGenerator(),
      new ReferenceGenerator(DataCategory.FIRST_NAME),
      new ReferenceGenerator(DataCategory.LAST_NAME),
      new ReferenceGenerator(DataCategory.CITY),
      new ReferenceGenerator(DataCategory.STREET),
      new StreetAddressGenerator());

  private static final TypeRegistry REGISTRY = new TypeRegistry(GENERATORS);

  /**
   * Every call returns the same registry instance.
   */
  public static TypeRegistry registry() {
    return REGISTRY;
  }

  /** The generator whose definition has the type code, such as IBAN or PERSON_FULL_NAME. */
  public static Optional<GeneratorAlgorithm<?, ?>> generator(String typeCode) {
    // The comparison is exact and case-sensitive, so an unknown or lowercase code gives an empty
    // result.
    return GENERATORS.stream()
        .filter(generator -> generator.definition().typeCode().equals(typeCode))
        .findFirst();
  }
}
