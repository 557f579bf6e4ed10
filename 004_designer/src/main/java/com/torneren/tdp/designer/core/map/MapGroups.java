package com.torneren.tdp.designer.core.map;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public final class MapGroups {
    private MapGroups() { }
    /** The four deterministic groupings users can request. */
    public enum Grouping { LINKS, SCHEMA, PREFIX, COMMENTS }
    /** A suggested group: the stable key lets the repository recognise the same grouping. */
    public record Group(String key, String name, List<UUID> tables) {
        /**
         * Sorted tables make equal groupings compare equal regardless of input order.
         */
        public Group { tables = tables.stream().sorted().toList(); } }
    /** Uses only structural input already visible in the map: nodes, links, schemas and comments. */
    public static List<Group> suggest(MapGraph graph, Grouping grouping) {
        if (grouping == Grouping.LINKS) return bounded(LinkCommunities.groups(graph));
        var groups = new TreeMap<String, List<UUID>>();
        var names = new TreeMap<String, String>();
        // Tables are visited in id order, so the display name of a key comes from its smallest
        // table id when raw texts differ only in case.
        for (var table : graph.tables().stream().sorted(Comparator.comparing(MapGraph.Table::id)).toList()) {
            var raw = switch (grouping) {
                case SCHEMA -> table.schema();
                case PREFIX -> prefix(table.name());
                case COMMENTS -> heading(table.comment());
                // Only reachable for a future constant, since LINKS returns above.
                default -> throw new IllegalArgumentException("Unknown grouping");
            };
            // Schema keys are globally unique. Prefix and comment keys are local to one schema.
            var key = grouping == Grouping.SCHEMA ? "schema:" + table.schemaId()
                    : grouping.name().toLowerCase(Locale.ROOT) + ":" + table.schemaId() + ":"
                            + raw.toLowerCase(Locale.ROOT);
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(table.id());
            names.putIfAbsent(key, raw);
        }
        return bounded(groups.entrySet().stream()
                .map(entry -> new Group(entry.getKey(), names.get(entry.getKey()), entry.getValue())).toList());
    }
    /**
     * The separator is kept: "order_item" gives "ORDER_", "t1data" gives "T1", and "Orders" has no
     * match.
     */
    private static final Pattern PREFIX = Pattern.compile("^([\\p{L}]+[0-9]*[_.$-]|[\\p{L}][0-9])");
    private static final Pattern HEADING = Pattern.compile("(?iu)^(?:@group\\s+|\\[)([^\\]\\r\\n:]{1,80})");
    /** Leading letters and digits up to a separator, or one letter followed by a digit, in upper case. */
    static String prefix(String name) {
        // NFKC first, so compatibility forms such as fullwidth letters match the ASCII pattern.
        var matcher = PREFIX.matcher(Normalizer.normalize(name, Normalizer.Form.NFKC));
        if (!matcher.find()) return "Other names";
        return excerpt(matcher.group(1).toUpperCase(Locale.ROOT), 80);
    }
    static String heading(String comment) {
        if (comment == null || comment.isBlank()) return "Without comment";
        var text = Normalizer.normalize(comment, Normalizer.Form.NFKC).strip();
        var explicit = HEADING.matcher(text);
        if (explicit.find()) return excerpt(explicit.group(1).strip(), 80);
        // Fallback order is the first sentence or line, then the text before a colon within 80
        // characters, then three words. "Customer data: names" gives "Customer data", and "Stores
        // the orders of clients." gives "Stores the orders".
        var first = text.split("[\\r\\n.!?]", 2)[0].strip();
        int colon = first.indexOf(':');
        if (colon > 0 && colon <= 80) return first.substring(0, colon).strip();
        var words = first.split("\\s+");
        return excerpt(String.join(" ", Arrays.copyOf(words, Math.min(3, words.length))), 80);
    }
    /**
     * Counts code points, so a surrogate pair is never split.
     */
    private static String excerpt(String value, int limit) {
        return value.codePointCount(0, value.length()) <= limit ? value
                : value.substring(0, value.offsetByCodePoints(0, limit));
    }
    private static List<Group> bounded(List<Group> groups) {
        // At most 128 groups: the 127 largest stay and the rest merge into one group.
        if (groups.size() <= 128) return groups;
        // Ties in size are broken by key, so the same input always keeps the same 127.
        var ordered = groups.stream().sorted(Comparator.comparingInt((Group group) -> -group.tables().size())
                .thenComparing(Group::key)).toList();
        var kept = new ArrayList<Group>(ordered.subList(0, 127));
        kept.add(new Group("other", "Other groups", ordered.subList(127, ordered.size()).stream()
                .flatMap(group -> group.tables().stream()).toList()));
        return kept.stream().sorted(Comparator.comparing(Group::key)).toList();
    }
}
