/*
 * Computes and verifies check digits with the Luhn, EAN-13, Verhoeff and ISO 7064 MOD 11,10
 * schemes, and adds helpers for digit ranges, weighted sums and calendar dates. Every method is
 * static and keeps no state. A digit is read as its character minus '0', so the string must hold
 * ASCII digits wherever a digit is read.
 */
package com.torneren.tdp.data.formats;

import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * Check-digit arithmetic over ASCII digit strings. Callers check the shape first, so a character
 * other than an ASCII digit is not expected where digits are read.
 */
public final class CheckDigits {

    /**
     * Indexed as [running check][permuted digit] in verhoeff; the looked-up value becomes the next
     * running check.
     */
    private static final int[][] VERHOEFF_D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6}, {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4}, {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    /**
     * Eight rows of ten. verhoeff picks the row from the digit's position from the right modulo 8,
     * so the ninth digit from the right uses row 0 again.
     */
    private static final int[][] VERHOEFF_P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2}, {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 7, 6, 8, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    private CheckDigits() {
    }

    /** The Luhn check digit to append to the payload. */
    public static int luhnDigit(String payload) {
        int sum = 0;
        // The rightmost payload digit is doubled, because the check digit will follow it.
        for (int i = payload.length() - 1, doubled = 1; i >= 0; i--, doubled ^= 1) {
            int digit = payload.charAt(i) - '0';
            if (doubled == 1) {
                // Subtracting 9 gives the same result as adding the two digits of the doubled
                // value: 8 doubles to 16, which counts as 7.
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        // Example: payload 7992739871 sums to 67, so the check digit is (10 - 7) % 10 = 3. The
        // outer % 10 turns a sum already divisible by ten into 0 rather than 10.
        return (10 - sum % 10) % 10;
    }

    /** The EAN-13 check digit for twelve payload digits, weighted 1, 3, 1, ... from the left. */
    public static int ean13Digit(String payload) {
        int sum = 0;
        for (int i = 0; i < payload.length(); i++) {
            // Example: 400638133393 gives a weighted sum of 89, so the check digit is 1.
            sum += (payload.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10;
    }

    /** True for thirteen digits whose last digit is the EAN-13 check digit of the first twelve. */
    public static boolean ean13(String value) {
        // The length test comes first, so a shorter value returns false instead of failing in
        // substring.
        return value.length() == 13 && ean13Digit(value.substring(0, 12)) == value.charAt(12) - '0';
    }

    /** The decimal number written by the characters from (inclusive) to to (exclusive). */
    public static int number(String value, int from, int to) {
        return Integer.parseInt(value.substring(from, to));
    }

    /** True when the year, month and day form a date of the proleptic Gregorian calendar. */
    public static boolean date(int year, int month, int day) {
        try {
            // LocalDate.of throws for a month outside 1 to 12 or a day past the month's end, so
            // February 29 is accepted only in leap years.
            LocalDate.of(year, month, day);
            return true;
        } catch (DateTimeException exception) {
            return false;
        }
    }

    /** Sum of each leading digit times the weight at its position; later characters are ignored. */
    public static int weighted(String value, int[] weights) {
        int sum = 0;
        // The loop runs over the weights, so the value needs at least weights.length characters.
        for (int i = 0; i < weights.length; i++) {
            sum += (value.charAt(i) - '0') * weights[i];
        }
        return sum;
    }

    /** Verhoeff check over the whole value, check digit included. */
    public static boolean verhoeff(String value) {
        int check = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = value.charAt(value.length() - 1 - i) - '0';
            check = VERHOEFF_D[check][VERHOEFF_P[i % 8][digit]];
        }
        return check == 0;
    }

    /** ISO 7064 MOD 11,10 over the whole value; the last digit is the check digit. */
    public static boolean mod11Ten(String value) {
        int product = 10;
        for (int i = 0; i < value.length() - 1; i++) {
            int sum = (value.charAt(i) - '0' + product) % 10;
            // Example: for 51, the digit 5 gives (5 + 10) % 10 = 5 and then the product 5 * 2 % 11
            // = 10, so the expected check (11 - 10) % 10 = 1 matches. A sum of 0 becomes 10, so
            // the product never reaches 0.
            product = (sum == 0 ? 10 : sum) * 2 % 11;
        }
        int check = (11 - product) % 10;
        return check == value.charAt(value.length() - 1) - '0';
    }

    /** Remainder modulo 97 of the digits and uppercase letters (A = 10 ... Z = 35). */
    public static int mod97(String value) {
        return BankingFormats.remainder(value);
    }
}
