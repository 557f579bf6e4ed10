package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.recognition.model.SampleValue;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** Classification of one column as the profiler asks for it: facts plus one sample value a row. */
class ColumnRecognizerTest {

    private final ColumnRecognizer recognizer = new ColumnRecognizer();

    private static ColumnFacts column(String table, String column, List<String> siblings) {
        return new ColumnFacts("app", table, column, null, null, TypeFamily.STRING, "varchar(200)",
                200L, null, null, null, siblings);
    }

    private static List<SampleValue> sample(List<String> values) {
        return values.stream().map(value -> new SampleValue(value, false)).toList();
    }

    @Test
    void ibanColumnWithIbanValuesIsClassifiedIban() {
        var values = sample(List.of("DE89370400440532013000", "GB29NWBK60161331926819",
                "CH9300762011623852957", "NL91ABNA0417164300", "BE68539007547034",
                "AT611904300234573201", "ES9121000418450200051332", "FR1420041010050500013M02606"));

        var findings = recognizer.recognize(column("payment", "iban", List.of("id", "amount")), values);
        assertThat(findings).isNotEmpty();
        assertThat(findings.getFirst().domainCode()).isEqualTo("iban");
        assertThat(findings.getFirst().mainType()).isEqualTo("bank_account");
        assertThat(findings.getFirst().score()).isGreaterThanOrEqualTo(0.8);
    }

    @Test
    void misleadingNameGivesWayToEmailValues() {
        var values = sample(List.of("anna.meier@example.com", "b.keller@example.org", "chris@example.net",
                "dora.huber@example.ch", "eric_w@example.de", "franz+news@example.at"));

        var findings = recognizer.recognize(column("customer", "phone", List.of()), values);
        assertThat(findings.getFirst().domainCode()).isEqualTo("email_address");
        assertThat(findings).filteredOn(f -> f.domainCode().equals("phone_number"))
                .singleElement().satisfies(f -> {
                    assertThat(f.score()).isLessThan(findings.getFirst().score());
                    assertThat(f.reasonsAgainst()).contains("VALUES_CONTRADICT_METADATA");
                });
    }

    @Test
    void aliasInAnotherLanguageNamesTheDomain() {
        var findings = recognizer.recognize(column("klanten", "correo_electronico", List.of()), List.of());
        assertThat(findings).isNotEmpty();
        assertThat(findings.getFirst().domainCode()).isEqualTo("email_address");
        assertThat(findings.getFirst().reasonsFor()).contains("TABLE_CONTEXT");
    }

    @Test
    void customDomainPatternsMatchNameAndValues() {
        var rules = CustomRules.of(List.of(new CustomRules.Rule("x_order_ref", "Order reference", 1,
                "order_?ref", null, "ORD-[0-9]{6}", 0.8)));
        var facts = column("orders", "ORDER_REF", List.of());
        var values = sample(List.of("ORD-000123", "ORD-004711", "ORD-123456", "ORD-654321", "ord-1"));

        var matches = rules.recognize(facts, values);
        assertThat(matches).singleElement().satisfies(match -> {
            assertThat(match.rule().code()).isEqualTo("x_order_ref");
            assertThat(match.matched()).isEqualTo(4L);
            assertThat(match.tested()).isEqualTo(5L);
            assertThat(match.reasonsFor()).containsExactly("CUSTOM_COLUMN_NAME", "CUSTOM_VALUES");
            assertThat(match.score()).isEqualTo(0.92);
        });
    }

    @Test
    void randomTextGetsNoSensitiveDomain() {
        var random = new Random(7);
        var values = new ArrayList<String>();
        for (int row = 0; row < 40; row++) {
            var text = new StringBuilder();
            for (int i = 0, length = 8 + random.nextInt(30); i < length; i++) {
                text.append("abcdefghijklmnopqrstuvwxyz    .,".charAt(random.nextInt(32)));
            }
            values.add(text.toString().strip() + "x");
        }
        var sensitive = Set.of("email_address", "phone_number", "person_first_name", "person_last_name",
                "person_full_name", "birth_date", "street_address", "iban", "payment_card_number",
                "national_id", "vat_number", "secret", "username");

        var findings = recognizer.recognize(column("imports", "payload", List.of()), sample(values));
        // Shape-only guesses stay far below the review score of 0.5.
        assertThat(findings).isNotEmpty()
                .noneMatch(f -> sensitive.contains(f.domainCode()) && f.score() >= 0.5);
    }
}
