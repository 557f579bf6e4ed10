/*
 * Scores how strongly a column's name, comment, table and neighbouring columns point to each data
 * domain, giving per-domain weights, reasons and a qualified flag. collect runs its stages in a
 * fixed order: column-name term hits, comment hits, table-context entries and boosts, sibling
 * boosts, native-type evidence, then a cap at MAX_WEIGHT. match turns AliasIndex matches into
 * weighted hits, visible drops stop terms and hits covered by longer terms of other domains, and
 * qualifies checks for a usable qualifier word. merge keeps the higher weight and joins reasons
 * and flags for one domain.
 */
package com.torneren.tdp.indexer.classifier.metadata;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.classifier.ClassifierSettings;
import com.torneren.tdp.indexer.classifier.ColumnFacts;
import com.torneren.tdp.indexer.classifier.Domain;
import com.torneren.tdp.indexer.classifier.Reason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class NameEvidence {
    /**
     * qualified is set when a non-overlapping, non-exempt qualifier accompanied a term hit;
     * native-type evidence clears it for its domain.
     */
    public record Evidence(double weight, Set<Reason> reasons, boolean qualified) {}
    private record Hit(NameTerms.Term term, double weight, Reason reason, int start, int end) {
        /**
         * A hit hides another when its span covers the other's and its term is strictly longer, so
         * equal-length terms never hide each other.
         */
        boolean hides(Hit other) { return start <= other.start && end >= other.end
                && term.joined().length() > other.term.joined().length(); }
    }

    static final double EXACT_BONUS = 0.10, COMPOUND_PENALTY = 0.10, COMMENT_PENALTY = 0.15;
    static final double COMMENT_BONUS = 0.05, CONTEXT_BONUS = 0.10, SIBLING_BONUS = 0.05;
    /**
     * Bonuses can push weights past this during scoring; collect applies the cap only at the end.
     */
    static final double MAX_WEIGHT = 0.75;

    private static final AliasIndex<NameTerms.Term> TERMS = new AliasIndex<>(
            NameTerms.TERMS.stream().distinct()
                    .map(term -> new AliasIndex.Entry<>(term.joined(), term, term.exactOnly())).toList());
    private static final AliasIndex<String> QUALIFIERS = AliasIndex.words(NameTerms.QUALIFIERS);
    /**
     * Comment text drops is, has, at and on from the qualifiers, and comment qualifiers match only
     * whole tokens.
     */
    private static final AliasIndex<String> COMMENT_QUALIFIERS = AliasIndex.words(NameTerms.QUALIFIERS.stream()
            .filter(word -> !Set.of("is", "has", "at", "on").contains(word))
            .collect(Collectors.toSet()));
    private static final AliasIndex<String> PERSON_TABLES = AliasIndex.words(NameTerms.PERSON_TABLES);
    private static final AliasIndex<String> ORGANIZATION_TABLES = AliasIndex.words(NameTerms.ORGANIZATION_TABLES);
    private static final AliasIndex<String> ADDRESS_TABLES = AliasIndex.words(NameTerms.ADDRESS_TABLES);
    private static final Map<Domain, AliasIndex<String>> SIBLINGS;
    static {
        var siblings = new EnumMap<Domain, AliasIndex<String>>(Domain.class);
        NameTerms.SIBLING_WORDS.forEach((domain, words) -> siblings.put(domain, AliasIndex.words(words)));
        SIBLINGS = Map.copyOf(siblings);
    }

    private NameEvidence() {}

    public static Map<Domain, Evidence> collect(ColumnFacts facts, ClassifierSettings settings) {
        var result = new EnumMap<Domain, Evidence>(Domain.class);
        var columnTokens = NameTokens.tokens(facts.column());
        // Column names use allowStem and compound matching, so whole-name exact matches and
        // matches inside tokens count here.
        var hits = visible(match(columnTokens, true));
        var tableComments = NameTokens.commentSections(facts.tableComment());
        var modifiers = QUALIFIERS.find(columnTokens, false, true);
        var columnLength = NameTokens.joined(columnTokens).length();

        for (var hit : hits) {
            var domain = hit.term().domain();
            var qualified = qualifies(modifiers, hit, domain, columnLength);
            merge(result, domain, hit.weight(), EnumSet.of(hit.reason()), qualified);
        }
        comments(facts.comment()).forEach((domain, found) -> {
            var previous = result.get(domain);
            // A domain found in both name and comment gets the larger weight plus COMMENT_BONUS,
            // so 0.60 and 0.45 give 0.65.
            var weight = previous == null ? found.weight()
                    : Math.max(previous.weight(), found.weight()) + COMMENT_BONUS;
            merge(result, domain, weight, found.reasons(), found.qualified());
        });
        var personTable = context(PERSON_TABLES, facts.table(), tableComments);
        var organizationTable = context(ORGANIZATION_TABLES, facts.table(), tableComments);
        var addressTable = context(ADDRESS_TABLES, facts.table(), tableComments);
        var joinedColumn = NameTokens.joined(columnTokens);
        // These fixed 0.50 entries carry TABLE_CONTEXT, so the boosts below skip them rather than
        // add CONTEXT_BONUS on top.
        if (NameTerms.CONTEXT_NAMES.contains(joinedColumn)) {
            if (personTable) merge(result, Domain.PERSON_FULL_NAME, 0.50, EnumSet.of(Reason.TABLE_CONTEXT), false);
            if (organizationTable) merge(result, Domain.ORGANIZATION_NAME, 0.50, EnumSet.of(Reason.TABLE_CONTEXT), false);
        }
        boost(result, personTable, NameTerms.PERSON_DOMAINS);
        boost(result, organizationTable, NameTerms.ORGANIZATION_DOMAINS);
        boost(result, addressTable, NameTerms.ADDRESS_DOMAINS);
        siblings(result, facts, joinedColumn, settings.maxSiblings());
        nativeType(result, facts);
        // Capping last lets bonuses stack during scoring while every returned weight stays at most
        // 0.75.
        for (var entry : result.entrySet()) {
            var evidence = entry.getValue();
            entry.setValue(new Evidence(Math.min(MAX_WEIGHT, evidence.weight()),
                    evidence.reasons(), evidence.qualified()));
        }
        return result;
    }

    public static boolean codeColumn(String column) {
        var tokens = NameTokens.tokens(column);
        return !tokens.isEmpty() && NameTerms.CODE_WORDS.contains(tokens.getLast());
    }

    private static Map<Domain, Evidence> comments(String comment) {
        var result = new EnumMap<Domain, Evidence>(Domain.class);
        for (var words : NameTokens.commentSections(comment)) {
            var qualifiers = COMMENT_QUALIFIERS.find(words, false, false);
            // positions holds cumulative token offsets; comment matching never splits tokens, so
            // every hit and qualifier start or end is one of these values and binarySearch returns
            // its token index.
            var positions = new int[words.size() + 1];
            for (var index = 0; index < words.size(); index++) positions[index + 1] = positions[index] + words.get(index).length();
            for (var hit : visible(match(words, false))) {
                var qualified = false;
                for (var qualifier : qualifiers) {
                    // gap counts whole tokens between qualifier and hit on either side; 0 means
                    // adjacent, and a qualifier ending at token 1 with a hit starting at token 2
                    // gives 1.
                    var gap = qualifier.end() <= hit.start()
                            ? Arrays.binarySearch(positions, hit.start()) - Arrays.binarySearch(positions, qualifier.end())
                            : Arrays.binarySearch(positions, qualifier.start()) - Arrays.binarySearch(positions, hit.end());
                    if (gap >= 0 && gap <= 1
                            && qualifies(List.of(qualifier), hit, hit.term().domain(), positions[positions.length - 1])) {
                        qualified = true;
                        break;
                    }
                }
                merge(result, hit.term().domain(), hit.weight(), EnumSet.of(Reason.COMMENT_TERM), qualified);
            }
        }
        return result;
    }

    private static List<Hit> match(List<String> tokens, boolean columnName) {
        var hits = new ArrayList<Hit>();
        if (tokens.isEmpty()) return hits;
        for (var result : TERMS.find(tokens, columnName, columnName)) {
            var term = result.value();
            // Compound hits are dropped for abbreviations and for terms shorter than five
            // characters.
            if (result.compound() && (term.kind() == NameTerms.Kind.ABBREVIATION || term.joined().length() < 5))
                continue;
            var kind = term.kind() == NameTerms.Kind.ABBREVIATION ? Reason.NAME_ABBREVIATION : Reason.NAME_TERM;
            if (!columnName) kind = Reason.COMMENT_TERM;
            // For a term of weight 0.60, an exact match gives 0.70, a compound one 0.50, a plain
            // column match 0.60 and a comment match 0.45; comment calls never yield exact or
            // compound matches because find runs with both flags off.
            var base = columnName ? term.weight() : term.weight() - COMMENT_PENALTY;
            if (result.exact()) {
                var exactKind = term.kind() == NameTerms.Kind.ABBREVIATION
                        ? Reason.NAME_ABBREVIATION : Reason.NAME_EXACT;
                hits.add(new Hit(term, term.weight() + EXACT_BONUS,
                        exactKind, result.start(), result.end()));
            } else hits.add(new Hit(term, result.compound() ? term.weight() - COMPOUND_PENALTY
                    : base, result.compound() ? Reason.NAME_COMPOUND : kind, result.start(), result.end()));
        }
        return hits;
    }

    private static List<Hit> visible(List<Hit> hits) {
        var best = new HashMap<Domain, Hit>();
        var hidden = new HashSet<Hit>();
        // Sorting by start ascending and end descending puts a longer span before the spans it
        // covers, so the covering hit is already in best when they are checked.
        var ordered = hits.stream().sorted(Comparator.comparingInt(Hit::start)
                .thenComparing(Comparator.comparingInt(Hit::end).reversed())).toList();
        for (var hit : ordered) {
            // Only each domain's furthest-reaching hit is compared; hidden hits and stop terms
            // still enter best, so they can hide later hits before being filtered out.
            for (var current : best.values())
                if (current.term().domain() != hit.term().domain() && current.hides(hit)) {
                    hidden.add(hit);
                    break;
                }
            best.compute(hit.term().domain(), (domain, current) -> current == null || hit.end() > current.end()
                    ? hit : current);
        }
        return hits.stream().filter(hit -> hit.term().kind() != NameTerms.Kind.STOP && !hidden.contains(hit)).toList();
    }

    private static boolean qualifies(List<AliasIndex.Match<String>> qualifiers, Hit hit,
            Domain domain, int columnLength) {
        var exceptions = NameTerms.QUALIFIER_EXEMPTIONS.getOrDefault(domain, Set.of());
        // Bordering means the qualifier runs from the hit's end to the column's end, or from the
        // column's start to the hit's start: in a 12-character column with a hit at 0..9, a
        // three-letter qualifier at 9..12 counts but one at 9..11 does not.
        for (var match : qualifiers) {
            // Overlapping, exempt, and short compound qualifiers not directly bordering the hit are ignored.
            if (match.start() < hit.end() && match.end() > hit.start() || exceptions.contains(match.value())
                    || match.compound() && match.value().length() < 4
                    && (match.start() != hit.end() || match.end() != columnLength)
                    && (match.start() != 0 || match.end() != hit.start())) continue;
            return true;
        }
        return false;
    }

    private static void merge(Map<Domain, Evidence> result, Domain domain, double weight,
            Set<Reason> reasons, boolean qualified) {
        var previous = result.get(domain);
        if (previous == null) {
            result.put(domain, new Evidence(weight, EnumSet.copyOf(reasons), qualified));
            return;
        }
        // Combining keeps the higher weight, unions reasons and ORs qualified, so merging never
        // lowers an existing entry.
        var joined = EnumSet.copyOf(previous.reasons());
        joined.addAll(reasons);
        result.put(domain, new Evidence(Math.max(weight, previous.weight()), joined,
                qualified || previous.qualified()));
    }

    private static void boost(Map<Domain, Evidence> result, boolean matched, Set<Domain> domains) {
        if (!matched) return;
        for (var domain : domains) {
            var evidence = result.get(domain);
            // TABLE_CONTEXT marks a domain already boosted or added from context, so a domain in
            // more than one context set still gets CONTEXT_BONUS only once.
            if (evidence != null && !evidence.reasons().contains(Reason.TABLE_CONTEXT)) {
                var reasons = EnumSet.copyOf(evidence.reasons());
                reasons.add(Reason.TABLE_CONTEXT);
                result.put(domain, new Evidence(evidence.weight() + CONTEXT_BONUS, reasons, evidence.qualified()));
            }
        }
    }

    private static void siblings(Map<Domain, Evidence> result, ColumnFacts facts, String columnName, int limit) {
        if (facts.siblingColumns().isEmpty()) return;
        var support = EnumSet.noneOf(Domain.class);
        var examined = 0;
        for (var sibling : facts.siblingColumns()) {
            // The counter rises before the same-name check, so siblings skipped for matching the
            // column still use up the limit; a limit of 0 examines none.
            if (examined++ >= limit) break;
            var tokens = NameTokens.tokens(sibling);
            var joined = NameTokens.joined(tokens);
            if (joined.equals(columnName)) continue;
            SIBLINGS.forEach((domain, index) -> {
                if (!index.find(tokens, false, false).isEmpty()) support.add(domain);
            });
        }
        for (var entry : NameTerms.SIBLING_WORDS.entrySet()) {
            var domain = entry.getKey();
            var evidence = result.get(domain);
            // Sibling support only strengthens domains that already have evidence and never
            // creates an entry.
            if (evidence == null || !support.contains(domain)) continue;
            var reasons = EnumSet.copyOf(evidence.reasons());
            reasons.add(Reason.SIBLING_CONTEXT);
            var bonus = domain == Domain.GEO_COORDINATE || domain == Domain.MONETARY_AMOUNT
                    ? CONTEXT_BONUS : SIBLING_BONUS;
            result.put(domain, new Evidence(evidence.weight() + bonus, reasons, evidence.qualified()));
        }
    }

    private static void nativeType(Map<Domain, Evidence> result, ColumnFacts facts) {
        var rawType = facts.nativeType() == null ? "" : facts.nativeType().toLowerCase(Locale.ROOT);
        var parenthesis = rawType.indexOf('(');
        // Parameters are cut off before matching, so MONEY(19,4) becomes money and maps to
        // MONETARY_AMOUNT.
        if (parenthesis >= 0) rawType = rawType.substring(0, parenthesis);
        rawType = rawType.strip();
        var override = switch (rawType) {
            case "inet", "cidr", "inet4", "inet6" -> Domain.IP_ADDRESS;
            case "uuid", "uniqueidentifier" -> Domain.UUID_VALUE;
            case "money", "smallmoney" -> Domain.MONETARY_AMOUNT;
            case "geometry", "geography", "point", "sdo_geometry", "st_geometry" -> Domain.GEO_COORDINATE;
            default -> null;
        };
        var domain = override;
        // The type family is used only when the type name itself gave no domain.
        if (domain == null && facts.typeFamily() == TypeFamily.UUID) domain = Domain.UUID_VALUE;
        if (domain == null && facts.typeFamily() == TypeFamily.SPATIAL) domain = Domain.GEO_COORDINATE;
        if (domain == null) return;
        var previous = result.get(domain);
        // New evidence starts at 0.70; existing evidence gets the larger of 0.70 and its weight,
        // plus SIBLING_BONUS, so 0.60 becomes 0.75.
        var weight = previous == null ? 0.70 : Math.max(0.70, previous.weight()) + SIBLING_BONUS;
        merge(result, domain, weight, EnumSet.of(Reason.NATIVE_TYPE), false);
        var current = result.get(domain);
        // Rewriting clears the qualified flag that merge would have kept from earlier evidence.
        result.put(domain, new Evidence(current.weight(), current.reasons(), false));
    }

    private static boolean context(AliasIndex<String> tables, String table,
            List<List<String>> tableComment) {
        // Context holds when the table name or any table comment section contains a listed word as
        // whole tokens.
        return !tables.find(NameTokens.tokens(table), false, false).isEmpty()
                || tableComment.stream().anyMatch(words -> !tables.find(words, false, false).isEmpty());
    }
}
