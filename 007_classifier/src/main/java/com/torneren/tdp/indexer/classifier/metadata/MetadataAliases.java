/*
 * Loads multilingual alias rows from a tab-separated classpath resource and merges their phrases
 * into word sets and per-domain sibling word sets. load checks each line strictly and aborts with
 * IllegalStateException on the first malformed, duplicate or excess row, so an instance holds only
 * rows that passed. extend and siblings build new immutable collections from copies of their
 * inputs.
 */
package com.torneren.tdp.indexer.classifier.metadata;

import com.torneren.tdp.indexer.classifier.Domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MetadataAliases {
    /**
     * Fields in file order: language code, group, domain code, kind, exact-only flag and phrase.
     */
    record Row(String language, String group, String domain, String kind, boolean exactOnly, String phrase) {}

    private final List<Row> rows;
    private MetadataAliases(List<Row> rows) { this.rows = List.copyOf(rows); }

    List<Row> rows() { return rows; }

    static MetadataAliases load() {
        var stream = MetadataAliases.class.getResourceAsStream("multilingual-aliases.tsv");
        if (stream == null) throw new IllegalStateException("Missing metadata aliases");
        var rows = new ArrayList<Row>();
        var unique = new HashSet<Row>();
        var groups = Set.of("term","stop","qualifier","secret_qualifier","person_table","organization_table",
                "address_table","context_name","currency");
        try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.isBlank()) continue;
                // The -1 limit keeps trailing empty fields, so a line ending in a tab still yields
                // six fields and then fails the blank-phrase check.
                var fields = line.split("\t", -1);
                if (fields.length != 6 || !fields[0].matches("[a-z]{2,3}") || !groups.contains(fields[1])
                        || !Set.of("true","false").contains(fields[4]) || fields[5].isBlank()
                        || fields[5].length() > 100 || NameTokens.tokens(fields[5]).isEmpty())
                    throw new IllegalStateException("Invalid metadata aliases");
                // Only term rows must name a known domain code and one of the three kinds; other
                // groups are not checked on those columns.
                if (fields[1].equals("term") && (Domain.byCode(fields[2]).isEmpty()
                        || !Set.of("WORD","WEAK","ABBREVIATION").contains(fields[3])))
                    throw new IllegalStateException("Invalid metadata alias domain");
                var row = new Row(fields[0], fields[1], fields[2], fields[3],
                        Boolean.parseBoolean(fields[4]), fields[5]);
                // Identical rows are rejected, and checking the size before adding caps the file
                // at 5,000 rows.
                if (!unique.add(row) || rows.size() >= 5_000)
                    throw new IllegalStateException("Duplicate or excessive metadata aliases");
                rows.add(row);
            }
        }
        catch (IOException failure) { throw new IllegalStateException("Cannot load metadata aliases"); }
        return new MetadataAliases(rows);
    }

    Set<String> extend(String group, Set<String> monolingual) {
        var result = new HashSet<>(monolingual);
        // Phrases are stored in joined token form so they compare with joined column names; asking
        // for qualifier also pulls in secret_qualifier rows.
        rows.stream().filter(row -> row.group().equals(group)
                || (group.equals("qualifier") && row.group().equals("secret_qualifier")))
                .forEach(row -> result.add(NameTokens.joined(NameTokens.tokens(row.phrase()))));
        return Set.copyOf(result);
    }

    Map<Domain, Set<String>> siblings(Map<Domain, Set<String>> monolingual, List<NameTerms.Term> terms) {
        var result = new EnumMap<Domain, Set<String>>(Domain.class);
        monolingual.forEach((domain, values) -> result.put(domain, new HashSet<>(values)));
        // Each target domain on the left gains the joined names of every term whose domain is in
        // its set, so PERSON_FIRST_NAME gains the last-name terms and GEO_COORDINATE takes its own
        // terms.
        java.util.Map<Domain, Set<Domain>> sources = java.util.Map.of(
                Domain.PERSON_FIRST_NAME, Set.of(Domain.PERSON_LAST_NAME),
                Domain.PERSON_LAST_NAME, Set.of(Domain.PERSON_FIRST_NAME),
                Domain.STREET_ADDRESS, Set.of(Domain.POSTAL_CODE, Domain.CITY),
                Domain.POSTAL_CODE, Set.of(Domain.STREET_ADDRESS, Domain.CITY),
                Domain.CITY, Set.of(Domain.POSTAL_CODE, Domain.STREET_ADDRESS),
                Domain.GEO_COORDINATE, Set.of(Domain.GEO_COORDINATE));
        // result.get assumes monolingual has an entry for each of these six target domains, and
        // for MONETARY_AMOUNT below.
        sources.forEach((domain, domains) -> {
            for (var term : terms)
                if (term.domain() != null && domains.contains(term.domain()))
                    result.get(domain).add(term.joined());
        });
        // Currency phrases are added after the term copies, so they end up in the monetary sibling
        // words.
        result.put(Domain.MONETARY_AMOUNT, extend("currency", result.get(Domain.MONETARY_AMOUNT)));
        result.replaceAll((domain, values) -> Set.copyOf(values));
        return java.util.Map.copyOf(result);
    }
}
