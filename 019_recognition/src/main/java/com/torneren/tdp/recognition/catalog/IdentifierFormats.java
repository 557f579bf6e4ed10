/*
 * Collects recognizers for bank routing codes, securities, health and national numbers, product
 * and publication codes, and scientific identifiers. Single-instance recognizers come first. Next
 * come one instance per Format constant for the GTIN, ISBN and payment reference recognizers. Last
 * are four regex routing entries built by the routing helper. The list is returned as an
 * unmodifiable copy.
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.banking.AbaRoutingRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.banking.SortCodeRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.reference.PaymentReferenceRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.securities.IsinRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.BritishNhsRecognizer;
import com.torneren.tdp.recognition.recognizers.identity.europe.DutchBsnRecognizer;
import com.torneren.tdp.recognition.recognizers.product.GtinRecognizer;
import com.torneren.tdp.recognition.recognizers.product.IsbnRecognizer;
import com.torneren.tdp.recognition.recognizers.product.IssnRecognizer;
import com.torneren.tdp.recognition.recognizers.science.CasNumberRecognizer;
import com.torneren.tdp.recognition.recognizers.science.OrcidRecognizer;
import com.torneren.tdp.recognition.recognizers.text.PatternRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class IdentifierFormats {
  private IdentifierFormats() {
  }

  public static List<ValueRecognizer> recognizers() {
    ArrayList<ValueRecognizer> recognizers = new ArrayList<>(List.of(
        new AbaRoutingRecognizer(), new SortCodeRecognizer(), new IsinRecognizer(),
        new BritishNhsRecognizer(), new DutchBsnRecognizer(), new IssnRecognizer(),
        new CasNumberRecognizer(), new OrcidRecognizer()));
    for (GtinRecognizer.Format format : GtinRecognizer.Format.values()) {
      recognizers.add(new GtinRecognizer(format));
    }
    for (IsbnRecognizer.Format format : IsbnRecognizer.Format.values()) {
      recognizers.add(new IsbnRecognizer(format));
    }
    for (PaymentReferenceRecognizer.Format format : PaymentReferenceRecognizer.Format.values()) {
      recognizers.add(new PaymentReferenceRecognizer(format));
    }
    // AU BSB "062-000" matches with or without the hyphen, while "000-000" and "000000" are
    // rejected by the lookahead. CA EFT must start with 0, its next three digits may not be 000,
    // and it has nine digits in total. CA transit requires the hyphen and rejects a 000 suffix.
    // IFSC is case-insensitive, with a literal 0 in the fifth position.
    recognizers.addAll(List.of(
        routing("routing.au.bsb", "AU_BSB", "(?!000-?000)[0-9]{3}-?[0-9]{3}", "auspaynet-bsb", "https://bsb.auspaynet.com.au/", "bsb"),
        routing("routing.ca.eft", "CA_EFT", "0(?!000)[0-9]{3}[0-9]{5}", "worldpay-ca-routing",
            "https://docs.worldpay.com/apis/pushtoaccountglobal/domesticpayments/canada", "canadian routing number"),
        routing("routing.ca.transit", "CA_TRANSIT", "[0-9]{5}-(?!000)[0-9]{3}", "payments-ca-standard014",
            "https://www.payments.ca/sites/default/files/standard014eng.pdf", "transit number"),
        routing("routing.in.ifsc", "IN_IFSC", "(?i)[A-Z]{4}0[A-Z0-9]{6}", "rbi-ifsc",
            "https://www.rbi.org.in/commonman/English/Scripts/FAQs.aspx?Id=274", "ifsc")));
    return List.copyOf(recognizers);
  }

  /**
   * Every routing entry shares the bank_routing main kind, the text value kinds and a true context
   * flag, and has exactly one alias. Only the id, subtype, expression and source differ between
   * calls.
   */
  private static ValueRecognizer routing(
      String id, String subtype, String expression, String sourceId, String url, String alias) {
    return new PatternRecognizer(FormatDefinitions.format(
        id, "bank_routing", subtype, FormatDefinitions.TEXT, true,
        FormatDefinitions.specification(sourceId, url), alias), Pattern.compile(expression));
  }
}
