/*
 * Generates a street address line by splitting the source into a street part and a house number,
 * replacing the street through a street-category ReferenceGenerator and drawing a new number from
 * the same entropy. The number takes the source's position and separator. The delegate is
 * configured with a capacity reduced by NUMBER_ROOM, and the assembled line is checked against the
 * full capacity. The spec reuses the delegate's configuration and catalog version under this
 * generator's own id.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.Choices;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorSpec;
import com.torneren.tdp.data.generation.Provenance;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps an address line shape while replacing its street name and synthetic house number. */
public final class StreetAddressGenerator implements GeneratorAlgorithm<GenerationPolicy, GeneratedValue> {

    /**
     * Room kept back for the number and separator: a number of up to three digits such as "199"
     * plus a separator such as ", ".
     */
    static final int NUMBER_ROOM = 5;
    /**
     * Matches house numbers such as "12", "12a", "12 B", "12-14" and "3/5b".
     */
    private static final String NUMBER = "\\d{1,5}(?:\\s?[A-Za-z])?(?:\\s?[-/]\\s?\\d{1,5}[A-Za-z]?)?";
    /**
     * For "12 Main Street" this gives number "12", separator " " and street "Main Street"; DOTALL
     * lets the street part span line breaks.
     */
    private static final Pattern NUMBER_FIRST = Pattern.compile(
            "(" + NUMBER + ")(,?\\s+)(\\S.*)", Pattern.DOTALL);
    /**
     * For "Main Street, 12" this gives street "Main Street", separator ", " and number "12".
     */
    private static final Pattern NUMBER_LAST = Pattern.compile(
            "(.*\\S)(,?\\s+)(" + NUMBER + ")", Pattern.DOTALL);
    /**
     * Passed to Choices.number as the second argument of the house number draw.
     */
    private static final String VERSION = "STREET_ADDRESS/v1";

    private final ReferenceGenerator streets;

    /** Uses a fixed catalog. */
    public StreetAddressGenerator(final ReferenceCatalog catalog) {
        this.streets = new ReferenceGenerator(catalog, DataCategory.STREET);
    }

    /** Uses the bundled catalog, loaded only when a generator is configured. */
    public StreetAddressGenerator() {
        this.streets = new ReferenceGenerator(DataCategory.STREET);
    }

    /** One source line, split around its house number. A value the pattern cannot divide is a name. */
    public record Line(String street, String number, boolean numberFirst, String separator) {

        /**
         * Number-first is tried first, so "12 Main 5" splits as number "12" and street "Main 5";
         * the source is stripped before either match.
         */
        public static Line of(final String source) {
            if (source == null) {
                // A null source gives a null street for the name generator and number "1", so
                // with() writes the new number after the name with one space.
                return new Line(null, "1", false, " ");
            }
            final String text = source.strip();
            final Matcher first = NUMBER_FIRST.matcher(text);
            if (first.matches()) {
                return new Line(first.group(3), first.group(1), true, first.group(2));
            }
            final Matcher last = NUMBER_LAST.matcher(text);
            if (last.matches()) {
                return new Line(last.group(1), last.group(3), false, last.group(2));
            }
            // An empty number marks a line with no house number, so with() drops the generated
            // number.
            return new Line(text, "", false, " ");
        }

        /** Writes {@code newStreet} and {@code newNumber} back, keeping the source's layout. */
        public String with(final String newStreet, final String newNumber) {
            if (number.isEmpty()) {
                return newStreet;
            }
            return numberFirst ? newNumber + separator + newStreet
                    : newStreet + separator + newNumber;
        }
    }

    @Override
    public GenerationDefinition definition() {
        return new GenerationDefinition("reference.street_address", "1",
                new DataType("street_address", "LEXICON"), "STREET_ADDRESS", "street address",
                "A street name from the pinned reference catalog with a synthetic house number in the place the source uses.",
                "Values may repeat. Postal code, city and other address parts are not changed together. "
                        + "A source line without a number gets none.",
                1);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return GenerationPolicy.parameters(true);
    }

    @Override
    public SourceFit follow(final SourceFormat source) {
        return GenerationPolicy.follow(source, sourceMainTypes(), false);
    }

    @Override
    public Set<String> sourceMainTypes() {
        return Set.of("street_address");
    }

    @Override
    public GenerationPolicy config(final GeneratorSettings settings) {
        return GenerationPolicy.of(DataCategory.STREET, settings, Integer.MAX_VALUE);
    }

    @Override
    public ConfiguredGenerator<GeneratedValue> configure(final GenerationPolicy policy, final Capacity capacity) {
        // The names are limited to the capacity minus NUMBER_ROOM, so that most names leave space
        // for the number.
        final ConfiguredGenerator<GeneratedValue> names = streets.configure(policy, withoutNumber(capacity));
        final GenerationDefinition definition = definition();
        final Provenance provenance = new Provenance(definition.id(), definition.version(),
                names.spec().catalogVersion());
        final GeneratorSpec spec = new GeneratorSpec(definition.id(), definition.version(),
                names.spec().config(), names.spec().catalogVersion());
        return new ConfiguredGenerator<>() {

            @Override
            public GeneratorSpec spec() {
                return spec;
            }

            @Override
            public GenerationDefinition definition() {
                return definition;
            }

            @Override
            public GeneratedValue generate(final byte[] entropy, final String source) {
                final Line line = Line.of(source);
                // The same entropy drives both draws: the name through the delegate and the number
                // through its own Choices.number arguments.
                final GeneratedValue name = names.generate(entropy, line.street());
                // For a draw of 400 the number is 1 + 400 % 199 = 3; non-negative draws give
                // numbers from 1 to 199.
                final String number = String.valueOf(1 + Choices.number(entropy, VERSION, 0) % 199);
                final String value = line.with(name.value(), number);
                // The catalog names respect the reduced capacity on their own; only the added number
                // and separator can make the whole line exceed it.
                if (!capacity.fits(value)) {
                    throw new GenerationException(GenerationException.Code.NO_REPLACEMENT,
                            "No street line with a house number fits the column");
                }
                return new GeneratedValue(value, name.entryId(), name.profiles(), name.countries(), provenance);
            }
        };
    }

    /**
     * Subtracts NUMBER_ROOM from each limit that is set and floors it at 1; 30 characters become
     * 25, and 3 become 1.
     */
    private static Capacity withoutNumber(final Capacity capacity) {
        final Long characters = capacity.characters() == null ? null
                : Math.max(1, capacity.characters() - NUMBER_ROOM);
        final Long bytes = capacity.bytes() == null ? null : Math.max(1, capacity.bytes() - NUMBER_ROOM);
        return new Capacity(characters, bytes, capacity.charset());
    }
}
