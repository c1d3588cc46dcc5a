package com.galtavo.application.toolkit.reporting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Describes a header/value table for a report sheet, in one of two shapes.
 *
 * <p>Use the {@code horizontal} or {@code vertical} factory to pick the shape,
 * then add the content with whichever of the orientation-specific methods fits:</p>
 *
 * <ul>
 *   <li>{@link #horizontal(List, List)} — a horizontal table. Give the column
 *       headings (each a single cell when its span is {@code 1}) and add data rows
 *       with {@link #addRow}; a {@link #headLabel optional upper-left label} tops
 *       the heading row.</li>
 *   <li>{@link #vertical(int, List, List)} — a vertical table. Give the series
 *       headings (each merged over its span) and add labelled entries with
 *       {@link #addEntry}; a {@link #labelHeading optional label-column heading}
 *       tops the left-hand labels.</li>
 * </ul>
 *
 * <p>A <em>span</em> of {@code 1} is a simple single cell. A larger span merges
 * that many cells under the heading. {@link #columnsNeeded} reports how wide the
 * table becomes once spans and an optional left-hand label column are expanded.</p>
 *
 * <p>A single-column value table is just a vertical table with one series heading
 * and one entry per labelled row: {@code vertical(labelSpan, List.of("Autumn"), List.of(1))}
 * followed by {@code addEntry("Baseline Ratio", 0.5)}, and so on.</p>
 */
public final class ReportHeaderTable {

   /** The shape of a {@link ReportHeaderTable}. */
   public enum Orientation { HORIZONTAL, VERTICAL }

   /** One data row to write. */
   record Row(String head, ReportTint tint, List<Object> values) {}

   private final Orientation orientation;
   private final List<String> headings;
   private final List<Integer> spans;
   private final int labelSpan;
   private final boolean headingRow;

   /**
    * Rows are appended in call order and that order is kept; the list itself stays mutable so rows
    * can still be added after the table is built.
    */
   private final List<Row> rows = new ArrayList<>();
   private String headLabel;
   private String title;
   private int extraColumnWidth;

   private ReportHeaderTable(Orientation orientation, List<String> headings, List<Integer> spans,
                                                      int labelSpan, boolean headingRow) {
      this.orientation = orientation;
      this.headings = headings;
      this.spans = spans;
      this.labelSpan = labelSpan;
      this.headingRow = headingRow;
   }

   /**
    * A horizontal table with the given column headings and a span per heading.
    * Add data rows with {@link #addRow}; an optional {@link #headLabel headLabel}
    * tops the heading row.
    */
   public static ReportHeaderTable horizontal(List<String> headings, List<Integer> spans) {
      Objects.requireNonNull(headings, "headings");
      if (headings.isEmpty()) {
         throw new IllegalArgumentException("A header table needs at least one heading");
      }
      // A horizontal table's labelSpan is fixed at 1; columnsNeeded ignores it for this shape.
      return new ReportHeaderTable(Orientation.HORIZONTAL, List.copyOf(headings),
            checkedSpans(spans, headings.size()), 1, true);
   }

   /**
    * A vertical table with {@code labelSpan} columns on the left for each label and
    * one value series per heading, each merged over its span. Add
    * labelled entries with {@link #addEntry}; an optional {@link #labelHeading
    * labelHeading} tops the left-hand labels.
    */
   public static ReportHeaderTable vertical(int labelSpan, List<String> seriesHeadings, List<Integer> valueSpans) {
      Objects.requireNonNull(seriesHeadings, "seriesHeadings");
      if (seriesHeadings.isEmpty()) {
         throw new IllegalArgumentException("A vertical table needs at least one series");
      }
      // labelSpan below 1 is raised to 1, so a vertical table always has at least one label
      // column.
      return new ReportHeaderTable(Orientation.VERTICAL, List.copyOf(seriesHeadings),
            checkedSpans(valueSpans, seriesHeadings.size()), Math.max(1, labelSpan), true);
   }

   /**
    * A vertical table with no heading row and a single value of the given width.
    */
   public static ReportHeaderTable vertical(int labelSpan, int valueSpan) {
      // This shape has one unnamed series and no heading row, so it counts as one value column of
      // width valueSpan.
      return new ReportHeaderTable(Orientation.VERTICAL, List.of(""), List.of(Math.max(1, valueSpan)),
            Math.max(1, labelSpan), false);
   }

   /**
    * Spans must pair one-to-one with headings; a zero or negative span is raised to 1, so every
    * heading covers at least one cell. A null list or element throws.
    */
   private static List<Integer> checkedSpans(List<Integer> spans, int expected) {
      Objects.requireNonNull(spans, "spans");
      if (spans.size() != expected) {
         throw new IllegalArgumentException(expected + " headings but " + spans.size() + " spans");
      }
      List<Integer> checked = new ArrayList<>();
      for (Integer span : spans) {
         checked.add(Math.max(1, Objects.requireNonNull(span, "span")));
      }
      // The result is unmodifiable, so the table's spans cannot change after construction.
      return Collections.unmodifiableList(checked);
   }

   /** HORIZONTAL: set an optional heading label for the upper-left corner cell. */
   public ReportHeaderTable headLabel(String headLabel) {
      requireOrientation(Orientation.HORIZONTAL, "headLabel");
      this.headLabel = headLabel;
      return this;
   }

   /** VERTICAL: set the heading for the label (left) column. */
   public ReportHeaderTable labelHeading(String labelHeading) {
      requireOrientation(Orientation.VERTICAL, "labelHeading");
      // Both orientations store their corner text in the same field; the orientation check keeps
      // each setter on its own shape.
      this.headLabel = labelHeading;
      return this;
   }

   public ReportHeaderTable title(String title) {
      this.title = title;
      return this;
   }

   /**
    * Set the extra column width, in characters (1-255).
    */
   public ReportHeaderTable extraColumns(int width) {
      // 255 is the upper limit accepted here, with width measured in characters.
      if (width < 1 || width > 255) {
         throw new IllegalArgumentException("Column width must be 1-255 characters: " + width);
      }
      this.extraColumnWidth = width;
      return this;
   }

   /**
    * HORIZONTAL: append a data row; {@code values.length} must not exceed the
    * number of headings.
    */
   public ReportHeaderTable addRow(Object... values) {
      // A null varargs array is treated as an empty row rather than throwing.
      return addRow(null, ReportTint.NONE, values == null ? List.of() : Arrays.asList(values));
   }

   /**
    * HORIZONTAL: append a data row built from the given values; shorter lists are
    * padded with blanks.
    */
   public ReportHeaderTable addRow(List<?> values) {
      return addRow(null, ReportTint.NONE, values);
   }

   /** HORIZONTAL: append a fully specified data row. */
   public ReportHeaderTable addRow(String head, ReportTint tint, List<?> values) {
      requireOrientation(Orientation.HORIZONTAL, "addRow");
      return add(head, tint, values);
   }

   /** VERTICAL: append a labelled entry, its values spread across the series. */
   public ReportHeaderTable addEntry(String label, Object... values) {
      return addEntry(label, ReportTint.NONE, values == null ? List.of() : Arrays.asList(values));
   }

   /** VERTICAL: append a fully specified labelled entry. */
   public ReportHeaderTable addEntry(String label, ReportTint tint, List<?> values) {
      requireOrientation(Orientation.VERTICAL, "addEntry");
      return add(label, tint, values);
   }

   /**
    * Every stored row holds exactly one value per heading, so renderers can index values by
    * heading position without bounds checks.
    */
   private ReportHeaderTable add(String head, ReportTint tint, List<?> values) {
      // Too many values is an error rather than a silent truncation; a null list is accepted and
      // yields an all-blank row.
      if (values != null && values.size() > headings.size()) {
         throw new IllegalArgumentException(values.size() + " values given for " + headings.size() + " columns");
      }
      List<Object> padded = new ArrayList<>(headings.size());
      for (int i = 0; i < headings.size(); i++) {
         // Missing trailing values become null cells. Example: three headings and values [a] give
         // [a, null, null].
         padded.add(values != null && i < values.size() ? values.get(i) : null);
      }
      // A null tint is stored as NONE, so readers of a row never see a null tint.
      rows.add(new Row(head, tint == null ? ReportTint.NONE : tint, Collections.unmodifiableList(padded)));
      return this;
   }

   private void requireOrientation(Orientation required, String method) {
      if (orientation != required) {
         // Calling a method meant for the other orientation is a usage error, so it throws instead
         // of being ignored.
         throw new IllegalStateException(method + " is only available on " + required.name().toLowerCase()
               + " tables");
      }
   }

   // --- accessors ---------------------------------------------------------------

   Orientation orientation() { return orientation; }

   List<String> headings() { return headings; }

   List<Integer> spans() { return spans; }

   int labelSpan() { return labelSpan; }

   boolean hasHeadingRow() { return headingRow; }

   /**
    * Callers get a read-only view that still reflects rows added later.
    */
   List<Row> rows() { return Collections.unmodifiableList(rows); }

   String headLabel() { return headLabel; }

   String title() { return title; }

   int extraColumnWidth() { return extraColumnWidth; }

   /** The total number of columns the table occupies. */
   int columnsNeeded() {
      // A vertical table always reserves its label columns; a horizontal one adds a single column
      // only when a head label is set. Example: vertical(2, two headings, spans [1, 3]) gives 2 +
      // 1 + 3 = 6 columns.
      int total = (orientation == Orientation.VERTICAL) ? labelSpan : (headLabel != null ? 1 : 0);
      for (int span : spans) {
         total += span;
      }
      return total;
   }
}
