package com.brivoza.base.datatypes;

/** MathOverflowException signals a result with more
  * integer digits than a tagMathNumeric holds.
  */
public class MathOverflowException extends MathException {

  public MathOverflowException(String message) {
    super(message);
  }
}
