/*
 * Holds a topology reference of four optional numbers, an optional Layer and an optional Feature;
 * a Feature is allowed only when a Layer is present. The nested records strip trailing zeros from
 * their numbers, so 1.50 and 1.5 give equal values and equal bytes. bytes writes a signature, the
 * reference numbers as text, a presence flag before each optional part, and counted element and
 * child lists. decode reads in exactly that order and rebuilds through the same constructors.
 * Numbers travel as decimal text, with null written as an empty string.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A validated topology reference with optional layer and feature metadata.
 */
public record TopologyValue(Reference reference, Layer layer, Feature feature) {
    /**
     * decode rejects any input whose first int is not this signature.
     */
    private static final int SIGNATURE = 0x54445450;

/**
 * All four components may be null, and normalize keeps null as null.
 */
public record Reference(BigDecimal geometryType, BigDecimal featureId, BigDecimal layerId, BigDecimal topologyId) {
        public Reference {
            geometryType = normalize(geometryType);
            featureId = normalize(featureId);
            layerId = normalize(layerId);
            topologyId = normalize(topologyId);
        }
    }

/**
 * Each name part, the column and the geometry type must pass CatalogText.check. tolerance may be
 * null.
 */
public record Layer(QualifiedName topology, QualifiedName table, String column, String geometryType, int level, BigDecimal tolerance) {
        public Layer {
            Objects.requireNonNull(topology, "topology");
            Objects.requireNonNull(table, "table");
            CatalogText.check(topology.schema());
            CatalogText.check(topology.name());
            CatalogText.check(table.schema());
            CatalogText.check(table.name());
            CatalogText.check(column);
            CatalogText.check(geometryType);
            if (level < 0) {
                throw new IllegalArgumentException("Invalid topology layer level");
            }
            tolerance = normalize(tolerance);
        }
    }

public record Element(BigDecimal id, BigDecimal type) {
        public Element {
            id = normalize(Objects.requireNonNull(id, "id"));
            type = normalize(Objects.requireNonNull(type, "type"));
        }
    }

public record Child(BigDecimal layerId, BigDecimal featureId) {
        public Child {
            layerId = normalize(Objects.requireNonNull(layerId, "layerId"));
            featureId = normalize(Objects.requireNonNull(featureId, "featureId"));
        }
    }

/**
 * The lists are copied, so later changes to the caller's lists do not reach the record.
 */
public record Feature(SdoGeometry geometry, List<Element> elements, List<Child> children) {
        public Feature {
            Objects.requireNonNull(geometry, "geometry");
            elements = List.copyOf(elements);
            children = List.copyOf(children);
        }
    }

    public TopologyValue {
        Objects.requireNonNull(reference, "reference");
        // A layer without a feature is allowed; only the reverse is rejected.
        if (feature != null && layer == null) {
            throw new IllegalArgumentException("A topology feature requires a registered layer");
        }
    }

    private static BigDecimal normalize(BigDecimal number) {
        // stripTrailingZeros turns 10 into 1E+1, which toString writes as "1E+1" and new
        // BigDecimal parses back to an equal value.
        return number == null ? null : number.stripTrailingZeros();
    }

    /** Returns a deterministic, unambiguous encoding. */
    public byte[] bytes() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            // The field order here must match decode exactly, since neither side writes tags or
            // field names.
            out.writeInt(SIGNATURE);
            number(out, reference.geometryType());
            number(out, reference.featureId());
            number(out, reference.layerId());
            number(out, reference.topologyId());
            out.writeBoolean(layer != null);
            if (layer != null) {
                name(out, layer.topology());
                name(out, layer.table());
                text(out, layer.column());
                text(out, layer.geometryType());
                out.writeInt(layer.level());
                number(out, layer.tolerance());
            }
            out.writeBoolean(feature != null);
            if (feature != null) {
                // encode() is written here, while decode reads it back with SdoGeometry.decode,
                // matching the declared SdoGeometry type.
                ValueCodec.binary(out, feature.geometry().encode());
                out.writeInt(feature.elements().size());
                for (var element : feature.elements()) {
                    number(out, element.id());
                    number(out, element.type());
                }
                out.writeInt(feature.children().size());
                for (var child : feature.children()) {
                    number(out, child.layerId());
                    number(out, child.featureId());
                }
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Decodes and structurally validates a topology value. */
    public static TopologyValue decode(byte[] bytes) {
        // readInt on truncated input throws EOFException, an IOException, which the catch below
        // turns into IllegalArgumentException.
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != SIGNATURE) {
                throw new IllegalArgumentException("Invalid topology encoding");
            }
            var reference = new Reference(number(in), number(in), number(in), number(in));
            Layer layer = null;
            if (in.readBoolean()) {
                // Java evaluates arguments left to right, so the reads happen in the same order
                // bytes wrote them.
                layer = new Layer(name(in), name(in), text(in), text(in), in.readInt(), number(in));
            }
            Feature feature = null;
            if (in.readBoolean()) {
                var geometry = SdoGeometry.decode(ValueCodec.binary(in));
                var elements = new ArrayList<Element>();
                // count is read once per loop and checked against the remaining bytes before any
                // element is decoded.
                for (int index = 0, count = count(in); index < count; index++) {
                    elements.add(new Element(number(in), number(in)));
                }
                var children = new ArrayList<Child>();
                for (int index = 0, count = count(in); index < count; index++) {
                    children.add(new Child(number(in), number(in)));
                }
                feature = new Feature(geometry, elements, children);
            }
            // For a ByteArrayInputStream, available() is exactly the number of unread bytes, so
            // any leftover data is rejected.
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing topology bytes");
            }
            return new TopologyValue(reference, layer, feature);
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Invalid topology encoding", invalid);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        var count = in.readInt();
        // Each member holds two numbers, and the count may not exceed the remaining bytes divided
        // by 8; for example, 16 bytes left allows at most 2 members.
        if (count < 0 || count > in.available() / (Integer.BYTES * 2)) {
            throw new IllegalArgumentException("Invalid topology member count");
        }
        return count;
    }

    private static void name(DataOutputStream out, QualifiedName name) throws IOException {
        text(out, name.schema());
        text(out, name.name());
    }

    private static QualifiedName name(DataInputStream in) throws IOException {
        return QualifiedName.of(text(in), text(in));
    }

    private static void number(DataOutputStream out, BigDecimal number) throws IOException {
        // BigDecimal.toString never yields an empty string, so the empty string can stand for null
        // without ambiguity.
        text(out, number == null ? "" : number.toString());
    }

    private static BigDecimal number(DataInputStream in) throws IOException {
        var text = text(in);
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        ValueCodec.binary(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(DataInputStream in) throws IOException {
        // A fresh decoder reports malformed UTF-8 as CharacterCodingException, an IOException, so
        // decode turns it into IllegalArgumentException.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(ValueCodec.binary(in))).toString();
    }
}
