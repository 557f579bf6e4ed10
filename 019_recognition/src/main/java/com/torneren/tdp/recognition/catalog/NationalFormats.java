/*
 * Returns an immutable list of national identity-number recognizers: four dedicated recognizer
 * classes followed by three regex entries. Every entry is known up front, so List.of builds the
 * result directly without an intermediate ArrayList.
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.recognizers.identity.africa.SouthAfricanIdRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.americas.BrazilianCpfRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.americas.CanadianSinRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.oceania.NewZealandIrdRecognizer;
import com.torneren.tdp.recognition.recognizers.text.PatternRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.List;
import java.util.regex.Pattern;

public final class NationalFormats {
  private NationalFormats() {
  }

  public static List<ValueRecognizer> recognizers() {
    // Shared specification for the two Singapore patterns, which differ only in their leading
    // letter. One accepts S or T and the other F, G or M; each is followed by seven digits and a
    // letter, matched case-insensitively.
    SourceReference sg = FormatDefinitions.specification("ica-nric-fin", "https://ask.gov.sg/ica/questions/clqety23q00433k36gpo1tijn");
    // The PAN entry is the only one here with the context flag set to true. For example,
    // "ABCPE1234F" fits its pattern because the fourth letter, P, is in the listed set.
    return List.of(
        new CanadianSinRecognizer(), new BrazilianCpfRecognizer(), new SouthAfricanIdRecognizer(),
        new NewZealandIrdRecognizer(),
        new PatternRecognizer(FormatDefinitions.format("national.sg.nric", "national_id", "SG_NRIC", FormatDefinitions.TEXT, false, sg, "nric"), Pattern.compile("(?i)[ST][0-9]{7}[A-Z]")),
        new PatternRecognizer(FormatDefinitions.format("national.sg.fin", "national_id", "SG_FIN", FormatDefinitions.TEXT, false, sg, "fin"), Pattern.compile("(?i)[FGM][0-9]{7}[A-Z]")),
        new PatternRecognizer(FormatDefinitions.format("national.in.pan", "national_id", "IN_PAN", FormatDefinitions.TEXT, true,
            FormatDefinitions.specification("income-tax-pan-format", "https://www.incometaxindia.gov.in/documents/d/guest/1-permanent-account-number-pan-pdf"), "pan", "permanent account number"),
            Pattern.compile("(?i)[A-Z]{3}[ABCFGHJLPT][A-Z][0-9]{4}[A-Z]")));
  }
}
