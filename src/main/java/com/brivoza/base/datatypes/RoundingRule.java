package com.brivoza.base.datatypes;

import java.math.BigDecimal;

/**
 * One rule of a rounding rule list, applied by tagMathNumeric.MathExecuteRoundingRule.
 * The rule compares the value, or the digit at relativePos, with compVal, and when the
 * condition chain holds replaces or adds replaceVal at relativeReplacePos.
 * Positions count left of the decimal point when positive and right of it when negative.
 */
public class RoundingRule implements java.io.Serializable {

  /** Digit compared: 0 for the whole value, else a relative position */
  public int relativePos;

  /** Comparison operator: tagMathNumeric LT, LTE, NE, EQL, GT or GTE */
  public int compOperator;

  /** Value compared with; its absolute value is used */
  public BigDecimal compVal;

  /** Chains the condition to the next rule: tagMathNumeric BLANK, AND or OR */
  public int boolOper;

  /** tagMathNumeric REPLACE or ADD */
  public int replValAdd;

  /** Digit replaced or added */
  public char replaceVal;

  /** Position the digit is replaced or added at */
  public int relativeReplacePos;
}
