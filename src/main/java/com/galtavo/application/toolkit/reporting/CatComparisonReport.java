package com.galtavo.application.toolkit.reporting;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Base class for a two-connection (left vs right) comparison report. The {@code Difference}
 * column is declared with {@link ReportColumn#difference} on the
 * {@link #createSheet(String, ReportConnection, ReportConnection, List) two-connection} sheets
 * this class creates.
 */
public abstract class CatComparisonReport extends CatReportTemplate {

	protected CatComparisonReport(File outputFile, String toolName, String toolVersion, String reportTitle)
		throws ReportFileException {
		super(outputFile, toolName, toolVersion, reportTitle);
	}

	/** Creates a comparison sheet: left/right columns, no summary tables, no header tables. */
	protected ReportSheet createSheet(String name, ReportConnection left, ReportConnection right,
		List<ReportColumn> columns) {
		// The right connection is checked here because newSheet only checks the left one, and a
		// null right would produce a single-connection sheet.
		return newSheet(name, left, Objects.requireNonNull(right, "right"), columns, List.of());
	}

	/** Creates a comparison sheet with header tables. */
	protected ReportSheet createSheet(String name, ReportConnection left, ReportConnection right,
		List<ReportColumn> columns, List<ReportHeaderTable> tables) {
		// The header tables are copied, so later changes to the caller's list do not reach the
		// sheet.
		return newSheet(name, left, Objects.requireNonNull(right, "right"), columns, List.of(),
			List.copyOf(Objects.requireNonNull(tables, "tables")));
	}

	/** Creates a comparison sheet with a single header table. */
	protected ReportSheet createSheet(String name, ReportConnection left, ReportConnection right,
		List<ReportColumn> columns, ReportHeaderTable table) {
		// Delegates to the list overload so the same null checks and copy apply.
		return createSheet(name, left, right, columns,
			List.of(Objects.requireNonNull(table, "table")));
	}
}
