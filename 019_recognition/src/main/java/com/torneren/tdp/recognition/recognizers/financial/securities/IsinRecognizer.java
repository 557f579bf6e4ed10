/*
 * Recognizes ISINs. The base class gets a 12-character shape of two letters, nine letters or
 * digits, and a final digit, and valid defers to the Commons ISINValidator.
 */
package com.torneren.tdp.recognition.recognizers.financial.securities;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import org.apache.commons.validator.routines.ISINValidator;

public final class IsinRecognizer extends ChecksumValueRecognizer {
    public IsinRecognizer() {
        super(FormatDefinitions.format(
            "security.isin",
                "security_identifier",
                "ISIN",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.COMMONS), "[A-Z]{2}[A-Z0-9]{9}[0-9]");
    }

    @Override
    protected boolean valid(String code) {
        // The true flag makes the validator also require the first two letters to be a known
        // country code.
        return ISINValidator.getInstance(true).isValid(code);
    }
}
