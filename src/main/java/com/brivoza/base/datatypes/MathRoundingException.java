package com.brivoza.base.datatypes;

/** MathRoundingException signals a failed
  * mathematical rounding operation.
  */
public class MathRoundingException extends java.lang.Exception {

	public MathRoundingException(String message) {
    // The message goes only to standard error; it is not passed to the superclass, so getMessage()
    // returns null.
    System.err.println("Math Rounding failed! " + message);
	}
}
