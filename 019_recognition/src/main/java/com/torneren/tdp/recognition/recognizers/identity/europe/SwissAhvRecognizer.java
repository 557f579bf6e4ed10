/*
 * Validates 13-digit Swiss AHV numbers beginning with 756. canonical removes the dots of the
 * grouped form, and valid applies the EAN-13 check to the whole number.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** ZAS AVS-13 结构：需要 EAN-13 校验位。 */
public final class SwissAhvRecognizer extends StructuredRecognizer {
    public SwissAhvRecognizer() {
        super(FormatDefinitions.format(
                "national.ch.ahv",
                "national_id",
                "CH_AHV",
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.specification(
                        "zas-ahv",
                        "https://www.zas.admin.ch/de/ahv-nummer-identifikator"),
                "ahv",
                "avs",
                "ahvn13"),
                "756[0-9]{10}",
                EvidenceStrength.CHECKSUM);
    }

    /**
     * So 756.1234.5678.97 becomes 7561234567897, the 13 bare digits that the pattern and the
     * EAN-13 check work on.
     */
    @Override
    protected String canonical(String value) {
        return super.canonical(value).replace(".", "");
    }

    /**
     * The pattern already fixes the 756 prefix and the length, so only the final check digit
     * decides the result here.
     */
    @Override
    protected boolean valid(String value) {
        return CheckDigits.ean13(value);
    }
}
