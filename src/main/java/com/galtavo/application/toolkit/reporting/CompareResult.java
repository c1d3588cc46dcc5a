package com.galtavo.application.toolkit.reporting;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * The standard difference values of comparison reports.
 */
public enum CompareResult implements DifferenceValue {

	Y("Y"),
	N("N"),
	/** Neither side has a value (both null). */
	NOT_APPLICABLE("N/A"),
	MISSING_LEFT("Missing Left"),
	MISSING_RIGHT("Missing Right");

	private final String label;

	CompareResult(String label) {
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

	/** {@code Y} when the two compared values differ, {@code N} when they are equal. */
	public static CompareResult of(boolean different) {
		return different ? Y : N;
	}

	/**
	 * Compares values from the two sides: {@code Y}/{@code N} through {@code Objects.equals}
	 * (numbers compare by value, so {@code 10} equals {@code 10.00}),
	 * otherwise the value is missing on one side (left takes precedence) or on both.
	 */
	public static CompareResult of(Object left, Object right) {
		// The null checks come first and are checked in order, so a null on both sides gives N/A,
		// not Missing Left.
		if (left == null && right == null) {
			return NOT_APPLICABLE;
		}
		if (left == null) {
			return MISSING_LEFT;
		}
		if (right == null) {
			return MISSING_RIGHT;
		}
		if (left instanceof Number l && right instanceof Number r) {
			// compare numerically, ignoring type and scale
			try {
				// Comparing through toString makes 10 (Integer) equal 10.00 (BigDecimal), while
				// Objects.equals would say they differ.
				return of(new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString())) != 0);
			} catch (NumberFormatException notANumber) {
				// e.g. a NaN or infinite float: falls back to equals below
			}
		}
		return of(!Objects.equals(left, right));
	}
}
