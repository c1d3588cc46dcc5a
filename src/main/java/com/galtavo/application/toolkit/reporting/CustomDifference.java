/*
 * Holds one free-text difference label, rejecting null when it is built, and returns it unchanged
 * from both getLabel and toString.
 */
package com.galtavo.application.toolkit.reporting;

import java.util.Objects;

/** A free-text difference value. */
public record CustomDifference(String label) implements DifferenceValue {

	public CustomDifference {
		Objects.requireNonNull(label, "label");
	}

	/**
	 * Same as the constructor, so a null label also throws here.
	 */
	public static CustomDifference of(String label) {
		return new CustomDifference(label);
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
