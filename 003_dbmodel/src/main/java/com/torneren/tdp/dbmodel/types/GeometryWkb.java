/*
 * Rewrites a WKB geometry so that every header carries byte order marker 1 and every integer and
 * coordinate is little-endian, checking the structure as it goes. littleEndian walks the geometry
 * tree without recursion. It uses a stack of open collections, each counting the members it still
 * expects, plus the shape the next member must match. Each header, count and point is written back
 * at the size it was read, so the output is exactly as long as the input. Malformed, truncated or
 * trailing input raises IllegalArgumentException.
 */
package com.torneren.tdp.dbmodel.types;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

final class GeometryWkb {
  private static final int POINT_BYTES = Double.BYTES * 2;
  /**
   * Smallest size a collection member can take: one order byte plus its type integer.
   */
  private static final int HEADER_BYTES = Byte.BYTES + Integer.BYTES;

  private static final class Children {
    private int remaining;
    private final GeometryValue.Shape type;

    Children(int remaining, GeometryValue.Shape type) {
      this.remaining = remaining;
      this.type = type;
    }
  }

  private GeometryWkb() {}

  static byte[] littleEndian(byte[] source) {
    ByteBuffer input = ByteBuffer.wrap(source);
    ByteBuffer output = ByteBuffer.allocate(source.length).order(ByteOrder.LITTLE_ENDIAN);
    // Innermost open collection is on top; its remaining counts the members not yet started.
    ArrayDeque<Children> pending = new ArrayDeque<>();
    // The outermost value may be any shape; afterwards this becomes the member type of the
    // enclosing collection.
    GeometryValue.Shape expected = GeometryValue.Shape.GEOMETRY;
    try {
      while (true) {
        GeometryValue.Shape shape = header(input, output);
        if (!expected.holds(shape)) {
          throw new IllegalArgumentException("Invalid member type in WKB collection");
        }
        switch (shape) {
          case POINT -> points(input, output, 1);
          case LINESTRING -> points(input, output, count(input, output, POINT_BYTES));
          case POLYGON -> {
            int rings = count(input, output, Integer.BYTES);
            for (int i = 0; i < rings; i++) {
              points(input, output, count(input, output, POINT_BYTES));
            }
          }
          case MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRYCOLLECTION -> {
            int children = count(input, output, HEADER_BYTES);
            // An empty collection pushes nothing, so it counts as finished at once.
            if (children != 0) pending.push(new Children(children, memberType(shape)));
          }
          default -> throw new IllegalStateException("A WKB value has a concrete shape");
        }
        // One leaf can close several nested collections at once, such as the last point of the
        // last polygon in a collection.
        while (!pending.isEmpty() && pending.peek().remaining == 0) {
          pending.pop();
        }
        if (pending.isEmpty()) break;
        Children children = pending.peek();
        expected = children.type;
        // Claims the member that the next pass of the loop reads.
        children.remaining--;
      }
    } catch (BufferUnderflowException truncated) {
      throw new IllegalArgumentException("Truncated WKB geometry", truncated);
    }
    if (input.hasRemaining()) {
      throw new IllegalArgumentException("Unexpected bytes after WKB geometry");
    }
    return output.array();
  }

  private static GeometryValue.Shape header(ByteBuffer input, ByteBuffer output) {
    ByteOrder order =
        switch (input.get()) {
          case 0 -> ByteOrder.BIG_ENDIAN;
          case 1 -> ByteOrder.LITTLE_ENDIAN;
          default -> throw new IllegalArgumentException("Invalid WKB byte order");
        };
    // This order stays set on the input for the counts and coordinates that follow, until the next
    // header.
    int type = input.order(order).getInt();
    output.put((byte) 1).putInt(type);
    return GeometryValue.Shape.fromWkb(type);
  }

  private static int count(ByteBuffer input, ByteBuffer output, int minimumBytes) {
    int count = input.getInt();
    // Dividing instead of multiplying avoids overflow: with 20 bytes left and 16 bytes per point,
    // at most 1 point passes.
    if (count < 0 || count > input.remaining() / minimumBytes) {
      throw new IllegalArgumentException("Invalid WKB element count");
    }
    output.putInt(count);
    return count;
  }

  private static void points(ByteBuffer input, ByteBuffer output, int count) {
    for (int i = 0; i < count; i++) {
      // Coordinates move as raw 64-bit patterns, so bytes are reordered without decoding the
      // doubles.
      output
          .putLong(input.getLong())
          .putLong(input.getLong());
    }
  }

  private static GeometryValue.Shape memberType(GeometryValue.Shape shape) {
    return switch (shape) {
      case MULTIPOINT -> GeometryValue.Shape.POINT;
      case MULTILINESTRING -> GeometryValue.Shape.LINESTRING;
      case MULTIPOLYGON -> GeometryValue.Shape.POLYGON;
      case GEOMETRYCOLLECTION -> GeometryValue.Shape.GEOMETRY;
      default -> throw new IllegalArgumentException("Expected WKB collection");
    };
  }
}
