package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;

/**
 * A validated geometry value.
 */
public sealed interface SpatialValue permits GeometryValue, PlanarGeometry, SdoGeometry {
    /** Returns the normalized geometry class. */
	GeometryValue.Shape shape();

    /** Returns one canonical portable encoding. */
	byte[] encode();

    /** Decodes bytes produced by any SpatialValue, including Oracle payloads. */
    static SpatialValue decode(byte[] bytes) {
        // Four bytes are needed to read the format tag.
        if (bytes.length < Integer.BYTES) {
            throw new IllegalArgumentException("Truncated spatial value");
        }
        // Only the tag is read here. The full array is passed on, so each decoder checks the tag
        // itself.
        return switch (ByteBuffer.wrap(bytes).getInt()) {
            case 0x54444731 -> GeometryValue.decode(bytes);
            case 0x54445031 -> PlanarGeometry.decode(bytes);
            case 0x54445331 -> SdoGeometry.decode(bytes);
            default -> throw new IllegalArgumentException("Unknown spatial value format");
        };
    }
}
