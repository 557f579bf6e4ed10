/*
 * Holds a record's field values, nulls included, and round-trips them through a counted list of
 * ValueCodec values. equals and hashCode look inside array fields, so a record holding a byte
 * array compares by content.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * A record value: its field values in attribute order. A field may be null, and each non-null
 * field must be encodable by ValueCodec.
 */
public record RecordValue(List<Object> fields) {

    private static final int SIGNATURE = 0x54445243;

    public RecordValue {
        // Copied through ArrayList because List.copyOf rejects the null fields a record may hold.
        fields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    /** Signature, field count, then each field as a length-prefixed ValueCodec value. */
    public byte[] bytes() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(SIGNATURE);
            out.writeInt(fields.size());
            for (Object field : fields) {
                ValueCodec.binary(out, ValueCodec.encode(field));
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static RecordValue decode(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != SIGNATURE) {
                throw new IllegalArgumentException("Invalid record encoding");
            }
            int count = in.readInt();
            // Each field needs at least a four-byte length and a one-byte tag.
            if (count < 0 || count > in.available() / (Integer.BYTES + 1)) {
                throw new IllegalArgumentException("Invalid record field count");
            }
            var fields = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each field is read through the same length prefix that bytes() wrote, so fields
                // come back in attribute order.
                fields.add(ValueCodec.decode(ValueCodec.binary(in)));
            }
            // Leftover bytes mean the count was too small, so they are refused rather than
            // ignored.
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing record bytes");
            }
            return new RecordValue(fields);
        } catch (IOException invalid) {
            // A truncated stream surfaces as EOFException and becomes an IllegalArgumentException
            // here.
            throw new IllegalArgumentException("Invalid record encoding", invalid);
        }
    }

    @Override
    public boolean equals(Object other) {
        // deepEquals compares byte-array fields by content, which the record default would not.
        return other instanceof RecordValue value
                && fields.size() == value.fields.size()
                && IntStream.range(0, fields.size())
                        .allMatch(i -> Objects.deepEquals(fields.get(i), value.fields.get(i)));
    }

    @Override
    public int hashCode() {
        // deepHashCode matches deepEquals, so byte arrays with equal content hash alike.
        return Arrays.deepHashCode(fields.toArray());
    }
}
