package com.torneren.tdp.designer.core.release;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** Поиск колонок, упомянутых по имени в тексте условия. */
public final class ConditionColumns {

    private ConditionColumns() {
    }

    /** Условие упоминает колонку отдельным словом (без учёта регистра), а не частью более длинного имени. */
    public static boolean names(String condition, String column) {
        if (condition == null || column == null || column.isEmpty()) {
            return false;
        }
        // The lookarounds treat letters, digits, _, $ and # as name characters, so "id" does not
        // match inside "user_id" or "id$2". quote() makes regex metacharacters in the name
        // literal.
        return java.util.regex.Pattern.compile("(?<![\\w$#])" + java.util.regex.Pattern.quote(column)
                + "(?![\\w$#])", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(condition).find();
    }

    /** Идентификаторы колонок, упомянутых в условии. */
    public static List<UUID> named(String condition, Map<UUID, String> columnNames) {
        var result = new ArrayList<UUID>();
        // The result follows the map's iteration order.
        columnNames.forEach((id, name) -> {
            if (names(condition, name)) {
                result.add(id);
            }
        });
        return List.copyOf(result);
    }
}
