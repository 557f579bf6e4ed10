/*
 * Matches 12-digit Aadhaar numbers whose pattern rules out a leading 0 or 1. valid hands the whole
 * string to the Verhoeff check, so the last digit must be its check digit.
 */
package com.torneren.tdp.recognition.recognizers.identity.asia;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** UIDAI 规范：12 位数字字段加 Verhoeff 校验位。 */
public final class IndianAadhaarRecognizer extends StructuredRecognizer {
    public IndianAadhaarRecognizer() {
        super(FormatDefinitions.format(
                "national.in.aadhaar",
                "national_id",
                "IN_AADHAAR",
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.specification(
                        "uidai-verhoeff",
                        "https://uidai.gov.in/images/resource/compendium_auth_19042018.pdf"),
                "aadhaar",
                "aadhar",
                "आधार"),
                "[2-9][0-9]{11}",
                EvidenceStrength.CHECKSUM);
    }

    /**
     * The pattern has already fixed the length and the digits, so the Verhoeff result alone
     * decides validity, and a single mistyped digit fails it.
     */
    @Override
    protected boolean valid(String value) {
        return CheckDigits.verhoeff(value);
    }
}
