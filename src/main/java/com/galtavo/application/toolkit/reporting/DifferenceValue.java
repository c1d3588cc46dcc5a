package com.galtavo.application.toolkit.reporting;

/**
 * A value in the {@code Difference} column of comparison reports - {@link CompareResult} for the
 * standard {@code Y} / {@code N} / {@code N/A} / {@code Missing Left} / {@code Missing Right}, or
 * free text via {@link CustomDifference} for domain specific differences.
 */
public interface DifferenceValue {

	/** The text written into the difference cell. */
	String getLabel();
}
