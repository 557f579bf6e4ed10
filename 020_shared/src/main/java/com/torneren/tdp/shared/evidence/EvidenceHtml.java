package com.torneren.tdp.shared.evidence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A self-contained HTML page of a package, written for people: no scripts
 * and no outside resources, so it opens from the extracted ZIP. All text is
 * escaped.
 */
public final class EvidenceHtml {

    private static final String STYLE = "body{font-family:sans-serif;margin:2em;max-width:72em}"
            + "table{border-collapse:collapse;margin:.5em 0}th,td{border:1px solid #bbb;padding:.2em .5em;"
            + "text-align:left;vertical-align:top}th{background:#eee}.note{color:#555}";

    private final String title;
    private final StringBuilder body = new StringBuilder();

    private EvidenceHtml(String title) {
        this.title = title;
    }

    public static EvidenceHtml titled(String title) {
        return new EvidenceHtml(title);
    }

    public void heading(String text) {
        body.append("<h2>").append(escape(text)).append("</h2>\n");
    }

    public void paragraph(String text) {
        body.append("<p>").append(escape(text)).append("</p>\n");
    }

    /** A paragraph that explains rather than shows content. */
    public void note(String text) {
        body.append("<p class=\"note\">").append(escape(text)).append("</p>\n");
    }

    /** A two-column table of names and values, in the map's order. */
    public void facts(Map<String, ?> facts) {
        body.append("<table class=\"facts\">\n");
        facts.forEach((name, value) -> body.append("<tr><th>").append(escape(name)).append("</th><td>")
                .append(escape(text(value))).append("</td></tr>\n"));
        body.append("</table>\n");
    }

    public void items(List<String> items) {
        body.append("<ul>\n");
        items.forEach(item -> body.append("<li>").append(escape(item)).append("</li>\n"));
        body.append("</ul>\n");
    }

    /**
     * A table of the given rows. When {@code total} is larger than the rows
     * shown, the page says so and points to the CSV file that holds them all.
     */
    public void table(List<String> header, List<? extends List<?>> rows, String csvName, int total) {
        body.append("<table>\n<tr>");
        header.forEach(name -> body.append("<th>").append(escape(name)).append("</th>"));
        body.append("</tr>\n");
        for (List<?> row : rows) {
            body.append("<tr>");
            row.forEach(cell -> body.append("<td>").append(escape(text(cell))).append("</td>"));
            body.append("</tr>\n");
        }
        body.append("</table>\n");
        String link = csvName == null ? "" : " All rows: <a href=\"" + escape(csvName) + "\">" + escape(csvName) + "</a>.";
        if (total > rows.size()) {
            body.append("<p class=\"note\">").append(rows.size()).append(" of ").append(total).append(" rows shown.")
                    .append(link).append("</p>\n");
        } else if (total == 0) {
            body.append("<p class=\"note\">No rows.</p>\n");
        } else if (!link.isEmpty()) {
            body.append("<p class=\"note\">").append(link.strip()).append("</p>\n");
        }
    }

    /** The page as UTF-8. */
    public byte[] bytes() {
        String page = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>"
                + escape(title) + "</title>\n<style>" + STYLE + "</style>\n</head>\n<body>\n<h1>" + escape(title)
                + "</h1>\n" + body + "</body>\n</html>\n";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The text of a value: null is empty, a list joins its items with "; ",
     * and a map or record joins its values with a space.
     */
    static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Record record) {
            return text(EvidenceTree.of(record));
        }
        if (value instanceof Map<?, ?> map) {
            List<String> parts = new ArrayList<>();
            map.values().forEach(part -> parts.add(text(part)));
            return String.join(" ", parts);
        }
        if (value instanceof List<?> list) {
            return String.join("; ", list.stream().map(EvidenceHtml::text).toList());
        }
        return String.valueOf(value);
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
