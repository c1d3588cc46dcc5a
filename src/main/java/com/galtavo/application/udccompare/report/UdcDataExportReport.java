/*
 * Writes one connection's cached UDC run as two plain sheets, code types and then values, each
 * read straight from its cached table and filtered by the system-code scope. populate builds the
 * connection identity and the single-side details table once and reuses both for the two sheets.
 * Every row read is counted and then written, so recordCount equals the number of data rows across
 * both sheets.
 */
package com.galtavo.application.udccompare.report;

import com.galtavo.application.toolkit.reporting.CatSingleAnalysisReport;
import com.galtavo.application.toolkit.reporting.ReportColumn;
import com.galtavo.application.toolkit.reporting.ReportConnection;
import com.galtavo.application.toolkit.reporting.ReportFileException;
import com.galtavo.application.toolkit.reporting.ReportHeaderTable;
import com.galtavo.application.toolkit.reporting.ReportSheet;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Single-system report of the cached UDC results -- both data sets, one sheet
 * each (F0004 Code Types, F0005 UDC Values), straight from the cached tables
 * with no pairing. Because it's one connection, the connection's details appear
 * once rather than as left/right sides.
 */
public class UdcDataExportReport extends CatSingleAnalysisReport {

    private static final String SHEET_TYPES = "F0004 Code Types";
    private static final String SHEET_VALUES = "F0005 UDC Values";

	private final UdcConnectionSettings connection;
	private final CachedDataSet run;
	private final Connection derby;
    private final List<String> systemCodeScope;
    private final Consumer<String> progress;

    private int recordCount;

    public UdcDataExportReport(File file, UdcConnectionSettings connection, CachedDataSet run, Connection derby,
	            List<String> systemCodeScope, String toolName, String toolVersion, Consumer<String> progress)
	            throws ReportFileException {
	        // The base report is created with the title "UDC Export".
	        super(file, toolName, toolVersion, "UDC Export");
		this.connection = connection;
		this.run = run;
        this.derby = derby;
        this.systemCodeScope = systemCodeScope;
        this.progress = progress;
    }

    /** Rows exported across both sheets. */
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    protected void populate() throws Exception {
        // Null or empty prints "All"; otherwise the codes are joined with commas. The same list
        // filters both queries.
        addParameter("System Codes",
            (systemCodeScope == null || systemCodeScope.isEmpty()) ? "All"
                : String.join(",", systemCodeScope));

        ReportConnection conn = ReportSupport.connection(connection, run);
        // Shared by both sheets. Headings with no value are dropped, so Port, Catalog and Schema
        // appear only for connection type 1 and only when they are set.
        ReportHeaderTable details = ReportSupport.details(connection, run);

        progress.accept("Exporting UDC type definitions...");
        ReportSheet types = createSheet(SHEET_TYPES, conn, List.of(
            ReportColumn.text("System", 10),
            ReportColumn.text("Prod Code", 13),
            ReportColumn.text("Desc 1", 35),
            ReportColumn.integer("Code Length", 15),
            ReportColumn.text("2nd Line", 12),
            ReportColumn.text("Numeric", 12)), details);
        // Columns here are read by name rather than by position. The result set is closed when the
        // types pass ends.
        try (ResultSet rs = DerbyDatabaseUdcDataHelper.selectUdcTypesData(derby, run.udcTypesTableName(), systemCodeScope)) {
            while (rs.next()) {
                // Checked once per row, so a cancel can stop either pass between rows.
                checkCancelled();
                recordCount++;
                // Code Length goes through ReportSupport.integer, so whole-number text becomes an
                // Integer cell, blank text becomes null, and any other text is written as it was
                // read.
                types.addRow(rs.getString("type_sy"), rs.getString("type_rt"), rs.getString("type_dl01"),
                    ReportSupport.integer(rs.getString("type_cdl")), rs.getString("type_ln2"),
                    rs.getString("type_cnum"));
            }
        }

        progress.accept("Exporting UDC values...");
        ReportSheet values = createSheet(SHEET_VALUES, conn, List.of(
            ReportColumn.text("System", 10),
            ReportColumn.text("Prod Code", 13),
            ReportColumn.text("Key", 11),
            ReportColumn.text("Desc 1", 35),
            ReportColumn.text("Desc 2", 35),
            ReportColumn.text("Spec Handling", 15)), details);
        // Reads this run's values table with the same scope filter used for the types sheet.
        try (ResultSet rs = DerbyDatabaseUdcDataHelper.selectUdcData(derby, run.udcTableName(), systemCodeScope)) {
            while (rs.next()) {
                checkCancelled();
                recordCount++;
                values.addRow(rs.getString("udc_sy"), rs.getString("udc_rt"), rs.getString("udc_ky"),
                    rs.getString("udc_dl01"), rs.getString("udc_dl02"), rs.getString("udc_sphd"));
            }
        }
    }
}
