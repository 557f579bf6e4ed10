/*
 * Four pure analyses run over plan content maps and evidence columns. The first diffs two plan
 * contents, the second groups quasi-identifier columns into combinations, the third parses a
 * control mapping CSV, and the fourth correlates test findings with the evidence columns. Sorted
 * maps and sets, plus explicit sorts, fix the output order, so equal inputs always give equal
 * output. The combination analysis reuses ColumnEvidence.WITHOUT_PROTECTION_CLASS to drop columns.
 * The control mapping checks each section against the paths in EvidenceRendering.SECTIONS.
 */
package com.torneren.tdp.designer.core.evidence;

import com.torneren.tdp.shared.json.CanonicalJson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The pure cores of the evidence analyses: the version diff, the combination
 * groups, the control mapping parse, and the possible-leak correlation.
 * Deterministic — equal inputs give equal output order.
 */
public final class EvidenceAnalysis {

    /**
     * Static functions only, so the class is never instantiated.
     */
    private EvidenceAnalysis() {
    }

    /** The table modes that copy rows. */
    public static final Set<String> COPYING_MODES = Set.of("ROOT", "REACHED", "ALL_ROWS");

    /** Content diffs of two plan contents, names resolved through {@code names}. */
    public static List<EvidenceRecords.ColumnChange> changes(
            Map<String, Object> before,
            Map<String, Object> after,
            java.util.function.Function<UUID, String> names) {
        // Changes are emitted table by table in sorted id order. Within a table, the table-level
        // changes come before the column changes, and the column changes are in sorted column id
        // order.
        var changes = new ArrayList<EvidenceRecords.ColumnChange>();
        var left = tables(before);
        var right = tables(after);
        // The union of both sides' table ids, sorted as strings, so the order of the content lists
        // does not affect the output.
        var ids = new java.util.TreeSet<String>();
        ids.addAll(left.keySet());
        ids.addAll(right.keySet());
        for (var id : ids) {
            var table = name(names, id);
            var l = left.get(id);
            var r = right.get(id);
            // An added or removed table reports only its mode; its columns are not listed one by
            // one, because continue skips the column comparison.
            if (l == null) {
                changes.add(new EvidenceRecords.ColumnChange(
                        table, null, "TABLE_ADDED", null, text(r.get("mode"))));
                continue;
            }
            if (r == null) {
                changes.add(new EvidenceRecords.ColumnChange(
                        table, null, "TABLE_REMOVED", text(l.get("mode")), null));
                continue;
            }
            // The mode is compared as the raw object, not in canonical form.
            if (!Objects.equals(l.get("mode"), r.get("mode"))) {
                changes.add(new EvidenceRecords.ColumnChange(
                        table, null, "MODE_CHANGED", text(l.get("mode")), text(r.get("mode"))));
            }
            // The selector and exclusions are compared in canonical JSON form and reported as
            // short hashes, not as their contents.
            if (!same(l.get("selector"), r.get("selector"))) {
                changes.add(new EvidenceRecords.ColumnChange(
                        table, null, "SELECTOR_CHANGED", hash(l.get("selector")), hash(r.get("selector"))));
            }
            if (!same(l.get("exclusions"), r.get("exclusions"))) {
                changes.add(new EvidenceRecords.ColumnChange(
                        table, null, "EXCLUSIONS_CHANGED", hash(l.get("exclusions")), hash(r.get("exclusions"))));
            }
            // Both sides' columns keyed by columnId, then walked as a sorted union just like the
            // tables.
            var lc = columns(l);
            var rc = columns(r);
            var cols = new java.util.TreeSet<String>();
            cols.addAll(lc.keySet());
            cols.addAll(rc.keySet());
            for (var c : cols) {
                var column = name(names, c);
                var a = lc.get(c);
                var b = rc.get(c);
                if (a == null) {
                    changes.add(new EvidenceRecords.ColumnChange(
                            table, column, "RULE_ADDED", null, rule(b)));
                    continue;
                }
                if (b == null) {
                    changes.add(new EvidenceRecords.ColumnChange(
                            table, column, "RULE_REMOVED", rule(a), null));
                    continue;
                }
                // A column that loses its algorithm map shows as a change from, say, "X/1" to "–".
                if (!rule(a).equals(rule(b))) {
                    changes.add(new EvidenceRecords.ColumnChange(
                            table, column, "RULE_CHANGED", rule(a), rule(b)));
                }
                // The parameters are compared canonically but reported without before and after
                // values, so their contents stay out of the report.
                if (!same(a.get("algorithm") instanceof Map<?, ?> x ? x.get("parameters") : null,
                        b.get("algorithm") instanceof Map<?, ?> y ? y.get("parameters") : null)) {
                    changes.add(new EvidenceRecords.ColumnChange(
                            table, column, "PARAMETERS_CHANGED", null, null));
                }
                // The values are compared as text, so the integer 1 and the string "1" count as
                // equal.
                if (!Objects.equals(text(a.get("targetType")), text(b.get("targetType")))) {
                    changes.add(new EvidenceRecords.ColumnChange(
                            table, column, "TARGET_TYPE_CHANGED",
                            text(a.get("targetType")), text(b.get("targetType"))));
                }
            }
        }
        return changes;
    }

    /**
     * A null content, or one without a "tables" list, gives an empty map, so a null before makes
     * every table in after TABLE_ADDED. Entries that are not maps are skipped. With a duplicate
     * tableId the later entry wins, and a missing tableId becomes the key "null".
     */
    private static Map<String, Map<String, Object>> tables(Map<String, Object> content) {
        var out = new TreeMap<String, Map<String, Object>>();
        if (content != null && content.get("tables") instanceof List<?> list) {
            for (var o : list) {
                if (o instanceof Map<?, ?> t) {
                    out.put(String.valueOf(t.get("tableId")), (Map<String, Object>) t);
                }
            }
        }
        return out;
    }

    /**
     * Uses the same rules as tables, keyed by columnId.
     */
    private static Map<String, Map<String, Object>> columns(Map<String, Object> table) {
        var out = new TreeMap<String, Map<String, Object>>();
        if (table.get("columns") instanceof List<?> list) {
            for (var o : list) {
                if (o instanceof Map<?, ?> c) {
                    out.put(String.valueOf(c.get("columnId")), (Map<String, Object>) c);
                }
            }
        }
        return out;
    }

    /**
     * For example, {code: C, version: 2, consistencyKey: k} gives "C/2 key k", and without a key
     * it gives "C/2".
     */
    private static String rule(Map<String, Object> column) {
        if (column.get("algorithm") instanceof Map<?, ?> a) {
            return a.get("code") + "/" + a.get("version")
                    + (a.get("consistencyKey") == null ? "" : " key " + a.get("consistencyKey"));
        }
        return "–";
    }

    /**
     * Two nulls are equal and one null is a difference; otherwise the values are equal when
     * CanonicalJson renders them to the same text.
     */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return CanonicalJson.text(a).equals(CanonicalJson.text(b));
    }

    /**
     * Keeps "sha256:" plus the first 12 characters of the digest, enough to tell versions apart in
     * a report.
     */
    private static String hash(Object value) {
        return value == null ? null : "sha256:" + CanonicalJson.sha256(value).substring(0, 12);
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * A name that cannot be resolved shows the raw id. This covers both a non-UUID id, such as
     * "null", for which UUID.fromString throws, and a resolver that returns null.
     */
    private static String name(
            java.util.function.Function<UUID, String> names, String id) {
        try {
            var n = names.apply(UUID.fromString(id));
            return n == null ? id : n;
        } catch (IllegalArgumentException e) {
            return id;
        }
    }

    /** The quasi-identifier classes: a heuristic check list, not a
     *  statistical measure. */
    public static final Set<String> QUASI_IDENTIFIERS = Set.of(
            "birth_date", "postal_code", "gender", "city", "age", "country_code",
            "nationality", "marital_status", "occupation", "geo_coordinate");

    /** Quasi-identifier column combinations per table. Columns not copied,
     *  engine-filled, removed or replaced are left out; a table needs at
     *  least two quasi-identifier columns. */
    public static List<EvidenceRecords.Combination> combinations(
            List<EvidenceRecords.Column> columns, Set<Set<UUID>> configured) {
        // Groups the columns by "schema.table", sorted, so the combinations come out in table
        // order.
        var byTable = new TreeMap<String, List<EvidenceRecords.Column>>();
        for (var c : columns) {
            // Because && binds tighter than ||, a column is skipped when its status is NOT_COPIED
            // or ENGINE, or when its protection class is REMOVED or REPLACED. A column with no
            // protection record is kept.
            if (ColumnEvidence.WITHOUT_PROTECTION_CLASS.contains(c.status())
                    || c.protection() != null
                    && java.util.Set.of("REMOVED", "REPLACED")
                            .contains(c.protection().protectionClass())) {
                continue;
            }
            if (!quasi(c).isEmpty()) {
                byTable.computeIfAbsent(c.schema() + "." + c.table(), k -> new ArrayList<>()).add(c);
            }
        }
        var out = new ArrayList<EvidenceRecords.Combination>();
        byTable.forEach((table, list) -> {
            // A table with a single quasi-identifier column forms no combination.
            if (list.size() < 2) {
                return;
            }
            // Sorted by column name so the column list is stable.
            list.sort(java.util.Comparator.comparing(EvidenceRecords.Column::column));
            var ids = new HashSet<UUID>();
            var types = new TreeSet<String>();
            list.forEach(c -> {
                ids.add(c.columnId());
                types.addAll(quasi(c));
            });
            // configured is true only when the set of column ids equals a configured set exactly,
            // so a configured subset of these columns does not match.
            out.add(new EvidenceRecords.Combination(
                    table, list.stream().map(EvidenceRecords.Column::column).toList(),
                    List.copyOf(types), configured.contains(ids)));
        });
        return out;
    }

    /**
     * Gathers the classes from finding types that match exactly and from the classification's
     * semantic type, matched by suffix.
     */
    private static Set<String> quasi(EvidenceRecords.Column c) {
        var types = new TreeSet<String>();
        if (c.findings() != null) {
            for (var f : c.findings()) {
                if (QUASI_IDENTIFIERS.contains(f.type())) {
                    types.add(f.type());
                }
            }
        }
        if (c.classification() != null && c.classification().semanticType() != null) {
            var type = c.classification().semanticType().toLowerCase(Locale.ROOT);
            for (var q : QUASI_IDENTIFIERS) {
                if (matchesQuasi(type, q)) {
                    types.add(q);
                }
            }
        }
        return types;
    }

    /** Subtypes count as their quasi-identifier class:
     *  {@code contact.postal_code} is the class {@code postal_code}. */
    public static boolean isQuasiClassification(String semanticType) {
        // The semantic type is lowercased with Locale.ROOT before matching, so the result does not
        // depend on the default locale.
        var type = semanticType.toLowerCase(Locale.ROOT);
        return QUASI_IDENTIFIERS.stream().anyMatch(q -> matchesQuasi(type, q));
    }

    /**
     * "home_city" matches city through the "_city" suffix, and "contact.postal_code" matches
     * postal_code. "ethnicity" does not match city, because it has no separator before the suffix.
     */
    private static boolean matchesQuasi(String type, String domain) {
        return type.equals(domain)
                || type.endsWith("." + domain)
                || type.endsWith("_" + domain);
    }

    /** The optional control mapping: a header-first CSV with the
     *  columns {@code section,framework,control,note}; line numbers name
     *  every rejected line. */
    public static List<EvidenceRecords.Control> controls(String csv) {
        // A missing or blank mapping means no controls, not an error.
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        // The valid section values are the section paths of EvidenceRendering.SECTIONS.
        var known = new TreeSet<String>();
        EvidenceRendering.SECTIONS.forEach(s -> known.add(s.path()));
        var out = new ArrayList<EvidenceRecords.Control>();
        try (var reader = new java.io.BufferedReader(new java.io.StringReader(csv))) {
            String line;
            int number = 0;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                // Blank and comment lines are counted too, so the numbers in the error messages
                // are the file's physical line numbers.
                number++;
                // Blank lines and lines starting with # are skipped everywhere, including before
                // the header.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                var cells = cells(line);
                // The first remaining line must read exactly section,framework,control,note after
                // stripping and unquoting, and it is case-sensitive.
                if (header) {
                    if (!cells.equals(List.of("section", "framework", "control", "note"))) {
                        throw new IllegalArgumentException(
                                "The control mapping needs the header section,framework,control,note");
                    }
                    header = false;
                    continue;
                }
                // Needs exactly four cells, so a line like "a,b,c" is rejected with its line
                // number.
                if (cells.size() != 4) {
                    throw new IllegalArgumentException(
                            "Line " + number + " of the control mapping needs four cells");
                }
                if (!known.contains(cells.get(0))) {
                    throw new IllegalArgumentException(
                            "Line " + number + " names an unknown section " + cells.get(0));
                }
                // An empty note cell is stored as null.
                out.add(new EvidenceRecords.Control(
                        cells.get(0), cells.get(1), cells.get(2),
                        cells.get(3).isEmpty() ? null : cells.get(3)));
            }
        } catch (java.io.IOException e) {
            // The checked IOException from reading or closing is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out;
    }

    /**
     * Splits on commas outside quotes. A doubled quote inside quotes is one literal quote, so
     * a,"b,""c""",d gives [a, b,"c", d]. An unclosed quote takes the rest of the line into the
     * last cell. Each cell is stripped, including whitespace that was inside quotes.
     */
    private static List<String> cells(String line) {
        var cells = new ArrayList<String>();
        var sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cells.add(sb.toString().strip());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last cell is always added, so "a," gives two cells, the second one empty.
        cells.add(sb.toString().strip());
        return cells;
    }

    /** A test finding summary; table and column carry the test tool's
     *  own naming. */
    public record TestFinding(
            String table, String column, String type, double score, UUID scanId) {
    }

    /**
     * Correlation of test findings to the evidence columns: a finding
     * correlates by table and column name (the target names where set),
     * and only kept columns or unclassified engine columns qualify.
     */
    public static List<EvidenceRecords.PossibleLeak> possibleLeaks(
            List<EvidenceRecords.Column> columns, List<TestFinding> findings) {
        // Keyed by the target names where they are set, falling back to the source names. On a
        // duplicate key, putIfAbsent keeps the first column in input order.
        var byName = new LinkedHashMap<String, EvidenceRecords.Column>();
        for (var c : columns) {
            byName.putIfAbsent(key(
                    c.targetTable() == null ? c.table() : c.targetTable(),
                    c.targetColumn() == null ? c.column() : c.targetColumn()), c);
        }
        var out = new ArrayList<EvidenceRecords.PossibleLeak>();
        for (var f : findings) {
            // The finding is normalised the same way, so schema prefixes and letter case do not
            // stop a match.
            var c = byName.get(key(f.table(), f.column()));
            if (c == null) {
                continue;
            }
            boolean kept = c.status().equals(EvidenceRecords.KEPT_WITH_APPROVAL)
                    || c.status().equals(EvidenceRecords.KEPT_NOT_SENSITIVE);
            boolean unclassified = c.classification() == null
                    && (c.findings() == null || c.findings().isEmpty());
            // Because && binds tighter than ||, a finding counts when the column keeps real
            // values, or when it is engine-filled and has neither a classification nor findings.
            if (kept || unclassified && c.status().equals(EvidenceRecords.ENGINE)) {
                out.add(new EvidenceRecords.PossibleLeak(
                        c.schema() + "." + c.table(), c.column(), c.status(),
                        f.type(), score(f.score()), f.scanId()));
            }
        }
        return out;
    }

    /**
     * Drops everything up to the last dot, lowercases, and joins with a NUL character. For
     * example, ("Sales.Customer", "Email") gives "customer", NUL, "email". A null part counts as
     * empty.
     */
    private static String key(String table, String column) {
        var t = table == null ? "" : table;
        int dot = t.lastIndexOf('.');
        if (dot >= 0) {
            t = t.substring(dot + 1);
        }
        return t.toLowerCase(Locale.ROOT) + "\0" + (column == null ? "" : column.toLowerCase(Locale.ROOT));
    }

    /** The score rounded deterministically to three decimals. */
    public static String score(double score) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 0.5 gives "0.500"
        // and 0.12345 gives "0.123", never in exponent form.
        return BigDecimal.valueOf(score).setScale(3, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
