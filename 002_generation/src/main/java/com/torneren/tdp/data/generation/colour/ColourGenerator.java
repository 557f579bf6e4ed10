/*
 * Replaces colour strings with different random colours drawn from a Choices stream, while the
 * settings choose which notation is written. In version 2 with AUTO, an integer rgb() or 3- or
 * 6-digit hex source is parsed into Rgb and given a different colour whose channels keep their
 * decimal digit widths, then written back in the source's own spelling. Every other case goes
 * through generate, with up to 32 seeded attempts until the result differs from the source.
 * Version 2 also passes canonicalSpelling to the configured generator, so different spellings of
 * one colour compare equal.
 */
package com.torneren.tdp.data.generation.colour;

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
import com.torneren.tdp.data.types.DataType;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Generates CSS colour strings. In AUTO, each hex or integer CSS RGB/RGBA source value
 * keeps its notation, and values that are no colour use the configured fixed notation.
 */
public final class ColourGenerator implements GeneratorAlgorithm<ColourGenerator.Settings, GeneratedText> {
    /**
     * Output notations, where maximumLength is the longest string each one writes. For example,
     * "rgb(255, 255, 255)" is 18 characters, and CSS_RGBA adds the a and ", 0.xx" for 25. AUTO
     * carries the HEX_RGB length.
     */
    public enum Format {
        AUTO(7),
        HEX_RGB(7),
        HEX_RGBA(9),
        CSS_RGB(18),
        CSS_RGBA(25);

        final int maximumLength;

        Format(int maximumLength) {
            this.maximumLength = maximumLength;
        }
    }

    /**
     * Matches a whole hex colour with 3 or 4 digits for shorthand or 6 or 8 for full length. The
     * 4- and 8-digit forms carry alpha, and group 1 holds the digits without the #.
     */
    private static final Pattern HEX = Pattern.compile("#([A-Fa-f0-9]{3,4}|[A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})");
    /**
     * Groups are: 1 rgb or rgba, 2 the space after the parenthesis, 3, 5 and 7 the integer
     * channels, 4 and 6 their separators, 8 and 9 the optional alpha separator and value (0, 1,
     * 0.x, 1.0 or .x), and 10 the space before the closing parenthesis. Channels allow three
     * digits, so values over 255 still match.
     */
    private static final Pattern CSS = Pattern.compile(
            "(rgba?)\\((\\s*)([0-9]{1,3})(\\s*,\\s*)([0-9]{1,3})(\\s*,\\s*)([0-9]{1,3})(?:(\\s*,\\s*)(0(?:[.][0-9]+)?|1(?:[.]0+)?|[.][0-9]+))?(\\s*)\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Version 1 always goes through generate and compares raw strings. Version 2 adds the
     * RGB-preserving path in AUTO and compares canonical spellings.
     */
    private final int version;

    public ColourGenerator() {
        this(2);
    }

    /**
     * Only versions 1 and 2 are accepted, so any other number fails at construction rather than
     * during generation.
     */
    public ColourGenerator(int version) {
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("Unknown colour generator version");
        }
        this.version = version;
    }

    /**
     * format may be AUTO, but otherValues must name a concrete notation, because generate falls
     * back to it in AUTO and its switch has no output for AUTO.
     */
    public record Settings(Format format, Format otherValues) implements GeneratorConfig {
        public static final Settings DEFAULT = new Settings(Format.AUTO, Format.HEX_RGB);

        public Settings {
            if (format == null || otherValues == null || otherValues == Format.AUTO) {
                throw new IllegalArgumentException("format and a fixed otherValues are required");
            }
        }

        @Override
        public Map<String, Object> effective() {
            return Map.of("format", format.name(), "otherValues", otherValues.name());
        }
    }

    @Override
    public GenerationDefinition definition() {
        return definition(Settings.DEFAULT);
    }

    @Override
    public GenerationDefinition definition(Settings settings) {
        // In AUTO the data type names the fallback notation, which is the only notation these
        // settings fix.
        Format type = settings.format() == Format.AUTO ? settings.otherValues() : settings.format();
        return new GenerationDefinition("synthetic.colour", Integer.toString(version),
                new DataType("colour", type.name()), "COLOUR", "Colour",
                "CSS hex or integer RGB colours. AUTO keeps the notation, length, case and spacing of each source colour.",
                (version == 1
                        ? "Colours are uniform random, not a palette. "
                        : "Equivalent hex and integer RGB inputs share a replacement. "
                                + "In AUTO, black uses different replacements in hex and RGB to keep each width. "
                                + "RGBA replacements can vary with the notation. ")
                        + "Named colours, HSL and other CSS colour functions are not generated.",
                Format.HEX_RGB.maximumLength);
    }

    @Override
    public Set<DataType> supportedTypes() {
        return Arrays.stream(Format.values()).filter(f -> f != Format.AUTO)
                .map(f -> new DataType("colour", f.name())).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public List<GeneratorParameter> parameters() {
        // Every notation becomes a choice that carries its maximum length. otherValues gets the
        // same list without AUTO, matching the Settings check.
        List<GeneratorParameter.Choice> all = Arrays.stream(Format.values())
                .map(f -> new GeneratorParameter.Choice(f.name(), f.maximumLength)).toList();
        List<GeneratorParameter.Choice> fixed = all.stream()
                .filter(c -> !c.value().equals(Format.AUTO.name())).toList();
        return List.of(
                GeneratorParameter.string("format", Format.AUTO.name(),
                                "AUTO keeps the notation of each source colour; HEX_RGB, HEX_RGBA, CSS_RGB or CSS_RGBA write that notation")
                        .constrained(new GeneratorParameter.Constraints(all, null, null, true, false)),
                GeneratorParameter.string("otherValues", Format.HEX_RGB.name(),
                                "Notation for a source value that is no colour, in AUTO")
                        .constrained(new GeneratorParameter.Constraints(fixed, null, null, false, false)));
    }

    /**
     * A colour source with no subtype may mix notations, so AUTO is chosen. A known subtype still
     * gives AUTO and only becomes the fallback notation.
     */
    @Override
    public SourceFit follow(SourceFormat source) {
        if (!source.mainType().equals("colour")) return SourceFit.otherType(source);
        if (source.subtype() == null) {
            return SourceFit.exact(Map.of("format", Format.AUTO.name()), "Each value keeps its notation");
        }
        Format format;
        try {
            format = Format.valueOf(source.subtype());
        } catch (IllegalArgumentException e) {
            return SourceFit.none("Unknown colour format " + source.subtype());
        }
        // AUTO is rejected as a subtype, since it would also break the otherValues rule in
        // Settings.
        if (format == Format.AUTO) return SourceFit.none("Unknown colour format AUTO");
        return SourceFit.exact(Map.of("format", Format.AUTO.name(), "otherValues", format.name()),
                "Each value keeps its notation; other values become " + format.name());
    }

    @Override
    public Settings config(GeneratorSettings values) {
        // Format.valueOf throws IllegalArgumentException for an unknown name, and Settings rejects
        // an AUTO otherValues.
        return new Settings(Format.valueOf(values.string("format")),
                Format.valueOf(values.string("otherValues")));
    }

    @Override
    public ConfiguredGenerator<GeneratedText> configure(Settings settings, Capacity capacity) {
        if (settings == null) throw new IllegalArgumentException("settings are required");
        // Checks both chosen names against parameters() and the capacity, using the definition's
        // minimum length, before any operation is built.
        GeneratorValidation.requireValid(parameters(), definition(settings).minimumLength(), capacity,
                Map.of("format", settings.format().name(), "otherValues", settings.otherValues().name()));
        ConfiguredGenerator.TextOperation operation = (entropy, original) -> {
            // Rgb.different never returns the source colour, so this path needs no retry. The hex
            // flag only changes how black is handled.
            if (version == 2 && settings.format() == Format.AUTO) {
                RgbSpelling source = RgbSpelling.parse(original);
                if (source != null) {
                    Rgb replacement = source.colour().different(Choices.stream(entropy, "COLOUR/RGB", 0),
                            source.hex() != null);
                    return source.render(replacement);
                }
            }
            // Version 2 compares canonical spellings, so a change of case or spacing, such as #ABC
            // for #abc, does not count as a different value.
            String comparableSource = version == 1 ? original : canonicalSpelling(original);
            // Each attempt seeds its own stream from the same entropy plus the attempt number, so
            // results repeat for the same entropy and source. After 32 results equal to the
            // source, the operation throws.
            for (int attempt = 0; attempt < 32; attempt++) {
                Choices.Stream random = Choices.stream(entropy, "COLOUR/v1", attempt);
                String value = generate(random, settings, original);
                String comparableValue = version == 1 ? value : canonicalSpelling(value);
                if (!comparableValue.equals(comparableSource)) return value;
            }
            throw new IllegalArgumentException("no different colour was found");
        };
        // Version 2 passes canonicalSpelling to formattedText, in line with the definition's note
        // that equivalent hex and integer RGB inputs share a replacement.
        return version == 1 ? ConfiguredGenerator.text(definition(settings), settings, operation)
                : ConfiguredGenerator.formattedText(definition(settings), settings,
                        ColourGenerator::canonicalSpelling, operation);
    }

    /**
     * Maps spellings of one colour to one string: #FFF, #ffffff and rgb(255, 255, 255) all give
     * #ffffff. Hex with alpha is only lower-cased, other rgb()/rgba() matches lose whitespace and
     * case, and anything else comes back unchanged.
     */
    private static String canonicalSpelling(String original) {
        if (original == null) return null;
        RgbSpelling rgb = RgbSpelling.parse(original);
        if (rgb != null) return rgb.colour().hex(false, false);
        if (HEX.matcher(original).matches()) return original.toLowerCase(Locale.ROOT);
        if (CSS.matcher(original).matches()) return original.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return original;
    }

    /**
     * The values one channel may take without changing its decimal digit count: first, first+step
     * and so on, count values in all.
     */
    private record Channel(int first, int step, int count) {
        static Channel forValue(int source, int step) {
            // Example with step 17 and source 34: the range is 10..99, first rounds 10 up to 17,
            // and count is (99-17)/17+1 = 5, giving 17, 34, 51, 68 and 85. With step 1 the counts
            // are 10, 90 and 156, and a source under 10 with step 17 leaves only 0.
            int minimum = source < 10 ? 0 : source < 100 ? 10 : 100;
            int maximum = source < 10 ? 9 : source < 100 ? 99 : 255;
            int first = (minimum + step - 1) / step * step;
            return new Channel(first, step, (maximum - first) / step + 1);
        }

        /**
         * Valid only for values in the set. The source channel always is one, since step 17 is
         * used only when every channel is a multiple of 17.
         */
        int indexOf(int value) { return (value - first) / step; }
        int at(int index) { return first + index * step; }
    }

    private record Rgb(int red, int green, int blue) {
        static Rgb fromHex(String digits) {
            int value = Integer.parseInt(digits, 16);
            // Three digits are shorthand, where each nibble is widened by multiplying by 17 (f
            // gives 255). Six digits split into three bytes.
            return digits.length() == 3 ? fromShorthand(value)
                    : new Rgb(value >>> 16, (value >>> 8) & 0xff, value & 0xff);
        }

        private static Rgb fromShorthand(int value) {
            return new Rgb((value >>> 8) * 17, ((value >>> 4) & 0xf) * 17, (value & 0xf) * 17);
        }

        /**
         * Shorthand divides each channel by 17, which is exact for shorthand sources and their
         * step-17 replacements. HexFormat writes lower-case digits, so upper case is applied
         * afterwards.
         */
        String hex(boolean shorthand, boolean upper) {
            int packed = shorthand
                    ? ((red / 17) << 8) | ((green / 17) << 4) | (blue / 17)
                    : (red << 16) | (green << 8) | blue;
            String digits = HexFormat.of().toHexDigits(packed, shorthand ? 3 : 6);
            return "#" + (upper ? digits.toUpperCase(Locale.ROOT) : digits);
        }

        /**
         * Picks uniformly among all other colours whose channels keep the source's decimal widths,
         * by numbering the Channel grid in red, green, blue order.
         */
        Rgb different(Choices.Stream random, boolean hexSpelling) {
            boolean black = (red | green | blue) == 0;
            // Under step 17 black has a one-colour grid, and its step-1 replacements are not
            // multiples of 17. A hex black therefore draws any non-zero shorthand colour from 1 to
            // 4095, which fits both #000 and #000000.
            if (black && hexSpelling) return fromShorthand(1 + random.nextInt(4095));
            // Step 17 keeps replacements expressible as shorthand. It applies to rgb() sources
            // too, so equivalent hex and rgb() inputs draw from one grid.
            int step = !black && red % 17 == 0 && green % 17 == 0 && blue % 17 == 0 ? 17 : 1;
            Channel r = Channel.forValue(red, step);
            Channel g = Channel.forValue(green, step);
            Channel b = Channel.forValue(blue, step);
            int greenBlue = g.count() * b.count();
            int count = r.count() * greenBlue;
            int original = r.indexOf(red) * greenBlue + g.indexOf(green) * b.count() + b.indexOf(blue);
            // Draws from count-1 slots and skips the source index, so the source colour is never
            // chosen. Example: rgb(0, 0, 5) has counts 10, 10 and 10 and original 5, so a draw of
            // 5 becomes 6, giving (0, 0, 6).
            int index = random.nextInt(count - 1);
            if (index >= original) index++;
            return new Rgb(r.at(index / greenBlue), g.at((index / b.count()) % g.count()),
                    b.at(index % b.count()));
        }
    }

    /**
     * A parsed colour plus how it was written: the hex digits, or the rgb() matcher whose groups
     * hold case and spacing.
     */
    private record RgbSpelling(Rgb colour, String hex, Matcher css) {
        static RgbSpelling parse(String text) {
            if (text == null) return null;
            Matcher hex = ColourGenerator.HEX.matcher(text);
            if (hex.matches()) {
                String digits = hex.group(1);
                // Four- and eight-digit hex carry alpha, so they yield null and go through
                // generate instead.
                return digits.length() != 3 && digits.length() != 6 ? null
                        : new RgbSpelling(Rgb.fromHex(digits), digits, null);
            }
            Matcher css = ColourGenerator.CSS.matcher(text);
            // Only rgb without alpha qualifies; rgba, an alpha value or a channel above 255 yields
            // null.
            if (css.matches() && css.group(1).equalsIgnoreCase("rgb") && css.group(9) == null) {
                int red = Integer.parseInt(css.group(3));
                int green = Integer.parseInt(css.group(5));
                int blue = Integer.parseInt(css.group(7));
                return red <= 255 && green <= 255 && blue <= 255
                        ? new RgbSpelling(new Rgb(red, green, blue), null, css) : null;
            }
            return null;
        }

        String render(Rgb replacement) {
            if (hex != null) {
                return replacement.hex(hex.length() == 3, ColourGenerator.upperHex(hex));
            }
            // Each channel is zero-padded to the source digit count, so 007 with replacement 4
            // gives 004. The padding is never negative, because a replacement has no more digits
            // than the source value.
            return css.group(1) + "(" + css.group(2)
                    + decimal(replacement.red(), css.group(3).length()) + css.group(4)
                    + decimal(replacement.green(), css.group(5).length()) + css.group(6)
                    + decimal(replacement.blue(), css.group(7).length()) + css.group(10) + ")";
        }

        private static String decimal(int value, int width) {
            String digits = Integer.toString(value);
            return "0".repeat(width - digits.length()) + digits;
        }
    }

    private static String generate(Choices.Stream random, Settings settings, String original) {
        // In AUTO, a hex or rgb()/rgba() source is mirrored character for character. A null or
        // non-colour source, or any fixed format, gets the fixed notation.
        if (settings.format() == Format.AUTO && original != null) {
            Matcher hex = HEX.matcher(original);
            if (hex.matches()) return hex(random, hex.group(1));
            Matcher css = CSS.matcher(original);
            if (css.matches()) return css(random, css);
        }
        Format format = settings.format() == Format.AUTO ? settings.otherValues() : settings.format();
        return switch (format) {
            case AUTO -> throw new IllegalStateException("AUTO has no fixed notation");
            // The template only sets the length and lower case for hex().
            case HEX_RGB -> hex(random, "aaaaaa");
            case HEX_RGBA -> hex(random, "aaaaaaaa");
            case CSS_RGB -> "rgb(" + byteValue(random) + ", " + byteValue(random)
                    + ", " + byteValue(random) + ")";
            case CSS_RGBA -> "rgba(" + byteValue(random) + ", " + byteValue(random)
                    + ", " + byteValue(random) + ", 0." + digits(random, 2) + ")";
        };
    }

    private static String hex(Choices.Stream random, String digits) {
        // Only a template whose letters are all upper case gives upper case, so a digits-only
        // template gives lower case.
        String alphabet = upperHex(digits) ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder out = new StringBuilder("#");
        for (int i = 0; i < digits.length(); i++) out.append(alphabet.charAt(random.nextInt(16)));
        return out.toString();
    }

    /**
     * ABC and A1 count as upper case, but aB and 123 do not.
     */
    private static boolean upperHex(String digits) {
        return digits.chars().anyMatch(Character::isUpperCase)
                && digits.chars().noneMatch(Character::isLowerCase);
    }

    /**
     * Keeps the source's function name, spacing and separators, and replaces each channel and any
     * alpha with random text of the same length.
     */
    private static String css(Choices.Stream random, Matcher source) {
        StringBuilder out = new StringBuilder();
        out.append(source.group(1)).append('(').append(source.group(2));
        out.append(component(random, source.group(3).length()));
        out.append(source.group(4));
        out.append(component(random, source.group(5).length()));
        out.append(source.group(6));
        out.append(component(random, source.group(7).length()));
        if (source.group(9) != null) {
            out.append(source.group(8)).append(alpha(random, source.group(9)));
        }
        out.append(source.group(10)).append(')');
        return out.toString();
    }

    /**
     * Keeps the digit count: 1 gives 0..9, 2 gives 10..99 and anything else 100..255, so a padded
     * 007 becomes a three-digit value.
     */
    private static String component(Choices.Stream random, int digits) {
        return switch (digits) {
            case 1 -> Integer.toString(random.nextInt(10));
            case 2 -> Integer.toString(10 + random.nextInt(90));
            default -> Integer.toString(100 + random.nextInt(156));
        };
    }

    /**
     * Keeps the form and length of the alpha: .5 gives .x, 0 or 1 gives 0 or 1, 0.25 gives 0.xx,
     * and 1.0 gives 0.x.
     */
    private static String alpha(Choices.Stream random, String source) {
        if (source.startsWith(".")) return "." + digits(random, source.length() - 1);
        if (!source.contains(".")) return Integer.toString(random.nextInt(2));
        return "0." + digits(random, source.length() - 2);
    }

    private static String digits(Choices.Stream random, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(random.nextInt(10));
        return out.toString();
    }

    private static int byteValue(Choices.Stream random) { return random.nextInt(256); }

    /** The recognised notation of one value, or null when it is no colour string. */
    static String notation(String value) {
        // Five or nine characters mean #rgba or #rrggbbaa, and any other hex length counts as RGB.
        if (HEX.matcher(value).matches()) {
            return value.length() == 5 || value.length() == 9 ? "HEX_RGBA" : "HEX_RGB";
        }
        Matcher css = CSS.matcher(value);
        if (!css.matches()) return null;
        return css.group(1).toLowerCase(Locale.ROOT).equals("rgba") ? "CSS_RGBA" : "CSS_RGB";
    }
}
