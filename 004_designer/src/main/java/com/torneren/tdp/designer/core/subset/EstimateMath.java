/*
 * Multiplies, divides and adds doubles through BigDecimal at DECIMAL128 precision, so that
 * estimates avoid binary rounding residue; for example, add(0.1, 0.2) yields 0.3, not
 * 0.30000000000000004.
 */
package com.torneren.tdp.designer.core.subset;

import java.math.BigDecimal;
import java.math.MathContext;

final class EstimateMath {
    private EstimateMath() {
    }

    static double multiply(double left, double right) {
        return Double.isFinite(left) && Double.isFinite(right)
                ? BigDecimal.valueOf(left).multiply(BigDecimal.valueOf(right), MathContext.DECIMAL128).doubleValue()
                : left * right;
    }

    static double divide(double left, double right) {
        // Infinite or NaN operands and a zero divisor fall back to plain double arithmetic, which
        // yields Infinity or NaN instead of an ArithmeticException.
        return Double.isFinite(left) && Double.isFinite(right) && right != 0
                ? BigDecimal.valueOf(left).divide(BigDecimal.valueOf(right), MathContext.DECIMAL128).doubleValue()
                : left / right;
    }

    static double add(double left, double right) {
        return Double.isFinite(left) && Double.isFinite(right)
                ? BigDecimal.valueOf(left).add(BigDecimal.valueOf(right), MathContext.DECIMAL128).doubleValue()
                : left + right;
    }
}
