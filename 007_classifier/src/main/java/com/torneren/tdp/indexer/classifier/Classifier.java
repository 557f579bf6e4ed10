package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.dbmodel.types.TypeFamily;
import com.torneren.tdp.indexer.classifier.metadata.NameEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns one column's {@link ColumnFacts} (plus an optional {@link ValueSample})
 * into scored {@link Finding}s.
 */
public final class Classifier {

    /** Version of the rule set. */
    public static final int RULESET_VERSION = 3;

    /** Version of the detector. */
    public static final String DETECTOR_VERSION = "2.6.0";

    /**
     * Domains that identify a person or an account: a constant column holding
     * one of these is likely misclassified, so its score is backed off.
     */
    private static final Set<Domain> IDENTIFYING = EnumSet.of(
            Domain.EMAIL_ADDRESS, Domain.PHONE_NUMBER,
            Domain.PERSON_FIRST_NAME, Domain.PERSON_LAST_NAME, Domain.PERSON_FULL_NAME,
            Domain.BIRTH_DATE, Domain.STREET_ADDRESS, Domain.IBAN, Domain.PAYMENT_CARD_NUMBER,
            Domain.NATIONAL_ID, Domain.VAT_NUMBER, Domain.IP_ADDRESS, Domain.UUID_VALUE,
            Domain.USERNAME, Domain.SECRET);

    /**
     * Floor (a fraction of the finding's full score) applied when only a
     * small share of sampled values look like the domain.
     */
    static final double LOW_MATCH_FLOOR = 0.25;

    /**
     * Variants whose matches are reported as {@link Reason#VALUE_PATTERN}
     * rather than the check's own reason.
     */
    private static final Set<String> PATTERN_ONLY_VARIANTS = Set.of("US_SSN", "AT", "NL");

    /** Column families that carry text, hence can embed an IBAN or national id. */
    private static final Set<TypeFamily> TEXT_FAMILIES =
            EnumSet.of(TypeFamily.STRING, TypeFamily.CLOB);

    /**
     * One PhoneNumbers instance, built from the configured regions, is shared by the value checks
     * and the embedded scanner, so both apply the same region rules.
     */
    private final ClassifierSettings settings;
    private final ValueChecks checks;
    private final EmbeddedScanner embedded;

    public Classifier() {
        this(ClassifierSettings.DEFAULTS);
    }

    public Classifier(ClassifierSettings settings) {
        this.settings = settings;
        PhoneNumbers phones = new PhoneNumbers(settings.phoneRegions());
        this.checks = new ValueChecks(phones);
        this.embedded = new EmbeddedScanner(phones);
    }

    /** The tuning this instance was built with. */
    public ClassifierSettings settings() {
        return settings;
    }

    /** Metadata-only classification (no value sample). */
    public List<Finding> classify(ColumnFacts facts) {
        return classify(facts, null);
    }

    /**
     * @param sample raw values scanned in memory; {@code null} means
     *               metadata-only
     * @return findings scoring at or above {@code ClassifierSettings.minScore()},
     *         ranked best-first (score descending, then domain order)
     */
    public List<Finding> classify(ColumnFacts facts, ValueSample sample) {
        Map<Domain, NameEvidence.Evidence> names = NameEvidence.collect(facts, settings);
        // A null view marks metadata-only mode for every later step.
        SampleView view = sample == null ? null : SampleView.of(sample, settings);
        EnumMap<Domain, Finding> findings = new EnumMap<>(Domain.class);

        // Domains are visited in declaration order. Each one holds at most one finding in the
        // EnumMap.
        for (Domain domain : Domain.values()) {
            if (!domain.allows(facts.typeFamily())) {
                continue;
            }
            Finding finding = evaluate(domain, facts, names.get(domain), view);
            if (finding != null) {
                findings.put(domain, finding);
            }
        }

        // Requiring tested() > 0 keeps the rate division in addEmbedded from dividing by zero.
        if (view != null && TEXT_FAMILIES.contains(facts.typeFamily()) && view.tested() > 0) {
            addEmbedded(findings, facts, names, view);
        }

        // A birth date supersedes the generic date/timestamp findings.
        if (findings.containsKey(Domain.BIRTH_DATE)) {
            findings.remove(Domain.DATE_VALUE);
            findings.remove(Domain.TIMESTAMP_VALUE);
        }

        List<Finding> result = new ArrayList<>(findings.values());
        // Equal scores are ordered by domain ordinal, which keeps the ranking deterministic.
        result.sort(Comparator.comparingDouble(Finding::score).reversed()
                .thenComparing(f -> f.domain().ordinal()));
        // Callers get an unmodifiable list.
        return List.copyOf(result);
    }

    private Finding evaluate(Domain domain, ColumnFacts facts, NameEvidence.Evidence name,
                             SampleView view) {
        EnumSet<Reason> reasonsFor = EnumSet.noneOf(Reason.class);
        EnumSet<Reason> reasonsAgainst = EnumSet.noneOf(Reason.class);

        double nameWeight = 0;
        if (name != null) {
            nameWeight = name.weight();
            reasonsFor.addAll(name.reasons());
        }

        ValueChecks.DomainCheck check = checks.forDomain(domain);
        Long matched = null;
        Long tested = null;
        String variant = null;
        double score;

        if (view == null) {
            // Metadata-only mode: the name alone must carry the finding.
            if (name == null) {
                return null;
            }
            score = nameWeight;
        } else if (view.tested() == 0) {
            if (name == null) {
                return null;
            }
            score = nameWeight;
            reasonsAgainst.add(Reason.NO_VALUES);
        } else {
            if (name == null && check.strength() == ValueChecks.Strength.WEAK) {
                return null; // a weak pattern carries no evidence without a supporting name
            }
            Counts counts = count(check, view);
            long supporting;
            if (name == null) {
                // Without a name, only strong matches count, and they must reach
                // the check's value-only rate and distinct-value minimum.
                supporting = counts.strong;
                double rate = (double) supporting / view.tested();
                // One match suffices for STRONG checks; others need up to three.
                long requiredHits = check.strength() == ValueChecks.Strength.STRONG
                        ? 1 : Math.min(3, view.tested());
                boolean supported = supporting >= requiredHits
                        && rate >= check.valueOnlyRate()
                        && view.distinct >= check.minDistinct();
                if (!supported) {
                    return null;
                }
            } else {
                supporting = counts.strong + counts.weak;
                // More weak than strong matches: the values share the shape but
                // mostly lack the expected format.
                if (check.strength() != ValueChecks.Strength.WEAK
                        && counts.weak > counts.strong) {
                    reasonsAgainst.add(Reason.VALUES_UNFORMATTED);
                }
            }
            // This rate is recomputed from supporting, which counts weak matches too when a name
            // is present.
            double rate = (double) supporting / view.tested();
            // Fewer than 5 tested values scale the value evidence down: 2 values give 0.4, and 5
            // or more give 1.0.
            double sparseFactor = Math.min(1.0, view.tested() / 5.0);
            double valueScore = check.strength().factor * rate * sparseFactor;
            variant = counts.variant();
            if (supporting > 0) {
                boolean patternOnly = variant != null
                        && PATTERN_ONLY_VARIANTS.contains(variant);
                reasonsFor.add(patternOnly ? Reason.VALUE_PATTERN : check.reason());
            }

            // Name and value evidence are combined without letting either alone
            // reach 1.0.
            score = 1.0 - (1.0 - nameWeight) * (1.0 - valueScore);
            // A rate of 0.2 multiplies by 0.4. A rate of 0.1 or 0 multiplies by the 0.25 floor.
            if (rate < 0.5) {
                reasonsAgainst.add(Reason.VALUES_LOW_MATCH);
                score *= Math.max(LOW_MATCH_FLOOR, rate * 2.0);
            }
            // The > 0 guard stops a column with no matches and no checksum failures from being
            // flagged.
            if (counts.checksumFailed > 0 && counts.checksumFailed >= supporting) {
                reasonsAgainst.add(Reason.VALUES_CHECKSUM_FAILED);
            }
            if (view.tested() < 5) {
                reasonsAgainst.add(Reason.VALUES_SPARSE);
            }
            // An identifying column holding one constant value is likely a stub.
            if (view.constant && IDENTIFYING.contains(domain)) {
                reasonsAgainst.add(Reason.VALUES_CONSTANT);
                score *= 0.6;
            }
            // A small-integer sequence looks like a counter or ordinal.
            if (view.smallIntegerSequence) {
                reasonsAgainst.add(Reason.VALUES_SMALL_INTEGER_SEQUENCE);
                score *= 0.3;
            }
            // Boolean-like values are weighed down hard but kept reportable.
            if (view.booleanLike) {
                reasonsAgainst.add(Reason.VALUES_BOOLEAN_LIKE);
                score *= 0.1;
            }
            if (view.truncated) {
                reasonsAgainst.add(Reason.VALUES_TRUNCATED);
            }
            // matched and tested stay null unless values were actually tested.
            matched = supporting;
            tested = (long) view.tested();
        }
        // The qualifier penalty applies in every mode, including metadata-only.
        if (name != null && name.qualified()) {
            reasonsAgainst.add(Reason.NAME_QUALIFIER);
            score *= 0.35;
        }
        // This applies only to text columns with a declared length. A null charLength skips it.
        if (facts.charLength() != null && facts.charLength() < domain.minLength()
                && TEXT_FAMILIES.contains(facts.typeFamily())) {
            reasonsAgainst.add(Reason.LENGTH_TOO_SHORT);
            score *= 0.2;
        }

        // The result is null when the rounded score is below minScore.
        return finding(domain, variant, score, matched, tested, reasonsFor, reasonsAgainst);
    }

    private void addEmbedded(Map<Domain, Finding> findings, ColumnFacts facts,
                             Map<Domain, NameEvidence.Evidence> names, SampleView view) {
        for (Map.Entry<Domain, Long> entry : embedded.scan(view.values).entrySet()) {
            Domain domain = entry.getKey();
            if (!domain.allows(facts.typeFamily())) {
                continue;
            }
            Finding whole = findings.get(domain);
            long matched = entry.getValue();
            // The caller guarantees tested() > 0.
            double rate = (double) matched / view.tested();
            // Capped below a whole-value match: a value that contains an
            // identifier is weaker evidence.
            double score = Math.min(0.85, 0.35 + 0.5 * Math.sqrt(rate));
            NameEvidence.Evidence name = names.get(domain);
            score = 1.0 - (1.0 - (name == null ? 0 : name.weight())) * (1.0 - score);
            // A whole-value finding that scores at least as high is kept. Otherwise the embedded
            // finding replaces it.
            if (whole != null && whole.score() >= score) {
                continue;
            }
            EnumSet<Reason> reasonsFor = EnumSet.of(Reason.VALUE_EMBEDDED);
            if (domain == Domain.IBAN || domain == Domain.PAYMENT_CARD_NUMBER
                    || domain == Domain.NATIONAL_ID) {
                reasonsFor.add(Reason.VALUE_CHECKSUM);
            }
            if (name != null) {
                reasonsFor.addAll(name.reasons());
            }
            EnumSet<Reason> reasonsAgainst = EnumSet.noneOf(Reason.class);
            if (view.tested() < 5) {
                reasonsAgainst.add(Reason.VALUES_SPARSE);
            }
            if (view.truncated) {
                reasonsAgainst.add(Reason.VALUES_TRUNCATED);
            }
            // Embedded national-id findings always carry this variant.
            String variant = domain == Domain.NATIONAL_ID ? "CH_AHV" : null;
            Finding finding = finding(domain, variant, score, matched, (long) view.tested(),
                    reasonsFor, reasonsAgainst);
            // If the embedded finding falls below minScore, any existing whole-value finding
            // stays.
            if (finding != null) {
                findings.put(domain, finding);
            }
        }
    }

    private Finding finding(Domain domain, String variant, double score, Long matched,
                            Long tested, Set<Reason> reasonsFor, Set<Reason> reasonsAgainst) {
        // The score is clamped to 0..0.99 and then rounded to three decimals, e.g. 0.12345 becomes
        // 0.123. minScore is compared against the rounded value.
        double rounded = Math.round(Math.min(0.99, Math.max(0, score)) * 1000.0) / 1000.0;
        if (rounded < settings.minScore()) {
            return null;
        }
        // Reasons are copied in enum order, because EnumSet iterates that way.
        return new Finding(domain, variant, rounded, matched, tested,
                List.copyOf(reasonsFor), List.copyOf(reasonsAgainst));
    }

    /**
     * Values that neither match nor fail a checksum are counted nowhere. Variants are tallied only
     * for matches.
     */
    private static Counts count(ValueChecks.DomainCheck check, SampleView view) {
        Counts counts = new Counts();
        for (String value : view.values) {
            ValueChecks.Match match = check.test().apply(value);
            if (match.kind() == ValueChecks.Kind.CHECKSUM_FAILED) {
                counts.checksumFailed++;
            } else if (match.kind() == ValueChecks.Kind.MATCH) {
                if (match.weak()) {
                    counts.weak++;
                } else {
                    counts.strong++;
                }
                if (match.variant() != null) {
                    counts.variants.merge(match.variant(), 1L, Long::sum);
                }
            }
        }
        return counts;
    }

    /** Per-column counters; variants ordered by name for deterministic ties. */
    private static final class Counts {
        long strong;
        long weak;
        long checksumFailed;
        final Map<String, Long> variants = new TreeMap<>();

        /** The most frequent variant; ties fall to the lexicographically first. */
        String variant() {
            String best = null;
            long bestCount = 0;
            for (Map.Entry<String, Long> entry : variants.entrySet()) {
                if (entry.getValue() > bestCount) {
                    best = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            return best;
        }
    }
}
