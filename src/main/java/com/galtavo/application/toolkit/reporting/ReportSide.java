package com.galtavo.application.toolkit.reporting;

/**
 * Classifies the cells of a left/right comparison report so they can be tinted.
 */
public enum ReportSide {
   /** A row label (key) cell. */
   KEY,
   /** A cell belonging to the LEFT value set. */
   LEFT,
   /** A cell belonging to the RIGHT value set. */
   RIGHT,
   /** The LEFT/RIGHT difference column. */
   DIFFERENCE
}
