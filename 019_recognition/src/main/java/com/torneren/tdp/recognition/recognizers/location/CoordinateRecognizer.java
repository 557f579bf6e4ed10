/*
 * Checks coordinate text in one of six layouts chosen at construction: a latitude-longitude or
 * longitude-latitude pair, a geo URI, a WKT point, or a single latitude or longitude. Each call
 * first matches the grammar for that layout and then range-checks the parsed numbers with within.
 * Grammar failures give no match, out-of-range values and ambiguous forms give a possible result,
 * and only well-formed, in-range pairs and points give a format match. The definition's last
 * boolean flag is true only for the two scalar layouts.
 */
package com.torneren.tdp.recognition.recognizers.location;

import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.RecognizerDefinition;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.model.ValueKind;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Coordinate formats with a strict latitude-longitude grammar. */
public final class CoordinateRecognizer implements ValueRecognizer {
    /**
     * Scalar latitude or longitude must have a decimal point and at least four decimals, so
     * "45.1234" fits while "45.12" and "45" do not.
     */
    private static final Pattern VALUE_FORMAT = Pattern.compile(
            "[+-]?[0-9]{1,3}\\.[0-9]{4,15}");

    public enum Format {
        LAT_LON, LON_LAT, GEO_URI, WKT_POINT, LATITUDE, LONGITUDE
    }

    /**
     * Used by pairs and WKT points: an optional sign, up to twelve integer digits and up to
     * fifteen decimals, or a bare fraction such as ".5".
     */
    private static final String NUMBER =
            "[+-]?(?:[0-9]{1,12}(?:\\.[0-9]{1,15})?|\\.[0-9]{1,15})";
    private static final Pattern PAIR =
            Pattern.compile("(" + NUMBER + ")\\s*[,;]\\s*(" + NUMBER + ")");
    private static final String GEO_NUMBER =
            "-?[0-9]{1,12}(?:\\.[0-9]{1,15})?";
    /**
     * Group 1 is latitude and group 2 is longitude; altitude (group 3) and uncertainty (group 4)
     * are accepted by the grammar but only groups 1 and 2 are read. Matching ignores case.
     */
    private static final Pattern GEO = Pattern.compile(
            "(?i)geo:(" + GEO_NUMBER + "),(" + GEO_NUMBER + ")"
                    + "(?:,(" + GEO_NUMBER + "))?"
                    + "(?:;crs=wgs84)?"
                    + "(?:;u=([0-9]+(?:\\.[0-9]+)?))?");
    /**
     * Group 1 holds an optional SRID, and groups 2 and 3 hold the point's x and y, read below as
     * longitude then latitude.
     */
    private static final Pattern WKT = Pattern.compile(
            "(?i)(?:SRID=([0-9]{1,9});)?POINT\\s*\\(\\s*"
                    + "(" + NUMBER + ")\\s+(" + NUMBER + ")\\s*\\)");

    private final Format format;
    private final RecognizerDefinition definition;

    /** @param format coordinate pattern */
    public CoordinateRecognizer(Format format) {
        this.format = format;
        definition = FormatDefinitions.format(
                "coordinate." + format.name().toLowerCase(Locale.ROOT),
                "geo_coordinate", format.name(),
                Set.of(ValueKind.STRING, ValueKind.CLOB, ValueKind.DECIMAL,
                        ValueKind.FLOAT, ValueKind.SPATIAL),
                format == Format.LATITUDE || format == Format.LONGITUDE,
                FormatDefinitions.specification(
                        format == Format.WKT_POINT ? "postgis-wkt" : "rfc5870",
                        format == Format.WKT_POINT
                                ? "https://postgis.net/docs/ST_GeomFromText.html"
                                : "https://www.rfc-editor.org/rfc/rfc5870.html"));
    }

    @Override public RecognizerDefinition definition() { return definition; }

    @Override public ValueEvidence recognize(String value, RecognitionContext context) {
        // Bounds the text before any regex or number parsing.
        if (value.length() > 200) {
            return ValueEvidence.NO_MATCH;
        }
        if (format == Format.LATITUDE || format == Format.LONGITUDE) {
            if (!VALUE_FORMAT.matcher(value).matches()) {
                return ValueEvidence.NO_MATCH;
            }
            // For example "-95.5000" passes the grammar, but as a latitude its absolute value
            // exceeds 90, so it is not a match; as a longitude it stays within 180.
            double bound = format == Format.LATITUDE ? 90 : 180;
            if (Math.abs(Double.parseDouble(value)) > bound) {
                return ValueEvidence.NO_MATCH;
            }
            return ValueEvidence.possible("SCALAR_COORDINATE_AMBIGUOUS", "CONTEXT_REQUIRED");
        }
        // Pair layouts share PAIR; the geo URI and WKT layouts use their own grammars. Scalar
        // layouts returned above, so they never reach here.
        Matcher matcher = (format == Format.LAT_LON || format == Format.LON_LAT
                ? PAIR
                : format == Format.GEO_URI ? GEO : WKT).matcher(value);
        if (!matcher.matches()) {
            return ValueEvidence.NO_MATCH;
        }
        if (format == Format.WKT_POINT) {
            var longitude = Double.parseDouble(matcher.group(2));
            var latitude = Double.parseDouble(matcher.group(3));
            // The range is checked only when the SRID is exactly "4326"; with no SRID or any other
            // SRID the numbers are not range-checked.
            if ("4326".equals(matcher.group(1)) && !within(latitude, longitude)) {
                return ValueEvidence.possible("COORDINATE_OUT_OF_RANGE");
            }
            return ValueEvidence.match(EvidenceStrength.FORMAT,
                    matcher.group(1) == null
                            ? "WKT_POINT_CRS_UNSPECIFIED"
                            : "WKT_POINT_WITH_SRID");
        }
        var first = Double.parseDouble(matcher.group(1));
        var second = Double.parseDouble(matcher.group(2));
        // In LON_LAT the first number is the longitude, so "151.2,-33.8" is read as latitude -33.8
        // and longitude 151.2.
        var latitude = format == Format.LON_LAT ? second : first;
        var longitude = format == Format.LON_LAT ? first : second;
        if (!within(latitude, longitude)) {
            return ValueEvidence.possible("COORDINATE_OUT_OF_RANGE");
        }
        boolean explicitPair = format == Format.LAT_LON || format == Format.LON_LAT;
        // Runs after the range check, so "12,34" in LAT_LON is possible only, while "100,200" has
        // already been reported out of range. Geo URIs skip this test.
        if (explicitPair && !value.contains(".")) {
            return ValueEvidence.possible("INTEGER_PAIR_AMBIGUOUS");
        }
        return ValueEvidence.match(EvidenceStrength.FORMAT,
                format == Format.LON_LAT
                        ? "LONGITUDE_LATITUDE_ORDER"
                        : "LATITUDE_LONGITUDE_ORDER",
                format == Format.GEO_URI ? "GEO_URI_WGS84" : "COORDINATE_PAIR");
    }

    private static boolean within(double latitude, double longitude) {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }
}
