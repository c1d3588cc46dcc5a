package com.galtavo.application.toolkit.reporting;

import java.util.List;
import java.util.Objects;

/**
 * A plain, self-describing table: a corner label, a row of column headers, and a
 * list of labelled rows. No row may hold more values than there are column headers.
 */
public record ReportSummaryTable(String cornerLabel, List<String> columnHeaders, List<Row> rows) {

   /** A single labelled row of values. */
   public record Row(String label, List<?> values) {
      /**
       * A null list becomes empty; values are copied, so later changes to the caller's list do not
       * affect the row.
       */
      public Row {
         values = values == null ? List.of() : List.copyOf(values);
      }
   }

   public ReportSummaryTable {
      Objects.requireNonNull(columnHeaders, "columnHeaders");
      Objects.requireNonNull(rows, "rows");
      // The copies are taken before validation, so the checks run against the same data that is
      // stored.
      columnHeaders = List.copyOf(columnHeaders);
      rows = List.copyOf(rows);
      for (Row row : rows) {
         // A row may be shorter than the headers, but never longer.
         if (row.values().size() > columnHeaders.size()) {
            throw new IllegalArgumentException("Row '" + row.label() + "' has " + row.values().size()
                  + " values for " + columnHeaders.size() + " columns");
         }
      }
   }
}
