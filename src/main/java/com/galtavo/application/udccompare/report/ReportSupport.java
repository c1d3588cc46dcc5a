package com.galtavo.application.udccompare.report;

import com.galtavo.application.toolkit.reporting.CompareResult;
import com.galtavo.application.toolkit.reporting.ReportConnection;
import com.galtavo.application.toolkit.reporting.ReportHeaderTable;
import com.galtavo.application.toolkit.reporting.ReportTint;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small shared helpers for the UDC compare and export reports: connection
 * identities, connection details tables, and null-safe value reading.
 */
final class ReportSupport {

    /**
     * Minute precision only, so two runs started within the same minute still get identical
     * connection names.
     */
    private static final DateTimeFormatter NAME_STAMP =
        DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    private ReportSupport() {
    }

    /**
     * The workbook identity for a connection: its name plus the run timestamp where
     * the cached data was loaded, so two cached runs of one connection come out as
     * distinct, labelled columns rather than two identical ones.
     */
    static ReportConnection connection(UdcConnectionSettings c, CachedDataSet run) {
        // The timestamp suffix is added only when a run with a start time is given; with a null
        // run the bare connection name is used.
        String name = c.getName();
        if (run != null && run.getStarted() != null) {
            name = name + " " + run.getStarted().format(NAME_STAMP);
        }
        return new ReportConnection(name);
    }

    /** Default merge span of the Connection Type column. */
    static final int TYPE_SPAN_DEFAULT = 2;

    /** Connection details table for a single-side report. */
    static ReportHeaderTable details(UdcConnectionSettings c, CachedDataSet run) {
        Map<String, Object> values = detailValues(c, run);
        // A single-side table still filters through headings(), so details this connection left
        // blank are dropped as columns.
        List<String> headings = headings(List.of(values));
        return table(headings, TYPE_SPAN_DEFAULT).addRow(valuesFor(headings, values));
    }

    /**
     * Connection details table for a compare: the sides labelled in the spare
     * leading column, one row per side. Columns that both sides left blank are
     * omitted entirely.
     *
     * @param typeSpan the merge span of the Connection Type column
     */
    static ReportHeaderTable details(UdcConnectionSettings left, CachedDataSet leftRun,
            UdcConnectionSettings right, CachedDataSet rightRun, int typeSpan) {
        Map<String, Object> leftValues = detailValues(left, leftRun);
        Map<String, Object> rightValues = detailValues(right, rightRun);
        List<String> headings = headings(List.of(leftValues, rightValues));
        return table(headings, typeSpan).headLabel("Side")
            .addRow("Left", ReportTint.LEFT, valuesFor(headings, leftValues))
            .addRow("Right", ReportTint.RIGHT, valuesFor(headings, rightValues));
    }

    /** The headings with a value on at least one side, in canonical order. */
    private static List<String> headings(List<Map<String, Object>> rows) {
        List<String> headings = new ArrayList<>();
        for (String heading : DETAIL_HEADINGS) {
        	// A heading survives if any row has a non-null value; blank strings were already
        	// turned into null by detailValues, so an all-blank column disappears.
        	if (rows.stream().anyMatch(row -> row.get(heading) != null)) {
                headings.add(heading);
            }
        }
        return headings;
    }

    private static ReportHeaderTable table(List<String> headings, int typeSpan) {
        List<Integer> spans = new ArrayList<>();
        for (String heading : headings) {
            // Connection Type takes the caller's span instead of its DETAIL_SPANS entry; every
            // other heading must exist in DETAIL_HEADINGS or indexOf returns -1 and the lookup
            // throws.
            spans.add("Connection Type".equals(heading) ? typeSpan
                : DETAIL_SPANS[Arrays.asList(DETAIL_HEADINGS).indexOf(heading)]);
        }
        return ReportHeaderTable.horizontal(headings, spans).extraColumns(SPARE_COLUMN_WIDTH);
    }

    private static List<Object> valuesFor(List<String> headings, Map<String, Object> values) {
        List<Object> row = new ArrayList<>();
        for (String heading : headings) {
            row.add(values.get(heading));
        }
        return row;
    }

    /**
     * Order here is the column order of the details table, and it must stay index-aligned with
     * DETAIL_SPANS.
     */
    private static final String[] DETAIL_HEADINGS = {
        "Connection", "Connection Type", "Environment", "Server", "Port", "Catalog", "Schema",
        "Data Timestamp", "Cache System Codes"};

    /**
     * One span per heading in DETAIL_HEADINGS; adding a heading without a span here breaks
     * table().
     */
    private static final int[] DETAIL_SPANS = {2, 2, 2, 2, 1, 2, 1, 2, 2};

    private static final int SPARE_COLUMN_WIDTH = 12;

    /** Every possible connection detail, keyed by its heading. */
    private static Map<String, Object> detailValues(UdcConnectionSettings c, CachedDataSet run) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("Connection", c.getName());
        // Type 1 appends the database type in parentheses; other types show the type text alone.
        values.put("Connection Type", (c.getConnectionType() == 1)
            ? c.getConnectionTypeText() + " (" + c.getDbTypeText() + ")" : c.getConnectionTypeText());
        values.put("Environment", blankToNull(c.getEnvironment()));
        values.put("Server", blankToNull(c.getServer()));
        // Port, Catalog and Schema are only filled for type 1, so for other types those keys are
        // absent and the columns drop out unless the other side supplies them.
        if (c.getConnectionType() == 1) {
            // A port of zero or less counts as unset and becomes null rather than "0".
            values.put("Port", c.getPort() > 0 ? Integer.toString(c.getPort()) : null);
            values.put("Catalog", blankToNull(c.getCatalog()));
            values.put("Schema", blankToNull(c.getSchema()));
        }
        // Without a run, the data timestamp and cache scope columns are omitted.
        if (run != null) {
            values.put("Data Timestamp", run.getStarted());
            String scope = run.getSystemCodeScope();
            // A null or blank scope means no filter was applied, shown as "All".
            values.put("Cache System Codes", (scope == null || scope.isBlank()) ? "All" : scope);
        }
        return values;
    }

    /** Treats blank text exactly as absent, so a saved connection never renders "" cells. */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    /**
     * Reads a column, mapping a null to empty text so difference comparisons aren't
     * polluted by null/empty mismatches.
     */
    static String string(ResultSet rs, int column) throws SQLException {
        String value = rs.getString(column);
        return (value == null) ? "" : value;
    }

    /**
     * A whole-number UDC value as an Integer, for a numeric column. The value is
     * stored as text; anything that isn't a whole number is kept as the original text.
     */
    static Object integer(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // BigDecimal accepts forms like "5.00" and intValueExact turns them into 5; "5.5" or a
            // value beyond int range throws and falls back to the original text.
            return new BigDecimal(value.trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return value;
        }
    }

    // ----------------------------------------------------------- comparison

    /** True when a compare row's value is absent. */
    static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Classifies a compare row: absent on exactly one side is a missing result,
     * otherwise by whether the compared values differ.
     */
    static CompareResult mismatch(boolean leftMissing, boolean rightMissing, boolean fieldsDiffer) {
        // Both sides missing is not a missing result; it falls through to the field comparison.
        if (leftMissing && !rightMissing) {
            return CompareResult.MISSING_LEFT;
        }
        if (rightMissing && !leftMissing) {
            return CompareResult.MISSING_RIGHT;
        }
        return CompareResult.of(fieldsDiffer);
    }
}
