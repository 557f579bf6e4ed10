package com.torneren.tdp.recognition.recognizers.person;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Proposes a person-name role from the shape of a value alone, without any vocabulary.
 *
 * <p>The evidence is only ever possible and always requires context to confirm the role.</p>
 */
public final class NameShapeRecognizer implements ValueRecognizer {
    /** Which name part the shape stands for. */
    public enum Part { FIRST, LAST, FULL }

    /** A Unicode letter, optional letters, marks, apostrophes, dashes, periods, commas or spaces,
     * a final Unicode letter and an optional terminating period. */
    private static final Pattern VALUE_FORMAT = Pattern.compile(
            "\\p{L}[\\p{L}\\p{M}'\u2019\u02bc\u2010\u2011., -]*\\p{L}\\.?");

    /**
     * This decides the word limit and whether a single word is accepted.
     */
    private final Part part;
    private final RecognizerDefinition definition;

    public NameShapeRecognizer(final Part part) {
        this.part = part;
        // The key is "name.shape.first", "name.shape.last" or "name.shape.full".
        final String shapeKey = "name.shape." + part.name().toLowerCase(Locale.ROOT);
        final String partName;
        switch (part) {
            case FIRST -> partName = "first_name";
            case LAST -> partName = "last_name";
            case FULL -> partName = "full_name";
            default -> throw new MatchException(null, null);
        }
        definition = FormatDefinitions.format(shapeKey, "person_" + partName, "SHAPE",
                FormatDefinitions.TEXT, true, FormatDefinitions.specification("w3c-personal-names",
                "https://www.w3.org/International/questions/qa-personal-names"));
    }

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    /** Predicts a person-name role from the value's shape alone, never its spelling. */
    @Override
    public ValueEvidence recognize(final String value, final RecognitionContext context) {
        // The pattern needs a letter at both ends, so "O'Neil" and "Anna." fit but "'Ann" and "A"
        // do not. The cheap length checks run first.
        if (value.length() < 2 || value.length() > 100 || !VALUE_FORMAT.matcher(value).matches()) {
            return ValueEvidence.NO_MATCH;
        }
        // Only spaces and commas split words. "Smith, John" gives two words, while "Jean-Luc" and
        // "J.R." stay one word each.
        final String[] words = value.split("[ ,]+");
        // The most words allowed are 8 for a full name, 5 for a last name and 3 for a first name.
        if (words.length > (part == Part.FULL ? 8 : part == Part.FIRST ? 3 : 5)) {
            return ValueEvidence.NO_MATCH;
        }
        if (part == Part.FULL && words.length < 2) {
            // A single word may still be a full name if it is short; an all-Han run only up to
            // six code points.
            final boolean singleNameCandidate = value.length() <= 40
                    && (!value.codePoints().allMatch(codePoint -> Character.UnicodeScript.of(codePoint)
                    == Character.UnicodeScript.HAN)
                    || value.codePointCount(0, value.length()) <= 6);
            // Seven Han code points in one word are rejected, while a seven-letter Latin word is
            // still possible.
            if (singleNameCandidate) {
                return ValueEvidence.possible("SINGLE_NAME_AMBIGUOUS", "CONTEXT_REQUIRED");
            }
            // This rejects single words over 40 characters and all-Han words over six code points.
            return ValueEvidence.NO_MATCH;
        }
        // Name shape alone is only possible evidence; context must confirm it.
        return ValueEvidence.possible("NAME_SHAPE_ONLY", "CONTEXT_REQUIRED");
    }
}
