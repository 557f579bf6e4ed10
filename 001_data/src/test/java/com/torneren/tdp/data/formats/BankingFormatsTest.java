/*
 * Checks IBAN and BIC validation, IBAN lengths and check-digit computation per country, and the
 * check digits that digit layouts recompute.
 */
package com.torneren.tdp.data.formats;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BankingFormatsTest {

    @Test
    void ibanNeedsCountryStructureLengthAndCheckDigits() {
        // Spaces between groups and lowercase letters are accepted.
        assertThat(BankingFormats.isIban("DE89 3704 0044 0532 0130 00")).isTrue();
        assertThat(BankingFormats.isIban("fr1420041010050500013m02606")).isTrue();
        assertThat(BankingFormats.isIban("GB29NWBK60161331926819")).isTrue();
        // Wrong check digits, wrong length for DE, digits where GB has the bank letters, no rule.
        assertThat(BankingFormats.isIban("DE88370400440532013000")).isFalse();
        assertThat(BankingFormats.isIban("DE8937040044053201300")).isFalse();
        assertThat(BankingFormats.isIban("GB821234560161331926819")).isFalse();
        assertThat(BankingFormats.isIbanCandidate("US12345678901234567")).isFalse();
        assertThat(BankingFormats.ibanLength("NO")).isEqualTo(15);
        // The computed check digits match the valid German IBAN at the top of this test.
        assertThat(BankingFormats.ibanCheckDigits("DE", "370400440532013000")).isEqualTo("89");
        assertThat(BankingFormats.ibanCheckDigits("BE", "539007547034")).isEqualTo("68");
    }

    @Test
    void bicNeedsAKnownCountry() {
        // Surrounding spaces and lowercase letters are accepted; the trimmed value has eleven
        // characters.
        assertThat(BankingFormats.isBic(" deutdeff500 ")).isTrue();
        assertThat(BankingFormats.isBic("DEUTQQFF")).isFalse();
        // Seven characters, which is neither the eight nor the eleven of the valid examples.
        assertThat(BankingFormats.isBic("DEUTDEF")).isFalse();
    }

    @Test
    void layoutsRecomputeTheirCheckDigits() {
        // 756.1234.5678.97 and the card test number 4111 1111 1111 1111.
        assertThat(DigitLayouts.of("national_id", "CH_AHV").orElseThrow().checkDigit().digit("756123456789"))
                .isEqualTo(7);
        assertThat(DigitLayouts.of("payment_card_number", "VISA").orElseThrow().checkDigit().digit("411111111111111"))
                .isEqualTo(1);
        // With the Luhn rule of CheckDigits.luhnDigit, this payload sums to 44, which also gives
        // 6.
        assertThat(DigitLayouts.of("national_id", "CA_SIN").orElseThrow().checkDigit().digit("04645428"))
                .isEqualTo(6);
        // Eleven digits, one short of the twelve in an EAN-13 payload.
        assertThatThrownBy(() -> DigitLayouts.CheckDigit.EAN13.digit("75612345678"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
