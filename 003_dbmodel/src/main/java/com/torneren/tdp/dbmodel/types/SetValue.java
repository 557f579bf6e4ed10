/*
 * Holds up to 64 distinct UTF-8 labels, sorted at construction so that sets given in any order
 * become equal records with identical bytes. The compact constructor and decode both rely on
 * validLabels. bytes writes a signature int, a one-byte count and each label through
 * ValueCodec.binary. decode reads the same layout, treating each label as a 4-byte length followed
 * by that many bytes. It rejects a bad header, count, length, encoding or trailing bytes, then
 * passes the labels through the constructor again.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** An unordered distinct set of UTF-8 labels. */
public record SetValue(List<String> labels) {
    /**
     * The count is written as a single byte, and 64 fits within it.
     */
    public static final int MAX_LABELS = 64;

    /**
     * This int comes first in every encoding, and decode rejects any input whose first int
     * differs.
     */
    private static final int SIGNATURE = 0x54445354;

    /** Creates a set in canonical label order. */
    public SetValue {
        // List.copyOf throws NullPointerException on a null list or a null label, so a null never
        // reaches the null check in validLabels from here.
        labels = List.copyOf(labels);
        if (!validLabels(labels)) {
            throw new IllegalArgumentException("Invalid SET labels");
        }
        // Sorting gives a canonical order: ["b","a"] and ["a","b"] produce equal records and the
        // same bytes.
        labels = labels.stream().sorted().toList();
    }

    /** Returns whether the distinct labels are representable in one SET. */
    public static boolean validLabels(List<String> labels) {
        // Duplicates shrink the HashSet: ["x","x"] gives a set of size 1 against a list of size 2,
        // so the labels are rejected.
        if (labels.size() > MAX_LABELS || new HashSet<>(labels).size() != labels.size()) {
            return false;
        }
        // canEncode rejects text UTF-8 cannot represent, such as an unpaired surrogate. Labels
        // containing a comma or ending in a space are also refused.
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
        return labels.stream().allMatch(
                label -> label != null
                        && label.indexOf(',') < 0
                        && !label.endsWith(" ")
                        && encoder.canEncode(label));
    }

    /** Encodes the signature, the label count and each label as UTF-8. */
    public byte[] bytes() {
        var bytes = new ByteArrayOutputStream();
        try (var output = new DataOutputStream(bytes)) {
            output.writeInt(SIGNATURE);
            output.writeByte(labels.size());
            for (var label : labels) {
                ValueCodec.binary(output, label.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Validates and decodes a signed SET value. */
    public static SetValue decode(byte[] bytes) {
        var input = ByteBuffer.wrap(bytes);
        // At least five bytes are needed, four for the signature and one for the count.
        if (input.remaining() < Integer.BYTES + 1 || input.getInt() != SIGNATURE) {
            throw new IllegalArgumentException("Invalid SET header");
        }
        var count = Byte.toUnsignedInt(input.get());
        // Each label needs at least a 4-byte length, so a count of 3 with only 8 bytes left is
        // rejected before any list is allocated.
        if (count > MAX_LABELS || count > input.remaining() / Integer.BYTES) {
            throw new IllegalArgumentException("Invalid SET label count");
        }
        var labels = new ArrayList<String>(count);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        for (var index = 0; index < count; index++) {
            if (input.remaining() < Integer.BYTES) {
                throw new IllegalArgumentException("Missing SET label length");
            }
            var length = input.getInt();
            if (length < 0 || length > input.remaining()) {
                throw new IllegalArgumentException("Invalid SET label length");
            }
            try {
                // A decoder from newDecoder reports malformed input as an exception instead of
                // replacing it. slice leaves the position unchanged, which is why the position is
                // advanced by length afterwards.
                labels.add(decoder.decode(input.slice(input.position(), length)).toString());
            } catch (CharacterCodingException invalid) {
                throw new IllegalArgumentException("Invalid SET label encoding", invalid);
            }
            input.position(input.position() + length);
        }
        // Rejecting leftover bytes means each accepted input holds exactly the labels counted.
        if (input.hasRemaining()) {
            throw new IllegalArgumentException("Trailing SET bytes");
        }
        // The constructor re-checks for duplicates, commas and trailing spaces, and re-sorts, so
        // labels stored out of order still decode.
        return new SetValue(labels);
    }
}
