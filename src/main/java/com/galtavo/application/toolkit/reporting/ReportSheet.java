package com.galtavo.application.toolkit.reporting;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * A single worksheet of a report workbook, built on SXSSFWorkbook: rows live in memory only within
 * a small rolling window and are written to a temporary file as they go.
 */
public class ReportSheet {

    /**
     * Longest cell value the format can store; longer text is cut short here.
     */
    private static final int MAX_CELL_TEXT = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    private final SXSSFSheet sheet;
    private final CatReportStyles styles;
    private final List<ReportColumn> columns;
    private final boolean comparison;
    private final int headerRowIndex;

    /**
     * Section sheets are not tabular: no columns, no autofilter, only explicit rows and merges.
     */
    private final boolean section;

    private final int[] sectionWidths;

    private final int[] headerWidths;

    private int nextRow;

    private boolean finished;

    /** Widest a header table cell is planned, in characters. */
    private static final int MAX_TABLE_CELL = 40;

    ReportSheet(SXSSFWorkbook workbook, CatReportStyles styles, String name,
            ReportHeader header, ReportConnection left, ReportConnection right,
            List<ReportColumn> columns, List<ReportSummaryTable> summaries,
            List<ReportHeaderTable> headerTables) {
        this.styles = styles;
        this.section = false;
        this.sectionWidths = null;
        this.comparison = right != null;
        // Comparison sheets always get a DIFFERENCE column: prepareColumns appends one named
        // "Difference" when none is declared, so columns.size() can exceed the list passed in.
        this.columns = Collections.unmodifiableList(prepareColumns(columns, comparison));
        // Must run after columns is assigned, because headerWidths reads the data widths through
        // dataWidths(), which streams this.columns.
        this.headerWidths = headerWidths(headerTables);

        // The sheet must exist before writeHeader, which creates rows on it; nextRow starts at 0,
        // so the title is always row 0.
        this.sheet = workbook.createSheet(safeSheetName(workbook, name));
        writeHeader(header, left, right, summaries, headerTables);

        if (comparison) {
            writeBands(left, right);
        }
        // The header row index is taken after the band row, so the autofilter and getDataRowCount
        // start at the column heading row and not at the band.
        this.headerRowIndex = nextRow;
        writeColumnHeaders(left, right);

        // Freezes every row above nextRow, which is now the first data row: title, header tables,
        // band and column headings stay visible while scrolling.
        sheet.createFreezePane(0, nextRow);

        for (int i = 0; i < this.columns.size(); i++) {
            // POI column widths are in 1/256ths of a character, so a width of 12 characters
            // becomes 3072 units.
            sheet.setColumnWidth(i, 256 * this.columns.get(i).width());
        }
        /* Columns a wide header table needs but the data does not fill would otherwise keep
         * the default width and cut their labels off. */
        for (int i = this.columns.size(); i < headerWidths.length; i++) {
            sheet.setColumnWidth(i, 256 * headerWidths[i]);
        }
    }

    /** The sheet's data column widths, extended by the extra columns the header tables ask for. */
    private int[] headerWidths(List<ReportHeaderTable> headerTables) {
        // The extra columns share one width, the largest extraColumnWidth asked for. For example,
        // 3 data columns and tables needing 5 and 6 columns give 3 extra columns of that width.
        int[] data = dataWidths();
        int need = 0;
        int width = 0;
        for (ReportHeaderTable table : headerTables) {
            if (table.extraColumnWidth() > 0) {
                // A table whose extraColumnWidth is 0 or less adds no columns, even if it needs
                // more columns than the data has.
                need = Math.max(need, table.columnsNeeded() - data.length);
                width = Math.max(width, table.extraColumnWidth());
            }
        }
        int[] result = Arrays.copyOf(data, data.length + need);
        for (int i = data.length; i < result.length; i++) {
            result[i] = width;
        }
        return result;
    }

    ReportSheet(SXSSFWorkbook workbook, CatReportStyles styles, String name,
            ReportHeader header, ReportConnection connection, int[] columnWidths) {
        if (columnWidths == null || columnWidths.length == 0) {
            throw new IllegalArgumentException("A section sheet needs at least one column width");
        }
        for (int width : columnWidths) {
            // The 255 bound matches the spreadsheet's limit on column width in characters;
            // anything above it could not be applied by setColumnWidth.
            if (width < 1 || width > 255) {
                throw new IllegalArgumentException("Column width must be 1-255 characters: " + width);
            }
        }
        this.styles = styles;
        this.section = true;
        // The array is copied so that later changes to the caller's array cannot alter the planned
        // widths or the bounds used by checkSpan.
        this.sectionWidths = columnWidths.clone();
        this.comparison = false;
        this.columns = List.of();
        /* Header tables on a section sheet use its own column widths. */
        this.headerWidths = this.sectionWidths;

        this.sheet = workbook.createSheet(safeSheetName(workbook, name));
        // Section sheets never get summaries or header tables, and their single connection goes
        // down the non-comparison branch of writeHeader.
        writeHeader(header, connection, null, List.of(), List.of());
        // On a section sheet this index marks only the end of the header block: it has no column
        // heading row and finish() sets no autofilter.
        this.headerRowIndex = nextRow;

        for (int i = 0; i < columnWidths.length; i++) {
            sheet.setColumnWidth(i, 256 * columnWidths[i]);
        }
    }

    public List<ReportColumn> getColumns() {
        return columns;
    }

    public String getName() {
        return sheet.getSheetName();
    }

    public boolean isComparison() {
        return comparison;
    }

    public int getHeaderRowIndex() {
        return headerRowIndex;
    }

    public int getDataRowCount() {
        // The extra -1 skips the column heading row at headerRowIndex. Blank rows and error rows
        // count as data rows too. On a section sheet the result counts section rows minus one, so
        // it is not a data count there.
        return nextRow - headerRowIndex - 1;
    }

    // ---------------------------------------------------------------- writing interface

    /**
     * Appends a row tinted by each column's side. A null entry leaves its cell empty; a shorter array
     * leaves the remaining cells empty.
     *
     * @param values cell values, in column order
     */
    public void addRow(Object... values) {
        writeRow(null, values);
    }

    /**
     * Appends a row with an explicit colour override instead of the side tint.
     */
    public void addRow(ReportTint tint, Object... values) {
        writeRow(tint, values);
    }

    /**
     * Row index the next row written by this sheet will get.
     */
    public int getNextRowIndex() {
        return nextRow;
    }

    // ---- section sheet writing (createSectionSheet) ----

    /**
     * A bold title spanning the first {@code span} columns of this section sheet.
     */
    public void addSectionTitle(String text, int span) {
        requireSection();
        checkSpan(span);
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < span; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getSectionTitleStyle());
            if (i == 0) {
                // Only the first cell holds the text; the others exist so the title style, and
                // with it the background, covers the whole merged span.
                cell.setCellValue(truncate(text == null ? "" : text));
            }
        }
        if (span > 1) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, span - 1));
        }
        // The +3 points give a bold title a little more room than a plain line.
        row.setHeightInPoints(lineHeight(1) + 3);
    }

    /** A column heading row; one value per column. */
    public void addSubHeader(String... headings) {
        requireSection();
        // This also catches a zero-length headings array. A heading longer than the sheet's column
        // count is rejected before any row is created, so a failed call leaves nothing written.
        checkSpan(headings.length);
        Row row = sheet.createRow(nextRow++);
        int lines = 1;
        for (int i = 0; i < headings.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(truncate(headings[i] == null ? "" : headings[i]));
            cell.setCellStyle(styles.getColumnHeaderStyle());
            // Row height follows the tallest heading at its column's width. A null heading counts
            // as one line.
            lines = Math.max(lines, linesNeeded(headings[i], sectionWidths[i]));
        }
        row.setHeightInPoints(lineHeight(lines) + 3);
    }

    /**
     * An untinted data row; the requested type provides the number format and alignment.
     *
     * @param types  one cell type per column
     * @param values one value per column; a null entry or a shorter array leaves cells empty
     */
    public void addSectionRow(ReportCellType[] types, Object... values) {
        addSectionRow(ReportTint.NONE, types, values);
    }

    /** A data row, optionally tinted with a semantic colour. */
    public void addSectionRow(ReportTint tint, ReportCellType[] types, Object... values) {
        requireSection();
        checkSpan(types.length);
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < types.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getDataStyle(types[i],
                    tint == null ? ReportTint.NONE : tint));
            // An empty or null values array leaves every cell blank but still styled, so tinted
            // rows keep their colour.
            setValue(cell, values != null && i < values.length ? values[i] : null);
        }
    }

    /** A column heading row; the last value may be merged across several columns. */
    public void addMergedSubHeader(int mergeLastTo, String... headings) {
        requireSection();
        // Checks that both the headings and the merge target fit the declared widths. A
        // mergeLastTo below the last heading merges nothing.
        checkSpan(Math.max(headings.length, mergeLastTo + 1));
        Row row = sheet.createRow(nextRow++);
        int lines = 1;
        for (int i = 0; i < headings.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(truncate(headings[i] == null ? "" : headings[i]));
            cell.setCellStyle(styles.getColumnHeaderStyle());
            // Only the last heading is measured against the merged width; the others use their own
            // column width.
            int span = i == headings.length - 1 ? mergedWidth(i, mergeLastTo) : sectionWidths[i];
            lines = Math.max(lines, linesNeeded(headings[i], span));
        }
        int last = headings.length - 1;
        for (int i = headings.length; i <= mergeLastTo; i++) {
            // Filler cells get the heading style so borders and fill continue across the merged
            // region.
            row.createCell(i).setCellStyle(styles.getColumnHeaderStyle());
        }
        if (mergeLastTo > last) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), last, mergeLastTo));
        }
        row.setHeightInPoints(lineHeight(lines) + 3);
    }

    /** A data row whose trailing cell continues across several columns
     *  (one {@link ReportCellType} per column). */
    public void addMergedSectionRow(ReportTint tint, ReportCellType[] types, int mergeLastTo,
            Object... values) {
        requireSection();
        // An empty types array passes this check only when mergeLastTo is at least 0. In that case
        // last would be -1 and types[last] below would fail.
        checkSpan(Math.max(types.length, mergeLastTo + 1));
        ReportTint t = tint == null ? ReportTint.NONE : tint;
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < types.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getDataStyle(types[i], t));
            setValue(cell, values != null && i < values.length ? values[i] : null);
        }
        int last = types.length - 1;
        for (int i = types.length; i <= mergeLastTo; i++) {
            // Trailing filler cells copy the style of the last typed column, so the merged area
            // looks like one cell.
            row.createCell(i).setCellStyle(styles.getDataStyle(types[last], t));
        }
        if (mergeLastTo > last) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), last, mergeLastTo));
            /* A long trailing value wraps inside the merged span; give the row room for it. */
            Object trailing = values != null && last < values.length ? values[last] : null;
            if (trailing instanceof String text) {
                int lines = linesNeeded(text, mergedWidth(last, mergeLastTo));
                if (lines > 1) {
                    // The row is only raised, never shrunk, so a one-line value keeps the default
                    // height.
                    row.setHeightInPoints(lineHeight(lines));
                }
            }
        }
    }

    /** Character width of cells {@code from..to} of this section sheet. */
    private int mergedWidth(int from, int to) {
        int width = 0;
        for (int i = from; i <= to; i++) {
            // The caller must keep to within the declared widths; checkSpan has already checked
            // this for every caller.
            width += sectionWidths[i];
        }
        return width;
    }

    /** A wrapped note spanning several columns, sized to show its whole text. */
    public void addNote(String text, int span) {
        requireSection();
        checkSpan(span);
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < span; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getDataStyle(ReportCellType.WRAP_TEXT, ReportTint.NONE));
            if (i == 0) {
                cell.setCellValue(truncate(text == null ? "" : text));
            }
        }
        if (span > 1) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, span - 1));
        }
        int width = 0;
        for (int i = 0; i < span; i++) {
            width += sectionWidths[i];
        }
        // Wrapping is planned on the untruncated text, so text past the cell limit can still make
        // the row taller than the stored text needs.
        row.setHeightInPoints(lineHeight(linesNeeded(text, width)));
    }

    /** How many lines a wrapped text occupies in a cell roughly {@code widthChars} characters wide. */
    private static int linesNeeded(String text, int widthChars) {
        if (text == null || text.isEmpty()) {
            return 1;
        }
        /* Excel wraps somewhat early; plan for roughly 90% of the nominal width. */
        int perLine = Math.max(1, (int) (widthChars * 0.9));
        int lines = 0;
        // Each line break starts a new paragraph. The -1 limit keeps trailing empty lines, and
        // each of them still counts as one line.
        for (String paragraph : text.split("\\R", -1)) {
            // This is a ceiling division: 37 characters at 36 per line need 2 lines.
            lines += Math.max(1, (paragraph.length() + perLine - 1) / perLine);
        }
        return lines;
    }

    /** Row height for {@code lines} wrapped lines (points at the default font size). */
    private static float lineHeight(int lines) {
        // 15 points a line suits the default 11-point font; row heights are not adjusted for other
        // fonts.
        return 15f * lines;
    }

    /**
     * Appends a row in the error tint; values fill the columns in order, as with {@link #addRow}.
     *
     * @param values cell values, in column order
     */
    public void addErrorRow(Object... values) {
        writeRow(ReportTint.ERROR, values);
    }

    /**
     * Appends a comparison row by side, without counting columns. The {@code keys} fill the KEY
     * columns, {@code left} the LEFT columns, {@code right} the RIGHT columns and
     * {@code differences} the DIFFERENCE columns, each in column order.
     * A null array fills no column of its group; excess values are rejected.
     *
     * @param keys        values for the KEY columns, in column order
     * @param left        values for the LEFT columns, in column order
     * @param right       values for the RIGHT columns, in column order
     * @param differences values for the DIFFERENCE columns, in column order
     */
    public void addCompareRow(Object[] keys, Object[] left, Object[] right,
            DifferenceValue... differences) {
        if (!comparison) {
            throw new IllegalStateException("addCompareRow is only available on comparison sheets");
        }
        // The insertion order is fixed as KEY, LEFT, RIGHT, DIFFERENCE so that an error about
        // excess values always names the first group that overflows, in that order.
        Map<ReportSide, Object[]> byGroup = new LinkedHashMap<>();
        byGroup.put(ReportSide.KEY, keys);
        byGroup.put(ReportSide.LEFT, left);
        byGroup.put(ReportSide.RIGHT, right);
        byGroup.put(ReportSide.DIFFERENCE, differences);
        /* Fill the row positionally: the n-th value of a group goes to the n-th column of that
         * group. Excess values of a group are rejected. */
        Map<ReportSide, Integer> used = new LinkedHashMap<>();
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            ReportSide side = columns.get(i).side();
            Object[] source = byGroup.get(side);
            // n is this column's position within its side's group: the first LEFT column takes
            // left[0], the second takes left[1], and so on, whatever the columns between them.
            int n = used.merge(side, 1, Integer::sum) - 1;
            // A group array shorter than its column count leaves the remaining columns of that
            // group blank.
            row[i] = source != null && n < source.length ? source[n] : null;
        }
        for (Map.Entry<ReportSide, Object[]> group : byGroup.entrySet()) {
            int declared = used.getOrDefault(group.getKey(), 0);
            // Checked after the row is built but before writeRow, so a rejected call writes
            // nothing and does not move nextRow.
            if (group.getValue() != null && group.getValue().length > declared) {
                throw new IllegalArgumentException(group.getValue().length + " "
                        + group.getKey() + " values given but the sheet declares "
                        + declared + " " + group.getKey() + " columns");
            }
        }
        writeRow(null, row);
    }

    public void addBlankRow() {
        checkOpen();
        // Creates an empty row and advances nextRow without any styles; the row still falls inside
        // the autofilter range.
        sheet.createRow(nextRow++);
    }

    /**
     * The underlying SXSSFSheet, so arbitrary POI calls (extra cells, formulas, row heights, image
     * anchors, ...) can be made.
     */
    public SXSSFSheet getSheet() {
        return sheet;
    }

    // ---------------------------------------------------------------- internals

    void finish() {
        // Calling finish more than once is harmless; only the first call sets the autofilter.
        if (finished) {
            return;
        }
        if (section) {
            finished = true;
            return;
        }
        // With no data rows the filter covers just the heading row, so the range is never
        // inverted.
        int lastRow = Math.max(headerRowIndex, nextRow - 1);
        sheet.setAutoFilter(new CellRangeAddress(headerRowIndex, lastRow, 0, columns.size() - 1));
        finished = true;
    }

    private void requireSection() {
        checkOpen();
        if (!section) {
            throw new IllegalStateException("Only available on section sheets (createSectionSheet)");
        }
    }

    private void checkSpan(int span) {
        // Also guards against a tabular sheet, where sectionWidths is null; every caller runs
        // requireSection first, so this line never reaches that null.
        if (span < 1 || span > sectionWidths.length) {
            throw new IllegalArgumentException(span + " columns given but the sheet declares "
                    + sectionWidths.length + " column widths");
        }
    }

    private void writeRow(ReportTint override, Object[] values) {
        checkOpen();
        if (section) {
            throw new IllegalStateException("Use addSectionRow on a section sheet");
        }
        // Extra values are rejected rather than dropped. Fewer values than columns leave the
        // trailing cells blank.
        if (values != null && values.length > columns.size()) {
            throw new IllegalArgumentException(values.length + " values given for "
                    + columns.size() + " columns");
        }
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn column = columns.get(i);
            // An override tints every cell, including KEY columns. Without one, each cell takes
            // the tint of its column's side.
            ReportTint tint = override != null ? override : ReportTint.forSide(column.side());
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getDataStyle(column.type(), tint));
            setValue(cell, values != null && i < values.length ? values[i] : null);
        }
    }

    private void checkOpen() {
        if (finished) {
            throw new IllegalStateException("Sheet " + getName() + " has already been written");
        }
    }

    private void writeHeader(ReportHeader header, ReportConnection left, ReportConnection right,
            List<ReportSummaryTable> summaries, List<ReportHeaderTable> headerTables) {
        Row titleRow = sheet.createRow(nextRow++);
        Cell titleCell = titleRow.createCell(0);
        // A null title is passed to POI as a null string; it is not replaced with an empty one.
        titleCell.setCellValue(header.title());
        titleCell.setCellStyle(styles.getTitleStyle());

        List<String> labels = new ArrayList<>();
        List<Object> run = new ArrayList<>();
        labels.add("Run Date");
        run.add(header.runDate());
        labels.add("Tool");
        // The tool name is joined as text, so a null tool name shows up as "null".
        run.add(header.toolName() + (header.toolVersion() == null ? "" : " " + header.toolVersion()));
        if (header.description() != null && !header.description().isBlank()) {
            labels.add("Description");
            run.add(header.description());
        }
        for (Map.Entry<String, String> parameter : header.parameters().entrySet()) {
            labels.add(parameter.getKey());
            run.add(parameter.getValue());
        }
        // The run block is a one-row table with no row heading, so its labels run across the top
        // like a form.
        writeTable(null, labels, List.of(new TableRow(null, ReportTint.NONE, run)));

        // Leaves one blank row between the run block and the connection or header tables.
        nextRow++;
        if (!headerTables.isEmpty()) {
            /* Explicit header tables replace the default connection block. */
            writeHeaderTables(headerTables);
        } else if (comparison) {
            // This branch dereferences both connections; with no header tables, a comparison sheet
            // needs both left and right to be non-null.
            Map<String, String> leftRows = left.getHeaderRows();
            Map<String, String> rightRows = right.getHeaderRows();
            List<String> labelColumns = new ArrayList<>(leftRows.keySet());
            // Labels found only on the right come after the left's labels, in the right map's
            // order. A missing label leaves that side's cell blank.
            rightRows.keySet().stream().filter(l -> !labelColumns.contains(l)).forEach(labelColumns::add);
            List<Object> leftValues = new ArrayList<>();
            List<Object> rightValues = new ArrayList<>();
            for (String label : labelColumns) {
                leftValues.add(leftRows.get(label));
                rightValues.add(rightRows.get(label));
            }
            writeTable("Side", labelColumns, List.of(
                    new TableRow("Left", ReportTint.LEFT, leftValues),
                    new TableRow("Right", ReportTint.RIGHT, rightValues)));
        } else {
            Map<String, String> connection = left.getHeaderRows();
            writeTable(null, new ArrayList<>(connection.keySet()),
                    List.of(new TableRow(null, ReportTint.NONE, new ArrayList<>(connection.values()))));
        }

        for (ReportSummaryTable summary : summaries) {
            nextRow++;
            writeSummary(summary);
        }
        // A final blank row separates the header from the band or column headings.
        nextRow++;
    }

    /** One data row of a header table: the cells right of the row heading. */
    private record TableRow(String head, ReportTint tint, List<Object> values) {}

    /**
     * The column widths a header or summary table is laid out with: the sheet's own section
     * widths, or the widths of its table columns.
     */
    private int[] dataWidths() {
        if (section) {
            return sectionWidths;
        }
        // Called from the constructor before the sheet exists, so it may only read columns and
        // sectionWidths.
        return columns.stream().mapToInt(ReportColumn::width).toArray();
    }

    /**
     * Writes a header table of labelled columns, splitting it into blocks that fit the width of the
     * sheet's columns; every block repeats the row heading.
     *
     * @param headLabel the rows' common label; null for none
     * @param labels    column labels
     * @param rows      the table's rows, at least one
     */
    private void writeTable(String headLabel, List<String> labels, List<TableRow> rows) {
        int[] widths = dataWidths();
        int capacity = 0;
        for (int width : widths) {
            capacity += width;
        }
        // A row heading is only used when there are at least two sheet columns; with one column
        // the label would take the only column.
        boolean hasHead = headLabel != null && widths.length >= 2;
        // The heading cell plans at least 5 characters plus 2 of padding: "Side" needs 6, and a
        // longer label needs its length plus 2.
        int headCapacity = hasHead ? Math.max(headLabel.length(), 5) + 2 : 0;
        /* Desired widths: the longest content wins, capped so one very long value does not
         * take the whole block. */
        int[] desired = new int[labels.size()];
        for (int j = 0; j < desired.length; j++) {
            int width = labels.get(j).length();
            for (TableRow row : rows) {
                // Each row must have at least as many values as there are labels, or get(j)
                // throws.
                width = Math.max(width, longestLine(row.values().get(j)));
            }
            // For example, a 3-character label with a 50-character value plans min(max(52, 6), 40)
            // = 40.
            desired[j] = Math.min(Math.max(width + 2, 6), MAX_TABLE_CELL);
        }
        int i = 0;
        while (i < desired.length) {
            int end = i;
            int used = headCapacity;
            int columnsTaken = hasHead ? 1 : 0;
            while (end < desired.length) {
                // The first column of a block is always taken even if it is too wide, so the loop
                // always advances. After that, a block stops when it runs out of sheet columns or
                // of total width.
                if (end != i && (columnsTaken >= widths.length || used + desired[end] > capacity)) {
                    break;
                }
                used += desired[end];
                end++;
                columnsTaken++;
            }
            writeTableBlock(hasHead ? headLabel : null, headCapacity, labels, rows,
                    desired, i, end, widths);
            i = end;
        }
    }

    /** Splits the columns of one block over the sheet's columns and writes it as a merged block. */
    private void writeTableBlock(String headLabel, int headCapacity, List<String> labels,
            List<TableRow> rows, int[] desired, int first, int end, int[] widths) {
        boolean hasHead = headLabel != null;
        int cells = end - first + (hasHead ? 1 : 0);
        int[] want = new int[cells];
        int offset = 0;
        if (hasHead) {
            want[0] = headCapacity;
            offset = 1;
        }
        for (int j = first; j < end; j++) {
            want[offset + j - first] = desired[j];
        }
        // The block's cells are laid out in proportion to the sheet's own column widths, not to
        // new widths.
        writeBlockCells(headLabel, labels, rows, first, end, computeSpans(widths, want), widths);
    }

    /**
     * Writes the sheet's explicit header tables between the title block and the data.
     */
    private void writeHeaderTables(List<ReportHeaderTable> tables) {
        boolean first = true;
        for (ReportHeaderTable table : tables) {
            if (!first) {
                /* One blank line between the tables keeps them apart. */
                nextRow++;
            }
            first = false;
            if (table.title() != null && !table.title().isBlank()) {
                Row titleRow = sheet.createRow(nextRow++);
                Cell title = titleRow.createCell(0);
                title.setCellValue(table.title());
                title.setCellStyle(styles.getTableLabelStyle());
            }
            if (table.orientation() == ReportHeaderTable.Orientation.VERTICAL) {
                writeVerticalTable(table, headerWidths);
            } else {
                writeHorizontalTable(table, headerWidths);
            }
        }
    }

    /**
     * Writes a vertical header table: every heading becomes a column whose width comes from its
     * span, and the optional heading row plus every table row becomes a sheet row. Merged cells
     * repeat the block styling, so bands stay visible across the merges.
     */
    private void writeVerticalTable(ReportHeaderTable table, int[] widths) {
        int seriesCount = table.headings().size();
        int[] spans = new int[seriesCount + 1];
        spans[0] = table.labelSpan();
        int total = spans[0];
        for (int i = 0; i < seriesCount; i++) {
            spans[i + 1] = table.spans().get(i);
            total += spans[i + 1];
        }
        // Each span needs at least one column. With more spans than sheet columns, no shrinking
        // could make them fit, so this fails before any row is written.
        if (spans.length > widths.length) {
            throw new IllegalStateException("A vertical header table needs " + spans.length
                    + " columns but the sheet has " + widths.length);
        }
        /* Shrink the widest span until everything fits the sheet's columns. */
        while (total > widths.length) {
            int widest = 0;
            for (int i = 1; i < spans.length; i++) {
                if (spans[i] > spans[widest]) {
                    widest = i;
                }
            }
            spans[widest]--;
            total--;
        }
        int[][] ranges = new int[spans.length][2];
        int next = 0;
        for (int i = 0; i < spans.length; i++) {
            // The ranges are contiguous and start at column 0. For example, spans {1, 2, 3} give
            // [0,0], [1,2] and [3,5].
            ranges[i] = new int[]{next, next + spans[i] - 1};
            next += spans[i];
        }
        if (table.hasHeadingRow()) {
            Row headingRow = sheet.createRow(nextRow++);
            int lines = writeSpanned(headingRow, ranges[0], widths,
                    table.headLabel() == null ? "" : table.headLabel(),
                    styles.getTableLabelStyle());
            for (int i = 0; i < seriesCount; i++) {
                lines = Math.max(lines, writeSpanned(headingRow, ranges[i + 1], widths,
                        table.headings().get(i), styles.getTableLabelStyle()));
            }
            if (lines > 1) {
                headingRow.setHeightInPoints(lineHeight(lines));
            }
        }
        for (ReportHeaderTable.Row row : table.rows()) {
            Row target = sheet.createRow(nextRow++);
            int lines = writeSpanned(target, ranges[0], widths, row.head(),
                    styles.getBandStyle(row.tint()));
            for (int i = 0; i < seriesCount; i++) {
                // Each row must hold one value per heading; a shorter values list throws here,
                // partway through the row.
                Object value = row.values().get(i);
                CellStyle style = styles.getDataStyle(
                        value instanceof LocalDateTime ? ReportCellType.DATETIME
                                : ReportCellType.WRAP_TEXT, row.tint());
                lines = Math.max(lines, writeSpanned(target, ranges[i + 1], widths, value, style));
            }
            if (lines > 1) {
                target.setHeightInPoints(lineHeight(lines));
            }
        }
    }

    /**
     * Writes the rows of a horizontal header table, grouping its headings into blocks that fit
     * the available columns; the head column stays single on every block. Text
     * values wrap over the merged cells so long entries get printed whole.
     */
    private void writeHorizontalTable(ReportHeaderTable table, int[] widths) {
        boolean headed = table.headLabel() != null && widths.length >= 2;
        int head = headed ? 1 : 0;
        int available = widths.length - head;
        List<String> labels = table.headings();
        List<TableRow> rows = new ArrayList<>();
        for (ReportHeaderTable.Row row : table.rows()) {
            rows.add(new TableRow(row.head(), row.tint(), row.values()));
        }
        int first = 0;
        while (first < labels.size()) {
            int end = first;
            int used = 0;
            while (end < labels.size()) {
                // A span wider than the available columns is clamped, so one heading can never
                // need more than a full block.
                int span = Math.min(table.spans().get(end), available);
                if (end > first && used + span > available) {
                    break;
                }
                used += span;
                end++;
            }
            int[][] spans = new int[(end - first) + head][2];
            int next = 0;
            if (headed) {
                spans[0] = new int[]{0, 0};
                next = 1;
            }
            for (int i = first; i < end; i++) {
                int span = Math.min(table.spans().get(i), available);
                // A second clamp keeps the merged range inside the planned columns.
                int stop = Math.min(next + span - 1, widths.length - 1);
                spans[head + i - first] = new int[]{next, stop};
                next = stop + 1;
            }
            writeBlockCells(headed ? table.headLabel() : null, labels, rows, first, end, spans, widths);
            first = end;
        }
    }

    /**
     * Writes one block of columns with one horizontal cell span per column.
     */
    private void writeBlockCells(String headLabel, List<String> labels, List<TableRow> rows,
            int first, int end, int[][] spans, int[] widths) {
        boolean headed = headLabel != null;
        int head = headed ? 1 : 0;
        Row labelRow = sheet.createRow(nextRow++);
        int lines = 1;
        if (headed) {
            // Label and data rows use the same spans, so each value sits under its label.
            lines = Math.max(lines, writeSpanned(labelRow, spans[0], widths, headLabel, styles.getTableLabelStyle()));
        }
        for (int i = first; i < end; i++) {
            lines = Math.max(lines, writeSpanned(labelRow, spans[head + i - first], widths,
                    labels.get(i), styles.getTableLabelStyle()));
        }
        if (lines > 1) {
            labelRow.setHeightInPoints(lineHeight(lines));
        }
        for (TableRow tableRow : rows) {
            Row target = sheet.createRow(nextRow++);
            lines = 1;
            if (headed) {
                lines = Math.max(lines, writeSpanned(target, spans[0], widths, tableRow.head(),
                        styles.getBandStyle(tableRow.tint())));
            }
            for (int i = first; i < end; i++) {
                // Values are read by their absolute label index, so every row must hold a value
                // for every label, not only those in this block.
                Object value = tableRow.values().get(i);
                CellStyle style = styles.getDataStyle(
                        value instanceof LocalDateTime ? ReportCellType.DATETIME
                                : ReportCellType.WRAP_TEXT, tableRow.tint());
                lines = Math.max(lines, writeSpanned(target, spans[head + i - first], widths, value, style));
            }
            if (lines > 1) {
                target.setHeightInPoints(lineHeight(lines));
            }
        }
    }

    /**
     * Writes {@code value} into a cell merged across the columns of the span and returns how many
     * lines it needs at the span's combined width. The whole span gets the given style so the
     * banding frames the merged area.
     */
    private int writeSpanned(Row row, int[] span, int[] widths, Object value, CellStyle style) {
        // The cells are created fresh, so a span overlapping cells created earlier in the same row
        // replaces them.
        for (int c = span[0]; c <= span[1]; c++) {
            row.createCell(c).setCellStyle(style);
        }
        setValue(row.getCell(span[0]), value);
        if (span[1] > span[0]) {
            sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), span[0], span[1]));
        }
        int width = 0;
        for (int c = span[0]; c <= span[1]; c++) {
            width += widths[c];
        }
        // Only String values drive the row height; numbers, dates and other objects count as one
        // line even if they are long.
        return value instanceof String text ? linesNeeded(text, width) : 1;
    }

    /**
     * Distributes the sheet's columns over the cells of a block. Each cell starts at the next free
     * column and grows until its desired width fits, while leaving one column for every cell still
     * to come.
     */
    private static int[][] computeSpans(int[] widths, int[] desired) {
        int[][] spans = new int[desired.length][2];
        int next = 0;
        for (int i = 0; i < desired.length; i++) {
            int ahead = desired.length - 1 - i;
            int last = next;
            int room = widths[next];
            /* Usable width is slightly smaller than the nominal one (Excel wraps early):
             * grow until the printed value fits. */
            while ((int) (room * 0.9) < desired[i] - 2 && last + 1 < widths.length - ahead) {
                last++;
                room += widths[last];
            }
            spans[i][0] = next;
            spans[i][1] = last;
            next = last + 1;
        }
        return spans;
    }

    /** The widest line of a cell value, in characters, for column auto-sizing. */
    private static int longestLine(Object value) {
        if (value == null) {
            return 0;
        }
        /* A date-time is planned at the width of a full 19-character stamp. */
        if (value instanceof LocalDateTime) {
            // A date-time counts as 19 characters, the width of yyyy-MM-dd HH:mm:ss, whatever its
            // value's toString would give.
            return 19;
        }
        int widest = 0;
        for (String line : value.toString().split("\\R", -1)) {
            widest = Math.max(widest, line.length());
        }
        return widest;
    }

    private void writeSummary(ReportSummaryTable summary) {
        Row headings = sheet.createRow(nextRow++);
        Cell corner = headings.createCell(0);
        corner.setCellValue(summary.cornerLabel() == null ? "" : summary.cornerLabel());
        corner.setCellStyle(styles.getColumnHeaderStyle());
        // Rows with fewer values than there are column headers get blank cells; any extra values
        // are ignored.
        for (int i = 0; i < summary.columnHeaders().size(); i++) {
            Cell cell = headings.createCell(i + 1);
            // A null column header would throw in truncate; the corner and row labels are replaced
            // with empty strings instead.
            cell.setCellValue(truncate(summary.columnHeaders().get(i)));
            cell.setCellStyle(styles.getColumnHeaderStyle());
        }
        for (ReportSummaryTable.Row summaryRow : summary.rows()) {
            Row row = sheet.createRow(nextRow++);
            Cell label = row.createCell(0);
            label.setCellValue(truncate(summaryRow.label() == null ? "" : summaryRow.label()));
            label.setCellStyle(styles.getDataStyle(ReportCellType.TEXT, ReportTint.NONE));
            for (int i = 0; i < summary.columnHeaders().size(); i++) {
                Cell cell = row.createCell(i + 1);
                cell.setCellStyle(styles.getDataStyle(ReportCellType.TEXT, ReportTint.NONE));
                setValue(cell, i < summaryRow.values().size() ? summaryRow.values().get(i) : null);
            }
        }
    }

    private void writeBands(ReportConnection left, ReportConnection right) {
        Row band = sheet.createRow(nextRow++);
        writeBand(band, ReportSide.LEFT, "Left: " + left.getName(), ReportTint.LEFT);
        writeBand(band, ReportSide.RIGHT, "Right: " + right.getName(), ReportTint.RIGHT);
    }

    private void writeColumnHeaders(ReportConnection left, ReportConnection right) {
        Row row = sheet.createRow(nextRow++);
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn column = columns.get(i);
            // LEFT and RIGHT headings are prefixed with their connection's name. A blank or null
            // name leaves the heading as declared.
            String text = switch (column.side()) {
                case LEFT -> prefix(left.getName(), column.header());
                case RIGHT -> prefix(right.getName(), column.header());
                default -> column.header();
            };
            Cell cell = row.createCell(i);
            cell.setCellValue(text);
            cell.setCellStyle(styles.getColumnHeaderStyle());
        }
    }

    private void writeBand(Row band, ReportSide side, String text, ReportTint tint) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).side() == side) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        if (first < 0) {
            // A side with no columns gets no band cell at all.
            return;
        }
        // Assumes a side's columns are contiguous; columns of other sides between first and last
        // are covered by this band.
        for (int i = first; i <= last; i++) {
            Cell cell = band.createCell(i);
            cell.setCellStyle(styles.getBandStyle(tint));
            if (i == first) {
                cell.setCellValue(text);
            }
        }
        if (last > first) {
            sheet.addMergedRegion(new CellRangeAddress(band.getRowNum(), band.getRowNum(), first, last));
        }
    }

    private static void setValue(Cell cell, Object value) {
        // The order of the cases matters: DifferenceValue is matched before the general types, and
        // anything unmatched falls back to its truncated toString.
        switch (value) {
            case null -> cell.setBlank();
            case DifferenceValue d -> cell.setCellValue(d.getLabel());
            // Every Number is stored as a double, so a long above 2^53 loses precision.
            case Number n -> cell.setCellValue(n.doubleValue());
            case Boolean b -> cell.setCellValue(b.booleanValue());
            case LocalDateTime ldt -> cell.setCellValue(ldt);
            case LocalDate ld -> cell.setCellValue(ld);
            case Date date -> cell.setCellValue(date);
            case Calendar c -> cell.setCellValue(c);
            default -> cell.setCellValue(truncate(value.toString()));
        }
    }

    /** Cuts text to the format's cell limit. */
    private static String truncate(String text) {
        // This cuts UTF-16 units, so a character made of a surrogate pair that sits on the limit
        // can be split in half.
        return text.length() > MAX_CELL_TEXT ? text.substring(0, MAX_CELL_TEXT) : text;
    }

    private static String prefix(String connectionName, String header) {
        return connectionName == null || connectionName.isBlank() ? header : connectionName + " " + header;
    }

    private static String safeSheetName(SXSSFWorkbook workbook, String name) {
        // createSafeSheetName replaces characters not allowed in sheet names and shortens the name
        // to 31 characters.
        String base = WorkbookUtil.createSafeSheetName(name == null || name.isBlank() ? "Report" : name);
        String candidate = base;
        int n = 2;
        while (workbook.getSheet(candidate) != null) {
            String suffix = " (" + n + ")";
            // The base is shortened so that base plus suffix stays within 31 characters: "Report
            // (2)", "Report (3)" and so on until the name is unused.
            candidate = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
            n++;
        }
        return candidate;
    }

    private static List<ReportColumn> prepareColumns(List<ReportColumn> columns, boolean comparison) {
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("A report sheet needs at least one column");
        }
        List<ReportColumn> result = new ArrayList<>(columns);
        if (comparison) {
            if (result.stream().noneMatch(c -> c.side() == ReportSide.DIFFERENCE)) {
                result.add(ReportColumn.difference("Difference"));
            }
        } else if (result.stream().anyMatch(c -> c.side() != ReportSide.KEY)) {
            throw new IllegalArgumentException(
                    "LEFT, RIGHT and DIFFERENCE columns are only allowed on comparison sheets");
        }
        return result;
    }

    record ReportHeader(String title, LocalDateTime runDate, String toolName, String toolVersion,
            String description, Map<String, String> parameters) {
    }
}
