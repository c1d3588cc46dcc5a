package com.galtavo.application.toolkit.reporting;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Base class for a single-connection report (one connection information block). Tabs are created
 * with {@link #createSheet} or, for free-format pages, {@link #createSectionSheet}.
 */
public abstract class CatSingleAnalysisReport extends CatReportTemplate {

	protected CatSingleAnalysisReport(File outputFile, String toolName, String toolVersion, String reportTitle)
		throws ReportFileException {
		super(outputFile, toolName, toolVersion, reportTitle);
	}

	/** Creates a sheet with the single connection block and no summary tables. */
	protected ReportSheet createSheet(String name, ReportConnection connection, List<ReportColumn> columns) {
		// A null right side is what makes this a single-connection sheet.
		return newSheet(name, connection, null, columns, List.of());
	}

	/** Creates a free-format section sheet with the given column widths. */
	protected ReportSheet createSectionSheet(String name, ReportConnection connection, int... widths) {
		return newSectionSheet(name, connection, widths);
	}

	/** Creates a sheet with one or more summary tables. */
	protected ReportSheet createSheet(String name, ReportConnection connection, List<ReportColumn> columns,
			ReportSummaryTable... summaries) {
		// List.of rejects null elements, so a null summary table throws NullPointerException.
		return newSheet(name, connection, null, columns, List.of(summaries));
	}

	/** Creates a sheet with header tables but no summary tables. */
	protected ReportSheet createSheet(String name, ReportConnection connection, List<ReportColumn> columns,
			List<ReportHeaderTable> tables) {
		// The tables list is copied so later edits by the caller do not affect the sheet.
		return newSheet(name, connection, null, columns, List.of(),
			List.copyOf(Objects.requireNonNull(tables, "tables")));
	}

	/** Creates a sheet with a single header table. */
	protected ReportSheet createSheet(String name, ReportConnection connection, List<ReportColumn> columns,
			ReportHeaderTable table) {
		// Delegates to the list overload so the same null checks and copy apply.
		return createSheet(name, connection, columns, List.of(Objects.requireNonNull(table, "table")));
	}
}
