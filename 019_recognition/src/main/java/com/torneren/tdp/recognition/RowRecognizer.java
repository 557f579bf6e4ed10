package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.data.types.TypeCapability;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognitionRow;
import com.torneren.tdp.recognition.model.RowDefinition;
import com.torneren.tdp.recognition.model.RowLimits;
import com.torneren.tdp.recognition.model.RowRecognition;

import java.util.Set;
import java.util.function.BiFunction;

/**
 * A row recognizer is offered as a type capability; its ID, version and type all come from its
 * definition.
 */
public interface RowRecognizer extends TypeCapability {
    /** Identity of this recognizer. */
    RowDefinition definition();
    default String id() { return definition().id(); }
    default String version() { return definition().version(); }
    /** The single type named by the definition. */
    default Set<DataType> supportedTypes() { return Set.of(definition().type()); }
    /** Finds row candidates in one row. */
    RowRecognition recognize(RecognitionRow row, RecognitionContext context, RowLimits limits);

    /** Prepares a recognizer for one sample; by default delegates to {@link #recognize}. */
    default BiFunction<RecognitionRow, RowLimits, RowRecognition> prepareSample(
            RecognitionContext context) {
        // The default captures the context and calls recognize for every row. Overrides can do
        // per-sample setup once and return a cheaper per-row function.
        return (row, limits) -> recognize(row, context, limits);
    }
}
