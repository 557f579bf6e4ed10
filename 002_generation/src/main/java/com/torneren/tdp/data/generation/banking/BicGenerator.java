/*
 * Generates a synthetic BIC for each source value. `configure` first validates the settings
 * against the declared parameters and the column capacity. It then returns a text generator that
 * picks the output length and country and builds a candidate from entropy-driven choice streams.
 * The length and country come from the settings, from a valid source BIC in AUTO mode, or from a
 * random pick. Up to 32 candidates are tried so the result differs from the canonical source.
 * `follow` maps a BIC source column to AUTO mode.
 */
package com.torneren.tdp.data.generation.banking;

import com.torneren.tdp.data.formats.BankingFormats;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.Choices;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GeneratedText;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorConfig;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.text.TextForms;
import com.torneren.tdp.data.types.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Generates BIC codes from the ISO 9362 structure and a frozen country list.
 * Registration is not checked.
 */
public final class BicGenerator implements GeneratorAlgorithm<BicGenerator.Settings, GeneratedText> {

    /** An empty country preserves a source BIC country in AUTO mode; length 0 preserves the source length. */
    public record Settings(String country, int length, BankingInput sourceFormat) implements GeneratorConfig {
        /**
         * Empty country and length 0 both mean "take it from a valid source BIC" in AUTO mode.
         */
        public static final Settings DEFAULT = new Settings("", 0, BankingInput.AUTO);

        /** Uses the AUTO source format. */
        public Settings(String country, int length) {
            this(country, length, BankingInput.AUTO);
        }

        /**
         * Strips and ASCII-uppercases the country, so " de " becomes "DE", and allows it to be
         * empty. The length is not checked here; `configure` checks it against the length
         * parameter.
         */
        public Settings {
            if (country == null || sourceFormat == null) throw new IllegalArgumentException("country and sourceFormat are required");
            country = TextForms.asciiUpper(TextForms.strip(country));
            if (!country.isEmpty() && !country.matches("[A-Z]{2}")) throw new IllegalArgumentException("country must be two ASCII letters");
        }

        /**
         * Reports the normalized values, with the source format as its enum name.
         */
        @Override public Map<String, Object> effective() {
            return Map.of("country", country, "length", length, "sourceFormat", sourceFormat.name());
        }
    }

    /**
     * Sorted so the list order, which the random country index picks from, does not depend on the
     * set's iteration order.
     */
    private static final List<String> COUNTRIES = BankingFormats.bicCountries().stream().sorted().toList();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHANUMERIC = LETTERS + "0123456789";

    /** The complete frozen country list, including XK. */
    public Set<String> supportedCountries() { return BankingFormats.bicCountries(); }

    /**
     * The empty choice comes first, then one choice per sorted country, each carrying 8, the same
     * number the definition gives as its minimum length.
     */
    @Override public List<GeneratorParameter> parameters() {
        var choices = new ArrayList<GeneratorParameter.Choice>();
        choices.add(new GeneratorParameter.Choice("", 0));
        COUNTRIES.forEach(country -> choices.add(new GeneratorParameter.Choice(country, 8)));
        return List.of(
                GeneratorParameter.string("country", "",
                                "Output country. Empty preserves a source BIC country in AUTO mode; other text uses the frozen country list.")
                        .constrained(new GeneratorParameter.Constraints(choices, null, null, false, true)),
                GeneratorParameter.integer("length", 0,
                                "0 preserves a source BIC length in AUTO mode, otherwise 8. Or choose 8 or 11.")
                        .constrained(new GeneratorParameter.Constraints(List.of(
                                new GeneratorParameter.Choice("0", 0),
                                new GeneratorParameter.Choice("8", 8),
                                new GeneratorParameter.Choice("11", 11)
                        ), 0, 11, true, false)),
                BankingInput.parameter());
    }

    /**
     * The trailing 8 is the minimum length, the shorter of the two accepted BIC lengths (8 and
     * 11).
     */
    @Override public GenerationDefinition definition() {
        return new GenerationDefinition("synthetic.bic", "1",
                new DataType("bic", "ISO_9362"), "BIC", "BIC",
                "ISO 9362 structure with a supported country code, including XK.",
                "Registration and non-assignment are not checked. Values may repeat. "
                        + "Related bank and account fields are not generated together.", 8);
    }

    /**
     * A null subtype is treated like ISO_9362. Both are an exact fit and switch the generator to
     * AUTO.
     */
    @Override public SourceFit follow(SourceFormat source) {
        if (!source.mainType().equals("bic")) return SourceFit.otherType(source);
        if (source.subtype() != null && !source.subtype().equals("ISO_9362")) {
            return SourceFit.none("Unknown BIC format " + source.subtype());
        }
        return SourceFit.exact(Map.of("sourceFormat", BankingInput.AUTO.name()),
                "Each value keeps its country and its length of 8 or 11");
    }

    /**
     * `valueOf` throws `IllegalArgumentException` for any source format other than AUTO or TEXT.
     */
    @Override public Settings config(GeneratorSettings values) {
        return new Settings(values.string("country"), values.integer("length"),
                BankingInput.valueOf(values.string("sourceFormat")));
    }

    @Override public ConfiguredGenerator<GeneratedText> configure(Settings settings, Capacity capacity) {
        if (settings == null) throw new IllegalArgumentException("settings are required");
        // Rejects settings outside the parameter constraints, or a column too small for 8
        // characters, before any value is generated.
        GeneratorValidation.requireValid(parameters(), 8, capacity, Map.of(
                "country", settings.country(), "length", settings.length(), "sourceFormat", settings.sourceFormat().name()));
        // Only AUTO mode canonicalizes, and only for values `isBic` accepts. Anything else is
        // compared and used as given.
        UnaryOperator<String> canonical = original -> settings.sourceFormat() == BankingInput.AUTO && BankingFormats.isBic(original)
                ? BankingFormats.canonicalBic(original) : original;
        return ConfiguredGenerator.text(definition(), settings, canonical, (entropy, original) -> {
            String source = canonical.apply(original);
            boolean bic = settings.sourceFormat() == BankingInput.AUTO && BankingFormats.isBic(source);
            // An explicit length wins. Otherwise a valid source BIC keeps its own length (11 stays
            // 11), and anything else, such as "abc", gets 8.
            int size = settings.length() != 0 ? settings.length() : (bic ? source.length() : 8);
            // Checked per value because, with length 0, the size depends on each source value and
            // may exceed the column.
            if (!capacity.fits(size, "")) throw new IllegalArgumentException("the source BIC length does not fit into the column; choose an explicit output length");
            // Uses its own stream label, so the country pick does not shift the candidate streams
            // used by the attempts below.
            var countryChoices = Choices.stream(entropy, "BIC/v1/country", 0);
            // Precedence: the configured country, then the source BIC's characters 4–5, then a
            // random entry from the sorted list.
            String country = !settings.country().isEmpty() ? settings.country()
                    : bic ? source.substring(4, 6) : COUNTRIES.get(countryChoices.nextInt(COUNTRIES.size()));
            // Each attempt draws from a stream labeled with its attempt number, and the first
            // candidate that differs from the source is returned.
            for (int attempt = 0; attempt < 32; attempt++) {
                var random = Choices.stream(entropy, "BIC/v1", attempt);
                var value = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    // positions 4 and 5 hold the two-letter country code
                    if (i == 4) { value.append(country); i++; continue; }
                    // Positions 0–3 are letters and positions 6 onward are letters or digits. For
                    // size 8 that gives LLLLCCXX; size 11 adds three more alphanumerics.
                    String alphabet = i < 4 ? LETTERS : ALPHANUMERIC;
                    value.append(alphabet.charAt(random.nextInt(alphabet.length())));
                }
                if (!value.toString().equals(source)) return value.toString();
            }
            // Reached only when all 32 candidates equal the source.
            throw new IllegalArgumentException("no different BIC was found");
        });
    }
}
