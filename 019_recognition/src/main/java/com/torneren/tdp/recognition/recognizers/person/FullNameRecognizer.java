/*
 * Decides whether a value is a person's full name by matching its parts against a given-name and
 * family-name lexicon. An honorific may be stripped first. Japanese or Chinese keys written
 * entirely in the expected scripts are then split at one family/given boundary. Other keys are
 * tokenized, and a dynamic program over token positions tracks which name roles have been covered.
 * Confidence is 0.70 for exact lexicon hits, 0.60 when a title, suffix or honorific was removed,
 * and 0.55 when folded matching was needed.
 */
package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Segments multi-token person names against the indexed personal-name
 * vocabulary. Unspaced Chinese and Japanese names are split at a bounded
 * family/given boundary.
 */
public final class FullNameRecognizer implements ValueRecognizer {
    /**
     * The characters allowed in a key before tokenizing are letters, marks, space, dot, comma,
     * apostrophe and hyphen.
     */
    private static final Pattern KEY_FORMAT = Pattern.compile("[\\p{L}\\p{M} .,'-]+");
    private static final Pattern WORDS = Pattern.compile("[ ,]+");
    /**
     * Leading titles are compared after one trailing dot is removed, so "Dr." and "dr" both count.
     * "sr" also appears in SUFFIXES, so it can be stripped at either end.
     */
    private static final Set<String> TITLES = Set.of("mr", "mrs", "ms", "miss",
            "dr", "prof", "herr", "frau", "mme", "mlle", "sr", "sra", "srta",
            "dott", "dottssa", "श्री", "श्रीमती", "ডা", "السيد", "السيدة");
    private static final Set<String> SUFFIXES = Set.of("jr", "sr", "ii", "iii", "iv");

    private final NameLexicon lexicon;
    private final boolean chinese;
    private final boolean japanese;
    private final RecognizerDefinition definition;

    public FullNameRecognizer(Vocabulary vocabulary, String language) {
        this(NameLexicon.shared(vocabulary, language), vocabulary, language);
    }

    FullNameRecognizer(NameLexicon lexicon, Vocabulary vocabulary, String language) {
        this.lexicon = lexicon;
        // Any language code starting with "zh" turns on the Han splitting path; only the exact
        // code "ja" turns on the Japanese path.
        chinese = language.startsWith("zh");
        japanese = language.equals("ja");
        ArrayList<SourceReference> sources = new ArrayList<>(vocabulary.sources(language,
                Vocabulary.Category.FIRST_NAME));
        sources.addAll(vocabulary.sources(language, Vocabulary.Category.LAST_NAME));
        sources.add(FormatDefinitions.specification("w3c-personal-names",
                "https://www.w3.org/International/questions/qa-personal-names"));
        definition = new RecognizerDefinition("lexicon." + language.toLowerCase(Locale.ROOT)
                + ".full_name", "1.2.0", new DataType("person_full_name", "LEXICON"),
                FormatDefinitions.TEXT, 0.60, 1, false, List.of(), sources.stream().distinct().toList(),
                language);
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        return recognizePrepared(new PreparedValue(value), context);
    }

    @Override
    public ValueEvidence recognizePrepared(PreparedValue value, RecognitionContext context) {
        if (value.text().length() > 160) return ValueEvidence.NO_MATCH;
        String key = value.nameKey();
        boolean decorated = false;
        // Because && binds tighter than ?:, this reads as "japanese ? Japanese honorifics :
        // chinese && Chinese honorifics", so each language strips only its own list. The combined
        // list below then finds which ending matched.
        if ((chinese || japanese) && japanese ? List.of("ちゃん", "さん", "先生", "様", "君").stream().anyMatch(key::endsWith)
                : chinese && List.of("先生", "女士", "小姐").stream().anyMatch(key::endsWith)) {
            String suffix = List.of("ちゃん", "さん", "先生", "様", "君", "先生", "女士", "小姐").stream()
                    .filter(key::endsWith).findFirst().orElseThrow();
            key = key.substring(0, key.length() - suffix.length()).strip();
            decorated = true;
        }
        // Japanese key of 2 to 12 characters. The family part is tried at 1 to 6 characters and
        // the rest must be a given name; the first boundary where both parts hit the lexicon wins.
        if (japanese && key.codePoints().allMatch(FullNameRecognizer::japaneseCharacter)) {
            int characters = key.codePointCount(0, key.length());
            if (characters < 2 || characters > 12) return ValueEvidence.NO_MATCH;
            for (int length = 1; length <= Math.min(6, characters - 1); length++) {
                int boundary = key.offsetByCodePoints(0, length);
                if (lexicon.matchKey(key.substring(0, boundary), false, value) > 0
                        && lexicon.matchKey(key.substring(boundary), true, value) > 0) {
                    return new ValueEvidence(ValueEvidence.Outcome.MATCH, decorated ? 0.60 : 0.70,
                            java.util.List.of("KNOWN_NAME_PARTS", "UNSPACED_JAPANESE_NAME",
                                    decorated ? "NAME_AFFIX" : "DICTIONARY_EXACT"));
                }
            }
            return ValueEvidence.NO_MATCH;
        }
        // Han key of 2 to 6 characters with a family part of 1 or 2 characters. For example, a
        // 3-character key tries the splits 1+2 and then 2+1.
        if (chinese && key.codePoints().allMatch(c -> Character.UnicodeScript.of(c)
                == Character.UnicodeScript.HAN)) {
            int characters = key.codePointCount(0, key.length());
            if (characters < 2 || characters > 6) return ValueEvidence.NO_MATCH;
            for (int length = 1; length <= Math.min(2, characters - 1); length++) {
                int boundary = key.offsetByCodePoints(0, length);
                if (lexicon.matchKey(key.substring(0, boundary), false, value) > 0
                        && lexicon.matchKey(key.substring(boundary), true, value) > 0) {
                    return new ValueEvidence(ValueEvidence.Outcome.MATCH, decorated ? 0.60 : 0.70,
                            java.util.List.of("KNOWN_NAME_PARTS", "UNSPACED_HAN_NAME",
                                    decorated ? "NAME_AFFIX" : "DICTIONARY_EXACT"));
                }
            }
            return ValueEvidence.NO_MATCH;
        }
        // A stripped honorific changes the key, so the tokenization cached on the prepared value
        // would be stale. The key is tokenized again instead.
        NameTokens name = decorated ? tokenize(key) : value.cached(NameTokens.class,
                input -> tokenize(input.nameKey()));
        if (name == null) return ValueEvidence.NO_MATCH;
        List<String> tokens = name.words();
        decorated |= name.decorated();
        // states.get(i) holds every State that can end after i tokens. Using sets removes
        // duplicates, so there are at most 36 distinct states per position.
        ArrayList<Set<State>> states = new ArrayList<>();
        for (int i = 0; i <= tokens.size(); i++) states.add(new HashSet<>());
        states.getFirst().add(new State(0, 0, false, false));
        for (int i = 0; i < tokens.size(); i++) {
            for (State state : states.get(i)) {
                // An initial consumes one token without lexicon support.
                if (initial(tokens.get(i))) {
                    states.get(i + 1).add(new State(state.roles, state.known, true, state.folded));
                }
                // A phrase spans up to 6 tokens, which matches the 6-word limit on compound names
                // in NameLexicon.
                for (int end = i + 1; end <= Math.min(i + 6, tokens.size()); end++) {
                    String phrase = end == i + 1 ? tokens.get(i)
                            : String.join(" ", tokens.subList(i, end));
                    for (boolean first : List.of(true, false)) {
                        int match = lexicon.matchKey(phrase, first, value);
                        if (match > 0) {
                            // roles bit 1 marks a given-name phrase and bit 2 a family-name
                            // phrase. known counts matched phrases, capped at 2. A single folded
                            // hit marks the whole path as folded.
                            states.get(end).add(new State(state.roles | (first ? 1 : 2),
                                    Math.min(2, state.known + 1), state.initial,
                                    state.folded || match == 1));
                        }
                    }
                }
            }
        }
        Set<State> complete = states.getLast();
        // A full match needs both roles, two matched phrases and no initials. Folded paths sort
        // after exact ones, so an exact reading wins. For "john smith", with john a given name and
        // smith a family name: state (0,0) goes to (1,1) after "john", then to (3,2) after
        // "smith".
        State best = complete.stream()
                .filter(s -> s.roles == 3 && s.known >= 2 && !s.initial)
                .min(Comparator.comparing(State::folded)).orElse(null);
        if (best != null) {
            return new ValueEvidence(ValueEvidence.Outcome.MATCH, best.folded ? 0.55
                    : decorated ? 0.60 : 0.70, List.of("KNOWN_NAME_PARTS",
                    best.folded ? "DICTIONARY_FOLDED" : decorated ? "NAME_AFFIX" : "DICTIONARY_EXACT"));
        }
        // A name with an initial can still count as possible when at least one phrase matched and
        // a family name was among the matches, as in "J. Smith".
        if (complete.stream().anyMatch(s -> s.initial && s.known >= 1
                && (s.roles & 2) != 0)) {
            return ValueEvidence.possible("NAME_WITH_INITIALS", "PARTIAL_LEXICON_SUPPORT");
        }
        return ValueEvidence.NO_MATCH;
    }

    private record State(int roles, int known, boolean initial, boolean folded) { }

    private record NameTokens(List<String> words, boolean decorated) { }

    /**
     * Returns null when the key has characters outside KEY_FORMAT or more than one comma. After
     * any title and suffix are removed, 2 to 12 tokens must remain.
     */
    private static NameTokens tokenize(String key) {
        if (!KEY_FORMAT.matcher(key).matches()
                || key.chars().filter(c -> c == ',').count() > 1) return null;
        ArrayList<String> tokens = new ArrayList<>(List.of(WORDS.split(key)));
        boolean decorated = false;
        if (!tokens.isEmpty() && TITLES.contains(withoutDot(tokens.getFirst()))) {
            tokens.removeFirst();
            decorated = true;
        }
        if (!tokens.isEmpty() && SUFFIXES.contains(withoutDot(tokens.getLast()))) {
            tokens.removeLast();
            decorated = true;
        }
        return tokens.size() >= 2 && tokens.size() <= 12 ? new NameTokens(List.copyOf(tokens), decorated) : null;
    }

    private static String withoutDot(String token) {
        return token.endsWith(".") ? token.substring(0, token.length() - 1) : token;
    }

    private static boolean japaneseCharacter(int character) {
        Character.UnicodeScript script = Character.UnicodeScript.of(character);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || character == 'ー';
    }

    /**
     * True for a single letter, optionally followed by a dot, such as "J" or "J.". The code point
     * count lets a supplementary-plane letter qualify.
     */
    private static boolean initial(String token) {
        if (token.isEmpty()) return false;
        int first = token.codePointAt(0);
        int length = Character.charCount(first);
        return Character.isLetter(first) && (token.length() == length
                || token.length() == length + 1 && token.charAt(length) == '.');
    }
}
