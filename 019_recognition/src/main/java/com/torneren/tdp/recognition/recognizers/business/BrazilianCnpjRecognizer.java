/*
 * Recognizes a Brazilian CNPJ in numeric or alphanumeric mode: canonical uppercases and strips the
 * dot, slash and hyphen, and valid recomputes both trailing check digits and compares them. The
 * mode changes the definition's name, the accepted value type and the pattern handed to the
 * superclass, and only numeric mode rejects a single repeated character.
 */
package com.torneren.tdp.recognition.recognizers.business;

import com.torneren.tdp.recognition.support.ChecksumValueRecognizer;
import com.torneren.tdp.recognition.support.FormatDefinitions;

import java.util.Locale;
import java.util.regex.Pattern;

/// Validates a Brazilian CNPJ number by its two-digit modulus-11 check digits.
public final class BrazilianCnpjRecognizer extends ChecksumValueRecognizer {

    private static final Pattern INPUT = Pattern.compile(
            "[A-Z0-9]{12}[0-9]{2}"
                    + "|[A-Z0-9]{2}\\.[A-Z0-9]{3}\\.[A-Z0-9]{3}/[A-Z0-9]{4}-[0-9]{2}");
    private final boolean alphanumeric;

    public BrazilianCnpjRecognizer(boolean alphanumeric) {
        super(FormatDefinitions.format(
                "business.br.cnpj." + (alphanumeric ? "alphanumeric" : "numeric"),
                "business_identifier",
                alphanumeric ? "BR_CNPJ_ALPHANUMERIC" : "BR_CNPJ",
                alphanumeric ? FormatDefinitions.TEXT : FormatDefinitions.TEXT_OR_NUMBER,
                true,
                FormatDefinitions.specification(
                        "receita-cnpj-dv",
                        "https://www.gov.br/receitafederal/pt-br/centrais-de-conteudo/"
                                + "publicacoes/documentos-tecnicos/cnpj/manual-dv-cnpj.pdf"),
                "cnpj"),
                alphanumeric ? "(?=.*[A-Z])[A-Z0-9]{12}[0-9]{2}" : "[0-9]{14}");
        this.alphanumeric = alphanumeric;
    }

    @Override
    protected String canonical(String value) {
        String upper = value.toUpperCase(Locale.ROOT);
        return INPUT.matcher(upper).matches()
                ? upper.replace(".", "").replace("/", "").replace("-", "")
                : "";
    }

    @Override
    protected boolean valid(String code) {
        // Fourteen zeros would otherwise pass, since a zero total gives check digit 0.
        if (!alphanumeric && code.chars().distinct().count() == 1) {
            return false;
        }
        return digit(code, 12) == code.charAt(12) - '0'
                && digit(code, 13) == code.charAt(13) - '0';
    }

    private static int digit(String code, int end) {
        int sum = 0;
        int weight = 2;
        // Weights run 2 to 9 from the rightmost position leftward and then repeat; a letter counts
        // as its code minus '0', so 'A' counts 17. For 11222333000181 the first twelve give 102,
        // remainder 3, digit 8; with that 8 included the thirteen give 120, remainder 10, digit 1.
        for (int i = end - 1; i >= 0; i--) {
            sum += (code.charAt(i) - '0') * weight;
            weight = weight == 9 ? 2 : weight + 1;
        }
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }
}
