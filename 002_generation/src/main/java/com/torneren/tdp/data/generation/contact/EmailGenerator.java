/*
 * Generates synthetic email addresses by joining a ten-character lowercase alphanumeric local
 * part, drawn from the caller's entropy, to a configured domain. Settings carries the domain.
 * config and configure check it, and version 2 adds an IDN-based domain check. configure builds a
 * text generator that maps each source through canonicalEmail and compares candidates with the
 * original in the same canonical form. The generator retries up to 32 deterministic attempts to
 * avoid returning the original, and follow reports how closely a source email format is
 * reproduced.
 */
package com.torneren.tdp.data.generation.contact;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.Choices;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GeneratedText;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorConfig;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.text.TextForms;
import com.torneren.tdp.data.types.DataType;

import java.net.IDN;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class EmailGenerator implements GeneratorAlgorithm<EmailGenerator.Settings, GeneratedText> {
    public record Settings(String domain) implements GeneratorConfig {
        public static final Settings DEFAULT = new Settings("example.test");
        /**
         * Rejects null, blank, any space code point and any "@", so appending the domain after "@"
         * never yields a second separator; these checks run for both versions, unlike the stricter
         * IDN check.
         */
        public Settings { if (domain == null || TextForms.blank(domain) || domain.contains("@") || domain.codePoints().anyMatch(TextForms::space)) throw new IllegalArgumentException("domain must be a nonblank domain without spaces or @"); }
        @Override public Map<String,Object> effective() { return Map.of("domain",domain); }
    }
    /**
     * The 36-character alphabet and ten-character token give 36^10 possible local parts per
     * domain.
     */
    private static final int TOKEN_LENGTH=10, V1=1, V2=2; private static final String ALPHABET="abcdefghijklmnopqrstuvwxyz0123456789";
    private final int version;
    public EmailGenerator() { this(V2); }
    /**
     * Version 1 compares raw strings and skips domain validation. Version 2 validates the domain
     * and compares case-folded ASCII domains.
     */
    public EmailGenerator(int version) { if (version != V1 && version != V2) throw new IllegalArgumentException("Unknown email generator version"); this.version=version; }
    public static void requireValidDomain(String domain) { if (canonicalDomain(domain)==null) throw new IllegalArgumentException("Enter a valid mail domain, such as example.test. Domain labels must contain no spaces and cannot start or end with a hyphen."); }
    /**
     * Returns null for any invalid domain instead of throwing. IDN.toASCII with STD3 rules rejects
     * labels that start or end with a hyphen or hold other non-LDH ASCII. A trailing dot or a
     * result longer than 253 characters is refused, and lowercasing with Locale.ROOT makes
     * "Example.TEST" and "example.test" compare equal.
     */
    private static String canonicalDomain(String domain) { if (domain==null||TextForms.blank(domain)||domain.codePoints().anyMatch(TextForms::space)) return null; try { String r=IDN.toASCII(domain,IDN.USE_STD3_ASCII_RULES); return r.endsWith(".")||r.length()>253?null:r.toLowerCase(Locale.ROOT);} catch (IllegalArgumentException e){return null;} }
    private static String canonicalEmail(String original){ if(original==null)return null; int at=original.lastIndexOf('@'); if(at<=0)return original; String domain=canonicalDomain(original.substring(at+1)); return domain==null?original:original.substring(0,at+1)+domain; }

    @Override public GenerationDefinition definition() { return definition(Settings.DEFAULT); }
    @Override public Set<DataType> supportedTypes() { return Set.of(new DataType("email_address","DOT_ATOM"), new DataType("email_address","INTERNATIONALIZED")); }
    /**
     * The subtype is INTERNATIONALIZED as soon as any domain code point exceeds 127, otherwise
     * DOT_ATOM.
     */
    @Override public GenerationDefinition definition(Settings settings) { return new GenerationDefinition("synthetic.email_address",Integer.toString(version),new DataType("email_address",settings.domain().codePoints().anyMatch(c->c>127)?"INTERNATIONALIZED":"DOT_ATOM"),"EMAIL","Email address","A ten-character local part and the selected domain; the default is example.test.","Deliverability and uniqueness are not guaranteed. A custom domain may receive mail.",12); }
    @Override public List<GeneratorParameter> parameters() { return List.of(GeneratorParameter.string("domain",Settings.DEFAULT.domain(),"Domain of the addresses").constrained(new GeneratorParameter.Constraints(List.of(),null,null,false,false,TOKEN_LENGTH+1,null))); }

    /**
     * A null subtype or DOT_ATOM is an exact fit. INTERNATIONALIZED and QUOTED_LOCAL are nearest
     * fits with no suggested settings, and any other subtype gets no fit.
     */
    @Override public SourceFit follow(SourceFormat source) {
        if (!source.mainType().equals("email_address")) return SourceFit.otherType(source);
        if (source.subtype()!=null && !source.subtype().equals("DOT_ATOM")) return switch(source.subtype()){
            case "INTERNATIONALIZED" -> SourceFit.nearest(Map.of(),"Set an internationalized domain to keep the internationalized form; the default domain is ASCII");
            case "QUOTED_LOCAL" -> SourceFit.nearest(Map.of(),"Quoted local parts become dot-atom tokens");
            default -> SourceFit.none("Unknown email format "+source.subtype());
        };
        return SourceFit.exact(Map.of(),"Dot-atom addresses at the configured domain");
    }
    /**
     * Under version 1 the domain reaches Settings unchecked, so only the record's own rules apply.
     */
    @Override public Settings config(GeneratorSettings values) { String domain=values.string("domain"); if(version==V2)requireValidDomain(domain); return new Settings(domain); }
    /**
     * The domain is checked here again because Settings may be built directly. The output suffix
     * keeps the domain as entered, while under version 2 the comparison suffix uses the canonical
     * domain, matching how the source mapper canonicalizes originals.
     */
    @Override public ConfiguredGenerator<GeneratedText> configure(Settings settings, Capacity capacity) { if(settings==null)throw new IllegalArgumentException("settings are required"); if(version==V2)requireValidDomain(settings.domain()); GeneratorValidation.requireValid(parameters(),definition().minimumLength(),capacity,Map.of("domain",settings.domain())); String suffix="@"+settings.domain(); String comparableSuffix=version==V1?suffix:"@"+canonicalDomain(settings.domain()); return ConfiguredGenerator.text(definition(settings),settings,source->version==V1?source:canonicalEmail(source),(entropy,original)->{
        // Each attempt draws a fresh stream from the entropy, the fixed tag "EMAIL/v1" and the
        // attempt index, so equal entropy gives equal output under both versions. A token is
        // rejected only when token plus comparison suffix equals the canonical original, and after
        // 32 such rejections generation fails.
        String comparableSource=version==V1?original:canonicalEmail(original); for(int attempt=0;attempt<32;attempt++){ Choices.Stream random=Choices.stream(entropy,"EMAIL/v1",attempt); StringBuilder token=new StringBuilder(); for(int i=0;i<TOKEN_LENGTH;i++)token.append(ALPHABET.charAt(random.nextInt(ALPHABET.length()))); if(!(token+comparableSuffix).equals(comparableSource)) return token+suffix; } throw new IllegalArgumentException("no different email was found");} ); }
}
