/*
 * Lazily builds one shared row engine whose only row recognizer handles addresses, backed by the
 * shared value registry and default row limits.
 */
package com.torneren.tdp.recognition;

import com.torneren.tdp.recognition.model.RowLimits;
import com.torneren.tdp.recognition.rows.AddressRowRecognizer;

import java.util.List;

/** Shared default row-recognition engine. */
public final class BuiltInRowRecognizers {
    private BuiltInRowRecognizers() {
    }

    public static RowRecognitionEngine engine() {
        return Holder.ENGINE;
    }

    private static final class Holder {
        /**
         * First access also builds the value registry if it does not exist yet.
         */
        private static final RowRecognitionEngine ENGINE = new RowRecognitionEngine(
                List.of(new AddressRowRecognizer(BuiltInRecognizers.registry())), RowLimits.DEFAULT);
    }
}
