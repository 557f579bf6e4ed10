/*
 * Turns caller-supplied audit details into a bounded map of plain values, and builds or checks the
 * actor strings stored with audit events. sanitize recurses through map, value and list, which
 * share the entry, depth and text limits declared below. user and service build prefixed actors
 * from any input, while actor only accepts strings already in that form or the system actor, so
 * both sides rely on the same allowed name characters.
 */
package com.torneren.tdp.indexer.store;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** Sanitizes supplied details and validates server-built actor strings. */
public final class AuditDetails {

    static final int MAX_TEXT = 200;
    static final int MAX_KEY = 64;
    static final int MAX_ENTRIES = 50;
    static final int MAX_DEPTH = 3;
    static final String SYSTEM = "system";

    /**
     * A key is dropped when this matches anywhere in it, ignoring case, e.g. "dbPassword",
     * "api_token" or "keyFile".
     */
    private static final Pattern SECRET_KEY =
            Pattern.compile("(?i).*(pass|secret|token|credential|key_?file).*");
    /**
     * Each control character, such as a newline or tab, becomes one space.
     */
    private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");
    /**
     * Same character set and 100-character cap that name() produces, so every actor built by user
     * or service passes actor().
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._@\\-]{1,100}");

    private AuditDetails() { }

    /**
     * A null map yields an immutable empty map, and the top level counts as depth 1.
     */
    public static Map<String, Object> sanitize(Map<String, ?> details) {
        return details == null ? Map.of() : map(details, 1);
    }

    private static Map<String, Object> map(Map<?, ?> source, int depth) {
        var result = new LinkedHashMap<String, Object>();
        for (var entry : source.entrySet()) {
            // Only kept entries count toward the cap, so a map of 80 entries with 40 null values
            // keeps all 40 non-null ones.
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            var key = text(entry.getKey().toString(), MAX_KEY);
            if (SECRET_KEY.matcher(key).matches()) {
                continue;
            }
            // A null result means a container nested too deep, and the key is then left out.
            Object value = value(entry.getValue(), depth);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }

    private static Object value(Object value, int depth) {
        // Order matters: UUID, Enum and TemporalAccessor are matched before the default so they
        // get their canonical text. Depth is 1 for the top map and 2 and 3 for maps nested inside
        // it; a container met at depth 3 becomes null and is dropped.
        return switch (value) {
            case Boolean b -> b;
            case Number n -> n;
            case CharSequence s -> text(s.toString(), MAX_TEXT);
            case UUID u -> u.toString();
            case Enum<?> e -> e.name();
            case TemporalAccessor t -> t.toString();
            case Map<?, ?> m -> depth < MAX_DEPTH ? map(m, depth + 1) : null;
            case Collection<?> c -> depth < MAX_DEPTH ? list(c, depth + 1) : null;
            default -> text(value.toString(), MAX_TEXT);
        };
    }

    private static List<Object> list(Collection<?> source, int depth) {
        var result = new ArrayList<Object>();
        for (Object item : source) {
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            if (item == null) {
                continue;
            }
            Object value = value(item, depth);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    private static String text(String text, int max) {
        // Control characters are replaced before the length check, so the cut applies to the final
        // string.
        String clean = CONTROL.matcher(text).replaceAll(" ");
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    /**
     * Unlike actor, user and service never throw: a null or empty name becomes "unknown".
     */
    public static String user(String name) {
        return "user:" + name(name);
    }

    public static String service(String client) {
        return "service:" + name(client);
    }

    public static String actor(String actor) {
        if (SYSTEM.equals(actor)) {
            return actor;
        }
        // The offsets 5 and 8 skip the prefixes, so "user:" with nothing after it fails NAME.
        if (actor != null && actor.startsWith("user:") && NAME.matcher(actor.substring(5)).matches()) {
            return actor;
        }
        if (actor != null && actor.startsWith("service:") && NAME.matcher(actor.substring(8)).matches()) {
            return actor;
        }
        throw new IllegalArgumentException("Invalid audit actor");
    }

    private static String name(String name) {
        // Each disallowed character becomes an underscore, e.g. "Ann Lee!" gives "Ann_Lee_".
        String cleaned = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._@\\-]", "_");
        if (cleaned.isEmpty()) {
            cleaned = "unknown";
        }
        return cleaned.length() <= 100 ? cleaned : cleaned.substring(0, 100);
    }
}
