/*
 * Turns one byte array into candidate texts and runs the engine's value recognition on each of
 * them. A UTF-8 or UTF-16 byte order mark limits decoding to that charset, starting after the
 * mark, and only if the caller listed it; otherwise every listed charset is tried with strict
 * error reporting. Charsets that produce identical text are grouped, so each distinct decoding is
 * recognized once and reported with every charset that produced it, in first-seen order.
 */
package com.torneren.tdp.recognition.encoding;

import com.torneren.tdp.recognition.RecognitionEngine;
import com.torneren.tdp.recognition.model.ByteRecognition;
import com.torneren.tdp.recognition.model.RecognitionContext;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Decodes one binary value with each given encoding and recognizes every distinct decoding. */
public final class ByteValueRecognizer {
  public static final List<Charset> DEFAULT_ENCODINGS =
      List.of(
          Charset.forName("UTF-8"),
          Charset.forName("UTF-16LE"),
          Charset.forName("UTF-16BE"),
          Charset.forName("GB18030"),
          Charset.forName("Big5"),
          Charset.forName("windows-1252"),
          Charset.forName("windows-1251"),
          Charset.forName("windows-1256"));

  private final RecognitionEngine engine;
  /**
   * Upper bound on input length, at least 1; longer arrays are rejected before any decoding.
   */
  private final int maximumBytes;

  public ByteValueRecognizer(RecognitionEngine engine, int maximumBytes) {
    this.engine = Objects.requireNonNull(engine, "engine");
    if (maximumBytes < 1) throw new IllegalArgumentException("Invalid byte limit");
    this.maximumBytes = maximumBytes;
  }

  public List<ByteRecognition> recognize(
      byte[] bytes, List<Charset> encodings, RecognitionContext context) {
    Objects.requireNonNull(bytes, "bytes");
    encodings = List.copyOf(encodings);
    // At most 16 encodings are accepted, which bounds the number of decode attempts per value.
    if (bytes.length > maximumBytes || encodings.size() > 16)
      throw new IllegalArgumentException("Decoding limit exceeded");
    var attempts = new LinkedHashMap<String, List<String>>();
    var bom = bom(bytes);
    // The byte order mark is skipped so it does not appear in the decoded text.
    int offset = bom == null ? 0 : bom.name().equals("UTF-8") ? 3 : 2;
    // UTF-32 byte order marks are rejected rather than decoded as UTF-16.
    if (bytes.length >= 4
        && ((bytes[0] == 0 && bytes[1] == 0 && bytes[2] == (byte) 0xfe && bytes[3] == (byte) 0xff)
            || (bytes[0] == (byte) 0xff
                && bytes[1] == (byte) 0xfe
                && bytes[2] == 0
                && bytes[3] == 0))) {
      // Returning here means FF FE 00 00 is never decoded as UTF-16LE, even though bom reports
      // that mark for it.
      return List.of();
    }
    // A listed mark charset is tried alone; an unlisted one leaves no charsets, so the result is
    // empty.
    List<Charset> charsets =
        bom == null ? encodings : (encodings.contains(bom) ? List.of(bom) : List.of());
    for (var charset : charsets) {
      try {
        // REPORT makes malformed or unmappable bytes throw instead of being replaced, so a charset
        // that cannot read the bytes contributes nothing.
        String decoded =
            charset
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset))
                .toString();
        // U+0000 or U+FFFD in the decoded text indicates binary or corrupt data.
        if (decoded.codePoints().anyMatch(c -> c == 0 || c == '\uFFFD')) continue;
        // Keyed by decoded text, so ASCII-only bytes that decode identically under UTF-8 and
        // windows-1252 give one entry that lists both names, along with any other charset giving
        // the same text.
        attempts.computeIfAbsent(decoded, ignored -> new ArrayList<>()).add(charset.name());
      } catch (CharacterCodingException ignored) {
        // Try the next encoding.
      }
    }
    var result = new ArrayList<ByteRecognition>();
    for (var attempt : attempts.entrySet()) {
      var findings = engine.recognizeValue(attempt.getKey(), context);
      // The flag records whether the decoding was chosen by a byte order mark.
      result.add(new ByteRecognition(attempt.getValue(), bom != null, findings));
    }
    return List.copyOf(result);
  }

  private static Charset bom(byte[] bytes) {
    // Detects UTF-8 and UTF-16 byte order marks.
    if (bytes.length >= 3
        && bytes[0] == (byte) 0xef
        && bytes[1] == (byte) 0xbb
        && bytes[2] == (byte) 0xbf) return Charset.forName("UTF-8");
    // FF FE is tested only after the three-byte UTF-8 mark, and the two UTF-16 marks can never
    // both match.
    if (bytes.length >= 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe)
      return Charset.forName("UTF-16LE");
    if (bytes.length >= 2 && bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff)
      return Charset.forName("UTF-16BE");
    return null;
  }
}
