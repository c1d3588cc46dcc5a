package com.brivoza.base.datatypes;

/** MathException signals a failed
  * arithmetic operation on a tagMathNumeric.
  */
public class MathException extends java.lang.Exception {

  public MathException(String message) {
    super(message);
  }
}
