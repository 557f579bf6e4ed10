/*
 * Holds a string of '0' and '1' digits and converts it to and from big-endian packed bytes. The
 * last digit is the lowest bit of the last byte, and the unused high bits of the first byte must
 * be zero.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.Objects;

public record BitString(String digits) {
    public BitString {
        Objects.requireNonNull(digits, "digits");
        for (int i = 0; i < digits.length(); i++) {
            char digit = digits.charAt(i);
            if (digit != '0' && digit != '1') {
                throw new IllegalArgumentException("Invalid bit digit");
            }
        }
    }

    /**
     * Width 10 needs 2 bytes, and the first byte may use only its low 2 bits.
     */
    public static BitString fromUnsignedBytes(byte[] bytes, int width) {
        int count = Math.toIntExact((width + 7L) / 8);
        if (width < 1 || bytes.length != count) {
            throw new IllegalArgumentException("Invalid packed bit string width");
        }
        // Shifts away the used bits of the first byte, 1 + (width-1)%8 of them; for width 10 the
        // shift is 2, so a first byte of 0x04 is rejected.
        if ((bytes[0] & 0xff) >>> (1 + (width - 1) % 8) != 0) {
            throw new IllegalArgumentException("Nonzero bits outside the declared width");
        }
        char[] digits = new char[width];
        for (int i = 0; i < width; i++) {
            // Digit i is bit number width-1-i counted from the least significant end, found in
            // byte count-1-bit/8.
            int bit = width - 1 - i;
            digits[i] = (bytes[count - 1 - bit / 8] & (1 << (bit % 8))) == 0
                    ? '0'
                    : '1';
        }
        return new BitString(new String(digits));
    }

    /**
     * Packs from the rightmost digit upward: "101" gives the single byte 0x05, and ten digits give
     * two bytes.
     */
    public byte[] unsignedBytes() {
        int width = digits.length();
        byte[] bytes = new byte[Math.toIntExact((width + 7L) / 8)];
        for (int bit = 0; bit < width; bit++) {
            if (digits.charAt(width - 1 - bit) == '1') {
                bytes[bytes.length - 1 - bit / 8] |= 1 << (bit % 8);
            }
        }
        return bytes;
    }
}
