/*
 * Assembles the general-purpose recognizers gathered from the contact, network, security,
 * technical, measurement, person and text packages. Most types are registered once per constant of
 * their nested Format enum, so adding an enum constant adds a recognizer here without further
 * edits. The rest are added as single instances. The result is an unmodifiable list whose order
 * follows the statements in recognizers().
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.recognizers.contact.EmailAddressRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.banking.BicRecognizer;
import com.torneren.tdp.recognition.recognizers.health.BloodTypeRecognizer;
import com.torneren.tdp.recognition.recognizers.measurement.ColourRecognizer;
import com.torneren.tdp.recognition.recognizers.measurement.QuantityRecognizer;
import com.torneren.tdp.recognition.recognizers.network.IpAddressRecognizer;
import com.torneren.tdp.recognition.recognizers.network.MacAddressRecognizer;
import com.torneren.tdp.recognition.recognizers.network.UrlRecognizer;
import com.torneren.tdp.recognition.recognizers.organization.OrganizationNameRecognizer;
import com.torneren.tdp.recognition.recognizers.person.GenderTokenRecognizer;
import com.torneren.tdp.recognition.recognizers.security.OpaqueTokenRecognizer;
import com.torneren.tdp.recognition.recognizers.security.PasswordHashRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.DataUriRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.EncodedValueRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.SemanticVersionRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.TechnicalTokenRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.UlidRecognizer;
import com.torneren.tdp.recognition.recognizers.technical.UuidRecognizer;
import com.torneren.tdp.recognition.recognizers.text.FreeTextRecognizer;
import com.torneren.tdp.recognition.recognizers.text.UsernameRecognizer;

import java.util.ArrayList;
import java.util.List;

public final class GeneralFormats {
  private GeneralFormats() {
  }

  /**
   * Each call constructs new recognizer instances; nothing is cached between calls.
   */
  public static List<ValueRecognizer> recognizers() {
    ArrayList<ValueRecognizer> recognizers = new ArrayList<>();
    // Iterating values() ties the number of email recognizers to the enum: one instance per Format
    // constant, in declaration order.
    for (EmailAddressRecognizer.Format format : EmailAddressRecognizer.Format.values()) {
      recognizers.add(new EmailAddressRecognizer(format));
    }
    for (IpAddressRecognizer.Format format : IpAddressRecognizer.Format.values()) {
      recognizers.add(new IpAddressRecognizer(format));
    }
    for (MacAddressRecognizer.Format format : MacAddressRecognizer.Format.values()) {
      recognizers.add(new MacAddressRecognizer(format));
    }
    for (UrlRecognizer.Format format : UrlRecognizer.Format.values()) {
      recognizers.add(new UrlRecognizer(format));
    }
    for (UuidRecognizer.Format format : UuidRecognizer.Format.values()) {
      recognizers.add(new UuidRecognizer(format));
    }
    for (OrganizationNameRecognizer.Format format : OrganizationNameRecognizer.Format.values()) {
      recognizers.add(new OrganizationNameRecognizer(format));
    }
    for (GenderTokenRecognizer.Format format : GenderTokenRecognizer.Format.values()) {
      recognizers.add(new GenderTokenRecognizer(format));
    }
    for (PasswordHashRecognizer.Format format : PasswordHashRecognizer.Format.values()) {
      recognizers.add(new PasswordHashRecognizer(format));
    }
    // These types are constructed with no format argument, so each contributes exactly one
    // instance.
    recognizers.add(new BicRecognizer());
    recognizers.add(new OpaqueTokenRecognizer());
    recognizers.add(new FreeTextRecognizer());
    recognizers.add(new UsernameRecognizer());
    recognizers.add(new UlidRecognizer());
    recognizers.add(new SemanticVersionRecognizer());
    recognizers.add(new DataUriRecognizer());
    recognizers.add(new BloodTypeRecognizer());
    // The remaining four types are again expanded once per Format constant and are appended after
    // the single instances.
    for (TechnicalTokenRecognizer.Format format : TechnicalTokenRecognizer.Format.values()) {
      recognizers.add(new TechnicalTokenRecognizer(format));
    }
    for (EncodedValueRecognizer.Format format : EncodedValueRecognizer.Format.values()) {
      recognizers.add(new EncodedValueRecognizer(format));
    }
    for (ColourRecognizer.Format format : ColourRecognizer.Format.values()) {
      recognizers.add(new ColourRecognizer(format));
    }
    for (QuantityRecognizer.Format format : QuantityRecognizer.Format.values()) {
      recognizers.add(new QuantityRecognizer(format));
    }
    // copyOf yields an unmodifiable list. An enum with no constants simply contributes nothing
    // rather than causing an error.
    return List.copyOf(recognizers);
  }
}
