/*
 * Sorts columns into comparable value groups by type family, then builds the type rules of
 * inference on that grouping. The rules decide which columns may form keys, which look like
 * identifiers given their sampled statistics, and how a child column may be compared with a parent
 * key column. Every rule goes through group(), so moving a family to another group changes all of
 * them at once. Across groups, only text and whole numbers can be compared, through a
 * text-as-number conversion; every other cross-group pair yields null.
 */
package com.torneren.tdp.indexer.inference;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.inference.model.ColumnInfo;
import com.torneren.tdp.indexer.inference.model.ColumnStats;
import com.torneren.tdp.indexer.spi.check.Conversion;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Type rules of key and link inference: which columns may hold keys, and whether and how a child
 * column can be compared with a parent key column.
 */
public final class Types {

    /** Longest text, in characters, that still looks like a key or code. */
    private static final long KEY_TEXT_LENGTH = 64;

    /** Comparable kinds of values. */
    public enum Group {
        /** Integers, and decimals without fraction digits. */
        INTEGRAL,
        /** Decimals with fraction digits and floating point numbers. */
        FRACTIONAL,
        /**
         * Strings and enums.
         */
        TEXT,
        UUID,
        BINARY,
        /**
         * Dates, times, timestamps with or without zone, and intervals.
         */
        TEMPORAL,
        BOOLEAN,
        /** Large objects, documents and structured values; never compared. */
        OTHER
    }

    /** How a pair of columns is compared, and how well their types agree. */
    public record Match(Conversion conversion, Reason reason) { }

    private Types() {
    }

    public static Group group(ColumnInfo column) {
        return switch (column.typeFamily()) {
            case INTEGER -> Group.INTEGRAL;
            // NUMBER(10) and DECIMAL(12,0) hold whole numbers, as identifiers often do.
            case DECIMAL -> column.scale() != null && column.scale() == 0
                    ? Group.INTEGRAL : Group.FRACTIONAL;
            case FLOAT -> Group.FRACTIONAL;
            case STRING, ENUM -> Group.TEXT;
            case UUID -> Group.UUID;
            case BINARY -> Group.BINARY;
            case DATE, TIME, TIMESTAMP, TIMESTAMP_TZ, INTERVAL -> Group.TEMPORAL;
            case BOOLEAN -> Group.BOOLEAN;
            // Any family not listed above lands here.
            default -> Group.OTHER;
        };
    }

    /** Whether the column may be a component of a key; dates may, in composite keys. */
    public static boolean keyable(ColumnInfo column) {
        return switch (group(column)) {
            // FRACTIONAL, BOOLEAN and OTHER columns never join a key.
            case INTEGRAL, TEXT, UUID, BINARY, TEMPORAL -> true;
            default -> false;
        };
    }

    /** Whether the column may be a key, or a reference, on its own. */
    public static boolean singleKeyable(ColumnInfo column) {
        return keyable(column) && group(column) != Group.TEMPORAL;
    }

    /**
     * Whether the type looks like a key: whole numbers without negative sampled values, UUIDs,
     * 16-byte binaries, and text no longer than a code.
     */
    public static boolean keyLike(ColumnInfo column, ColumnStats stats) {
        return switch (group(column)) {
            // With no stats or no sampled minimum the column counts as key-like; a minimum of -1
            // rules it out, a minimum of 0 does not.
            case INTEGRAL -> stats == null || stats.numericMin() == null
                    || stats.numericMin().compareTo(BigDecimal.ZERO) >= 0;
            case UUID -> true;
            // A null byte length fails, so a binary of unknown size is not key-like.
            case BINARY -> column.byteLength() != null && column.byteLength() == 16;
            case TEXT -> {
                // The sampled longest value takes precedence over the declared length: declared
                // 255 but longest sampled 12 gives 12, within the limit. With neither known, the
                // column is not key-like.
                Long length = stats != null && stats.maxLength() != null
                        ? Long.valueOf(stats.maxLength()) : column.charLength();
                yield length != null && length <= KEY_TEXT_LENGTH;
            }
            default -> false;
        };
    }

    /**
     * How a child column compares with a parent key column, or null when it cannot. Text holding
     * numbers is compared with whole numbers as a number: on the child side when its sample shows
     * only numbers, or, unsampled, when its name reads as a reference; on the parent side only when
     * its sample shows only numbers.
     */
    public static Match match(ColumnInfo child, ColumnStats childStats, boolean childReferenceLike,
                              ColumnInfo parent, ColumnStats parentStats) {
        Group c = group(child);
        Group p = group(parent);
        // Equal groups compare without conversion, but FRACTIONAL, BOOLEAN and OTHER pairs still
        // return null, so floating point and boolean columns never link here.
        if (c == p) {
            return switch (c) {
                case INTEGRAL, TEXT, UUID, BINARY, TEMPORAL -> new Match(Conversion.NONE,
                        sameType(child, parent) ? Reason.TYPE_EXACT : Reason.TYPE_COMPATIBLE);
                default -> null;
            };
        }
        if (c == Group.TEXT && p == Group.INTEGRAL) {
            // A sampled child decides by its values and ignores the name flag; only missing or
            // unsampled stats fall back to childReferenceLike.
            boolean numbers = childStats != null && childStats.sampled()
                    ? childStats.numericValues() : childReferenceLike;
            return numbers ? new Match(Conversion.TEXT_AS_NUMBER, Reason.TEXT_AS_NUMBER) : null;
        }
        if (c == Group.INTEGRAL && p == Group.TEXT) {
            // The parent side has no name fallback: without a sample showing only numbers, the
            // pair is rejected.
            boolean numbers = parentStats != null && parentStats.sampled() && parentStats.numericValues();
            return numbers ? new Match(Conversion.TEXT_AS_NUMBER, Reason.TEXT_AS_NUMBER) : null;
        }
        // Other mixes, such as INTEGRAL with FRACTIONAL or UUID with TEXT, cannot be compared.
        return null;
    }

    /**
     * The conversion for a pair a user chose: none within one group, text as number between text
     * and whole numbers, else null.
     */
    public static Conversion chosenPair(ColumnInfo child, ColumnInfo parent) {
        Group c = group(child);
        Group p = group(parent);
        if (c == p) {
            // Unlike match, a chosen FRACTIONAL or BOOLEAN pair is accepted; only OTHER is
            // refused.
            return c == Group.OTHER ? null : Conversion.NONE;
        }
        // A chosen pair needs no sample: text and whole numbers convert in either direction.
        if (c == Group.TEXT && p == Group.INTEGRAL || c == Group.INTEGRAL && p == Group.TEXT) {
            return Conversion.TEXT_AS_NUMBER;
        }
        return null;
    }

    /** Same family and, when both are known, the same native type name. */
    private static boolean sameType(ColumnInfo child, ColumnInfo parent) {
        // Families must agree first, so a DECIMAL with scale 0 and an INTEGER share a group yet
        // only reach TYPE_COMPATIBLE.
        if (child.typeFamily() != parent.typeFamily()) return false;
        String a = child.nativeType();
        String b = parent.nativeType();
        // A missing or empty native type on either side counts as equal; otherwise names compare
        // case-insensitively, so INT4 and int4 agree, while int4 and int8 make the match
        // TYPE_COMPATIBLE.
        return a == null || b == null || a.isEmpty() || b.isEmpty()
                || a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
    }
}
