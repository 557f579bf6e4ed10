/*
 * Turns an evidence tree of nested maps and lists into package files: a full HTML report, a short
 * HTML summary and a CSV file for each list section. SECTIONS fixes the order, titles and file
 * names, and at finds each section in the tree by its dotted path. Maps are flattened into dotted
 * keys by flatten. Lists of maps become tables whose columns are the union of every row's
 * flattened keys, built by header and filled per row by cells.
 */
package com.torneren.tdp.designer.core.evidence;

import com.torneren.tdp.shared.evidence.EvidenceCsv;
import com.torneren.tdp.shared.evidence.EvidenceHtml;
import com.torneren.tdp.shared.evidence.EvidencePackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class EvidenceRendering {
    /**
     * Most rows a report table shows for a list section; table still receives the CSV name and the
     * full row count.
     */
    public static final int HTML_ROWS = 500;

    private EvidenceRendering() { }

    /**
     * path is dot-separated and resolved through at; csv is the file name for the section's rows,
     * or null for sections shown only in HTML.
     */
    public record Section(String path, String title, String sentence, String csv) { }

    /**
     * Order here is the order of report headings and of CSV files. Two sections share
     * exceptions.csv, and files writes it only for the first of them whose value is a list.
     */
    public static final List<Section> SECTIONS = List.of(
            new Section("identification", "Identification",
                    "What this package is about and which product versions made it.", null),
            new Section("period", "Period", "The time span and the source the package covers.", null),
            new Section("run", "Run", "What the Provisioner executed and how it ended.", null),
            new Section("version", "Approved version",
                    "What was approved, by whom, under which policy, with its content hash.", null),
            new Section("sourceTarget", "Source and target", "Which databases the run read and wrote.", null),
            new Section("statusCounts", "Status of columns",
                    "Columns by status: protected, kept with approval, kept as not sensitive, owned by the engine, not copied.",
                    null),
            new Section("classCounts", "Protection classes",
                    "Copied columns by the class of their algorithm.", null),
            new Section("columns", "Columns",
                    "One row per column of a copied table: findings, classification, treatment, protection and status.",
                    "columns.csv"),
            new Section("measuredFindings", "Measured findings",
                    "Columns whose values stayed unchanged although their algorithm replaces, hashes or encrypts them.",
                    "measured-findings.csv"),
            new Section("exceptions.keptColumns", "Exceptions: kept sensitive columns",
                    "Every sensitive column copied unchanged, with its reason, signatory and review date.",
                    "exceptions.csv"),
            new Section("exceptions.hiddenSources", "Exceptions: hidden sources",
                    "Columns copied unmasked although a trigger or a session default fills them.",
                    "hidden-sources.csv"),
            new Section("exceptions.schemaWarnings", "Exceptions: confirmed schema warnings",
                    "Schema warnings a person confirmed for this run, with the person and reason.",
                    "warnings.csv"),
            new Section("scope.tables", "Scope", "Tables copied with source, selected and written rows.",
                    "scope.csv"),
            new Section("scope.notCopied", "Tables not copied", "Tables of the source that the plan leaves out.",
                    "not-copied.csv"),
            new Section("checks", "Checks", "Every run check with its expected and actual value.", "checks.csv"),
            new Section("links", "Links", "Rows followed per link and missing parents.", "links.csv"),
            new Section("keys", "Masking keys",
                    "Name, version and status of each masking key the run used. No key material.", "keys.csv"),
            new Section("access.valueReads", "Access to live values",
                    "Who read live values of this plan's columns, when and how many. No values.",
                    "value-reads.csv"),
            new Section("followUp", "Follow-up scan",
                    "The scan of the test database for sensitive values, when one ran.", null),
            new Section("followUp.possibleLeaks", "Possible leaks",
                    "Sensitive values found in the test database in columns that were kept or never classified.",
                    "possible-leaks.csv"),
            new Section("runs", "Runs", "Runs in the period with their result and their package.", "runs.csv"),
            new Section("versions", "Approved versions", "Versions approved in the period.", "versions.csv"),
            new Section("stops", "Controls that stopped something",
                    "Runs stopped by a check, refused targets, blocked approvals and denied requests.",
                    "stops.csv"),
            new Section("changes", "Changes between versions",
                    "What changed since the previous approved version, per column.", "changes.csv"),
            new Section("exceptionRegister", "Exception register",
                    "Kept sensitive columns of the source with reason, signatory and review date.",
                    "exceptions.csv"),
            new Section("scans", "Scans", "Scans of the source with scope, coverage and detector versions.",
                    "scans.csv"),
            new Section("auditEvents", "Audit events", "Security actions on the source.", "audit-events.csv"),
            new Section("packages", "Packages", "Evidence packages of the period with their ledger position.",
                    "packages.csv"),
            new Section("suggestedCombinations", "Suggested combinations",
                    "Columns of one table that may identify a person together, for the small-group check.",
                    "combinations.csv"),
            new Section("controls", "Control mapping",
                    "Report sections and the customer controls they support. The mapping states support, not compliance.",
                    "controls.csv"),
            new Section("limits", "Limits of the evidence", "What this package does not prove.", null));

    /**
     * A section gets a CSV only if it names one and its value is a list, even an empty one; the
     * two HTML files always come first.
     */
    public static List<EvidencePackage.File> files(Map<String, Object> tree, String title) {
        var files = new ArrayList<EvidencePackage.File>();
        // The writer builds the HTML only when it runs, from the tree as it is at that moment.
        files.add(new EvidencePackage.File("report.html",
                out -> out.write(report(tree, title).bytes())));
        files.add(new EvidencePackage.File("summary.html",
                out -> out.write(summary(tree, title).bytes())));
        var included = new HashSet<String>();
        for (var section : SECTIONS) {
            // The add is tested last, so a file name is claimed only by a section that really has
            // a list; with exceptions.keptColumns missing, the exceptionRegister rows fill
            // exceptions.csv instead.
            if (section.csv() == null || !(at(tree, section.path()) instanceof List<?> rows)
                    || !included.add(section.csv())) {
                continue;
            }
            files.add(EvidencePackage.File.text(section.csv(), out -> {
                var columns = header(rows);
                // An empty list yields no columns, so the file still gets a single value column
                // and no data rows.
                var header = columns.isEmpty() ? List.of("value") : columns;
                // Rows are flattened one at a time as the writer iterates; cells gives null where
                // a row lacks a column and turns nested lists into one text cell.
                EvidenceCsv.write(out, header, () -> rows.stream().map(row -> cells(row, header)).iterator());
            }));
        }
        return List.copyOf(files);
    }

    /**
     * at returns null both for a missing path and for a stored null, and either case leaves the
     * section out of the report.
     */
    static EvidenceHtml report(Map<String, Object> tree, String title) {
        var html = EvidenceHtml.titled(title);
        html.paragraph("This report shows the content of evidence.json. The manifest and its signature make "
                + "changes visible; README.txt says how to check them.");
        for (var section : SECTIONS) {
            var value = at(tree, section.path());
            if (value == null) {
                continue;
            }
            html.heading(section.title());
            html.note(section.sentence());
            render(html, value, section.csv());
        }
        return html;
    }

    /**
     * Shows the first facts of four map sections, the two count maps, 20-row previews of five list
     * sections and the checks that did not pass, then the fixed limits.
     */
    static EvidenceHtml summary(Map<String, Object> tree, String title) {
        var html = EvidenceHtml.titled(title + ": summary");
        for (var path : List.of("identification", "version", "run", "period")) {
            if (!(at(tree, path) instanceof Map<?, ?> object)) {
                continue;
            }
            var facts = new LinkedHashMap<String, Object>();
            // List fields here become a ListMarker holding their joined text, where render would
            // drop them.
            flatten("", object, (key, value) -> facts.put(key, reportValue(value)));
            // The summary shows only the first twelve facts of each section.
            var brief = new LinkedHashMap<String, Object>();
            // Twelve is counted in flattened iteration order, so the map's own order decides which
            // facts remain.
            facts.forEach((key, value) -> {
                if (brief.size() < 12) {
                    brief.put(key, value);
                }
            });
            html.heading(section(path).title());
            html.facts(brief);
        }
        for (var path : List.of("statusCounts", "classCounts")) {
            if (at(tree, path) instanceof Map<?, ?> object) {
                html.heading(section(path).title());
                render(html, object, null);
            }
        }
        for (var path : List.of("exceptions.keptColumns", "exceptionRegister", "measuredFindings", "stops",
                "followUp.possibleLeaks")) {
            if (at(tree, path) instanceof List<?> rows) {
                // The heading shows the full row count even though preview lists at most 20 rows.
                html.heading(section(path).title() + " (" + rows.size() + ")");
                preview(html, rows, 20, section(path).csv());
            }
        }
        if (at(tree, "checks") instanceof List<?> checks) {
            // A row counts as failed when it is not a map or its status is anything but the exact
            // string PASSED, a missing status included. Example: statuses PASSED, FAILED and none
            // give 2 of 3.
            var failed = checks.stream()
                    .filter(value -> !(value instanceof Map<?, ?> check) || !"PASSED".equals(check.get("status")))
                    .toList();
            html.heading("Checks that did not pass (" + failed.size() + " of " + checks.size() + ")");
            preview(html, failed, 20, "checks.csv");
        }
        html.heading("Limits of the evidence");
        html.items(EvidencePackage.limits());
        return html;
    }

    /**
     * Matches the path exactly and throws NoSuchElementException for an unknown one, so every path
     * that summary uses must exist in SECTIONS.
     */
    private static Section section(String path) {
        return SECTIONS.stream().filter(section -> section.path().equals(path)).findFirst().orElseThrow();
    }

    /**
     * A map becomes one fact list, a list holding any map becomes a table capped at HTML_ROWS, a
     * list of scalars becomes bullet items, and any other value a paragraph.
     */
    private static void render(EvidenceHtml html, Object value, String csv) {
        if (value instanceof Map<?, ?> object) {
            var facts = new LinkedHashMap<String, Object>();
            flatten("", object, (key, field) -> {
                // List fields are left out of the facts; the remove also drops an earlier fact
                // with the same dotted name, as when a key a.b sits beside a nested a holding b.
                if (field instanceof List) {
                    facts.remove(key);
                    return;
                }
                facts.put(key, field);
            });
            html.facts(facts);
            return;
        }
        if (value instanceof List<?> rows) {
            // An empty list still goes to preview so a table with zero rows appears; a single map
            // among scalars turns the whole list into a table, with the scalars in a value column.
            if (rows.isEmpty() || rows.stream().anyMatch(row -> row instanceof Map)) {
                preview(html, rows, HTML_ROWS, csv);
                return;
            }
            html.items(rows.stream().map(String::valueOf).toList());
            return;
        }
        html.paragraph(String.valueOf(value));
    }

    /**
     * Columns come from every row, not only the shown ones, so a key that appears only past the
     * limit still gets a column.
     */
    private static void preview(EvidenceHtml html, List<?> rows, int limit, String csv) {
        var header = header(rows);
        var body = rows.stream().limit(limit).map(row -> cells(row, header)).toList();
        html.table(header, body, csv, rows.size());
    }

    /**
     * Returns the row's values in header order, null for columns it lacks. Example: row {id:1,
     * tags:[a, b]} under header [id, tags, value] gives [1, "a; b", null].
     */
    private static List<Object> cells(Object row, List<String> header) {
        var object = new LinkedHashMap<String, Object>();
        if (row instanceof Map<?, ?> map) {
            flatten("", map, (key, value) -> object.put(key, value instanceof List<?> nested ? text(nested) : value));
        } else {
            object.put("value", row);
        }
        return header.stream().map(object::get).toList();
    }

    /**
     * Keys are kept in first-seen order, and value is added once if any row is not a map.
     */
    private static List<String> header(List<?> rows) {
        var header = new LinkedHashSet<String>();
        for (var row : rows) {
            if (row instanceof Map<?, ?> object) {
                flatten("", object, (key, value) -> header.add(key));
            } else {
                header.add("value");
            }
        }
        return List.copyOf(header);
    }

    /**
     * Carries a list's joined text among the summary facts, distinct from a plain string value.
     */
    private record ListMarker(String text) { }

    private static Object reportValue(Object value) {
        return value instanceof List<?> list ? new ListMarker(text(list)) : value;
    }

    /**
     * Walks the map depth first in its iteration order, joining keys with dots; nested maps are
     * entered, while lists, nulls and scalars reach the consumer unchanged, and an empty nested
     * map yields nothing. Example: {target:{db:"x"}, rows:3} gives target.db=x and rows=3.
     */
    private static void flatten(String prefix, Map<?, ?> object, BiConsumer<String, Object> field) {
        object.forEach((key, value) -> {
            var name = prefix.isEmpty() ? key.toString() : prefix + "." + key;
            if (value instanceof Map<?, ?> nested) {
                flatten(name, nested, field);
            } else {
                field.accept(name, value);
            }
        });
    }

    /**
     * Items are joined with "; ". A map item gives its non-null scalar fields joined by spaces,
     * without key names and without nested maps or lists. Example: [{name:"a", n:1}, "x"] gives "a
     * 1; x".
     */
    private static String text(List<?> values) {
        var parts = new ArrayList<String>();
        for (var value : values) {
            if (value instanceof Map<?, ?> object) {
                var fields = new ArrayList<String>();
                object.forEach((key, field) -> {
                    if (field != null && !(field instanceof Map) && !(field instanceof List)) {
                        fields.add(String.valueOf(field));
                    }
                });
                parts.add(String.join(" ", fields));
            } else {
                parts.add(String.valueOf(value));
            }
        }
        return String.join("; ", parts);
    }

    /**
     * Each dot-separated part is one map lookup. Example: exceptions.keptColumns reads
     * tree.get("exceptions").get("keptColumns"), and gives null if exceptions is missing or not a
     * map.
     */
    static Object at(Map<String, Object> root, String path) {
        Object current = root;
        for (var part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> object)) {
                return null;
            }
            current = object.get(part);
        }
        return current;
    }
}
