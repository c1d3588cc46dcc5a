/*
 * Builds a two-sheet workbook that compares two cached UDC runs stored in the embedded database.
 * populate records the report parameters, builds the connection identities and the details tables,
 * then writes the code-types sheet before the values sheet. The types pass returns a map from each
 * system-plus-product-code key to its CompareResult, and the values pass reads that map to fill
 * its Code Type column. Each pass walks a paired result set row by row, decides for each side
 * whether the row is absent, classifies the row with ReportSupport.mismatch, and adds to the
 * shared record and difference counters. When diffOnly is set, rows that match are counted but not
 * written.
 */
package com.galtavo.application.udccompare.report;

import com.galtavo.application.toolkit.reporting.CatComparisonReport;
import com.galtavo.application.toolkit.reporting.CompareResult;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Side-by-side workbook comparing the cached UDC results of two connections, one
 * sheet per category -- definitions ({@code CAT_Code_Types_Compare}) and values
 * ({@code CAT_UDC_Compare}). The data is paired in the embedded database (see
 * {@link DerbyDatabaseUdcDataHelper#selectUdcDataForComparison}), so each sheet
 * streams in one pass.
 */
public class UdcCompareReport extends CatComparisonReport {

	private static final String SHEET_CODE_TYPES = "CAT_Code_Types_Compare";
	private static final String SHEET_UDC = "CAT_UDC_Compare";

    private final UdcConnectionSettings left;
    private final CachedDataSet leftRun;
    private final UdcConnectionSettings right;
    private final CachedDataSet rightRun;
    /**
     * Both sheet passes query this connection; the result sets they open on it are closed by
     * try-with-resources at the end of each pass.
     */
    private final Connection derby;
    /**
     * Passed unchanged to both queries and shown as a report parameter, where null or empty prints
     * "All".
     */
    private final List<String> systemCodeScope;
    private final boolean diffOnly;
    /**
     * Receives one message before each sheet and one for each row written to the values sheet.
     */
    private final Consumer<String> progress;

    /**
     * Stays null until populate assigns it, so both write methods depend on populate building
     * these before it creates any sheet.
     */
    private ReportHeaderTable typesDetails;
    private ReportHeaderTable valuesDetails;

    /**
     * Both counters accumulate across the two sheets and include rows that diffOnly keeps off the
     * sheet.
     */
    private int recordCount;
    private int differenceCount;

    /**
     * @param left           the first compare side (the left base for differences)
     * @param leftRun        the cached data set for the first side
     * @param right          the second compare side
     * @param rightRun       the cached data set for the second side
     * @param derby          the embedded UDC data database holding both sides
     * @param systemCodeScope filter list, or null/empty for all
     * @param diffOnly       when true, report only the differences
     */
    public UdcCompareReport(File file, UdcConnectionSettings left, CachedDataSet leftRun,
            UdcConnectionSettings right, CachedDataSet rightRun, Connection derby,
            List<String> systemCodeScope, boolean diffOnly, String toolName, String toolVersion,
            Consumer<String> progress) throws ReportFileException {
        super(file, toolName, toolVersion, "UDC Comparison");
        this.left = left;
        this.leftRun = leftRun;
        this.right = right;
        this.rightRun = rightRun;
        this.derby = derby;
        this.systemCodeScope = systemCodeScope;
        this.diffOnly = diffOnly;
        this.progress = progress;
    }

    /** Rows compared across both sheets; the written count can be lower when diffOnly. */
    public int getRecordCount() {
        // With diffOnly, 100 compared rows of which 3 differ give 100 here, 3 from
        // getDifferenceCount, and 3 written rows.
        return recordCount;
    }

    /** Rows that differ. */
    public int getDifferenceCount() {
        return differenceCount;
    }

    @Override
    protected void populate() throws Exception {
        addParameter("Report Type", diffOnly ? "Differences Only" : "All Values");
        addParameter("System Codes",
            (systemCodeScope == null || systemCodeScope.isEmpty()) ? "All" : String.join(",", systemCodeScope));

        // The types sheet's details merge the Connection Type cell over two columns;
        // the values sheet's use one.
        ReportConnection leftConn = ReportSupport.connection(left, leftRun);
        ReportConnection rightConn = ReportSupport.connection(right, rightRun);
        // Both tables come from the same settings and runs, so they have the same headings and
        // rows and differ only in the span passed for Connection Type.
        typesDetails = ReportSupport.details(left, leftRun, right, rightRun, ReportSupport.TYPE_SPAN_DEFAULT);
        valuesDetails = ReportSupport.details(left, leftRun, right, rightRun, 1);

        // The types map must be complete before the values pass starts, because each values row
        // looks up its code type in it.
        Map<String, CompareResult> codeTypeMismatch = writeCodeTypesSheet(leftConn, rightConn);
        writeUdcValuesSheet(leftConn, rightConn, codeTypeMismatch);
    }

    /** Types first, so its mismatch result can annotate every values row of that code type. */
    private Map<String, CompareResult> writeCodeTypesSheet(ReportConnection leftConn,
            ReportConnection rightConn)
            throws Exception {
        progress.accept("Comparing UDC type definitions...");
        // Keyed by the system code joined directly to the product code, for example "00" and "DE"
        // give "00DE"; the values pass builds its lookup key the same way.
        Map<String, CompareResult> mismatchBySystemProdCode = new HashMap<>();
        ReportSheet sheet = createSheet(SHEET_CODE_TYPES, leftConn, rightConn, List.of(
            ReportColumn.text("System", 10),
            ReportColumn.text("Prod Code", 13),
            ReportColumn.text("Desc 1", 35).left(),
            ReportColumn.integer("Code Length", 15).left(),
            ReportColumn.text("2nd Line", 12).left(),
            ReportColumn.text("Numeric", 12).left(),
            ReportColumn.text("Desc 1", 35).right(),
            ReportColumn.integer("Code Length", 15).right(),
            ReportColumn.text("2nd Line", 12).right(),
            ReportColumn.text("Numeric", 12).right(),
            ReportColumn.difference("Mismatch")), typesDetails);

        // Each row pairs one code type across the two runs: columns 1 and 2 are the key, 3 to 6
        // the left fields and 7 to 10 the right fields.
        try (ResultSet rs = DerbyDatabaseUdcDataHelper.selectUdcTypesForComparison(derby,
                leftRun.udcTypesTableName(), rightRun.udcTypesTableName(), systemCodeScope)) {
            while (rs.next()) {
                // Checked once per row, so a cancel can stop a long pass between rows.
                checkCancelled();
                String sy = rs.getString(1);
                String rt = rs.getString(2);
                String leftDl01 = rs.getString(3);
                // Code Length is normalised through ReportSupport.integer, so "10" and "10.0" both
                // become 10 and compare equal, "10.5" stays as text, and blank becomes null, which
                // is why the missing test checks it with == null.
                Object leftCdl = ReportSupport.integer(rs.getString(4));
                String leftLn2 = rs.getString(5);
                String leftCnum = rs.getString(6);
                String rightDl01 = rs.getString(7);
                Object rightCdl = ReportSupport.integer(rs.getString(8));
                String rightLn2 = rs.getString(9);
                String rightCnum = rs.getString(10);

                // A side counts as missing only when all four of its fields are null or empty; for
                // example, an empty left side with a right Desc 1 gives MISSING_LEFT. When both
                // sides are missing, the result depends only on whether the fields differ.
                boolean leftMissing = ReportSupport.isNullOrEmpty(leftDl01) && leftCdl == null
                    && ReportSupport.isNullOrEmpty(leftLn2) && ReportSupport.isNullOrEmpty(leftCnum);
                boolean rightMissing = ReportSupport.isNullOrEmpty(rightDl01) && rightCdl == null
                    && ReportSupport.isNullOrEmpty(rightLn2) && ReportSupport.isNullOrEmpty(rightCnum);
                CompareResult mismatch = ReportSupport.mismatch(leftMissing, rightMissing,
                    !Objects.equals(leftDl01, rightDl01) || !Objects.equals(leftCdl, rightCdl)
                    || !Objects.equals(leftLn2, rightLn2) || !Objects.equals(leftCnum, rightCnum));

                // Stored before the diffOnly skip, so the map holds every compared type, including
                // those left off the sheet.
                mismatchBySystemProdCode.put(sy + rt, mismatch);
                recordCount++;
                // Any result other than CompareResult.N counts as a difference; with diffOnly, N
                // rows are counted but not written.
                if (mismatch != CompareResult.N) {
                    differenceCount++;
                } else if (diffOnly) {
                    continue;
                }
                // A missing side is passed as null rather than as an array of nulls.
                sheet.addCompareRow(new Object[] {sy, rt},
                    leftMissing ? null : new Object[] {leftDl01, leftCdl, leftLn2, leftCnum},
                    rightMissing ? null : new Object[] {rightDl01, rightCdl, rightLn2, rightCnum},
                    mismatch);
            }
        }
        return mismatchBySystemProdCode;
    }

    private void writeUdcValuesSheet(ReportConnection leftConn, ReportConnection rightConn,
            Map<String, CompareResult> codeTypeMismatch)
            throws Exception {
        progress.accept("Comparing UDC values...");
        ReportSheet sheet = createSheet(SHEET_UDC, leftConn, rightConn, List.of(
            ReportColumn.text("System", 10),
            ReportColumn.text("Prod Code", 13),
            ReportColumn.text("Key", 11),
            ReportColumn.text("Desc 1", 35).left(),
            ReportColumn.text("Desc 2", 35).left(),
            ReportColumn.text("Spec Handling", 15).left(),
            ReportColumn.text("Desc 1", 35).right(),
            ReportColumn.text("Desc 2", 35).right(),
            ReportColumn.text("Spec Handling", 15).right(),
            ReportColumn.difference("Mismatch"),
            ReportColumn.text("Code Type", 15)), valuesDetails);

        // Columns 1 to 3 hold the key, 4 to 6 the left fields and 7 to 9 the right fields.
        try (ResultSet rs = DerbyDatabaseUdcDataHelper.selectUdcDataForComparison(derby, leftRun.udcTableName(),
                rightRun.udcTableName(), systemCodeScope)) {
            while (rs.next()) {
                checkCancelled();
                String sy = rs.getString(1);
                String rt = rs.getString(2);
                String ky = rs.getString(3);
                String leftDl01 = rs.getString(4);
                String leftDl02 = rs.getString(5);
                String leftSphd = rs.getString(6);
                String rightDl01 = rs.getString(7);
                String rightDl02 = rs.getString(8);
                String rightSphd = rs.getString(9);

                // As on the types sheet, a side is missing only when all three of its fields are
                // null or empty.
                boolean leftMissing = ReportSupport.isNullOrEmpty(leftDl01)
                    && ReportSupport.isNullOrEmpty(leftDl02) && ReportSupport.isNullOrEmpty(leftSphd);
                boolean rightMissing = ReportSupport.isNullOrEmpty(rightDl01)
                    && ReportSupport.isNullOrEmpty(rightDl02) && ReportSupport.isNullOrEmpty(rightSphd);
                CompareResult mismatch = ReportSupport.mismatch(leftMissing, rightMissing,
                    !Objects.equals(leftDl01, rightDl01) || !Objects.equals(leftDl02, rightDl02)
                    || !Objects.equals(leftSphd, rightSphd));
                recordCount++;
                if (mismatch != CompareResult.N) {
                    differenceCount++;
                } else if (diffOnly) {
                    continue;
                }

                // Sent only for rows that will be written, so a diffOnly run reports just the
                // differing keys.
                progress.accept("Comparing " + sy + "/" + rt + "/" + ky);
                String codeType = "";
                // A type found only on the right (MISSING_LEFT) marks its values "New Right", and
                // one found only on the left marks them "New Left". Any other result, or a key
                // missing from the map, leaves the cell blank.
                CompareResult ctMismatch = codeTypeMismatch.get(sy + rt);
                if (ctMismatch == CompareResult.MISSING_LEFT) {
                    codeType = "New Right";
                } else if (ctMismatch == CompareResult.MISSING_RIGHT) {
                    codeType = "New Left";
                }
                sheet.addCompareRow(new Object[] {sy, rt, ky, codeType},
                    leftMissing ? null : new Object[] {leftDl01, leftDl02, leftSphd},
                    rightMissing ? null : new Object[] {rightDl01, rightDl02, rightSphd}, mismatch);
            }
        }
    }
}
