package com.torneren.tdp.shared.evidence;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The CSV files of a package (RFC 4180): comma separated, CRLF line ends,
 * a field in double quotes when it holds a comma, a quote or a line break.
 * A null cell is empty.
 */
public final class EvidenceCsv {

    private EvidenceCsv() { }

    /** Writes the header line and one line per row; the writer is left open. */
    public static void write(Writer out, List<String> header, Iterable<List<Object>> rows) throws IOException {
        line(out, header);
        for (List<?> row : rows) {
            line(out, row);
        }
        out.flush();
    }

    private static void line(Writer out, List<?> cells) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                out.write(',');
            }
            out.write(field(cells.get(i)));
        }
        out.write("\r\n");
    }

    private static String field(Object cell) {
        String text = cell == null ? "" : EvidenceHtml.text(cell);
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}
