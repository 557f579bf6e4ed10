/*
 * Assembles recognizers for stored scalar values: temporal values from TemporalFormats, numbers,
 * monetary amounts, percentages, currency codes and booleans. Numbers and monetary amounts are
 * paired for each NumberNotation. Percentages are crossed between four notations and every unit.
 * Scientific number and amount recognizers each come in a '.' and a ',' variant. The list is
 * returned unmodifiable.
 */
package com.torneren.tdp.recognition.catalog;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.money.CurrencyCodeRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.money.MonetaryAmountRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.money.ScientificAmountRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.money.SwissZeroCentsRecognizer;
import com.torneren.tdp.recognition.recognizers.financial.money.UnmarkedAmountRecognizer;
import com.torneren.tdp.recognition.recognizers.numeric.BooleanRecognizer;
import com.torneren.tdp.recognition.recognizers.numeric.NumberNotation;
import com.torneren.tdp.recognition.recognizers.numeric.NumberRecognizer;
import com.torneren.tdp.recognition.recognizers.numeric.PercentageRecognizer;
import com.torneren.tdp.recognition.recognizers.numeric.ScientificNumberRecognizer;
import com.torneren.tdp.recognition.recognizers.temporal.TemporalFormats;

import java.util.ArrayList;
import java.util.List;

public final class StorageFormats {
  private StorageFormats() {
  }

  public static List<ValueRecognizer> recognizers() {
    ArrayList<ValueRecognizer> recognizers = new ArrayList<>();
    // Temporal recognizers are placed first, ahead of every numeric recognizer in the list.
    recognizers.addAll(TemporalFormats.recognizers());
    for (NumberNotation notation : NumberNotation.values()) {
      recognizers.add(new NumberRecognizer(notation));
      recognizers.add(new MonetaryAmountRecognizer(notation));
    }
    recognizers.add(new ScientificNumberRecognizer('.'));
    recognizers.add(new ScientificNumberRecognizer(','));
    // Only these four notations are combined with units, so with U units this adds 4 × U
    // percentage recognizers. Other NumberNotation constants get number and amount recognizers but
    // no percentage one.
    for (NumberNotation notation : List.of(
        NumberNotation.INTEGER,
        NumberNotation.DECIMAL_DOT,
        NumberNotation.DECIMAL_COMMA,
        NumberNotation.DECIMAL_ARABIC)) {
      for (PercentageRecognizer.Unit unit : PercentageRecognizer.Unit.values()) {
        recognizers.add(new PercentageRecognizer(notation, unit));
      }
    }
    for (CurrencyCodeRecognizer.Format format : CurrencyCodeRecognizer.Format.values()) {
      recognizers.add(new CurrencyCodeRecognizer(format));
    }
    for (BooleanRecognizer.Format format : BooleanRecognizer.Format.values()) {
      recognizers.add(new BooleanRecognizer(format));
    }
    recognizers.add(new SwissZeroCentsRecognizer());
    recognizers.add(new UnmarkedAmountRecognizer());
    // As with scientific numbers, scientific amounts get one instance with '.' and one with ',' as
    // the character argument.
    recognizers.add(new ScientificAmountRecognizer('.'));
    recognizers.add(new ScientificAmountRecognizer(','));
    return List.copyOf(recognizers);
  }
}
