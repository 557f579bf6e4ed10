/*
 * Builds one process-wide RecognizerRegistry on first use and hands the same instance to every
 * caller. registry() reads a field of a nested holder class, so the JVM runs buildRegistry once,
 * when that holder is first initialized, and class initialization makes the result visible to all
 * threads without extra locking. buildRegistry assembles value recognizers in a fixed order:
 * hand-picked banking, phone, national ID and payment card recognizers, one legacy hash recognizer
 * per format constant, the catalog groups, and last the person and location groups built from the
 * bundled vocabulary.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.recognition.catalog.BusinessFormats;
import com.torneren.tdp.recognition.catalog.GeneralFormats;
import com.torneren.tdp.recognition.catalog.IdentifierFormats;
import com.torneren.tdp.recognition.catalog.LocationFormats;
import com.torneren.tdp.recognition.catalog.NationalFormats;
import com.torneren.tdp.recognition.catalog.StorageFormats;
import com.torneren.tdp.recognition.recognizers.contact.PhoneNumberRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.banking.IbanRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.payment.JcbCardRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.payment.PaymentCardRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.payment.UnclassifiedCardRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.americas.UsSsnRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.asia.ChineseResidentIdRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.asia.IndianAadhaarRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.BritishNinoRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.FinnishHetuRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.FrenchNirRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.GermanTaxIdRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.ItalianFiscalCodeRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.PolishPeselRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.SpanishNifRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.SwissAhvRecognizer;
import com.torneren.tdp.recognition.recognizers.person.PersonFormats;
import com.torneren.tdp.recognition.recognizers.security.LegacyHashPatternRecognizer;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.CreditCardValidator;

/** Shared registry populated from the bundled formats. */
public final class BuiltInRecognizers {

    private BuiltInRecognizers() {
    }

    /**
     * Returns the same registry on every call; only the first call pays for building every
     * recognizer and loading the vocabulary.
     */
    public static RecognizerRegistry registry() {
        return Holder.VALUE;
    }

    /**
     * This holder is not initialized until registry() reads VALUE. If buildRegistry throws,
     * initialization fails with ExceptionInInitializerError and later calls get
     * NoClassDefFoundError rather than a retry.
     */
    private static final class Holder {
        private static final RecognizerRegistry VALUE = buildRegistry();
    }

    private static RecognizerRegistry buildRegistry() {
        // List.of is immutable and rejects null elements, so the fixed recognizers are copied into
        // an ArrayList that the addAll calls below can grow. Phone and Spanish ID recognizers
        // appear once per format, and each card brand gets its own PaymentCardRecognizer with the
        // matching Commons Validator code validator.
        List<ValueRecognizer> recognizers = new ArrayList<>(List.of(
                new IbanRecognizer(),
                new PhoneNumberRecognizer(PhoneNumberRecognizer.Format.INTERNATIONAL),
                new PhoneNumberRecognizer(PhoneNumberRecognizer.Format.NATIONAL),
                new SwissAhvRecognizer(),
                new UsSsnRecognizer(),
                new GermanTaxIdRecognizer(),
                new FrenchNirRecognizer(),
                new ItalianFiscalCodeRecognizer(),
                new BritishNinoRecognizer(),
                new SpanishNifRecognizer(SpanishNifRecognizer.Format.DNI),
                new SpanishNifRecognizer(SpanishNifRecognizer.Format.NIE),
                new PolishPeselRecognizer(),
                new FinnishHetuRecognizer(),
                new ChineseResidentIdRecognizer(),
                new IndianAadhaarRecognizer(),
                new PaymentCardRecognizer("VISA", CreditCardValidator.VISA_VALIDATOR),
                new PaymentCardRecognizer("MASTERCARD", CreditCardValidator.MASTERCARD_VALIDATOR),
                new PaymentCardRecognizer("AMEX", CreditCardValidator.AMEX_VALIDATOR),
                new PaymentCardRecognizer("DISCOVER", CreditCardValidator.DISCOVER_VALIDATOR),
                new PaymentCardRecognizer("DINERS", CreditCardValidator.DINERS_VALIDATOR),
                new JcbCardRecognizer(),
                new UnclassifiedCardRecognizer()));
        recognizers.addAll(StorageFormats.recognizers());
        // One recognizer per enum constant, so a new Format constant is registered here with no
        // other change.
        for (LegacyHashPatternRecognizer.Format format : LegacyHashPatternRecognizer.Format.values()) {
            recognizers.add(new LegacyHashPatternRecognizer(format));
        }
        recognizers.addAll(GeneralFormats.recognizers());
        recognizers.addAll(BusinessFormats.recognizers());
        recognizers.addAll(IdentifierFormats.recognizers());
        recognizers.addAll(NationalFormats.recognizers());
        // Obtained once and the same instance is passed to both the person and the location
        // groups.
        Vocabulary vocabulary = Vocabulary.bundled();
        recognizers.addAll(PersonFormats.recognizers(vocabulary));
        recognizers.addAll(LocationFormats.recognizers(vocabulary));
        return new RecognizerRegistry(recognizers);
    }
}
