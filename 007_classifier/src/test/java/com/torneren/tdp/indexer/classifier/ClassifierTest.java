package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/** Whole-value checksums and identifiers embedded in text, as the rule-based classifier scores them. */
class ClassifierTest {

    @Test
    void checkDigitsTellValidIdentifiersFromMistypedOnes() {
        assertThat(ValueChecks.iban("DE89 3704 0044 0532 0130 00").kind()).isEqualTo(ValueChecks.Kind.MATCH);
        assertThat(ValueChecks.iban("DE88370400440532013000").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.card("4111 1111 1111 1111").kind()).isEqualTo(ValueChecks.Kind.MATCH);
        assertThat(ValueChecks.card("4111111111111112").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.nationalId("756.9217.0769.85").variant()).isEqualTo("CH_AHV");
        assertThat(ValueChecks.nationalId("756.9217.0769.86").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.nationalId("RSSMRA85T10A562S").variant()).isEqualTo("IT_FISCAL_CODE");
        assertThat(ValueChecks.nationalId("RSSMRA85T10A562T").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.nationalId("1 85 05 78 006 084 91").variant()).isEqualTo("FR_NIR");
        assertThat(ValueChecks.nationalId("185057800608492").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.nationalId("86095742719").variant()).isEqualTo("DE_TAX_ID");
        assertThat(ValueChecks.nationalId("86095742718").kind()).isEqualTo(ValueChecks.Kind.NONE);
        assertThat(ValueChecks.vat("CHE-116.281.710 MWST").variant()).isEqualTo("CH_UID");
        assertThat(ValueChecks.vat("CHE-116.281.711").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.vat("DE136695976").variant()).isEqualTo("DE");
        assertThat(ValueChecks.vat("DE136695977").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.vat("FR40303265045").variant()).isEqualTo("FR");
        assertThat(ValueChecks.vat("FR41303265045").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
        assertThat(ValueChecks.vat("IT00743110157").variant()).isEqualTo("IT");
        assertThat(ValueChecks.vat("IT00743110158").kind()).isEqualTo(ValueChecks.Kind.CHECKSUM_FAILED);
    }

    @Test
    void identifiersInsideTextAreFoundAsEmbedded() {
        var facts = ColumnFacts.of("app", "tickets", "remarks", TypeFamily.STRING, "text");
        var sample = ValueSample.of(
                "Please pay to DE89 3704 0044 0532 0130 00 by Friday",
                "Card 4111 1111 1111 1111 was declined",
                "AHV 756.9217.0769.85 checked by phone",
                "Call back on +41 44 668 18 00 tomorrow",
                "Customer asked for a new invoice copy",
                "Reference 4111111111111112 is not a card");

        var findings = new Classifier().classify(facts, sample);

        assertThat(findings).filteredOn(f -> f.reasonsFor().contains(Reason.VALUE_EMBEDDED))
                .extracting(Finding::domain, Finding::matchedCount)
                .containsExactlyInAnyOrder(
                        tuple(Domain.IBAN, 1L),
                        tuple(Domain.PAYMENT_CARD_NUMBER, 1L),
                        tuple(Domain.NATIONAL_ID, 1L));
    }

    @Test
    void timestampsWithAUtcZoneAfterASpaceAreTimestamps() {
        var facts = ColumnFacts.of("app", "events", "logged", TypeFamily.STRING, "varchar(30)");
        var sample = ValueSample.of("2024-03-01 10:15:00 UTC", "2024-03-02 11:20:00 UTC",
                "2024-03-03 12:25:00 UTC", "2024-03-04 13:30:00 UTC", "2024-03-05 14:35:00 UTC");

        assertThat(new Classifier().classify(facts, sample)).filteredOn(f -> f.domain() == Domain.TIMESTAMP_VALUE)
                .extracting(Finding::matchedCount).containsExactly(5L);
    }
}
