package com.galtavo.application.toolkit.reporting;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * The fill background and/or font weight assigned to a cell when a report sheet is
 * rendered. NONE means no changes to the default style.
 */
public enum ReportTint {
   /**
    * NONE carries no colour and no bold, so rendering leaves the default style unchanged.
    */
   NONE(null),
   /** LEFT — light cornflower blue. */
   LEFT(IndexedColors.LIGHT_CORNFLOWER_BLUE),
   /** RIGHT — pale blue. */
   RIGHT(IndexedColors.PALE_BLUE),
   /** ERROR — yellow. */
   ERROR(IndexedColors.YELLOW),
   /** SHADE — a light grey fill. */
   SHADE(IndexedColors.GREY_25_PERCENT),
   /** BOLD — make the cell use bold font. */
   BOLD(null,true);

   private final IndexedColors color;
   private final boolean bold;

   ReportTint(IndexedColors color) {
      this(color, false);
   }

   ReportTint(IndexedColors color, boolean bold) {
      this.color = color;
      this.bold = bold;
   }

   public boolean isBold() {
      return bold;
   }

   public IndexedColors getColor() {
      return color;
   }

   /** Map a comparison {@link ReportSide} onto its tint. */
   static ReportTint forSide(ReportSide side) {
      return switch (side) {
         case LEFT -> LEFT;
         case RIGHT -> RIGHT;
         // KEY and DIFFERENCE cells get no tint.
         default -> NONE;
      };
   }
}
