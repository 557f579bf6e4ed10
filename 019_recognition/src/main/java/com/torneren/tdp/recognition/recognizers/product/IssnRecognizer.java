/*
 * Recognizes ISSN codes: hyphens are removed on top of the superclass canonical form, the code
 * must be seven digits plus a digit or X, and valid applies the Commons Validator ISSN check after
 * excluding all zeros.
 */
package com.torneren.tdp.recognition.recognizers.product;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import org.apache.commons.validator.routines.checkdigit.ISSNCheckDigit;

/**
 * Accepts eight-digit serial numbers whose final symbol matches the ISSN weighted check.
 */
public final class IssnRecognizer extends ChecksumValueRecognizer {
    public IssnRecognizer() {
        super(FormatDefinitions.format("issn.code", "issn", "ISSN_8",
                FormatDefinitions.TEXT_OR_NUMBER, true, FormatDefinitions.COMMONS),
                "[0-9]{7}[0-9X]");
    }

    /** Grouping hyphens are dropped before validation. */
    @Override
    protected String canonical(final String value) {
        return super.canonical(value).replace("-", "");
    }

    @Override
    protected boolean valid(final String code) {
        // Under the ISSN rule, seven zeros give a weighted sum of 0 and so a check symbol of 0,
        // which is why the all-zero code is tested on its own.
        return !code.equals("00000000") && ISSNCheckDigit.ISSN_CHECK_DIGIT.isValid(code);
    }
}
