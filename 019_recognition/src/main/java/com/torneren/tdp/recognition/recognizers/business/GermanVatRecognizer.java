/*
 * Recognizes a German VAT number: the superclass receives the structure DE plus nine digits with a
 * nonzero first digit and CHECKSUM strength, and valid applies the modulus-11,10 check.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/// Validates the German VAT structure and ISO 7064 modulus-11,10 checksum.
public final class GermanVatRecognizer extends StructuredRecognizer {

    public GermanVatRecognizer() {
        super(FormatDefinitions.format(
                "vat.de",
                "vat_number",
                "DE",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                "hmrc-eu-vat-formats",
                "https://www.gov.uk/guidance/vat-eu-country-codes-vat-numbers-and"
                        + "-vat-in-other-languages")),
                "DE[1-9][0-9]{8}", EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        // Drops the first two characters, the DE prefix in the structure, so only the digits reach
        // CheckDigits.mod11Ten.
        return CheckDigits.mod11Ten(value.substring(2));
    }
}
