/*
 * Matches 18-character Chinese resident identity numbers. The constructor's pattern fixes a
 * non-zero first digit, a year starting 18, 19 or 20, and a last character that is a digit or
 * uppercase X. valid then rejects impossible birth dates before testing the weighted mod-11 check
 * character.
 */
package com.torneren.tdp.recognition.recognizers.identity.asia;

import com.torneren.tdp.data.formats.CheckDigits;
import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

/** 18 位居民身份号码：出生日期检查加加权模 11 校验位。 */
public final class ChineseResidentIdRecognizer extends StructuredRecognizer {
    /**
     * Check characters indexed by the weighted sum modulo 11. For example, remainder 2 requires a
     * final X and remainder 3 requires 9.
     */
    private static final String CHECKS = "10X98765432";

    public ChineseResidentIdRecognizer() {
        super(FormatDefinitions.format(
                "national.cn.resident",
                "national_id",
                "CN_RESIDENT_ID",
                FormatDefinitions.TEXT_OR_NUMBER,
                false,
                FormatDefinitions.specification(
                        "cn-resident-id",
                        "https://www.bjhd.gov.cn/zsk/rkysyfnet/rkgl/202101/t20210111_4447154.shtml"),
                "身份证",
                "公民身份号码"),
                "[1-9][0-9]{5}(?:18|19|20)[0-9]{9}[0-9X]",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        // Indexes 6 to 13 hold the birth date as YYYYMMDD.
        if (!CheckDigits.date(CheckDigits.number(value, 6, 10), CheckDigits.number(value, 10, 12),
                CheckDigits.number(value, 12, 14))) {
            return false;
        }
        int sum = CheckDigits.weighted(value, new int[] {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2});
        return CHECKS.charAt(sum % 11) == value.charAt(17);
    }
}
