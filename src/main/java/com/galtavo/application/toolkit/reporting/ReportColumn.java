package com.galtavo.application.toolkit.reporting;

import java.util.Objects;

/**
 * One sheet column - header, width (Excel characters, 1-255), data type and {@link ReportSide}.
 */
public record ReportColumn(String header, int width, ReportCellType type, ReportSide side) {

	/** Default width for the {@code Difference} column. */
	public static final int DEFAULT_DIFFERENCE_WIDTH = 15;

	public ReportColumn {
		Objects.requireNonNull(header, "header");
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(side, "side");
		// The 1-255 limit follows Excel's maximum column width in characters; zero or negative
		// widths are rejected.
		if (width < 1 || width > 255) {
			throw new IllegalArgumentException("Column width must be 1-255 characters: " + width);
		}
	}

	/** A key column with an explicit cell type. */
	public static ReportColumn of(String header, int width, ReportCellType type) {
		return new ReportColumn(header, width, type, ReportSide.KEY);
	}

	/** KEY text column. */
	public static ReportColumn text(String header, int width) {
		return of(header, width, ReportCellType.TEXT);
	}

	/** KEY column with wrapping text. */
	public static ReportColumn wrapText(String header, int width) {
		return of(header, width, ReportCellType.WRAP_TEXT);
	}

	/** KEY integer column. */
	public static ReportColumn integer(String header, int width) {
		return of(header, width, ReportCellType.INTEGER);
	}

	/** KEY decimal column. */
	public static ReportColumn decimal(String header, int width) {
		return of(header, width, ReportCellType.DECIMAL);
	}

	/** KEY date column. */
	public static ReportColumn date(String header, int width) {
		return of(header, width, ReportCellType.DATE);
	}

	/** KEY date-time column. */
	public static ReportColumn dateTime(String header, int width) {
		return of(header, width, ReportCellType.DATETIME);
	}

	/** The {@code Difference} column (default width {@value #DEFAULT_DIFFERENCE_WIDTH}). */
	public static ReportColumn difference(String header) {
		return difference(header, DEFAULT_DIFFERENCE_WIDTH);
	}

	/** The {@code Difference} column with an explicit width. */
	public static ReportColumn difference(String header, int width) {
		// Difference columns are always TEXT, because the cells hold the labels of
		// DifferenceValue.
		return new ReportColumn(header, width, ReportCellType.TEXT, ReportSide.DIFFERENCE);
	}

	/** The left-side copy of this column for comparison sheets. */
	public ReportColumn left() {
		// The header, width and type are kept and only the side changes, so left and right copies
		// line up with each other.
		return new ReportColumn(header, width, type, ReportSide.LEFT);
	}

	/** The right-side copy of this column for comparison sheets. */
	public ReportColumn right() {
		return new ReportColumn(header, width, type, ReportSide.RIGHT);
	}
}
