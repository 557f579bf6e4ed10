/*
 * Recognizes 13-digit national ID numbers whose eleventh digit is 0 or 1. The first six digits are
 * read as year, month and day, and the whole number must also pass Luhn.
 */
package com.torneren.tdp.recognition.recognizers.identity.africa;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import org.apache.commons.validator.routines.checkdigit.LuhnCheckDigit;

public final class SouthAfricanIdRecognizer extends ChecksumValueRecognizer {
    public SouthAfricanIdRecognizer() {
        super(FormatDefinitions.format(
            "national.za.id",
                "national_id",
                "ZA_ID",
                FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                    "sars-id-validation",
                        "https://www.sars.gov.za/wp-content/uploads/Docs/3rdParty/Archive/Archived-Business-Requirement-Specification-IT3s-Data-Submission-WATERMARK.pdf"),
                "south african id"), "[0-9]{10}[01][0-9]{2}");
    }

    @Override
    protected String canonical(String value) {
        return value;
    }

    @Override
    protected boolean valid(String code) {
        int year = CheckDigits.number(code, 0, 2);
        int month = CheckDigits.number(code, 2, 4);
        int day = CheckDigits.number(code, 4, 6);
        // Two year digits leave the century open, so the date passes if CheckDigits.date accepts
        // it for either 19YY or 20YY; for example, year 00 is tried as 1900 and as 2000.
        return (CheckDigits.date(1900 + year, month, day) || CheckDigits.date(2000 + year, month, day))
                && LuhnCheckDigit.LUHN_CHECK_DIGIT.isValid(code);
    }
}
