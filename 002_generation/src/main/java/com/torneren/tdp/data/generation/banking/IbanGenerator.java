/*
 * Generates a synthetic IBAN for each source value, for the countries in a fixed table of national
 * BBAN patterns. `configure` validates the settings against the parameters and capacity. It then
 * returns a text generator that settles the country (configured, taken from a valid source IBAN in
 * AUTO mode, or NL) and fills that country's pattern from entropy-driven streams. The generator
 * prepends the country and the check digits from `BankingFormats`, retrying up to 32 times until
 * the IBAN differs from the canonical source. The pattern table drives the output lengths, the
 * parameter choices and the minimum length.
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
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Generates IBANs for a fixed set of national BBAN structures, with the check digits from
 * {@link BankingFormats}.
 */
public final class IbanGenerator implements GeneratorAlgorithm<IbanGenerator.Settings, GeneratedText> {

    /** An empty country preserves a valid source IBAN country in AUTO mode, otherwise NL is used. */
    public record Settings(String country, BankingInput sourceFormat) implements GeneratorConfig {
        /**
         * An empty country falls back to a valid source IBAN's country in AUTO mode, otherwise to
         * NL.
         */
        public static final Settings DEFAULT = new Settings("", BankingInput.AUTO);

        public Settings(String country) { this(country, BankingInput.AUTO); }

        /**
         * Strips and ASCII-uppercases the country. Only its two-letter shape is checked here, not
         * whether the table supports it.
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
            return Map.of("country", country, "sourceFormat", sourceFormat.name());
        }
    }

    /** National BBAN structures ({@code n} digit, {@code a} letter, {@code c} letter or digit). */
    private static final Map<String, String> BBAN = Map.ofEntries(
            Map.entry("AE", "n".repeat(19)),
            Map.entry("AT", "n".repeat(16)),
            Map.entry("BR", "n".repeat(23) + "ac"),
            Map.entry("CH", "n".repeat(5) + "c".repeat(12)),
            Map.entry("DE", "n".repeat(18)),
            Map.entry("ES", "n".repeat(20)),
            Map.entry("FR", "n".repeat(10) + "c".repeat(11) + "nn"),
            Map.entry("GB", "a".repeat(4) + "n".repeat(14)),
            Map.entry("IT", "a" + "n".repeat(10) + "c".repeat(12)),
            Map.entry("NL", "a".repeat(4) + "n".repeat(10)),
            Map.entry("SA", "n".repeat(2) + "c".repeat(18)),
            Map.entry("TN", "n".repeat(20)));
    /**
     * Used whenever no country is configured or taken from the source. Its 14-character BBAN gives
     * 18-character IBANs.
     */
    private static final String DEFAULT_COUNTRY = "NL";
    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** The supported countries and the total IBAN length each produces. */
    public Map<String, Integer> outputLengths() {
        // Adds 4 to each BBAN length for the country code and the two check digits, for example DE
        // 18 + 4 = 22 and BR 25 + 4 = 29.
        return BBAN.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> entry.getValue().length() + 4));
    }

    /**
     * The empty choice carries the NL length (18), since that is what it produces without a usable
     * source. Countries follow in key order with their full IBAN lengths.
     */
    @Override public List<GeneratorParameter> parameters() {
        var choices = new ArrayList<GeneratorParameter.Choice>();
        choices.add(new GeneratorParameter.Choice("", BBAN.get(DEFAULT_COUNTRY).length() + 4));
        outputLengths().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                choices.add(new GeneratorParameter.Choice(entry.getKey(), entry.getValue())));
        return List.of(GeneratorParameter.string("country", "",
                        "Output country. Empty preserves a valid source IBAN country in AUTO mode; other text uses "
                                + DEFAULT_COUNTRY + " (" + (BBAN.get(DEFAULT_COUNTRY).length() + 4)
                                + " characters). Country selection never depends on column capacity.")
                .constrained(new GeneratorParameter.Constraints(choices, null, null, false, true)),
                BankingInput.parameter());
    }

    /**
     * The minimum length is the shortest BBAN plus 4. NL's 14 gives 18.
     */
    @Override public GenerationDefinition definition() {
        return new GenerationDefinition("synthetic.bank_account", "1",
                new DataType("bank_account", "IBAN"), "IBAN", "IBAN",
                "Supported national length and character structure, with valid IBAN check digits.",
                "Domestic account checks, bank registration and non-assignment are not checked. "
                        + "Values may repeat. Related bank fields are not generated together.",
                BBAN.values().stream().mapToInt(s -> s.length() + 4).min().orElseThrow());
    }

    /**
     * A null subtype is treated like IBAN. Both are an exact fit and switch the generator to AUTO.
     */
    @Override public SourceFit follow(SourceFormat source) {
        if (!source.mainType().equals("bank_account")) return SourceFit.otherType(source);
        if (source.subtype() != null && !source.subtype().equals("IBAN")) {
            return SourceFit.none("Unknown bank account format " + source.subtype());
        }
        return SourceFit.exact(Map.of("sourceFormat", BankingInput.AUTO.name()),
                "Each value keeps its country where its national structure is supported");
    }

    /**
     * `valueOf` throws `IllegalArgumentException` for any source format other than AUTO or TEXT.
     */
    @Override public Settings config(GeneratorSettings values) {
        return new Settings(values.string("country"),
                BankingInput.valueOf(values.string("sourceFormat")));
    }

    @Override public ConfiguredGenerator<GeneratedText> configure(Settings settings, Capacity capacity) {
        if (settings == null) throw new IllegalArgumentException("settings are required");
        // Validates against the 18-character minimum from the definition before any value is
        // generated.
        GeneratorValidation.requireValid(parameters(), definition().minimumLength(), capacity,
                Map.of("country", settings.country(), "sourceFormat", settings.sourceFormat().name()));
        // Only AUTO mode canonicalizes, and only for values `isIban` accepts.
        UnaryOperator<String> canonical = original -> settings.sourceFormat() == BankingInput.AUTO && BankingFormats.isIban(original)
                ? BankingFormats.canonicalIban(original) : original;
        return ConfiguredGenerator.text(definition(), settings, canonical, (entropy, original) -> {
            String source = canonical.apply(original);
            String country = settings.country();
            // A valid source IBAN from an unsupported country fails here instead of falling back
            // to NL. This forces the caller to pick a country explicitly.
            if (country.isEmpty() && settings.sourceFormat() == BankingInput.AUTO && BankingFormats.isIban(source)) {
                country = source.substring(0, 2);
                if (!BBAN.containsKey(country)) throw new IllegalArgumentException("source IBAN country is not supported; choose an explicit output country");
            }
            // Covers TEXT mode and source values that are not valid IBANs.
            if (country.isEmpty()) country = DEFAULT_COUNTRY;
            String format = BBAN.get(country);
            // Checked per value because the country, and so the length, can vary with each source.
            // FR, for example, needs 27 characters.
            if (!capacity.fits(format.length() + 4L, "")) throw new IllegalArgumentException(
                    "an IBAN for the source country does not fit into the column; choose an explicit output country");
            // a source account of the same country and length guides the letter/digit choice of 'c' positions
            String sourceAccount = source != null && source.startsWith(country) && source.length() == format.length() + 4
                    ? source.substring(4) : "";
            // Each attempt uses a stream labeled with its attempt number. The first IBAN that
            // differs from the source is returned.
            for (int attempt = 0; attempt < 32; attempt++) {
                var random = Choices.stream(entropy, "IBAN/v1", attempt);
                var account = new StringBuilder();
                for (int i = 0; i < format.length(); i++) {
                    // `sourceAccount` is either empty or exactly as long as the pattern, so
                    // `charAt(i)` stays in range. The flag only changes the alphabet at 'c'
                    // positions.
                    boolean letter = !sourceAccount.isEmpty() && Character.isLetter(sourceAccount.charAt(i));
                    String alphabet = switch (format.charAt(i)) {
                        case 'a' -> LETTERS;
                        case 'c' -> letter ? LETTERS : DIGITS;
                        default -> DIGITS;
                    };
                    account.append(alphabet.charAt(random.nextInt(alphabet.length())));
                }
                // Assembles the IBAN in country, check digits, BBAN order, computing the check
                // digits from the country and the generated account.
                String result = country + BankingFormats.ibanCheckDigits(country, account.toString()) + account;
                if (!result.equals(source)) return result;
            }
            // Reached only when all 32 candidates equal the source.
            throw new IllegalArgumentException("no different IBAN was found");
        });
    }

}
