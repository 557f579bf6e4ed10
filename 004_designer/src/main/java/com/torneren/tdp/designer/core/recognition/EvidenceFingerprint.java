/*
 * Computes a SHA-256 hex digest over a type-tagged binary encoding of a JSON tree, prefixed with a
 * fixed version label. bytes encodes each node recursively. Object key order and array element
 * order do not change the result, and numbers that differ only in trailing zeros hash alike. Each
 * nested value is length-prefixed, which keeps the boundaries between values unambiguous.
 */
package com.torneren.tdp.designer.core.recognition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/** Deterministic, canonical hash for recognition evidence. */
public final class EvidenceFingerprint {

    private EvidenceFingerprint() {}

    public static String sha256(JsonNode evidence) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // The label keeps these digests apart from other SHA-256 uses and equals
            // RecognitionCandidate.FINGERPRINT_VERSION.
            digest.update("tdp-recognition-evidence-v1".getBytes(StandardCharsets.US_ASCII));
            return HexFormat.of().formatHex(digest.digest(bytes(evidence, 0)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable");
        }
    }

    private static byte[] bytes(JsonNode node, int depth) {
        // Nesting deeper than 64 levels is rejected instead of recursing further.
        if (depth > 64) throw new IllegalArgumentException("Evidence nesting limit exceeded");
        try {
            var buffer = new ByteArrayOutputStream();
            var out = new DataOutputStream(buffer);
            // Each kind gets one tag byte: 0 for null or missing, 1 false, 2 true, 3 number, 4
            // string, 5 object, 6 array.
            if (node == null || node.isNull() || node.isMissingNode()) out.writeByte(0);
            else if (node.isBoolean()) out.writeByte(node.asBoolean() ? 2 : 1);
            else if (node.isNumber()) {
                out.writeByte(3);
                // Scale is dropped, so 1, 1.0 and 1.00 all encode as "1", and 100.0 encodes as
                // "100".
                string(out, node.decimalValue().stripTrailingZeros().toPlainString());
            } else if (node.isString()) {
                out.writeByte(4);
                string(out, node.asString());
            } else if (node.isObject()) {
                out.writeByte(5);
                var fields = new ArrayList<>(node.properties());
                // Keys are sorted, so property order is ignored.
                fields.sort(Map.Entry.comparingByKey());
                out.writeInt(fields.size());
                for (var field : fields) {
                    string(out, field.getKey());
                    var value = bytes(field.getValue(), depth + 1);
                    out.writeInt(value.length);
                    out.write(value);
                }
            } else if (node.isArray()) {
                out.writeByte(6);
                var elements = new ArrayList<byte[]>();
                for (JsonNode value : node) elements.add(bytes(value, depth + 1));
                // Elements are sorted by their encoded bytes, so [1, 2] and [2, 1] hash alike,
                // while duplicates still count.
                elements.sort(Arrays::compareUnsigned);
                out.writeInt(elements.size());
                for (byte[] value : elements) {
                    out.writeInt(value.length);
                    out.write(value);
                }
            } else {
                throw new IllegalArgumentException("Unsupported evidence value");
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode evidence");
        }
    }

    private static void string(DataOutputStream out, String value) throws IOException {
        // The length is in UTF-16 units, followed by each unit as two big-endian bytes.
        out.writeInt(value.length());
        for (int i = 0; i < value.length(); i++) out.writeChar(value.charAt(i));
    }
}
