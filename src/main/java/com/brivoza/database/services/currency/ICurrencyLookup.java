package com.brivoza.database.services.currency;

import com.brivoza.database.base.JDBException;

/**
 * The result is a boxed Integer, so callers should be ready for it to be null.
 */
public interface ICurrencyLookup
{
	/**
	 * This will return the number of decimal places for the currency
	 * whose currency code is equal to the pCurrencyCode parameter.
	 */
	public Integer getCurrencyDecimals(String pCurrencyCode) throws JDBException;
}
