/*
 * PROPOSED may become APPROVED or REJECTED, APPROVED may only become RETIRED, and REJECTED and
 * RETIRED are final.
 */
package com.torneren.tdp.designer.core.plan;

public enum PlanVersionStatus {
    PROPOSED,
    APPROVED,
    REJECTED,
    RETIRED;

    public boolean canMoveTo(PlanVersionStatus next) {
        return switch (this) {
            case PROPOSED -> next == APPROVED || next == REJECTED;
            case APPROVED -> next == RETIRED;
            case REJECTED, RETIRED -> false;
        };
    }
}
