/*
 * Builds location recognizers, some driven by the caller's Vocabulary. For each vocabulary
 * language, in sorted order, a city dictionary recognizer and a street address recognizer are
 * added only when the matching categories hold values. Country-name recognizers for a set language
 * list follow, then per-Format country code, postal code and coordinate recognizers. A single city
 * shape recognizer closes the list.
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.recognizers.location.CityShapeRecognizer;
import com.torneren.tdp.recognition.recognizers.location.CoordinateRecognizer;
import com.torneren.tdp.recognition.recognizers.location.CountryCodeRecognizer;
import com.torneren.tdp.recognition.recognizers.location.CountryNameRecognizer;
import com.torneren.tdp.recognition.recognizers.location.PostalCodeRecognizer;
import com.torneren.tdp.recognition.recognizers.location.StreetAddressRecognizer;
import com.torneren.tdp.recognition.recognizers.text.DictionaryRecognizer;
import com.torneren.tdp.recognition.vocabulary.Vocabulary;

import java.util.ArrayList;
import java.util.List;

public final class LocationFormats {
  private LocationFormats() {
  }

  public static List<ValueRecognizer> recognizers(Vocabulary vocabulary) {
    ArrayList<ValueRecognizer> recognizers = new ArrayList<>();
    // Sorting the language set keeps the output order stable whatever order the vocabulary returns
    // its languages in.
    for (String language : vocabulary.languages().stream().sorted().toList()) {
      if (!vocabulary.values(language, Vocabulary.Category.CITY).isEmpty()) {
        recognizers.add(new DictionaryRecognizer(vocabulary, language, Vocabulary.Category.CITY));
      }
      // Either street markers or street names are enough. A language with neither gets no street
      // recognizer, and a language with both still gets only one.
      if (!vocabulary.values(language, Vocabulary.Category.STREET_MARKER).isEmpty()
          || !vocabulary.values(language, Vocabulary.Category.STREET).isEmpty()) {
        recognizers.add(new StreetAddressRecognizer(vocabulary, language));
      }
    }
    // This language list does not depend on the vocabulary, so these country-name recognizers are
    // added even when the vocabulary is empty.
    for (String language : List.of("en", "zh-Hans", "zh-Hant", "hi", "es", "ar", "fr", "bn", "pt", "id", "ur", "de", "it", "ru", "ja", "pcm", "ar-EG")) {
      recognizers.add(new CountryNameRecognizer(language));
    }
    for (CountryCodeRecognizer.Format format : CountryCodeRecognizer.Format.values()) {
      recognizers.add(new CountryCodeRecognizer(format));
    }
    for (PostalCodeRecognizer.Format format : PostalCodeRecognizer.Format.values()) {
      recognizers.add(new PostalCodeRecognizer(format));
    }
    for (CoordinateRecognizer.Format format : CoordinateRecognizer.Format.values()) {
      recognizers.add(new CoordinateRecognizer(format));
    }
    recognizers.add(new CityShapeRecognizer());
    return List.copyOf(recognizers);
  }
}
