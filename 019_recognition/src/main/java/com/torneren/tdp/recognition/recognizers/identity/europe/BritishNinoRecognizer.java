/*
 * Checks National Insurance numbers by letter rules only. The pattern fixes two letters, six
 * digits and a suffix from A to D, and valid excludes disallowed prefix letters and prefix pairs.
 * Since no checksum is computed, the evidence strength is FORMAT.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

import java.util.Set;

/** GOV.UK：检查前缀字母规则的国家保险号码。 */
public final class BritishNinoRecognizer extends StructuredRecognizer {
    private static final Set<String> FORBIDDEN = Set.of("BG", "GB", "KN", "NK", "NT", "TN", "ZZ");

    public BritishNinoRecognizer() {
        super(FormatDefinitions.format(
                "national.gb.nino",
                "national_id",
                "GB_NINO",
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                        "hmrc-nino",
                        "https://www.gov.uk/hmrc-internal-manuals/national-insurance-manual/nim39110"),
                "nino",
                "national insurance"),
                "[A-Z]{2}[0-9]{6}[A-D]",
                EvidenceStrength.FORMAT);
    }

    @Override
    protected boolean valid(String value) {
        // For example, QA123456C fails on its first letter, AO123456C on its second, and GB123456A
        // on the forbidden pair, while AB123456C passes.
        return "DFIQUV".indexOf(value.charAt(0)) < 0
                && "DFIOQUV".indexOf(value.charAt(1)) < 0
                && !FORBIDDEN.contains(value.substring(0, 2));
    }
}
