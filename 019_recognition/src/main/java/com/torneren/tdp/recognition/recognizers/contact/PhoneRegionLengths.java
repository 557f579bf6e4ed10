/*
 * Precomputes per-region numbering facts from libphonenumber metadata so callers can discard
 * regions cheaply before a full parse. PLANS is built at class load and holds, for each supported
 * region, a bitmask of possible national number lengths plus the lengths of its national prefix
 * and country code. The nested ShortPlans holder loads only on first use by isolatedRunRegions,
 * recording minimum lengths, national prefix transform rules and international prefix patterns.
 * possible and digitsWithoutExtension serve PhoneNumberRecognizer.
 */
package com.torneren.tdp.recognition.recognizers.contact;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.metadata.DefaultMetadataDependenciesProvider;
import com.google.i18n.phonenumbers.metadata.source.MetadataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class PhoneRegionLengths {
    private static final PhoneNumberUtil PHONE = PhoneNumberUtil.getInstance();
    private static final Map<String, Plan> PLANS = PHONE.getSupportedRegions().stream()
            .collect(Collectors.toUnmodifiableMap(region -> region, PhoneRegionLengths::plan));
    /**
     * Bit n of lengths is set when an n-digit national number is possible; only bits 1 to 18 are
     * ever set.
     */
    private record Plan(long lengths, int prefixLength, int countryCodeLength, boolean complexPrefix) {
        boolean possible(int digits) {
            // The 1..63 bound keeps the shift inside a long and rejects zero or negative counts
            // produced by subtracting prefix lengths.
            return digits > 0 && digits < 64 && (lengths & (1L << digits)) != 0;
        }
    }
    private PhoneRegionLengths() {}

    /**
     * As a nested class, its map is built only when BY_REGION is first read, not when PLANS is.
     */
    private static final class ShortPlans {
        private static final Map<String, ShortPlan> BY_REGION = PHONE.getSupportedRegions()
                .stream().collect(Collectors.toUnmodifiableMap(region -> region, ShortPlans::plan));
        private static ShortPlan plan(String region) {
            MetadataSource source = DefaultMetadataDependenciesProvider.getInstance()
                    .getPhoneNumberMetadataSource();
            Phonemetadata.PhoneMetadata metadata = source.getMetadataForRegion(region);
            // All regions sharing the country code are considered, so the minimum is the smallest
            // possible length across them; a region listing no lengths gives 0, which accepts any
            // run.
            List<Phonemetadata.PhoneMetadata> sharedPlans = PHONE.getRegionCodesForCountryCode(metadata.getCountryCode())
                    .stream().map(source::getMetadataForRegion).toList();
            int minimum = sharedPlans.stream().mapToInt(shared -> shared.getGeneralDesc()
                    .getPossibleLengthList().stream().mapToInt(Integer::intValue).min().orElse(0))
                    .min().orElse(0);
            return new ShortPlan(minimum, sharedPlans.stream()
                    .anyMatch(shared -> !shared.getNationalPrefixTransformRule().isEmpty()),
                    Pattern.compile(metadata.getInternationalPrefix()));
        }
    }
    private record ShortPlan(int minimum, boolean transformsNationalPrefix, Pattern international) {}
    /**
     * Accepts a region when the digit run is at least as long as its shortest number, when the
     * region rewrites national prefixes, or when the run starts with the region's international
     * prefix followed by at least three more digits.
     */
    public static Predicate<String> isolatedRunRegions(String digits) {
        // The cache lives per returned predicate and is keyed by pattern text, so regions sharing
        // an international prefix pattern match it against this digit run once.
        HashMap<String, Boolean> international = new HashMap<>();
        return region -> {
            ShortPlan plan = ShortPlans.BY_REGION.get(region);
            // Unknown regions pass, and the cheap length and transform checks run before any regex
            // work.
            return plan == null || plan.minimum() <= digits.length() || plan.transformsNationalPrefix()
                    || international.computeIfAbsent(plan.international().pattern(), ignored -> {
                        Matcher matcher = plan.international().matcher(digits);
                        // lookingAt anchors only at the start: if the prefix covers the first two
                        // digits of a five-digit run, three remain and the region passes.
                        return matcher.lookingAt() && digits.length() - matcher.end() >= 3;
                    });
        };
    }


    /**
     * Probes 1, 10, 100 and so on, so the probe in step n has exactly n digits; the largest, with
     * 18 digits, still fits in a long.
     */
    private static Plan plan(String region) {
        int countryCode = PHONE.getCountryCodeForRegion(region);
        long lengths = 0;
        long nationalNumber = 1;
        for (int length = 1; length <= 18; length++) {
            var result = PHONE.isPossibleNumberWithReason(new Phonenumber.PhoneNumber()
                    .setCountryCode(countryCode).setNationalNumber(nationalNumber));
            // Local-only lengths count as possible too.
            if (result == PhoneNumberUtil.ValidationResult.IS_POSSIBLE
                    || result == PhoneNumberUtil.ValidationResult.IS_POSSIBLE_LOCAL_ONLY) {
                lengths |= 1L << length;
            }
            nationalNumber *= 10;
        }
        String prefix = PHONE.getNddPrefixForRegion(region, true);
        // A prefix containing any non-digit sets complexPrefix, making possible accept the region
        // unconditionally; a null prefix gives prefix length 0.
        boolean complex = prefix != null && !prefix.chars().allMatch(Character::isDigit);
        return new Plan(lengths, prefix == null ? 0 : prefix.length(),
                Integer.toString(countryCode).length(), complex);
    }

    /**
     * A count passes if it fits directly, or after dropping national prefix or country code
     * digits. With prefix "0" and possible length 10, an 11-digit run passes via 11 - 1.
     */
    static boolean possible(String region, int digits) {
        Plan plan = PLANS.get(region);
        return plan == null || plan.complexPrefix() || plan.possible(digits)
                || plan.possible(digits - plan.prefixLength())
                || plan.possible(digits - plan.countryCodeLength());
    }

    /**
     * Counts ASCII digits up to the first e, E, x, X or '#'; "+1 555 0100 ext 7" stops at 'e' and
     * returns 8.
     */
    static int digitsWithoutExtension(String value) {
        int digits = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == 'e' || c == 'E' || c == 'x' || c == 'X' || c == '#') break;
            if (c >= '0' && c <= '9') digits++;
        }
        return digits;
    }

}
