/*
 * Holds one catalog-sourced value with its entry id, profile and country sets and provenance; the
 * sets are stored as immutable copies.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.generation.Generated;
import com.torneren.tdp.data.generation.Provenance;

import java.util.Set;

public record GeneratedValue(String value,String entryId,Set<String> profiles,Set<String> countries,Provenance provenance) implements Generated {
    public GeneratedValue{profiles=Set.copyOf(profiles);countries=Set.copyOf(countries);}
    public String catalogVersion(){return provenance.catalogVersion();}
}
