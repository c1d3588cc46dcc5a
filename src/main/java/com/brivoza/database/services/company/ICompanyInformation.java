package com.brivoza.database.services.company;

/**
 * Per-company settings read by ICompanyLookup.
 */
public interface ICompanyInformation
{
	/**
	 * This will return the currency code associated with the specific company.
	 */
	public String getCurrencyCode();
	
	/**
	 * This will return true if the company is in a currency environment.
	 */
	public boolean isCurrencyEnvironment();
	
	/**
	 * This will return the value for the Currency Environment.
	 */
	public String getCurrencyEnvironmentValue();
	
	/**
	 * This will return the book to tax value of the company.
	 */
	public String getBookToTax();
	
	/**
	 * This will return the value of the default address book interface for this
	 * company.
	 */
	public String getAddressBookInterface();
}
