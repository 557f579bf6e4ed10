/*
 * Describes how values are picked from a reference catalog: a mode, a fallback, catalog query
 * filters, preservation flags, profile weights and an optional required catalog version.
 * parameters declares the user-facing settings, and of parses them into a policy, splitting
 * semicolon lists and "name=weight" pairs. The constructor enforces completeness, positive weights
 * and a target group for FIXED. follow turns a source's dominant regional profiles into suggested
 * settings, and effective reports the policy as a stably ordered map.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.generation.GeneratorConfig;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.GeneratorSettings;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public record GenerationPolicy(Mode mode,Fallback fallback,CatalogQuery query,boolean excludeOriginal,boolean preserveCountry,boolean preserveLabelLanguage,Map<String,Integer> profileWeights,String expectedCatalogVersion) implements GeneratorConfig {
    public static final String PROFILE_WEIGHTS="profileWeights";
    public enum Mode{ANY,FIXED,PRESERVE}
    public enum Fallback{FAIL,ANY}
    /**
     * Weights are copied before being checked. FIXED requires at least one nonempty filter among
     * profiles, countries, scripts and label languages, otherwise it would have no group to fix
     * on.
     */
    public GenerationPolicy{if(mode==null||fallback==null||query==null)throw new IllegalArgumentException("Incomplete generation policy");profileWeights=Map.copyOf(profileWeights);if(profileWeights.values().stream().anyMatch(n->n==null||n<1))throw new IllegalArgumentException("Profile weights must be positive");if(mode==Mode.FIXED&&query.profiles().isEmpty()&&query.countries().isEmpty()&&query.scripts().isEmpty()&&query.labelLanguages().isEmpty())throw new IllegalArgumentException("FIXED needs a target group");}

    public static List<GeneratorParameter> parameters(boolean excludeDefault){return List.of(GeneratorParameter.string("mode","ANY","ANY, FIXED or PRESERVE"),GeneratorParameter.string("profiles","","Regional vocabulary profiles separated by semicolons, for example de;fr"),GeneratorParameter.string(PROFILE_WEIGHTS,"","Relative weights of regional profiles, for example fr=70;en=30; each profile must also be selectable"),GeneratorParameter.string("countries","","Verified place countries, for example GB;DE; no country is inferred from names"),GeneratorParameter.string("scripts","","Unicode script names separated by semicolons, for example LATIN"),GeneratorParameter.string("labelLanguages","","Verified city label languages, for example en; regional profiles are separate"),GeneratorParameter.string("fallback","FAIL","FAIL or ANY when a source preservation group is unavailable; target restrictions still apply"),GeneratorParameter.bool("preserveCountry",false,"Preserve matching place countries in PRESERVE mode"),GeneratorParameter.bool("preserveLabelLanguage",false,"Preserve verified label languages in PRESERVE mode"),GeneratorParameter.bool("excludeOriginal",excludeDefault,"Choose a different entity or spelling; person tuples default to false"),GeneratorParameter.string("catalogVersion",null,"Optional exact version and SHA-256 fingerprint to require"));}

    /**
     * Mode.valueOf and Fallback.valueOf are case-sensitive and throw IllegalArgumentException for
     * names outside the enums, e.g. "any".
     */
    static GenerationPolicy of(DataCategory category,GeneratorSettings values,int max){return new GenerationPolicy(Mode.valueOf(values.string("mode")),Fallback.valueOf(values.string("fallback")),new CatalogQuery(category,groups(values.string("profiles")),groups(values.string("countries")),groups(values.string("scripts")),groups(values.string("labelLanguages")),max),values.bool("excludeOriginal"),values.bool("preserveCountry"),values.bool("preserveLabelLanguage"),weights(values.string(PROFILE_WEIGHTS)),values.string("catalogVersion"));}
    /**
     * Blank input means no filter. The -1 limit keeps empty pieces, so "de;" yields "de" and an
     * empty entry. Entries are stripped, duplicates collapse and first-seen order is kept.
     */
    private static Set<String> groups(String value){return value.isBlank()?Set.of():new LinkedHashSet<>(Arrays.stream(value.split(";",-1)).map(String::strip).toList());}
    /**
     * Parses "fr=70; en=30" into {en=30, fr=70}, sorted by name. An empty piece, an extra "="
     * ("fr=7=0"), a blank name or a repeated name is rejected, as is a non-integer weight. Zero or
     * negative weights parse here and are refused later by the constructor.
     */
    public static Map<String,Integer> weights(String value){if(value==null||value.isBlank())return Map.of();TreeMap<String,Integer>out=new TreeMap<>();for(String part:value.split(";",-1)){String[]pair=part.strip().split("=",-1);if(pair.length!=2||pair[0].isBlank()||out.containsKey(pair[0].strip()))throw new IllegalArgumentException("profileWeights must look like fr=70;en=30");try{out.put(pair[0].strip(),Integer.parseInt(pair[1].strip()));}catch(NumberFormatException e){throw new IllegalArgumentException("profileWeights must be whole numbers");}}return out;}

    /**
     * Suggests FIXED mode with the dominant profiles, and adds weights only when more than one
     * profile is present, using each count as the weight. For fr 70 and en 30 this gives profiles
     * "fr;en" and profileWeights "fr=70;en=30". A partial source becomes a nearest fit labelled
     * names only.
     */
    public static SourceFit follow(SourceFormat source,Set<String> mainTypes,boolean partial){if(!mainTypes.contains(source.mainType()))return SourceFit.otherType(source);var profiles=source.dominantProfiles();if(profiles.isEmpty())return SourceFit.nearest(Map.of(),"No regional profile was recognized; values come from all profiles");TreeMap<String,Object>values=new TreeMap<>();values.put("mode",Mode.FIXED.name());values.put("profiles",String.join(";",profiles.stream().map(SourceFormat.Weighted::profile).toList()));if(profiles.size()>1)values.put(PROFILE_WEIGHTS,String.join(";",profiles.stream().map(p->p.profile()+"="+p.count()).toList()));String text=String.join(", ",profiles.stream().map(p->p.profile()+" "+p.count()+"%").toList());return partial?SourceFit.nearest(values,"Regional profiles "+text+"; names only"):SourceFit.exact(values,"Regional profiles "+text);}
    /**
     * Sets become sorted lists and weights a TreeMap, so equal policies report identical maps
     * whatever the input order. expectedCatalogVersion appears only when set.
     */
    @Override public Map<String,Object> effective(){TreeMap<String,Object>out=new TreeMap<>();out.put("mode",mode.name());out.put("fallback",fallback.name());out.put("category",query.category().name());out.put("profiles",query.profiles().stream().sorted().toList());out.put("countries",query.countries().stream().sorted().toList());out.put("scripts",query.scripts().stream().sorted().toList());out.put("labelLanguages",query.labelLanguages().stream().sorted().toList());out.put("maxLength",query.maxLength());out.put("excludeOriginal",excludeOriginal);out.put("preserveCountry",preserveCountry);out.put("preserveLabelLanguage",preserveLabelLanguage);out.put(PROFILE_WEIGHTS,new TreeMap<>(profileWeights));if(expectedCatalogVersion!=null)out.put("expectedCatalogVersion",expectedCatalogVersion);return out;}
    /**
     * any excludes the original, preserves nothing and sets no weights. withQuery keeps every
     * other component but reruns the constructor checks, so a FIXED policy given a query without
     * filters throws.
     */
    public static GenerationPolicy any(CatalogQuery query){return new GenerationPolicy(Mode.ANY,Fallback.FAIL,query,true,false,false,Map.of(),null);}    public GenerationPolicy withQuery(CatalogQuery value){return new GenerationPolicy(mode,fallback,value,excludeOriginal,preserveCountry,preserveLabelLanguage,profileWeights,expectedCatalogVersion);}
}
