package com.torneren.tdp.indexer.store.jpa;

import java.util.List;

/** Updates an ordered member list in place, keeping elements that are already equal. */
public final class MemberLists {

    private MemberLists() {
    }

    /**
     * Makes {@code current} structurally equal to {@code wanted}.
     *
     * @return {@code true} when {@code current} was changed.
     */
    public static <T> boolean replace(List<T> current, List<T> wanted) {
        // An equal list is left untouched and false is returned, so callers can skip marking
        // anything changed.
        if (current.equals(wanted)) {
            return false;
        }
        int common = Math.min(current.size(), wanted.size());
        for (int index = 0; index < common; index++) {
            // Only positions whose elements differ are overwritten, so equal elements keep their
            // identity. current must hold no nulls, because equals() is called on its elements.
            if (!current.get(index).equals(wanted.get(index))) {
                current.set(index, wanted.get(index));
            }
        }
        // For example, current [a, b, c] and wanted [a, x] give [a, x]: b is replaced, c is
        // removed, and true is returned.
        while (current.size() > wanted.size()) {
            current.removeLast();
        }
        // After trimming, current.size() never exceeds wanted.size(), so this appends only the
        // tail that current lacks.
        for (int index = current.size(); index < wanted.size(); index++) {
            current.add(wanted.get(index));
        }
        return true;
    }
}
