package com.brivoza.database.services.currency;

/**
 * getCurrencyDecimals gives the number of decimal places for amounts in this currency.
 */
public interface ICurrencyInformation
{
	/**
	 * This will return the currency code.
	 */
	public String getCurrencyCode();

	/**
	 * This will return the currency description.
	 */
	public String getDescription();

	/**
	 * This will return the currency decimal places.
	 */
	public int getCurrencyDecimals();

}
