/*
 * Guards free SQL conditions behind the SqlAuthor role. The check overloads take the conditions
 * out of a subset table or edge request and call requireAuthor only when at least one counts as
 * SQL. A null request, or one without SQL conditions, passes without a role lookup.
 */
package com.torneren.tdp.designer.app.api;

import com.torneren.tdp.designer.app.security.Roles;
import com.torneren.tdp.designer.app.service.DesignerException;

import java.util.List;

/**
 * Whether a call may author a free SQL condition.
 */
final class SqlConditions {

    private SqlConditions() {
    }

    /** Throws unless the caller has SqlAuthor. */
    static void requireAuthor() {
        if (!Roles.has("SqlAuthor")) {
            throw new DesignerException("FORBIDDEN",
                    "A free SQL condition needs SqlAuthor");
        }
    }

    static void check(EditorViews.SubsetTableRequest r) {
        if (r == null) {
            return;
        }
        // A null selector adds no condition, but its row exclusions are still checked.
        check(r.selector() == null ? null : r.selector().condition(), r.rowExclusions());
    }

    static void check(EditorViews.SubsetEdgeRequest r) {
        if (r != null) {
            // An edge request has only its child filter, so no extra list is passed.
            check(r.childFilter(), null);
        }
    }

    private static void check(EditorViews.Condition c, java.util.List<EditorViews.Condition> more) {
        if (sql(c) || (more != null && more.stream().anyMatch(SqlConditions::sql))) {
            requireAuthor();
        }
    }

    private static boolean sql(EditorViews.Condition c) {
        // A condition counts as SQL when its kind is "SQL" or when it carries non-blank sql text
        // under any other kind. So sql text of "  " alone does not need the role, but "a = 1"
        // does.
        return c != null && ("SQL".equals(c.kind()) || (c.sql() != null && !c.sql().isBlank()));
    }
}
