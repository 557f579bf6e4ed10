package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.recognition.model.Candidate;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionLimits;
import com.torneren.tdp.recognition.model.RecognitionRow;
import com.torneren.tdp.recognition.model.RowCandidate;
import com.torneren.tdp.recognition.model.SampleValue;
import com.torneren.tdp.recognition.model.TextCandidate;
import com.torneren.tdp.recognition.model.ValueAssessment;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.model.ValueKind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Runs the bundled recognizers the way the indexer's classifier and profiler call them. */
class BuiltInRecognitionTest {

    private static final RecognitionEngine ENGINE =
            new RecognitionEngine(BuiltInRecognizers.registry(), new RecognitionLimits(100_000, 1_000, 0.0));

    private static Candidate candidate(List<String> values, String main, String sub) {
        return ENGINE.classifySample(values.stream().map(SampleValue::of).toList(), RecognitionContext.DEFAULT)
                .stream().filter(c -> c.type().equals(new DataType(main, sub))).findFirst().orElseThrow();
    }

    private static Candidate best(List<String> values) {
        return ENGINE.classifySample(values.stream().map(SampleValue::of).toList(), RecognitionContext.DEFAULT)
                .getFirst();
    }

    /** Subtypes whose recognizer confirms the value; a possible match does not count. */
    private static List<String> matchedSubtypes(String value) {
        return ENGINE.recognizeValue(value, RecognitionContext.DEFAULT).stream()
                .filter(a -> a.evidence().outcome() == ValueEvidence.Outcome.MATCH)
                .map(ValueAssessment::recognizer).map(d -> d.type().subType()).toList();
    }

    @Test
    void columnsWithValidCheckDigitsAreRecognizedAndBrokenOnesAreNot() {
        Candidate ibans = best(List.of("DE89370400440532013000", "GB29NWBK60161331926819",
                "NL91ABNA0417164300", "FR1420041010050500013M02606", "BE68539007547034"));
        assertThat(ibans.type()).isEqualTo(new DataType("bank_account", "IBAN"));
        assertThat(ibans.matchRate()).isEqualTo(1.0);
        assertThat(candidate(List.of("DE89370400440532013001", "GB29NWBK60161331926818",
                "NL91ABNA0417164301", "BE68539007547035"), "bank_account", "IBAN").matchRate()).isZero();

        List<String> cards = List.of("4111111111111111", "4012888888881881", "4222222222222");
        assertThat(candidate(cards, "payment_card_number", "VISA").matchRate()).isEqualTo(1.0);
        Candidate broken = candidate(List.of("4111111111111112", "4012888888881882", "4222222222223"),
                "payment_card_number", "VISA");
        assertThat(broken.matchRate()).isZero();
        assertThat(broken.reasonsAgainst()).contains("CHECKSUM_FAILED");

        Candidate mail = best(List.of("anna@example.com", "bob.smith@example.org", "e_f@example.co.uk"));
        assertThat(mail.type().mainType()).isEqualTo("email_address");
        assertThat(mail.matchRate()).isEqualTo(1.0);
    }

    @Test
    void nationalIdsAreCheckedByTheirChecksums() {
        Candidate pesel = best(List.of("44051401359", "02070803628", "90090515836", "55030101193"));
        assertThat(pesel.type()).isEqualTo(new DataType("national_id", "PL_PESEL"));
        assertThat(pesel.matchRate()).isEqualTo(1.0);
        assertThat(matchedSubtypes("44051401358")).doesNotContain("PL_PESEL");
        // Weighted sum (BSN), MOD 11,10 (German tax id), Verhoeff (Aadhaar), EAN-13 (Swiss AHV).
        assertThat(matchedSubtypes("123456782")).contains("NL_BSN");
        assertThat(matchedSubtypes("123456783")).doesNotContain("NL_BSN");
        assertThat(matchedSubtypes("86095742719")).contains("DE_TAX_ID");
        assertThat(matchedSubtypes("86095742718")).doesNotContain("DE_TAX_ID");
        assertThat(matchedSubtypes("2341 2341 2346")).contains("IN_AADHAAR");
        assertThat(matchedSubtypes("2341 2341 2347")).doesNotContain("IN_AADHAAR");
        assertThat(matchedSubtypes("756.1234.5678.97")).contains("CH_AHV");
        assertThat(matchedSubtypes("756.1234.5678.98")).doesNotContain("CH_AHV");
    }

    @Test
    void dateColumnNeedsRealCalendarDates() {
        Candidate dates = best(List.of("2024-01-31", "2023-12-24", "1999-07-04", "2000-02-29"));
        assertThat(dates.type()).isEqualTo(new DataType("date", "YMD"));
        assertThat(dates.matchRate()).isEqualTo(1.0);
        assertThat(candidate(List.of("2023-02-29", "2023-04-31", "1999-13-04"), "date", "YMD").matchRate()).isZero();
    }

    @Test
    void bundledVocabularyRecognizesNamesCitiesAndStreets() {
        assertThat(best(List.of("Anna", "Thomas", "Maria", "Michael", "Julia")).type())
                .isEqualTo(new DataType("person_first_name", "LEXICON"));
        Candidate cities = best(List.of("Berlin", "München", "Hamburg", "Köln", "Dresden"));
        assertThat(cities.type()).isEqualTo(new DataType("city", "LEXICON"));
        assertThat(cities.reasonsFor()).contains("LEXICON_DE");
        assertThat(best(List.of("12 High Street", "4 Station Road", "9 Church Lane")).type())
                .isEqualTo(new DataType("street_address", "STREET_LINE"));
    }

    @Test
    void jsonWebTokenNeedsAnAlgorithmHeader() {
        String token = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.c2lnbmF0dXJl";
        assertThat(matchedSubtypes(token)).contains("JWT");
        // The header {"typ":"JWT"} names no algorithm.
        assertThat(matchedSubtypes("eyJ0eXAiOiJKV1QifQ.eyJzdWIiOiIxMjM0NTY3ODkwIn0.c2lnbmF0dXJl"))
                .doesNotContain("JWT");
    }

    @Test
    void ibanInsideFreeTextIsFound() {
        String text = "Please pay to DE89 3704 0044 0532 0130 00 by Friday";
        List<TextCandidate> found = BuiltInSpanExtractors.engine().extract(text, RecognitionContext.DEFAULT)
                .candidates().stream().filter(c -> c.type().mainType().equals("bank_account")).toList();
        assertThat(found).singleElement().satisfies(c -> {
            assertThat(c.evidence().outcome()).isEqualTo(ValueEvidence.Outcome.MATCH);
            assertThat(text.substring(c.span().start(), c.span().end())).isEqualTo("DE89 3704 0044 0532 0130 00");
        });
        assertThat(BuiltInSpanExtractors.engine().extract("Please pay to DE89 3704 0044 0532 0130 01",
                RecognitionContext.DEFAULT).candidates()).noneMatch(c -> c.type().mainType().equals("bank_account")
                && c.evidence().outcome() == ValueEvidence.Outcome.MATCH);
    }

    @Test
    void addressRowJoinsStreetAndCityFields() {
        List<RecognitionRow> rows = List.of(row("Hauptstraße 5", "10115", "Berlin", "Anna"),
                row("Bahnhofstraße 12", "80331", "München", "Maria"),
                row("Kirchstraße 3", "50667", "Köln", "Julia"));
        var recognition = BuiltInRowRecognizers.engine().analyzeSample(rows, RecognitionContext.DEFAULT);
        assertThat(recognition.candidates()).singleElement().satisfies(c -> {
            assertThat(c.definition().type()).isEqualTo(new DataType("postal_address", "RELATED_FIELDS"));
            assertThat(c.members()).extracting(RowCandidate.Member::position, RowCandidate.Member::role)
                    .startsWith(org.assertj.core.groups.Tuple.tuple(0, "STREET_LINE"))
                    .contains(org.assertj.core.groups.Tuple.tuple(2, "CITY"));
        });
    }

    private static RecognitionRow row(String... values) {
        var fields = new java.util.ArrayList<RecognitionRow.Field>();
        for (int i = 0; i < values.length; i++) {
            fields.add(new RecognitionRow.Field(i, ValueKind.STRING, SampleValue.of(values[i])));
        }
        return new RecognitionRow(fields);
    }
}
