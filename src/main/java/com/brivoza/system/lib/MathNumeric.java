package com.brivoza.system.lib;

import java.math.BigDecimal;

/**
 * A JDE math numeric value: a decimal number with its currency code and currency decimals.
 */
public interface MathNumeric
{
  /**
   * May return null; MathNumericImpl.MATH_NUM_NULL does.
   */
  public BigDecimal asBigDecimal();

  public boolean isNegative();

  public String getCurrencyCode();

  public int getCurrencyDecimals();
}
