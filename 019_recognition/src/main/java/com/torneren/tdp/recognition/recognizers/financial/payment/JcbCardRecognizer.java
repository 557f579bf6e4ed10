/*
 * Recognizes card numbers of this brand by passing each value to a PaymentCardRecognizer built
 * with a brand prefix pattern and the Luhn check, while reporting its own definition.
 */
package com.torneren.tdp.recognition.recognizers.financial.payment;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import org.apache.commons.validator.routines.CodeValidator;
import org.apache.commons.validator.routines.checkdigit.LuhnCheckDigit;

public final class JcbCardRecognizer implements ValueRecognizer {
    /**
     * definition() reports this definition, not the delegate's, so the delegate's keyword aliases
     * are not exposed through this class.
     */
    private final RecognizerDefinition definition = FormatDefinitions.format(
        "card.jcb",
            "payment_card_number",
            "JCB",
            FormatDefinitions.TEXT_OR_NUMBER,
            false,
            FormatDefinitions.specification(
                    "cybersource-jcb-format",
                    "https://developer.cybersource.com/docs/cybs/en-us/test-data/developer/all/so/test-data/best_practices_intro/card_type_id.html"));
    /**
     * The pattern accepts prefixes 3528 to 3589 followed by 12 to 15 digits, so 16 to 19 digits in
     * all; for example, 3530 plus 12 more digits is 16 long.
     */
    private final PaymentCardRecognizer delegate = new PaymentCardRecognizer(
            "JCB",
            new CodeValidator(
                    "(35(?:2[89]|[3-7][0-9]|8[0-9])[0-9]{12,15})",
                    LuhnCheckDigit.LUHN_CHECK_DIGIT));

    @Override
    public RecognizerDefinition definition() {
        return definition;
    }

    @Override
    public ValueEvidence recognize(String value, RecognitionContext context) {
        return delegate.recognize(value, context);
    }
}
