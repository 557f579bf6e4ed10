/*
 * Builds the list of recognizers for business registration and VAT numbers. It combines dedicated
 * recognizer classes with regex-based PatternRecognizer entries. Each regex entry carries a format
 * definition: an id, a main kind, a subtype, the accepted value kinds, a context flag, a source
 * reference and aliases. recognizers() fills an ArrayList in two batches and returns an
 * unmodifiable copy, so the order set here is the order callers see. The private pattern helper
 * covers most regex entries by building the specification reference and compiling the expression
 * in one call.
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.SourceReference;
import com.torneren.tdp.recognition.model.ValueKind;
import com.torneren.tdp.recognition.recognizers.business.AustralianAbnRecognizer;
import com.torneren.tdp.recognition.recognizers.business.BrazilianCnpjRecognizer;
import com.torneren.tdp.recognition.recognizers.business.FrenchVatRecognizer;
import com.torneren.tdp.recognition.recognizers.business.GermanVatRecognizer;
import com.torneren.tdp.recognition.recognizers.business.ItalianVatRecognizer;
import com.torneren.tdp.recognition.recognizers.business.JapaneseCorporateNumberRecognizer;
import com.torneren.tdp.recognition.recognizers.business.SwissUidRecognizer;
import com.torneren.tdp.recognition.recognizers.text.PatternRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class BusinessFormats {
  private BusinessFormats() {
  }

  public static List<ValueRecognizer> recognizers() {
    // One specification reference is shared by the Austrian and Dutch VAT patterns. Because they
    // reuse this object, they are built inline rather than through pattern(), which creates a new
    // reference for each entry.
    SourceReference eu = FormatDefinitions.specification(
        "hmrc-eu-vat-formats", "https://www.gov.uk/guidance/vat-eu-country-codes-vat-numbers-and-vat-in-other-languages");
    // Swiss UID and Brazilian CNPJ recognizers are each registered twice, once with false and once
    // with true, so both constructor variants are in the list.
    ArrayList<ValueRecognizer> recognizers = new ArrayList<>(List.of(
        new SwissUidRecognizer(false), new SwissUidRecognizer(true),
        new GermanVatRecognizer(), new FrenchVatRecognizer(), new ItalianVatRecognizer(),
        new PatternRecognizer(FormatDefinitions.format("vat.at", "vat_number", "AT", FormatDefinitions.TEXT, false, eu), Pattern.compile("(?i)ATU[0-9]{8}")),
        new PatternRecognizer(FormatDefinitions.format("vat.nl", "vat_number", "NL", FormatDefinitions.TEXT, false, eu), Pattern.compile("(?i)NL[0-9]{9}B[0-9]{2}"))));
    // The second batch covers entries with their own sources. For the US EIN expression,
    // "12-3456789" matches: 12 is an allowed prefix, the hyphen is optional and the seven digits
    // are not all zero. "12-0000000" fails on the negative lookahead. The Canadian BN, program
    // account, South African and UAE expressions likewise reject all-zero digit runs with
    // lookaheads.
    recognizers.addAll(List.of(
        new AustralianAbnRecognizer(), new BrazilianCnpjRecognizer(false), new BrazilianCnpjRecognizer(true),
        new JapaneseCorporateNumberRecognizer(),
        pattern(FormatDefinitions.TEXT_OR_NUMBER, "business.us.ein", "business_identifier", "US_EIN", true,
            "(?:0[1-6]|1[0-6]|2[0-7]|3[0-9]|4[0-8]|5[0-9]|6[0-8]|7[1-7]|8[0-8]|9[0-58-9])-?(?!0000000)[0-9]{7}",
            "irs-valid-eins", "https://www.irs.gov/businesses/small-businesses-self-employed/valid-eins", "ein", "employer identification number"),
        pattern(FormatDefinitions.TEXT_OR_NUMBER, "business.ca.bn", "business_identifier", "CA_BN", true,
            "(?!0{9})[0-9]{9}", "canada-bn-standard",
            "https://www.canada.ca/en/government/system/digital-government/digital-government-innovations/enabling-interoperability/gc-enterprise-data-reference-standards/data-reference-standard-business-number.html",
            "business number", "bn"),
        pattern(FormatDefinitions.TEXT, "business.ca.program", "business_identifier", "CA_PROGRAM_ACCOUNT", false,
            "(?i)(?!0{9})[0-9]{9} ?[A-Z]{2} ?(?!0000)[0-9]{4}", "cra-program-accounts",
            "https://www.canada.ca/en/revenue-agency/services/tax/businesses/topics/payroll/completing-filing-information-returns/t4a-summary.html", "cra program account"),
        pattern(FormatDefinitions.TEXT, "business.sg.uen", "business_identifier", "SG_UEN", false,
            "(?i)(?:[0-9]{8}[A-Z]|(?:18|19|20)[0-9]{7}[A-Z]|[STR][0-9]{2}[A-Z]{2}[0-9]{4}[A-Z])", "iras-uen-formats",
            "https://www.iras.gov.sg/media/docs/default-source/uploadedfiles/pdf/file-specification-in-text.pdf", "uen", "unique entity number"),
        pattern(FormatDefinitions.TEXT, "business.za.cipc", "business_identifier", "ZA_CIPC", false,
            "(?:18|19|20)[0-9]{2}/(?!000000)[0-9]{6}/[0-9]{2}", "za-enterprise-number",
            "https://www.treasury.gov.za/legislation/pfma/practice%20notes/oag/2001-14%20Practice%20%20Note.pdf", "cipc", "enterprise registration number"),
        pattern(FormatDefinitions.TEXT, "vat.in.gstin", "vat_number", "IN_GSTIN", true,
            "(?i)(?:0[1-9]|[12][0-9]|3[0-8])[A-Z]{3}[ABCFGHJLPT][A-Z][0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]",
            "cbic-gstin-format", "https://cbic-gst.gov.in/gst-registration-rules.html", "gstin", "gst identification number"),
        pattern(FormatDefinitions.TEXT_OR_NUMBER, "business.ae.trn", "business_identifier", "AE_TRN", true,
            "(?!0{15})[0-9]{15}", "fta-trn-format", "https://www.tax.gov.ae/en/?view=1", "trn", "tax registration number")));
    // List.copyOf returns an unmodifiable list, so the ArrayList used for assembly is never
    // exposed to callers.
    return List.copyOf(recognizers);
  }

  /**
   * Builds one PatternRecognizer. The source id and url become a specification reference, and the
   * other arguments go to FormatDefinitions.format in its parameter order. The expression is
   * compiled without flags, so case-insensitivity comes only from an inline (?i), as in the
   * program account pattern. A malformed expression throws PatternSyntaxException when
   * recognizers() runs.
   */
  private static ValueRecognizer pattern(
      Set<ValueKind> kinds,
      String id,
      String main,
      String subtype,
      boolean context,
      String expression,
      String sourceId,
      String url,
      String... aliases) {
    return new PatternRecognizer(FormatDefinitions.format(
        id, main, subtype, kinds, context, FormatDefinitions.specification(sourceId, url), aliases), Pattern.compile(expression));
  }
}
