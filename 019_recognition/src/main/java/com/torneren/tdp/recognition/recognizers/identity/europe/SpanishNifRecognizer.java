/*
 * Checks the control letter of Spanish DNI or NIE numbers. Each instance is built for one Format,
 * which sets the identifier, label and pattern, and valid handles both formats by turning the NIE
 * prefix letter into a digit.
 */
package com.torneren.tdp.recognition.recognizers.identity.europe;

import com.torneren.tdp.recognition.model.EvidenceStrength;
import com.torneren.tdp.recognition.support.FormatDefinitions;
import com.torneren.tdp.recognition.support.StructuredRecognizer;

import java.util.Locale;

/** Interior 发布的西班牙 DNI/NIE 控制字母规则。 */
public final class SpanishNifRecognizer extends StructuredRecognizer {
    public enum Format { DNI, NIE }
    /**
     * Indexed by the eight-digit number modulo 23.
     */
    private static final String LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

    public SpanishNifRecognizer(Format format) {
        super(FormatDefinitions.format(
                "national.es." + format.name().toLowerCase(Locale.ROOT),
                "national_id",
                "ES_" + format.name(),
                FormatDefinitions.TEXT,
                false,
                FormatDefinitions.specification(
                        "interior-nif-nie",
                        "https://www.interior.gob.es/opencms/eu/servicios-al-ciudadano/tramites-y-gestiones/dni/calculo-del-digito-de-control-del-nif-nie/index.html"),
                format.name()),
                format == Format.DNI ? "[0-9]{8}[A-Z]" : "[XYZ][0-9]{7}[A-Z]",
                EvidenceStrength.CHECKSUM);
    }

    @Override
    protected boolean valid(String value) {
        String number = value.substring(0, 8);
        if (number.charAt(0) >= 'X' && number.charAt(0) <= 'Z') {
            // X, Y and Z become 0, 1 and 2, giving an eight-digit number. DNI values start with a
            // digit and skip this step.
            number = (char) ('0' + (number.charAt(0) - 'X')) + number.substring(1);
        }
        // Example: 12345678 leaves 14 modulo 23, so the letter must be Z.
        return LETTERS.charAt(Integer.parseInt(number) % 23) == value.charAt(8);
    }
}
