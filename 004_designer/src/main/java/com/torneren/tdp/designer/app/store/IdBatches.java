package com.torneren.tdp.designer.app.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/** Runs a query over ids in batches of a fixed size and joins the results. */
public final class IdBatches {
    private static final int SIZE = 900;

    private IdBatches() {
    }

    /**
     * Queries at most 900 ids at a time. For example, 2,000 ids run queries of 900, 900 and 200.
     * No ids run no query.
     */
    public static <T> List<T> read(Collection<UUID> ids, Function<List<UUID>, List<T>> query) {
        List<UUID> ordered = List.copyOf(ids);
        ArrayList<T> result = new ArrayList<>();
        for (int from = 0; from < ordered.size(); from += SIZE) {
            result.addAll(query.apply(ordered.subList(from, Math.min(from + SIZE, ordered.size()))));
        }
        return result;
    }
}
