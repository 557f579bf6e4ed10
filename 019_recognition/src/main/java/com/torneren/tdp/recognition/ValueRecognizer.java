package com.torneren.tdp.recognition;

import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.data.types.TypeCapability;
import com.torneren.tdp.recognition.model.PreparedValue;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.util.Set;

/**
 * Id, version and supported types all come from definition(), so a recognizer covers exactly one
 * data type.
 */
public interface ValueRecognizer extends TypeCapability {
  RecognizerDefinition definition();

  @Override
  default String id() {
    return definition().id();
  }

  @Override
  default String version() {
    return definition().version();
  }

  @Override
  default Set<DataType> supportedTypes() {
    return Set.of(definition().type());
  }

  ValueEvidence recognize(String text, RecognitionContext context);

  /** Whether this recognizer needs to examine every value of a sample. */
  default boolean examinesEverySampleValue() {
    return false;
  }

  /** Recognizes a prepared value; by default delegates to {@link #recognize} on its text. */
  default ValueEvidence recognizePrepared(
      PreparedValue value, RecognitionContext context) {
    return recognize(value.text(), context);
  }
}
